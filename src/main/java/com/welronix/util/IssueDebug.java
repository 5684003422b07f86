package com.welronix.util;

import com.welronix.system.saving.Store;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IssueDebug
{
    private static final int DEFAULT_MAX_BYTES = 102800;
    private static final String FILENAME_FORMAT = "issueDebug_%s.gz";
    private static final String FILENAME_PREFIX = "issueDebug";

    // A map of issue names to IssueDebugs. An IssueDebug has a name, max size, and contains data between the setup and cleanup calls.
    private static Map<String, IssueDebug> debugsByIssue = new HashMap<String, IssueDebug>();
    
    private File file;
    private int maxBytes;
    private CircularFileOutputStream outputStream;
    private String issueName;
    
    /**
     * Initializes an IssueDebug with the given name. Same name will return the same IssueDebug object.
     * @param issueName A name for the type of bug you are tracking.
     * @param maxBytes The max size for this issue type.
     * @return A handle to the specific IssueDebug object.
     */
    public synchronized static IssueDebug setupIssueDebug(String issueName, int maxBytes)
    {
        // The first setup for a name fixes maxBytes; later calls with another size get the
        // existing object unchanged.
        IssueDebug issue = debugsByIssue.get(issueName);
        if (issue == null)
        {
            issue = new IssueDebug(issueName, maxBytes);
            debugsByIssue.put(issueName, issue);
        }
        return issue;
    }
    
    /**
     * Streams are closed but entries stay registered; the next log on any of them reopens its
     * file.
     */
    public synchronized static void cleanUp()
    {
        for (IssueDebug issueDebug : debugsByIssue.values())
        {
            issueDebug.close();
        }
    }
    
    public synchronized static IssueDebug getIssueDebug(String key)
    {
        return debugsByIssue.get(key);
    }
    
    private IssueDebug(String issueName, int maxBytes)
    {
        this.issueName = issueName;
        this.maxBytes = maxBytes;
        // There is one file per issue name: "crash" maps to "issueDebug_crash.gz".
        file = Store.getFile(String.format(FILENAME_FORMAT, issueName), Store.StoreLocationType.APPLICATION);
    }
    
    public static void log(String issueName, String message)
    {
        IssueDebug issueDebug = IssueDebug.setupIssueDebug(issueName, DEFAULT_MAX_BYTES);
        issueDebug.log(message);
    }
    
    public synchronized void log(String message)
    {
        // Each entry is the date, time and zone, then the message, then CRLF, encoded with the
        // platform default charset.
        byte[] trueBytes = String.format("%1$tF %1$tT %1$tZ %2$s\r\n", new Date(), message).getBytes();
        try
        {
            // The stream is opened lazily, and again after close or cleanUp.
            if (outputStream == null)
            {
                outputStream = new CircularFileOutputStream(file, maxBytes);
            }
            outputStream.write(trueBytes);
        }
        catch (IOException e)
        {
            // Write failures are only logged, and the message is dropped.
            Log.e("Error logging to IssueDebug " + issueName, e);
        }
    }
    
    public synchronized void close()
    {
        if (outputStream != null)
        {
            try
            {
                outputStream.close();
            }
            catch (IOException e)
            {
                Log.e("Error closing outputStream for " + issueName, e);
            }
            outputStream = null;
        }
    }
    
    public String getIssueName()
    {
        return issueName;
    }
    
    public synchronized String getContents() throws IOException
    {
        // Closing first releases the writer before the file is read back; the next log reopens it.
        close();
        CircularFileInputStream inputStream = new CircularFileInputStream(file);
        try
        {
            // A single read of at most maxBytes; trim drops the trailing CRLF of the last entry.
            byte[] buffer = new byte[maxBytes];
            int bytesRead = inputStream.read(buffer);
            return new String(buffer, 0, Math.max(bytesRead, 0)).trim();
         
        }
        finally
        {
            inputStream.close();
        }
    }
}

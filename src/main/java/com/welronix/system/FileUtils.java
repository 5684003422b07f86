package com.welronix.system;

import com.welronix.util.Dictionary;
import com.welronix.util.IOUtils;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * This class contains static methods used for reading and writing
 * files. 
 */
public class FileUtils {
	
	/**
	 * Reads in a dictionary from the contents of the specified URL.
	 * The resource must contain a property list that can be parsed by the
	 * PropertyList object.
	 * @param url The URL to read.
	 * @return The dictionary that was parsed out of the resource, or null if
	 *         there was a failure.
	 */
	public static Dictionary createDictionaryWithContentsOfURL(URL url)
	{
		// streamToByteArray reports the count of valid bytes in lengthBuffer[0]; the parser is
		// given that count rather than the array length.
		int lengthBuffer[] = new int[1];
		try
		{
			InputStream stream = url.openStream();
			// available() is passed as the expected size; for a URL stream it can be smaller than
			// the whole content, including 0.
			byte[] data = IOUtils.streamToByteArray(stream, lengthBuffer, stream.available());
			if (data != null)
			{
				Object rootObject = new PropertyList(data, lengthBuffer[0], false).getRootObject();
				// A property list whose root is not a dictionary yields null, the same as a read
				// or parse failure.
				if (rootObject instanceof Dictionary)
				{
					return (Dictionary) rootObject;
				}
			}
		}
		catch (IOException ex)
		{
		}
		return null;
	}
	
	/**
	 * Reads in a dictionary from the contents of the specified file.
	 * This is just a convenience method around createPropertyListWithContentsOfFile.
	 * It returns the root object of the PropertyList object if it's a dictionary.
	 * @param file The file to read.
	 * @return The dictionary that was parsed out of the file, or null if
	 *         there was a failure.
	 */
	public static Dictionary createDictionaryWithContentsOfFile(File file)
	{
		PropertyList list = createPropertyListWithContentsOfFile(file);
		if (list != null && (list.getRootObject() instanceof Dictionary))
		{
			return (Dictionary)list.getRootObject();
		}
		return null;
	}
	
	/**
	 * Creates and returns a property list with the contents of
	 * the specified file.
	 * @param file A file containing a property list.
	 * @return The newly created property list, or null if an error occurred.
	 */
	public static PropertyList createPropertyListWithContentsOfFile(File file)
	{
		int lengthBuffer[] = new int[1];
		byte[] data = read(file, lengthBuffer);
		if (data != null)
		{
			try 
			{
				return new PropertyList(data, lengthBuffer[0], false);
			} 
			catch (IOException e) 
			{
			}
		}
		return null;
	}
	
	/**
	 * Reads in the specified file, and the size of the file
	 * written into lengthBuffer[0]
	 * @param file The file to read
	 * @param lengthBuffer The length of the buffer will be placed in
	 *                     index 0 of this array.
	 * @return The contents of the file, or null if a problem occurred
	 *         reading in the file.
	 */
	static byte[] read(File file, int lengthBuffer[])
	{
		byte[] data;
		try {
			InputStream stream = new FileInputStream(file);
			// A missing file makes FileInputStream throw FileNotFoundException, an IOException, so
			// null is returned before file.length() matters.
			data = IOUtils.streamToByteArray(stream, lengthBuffer, (int) file.length());
		} catch (IOException e) {
			data = null;
		}
		return data;
	}
	
	/**
	 * Writes the specified dictionary into the specified file. When safeSave
	 * is set, this method writes to a temporary file, then renames the file,
	 * so a partial file should not be written out.
	 * @param dictionary The dictionary to write out.
	 * @param file The file to write to.
	 * @param safeSave Whether to write through a temporary file.
	 * @return true if the write succeeded, false if an error occurred.
	 */
	public static boolean write(Dictionary dictionary, File file, boolean safeSave)
	{
		File tempFile = null;
		OutputStream out = null;
        try
        {
        	if(safeSave)
        	{
	        	// The temp file sits in the target's directory so the rename stays on one file
	        	// system; a rename across mounts fails.
	        	tempFile = File.createTempFile("temp", ".tmp", file.getParentFile());
	    		out = new FileOutputStream(tempFile);
        	}
        	else
        	{
         		out = new FileOutputStream(file);   		
        	}
           	// Wrapping after the target is chosen lets both paths share the same buffered write
           	// and close.
           	out = new BufferedOutputStream(out); 
            PropertyListWriter.writeObjectToStream(dictionary, out);
            // Closing before the rename flushes the buffered bytes into the temp file first.
            out.close();
            if (tempFile != null && !tempFile.renameTo(file))
            {
                Log.tagW("FileUtils", "Error renaming file");
                tempFile.delete();
                return false;
            }
            return true;
        }
        catch (IOException ex)
        {
        	// Depending on where the exception was thrown, out is either the raw stream or the
        	// buffered wrapper; either one is closed here.
        	if (out != null) {
        		try {
					out.close();
				} catch (IOException e) {
					// Do nothing
				}
        	}
            if (tempFile != null)
            {
                // Deleting the temp file after a failed safe save leaves the existing target
                // untouched.
                tempFile.delete();
            }
            ex.printStackTrace();
        }
        return false;		
	}
	
	/**
	 * Writes the specified byte array into the specified file.
	 * @param file The file to write to.
	 * @param data The array of bytes to write out.
	 * @param offset The offset within the data array to start writing.
	 * @param length The number of bytes to write out.
	 * @return true if the write succeeded, false if an error occurred.
	 */
	static boolean write(File file, byte[] data, int offset, int length)
	{
		try
		{
			// This overload always writes through a temp file in the same directory; in the
			// Dictionary overload that is optional.
			File tempFile = File.createTempFile("temp", ".tmp", file.getParentFile());
			FileOutputStream out = new FileOutputStream(tempFile);
			try
			{
				out.write(data, offset, length);
				out.close();
			}
			catch (IOException e)
			{
				try {
					out.close();
				} catch (IOException closeEx) {
					// Do nothing
				}
				tempFile.delete();
				throw e;
			}
			// If the rename fails, the temp file is removed, false is returned, and the target
			// keeps its previous content.
			if (!tempFile.renameTo(file))
			{
				Log.tagW("FileUtils", "Error renaming file");
				tempFile.delete();
				return false;
			}
			return true;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	
}

/*
 * Routes formatted log messages to Crashlytics breadcrumbs, the Android log and, once
 * startLoggingToFile has opened it, a size-capped log file in application storage. Every file
 * write goes through logToFile, which does nothing while the shared writer is null, so messages
 * logged before startup reach Crashlytics but not the file. copyLogFile closes the writer, streams
 * the newest bytes of the file to the caller and then reopens logging, which writes a new session
 * header. Every method that touches the writer or the timestamps is synchronized on the class, so
 * lines from different threads never interleave.
 */
package com.welronix.util;

import com.welronix.system.saving.Store;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

public class Log {

    /**
     * Null whenever file logging is off; logToFile checks it to decide whether to write.
     */
    private static BufferedWriter logFile;
    /**
     * Session start and previous entry times in epoch milliseconds, which give the elapsed and
     * delta fields of each line.
     */
    private static long startTimestamp;
    private static long lastTimestamp;

    public synchronized static void startLoggingToFile() {
        // A repeat call while a writer is open does nothing, so the file is opened only once per
        // session.
        if (Log.logFile == null) {
            try {
                // The stream cap is read from maxLogSize at this moment, so a later size change
                // only applies from the next opening.
                CircularFileOutputStream file = new CircularFileOutputStream(Store.getFile(CS_LOG, Store.StoreLocationType.APPLICATION), Log.maxLogSize);
                Log.logFile = new BufferedWriter(new OutputStreamWriter(file));
                // Both clocks restart here, so the header line's elapsed and delta values are
                // measured from this point.
                lastTimestamp = startTimestamp = System.currentTimeMillis();
                // The leading newline separates this session's header from whatever the file
                // already holds.
                Log.logFile.append('\n');
                logToFile('d', null, "Starting session at " + new Date());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private synchronized static void stopLoggingToFile() {
        if (Log.logFile != null) {
            try {
                // Closing flushes the buffered writer; the reference is cleared even if close
                // fails, so logging can be started again.
                Log.logFile.close();
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            Log.logFile = null;
        }
    }

    public synchronized static void copyLogFile(OutputStream stream) {
        copyLogFile(stream, Log.maxLogSize);
    }
    private synchronized static void copyLogFile(OutputStream stream, int maxLength) {
        // The writer is closed first so that everything buffered is on disk before reading, and it
        // is reopened in finally only if it was open on entry.
        boolean resume = logFile != null;
        if (resume) {
            stopLoggingToFile();
        }

        try (CircularFileInputStream input = new CircularFileInputStream(Store.getFile(CS_LOG, Store.StoreLocationType.APPLICATION))) {
            // Only the newest maxLength bytes are copied: with 20000 bytes remaining and the 16384
            // default, 3616 are skipped. skip may return less than requested, hence the loop.
            int toSkip = input.getRemaining() - maxLength;
            while (toSkip > 0) {
                toSkip -= input.skip(toSkip);
            }

            // The buffer is never larger than the file and never larger than 4088 bytes.
            byte[] buffer = new byte[Math.min(input.size(), 4096 - 8)];
            int read;
            while ((read = input.read(buffer, 0, buffer.length)) >= 0) {
                stream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            if (resume) {
                // Reopening writes a fresh session header, so the copied log ends just before that
                // header.
                startLoggingToFile();
            }
        }
    }

    /**
     * Not synchronized; the new size takes effect at the next startLoggingToFile and the next
     * copy.
     */
    public static void setLogFileMaxSize(int maxSize) {
        Log.maxLogSize = maxSize;
    }
    /**
     * Writes one line as type/elapsed (+delta)/tag:message. For example, a session start of 1000,
     * a previous entry at 2480 and a current time of 2500 give d/1500 (+20)/. If the wall clock
     * moved back, the delta is written with a minus sign. A null tag drops the tag and colon, and
     * a null message leaves the text empty.
     */
    private synchronized static void logToFile(char type, String tag, String message) {
        if (logFile != null) {
            try {
                logFile.append(type);
                logFile.append('/');
                long now = System.currentTimeMillis();
                long totalTime = now - startTimestamp;
                long timeSinceLast = now - lastTimestamp;
                lastTimestamp = now;

                logFile.append(String.valueOf(totalTime));
                if (timeSinceLast >= 0) {
                    logFile.append(" (+");
                    logFile.append(String.valueOf(timeSinceLast));
                }
                else {
                    logFile.append(" (-");
                    logFile.append(String.valueOf(-timeSinceLast));
                }
                logFile.append(")/");

                if (tag != null) {
                    logFile.append(tag);
                    logFile.append(':');
                }
                if (message != null) {
                    logFile.append(message);
                }
                logFile.append('\n');
                // Flushing every line pushes it to the stream even if the process dies before the
                // next write.
                logFile.flush();
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }
    }

    /**
     * Goes to the Android log and Crashlytics only, never to the file.
     */
    public static void v(String message, Object... args) {
        // message is a String.format pattern, so a literal percent sign must be written as %%.
        message = String.format(message, args);
        android.util.Log.v("Sauron", message);
        FirebaseCrashlytics.getInstance().log(message);
    }

    /**
     * Untagged variants prefix the Crashlytics breadcrumb with CS_LOG.
     */
    public static void d(String message, Object... args) {
        message = String.format(message, args);
        FirebaseCrashlytics.getInstance().log(CS_LOG + ": " + message);
        logToFile('d', null, message);
    }

    public static void tagD(String tag, String message, Object... args) {
        message = String.format(message, args);
        FirebaseCrashlytics.getInstance().log(tag + ": " + message);
        logToFile('d', tag, message);
    }

    public static void i(String message, Object... args) {
        message = String.format(message, args);
        FirebaseCrashlytics.getInstance().log(CS_LOG + ": " + message);
        logToFile('i', null, message);
    }

    public static void tagI(String tag, String message, Object... args) {
        message = String.format(message, args);
        FirebaseCrashlytics.getInstance().log(tag + ": " + message);
        logToFile('i', tag, message);
    }

    public static void w(String message, Object... args) {
        message = String.format(message, args);
        FirebaseCrashlytics.getInstance().log(CS_LOG + ": " + message);
        logToFile('w', null, message);
    }

    public static void tagW(String tag, String message, Object... args) {
        message = String.format(message, args);
        FirebaseCrashlytics.getInstance().log(tag + ": " + message);
        logToFile('w', tag, message);
    }

    /**
     * With a throwable, the message goes to the Android error log and the exception is recorded in
     * Crashlytics; without one, only a prefixed breadcrumb is left. The file receives the message
     * either way, without a stack trace.
     */
    public static void e(String message, Throwable t, Object... args) {
        message = String.format(message, args);
        if (t != null) {
            android.util.Log.e(CS_LOG, message, t);
            FirebaseCrashlytics.getInstance().log(message);
            FirebaseCrashlytics.getInstance().recordException(t);
        }
        else {
            FirebaseCrashlytics.getInstance().log(CS_LOG + ": " + message);
        }
        logToFile('e', null, message);
    }

    /**
     * Like e, but the tag replaces CS_LOG as the Android log tag and as the breadcrumb prefix.
     */
    public static void tagE(String tag, String message, Throwable t, Object... args) {
        message = String.format(message, args);
        if (t != null) {
            android.util.Log.e(tag, message, t);
            FirebaseCrashlytics.getInstance().log(message);
            FirebaseCrashlytics.getInstance().recordException(t);
        }
        else {
            FirebaseCrashlytics.getInstance().log(tag + ": " + message);
        }
    }

    /**
     * 16 KiB default, used both as the file cap and as the copy length.
     */
    private static int maxLogSize = 16 * 1024;
    /**
     * Names the log file passed to Store and prefixes untagged breadcrumbs.
     */
    private static final String CS_LOG = "CSLog";

}

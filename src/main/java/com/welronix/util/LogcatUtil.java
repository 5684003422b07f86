/*
 * Dumps the device log through a logcat child process and returns its tail as one string,
 * optionally keeping only lines that mention the app or a process id. collectLogMessages chooses
 * the filter and the size cap, and runLogcat reads, filters and trims the output.
 */
package com.welronix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatUtil {

    private static final int MAX_LOG_LENGTH = 16 * 1024;
    private static final int MAX_UNFILTERED_LOG_LENGTH = 1024 * 1024 * 2;

    public static String collectLogMessages(String pid, boolean filtered) {
        if (pid == null) {
            // A null pid means this process.
            pid = String.valueOf(android.os.Process.myPid());
        }

        final String finalPid = pid;
        // Filtered mode keeps lines containing any of these substrings or the pid text and caps
        // output at 16 KiB; unfiltered mode keeps every line, up to 2 MiB.
        LogcatFilter filter = filtered ? (line) -> {
            return line.contains("CS") || line.contains("cs") || line.contains("welronix") || line.contains(finalPid);
        } : (line) -> true;

        return runLogcat(filter,  filtered ? MAX_LOG_LENGTH : MAX_UNFILTERED_LOG_LENGTH);
    }


    @FunctionalInterface
    private interface LogcatFilter {
        boolean includeLine(String line);
    }
    private static String runLogcat(LogcatFilter filter, int maxLength) {
        Process process = null;
        try {
            // -d dumps the existing buffer and exits, so readLine reaches end of stream.
            process = Runtime.getRuntime().exec("logcat -d -v time");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder log=new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (filter.includeLine(line)) {
                    log.append(line);
                    log.append("\n");
                    // Trimming only after the text passes three times the cap keeps copying rare.
                    // With a cap of 16384, once the text reaches 49200 chars the last 16384 are
                    // moved to the front and the rest is cut. The first kept line may start
                    // mid-line.
                    if (log.length() > maxLength * 3) {
                        log.replace(0, maxLength, log.substring(log.length() - maxLength, log.length()));
                        log.setLength(maxLength);
                    }
                }
            }
            // The final trim leaves at most maxLength trailing characters; a read failure returns
            // null instead.
            if (log.length() > maxLength) {
                log.replace(0, maxLength, log.substring(log.length() - maxLength, log.length()));
                log.setLength(maxLength);
            }
            return log.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (process != null) {
                // Ends the process and closes its streams, which the reader wraps.
                process.destroy();
            }
        }
    }
}

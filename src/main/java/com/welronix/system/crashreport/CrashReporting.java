/*
 * Collects reports for Java crashes, native signal crashes and app-raised errors, stores them on
 * disk, shows them through the CrashReporter activity and uploads them. installHandlers sends
 * uncaught exceptions to crashDueToUncaughtException and gives the native signal handler a note
 * file, which readNativeCrashReport parses later. Each path ends in reportCrash, which parks the
 * report in static fields; startCrashReporter writes them to a cache note with saveReport before
 * starting the activity, and loadReport reads that note back. doSubmitReport enriches a report,
 * saves it under its ID, and submitSavedCrashReport posts it on a background thread.
 * setMainActivity must be called first, because the file locations and package lookups use
 * mainActivity.
 */
package com.welronix.system.crashreport;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.StringFetcher;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.IssueDebug;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class CrashReporting {
	private static final String CSCrashReportingVersionKey = "Version";
	private static final String CSCrashReportingReportVersionKey = "ReportVersion";
	private static final String CSCrashReportingDeviceUIDKey = "DeviceUID";
	private static final String CSCrashReportingSauronIDKey = "SauronID";
	private static final String CSCrashReportingExceptionKey = "Exception";
	private static final String CSCrashReportingApplicationNameKey = "application";
	private static final String CSCrashReportingDeviceTypeKey = "handheld";
	private static final String CSCrashReportingOSVersionKey = "OSVersion";
	private static final String CSCrashReportingCrashTimeKey = "CrashTime";
	private static final String CSCrashReportingStackTraceKey = "StackTrace";
	private static final String CSCrashReportingLogMessagesKey = "Logs";
	private static final String CSCrashReportingReportIDKey = "ReportID";
	private static final String CSCrashReportingNativeStackTraceKey = "NativeStackTrace";
	private static final String CSCrashReportingSignalKey = "Signal";
	private static final String CSCrashReportingCrashedBeforeSubmitKey = "CrashedBeforeSubmit";

	/**
	 * Public keys under which user-entered name, email and description can be stored in a report
	 * dictionary.
	 */
	public static final String USER_NAME_KEY = "realname";
	public static final String USER_EMAIL_KEY = "email";
	public static final String USER_DESCRIPTION_KEY = "UserDescription";
	
	/**
	 * Banner line that marks the start of a native crash dump in logcat; collectNativeStackTrace
	 * takes the dumping process's PID from the first line that contains it.
	 */
	private static final String crashDumpBeginLine = "*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***";
	
	private static boolean shouldReportCrashes;
	private static String developerName;
	/**
	 * Set by reportCrash and loadReport; true for reports the app can survive (pending native
	 * notes, unsubmitted error reports), false for the crash paths that end the process.
	 */
	static boolean continueAfterReport;
	/**
	 * One-shot slot: reportCrash fills it, and getCurrentReport hands it out once and clears it.
	 */
	private static Dictionary currentReport;
	private static Activity mainActivity;
	private static final String PLIST_CRASH_NOTE_STORE_NAME = "crashnote.plist";
	private static final String NATIVE_CRASH_NOTE_STORE_NAME = "nativeCrashNote";
	/**
	 * These fields are filled only by loadReport from the saved cache note, so they hold the
	 * values of the report most recently passed through saveReport.
	 */
	static String customPrompt;
	static String customTitle;
	static String customDetailHint;
	static boolean hideClearData;
	static boolean notCrash;
	private static String appBuildNumber;
	/**
	 * Set by doErrorReport and cleared only by saveReport, which copies its prompt, title, hint
	 * and clear-data flag into the cache note.
	 */
	private static ErrorReport currentErrorReport;
	static StringFetcher stringFetcher;
	
	public static void setDeveloperName(String name) {
	}

	public static void setMainActivity(Activity activity) {
		mainActivity = activity;
	}
	
	public static void setShouldReportCrashes(boolean flag) {
	}
	
	/**
	 * The handler is set both as the process default and on the main thread itself, so the main
	 * thread reaches crashDueToUncaughtException regardless of the handler it had before.
	 */
	public static void installHandlers() {
		Thread mainThread = Looper.getMainLooper().getThread();

		Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				crashDueToUncaughtException(thread, ex);
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(handler);
		mainThread.setUncaughtExceptionHandler(handler);

		// FIXME is there a better place to store this file path?
		File crashNoteFile = Store.getFile(NATIVE_CRASH_NOTE_STORE_NAME, Store.StoreLocationType.APPLICATION);
		// The native side gets an absolute path because it writes the note outside the Java file
		// APIs; readNativeCrashReport reads the same store name back.
		installSignalHandler(crashNoteFile.getAbsolutePath());
	}

	/**
	 * Meant for startup: a non-empty note means the previous run died from a native signal, so it
	 * is reported with continueAfterReport true and the app keeps running.
	 */
	public static void reportPendingNativeCrash() {
		Dictionary nativeReport = readNativeCrashReport();
		if (nativeReport != null && nativeReport.size() > 0) {
			nativeReport.put(CSCrashReportingCrashedBeforeSubmitKey, true);
			reportCrash(nativeReport, true);
			
			// overwrite the crash note file so the user isn't prompted more than once
			Store.writeData(null, NATIVE_CRASH_NOTE_STORE_NAME);
		}
	}

	/**
	 * Parses the note as "key: value" lines, trimming only the value; lines without a colon are
	 * logged and dropped. A multi-line key collects following lines until an empty line. Example:
	 * "NativeStackTrace:", "#00 a", "#01 b", "" gives the value "#00 a\n#01 b\n". A line holding
	 * only spaces is not empty, so it stays in the trace.
	 */
	private static Dictionary readNativeCrashReport() {
		byte[] byteData = Store.readData(NATIVE_CRASH_NOTE_STORE_NAME);
		if (byteData == null || byteData.length == 0)
			return null;
		
		String data = new String(byteData);
		if (data.length() == 0) {
			return null;
		}
		
		StringBuilder multiLineValueBuilder = null;
		String multilineKey = null;
		String[] lines = data.split("\n");
		Dictionary dict = new Dictionary();
		for (String line : lines) {
			if (multilineKey != null) {
				if (line.length() == 0) {
					String trace = String.valueOf(multiLineValueBuilder);
					dict.put(multilineKey, trace);
					multilineKey = null;
					multiLineValueBuilder = null;
				} else {
					multiLineValueBuilder.append(line);
					multiLineValueBuilder.append("\n");
				}
			} else {
				int colonPos = line.indexOf(':');
				if (colonPos != -1) {
					String key = line.substring(0, colonPos);
					String value;
					if (colonPos + 1 < line.length()) {
						value = line.substring(colonPos + 1).trim();
					} else {
						value = "";
					}
					if (isMultilineKey(key)) {
						multiLineValueBuilder = new StringBuilder();
						if (value.length() > 0) {
							multiLineValueBuilder.append(value);
							multiLineValueBuilder.append("\n");
						}
						multilineKey = key;
					} else {
						dict.put(key, value);
					}
				} else {
					Log.w("Couldn't parse line from crash report: %s", line);
				}
			}
		}
		// The note may end without a blank line, so a trace still being collected is stored here
		// instead of being lost.
		if (multilineKey != null) {
			String trace = String.valueOf(multiLineValueBuilder);
			dict.put(multilineKey, trace);
		}

		if(dict.containsKey(CSCrashReportingCrashTimeKey))
		{
			// The note gives the time in whole seconds; multiplying by 1000 gives the milliseconds
			// Date expects, so 5 becomes 5000.
			long crashTime = dict.getLong(CSCrashReportingCrashTimeKey);
			dict.put(CSCrashReportingCrashTimeKey, new Date(crashTime * 1000));
		}
		
		return dict;
	}
	
	/**
	 * Only NativeStackTrace spans several lines; every other key is single-line.
	 */
	private static boolean isMultilineKey(String key){
		if(CSCrashReportingNativeStackTraceKey.equals(key)){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Limit on how many throwables getTraceArray walks in a cause chain.
	 */
	private static final int MAX_CAUSE_REFERENCE = 5; 	
	/**
	 * Measured in characters; runLogcat returns at most this many, keeping the newest.
	 */
	public static final int MAX_LOG_LENGTH = 16384;
	/**
	 * With a null pid the current process ID is used. The filter is a substring test, so a line
	 * matches if the PID digits appear anywhere in it, or if it contains "CS", "cs" or "welronix".
	 */
	public static String collectLogMessages(String pid) {
		final String pidString = pid == null ? String.valueOf(android.os.Process.myPid()) : pid;
		return runLogcat(new LogcatFilter() {
			@Override
			public boolean filter(String line) {
				return line.contains("CS") || line.contains("cs") || line.contains("welronix") || line.contains(pidString);
			}
		});
	}

	/**
	 * Stateful filter: lines before the dump banner are skipped, and from the banner on only lines
	 * containing the dumper's PID are kept. For a banner line tagged "( 42): ***" the text between
	 * the last parentheses is " 42", kept untrimmed with its padding.
	 */
	public static String collectNativeStackTrace() {
		return runLogcat(new LogcatFilter() {
			String crashDumperPIDString = null;
			@Override
			public boolean filter(String line) {
				// We need the PID of the crash dump process in order tot find the segments in the 
				// log that contains the stack trace. It's convenient to locate it during this scan for  
				// the tag.
				if(crashDumperPIDString == null && line.contains(crashDumpBeginLine)){
					int startIndex = line.lastIndexOf("(");
					int endIndex = line.lastIndexOf(")");
					if(startIndex < endIndex && startIndex >=0){ 
						crashDumperPIDString = line.substring(startIndex+1,endIndex);
					}
				}
				return crashDumperPIDString == null ? false : line.contains(crashDumperPIDString);
			}
		});
	}

	private static String runLogcat(LogcatFilter filter) {
		try {
			// -d dumps the current buffer and exits, so readLine reaches end of stream; -v time
			// adds timestamps to each line.
			Process logcat = Runtime.getRuntime().exec("logcat -d -v time");
			BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
			try {
			StringBuilder log = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				if (filter.filter(line)) {
					log.append(line);
					log.append("\n");
	
					// Trimming only after three times the limit avoids copying on every line. At
					// 49,200 characters the last 16,384 are moved to the front and the rest cut
					// off, leaving only the newest text.
					if (log.length() > MAX_LOG_LENGTH * 3) {
						log.replace(0, MAX_LOG_LENGTH, log.substring(log.length() - MAX_LOG_LENGTH, log.length()));
						log.setLength(MAX_LOG_LENGTH);
					}
				}
			}
			// Final trim to the limit with the same step; a buffer under 16,384 characters is
			// returned unchanged.
			if (log.length() > MAX_LOG_LENGTH) {
				log.replace(0, MAX_LOG_LENGTH,
						log.substring(log.length() - MAX_LOG_LENGTH, log.length()));
				log.setLength(MAX_LOG_LENGTH);
			}
			return log.toString();
			} finally {
				// Destroying the process first ends the logcat child even if reading stopped
				// early; an IOException anywhere makes the method return null.
				logcat.destroy();
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private interface LogcatFilter {
		public boolean filter(String line);
	}

	private static String generateUID() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * shouldReportNativeStackTrace separates crash reports (true) from assertion or error reports
	 * (false): it decides whether a native trace is gathered, the subject wording, and whether
	 * Asserts.permitReport can veto the report.
	 */
	@SuppressWarnings("unchecked")
	public static void doSubmitReport(Dictionary report, boolean shouldReportNativeStackTrace, Runnable success) {
		String version = "Unknown";
		String applicationName = "Unknown";

		try {
			// Requires setMainActivity to have been called. If the package lookup fails, version
			// and application name stay "Unknown".
			ComponentName comp = new ComponentName(mainActivity.getApplicationContext(), CrashReporting.class);
			PackageInfo pinfo = mainActivity.getApplicationContext().getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			version = pinfo.versionName;
			applicationName = pinfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (report.get(CSCrashReportingNativeStackTraceKey) == null && shouldReportNativeStackTrace) {
			String nst = collectNativeStackTrace();
			report.put(CSCrashReportingNativeStackTraceKey, nst);
		}
		report.put(CSCrashReportingApplicationNameKey, applicationName);
		report.put(CSCrashReportingVersionKey, version);
		report.put(CSCrashReportingReportVersionKey, "1");
		String device = "" + Build.MANUFACTURER + "/" + Build.DEVICE + "/" + Build.MODEL;
		report.put(CSCrashReportingDeviceTypeKey, device);
		report.put(CSCrashReportingOSVersionKey, Build.VERSION.RELEASE + " (SDK Level " + Build.VERSION.SDK_INT + ")");
		
		// Example: with the flag true, notCrash false and build "12", the subject reads "Crash
		// Report for <package> (12, <maker>/<device>/<model>)". appBuildNumber is set only by
		// loadReport, so before that it prints as "null".
		report.put("subject",
				(shouldReportNativeStackTrace ? (notCrash ? "Error" : "Crash") : "Assertion Failure") + " Report for " + applicationName + " (" + appBuildNumber + ", " + device + ")");
		try {
			// Any failure reading the Android ID leaves the DeviceUID key out instead of aborting
			// the report.
			report.put(CSCrashReportingDeviceUIDKey, "androidID:" + Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
		}
		
		if (!shouldReportNativeStackTrace) {
			boolean reporting = Asserts.permitReport(report);
			if (!reporting) {
				// the report was not permitted, so skip it
				if (success != null) {
					success.run();
				}
				return;
			}
		} else {
			Asserts.augmentReport(report);
		}
		// Reusing an existing ReportID means the same report always maps to the same file name, so
		// saving it again overwrites it instead of adding a duplicate.
		String uid = (String) report.get(CSCrashReportingReportIDKey);
		if (uid == null) {
			uid = generateUID();
			report.put(CSCrashReportingReportIDKey, uid);
		}
		File crashReportFolder = getCrashReportFolder();
		crashReportFolder.mkdirs();
		File crashLog = new File(crashReportFolder, uid);
		boolean saved = false;
		try {
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(crashLog));
			try {
				PropertyListWriter.writeObjectToStream(report, out);
			} finally {
				out.close();
			}
			saved = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The success callback runs whether saving fails or succeeds, and after upload it is
		// passed as both the success and failure callback, so callers continue either way.
		if (!saved) {
			Log.w("failed to save crash report: %s", crashLog.getPath());
			
			if (success != null) {
				success.run();
			}
		} else {
			submitSavedCrashReport(crashLog, success, success);
		}
	}

	/**
	 * Builds the report on the crashing thread, shows the reporter through reportCrash, then
	 * finishes the application and exits. Log lines are gathered here because the process is gone
	 * afterwards.
	 */
	public static void crashDueToUncaughtException(Thread thread, Throwable ex) {
		if (thread == null) {
			thread = Thread.currentThread();
		}
		Dictionary dictionary = new Dictionary();
		
		List<String> trace = getTraceArray(ex);
		dictionary.put(CSCrashReportingStackTraceKey, trace);
		dictionary.put(CSCrashReportingCrashTimeKey, new Date());
		dictionary.put(CSCrashReportingExceptionKey, ex.getClass().getCanonicalName() + ": " + ex.getMessage());
		dictionary.put(CSCrashReportingLogMessagesKey, collectLogMessages(null));
		
		dictionary.put(CSCrashReportingReportIDKey, generateUID());
		Log.tagE("Crash Reporting", "Uncaught Exception in thread %s", ex, thread == null ? "[Unspecified]" : thread.getName());

		reportCrash(dictionary, false);
		
		ConcreteApplication.getConcreteApplication().finish();
		System.exit(0);
	}

	/**
	 * Each frame becomes "Class.method (File:line)", and a "Caused by:" line goes before each
	 * cause's frames. At most five throwables are walked. After the fifth, the next cause's
	 * heading is still added without its frames. The loop also stops if a cause points back to ex.
	 */
	private static List<String> getTraceArray(Throwable ex)
	{
		List<String> trace = new ArrayList<String>();
		Throwable current = ex;
		int causes = 0;
		do{
			StackTraceElement[] stack = current.getStackTrace();
			for (StackTraceElement element : stack) {
				String elementString = element.getClassName() + "." + element.getMethodName() + " (" + element.getFileName() + ":" + element.getLineNumber() + ")";
				trace.add(elementString);
			}
			current = current.getCause(); 
			causes++;
			if(current != null && current != ex){
				trace.add("Caused by: " + current.getClass().getCanonicalName() + ": " + current.getMessage());
			}
		}while( current != ex && current != null && causes < MAX_CAUSE_REFERENCE);
		return trace;
	}
	
	/**
	 * Merges any native note with a Java trace taken at this point, the time, a new ID and this
	 * PID's log lines. Signal is added only when the note did not supply one. The note is cleared
	 * after reporting so reportPendingNativeCrash does not offer it again.
	 */
	private static final void logCrashDueToSignal(int signal) {
		Dictionary dictionary = readNativeCrashReport();
		if (dictionary == null) {
			dictionary = new Dictionary();
		}

		List<String> trace = getTraceArray(new RuntimeException());
		dictionary.put(CSCrashReportingStackTraceKey, trace);
		dictionary.put(CSCrashReportingCrashTimeKey, new Date());
		String signalName = null;
		if (!dictionary.containsKey(CSCrashReportingSignalKey)) {
			// signal numbers as delivered by the native handler
			switch(signal){
			case 6 : signalName = "SIGABRT"; break;
			case 7 : signalName = "SIGBUS"; break;
			case 11 : signalName = "SIGSEGV"; break;
			case 4 : signalName = "SIGILL"; break;
			default : signalName = "unknown";
			}
			dictionary.put(CSCrashReportingSignalKey, signalName);
		}
		
		
		dictionary.put(CSCrashReportingReportIDKey, generateUID());
		dictionary.put(CSCrashReportingLogMessagesKey, collectLogMessages(String.valueOf(android.os.Process.myPid())));

		reportCrash(dictionary, false);
		Store.writeData(null, NATIVE_CRASH_NOTE_STORE_NAME);
	}

	/**
	 * Shared end point of every report path; the parameter shadows the static field of the same
	 * name, hence the explicit class prefix.
	 */
	private static void reportCrash(Dictionary report, boolean continueAfterReport) {
		CrashReporting.currentReport = report;
		CrashReporting.continueAfterReport = continueAfterReport;
		startCrashReporter();
	}

	/**
	 * Uploads every saved report in the crash folder, one at a time.
	 */
	public static void reportCrashes() {
		File crashReportFolder = getCrashReportFolder();
		if (!crashReportFolder.exists() || !crashReportFolder.isDirectory()) {
			return;
		}
		File[] files = crashReportFolder.listFiles();
		submitReport(files, 0);
	}

	private static void startCrashReporter() {
		// The report is written to disk before the activity starts, so it survives when the
		// crashing process exits right after this call.
		saveReport();

		ConcreteApplication application = ConcreteApplication.getConcreteApplication();
		Intent intent = new Intent(application.getApplicationContext(), CrashReporter.class);
		application.startActivity(intent);
	}
	
	/**
	 * Recursive chain: the next file is sent only from the success callback of the previous one,
	 * so the first failure logs and stops the rest of the batch.
	 */
	private static void submitReport(final File[] fileList, final int index) {
		if (fileList == null || index >= fileList.length) {
			return;
		}

		submitSavedCrashReport(fileList[index], new Runnable() {
			@Override
			public void run() {
				submitReport(fileList, index + 1);
			}
		}, new Runnable() {
			@Override
			public void run() {
				Log.w("failed submitting report %d of %d", index, fileList.length);
			}
		});
	}
	

	/**
	 * Turns the saved plist into a form body of percent-encoded key=value pairs, each followed by
	 * '&'. List values are joined with newlines, and null values become "(null)". Example:
	 * {ReportID: "a b"} with no message gives "ReportID=a%20b&message=crash&". A file that cannot
	 * be read or parsed is deleted and failure runs on the calling thread.
	 */
	private static void submitSavedCrashReport(final File crashLogFile, final Runnable success, final Runnable failure) {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(crashLogFile));
			PropertyList plist = new PropertyList(in);
			final Dictionary dictionary = (Dictionary) plist.getRootObject();

			StringBuilder builder = new StringBuilder();
			for (String key : dictionary.keySet()) {
				String encodedKey = Uri.encode(key);
				Object value = dictionary.get(key);
				String sValue;
				if (value instanceof List) {
					StringBuilder listBuilder = new StringBuilder();
					for (Object listItem : (List) value) {
						listBuilder.append(listItem.toString());
						listBuilder.append("\n");
					}
					sValue = listBuilder.toString();
				} else {
					sValue = value != null ? value.toString() : "(null)";
				}

				String encodedValue = Uri.encode(sValue);
				builder.append(encodedKey);
				builder.append("=");
				builder.append(encodedValue);
				builder.append("&");
			}
			
			// if this is a normal/crash report (message isn't set), set message=crash
			if (dictionary.get("message") == null) {
				builder.append("message=crash&");
			}

			final URL submitURL = new URL("https://reports.example/submitreport.php");
			final StringBuilder body = builder;
			// The upload runs on its own thread, so callbacks from a finished upload run on that
			// thread, not the caller's. The input stream can close in finally because the
			// dictionary is fully parsed first.
			new Thread("CrashSubmitter") {
				@Override
				public void run() {
					int status = -1;
					OutputStream out = null;
					try {
						URLConnection connection = submitURL.openConnection();
						if (connection instanceof HttpURLConnection) {
							HttpURLConnection http = (HttpURLConnection) connection;
							connection.setDoOutput(true);
							out = connection.getOutputStream();
							out.write(body.toString().getBytes());
							out.close();
							status = http.getResponseCode();
							// Any 200–299 code counts as delivered: only then is the file deleted.
							// A non-HTTP connection, another code or an IOException falls through
							// to the failure log, where status stays -1 if no reply was read.
							if (status / 100 == 2) {
								Log.i("Submitted crash report %s", dictionary.get("ReportID"));
								crashLogFile.delete();
								if (success != null)
									success.run();
								return;
							}
						}
					} catch (IOException e) {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e1) {
							}
						}
					}
					Log.w("Failed to submit crash report: statusCode=%d", status);
					if (failure != null)
						failure.run();
				}
			}.start();
		} catch (Exception e) {
			Log.w("Couldn't load log: %s", crashLogFile.toString());
			crashLogFile.delete();
			e.printStackTrace();
			if (failure != null) {
				failure.run();
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Saved reports live under the app's files directory, so they persist until uploaded. The
	 * cache-directory note below only carries one report to the reporter screen.
	 */
	private static File getCrashReportFolder() {
		File storeLocation = mainActivity.getFilesDir();
		return new File(storeLocation, "CSCrashReporting");
	}

	/**
	 * Handing the report out clears the slot, so a second call returns null until reportCrash sets
	 * it again.
	 */
	static Dictionary getCurrentReport() {
		Dictionary returned = currentReport;
		currentReport = null;
		return returned;
	}

	private static File getCrashnoteFile() {
		File crashNoteLocation = mainActivity.getCacheDir();
		return new File(crashNoteLocation, "crashnote");
	}
	
	/**
	 * The keys written here must match those read back in loadReport.
	 */
	private static void saveReport() {
		Dictionary report = new Dictionary();
		report.putBoolean("continueAfterReport", continueAfterReport);
		report.putDictionary("currentReport", getCurrentReport());
		Dictionary buildInfo = Layout.getBuild();
		report.putString("buildNumber", buildInfo == null ? "unknown" : buildInfo.getString("buildversion"));
		
		try {
			StringFetcher stringFetcher = ConcreteApplication.getConcreteApplication().getStrings();
			if (stringFetcher != null) {
				report.putObject("stringFetcher", PLStateSaver.encodedDataWithRootObject(stringFetcher));
			}
		} catch (StateSaverException e) {
			e.printStackTrace();
		}
		
		if (currentErrorReport != null) {
			if (!currentErrorReport.getClearDataOptionVisible()) {
				report.putBoolean("hideClearData", true);
			}
			
			report.put("customPrompt", currentErrorReport.getMessage());
			report.put("customDetailHint", currentErrorReport.getDetailHint());
			report.put("customTitle", currentErrorReport.getTitle());
			report.put("notCrash", true);
			
			// Consumed here, so each error report's custom prompt and title go into exactly one
			// note.
			currentErrorReport = null;
		}

		report.put("assertionFailuresSinceLaunch", Asserts.assertionFailuresSinceLaunch);

		File crashnote = getCrashnoteFile();
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(crashnote));
			PropertyListWriter.writeObjectToStream(report, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * When doSubmit is true the report is uploaded directly without the reporter screen, going
	 * through the permit check in doSubmitReport; otherwise it is shown with continueAfterReport
	 * true.
	 */
	static void doErrorReport(ErrorReport errorReport, boolean doSubmit, String[] issues) {
		Dictionary report = new Dictionary();
		
		currentErrorReport = errorReport;
		Throwable t = errorReport.getThrowable();
		if (t != null) {
			List<String> trace = getTraceArray(t);
			
			report.put(CSCrashReportingStackTraceKey, trace);
			report.put(CSCrashReportingExceptionKey, t.getClass().getCanonicalName() + ": " + t.getMessage());
		}
		report.put(CSCrashReportingCrashTimeKey, new Date());
		
		if (errorReport.getCollectLogMessages()) {
			if (doSubmit) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The buffer starts with the 4 bytes "...\n", so a size of exactly 4 means
				// Log.copyLogFile added nothing.
				bytes.write('.');
				bytes.write('.');
				bytes.write('.');
				bytes.write('\n');
				Log.copyLogFile(bytes);
				if (bytes.size() > 4) {
					// only add this if there is more than just the ...
					report.putString("CSLogs", new String(bytes.toByteArray()));
				}
			} else {
				report.put(CSCrashReportingLogMessagesKey, collectLogMessages(null));
			}
		}

		if (issues != null) {
			for (int i = 0; i < issues.length; i++) {
				IssueDebug debug = IssueDebug.getIssueDebug(issues[i]);
				if (debug != null) {
					try {
						// An issue whose contents cannot be read is left out; the others are still
						// added.
						report.putString("Issue " + issues[i], debug.getContents());
					} catch (IOException e) {
						// todo figure out why this could happen
					}
				}
			}
		}
		
		report.put(CSCrashReportingReportIDKey, generateUID());

		report.put("AndroidAdID", ConcreteApplication.getConcreteApplication().getDeviceUID().deviceUID);

		AppInstanceInfo appInstanceInfo = AppInstanceInfo.getCurrentAppInstanceInfo();
		if (appInstanceInfo != null) {
			BigInteger userID = appInstanceInfo.getUserID();
			// A zero or missing user ID is treated as unknown and the key is omitted.
			if (userID != null && !userID.equals(BigInteger.ZERO)) {
				report.put("SauronID", userID.toString());
			}
		}
		
		Dictionary extraData = errorReport.getExtraData();
		if (extraData != null) {
			// Added last, so extra data replaces any key set above, including ReportID.
			report.putAll(extraData);
		}
		
		if (doSubmit) {
			doSubmitReport(report, false, null);
		} else {
			reportCrash(report, true);
		}
	}

	/**
	 * Restores the note written by saveReport into the static fields. If the file is missing or
	 * unreadable the IOException is printed and earlier values stay in place.
	 */
	static void loadReport() {
		File crashnote = getCrashnoteFile();
		Dictionary plist;
		try {
			FileInputStream in = new FileInputStream(crashnote);
			try {
				PropertyList propertyList = new PropertyList(in);
				plist = (Dictionary) propertyList.getRootObject();
			} finally {
				in.close();
			}
			continueAfterReport = plist.getBoolean("continueAfterReport");

			appBuildNumber = plist.getString("buildNumber");

			currentReport = plist.getDictionary("currentReport");
			if (currentReport == null) {
				// Fallback when the note holds no report: the placeholder carries the out-of-space
				// message under the "error" key.
				currentReport = Dictionary.dictionaryWithObjectsAndKeys("Report not loaded. Device out of space?", "error");
			}

			customPrompt = plist.getString("customPrompt");
			customDetailHint = plist.getString("customDetailHint");
			customTitle = plist.getString("customTitle");
			
			hideClearData = plist.getBoolean("hideClearData");
			notCrash = plist.getBoolean("notCrash");

			Asserts.assertionFailuresSinceLaunch = plist.getInt("assertionFailuresSinceLaunch");
			
			try {
				byte[] stringFetcherData = plist.getData("stringFetcher");
				if (stringFetcherData != null) {
					stringFetcher = (StringFetcher) PLStateLoader.decodeObjectWithData(stringFetcherData);
				}
			} catch (StateSaverException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static native void installSignalHandler(String crashNoteFile);
}

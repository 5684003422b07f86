/*
 * Assertion helpers that, when a condition is false, build an error report around an exception
 * whose stack trace starts at the caller, then submit it or hand it back. The package-level
 * permitReport and augmentReport share a bounded history of failure summaries and a
 * last-submission timestamp. Both are loaded lazily from the application store on first use and
 * written back after each change, all under the class lock. permitReport approves at most one
 * submission per day. throwExceptionForDebugging rethrows when the behavior is set to EXCEPTION.
 */
package com.welronix.system.crashreport;

import com.welronix.system.saving.Store;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Asserts {
	private static final int MAX_HISTORY_LENGTH = 10;
	/**
	 * 24*60*60*1000 = 86,400,000 ms, one day, which is the minimum gap permitReport requires
	 * between approved submissions.
	 */
	private static final long MINIMUM_ASSERTION_FAILURE_SUBMISSION_INTERVAL = (24 * 60 * 60 * 1000);
	
	private static boolean initialized;
	
	private static long lastAssertionFailureSubmissionTime;
	private static ArrayList<String> assertionFailureHistory;
	/**
	 * Bumped by each permitReport call but not saved by saveDataNow, so it counts only failures in
	 * this process.
	 */
	static int assertionFailuresSinceLaunch;
	
	public enum FailureBehavior {
		STANDARD,
		EXCEPTION
	}
	private static FailureBehavior failureBehavior = FailureBehavior.STANDARD;
	
	private Asserts(){
	}
	
	public static void CSAssert(boolean assertion){
		if(!assertion){
			CSAssertd(assertion, null).submitAssertionFailure();
		}
	}
	
	public static void CSAssert(boolean assertion, String description, Object... arguments){
		if(!assertion){
			CSAssertd(assertion, String.format(description, arguments)).submitAssertionFailure();
		}
	}
	
	/**
	 * Returns null when the assertion holds, so callers must check before using the report;
	 * String.format only runs on failure.
	 */
	public static ErrorReport CSAssertd(boolean assertion, String description, Object... arguments){
		if(!assertion){
			return CSAssertd(assertion, String.format(description, arguments));
		}
		return null;
	}
	
	private static ErrorReport CSAssertd(boolean assertion, String string) {
		if(!assertion){
			AssertionFailureException exception = new AssertionFailureException(string);
			// Frame 0 is the private CSAssertd and frame 1 is CSAssert or the public CSAssertd, so
			// dropping two leaves the caller's frame on top.
			exception.trimStackTrace(2);
			return new ErrorReport(exception);
		}
		return null;
	}
	
	/**
	 * A missing file leaves the history empty and the timestamp at zero, so the first failure is
	 * permitted; a read or parse error is printed and still marks the state as initialized.
	 */
	private static void initialize(){
		synchronized(Asserts.class){
			if(!initialized){
				assertionFailureHistory = new ArrayList<String>(MAX_HISTORY_LENGTH);
				try {
					byte[] fileData = Store.readData("CSAssertionFailures", Store.StoreLocationType.APPLICATION);
					if( fileData != null ){
						PropertyList loadedList = new PropertyList(fileData);
						Dictionary loadedDictionary = (Dictionary) loadedList.getRootObject();
						List historyList = loadedDictionary.getList("AssertionFailureHistory");
						if(historyList != null){
							assertionFailureHistory.addAll(historyList);
						}
						lastAssertionFailureSubmissionTime = loadedDictionary.getLong("LastSubmittedAssertionFailureTime");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				initialized = true;
			}
		}
	}
	
	/**
	 * Add a record to the assertion history and then return true or false based on whether or not the given 
	 * dictionary should be allowed to be submitted.
	 */
	static boolean permitReport(Dictionary dictionary){
		initialize();
		
		boolean allowSending = false;
		List stackTraceList = dictionary.getList("StackTrace");
		// Tab-separated summary of the date, ReportID, Exception and the first stack frame, or
		// null when there is no trace.
		String summary = String.format("%s\t%s\t%s\t%s", 
				new Date(), 
				dictionary.getString("ReportID"),
				dictionary.getString("Exception"),
				( stackTraceList == null || stackTraceList.size() == 0 ) ? null : stackTraceList.get(0));
		
		long now = System.currentTimeMillis();
		synchronized (Asserts.class) {
			// Drops the oldest entries so the list holds at most ten after the add; with ten
			// entries, one is removed and then one is added.
			while(assertionFailureHistory.size() + 1 > MAX_HISTORY_LENGTH){
				assertionFailureHistory.remove(0);
			}
			assertionFailureHistory.add(summary);
			// A failure one hour after the last approved one gives 3,600,000 < 86,400,000, so it
			// is recorded but not sent.
			if( now - lastAssertionFailureSubmissionTime >= MINIMUM_ASSERTION_FAILURE_SUBMISSION_INTERVAL){
				lastAssertionFailureSubmissionTime = now;
				allowSending = true;
			} 
			assertionFailuresSinceLaunch++;
			saveDataNow();
		}
		return allowSending;
	}
	
	static void augmentReport(Dictionary dictionary){
		initialize();
		synchronized (Asserts.class) {
			dictionary.put("AssertionFailureCount", String.valueOf(assertionFailuresSinceLaunch));
			if( assertionFailureHistory.size() > 0 ){
				// Attaches a copy and then clears the history, so each entry goes out with one
				// report only; the cleared list is saved.
				dictionary.put("AssertionFailureHistory", assertionFailureHistory.clone());
				assertionFailureHistory.clear();
			}
			saveDataNow();
		}
	}

	@SuppressWarnings("rawtypes")
	private static void saveDataNow() {
		Dictionary dictionary = Dictionary.dictionaryWithObjectsAndKeys(
				assertionFailureHistory, "AssertionFailureHistory",
				lastAssertionFailureSubmissionTime, "LastSubmittedAssertionFailureTime");
		Store.StoreOutputStream outputStream = Store.openDataForWriting("CSAssertionFailures", Store.StoreLocationType.APPLICATION, 0L);
		if( outputStream != null ){
			try {
				PropertyListWriter.writeObjectToStream(dictionary, outputStream);
			} catch (Exception e) {
				// No worries
			} finally {
				try {
					outputStream.close();
				} catch (Exception e) {
					// No worries
				}
			}
		}
	}

	public static void setFailureBehavior(FailureBehavior failureBehavior) {
		Asserts.failureBehavior = failureBehavior;
	}

	static void throwExceptionForDebugging(ErrorReport errorReport){
		// In STANDARD mode nothing happens; EXCEPTION wraps the report's throwable, or its string
		// form, in a RuntimeException.
		if( failureBehavior == FailureBehavior.EXCEPTION ){
			Throwable throwable = errorReport.getThrowable();
			if( throwable != null ){
				throw new RuntimeException(throwable);
			} else {
				throw new RuntimeException("Failed assertion for report: " + errorReport);
			}
		}
	}
	
	private static class AssertionFailureException extends Exception {
		public AssertionFailureException(String detailMessage) {
			super(detailMessage);
		}
		
		public void trimStackTrace(int trim){
			StackTraceElement[] stackTrace = this.getStackTrace();
			// A trace no longer than trim is left unchanged.
			if( stackTrace.length > trim ){
				StackTraceElement[] newStackTrace = new StackTraceElement[stackTrace.length - trim];
				System.arraycopy(stackTrace, trim, newStackTrace, 0, newStackTrace.length);
				this.setStackTrace(newStackTrace);
			}
		}
	}
}

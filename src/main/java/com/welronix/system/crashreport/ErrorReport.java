package com.welronix.system.crashreport;

import com.welronix.util.Dictionary;

/**
 * An error the application reports about itself: a failed assertion, submitted in the background,
 * or a report the player sends through the reporter screen, with its own title, prompt and hint.
 */
public class ErrorReport {
	private Throwable throwable;
	private String title;
	private String message;
	private String detailHint;
	private Dictionary extraData;

	public ErrorReport() {
	}

	/**
	 * A report of throwable, whose class, message and stack trace go into the report.
	 */
	public ErrorReport(Throwable throwable) {
		this.throwable = throwable;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	/**
	 * The reporter screen's title; null for the default.
	 */
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The reporter screen's prompt; null for the default.
	 */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * The hint in the reporter screen's description field; null for the default.
	 */
	public String getDetailHint() {
		return detailHint;
	}

	public void setDetailHint(String detailHint) {
		this.detailHint = detailHint;
	}

	/**
	 * Entries added to the report last, replacing any of the same name.
	 */
	public Dictionary getExtraData() {
		return extraData;
	}

	public void setExtraData(Dictionary extraData) {
		this.extraData = extraData;
	}

	/**
	 * Whether the reporter screen offers to clear the application's data.
	 */
	public boolean getClearDataOptionVisible() {
		return true;
	}

	/**
	 * Whether the application's log goes into the report.
	 */
	public boolean getCollectLogMessages() {
		return true;
	}

	/**
	 * Shows the reporter screen for this report; the application continues afterwards.
	 */
	public void showErrorReporter() {
		CrashReporting.doErrorReport(this, false, null);
	}

	/**
	 * Submits this report as a failed assertion without asking the player; at most one such report
	 * goes out a day. With the EXCEPTION failure behavior it throws instead.
	 */
	public void submitAssertionFailure() {
		Asserts.throwExceptionForDebugging(this);
		CrashReporting.doErrorReport(this, true, null);
	}
}

/*
 * Pairs an ErrorCode with an optional userInfo dictionary whose keys are the constants below. The
 * exception constructor stores the exception under EXCEPTION_KEY, and getException reads it back,
 * giving null when there is no userInfo or no entry.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.util.Dictionary;

public class SaveError
{
	static final public String EXCEPTION_KEY = "exception";
	static final public String REQUIRED_USER_KEY = "requiredUser";
	static final public String APP_VERSION_KEY = "appVersion";
	static final public String RECORD_VERSION_KEY = "recordVersion";


	final public ErrorCode code;
	final public Dictionary userInfo;

	public SaveError(ErrorCode code)
	{
		this.code = code;
		this.userInfo = null;
	}
	public SaveError(ErrorCode code, Dictionary userInfo)
	{
		this.code = code;
		this.userInfo = userInfo;
	}

	/**
	 * A null exception leaves userInfo null rather than empty.
	 */
	public SaveError(ErrorCode code, Exception exception)
	{
		this.code = code;
		this.userInfo =
			(exception == null) ? null :
				Dictionary.dictionaryWithObjectsAndKeys(exception, EXCEPTION_KEY);
	}

	public Exception getException()
	{
		return (userInfo == null) ? null : (Exception) userInfo.getObject(EXCEPTION_KEY, null);
	}

	public String toString()
	{
		return "[SaveError: " + code + "; userInfo=" + userInfo + "]";
	}
}

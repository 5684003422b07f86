package com.welronix.pbachallenge.userdata;

/**
 * Outcome of reading save data. NO_ERROR is the only success value.
 */
public enum ErrorCode {

	/** There was no error indicated. */
	NO_ERROR,
	/** There was no data. */
	NO_DATA,
	/** 
	 * The save data seems to be no longer compatible with the client; the client just can't read it.
	 */
	 INCOMPREHENSIBLE_DATA, 
	 /** There was a strong indication that the data was corrupt */
	 BAD_CHECKSUM,
	 /** The save data could not be deserialized. */
	 DESERIALIZATION_ERROR,
	 /** The save data maybe could be deserialized, but data didn't pass validation */
	 VALIDATION_ERROR,
	 /** The data is fine, but it's incompatible with this version of the client */
	 INCOMPATIBLE_DATA,
	 /** The client deems the data to be illegal. */
	 FORBIDDEN_DATA,
	 /** The wrong user is signed in */
	 INVALID_USER,
	 /** The save data could not be read or written. */
	 IO_ERROR;

	/**
	 * Every constant has a case. default covers constants added later without one.
	 */
	public String toUserFriendlyString() {
		switch (this) {
			case INVALID_USER:
				return "wrong user signed in";
			case FORBIDDEN_DATA:
				return "bad data";
			case INCOMPATIBLE_DATA:
				return "data incompatible with this version";
			case VALIDATION_ERROR:
				return "validation error";
			case DESERIALIZATION_ERROR:
				return "deserialization error";
			case BAD_CHECKSUM:
				return "corrupt data";
			case INCOMPREHENSIBLE_DATA:
				return "incomprehensible data";
			case NO_DATA:
				return "no data";
			case NO_ERROR:
				return "no error";
			default:
				return "unknown error";
		}
	}
}

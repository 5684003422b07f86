package com.welronix.pbachallenge.userdata;

/**
 * How a save conflict was resolved; see ConflictResolution.
 */
public enum ConflictResolutionType {
	/** Resolving was given up; neither record is used. */
	CANCEL,
	/** The local record wins. */
	LOCAL,
	/** The remote record wins. */
	REMOTE,
	/** Neither record: the resolution carries new data. */
	NEW_DATA
}

package com.welronix.ui.action;

/**
 * How a Bezier action treats its control points against the target's state when it starts.
 * The ordinal is saved by some actions, so the order must not change.
 */
public enum BezierActionOffsetType {
	/** The control points are used as given. */
	ABSOLUTE,
	/** The first control point is replaced by the target's value when the action starts. */
	FIRST_POINT_UNKNOWN,
	/** The control points are offsets from (or multipliers of) the target's value at the start. */
	RELATIVE,
}

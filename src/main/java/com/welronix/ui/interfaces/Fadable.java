package com.welronix.ui.interfaces;

/**
 * Something whose opacity can be read and set, as a {@link com.welronix.ui.action.FadeAction} does.
 */
public interface Fadable {
	/**
	 * @return the opacity, from 0 (transparent) to 1 (opaque).
	 */
	float getOpacity();

	/**
	 * @param opacity the new opacity, from 0 (transparent) to 1 (opaque).
	 */
	void setOpacity(float opacity);
}

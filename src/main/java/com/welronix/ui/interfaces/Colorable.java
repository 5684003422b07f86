package com.welronix.ui.interfaces;

import com.welronix.util.RGBAColor;

/**
 * Something with a color, as a {@link com.welronix.ui.action.ColorAction} animates it. The color's
 * alpha is the opacity of {@link Fadable}.
 */
public interface Colorable extends Fadable {
	float getRed();

	float getGreen();

	float getBlue();

	void setRed(float red);

	void setGreen(float green);

	void setBlue(float blue);

	/**
	 * Set the color and the opacity at once.
	 */
	void setColor(float red, float green, float blue, float alpha);

	void setColor(RGBAColor color);

	/**
	 * @return a new color holding the color and the opacity.
	 */
	RGBAColor getColor();

	/**
	 * Fill <code>result</code> with the color and the opacity.
	 * @return <code>result</code>, or a new color if it is null.
	 */
	RGBAColor getColor(RGBAColor result);
}

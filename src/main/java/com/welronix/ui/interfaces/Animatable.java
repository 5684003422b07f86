package com.welronix.ui.interfaces;

import com.welronix.ui.Image;

/**
 * Something that shows one image at a time, so that an
 * {@link com.welronix.ui.action.AnimationAction} can flip through frames.
 */
public interface Animatable {
	/**
	 * Show the image with the given name.
	 */
	void setImageName(String imageName);

	/**
	 * Show the given image.
	 */
	void setImage(Image image);
}

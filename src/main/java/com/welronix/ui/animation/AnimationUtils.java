package com.welronix.ui.animation;

import com.welronix.ui.animation.AnimationSequence.KeyFrame;
import com.welronix.ui.animation.AnimationSequence.Property;

import java.util.Collection;

/**
 * Each setter finds the property's earliest keyframe in a sequence and overwrites its value. If
 * there is no keyframe, it adds one at time 0.
 */
public class AnimationUtils {

	/**
	 * 
	 * @param animation
	 * @param viewName Name of the view.
	 * @param property A property whose value can be set by a string.
	 * @param value Value
	 */
	public static void setPropertyInAllSequences(Animation animation, String viewName, Property property, String value) {
		AnimatedViewInfo view = animation.getView(viewName);
		Collection<AnimationSequence> sequences = animation.getSequences();
		for (AnimationSequence sequence:sequences) {
			// Asking for the next keyframe after -1 picks the earliest one, including one at time
			// 0. POSITIVE_INFINITY means the property has no keyframe in this sequence.
			float time = sequence.getNextKeyFrame(view, property, -1);
			if (time == Float.POSITIVE_INFINITY) time = 0;
			sequence.addKeyFrame(view, property, time, value);
		}
	}
	
	/**
	 * 
	 * @param animation
	 * @param viewName Name of the view.
	 * @param property A property whose value can be set by an int.
	 * @param value
	 */
	public static void setIntPropertyInAllSequences(Animation animation, String viewName, Property property, int value) {
		// Same as the String overload; only the value type differs.
		AnimatedViewInfo view = animation.getView(viewName);
		Collection<AnimationSequence> sequences = animation.getSequences();
		for (AnimationSequence sequence:sequences) {
			float time = sequence.getNextKeyFrame(view, property, -1);
			if (time == Float.POSITIVE_INFINITY) time = 0;
			sequence.addKeyFrame(view, property, time, value);
		}
	}
	
	/**
	 * Shared scratch frame reused by every float setter. Each call sets its type, map and value
	 * before adding it, so nothing from a previous call leaks through.
	 */
	private static final KeyFrame tempFrame = new KeyFrame(0.0f);
	/**
	 * 
	 * @param animation
	 * @param viewName Name of the view.
	 * @param property A property whose value can be set by a float.
	 * @param value
	 */
	public static void setPropertyInAllSequences(Animation animation, String viewName, Property property, float value) {
		AnimatedViewInfo view = animation.getView(viewName);
		Collection<AnimationSequence> sequences = animation.getSequences();
		for (AnimationSequence sequence:sequences) {
			float time = sequence.getNextKeyFrame(view, property, -1);
			if (time == Float.POSITIVE_INFINITY) {
				// There was no keyframe. We'll add a new one with default values.
				time = 0;
				// A new keyframe at time 0 defaults to linear type and map.
				tempFrame.type = KeyFrame.Type.LINEAR;
				tempFrame.map = AnimationSequence.LINEAR_MAP;
			} else {
				// Copies the existing keyframe so its type and map are kept and only the value is
				// replaced.
				sequence.getKeyFrame(view, property, time, tempFrame);
			}
			tempFrame.value = value;
			sequence.addKeyFrame(view, property, time, tempFrame);
		}
	}
	
	/**
	 * 
	 * @param animation
	 * @param sequenceName
	 * @param viewName Name of the view.
	 * @param property A property whose value can be set by a string.
	 * @param value Value
	 */
	public static void setProperty(Animation animation, String sequenceName, String viewName, Property property, String value) {
		// Looks the sequence up by name, then uses the overload that takes the sequence.
		setProperty(animation, animation.getSequence(sequenceName), viewName, property, value);
	}
	
	/**
	 * 
	 * @param animation
	 * @param sequenceName
	 * @param viewName Name of the view.
	 * @param property A property whose value can be set by an int.
	 * @param value
	 */
	public static void setProperty(Animation animation, String sequenceName, String viewName, Property property, int value) {
		setProperty(animation, animation.getSequence(sequenceName), viewName, property, value);
	}
	
	/**
	 * 
	 * @param animation
	 * @param sequence 
	 * @param viewName Name of the view.
	 * @param property A property whose value can be set by a string.
	 * @param value
	 */
	public static void setProperty(Animation animation, AnimationSequence sequence, String viewName, Property property, String value) {
		AnimatedViewInfo view = animation.getView(viewName);
		float time = sequence.getNextKeyFrame(view, property, -1);
		if (time == Float.POSITIVE_INFINITY) time = 0;
		sequence.addKeyFrame(view, property, time, value);
	}
	
	/**
	 * 
	 * @param animation
	 * @param sequence 
	 * @param viewName Name of the view.
	 * @param property A property whose value can be set by an int.
	 * @param value
	 */
	public static void setProperty(Animation animation, AnimationSequence sequence, String viewName, Property property, int value) {
		AnimatedViewInfo view = animation.getView(viewName);
		float time = sequence.getNextKeyFrame(view, property, -1);
		if (time == Float.POSITIVE_INFINITY) time = 0;
		sequence.addKeyFrame(view, property, time, value);
	}
	
	
	/**
	 * 
	 * @param animation
	 * @param sequenceName
	 * @param viewName Name of the view.
	 * @param property A property whose value can be set by a float.
	 * @param value
	 */
	public static void setProperty(Animation animation, String sequenceName, String viewName, Property property, float value) {
		setProperty(animation, animation.getSequence(sequenceName), viewName, property, value);
	}
	
	/**
	 * 
	 * @param animation
	 * @param sequence 
	 * @param viewName Name of the view.
	 * @param property A property whose value can be set by a float.
	 * @param value
	 */
	public static void setProperty(Animation animation, AnimationSequence sequence, String viewName, Property property, float value) {
		// Same steps as setPropertyInAllSequences(float), applied to one sequence.
		AnimatedViewInfo view = animation.getView(viewName);
		float time = sequence.getNextKeyFrame(view, property, -1);
		if (time == Float.POSITIVE_INFINITY) {
			// There was no keyframe. We'll add a new one with default values.
			time = 0;
			tempFrame.type = KeyFrame.Type.LINEAR;
			tempFrame.map = AnimationSequence.LINEAR_MAP;
		} else {
			sequence.getKeyFrame(view, property, time, tempFrame);
		}
		tempFrame.value = value;
		sequence.addKeyFrame(view, property, time, tempFrame);
	}
	
	/**
	 * 
	 * @param animation
	 * @param sequenceName
	 * @param viewName Name of the view.
	 * @param property A property that stores its value with a float.
	 */
	public static float getFloatProperty(Animation animation, String sequenceName, String viewName, Property property) {
		AnimationSequence sequence = animation.getSequence(sequenceName);
		return sequence.getFloatProperty(animation.getView(viewName), property, 0);
	}
	
	/**
	 * The substitute takes the original image's size only when it has none, so a size set earlier
	 * is never overwritten.
	 */
	public static void addSubstituteImage(Animation animation, String imageName, String substituteName) {
		if (!animation.hasImageSize(substituteName)) {
			animation.setImageSize(animation.getImageSize(imageName), substituteName);
		}
	}

}

package com.welronix.pbachallenge.util;

import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.KeyFrame;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;

/**
 * Helpers that edit or read Animation keyframes and static config by sequence and view name. Each
 * setter writes to the property's earliest keyframe, or adds one at frame 0 when there is none.
 */
public class AnimationUtils {

	/**
	 * Sets a property on a view, adds a keyframe at that frame the property didn't have one
	 * 
	 * @param a
	 *            the animation
	 * @param sequenceName
	 *            the nameo of the sequence to change
	 * @param viewName
	 *            the name of the view
	 * @param property
	 *            the property to change
	 * @param newValue
	 *            the value to set at that property
	 */
	public static void setProperty(Animation a, String sequenceName, String viewName, Property property,
			CharSequence newValue) {
		// The message is built before the check runs and calls property.name(), so property must
		// be non-null on every call.
		Assert.notNull(a, "Attempted to set a property on a null animation object. Sequence name: " + sequenceName
				+ ". viewName: " + viewName + ". property: " + property.name() + ". value: " + newValue + ".");
		AnimationSequence sequence = a.getSequence(sequenceName);

		setProperty(a, sequence, viewName, property, newValue);
	}

	/**
	 * Sets a property on a view, adds a keyframe at that frame the property didn't have one
	 * 
	 * @param a
	 *            the animation
	 * @param sequence
	 *            the sequence to change (if it's null, then nothing will happen)
	 * @param viewName
	 *            the name of the view
	 * @param property
	 *            the property to change
	 * @param newValue
	 *            the value to set at that property
	 */
	public static void setProperty(Animation a, AnimationSequence sequence, String viewName, Property property,
			CharSequence newValue) {
		if (sequence == null) {
			return;
		}

		AnimatedViewInfo view = a.getView(viewName);

		// Searching from -1 returns the earliest keyframe of the property. POSITIVE_INFINITY means
		// the view has no keyframe for it, so a new one is added at frame 0.
		float frame = sequence.getNextKeyFrame(view, property, -1.0f);
		if (frame == Float.POSITIVE_INFINITY) {
			frame = 0.0f;
		}
		sequence.addKeyFrame(view, property, frame, newValue);
	}

	/**
	 * Sets a property on a view, adds a keyframe at that frame the property didn't have one
	 * 
	 * @param a
	 *            the animation
	 * @param sequenceName
	 *            the nameo of the sequence to change
	 * @param viewName
	 *            the name of the view
	 * @param property
	 *            the property to change
	 * @param newValue
	 *            the value to set at that property
	 */
	public static void setProperty(Animation a, String sequenceName, String viewName, Property property,
			int newValue) {
		Assert.notNull(a, "Attempted to set a property on a null animation object. Sequence name: " + sequenceName
				+ ". viewName: " + viewName + ". property: " + property.name() + ". value: " + newValue + ".");
		AnimationSequence sequence = a.getSequence(sequenceName);

		setProperty(a, sequence, viewName, property, newValue);
	}

	/**
	 * Sets a property on a view, adds a keyframe at that frame the property didn't have one
	 * 
	 * @param a
	 *            the animation
	 * @param sequence
	 *            the sequence (if null, then nothing will happen)
	 * @param viewName
	 *            the name of the view
	 * @param property
	 *            the property to change
	 * @param newValue
	 *            the value to set at that property
	 */
	public static void setProperty(Animation a, AnimationSequence sequence, String viewName, Property property,
			int newValue) {
		if (sequence == null) {
			return;
		}

		AnimatedViewInfo view = a.getView(viewName);

		float frame = sequence.getNextKeyFrame(view, property, -1.0f);
		if (frame == Float.POSITIVE_INFINITY) {
			frame = 0.0f;
		}
		sequence.addKeyFrame(view, property, frame, newValue);
	}

	/**
	 * Sets a property on a view, adds a keyframe at that frame the property didn't have one
	 * 
	 * @param a
	 *            the animation
	 * @param sequenceName
	 *            the name of the sequence to change
	 * @param viewName
	 *            the name of the view
	 * @param property
	 *            the property to change
	 * @param newValue
	 *            the value to set at that property
	 */
	public static void setProperty(Animation a, String sequenceName, String viewName, Property property,
			float newValue) {
		Assert.notNull(a, "Attempted to set a property on a null animation object. Sequence name: " + sequenceName
				+ ". viewName: " + viewName + ". property: " + property.name() + ". value: " + newValue + ".");
		AnimationSequence sequence = a.getSequence(sequenceName);

		setProperty(a, sequence, viewName, property, newValue);
	}

	/**
	 * view is not null-checked here. Every sequence gets its earliest keyframe overwritten, or a
	 * new one at frame 0.
	 */
	public static void setPropertyInAllSequences(Animation a, String viewName, Property property, CharSequence newValue) {
		AnimatedViewInfo view = a.getView(viewName);

		for (AnimationSequence sequence : a.getSequences()) {
			float frame = sequence.getNextKeyFrame(view, property, -1.0f);
			if (frame == Float.POSITIVE_INFINITY) {
				frame = 0.0f;
			}
			sequence.addKeyFrame(view, property, frame, newValue);
		}
	}

	/**
	 * Float variant of the loop above. It keeps each existing keyframe's type and map and changes
	 * only the value.
	 */
	public static void setPropertyInAllSequences(Animation a, String viewName, Property property, float newValue) {
		AnimatedViewInfo view = a.getView(viewName);

		for (AnimationSequence sequence : a.getSequences()) {
			float frame = sequence.getNextKeyFrame(view, property, -1.0f);
			if (frame == Float.POSITIVE_INFINITY) {
				// A keyframe created here is linear. tempFrame still holds the previous call's
				// settings, so both fields must be reset.
				tempFrame.type = KeyFrame.Type.LINEAR;
				tempFrame.map = AnimationSequence.LINEAR_MAP;
				frame = 0.0f;
			} else {
				// Copies the existing keyframe's interpolation into tempFrame so rewriting it
				// changes only the value.
				sequence.getKeyFrame(view, property, frame, tempFrame);
			}
			tempFrame.value = newValue;
			sequence.addKeyFrame(view, property, frame, tempFrame);
		}
	}

	/**
	 * Scratch keyframe shared by every float setter. Each call overwrites its type, map and value
	 * before use, so calls must not overlap.
	 */
	private final static KeyFrame tempFrame = new KeyFrame(0.0f);

	/**
	 * Sets a property on a view, adds a keyframe at that frame the property didn't have one.  The key frame's
	 * interpolation/type (linear vs static) will be loaded from the existing animation if there is one.
	 * 
	 * @param a
	 *            the animation
	 * @param sequence
	 *            the sequence to change (if it's null, then nothing will happen)
	 * @param viewName
	 *            the name of the view
	 * @param property
	 *            the property to change
	 * @param newValue
	 *            the value to set at that property
	 */
	public static void setProperty(Animation a, AnimationSequence sequence, String viewName, Property property,
			float newValue) {
		if (sequence == null) {
			return;
		}

		AnimatedViewInfo view = a.getView(viewName);

		float frameTime = sequence.getNextKeyFrame(view, property, -1.0f);
		if (frameTime == Float.POSITIVE_INFINITY) {
			// A keyframe created here is linear. Both fields must be set because tempFrame keeps
			// whatever the previous call left in it.
			tempFrame.type = KeyFrame.Type.LINEAR;
			tempFrame.map = AnimationSequence.LINEAR_MAP;
			frameTime = 0.0f;
		} else {
			// Loads the existing keyframe's type and map into tempFrame, so only the value is
			// replaced.
			sequence.getKeyFrame(view, property, frameTime, tempFrame);
		}
		tempFrame.value = newValue;
		sequence.addKeyFrame(view, property, frameTime, tempFrame);
	}

	/**
	 * Sets a property on a view, adds a keyframe at that frame the property didn't have one or adds this value to the
	 * existing value.
	 * 
	 * @param a
	 *            the animation
	 * @param sequenceName
	 *            the name of the sequence to change
	 * @param viewName
	 *            the name of the view
	 * @param property
	 *            the property to change
	 * @param addend
	 *            the value to add to the property at that sequence
	 */
	public static void addToFloatProperty(Animation a, String sequenceName, String viewName, Property property,
			float addend) {
		// Read-then-write. For example, a current value of 10 and an addend of 2.5 store 12.5. A
		// missing value reads as 0, so the addend itself is stored.
		setProperty(a, sequenceName, viewName, property,
				getFloatProperty(a, sequenceName, viewName, property) + addend);
	}

	public static void setColor(Animation a, String sequenceName, String viewName, RGBAColor color) {
		setColor(a, a.getSequence(sequenceName), viewName, color.r, color.g, color.b, color.a);
	}

	public static void setColor(Animation a, AnimationSequence sequence, String viewName, RGBAColor color) {
		setColor(a, sequence, viewName, color.r, color.g, color.b, color.a);
	}

	public static void setColor(Animation a, String sequenceName, String viewName, float r, float g, float b, float alpha) {
		setColor(a, a.getSequence(sequenceName), viewName, r, g, b, alpha);
	}

	/**
	 * Each channel is a separate property with its own earliest keyframe. The four writes are
	 * independent.
	 */
	public static void setColor(Animation a, AnimationSequence sequence, String viewName, float r, float g, float b,
			float alpha) {
		setProperty(a, sequence, viewName, Property.COLOR_RED, r);
		setProperty(a, sequence, viewName, Property.COLOR_GREEN, g);
		setProperty(a, sequence, viewName, Property.COLOR_BLUE, b);
		setProperty(a, sequence, viewName, Property.COLOR_ALPHA, alpha);
	}

	/**
	 * get the value of the property at the given point
	 * 
	 * @param a
	 *            the animation
	 * @param sequenceName
	 *            the name of the sequence
	 * @param viewName
	 *            the name of the view
	 * @param property
	 *            the property to use
	 * 
	 * @return the value of the property at the given spot, or 0.0f if there is no value
	 */
	public static float getFloatProperty(Animation a, String sequenceName, String viewName, Property property) {

		AnimationSequence sequence = a.getSequence(sequenceName);
		AnimatedViewInfo view = a.getView(viewName);

		return sequence.getFloatProperty(view, property, 0.0f);
	}

	/** 
	 * adds a substitute image with the given name
	 * 
	 * @param a the animation
	 * @param imageName the imageName of the original image
	 * @param substituteName the name of the replacement image
	 */
	public static void addSubstituteImage(Animation a, String imageName, String substituteName) {
		// The substitute image is registered with the same size as the original.
		a.setImageSize(a.getImageSize(imageName), substituteName);
	}

	/** 
	 * removes the view from the animation
	 * 
	 * @param a the animation
	 * @param viewName the name of the view to remove
	 */
	public static void removeView(Animation a, String viewName) {
		AnimatedViewInfo view = a.getView(viewName);

		if (view != null) {
			a.removeView(view);
		}

	}

	/**
	 * gets the maximum y value of the given view
	 * 
	 * @param a the animation
	 * @param sequenceName the name of the sequence
	 * @param viewName the name of the view
	 */
	public static float getMaxY(Animation a, String sequenceName, String viewName) {
		AnimationSequence sequence = a.getSequence(sequenceName);
		AnimatedViewInfo view = a.getView(viewName);

		// Bottom edge in y: position plus the part of the scaled height below the anchor. Rotation
		// is ignored. For example, y 100, size 40, anchor 0.5, scale 2 gives 100 + 40*0.5*2 = 140.
		return sequence.getFloatProperty(view, Property.POSITION_Y, 0.0f)
				+ sequence.getFloatProperty(view, Property.SIZE_Y, 0.0f)
				* (1 - sequence.getFloatProperty(view, Property.ANCHOR_Y, 0.0f))
				* sequence.getFloatProperty(view, Property.SCALE_Y, 0.0f);
	}

	/**
	 * Get the bounding box of this view. This takes into account all scaling and rotation.
	 * 
	 * @param a            the animation
	 * @param sequenceName the name of a sequence to look in for properties (e.g. position, scaling, etc.)
	 * @param viewName     the name of the view
	 * @param bb           a rect to place the bounding box, if null creates a new one
	 * @return a Rect containing the bounding box (may not be axis-aligned!!)
	 */
	public static Rect getBoundingBox(Animation a, String sequenceName, String viewName, Rect bb) {
		if (bb == null) {
			bb = new Rect();
		}

		AnimationSequence sequence = a.getSequence(sequenceName);
		AnimatedViewInfo view = a.getView(viewName);

		float x = sequence.getFloatProperty(view, Property.POSITION_X, 0.0f);
		float y = sequence.getFloatProperty(view, Property.POSITION_Y, 0.0f);
		float sizeX = sequence.getFloatProperty(view, Property.SIZE_X, 0.0f);
		float sizeY = sequence.getFloatProperty(view, Property.SIZE_Y, 0.0f);
		float anchorX = sequence.getFloatProperty(view, Property.ANCHOR_X, 0.0f);
		float anchorY = sequence.getFloatProperty(view, Property.ANCHOR_Y, 0.0f);
		float scaleX = sequence.getFloatProperty(view, Property.SCALE_X, 0.0f);
		float scaleY = sequence.getFloatProperty(view, Property.SCALE_Y, 0.0f);
		// Math.sin and Math.cos take radians, so ROTATION is treated as radians here.
		double rotation = sequence.getFloatProperty(view, Property.ROTATION, 0.0f);

		float sinRot = (float) Math.sin(rotation);
		float cosRot = (float) Math.cos(rotation);


		// Corner order is (0,0), (w,0), (0,h), (w,h). bb.set receives the points in this order,
		// which is not clockwise.
		float[] corners = new float[]{
			0, 0, sizeX, 0, 0, sizeY, sizeX, sizeY
		};

		float dx = sizeX * anchorX;
		float dy = sizeY * anchorY;

		// We start with 4 corners of the box and apply the following multiplications:
		// translate anchor to origin
		// scale
		// rotate
		// translate back from origin and to final position
		// In order to combine these all into a single operation we can note that the matrix to 
		// translate/scale/rotate follows the standard 2D scale/rotate matrix (using homogeneous coordinates)
		//  Sr*COS(rot), -Sr*SIN(rot), Dx
		//  Su*SIN(rot), Su*COS(rot),  Dy
		//  0,           0,            1
		// and this may be used directly to transform the corners.

		float m00 = scaleX * cosRot;
		float m01 = -scaleX * sinRot;
		float m10 = scaleY * sinRot;
		float m11 = scaleY * cosRot;

		// This translation sends the anchor point (dx, dy) exactly to (x, y). For example, with no
		// rotation, scale 1, size 10x20, anchor 0.5 and position (5,5), mx = 0 and my = -5, and
		// the corners span x 0..10 and y -5..15.
		float mx = x - sinRot * dy * scaleY - cosRot * dx * scaleX;
		float my = y + sinRot * dx * scaleX - cosRot * dy * scaleY;

		for (int i = 0; i < 4; i++) {
			float pointX = corners[i * 2];
			float pointY = corners[i * 2 + 1];
			// The x result uses m00 and m10, and the y result uses m01 and m11.
			corners[i * 2] = m00 * pointX + m10 * pointY + mx;
			corners[i * 2 + 1] = m01 * pointX + m11 * pointY + my;
		}

		bb.set(corners);

		return bb;
	}

	/**
	 * Returns the first non-null value in getSequences() order, or null if the view or value is
	 * absent.
	 */
	public static String getStringPropertyInAnySequence(Animation animation, String viewName, Property property) {
		AnimatedViewInfo view = animation.getView(viewName);
		if (view == null)
			return null;
		for (AnimationSequence sequence : animation.getSequences()) {
			CharSequence stringProperty = sequence.getStringProperty(view, property, 0);
			if (stringProperty != null) {
				return stringProperty.toString();
			}
		}
		return null;
	}

	/**
	 * Retrieves the static config for the given view in any sequence (if there is more than one).
	 */
	public static Dictionary getStaticConfigInAnySequence(Animation animation, String viewName) {
		AnimatedViewInfo view = animation.getView(viewName);
		if (view == null)
			return null;
		for (AnimationSequence sequence : animation.getSequences()) {
			Dictionary staticConfig = sequence.getStaticConfig(view);
			if (staticConfig != null) {
				return staticConfig;
			}
		}
		return null;
	}

	public static void setStaticProperty(Animation animation, String sequenceName, String viewName,
			String key, String value) {
		AnimatedViewInfo view = animation.getView(viewName);
		AnimationSequence sequence = animation.getSequence(sequenceName);
		// sequence is not null-checked, so sequenceName must exist.
		Dictionary currentStaticConfig = sequence.getStaticConfig(view);
		Dictionary newStaticConfig;
		if (currentStaticConfig == null) {
			newStaticConfig = Dictionary.dictionaryWithObjectsAndKeys(value, key);
		} else {
			// The key is put into a new Dictionary built from the current config. That new one is
			// then installed with setStaticConfig.
			newStaticConfig = new Dictionary(currentStaticConfig);
			newStaticConfig.put(key, value);
		}
		sequence.setStaticConfig(newStaticConfig, view);
	}

	public static void setStaticConfigInAllSequences(Animation animation, String viewName, Dictionary staticConfig) {
		AnimatedViewInfo view = animation.getView(viewName);
		if (view == null)
			return;
		for (AnimationSequence sequence : animation.getSequences()) {
			// Every sequence receives the same Dictionary instance.
			sequence.setStaticConfig(staticConfig, view);
		}
	}

	/**
	 * Sets a property at the end of a sequence. If the view has no keyframes for this property, then a keyframe will
	 * get added at the beginning of the sequence. If it does have keyframes, then a keyframe gets added at the end of
	 * the sequence, overwriting any keyframes that already existed there.
	 */
	public static void setPropertyAtEndOfSequence(Animation a, String sequenceName, String viewName,
			Property property, float newValue) {
		AnimatedViewInfo view = a.getView(viewName);
		if (view == null) {
			return;
		}
		AnimationSequence sequence = a.getSequence(sequenceName);
		if (sequence == null) {
			return;
		}
		// With no keyframes, this falls back to the earliest-keyframe rule at frame 0. Otherwise
		// it writes at getDuration(), replacing any keyframe already at that time.
		if (sequence.getCountOfKeyFrames(view, property) == 0) {
			setProperty(a, sequence, viewName, property, newValue);
		} else {
			sequence.setProperty(view, property, sequence.getDuration(), newValue);
		}
	}

}

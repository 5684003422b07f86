package com.welronix.ui;

import android.opengl.GLES11;

import com.welronix.ui.gl.GLBridge;
import com.welronix.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an OpenGL configuration on behalf of a GLView. GLView asks an instance of this class (a custom
 * instance for Galaxies, Moments, etc) to choose a configuration that meets its requirements. GLConfiguration will try to
 * find a config that matches those restrictions as closely as possible. If a config that meets all requirements can't be
 * found, it will try to broaden the restrictions by dropping the least important attributes and try again.
 * 
 * Subclasses may override chooseConfig, getConfigAttributes, setupTargetValues, and isAttributeAbsolutelyNecessary.
 * 
 */
class GLConfiguration implements GLView.EGLConfigChooser
{
	/**
	 * Defaults; device-specific subclasses overwrite them in their constructors.
	 */
	public int textureFilter = GLES11.GL_LINEAR;
	public Director.RendererClass rendererClass = Director.RendererClass.HARDWARE;

	/**
	 * Read when chooseConfig runs getConfigAttributes and setupTargetValues, so set them before
	 * that call.
	 */
	public boolean needDepthBuffer;
	public int needStencilBits;

	/**
	 * Parallel arrays indexed like properties; a new property needs an entry in all five.
	 */
	private int[] properties;
	private int[] maxValues;
	private int[] minValues;
	private int[] targetValues;

	private static final int EGL_OPENGL_ES2_BIT = 0x0004;

	private int[] actualValues;

	/**
	 * Must stay index-aligned with configAttributes; printConfig pairs them by position.
	 */
	static final String[] configAttributeNames = new String[] {
			"EGL_BUFFER_SIZE",
			"EGL_RED_SIZE",
			"EGL_GREEN_SIZE",
			"EGL_BLUE_SIZE",
			"EGL_ALPHA_SIZE",
			"EGL_CONFIG_CAVEAT",
			"EGL_CONFIG_ID",
			"EGL_DEPTH_SIZE",
			"EGL_LEVEL",
			"EGL_MAX_PBUFFER_WIDTH",
			"EGL_MAX_PBUFFER_HEIGHT",
			"EGL_MAX_PBUFFER_PIXELS",
			"EGL_NATIVE_RENDERABLE",
			"EGL_NATIVE_VISUAL_ID",
			"EGL_NATIVE_VISUAL_TYPE",
			"EGL_SAMPLES",
			"EGL_STENCIL_SIZE",
			"EGL_SURFACE_TYPE",
			"EGL_TRANSPARENT_TYPE",
			"EGL_TRANSPARENT_RED_VALUE",
			"EGL_TRANSPARENT_GREEN_VALUE",
			"EGL_TRANSPARENT_BLUE_VALUE",
			"EGL_RENDERABLE_TYPE"
	};
	static final int[] configAttributes = new int[] {
			EGL11.EGL_BUFFER_SIZE,
			EGL11.EGL_RED_SIZE,
			EGL11.EGL_GREEN_SIZE,
			EGL11.EGL_BLUE_SIZE,
			EGL11.EGL_ALPHA_SIZE,
			EGL11.EGL_CONFIG_CAVEAT,
			EGL11.EGL_CONFIG_ID,
			EGL11.EGL_DEPTH_SIZE,
			EGL11.EGL_LEVEL,
			EGL11.EGL_MAX_PBUFFER_WIDTH,
			EGL11.EGL_MAX_PBUFFER_HEIGHT,
			EGL11.EGL_MAX_PBUFFER_PIXELS,
			EGL11.EGL_NATIVE_RENDERABLE,
			EGL11.EGL_NATIVE_VISUAL_ID,
			EGL11.EGL_NATIVE_VISUAL_TYPE,
			EGL11.EGL_SAMPLES,
			EGL11.EGL_STENCIL_SIZE,
			EGL11.EGL_SURFACE_TYPE,
			EGL11.EGL_TRANSPARENT_TYPE,
			EGL11.EGL_TRANSPARENT_RED_VALUE,
			EGL11.EGL_TRANSPARENT_GREEN_VALUE,
			EGL11.EGL_TRANSPARENT_BLUE_VALUE,
			EGL11.EGL_RENDERABLE_TYPE
	};

	public GLConfiguration()
	{
		// Basic configuration properties we will try to get:
		properties = new int[] { EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_CONFIG_CAVEAT };
		// Colour channels must be 4 to 8 bits; the other properties are unbounded.
		maxValues = new int[] { 8, 8, 8, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE };
		minValues = new int[] { 4, 4, 4, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
		// Targets favour 5/6/5 colour. The caveat score is the plain numeric distance between EGL
		// constants.
		targetValues = new int[] { 5, 6, 5, 0, 0, 0, EGL10.EGL_NONE };
		// -1 means "not read yet"; it remains if chooseConfig never ran or the attribute could not
		// be read.
		actualValues = new int[] { -1, -1, -1, -1, -1, -1, -1 };
	}

	/**
	 * Only the seven entries in properties are accepted; anything else throws.
	 */
	public void setTargetValue(int property, int value)
	{
		for (int i = 0; i < properties.length; i++)
		{
			if (properties[i] == property)
			{
				targetValues[i] = value;
				return;
			}
		}
		throw new IllegalArgumentException("Configuring attribute " + property + " is not supported.");
	}

	public void setMaxValue(int property, int value)
	{
		for (int i = 0; i < properties.length; i++)
		{
			if (properties[i] == property)
			{
				maxValues[i] = value;
				return;
			}
		}
		throw new IllegalArgumentException("Configuring attribute " + property + " is not supported.");
	}

	public void setMinValue(int property, int value)
	{
		for (int i = 0; i < properties.length; i++)
		{
			if (properties[i] == property)
			{
				minValues[i] = value;
				return;
			}
		}
		throw new IllegalArgumentException("Configuring attribute " + property + " is not supported.");
	}

	public int getActualValue(int property)
	{
		for (int i = 0; i < properties.length; i++)
		{
			if (properties[i] == property)
			{
				return actualValues[i];
			}
		}
		throw new IllegalArgumentException("Configuring attribute " + property + " is not supported.");
	}

	protected int[] getConfigAttributes()
	{
		// Without OpenGL ES 2.0 the list ends before the renderable type entry
		int[] attributes = new int[] { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_DEPTH_SIZE,
				needDepthBuffer ? 1 : 0, EGL10.EGL_STENCIL_SIZE, needStencilBits, GLBridge.OPEN_GL_20 ? EGL10.EGL_RENDERABLE_TYPE : EGL10.EGL_NONE, EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE };
		return attributes;
	}

	protected void setupTargetValues()
	{
		setTargetValue(EGL10.EGL_DEPTH_SIZE, needDepthBuffer ? 16 : 0);
		setTargetValue(EGL10.EGL_STENCIL_SIZE, needStencilBits);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welronix.ui.GLView.EGLConfigChooser#chooseConfig(javax.microedition.khronos.egl.EGL10, javax.microedition.khronos.egl.EGLDisplay)
	 */
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	{
		// Both calls read needDepthBuffer and needStencilBits, so those must be set before
		// chooseConfig.
		int[] configAttributes = getConfigAttributes();
		setupTargetValues();
		// Also reused below as scratch space for single attribute values.
		int[] numConfigs = new int[] { 0 };

		// A null config array with this large limit only counts the matches.
		if (!egl.eglChooseConfig(display, configAttributes, null, 10000, numConfigs))
		{
			throw new RuntimeException("eglChooseConfig failed: " + egl.eglGetError());
		}
		// Ends once makeRestrictionsBroader has nothing left to drop; with the default rule that
		// is after at most one retry.
		while (numConfigs[0] == 0)
		{
			// no configuration matched
			eglChooseConfigReturnedNoConfigurations();
			if (!makeRestrictionsBroader(configAttributes))
			{
				break;
			}
			if (!egl.eglChooseConfig(display, configAttributes, null, 10000, numConfigs))
			{
				throw new RuntimeException("second eglChooseConfig failed: " + egl.eglGetError());
			}
		}

		// Before failing, logs the requested attributes and up to 32 of the display's configs for
		// diagnosis.
		if (numConfigs[0] == 0)
		{
			egl.eglGetConfigs(display, null, 10000, numConfigs);
			int numGottenConfigs = numConfigs[0];
			String message = "eglChooseConfig returned no valid configs.\nActual number of configurations available: " + numGottenConfigs;
			int configsToGet = Math.min(numGottenConfigs, 32);
			EGLConfig[] configs = new EGLConfig[configsToGet];
			egl.eglGetConfigs(display, configs, configsToGet, numConfigs);
			egl.eglGetConfigs(display, configs, configsToGet, numConfigs);
			Log.tagD("GLConfiguration", "requested attributes:");
			printConfigAttributes(configAttributes);
			Log.tagD("GLConfiguration", "Available configurations:");
			for (int i = 0; i < configsToGet; i++)
			{
				Log.tagD("GLConfiguration", "===CONFIGURATION #%d===", i + 1);
				printConfig(egl, display, configs[i]);
			}
			throw new RuntimeException(message);
		}

		int numMatches = numConfigs[0];
		// Caps the array size; only the first 32 configs in EGL's returned order are ranked.
		if (numMatches > 32)
		{
			Log.tagD("GLConfiguration", "too many matching configurations - clipping to 32");
			numMatches = 32;
		}
		EGLConfig[] configs = new EGLConfig[numMatches];
		// Fills configs and overwrites numConfigs with the count actually returned.
		egl.eglChooseConfig(display, configAttributes, configs, numMatches, numConfigs);
		int configPos = chooseBestMatchingConfiguration(egl, display, numConfigs, numMatches, configs);
		while (configPos == -1)
		{
			noGoodMatches();
			if (!makeRestrictionsBroader(configAttributes))
			{
				break;
			}
			if (!egl.eglChooseConfig(display, configAttributes, null, 10000, numConfigs))
			{
				throw new RuntimeException("second eglChooseConfig failed: " + egl.eglGetError());
			}
			numMatches = Math.min(numConfigs[0], 32);
			configs = new EGLConfig[numMatches];
			egl.eglChooseConfig(display, configAttributes, configs, numMatches, numConfigs);
			configPos = chooseBestMatchingConfiguration(egl, display, numConfigs, numMatches, configs);
		}

		if (configPos == -1)
		{
			Log.tagD("GLConfiguration", "No matching configuration found: (%d configurations matched by eglChooseConfig)", numMatches);
			for (int i = 0; i < numMatches; i++)
			{
				Log.tagD("GLConfiguration", "===CONFIGURATION #%d===", i + 1);
				printConfig(egl, display, configs[i]);
			}
			throw new RuntimeException("No usable configurations. Can't continue.");
		}

		// Records the chosen config for getActualValue; a failed read keeps the previous value.
		for (int property = 0; property < properties.length; property++)
		{
			if (!egl.eglGetConfigAttrib(display, configs[configPos], properties[property], numConfigs))
			{
				Log.tagD("GLConfiguration", "Couldn't get value of " + properties[property] + ". Ignoring.");
			}
			else
			{
				actualValues[property] = numConfigs[0];
			}
		}

		egl.eglGetConfigAttrib(display, configs[configPos], EGL10.EGL_CONFIG_CAVEAT, numConfigs);
		// EGL_SLOW_CONFIG marks a slow config, so rendering is classed as software.
		if (numConfigs[0] == EGL10.EGL_SLOW_CONFIG)
		{
			rendererClass = Director.RendererClass.SOFTWARE;
		}
		return configs[configPos];
	}

	/**
	 * Broadens the configuration restrictions for a configuration by removing the least important attributes.
	 * 
	 * This implementation removes all values where isAttributeAbsolutelyNecessary returns false.
	 * 
	 * @param configAttributes
	 *            The requested configuration attributes; filtered in place.
	 * @return true if this method was able to broaden the restrictions, or false if not.
	 */
	private boolean makeRestrictionsBroader(int[] configAttributes)
	{
		// Compacts attribute/value pairs in place at the front. It returns true only if at least
		// one pair was dropped.
		boolean shouldTryEglGetConfigs = false;
		int writePos = 0;
		// We're going to filter out all of the attributes we don't care about
		for (int i = 0; i < configAttributes.length; i += 2)
		{
			// Only even indices are examined. The final EGL_NONE counts as necessary and is copied
			// down, so the shortened list stays terminated. Example: dropping stencil at index 10
			// of the 15-entry default list shifts the rest left by 2. Indices past the copied
			// terminator keep stale values.
			if (isAttributeAbsolutelyNecessary(configAttributes[i]))
			{
				configAttributes[writePos] = configAttributes[i];
				// Check to make sure there is actually another element in the array to move over
				if (i + 1 < configAttributes.length)
				{
					configAttributes[writePos + 1] = configAttributes[i + 1];
				}
				writePos += 2;
			}
			else
			{
				shouldTryEglGetConfigs = true;
			}
		}
		return shouldTryEglGetConfigs;
	}

	/**
	 * Chooses the best matching configuration. This method tries to choose the configuration that is closest to the target
	 * values. Out-of-range values are not usable and are not chosen, so if any out-of-range attribute is found, that
	 * configuration is skipped.
	 * 
	 * @param egl
	 *            The EGL10 to query for attributes
	 * @param display
	 *            The display for the configurations.
	 * @param numConfigs
	 *            Scratch array to use to retrieve attribute values from EGL.
	 * @param configs
	 *            The list of configurations to choose from, in order.
	 * @param numChosenConfigs
	 *            Number of configurations in configs to consider.
	 * @return The index of the configuration that most closely matches the target values, or -1 if no configuration was within the
	 *         min/max range.
	 */
	private int chooseBestMatchingConfiguration(EGL10 egl, EGLDisplay display, int[] numConfigs, int numChosenConfigs, EGLConfig[] configs)
	{
		int bestConfig = -1;
		int bestFit = Integer.MAX_VALUE;
		for (int i = 0; i < numChosenConfigs; i++)
		{
			// Fit is the sum of distances from the targets. For example, 8/8/8 colour against
			// 5/6/5 adds 3+2+3 = 8. An out-of-range value sets MAX_VALUE, which never beats the
			// starting bestFit.
			int configFit = 0;
			for (int property = 0; property < properties.length; property++)
			{
				// An unreadable attribute adds nothing to the fit.
				if (egl.eglGetConfigAttrib(display, configs[i], properties[property], numConfigs))
				{
					if (numConfigs[0] < minValues[property] || numConfigs[0] > maxValues[property])
					{
						configFit = Integer.MAX_VALUE;
						break;
					}
					configFit += Math.abs(targetValues[property] - numConfigs[0]);
				}
				else
				{
					Log.tagD("GLConfiguration", "Couldn't get value of " + properties[property] + ". Ignoring.");
				}
			}
			// A strict comparison keeps the earliest config on ties; if every config is out of
			// range the result stays -1.
			if (configFit < bestFit)
			{
				bestConfig = i;
				bestFit = configFit;
			}
		}
		return bestConfig;

	}

	/**
	 * Subclasses may override this method to do a custom analysis of an attribute and decide if it is "absolutely necessary".
	 * This method is used by makeRestrictionsBroader when it is removing attributes.
	 * 
	 * Note that this method does not have access to the attribute value; only the attribute itself is available.
	 * 
	 * @param attribute
	 *            The EGL10 attribute in question (one of the EGL10.EGL_* constants).
	 * @return true if the attribute must be considered, or false if it can be removed.
	 */
	protected boolean isAttributeAbsolutelyNecessary(int attribute)
	{
		switch (attribute)
		{
			// By default stencil is the only attribute that may be dropped.
			case EGL10.EGL_STENCIL_SIZE:
				return false;
			default:
				return true;
		}
	}

	/**
	 * Logs every known attribute of the given configuration.
	 */
	private void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config)
	{
		int[] value = new int[1];
		for (int i = 0; i < configAttributes.length; i++)
		{
			int attribute = configAttributes[i];
			String name = configAttributeNames[i];
			if (egl.eglGetConfigAttrib(display, config, attribute, value))
			{
				Log.tagD("GLConfiguration", "\t" + name + " = " + value[0]);
			}
			else
			{
				Log.tagD("GLConfiguration", "\t" + name + " = <unavailable>");
			}
		}

	}

	/**
	 * Called if eglChooseConfig returns no configurations.
	 * 
	 * This method is called before makeRestrictionsBroader is called.
	 */
	protected void eglChooseConfigReturnedNoConfigurations()
	{
	}

	/**
	 * Called if eglChooseConfig returns configurations, but none were suitable for us (every one has a value outside the
	 * min/max range).
	 * 
	 * This method is called before makeRestrictionsBroader is called.
	 */
	protected void noGoodMatches()
	{

	}

	/**
	 * Prints the values of the given configuration attributes.
	 * 
	 * @param configAttributes
	 *            Attribute/value pairs, terminated by EGL_NONE.
	 */
	private void printConfigAttributes(int[] configAttributes)
	{
		// Stops at EGL_NONE or before the last entry, so i + 1 stays in bounds.
		for (int i = 0; i < configAttributes.length - 1 && configAttributes[i] != EGL10.EGL_NONE; i += 2)
		{
			int property;
			for (property = 0; property < GLConfiguration.configAttributes.length; property++)
			{
				if (configAttributes[i] == GLConfiguration.configAttributes[property])
					break;
			}
			// Codes not in configAttributes are logged as unknown rather than failing.
			if (property >= GLConfiguration.configAttributes.length)
			{
				property = -1;
			}
			String name = property == -1 ? "<Unknown Attribute>" : configAttributeNames[property];
			Log.tagD("GLConfiguration", "\t" + name + " = " + configAttributes[i + 1]);
		}
	}
}

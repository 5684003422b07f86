/*
 * Picks a GLConfiguration variant by comparing Build.DEVICE and Build.MODEL against fixed strings
 * in order, returning at the first match and otherwise the base class. The variants only change
 * what the base chooser reads: its filter and renderer fields, its EGL attribute list, and the
 * per-property min, max and target values used to score candidates.
 */
package com.welronix.ui;

import android.opengl.GLES10;
import android.os.Build;

import com.welronix.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks a GLConfiguration suited to the current device, with special handling for a few known models.
 */
class ConfigChooser
{
	private static class MomentChooser extends GLConfiguration
	{
		public MomentChooser()
		{
			// Nearest filtering replaces the base default of linear filtering, which is what the
			// log calls disabling interpolation.
			textureFilter = GLES10.GL_NEAREST;
			rendererClass = Director.RendererClass.SOFTWARE;
		}

		@Override
		protected int[] getConfigAttributes()
		{
			// This list has no depth, stencil or renderable type entries, so eglChooseConfig
			// filters only on 4-bit color and window support; depth and stencil are left to the
			// scoring.
			return new int[] { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_NONE };
		}

		@Override
		protected void setupTargetValues()
		{
			setTargetValue(EGL10.EGL_DEPTH_SIZE, needDepthBuffer ? 16 : 0);
			setTargetValue(EGL10.EGL_STENCIL_SIZE, needStencilBits);
			// With the minimum equal to the target, scoring skips any config that has fewer
			// stencil bits than requested.
			setMinValue(EGL10.EGL_STENCIL_SIZE, needStencilBits);
		}
	}

	private static class GalaxyChooser extends GLConfiguration
	{
		public GalaxyChooser()
		{
			// Setting min, max and target all to 16 makes scoring reject every config whose depth
			// size is not exactly 16.
			setMaxValue(EGL10.EGL_DEPTH_SIZE, 16);
			setMinValue(EGL10.EGL_DEPTH_SIZE, 16);
			setTargetValue(EGL10.EGL_DEPTH_SIZE, 16);
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
		{
			// This is set before super runs because getConfigAttributes and setupTargetValues read
			// it; otherwise the depth target would be reset to 0.
			needDepthBuffer = true;
			return super.chooseConfig(egl, display);
		}
	}

	public static GLConfiguration create()
	{
		Log.tagI("ConfigChooser", "Select configuration for: %s/%s; API:%s", Build.DEVICE, Build.MODEL, Build.VERSION.SDK);
		if (Build.DEVICE.equals("SPH-M900"))
		{
			Log.tagI("ConfigChooser", "\"Moment\" detected - disabling interpolation");
			return new MomentChooser();
		}

		if (Build.DEVICE.equals("SPH-M910"))
		{
			Log.tagI("ConfigChooser", "\"Intercept\" detected - disabling interpolation");
			return new MomentChooser();
		}

		// On the Galaxy, force a 16-bit depth buffer.
		if (Build.DEVICE.equals("GT-I5700") || Build.DEVICE.equals("GT-I7500"))
		{
			Log.tagI("ConfigChooser", "\"Galaxy\" detected - forcing 16-bit depth buffer");
			return new GalaxyChooser();
		}

		if (Build.MODEL.equals("Droid"))
		{
			Log.tagI("ConfigChooser", "\"Droid\" detected - requesting 24-bit depth buffer");
			return new GLConfiguration()
			{
				@Override
				protected void setupTargetValues()
				{
					// Super runs first so that the 16 it sets is overwritten by 24.
					super.setupTargetValues();
					setTargetValue(EGL10.EGL_DEPTH_SIZE, 24);
				}
			};
		}

		Log.tagI("ConfigChooser", "Choosing generic configuration for recent devices");
		return new GLConfiguration();
	}
}

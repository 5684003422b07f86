package com.welronix.ui;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.system.ConcreteApplication;

/** The GL calls OpenGLState makes when it is pushed, seen through a recording GL bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OpenGLStateTest.ViewportRecorder10.class})
public class OpenGLStateTest {
	static int[] lastViewport;

	@Implements(className = "com.welronix.ui.gl.GLBridge10")
	public static class ViewportRecorder10 {
		@Implementation
		protected void glViewport(int x, int y, int w, int h) { lastViewport = new int[] {x, y, w, h}; }
	}

	@Test
	public void relativeViewportTakesNegativeFramebufferOffset() {
		// One app instance per process: the first one made is the program's. GL setup reads it.
		if (ConcreteApplication.getConcreteApplication() == null) {
			Robolectric.buildActivity(MainApplication.class);
		}
		OpenGLState state = new OpenGLState();
		state.setViewport(20, 30, 40, 50, true);
		OpenGLState.setFramebufferViewOffset(-10, 5);
		try {
			state.push();
			assertArrayEquals(new int[] {10, 35, 40, 50}, lastViewport);
			state.pop();
		} finally {
			OpenGLState.setFramebufferViewOffset(0, 0);
		}
	}
}

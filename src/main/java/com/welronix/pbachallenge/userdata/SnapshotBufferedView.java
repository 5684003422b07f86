/*
 * Renders the screen into an off-screen buffer 640 units wide and passes the result to a callback
 * as a Bitmap. takeScreenshot switches the key window to buffered rendering, waits one renderer
 * pass, then marks this view's buffer dirty. renderBuffer then draws the window texture scaled
 * down, reads back the pixels and turns window buffering off again.
 */
package com.welronix.pbachallenge.userdata;

import android.graphics.Bitmap;

import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.view.BufferedView;
import com.welronix.ui.view.ImageView;

public class SnapshotBufferedView extends BufferedView {
	ImageView screenRenderer;
	private Director.BitmapCallback callbackAfterRender;

	public SnapshotBufferedView() {
		// For example, a 1080x1920 screen gives a mult of about 0.593 and a 640x1138 buffer; the
		// image view uses the same scale so the whole window texture fits.
		float mult = 640f / Director.screenSize.width;
		setSize((float)Math.round(Director.screenSize.width * mult), (float)Math.round(Director.screenSize.height * mult));
		setBufferingEnabled(true);
		setAlwaysUpdateBuffer(false);
		super.willMoveToWindow(Director.getKeyWindow());
		screenRenderer = new ImageView();
		screenRenderer.setScale(mult);
		addSubview(screenRenderer);
		setBufferNeedsUpdate(false);
	}

	public void takeScreenshot(Director.BitmapCallback callback) {
		// Without packed depth-stencil support, the Director captures the screen itself and calls
		// the callback.
		if (!getPackedDepthStencilBufferSupported()) {
			Director.createBitmapFromScreenLazily(callback);
			return;
		}
		callbackAfterRender = callback;
		Director.getKeyWindow().setRequiredDepthBits(16);
		Director.getKeyWindow().setRequiredStencilBits(8);
		Director.getKeyWindow().setBufferingEnabled(true);
		Runnable take = new Runnable() {
			int count;
			@Override
			public void run() {
				if (++count == 1) {
					//Schedule for next frame tick
					Director.runOnRendererThread(this);
				} else {
					//Start rendering to Buffer (for screenshot);
					setBufferNeedsUpdate(true);
				}
			}
		};
		Director.runOnRendererThread(take);
	}

	@Override
	protected void renderBuffer() {
		screenRenderer.setImage(new Image(Director.getKeyWindow().getTexture()));
		super.renderBuffer();
		Bitmap screenshot = Director.createBitmapFromScreenImmediate((int) getWidth(), (int) getHeight());
		callbackAfterRender.callback(screenshot);
		Director.getKeyWindow().setBufferingEnabled(false);
	}
}

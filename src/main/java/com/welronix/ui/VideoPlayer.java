/*
 * Plays a packaged video full-screen, then hands control back through a callback. playVideo looks
 * up the file, then getPlayer builds a MediaPlayer on a background thread, waiting at most
 * DATA_SOURCE_TIMEOUT_MILLIS. A UI-thread step then installs a SurfaceView sized by
 * getSurfaceLayoutParameters, and prepares and starts the player once the surface exists.
 * Completion, a skip by input, a seek or a failed prepare each lead to playbackFinished, which
 * restores the display, posts runWhenDone and releases the shared livePlayer. stopVideoNow
 * releases livePlayer at once without running any callback.
 */
package com.welronix.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.ResourceLoader;
import com.welronix.util.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class VideoPlayer {
	/**
	 * Chooses how getSurfaceLayoutParameters scales the video: native pixel size, uniform scale to
	 * fit inside the screen, uniform scale to cover the screen, or independent x/y scaling.
	 */
	public static enum FitType {
		DISPLAY_NATIVE_SIZE,
		SCALE_TO_FIT,
		SCALE_TO_FILL,
		STRETCH_TO_FIT
	}
	
	/**
	 * The player most recently put on screen; playbackFinished and stopVideoNow release it and
	 * clear it.
	 */
	private static MediaPlayer livePlayer;
	private static final long DATA_SOURCE_TIMEOUT_MILLIS = 4000;

	/**
	 * For a 1280x720 screen and a 640x480 video, xScale is 2 and yScale is 1.5. SCALE_TO_FIT keeps
	 * 1.5 for both axes (960x720), SCALE_TO_FILL keeps 2 (1280x960), and STRETCH_TO_FIT gives
	 * 1280x720.
	 */
	private static FrameLayout.LayoutParams getSurfaceLayoutParameters(FitType fitType, int screenWidth, int screenHeight, int videoWidth, int videoHeight) {
		FrameLayout.LayoutParams surfaceLayoutParams;

		// A zero screen size would leave nothing to scale against, so the surface falls back to
		// Director.screenSize, anchored top-left.
		if (screenWidth == 0 || screenHeight == 0) {
			return new FrameLayout.LayoutParams((int)Director.screenSize.width, (int)Director.screenSize.height, Gravity.TOP | Gravity.LEFT);
		}
		// MediaPlayer reports a size of 0 while the video size is unknown; substituting the screen
		// size makes the scales 1, so the surface simply matches the screen.
		if (videoWidth == 0) {
			videoWidth = screenWidth;
		}
		if (videoHeight == 0) {
			videoHeight = screenHeight;
		}
		float xScale = 1;
		float yScale = 1;
		switch (fitType) {
		case DISPLAY_NATIVE_SIZE:
		default:
			break;	// we don't do any scaling
		case SCALE_TO_FILL:
		case SCALE_TO_FIT:
			xScale = (float)screenWidth / videoWidth;
			yScale = (float)screenHeight / videoHeight;
			if (fitType == FitType.SCALE_TO_FIT) {
				if (xScale < yScale) {
					yScale = xScale;
				} else {
					xScale = yScale;
				}
			} else {
				if (xScale < yScale) {
					xScale = yScale;
				} else {
					yScale = xScale;
				}
			}
			break;
		case STRETCH_TO_FIT:
			xScale = (float)screenWidth / videoWidth;
			yScale = (float)screenHeight / videoHeight;
			break;
		}
		
		// Adding 0.5 before truncating rounds to the nearest pixel; the surface is centered in its
		// parent.
		surfaceLayoutParams = new FrameLayout.LayoutParams((int)((videoWidth * xScale) + 0.5f), (int)((videoHeight * yScale) + 0.5f), Gravity.CENTER);
		
		return surfaceLayoutParams;
	}
	
	/**
	 * Only assets and expansion resources are handled; any other resource returns null. The caller
	 * blocks for up to four seconds here.
	 */
	private static MediaPlayer getPlayer(final String resourceName, final String fileName, final ConcreteApplication concreteApplication)
	{
		MediaPlayer player = null;
		if (ResourceLoader.getInstance().isAsset(resourceName) || ResourceLoader.getInstance().isExpansionResource(resourceName)) {
			Future<?> future = Director.runOnBackgroundThread(new Callable<MediaPlayer>() {

				@Override
				public MediaPlayer call() throws Exception {
					return createPlayer(resourceName, fileName, concreteApplication);
				}
			});
			try {
				player = (MediaPlayer)future.get(DATA_SOURCE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				// cancel(true) interrupts the worker; createPlayer checks that flag after
				// setDataSource and releases a player that nobody will receive.
				future.cancel(true);
				Log.w("Timed out waiting for video data source");
			} catch (InterruptedException e) {
				// Restores the interrupt flag that get() cleared, so callers further up can still
				// see it.
				Thread.currentThread().interrupt();
				Log.e("Interrupted while waiting for video data source", e);
			} catch (Exception e) {
				Log.e("Error creating media player", e);
			}
		}
		return player;
	}

	/**
	 * Creates the media player. Called on a background thread.
	 * 
	 * @return The media player. May be null.
	 */
	private static MediaPlayer createPlayer(final String resourceName, final String fileName, final ConcreteApplication concreteApplication) {
		AssetFileDescriptor fd = null;
		MediaPlayer player = null;
		
		try {
			if (ResourceLoader.getInstance().isAsset(resourceName)) {
				fd = concreteApplication.getAssets().openFd(fileName);
			} else if (ResourceLoader.getInstance().isExpansionResource(resourceName)) {
				fd = ResourceLoader.getInstance().getLocalExpansionFile(fileName);
			} else {
				// Neither an asset nor an expansion resource: there is no descriptor to open.
				return null;
			}
			
			// setDataSource can throw, so it stays inside this try block.
			player = new MediaPlayer();
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			
			// Set when getPlayer timed out and cancelled this task. Without the release, the
			// player would be orphaned.
			if (Thread.currentThread().isInterrupted()) {
				player.release();
				return null;
			}
			return player;
		} catch (Exception e) {
			if (player != null) {
				player.release();
			}
			Log.e("Error creating media player", e);
			e.printStackTrace();
		} finally {
			// Runs on every path, including the successful return, once setDataSource has consumed
			// the descriptor.
			if (fd != null) {
				try {
					fd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * The part before the UI-thread step runs on the caller's thread and may block in getPlayer.
	 * runWhenDone may be null.
	 */
	public static void playVideo(final String resourceName, final FitType fitType, final boolean skippable, final Runnable runWhenDone) {
		if (Build.DEVICE.equals("SPH-M900")) {
			// Video playback is skipped on this device
			if (runWhenDone != null) {
				Director.runOnMainThread("playVideo2", runWhenDone);
			}
			return;
		}

		// A missing file, no player, or a timeout each skip playback but still post runWhenDone,
		// so the caller can continue.
		final String fileName = ResourceLoader.getInstance().fileNameForResourceNamed(resourceName);
		if (fileName == null) {
			Log.tagW("VideoPlayer", "Couldn't find file \"%s\" (null)", resourceName);
			if (runWhenDone != null) {
				Director.runOnMainThread("playVideo1", runWhenDone);
			}
			return;
		}
		final MediaPlayer player = getPlayer(resourceName, fileName, ConcreteApplication.getConcreteApplication());
		if (player == null) {
			if (runWhenDone != null) {
				Director.runOnMainThread("playVideo2", runWhenDone);
			}
			return;
		}
		
		Runnable action = new Runnable() {

			@Override
			public void run() {
				// Swallows all input while the video shows. When skippable, the first touch, key
				// other than back, or trackball press ends playback through cancel.
				class StaticMovieSurfaceView extends SurfaceView {
					/** True if this view was canceled by a touch event */
					public boolean canceled = false;

					public StaticMovieSurfaceView(Context context) {
						super(context);
					}

					@Override
					public boolean onTouchEvent(MotionEvent event) {
						// Eat all touch events; a touch skips the video if allowed.
						if (skippable) {
							cancel();
						}
						return true;
					}

					@Override
					public boolean onKeyDown(int keyCode, KeyEvent event) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							// Back is not consumed and does not skip the video.
							return false; // Let the OS deal with back being pressed
						default:
							if (skippable) {
								cancel();
							}
							return true;
						}
					}

					@Override
					public boolean onTrackballEvent(MotionEvent event) {
						// Only the press counts, so trackball movement alone never skips.
						if (skippable && event.getAction() == MotionEvent.ACTION_DOWN) {
							cancel();
						}
						return true;
					}

					/**
					 * The canceled flag ensures repeated input calls playbackFinished once. The
					 * completion listener checks the same flag, so a skip followed by completion
					 * does not finish twice.
					 */
					private void cancel() {
						if (!canceled) {
							canceled = true;
							playbackFinished(runWhenDone);
						}
					}
				} 
				
				final StaticMovieSurfaceView view = new StaticMovieSurfaceView(ConcreteApplication.getConcreteApplication().getApplicationContext());
				// Older Android versions need push buffers for MediaPlayer output on a
				// SurfaceView; newer versions ignore this setting.
				view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (!view.canceled) {
							playbackFinished(runWhenDone);
						}
					}
				});

				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Returning false makes MediaPlayer call the OnCompletionListener after an
						// error, so errors end playback through the normal finish path.
						return false;
					}
				});

				player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						return true;
					}
				});
				
				player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mediaPlayer) {
						// A seek during playback counts as a failure: report it and end playback.
						FirebaseCrashlytics.getInstance().recordException(new VideoPlayerException("Ad playback failure.", player));
						player.stop();
						playbackFinished(runWhenDone);
					}
				});

				// Recorded before the surface exists, so stopVideoNow can release the player even
				// if playback never starts.
				livePlayer = player;

				view.getHolder().addCallback(new SurfaceHolder.Callback() {

					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					}

					@Override
					public void surfaceCreated(SurfaceHolder holder) {
						// The surface can appear after the user has already skipped; then the
						// player is left for playbackFinished to release.
						if (!view.canceled) {
							try {
								// The display must be attached before prepare() so decoded frames
								// have a target. prepare() is synchronous on the UI thread.
								player.setDisplay(view.getHolder());
								player.prepare();
							} catch (Exception e) {
								Log.tagE("VideoPlayer", "Something went wrong when preparing video player for display", e);
								e.printStackTrace();
								// Posted rather than run inline, so playbackFinished runs after
								// this surface callback returns.
								Director.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// Treat a failed prepare as finished playback so the game can resume.
										playbackFinished(runWhenDone);
									}
								}, 0);
								return;
							}
							player.start();
						}
					}

					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {
					}
				});

				// Computed before prepare(), so the video size may still read as 0 and fall back
				// to the screen size.
				FrameLayout.LayoutParams surfaceLayoutParams = 
						VideoPlayer.getSurfaceLayoutParameters(fitType, (int)Director.screenSize.width, (int)Director.screenSize.height, player.getVideoWidth(), player.getVideoHeight());

				ConcreteApplication.getConcreteApplication().setContentView(view, surfaceLayoutParams);
				view.setFocusable(true);
				view.setFocusableInTouchMode(true);
				// Focus is needed for onKeyDown to receive key presses.
				view.requestFocus();
			}
		};
		
		Director.runOnUiThread(action, false);
	}

	/**
	 * The message captures the player's playing, looping, position and duration state when the
	 * seek occurred.
	 */
	private static class VideoPlayerException extends Exception {

		VideoPlayerException(String message, MediaPlayer player) {
			super(message + " Playing: " + player.isPlaying() +
	                              ". Looping: " + player.isLooping() +
	                              ". Playback position: " + player.getCurrentPosition() +
	                              ". File duration: " + player.getDuration() + ".");
		}
	}

	/**
	 * Releases synchronously on the caller's thread and never runs the playVideo callback.
	 */
	public static void stopVideoNow() {
		Director.restoreDisplay();
		if (livePlayer != null) {
			livePlayer.release();
		}
		livePlayer = null;
	}
	
	/**
	 * The display is restored first, and the callback is then posted to the main thread. The
	 * release happens on a background thread and reads livePlayer only when that task runs.
	 */
	private static void playbackFinished(Runnable runWhenDone) {
		Director.restoreDisplay();
		if (runWhenDone != null) {
			Director.runOnMainThread("playbackFinished", runWhenDone);
		}
		Director.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				if (livePlayer != null) {
					livePlayer.release();
				}
				livePlayer = null;
			}
		});
	}
}

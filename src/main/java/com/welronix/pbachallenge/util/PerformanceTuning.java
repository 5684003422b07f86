/*
 * Picks the buffered-reflection texture size and lowers reflection quality when the frame timing
 * is too slow. tunePerformance resets the smoothed render and swap times to 80% of their limits
 * and schedules autotune. autotune samples the Director's timings on a delay, halves the buffer
 * size the first time both averages exceed their limits, and disables buffered reflections the
 * next time. Sampling stops after ten acceptable checks, when reflections are inactive, or when
 * tuning is cancelled, which clears the scene and the pending receipt.
 */
package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.object.ReflectionBuffer;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.util.Log;
import com.welronix.util.MathUtilities;

public class PerformanceTuning {
	private static final String TAG = "PerformanceTuning";

	private static final int MAX_PERFORMANCE_CHECKS = 10;
	//min fps of 55 = 18.18
	//min fps of 50 = 20
	//min fps of 45 = 22.22
	private static final float MAX_ACCEPTABLE_RENDER_TIME = 18.181818f; // In ms: 18.18ms is ~55 fps
	private static final float MAX_ACCEPTABLE_SWAP_TIME = 5; // In ms
	private static final float SMOOTHING_FACTOR = 0.5f;
	private static final float TIME_BETWEEN_PERFORMANCE_CHECKS = 1.1f;

	private boolean automaticTuningEnabled = true;
	private boolean bufferedReflectionsEnabled = true;
	private int bufferedReflectionSize;

	private float renderTime;
	private float swapTime;
	private int performanceChecksRemaining;
	private boolean alreadyReducedReflectionResolution;
	
	private GameScene tuningScene;
	private Object autotuneReceipt;
	
	public PerformanceTuning() {
		// Sizes the buffer from the screen's longer side, rounded to the nearer power of two.
		bufferedReflectionSize = getClosestPowerOfTwo(Math.max((int)Director.screenSize.width, (int)Director.screenSize.height));
		Log.tagI(TAG, "Defaulting to using buffered reflections of size %d", bufferedReflectionSize);
	}
	
	public boolean getBufferedReflectionsEnabled() {
		return bufferedReflectionsEnabled;
	}
	
	public int getBufferedReflectionSize() {
		return bufferedReflectionSize;
	}
	
	public void setBufferedReflectionsEnabled(GameScene scene, boolean enabled) {
		// A manual setting switches automatic tuning off. When autotune disables reflections
		// through this method, tuning also stays off.
		automaticTuningEnabled = false;
		cancelAutotune();

		bufferedReflectionsEnabled = enabled;
		if (bufferedReflectionSize <= 0) {
			bufferedReflectionSize = 1;
		}

		scene.getAlley().setBufferedReflectionsEnabled(enabled);
	}
	
	public void setReflectionBufferSize(GameScene scene, int size) {
		// Clearing this flag gives autotune one more halving step before it disables reflections.
		// Only the first ReflectionBuffer found is resized.
		alreadyReducedReflectionResolution = false;
		bufferedReflectionSize = getClosestPowerOfTwo(size < 1 ? 1 : size);
		scene.iterateNodes(new Node.NodeIterator() {
			@Override
			public int iterateNode(Node aNode) {
				if (aNode instanceof ReflectionBuffer) {
					((ReflectionBuffer) aNode).setSize(bufferedReflectionSize, bufferedReflectionSize);
					// stop iterating
					return -1;
				} else {
					// continue iterating
					return 0;
				}
			}
		});
	}
	
	public void setAutomaticTuningEnabled(boolean enabled) {
		automaticTuningEnabled = enabled;	
		if (!enabled) {
			cancelAutotune();
		}
	}
	
	private static int getClosestPowerOfTwo(int size) {
		int nextPowerOfTwo = MathUtilities.nextPowerOfTwo(size);
		int lastPowerOfTwo = nextPowerOfTwo >> 1;
		// Ties go to the lower power. Taking nextPowerOfTwo(1920) as 2048, 128 < 896 picks 2048.
		// For 1280, 768 is not less than 256, so 1024 is picked.
		return (nextPowerOfTwo - size < size - lastPowerOfTwo) ? nextPowerOfTwo : lastPowerOfTwo;
	}
	
	public void tunePerformance(GameScene scene) {
		cancelAutotune();
		tuningScene = scene;
		performanceChecksRemaining = MAX_PERFORMANCE_CHECKS;
		// Starting below the limits, one bad sample can still trip a reduction. For example, 14.55
		// + 0.5 × (25 − 14.55) ≈ 19.8 ms, which exceeds 18.18.
		renderTime = MAX_ACCEPTABLE_RENDER_TIME * 0.8f;
		swapTime = MAX_ACCEPTABLE_SWAP_TIME * 0.8f;
		scheduleAutotune();
	}

	private void scheduleAutotune() {
		// Cancelling the pending run first keeps only one autotune queued.
		if (autotuneReceipt != null) {
			Director.cancelRunOnMainThread(autotuneReceipt);
		}
		if (automaticTuningEnabled) {
			autotuneReceipt = Director.runOnMainThread("scheduleAutotune", this::autotune, TIME_BETWEEN_PERFORMANCE_CHECKS);
		}

	}

	private void cancelAutotune() {
		Director.cancelRunOnMainThread(autotuneReceipt);
		tuningScene = null;
		autotuneReceipt = null;
	}
	
	private void autotune() {
		if (!bufferedReflectionsEnabled) {
			debugLog("Buffered reflections already disabled. Stopping.");
			cancelAutotune();
			return;
		}
		
		if (tuningScene == null) {
			Log.tagW(TAG, "Scene not set!");
			cancelAutotune();
			return;
		}
		// Samples from another scene, or from frames skipped for power saving, are rescheduled
		// without using up a check.
		if (Director.getCurrentScene() != tuningScene) {
			debugLog("On the wrong scene; skipping this sample.");
			scheduleAutotune();
			return;
		}
		if (!tuningScene.getAlley().getBufferedReflectionsActive()) {
			debugLog("Buffered reflections not enabled; stopping");
			cancelAutotune();
			return;
		}
		if (Director.getApparentFrameRate() != Director.getActualFrameRate()) {
			debugLog("Skipping performance check because Director has been skipping frames to reduce power use.");
			scheduleAutotune();
			return;
		}

		// Each sample moves the average halfway toward the new reading.
		renderTime += SMOOTHING_FACTOR * (Director.getRenderTime() - renderTime);
		swapTime += SMOOTHING_FACTOR * (Director.getSwapTime() - swapTime);
		debugLog("Checking performance...r=%.1f, s=%.1f", renderTime, swapTime);

		// Reduce quality only when both the render and swap times are too high.
		if (renderTime > MAX_ACCEPTABLE_RENDER_TIME && swapTime > MAX_ACCEPTABLE_SWAP_TIME) {
			reduceQualityToImprovePerformance();
			// Check performance again iff buffered reflections are still enabled.
			if (bufferedReflectionsEnabled) { 
				// After a reduction, a fresh tuning round restarts with reset averages, so the new
				// size is judged without the slow readings.
				Director.runOnMainThread("autotune", () -> tunePerformance(tuningScene), 1.0f); 
			}
		} else {
			performanceChecksRemaining--;
			if (performanceChecksRemaining > 0) {
				scheduleAutotune();
			} else {
				debugLog("Done checking performance");
			}
		}
	}
	
	private void reduceQualityToImprovePerformance() {
		if (alreadyReducedReflectionResolution) {
			Log.tagW(TAG, "Performance still too low (r=%.1f, s=%.1f); disabling buffered reflections", renderTime, swapTime);
			setBufferedReflectionsEnabled(tuningScene, false);
		} else {
			setReflectionBufferSize(tuningScene, bufferedReflectionSize >> 1);
			// The flag is set after the resize because setReflectionBufferSize clears it.
			alreadyReducedReflectionResolution = true;
			Log.tagW(TAG, "Performance too low (r=%.1f, s=%.1f); reducing reflection resolution to %d", renderTime, swapTime, bufferedReflectionSize);
		}
	}
	
	private void debugLog(String message, Object... details) {
		// Debug logging is disabled.
	}
}

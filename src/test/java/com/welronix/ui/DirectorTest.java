package com.welronix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.view.Scene;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The Director's main thread, driven by Robolectric's clock: the scene stack, delayed and cancelled
 * main-thread work, and actions updated frame by frame.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectorTest {

	@Before
	public void startDirector() {
		if (Director.getDirector() == null) {
			new Director();
		}
		Director.start();
		// The clock may have been reset since the last frame, so one frame sets the time base.
		onMainThread(() -> { });
	}

	/** Runs on the main thread and returns once it has run there. */
	private static void onMainThread(Runnable runnable) {
		Director.runOnMainThread("test", runnable, true);
	}

	/**
	 * Lets the clock run on and waits until the main thread has finished a frame at the new time:
	 * work runs before its frame's update, so the second no-op waits for the next frame.
	 */
	private static void advance(long millis) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		onMainThread(() -> { });
		onMainThread(() -> { });
	}

	@Test
	public void sceneStackFollowsPushPopAndReplace() {
		Scene a = new Scene(), b = new Scene(), c = new Scene();

		onMainThread(() -> {
			Director.setSceneStack(Collections.singletonList(a));
			Director.pushScene(b);
			Director.pushScene(c);
		});
		assertSame(c, Director.getCurrentScene());
		assertEquals(Arrays.asList(a, b, c), Director.getSceneStack());

		Scene[] popped = new Scene[1];
		onMainThread(() -> popped[0] = Director.popScene());
		assertSame(c, popped[0]);
		assertSame(b, Director.getCurrentScene());
		assertEquals(Arrays.asList(a, b), Director.getSceneStack());

		onMainThread(() -> Director.replaceScene(c));
		assertSame(c, Director.getCurrentScene());
		assertEquals(Arrays.asList(a, c), Director.getSceneStack());
	}

	@Test
	public void popToSceneShowsTheSceneAskedFor() {
		Scene a = new Scene(), b = new Scene(), c = new Scene(), d = new Scene();

		onMainThread(() -> {
			Director.setSceneStack(Arrays.asList(a, b, c, d));
			Director.getKeyWindow().popToScene(b);
		});
		assertSame(b, Director.getCurrentScene());
		assertEquals(Arrays.asList(a, b), Director.getSceneStack());
	}

	@Test
	public void delayedWorkRunsOnTheMainThreadAfterItsDelayUnlessCancelled() {
		List<String> ran = Collections.synchronizedList(new ArrayList<String>());
		Director.runOnMainThread("delayed", () -> ran.add(Director.isMainThread() ? "delayed" : "delayed elsewhere"), 1.0f);
		Object receipt = Director.runOnMainThread("cancelled", () -> ran.add("cancelled"), 0.5f);
		Director.cancelRunOnMainThread(receipt);

		advance(900);
		assertTrue(ran.isEmpty());

		advance(200);
		assertEquals(Collections.singletonList("delayed"), ran);
	}

	@Test
	public void waitThenCallFunctionCallsOnceAfterTheWait() {
		AtomicInteger calls = new AtomicInteger();
		onMainThread(() -> Director.getKeyWindow().addAction(
				new SequenceAction(new WaitAction(1), new CallFunctionAction(calls::incrementAndGet))));

		advance(600);
		assertEquals(0, calls.get());

		advance(600);
		assertEquals(1, calls.get());

		advance(1000);
		assertEquals(1, calls.get());
	}

	@Test
	public void finishedSequencePlaysEveryActionAgainAfterRewind() {
		AtomicInteger calls = new AtomicInteger();
		SequenceAction sequence = new SequenceAction(new WaitAction(1), new CallFunctionAction(calls::incrementAndGet));
		sequence.finish();
		assertEquals(1, calls.get());

		sequence.rewind();
		sequence.update(2);
		assertEquals(2, calls.get());
	}
}

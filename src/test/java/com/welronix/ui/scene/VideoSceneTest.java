/*
 * Checks that a VideoScene created inside another scene's finish callback runs its own callback
 * when its playback finishes. The first scene's callback builds the second. Calling
 * videoPlaybackFinished on each in turn must increment the counter exactly once.
 */
package com.welronix.ui.scene;

import static org.junit.Assert.assertEquals;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.system.ConcreteApplication;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoSceneTest {
    @Test
    public void sceneBuiltWhenAVideoFinishesRunsItsOwnCallback() {
        // One app instance per process: the first one made is the program's.
        if (ConcreteApplication.getConcreteApplication() == null) {
            Robolectric.buildActivity(MainApplication.class);
        }
        AtomicInteger secondDone = new AtomicInteger();
        VideoScene[] second = new VideoScene[1];
        VideoScene first = new VideoScene("intro", () -> second[0] = new VideoScene("outro", secondDone::incrementAndGet));

        // second[0] is set only by the first scene's callback, so this call must run that callback
        // before the next line reads the array.
        first.videoPlaybackFinished();
        second[0].videoPlaybackFinished();

        assertEquals(1, secondDone.get());
    }
}

/*
 * Checks that an AnimationButton set to the SWITCH behaviour still has it after being encoded by
 * PLStateSaver and decoded by PLStateLoader.
 */
package com.welronix.ui.control;

import static org.junit.Assert.assertEquals;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimationButtonTest {
    @Test
    public void savedSwitchLoadsBackAsSwitch() throws Exception {
        // The cast selects the constructor overload for a null argument, so the button has no
        // animation.
        AnimationButton button = new AnimationButton((Animation) null);
        button.setBehavior(AbstractButton.Behavior.SWITCH);

        AnimationButton loaded = PLStateLoader.decodeObjectWithData(PLStateSaver.encodedDataWithRootObject(button));

        assertEquals(AbstractButton.Behavior.SWITCH, loaded.getBehavior());
    }
}

/*
 * Checks that named preferences written and then saved as the app goes to the background can be
 * read back after the loaded instance is garbage collected. The reload then reads them from the
 * store again.
 */
package com.welronix.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.system.saving.Store;

import java.lang.ref.WeakReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Before
    public void setUp() {
        // The store needs the application context before any preferences can be read or written.
        Store.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void valuesSavedWhenTheAppGoesToTheBackgroundAreThereAfterAReload() {
        Preferences preferences = Preferences.getPreferences("PreferencesTest");
        preferences.set("bestScore", 279);
        preferences.set("playerName", "Kim");
        // The test relies on this call to put the set values in the store; the reload below reads
        // only what is there.
        preferences.appGoingToBackground();

        // Loaded preferences are cached only while referenced; once collected, the next
        // getPreferences reads the store again, as a new process would.
        WeakReference<Preferences> loaded = new WeakReference<>(preferences);
        preferences = null;
        // System.gc is only a request, so it is repeated up to 50 times until the weak reference
        // clears, and the assert fails if it never does.
        for (int i = 0; i < 50 && loaded.get() != null; i++) {
            System.gc();
        }
        assertTrue("the loaded preferences were not released", loaded.get() == null);

        Preferences reloaded = Preferences.getPreferences("PreferencesTest");
        assertEquals(279, reloaded.getInt("bestScore"));
        assertEquals("Kim", reloaded.getString("playerName"));
    }
}

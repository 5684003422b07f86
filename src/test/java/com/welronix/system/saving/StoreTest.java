package com.welronix.system.saving;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Test
    public void dataWrittenIsReadBackAfterTheStoreIsSetUpAgain() {
        byte[] data = "frame 10: X X 7".getBytes(StandardCharsets.UTF_8);
        Store.setContext(RuntimeEnvironment.getApplication());
        assertTrue(Store.writeData(data, "StoreTest", Store.StoreLocationType.APPLICATION));

        Store.setContext(RuntimeEnvironment.getApplication());
        assertArrayEquals(data, Store.readData("StoreTest", Store.StoreLocationType.APPLICATION));
    }
}

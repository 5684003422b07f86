/*
 * Tests Store reads and writes in the application location under Robolectric. Store.setContext is
 * called before each use. The first test calls it again between the write and the read. The second
 * test opens two writers on one name, one of them from another thread, and checks what each close
 * leaves readable.
 */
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

        // Setting the context a second time before reading shows the written data is found after
        // the store is set up again.
        Store.setContext(RuntimeEnvironment.getApplication());
        assertArrayEquals(data, Store.readData("StoreTest", Store.StoreLocationType.APPLICATION));
    }

    @Test
    public void twoWritesOpenAtOnceEachLeaveTheirWholeData() throws Exception {
        byte[] first = "frame 10: X X 7".getBytes(StandardCharsets.UTF_8);
        byte[] second = "frame 1: 9".getBytes(StandardCharsets.UTF_8);
        Store.setContext(RuntimeEnvironment.getApplication());
        Store.StoreOutputStream[] firstOut = new Store.StoreOutputStream[1];
        // The first writer opens on another thread that is joined before the second opens, so both
        // streams are open at once; the one-element array carries the stream out of the lambda.
        Thread other = new Thread(() -> firstOut[0] = Store.openDataForWriting("StoreTestTwo", Store.StoreLocationType.APPLICATION, 0));
        other.start();
        other.join();
        Store.StoreOutputStream secondOut = Store.openDataForWriting("StoreTestTwo", Store.StoreLocationType.APPLICATION, 0);
        firstOut[0].write(first);
        secondOut.write(second);

        // After the first close the name reads back as all of first, and after the second close as
        // all of second, so neither write is mixed into the other.
        firstOut[0].close();
        assertArrayEquals(first, Store.readData("StoreTestTwo", Store.StoreLocationType.APPLICATION));
        secondOut.close();
        assertArrayEquals(second, Store.readData("StoreTestTwo", Store.StoreLocationType.APPLICATION));
    }
}

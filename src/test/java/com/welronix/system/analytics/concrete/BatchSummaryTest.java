/*
 * Checks that dropBatch on a NORMAL BatchSummary for batch 7 removes the file "analyticsBatch7.gz"
 * that writing Batch 7 put in the application store. The Store context and a current
 * AppInstanceInfo are set before the batch is written.
 */
package com.welronix.system.analytics.concrete;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatchSummaryTest {
    @Test
    public void droppingANormalSummaryDeletesItsBatchFile() {
        Robolectric.buildActivity(ConcreteApplication.class).get();
        Store.setContext(RuntimeEnvironment.getApplication());
        AppInstanceInfo.setCurrentAppInstanceInfo(new AppInstanceInfo("bowling", "test", (short) 0, AppStore.GOOGLE, null, new AppInstanceValues()));
        BatchSummary summary = new BatchSummary(BatchSummary.BatchType.NORMAL, 7, null);
        // The file is written after the summary is made and is checked to exist before the drop,
        // so the last assertion shows the drop removed an existing file.
        new Batch(7).writeToFile();
        assertTrue(Store.dataExists("analyticsBatch7.gz", Store.StoreLocationType.APPLICATION));

        summary.dropBatch();

        assertFalse(Store.dataExists("analyticsBatch7.gz", Store.StoreLocationType.APPLICATION));
    }
}

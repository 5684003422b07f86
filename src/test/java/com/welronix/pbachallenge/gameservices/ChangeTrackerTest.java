package com.welronix.pbachallenge.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;

import org.junit.Test;

/**
 * Changes recorded on one key before a submit are all kept, also when they are of kinds that do
 * not combine into one, and they are kept through a save of the pending changes.
 */
public class ChangeTrackerTest {
	@Test
	public void atMostThenSetTrueOnOneKeyAreBothKept() throws Exception {
		ChangeTracker.ChangeSet changes = new ChangeTracker.ChangeSet();
		changes.addChange("flag", new ChangeTracker.SetIntegerToAtMostChange(0));
		changes.addChange("flag", new ChangeTracker.SetIntegerToAtLeastChange(1));

		ChangeTracker.ChangeSet loaded = PLStateLoader.decodeObjectWithData(PLStateSaver.encodedDataWithRootObject(changes));

		assertTrue(loaded.hasRelevantChanges(new Dictionary()));
		assertEquals(1, loaded.apply("flag", 5));
	}
}

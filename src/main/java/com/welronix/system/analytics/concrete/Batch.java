/*
 * Holds the analytics actions of one batch ID and saves them to a per-ID file in application
 * storage, e.g. analyticsBatch42.gz for ID 42. writeToFile writes version 1 data with each action
 * followed by a checksum of its check info and a 0 byte after the last one. loadFromFile reads
 * actions back in the same order, checking every checksum, and reports failure on a wrong version,
 * an unknown action, a read error or a mismatch. deleteFileIfExists removes the file by writing
 * null data.
 */
package com.welronix.system.analytics.concrete;

import android.os.SystemClock;

import com.welronix.system.analytics.concrete.action.AnalyticsAction;
import com.welronix.system.analytics.concrete.action.UnknownAction;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.util.ArrayList;
import java.util.List;

public class Batch {
	/**
	 * Non-final; caps both addAction and the number of actions loadFromFile reads.
	 */
	public static int MAX_ACTIONS_PER_BATCH = 500;
	
	private List<AnalyticsAction> actions = new ArrayList<AnalyticsAction>();
	private long batchID;
	
	private static final String FILENAME_FORMAT = "analyticsBatch%d.gz";
	
	public Batch(long batchID) {
		this.batchID = batchID;
	}
	
	public List<AnalyticsAction> getActions() {
		return actions;
	}
	
	public void addAction(AnalyticsAction action) {
		// Extra actions are dropped with a warning rather than rejected with an exception.
		if (actions.size() < MAX_ACTIONS_PER_BATCH) {
			actions.add(action);
		} else {
			AnalyticsLog.w("Batch already had too many actions, this shouldn't have been the open batch.");
		}
	}
	
	/**
	 * Returns true when no file exists, so a missing file counts as an empty batch; on failure
	 * actions read before the error stay in the list.
	 */
	public boolean loadFromFile() {
		String filename = String.format(FILENAME_FORMAT, batchID);
		if (Store.dataExists(filename, Store.StoreLocationType.APPLICATION)) {
			byte[] data = Store.readData(filename, Store.StoreLocationType.APPLICATION);
			if (data == null) {
				AnalyticsLog.e("Unable to read Batch data from file %s", 
						new Exception("Unable to read Batch data"), filename);
				return false;
			}
			try {
				if (data != null) {
					OrderedStateLoader loader = new OrderedStateLoader(data);
					ExtendedDataInputStream input = loader.getStream();
					
					if (loader.getDataVersion() != 1) {
						AnalyticsLog.e("Invalid Batch data version: %d for file %s", 
								new Exception("Invalid Batch data version"), loader.getDataVersion(), filename);
						return false;
					}
					
					// A null action ends the list, and no more than MAX_ACTIONS_PER_BATCH actions
					// are read.
					for (int i = 0; i < MAX_ACTIONS_PER_BATCH; i++) {
						AnalyticsAction action = AnalyticsAction.readAction(input);
						if (action == null) {
							break;
						} else if (action instanceof UnknownAction) {
							AnalyticsLog.e("Tried to load analytics action, but read an unknown action %s", 
									new Exception("Tried to load analytics action, but read an unknown action"), 
									action.toString());
							return false;
						} else if (action.getReadError() != null) {
							AnalyticsLog.e("Initialization error wile loading analytics action %s", 
									action.getReadError(), action.getReadError());
							return false;
						} else {
							// The checksum recomputed from the read check info must equal the long
							// stored right after the action.
							if (action.check(action.getReadCheckInfo()) != input.readLong()) {
								AnalyticsLog.e("Action checksum wasn't correct %s", 
										new Exception("Action checksum wasn't correct"), action.toString());
								return false;
							} else {
								actions.add(action);
							}
						}
					}
				}
			} catch (Exception e) {
				AnalyticsLog.e("Unable to read Batch from file %s %s", e, filename, e.toString());
				return false;
			}
		}
		return true;
	}
	
	public void writeToFile() {
		String filename = String.format(FILENAME_FORMAT, batchID);
		try {
			// Version 1 matches the only version loadFromFile accepts.
			OrderedStateSaver saver = new OrderedStateSaver(1, 32);
			ExtendedDataOutputStream stream = new ExtendedDataOutputStream(saver.getStream());
			// Every action is written against the same timestamp.
			Long currentTimestamp = SystemClock.elapsedRealtime();
			for (AnalyticsAction action : actions) {
				Object checkInfo = action.write(stream, currentTimestamp);
				stream.writeLong(action.check(checkInfo));
			}
			// Written after the last action to end the list.
			stream.writeByte(0);
			Store.writeData(saver.getData(), filename, Store.StoreLocationType.APPLICATION, true);
		} catch (Exception e) {
			// Write failures are only logged; the caller is not told.
			AnalyticsLog.e("Unable to write data for batch file %s %s", e, filename, e.toString());
		}
	}
	
	/**
	 * Returns whether the file existed.
	 */
	public static boolean deleteFileIfExists(long batchID) {
		String filename = String.format(FILENAME_FORMAT, batchID);
		boolean fileExisted;
		if (Store.dataExists(filename, Store.StoreLocationType.APPLICATION)) {
			// Writing null data is how the file is removed.
			Store.writeData(null, filename, Store.StoreLocationType.APPLICATION, true);
			fileExisted = true;
		} else {
			fileExisted = false;
		}
		return fileExisted;
	}
	
	public long unitTestGetBatchID() {
		return batchID;
	}
}

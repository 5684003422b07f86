// Stand-in for Google Play Games services' SnapshotsClient (saved games). Signed out: every call
// fails.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

public class SnapshotsClient {
	SnapshotsClient() {
	}

	/**
	 * Both arguments are ignored: no saved game is created, though the real client makes a missing
	 * one when asked.
	 */
	public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
		return Games.signedOut();
	}

	public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
		return Games.signedOut();
	}

	public Task<String> delete(SnapshotMetadata metadata) {
		return Games.signedOut();
	}

	public Task<Void> discardAndClose(Snapshot snapshot) {
		return Games.signedOut();
	}

	/**
	 * No intent comes back; the real one opens the saved games screen.
	 */
	public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
		return Games.signedOut();
	}

	public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
		return Games.signedOut();
	}

	public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, String snapshotId, SnapshotMetadataChange metadataChange, SnapshotContents snapshotContents) {
		return Games.signedOut();
	}

	/** Either the opened data or a conflict between two versions of it. */
	public abstract static class DataOrConflict<T> {
		public abstract boolean isConflict();

		public abstract T getData();

		public abstract SnapshotConflict getConflict();
	}

	/** Two versions of one saved game that must be resolved. */
	public abstract static class SnapshotConflict {
		public abstract String getConflictId();

		public abstract Snapshot getSnapshot();

		public abstract Snapshot getConflictingSnapshot();

		public abstract SnapshotContents getResolutionSnapshotContents();
	}
}

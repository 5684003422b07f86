// Stand-in for Google Play Games services' SnapshotMetadata.
package com.google.android.gms.games.snapshot;

import android.net.Uri;

public interface SnapshotMetadata {
	Uri getCoverImageUri();

	String getDescription();

	long getPlayedTime();

	String getSnapshotId();
}

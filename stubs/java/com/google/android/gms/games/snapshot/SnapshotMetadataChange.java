// Stand-in for Google Play Games services' SnapshotMetadataChange: changes to commit with a saved
// game.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public abstract class SnapshotMetadataChange {
	/** Collects the changes. The saved games service is never reached here, so none is sent. */
	public static final class Builder {
		public Builder fromMetadata(SnapshotMetadata metadata) {
			return this;
		}

		public Builder setCoverImage(Bitmap coverImage) {
			return this;
		}

		public Builder setDescription(String description) {
			return this;
		}

		public Builder setPlayedTimeMillis(long playedTimeMillis) {
			return this;
		}

		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange() {
			};
		}
	}
}

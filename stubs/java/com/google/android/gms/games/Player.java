// Stand-in for Google Play Games services' Player.
package com.google.android.gms.games;

import android.net.Uri;
import android.os.Parcelable;

public interface Player extends Parcelable {
	String getDisplayName();

	String getPlayerId();

	Uri getIconImageUri();
}

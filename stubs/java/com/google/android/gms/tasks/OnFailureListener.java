// Stand-in for Google Play services' OnFailureListener (play-services-tasks).
package com.google.android.gms.tasks;

public interface OnFailureListener {
	void onFailure(Exception e);
}

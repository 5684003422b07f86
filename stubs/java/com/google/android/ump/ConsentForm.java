// Stand-in for the UMP SDK's ConsentForm, for its dismissal listener.
package com.google.android.ump;

public interface ConsentForm {
	interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError formError);
	}
}

package com.welronix.system;

import android.content.Intent;

/**
 * Receives the results of activities started by the application. Register one with
 * {@link ConcreteApplication#runOnActivityResult(ActivityResultListener)}; every listener gets
 * every result and checks the request code itself.
 */
public interface ActivityResultListener {
    /**
     * Called from onActivityResult with the values Android passed in.
     */
    void receivedActivityResult(int requestCode, int resultCode, Intent data);
}

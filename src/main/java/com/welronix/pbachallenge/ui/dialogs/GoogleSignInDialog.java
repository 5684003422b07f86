/*
 * Shows a Google sign-in dialog built from an animation file, whose delegate starts the
 * user-initiated sign-in. Listens for authentication-change notifications and closes itself on the
 * main thread once the user is signed in. When the dialog disappears, the caller's callback runs
 * only if the user is signed in at that moment.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.gameservices.GoogleGameServicesInterface;
import com.welronix.ui.Director;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class GoogleSignInDialog extends Dialog
{

    private class GoogleSignInAnimationDelegate extends DialogDelegate
    {
        private GoogleSignInAnimationDelegate() {
        }
        /**
         * Nothing in this code calls it directly; it starts the sign-in flow that will later post
         * the authentication-change notification.
         */
        @SuppressWarnings("unused")
        private void googleLogin()
        {
            GoogleGameServicesInterface.beginUserInitiatedSignIn();
        }
    }

    public GoogleSignInDialog(){
        // The string must match the observer method's name, authenticationChanged; the other two
        // arguments pick the notification that reports a sign-in state change.
        NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSGoogleGameServicesAuthenticationChanged", null);
    }

    @Override
    protected String getAnimationFileName()
    {
        return "dialog_google.animation";
    }

    @Override
    protected DialogDelegateInterface createDelegate()
    {
        return new GoogleSignInAnimationDelegate();
    }

    private Runnable onCloseAndSignedIn;


    public void display(Runnable runOnCloseIfSignedIn)
    {
        // Stored before showing so it is in place when dialogDidDisappear runs; a later display
        // call replaces it.
        onCloseAndSignedIn = runOnCloseIfSignedIn;
        super.display();
    }

    @SuppressWarnings("unused")
    private void authenticationChanged(Notification n){
        // Sign-out notifications are ignored; the dismissal is posted to the main thread because
        // the notification may arrive on another thread.
        if (GoogleGameServicesInterface.getSignedIn()){
            Director.runOnMainThread(new Runnable(){

                @Override
                public void run()
                {
                    doDismiss();
                }
                
            });
        }
    }

    @Override
    protected void dialogDidDisappear()
    {
        // Closing the dialog without signing in skips the callback, as does passing a null
        // callback.
        if (GoogleGameServicesInterface.getSignedIn()){
            if (onCloseAndSignedIn != null)
                onCloseAndSignedIn.run();
        }
    }
}

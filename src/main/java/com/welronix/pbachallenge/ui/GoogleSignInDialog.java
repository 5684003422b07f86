/*
 * Shows a centered animated Google sign-in prompt over the current scene, with at most one
 * instance registered at a time through a static field. The constructor starts the "dialog open"
 * sequence and subscribes to authentication-change notifications, and display attaches the view
 * and pushes it as key view. A successful sign-in, the escape key and the left button all go
 * through close. The delegate's finish callback either unlocks closing after the open sequence or,
 * after "dialog close", tears the dialog down and runs the caller's callback if signed in.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.gameservices.GoogleGameServicesInterface;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class GoogleSignInDialog extends View {
	private Animation animation;
	private AnimationView animationView;
	private boolean animating;
	
	/**
	 * Guard for display: while set, later display calls do nothing. It is cleared only when the
	 * close sequence finishes.
	 */
	private static GoogleSignInDialog currentDialog;
	
	private Runnable onCloseAndSignedIn;
	
	private GoogleSignInAnimationDelegate delegate;
	
	public GoogleSignInDialog() {
		super();
		animation = Animation.load("dialog_google.animation", true);
		animationView = new AnimationView();
		delegate = new GoogleSignInAnimationDelegate();
		animationView.setDelegate(delegate);
		animationView.setSequence(animation.getSequence("dialog open"));
		// Stays true until the open sequence finishes, so a close requested during opening is
		// ignored rather than queued.
		animating = true;
		
		// The observer method is named by this string, so renaming authenticationChanged breaks
		// the subscription.
		NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSGoogleGameServicesAuthenticationChanged", null);
		
		setSize(Director.screenSize);
		animationView.setPosition(AnchorAlignment.align(AnchorAlignment.MIDDLE_CENTER, animationView.getSize(), Director.screenSize));
		addSubview(animationView);
	}
	
	public void display(Runnable runOnCloseIfSignedIn) {
		if (currentDialog == null) {
			onCloseAndSignedIn = runOnCloseIfSignedIn;
			Director.getCurrentScene().addSubview(this);
			GameScene.getSharedGameScene().pushKeyView(this);
			currentDialog = this;
		}
	}
	
	private void authenticationChanged(Notification note) {
		if (GoogleGameServicesInterface.getSignedIn()) {
			// Defers close to the main thread through Director, so the sequence change happens
			// there whatever thread posted the notification.
			Director.runOnMainThread(new Runnable() {
				public void run() {
					close();
				}
			});
		}
	}
	
	private void close() {
		// Prevents restarting the close sequence while any sequence is still playing.
		if (!animating) {
			animating = true;
			animationView.setSequence(animation.getSequence("dialog close"));
		}
	}
	
	public boolean escapePressed(KeyEvent event) {
		close();
		return true;
	}
	
	private class GoogleSignInAnimationDelegate extends AnimationDelegate {
		public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
			if (sequence.getName().equals("dialog close")) {
				// Cleared before teardown so a new dialog can display. The callback runs only if
				// the user is signed in at the moment the close animation ends.
				currentDialog = null;
				GoogleSignInDialog.this.removeFromParent();
				GameScene.getSharedGameScene().popKeyView(GoogleSignInDialog.this);
				if (GoogleGameServicesInterface.getSignedIn() && onCloseAndSignedIn != null) {
					onCloseAndSignedIn.run();
				}
			}
			else {
				// Any sequence other than "dialog close" (in practice the open sequence) unlocks
				// close.
				animating = false;
			}
		}
		
		@SuppressWarnings("unused")
		private void leftButton() {
			close();
		}
		
		@SuppressWarnings("unused")
		private void googleLogin() {
			// Only starts sign-in; the dialog closes later, when the authentication notification
			// reports a signed-in state.
			GoogleGameServicesInterface.beginUserInitiatedSignIn();
		}
	}
}

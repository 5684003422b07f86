/*
 * Drives the profile slide-out panel: getSequenceName picks the animation sequence from login
 * state and app variant, and the configure helpers fill in its name text and the hint. The inner
 * delegate supplies the player image view and the name EditText, and turns edits and the editor
 * action into player name updates. Calls to activate and deactivate must be paired, because they
 * add and remove the authentication and name-change observers whose handlers refresh the shown
 * name or recompute loginValid. setLoginValid runs on the main thread and posts the status-changed
 * and confirmed notifications that other code listens for.
 */
package com.welronix.pbachallenge.ui.navcontent;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.gameservices.LocalPlayerInfo;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.gameservices.google.SnapshotsSaveBacking;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PlayerImageView;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.social.FacebookInterface;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class Profile
{
	public static final String LOGIN_CONFIRMED_NOTIFICATION = "PBProfileLoginConfirmed";
	public static final String LOGIN_STATUS_CHANGED_NOTIFICATION = "PBProfileLoginStatusChanged";
	/**
	 * Cached login state, compared against each new value so the status-changed notification fires
	 * only on a real change.
	 */
	private boolean loginValid;
	/**
	 * Switched by configureNotLoggedInScreen and configureLocalScreen, so its value follows the
	 * most recent getSequenceName call.
	 */
	private String placeholderText;
	/**
	 * Last confirmed name, restored when the field is emptied; it stays null until the focus
	 * listener or an editor action sets it.
	 */
	private String originalName;
	
	private ProfileAnimationDelegate delegate;
	private Animation animation;
	private EditText nameField;
	
	public Profile(Animation animation)
	{
		this.loginValid = HumanPlayer.hasLoginInfo();
		this.placeholderText = "Enter Name";
		this.animation = animation;
		delegate = new ProfileAnimationDelegate();
	}
	
	public AnimationView.Delegate getDelegate()
	{
		return delegate;
	}

	public void activate()
	{
		// The name handler listens only for notifications sent by the shared HumanPlayer. Each
		// registration here needs its matching removal in deactivate, or this object keeps
		// receiving these notifications.
		NotificationCenter.getDefaultCenter().addObserver(this, "googleAuthenticationChanged", "CSServicesManagerAuthenticationChanged", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "facebookAuthenticationChanged", "FacebookAuthenticatedChanged", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "nameChanged", "nameChanged", HumanPlayer.getSharedHumanPlayer());
	}
	
	public void deactivate()
	{
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSServicesManagerAuthenticationChanged", null);
		NotificationCenter.getDefaultCenter().removeObserver(this, "FacebookAuthenticatedChanged", null);
		NotificationCenter.getDefaultCenter().removeObserver(this, "nameChanged", HumanPlayer.getSharedHumanPlayer());
	}
	
	
	private class ProfileAnimationDelegate extends AnimationDelegate {
		private void fbLogin()
		{
			FacebookInterface.loginOnly();
		}
		
		private void fbLogout()
		{
			FacebookInterface.logout();
		}
		
		private void googleLogin()
		{
			MainApplication.getMainApplication().returnToProfilePageOnReload();
			ServicesManager.getInstance().signIn();
		}
		
		private void googleLogout()
		{
			// With cloud saves on, the data is saved and the save backing is closed before Google
			// sign-out; with them off, sign-out happens at once.
			if(SnapshotsSaveBacking.getCloudSaveMode() != SnapshotsSaveBacking.CloudSaveMode.OFF) {
				SaveManager.getInstance().saveData();
				MainApplication.getMainApplication().returnToProfilePageOnReload();
				// Don't sign out of google until the save backing has closed;
				// ServicesManager.signOut() is called from snapshotBackingClosed
				SaveManager.getInstance().signOut(true);
				
				// Sign-in state is read after SaveManager.signOut and decides how save data gets
				// reopened: after the authentication-change notification if signed in, or right
				// away if not.
				boolean isSignedIn = ServicesManager.getInstance().getSignedIn();
				if(isSignedIn)
				{
					// If we were signed in, reopen the save data once the authentication change arrives
					NotificationCenter.getDefaultCenter().addObserver(this, "googleLogoutCompleted", "CSServicesManagerAuthenticationChanged", null);
				}
				
				// Registered on the delegate, and snapshotBackingClosed removes it again, so only
				// one backingClosed notification is handled per logout.
				NotificationCenter.getDefaultCenter().addObserver(this, "snapshotBackingClosed", "backingClosed", null);
				if(!isSignedIn)
				{
					SaveManager.getInstance().reopen();
				}
			} else {
				ServicesManager.getInstance().signOut();
			}
		}
		
		private void snapshotBackingClosed(Notification n)
		{
			ServicesManager.getInstance().signOut();
			NotificationCenter.getDefaultCenter().removeObserver(this, "backingClosed", null);
		}
		
		private void googleLogoutCompleted(Notification n)
		{
			// Removes itself first, so later authentication changes do not reopen the save data
			// again; the delegate, not Profile, is the observer here, matching the registration in
			// googleLogout.
			NotificationCenter.getDefaultCenter().removeObserver(this, "CSServicesManagerAuthenticationChanged", null);
			SaveManager.getInstance().reopen();
		}
		
		@Override
		public com.welronix.ui.View willLoadView(AnimationView view,
				AnimatedViewInfo viewInfo) {
			// Only the "profileImage" slot gets a PlayerImageView bound to the shared player;
			// every other view falls through to the base delegate.
			if(viewInfo.getIdentifier().equals("profileImage")) {
				PlayerImageView profileImage = new PlayerImageView();
				profileImage.setPlayer(HumanPlayer.getSharedHumanPlayer());
				return profileImage;
			}
			return super.willLoadView(view, viewInfo);
		}
		
		private void focusEditText()
		{
			// Clears the focus-layer selection on the main thread and separately asks Android to
			// focus the name field on the UI thread; the null check covers a field that has not
			// been set up yet.
			Director.runOnMainThread("focusEditText", new Runnable()
			{
				public void run()
				{
					FocusManager.getSharedManager().getCurrentLayer().setFocus((FocusableItem) null, FocusDisplayer.NavigationType.PROGRAMMATIC);
				}
			});
			Director.runOnUiThread(new Runnable()
			{
				public void run()
                                {
                                    if(nameField != null)
                                    {
                                        nameField.requestFocus();
                                    }
                                }
			},
			false);
		}
		
		@Override
		protected EditText setupEditText(Dictionary userInfo, AnimationView animationView, AnimatedViewInfo viewInfo)
		{
			// Kept so focusEditText and the focus listener can reach the field. The hint reads
			// placeholderText, so it reflects the screen getSequenceName last configured.
			nameField = super.setupEditText(userInfo, animationView, viewInfo);
			nameField.setHint(placeholderText);
			nameField.setOnFocusChangeListener(focusChangeListener);
			nameField.setImeActionLabel("Save", EditorInfo.IME_ACTION_NEXT);
			
			// Without login info, the field is prefilled with the locally stored name when there
			// is one; otherwise it stays empty and shows the hint.
			if(!HumanPlayer.hasLoginInfo())
			{
				String localName = LocalPlayerInfo.getInstance().getName();
                if(localName != null && localName.length() > 0)
                {
                    nameField.setText(localName);
                }
			}
			
			return nameField;
		}
		
		@Override
		protected void onTextFieldTextChanged(final EditText editView, CharSequence text, int start, int before, int count)
		{
			// Each keystroke updates the player name live. An empty field falls back to
			// originalName: clearing the text after "Sam" was confirmed sets the name back to
			// "Sam" and keeps the login valid, while with originalName null no name is set and the
			// login becomes invalid. No confirmed notification is posted from here.
			String name = text.toString();
			
			if(name.length() == 0)
				name = originalName;	
			boolean valid = name != null && name.length() > 0;
			
			if(valid)
			{
				HumanPlayer.getSharedHumanPlayer().setName(name);
			}
			
			setLoginValid(valid, false);
		}
		
		@Override
		protected boolean onTextFieldEditorAction(AnimationView animationView, AnimatedViewInfo viewInfo, TextView actionTextView, int actionId, KeyEvent event)
		{
			// Hides the keyboard and then commits the typed text as the new originalName, or
			// restores originalName if the field is empty.
			InputMethodManager imm = (InputMethodManager) ConcreteApplication.getConcreteApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(actionTextView.getWindowToken(), 0);

			String text = actionTextView.getText().toString();
			boolean valid = text.length() > 0;
			if(valid)
			{
				originalName = text;
				HumanPlayer.getSharedHumanPlayer().setName(text);
			}
			else
			{
				// Reset it if nothing was entered 
				HumanPlayer.getSharedHumanPlayer().setName(originalName);
			}

			// Always posts the confirmed notification, and returning true marks the action as
			// handled.
			setLoginValid(valid, true);
			// Gives focus back to the name field, which also clears the focus-layer item.
			delegate.focusEditText();
			return true;
		}
	}
	
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener()
	{
		
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			EditText editText = (EditText)v;
			boolean isEmpty = editText.getText().toString().length() == 0;
			// Acts only when the field is empty as focus changes: logged-in players get their
			// current name copied into originalName and the field, and others get the stored local
			// name if it is non-empty.
			if(isEmpty && HumanPlayer.hasLoginInfo())
			{
				originalName = HumanPlayer.getSharedHumanPlayer().getName();
				editText.setText(originalName);
			}
			else if(isEmpty && !HumanPlayer.hasLoginInfo())
			{
				String localName = LocalPlayerInfo.getInstance().getName();
                if(localName != null && localName.length() > 0)
                {
                    nameField.setText(localName);
                }
			}
		}
	};

	private void facebookAuthenticationChanged(Notification n)
	{
		// A Facebook login without automatic Google sign-in shows a temporary "Loading..." name;
		// in every case the login state is recomputed and the confirmed notification is posted.
		if (FacebookInterface.isLoggedIn() && !ServicesManager.getInstance().getSignsInAutomatically())
		{
			HumanPlayer.getSharedHumanPlayer().setTemporaryName("Loading...");
		}
		setLoginValid(HumanPlayer.hasLoginInfo(), true);
	}
	
	private void googleAuthenticationChanged(Notification n)
	{
		// With cloud saves on, Google authentication changes do not update loginValid from here.
		if(SnapshotsSaveBacking.getCloudSaveMode() == SnapshotsSaveBacking.CloudSaveMode.OFF)
		{
			setLoginValid(HumanPlayer.hasLoginInfo(), true);
		}
	}

	private void setLoginValid(final boolean newValue, final boolean triggerAlert)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				if(loginValid != newValue)
				{
					// Posted before loginValid is assigned, so a listener calling getLoginValid
					// during this notification still gets the old value.
					NotificationCenter.getDefaultCenter().postNotification(LOGIN_STATUS_CHANGED_NOTIFICATION, Profile.this);
					loginValid = newValue;
				}
				
				if(triggerAlert)
				{
					NotificationCenter.getDefaultCenter().postNotification(LOGIN_CONFIRMED_NOTIFICATION, Profile.this);
				}
			}};
		
		// Runs inline when already on the main thread, so the caller sees loginValid updated on
		// return; other threads queue the work.
		if(Director.isMainThread())
		{
			r.run();
		}
		else
		{
			Director.runOnMainThread("setLoginValid", r);			
		}
	}
	
	public boolean getLoginValid()
	{
		return loginValid;
	}
	
	private void nameChanged(Notification n)
	{
		// Writes the new name into the name text of every logged-in sequence, both the "fbName"
		// and the "localName" slots, so whichever sequence is showing stays current.
		Director.runOnMainThread("nameChanged", () -> {
			String name = HumanPlayer.getSharedHumanPlayer().getName();
			AnimationUtils.setProperty(animation, "slideout_loggedInFB", "fbName", AnimationSequence.Property.TEXT, name);
			AnimationUtils.setProperty(animation, "slideout_loggedInGP", "fbName", AnimationSequence.Property.TEXT, name);
			AnimationUtils.setProperty(animation, "slideout_profileGPFB", "fbName", AnimationSequence.Property.TEXT, name);
			
			AnimationUtils.setProperty(animation, "slideout_loggedInLocal", "localName", AnimationSequence.Property.TEXT, name);
			AnimationUtils.setProperty(animation, "slideout_loggedInLocalNoFB", "localName", AnimationSequence.Property.TEXT, name);
			AnimationUtils.setProperty(animation, "slideout_loggedInLocalGP", "localName", AnimationSequence.Property.TEXT, name);
			AnimationUtils.setProperty(animation, "slideout_loggedInLocalGPFB", "localName", AnimationSequence.Property.TEXT, name);
		});
	}
	
	public String getSequenceName()
	{
		// Superclean and TV builds drop the Facebook options. A TV build without login info gets
		// "slideout_profileLoginNoFB" even when Google services exist, because the no-Facebook
		// check comes first. When logged in, Google availability outranks Facebook. The configure
		// calls change placeholderText and sequence text, so this getter has side effects.
		boolean isNoFB = MainApplication.getMainApplication().isSuperclean() || MainApplication.getMainApplication().isTVVariant();
		boolean hasGoogle = MainApplication.getMainApplication().hasGoogleGameServices();
		
		String sequence;
		if(!HumanPlayer.hasLoginInfo())
		{
			// Not logged in.
			configureNotLoggedInScreen();
			if(isNoFB)
			{
				sequence = "slideout_profileLoginNoFB";
			}
			else if(hasGoogle)
			{
				sequence = "slideout_profileLoginGPL";
			}
			else
			{
				sequence = "slideout_profileLogin";
			}
		}
		else
		{
			// Logged in - may be automatic login to Google Play Services
			
			if(hasGoogle)
			{
				if(ServicesManager.getInstance().getSignsInAutomatically())				
				{
					configureGooglePlayScreen();
					sequence = "slideout_loggedInGP";
				}
				else
				{
					configureLocalScreen();
					sequence = "slideout_loggedInLocalGP";
				}
			}
			else if(FacebookInterface.isLoggedIn())
			{
				// Not using Google Play services, but we have a Facebook account
				configureFacebookScreen();
				sequence = "slideout_loggedInFB";
			}
			else
			{
				// not using Google Play services and don't have a Facebook account
				configureLocalScreen();
				if(isNoFB) 
				{
					sequence = "slideout_loggedInLocalNoFB";
				}
				else 
				{
					sequence = "slideout_loggedInLocal";
				}
			}
		}
		
		return sequence;
	}
	
	private void configureFacebookScreen()
	{
		String name = HumanPlayer.getSharedHumanPlayer().getName();
		AnimationUtils.setProperty(animation, "slideout_loggedInFB", "fbName", AnimationSequence.Property.TEXT, name);
	}
	
	private void configureGooglePlayScreen()
	{
		String name = HumanPlayer.getSharedHumanPlayer().getName();
		AnimationUtils.setProperty(animation, "slideout_loggedInGP", "fbName", AnimationSequence.Property.TEXT, name);
		// Blanks the logout label on the automatic Google screen.
		AnimationUtils.setProperty(animation, "slideout_loggedInGP", "fbLogoutText", AnimationSequence.Property.TEXT, "");
	}
	
	private void configureLocalScreen()
	{
		// The local screens use "Edit Name" as the hint; the not-logged-in screen restores
		// "Enter Name".
		placeholderText = "Edit Name";
		
		String name = HumanPlayer.getSharedHumanPlayer().getName();
		// Writes the name into all four local-screen variants, not only the one about to be shown.
		AnimationUtils.setProperty(animation, "slideout_loggedInLocal", "localName", AnimationSequence.Property.TEXT, name);
		name = HumanPlayer.getSharedHumanPlayer().getName();
		AnimationUtils.setProperty(animation, "slideout_loggedInLocalGP", "localName", AnimationSequence.Property.TEXT, name);
		AnimationUtils.setProperty(animation, "slideout_loggedInLocalNoFB", "localName", AnimationSequence.Property.TEXT, name);
		AnimationUtils.setProperty(animation, "slideout_loggedInLocalGPFB", "localName", AnimationSequence.Property.TEXT, name);		
		
		// With cloud saves off, the local-Google screen's sign-in prompt text is replaced.
		if(SnapshotsSaveBacking.getCloudSaveMode() == SnapshotsSaveBacking.CloudSaveMode.OFF)
		{
			AnimationUtils.setProperty(animation, "slideout_loggedInLocalGP", "fbLoginText", AnimationSequence.Property.TEXT, "Enable multiplayer, leaderboards, achievements, and quests.");
		}
	}
	
	private void configureNotLoggedInScreen()
	{
		placeholderText = "Enter Name";
		// With cloud saves off, the Google login screen's connect text is replaced in the same
		// way.
		if(SnapshotsSaveBacking.getCloudSaveMode() == SnapshotsSaveBacking.CloudSaveMode.OFF) 
		{
			AnimationUtils.setProperty(animation, "slideout_profileLoginGPL", "fbConnectText", AnimationSequence.Property.TEXT, "Enable multiplayer, leaderboards, achievements, and quests.");
		}		
	}

	public void focusFromList()
	{
		FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
		// Moves focus from the navigation list into the profile content, treated as a rightward
		// move.
		layer.setFocus(layer.getFocusItem("contentGroup"), FocusDisplayer.NavigationType.RIGHT);
	}
}

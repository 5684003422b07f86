package com.welronix.pbachallenge.gameservices.google;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.welronix.pbachallenge.gameservices.AchievementManager;
import com.welronix.pbachallenge.gameservices.LeaderboardsManager;
import com.welronix.pbachallenge.gameservices.LocalPlayerInfo;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.userdata.SaveBacking;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.Task;

/**
 * Google Play Games services on the sign-in account API. Signing in gives a GoogleSignInAccount,
 * from which the Games clients for achievements, leaderboards, snapshots and players are made, and
 * the current player's ID. A player who signed in before is signed back in silently at start.
 * Changes of the signed-in state are posted as AUTHENTICATION_CHANGED_NOTIFICATION, and the end of
 * every sign-in attempt as AUTHENTICATION_ATTEMPT_FINISHED_NOTIFICATION.
 */
public class GoogleGameServicesInterface extends ServicesManager {
	/**
	 * Posted after each successful sign-in, once the player ID is known.
	 */
	public static final String SIGN_IN_COMPLETE_NOTIFICATION = "CSGoogleGameServicesGoogleSignInComplete";

	private static final String TAG = "GameServicesInterface";
	private static final String AUTO_SIGN_IN_PREFERENCE_KEY = "CSGoogleGameServicesAutoSignIn";
	/**
	 * The web client ID of the game's server (brainCloud), for which a server auth code is asked.
	 */
	private static final String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID";
	private static final int RC_SIGN_IN = 9001;

	private static GoogleGameServicesInterface instance;

	private final GoogleSignInClient signInClient;
	private GoogleSignInAccount account;
	private String playerID;
	private boolean signingIn;
	private boolean signingUserBackIn;
	private boolean wasSignedIn;

	/**
	 * Installs the Google implementations of the achievements, leaderboards and local player
	 * fronts, makes this the ServicesManager, and signs a returning player back in. Must be called
	 * once.
	 */
	public static void initialize() {
		if (instance != null) {
			throw new IllegalStateException("GoogleGameServicesInterface.initialize() must only be called once.");
		}
		instance = new GoogleGameServicesInterface();
		AchievementManager.setAchievementManager(new com.welronix.pbachallenge.gameservices.google.AchievementManager());
		LeaderboardsManager.setLeaderboardsManager(new com.welronix.pbachallenge.gameservices.google.LeaderboardsManager());
		LocalPlayerInfo.setLocalPlayerInfo(new com.welronix.pbachallenge.gameservices.google.LocalPlayerInfo());
		ServicesManager.setInstance(instance);

		if (instance.getSignsInAutomatically()) {
			instance.signingUserBackIn = true;
			instance.signInSilently();
		}
	}

	/**
	 * Returns null before initialize.
	 */
	public static GoogleGameServicesInterface getInstance() {
		return instance;
	}

	private GoogleGameServicesInterface() {
		GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
				.requestServerAuthCode(SERVER_CLIENT_ID)
				.build();
		signInClient = GoogleSignIn.getClient(ConcreteApplication.getConcreteApplication(), options);

		ConcreteApplication.getConcreteApplication().runOnActivityResult((requestCode, resultCode, data) -> {
			if (requestCode == RC_SIGN_IN) {
				finishSignIn(GoogleSignIn.getSignedInAccountFromIntent(data));
			}
		});
	}

	/**
	 * The signed-in account, or null while signed out.
	 */
	public static GoogleSignInAccount getAccount() {
		return instance == null ? null : instance.account;
	}

	/**
	 * The signed-in Google Play player ID, or null while signed out.
	 */
	public static String getCurrentUserID() {
		return instance == null ? null : instance.playerID;
	}

	/**
	 * Shows Google's sign-in screen; its result arrives through the activity result.
	 */
	public static void beginUserInitiatedSignIn() {
		instance.signingIn = true;
		Director.runOnUiThread(() -> ConcreteApplication.getConcreteApplication().startActivityForResult(instance.signInClient.getSignInIntent(), RC_SIGN_IN), false);
	}

	private void signInSilently() {
		signingIn = true;
		signInClient.silentSignIn().addOnCompleteListener(this::finishSignIn);
	}

	/**
	 * A signed-in account is kept once the current player is known. Any failure leaves the player
	 * signed out.
	 */
	private void finishSignIn(Task<GoogleSignInAccount> task) {
		if (!task.isSuccessful()) {
			Log.tagD(TAG, "Sign-in failed: %s", task.getException());
			signInFinished();
			return;
		}
		GoogleSignInAccount newAccount = task.getResult();
		Games.getPlayersClient(ConcreteApplication.getConcreteApplication(), newAccount).getCurrentPlayer().addOnCompleteListener(playerTask -> {
			if (playerTask.isSuccessful()) {
				account = newAccount;
				playerID = playerTask.getResult().getPlayerId();
				setUserIsUsingGoogleSignIn(true);
				Analytics.setUserAppInstanceValue("googlePlayerID", playerID);
				Log.tagI(TAG, "Signed in as player ID %s", playerID);
			} else {
				Log.tagD(TAG, "Loading the current player failed: %s", playerTask.getException());
			}
			signInFinished();
			if (getSignedIn()) {
				NotificationCenter.getDefaultCenter().postNotification(SIGN_IN_COMPLETE_NOTIFICATION, this);
			}
		});
	}

	private void signInFinished() {
		signingIn = false;
		signingUserBackIn = false;
		sendAuthenticationChangedIfNecessary();
		NotificationCenter.getDefaultCenter().postNotification(AUTHENTICATION_ATTEMPT_FINISHED_NOTIFICATION, this);
	}

	/**
	 * Posts only when the signed-in state differs from the last one posted.
	 */
	private void sendAuthenticationChangedIfNecessary() {
		boolean isSignedIn = getSignedIn();
		if (wasSignedIn != isSignedIn) {
			wasSignedIn = isSignedIn;
			NotificationCenter.getDefaultCenter().postNotification(AUTHENTICATION_CHANGED_NOTIFICATION, this);
		}
	}

	@Override
	public void signIn() {
		if (!getSignedIn() && !signingIn) {
			beginUserInitiatedSignIn();
		}
	}

	/**
	 * The automatic sign-in preference is cleared at once; the account is dropped when the
	 * sign-out completes.
	 */
	@Override
	public void signOut() {
		setUserIsUsingGoogleSignIn(false);
		signInClient.signOut().addOnCompleteListener(task -> {
			account = null;
			playerID = null;
			Preferences.getSharedPreferences().set("promptedAutomatchIdentification", false);
			sendAuthenticationChangedIfNecessary();
		});
	}

	@Override
	public boolean getSignedIn() {
		return account != null && playerID != null;
	}

	@Override
	public boolean getSigningIn() {
		return signingIn;
	}

	/**
	 * True once the player has signed in, until they sign out.
	 */
	@Override
	public boolean getSignsInAutomatically() {
		return Preferences.getSharedPreferences().getBoolean(AUTO_SIGN_IN_PREFERENCE_KEY);
	}

	private static void setUserIsUsingGoogleSignIn(boolean using) {
		Preferences.getSharedPreferences().set(AUTO_SIGN_IN_PREFERENCE_KEY, using);
	}

	/**
	 * True while a returning player is being signed back in at start.
	 */
	@Override
	public boolean isSigningUserBackIn() {
		return signingUserBackIn;
	}

	/**
	 * Runs the callback at once when signed in. Otherwise it shows the sign-in dialog, which runs
	 * the callback if it closes signed in. The callback may be null.
	 */
	@Override
	public void promptSignIn(Runnable callback) {
		if (getSignedIn()) {
			if (callback != null) {
				callback.run();
			}
		} else {
			new GoogleSignInDialog(false).display(callback);
		}
	}

	/**
	 * The sign-in screen is shown only when the player asks for it, so nothing waits for the UI.
	 */
	@Override
	public void uiAvailable() {
	}

	/**
	 * The sign-in account API keeps no connection that an app stop would close, so there is nothing
	 * to hold open.
	 */
	@Override
	public void lockConnection(Object lockObject) {
	}

	@Override
	public void unlockConnection(Object lockObject) {
	}

	/**
	 * Snapshots in the cloud, upgrading the data of the older cloud save on first use.
	 */
	@Override
	protected SaveBacking createSaveBacking() {
		return new CloudSaveUpgradeBacking();
	}

	public interface ImageDownloadListener {
		void loadFinished(Bitmap image);
	}

	/**
	 * Loads the signed-in player's icon. The listener gets null when signed out or when the image is
	 * no bitmap.
	 */
	public static void downloadPlayerImage(final ImageDownloadListener listener) {
		GoogleSignInAccount account = getAccount();
		if (account == null) {
			listener.loadFinished(null);
			return;
		}
		Games.getPlayersClient(ConcreteApplication.getConcreteApplication(), account).getCurrentPlayer().addOnCompleteListener(task -> {
			if (!task.isSuccessful() || task.getResult().getIconImageUri() == null) {
				listener.loadFinished(null);
				return;
			}
			Director.runOnUiThread(() -> ImageManager.create(ConcreteApplication.getConcreteApplication()).loadImage((uri, drawable, isRequestedDrawable) ->
					listener.loadFinished(drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null),
					task.getResult().getIconImageUri()), false);
		});
	}
}

/*
 * Wraps a GameHelper in static state so the rest of the game can sign in and out of Google Play
 * Games, open the achievement and leaderboard screens, download player images and hear about
 * multiplayer invitations. initialize builds the helper once and hooks it into the application's
 * activity-result, start and stop callbacks. The nested Callbacks object turns helper and
 * invitation events into NotificationCenter posts. Sign-in changes are reported only on
 * transitions, tracked through wasSignedIn. lockConnection and unlockConnection keep a reference
 * count that delays stopping the helper until every holder has unlocked, unless the activity is
 * finishing.
 */
package com.welronix.pbachallenge.gameservices;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;

import com.welronix.system.ActivityResultListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.ReflectionUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;

import java.util.Collections;
import java.util.HashMap;

public class GoogleGameServicesInterface {
  public static final String AUTHENTICATION_CHANGED_NOTIFICATION = "CSGoogleGameServicesAuthenticationChanged";
  public static final String MULTIPLAYER_INVITATION_RECEIVED = "CSGoogleGameServicesMultiplayerInviteReceived";
  public static final String MULTIPLAYER_INVITATION_REMOVED = "CSGoogleGameServicesMultiplayerInviteRemoved";
  public static final String MULTIPLAYER_INVITATION_RECEIVED_ON_LAUNCH = "CSGoogleGameServicesMultiplayerInviteReceivedOnLaunch";
  public static final String SIGN_BACK_IN_REQUIRED_NOTIFICATION = "CSGoogleGameServicesSignBackInRequired";
  /**
   * Keys for the single-entry userInfo maps attached to the invitation notifications:
   * INVITATION_KEY holds the Invitation object, and ROOM_INVITE_ID_KEY holds the invitation or
   * match ID string.
   */
  public static final String INVITATION_KEY = "invite", ROOM_INVITE_ID_KEY = "roomID";

  private static final String TAG = "GameServicesInterface";

  /**
   * A single listener serves both helper sign-in events and live invitation events; it is given to
   * the helper in initialize and registered with the invitation service after each successful
   * sign-in.
   */
  private static class Callbacks implements OnInvitationReceivedListener, GameHelper.GameHelperListener {
    @Override
    public void onInvitationReceived(Invitation invite) {
      GoogleGameServicesInterface.onInvitedToRoom(invite);
    }

    @Override
    public void onSignInFailed() {
      sendAuthenticationChangedIfNecessary();
      // SIGN_BACK_IN_REQUIRED is posted only when the helper still reports being signed in and the
      // stored connection result has the SIGN_IN_REQUIRED code; with no stored result, only the
      // authentication check runs.
      if (helper.isSignedIn()) {
        if (helper.mConnectionResult != null && helper.mConnectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED) {
          NotificationCenter.getDefaultCenter().postNotification(SIGN_BACK_IN_REQUIRED_NOTIFICATION, null);
        }
      }
    }

    @Override
    public void onSignInSucceeded() {
      // The preference is recorded first, so listeners reacting to the authentication notification
      // already see the user as using Google sign-in.
      setUserIsUsingGoogleSignIn(true);
      sendAuthenticationChangedIfNecessary();
      // The calls below need a connected client; an IllegalStateException from any of them is
      // printed and skips the remaining steps, so the invitation and quest listeners may stay
      // unregistered.
      try {
        String googlePlayerID = Games.Players.getCurrentPlayerId(helper.getApiClient());
        Analytics.getAnalytics().setUserAppInstanceValueI("googlePlayerID", googlePlayerID);

        Log.tagI(TAG, "Signed in as player ID %s", googlePlayerID);

        // An invitation ID here is forwarded as a separate on-launch notification before live
        // invitations are listened for.
        if (helper.getInvitationId() != null) {
          onInvitedToRoomOnLaunch(helper.getInvitationId());
        }

        Games.Invitations.registerInvitationListener(helper.getApiClient(), this);
        Games.Quests.registerQuestUpdateListener(getApiClient(), QuestManager.getInstance());
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onInvitationRemoved(String invitationID) {
      GoogleGameServicesInterface.onUninvited(invitationID);
    }
  }

  private static GameHelper helper;
  private static Callbacks callbacks;

  /**
   * connectionLock counts outstanding lockConnection calls, shouldStop records that the activity
   * asked to stop, and stopped tells the start hook whether helper.onStart must run again; all
   * three are changed under the class monitor.
   */
  private static int connectionLock;
  private static boolean shouldStop;
  private static boolean stopped = true;
  /**
   * Per-caller lock counts keyed by the object passed to lockConnection; they are used only to
   * catch a caller that unlocks more often than it locked.
   */
  private static HashMap<Object, Integer> connectionLockDebugging = new HashMap<Object, Integer>();

  /**
   * Must run exactly once: a second call throws because callbacks is already set. clientsToUse is
   * passed straight to GameHelper.
   */
  public static void initialize(int clientsToUse) {
    if (callbacks != null) {
      throw new IllegalStateException("GoogleGameServicesInterface.initialize() must only be called once.");
    }

    callbacks = new Callbacks();
    helper = new GameHelper(ConcreteApplication.getConcreteApplication(),
        clientsToUse);
    helper.setMaxAutoSignInAttempts(0);

    AchievementManager.setAchievementManager(new com.welronix.pbachallenge.gameservices.google.AchievementManager());
    LeaderboardsManager.setLeaderboardsManager(new com.welronix.pbachallenge.gameservices.google.LeaderboardsManager());
    QuestManager.getInstance(); // create the quest manager up front

    helper.setup(callbacks);

    ConcreteApplication.getConcreteApplication().runOnActivityResult(new ActivityResultListener() {
      @Override
      public void receivedActivityResult(int requestCode, int resultCode, Intent data) {
        helper.onActivityResult(requestCode, resultCode, data);
      }
    });

    ConcreteApplication.getConcreteApplication().runBeforeStart(new Runnable() {

      @Override
      public void run() {
        synchronized (GoogleGameServicesInterface.class) {
          shouldStop = false;
          // stopped keeps the helper from being started twice in a row; it is cleared here and set
          // again only by doOnStop.
          if (stopped) {
            stopped = false;
            helper.onStart(ConcreteApplication.getConcreteApplication());
          }
        }
      }

    });
    helper.onStart(ConcreteApplication.getConcreteApplication());

    ConcreteApplication.getConcreteApplication().runBeforeStop(new Runnable() {
      @Override
      public void run() {
        synchronized (GoogleGameServicesInterface.class) {
          shouldStop = true;
          // A stop request takes effect at once when the activity is finishing or nothing holds
          // the lock; otherwise it waits until unlockConnection brings the count to zero.
          if (ConcreteApplication.getConcreteApplication().isFinishing() ||
              connectionLock == 0) {
            doOnStop();
          }
        }
      }
    });
  }

  private static void doOnStop() {
    Log.tagD(TAG, "stopping now");

    stopped = true;
    helper.onStop();

    // The sign-in state is checked again after stopping, so any change is reported.
    sendAuthenticationChangedIfNecessary();
  }

  public interface ImageDownloadListener {
    void loadFinished(Bitmap image, Object context);
  }

  private static ImageManager.OnImageLoadedListener imageLoadListener;
  private static ImageManager manager;
  /**
   * Holds each listener whose image has not loaded yet, mapped to its URI; the listener removes
   * its own entry when its callback runs.
   */
  private static final HashMap<ImageManager.OnImageLoadedListener, Uri> pendingImageLoads = new HashMap<ImageManager.OnImageLoadedListener, Uri>();

  public static void downloadPlayerImage(boolean hires, final ImageDownloadListener onCompleteOrFail) {
    final Player player = Games.Players.getCurrentPlayer(helper.getApiClient());

    // hires selects the high-resolution URI and otherwise the icon URI; the context passed on is
    // null.
    downloadImage(hires ? player.getHiResImageUri() : player.getIconImageUri(), onCompleteOrFail, null);
  }

  public static void downloadImage(final Uri imageURI, final ImageDownloadListener onCompleteOrFail, final Object context) {
    // A null URI reports failure at once, on the calling thread, with a null bitmap.
    if (imageURI == null) {
      if (onCompleteOrFail != null) {
        onCompleteOrFail.loadFinished(null, context);
      }
    } else {
      Log.tagD(TAG, "Loading Image URI: %s", imageURI);

      // Listener creation, the lazy ImageManager creation and the load request all run on the UI
      // thread.
      Director.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Each download gets its own listener, so it reports to its own caller and context.
          {
            imageLoadListener = new ImageManager.OnImageLoadedListener() {
              @Override
              public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
                pendingImageLoads.remove(this);
                Bitmap loadedBitmap = null;

                // Only a BitmapDrawable yields a bitmap; any other drawable, including null, is
                // logged, and the caller is still notified with a null bitmap.
                if (drawable instanceof BitmapDrawable) {
                  loadedBitmap = ((BitmapDrawable)drawable).getBitmap();
                } else {
                  Log.tagW(TAG, "Useless drawable returned: %s", drawable);
                }

                if (onCompleteOrFail != null) {
                  onCompleteOrFail.loadFinished(loadedBitmap, context);
                }
              }
            };
          }

          if (manager == null) {
            manager = ImageManager.create(ConcreteApplication.getConcreteApplication());
          }

          pendingImageLoads.put(imageLoadListener, imageURI);
          manager.loadImage(imageLoadListener, imageURI);
        }
      }, false);
    }
  }

  public static void signOut() {
    // The preference is cleared at once, while the helper sign-out, the prompt-flag reset and the
    // notification run later on the UI thread.
    setUserIsUsingGoogleSignIn(false);
    Director.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        helper.signOut();
        Preferences.getSharedPreferences().set("promptedAutomatchIdentification", false);
        sendAuthenticationChangedIfNecessary();
      }
    }, false);
  }

  public static void reconnect() {
    if (helper != null) {
      // The helper's reconnectClient is invoked by name on the UI thread; before initialize this
      // does nothing.
      Director.runOnUiThread(new ReflectionUtils.MethodRunner(helper, "reconnectClient"), false);
    }
  }

  private static void sendAuthenticationChangedIfNecessary() {
    boolean isSignedIn = helper.isSignedIn();
    // Posts only on a transition. wasSignedIn starts false, so the first check made while signed
    // in posts, and a repeated check with the same state posts nothing.
    if (wasSignedIn != isSignedIn) {
      wasSignedIn = isSignedIn;

      // Authentication changed
      if (Looper.myLooper() == Looper.getMainLooper()) {
        NotificationCenter.getDefaultCenter().postNotification(AUTHENTICATION_CHANGED_NOTIFICATION, null);
      } else {
        Director.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            NotificationCenter.getDefaultCenter().postNotification(AUTHENTICATION_CHANGED_NOTIFICATION, null);
          }
        }, false);
      }
    }
  }

  private static final String AUTO_SIGN_IN_PREFERENCE_KEY = "CSGoogleGameServicesAutoSignIn";

  public static boolean getUserIsUsingGoogleSignIn() {
    return Preferences.getSharedPreferences().getBoolean(AUTO_SIGN_IN_PREFERENCE_KEY);
  }

  public static void setUserIsUsingGoogleSignIn(boolean newUsing) {
    Preferences.getSharedPreferences().set(AUTO_SIGN_IN_PREFERENCE_KEY, newUsing);
  }

  public static boolean getSignedIn() {
    // Reports false until initialize has created the helper.
    return helper == null ? false : helper.isSignedIn();
  }

  private static boolean wasSignedIn;

  public static void beginUserInitiatedSignIn() {
    // The helper's beginUserInitiatedSignIn is invoked by name on the UI thread.
    Director.runOnUiThread(new ReflectionUtils.MethodRunner(helper, "beginUserInitiatedSignIn"), false);
  }


  /**
   * INVITATIONS
   */

  private static void onInvitedToRoom(Invitation invite) {
    debugLog("onInvitedToRoom(" + invite.getInvitationId() + "," + invite.getInvitationType() + "," + invite.getInviter() + ")");

    // The Invitation object itself travels in userInfo under INVITATION_KEY; the removal and
    // on-launch notifications carry only an ID string under ROOM_INVITE_ID_KEY.
    NotificationCenter.getDefaultCenter().postNotification(MULTIPLAYER_INVITATION_RECEIVED, null, Collections.singletonMap(INVITATION_KEY, (Object)invite));
  }

  private static void onUninvited(String inviteID) {
    debugLog("onUninvited(" + inviteID + ")");
    NotificationCenter.getDefaultCenter().postNotification(MULTIPLAYER_INVITATION_REMOVED, null, Collections.singletonMap(ROOM_INVITE_ID_KEY, (Object)inviteID));
  }

  private static void onInvitedToRoomOnLaunch(String matchID) {
    debugLog("onInvitedToRoomOnLaunch(" + matchID + ")");
    NotificationCenter.getDefaultCenter().postNotification(MULTIPLAYER_INVITATION_RECEIVED_ON_LAUNCH, null, Collections.singletonMap(ROOM_INVITE_ID_KEY, (Object)matchID));
  }

  /**
   * DEBUG LOGGING
   */

  private static void debugLog(String str) {
    Log.tagD(TAG, str);
  }

  /**
   * ACHIEVEMENTS
   */

  public static void showAchievements() {
    ConcreteApplication.getConcreteApplication().startActivityForResult(Games.Achievements.getAchievementsIntent(helper.getApiClient()), 9002);
  }

  /**
   * A null ID opens the list of all leaderboards instead of a single board.
   */
  public static void showLeaderboards(String theLeaderboardID) {
    Intent leaderboardIntent;
    if (theLeaderboardID != null) {
      leaderboardIntent = Games.Leaderboards.getLeaderboardIntent(helper.getApiClient(), theLeaderboardID);
    } else {
      leaderboardIntent = Games.Leaderboards.getAllLeaderboardsIntent(helper.getApiClient());
    }
    ConcreteApplication.getConcreteApplication().startActivityForResult(leaderboardIntent, 9002);
  }

  /**
   * GOOGLE GAME SERVICE INTERFACE
   */

  public static GoogleApiClient getApiClient() {
    return helper == null ? null : helper.getApiClient();
  }


  /**
   * Each holder should pass the same whereFrom object to unlockConnection. For example,
   * Multiplayer locks with the key "Multiplayer" and the count becomes 1; a stop arriving now only
   * sets shouldStop.
   */
  public static synchronized void lockConnection(Object whereFrom) {
    connectionLockDebugging.put(whereFrom, PropertyListFetcher.convertToInt(connectionLockDebugging.get(whereFrom), 0) + 1);
    connectionLock++;
  }

  public static synchronized void unlockConnection(Object whereFrom) {
    int lockFromThisObject = PropertyListFetcher.convertToInt(connectionLockDebugging.get(whereFrom), 0) - 1;
    // The check runs before either count changes, so an extra unlock throws and leaves both counts
    // as they were.
    if (lockFromThisObject < 0) {
      throw new IllegalStateException("You unlocked it more than you locked it! (From " + whereFrom + ")");
    }
    connectionLockDebugging.put(whereFrom, lockFromThisObject);

    connectionLock--;
    // This completes a deferred stop. Continuing the example, the matching unlock brings the count
    // to 0 while shouldStop is true, so doOnStop runs now.
    if (connectionLock == 0 && shouldStop) {
      doOnStop();
    }
  }
}

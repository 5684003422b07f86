/*
 * Represents the device's own player through a shared instance. Its name is backed by the
 * "profileName" preference, and its profile picture comes from Facebook or Google sign-in. The
 * constructor subscribes to sign-in notifications, loads a cached picture from disk and reruns the
 * handlers for services already signed in. Later pictures flow through saveProfileImage, which
 * caches them on a background thread and wraps them in a texture-backed Image. A Google picture
 * wins over a Facebook one while haveGoogleImage is set. Ball selection reads and writes the save
 * game's preferences, and deprecated static methods move experience and legacy ball IDs through a
 * ChangeTracker.
 */
package com.welronix.pbachallenge.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.components.RewardAnimationsComponent;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.LocalPlayerInfo;
import com.welronix.pbachallenge.userdata.ExperienceManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.social.FacebookInterface;
import com.welronix.system.Preferences;
import com.welronix.system.UserInfoHelper;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.Assert;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A Player object that represents the local human player. There is only one
 * HumanPlayer and it has the ID "human".
 */
public class HumanPlayer extends Player {
    public static final String SHARED_HUMAN_PLAYER_ID = "human";

    /**
     * Posted by setName, with this player as the object, whenever the name differs from the
     * previous in-memory name.
     */
    public static final String NAME_CHANGED_NOTIFICATION = "nameChanged";

    private static int profileSize = 256;

    /**
     * Social services (Facebook and Google) can provide a name and profile picture
     * for the player. Their images are cached in separate files.
     */
    private static final String FB_PROFILE_IMAGE_CACHE_FILE_NAME = "profileImage";
    private static final String GOOGLE_PROFILE_IMAGE_CACHE_FILE_NAME = "googleProfileImage";
    /**
     * True while the current picture came from Google. saveProfileImage uses it to ignore Facebook
     * pictures, and facebookAuthenticationChanged uses it to skip fetching them.
     */
    private boolean haveGoogleImage;

    /**
     * Null means getImage falls back to the default player-one image.
     */
    private Image profileImage;

    @Deprecated
    private String lastBallID;

    @Deprecated
    private String lastNonSpecialBallID;

    private int lastLevelBonusesAppliedTo;

    /**
     * Assigned from the ChangeTracker by loadData and written back as an increment by saveData.
     */
    private Integer experience = 0;

    private static HumanPlayer sharedHumanPlayer;
    private static String initialBallString = "house";

    public HumanPlayer() {
        NotificationCenter.getDefaultCenter().addObserver(this, "facebookAuthenticationChanged",
                "FacebookAuthenticatedChanged", null);
        NotificationCenter.getDefaultCenter().addObserver(this, "facebookInfoAvailable",
                "FacebookUserInfoChanged", null);
        NotificationCenter.getDefaultCenter().addObserver(this, "googleAuthenticationChanged",
                "LocalPlayerAuthenticationChanged", null);
        // The cached picture is loaded before the sign-in handlers run, so a picture is available
        // before any network fetch finishes.
        loadCachedPlayerImage();

        UserInfoHelper.getName();
        // The handlers are called directly with a null notification because none of them reads its
        // argument.
        if (FacebookInterface.isLoggedIn()) {
            facebookAuthenticationChanged(null);
        }

        if (LocalPlayerInfo.getInstance().isAuthenticated()) {
            googleAuthenticationChanged(null);
        }
    }

    /**
     * Only the "human" ID yields a player; any other ID, including null, returns null. Lazy
     * creation happens under the class lock, so concurrent first callers get the same instance.
     */
    public static HumanPlayer getPlayer(String playerID) {
        if (SHARED_HUMAN_PLAYER_ID.equals(playerID)) {
            synchronized (HumanPlayer.class) {
                if (sharedHumanPlayer == null) {
                    sharedHumanPlayer = new HumanPlayer();
                }
                return sharedHumanPlayer;
            }
        }
        return null;
    }

    @Override
    public String getPlayerID() {
        return SHARED_HUMAN_PLAYER_ID;
    }

    /**
     * The Google cache is tried first, and the Facebook cache only when no Google picture could be
     * decoded.
     */
    private void loadCachedPlayerImage() {
        if (!loadCachedPlayerImage(true)) {
            loadCachedPlayerImage(false);
        }
    }

    /**
     * Returns true only when the file exists and decodes to a bitmap. A file that fails to decode
     * is deleted and false is returned, so the next load does not try it again.
     */
    private boolean loadCachedPlayerImage(boolean isGoogleImage) {
        File cacheFile = Store.getFile(
                isGoogleImage ? GOOGLE_PROFILE_IMAGE_CACHE_FILE_NAME : FB_PROFILE_IMAGE_CACHE_FILE_NAME,
                Store.StoreLocationType.CACHE);
        if (cacheFile.exists()) {
            Bitmap cachedImage = null;
            try {
                FileInputStream inputStream = new FileInputStream(cacheFile);
                try {
                    cachedImage = BitmapFactory.decodeStream(inputStream);
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (cachedImage != null) {
                    setProfileImage(cachedImage, isGoogleImage);
                    // Records which source the cached picture came from, so a cached Facebook
                    // picture leaves haveGoogleImage false.
                    haveGoogleImage = isGoogleImage;
                } else {
                    // bad/corrupted cache file, so delete it.
                    cacheFile.delete();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return (cachedImage != null);
        } else {
            return false;
        }
    }

    /**
     * The Facebook name is applied only while Google auto sign-in is disabled, and an empty or
     * null name is ignored.
     */
    private void facebookInfoAvailable(Notification notification) {
        if (!LocalPlayerInfo.getInstance().getAutoSignInEnabled()) {
            String firstName = UserInfoHelper.getName();
            if ((firstName != null) && (firstName.length() > 0)) {
                setName(firstName);
            }
        }
    }

    /**
     * Does nothing while a Google picture is present. When logged out, clearing the picture
     * through setProfileImage also deletes the Facebook cache file.
     */
    private void facebookAuthenticationChanged(Notification notification) {
        if (!haveGoogleImage) {
            if (FacebookInterface.isLoggedIn()) {
                FacebookInterface
                        .getProfilePictureAsync(profileSize, profileSize, new FacebookInterface.ReceivedPictureListener() {
                            @Override
                            public void onProfilePictureReceived(Bitmap pic) {
                                // saveProfileImage checks haveGoogleImage again, so a Google
                                // picture that arrived while this request was pending is not
                                // replaced.
                                saveProfileImage(pic, false);
                            }

                            @Override
                            public void onErrorLoadingProfilePicture() {
                            }
                        });
            } else {
                setProfileImage(null, false);
            }
        }
    }

    /**
     * When signed in, takes the name and picture from Google, and gives up silently if
     * LocalPlayerInfo throws IllegalStateException or SecurityException. When signed out with auto
     * sign-in disabled, saveProfileImage(null, true) deletes the Google cache and clears
     * haveGoogleImage, so the two Facebook handlers that follow can restore the Facebook name and
     * picture.
     */
    private void googleAuthenticationChanged(Notification notification) {
        LocalPlayerInfo localPlayerInfo = LocalPlayerInfo.getInstance();

        if (localPlayerInfo.isAuthenticated()) {
            try {
                String name = localPlayerInfo.getName();
                if ((name != null) && (name.length() > 0)) {
                    setName(name);
                }

                localPlayerInfo.loadPlayerImage(new LocalPlayerInfo.PlayerImageLoadListener() {
                    @Override
                    public void loadFinished(Bitmap bitmap) {
                        if (bitmap != null) {
                            saveProfileImage(bitmap, true);
                        }
                    }
                });
            } catch (IllegalStateException e) {
                return;
            } catch (SecurityException e) {
                return;
            }
        } else if (!localPlayerInfo.getAutoSignInEnabled()) {
            saveProfileImage(null, true);
            facebookInfoAvailable(null);
            facebookAuthenticationChanged(null);
        }
    }

    /**
     * Sets the size of the square image that will be requested from social
     * networks, in pixels. The default is 256 pixels.
     */
    public static void setProfileImageSize(int size) {
        profileSize = size;
    }

    /**
     * True if Facebook is logged in, if Google auto sign-in is enabled and the app has Google game
     * services, or if a profile name has been stored.
     */
    public static boolean hasLoginInfo() {
        return FacebookInterface.isLoggedIn()
                || (LocalPlayerInfo.getInstance().getAutoSignInEnabled() && MainApplication.getMainApplication()
                        .hasGoogleGameServices())
                || Preferences.getSharedPreferences().getString("profileName") != null;
    }

    /**
     * Fallback chain: the in-memory name, then the stored "profileName", then the UserInfoHelper
     * name, then "Player". A stored empty string is returned as is by the early return, so only an
     * empty in-memory name, or no name found anywhere, yields "Player".
     */
    @Override
    public String getName() {
        String name = super.getName();
        if (name == null) {
            name = Preferences.getSharedPreferences().getString("profileName");
            if (name != null) {
                super.setName(name);
                // since this isn't an interactive change, don't post a
                // notification
                return name;
            } else {
                name = UserInfoHelper.getName();
                if (name != null) {
                    // Unlike the stored-preference branch, this goes through setName, so the name
                    // is also saved to preferences and a change notification is posted.
                    setName(name);
                    return name;
                }
            }
        }

        if ((name != null) && (name.length() > 0)) {
            return name;
        } else {
            return "Player";
        }
    }

    /**
     * Always writes the preference, but notifies only when the in-memory name changes. A first
     * name set over null always notifies, and setting "Ann" twice notifies once.
     */
    @Override
    public void setName(String name) {
        String oldName = super.getName();

        Preferences.getSharedPreferences().set("profileName", name);

        super.setName(name);

        if ((oldName == null) || (!oldName.equals(name))) {
            NotificationCenter.getDefaultCenter().postNotification(NAME_CHANGED_NOTIFICATION, this);
        }
    }

    /**
     * A more conservative version of setName which does not affect the user's stored
     * name and is intended to be used when you need to provide a name
     * programatically without changing the user's personalized preference.
     */
    public void setTemporaryName(String name) {
        // Skips this class's setName, so nothing is written to preferences and no
        // NAME_CHANGED_NOTIFICATION is posted.
        super.setName(name);
    }

    /**
     * Returns the profile image to use for the player, or the default player one
     * image if no custom profile image is available.
     */
    @Override
    public Image getImage() {
        if (profileImage != null) {
            return profileImage;
        } else {
            return Image.getImage("profileImage_P1.ctx");
        }
    }

    /**
     * Returns an open stream that the caller must close, or null when the Google cache file is
     * missing or cannot be opened.
     */
    FileInputStream getCachedGoogleImageAsStream() {
        File cacheFile = Store.getFile(GOOGLE_PROFILE_IMAGE_CACHE_FILE_NAME, Store.StoreLocationType.CACHE);
        if (cacheFile.exists()) {
            try {
                return new FileInputStream(cacheFile);
            } catch (FileNotFoundException e) {
            }
        }
        return null;
    }

    /**
     * A Google picture is always accepted, and a Facebook picture only while no Google picture is
     * held. A null bitmap deletes that source's cache file but leaves the shown image, and for
     * Google it also clears haveGoogleImage.
     */
    private void saveProfileImage(Bitmap bitmap, boolean isGoogleImage) {
        if (isGoogleImage || !haveGoogleImage) {
            cacheProfileImage(bitmap, isGoogleImage);
            if (bitmap != null) {
                setProfileImage(bitmap, isGoogleImage);
            }
            if (isGoogleImage) {
                haveGoogleImage = (bitmap != null);
            }
        }

    }

    /**
     * A null image clears the picture and deletes the Facebook cache file, whatever isGoogleImage
     * is. The change notification is posted on the main thread in both branches.
     */
    private void setProfileImage(Bitmap image, boolean isGoogleImage) {
        if (image != null) {
            System.out.println("Loading profile image. Size is " + image.getWidth() + "x" + image.getHeight());
            profileImage = new Image(Texture2D.createThrowawayTextureWithProvider(
                    BitmapTextureDataProvider.createWithBitmap(image, BitmapTextureDataProvider.Format.OPAQUE)));
            String imageName = "com.welronix.pbachallenge.game.HumanPlayer.playerProfileImage"
                    + (isGoogleImage ? "Google" : "Facebook");
            // the image name tells the Google and the Facebook profile images apart
            profileImage.setImageName(imageName);
        } else {
            profileImage = null;
            cacheProfileImage(null, false);
        }
        NotificationCenter.getDefaultCenter().postNotificationOnMainThread("profileImageChanged", this);
    }

    public static boolean isHumanPlayer(String playerID) {
        return SHARED_HUMAN_PLAYER_ID.equals(playerID);
    }

    /**
     * Runs under the shared player's lock. The non-special ball ID is kept only if it resolves to
     * a known ball, while the last ball ID is kept unchecked. String.valueOf turns a missing
     * versioned object into the string "null". The last rewarded level is then reset to the level
     * computed from the loaded experience.
     */
    @Deprecated
    public static void loadData(ChangeTracker changes) {
        HumanPlayer human = getSharedHumanPlayer();
        synchronized (human) {
            human.experience = changes.getInt("xp");
            int level = ExperienceManager.getLevelForExperience(human.experience);
            human.lastLevelBonusesAppliedTo = changes.getInt("lastBonusLevel");

            String ballID = String.valueOf(changes.getVersionedObject("nonspecialBallID"));
            BowlingBall ball = BowlingBall.getBowlingBall(ballID);
            if (ball != null) {
                human.lastNonSpecialBallID = ballID;
            }

            ballID = String.valueOf(changes.getVersionedObject("ballID"));
            human.lastBallID = ballID;

            RewardAnimationsComponent.resetLastRewardedLevel(level);
        }
    }

    @Deprecated
    public static void reloadData(ChangeTracker changes) {
        loadData(changes);
    }

    @Deprecated
    public int getExperience() {
        return experience;
    }

    /**
     * Experience is written as an increment, the bonus level through setIntValueToAtLeast, and
     * both ball IDs as versioned values.
     */
    @Deprecated
    public static void saveData(ChangeTracker changes) {
        HumanPlayer human = getSharedHumanPlayer();
        changes.putIntAsIncrement("xp", human.experience);
        changes.setIntValueToAtLeast("lastBonusLevel", human.lastLevelBonusesAppliedTo);
        changes.setVersionedValue("ballID", human.lastBallID);
        changes.setVersionedValue("nonspecialBallID", human.lastNonSpecialBallID);
    }

    public static HumanPlayer getSharedHumanPlayer() {
        return getPlayer(SHARED_HUMAN_PLAYER_ID);
    }

    @Override
    public Gender getGender() {
        return Gender.UNKNOWN;
    }

    /**
     * Falls back to the first regular ball, after the assertion, when the starting ball ID does
     * not resolve.
     */
    private BowlingBall getInitialBall() {
        BowlingBall ball = BowlingBall.getBowlingBall(BowlingBall.STARTING_BALL_ID_NUMBER);

        if (ball == null) {
            Assert.isTrue(false, "Initial ball not found: " + BowlingBall.STARTING_BALL_ID_NUMBER);
            ball = BowlingBall.getRegularBalls()[0];
        }
        return ball;
    }

    /**
     * Resolves the ball in this order: the in-memory ball, the stored ball ID, the stored
     * non-special ID, then the starting ball. A special ball that is not charged is skipped. For
     * example, an uncharged special ball in memory is replaced by the stored non-special ball, and
     * because that ball differs from currentBall it is passed to setBowlingBall.
     */
    @Override
    public BowlingBall getBowlingBall(SaveGame saveGame) {
        BowlingBall currentBall = super.getBowlingBall(saveGame);
        BowlingBall ball = currentBall;
        if (ball == null) {
            ball = BowlingBall.getBowlingBall(saveGame.gameData.preferences.getBallID());
        }

        // either get player's "last used ball", or the last normal ball is the last used ball is a special and is no longer
        // charged up
        if ((ball instanceof SpecialBall) && !((SpecialBall) ball).isCharged(saveGame)) {
            ball = null;
        }
        if (ball == null) {
            ball = BowlingBall.getBowlingBall(saveGame.gameData.preferences.getNonspecialBallID());
        }

        // if neither of those exist (which should never happen!) use player's starting ball
        if (ball == null) {
            ball = getInitialBall();
        }

        // This is a reference comparison. setBowlingBall also writes nothing when the ball's ID
        // equals the stored ball ID, as it does when the ball was just resolved from that ID.
        if (ball != currentBall) {
            setBowlingBall(saveGame, ball);
        }

        return ball;
    }

    /**
     * Any special ball, even a charged one, is swapped for the stored non-special ball or, failing
     * that, the starting ball.
     */
    public BowlingBall getNonspecialBowlingBall(SaveGame saveGame) {
        BowlingBall ball = getBowlingBall(saveGame);
        if (ball instanceof SpecialBall) {
            ball = BowlingBall.getBowlingBall(saveGame.gameData.preferences.getNonspecialBallID());
        }

        if (ball == null) {
            ball = getInitialBall();
        }

        return ball;
    }

    /**
     * @return the raw value that is saved, for logging/debugging
     */
    public String getBowlingBallLegacy() {
        return lastBallID;
    }

    /**
     * @return the raw value that is saved, for logging/debugging
     */
    public String getNonspecialBowlingBallLegacy() {
        return lastNonSpecialBallID;
    }

    /**
     * Selecting the ball whose ID is already stored does nothing, including no analytics event and
     * no call to super.
     */
    @Override
    public void setBowlingBall(SaveGame saveGame, BowlingBall ball) {
        if (ball.getNumericIdentifier() != saveGame.gameData.preferences.getBallID()) {
            setBowlingBallInternal(saveGame, ball);

            Analytics.logEvent("Ball Chosen", ball.getIdentifier(), "ball");
        }
    }

    /**
     * Also records the ball in the crash-report key. A non-special ball updates the non-special
     * ID, which is the fallback getBowlingBall uses when a special ball is not charged.
     */
    private void setBowlingBallInternal(SaveGame saveGame, BowlingBall ball) {
        super.setBowlingBall(saveGame, ball);
        saveGame.gameData.preferences.setBallID(ball.getNumericIdentifier());
        FirebaseCrashlytics.getInstance().setCustomKey("bowling_ball", ball.getIdentifier());
        if (!(ball instanceof SpecialBall)) {
            saveGame.gameData.preferences.setNonspecialBallID(ball.getNumericIdentifier());
        }
    }

    /**
     * The file work runs on a background thread, so it may finish after the caller returns. A
     * non-null bitmap is written as PNG, and a null one deletes the file. Write failures are
     * logged and not passed back.
     */
    private void cacheProfileImage(final Bitmap bitmap, final boolean isGoogleImage) {
        Director.runOnBackgroundThread(new Runnable() {

            @Override
            public void run() {
                File cacheFile = Store.getFile(isGoogleImage ? GOOGLE_PROFILE_IMAGE_CACHE_FILE_NAME : FB_PROFILE_IMAGE_CACHE_FILE_NAME, Store.StoreLocationType.CACHE);
                if (bitmap != null) {
                    try {
                        OutputStream outputStream = new FileOutputStream(cacheFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.close();
                    } catch (Exception e) {
                        Log.w("Unable to save cache file");
                        e.printStackTrace();
                    }
                } else {
                    cacheFile.delete();
                }
            }
        });
    }

    @Override
    public boolean isLocalHuman() {
        return true;
    }

}

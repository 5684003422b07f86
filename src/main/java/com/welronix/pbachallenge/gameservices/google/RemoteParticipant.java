/*
 * Holds what the game shows for a remote player: a display name, invited and auto-matched flags, a
 * participant ID and a player icon that loads in the background. It is built either from a
 * game-services Participant or from a name and an image URI. The image loads on the UI thread
 * through a lazily created ImageManager, and RemoteParticipantImageChanged is posted once a bitmap
 * has been turned into a texture.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;

public class RemoteParticipant extends com.welronix.pbachallenge.gameservices.RemoteParticipant {
    private static final String TAG = "RemoteParticipant";
    private String displayName;
    private Image playerImage;
    private Player player;
    private boolean automatched;
    private boolean invited;
    private String participantID;
    private ImageManager imageManager;
    private ImageManager.OnImageLoadedListener imageLoadListener;

    /**
     * With the cheat flag set, the real identity is hidden: the name becomes "Player " plus a
     * number from nextInt(100000, 1000000), and player stays null. As a result, the icon comes
     * from the participant's URI and getPlayerID returns null.
     */
    public RemoteParticipant(Participant participant, boolean invitedByUs) {
        if (CheatCodes.treatInvitedPlayersAsAutomatched) {
            displayName = "Player " + Random.sharedRandom.nextInt(100000, 1000000);
            invited = false;
            automatched = true;

        } else {
            this.player = participant.getPlayer();

            if (player == null) {
                displayName = participant.getDisplayName();
            } else {
                displayName = player.getDisplayName();
            }
            invited = invitedByUs;
            // Auto-matched means neither invited nor backed by a Player object. Example: not
            // invited and no player gives true; not invited but with a player gives false.
            automatched = !invited && player == null;
        }
        loadImage(player == null ? participant.getIconImageUri() : player.getIconImageUri());
        participantID = participant.getParticipantId();
        // The random fallback keeps getParticipantID from returning null. The value is not any
        // room participant's ID.
        if (participantID==null) {
            participantID = String.valueOf(Random.sharedRandom.nextLong());
        }
    }

    /**
     * Used without a Participant: invited and automatched stay false and player stays null, so
     * getPlayerID returns null.
     */
    public RemoteParticipant(String displayName, Uri url) {
        this.displayName = displayName;
        loadImage(url);
        participantID = String.valueOf(Random.sharedRandom.nextLong());
    }


    @Override
    public boolean getInvited() {
        return invited;
    }

    @Override
    public boolean getAutomatched() {
        return automatched;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * A null URI leaves playerImage null, so getImage keeps returning null. The listener and
     * ImageManager are created on the UI thread the first time they are needed.
     */
    private void loadImage(Uri imageURL) {
        if (imageURL == null) {
            Log.tagD(TAG, "No image URI specified for remote player %s", displayName);
            return;
        }

        Log.tagD(TAG, "Loading Image URI for player: %s", imageURL);
        Director.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (imageLoadListener == null) {
                    imageLoadListener = new ImageManager.OnImageLoadedListener() {
                        @Override
                        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedUri) {
                            // Only a BitmapDrawable becomes an opaque texture. Any other result
                            // leaves playerImage null and takes the failure log branch below.
                            if (drawable instanceof BitmapDrawable) {
                                playerImage = new Image(Texture2D.createThrowawayTextureWithProvider(BitmapTextureDataProvider.createWithBitmap(((BitmapDrawable) drawable).getBitmap(), BitmapTextureDataProvider.Format.OPAQUE)));
                            }

                            if (playerImage != null) {
                                Log.tagD(TAG, "Remote player icon loaded. Size is %dx%d", playerImage.getWidth(), playerImage.getHeight());
                                // Lets observers redraw once the icon arrives, since getImage
                                // returns null until then.
                                NotificationCenter.getDefaultCenter().postNotificationOnMainThread("RemoteParticipantImageChanged", RemoteParticipant.this);
                            } else {
                                Log.tagD(TAG, "Failed to load image for player from: %s", drawable);
                            }
                        }
                    };
                }

                if (imageManager == null) {
                    imageManager = ImageManager.create(ConcreteApplication.getConcreteApplication());
                }
                imageManager.loadImage(imageLoadListener, imageURL);
            }
        }, false);
    }

    @Override
    public Image getImage() {
        return playerImage;
    }

    @Override
    public String getPlayerID() {
        if (player != null) {
            return player.getPlayerId();
        }
        return null;
    }

    @Override
    public String getParticipantID() {
        return participantID;
    }
}

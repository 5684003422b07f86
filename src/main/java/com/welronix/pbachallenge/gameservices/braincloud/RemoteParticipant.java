package com.welronix.pbachallenge.gameservices.braincloud;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.common.images.ImageManager;

/**
 * The opponent in a brainCloud lobby. The player ID is the brainCloud profile ID, which invites and
 * declines are addressed to; the rival ID is the opponent's Google Play player ID, which the
 * rivalry stats are kept under. The icon comes from Google Play and loads asynchronously.
 */
public class RemoteParticipant extends com.welronix.pbachallenge.gameservices.multiplayer.RemoteParticipant {
	private static final String TAG = "PBA-brainCloud";

	private final String brainCloudID;
	private final String googlePlayID;
	private final String displayName;
	private final boolean invited;
	private Image image;

	/**
	 * @param brainCloudID the opponent's brainCloud profile ID
	 * @param googlePlayID the opponent's Google Play player ID, or null if unknown
	 * @param displayName the name shown for the opponent
	 * @param invited whether the game came from an invitation rather than automatch
	 * @param iconUri the Google Play icon, or null for none
	 */
	public RemoteParticipant(String brainCloudID, String googlePlayID, String displayName, boolean invited, Uri iconUri) {
		this.brainCloudID = brainCloudID;
		this.googlePlayID = googlePlayID;
		this.displayName = displayName;
		this.invited = invited;
		loadImage(iconUri);
	}

	/**
	 * A participant known only by name and icon, such as a leaderboard entry. It has no IDs.
	 */
	public RemoteParticipant(String displayName, Uri iconUri) {
		this(null, null, displayName, false, iconUri);
	}

	/**
	 * A null URI leaves the image null. Otherwise the image is set once the download finishes on the
	 * UI thread, and RemoteParticipantImageChanged is posted from this participant.
	 */
	private void loadImage(final Uri iconUri) {
		if (iconUri == null) {
			return;
		}
		Director.runOnUiThread(() -> ImageManager.create(ConcreteApplication.getConcreteApplication()).loadImage((uri, drawable, isRequestedDrawable) -> {
			if (drawable instanceof BitmapDrawable) {
				image = new Image(Texture2D.createThrowawayTextureWithProvider(BitmapTextureDataProvider.createWithBitmap(((BitmapDrawable) drawable).getBitmap(), BitmapTextureDataProvider.Format.OPAQUE)));
				NotificationCenter.getDefaultCenter().postNotificationOnMainThread(PARTICIPANT_IMAGE_CHANGED_NOTIFICATION, this);
			} else {
				Log.tagD(TAG, "No image loaded for %s from %s", displayName, uri);
			}
		}, iconUri), false);
	}

	@Override
	public String getRivalID() {
		return googlePlayID;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String getPlayerID() {
		return brainCloudID;
	}

	@Override
	public Image getImage() {
		return image;
	}

	/**
	 * A lobby opponent who was not invited was found by matchmaking.
	 */
	@Override
	public boolean getAutomatched() {
		return !invited;
	}

	@Override
	public boolean getInvited() {
		return invited;
	}
}

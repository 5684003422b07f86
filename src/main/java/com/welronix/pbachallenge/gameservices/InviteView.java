/*
 * Banner for one multiplayer invitation, driven by the "multiplayerInvite.animation" file. The
 * "in" sequence plays on construction with the inviter's name filled in, and the inner delegate
 * supplies a player picture view for the picture slot. displayBelow positions the banner under
 * another one, or under the top bar, and attaches it to the key window only while a GameScene is
 * current, rechecking whenever a scene appears. moveToBelow animates it to a new slot; dismiss
 * plays "out", and the delegate detaches the view once that sequence finishes.
 */
package com.welronix.pbachallenge.gameservices;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.gameservices.InviteManager.InvitationInfo;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PlayerImageView;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;

public class InviteView extends View {
	private SaveGame saveGame;
	private InvitationInfo invite;
	private float targetY;
	private Animation animation;
	private AnimationView animationView;
	private InviteViewAnimationDelegate delegate;
	private RemotePlayer player;
	
	public InviteView(SaveGame saveGame, InvitationInfo invite) {
		this.saveGame = saveGame;
		this.invite = invite;
		animation = Animation.load("multiplayerInvite.animation", true);
		animationView = new AnimationView();
		delegate = new InviteViewAnimationDelegate();
		animationView.setDelegate(delegate);
		// Created before configureSequence, which reads the player's name, and before the delegate
		// can request the picture view that uses it.
		player = new RemotePlayer(saveGame, this.invite.participant);
		configureSequence();
		animationView.setSequence(animation.getSequence("in"));
		addSubview(animationView);
		sizeToFit();
	}

	private void configureSequence() {
		AnimationUtils.setProperty(animation, "multiplayerInvite", "multiplayerInviteName", AnimationSequence.Property.TEXT, player.getName());
	}
	
	/**
	 * The y coordinate just under this banner, where the next banner in the stack is placed.
	 */
	private float getNextY() {
		return targetY + getHeight();
	}
	
	public void displayBelow(InviteView other) {
		updateTarget(other);
		setPosition(0, targetY);
		// Visibility is rechecked every time a scene appears, and once immediately for the scene
		// already showing.
		NotificationCenter.getDefaultCenter().addObserver(this, "updateVisible", "CSSceneDidAppear", null);
		updateVisible(null);
	}
	
	void updateVisible(Notification note) {
		if (Director.getCurrentScene() instanceof GameScene) {
			Director.getKeyWindow().addSubview(this);
		} else {
			removeFromParent();
		}
	}
	
	private void updateTarget(InviteView other) {
		if (other != null) {
			targetY = other.getNextY();
		} else {
			// The first banner in the stack starts below the top bar's touch area.
			targetY = TopBar.getSharedTopBar().getTouchAreaHeight();
		}
	}
	
	public void moveToBelow(InviteView other) {
		// Pending moves are cancelled so only the newest target applies. The move lasts as long as
		// the "out" sequence, so the shift runs alongside a neighbour's dismissal.
		removeAllActions();
		updateTarget(other);
		addAction(new MoveAction(this, animation.getSequence("out").getDuration(), new Point(0, targetY)));
	}
	
	public void dismiss() {
		// Unsubscribing first stops a later scene change from re-adding a dismissed banner. Input
		// is disabled while the "out" animation plays.
		NotificationCenter.getDefaultCenter().removeObserver(this);
		setInteractionEnabled(false);
		animationView.setSequence(animation.getSequence("out"));
	}

	private class InviteViewAnimationDelegate extends AnimationDelegate {
		private PlayerImageView playerImageView;
		@Override
		public View willLoadView(AnimationView animationView, AnimatedViewInfo info) {
			if (info.getIdentifier().equals("multiplayerInvitePicture")) {
				// Built once and reused if the animation asks for this slot again.
				if (playerImageView == null) {
					playerImageView = new PlayerImageView();
					playerImageView.setPlayer(player);
				}
				return playerImageView;
			} 
			return super.willLoadView(animationView, info);
		}

		private void declineInvite() {
			MultiplayerManager.getMultiplayerManager().declineInvitation(invite.inviteID);
		}

		private void acceptInvite() {
			MainApplication.getMainApplication().acceptMultiplayerGameInvite(saveGame, invite.inviteID, true, false);
		}

		@Override
		public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
			// Only the end of "out" detaches the view; finishing "in" leaves it on screen.
			if (sequence.getName().equals("out")) {
				InviteView.this.removeFromParent();
			}
		}
	}

	public InvitationInfo getInvitationInfo() {
		return this.invite;
	}
}

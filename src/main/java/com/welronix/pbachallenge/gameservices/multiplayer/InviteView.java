/*
 * Shows one invitation as an animated banner: it loads the invite animation, writes the inviting
 * player's name into it, supplies the player picture through its delegate and plays the "in"
 * sequence. displayBelow places it, and from then on it is attached to the key window only while
 * the current scene is a GameScene, checked again whenever a scene appears. dismiss plays the
 * "out" sequence, and the delegate detaches the view when that sequence ends.
 */
package com.welronix.pbachallenge.gameservices.multiplayer;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.gameservices.multiplayer.InviteManager.InvitationInfo;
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
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;

public class InviteView extends View {
	private SaveGame saveGame;
	private InvitationInfo invite;
	
	private Animation animation;
	private AnimationView animationView;
	private InviteViewAnimationDelegate delegate;
	private RemotePlayer player;
	
	/**
	 * Destination y, not the current position; views below chain from it, so a stack lines up even
	 * while a move is still running.
	 */
	private float targetY;
	
	public InviteView(SaveGame _saveGame, InvitationInfo _invite) {
		saveGame = _saveGame;
		invite = _invite;
		
		animation = Animation.load("multiplayerInvite.animation", true);
		
		animationView = new AnimationView();
		delegate = new InviteViewAnimationDelegate();
		animationView.setDelegate(delegate);
		
		player = new RemotePlayer(saveGame, invite.participant);
		
		configureSequence();

		animationView.setSequence(animation.getSequence("in"));
		addSubview(animationView);
		
		sizeToFit();
	}
	
	private void configureSequence() {
		AnimationUtils.setProperty(animation, "multiplayerInvite", "multiplayerInviteName", Property.TEXT, player.getName());
	}
	
	/**
	 * Example: with targetY 40 and height 60, the next view goes at 100.
	 */
	private float getNextY() {
		return targetY + getHeight();
	}
	
	/**
	 * Placed at once with no animation; the observer added here is removed again in dismiss.
	 */
	public void displayBelow(InviteView above) {
		updateTarget(above);
		setPosition(0, targetY);
		NotificationCenter.getDefaultCenter().addObserver(this, "updateVisible", "CSSceneDidAppear", null);
		updateVisible(null);
	}
	
	@SuppressWarnings("unused")
	private void updateVisible(Notification notification) {
		if (Director.getCurrentScene() instanceof GameScene) {
			Director.getKeyWindow().addSubview(this);
		} else {
			removeFromParent();
		}
	}
	
	private void updateTarget(InviteView above) {
		if (above != null) {
			targetY = above.getNextY();
		} else {
			// With no view above, the stack starts just under the top bar's touch area.
			targetY = TopBar.getSharedTopBar().getTouchAreaHeight();
		}
	}
	
	/**
	 * Cancels any move still running and slides to the new target over the duration of the "out"
	 * sequence, so the shift takes as long as a dismissal.
	 */
	public void moveToBelow(InviteView above) {
		removeAllActions();
		updateTarget(above);
		addAction(new MoveAction(this, animation.getSequence("out").getDuration(), new Point(0, targetY)));
	}
	
	/**
	 * Interaction stops at once, but the view stays on screen until the "out" sequence finishes.
	 */
	public void dismiss() {
	    NotificationCenter.getDefaultCenter().removeObserver(this);
		setInteractionEnabled(false);
		animationView.setSequence(animation.getSequence("out"));
	}
	
	public InvitationInfo getInvitationInfo() {
		return invite;
	}
	
	private class InviteViewAnimationDelegate extends AnimationDelegate {
		/**
		 * Created once and reused whenever the picture view is loaded again.
		 */
		private PlayerImageView playerImageView;
		@Override
		public View willLoadView(AnimationView animationView, AnimatedViewInfo info) {
			if (info.getIdentifier().equals("multiplayerInvitePicture")) {
				if (playerImageView == null) {
					playerImageView = new PlayerImageView();
					playerImageView.setPlayer(player);
				}
				return playerImageView;
			} else {
				return super.willLoadView(animationView, info);
			}
		}
		
		@SuppressWarnings("unused")
		private void declineInvite() {
			MultiplayerManager.getMultiplayerManager().declineInvitation(invite.inviteID);
		}
		
		@SuppressWarnings("unused")
		private void acceptInvite() {
			MainApplication.getMainApplication().acceptMultiplayerGameInvite(saveGame, invite.inviteID, true, false);
		}
		
		@Override
		public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
			if (sequence.getName().equals("out")) {
				InviteView.this.removeFromParent();
			}
		}
	}
}

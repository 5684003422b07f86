/*
 * Shows turn banners over the game scene from one animation: a centered "your turn" banner, an
 * opponent banner anchored to the lower right and a two-player local multiplayer panel. The view
 * adds itself to the game scene when a banner starts and removes itself once its last child is
 * gone, which the delegate checks when the closing sequences finish. The your-turn and opponent
 * banners share animationView, so starting one replaces the other; the multiplayer panel has its
 * own view with the same delegate. Player portraits are created on demand when the animation loads
 * views whose identifiers start with opponentImage.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.LocalPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Size;

public class TurnIndicatorsView extends View implements GameScene.GameSceneView {
	private final SaveGame saveGame;
	private Animation animation;
	private TurnIndicatorsAnimationDelegate delegate;
	private AnimationView animationView;
	private Player opponent;
	private PlayerImageView opponentImage;
	private PlayerImageView[] localMultiplayerImages;
	private AnimationView localMultiplayerView;
	
	public TurnIndicatorsView(SaveGame saveGame) {
		this.saveGame = saveGame;
		
		animation = Animation.load("turnIndicators.animation", true);
		// Stretches the animation by the gap between the screen and the localMultiplayer
		// sequence's size so its layout spans the screen.
		Size size = animation.getSequence("localMultiplayer").getSize(null);
		animation.stretchAnimation(Director.screenSize.width - size.width, Director.screenSize.height - size.height);
		
		animationView = new AnimationView();
		delegate = new TurnIndicatorsAnimationDelegate();
		animationView.setDelegate(delegate);
		
		addSubview(animationView);
		setSize(Director.screenSize);
		
		// Turned off so the banners never take touches meant for the game.
		setInteractionEnabled(false);
	}
	
	/**
	 * The name fills both the text and glow layers, and the time reset makes repeated calls replay
	 * the banner from the start.
	 */
	public void displayTurn(String name) {
		saveGame.gameScene.addSubview(this);
		
		AnimationSequence yourTurn = animation.getSequence("yourTurn");
		AnimationUtils.setProperty(animation, yourTurn, "yourTurnText", AnimationSequence.Property.TEXT, name);
		AnimationUtils.setProperty(animation, yourTurn, "yourTurnTextGlow", AnimationSequence.Property.TEXT, name);
		animationView.setSequence(yourTurn);
		animationView.setCurrentTime(0);
		centerAnimationView();
	}
	
	/**
	 * Removes the banner at once instead of waiting for its sequence to end.
	 */
	public void clearYourTurn() {
		animationView.removeFromParent();
		removeFromParentIfEmpty();
	}
	
	@Override
	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.TURN_INDICATOR;
	}
	
	/**
	 * Re-adds the view because clearYourTurn or the delegate may have removed it; a 1280-wide
	 * screen and 400-wide banner give x = 440.
	 */
	private void centerAnimationView() {
		addSubview(animationView);
		float width = animationView.getWidth();
		float height = animationView.getHeight();
		int x = (int)((Director.screenSize.width - width) * 0.5f);
		int y = (int)((Director.screenSize.height - height) * 0.5f);
		animationView.setPosition(x, y);
	}
	
	public void displayOpponentTurn(Player opponent) {
		this.opponent = opponent;
		
		// An existing portrait is updated here; otherwise the delegate creates one with this
		// opponent when the sequence loads it.
		if (opponentImage != null) {
			opponentImage.setPlayer(opponent);
		}
		AnimationUtils.setPropertyInAllSequences(animation, "opponentName", AnimationSequence.Property.TEXT, this.opponent.getName());
		
		saveGame.gameScene.addSubview(this);
		
		animationView.setSequence(animation.getSequence("opponentTurnIn"));
		anchorAnimationViewToLowerRight();
	}
	
	private void anchorAnimationViewToLowerRight() {
		addSubview(animationView);
		float width = animationView.getWidth();
		float height = animationView.getHeight();
		int x = (int)(Director.screenSize.width - width);
		int y = (int)(Director.screenSize.height - height);
		animationView.setPosition(x, y);
	}
	
	public void finishOpponentTurn() {
		// The delegate removes the view once this sequence finishes.
		animationView.setSequence(animation.getSequence("opponentTurnOut"));
	}
	
	public void hideLocalMultiplayerTurn() {
		if (localMultiplayerView != null) {
			localMultiplayerView.setSequence(animation.getSequence("localMultiplayerOut"));
		}
	}

	/**
	 * Creates the panel view and its two portrait slots only once, but refreshes both names on
	 * every call.
	 */
	public void configureLocalMultiplayer() {
		if (localMultiplayerView == null) {
			localMultiplayerView = new AnimationView();
			localMultiplayerView.setDelegate(delegate);
			
			localMultiplayerImages = new PlayerImageView[2];
		}
		
		AnimationUtils.setPropertyInAllSequences(animation, "opponentName1", AnimationSequence.Property.TEXT, HumanPlayer.getSharedHumanPlayer().getName());
		AnimationUtils.setPropertyInAllSequences(animation, "opponentName2", AnimationSequence.Property.TEXT, LocalPlayer.getSharedLocalPlayer().getName());
	}
	
	public void showLocalMultiplayer(boolean player1Turn) {
		saveGame.gameScene.addSubview(this);
		
		if (localMultiplayerView == null) {
			configureLocalMultiplayer();
		}
		
		// When player1Turn is true player 1 shows the turn sequence and player 2 the not-turn
		// sequence, and the reverse when false.
		AnimationUtils.setPropertyInAllSequences(animation, "player1name", AnimationSequence.Property.SEQUENCE_NAME, player1Turn ? "player1turn" : "player1notTurn");
		AnimationUtils.setPropertyInAllSequences(animation, "player2name", AnimationSequence.Property.SEQUENCE_NAME, player1Turn ? "player2notTurn" : "player2turn");
		
		localMultiplayerView.setSequence(animation.getSequence("localMultiplayer"));
		
		addSubview(localMultiplayerView);
	}

	
	private class TurnIndicatorsAnimationDelegate extends AnimationDelegate {
		@Override
		public View willLoadView(AnimationView view, AnimatedViewInfo info) {
			String id = info.getIdentifier();
			if (id.equals("opponentImage")) {
				if (opponentImage == null) {
					opponentImage = new PlayerImageView();
					opponentImage.setPlayer(opponent);
				}
				return opponentImage;
			} else if (id.startsWith("opponentImage")) {
				// The last character picks the slot: "opponentImage1" gives index 0 for the human
				// player and "opponentImage2" gives index 1 for the local player; the array comes
				// from configureLocalMultiplayer.
				char lastChar = id.charAt(id.length() - 1);
				int index = lastChar - '1';
				if (localMultiplayerImages[index] == null) {
					localMultiplayerImages[index] = new PlayerImageView();
					localMultiplayerImages[index].setPlayer(index == 0 ? HumanPlayer.getSharedHumanPlayer() : LocalPlayer.getSharedLocalPlayer());
				}
				return localMultiplayerImages[index];
			}
			return super.willLoadView(view, info);
		}
		
		@Override
		public void didFinishSequence(AnimationView view, AnimationSequence sequence) {
			String name = sequence.getName();
			// opponentTurnIn does not remove the view; only the turn-out sequence or the finished
			// your-turn banner does.
			if (name.equals("yourTurn") || name.equals("opponentTurnOut")) {
				view.removeFromParent();
				removeFromParentIfEmpty();
			} else if (name.equals("localMultiplayerOut")) {
				localMultiplayerView.removeFromParent();
				removeFromParentIfEmpty();
			}
		}
	}
	
	/**
	 * Detaches this view from the scene only after every child banner has been removed.
	 */
	private void removeFromParentIfEmpty() {
		if (getChildren().size() == 0) {
			removeFromParent();
		}
	}
}

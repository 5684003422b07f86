/*
 * Shows a bowling score card for one or two players along the bottom of the screen, built from a
 * shared cached animation whose named elements receive player names, the tournament name, a star
 * image and per-frame roll marks. setGameContext picks the players and their Scores objects,
 * subscribes to their change notifications and chooses the one- or two-player sequence. As that
 * sequence loads views, the inner delegate creates each player's frame views on demand and fills
 * them at once, and later notifications refresh roll marks and running totals in whichever frame
 * views exist. A rankings button beside the card widens the view and joins the focus layer only
 * while a tournament is present.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Displays the summary of scores.  In two-player games, will display both players' scores.
 */
public class ScoreCard extends View implements GameScene.GameSceneView {
	
	/**
	 * Image name as it appears in the cached animation; updateStarImage registers the tournament's
	 * current star image as its substitute.
	 */
	private static final String PLACEHOLDER_STAR_IMAGE="star_gold_large.ctx";

	private ScoreCardAnimationDelegate animationDelegate;
	
	private Animation animation;
	
	private Player playerOne;
	private Player playerTwo;
	private Scores[] scores;
	private GameContext gameContext;

	private PlayerImageView playerImageOne;
	private PlayerImageView playerImageTwo;
	private AnimationButton rankingsButton;
	private ButtonFocusLeaf rankingsButtonFocus;
	
	/**
	 * Player and frame index whose frame view plays the pulsing sequence; -1 in either means no
	 * frame is pulsing.
	 */
	private int flashyPlayer;
	private int flashyFrame;
	
	// First index is player index, second is frame index.  Frames are created lazily.
	private AnimationView[][] frameViews;
	
	private AnimationView scorecardView;
	
	public ScoreCard() {
		// Two players by ten frames; a slot stays null until the delegate builds that frame's
		// view.
		frameViews=new AnimationView[][]{new AnimationView[10],new AnimationView[10]};
		scorecardView=new AnimationView();
		flashyPlayer=-1;
		flashyFrame=-1;
		scores=new Scores[2];
		// Instances created while the cache holds the same Animation share it, so the property
		// changes made below are seen by all of them.
		animation=loadAnimation();
		animationDelegate=new ScoreCardAnimationDelegate();
		scorecardView.setDelegate(animationDelegate);
		scorecardView.setSequence(animation.getSequence("scoreDisplay1p"));
		addSubview(scorecardView);
		sizeToFit();
		// Interaction stays off until setTournamentStandingsButtonVisible shows the rankings
		// button.
		setInteractionEnabled(false);
	}

	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.SCORE_CARD;
	}

	/**
	 * Needs a game with at least one player; the tournament may be null. The scores are set before
	 * names are written so the right sequence is already chosen.
	 */
	public void setGameContext(GameContext context) {
		gameContext = context;
		Tournament tournament = gameContext.tournament();

		Game game=gameContext.game();
		int playerCount = game.getPlayerCount();
		playerOne=game.getPlayer(0);
		playerTwo=null;
		if (playerCount>1) {
			playerTwo=game.getPlayer(1);
		}
		// A null second Scores makes setScores choose the one-player sequence and skip observers
		// for a second row.
		setScores(game.getScoresForPlayer(playerOne),playerTwo!=null ? game.getScoresForPlayer(playerTwo) : null);
		AnimationUtils.setPropertyInAllSequences(animation,"p1Name",AnimationSequence.Property.TEXT,playerOne.getName());
		if (playerTwo!=null) {
			AnimationUtils.setPropertyInAllSequences(animation,"p2Name",AnimationSequence.Property.TEXT,playerTwo.getName());
		}
		setYouWinVisible(false);
		// The image views exist only after the delegate has loaded them; if they are still null,
		// the delegate assigns the players when it creates them.
		if (playerImageOne!=null) {
			playerImageOne.setPlayer(playerOne);
		}
		if (playerImageTwo!=null) {
			playerImageTwo.setPlayer(playerTwo);
		}
		// Without a tournament the star is hidden with alpha 0 and the tournament name is blank.
		if (tournament == null) {
			AnimationUtils.setPropertyInAllSequences(animation,"starImage",AnimationSequence.Property.COLOR_ALPHA,0f);
			AnimationUtils.setPropertyInAllSequences(animation,"tourneyName",AnimationSequence.Property.TEXT,"");
		} else {
			AnimationUtils.setPropertyInAllSequences(animation,"starImage",AnimationSequence.Property.COLOR_ALPHA,1f);
			AnimationUtils.setPropertyInAllSequences(animation,"tourneyName",AnimationSequence.Property.TEXT,tournament.getName());
			updateStarImage(tournament);
		}
		// Every new context starts with the button hidden, which also resets the width and the
		// position.
		setTournamentStandingsButtonVisible(false);
	}
	
	/**
	 * Requires a game context. Visibility is forced off without a tournament, and the button and
	 * its focus leaf are built once on the first request to show them, then reused.
	 */
	public void setTournamentStandingsButtonVisible(boolean visible) {
		if(gameContext.tournament() == null) {
			visible = false;
		}
		if(visible && rankingsButton == null) {
			rankingsButton = new PBAAnimationButton("button_rankings.animation");
			addSubview(rankingsButton);
			rankingsButtonFocus = new ButtonFocusLeaf("button_rankings");
			rankingsButtonFocus.setButton(rankingsButton);
			rankingsButtonFocus.setNextFocus(FocusDisplayer.NavigationType.UP, "pauseMenuGroup");
			rankingsButton.setVisible(false);
			rankingsButton.addListener(new AnimationButton.Listener() {
				@Override
				public void buttonClicked(AnimationButton button) {
					// A click opens the overview only once a tournament result exists.
					if (gameContext.tournament() != null && gameContext.tournamentResult() != null) {
						TournamentOverviewScreen overviewScreen = new TournamentOverviewScreen(gameContext.state(), true);
						getScene().addSubview(overviewScreen);
					}
				}
			});
		}
		if(visible) {
			// The button sits at the card's right edge, vertically centred: a card at y 0 with
			// height 100 and a button of height 60 puts the button at y 20.
			rankingsButton.setPosition(scorecardView.getWidth(), (scorecardView.getY()+(scorecardView.getHeight()-rankingsButton.getHeight())/2.0f));
			setWidth(scorecardView.getWidth()+rankingsButton.getWidth());
			// The focus leaf is added only on the change from hidden to shown, so repeated calls
			// never add it twice.
			if(!rankingsButton.isVisible()) {
				FocusManager.getSharedManager().getCurrentLayer().addFocusItem(rankingsButtonFocus);
				rankingsButton.setVisible(true);
			}
		} else {
			setWidth(scorecardView.getWidth());
			if(rankingsButton != null) {
				rankingsButton.setVisible(false);
				// Hiding can happen before the leaf was ever added to a layer, hence the check.
				if(rankingsButtonFocus.getFocusLayer() != null) {
					rankingsButtonFocus.getFocusLayer().removeFocusItem(rankingsButtonFocus);
				}
			}
		}
		setInteractionEnabled(visible);
		// Position is recomputed after the width changes so the horizontal centring uses the new
		// width.
		updatePosition();
	}
	
	public void updateStarImage(Tournament tournament) {
		if(tournament != null) {
			// The star state is looked up for the current save game.
			String newStarImage = tournament.getStarState(gameContext.state().saveGame).getImageName();
			AnimationUtils.addSubstituteImage(animation, PLACEHOLDER_STAR_IMAGE, newStarImage);
			AnimationUtils.setPropertyInAllSequences(animation,"starImage",AnimationSequence.Property.IMAGE_NAME, newStarImage);
		}
	}
	
	private static Animation cachedAnimation;
	/**
	 * Can be called early to preload; replacing the cache affects only instances created
	 * afterwards.
	 */
	public static void loadAndCacheAnimation() {
		cachedAnimation=Animation.load("scoreDisplay.animation",true);
	}
	/**
	 * Loads the animation on first use, otherwise returns the cached one.
	 */
	private synchronized Animation loadAnimation() {
		if (cachedAnimation==null)
			loadAndCacheAnimation();
		return cachedAnimation;
	}
	
	private void setScores(Scores p1Scores, Scores p2Scores) {
		// Removes every earlier subscription so a previous game's Scores no longer update this
		// card, then subscribes to each non-null Scores.
		NotificationCenter.getDefaultCenter().removeObserver(this);
		scores[0]=p1Scores;
		scores[1]=p2Scores;
		
		for (int i=0;i<2;i++) {
			if (scores[i]!=null) {
				NotificationCenter.getDefaultCenter().addObserver(this,"scoreChangedNote","PBAScoresChanged",scores[i]);
				NotificationCenter.getDefaultCenter().addObserver(this,"progressChangedNote","PBAScoresProgressChanged",scores[i]);
			}
		}
		// Existing frame views are refreshed for the new scores; frame views not yet built are
		// filled when the delegate creates them.
		updateAllDisplays();
		AnimationSequence sequence=animation.getSequence(p2Scores==null ? "scoreDisplay1p" : "scoreDisplay2p");
		scorecardView.setSequence(sequence);
		sizeToFit();
	}
	
	private void updateAllDisplays() {
		for (int p=0;p<2;p++) {
			if (scores[p]!=null) {
				for (int f=0;f<10;f++) {
					AnimationView frameView=frameViews[p][f];
					if (frameView!=null) {
						updateFrameAnimation(p,f,frameView.getSequence().getAnimation());
					}
				}
			}
		}
	}
	
	/**
	 * Any Scores other than player one's is taken as player two. The frame comes from the
	 * notification's "frame" entry, defaulting to 0, and totals are refreshed for every frame
	 * before the player's current frame count.
	 */
	void progressChangedNote(Notification note) {
		Director.assertMainThread();
		Scores s=(Scores)note.getObject();
		int playerIndex= s==scores[0] ? 0 : 1;
		int frame=PropertyListFetcher.convertToInt(note.getUserInfo().get("frame"),0);
		int frameCount=scores[playerIndex].getFrame();
		updateFrameAnimation(playerIndex,frame,null);
		for (int i = 0; i < frameCount; i++) {
			updateTotalAnimation(playerIndex, i, null);
		}
	}
	
	void scoreChangedNote(Notification note) {
		Director.assertMainThread();
		Scores s=(Scores)note.getObject();
		int playerIndex= s==scores[0] ? 0 : 1;
		int frame=PropertyListFetcher.convertToInt(note.getUserInfo().get("frame"),0);
		updateScores(playerIndex,frame);
	}
	
	/**
	 * Frame 3, for example, refreshes the totals of frames 0, 1 and 2, then frame 3's marks, which
	 * also refresh its own total.
	 */
	private void updateScores(int playerIndex, int frameIndex) {
		// Some scores require the score totals in previous frames.
		for (int i = 0; i < frameIndex; i++) {
			updateTotalAnimation(playerIndex, i, null);
		}
		updateFrameAnimation(playerIndex,frameIndex,null);
	}
	
	public void setYouWinVisible(boolean show) {
		// The you-win element exists only in the two-player sequence; a null sequence name hides
		// it.
		AnimationUtils.setProperty(animation, "scoreDisplay2p", "youWin", AnimationSequence.Property.SEQUENCE_NAME, show ? "youWin" : null);
	}
	
	public void displayAtBottom(View parent) {
		FirebaseCrashlytics.getInstance().setCustomKey("last_dialog","score_card");
		// Restarts the card's animation from its beginning each time it is shown.
		scorecardView.setCurrentTime(0);
		updatePosition();
		parent.addSubview(this);
	}
	
	private void updatePosition() {
		// Centred horizontally and flush with the screen bottom: a 1280-wide screen and an
		// 800-wide card give x 240.
		setPosition((int)((Director.screenSize.width-getWidth())*0.5f), Director.screenSize.height-getHeight());			
	}
	
	/**
	 * The delegate passes the new Animation because the frame view's sequence is not set yet; with
	 * null, the stored view's animation is used, and an unbuilt view means there is nothing to
	 * update.
	 */
	private void updateFrameAnimation(int player, int frameIndex, Animation a) {
		Scores scores=this.scores[player];
		if (scores!=null) {
			if (a==null) {
				AnimationView frameView=frameViews[player][frameIndex];
				if (frameView==null) {
					return;
				} else {
					a=frameView.getSequence().getAnimation();
				}
			}
			// Frames 0 to 8 show two rolls; frame 9 shows three.
			int scoresInFrame = 2;
			if(frameIndex == 9) {
				scoresInFrame = 3;	// Last frame has an extra roll
			}
			for (int i = 0; i < scoresInFrame; i++) {
				String displayedScore;
				int subscore = scores.getSubscore(frameIndex, i);
				// A zero shows "-" when the scores call it meaningful and is otherwise left blank;
				// strike is checked before spare, and both before the plain number.
				if(subscore == 0) {
					if (scores.isZeroMeaningful(frameIndex,i)) {
						displayedScore = "-";
					} else {
						displayedScore = "";
					}
				} else if(scores.isStrike(frameIndex, i)) {
					displayedScore = "X";
				} else if(scores.isSpare(frameIndex, i)) {
					displayedScore = "/";
				} else {
					displayedScore = String.valueOf(subscore);
				}
				// Labels are named scoreTurn1 to scoreTurn3.
				AnimationUtils.setPropertyInAllSequences(a, "scoreTurn" + (i + 1), AnimationSequence.Property.TEXT, displayedScore);
				// Only the first roll has a split ring, plus the second roll in the tenth frame;
				// the tenth frame's third roll has none.
				String splitName = null;
				if(i == 0) {
					splitName = "splitRing";
				} else if (frameIndex==9 && i==1) {
					splitName = "splitRing1";
				}
				if (splitName!=null) {
					float alpha=0;
					if (scores.isSplit(frameIndex, i))
						alpha=1;
					AnimationUtils.setProperty(a,"frameScore",splitName,AnimationSequence.Property.COLOR_ALPHA,alpha);
				}
			}
			updateTotalAnimation(player, frameIndex, a);
		}
	}
	
	private void updateTotalAnimation(int player, int frame, Animation a) {
		Scores scores=this.scores[player];
		if (scores!=null) {
			if (a==null) {
				AnimationView frameView=frameViews[player][frame];
				if (frameView==null) {
					return;
				} else {
					a=frameView.getSequence().getAnimation();
				}
			}
			String scoreText = "";
			// The running total stays blank until the score through this frame can be fully
			// determined.
			if(scores.canCompletelyDetermineScore(frame)) {
				scoreText = String.valueOf(scores.getScoreThroughFrame(frame));
			}
			AnimationUtils.setPropertyInAllSequences(a,"scoreFrame",AnimationSequence.Property.TEXT,scoreText);
		}
	}
		
	/**
	 * Asking for the pair already pulsing does nothing. Otherwise the old frame goes back to the
	 * plain sequence and the new one pulses; a negative index only clears. A frame whose view is
	 * not yet built is skipped now and not revisited when the view is created.
	 */
	public void setFlashyScore(int player, int frame) {
		if (player!=flashyPlayer || frame!=flashyFrame) {
			if (flashyPlayer>=0 && flashyFrame>=0) {
				AnimationView frameView=frameViews[flashyPlayer][flashyFrame];
				if (frameView!=null) {
					AnimationUtils.setProperty(frameView.getSequence().getAnimation(),"frame","frameScore",AnimationSequence.Property.SEQUENCE_NAME,"frameScore");
				}
			}
			flashyPlayer=player;
			flashyFrame=frame;
			if (flashyPlayer>=0 && flashyFrame>=0) {
				AnimationView frameView=frameViews[flashyPlayer][flashyFrame];
				if (frameView!=null) {
					AnimationUtils.setProperty(frameView.getSequence().getAnimation(),"frame","frameScore",AnimationSequence.Property.SEQUENCE_NAME,"frameScorePulse");
				}
			}
		}
	}
	
	/**
	 * Relies on load order: the p1Score or p2Score container is seen before its frame views, so
	 * indexOfPlayerBeingCreated tells which row the next frames belong to.
	 */
	private class ScoreCardAnimationDelegate extends AnimationDelegate {
		private static final String FRAME_IDENTIFIER_PREFIX="frame";
		private int indexOfPlayerBeingCreated;
		@Override
		public View willLoadView(AnimationView owner, AnimatedViewInfo view) {
			AnimatedViewInfo.Type type=view.getType();
			String id=view.getIdentifier();
			if (id.equals("p1Score")) {
				indexOfPlayerBeingCreated=0;
			} else if (id.equals("p2Score")) {
				indexOfPlayerBeingCreated=1;
			} else if (id.equals("profileImage")) {
				if (playerImageOne==null)
					playerImageOne=new PlayerImageView();
				playerImageOne.setPlayer(playerOne);
				return playerImageOne;
			} else if (id.equals("player2Image")) {
				if (playerImageTwo==null)
					playerImageTwo=new PlayerImageView();
				playerImageTwo.setPlayer(playerTwo);
				return playerImageTwo;
			}
			if (type==AnimatedViewInfo.Type.CUSTOM && id.startsWith(FRAME_IDENTIFIER_PREFIX)) {
				// Identifiers are one-based, so "frame10" maps to index 9.
				int frame=Integer.parseInt(id.substring(FRAME_IDENTIFIER_PREFIX.length()))-1;
				AnimationView frameView=frameViews[indexOfPlayerBeingCreated][frame];
				if (frameView==null) {
					frameView=new AnimationView();
					frameViews[indexOfPlayerBeingCreated][frame]=frameView;
					// The tenth frame loads a separate animation that holds three rolls; it is
					// filled before its sequence is attached.
					Animation a=Animation.load(frame==9 ? "frame10.animation" : "frame.animation",true);
					updateFrameAnimation(indexOfPlayerBeingCreated,frame,a);
					frameView.setSequence(a.getSequence("frame"));
				}
				return frameViews[indexOfPlayerBeingCreated][frame];
			}
			return super.willLoadView(owner, view);
		}
		@Override
		public void applyStaticConfig(AnimationView owner, AnimatedViewInfo view, View loadedView) {
			String id=view.getIdentifier();
			if (id.equals("profileImage")) {
				((PlayerImageView)loadedView).setPlayer(playerOne);
			} else if (id.equals("player2Image")) {
				((PlayerImageView)loadedView).setPlayer(playerTwo);
			}
			super.applyStaticConfig(owner, view, loadedView);
		}
		
		@Override
		protected Animation getCustomViewAnimation(AnimationView owner, AnimatedViewInfo view, AnimationView custom, String animation) {
			return custom.getSequence().getAnimation();
		}
		@Override
		protected AnimationSequence getCustomViewSequence(AnimationView owner, AnimatedViewInfo view, AnimationView custom, Animation a) {
			return custom.getSequence();
		}
	}

}

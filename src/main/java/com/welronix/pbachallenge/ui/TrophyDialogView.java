/*
 * Builds a full-screen dialog that shows a perfect-game ring summary, an event trophy or a
 * tournament placement trophy by rewriting text, image and sequence properties in one dialog
 * animation before it plays. Each constructor fills the properties, may strip the share buttons,
 * then calls finishSetupAnimationView, which starts the "dialog open" sequence, captures a focus
 * layer and positions the dialog below the top bar. The caller then calls display to attach the
 * view, take key input and activate that focus layer. Escape starts "dialog close", and the
 * delegate undoes all three steps of display when that sequence finishes.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.ProgressiveTournament;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.ShareContext;
import com.welronix.pbachallenge.util.ShareUtil;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.event.KeyEvent;

public class TrophyDialogView extends View implements GameScene.GameSceneView {
	/**
	 * Image name referenced by the dialog animation; the event and tournament constructors
	 * register the real trophy image as its substitute.
	 */
	private static final String PLACEHOLDER_TROPHY_IMAGE = "trophy_regionalMW_gold.ctx";
	
	private final SaveGame saveGame;
	/**
	 * Every constructor edits this animation's sequences in place before any sequence is played.
	 */
	private Animation animation = Animation.load("dialog_trophyRoom.animation", true);
	private AnimationView animationView = new AnimationView();
	private TrophyDialogAnimationDelegate delegate;
	
	/**
	 * Stays null in the ring constructor; the share methods use null here to choose the
	 * perfect-game message.
	 */
	private String tournamentName;
	/**
	 * Set only by the tournament constructor; when non-null, sharing uses the trophy message
	 * instead of the event message.
	 */
	private String trophyName;
	/**
	 * Captured during finishSetupAnimationView, made active by display and removed when the close
	 * sequence finishes.
	 */
	private FocusLayer myLayer;
	/**
	 * Once set, further dismiss calls do nothing, so repeated escape presses cannot restart the
	 * close sequence.
	 */
	private boolean dismissing;

	/**
	 * Ring dialog: diamonds is clamped to 0..12, rings picks the wording of the total label and
	 * ringNumber picks the ring image variant.
	 */
	public TrophyDialogView(SaveGame saveGame, int diamonds, int rings, int ringNumber) {
		delegate = new TrophyDialogAnimationDelegate();
		animationView.setDelegate(delegate);
		setSize(Director.screenSize);
		addSubview(animationView);
		
		this.saveGame = saveGame;
		
		// Changed in every sequence so the open and close sequences show the same ring content.
		AnimationUtils.setPropertyInAllSequences(animation, "trophyContent", AnimationSequence.Property.SEQUENCE_NAME, "ringContent");
		AnimationUtils.setPropertyInAllSequences(animation, "dialogTitle", AnimationSequence.Property.TEXT, "Ring Info");
		
		diamonds = Math.max(diamonds, 0);
		diamonds = Math.min(diamonds, 12);
		// Removes the unearned diamond views, e.g. diamonds = 5 removes 300diamond6 through
		// 300diamond12 and leaves five.
		for (int i = diamonds; i < 12; i++) {
			animation.removeView(animation.getView("300diamond" + (i+1)));
		}
		
		String ringImageName;
		// With no perfect games the empty ring is shown whatever ringNumber is, and the share
		// buttons are removed.
		if (saveGame.gameData.stats.getPBA300Games() <=0) {
			// we don't allow sharing anything if they haven't actually earned a ring.
			removeShare();
			ringImageName = "300ring_empty.ctx";
		} else if (ringNumber == 0) {
			ringImageName = "300ring.ctx";
		} else {
			ringImageName = "300ring" + ringNumber + ".ctx";
		}
		AnimationUtils.addSubstituteImage(animation, "300ring.ctx", ringImageName);
		AnimationUtils.setProperty(animation, "ringContent", "300ring_png", AnimationSequence.Property.IMAGE_NAME, ringImageName);
		
		String totalText;
		// Example: rings = 3 gives "Rings: 3"; rings = 1 with diamonds = 7 gives "Diamonds: 7/12".
		if (rings > 1) {
			totalText = "Rings: " + rings;
		} else {
			totalText = "Diamonds: " + diamonds + "/12";
		}
		AnimationUtils.setProperty(animation, "ringContent", "diamondTotal", AnimationSequence.Property.TEXT, totalText);
		
		if (MainApplication.getMainApplication().isTVVariant() || MainApplication.getMainApplication().isSuperclean()) {
			removeShare();
		}
		
		// Must come after all property edits, since it starts the open sequence and positions the
		// view by its size.
		finishSetupAnimationView();
	}

	/**
	 * Event trophy dialog; trophyName stays null, so sharing uses the event message.
	 */
	public TrophyDialogView(SaveGame saveGame, ProgressiveTournament.Trophy trophy) {
		delegate = new TrophyDialogAnimationDelegate();
		animationView.setDelegate(delegate);
		setSize(Director.screenSize);
		addSubview(animationView);
		
		this.saveGame = saveGame;
		
		AnimationUtils.setPropertyInAllSequences(animation, "trophyContent", AnimationSequence.Property.SEQUENCE_NAME, "eventTrophyContent");

		AnimationSequence seq = animation.getSequence("eventTrophyContent");
		tournamentName = trophy.name;
		AnimationUtils.setProperty(animation, seq, "tourneyName", AnimationSequence.Property.TEXT, tournamentName);
		AnimationUtils.setProperty(animation, seq, "trophyDescription", AnimationSequence.Property.TEXT, trophy.trophyDescription);
		
		AnimationUtils.addSubstituteImage(animation, PLACEHOLDER_TROPHY_IMAGE, trophy.image);
		AnimationUtils.setProperty(animation, seq, "trophyImage", AnimationSequence.Property.IMAGE_NAME, trophy.image);
		AnimationUtils.setProperty(animation, seq, "trophyTotal", AnimationSequence.Property.TEXT, "count: " 
				+ saveGame.gameData.stats.getNumberOfEventTrophies(trophy));
		
		if (MainApplication.getMainApplication().isTVVariant() || MainApplication.getMainApplication().isSuperclean()) {
			removeShare();
		}
		
		finishSetupAnimationView();
	}
	
	/**
	 * Tournament dialog: the best recorded place for this tournament picks the label, description
	 * and image.
	 */
	public TrophyDialogView(SaveGame saveGame, Tournament tournament) {
		delegate = new TrophyDialogAnimationDelegate();
		animationView.setDelegate(delegate);
		setSize(Director.screenSize);
		addSubview(animationView);
		
		this.saveGame = saveGame;
		AnimationSequence seq = animation.getSequence("trophyContent");
		
		int place = saveGame.tournamentResults.getBestPlace(tournament.getIdentifier());
		String prefix = "";
		
		// Example: top-three trophies and place 2 give trophyName "SILVER" and "SILVER | SECOND
		// PLACE"; place 5 with no trophy gives "No Trophy | " plus 5, its ordinal suffix and "
		// PLACE", and no share buttons.
		if (!tournament.hasTrophyForPlace(place)) {
			removeShare();
			prefix = "No Trophy | ";
		} else if (tournament.getMinimumTrophyPlace() == 3) {
			// Reached only when the place has a trophy, so any place other than 1 or 2 is labelled
			// BRONZE.
			trophyName = place == 1 ? "GOLD" : place == 2 ? "SILVER" : "BRONZE";
			prefix = trophyName + " | ";
		}
		
		String placeString;
		if (place == 1) {
			placeString = prefix + "FIRST PLACE";
		} else if (place == 2) {
			placeString =  prefix + "SECOND PLACE";
		} else if (place == 3) {
			placeString = prefix + "THIRD PLACE";
		} else if (place == 0) {
			placeString = prefix + "Incomplete";
		} else {
			placeString = prefix + place + StringUtils.getOrdinalSuffix(place) + " PLACE";
		}
		// When the tournament's minimum trophy place is not 3, the whole place string becomes the
		// trophy name used in share messages.
		if (trophyName == null) {
			trophyName = placeString;
		}
		tournamentName = tournament.getName();
		
		AnimationUtils.setProperty(animation, seq, "placeText", AnimationSequence.Property.TEXT, placeString);
		AnimationUtils.setProperty(animation, seq, "tourneyName", AnimationSequence.Property.TEXT, tournamentName);
		AnimationUtils.setProperty(animation, seq, "trophyDescription", AnimationSequence.Property.TEXT, tournament.getTrophyDescription(place));
		
		String trophyImage = tournament.getTrophyImage(place);
		AnimationUtils.addSubstituteImage(animation, PLACEHOLDER_TROPHY_IMAGE, trophyImage);
		AnimationUtils.setProperty(animation, seq, "trophyImage", AnimationSequence.Property.IMAGE_NAME, trophyImage);
		
		if (MainApplication.getMainApplication().isTVVariant() || MainApplication.getMainApplication().isSuperclean()) {
			removeShare();
		}
		
		finishSetupAnimationView();
	}
	
	private void removeShare() {
		AnimationUtils.removeView(animation, "button_facebook");
		AnimationUtils.removeView(animation, "button_twitter");
	}

	@Override
	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.DIALOG;
	}
	
	/**
	 * Call only after construction; the focus layer pushed here was built in
	 * finishSetupAnimationView.
	 */
	public void display() {
		saveGame.gameScene.addSubview(this);
		saveGame.gameScene.pushKeyView(this);
		FocusManager.getSharedManager().pushLayer(myLayer);
	}

	/**
	 * The layer pushed around setSequence is popped straight away and kept in myLayer, so it
	 * becomes active only when display pushes it.
	 */
	private void finishSetupAnimationView() {
		FocusManager.getSharedManager().pushLayer();
		animationView.setSequence(animation.getSequence("dialog open"));
		myLayer = FocusManager.getSharedManager().popLayer();
	
		View topBar = TopBar.getSharedTopBar();
		float topBarBottoms = topBar.getY() + topBar.getHeight();
		// Centers the dialog in the space below the top bar: screen height 720, top bar bottom 80
		// and dialog height 400 give available 640 and y = 120 + 80 = 200.
		float availableSpace = Director.screenSize.height - topBarBottoms;
		
		float width = animationView.getWidth();
		float height = animationView.getHeight();
		int x = (int)((Director.screenSize.width - width) * 0.5f);
		int y = (int)((availableSpace - height) * 0.5f + topBarBottoms);
		animationView.setPosition(x, y);
	}
	
	@Override
	public boolean escapePressed(KeyEvent event) {
		// A null button means no confirm sound is played.
		delegate.dismiss(null);
		return true;
	}

	private class TrophyDialogAnimationDelegate extends AnimationDelegate {
		@Override
		protected AnimationSequence getCustomViewSequence(AnimationView view, AnimatedViewInfo animatedViewInfo, AnimationView animationView, Animation animation) {
			return animation.getSequence("content");
		}
		
		@Override
		public void didFinishSequence(AnimationView view, AnimationSequence sequence) {
			String name = sequence.getName();
			// Only the close sequence tears the dialog down, reversing the view, key-view and
			// focus-layer steps of display.
			if (name.equals("dialog close")) {
				saveGame.gameScene.popKeyView(TrophyDialogView.this);
				TrophyDialogView.this.removeFromParent();
				FocusManager.getSharedManager().removeLayer(myLayer);
			}
		}
		
		private void dismiss(AbstractButton<?> button) {
			if (!dismissing) {
				if (button != null) {
					SoundManager.playConfirm();
				}
				dismissing = true;
				animationView.setSequence(animation.getSequence("dialog close"));
			}
		}
		
		private ShareContext makeTournamentShareContext() {
			return new ShareContext(trophyName, tournamentName, "");
		}
		
		private ShareContext makeEventShareContext() {
			return new ShareContext(tournamentName, "", "");
		}
		
		private ShareContext make300RingContext() {
			int numPerfects = saveGame.gameData.stats.getPBA300Games();
			String plural = numPerfects == 1 ? "" : "s";
			// Example: 1 perfect game gives "1" and "" for the format; 3 gives "3" and "s".
			return new ShareContext("" + numPerfects, plural, "");
		}
		
		private void shareTwitter() {
			// tournamentName is null only for the ring dialog, so the outer check picks the ring
			// message.
			if (tournamentName != null) {
				if (trophyName != null) {
					ShareUtil.shareTwitter(makeTournamentShareContext(), 
							new String[] {"trophy"}, "I got the %s trophy in %s in PBA Bowling Challenge!");
				} else {
					ShareUtil.shareTwitter(makeEventShareContext(), new String[] {"event"}, "I completed the %s event in PBA Bowling Challenge!");
				}
			} else {
				ShareUtil.shareTwitter(make300RingContext(), new String[] {"300ring"}, "I've bowled %s perfect game%s in PBA Bowling Challenge!");
			}
		}
		
		private void shareFacebook() {
			if (tournamentName != null) {
				if (trophyName != null) {
					ShareUtil.shareFacebook(makeTournamentShareContext(), new String[] {"trophy"},
						"I got the %s trophy in %s in PBA Bowling Challenge on Android!",
						"Download it FREE and see how well you can do!");
				} else {
					ShareUtil.shareFacebook(makeEventShareContext(), new String[] {"event"},
							"I completed the %s event in PBA Bowling Challenge on Android!",
							"Download it FREE and see how well you can do!");
				}
			} else {
				ShareUtil.shareFacebook(make300RingContext(), new String[] {"300ring"},
						"I've bowled %s perfect game%s in PBA Bowling Challenge on Android!",
						"Download it FREE and see how well you can do!");
			}
		}
	}
}

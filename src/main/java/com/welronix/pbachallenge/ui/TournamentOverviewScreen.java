/*
 * Builds and runs the modal tournament overview dialog shown before, between and after the games
 * of a tournament. The constructor works out which results to show, then
 * configureAnimationsForTournament loads the left and right panes, chooses their sequences and
 * creates the delegate. The delegate then supplies custom animations, sequences and views while
 * the animation system loads the dialog. Button taps reach the delegate's private methods by name;
 * these check energy, store an onClose action and play the close sequence, and didFinishSequence
 * runs that action and detaches the screen. The animating flag makes the handlers ignore input
 * while the open or close sequence is playing.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.data.Bracket;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.scene.MenuController;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.NotEnoughEnergyDialog;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusGroup;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.focus.ScrollViewFocusLeaf;
import com.welronix.pbachallenge.ui.navmenus.CircuitList;
import com.welronix.pbachallenge.ui.navmenus.TournamentList;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.NewUserHandler;
import com.welronix.pbachallenge.util.ShareContext;
import com.welronix.pbachallenge.util.ShareUtil;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.system.ResourceLoader;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.Dictionary;
import com.welronix.util.IOUtils;
import com.welronix.util.Log;
import com.welronix.util.MathUtilities;
import com.welronix.util.ReflectionUtils;
import com.welronix.util.Size;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Dialog-layer view that the game scene hosts. While attached it takes over the scene's controller
 * and key handling, and it publishes itself through getCurrentScreen.
 */
public class TournamentOverviewScreen extends View implements GameScene.GameSceneView {
    // ------------------------------------------------------------------------------------------------------------------------------------------
    // Instance Variables
    private static TournamentOverviewScreen currentScreen;
    /**
     * Installed on the scene while the dialog is attached. Both callbacks are empty, so switching
     * this controller in or out has no side effects. The controller that was active before is kept
     * in previousController.
     */
    public static final GameScene.Controller CONTROLLER = new GameScene.Controller() {

        @Override
        public void deactivate(GameScene scene) {
        }

        @Override
        public void activate(GameScene scene) {
        }

    };
    /**
     * Identifier prefixes for the per-bowler result rows and the bracket slots. The delegate
     * parses the number that follows each prefix as an array index.
     */
    private static final String BOWLER_LIST_ROW_ID_PREFIX = "bowlerListRow";
    private static final String ELIMINATION_BRACKET_ID_PREFIX = "elimBracket";
    /**
     * Equals the prefix length, 13, so "bowlerListRow7".substring(13) yields "7". In the same way
     * ELIMINATION_BRACKET_INDEX_START is 11, so "elimBracket3" yields "3".
     */
    private static final int BOWLER_LIST_ROW_INDEX_START = BOWLER_LIST_ROW_ID_PREFIX.length();
    private static final int ELIMINATION_BRACKET_INDEX_START = ELIMINATION_BRACKET_ID_PREFIX.length();
    /**
     * Image names referenced inside the animation files. addSubstituteImage replaces them with the
     * tournament's own trophy or oil-pattern image.
     */
    private static final String TROPHY_PLACEHOLDER_IMAGE = "trophy_regionalMW_gold.ctx";
    private static final String OIL_PLACEHOLDER_IMAGE = "oil_large_chameleon.ctx";
    private static final String POWER_BAR_IDENTIFIER = "powerBar";
    private static final String HOOK_BAR_IDENTIFIER = "hookBar";
    private static final String CONTROL_BAR_IDENTIFIER = "controlBar";
    /**
     * Round selector buttons share this identifier prefix. Each button's tag holds its 1-based
     * round number, which applyStaticConfig and displayRound read.
     */
    private static final String ROUND_SELECTOR_BUTTON_ID_PREFIX = "button_tourneyRound";
    private static final String RESULTS_SELECTOR_BUTTON_IDENTIFIER = "button_tourneyRound_flipped";
    private static final String REPLAY_BUTTON_IDENTIFIER = "button_grey_R2";
    private static final String CONTINUE_BUTTON_IDENTIFIER = "button_blue_R";
    /**
     * Lazily loaded byte table shared by every instance. If loading fails it is set to an empty
     * array, so the load is not retried and the arithmetic fallback is used instead.
     */
    static byte[] SCORES_AT_FRAME;

    /**
     * Titles applied to the blue and grey buttons in applyStaticConfig.
     * configureAnimationsForTournament replaces the blue title with "Resume <" or "Next <" when
     * the tournament is finished or only being viewed.
     */
    private String blueButtonTitle = "PLAY*";
    private String grayButtonTitle = "REPLAY*";

    private static final String STAR_IMAGE_PLACEHOLDER = "star_gold_large.ctx";
    /**
     * True when the dialog is opened to look at standings mid-game. It changes the buttons, fakes
     * score-tournament standings, and makes closing restore the previous controller.
     */
    private boolean forViewingOnly;
    /**
     * Set the first time setupResultsList builds the extra rows. displayEliminationRound can call
     * setupResultsList again, and adding the rows twice would duplicate views in the shared
     * sequence.
     */
    private boolean resultsLayoutDone;
    public final SaveGame saveGame;
    private AnimationView dialog;
    private AnimationView scrollViewContent;
    private Animation leftPane;
    private Animation rightPane;
    private Animation dialogAnimation;
    private AnimationSequence rightSequence;
    /**
     * Either the state's own result object or, in view-only score tournaments, a separate
     * TournamentResult adjusted to show the round in progress.
     */
    private TournamentResult currentResults;
    private Bracket bracket;
    private boolean animating;
    /**
     * One cached row animation per place, indexed by place minus one and sized to the player
     * count. Entries are filled lazily when the delegate is asked for "bowlerListRowN".
     */
    private Animation[] bowlerRowAnimations;
    /**
     * Bracket slot animations indexed by the N in "elimBracketN". The array is allocated with one
     * entry per player on the first elimination display.
     */
    private Animation[] bowlerBracketAnimations;
    private GameState state;
    /**
     * Opponent ratings captured by configureRightPaneElimination. applyStaticConfig later reads
     * them to fill the three stat bars.
     */
    private float opponentPower;
    private float opponentHook;
    private float opponentControl;
    /**
     * 0-based round shown in the left pane. When it equals the total number of rounds, the final
     * results list is being shown instead of a bracket.
     */
    private int displayedRound;
    /**
     * Action run once by didFinishSequence after the close sequence ends, then cleared. It is set
     * by closeAndContinue or back.
     */
    private Runnable onClose;
    /**
     * Captured on the first attach and handed back to the scene when a view-only dialog closes.
     */
    private GameScene.Controller previousController;
    /**
     * Created inside configureAnimationsForTournament. The constructor must therefore run that
     * method before the view is attached, because didMoveFromWindow uses the delegate.
     */
    TournamentOverviewAnimationDelegate delegate;

    // ------------------------------------------------------------------------------------------------------------------------------------------
    // Constructors

    public TournamentOverviewScreen(GameState state, boolean forViewingOnly) {
        this.saveGame = state.saveGame;
        setSize(Director.screenSize);

        this.forViewingOnly = forViewingOnly;

        // The dialog view is added before it is positioned at the end of the constructor, so its
        // size is known for the centering math.
        dialog = new AnimationView();
        scrollViewContent = new AnimationView();
        addSubview(dialog);
        leftPane = Animation.load("gamedisplay_contentLeft.animation", true);
        dialogAnimation = Animation.load("gamedisplays.animation", true);

        this.state = state;
        // View-only score tournament: the standings are advanced by one round and filled with
        // partial scores, using a separate TournamentResult built from the state's result.
        if (forViewingOnly && state.getTournament().getType() == Tournament.Type.SCORE) {
            // Fake it!
            currentResults = new TournamentResult(this.state.getTournamentResult());

            int playerCount = currentResults.getPlayerCount();
            int realRoundsPlayed = currentResults.getRoundsPlayed();
            // The round in progress now counts as played. For example, with 2 real rounds
            // finished, roundsPlayed becomes 3 and the scores are written into round index 2.
            int roundsPlayed = realRoundsPlayed + 1;
            currentResults.setRoundsPlayed(roundsPlayed);

            Game game = this.state.getCurrentGameContext().game();
            Scores humanScores = game.getScoresForPlayer(game.getHumanPlayer());
            // The human's current frame decides how much of each opponent's score for this round
            // is revealed.
            int frameNumber = humanScores.getFrame();

            currentResults.adjustScores();

            for (int i = 0; i < playerCount; i++) {
                String id = currentResults.getPlayerID(i);
                if ("human".equals(id)) {
                    // The human gets their real running score through the current frame. Opponents
                    // get 0 at frame 0, a derived partial score for frames 1 to 8, and keep their
                    // stored score from frame 9 on.
                    currentResults.setScoreForPlayer(humanScores.getScoreThroughFrame(frameNumber), i, realRoundsPlayed);
                } else {
                    if (frameNumber == 0) {
                        currentResults.setScoreForPlayer(0, i, realRoundsPlayed);
                    } else if (frameNumber < 9) {
                        // For example, at frame 4 with a stored opponent score of 180, this writes
                        // getScoreAtBeginningOfFrame(4, 180) back into the same round slot.
                        int newScore = getScoreAtBeginningOfFrame(frameNumber, currentResults.getScoreForPlayer(i, realRoundsPlayed));
                        currentResults.setScoreForPlayer(newScore, i, realRoundsPlayed);
                    }
                }
            }
        } else {
            // Otherwise the dialog shows and works on the state's live result object.
            currentResults = this.state.getTournamentResult();
        }

        // Must run before the open sequence is set, because it removes views from dialogAnimation
        // and creates the delegate that the sequence loading relies on.
        configureAnimationsForTournament();

        // Stays true until didFinishSequence sees "GameInfoDisplay_open" finish. Until then, next,
        // replay and back return without acting.
        animating = true;

        dialog.setSequence(dialogAnimation.getSequence("GameInfoDisplay_open"));

        TopBar bar = TopBar.getSharedTopBar();
        float topbarBottom = bar.getY() + bar.getHeight();
        float screenWidth = Director.screenSize.width;
        float screenHeight = Director.screenSize.height;

        // On the TV variant the top bar's short height is used and the usable height is reduced to
        // 95 percent before the bar is subtracted.
        if (MainApplication.getMainApplication().isTVVariant()) {
            topbarBottom = bar.getShortHeight();
            screenHeight *= .95f;
        }

        screenHeight -= topbarBottom;

        // Centers the dialog in the area below the top bar. For example, a 1280x720 screen, a bar
        // ending at 80 and a 1000x560 dialog give x = (1280-1000)*0.5 = 140 and y = (640-560)*0.5
        // + 80 = 120.
        dialog.setPosition((int) ((screenWidth - dialog.getWidth()) * 0.5f), (int) ((screenHeight - dialog.getHeight()) * 0.5f) + topbarBottom);
    }

    /**
     * Normal pre-game or results display, with view-only mode turned off.
     */
    public TournamentOverviewScreen(GameState state) {
        this(state, false);
    }

    // Looks up a plausible running score at the start of the given frame for a bowler whose final score is known.
    private static int getScoreAtBeginningOfFrame(int frame, int finalScore) {
        // The resource is loaded at most once per process. An exception leaves an empty array,
        // which fails the length check below.
        if (SCORES_AT_FRAME == null) {
            try {
                SCORES_AT_FRAME = IOUtils.streamToByteArray(ResourceLoader.getInstance().loadResourceNamed("random_frame_scores.bin"));
            } catch (Exception e) {
                SCORES_AT_FRAME = new byte[0];
            }
        }
        byte[] scores = SCORES_AT_FRAME;
        // The table is used only when it is exactly 2408 bytes. Each final score takes 8
        // consecutive entries for frames 1 to 8; for example, final score 200 at frame 3 reads
        // index 1602, and & 0xff makes the byte a value from 0 to 255.
        if (scores.length == 2408) {
            return scores[finalScore * 8 + frame - 1] & 0xff;
        }
        // Fallback that scales the final score by the frame using integer division. For example,
        // 200 * 3 / 10 = 60.
        return finalScore * frame / 10;
    }

    // ------------------------------------------------------------------------------------------------------------------------------------------
    // SceneView Methods

    @Override
    public GameScene.GameSceneLayers getGameSceneLayer(){
    	// Places the dialog on the scene's dialog layer.
    	return GameScene.GameSceneLayers.DIALOG;
    }
    
    @Override
    public void didMoveFromWindow(Window oldWindow) {
        // A null oldWindow means the view is being attached; otherwise it is being detached.
        if (oldWindow == null) {
            currentScreen = this;
            // Captured only once, so that re-attaching does not replace the saved controller with
            // CONTROLLER, which is installed just below.
            if (previousController == null) {
                previousController = saveGame.gameScene.getController();
            }
            FirebaseCrashlytics.getInstance().setCustomKey("last_dialog", "tournament overview");
            saveGame.gameScene.setController(CONTROLLER);
            // Pushing this view as the key view lets escapePressed receive the back key while the
            // dialog is attached.
            saveGame.gameScene.pushKeyView(this);

            FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
            // The delegate registers the dialog's focusable items first, so the "mainContent"
            // group exists before its navigation links are set.
            delegate.updateFocusLayer(layer, dialog, scrollViewContent);

            FocusGroup mainContent = layer.getFocusGroup("mainContent", true);

            // Up from the content goes to the pro shop button and down goes to the bottom buttons.
            // The top bar only links back into mainContent from its left side.
            mainContent.setNextFocus(FocusDisplayer.NavigationType.UP, "button_proshop");
            mainContent.setNextFocus(FocusDisplayer.NavigationType.DOWN, "bottomButtons");
            TopBar.getSharedTopBar().setFocusNavigationLeft("mainContent");
            TopBar.getSharedTopBar().setFocusNavigationMiddle(null);
            TopBar.getSharedTopBar().setFocusNavigationRight(null);

        } else {
            // Detaching clears the static reference and pops the key view. The scene controller is
            // not touched here; closeAndContinue, back and gotoMainMenu set it instead.
            currentScreen = null;
            saveGame.gameScene.popKeyView(this);
        }
        super.didMoveFromWindow(oldWindow);
    }

    @Override
    public boolean escapePressed(KeyEvent e) {
        // An unfinished tournament that is actually being played backs out to the main menu.
        // Otherwise escape continues the way the blue button does, without the confirm sound and,
        // because the tournament is finished or view-only, without any energy check.
        if (!currentResults.finished() && !forViewingOnly) {
            delegate.back();
        } else {
            delegate.nextNoDing();
        }
        return true;
    }

    // ------------------------------------------------------------------------------------------------------------------------------------------
    // Package Methods

    public static TournamentOverviewScreen getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Clears animating first so the escape path is not blocked by an open sequence that is still
     * running.
     */
    public void closeForMultiplayer() {
        if (animating) {
            animating = false;
        }
        escapePressed(null);
    }

    // ------------------------------------------------------------------------------------------------------------------------------------------
    // Instance Methods

    private void configureAnimationsForTournament() {
        // Writes "name - location" into the tourneyName text of every dialog sequence.
        String tourneyName = state.getTournament().getName() + " - " + state.getTournament().getLocation();
        AnimationUtils.setPropertyInAllSequences(dialogAnimation, "tourneyName", AnimationSequence.Property.TEXT, tourneyName);

        // The replay button and all share views are dropped when no round has been played, on
        // superclean or TV builds, and in view-only mode. Otherwise an unfinished tournament loses
        // only the replay button and the share caption.
        if ((currentResults.getRoundsPlayed() == 0) || MainApplication.getMainApplication().isSuperclean() || forViewingOnly || MainApplication.getMainApplication().isTVVariant()) {
            dialogAnimation.removeView(dialogAnimation.getView(REPLAY_BUTTON_IDENTIFIER));
            dialogAnimation.removeView(dialogAnimation.getView("text_share_png"));
            dialogAnimation.removeView(dialogAnimation.getView("button_facebook"));
            dialogAnimation.removeView(dialogAnimation.getView("button_twitter"));
        } else {
            if (!currentResults.finished()) {
                dialogAnimation.removeView(dialogAnimation.getView(REPLAY_BUTTON_IDENTIFIER));
                dialogAnimation.removeView(dialogAnimation.getView("text_share_png"));
            }
        }

        // The twitter button is also removed when the app cannot open URLs, and the facebook
        // button on the TV variant.
        if (!MainApplication.getMainApplication().canViewURLs())
            AnimationUtils.removeView(dialogAnimation, "button_twitter");


        if (MainApplication.getMainApplication().isTVVariant())
            AnimationUtils.removeView(dialogAnimation, "button_facebook");

        // The grey left button is removed once the tournament is finished or only being viewed.
        // Only the relabelled blue continue button remains for moving on.
        if (currentResults.finished() || forViewingOnly) {
            dialogAnimation.removeView(dialogAnimation.getView("button_grey_L2"));
            if (forViewingOnly) {
                blueButtonTitle = "Resume <";
            } else {
                blueButtonTitle = "Next <";
            }
        }

        // The delegate must be attached to both the dialog and the scroll content before their
        // sequences are set, since loading those sequences calls back into it.
        delegate = new TournamentOverviewAnimationDelegate();
        dialog.setDelegate(delegate);
        scrollViewContent.setDelegate(delegate);

        // Score tournaments use the pinfall header. Elimination tournaments with 2 games per match
        // use the 3-button round header and those with 3 games use the 4-button header; any other
        // count is logged and falls back to the 4-button header.
        Tournament.Type type = state.getTournament().getType();

        String leftStyle;
        if (type == Tournament.Type.SCORE) {
            leftStyle = "pinfallHeader";
        } else {
            int numGames = state.getTournament().getNumberOfGames();
            switch (numGames) {
                case 2 :
                    leftStyle = "elimRound3Buttons";
                    break;
                case 3 :
                    leftStyle = "elimRound4Buttons";
                    break;
                default :
                    System.err.println("Unsupported number of games in elimination tournament: " + numGames + "(" + state.getTournament().getIdentifier() + ")");
                    leftStyle = "elimRound4Buttons";
                    break;
            }
        }

        AnimationUtils.setPropertyInAllSequences(leftPane, "header", AnimationSequence.Property.SEQUENCE_NAME, leftStyle);

        // Rows are requested lazily by the delegate, so this only sizes the cache, one slot per
        // bowler.
        bowlerRowAnimations = new Animation[currentResults.getPlayerCount()];

        // Score tournaments show the standings list. Elimination tournaments show the bracket of
        // the current round, or the results list once every round has been played.
        if (type == Tournament.Type.SCORE) {
            setupResultsList();
            scrollViewContent.setSequence(leftPane.getSequence("tourneyResults"));
        } else {
            bracket = currentResults.getBracket();
            displayEliminationRound(currentResults.getRoundsPlayed());
        }

        // The tournament's current star image replaces the placeholder and is also set on the
        // starLarge view in every sequence.
        String starImageName = state.getTournament().getStarState(saveGame).getImageName();
        AnimationUtils.addSubstituteImage(dialogAnimation, STAR_IMAGE_PLACEHOLDER, starImageName);
        AnimationUtils.setPropertyInAllSequences(dialogAnimation, "starLarge", AnimationSequence.Property.IMAGE_NAME, starImageName);


        if (!forViewingOnly && currentResults.finished()) {
            // The StarAni sequence is keyed in at 0.25 s of the open sequence only when the saved
            // best place is less than or equal to this run's place. For example, a best place of 1
            // and a place of 1 plays it.
            if (saveGame.tournamentResults.getBestPlace(state.getTournament().getIdentifier()) <= currentResults.getPlaceForPlayer(currentResults.getPlayerIndex("human"))) {
                dialogAnimation.getSequence("GameInfoDisplay_open").setProperty(dialogAnimation.getView("StarAni"), AnimationSequence.Property.SEQUENCE_NAME, 0.25f,
                        "StarAni");
            }
            // The right pane shows the end-of-tournament results when the tournament is finished
            // and actually played. Otherwise it shows the pinfall or elimination pre-game summary.
            rightPane = Animation.load("gamedisplay_contentRight_tourneyResults.animation", true);
            rightSequence = configureRightPaneResults();
        } else if (type == Tournament.Type.SCORE) {
            rightPane = Animation.load("gamedisplay_contentRight_pinfallPreGame.animation", true);
            rightSequence = configureRightPanePinfall();
        } else {
            rightPane = Animation.load("gamedisplay_contentRight_elimPreGame.animation", true);
            rightSequence = configureRightPaneElimination();
        }
    }

    /**
     * Shows bracket round `round` (0-based) in the scroll content. Values at or past the total
     * number of rounds switch to the results list.
     */
    private void displayEliminationRound(int round) {
        displayedRound = round;
        if (round >= currentResults.getTotalRounds()) {
            setupResultsList();
            scrollViewContent.setSequence(leftPane.getSequence("tourneyResults"));
        } else {
            // Turn on the bracket
            int numPlayers = currentResults.getPlayerCount();
            if (bowlerBracketAnimations == null) {
                bowlerBracketAnimations = new Animation[numPlayers];
            }

            // Picks the bracket sequence from the size of the remaining field. With 16 players,
            // rounds 0 and 1 leave 16 and 8 bowlers, which select "elimRound0Brackets" and
            // "elimRound1Brackets".
            int sequenceIndex = 4 - MathUtilities.log2(numPlayers >> round);
            AnimationSequence scrollSequence = leftPane.getSequence("elimRound" + sequenceIndex + "Brackets");
            // Labels are only rebuilt when the sequence actually changes, so selecting the round
            // already shown does nothing.
            if (scrollViewContent.getSequence() != scrollSequence) {
                // One winner label per match. For example, 16 players in round 0 gives 16 >> 1 = 8
                // labels.
                int numBrackets = numPlayers >> (round + 1);
                for (int i = 0; i < numBrackets; i++) {
                    AnimatedViewInfo viewInfo = scrollSequence.getView("winnerLabel" + (i + 1));
                    String name;
                    // Winner names are filled in only for rounds already played; labels of later
                    // rounds are blanked.
                    if (currentResults.getRoundsPlayed() > round) {
                        int playerIndex = bracket.getWinner(round, i);
                        String id = currentResults.getPlayerID(playerIndex);
                        Player player = Player.getPlayer(id);
                        name = player.getName();
                    } else {
                        name = "";
                    }
                    scrollSequence.setProperty(viewInfo, AnimationSequence.Property.TEXT, 0, name);
                }

                // The "winnerText" view is removed from the shared sequence for rounds not yet
                // played. The removal persists for later displays of that sequence.
                if (currentResults.getRoundsPlayed() <= round) {
                    AnimatedViewInfo winnerView = scrollSequence.getView("winnerText");
                    if (winnerView != null) {
                        scrollSequence.removeView(winnerView);
                    }
                }
                scrollViewContent.setSequence(scrollSequence);
            }
        }
        // Once the dialog is loaded, the scroll content sits inside a ScrollView, and that view
        // must recompute its scroll size after the content's sequence changes. Before the dialog
        // is loaded the superview is null and this step is skipped.
        ScrollView scrollView = (ScrollView) scrollViewContent.getSuperview();
        if (scrollView != null)
            scrollView.resetScrollSize();
    }

    /**
     * Extends the results sequence to one row per bowler by cloning the layout of rows 0 and 1. It
     * also stretches or removes the advance bracket art. The resultsLayoutDone guard makes it run
     * once per screen.
     */
    private void setupResultsList() {
        if (!resultsLayoutDone) {
            resultsLayoutDone = true;
            AnimationSequence resultsSequence = leftPane.getSequence("tourneyResults");
            AnimatedViewInfo row0 = resultsSequence.getView("bowlerListRow0");
            AnimatedViewInfo row1 = resultsSequence.getView("bowlerListRow1");
            float row0y = resultsSequence.getFloatProperty(row0, AnimationSequence.Property.POSITION_Y, 0);
            float row1y = resultsSequence.getFloatProperty(row1, AnimationSequence.Property.POSITION_Y, 0);
            float rowHeight = resultsSequence.getFloatProperty(row0, AnimationSequence.Property.SIZE_Y, 0);
            float row0anchory = resultsSequence.getFloatProperty(row0, AnimationSequence.Property.ANCHOR_Y, 0);
            Dictionary staticConfig = resultsSequence.getStaticConfig(row0);

            // Rows after the first two are spaced at the same pitch as rows 0 and 1. For example,
            // with row0y 10 and row1y 60 the offset is 50, and row 5 lands at y = 10 + 50*5 = 260.
            float rowOffset = row1y - row0y;
            float x = resultsSequence.getFloatProperty(row0, AnimationSequence.Property.POSITION_X, 0);

            Tournament tournament = state.getTournament();

            int numPlayers = currentResults.getPlayerCount();
            AnimationSequence.KeyFrame temp = new AnimationSequence.KeyFrame(0);
            int numAdvancingPlayers = tournament.getNumberOfAdvancedPlayers();

            for (int i = 2; i < numPlayers; i++) {
                AnimatedViewInfo rowView = new AnimatedViewInfo(leftPane, "bowlerListRow" + i, AnimatedViewInfo.Type.CUSTOM);
                leftPane.addView(rowView);
                resultsSequence.addView(rowView);

                temp.value = x;
                resultsSequence.addKeyFrame(rowView, AnimationSequence.Property.POSITION_X, 0, temp);

                temp.value = row0y + rowOffset * i;
                resultsSequence.addKeyFrame(rowView, AnimationSequence.Property.POSITION_Y, 0, temp);

                resultsSequence.setStaticConfig(staticConfig, rowView);

                // On final results, rows at or beyond the advancing cutoff are drawn at half
                // alpha. Rows 0 and 1 come from the animation file and are not changed here.
                if (!forViewingOnly && currentResults.finished() && numAdvancingPlayers >= 2 && i >= numAdvancingPlayers) {
                    temp.value = 0.5f;
                    resultsSequence.addKeyFrame(rowView, AnimationSequence.Property.COLOR_ALPHA, 0, temp);
                }
            }

            Size newSize = resultsSequence.getSize(null);
            // The content grows by one offset per added row. For example, 10 players with offset
            // 50 grows it by 50 * 8 = 400.
            newSize.height += rowOffset * (numPlayers - 2);
            resultsSequence.setSize(newSize);

            AnimatedViewInfo bracketTop = resultsSequence.getView("bracket_top");
            AnimatedViewInfo bracketBottom = resultsSequence.getView("bracket_bottom");
            AnimatedViewInfo advanceText = resultsSequence.getView("text_advance");

            // With three or more advancing players, the two-row bracket art is stretched to cover
            // all advancing rows. For example, with row0y 10, row1y 60, offset 50, row height 40,
            // anchor 0.5 and 4 advancing: lastRowAnchorY = 10 + 3.5*50 = 185, row1AnchorY = 80,
            // and gapSize = 105.
            if (!forViewingOnly && numAdvancingPlayers >= 3 && currentResults.finished()) {
                // Adjust the bracket image so it will fit the rows we've created.
                int numAdvancingRows = numAdvancingPlayers - 1;
                float lastRowAnchorY = row0y + (numAdvancingRows + row0anchory) * rowOffset;
                float row1AnchorY = row1y + rowHeight * row0anchory;
                float gapSize = lastRowAnchorY - row1AnchorY;

                // Shift the text over
                float textOrigin = resultsSequence.getFloatProperty(advanceText, AnimationSequence.Property.POSITION_Y, 0);
                // The caption moves down by half the gap, truncated; 105 gives 52.
                temp.value = textOrigin + (int) (gapSize / 2);
                resultsSequence.addKeyFrame(advanceText, AnimationSequence.Property.POSITION_Y, 0, temp);

                // Resize the top of the bracket and move it down by half the growth
                float topY = resultsSequence.getFloatProperty(bracketTop, AnimationSequence.Property.POSITION_Y, 0);
                float topHeight = resultsSequence.getFloatProperty(bracketTop, AnimationSequence.Property.SIZE_Y, 0);
                float adjust = 0;
                // (int) gapSize / 2 is the growth of each bracket half. For example, 52 is even,
                // so adjust is 0, while a gap of 110 gives 55, which is odd, so adjust is 0.5.
                if (((int) gapSize / 2) % 2 != 0) {
                    // Odd growth: put the image half a pixel further down so it stays centered.
                    adjust = 0.5f;
                }
                temp.value = topHeight + (int) gapSize / 2;
                resultsSequence.addKeyFrame(bracketTop, AnimationSequence.Property.SIZE_Y, 0, temp);

                // The top half grows by the growth and moves down by half of it. With a growth of
                // 52 its height gains 52 and its y gains 26.
                temp.value = topY + ((int) gapSize / 2) / 2 + adjust;
                resultsSequence.addKeyFrame(bracketTop, AnimationSequence.Property.POSITION_Y, 0, temp);

                // Shift the bottom bracket down and adjust the height to make a nice link image.
                float bracketBottomY = resultsSequence.getFloatProperty(bracketBottom, AnimationSequence.Property.POSITION_Y, 0);
                float bottomHeight = resultsSequence.getFloatProperty(bracketBottom, AnimationSequence.Property.SIZE_Y, 0);
                temp.value = bottomHeight + (int) gapSize / 2;
                resultsSequence.addKeyFrame(bracketBottom, AnimationSequence.Property.SIZE_Y, 0, temp);

                // The bottom half grows the same way but also moves down by the caption shift.
                // With a gap of 105 its y gains 26 + 52 = 78.
                temp.value = bracketBottomY + ((int) gapSize / 2) / 2 + adjust + (int) (gapSize / 2);
                resultsSequence.addKeyFrame(bracketBottom, AnimationSequence.Property.POSITION_Y, 0, temp);

            } else if (forViewingOnly || numAdvancingPlayers != 2 || !currentResults.finished()) {
                // Remove the bracket images because we won't be using them.
                resultsSequence.removeView(bracketTop);
                resultsSequence.removeView(bracketBottom);
                resultsSequence.removeView(advanceText);
            }
        }
    }

    /**
     * Fills the texts shared by both pre-game panes: "1 round" or "N rounds", and "Top N advance"
     * only when at least two players advance, otherwise that label is removed.
     */
    private void configureSharedPregame(AnimationSequence sequence) {
        int totalRounds = currentResults.getTotalRounds();
        String roundsString = totalRounds + ((totalRounds == 1) ? " round" : " rounds");
        sequence.setProperty(sequence.getView("totalRounds"), AnimationSequence.Property.TEXT, 0, roundsString);

        AnimatedViewInfo advanceView = sequence.getView("advanceNumber");
        int advancing = state.getTournament().getNumberOfAdvancedPlayers();
        if (advancing >= 2) {
            sequence.setProperty(advanceView, AnimationSequence.Property.TEXT, 0, "Top " + advancing + " advance");
        } else {
            sequence.removeView(advanceView);
        }
    }

    private AnimationSequence configureRightPanePinfall() {
        AnimationSequence pregameSequence = rightPane.getSequence("contentRight_PinfallPreGame");

        configureSharedPregame(pregameSequence);

        String bowlers = currentResults.getPlayerCount() + " bowlers";
        pregameSequence.setProperty(pregameSequence.getView("totalBowlers"), AnimationSequence.Property.TEXT, 0, bowlers);

        // View-only mode adds nothing here because the constructor has already counted the round
        // in progress. For example, with 2 rounds finished both paths show "Round 3".
        String roundText = "Round " + (currentResults.getRoundsPlayed() + (forViewingOnly ? 0 : 1));
        pregameSequence.setProperty(pregameSequence.getView("roundText"), AnimationSequence.Property.TEXT, 0, roundText);

        String place = getOrdinalPlaceString();
        pregameSequence.setProperty(pregameSequence.getView("placeText"), AnimationSequence.Property.TEXT, 0, place + " Place");

        // The "player" key in this static config is what applyStaticConfig later hands to the
        // PlayerImageView.
        Dictionary config = Dictionary.dictionaryWithObjectsAndKeys(HumanPlayer.getPlayer("human"), "player");
        pregameSequence.setStaticConfig(config, pregameSequence.getView("profileImage"));

        // The oil pattern's pre-game image replaces the placeholder and is set on the oilImage
        // view.
        String oilImageName = state.getTournament().getOilPattern().getPreGameImageName();
        AnimationUtils.addSubstituteImage(rightPane, OIL_PLACEHOLDER_IMAGE, oilImageName);
        AnimationUtils.setProperty(rightPane, pregameSequence, "oilImage", AnimationSequence.Property.IMAGE_NAME, oilImageName);

        return pregameSequence;
    }

    private AnimationSequence configureRightPaneElimination() {
        AnimationSequence pregameSequence = rightPane.getSequence("contentRight_ElimPreGame");
        configureSharedPregame(pregameSequence);

        String roundText = "Round " + (currentResults.getRoundsPlayed() + 1) + " Matchup";
        pregameSequence.setProperty(pregameSequence.getView("roundMatchupText"), AnimationSequence.Property.TEXT, 0, roundText);

        // Finds the human in this round's matches and takes the other slot of the same match as
        // the opponent. The break leaves only the inner loop, and the opponent stays index 0 if
        // the human is not found.
        int index = currentResults.getPlayerIndex("human");
        int opponent = 0;
        Bracket bracket = currentResults.getBracket();
        int round = currentResults.getRoundsPlayed();
        int numMatchups = bracket.getNumberOfGamesInRound(round);
        for (int i = 0; i < numMatchups; i++) {
            for (int j = 0; j < 2; j++) {
                if (bracket.getPlayer(round, i, j) == index) {
                    opponent = bracket.getPlayer(round, i, 1 - j);
                    break;
                }
            }
        }

        Player opponentPlayer = Player.getPlayer(currentResults.getPlayerID(opponent));
        Object[] items = {opponentPlayer, "player"};
        pregameSequence.setProperty(pregameSequence.getView("opponentName"), AnimationSequence.Property.TEXT, 0, opponentPlayer.getName());
        pregameSequence.setProperty(pregameSequence.getView("proStatus"), AnimationSequence.Property.TEXT, 0, opponentPlayer.getSkillLevelName());
        Dictionary config = Dictionary.dictionaryWithObjectsAndKeys(items);
        pregameSequence.setStaticConfig(config, pregameSequence.getView("opponentImage"));

        // Kept for the three stat bars, which applyStaticConfig fills when they load.
        opponentPower = opponentPlayer.getPowerRating();
        opponentHook = opponentPlayer.getHookRating();
        opponentControl = opponentPlayer.getAccuracyRating();

        String oilImageName = state.getTournament().getOilPattern().getPreGameImageName();
        AnimationUtils.addSubstituteImage(rightPane, OIL_PLACEHOLDER_IMAGE, oilImageName);
        AnimationUtils.setProperty(rightPane, pregameSequence, "oilImage", AnimationSequence.Property.IMAGE_NAME, oilImageName);

        return pregameSequence;
    }

    private String getOrdinalPlaceString() {
        // Human's place with its ordinal suffix, for example 3 followed by the suffix that
        // StringUtils returns for 3.
        int place = currentResults.getPlaceForPlayer(currentResults.getPlayerIndex("human"));
        String ordinal = StringUtils.getOrdinalSuffix(place);
        return place + ordinal;
    }

    private AnimationSequence configureRightPaneResults() {
        Tournament tournament = state.getTournament();
        boolean hasTrophy = tournament.hasTrophy();
        int playerPlace = currentResults.getPlaceForPlayer(currentResults.getPlayerIndex("human"));

        AnimationSequence resultsSequence;

        // When a trophy exists and was won, the hint text is removed. A minimum place of 1 gets a
        // "Place 1st" hint, 3 keeps the animation's own text, and any other number gets "Place in
        // top N".
        if (!hasTrophy) {
            resultsSequence = rightPane.getSequence("endTourneyNoTrophy");
        } else {
            resultsSequence = rightPane.getSequence("endTourneyTrophy");
            boolean wonTrophy = tournament.hasTrophyForPlace(playerPlace);
            if (wonTrophy) {
                resultsSequence.removeView(resultsSequence.getView("trophyText"));
            } else {
                int minimumTrophyPlace = tournament.getMinimumTrophyPlace();
                if (minimumTrophyPlace == 1) {
                    AnimationUtils.setProperty(rightPane, resultsSequence, "trophyText", AnimationSequence.Property.TEXT, "Place 1st to win a trophy");
                } else if (minimumTrophyPlace == 3) {
                    // Carry on
                } else {
                    AnimationUtils.setProperty(rightPane, resultsSequence, "trophyText", AnimationSequence.Property.TEXT,
                            "Place in top " + minimumTrophyPlace + " to win a trophy");
                }
            }
            // The trophy image for the human's place replaces the trophy placeholder.
            String trophyImageName = tournament.getTrophyImage(playerPlace);
            AnimationUtils.addSubstituteImage(rightPane, TROPHY_PLACEHOLDER_IMAGE, trophyImageName);
            AnimationUtils.setProperty(rightPane, resultsSequence, "trophyImage", AnimationSequence.Property.IMAGE_NAME, trophyImageName);
        }

        String placeText = playerPlace + StringUtils.getOrdinalSuffix(playerPlace) + " Place";
        resultsSequence.setProperty(resultsSequence.getView(("playerPlace")), AnimationSequence.Property.TEXT, 0, placeText);

        String synopsis;
        // With no advancing cutoff, the message depends on places 1 to 3. With a cutoff, a
        // qualifying place reports either an advance or, when this is the circuit's last
        // tournament, an unlocked circuit. For example, a cutoff of 4, place 3 and this being the
        // 5th of 5 tournaments gives next index 5 >= 5, so the new-circuit text.
        int numberOfAdvancingPlayers = tournament.getNumberOfAdvancedPlayers();
        if (numberOfAdvancingPlayers == 0) {
            if (playerPlace == 1) {
                synopsis = "Congratulations, you won!";
            } else if (playerPlace == 2) {
                synopsis = "Congratulations! So close to first place!";
            } else if (playerPlace == 3) {
                synopsis = "Congratulations on a respectable finish.";
            } else {
                synopsis = "Better luck next time!";
            }
        } else if ((numberOfAdvancingPlayers < 2 && playerPlace == 1) || playerPlace <= numberOfAdvancingPlayers) {
            Circuit circuit = Circuit.getCircuitContainingTournament(tournament);
            int index = circuit.getIndexOfTournament(tournament) + 1;
            if (index >= circuit.getTournamentCount()) {
                synopsis = "Congratulations, you've unlocked a new circuit!";
            } else {
                synopsis = "Congratulations, you advance to the next tournament!";
            }
        } else {
            if (numberOfAdvancingPlayers >= 2) {
                synopsis = "Place in the top " + numberOfAdvancingPlayers + " to advance to the next tournament.";
            } else {
                synopsis = "Place 1st to advance to the next tournament.";
            }
        }
        resultsSequence.setProperty(resultsSequence.getView("synopsisText"), AnimationSequence.Property.TEXT, 0, synopsis);

        // A completed challenge hides the incomplete text and points challengeReward at the
        // sequence for the reward type, whose amount text is then set. An incomplete challenge
        // hides the complete text and the reward.
        if (saveGame.tournamentResults.getChallengeComplete(tournament.getIdentifier())) {
            resultsSequence.removeView(resultsSequence.getView("incompleteText"));

            String rewardSequenceName;
            switch (tournament.getChallengeRewardType()) {
                case PINS :
                    rewardSequenceName = "challengePinReward";
                    break;
                case TICKETS :
                    rewardSequenceName = "challengeTicketReward";
                    break;
                case EXP :
                    rewardSequenceName = "challengeExpReward";
                    break;
                default :
                    rewardSequenceName = null;
                    break;
            }

            resultsSequence.setProperty(resultsSequence.getView("challengeReward"), AnimationSequence.Property.SEQUENCE_NAME, 0, rewardSequenceName);
            AnimationSequence rewardSequence = rightPane.getSequence(rewardSequenceName);
            rewardSequence.setProperty(rewardSequence.getView("rewardAmount"), AnimationSequence.Property.TEXT, 0, String.valueOf(tournament.getChallengeRewardAmount()));
        } else {
            resultsSequence.removeView(resultsSequence.getView("completeText"));
            resultsSequence.removeView(resultsSequence.getView("challengeReward"));
        }

        Dictionary config = Dictionary.dictionaryWithObjectsAndKeys(HumanPlayer.getPlayer("human"), "player");
        resultsSequence.setStaticConfig(config, resultsSequence.getView("profileImage"));

        String challengeDescription = tournament.getChallengeDescription();
        resultsSequence.setProperty(resultsSequence.getView("challengeDescription"), AnimationSequence.Property.TEXT, 0, challengeDescription);

        return resultsSequence;
    }

    /**
     * Fades to the menu music, installs a new MenuController and shows the main menu.
     */
    private void gotoMainMenu() {
        SoundManager.setMusic("music.ogg", SoundManager.CrossfadeStyle.FADE_OUT);
        saveGame.gameScene.setController(new MenuController(saveGame));
        saveGame.gameScene.getMainMenu().setOnScreen(true);
    }

    /**
     * Its private methods next, replay, displayResults, displayRound, shareFacebook and
     * shareTwitter are invoked by name from button targets and the energy retry. Renaming them
     * breaks those calls.
     */
    @SuppressWarnings("unused") // accessed through reflection
    private class TournamentOverviewAnimationDelegate extends AnimationDelegate {

        @Override
        protected Animation getCustomViewAnimation(AnimationView animation, AnimatedViewInfo viewInfo, AnimationView originalView, String selector) {
            // Maps custom view identifiers to animations. The left and right panes come from the
            // outer fields, and bowler rows and bracket slots are loaded once and then cached.
            String identifier = viewInfo.getIdentifier();
            if (identifier.equals("leftContentView")) {
                return leftPane;
            }
            if (identifier.equals("rightContent")) {
                return rightPane;
            }
            if (identifier.startsWith("bowlerListRow")) {
                int bowlerIndex = Integer.parseInt(identifier.substring(BOWLER_LIST_ROW_INDEX_START));
                if (bowlerRowAnimations[bowlerIndex] == null) {
                    bowlerRowAnimations[bowlerIndex] = Animation.load("bowlerListRow.animation", true);
                    // Row N shows the bowler in place N + 1. For example, bowlerListRow0 shows the
                    // winner.
                    int place = bowlerIndex + 1;
                    String playerId = currentResults.getPlayerID(currentResults.getPlayerForPlace(place));
                    Player player = Player.getPlayer(playerId);
                    if (player == null)
                        Log.w("Player %s does not exist", playerId);

                    AnimationSequence sequence = bowlerRowAnimations[bowlerIndex].getSequence("bowlerListRow");
                    Dictionary config = Dictionary.dictionaryWithObjectsAndKeys(player, "player");
                    sequence.setStaticConfig(config, sequence.getView("playerImage"));
                    sequence.addKeyFrame(sequence.getView("bowlerName"), AnimationSequence.Property.TEXT, 0, player.getName());
                    sequence.addKeyFrame(sequence.getView("bowlerRank"), AnimationSequence.Property.TEXT, 0, String.valueOf(place));

                    int points = currentResults.getScoreForPlayer(currentResults.getPlayerForPlace(place));
                    String pointsStr;
                    Game game = null;
                    if (state != null && state.getCurrentGameContext() != null) {
                        game = state.getCurrentGameContext().game();
                    }
                    // In view-only mode an opponent's score gets a "+" while the human has not
                    // reached frame 9, or when there is no game. This marks the score as partial,
                    // matching the constructor's faking.
                    if (forViewingOnly && !"human".equals(playerId) && (game == null || game.getScoresForPlayer(game.getHumanPlayer()).getFrame() < 9)) {
                        pointsStr = String.valueOf(points) + "+";
                    } else {
                        pointsStr = String.valueOf(points);
                    }
                    sequence.addKeyFrame(sequence.getView("bowlerScore"), AnimationSequence.Property.TEXT, 0, pointsStr);
                }
                return bowlerRowAnimations[bowlerIndex];
            }
            if (identifier.startsWith("elimBracket")) {
                int bracketIndex = Integer.parseInt(identifier.substring(ELIMINATION_BRACKET_INDEX_START));
                if (bowlerBracketAnimations[bracketIndex] == null) {
                    bowlerBracketAnimations[bracketIndex] = Animation.load("elimBracket.animation", true);
                }
                return bowlerBracketAnimations[bracketIndex];
            }
            return super.getCustomViewAnimation(animation, viewInfo, originalView, selector);
        }

        @Override
        protected AnimationSequence getCustomViewSequence(AnimationView animation, AnimatedViewInfo viewInfo, AnimationView originalView, Animation viewAnimation) {
            // Chooses the sequence for a custom view. The left pane uses its "scrollView"
            // sequence, the right pane uses rightSequence, and bracket slots are built per round.
            String identifier = viewInfo.getIdentifier();

            if (identifier.equals("leftContentView"))
                return viewAnimation.getSequence("scrollView");

            if (identifier.equals("rightContent"))
                return rightSequence;

            if (identifier.startsWith("elimBracket")) {
                int index = Integer.parseInt(identifier.substring(ELIMINATION_BRACKET_INDEX_START));
                if (bowlerBracketAnimations[index] == null) {
                    bowlerBracketAnimations[index] = Animation.load("elimBracket.animation", true);
                }
                // Slot N belongs to match N / 2, position N % 2. For example, elimBracket5 is
                // match 2, position 1.
                int playerIndex = index / 2;
                int pairIndex = index % 2;
                String sequenceName;
                // A slot is drawn red while its round is unplayed or when its player won the
                // match, and grey for the loser.
                if (displayedRound >= currentResults.getRoundsPlayed() || bracket.getWinner(displayedRound, playerIndex) == bracket.getPlayer(displayedRound, playerIndex, pairIndex)) {
                    sequenceName = "bracket_red";
                } else {
                    sequenceName = "bracket_grey";
                }
                AnimationSequence bracketSequence = bowlerBracketAnimations[index].getSequence(sequenceName);
                // The slot is filled with its player's name, overall place and picture for
                // displayedRound.
                int player = bracket.getPlayer(displayedRound, playerIndex, pairIndex);
                String id = currentResults.getPlayerID(player);
                Player bowler = Player.getPlayer(id);
                Object[] items = {bowler, "player"};
                Dictionary config = Dictionary.dictionaryWithObjectsAndKeys(items);

                bracketSequence.setProperty(bracketSequence.getView("bowlerName"), AnimationSequence.Property.TEXT, 0, bowler.getName());
                int rank = currentResults.getPlaceForPlayer(player);
                bracketSequence.setProperty(bracketSequence.getView("bowlerRank"), AnimationSequence.Property.TEXT, 0, String.valueOf(rank));

                bracketSequence.setStaticConfig(config, bracketSequence.getView("playerImage"));

                return bracketSequence;
            }
            return super.getCustomViewSequence(animation, viewInfo, originalView, viewAnimation);
        }

        @Override
        protected void configureScrollViewContent(AnimationView animation, AnimatedViewInfo viewInfo, ScrollView scrollView, Dictionary config) {
            // Puts the shared scroll content into the "scrollView" container with clipping and a
            // vertical scroll bar.
            if (viewInfo.getIdentifier().equals("scrollView")) {
                scrollView.setContentView(scrollViewContent);
                scrollView.setClippingEnabled(true);
                scrollView.setShowsVerticalScrollBar(true);
            }
        }


        @Override
        public View willLoadView(AnimationView animationView, AnimatedViewInfo viewInfo) {
            String identifier = viewInfo.getIdentifier();
            // The replay and continue buttons are built from the style named in their static
            // config. The continue button shows no energy cost when the tournament is finished or
            // view-only, while replay always shows the tournament's fee; a fee of 0 still shows
            // "0".
            if (identifier.equals(REPLAY_BUTTON_IDENTIFIER) || identifier.equals(CONTINUE_BUTTON_IDENTIFIER)) {
                Animation animation = Animation.load(animationView.getSequence().getStaticConfig(viewInfo).getString("style") + ".animation", true);
                boolean positiveAction = CONTINUE_BUTTON_IDENTIFIER.equals(identifier);
                int fee;
                if (positiveAction && (currentResults.finished() || forViewingOnly)) {
                    fee = -1;
                } else {
                    fee = state.getTournament().getEnergyFee();
                }
                if (fee >= 0) {
                    AnimationUtils.setPropertyInAllSequences(animation, "energyAmount", AnimationSequence.Property.TEXT, "" + fee);
                } else {
                    animation.removeView(animation.getView("energyAmount"));
                }
                PBAAnimationButton button = new PBAAnimationButton(animation);
                if (positiveAction) {
                    // The targets are method names on this delegate, resolved when the button is
                    // pressed.
                    button.setTarget(this, "next");
                } else {
                    button.setTarget(this, "replay");
                }
                return button;
            }
            // The three picture views are created as PlayerImageView; their player is set in
            // applyStaticConfig.
            if (identifier.equals("playerImage") || identifier.equals("opponentImage") || identifier.equals("profileImage")) {
                return new PlayerImageView();
            }
            return super.willLoadView(animationView, viewInfo);
        }

        @Override
        public void applyStaticConfig(AnimationView animation, AnimatedViewInfo animationItem, View view) {
            String identifier = animationItem.getIdentifier();

            // The replay and continue buttons only receive their titles and focus registration.
            // The other custom views go through the default configuration first.
            if (identifier.equals(REPLAY_BUTTON_IDENTIFIER) || identifier.equals(CONTINUE_BUTTON_IDENTIFIER)) {
                ((AnimationButton) view).setTitle(identifier.equals(REPLAY_BUTTON_IDENTIFIER) ? grayButtonTitle : blueButtonTitle);
                if (MainApplication.getMainApplication().hasFocusNavigation()) {
                    updateFocusItem(animation, animationItem, view);
                }
            } else {
                super.applyStaticConfig(animation, animationItem, view);

                if (animationItem.getType() == AnimatedViewInfo.Type.CUSTOM) {
                    // The Results tab stays disabled until the tournament is finished and is
                    // selected when the results list is shown.
                    if (identifier.equals(RESULTS_SELECTOR_BUTTON_IDENTIFIER)) {
                        AnimationButton button = (AnimationButton) view;
                        button.setTitle("Results");
                        button.setBehavior(AbstractButton.Behavior.RADIO);
                        button.setDisabled(!currentResults.finished());
                        if (displayedRound == currentResults.getTotalRounds()) {
                            button.setSelected(true);
                        }
                    } else if (identifier.startsWith(ROUND_SELECTOR_BUTTON_ID_PREFIX)) {
                        AnimationButton button = (AnimationButton) view;
                        button.setTitle("Round " + button.tag);
                        button.setBehavior(AbstractButton.Behavior.RADIO);
                        // Round tabs are enabled up to one past the played rounds. For example,
                        // with 2 rounds played, tabs 1 to 3 are enabled, and the tab equal to
                        // displayedRound + 1 is selected.
                        button.setDisabled(currentResults.getRoundsPlayed() + 1 < button.tag);
                        if (displayedRound + 1 == button.tag) {
                            button.setSelected(true);
                        }
                    } else if (identifier.equals(POWER_BAR_IDENTIFIER)) {
                        ((PowerBar) view).setValue(opponentPower * 0.1f, false);
                    } else if (identifier.equals(HOOK_BAR_IDENTIFIER)) {
                        ((PowerBar) view).setValue(opponentHook * 0.1f, false);
                    } else if (identifier.equals(CONTROL_BAR_IDENTIFIER)) {
                        ((PowerBar) view).setValue(opponentControl * 0.1f, false);
                    }
                }

                // Picture views take their player from the "player" entry in the static config set
                // up by the configureRightPane methods or the delegate.
                if (view instanceof PlayerImageView) {
                    Dictionary config = animation.getSequence().getStaticConfig(animationItem);
                    ((PlayerImageView) view).setPlayer((Player) config.get("player"));
                }
            }

        }


        @Override
        protected FocusableItem updateFocusItem(AnimationView animationView, AnimatedViewInfo viewInfo, View view, Dictionary focusInfo, FocusableItem item,
                String identifier) {
            // The scroll view's focus item is replaced with the custom leaf so that focus can jump
            // out of content that does not scroll.
            if (viewInfo.getIdentifier().equals("scrollView") && !(item instanceof MainContentScrollViewFocusLeaf)) {
                item = new MainContentScrollViewFocusLeaf();
            }

            return super.updateFocusItem(animationView, viewInfo, view, focusInfo, item, identifier);
        }

        @Override
        public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
            // When the close sequence finishes, input is re-enabled, the pending action runs once
            // and the screen detaches. When the open sequence finishes, input is re-enabled, focus
            // goes to the continue button and the save game's screenshot is updated.
            if (sequence.getName().equals("GameInfoDisplay_close")) {
                animating = false;
                if (onClose != null) {
                    onClose.run();
                    onClose = null;
                }
                removeFromParent();
            } else if (sequence.getName().equals("GameInfoDisplay_open")) {
                animating = false;
                FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
                layer.setFocus(CONTINUE_BUTTON_IDENTIFIER, FocusDisplayer.NavigationType.PROGRAMMATIC);
                saveGame.updateScreenshot();
            }
            super.didFinishSequence(animationView, sequence);
        }

        private void next() {
            // The first-game analytics event is logged before the animating check, so a press
            // during an animation still logs it.
            if (NewUserHandler.getGamesPlayed() == 0) {
                Analytics.logEvent("Energy for first game spent");
            }
            if (animating)
                return;
            SoundManager.playConfirm();
            nextNoDing();
        }

        private void nextNoDing() {
            if (animating)
                return;
            // Energy is charged only when continuing into a game of an unfinished tournament that
            // is actually being played. If the player cannot afford it, the purchase dialog can
            // call nextNoDing again by name.
            if ((!currentResults.finished() && !forViewingOnly)) {
                // Check for enough energy first
                if (!checkEnergyFee("nextNoDing")) {
                    return;
                }
            }
            closeAndContinue();
        }

        private void closeAndContinue() {
            if (animating)
                return;
            // Setting animating here blocks repeat presses until the close sequence ends and
            // onClose runs.
            animating = true;
            dialog.setSequence(dialogAnimation.getSequence("GameInfoDisplay_close"));
            if (forViewingOnly) {
                // View-only close just gives the scene back its previous controller and forgets
                // it.
                onClose = new Runnable() {

                    @Override
                    public void run() {
                        saveGame.gameScene.setController(previousController);
                        previousController = null;
                    }

                };
            } else {
                onClose = new Runnable() {

                    @Override
                    public void run() {
                        // Continue with the replayed state if one was started.
                        GameState stateToContinue = stateForOnClose == null ? state : stateForOnClose;
                        // When the series has another game, the energy tutorial is shown first if
                        // the tournament costs energy. The next game is then started under a game
                        // controller, skipping the menu path below.
                        if (stateToContinue.getSeries().canStartNewGameInSeries()) {
                            if (state.getTournament().getEnergyFee() > 0) {
                                removeFromParent();
                                Tutorials.display(saveGame, Tutorials.Message.ENERGY, true);
                            }
                            stateToContinue.startNextGame();
                            saveGame.gameScene.setController(GameControllerFactory.makeController(stateToContinue));
                            return;
                        }
                        Tournament tournament = stateToContinue.getTournament();
                        int numberOfAdvancingPlayers = tournament.getNumberOfAdvancedPlayers();
                        int place = stateToContinue.getTournamentResult().getPlaceForPlayer(stateToContinue.getTournamentResult().getPlayerIndex("human"));
                        // With no advancing cutoff, a top-3 finish counts as advancing; otherwise
                        // the place must be within the cutoff. Advancing opens either the next
                        // tournament in the circuit or the next circuit.
                        if (numberOfAdvancingPlayers == 0 ? place <= 3 : place <= numberOfAdvancingPlayers) {
                            Circuit currentCircuit = Circuit.getCircuitContainingTournament(tournament);
                            int nextTournamentIndex = currentCircuit.getIndexOfTournament(tournament) + 1;
                            if (nextTournamentIndex >= currentCircuit.getTournamentCount()) {
                                Circuit nextCircuit;
                                // Past the last circuit of its type, completedSeries decides where
                                // to go. Otherwise the next circuit in global order is opened.
                                int nextCircuitIndex = Circuit.getIndexOfCircuit(currentCircuit.getType(), currentCircuit) + 1;
                                if (nextCircuitIndex >= Circuit.getCircuitCount(currentCircuit.getType())) {
                                    // The current circuit type has been finished -- see whether to move on to the bonus circuits.
                                    nextCircuit = completedSeries(currentCircuit);
                                } else {
                                    nextCircuit = Circuit.getCircuit(Circuit.getIndexOfCircuit(currentCircuit) + 1);
                                }
                                CircuitList.openToCircuit(saveGame, nextCircuit);
                            } else {
                                TournamentList.openToTournament(saveGame, currentCircuit.getTournament(nextTournamentIndex));
                            }
                        }
                        SoundManager.setMusic("music.ogg", SoundManager.CrossfadeStyle.FADE_OUT);
                        // The series is finished after the list has been opened, then the main
                        // menu, top bar and rating prompt are shown.
                        saveGame.gameStates.finishGameSeries(stateToContinue, GameState.GameFinishReason.COMPLETED);
                        saveGame.gameScene.getMainMenu().setOnScreen(true);
                        saveGame.gameScene.setController(new MenuController(saveGame));
                        TopBar.setTopBarShowing(true);

                        MainApplication.getMainApplication().showRateInterstitial();
                    }

                };
            }
            // Focus is cleared so that key presses during the close sequence do not reach the
            // dialog's buttons.
            FocusManager.getSharedManager().getCurrentLayer().setDefaultFocus(null);
            FocusManager.getSharedManager().getCurrentLayer().setFocus((FocusableItem) null, FocusDisplayer.NavigationType.PROGRAMMATIC);
        }

        /**
         * Decides where to go after the last circuit of a type. Non-career circuits simply return
         * themselves. For career, it scans the bonus circuits; when one is not gold, it removes
         * the screen and asks whether to go for gold, returning the first such circuit on OK and
         * forCircuit otherwise.
         */
        private Circuit completedSeries(Circuit forCircuit) {
            if (forCircuit.getType() != Circuit.CircuitType.CAREER) {
                return forCircuit;
            }
            int bonusCircuitCount = Circuit.getCircuitCount(Circuit.CircuitType.BONUS);
            boolean finished = true;
            Circuit nextCircuitIfUnfinished = null;
            boolean needGold = true;
            boolean anyBronze = false;
            for (int i = 0; i < bonusCircuitCount; i++) {
                Circuit circuit = Circuit.getCircuit(Circuit.CircuitType.BONUS, i);
                StarState state = circuit.getStarState(saveGame);
                // finished stays true only while every bonus circuit seen is GOLD. needGold stays
                // true only while each one satisfies StarState.min(BRONZE, state) == BRONZE.
                finished &= (state == StarState.GOLD);
                needGold &= (StarState.min(StarState.BRONZE, state) == StarState.BRONZE);
                // anyBronze turns true once needGold is true at any step, or once any tournament
                // of a circuit meets the same BRONZE test.
                anyBronze |= needGold;
                if (!anyBronze) {
                    int tournamentCount = circuit.getTournamentCount();
                    for (int j = 0; j < tournamentCount; j++) {
                        Tournament tournament = circuit.getTournament(j);
                        if (StarState.min(StarState.BRONZE, tournament.getStarState(saveGame)) == StarState.BRONZE) {
                            anyBronze = true;
                            break;
                        }
                    }
                }
                // This records the first bonus circuit at which finished turns false, which is the
                // first one not at GOLD.
                if (!finished && nextCircuitIfUnfinished == null) {
                    // This is the first unfinished circuit -- remember this because it is the one we will move to
                    // if we aren't fully done yet.
                    nextCircuitIfUnfinished = circuit;
                }
            }
            if (nextCircuitIfUnfinished != null) {
                removeFromParent();
                // This means there is an unfinished bonus circuit
                String circuitName = forCircuit.getName();
                if (!anyBronze || !needGold || !finished) {
                    DialogView.DialogResult result = AnimationDialog.showDialog(saveGame, "But wait... there's more!", "Congratulations! You've completed the " + circuitName
                            + ", but more challenges await!", "Go for GOLD in the Bonus Circuits!", "GO!", "No Thanks");
                    if (result == DialogView.DialogResult.OK) {
                        return nextCircuitIfUnfinished;
                    }
                }
            }

            return forCircuit;
        }

        /**
         * Set by replay when the new series state is accepted, so onClose continues with it
         * instead of the original state.
         */
        private GameState stateForOnClose;

        private void replay() {
            if (animating)
                return;

            // The energy check comes first, so the purchase dialog can retry replay by name.
            if (!checkEnergyFee("replay"))
                return;

            // The old series is closed as completed before the new one for the same tournament is
            // created.
            saveGame.gameStates.finishGameSeries(state, GameState.GameFinishReason.COMPLETED);
            GameState newState = new GameState(state.saveGame, new GameSeries.TournamentGameSeries(saveGame, state.getTournament()));
            // If the state list rejects the new state, it is discarded and onClose continues with
            // the original state.
            if (saveGame.gameStates.addCurrentState(newState)) {
                stateForOnClose = newState;
            } else {
                newState.discardWithoutUsing(saveGame);
            }
            closeAndContinue();
        }

        private boolean checkEnergyFee(final String methodToRestartAfterEnergyPurchase) {
            // A negative fee is treated as 0. When spending fails, the purchase dialog is shown
            // and its callback reflectively calls the named method on this delegate, so callers
            // must pass an exact method name.
            int fee = state.getTournament().getEnergyFee();
            if (fee < 0) {
                fee = 0;
            }
            if (!saveGame.energy.spendEnergy(fee)) {
                NotEnoughEnergyDialog.displayNotEnoughEnergyDialog(saveGame, fee, new Runnable() {

                    @Override
                    public void run() {
                        ReflectionUtils.executeMethod(ReflectionUtils.findMethod(TournamentOverviewAnimationDelegate.this, methodToRestartAfterEnergyPurchase),
                                TournamentOverviewAnimationDelegate.this);
                    }

                });
                return false;
            }
            return true;
        }

        private ShareContext makeShareContext() {
            String place = getOrdinalPlaceString();
            String tournamentName = state.getTournament().getName();
            int score = currentResults.getScoreForPlayer(currentResults.getPlayerIndex("human"));
            int numRounds = currentResults.getRoundsPlayed();

            String scoreText;
            if (numRounds == 1) {
                scoreText = "(Score: " + score + ")";
            } else {
                // Average with one decimal, truncated. For example, 605 over 3 rounds gives 10 *
                // 605 / 3 = 2016, then 201.6. A single round shows the raw score.
                float averageScore = 0.1f * (10 * score / numRounds);
                scoreText = "(Average Score: " + averageScore + ")";
            }
            // Finished results share place, name and score. In-progress results also include the
            // number of rounds played.
            if (currentResults.finished()) {
                return new ShareContext(place, tournamentName, scoreText);
            } else {
                return new ShareContext(place, String.valueOf(numRounds), tournamentName, scoreText);
            }
        }

        /**
         * Picks the "completed" or "current" template depending on whether the tournament is
         * finished; the context values fill its placeholders.
         */
        private void shareFacebook() {
            ShareContext context = makeShareContext();
            if (currentResults.finished()) {
                ShareUtil.shareFacebook(context, new String[]{"completed"},
                        "I got %s place in %s in PBA Bowling Challenge on Android!",
                        "Download it FREE and see how well you can do!");
            } else {
                ShareUtil.shareFacebook(context, new String[]{"current"},
                        "I'm in %s place after game %s of %s in PBA Bowling Challenge on Android!",
                        "Download it FREE and see how well you can do!");
            }
        }

        private void shareTwitter() {
            ShareContext context = makeShareContext();

            if (currentResults.finished()) {
                ShareUtil.shareTwitter(context, new String[]{"completed"}, "I got %s place in %s in PBA Bowling Challenge! %s");
            } else {
                ShareUtil.shareTwitter(context, new String[]{"current"}, "I'm in %s place after game %s of %s in PBA Bowling Challenge! %s");

            }
        }

        private void displayResults() {
            // Passing the total number of rounds makes displayEliminationRound show the results
            // list.
            displayEliminationRound(currentResults.getTotalRounds());
        }

        private void displayRound(AbstractButton<AnimationButton> button) {
            // Button tags are 1-based and bracket rounds are 0-based, so tag 2 shows round 1.
            displayEliminationRound(button.tag - 1);
        }

        private void back() {
            if (animating)
                return;
            animating = true;

            // A series in which no game has started is discarded, so backing out leaves no partial
            // tournament behind.
            if (state.getSeries().gamesStarted() == 0) {
                Log.i("Finishing tournament (back)");
                saveGame.gameStates.finishGameSeries(state, GameState.GameFinishReason.DISCARDED);
            }
            dialog.setSequence(dialogAnimation.getSequence("GameInfoDisplay_close"));

            onClose = new Runnable() {
                @Override
                public void run() {
                    gotoMainMenu();
                    MainApplication.getMainApplication().showRateInterstitial();
                }
            };
        }

        /**
         * Scroll view focus leaf. When the content is less than one pixel taller than the view, it
         * moves focus straight out: down to the bottom buttons, and up to the header group or, if
         * that group is missing, the pro shop button. Otherwise the normal scrolling behavior
         * applies.
         */
        private class MainContentScrollViewFocusLeaf extends ScrollViewFocusLeaf {
            public MainContentScrollViewFocusLeaf() {
                super("scrollView");
            }

            @Override
            public FocusableItem forwardFocus(FocusDisplayer.NavigationType direction) {
                ScrollView scrollView = getScrollView();
                if (scrollView.getContentView().getHeight() - scrollView.getHeight() < 1) {
                    if (direction == FocusDisplayer.NavigationType.DOWN) {
                        return layer.getFocusItem("bottomButtons");
                    }
                    if (direction == FocusDisplayer.NavigationType.UP) {
                        // The scroll view is not going to scroll anyway, so go to the header group,
                        // falling back to the pro shop button.
                        FocusableItem item = layer.getFocusItem("headerGroup");
                        if (item == null) {
                            item = layer.getFocusItem("button_proshop");
                        }
                        return item;
                    }
                }
                return super.forwardFocus(direction);
            }
        }
    }
}

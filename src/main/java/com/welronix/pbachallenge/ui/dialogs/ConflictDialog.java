/*
 * Shows a modal list of saved game states that conflict, with one row per state, and hands the
 * state the user picks to a delegate. The dialogs share static state: one current dialog, a set of
 * dialogs waiting for it to finish hiding, and a global flag that holds a dialog back until
 * showing is allowed. show either makes this dialog current, or closes the dialog on screen and
 * waits for its hide notification. close plays the "dialog close" sequence, and the end of that
 * sequence clears the current dialog and posts the notification. An inner animation delegate
 * builds each row from a row animation, fills in its save details and wires the resume buttons to
 * focus navigation and selection.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PlayerImageView;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusNavigationItem;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Deprecated
public class ConflictDialog extends View {
    public static final String CONFLICT_DIALOG_DID_HIDE_NOTIFICATION = "PBAConflictDialogDidHide";
    public static final String CONFLICT_DIALOG_WILL_SHOW_NOTIFICATION = "PBAConflictDialogWillShow";

    /**
     * The dialog currently presented (or about to be), and the dialogs waiting for it to be hidden before they
     * show themselves.
     */
    private static ConflictDialog currentDialog;
    private static Set<ConflictDialog> waitingDialogs = new HashSet<ConflictDialog>();
    /**
     * Global switch checked by show. While false, a dialog can become current without being
     * displayed, and turning the switch on through setConflictDialogAllowed displays that pending
     * dialog.
     */
    private static boolean conflictDialogsCanShow;
    /**
     * Set once by doShow, so the dialog is added to the window and gets its focus layer at most
     * once. show also reads it to decide whether the current dialog must be closed first.
     */
    private boolean shown;

    /**
     * Set when the close sequence starts and never cleared, so a closing dialog ignores further
     * close calls and resume presses.
     */
    private boolean animating;
    private AnimationView view;
    private Animation animation;
    private ConflictDialogAnimationDelegate animationDelegate;
    /**
     * One cached view per conflicting state, indexed like statesInConflict; the index is also the
     * resume button's tag.
     */
    private AnimationView[] rows;

    private AnimationView scrollviewContent;
    private ScrollView scrollView;
    private ConflictDialogDelegate dialogDelegate;
    private List<GameState> statesInConflict;
    /**
     * Focus layer filled while the constructor builds the views, then kept off the focus stack
     * until doShow pushes it and close removes it.
     */
    private FocusLayer myLayer;

    public interface ConflictDialogDelegate {

        /**
         * Called right after the dialog starts closing, with the state behind the pressed row and
         * the full list it came from.
         */
        public void resolveConflict(ConflictDialog dialog, GameState chosenState, List<GameState> statesInConflict);
    }

    public ConflictDialog(List<GameState> stateList, ConflictDialogDelegate delegate) {
        // Pushing a fresh layer before building the views collects the focus items they create
        // into it. popLayer below takes that layer back out, so nothing in the dialog is focusable
        // until it is shown.
        FocusManager.getSharedManager().pushLayer();
        statesInConflict = stateList;
        dialogDelegate = delegate;
        view = new AnimationView();
        animation = Animation.load("conflictDialog_scrolling.animation", true);
        animationDelegate = new ConflictDialogAnimationDelegate();
        view.setDelegate(animationDelegate);

        // The rows array and the "content" sequence are adjusted before the open sequence is set.
        // The delegate must already exist here because setRowCount builds each row through it.
        setRowCount(stateList.size());

        view.setSequence(animation.getSequence("dialog open"));
        myLayer = FocusManager.getSharedManager().popLayer();
        setSize(Director.screenSize);
        addSubview(view);
        view.setPosition(AnchorAlignment.align(AnchorAlignment.MIDDLE_CENTER, view.getSize(), Director.screenSize));
        
        IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "presented conflict dialog to user");
    }

    /**
     * Builds every row view, then reshapes the template "content" sequence, which defines row0 and
     * row1, to hold exactly rowCount rows. The row pitch is the y distance from row0 to row1.
     * Extra rows are copies of row0 placed at that pitch, and the sequence height changes by one
     * pitch for each row above or below two. With row0 at y 10 and row1 at y 60, four rows put
     * row2 at 110 and row3 at 160 and grow the height by 100; one row removes row1 and shrinks the
     * height by 50.
     */
    private void setRowCount(int rowCount) {
        rows = new AnimationView[rowCount];
        int i;
        for (i = 0; i < rowCount; i++) {
            animationDelegate.makeGameView(i);
        }
        AnimationSequence sequence = animation.getSequence("content");
        AnimatedViewInfo view0 = sequence.getView("row0");
        AnimatedViewInfo view1 = sequence.getView("row1");
        float yPos0 = sequence.getFloatProperty(view0, AnimationSequence.Property.POSITION_Y, 0);
        float yPos1 = sequence.getFloatProperty(view1, AnimationSequence.Property.POSITION_Y, 0);
        float rowHeight = yPos1 - yPos0;
        for (i = 2; i < rowCount; i++) {
            AnimatedViewInfo rowView = new AnimatedViewInfo(animation, "row" + i, view0.getType());
            sequence.copyView(view0, rowView);
            sequence.setProperty(rowView, AnimationSequence.Property.POSITION_Y, 0, yPos0 + i * rowHeight);
        }

        // Runs only for fewer than two rows: one row removes row1, and zero rows removes both row0
        // and row1.
        for (i = rowCount; i < 2; i++) {
            sequence.removeView(sequence.getView("row" + i));
        }

        sequence.setHeight(sequence.getHeight() + rowHeight * (rowCount - 2));
    }

    /**
     * Only a change of the flag has any effect. Enabling it displays the current dialog if show
     * left one pending; disabling it hides nothing already on screen.
     */
    public static void setConflictDialogAllowed(boolean allowConflictDialogs) {
        if (conflictDialogsCanShow != allowConflictDialogs) {
            conflictDialogsCanShow = allowConflictDialogs;
            if (allowConflictDialogs) {
                if (currentDialog != null) {
                    currentDialog.doShow();
                }
            }
        }
    }

    /**
     * If the current dialog is on screen, this one registers for its hide notification, closes it
     * and waits; the notification brings it back here. Otherwise pending waiters are dropped and
     * this dialog becomes current, replacing any current dialog that was never displayed. It is
     * displayed only if dialogs are allowed.
     */
    public void show() {
        if (currentDialog != null && currentDialog.shown) {
            waitingDialogs.add(this);
            NotificationCenter.getDefaultCenter().addObserver(this, "previousDialogDidHide", CONFLICT_DIALOG_DID_HIDE_NOTIFICATION, currentDialog);
            currentDialog.close();
            return;
        }

        waitingDialogs.clear();

        currentDialog = this;
        if (conflictDialogsCanShow) {
            doShow();
        }
    }

    /**
     * Observers are removed first, so the hide notification from closing the current dialog
     * doesn't make any waiting dialog show itself.
     */
    public static void closeCurrentDialog() {
        for (ConflictDialog dialog : waitingDialogs) {
            NotificationCenter.getDefaultCenter().removeObserver(dialog);
        }
        waitingDialogs.clear();
        if (currentDialog != null) {
            currentDialog.close();
        }
    }

    private void doShow() {
        if (!shown) {
            shown = true;
            // Listeners get the notification before the dialog is added to the key window and
            // before its focus layer is pushed.
            NotificationCenter.getDefaultCenter().postNotification(CONFLICT_DIALOG_WILL_SHOW_NOTIFICATION, this);
            Director.getKeyWindow().addSubview(this);
            FocusManager.getSharedManager().pushLayer(myLayer);
        }
    }

    /**
     * Registered by name in show as the observer of the previous dialog's hide notification. The
     * waiting dialog goes through show again only while the game services report a signed-in user;
     * otherwise it is dropped.
     */
    private void previousDialogDidHide(Notification notification) {
        waitingDialogs.remove(this);
        if (ServicesManager.getInstance().getSignedIn()) {
            show();
        }
    }

    /**
     * Starts the close animation, and the dialog stays on screen until didFinishSequence sees
     * "dialog close" end. The focus layer is removed at once, so input stops reaching the rows
     * during the animation.
     */
    private void close() {
        if (animating) {
            return;
        }
        animating = true;
        view.setSequence(animation.getSequence("dialog close"));
        FocusManager.getSharedManager().removeLayer(myLayer);
    }

    private class ConflictDialogAnimationDelegate extends AnimationDelegate {

        protected View createCustomView(String type, Dictionary config, AnimationView animationView,
                AnimatedViewInfo viewInfo) {
            String viewId = viewInfo.getIdentifier();
            // Views named "row" plus a number come from the row cache, so "row3" maps to index 3.
            // A suffix that doesn't parse falls back to index 0.
            if (viewId.startsWith("row") && viewId.length() > 3) {
                int id = PropertyListFetcher.convertToInt(viewId.substring(3), 0);
                return makeGameView(id);
            } else {
                return super.createCustomView(type, config, animationView, viewInfo);
            }
        }

        /**
         * The content view is created once and reused if the scroll view is configured again. Its
         * "content" sequence is the one setRowCount resized, and the scroll size is reset after
         * sizing so scrolling covers every row.
         */
        protected void configureScrollViewContent(AnimationView view, AnimatedViewInfo viewInfo, ScrollView scrollView,
                Dictionary staticConfig) {
            if (scrollviewContent == null) {
                scrollviewContent = new AnimationView();
                scrollviewContent.setDelegate(this);
                scrollviewContent.setSequence(animation.getSequence("content"));
            }
            ConflictDialog.this.scrollView = scrollView;
            scrollView.setClippingEnabled(true);

            scrollView.getContentView().addSubview(scrollviewContent);
            scrollView.getContentView().sizeToFit();
            scrollView.resetScrollSize();
        }

        public View willLoadView(AnimationView view, AnimatedViewInfo viewInfo) {
            // makeGameView casts the "opponentImage" view to PlayerImageView, so that view must be
            // created here.
            if (viewInfo.getIdentifier().equals("opponentImage")) {
                return new PlayerImageView();
            }
            return super.willLoadView(view, viewInfo);
        }

        public void didFinishSequence(AnimationView view, AnimationSequence sequence) {
            // Only the end of the close sequence matters. The current slot is cleared before the
            // hide notification goes out, so a waiting dialog that reacts by calling show finds no
            // shown dialog and becomes current.
            if (sequence.getName().equals("dialog close")) {
                currentDialog = null;
                NotificationCenter.getDefaultCenter().postNotification(CONFLICT_DIALOG_DID_HIDE_NOTIFICATION, ConflictDialog.this);
                removeFromParent();
            }
        }

        /**
         * Rows are built once per index and cached. configureGameInfo edits the row animation
         * before setSequence plays it. The resume button is then looked up under the indexed
         * identifier that configureGameInfo gave it.
         */
        private View makeGameView(int index) {
            if (rows[index] == null) {
                rows[index] = new AnimationView();
                Animation anim = Animation.load("resumeGameRow.animation", true);
                GameState state = statesInConflict.get(index);
                configureGameInfo(anim, state, index);
                rows[index].setDelegate(this);
                rows[index].setSequence(anim.getSequence("gameInfo"));
                // The opponent portrait is set only when the state has a game in progress.
                if (state != null && state.getCurrentGameContext() != null && state.getCurrentGameContext().game() != null) {
                    PlayerImageView imageView = (PlayerImageView) rows[index].getViewWithID("opponentImage");
                    if (imageView != null) {
                        imageView.setPlayer(state.getCurrentGameContext().game().getNonHumanPlayer());
                    }
                }
                // The tag ties the button back to its row: resume uses it to pick the state, and
                // focusOnRow uses it to find the row to scroll to.
                rows[index].getView("button_resume" + index).tag = index;
            }
            return rows[index];
        }

        /**
         * Writes one state's details into the row animation. The device label is "LOCAL SAVE" when
         * the state's device ID matches this installation's persistent ID; otherwise it is the
         * stored device name, or "OTHER SAVE" if there is none. Place is shown only inside a
         * tournament, and the average only after at least one round; 450 points over 3 rounds
         * gives "150.0 average". Views with nothing to show are removed.
         */
        private void configureGameInfo(Animation animationToConfigure, GameState state, int rowIndex) {
            AnimationSequence gameInfoSequence = animationToConfigure.getSequence("gameInfo");

            Location location = state.getSeries().getLocation();
            String locationImageName = null;
            if (location != null) {
                locationImageName = location.getQuickplayImageName();
            }
            if (locationImageName != null) {
                AnimationUtils.addSubstituteImage(animationToConfigure, "location_quickplay_theDive.ctx", locationImageName);
            } else {
                Assert.isTrue(false, "No location available for %s (%s)", state.getSeries(), state.getSeries().getLocation());
            }

            String deviceName = null;
            if (ConcreteApplication.getConcreteApplication().getPersistentID().equals(state.getDeviceID())) {
                deviceName = "LOCAL SAVE";
            } else {
                deviceName = state.getDeviceName();
                if (deviceName == null) {
                    deviceName = "OTHER SAVE";
                }
            }
            AnimationUtils.setProperty(animationToConfigure, gameInfoSequence, "local", AnimationSequence.Property.TEXT, deviceName);
            AnimationUtils.setProperty(animationToConfigure, gameInfoSequence, "location", AnimationSequence.Property.IMAGE_NAME,
                    locationImageName);
            AnimationUtils.setProperty(animationToConfigure, gameInfoSequence, "tournamentName", AnimationSequence.Property.TEXT,
                    state.getSeries().getSeriesDisplayName());
            Date saveDate = state.getSaveDate();
            String saveTimeString = (saveDate != null) ? DateFormat.getDateTimeInstance(DateFormat.SHORT,
                    DateFormat.SHORT).format(saveDate) : "";
            AnimationUtils.setProperty(animationToConfigure, gameInfoSequence, "date", AnimationSequence.Property.TEXT, saveTimeString);

            // Place comes from the tournament result's ranking of the player entry keyed "human".
            if (state.getTournament() != null) {
                TournamentResult result = state.getTournamentResult();
                int place = result.getPlaceForPlayer(result.getPlayerIndex("human"));
                String placeDesc = place + StringUtils.getOrdinalSuffix(place) + " place";
                AnimationUtils.setProperty(animationToConfigure, gameInfoSequence, "place", AnimationSequence.Property.TEXT, placeDesc);
            } else {
                animationToConfigure.removeView(animationToConfigure.getView("place"));
            }

            TournamentResult result = state.getTournamentResult();
            int roundsPlayed;
            if (result != null && (roundsPlayed = result.getRoundsPlayed()) > 0) {
                String average = String.format("%.1f average", result.getScoreForPlayer(result.getPlayerIndex("human"))
                        / (float) roundsPlayed);
                AnimationUtils.setProperty(animationToConfigure, gameInfoSequence, "average", AnimationSequence.Property.TEXT, average);
            } else {
                animationToConfigure.removeView(animationToConfigure.getView("average"));
            }

            Game currentGame = null;
            GameContext currentContext = state.getCurrentGameContext();

            if (currentContext != null) {
                currentGame = currentContext.game();
            }

            // Picks the detail sub-sequence: no game in progress gives "betweenRounds", a game
            // with more than one player gives "elimination", and a single-player game gives
            // "pinfall".
            String sequenceName;
            if (currentGame == null) {
                sequenceName = "betweenRounds";
            } else if (currentGame.getPlayerCount() > 1) {
                sequenceName = "elimination";
            } else {
                sequenceName = "pinfall";
            }

            AnimationUtils.setProperty(animationToConfigure, gameInfoSequence, "currentGameDetails", AnimationSequence.Property.SEQUENCE_NAME,
                    sequenceName);

            AnimationSequence currentGameDetails = animationToConfigure.getSequence(sequenceName);

            // Round and frame are shown one-based: 2 rounds played gives "Round 3", and frame
            // index 4 gives "Frame 5". The score is the human's total through frame index 9.
            if (result != null) {
                AnimationUtils.setProperty(animationToConfigure, currentGameDetails, "round", AnimationSequence.Property.TEXT,
                        "Round " + (result.getRoundsPlayed() + 1));
            } else {
                animationToConfigure.removeView(animationToConfigure.getView("round"));
            }
            if (currentGame != null) {
                Scores scores = currentGame.getScoresForPlayer(HumanPlayer.getSharedHumanPlayer());
                AnimationUtils.setProperty(animationToConfigure, currentGameDetails, "frame", AnimationSequence.Property.TEXT,
                        "Frame " + (scores.getFrame() + 1));
                AnimationUtils.setProperty(animationToConfigure, currentGameDetails, "score", AnimationSequence.Property.TEXT, "Score: "
                        + scores.getScoreThroughFrame(9));
                Player opponent = currentGame.getNonHumanPlayer();
                if (opponent != null) {
                    AnimationUtils.setProperty(animationToConfigure, currentGameDetails, "opponentName", AnimationSequence.Property.TEXT,
                            opponent.getName());
                    AnimationUtils.setProperty(animationToConfigure, currentGameDetails, "proStatus", AnimationSequence.Property.TEXT,
                            opponent.getSkillLevelName());
                }
            }

            // Each row's resume button is renamed with its index and chained to its neighbours for
            // up/down navigation, so row 2 gets up "button_resume1" and down "button_resume3".
            // Only row 0 takes default focus.
            AnimatedViewInfo resumeButton = gameInfoSequence.getView("button_resume");
            resumeButton.setIdentifier("button_resume" + rowIndex);
            Dictionary config = gameInfoSequence.getStaticConfig(resumeButton);
            config.putString("nextUp", "button_resume" + (rowIndex - 1));
            config.putString("nextDown", "button_resume" + (rowIndex + 1));
            config.putBoolean("defaultFocus", (rowIndex == 0) ? true : false);
            gameInfoSequence.setStaticConfig(config, resumeButton);
        }

        /**
         * Keeps the focused resume button's row on screen. The first row scrolls to the top page,
         * the last row to the page index given by the page count, and any other row just scrolls
         * into view. Nothing happens while the item lacks focus or before the scroll view is
         * configured.
         */
        private void focusOnRow(FocusNavigationItem item) {
            if (!item.getHasFocus() || scrollView == null) {
                return;
            }
            int tag = ((FocusLeaf) item).getView().tag;
            if (tag == 0) {
                scrollView.scrollToPage(0, 0, true);
                return;
            } else if (tag == rows.length - 1) {
                scrollView.scrollToPage(0, scrollView.getPageCountY(), true);
                return;
            }
            AnimationView rowView = rows[tag];
            if (rowView != null) {
                scrollView.scrollViewToVisible(rowView, true);
            }
        }

        /**
         * Presses during the close animation are ignored, so a choice reaches the delegate at most
         * once. The dialog starts closing before the delegate is told which state was picked.
         */
        private void resume(AbstractButton<AnimationButton> button) {
            if (animating) {
                return;
            }
            close();
            dialogDelegate.resolveConflict(ConflictDialog.this, statesInConflict.get(button.tag), statesInConflict);
        }

    }

}

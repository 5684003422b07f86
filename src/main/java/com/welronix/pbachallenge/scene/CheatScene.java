/*
 * Shows a debug console where the user types or picks a cheat string, filters a saved history of
 * cheats while they type, runs the chosen cheat and then removes itself from the scene stack. The
 * constructor loads the history, or the default list, before building any buttons, because
 * configureAnimation reads pastCheats. configureAnimation rewrites the scrollViewContent animation
 * sequence with buttons for the matching entries, each tagged with that entry's index in
 * pastCheats. The delegate routes text changes, editor actions and button taps back into
 * configureAnimation and cheatEntered. Successful cheats move to the front of the history, which
 * is stored under the key "cheats".
 */
package com.welronix.pbachallenge.scene;

import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.PropertyListWriter;
import com.welronix.util.RGBAColor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheatScene extends Scene {
    /**
     * Button view ids are this prefix plus a running index, so the buttons are button_cheat0,
     * button_cheat1 and so on; the first two come from the animation file and act as templates.
     */
    private static final String CHEAT_BUTTON_IDENTIFIER_PREFIX = "button_cheat";
    /**
     * Seed history used when nothing is stored or the stored data can't be parsed; its length also
     * sets the history cap in getCheatHistoryLength.
     */
    private static final String[] defaultCheats = {
            "DownloadGameData:t8YAKz",
            "pins=1000",
            "tickets=1000",
            "addEXP:10000",
            "setLevel:3",
            "setLevel:3.5",
            "resetEvent",
            "resetAllEvents",
            "removeLosses",
            "advanceEvent",
            "addAllEventTrophies",
            "addEventTrophy:weekend",
            "addEventTrophy:weekend,5",
            "showEvent:weekend",
            "energy=793",
            "ownBall:crazy",
            "pba300Games=13",
            "setDailyChallengeIndex:0",
            "setDailyChallengeDay:1",
            "setDailySpinDays:1",
            "resetDailySpinnerLastSeenDay",
            "makeBombBall",
            "winAllTournaments",
            "winMostTournaments",
            "winTournament",
            "winTOC",
            "setMultiplayerGamesExplicitlyWon:0",
            "setMultiplayerGamesWonByforfeit:0",
            "setMultiplayerGamesExplicitlyLost:0",
            "setMultiplayerGamesForfeit:0",
            "setMultiplayerGamesTied:0",
            "setMultiplayerScore:0",
            "resetLevel",
            "useLocalTime:yes",
            "setLocalDate:2021-12-01T15:00:00",
            "resetLocalDate",
            "showCurrentLocalDate",
            "refreshStoreLocal",
            "loadStore:store.plist",

            "resetTutorials",
            "testGoogleConfig:on",
            "testGoogleConfigPrefix:test_",
            "showCachedConfig",
            "logCachedConfig",
            "refreshGoogleConfig",

            "zapzap",
            "startOnLastFrame:yes",
            "startOnLastFrame:no",
            "lflf",
            "allStrikesForSkippedFrames:on",
            "allStrikesForSkippedFrames:off",
            "skipToLastFrame",
            "goAnywhere",
            "gild",
            "showImageAd",
            "tonsOfAds:on",
            "timeDistortionFactor:0.1", "tdf:0.1",
            "showfps:yes", "showfps:no",

            "lockQuickplayItems",
            "uncompleteChallenge",
            "resetLogin",
            "reset300ring",
            "resetUniqueLockedBalls",
            "ballVisible:no",
            "hookIndicatorVisible:no",
            "venueVisible:no",
            "reflections:on",
            "reflections:off",
            "reflectionsOnly:yes",
            "reflectionsOnly:no",
            "floor:0.9",
            "lanes:0.8",
            "bc:club_sheik",
            "quickplayAmateurs:on",
            "pinLights:0.35",
            "admirePins",
            "TopBar",
            "hidePins",
            "setCamera: 0,0.625,-60.275,1,0,0",
            "setCameraM: 0,0.19,-13.37,.3,0,0",
            "setFOV: 90",
            "resetCurrency",
            "resetBalls",
            "resetProgress",
            "debugScene",
            "disableMusic",
            "buyBall:terriball",
            "iap_revenue=0",
            "offerwall_revenue=0",
            "googleSignIn",
            "googleSignOut",
            "startMultiplayerGame",
            "setPins:154",
            "setMultiplayerWinsToday:5",
            "treatInvitedPlayersAsAutomatched:on",
            "resetCloudData",
            "reupgradeCloudData",
            "fakePurchase:pbavc_pins_100",
            "purchase:pbavc_pins_100",
            "unownBall:google",
            "resetMultiplayerStats",
            "setMultiplayerMaxConsecutiveChallengesCompleted:0",
            "haptics:on",
            "quickplayScreenshot",
            "useBall:house",
            "time",
            "setBonusEnergy:0",
            "setMoonOffset:14.765293981481481",
            "kickRemotePlayer",
            "showAllBalls:yes",
            "unloadVenues",
            "unloadEvents",
            "disableDirectInteraction:yes",
            "showSafeRegion:yes",
            "forceConsole:yes",
            "unseeBall:wild_thing",
            "sendEventPins:1000",
            "setJackpotWeight:20000",
            "setCloudSavingDelay:0",
            "setCloudSavingDelay:random(0, 2.5)",
            "showSnapshotsUI",
            "UploadGameData",
            "discardIncompatibleData:yes",
            "showPins",
            "setSamsungTestIAP:yes",
            "useTestSauronServer:yes",
            "unlockOldBonusCircuits",
            "setReflectionBufferSize:1024",
            "setBufferedReflectionsEnabled:YES",
            "autotune",
            "setDaysWhereAllVideoAdsHaveBeenViewed:10",
            "crash",
            "crash2",
            "showNewUserBundle",
            "showAppLaunchAd",
            "setContestExpiration:86400",
            "useTestServerForOnlineContest:YES",
            "offsetSpinnerDays:-1",
            "setDailySpinDays:7",
            "outputBalls",
            "showInterstitialAd",
            "showRewardedAd",
            "showAdTestSuite",
            "validateIntegration",
            "uploadDataLossLog",
            "clearImageCache",
            "unlockAllQuickplayItems",
            "unlockOpponent:kyle_troup",
            "unlockVenue:cemetery",
            "unlockOil:shark",
            "unlockCircuit:Cemetery Lanes",
            "unlockBall:powerhouse",
            "reshowSpecialOffers",
            "testGDPR:on",
            "admobTest",
            "autoPlay:on",
            "skipLoadVideos:on",
            "resetCheats",
            "showRatePromptForce:no",
            "checkRatePromptDisabled",
            "computerPlayerNeverGetsStrike:true",
            "resetCircuitGiveaway",
            "showFirebaseID",
            "resetRatingsPromptLastShownCount",
            "resetRatingsPromptShown",
            "assertionFailure",
            "showRatePromptStatus",
            "testPerformance",
            "disableTutorials",
            "giveBundle:pbavc_bundle_halloween",
            "hudVisible:on",
            "hudVisible:off",
            "openTask:view:ball:house",
            "pauseButtonVisible:on",
            "pauseButtonVisible:off",
            "reloadWaterShader",
            "remulligan",
            "scoreCardVisible:on",
            "scoreCardVisible:off",
            "testVenues",
            "uiVisible:on",
            "uiVisible:off",
            "unlockAmateurQuickplayPlayers",
            "300GameTournamentPinfall:kyle_troup",
            "clear300GameTournamentPinfallPlayers",
            "consumeBundles:on",
            "loadAllPromoAds",
            "failNextSnapshotCreation",
            "forceBundleButton:on",
            "appsFlyerSandbox:on",
            "logCrashlyticsError"
    };

    private Animation animation;
    /**
     * Index in pastCheats of the last button tapped; -1 means no tap yet, so the first tap on any
     * button never counts as a repeat.
     */
    private int lastClickedButton = -1;
    /**
     * Number of button views the animation currently holds; it starts at 2 for the two template
     * buttons and is used to grow or shrink the content height and to remove surplus views.
     */
    private int buttonsInAnimation = 2;
    /**
     * Most recent first; button tags index straight into this list, so it must not change between
     * building the buttons and handling a tap.
     */
    private List<String> pastCheats;
    /**
     * Focus layer filled by the animation view during construction, then pushed and removed as the
     * scene appears and disappears.
     */
    private FocusLayer myLayer;
    private AnimationView animationView;
    private CheatSceneAnimationDelegate delegate = new CheatSceneAnimationDelegate();

    public CheatScene() {
        animation = Animation.load("cheatScene.animation", true);

        AnimationSequence seq = animation.getSequence("cheatScene");

        // Stretch the scene to fit the screen width.
        float scale = Director.screenSize.width - seq.getWidth();
        // The value passed is a width difference, not a ratio: a 1280-wide screen and a 1024-wide
        // sequence pass 256.
        animation.stretchAnimation(scale, 0);

        // History must be loaded first, because configureAnimation iterates pastCheats and would
        // fail on a null list.
        loadHistory();
        // Builds the buttons for the full, unfiltered history before any view is created from the
        // sequence.
        configureAnimation(null);

        animationView = new AnimationView();
        animationView.setDelegate(delegate);

        FocusManager focusManager = FocusManager.getSharedManager();
        // Push a temporary layer so the animationView will have a place to put its focus views
        focusManager.pushLayer();
        animationView.setSequence(seq);
        // Then pop it off the stack so nobody else sees it, and save it
        myLayer = FocusManager.getSharedManager().popLayer();

        addSubview(animationView);
    }

    /**
     * Rebuilds the button list for a filter string; null or empty shows every history entry in
     * history order.
     */
    private void configureAnimation(String filter) {
        Pattern p = null;
        if (filter != null && filter.length() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(".*?");
            for (int i = 0; i < filter.length(); i++) {
                // Each filter character becomes a quoted capture group with lazy gaps around it,
                // so "abc" gives .*?(a).*?(b).*?(c).*? and matches any code holding those
                // characters in that order, ignoring case; quoting keeps characters like "." or
                // "(" literal.
                sb.append("(").append(Pattern.quote(String.valueOf(filter.charAt(i)))).append(").*?");
            }
            p = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
        }

        List<SortedCheatCode> filteredCodes = new ArrayList<>();
        AnimationSequence scrollViewContent = animation.getSequence("scrollViewContent");

        AnimatedViewInfo buttonInfo = animation.getView(CHEAT_BUTTON_IDENTIFIER_PREFIX + "0");
        AnimatedViewInfo buttonInfo2 = animation.getView(CHEAT_BUTTON_IDENTIFIER_PREFIX + "1");
        // Button spacing is derived from the two template buttons: with the first at y=10 and the
        // second at y=60, deltaY is 50 and button 3 lands at 160.
        float firstY = scrollViewContent.getFloatProperty(buttonInfo, AnimationSequence.Property.POSITION_Y, 0);
        float deltaY = scrollViewContent.getFloatProperty(buttonInfo2, AnimationSequence.Property.POSITION_Y, 0) - firstY;
        // Button 0's static config is the prototype for every button's title, tag and focus
        // settings.
        Dictionary prototypeInfo = scrollViewContent.getStaticConfig(buttonInfo);


        for (int i = 0; i < pastCheats.size(); i++) {
            String code = pastCheats.get(i);
            Matcher matcher = null;
            if (p != null) {
                matcher = p.matcher(code);
                if (!matcher.matches()) {
                    continue;
                }
            }

            SortedCheatCode sortedCode = new SortedCheatCode();
            // The tag is the index in pastCheats, not the display position, so a tap can find the
            // code after sorting.
            sortedCode.tag = i;
            if (matcher != null) {
                SpannableString coloredCode = new SpannableString(code);
                int sort = 0;
                // Each matched character is colored, and the score adds how many unmatched
                // characters precede it; "pi" on "pins=1000" scores 0+0=0, on "setPins:154" scores
                // 3+3=6, so earlier, tighter matches sort first.
                for (int j = 1; j <= matcher.groupCount(); j++) {
                    coloredCode.setSpan(new RGBAColor(1, 1, 0, 1), matcher.start(j), matcher.end(j), 0);
                    sort += matcher.start(j) - j + 1;
                }

                sortedCode.code = coloredCode;
                sortedCode.sortOrder = sort;
            } else {
                sortedCode.code = code;
                // Without a filter the history index is the sort key, keeping most-recent-first
                // order.
                sortedCode.sortOrder = i;
            }

            filteredCodes.add(sortedCode);
        }

        // Collections.sort is stable, so codes with equal filter scores keep their history order.
        Collections.sort(filteredCodes);

        int tag = 0;
        for (SortedCheatCode code : filteredCodes) {
            String id = CHEAT_BUTTON_IDENTIFIER_PREFIX + tag;
            AnimatedViewInfo viewInfo = animation.getView(id);
            if (viewInfo == null) {
                // Views beyond the ones already present are created by copying button 0 and
                // placing them one deltaY below the previous slot; existing views are reused and
                // only their config changes.
                viewInfo = new AnimatedViewInfo(animation, id, AnimatedViewInfo.Type.CUSTOM);

                scrollViewContent.copyView(buttonInfo, viewInfo);

                scrollViewContent.setProperty(viewInfo, AnimationSequence.Property.POSITION_Y, 0, firstY + tag
                        * deltaY);
            }
            Dictionary prototype = new Dictionary(prototypeInfo);
            prototype.put("title", code.code);
            prototype.put("tag", code.tag);
            // Only the top button links upward to the text field and takes default focus; the
            // others drop the nextUp they would inherit from button 0's config.
            if (tag == 0) {
                prototype.put("nextUp", "textField");
                prototype.put("defaultFocus", true);
            } else {
                prototype.remove("nextUp");
            }
            scrollViewContent.setStaticConfig(prototype, viewInfo);

            tag++;
        }

        // Update the size of the content;
        int count = Math.max(tag, 2);
        // Height changes by the difference from the previous count: going from 30 buttons to 5
        // subtracts 25 * deltaY, and from 2 to 30 adds 28 * deltaY.
        scrollViewContent.setHeight(scrollViewContent.getHeight() + ((count - buttonsInAnimation) * deltaY));

        // Removal always keeps button_cheat0 and button_cheat1, which later rebuilds read. It drops
        // the views from the new count up to the previous count.
        if (count > 1) {
            // remove the old buttons
            for (tag = count; tag < buttonsInAnimation; tag++) {
                String id = CHEAT_BUTTON_IDENTIFIER_PREFIX + tag;
                AnimatedViewInfo oldInfo = animation.getView(id);
                animation.removeView(oldInfo);
            }
        }
        // Recorded so the next rebuild knows how many views to resize for and remove.
        buttonsInAnimation = count;
    }

    private void loadHistory() {
        // A missing entry, an IOException while parsing, or a null conversion result all leave
        // pastCheats null and fall through to the defaults below.
        byte[] data = Store.readData("cheats");
        if (data != null) {
            try {
                PropertyList plist = new PropertyList(data);
                pastCheats = PropertyListFetcher.convertToList(plist.getRootObject(), null);
            } catch (IOException ex) {
                // Ignore
            }
        }

        if (pastCheats == null) {
            pastCheats = new ArrayList<String>();
            // The defaults go into a new ArrayList so cheatEntered can reorder and trim the
            // history; getDefaultCheats lets a subclass supply its own seed list.
            String[] defaultCodes = getDefaultCheats();
            for (String code : defaultCodes) {
                pastCheats.add(code);
            }
        }
    }

    /**
     * Writes the whole history as a property list under the same "cheats" key loadHistory reads.
     */
    private void saveHistory() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            PropertyListWriter.writeObjectToStream(pastCheats, os);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Store.writeData(os.toByteArray(), "cheats");
    }

    private void cheatEntered(String cheat) {

        Director.hideKeyboard();

        boolean success = false;

        // The old position is looked up before the cheat runs, so a repeated code can be moved
        // rather than duplicated.
        int pos = pastCheats.indexOf(cheat);

        // Codes of the form key=value or key:value are tried as compound cheats first; anything
        // else, or a compound cheat that reports failure, goes to doCheat with the full string.
        if (parseAndDoCompoundCheat(cheat)) {
            success = true;
        } else {
            success = doCheat(cheat);
        }

        // Only successful cheats enter the history: entering "b" with history [a, b, c] gives [b,
        // a, c], and a new "d" gives [d, a, b, c], trimmed from the end to the maximum length.
        if (success) {
            if (pos > -1) {
                pastCheats.remove(pos);
            }
            pastCheats.add(0, cheat);
            int maxHistoryLength = getCheatHistoryLength();
            while (pastCheats.size() > maxHistoryLength) {
                pastCheats.remove(pastCheats.size() - 1);
            }
            saveHistory();
        }

        // The scene closes whether or not the cheat worked, by setting a copy of the stack without
        // this scene.
        List<Scene> currentSceneStack = new ArrayList<>(Director.getSceneStack());
        currentSceneStack.remove(this);
        Director.setSceneStack(currentSceneStack);
    }

    /**
     * Splits at the first '=', or at the first ':' if there is no '=': "pins=1000" gives key
     * "pins" and value "1000", and "openTask:view:ball:house" gives "openTask" and
     * "view:ball:house". An empty key ("=5") or empty value ("x=") returns false without calling
     * doCompoundCheat.
     */
    protected boolean parseAndDoCompoundCheat(String code) {
        int divide = code.indexOf('=');
        if (divide == -1) {
            divide = code.indexOf(':');
        }

        if (divide > 0 && code.length() > divide + 1) {
            String key = code.substring(0, divide).trim();
            String value = code.substring(divide + 1).trim();
            return doCompoundCheat(key, value);
        }

        return false;
    }

    protected boolean doCheat(String code) {
        // The full, unsplit string goes to CheatCodes, which reports whether it recognized and
        // applied it.
        return CheatCodes.doCheat(code);
    }

    protected boolean doCompoundCheat(String key, String value) {
        // Returns false here, so in this class every code reaches doCheat; subclasses can handle
        // key/value pairs by overriding it.
        return false;
    }

    @Override
    public void sceneDidAppear(boolean animated) {
        TopBar.getSharedTopBar().setVisible(false);
        // Re-pushes the layer captured in the constructor so focus navigation reaches this scene's
        // buttons and text field.
        FocusManager.getSharedManager().pushLayer(myLayer);
        FocusManager.getSharedManager().getDisplayer().setNextKeyView(this);
    }

    @Override
    public void sceneDidDisappear(boolean animated) {
        TopBar.getSharedTopBar().setVisible(true);
        FocusManager.getSharedManager().removeLayer(myLayer);
    }

    protected String[] getDefaultCheats() {
        return defaultCheats;
    }

    protected int getCheatHistoryLength() {
        // Counts this class's own default array, not getDefaultCheats(), and allows ten entries
        // beyond it.
        return defaultCheats.length + 10;
    }

    /**
     * Hooks the generic animation delegate into this scene: it keeps a handle on the text field,
     * rebuilds the list as text changes, submits on the editor action and builds the scrolling
     * button list.
     */
    private class CheatSceneAnimationDelegate extends AnimationDelegate {
        private boolean acted;
        private EditText nativeTextInput;

        @Override
        protected View createCustomView(String type, Dictionary config, AnimationView animView, AnimatedViewInfo animInfo) {
            View view = super.createCustomView(type, config, animView, animInfo);

            // Native-wrapped views are kept displayed even when something covers them.
            if (view instanceof NativeViewWrapper) {
                ((NativeViewWrapper) view).setAutoHideOnObscure(false);
            }

            return view;
        }

        @Override
        protected EditText setupEditText(Dictionary config, AnimationView animView, AnimatedViewInfo animInfo) {
            // The EditText is kept so the submit handler can read it and button taps can fill it.
            nativeTextInput = super.setupEditText(config, animView, animInfo);
            // Stops the Android keyboard from taking over the whole screen in landscape, which
            // would hide the filtered list.
            nativeTextInput.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
            return nativeTextInput;
        }

        @Override
        protected void onTextFieldTextChanged(EditText editText, final CharSequence s, int start, int before, int count) {
            // Each text change rebuilds the button list with the current text as the filter, on
            // the main thread.
            Director.runOnMainThread("onTextFieldTextChanged", () -> CheatScene.this.configureAnimation(s.toString()));
        }

        @Override
        protected boolean onTextFieldEditorAction(AnimationView animView, AnimatedViewInfo animViewInfo, TextView tv, int actionId, KeyEvent event) {
            // Only the first editor action submits; later ones return false, and the flag is never
            // reset because submitting closes the scene.
            if (!acted) {
                acted = true;
                // The text is read when the posted task runs, not when the action arrives.
                Director.runOnMainThread("onTextFieldEditorAction", () -> cheatEntered(nativeTextInput.getText().toString()));
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void configureScrollViewContent(AnimationView animView, AnimatedViewInfo animInfo, ScrollView scrollView, Dictionary scrollViewConfig) {
            // The scroll content is a nested AnimationView on the scrollViewContent sequence with
            // this same delegate, so its buttons and focus settings are handled here too; its size
            // comes from the height set in configureAnimation.
            AnimationView content = new AnimationView();
            content.setDelegate(this);
            content.setSequence(animation.getSequence("scrollViewContent"));
            scrollView.getContentView().addSubview(content);
            scrollView.getContentView().sizeToFit();
            scrollView.resetScrollSize();
        }

        /**
         * Tapping a button copies its code into the text field for editing; tapping the same
         * button again runs it directly.
         */
        private void cheat(AbstractButton<AnimationButton> button) {
            if (lastClickedButton == button.tag) {
                cheatEntered(pastCheats.get(button.tag));
            } else {
                lastClickedButton = button.tag;

                final String clickedCheat = pastCheats.get(button.tag);
                Director.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The Android text field is changed on the UI thread.
                        nativeTextInput.setText(clickedCheat);
                    }
                }, false);
            }
        }
    }

    /**
     * Pairs a displayed code, possibly with highlighted characters, with its history index and its
     * sort key for one list rebuild.
     */
    private class SortedCheatCode implements Comparable<SortedCheatCode> {
        public int tag;
        public CharSequence code;
        public int sortOrder;

        public int compareTo(SortedCheatCode another) {
            // Both keys are small non-negative counts or indices, so subtraction gives a correct
            // ascending order.
            return sortOrder - another.sortOrder;
        }

    }
}

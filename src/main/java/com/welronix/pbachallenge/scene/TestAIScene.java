/*
 * Debug menu that queues and runs computer-player tests. Five option-picking scenes (mode,
 * players, lanes, trials and fudge factors) are built from shared preferences and pushed from the
 * buttons; each time this scene reappears, their choices are written back to preferences and the
 * label is refreshed. Add Test snapshots the current choices into a QueuedSettings entry. Start
 * tests appends the current choices if they differ from the last entry, then runs every entry
 * through ComputerPlayerTester or ComputerPlayerTrainer according to its mode. The label shows the
 * unqueued current settings first, then the queue from newest to oldest.
 */
package com.welronix.pbachallenge.scene;

import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.ComputerPlayerTester;
import com.welronix.pbachallenge.game.ComputerPlayerTrainer;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.view.Label;
import com.welronix.util.IterableList;
import com.welronix.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TestAIScene extends SimpleMenuScene {

	/**
	 * Stays false until the first sceneDidAppear, which is skipped because the pickers were just
	 * loaded from preferences.
	 */
	private boolean firstAppearanceDone;
	/**
	 * Entries run in the order they were added; Remove Test drops only the newest.
	 */
	private ArrayList<QueuedSettings> queuedSettings = new ArrayList<QueuedSettings>();
	private Label currentSettingsLabel;
	private OptionPickingScene players, lanes, trials, fudgeFactors, mode;
	
	public TestAIScene() {
		// Must be set before addButtons, which reads the column count during layout.
		setColumns(2);
		
		addButtons("Back", "Set Mode", "Select Players", "Select Lanes", "Set Trials", "Set Fudge Factors", "Add Test", "Remove Test", "Start tests");
		
		currentSettingsLabel = new Label((String)null);
		IterableList<View> subviews = scrollView.getContentView().getSubviews();
		View lastObject = subviews.get(subviews.size() - 1);
		currentSettingsLabel.setWraps(true);
		currentSettingsLabel.setWidth(Director.screenSize.width);
		// Places the label at the bottom edge of the last button, given its anchor: y 300, height
		// 60 and anchorY 0.5 give 330.
		currentSettingsLabel.setY(lastObject.getY() + lastObject.getHeight() * (1.0f - lastObject.getAnchorY()));
		scrollView.getContentView().addSubview(currentSettingsLabel);
		
		//////////////////////////
		//    Player Options    //
		//////////////////////////
		{
			Iterator<String> playerIterator = ComputerPlayer.getPlayerIdentifierIterator();
			List<String> playerIDs = new ArrayList<String>();
			while (playerIterator.hasNext()) {
				String identifier = playerIterator.next();
				ComputerPlayer aPlayer = ComputerPlayer.getPlayer(identifier);
				// Only players with their own training data are offered, sorted by identifier.
				if (aPlayer.hasUniqueTrainingData()) {
					playerIDs.add(identifier);
				}
			}
			Collections.sort(playerIDs);
			// -1 makes a multi-select scene whose options are each on or off.
			players = makeOptionPickingScene("players", playerIDs, -1);
		}
		
		////////////////////////
		//    Lane Options    //
		////////////////////////
		{
			ArrayList<String> laneNames = new ArrayList<String>();
			for (OilPattern pattern : OilPattern.values()) {
				laneNames.add(pattern.getName());
			}
			lanes = makeOptionPickingScene("lanes", laneNames, -1);
		}
		
		////////////////////////
		//    Trial Options   //
		////////////////////////
		{
			ArrayList<String> trialOptions = new ArrayList<String>();
			trialOptions.add("1");
			trialOptions.add("5");
			trialOptions.add("25");
			trialOptions.add("50");
			trialOptions.add("250");
			// Radio scene whose default is index 0, the "1" trial option.
			trials = makeOptionPickingScene("trials", trialOptions, 0);
		}
		
		///////////////////////////
		//    Fudge Options     //
		/////////////////////////
		{
			ArrayList<String> fudges = new ArrayList<String>();
			fudges.add("0");
			fudges.add("0.125");
			fudges.add("0.25");
			fudges.add("0.5");
			fudges.add("0.75");
			fudges.add("1");
			fudges.add("1.5");
			fudges.add("2");
			fudges.add("3");
			fudges.add("4");
			fudges.add("6");
			fudges.add("8");
			fudges.add("12");
			fudgeFactors = makeOptionPickingScene("fudge", fudges, -1);
		}
		
		//////////////////////////
		//    Mode Options     //
		////////////////////////
		{
			ArrayList<String> modes = new ArrayList<String>();
			modes.add("Fudges");
			modes.add("Target Scores");
			modes.add("Train");
			// Option order must match the MODE_ constants (Fudges 0, Target Scores 1, Train 2);
			// the default is index 1, target scores.
			mode = makeOptionPickingScene("mode", modes, 1);
		}
		
		updateLabel();
	}

	/**
	 * Reads the pickers' current choices. The description lists only the fields the chosen mode
	 * uses, while the arrays are filled in every mode.
	 */
	private QueuedSettings makeQueuedSettings() {
		QueuedSettings result = new QueuedSettings();
		result.setMode(mode);
		result.setPlayers(players);
		result.setLanes(lanes);
		result.setTrials(trials);
		result.setFudgeFactors(fudgeFactors);

		int type = result.mode;
		String modeString = mode.getCurrentSettings();
		String playerString = players.getCurrentSettings();
		String oilString = lanes.getCurrentSettings();
		
		String trialsString;
		if (type == MODE_TARGET_SCORE || type == MODE_FUDGES) {
			trialsString = trials.getCurrentSettings();
		} else {
			trialsString = "<ignored in this mode>";
		}
		
		String fudgeString;
		if (type == MODE_FUDGES) {
			fudgeString = fudgeFactors.getCurrentSettings();
		} else {
			fudgeString = "<ignored in this mode>";
		}
		
		if (type == MODE_FUDGES) {
			result.description = String.format("Mode: %s\nPlayers: %s\nOil: %s\nTrials: %s\nFudge: %s\n", modeString, playerString, oilString, trialsString, fudgeString);
		} else if (type == MODE_TARGET_SCORE) {
			result.description = String.format("Mode: %s\nPlayers: %s\nOil: %s\nTrials: %s\n", modeString, playerString, oilString, trialsString);
		} else {
			result.description = String.format("Mode: %s\nPlayers: %s\nOil: %s\n", modeString, playerString, oilString);
		}
		
		return result;
	}
	
	/**
	 * Preference keys are "TestAIScene" plus prefKey, with the option name appended for
	 * multi-select scenes (one boolean per option) and nothing appended for radio scenes (one int
	 * index). recordOptions writes the same keys, so the two must stay in step.
	 */
	private OptionPickingScene makeOptionPickingScene(String prefKey, List<String> optionList, int defaultRadioOption) {
		String[] options = optionList.toArray(new String[optionList.size()]);
		
		OptionPickingScene scene;
		
		Preferences prefs = Preferences.getSharedPreferences();
		if (defaultRadioOption == -1) {
			boolean[] values = new boolean[options.length];
			int i = 0;
			for (String option : options) {
				values[i] = prefs.getBoolean("TestAIScene" + prefKey + option);
				i++;
			}
			scene = new OptionPickingScene(options, values);
		} else {
			String key = "TestAIScene" + prefKey;
			// The default applies only when no index is stored yet.
			prefs.setDefault(key, defaultRadioOption);
			scene = new OptionPickingScene(options, prefs.getInt(key));
		}
		
		return scene;
	}
	
	/**
	 * Index values of the mode picker's radio options.
	 */
	private static final int MODE_FUDGES = 0;
	private static final int MODE_TARGET_SCORE = 1;
	private static final int MODE_TRAIN = 2;
	
	/**
	 * Snapshot of one test's choices. equals and hashCode compare content but ignore description,
	 * so an entry equal to the current choices can be found.
	 */
	private static class QueuedSettings {
		int mode;
		ComputerPlayer[] players;
		OilPattern[] lanes;
		int gamesPerTrial;
		float[] fudgeFactors;
		String description;
		
		public void setMode(OptionPickingScene modeScene) {
			mode = modeScene.getRadioOption();
		}
		
		public void setPlayers(OptionPickingScene playerScene) {
			players = getPlayers(playerScene);
		}
		
		public void setLanes(OptionPickingScene oilScene) {
			lanes = getLanes(oilScene);
		}
		
		public void setTrials(OptionPickingScene trialsScene) {
			gamesPerTrial = getGamesPerTrial(trialsScene);
		}
		
		public void setFudgeFactors(OptionPickingScene fudgeScene) {
			fudgeFactors = getFudgeFactors(fudgeScene);
		}
		
		@Override
		public boolean equals(Object other) {
			boolean equal = false;
			if (other instanceof QueuedSettings) {
				QueuedSettings qs = (QueuedSettings)other;
				// Trials and fudge factors are compared in every mode, so two Train entries that
				// differ only in those still count as different.
				if (mode == qs.mode &&
					gamesPerTrial == qs.gamesPerTrial &&
					Arrays.equals(players, qs.players) &&
					Arrays.equals(lanes, qs.lanes) &&
					Arrays.equals(fudgeFactors, qs.fudgeFactors)) {
					equal = true;
				}
			}
			return equal;
		}
		
		@Override
		public int hashCode() {
			// XOR of the same fields equals compares, so equal entries hash alike.
			return mode ^ Arrays.hashCode(players) ^ Arrays.hashCode(lanes) ^
				gamesPerTrial ^ Arrays.hashCode(fudgeFactors);
		}
	};
	
	@Override
	public void sceneDidAppear(boolean animated) {
		super.sceneDidAppear(animated);
		if (!firstAppearanceDone) {
			firstAppearanceDone = true;
		} else {
			// Runs after returning from a picker, saving its choices before the label is rebuilt.
			recordOptions("mode", mode);
			recordOptions("players", players);
			recordOptions("lanes", lanes);
			recordOptions("trials", trials);
			recordOptions("fudge", fudgeFactors);
	
			updateLabel();
		}
	}

	private void recordOptions(String prefKey, OptionPickingScene scene) {
		Preferences prefs = Preferences.getSharedPreferences();
		if (!scene.isRadio()) {
			int count = scene.getOptionCount();
			for (int i = 0; i < count; i++) {
				prefs.set("TestAIScene"+prefKey+scene.getOptionName(i), scene.getValueForOption(i));
			}
		} else {
			prefs.set("TestAIScene"+prefKey, scene.getRadioOption());
		}
	}

	//
	//	Methods called via reflection
	//
	
	void Back() {
		// Reached through the "Back" button's target; each method here must keep the name derived
		// from its button title.
		Director.popScene();
	}
	
	void Set_Mode() {
		// Changes made in the pushed picker are saved when this scene reappears.
		Director.pushScene(mode);
	}

	void Select_Players() {
		Director.pushScene(players);
	}

	void Select_Lanes() {
		Director.pushScene(lanes);
	}

	void Set_Trials() {
		Director.pushScene(trials);
	}

	void Set_Fudge_Factors() {
		Director.pushScene(fudgeFactors);
	}

	void Add_Test() {
		// Always appends, even when identical to the last entry.
		queuedSettings.add(makeQueuedSettings());
		updateLabel();
	}

	void Remove_Test() {
		if (queuedSettings.size() > 0) {
			queuedSettings.remove(queuedSettings.size() - 1);
		}
		updateLabel();
	}

	void Start_tests() {
		// The current choices also run unless they equal the newest queued entry; this may add
		// them to the queue permanently.
		if (currentSettingsDifferFromLastQueuedTest()) {
			Add_Test();
		}

		for (QueuedSettings settings : queuedSettings) {
			switch (settings.mode) {
			case MODE_FUDGES:
				ComputerPlayerTester.testPlayers(settings.players, settings.lanes, settings.gamesPerTrial, settings.fudgeFactors, MainDebugScene.getTestBowlingSimulation());
				break;
			case MODE_TARGET_SCORE:
				// Target-score mode passes the fixed value 196.0f in place of the selected fudge
				// factors.
				ComputerPlayerTester.testPlayers(settings.players, settings.lanes, settings.gamesPerTrial, 196.0f, MainDebugScene.getTestBowlingSimulation());
				break;
			case MODE_TRAIN:
				// Training uses neither trials nor fudge factors.
				ComputerPlayerTrainer.trainPlayers(settings.players, settings.lanes, MainDebugScene.getTestBowlingSimulation());
				break;
			default:
				// A mode outside 0–2 is logged and skipped, and the loop carries on with the next
				// entry.
				Log.w("Unknown mode: %d", settings.mode);
				break;
			}
		}		
	}
	
	//
	//	Non-scene Utility Methods
	//
	
	private static ComputerPlayer[] getPlayers(OptionPickingScene scene) {
		String[] names = scene.getSelectedOptions();
		ComputerPlayer[] players = new ComputerPlayer[names.length];
		for (int i = 0; i < players.length; i++) {
			// A name with no matching player throws here and aborts building the settings; an
			// empty selection gives an empty array.
			players[i] = ComputerPlayer.getPlayer(names[i]);
			if (players[i] == null) {
				throw new NullPointerException();
			}
		}
		return players;
	}
	
	private static OilPattern[] getLanes(OptionPickingScene scene) {
		String[] names = scene.getSelectedOptions();
		OilPattern[] patterns = new OilPattern[names.length];
		for (int i = 0; i < names.length; i++) {
			patterns[i] = OilPattern.oilPatternNamed(names[i]);
			if (patterns[i] == null) {
				throw new NullPointerException();
			}
		}
		return patterns;
	}
	
	private static int getGamesPerTrial(OptionPickingScene scene) {
		// The chosen radio index is mapped to its option text and parsed, e.g. index 2 gives "25",
		// so 25 games.
		return Integer.parseInt(scene.getOptionName(scene.getRadioOption()));
	}
	
	private static float[] getFudgeFactors(OptionPickingScene scene) {
		String[] names = scene.getSelectedOptions();
		float[] fudges = new float[names.length];
		for (int i = 0; i < names.length; i++) {
			// Each selected option text is parsed, e.g. "0.125" gives 0.125f.
			fudges[i] = Float.parseFloat(names[i]);
		}
		return fudges;
	}
	
	private void updateLabel() {
		String text = "";
		// The current choices are built once for this check and again for their description.
		if (currentSettingsDifferFromLastQueuedTest()) {
			text += "___Current Settings (will be run in addition to queued settings:)___\n";
			text += makeQueuedSettings().description;
		}
		for (int i = queuedSettings.size() - 1; i >= 0; i--) {
			// Queue items are shown newest first but keep their 1-based queue position, e.g. with
			// three entries the order is 3, 2, 1.
			text += "___Queue Item " + (i + 1) + ":___\n";
			text += queuedSettings.get(i).description;
		}
		currentSettingsLabel.setText(text);
		currentSettingsLabel.sizeToFit();
		// The label's new height changes the content size, so the scroll range is recomputed after
		// it.
		scrollView.getContentView().sizeToFit();
		scrollView.resetScrollSize();
	}

	private boolean currentSettingsDifferFromLastQueuedTest() {
		// An empty queue always counts as differing.
		boolean differs = true;
		if (queuedSettings.size() != 0) {
			QueuedSettings last = queuedSettings.get(queuedSettings.size() - 1);
			if (last.equals(makeQueuedSettings())) {
				differs = false;
			}
		}
		return differs;
	}

}

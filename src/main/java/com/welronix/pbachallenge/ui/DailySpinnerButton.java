/*
 * A menu button for the daily spinner. It starts transparent and disabled, and the
 * enableDailySpinner and disableDailySpinner notifications switch it on and off. show() refreshes
 * the spin count, registers a focus leaf, attaches the button to the game scene on the main thread
 * and fades it in. After the fade it may auto-open the spinner once, then posts
 * INITIALIZED_NOTIFICATION. hide() fades the button out and removes it from its parent. The
 * onScreen flag is shared with the focus leaf so that navigation skips the button while it is
 * hidden.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class DailySpinnerButton extends PBAAnimationButton implements GameScene.GameSceneView {
	/**
	 * Posted by tryAutoShow at the end of each fade-in that completes.
	 */
	static final String INITIALIZED_NOTIFICATION = "DailySpinnerButtonInitialized";

	public final SaveGame saveGame;
	private float animationTime;
	private boolean onScreen;
	private boolean autoDisplayed;
	private ButtonFocusLeaf focusableItem;
	private String nextDownFocus;

	DailySpinnerButton(SaveGame saveGame) {
		super("button_dailyrewards.animation");
		this.saveGame = saveGame;
		setOpacity(0);
		setCount(0);
		setDisabled(true);
		setState(STATE_DISABLED);
		forceStateChange();

		// The leaf is valid only while the save game is active.
		focusableItem = new ButtonFocusLeaf("button_dailyspinner") {
			@Override public boolean checkValid() {
				return DailySpinnerButton.this.saveGame.isActive();
			}

			@Override
			public FocusableItem forwardFocus(FocusDisplayer.NavigationType type) {
				// While shown and enabled, the button keeps the focus. Otherwise UP goes to the
				// pro shop button, and any direction falls back to nextDownFocus.
				if (DailySpinnerButton.this.onScreen && !DailySpinnerButton.this.getDisabled()) {
					return null;
				}
				FocusableItem item = null;
				if (type == FocusDisplayer.NavigationType.UP) {
					item = FocusManager.getSharedManager().getCurrentLayer().getFocusItem("button_proshop");
				}
				if (item == null) {
					item = FocusManager.getSharedManager().getCurrentLayer().getFocusItem(DailySpinnerButton.this.nextDownFocus);
				}
				return item;
			}

			@Override
			public boolean navigateBeforeGroup(FocusDisplayer.NavigationType type) {
				if (!DailySpinnerButton.this.onScreen) return false;
				return super.navigateBeforeGroup(type);
			}
		};
		focusableItem.setButton(this);
		focusableItem.setNextFocus(FocusDisplayer.NavigationType.UP, "button_proshop");

		NotificationCenter ns = NotificationCenter.getDefaultCenter();
		// The handlers are named by string, so they must keep the names enableButton and
		// disableButton.
		ns.addObserver(this, "enableButton", "enableDailySpinner", null);
		ns.addObserver(this, "disableButton", "disableDailySpinner", null);
	}

	public void setNextDownFocus(String focus) {
		nextDownFocus = focus;
		focusableItem.setNextFocus(FocusDisplayer.NavigationType.DOWN, focus);
	}

	void enableButton(Notification notification) {
		setDisabled(false);
		setCount(saveGame.dailySpin.getSpinsLeftToday());
	}

	void disableButton(Notification notification) {
		setDisabled(true);
	}

	@Override
	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.MENU;
	}

	public void show() {
		saveGame.dailySpin.refreshDailySpinnerAvailable();
		setCount(saveGame.dailySpin.getSpinsLeftToday());
		// Showing again while already on screen only refreshes the count.
		if (!onScreen) {
			FocusManager.getSharedManager().getCurrentLayer().addFocusItem(focusableItem);
			if (getSuperview() == null) {
				// Attaching is deferred to the main thread, but onScreen is set immediately.
				Director.runOnMainThread("show", () -> saveGame.gameScene.addSubview(DailySpinnerButton.this));
			}
			onScreen = true;
			//animate in
			removeAllActions();
			// Clearing actions cancels a pending fade-out, which would otherwise remove the button
			// from its parent after this fade-in.
			addAction(new FadeAction(this, animationTime, 1).thenRun(this, "tryAutoShow"));
		}
	}

	private void tryAutoShow() {
		if (!autoDisplayed && onScreen
				&& ConfigManager.getCachedConfiguration().getBoolean(ConfigManager.getRootKey("autoShowDailySpinner"))
				&& saveGame.dailySpin.daysSinceLastSeen() != 0) {
			saveGame.dailySpin.openDailySpinner();
		}
		autoDisplayed = true;
		NotificationCenter.getDefaultCenter().postNotification(INITIALIZED_NOTIFICATION, this);
	}

	public void hide() {
		if (onScreen) {
			onScreen = false;
			// Clearing actions also drops an unfinished fade-in together with its tryAutoShow
			// step.
			removeAllActions();
			//animate out
			addAction(new FadeAction(this, animationTime, 0).then(new CommonAction.RemoveFromParentAction(this)));
		}
	}

	void setAnimationTime(float time) {
		animationTime = time;
	}

	void setCount(int count) {
		Dictionary d = ConfigManager.getCachedConfiguration().getDictionary(ConfigManager.getRootKey("dailyspinner"), true);
		// The indicator is shown only for a positive count when showIndicator is set, which
		// defaults to true. When showCount is false, the count text is cleared.
		boolean doIndicator = count > 0 && d.getBoolean("showIndicator", true);
		boolean doCount = d.getBoolean("showCount", true);
		AnimationUtils.setPropertyInAllSequences(getAnimation(), "alert", AnimationSequence.Property.COLOR_ALPHA, doIndicator ? 1.0f : 0.0f);
		AnimationUtils.setProperty(getAnimation(), "alert", "count", AnimationSequence.Property.TEXT, doCount ? String.valueOf(count) : "");
	}
}

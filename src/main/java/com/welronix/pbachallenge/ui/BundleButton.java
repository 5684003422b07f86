/*
 * Menu-layer button that advertises an available bundle. tryShow adds it to the game scene when
 * the save says a bundle is visible, registers its focus item, starts a countdown timer and fades
 * it in after a wait. hide fades it out and removes it from its parent; the "disableBundlesButton"
 * notification also triggers hide. showBundleMenu opens a BundleDialog unless one is already open.
 * onScreen guards show and hide and steers focus navigation.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.dialogs.BundleDialog;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.ui.Director;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.util.Assert;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class BundleButton extends PBAAnimationButton implements GameScene.GameSceneView {

	private final static float showTime = 0.5F;
	private final static float hideTime = 0.1F;

	private final SaveGame saveGame;
	private BundleDialog bundleDialog;

	private boolean onScreen;
	private TimeUtils.AnimationCountdownTimer countdownTimer;
	private ButtonFocusLeaf focusableItem;

	BundleButton(SaveGame saveGame) {
		super("button_bundle.animation");
		this.saveGame = saveGame;
		// Starts invisible; tryShow fades it in.
		this.setOpacity(0.0f);
		forceStateChange();

		this.focusableItem = new ButtonFocusLeaf("button_bundle") {
			@Override
			public boolean checkValid() {
				// The focus item is valid only while the save game is active.
				return saveGame.isActive();
			}

			@Override
			public FocusableItem forwardFocus(FocusDisplayer.NavigationType direction) {
				// While shown and enabled, the leaf forwards nowhere. Otherwise left goes to the
				// menu list and right to the bottom buttons.
				if (onScreen && !getDisabled()) {
					return null;
				}

				if (direction == FocusDisplayer.NavigationType.LEFT) {
					return FocusManager.getSharedManager().getCurrentLayer().getFocusItem("menuListGroup");
				}
				else if (direction == FocusDisplayer.NavigationType.RIGHT) {
					return FocusManager.getSharedManager().getCurrentLayer().getFocusItem("bottomButtons");
				}
				return null;
			}

			@Override
			public boolean navigateBeforeGroup(FocusDisplayer.NavigationType direction) {
				// Off screen, it never takes part in group navigation.
				if (!onScreen) {
					return false;
				}
				return super.navigateBeforeGroup(direction);
			}
		};
		focusableItem.setButton(this);
		// The observer refers to disableButton by name, so that method must keep its name and
		// Notification parameter.
		NotificationCenter.getDefaultCenter().addObserver(this, "disableButton", "disableBundlesButton", null);
	}

	void disableButton(Notification notification) {
		hide();
	}

	@Override
	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.MENU;
	}

	void tryShow() {
		if (saveGame.bundles.shouldBundleBeVisible() && !onScreen) {
			this.setInteractionEnabled(true);
			// Removing before adding keeps repeated shows from registering the focus item twice.
			FocusManager.getSharedManager().getCurrentLayer().removeFocusItem(focusableItem);
			FocusManager.getSharedManager().getCurrentLayer().addFocusItem(focusableItem);
			saveGame.gameScene.addSubview(this);

			onScreen = true;
			setupTimer();

			// Clearing actions cancels a pending fade-out. The button then waits 0.5 s and fades
			// to full opacity over 0.5 s.
			removeAllActions();
			addAction(new SequenceAction(new WaitAction(showTime), new FadeAction(this, showTime, 1)));
		}
	}

	public void showBundleMenu() {
		saveGame.checkThread();
		// A new dialog is created only when none exists or the previous one has no window.
		if (bundleDialog == null || bundleDialog.getWindow() == null) {
			if (!saveGame.bundles.shouldBundleBeVisible()) {
				// Reaching here means the state is inconsistent, so it asserts and marks the
				// bundle unavailable instead of opening the dialog.
				Assert.fail("Attempting to open the bundle menu when we should not be able to");
				saveGame.bundles.setBundleAvailable(false);
				return;
			}

			bundleDialog = new BundleDialog(saveGame, saveGame.bundles.getAvailableBundle());
			bundleDialog.display();
		}
	}

	public void hide() {
		if (onScreen) {
			onScreen = false;
			this.setInteractionEnabled(false);

			removeAllActions();
			// Fades to 0 over 0.1 s, then removes itself from its parent; tryShow adds it again.
			addAction(new FadeAction(this, hideTime, 0).then(new CommonAction.RemoveFromParentAction(this)));
		}
	}

	private void setupTimer() {
		// The previous timer is cancelled before a replacement is scheduled.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		// Visibility is rechecked when the deferred block runs, since bundle state can change in
		// between. The end date is converted from milliseconds to seconds for the timer.
		Director.runOnMainThread("createNewCountdownTimer", () -> {
			if (saveGame.bundles.shouldBundleBeVisible() && saveGame.bundles.getAvailableBundle() != null) {
				long endTime = saveGame.bundles.getAvailableBundle().getEndDate().getTime();
				countdownTimer = new TimeUtils.AnimationCountdownTimer(getAnimation(), "Timer", "timerText", endTime / 1000, null);
			} else {
				Log.d("We just determined that the bundle button should not be visible. Hiding the button.");
				hide();
			}
		}, 1.1F);
	}
}

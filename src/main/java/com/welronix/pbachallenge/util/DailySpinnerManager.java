/*
 * Tracks the player's daily spins left, the consecutive-day streak and the spinner overlay, all
 * stored in the save game's dailySpin data. Availability comes from spinCount, lastSpunDay and the
 * fourth-light unlock, and is sent out as enable or disable notifications: before each resume and
 * again after the spinner closes. openDailySpinnerSuppressDialog applies the configured missed-day
 * penalty, picks the reward entry for the streak day, then adds a dark backdrop and the spinner
 * view on the main thread. spun records each spin and moves the streak forward on the first spin
 * of a day.
 */
package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.DailySpinnerView;
import com.welronix.pbachallenge.ui.dialogs.MissedSpinDialog;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.view.Scene;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.RGBAColor;

import java.util.Date;
import java.util.List;

public class DailySpinnerManager {
	public final SaveGame saveGame;
	/**
	 * Non-null while the spinner is open or about to be added; volatile because the deferred
	 * main-thread block compares it against the view it was scheduled for.
	 */
	private volatile DailySpinnerView spinnerView;
	private View darkenView;
	/**
	 * Holds a "days" list indexed by streak day, plus "dayMax" and "dayMaxBonus" entries used once
	 * the streak runs past that list.
	 */
	private Dictionary dailyRewards;

	public static final String DAILY_SPINNER_KEY = "dailyspinner";
	public static final String HOUSE_AD_KEY = "usehousead";

	public static final String ENABLE_DAILY_SPINNER_NOTIFICATION = "enableDailySpinner";
	public static final String DISABLE_DAILY_SPINNER_NOTIFICATION = "disableDailySpinner";
	public static final String HIDDEN_NOTIFICATION = "dailySpinnerHidden";
	private static final String LOST_STREAK_KEY = "loststreak";

	public DailySpinnerManager(SaveGame saveGame) {
		this.saveGame = saveGame;
		dailyRewards = StoreData.getStoreData().getDictionary("dailyRewards", true);
		// Re-evaluated before each resume so the button state follows a day change that happened
		// while the app was in the background.
		MainApplication.getMainApplication().runBeforeResume(this::refreshDailySpinnerAvailable);
	}

	public void refreshDailySpinnerAvailable() {
		setDailySpinnerEnabled(shouldSpinnerButtonBeEnabled());
	}

	public boolean isAvailable() {
		return shouldSpinnerButtonBeEnabled();
	}

	private void setDailySpinnerEnabled(boolean enabled) {
		if (enabled) {
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread(ENABLE_DAILY_SPINNER_NOTIFICATION, null);
		} else {
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread(DISABLE_DAILY_SPINNER_NOTIFICATION, null);
		}
	}

	private boolean shouldSpinnerButtonBeEnabled() {
		if ("androidmarket".equals("usertesting")) {
			return false;
		}
		return getSpinsLeftToday() > 0;
	}

	/**
	 * The allowance is 4 spins, or 1 on a gold pin day; the fourth light adds one on other days,
	 * starting the day after it was unlocked. Example: unlocked yesterday, normal day, 2 spins
	 * already today gives 5 - 2 = 3. If the last spin was on an earlier day, the full allowance is
	 * returned without subtracting spinCount.
	 */
	public int getSpinsLeftToday() {
		boolean todayIsGoldPinDay = isGoldPinDay();
		int right = todayIsGoldPinDay ? 1 : 4;
		Date unlockedFourthLightDate = saveGame.gameData.dailySpin.unlockedFourthLightDate;
		if (!todayIsGoldPinDay && saveGame.gameData.dailySpin.unlockedFourthLight) {
			if (!unlockedFourthLightDate.equals(TimeUtils.beginningOfDayForDate(TimeUtils.currentDate()))) {
				right++;
			}
		}

		int daysSinceLastSpin = daysSinceLastSpin();
		if (daysSinceLastSpin >= 1) {
			return right;
		}

		if (daysSinceLastSpin <= -1) {
			return 0;
		}

		return right - saveGame.gameData.dailySpin.spinCount.get();
	}

	public boolean isDailySpinnerExperienceAllowed() {
		return saveGame.experienceManager.getLevel() > 3;
	}

	/**
	 * Counts today's pending spin as part of the streak once the last spin day is in the past.
	 * Example: stored 5, last spin yesterday gives 6, which is a gold pin day. A null lastSpunDay,
	 * as after a reset, adds nothing.
	 */
	private int consecutiveDays() {
		int consecutiveSpunDays = saveGame.gameData.dailySpin.consecutiveSpunDays.get();
		if (daysSinceLastSpin() > 0 && saveGame.gameData.dailySpin.lastSpunDay != null) {
			consecutiveSpunDays++;
		}
		return consecutiveSpunDays;
	}

	/**
	 * With lastSpunDay cleared, the next first spin of a day records the day without raising the
	 * count, so the streak restarts from 0.
	 */
	private void resetConsecutiveDays() {
		saveGame.gameData.dailySpin.lastSpunDay = null;
		saveGame.gameData.dailySpin.consecutiveSpunDays.set(0);
	}

	private int daysSinceLastSpin() {
		return daysSinceDate(saveGame.gameData.dailySpin.lastSpunDay);
	}
	
	public int daysSinceLastSeen() {
		return daysSinceDate(saveGame.gameData.dailySpin.lastSeenDay);
	}

	/**
	 * A null date is treated as the epoch, which yields a very large count. Dates after the start
	 * of today give 0. Rounding to whole days absorbs hour-sized clock shifts; for example 36
	 * hours gives 1.5, which rounds to 2.
	 */
	private int daysSinceDate(Date date) {
		Date todayBegin = TimeUtils.beginningOfDayForDate(TimeUtils.currentDate());

		if (date == null) {
			date = new Date(0);
		}
		long timeSinceDate = todayBegin.getTime() - date.getTime();
		if (timeSinceDate < 0)
			return 0;

		return Math.round((float) timeSinceDate / 86400000L);
	}

	boolean isGoldPinDay() {
		// Every seventh streak day is a gold pin day: counts 6, 13, 20 and so on.
		return (consecutiveDays() % 7) == 6;
	}

	boolean isTomorrowGoldPinDay() {
		return (consecutiveDays() + 1) % 7 == 6;
	}

	public void openDailySpinner() {
		openDailySpinnerSuppressDialog(false);
	}

	public void openDailySpinnerSuppressDialog(boolean suppressDialog) {
		saveGame.checkThread();

		if (spinnerView != null && spinnerView.getWindow() != null) {
			// Already opened
			return;
		}

		if (!shouldSpinnerButtonBeEnabled()) {
			DailySpinnerManager.this.setDailySpinnerEnabled(false);
			return;
		}

		int daysSinceLast = daysSinceLastSpin();
		int spinsSoFar = 0;
		// When the last spin was on an earlier day, today's spin count and the respin flag are
		// cleared before the view is built.
		if (daysSinceLast > 0) {
			// Reset the daily spin count if the last spin was before today
			saveGame.gameData.dailySpin.spinCount.set(0);
			saveGame.gameData.dailySpin.canSpinAgain = false;
		} else {
			spinsSoFar = saveGame.gameData.dailySpin.spinCount.get();
		}

		List<?> dayRewards = dailyRewards.getList("days");
		int numDayRewards = dayRewards.size();
		int consecutiveDays = consecutiveDays();

		Dictionary rewardData;
		// Picked before the penalty only so the missed-spin dialog can read its price; it is
		// picked again below once the streak may have changed.
		if (consecutiveDays < numDayRewards) {
			rewardData = PropertyListFetcher.convertToDictionary(dayRewards.get(consecutiveDays), null);
		} else {
			rewardData = dailyRewards.getDictionary(isGoldPinDay() ? "dayMaxBonus" : "dayMax", false);
		}

		Dictionary spinnerConfig = ConfigManager.getCachedConfiguration().getDictionary(ConfigManager.getRootKey(DAILY_SPINNER_KEY), true);
		String penalty = spinnerConfig.getString(LOST_STREAK_KEY, "");
		if (penalty.equalsIgnoreCase("sub1perday")) {
			// determines extra amount of consecutive days lost based on missed
			// spins and rounds to the nearest 7 consecutive - resetting back to
			// 0 if too many missed
			if (daysSinceLast > 1) {
				int prePenaltyConsecutiveSpunDays = saveGame.gameData.dailySpin.consecutiveSpunDays.get();
				int missedSpins = daysSinceLast - 1;
				// Drops whole weeks for whole weeks missed, but never more than one day per missed
				// day. Example: 15 stored, 3 missed gives 16/7 - 0 = 2, so 13, against 15 - 3 =
				// 12, so 13. Example: 3 stored, 10 missed gives -1, against -7, so -1, and the
				// streak resets.
				int newConsecutiveSpunDays = Math.max(0, (prePenaltyConsecutiveSpunDays + 1) / 7 - missedSpins / 7) * 7 - 1;
				newConsecutiveSpunDays = Math.max(newConsecutiveSpunDays, prePenaltyConsecutiveSpunDays - missedSpins);
				if (prePenaltyConsecutiveSpunDays == 0 || newConsecutiveSpunDays == -1) {
					resetConsecutiveDays();
				} else {
					saveGame.gameData.dailySpin.consecutiveSpunDays.set(Math.max(0, newConsecutiveSpunDays));
					// Setting the last spin to yesterday makes consecutiveDays count today again
					// and lets today's first spin continue the streak.
					saveGame.gameData.dailySpin.lastSpunDay = TimeUtils.beginningOfDayForDaysAfterDate(TimeUtils.currentDate(), -1);
				}
				consecutiveDays = consecutiveDays();
			}
		} else if (penalty.equalsIgnoreCase("nopenalty")) {
			// missing days don't reset progress, just ignored
			Log.tagD("DailySpinnerManager", "Ignoring %d missed days", daysSinceLast - 1);
		} else {
			// if it has been more than one day since their last spin, prompt them for a buy
			// but with a "keepStreakCost" config available to control that cost
			if (daysSinceLast >= 2 && daysSinceLast <= 90 && !suppressDialog) {
				// The price is keepStreakCost, falling back to respinTicketCost, then 5000.
				// Returning here leaves the spinner closed; purchasedKeepStreak sets the last spin
				// to yesterday, so the next open sees one day and skips this branch. A gap over 90
				// days, or a suppressed dialog, resets the streak.
				int price = rewardData.getInt("keepStreakCost", rewardData.getInt("respinTicketCost", 5000));
				new MissedSpinDialog(saveGame, price).display();
	            return ; // bail and let them either buy or skip it
			} else if (daysSinceLast > 1) {
				// it's been too long
				resetConsecutiveDays();
			}
			consecutiveDays = consecutiveDays();
		}

		Analytics.logEvent("Daily Spin Shown");
		// Read back through daysSinceLastSeen.
		saveGame.gameData.dailySpin.lastSeenDay = TimeUtils.beginningOfDayForDate(TimeUtils.currentDate());
		boolean canSpinAgain = saveGame.gameData.dailySpin.canSpinAgain;

		if (consecutiveDays < numDayRewards) {
			rewardData = PropertyListFetcher.convertToDictionary(dayRewards.get(consecutiveDays), null);
		} else {
			rewardData = dailyRewards.getDictionary(isGoldPinDay() ? "dayMaxBonus" : "dayMax", false);
		}
		
		// A local View type so the backdrop reports the MENU game-scene layer.
		class DailySpinnerBackground extends View implements GameScene.GameSceneView {
			@Override
			public GameScene.GameSceneLayers getGameSceneLayer() {
				return GameScene.GameSceneLayers.MENU;
			}
		}
		darkenView = new DailySpinnerBackground();
		darkenView.setBackgroundColor(new RGBAColor(0f, 0f, 0f, 0.8f));
		darkenView.setSize(Director.screenSize);

		spinnerView = new DailySpinnerView(saveGame, rewardData, consecutiveDays, spinsSoFar, canSpinAgain);

		Scene scene = saveGame.gameScene.getMainMenu().getScene();
		// Centres the spinner within the main menu scene.
		spinnerView.setPosition((int) ((scene.getWidth() - spinnerView.getWidth()) * 0.5f), (int) ((scene.getHeight() - spinnerView.getHeight()) * 0.5f));

		// The block adds these exact views only if no close or reopen replaced spinnerView before
		// the main thread ran it.
		final DailySpinnerView openedSpinnerView = spinnerView;
		final View openedDarkenView = darkenView;
		Director.runOnMainThread("openDailySpinnerSuppressDialog", () -> {
			if (spinnerView != openedSpinnerView) {
				// Closed or opened again before this ran
				return;
			}
			scene.addSubview(openedDarkenView);
			scene.addSubview(openedSpinnerView);
			saveGame.gameScene.pushKeyView(openedSpinnerView);
		});
	}

	public boolean isVisible() {
		return spinnerView != null && spinnerView.isVisibleOnScreen();
	}

	/**
	 * Does nothing if the spinner is not open; otherwise it releases key focus and removes both
	 * views, then re-posts availability and the hidden notification.
	 */
	public void closeDailySpinner() {
		saveGame.checkThread();
		if (spinnerView != null) {
			saveGame.gameScene.popKeyView(spinnerView);
			spinnerView.removeFromParent();
			spinnerView = null;
			darkenView.removeFromParent();
			darkenView = null;
			refreshDailySpinnerAvailable();
			NotificationCenter.getDefaultCenter().postNotification(HIDDEN_NOTIFICATION, this);
		}
	}
	
	/**
	 * Returns 1 if the last spin was today, 0 if it was yesterday, and -1 otherwise, which
	 * includes never having spun.
	 */
	int whenToScheduleNotification() {
		int daysSinceLast = daysSinceLastSpin();
        if (daysSinceLast == 0) {
            return 1;
        } else if (daysSinceLast == 1) {
            return 0;
        } else {
            return -1;
        }
	}

	public void setCanSpinAgain(boolean b) {
		saveGame.gameData.dailySpin.canSpinAgain = b;
	}

	/**
	 * spinCount is cleared when the spinner opens on a new day, so a count of 1 marks the day's
	 * first spin. That spin raises the streak only if an earlier spin day exists; the very first
	 * spin just records today.
	 */
	public void spun() {
		saveGame.checkThread();

		saveGame.gameData.dailySpin.spinCount.add(1);

		boolean advancedStreak = false;
		if (saveGame.gameData.dailySpin.spinCount.get() == 1) {
			advancedStreak = true;
			if (saveGame.gameData.dailySpin.lastSpunDay != null) {
				int consecutiveSpunDays = saveGame.gameData.dailySpin.consecutiveSpunDays.get();
				saveGame.gameData.dailySpin.consecutiveSpunDays.set(consecutiveSpunDays + 1);
			} else {
				advancedStreak = false;
			}

			saveGame.gameData.dailySpin.lastSpunDay = TimeUtils.beginningOfDayForDate(TimeUtils.currentDate());
		} else {
			advancedStreak = false;
		}

		Analytics.logEvent("Daily Spin Spun", saveGame.gameData.dailySpin.spinCount.get(), "spinNumber", advancedStreak, "advancedStreak");
		SaveManager.requestSave();
	}

	public void rewarded() {
		SaveManager.requestSave();
	}

	public void purchasedKeepStreak() {
		// make it so it isn't the penalty flow
		saveGame.gameData.dailySpin.lastSpunDay = TimeUtils.beginningOfDayForDaysAfterDate(TimeUtils.currentDate(), -1);
	}

	public void becomeCurrentGame() {
		// nothing to do here
	}

	public void resignCurrentGame() {
		// nothing to do here
	}
}

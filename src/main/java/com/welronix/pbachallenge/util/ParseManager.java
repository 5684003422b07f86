/*
 * Applies support-issued changes from a JSON push payload to a save game, such as currency,
 * experience, ball ownership, energy, stats, tournament placings and daily-spin streaks.
 * receiveAward pulls the payload out of an intent's extras and waits for SaveManager to be ready
 * before passing it to parseAndAwardString. That method checks that the payload targets this
 * device, turns the "awd" entry into a list, and applies each entry by its "typ" code. Charges and
 * tournament placings are handled by the private helpers, and tournament indices are resolved
 * through Circuit and Tournament lookups.
 */
package com.welronix.pbachallenge.util;

import android.os.Bundle;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.Log;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ParseManager {
	private static final String TAG = "ParseManager";

	/**
	 * Must run on the main thread. The callback gets false at once when there are no extras or no
	 * payload string; otherwise it gets the parse result later, once the save data is ready, with
	 * notifications enabled.
	 */
	public static void receiveAward(Bundle extras, final RunnableWith1Parameter<Boolean> callback) {
		Assert.isTrue(Director.isMainThread(), "receiveAward must be called on main thread");
		if (extras == null) {
			callback.run(false);
			return;
		}
		final String json = extras.getString("com.tapjoy.PUSH_PAYLOAD");
		if (json == null) {
			callback.run(false);
			return;
		}
		SaveManager.getInstance();
		SaveManager.runWhenReady(new Runnable() {
			public void run() {
				callback.run(parseAndAwardString(SaveManager.getInstance().getCurrentSaveGame(), json, true));
			}
		});
	}

	/**
	 * Returns true only when at least one award entry passed its checks and was applied. A top
	 * level that isn't an object, one with no "awd" key, or a JSON error all give false.
	 */
	public static boolean parseAndAwardString(SaveGame saveGame, String json, boolean showNotification) {
		try {
			JSONTokener jsonTokener = new JSONTokener(json);
			Object topLevelValue = jsonTokener.nextValue();
			if (!(topLevelValue instanceof JSONObject)) {
				return false;
			}
			JSONObject topLevelJSONObject = (JSONObject) topLevelValue;
			if (topLevelJSONObject.has("awd")) {
				// An id without an "android" prefix is treated as a persistent ID.
				String targetID = topLevelJSONObject.optString("id");
				if (!targetID.startsWith("android")) // Hopefully this will
														// match androidID and
														// androidAdID.
				{
					targetID = "androidID:" + targetID;
				}
				// Unless "glb" is set, the id prefix must match this device. "androidID:" is 10
				// characters, so a length of at least 18 means at least 8 characters of real ID
				// follow it. "androidAdID:" is 12 characters, so 20 gives the same 8.
				if (!topLevelJSONObject.optBoolean("glb")) {
					if (targetID.startsWith("androidID:")) {
						if (targetID.length() < 18
								|| !ConcreteApplication.getConcreteApplication().getPersistentID().startsWith(targetID)) {
							return false;
						}
					} else if (targetID.startsWith("androidAdID:")) {
						if (targetID.length() < 20
								|| !ConcreteApplication.getConcreteApplication().getDeviceUID().deviceUID.startsWith(targetID)) {
							return false;
						}
					} else {
						return false;
					}
				}
				// "awd" may be one object or an array of objects; anything else rejects the whole
				// payload.
				Object awards = topLevelJSONObject.get("awd");
				JSONArray awardArray;
				if (awards instanceof JSONArray) {
					awardArray = (JSONArray) awards;
				} else if (awards instanceof JSONObject) {
					awardArray = new JSONArray(Collections.singleton(awards));
				} else {
					return false;
				}
				boolean awardedSomething = false;
				for (int i = 0, length = awardArray.length(); i < length; i++) {
					JSONObject ob;
					// Each entry has its own try, so one bad entry is logged and skipped while the
					// rest are still applied.
					try {
						ob = awardArray.getJSONObject(i);
						String awardType = ob.optString("typ");

						boolean absolute = ob.has("=");
						boolean relative = ob.has("+");
						boolean negativeRelative = ob.has("-");
						boolean adjustable = ob.optBoolean("adj", true);
						long amount = 0;
						// The keys are checked in the order "=", "+", "-", and only the first one
						// found counts. The value is clamped to be non-negative, so the direction
						// comes from the key and not from the value's sign.
						if (absolute) {
							amount = Math.max(0, ob.optLong("=", 0));
							relative = negativeRelative = false;
						} else if (relative) {
							amount = Math.max(0, ob.optLong("+", 0));
							negativeRelative = false;
						} else if (negativeRelative) {
							amount = Math.max(0, ob.optLong("-", 0));
						}
						int amountInt = (int) amount;
						// Entries with a zero amount or no amount key are invalid, and most types
						// then do nothing with them.
						boolean valid = amountInt > 0 && (relative || negativeRelative || absolute);

						// A "+" or "-" change is applied on top of the current value
						boolean signed = relative || negativeRelative;
						// A "-" key turns the amount negative, so the add-or-spend branches below
						// can treat both directions the same way.
						if (valid && negativeRelative) {
							amountInt = -amountInt;
							amount = -amount;
						}
						if ("pin".equals(awardType) && valid) {
							// An absolute value becomes the difference from the current balance.
							// For example, "=":50 with a balance of 30 awards 20. With a balance
							// of 80 it gives -30, so 30 is spent, capped at the balance so it
							// never goes below zero.
							if (absolute) {
								amountInt -= saveGame.currency.premium.getBalance();
							}
							if (amountInt > 0) {
								saveGame.currency.premium.awardInGame(amountInt, "parse:push");
							} else {
								amountInt = Math.min(-amountInt, saveGame.currency.premium.getBalance());
								saveGame.currency.premium.spend(amountInt, null, null, null);
							}
						} else if ("tkt".equals(awardType) && valid) {
							if (absolute) {
								amountInt -= saveGame.currency.basic.getBalance();
							}
							if (amountInt > 0) {
								saveGame.currency.basic.awardInGame(amountInt, "parse:push");
							} else {
								amountInt = Math.min(-amountInt, saveGame.currency.basic.getBalance());
								saveGame.currency.basic.spend(amountInt, null, null, null);
							}
						} else if ("exp".equals(awardType) && valid) {
							if (absolute) {
								amount -= saveGame.experienceManager.getExperience();
							}
							// Experience is only ever added. An absolute target below the current
							// experience does nothing.
							if (amount > 0) {
								// The second argument is the inverse of showNotification.
								saveGame.experienceManager.awardExperience(amount, !showNotification);
							}
						} else if ("bal".equals(awardType) && (relative || negativeRelative)) {
							String sign;
							if (relative) {
								sign = "+";
							} else {
								sign = "-";
							}
							JSONArray array = ob.optJSONArray(sign);
							if (array == null) {
								String single = ob.optString(sign);
								if (single != null) {
									array = new JSONArray(Collections.singleton(single));
								} else {
									continue;
								}
							}

							for (int j = 0; j < array.length(); j++) {
								String bbid = array.getString(j);
								BowlingBall ball = BowlingBall.getBowlingBall(bbid);
								if (ball != null) {
									ball.setOwned(saveGame, relative);
								}
							}
						} else if ("nrg".equals(awardType) && valid) {
							// Maximum energy can only be raised here; an absolute target at or
							// below the current maximum is ignored.
							if (absolute) {
								amountInt -= saveGame.energy.getMaximumEnergy();
							}
							if (amountInt > 0) {
								saveGame.energy.increaseMaxEnergy(amountInt);
							}
						} else if ("chg".equals(awardType)) {
							// A charge entry doesn't need a valid amount, because chargeItem falls
							// back to a full charge.
							if (!chargeItem(saveGame, ob, amountInt, valid)) {
								continue;
							}
						} else if ("300".equals(awardType) && valid) {
							// Signed changes are added to the current stat, and the result is
							// clamped at zero. For example, "-":5 on 3 won games sets 0.
							if (signed) {
								amountInt += saveGame.gameData.stats.getPBA300Games();
							}
							saveGame.gameData.stats.setPBA300Games(Math.max(0, amountInt));
						} else if ("mpl".equals(awardType) && valid) {
							if (signed) {
								amountInt += saveGame.gameData.stats.getMultiplayerGamesExplicitlyLost();
							}
							saveGame.gameData.stats.setMultiplayerGamesExplicitlyLost(Math.max(0, amountInt), adjustable);
						} else if ("mpf".equals(awardType) && valid) {
							if (signed) {
								amountInt += saveGame.gameData.stats.getMultiplayerGamesForfeit();
							}
							saveGame.gameData.stats.setMultiplayerGamesForfeit(Math.max(0, amountInt));
						} else if ("mpw".equals(awardType) && valid) {
							if (signed) {
								amountInt += saveGame.gameData.stats.getMultiplayerGamesExplicitlyWon();
							}
							saveGame.gameData.stats.setMultiplayerGamesExplicitlyWon(Math.max(0, amountInt), adjustable);
						} else if ("mpt".equals(awardType) && valid) {
							if (signed) {
								amountInt += saveGame.gameData.stats.getMultiplayerGamesTied();
							}
							saveGame.gameData.stats.setMultiplayerGamesTied(Math.max(0, amountInt), adjustable);
						} else if ("lbs".equals(awardType) && valid && !signed) {
							saveGame.gameData.stats.overrideMultiplayerLeaderboardScore(amountInt);
						} else if ("fbn".equals(awardType) && valid) {
							if (signed) {
								amountInt += saveGame.mergeableData.firstBuildNumber;
							}
							// The first build number is kept between 0 and the running build
							// number.
							saveGame.mergeableData.firstBuildNumber = Math.max(0, Math.min(ConcreteApplication
									.getConcreteApplication().getBuildNumberInt(), amountInt));
						} else if ("tpl".equals(awardType) && ob.has("trn")) {
							if (!setPlaceForTournaments(saveGame, ob)) {
								continue;
							}
						} else if ("cds".equals(awardType) && valid) {
							// Sets the streak of consecutive spun days, clears the spin count, and
							// moves the last spun day back one day using TimeUtils.
							if (signed) {
								amountInt += saveGame.gameData.dailySpin.consecutiveSpunDays.get();
							}
							saveGame.gameData.dailySpin.consecutiveSpunDays.set(amountInt);
							saveGame.gameData.dailySpin.spinCount.set(0);
							saveGame.gameData.dailySpin.lastSpunDay = TimeUtils.beginningOfDayForDaysAfterDate(
									TimeUtils.currentDate(), -1);
						} else if ("rug".equals(awardType)) {
							// The data upgrade is deferred until SaveManager is ready and does not
							// use the amount.
							SaveManager.getInstance();
							SaveManager.runWhenReady(new Runnable() {
								public void run() {
									SaveManager.getInstance().forceDataUpgrade();
								}
							});
						} else {
							continue;
						}

						// Only entries that reach this point are logged to analytics and count as
						// awarded. Unknown types and rejected helper calls skip it through
						// continue.
						if (showNotification) {
							Analytics.logEvent("Support Change Received", ob.toString(), "json");
						}
						awardedSomething = true;
					} catch (Exception e) {
						Log.tagE(TAG, "Error applying changes", e);
					}

				}
				return awardedSomething;
			}
		} catch (JSONException e) {
			Log.tagE(TAG, "Error parsing changes", e);
		}
		return false;
	}

	/**
	 * The "chg" field picks the target and defaults to energy. Without a valid positive amount,
	 * energy is filled to its maximum (maximum minus current) and special balls get their default
	 * charge. An unknown target returns false, so the entry is not counted.
	 */
	private static boolean chargeItem(SaveGame saveGame, JSONObject ob, int amountInt, boolean valid) {
		String chargeId = ob.optString("chg", "nrg");
		if ("nrg".equals(chargeId)) {
			saveGame.energy.awardEnergy(!valid || amountInt <= 0 ? saveGame.energy.getMaximumEnergy()
					- saveGame.energy.getEnergy() : amountInt);
		} else {
			SpecialBall ball;
			if ("bmb".equals(chargeId)) {
				ball = BowlingBall.getBombBall();
			} else if ("spl".equals(chargeId)) {
				ball = BowlingBall.getSplitBall();
			} else if ("lit".equals(chargeId)) {
				ball = BowlingBall.getLightningBall();
			} else {
				return false;
			}

			if (valid && amountInt > 0) {
				ball.charge(saveGame, amountInt);
			} else {
				ball.charge(saveGame);
			}
		}
		return true;
	}

	/**
	 * A place must be positive. "trn" may be a range object, an array, or a single index or ID,
	 * which is wrapped into an array.
	 */
	private static boolean setPlaceForTournaments(SaveGame saveGame, JSONObject ob) throws JSONException {
		int placeNum = ob.optInt("pl");
		if (placeNum <= 0) {
			return false;
		}

		JSONArray array = ob.optJSONArray("trn");
		JSONObject rangeOb = ob.optJSONObject("trn");
		boolean changedSomething = false;
		if (rangeOb != null) {
			changedSomething = setPlaceForTournamentsInRange(saveGame, rangeOb, placeNum);
		} else {
			if (array == null) {
				// A single tournament that isn't in an array; wrap it in one.
				array = new JSONArray(Collections.singleton(ob.get("trn")));
			}
			changedSomething = setPlaceForTournamentsInArray(saveGame, array, placeNum);
		}
		return changedSomething;
	}

	/**
	 * Numeric "min" and "max" are used as global tournament indices; "max" is capped at the
	 * tournament count. If "min" is missing or negative, or exceeds "max", both values are read as
	 * tournament IDs instead.
	 */
	private static boolean setPlaceForTournamentsInRange(SaveGame saveGame, JSONObject range, int placeNum) {
		int minIndex = range.optInt("min", -1);
		int maxIndex = Math.min(range.optInt("max", -1), Tournament.getTournamentCount());
		Tournament minTournament;
		Tournament maxTournament;
		if (minIndex > maxIndex || minIndex < 0) {
			String minTournamentID = range.optString("min");
			String maxTournamentID = range.optString("max");
			minTournament = Tournament.getTournament(minTournamentID);
			maxTournament = Tournament.getTournament(maxTournamentID);
		} else {
			minTournament = getTournamentAtIndex(minIndex);
			maxTournament = getTournamentAtIndex(maxIndex);
		}

		if (minTournament == null || maxTournament == null) {
			return false;
		}

		Circuit minCircuit = Circuit.getCircuitContainingTournament(minTournament);
		Circuit maxCircuit = Circuit.getCircuitContainingTournament(maxTournament);

		int minCircuitIndex = Circuit.getIndexOfCircuit(minCircuit);
		int maxCircuitIndex = Circuit.getIndexOfCircuit(maxCircuit);
		// The range must run forward across circuits, and also within a circuit when both ends
		// share one.
		if (minCircuitIndex > maxCircuitIndex || minCircuitIndex < 0) {
			return false;
		}

		minIndex = minCircuit.getIndexOfTournament(minTournament);
		maxIndex = maxCircuit.getIndexOfTournament(maxTournament);

		if (minCircuitIndex == maxCircuitIndex && minIndex > maxIndex) {
			return false;
		}

		boolean changedSomething = false;
		// The first circuit starts at the min tournament's position; every later circuit starts at
		// 0, because minIndex is reset by the loop update. Each circuit runs to its last
		// tournament, except the final circuit, which stops at the max tournament.
		for (int i = minCircuitIndex; i <= maxCircuitIndex; i++, minIndex = 0) {
			Circuit circuit = Circuit.getCircuit(i);
			int lastIndex = i == maxCircuitIndex ? maxIndex : circuit.getTournamentCount() - 1;
			for (; minIndex <= lastIndex; minIndex++) {
				changedSomething |= setPlaceForTournament(saveGame, circuit.getTournament(minIndex), placeNum);
			}
		}
		return changedSomething;
	}

	private static boolean setPlaceForTournamentsInArray(SaveGame saveGame, JSONArray array, int placeNum) {
		boolean changedSomething = false;
		for (int i = 0; i < array.length(); i++) {
			// Non-negative integers are global indices; any other value is looked up as a
			// tournament ID.
			int index = array.optInt(i, -1);
			if (index >= 0) {
				changedSomething |= setPlaceForTournament(saveGame, getTournamentAtIndex(index), placeNum);
			} else {
				String tournamentID = array.optString(i);
				changedSomething |= setPlaceForTournament(saveGame, Tournament.getTournament(tournamentID), placeNum);
			}
		}
		return changedSomething;
	}

	/**
	 * Returns false for a null tournament, so unknown IDs and out-of-range indices are not counted
	 * as changes.
	 */
	private static boolean setPlaceForTournament(SaveGame saveGame, Tournament t, int placeNum) {
		boolean changedSomething = t != null;
		if (changedSomething) {
			saveGame.tournamentResults.setBestPlace(t.getIdentifier(), placeNum);
		}
		return changedSomething;
	}

	/**
	 * Maps a global index across circuits in order. For example, with circuits of 5 and 4
	 * tournaments, index 7 becomes 7 - 5 = 2 in the second circuit. An index past the total
	 * returns null.
	 */
	private static Tournament getTournamentAtIndex(int index) {
		for (int i = 0; i < Circuit.getCircuitCount(); i++) {
			Circuit circuit = Circuit.getCircuit(i);
			if (index < circuit.getTournamentCount()) {
				return circuit.getTournament(index);
			}
			index -= circuit.getTournamentCount();
		}
		return null;
	}
}

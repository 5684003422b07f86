/*
 * Applies support changes, sent as a JSON text, to a save game. parseAndAwardString parses the
 * text, drops it unless it is global or its sender ID prefixes this device's persistent ID or
 * advertising UID, then applies each entry of "awd" by its "typ" code. An entry's amount comes
 * from "=", "+" or "-". Tournament placements go through setPlaceForTournaments, which resolves a
 * min/max range or a list of indices and identifiers, then records each through
 * setPlaceForTournament. receiveAward must run on the main thread and reports through a callback
 * whether changes were applied.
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
import com.welronix.util.RunnableWith1Parameter;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotificationExtrasManager {
	
	private static final String TAG = "NotificationExtrasManager";
	
	public static final String TRIGGER_KEY = "awardsData";
	
	public static void receiveAward(Bundle extras, RunnableWith1Parameter<Boolean> changesApplied) {
		// The assertion fails when this is called off the main thread, because changes would touch
		// the shared save game.
		Assert.isTrue(Director.isMainThread(), "receiveAward must be called on main thread");
		
		// A null bundle is reported to the callback as "no changes applied".
		if (extras == null) {
			changesApplied.run(false);
		}
	}

	/**
	 * Returns true only if at least one change entry was applied. A bad entry is logged and
	 * skipped while later entries still run, so one payload can apply some of its changes.
	 */
	private static boolean parseAndAwardString(SaveGame savegame, String input, boolean showNotification) {
		boolean savegameChanged = false;
		try {
			Object jsonData = new JSONTokener(input).nextValue();
			// A payload whose top level is not a JSON object, or that has no "awd" key, changes
			// nothing.
			if (!(jsonData instanceof JSONObject)) {
				return false;
			}
			
			JSONObject jsonObj = (JSONObject) jsonData;
			
			if (!jsonObj.has("awd")) {
				return false;
			}
			
			String senderId = jsonObj.optString("id");
			// A bare ID gets the "androidID:" prefix, so an ID without a prefix is matched against
			// the persistent ID.
			if (!senderId.startsWith("android")) {
				senderId = "androidID:" + senderId;
			}
			
			boolean global = jsonObj.optBoolean("glb");

			if (!global) {
				if (senderId.startsWith("androidID:")) {
					// The length floors need at least 8 ID characters after the 10-character
					// "androidID:" or the 12-character "androidAdID:" prefix. The prefix match
					// lets the payload carry a leading part of the full device ID.
					if (senderId.length() < 18 || !ConcreteApplication.getConcreteApplication().getPersistentID().startsWith(senderId)) {
						return false;
					}
				} else if (senderId.startsWith("androidAdID:")) {
					if (senderId.length() < 20 || ! ConcreteApplication.getConcreteApplication().getDeviceUID().deviceUID.startsWith(senderId)) {
						return false;
					}
				} else {
					return false;
				}
			}
			
			// Now we can assume that these changes are meant for us.
			
			Object awards = jsonObj.get("awd");
			JSONArray changesArray;
			if (awards instanceof JSONArray) {
				changesArray = (JSONArray) awards;
			} else if (awards instanceof JSONObject){ 
				// A single award object is wrapped so that one loop handles both forms.
				changesArray = new JSONArray(Collections.singleton(awards));
			} else {
				return false;
			}
			
			final int numChanges = changesArray.length();
			for (int i = 0; i < numChanges; i++) {
				try {
				
					JSONObject changeObj = changesArray.getJSONObject(i);
					
					String type = changeObj.optString("typ");
					boolean hasEquals = changeObj.has("=");
					boolean hasPlus = changeObj.has("+"); 
					boolean hasMinus = changeObj.has("-");
					boolean adjust = changeObj.optBoolean("adj", true);
					
					// "=" takes precedence over "+", which takes precedence over "-"
					long amount;
					if (hasEquals) {
						// Negative amounts clamp to 0, which leaves validAward false. The long is
						// later narrowed to int for every type except experience.
						amount = Math.max(0, changeObj.optLong("=", 0));
						hasPlus = false;
						hasMinus = false;
					} else if (hasPlus) {
						amount = Math.max(0, changeObj.optLong("+", 0));
						hasMinus = false;
					} else if (hasMinus) {
						amount = Math.max(0, changeObj.optLong("-", 0));
					} else {
						amount = 0;
					}
					
					int awardOrResetValue = (int) amount;
					boolean validAward = awardOrResetValue > 0 && (hasPlus || hasMinus || hasEquals);
					boolean adjustmentAward = hasPlus || hasMinus;
					// A "-" amount becomes negative here, so the adjustment branches below can add
					// it to the current value.
					if (validAward && hasMinus) {
						awardOrResetValue = -awardOrResetValue;
						amount = -amount;
					}
					
					if ("pin".equals(type) && validAward) {
						// pins
						if (hasEquals) {
							// Difference needed to reach the requested value
							awardOrResetValue -= savegame.currency.premium.getBalance();
						}
						if (awardOrResetValue > 0) {
							savegame.currency.premium.awardInGame(awardOrResetValue, "parse:push");
						} else { // awardOrResetValue <= 0
							int toSpend = Math.min(-awardOrResetValue, savegame.currency.premium.getBalance());
							savegame.currency.premium.spend(toSpend, null, null, null);
						}
					} else if("tkt".equals(type) && validAward) {
						// tickets
						if (hasEquals) {
							// Difference needed to reach the requested value
							awardOrResetValue -= savegame.currency.basic.getBalance();
						}
						if (awardOrResetValue > 0) {
							savegame.currency.basic.awardInGame(awardOrResetValue, "parse:push");
						} else { // awardOrResetValue <= 0
							int toSpend = Math.min(-awardOrResetValue, savegame.currency.basic.getBalance());
							savegame.currency.basic.spend(toSpend, null, null, null);
						}
					} else if ("exp".equals(type) && validAward) {
						// experience
						if (hasEquals) {
							// Difference needed to reach the requested value
							amount -= savegame.experienceManager.getExperience();
						}
						if (amount > 0) {
							savegame.experienceManager.awardExperience(amount, !showNotification);
						}
					} else if ("bal".equals(type) && adjustmentAward) {
						// bowling ball
						String key = hasPlus ? "+" : "-";
						// The "+" or "-" value may be an array of ball identifiers or a single
						// string, which is wrapped. Unknown identifiers are ignored. setOwned
						// receives true for "+" and false for "-".
						JSONArray ballsArray = changeObj.optJSONArray(key);
						if (ballsArray == null) {
							String str = changeObj.optString(key);
							if (str != null) {
								ballsArray = new JSONArray(Collections.singleton(str));
							} else {
								continue;
							}
						}
						for (int k = 0; k < ballsArray.length(); k++) {
							BowlingBall ball = BowlingBall.getBowlingBall(ballsArray.getString(k));
							if (ball != null) {
								ball.setOwned(savegame, hasPlus);
							}
						}
					} else if ("nrg".equals(type) && validAward) {
						// energy
						if (hasEquals) {
							// Difference needed to reach the requested value
							awardOrResetValue -= savegame.energy.getMaximumEnergy();
						}
						if (awardOrResetValue > 0) {
							savegame.energy.increaseMaxEnergy(awardOrResetValue, null);
						}
					} else if ("chg".equals(type)) {
						// charge
						if (!chargeItem(savegame, changeObj, awardOrResetValue, validAward)) {
							continue;
						}
					} else if ("300".equals(type) && validAward) {
						// PBA 300
						if (adjustmentAward) {
							// "+"/"-" are added to the current count and "=" replaces it. The
							// result is floored at 0, so "-" 3 against 2 games gives max(0, −1) =
							// 0.
							awardOrResetValue = awardOrResetValue + savegame.gameData.stats.getPBA300Games();
						}
						savegame.gameData.stats.setPBA300Games(Math.max(0, awardOrResetValue));
					} else if ("mpl".equals(type) && validAward) {
						// MP Loss
						if (adjustmentAward) {
							awardOrResetValue = awardOrResetValue + savegame.gameData.stats.getMultiplayerGamesExplicitlyLost();
						}
						savegame.gameData.stats.setMultiplayerGamesExplicitlyLost(Math.max(0, awardOrResetValue), adjust);
					} else if ("mpf".equals(type) && validAward) {
						// MP Forfiet
						if (adjustmentAward) {
							awardOrResetValue = awardOrResetValue + savegame.gameData.stats.getMultiplayerGamesForfeit();
						}
						savegame.gameData.stats.setMultiplayerGamesForfeit(Math.max(0, awardOrResetValue));
					} else if ("mpw".equals(type) && validAward) {
						// MP Win
						if (adjustmentAward) {
							awardOrResetValue = awardOrResetValue + savegame.gameData.stats.getMultiplayerGamesExplicitlyWon();
						}
						savegame.gameData.stats.setMultiplayerGamesExplicitlyWon(Math.max(0, awardOrResetValue), adjust);
					} else if ("mpt".equals(type) && validAward) {
						// MP Tie
						if (adjustmentAward) {
							awardOrResetValue = awardOrResetValue + savegame.gameData.stats.getMultiplayerGamesTied();
						}
						savegame.gameData.stats.setMultiplayerGamesTied(Math.max(0, awardOrResetValue), adjust);
					} else if ("lbs".equals(type) && validAward && !adjustmentAward) {
						// MP Leaderboard score (always an override, so there's no adjusting)
						savegame.gameData.stats.overrideMultiplayerLeaderboardScore(awardOrResetValue); 
					} else if ("fbn".equals(type) && validAward) {
						// The build the player first played in
						if (adjustmentAward) {
							awardOrResetValue = awardOrResetValue + savegame.mergeableData.firstBuildNumber;
						}
						// The value is clamped to the range 0 through the running build number.
						savegame.mergeableData.firstBuildNumber = Math.max(0, Math.min(ConcreteApplication.getConcreteApplication().getBuildNumberInt(), awardOrResetValue));
					} else if ("tpl".equals(type) && changeObj.has("trn")) { 
						// tournament placement; trn holds tournament indices, identifiers or a min/max range
						if (!setPlaceForTournaments(savegame, changeObj)) {
							continue;
						}
					} else if ("cds".equals(type) && validAward) {
						// consecutive spun days for the daily spin
						if (adjustmentAward) {
							awardOrResetValue = awardOrResetValue + savegame.gameData.dailySpin.consecutiveSpunDays.get();
						}
						
						// Setting the streak also clears today's spin count and sets the last spin
						// to the start of the previous day.
						savegame.gameData.dailySpin.consecutiveSpunDays.set(awardOrResetValue);
						savegame.gameData.dailySpin.spinCount.set(0); // Reset spins for the day
						savegame.gameData.dailySpin.lastSpunDay = TimeUtils.beginningOfDayForDaysAfterDate(TimeUtils.currentDate(), -1);
					} else if ("rug".equals(type)) {
						// Run a data upgrade once the save manager is ready.
						SaveManager.runWhenReady(() -> SaveManager.getInstance().forceDataUpgrade());
					} else {
						// Unknown types, and types whose amount rules failed, skip the logging and
						// the change flag below.
						continue;
					}

					if (showNotification) {
						Analytics.logEvent("Support Change Received", new Object[] { changeObj.toString(), "json" });
					}

					savegameChanged = true;
					
				} catch (Exception e) {
					Log.tagE(TAG, "Error applying changes", e);
				}
			}

		} catch (JSONException e) {
			Log.tagE(TAG, "Error parsing changes", e);
		}
		return savegameChanged;
	}
	
	/**
	 * Returns false only for an unknown charge type. Energy ("nrg", the default) is awarded by the
	 * given value, or topped up by maximum minus current when no positive value was given. Special
	 * balls get the value, or their default charge.
	 */
	private static boolean chargeItem(SaveGame savegame, JSONObject data, final int value, boolean validAward) {
		String chargeType = data.optString("chg", "nrg");
		
		if ("nrg".equals(chargeType)) {
			savegame.energy.awardEnergy(validAward && value > 0 ? value : savegame.energy.getMaximumEnergy() - savegame.energy.getEnergy());
		} else {
			final SpecialBall  ball;
			if ("bmb".equals(chargeType)) {
				ball = BowlingBall.getBombBall();
			} else if ("spl".equals(chargeType)) {
				ball = BowlingBall.getSplitBall();
			} else if ("lit".equals(chargeType)) {
				ball = BowlingBall.getLightningBall();
			} else {
				return false;
			}
			if (validAward && value > 0 ) {
				ball.charge(savegame, value);
			} else {
				ball.charge(savegame);
			}
		}
		return true;
	}

	private static boolean setPlaceForTournaments(SaveGame savegame, JSONObject dataObj) throws JSONException{
		
		// A missing or non-numeric "pl" reads as 0 and is rejected.
		int place = dataObj.optInt("pl");
		if (place <= 0) {
			// Places start at 1
			return false;
		}

		// "trn" as an object is a min/max range. As an array, it is a list. Any other value is
		// wrapped as a one-element list.
		JSONArray tournaments = dataObj.optJSONArray("trn");
		JSONObject arrangement = dataObj.optJSONObject("trn");
		if (arrangement != null) {
			return setPlaceForTournamentsInRange(savegame, arrangement, place);
		}
		
		if (tournaments == null) {
			tournaments = new JSONArray(Collections.singleton(dataObj.get("trn")));
		}
		return setPlaceForTournamentsInArray(savegame, tournaments, place);
	}
	
	private static boolean setPlaceForTournamentsInRange(SaveGame savegame, JSONObject rangeObj, int place) {
		// Integer bounds are global indices, with max capped at the tournament count. If min is
		// negative or above max, for example when the bounds are identifier strings that read as
		// −1, they are looked up as identifiers instead.
		int minimum = rangeObj.optInt("min", -1);
		int maximum = Math.min(rangeObj.optInt("max", -1), Tournament.getTournamentCount());
		Tournament minTournament;
		Tournament maxTournament;
		if (minimum > maximum || minimum < 0) {
			String minString = rangeObj.optString("min");
			String maxString = rangeObj.optString("max");
			minTournament = Tournament.getTournament(minString);
			maxTournament = Tournament.getTournament(maxString);
		} else {
			minTournament = getTournamentAtIndex(minimum);
			maxTournament = getTournamentAtIndex(maximum);
		}
		if (minTournament == null || maxTournament == null) {
			return false;
		}

		Circuit minCircuit = Circuit.getCircuitContainingTournament(minTournament);
		Circuit maxCircuit = Circuit.getCircuitContainingTournament(maxTournament);
		
		int minCircuitIndex = Circuit.getIndexOfCircuit(minCircuit);
		int maxCircuitIndex = Circuit.getIndexOfCircuit(maxCircuit);
		
		if (minCircuitIndex > maxCircuitIndex || minCircuitIndex < 0) {
			return false;
		}
		
		int minTourney = minCircuit.getIndexOfTournament(minTournament);
		int maxTourney = maxCircuit.getIndexOfTournament(maxTournament);
		// Within the same circuit, a start after the end is rejected.
		if (minCircuitIndex >= maxCircuitIndex && minTourney > maxTourney) {
			return false;
		}
		
		boolean updated = false;
		// Walks the range across circuits. The first circuit starts at minTourney, later circuits
		// start at 0, and only the last circuit stops at maxTourney. With circuits of 4 and 5
		// tournaments, min 2 and max 6 cover circuit 0 tourneys 2–3 and circuit 1 tourneys 0–2.
		for (int circuitIndex = minCircuitIndex; circuitIndex <= maxCircuitIndex; circuitIndex++) {
			Circuit circuit = Circuit.getCircuit(circuitIndex);
			int maxTournamentIndex = circuitIndex == maxCircuitIndex ? maxTourney : circuit.getTournamentCount() - 1;

			for (int tourney = minTourney; tourney <= maxTournamentIndex; tourney++) {
				Tournament tournament = circuit.getTournament(tourney);
				updated |= setPlaceForTournament(savegame,tournament, place);
			}
			minTourney = 0;
		}
		return updated;
	}

	
	private static boolean setPlaceForTournamentsInArray(SaveGame savegame, JSONArray tournaments, int place) {
		boolean updatedAny = false;
		for (int i = 0; i < tournaments.length(); i++) {
			// Entries are tournament indices or identifiers; unknown tournaments are skipped.
			int tournamentNumber = tournaments.optInt(i, -1);
			Tournament t;
			if (tournamentNumber >= 0) {
				t = getTournamentAtIndex(tournamentNumber);
			} else {
				String tournamentId = tournaments.optString(i);
				t = Tournament.getTournament(tournamentId);
			}
			updatedAny |= setPlaceForTournament(savegame, t, place);
		}
		return updatedAny;
	}
	
	/**
	 * Returns false for a null tournament, so an unresolved entry does not mark the save as
	 * changed.
	 */
	private static boolean setPlaceForTournament(SaveGame savegame, Tournament t, int place) {
		boolean valid = t != null;
		if (valid) {
			savegame.tournamentResults.setBestPlace(t.getIdentifier(), place);
		}
		return valid;
	}
	
	/**
	 * Maps a global index onto circuits in order by subtracting each circuit's count. With counts
	 * 4 and 5, index 6 becomes circuit 1, tournament 2. An index past the last circuit returns
	 * null.
	 */
	private static Tournament getTournamentAtIndex(int index) {
		for (int i = 0; i < Circuit.getCircuitCount(); i++) {
			Circuit c = Circuit.getCircuit(i);
			if (index < c.getTournamentCount()) {
				return c.getTournament(index);
			}
			index -= c.getTournamentCount();
		}
		return null;
	}

}

package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.stores.CurrencyType;

/**
 * Holds one Currency per type, and both read the same save-game currency data.
 */
public class CurrencyManager {
	private SaveGame saveGame;
	public final Currency basic;
	public final Currency premium;
	
	CurrencyManager(SaveGame saveGame) {
		this.saveGame = saveGame;
		basic = new Currency(saveGame, CurrencyType.TICKETS);
		premium = new Currency(saveGame, CurrencyType.PINS);
	}

	public Currency getCurrency(CurrencyType currencyType) {
		switch (currencyType) {
			case TICKETS: return basic;
			case PINS: return premium;
			// Any type other than tickets or pins yields null.
			default: return null;
		}
	}

	/**
	 * If negative rate awards have not previously been awarded to this user, give them the requested number of pins
	 * @param pins The number of pins to award
	 * @return true if any pins were awarded
     */
	public boolean awardPinsForNegativeRateResponse(int pins) {
		if (pins <= 0) {
			return false;
		}
		// The flag is set before awarding, so each save game gets this award at most once.
		// Non-positive amounts return before the flag is touched.
		if (!saveGame.gameData.currency.earnedPinsForNegativeRateResponse) {
			saveGame.gameData.currency.earnedPinsForNegativeRateResponse = true;
			premium.awardInGame(pins, "negativeRateResponse");
			return true;
		}
		return false;
	}

	/**
	 * Creates a CurrencyManager with the provided currencies
	 */
	private CurrencyManager(SaveGame game, Currency basic, Currency premium) {
		this.saveGame = game;
		this.basic = basic;
		this.premium = premium;
	}

	/**
	 * Lets tests inject their own Currency objects.
	 */
	public static CurrencyManager createForTest(SaveGame game, Currency basic, Currency premium) {
		return new CurrencyManager(game, basic, premium);
	}
}

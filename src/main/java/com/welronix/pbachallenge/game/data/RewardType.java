package com.welronix.pbachallenge.game.data;

import com.welronix.pbachallenge.userdata.SaveGame;

/**
 * A kind of reward the game hands out: pins, tickets, experience or energy. Saved data stores
 * these by ordinal, so constants must keep their order.
 */
public enum RewardType {
	PINS("^", "pin", "pins"),
	TICKETS("\u00a2", "ticket", "tickets"),
	EXP("}", "exp", "xp"),
	ENERGY("*", "energy");

	/** The text font's glyph for this reward, shown after an amount (for example "+250 ^"). */
	public final String icon;

	RewardType(String icon, String... identifiers) {
		this.icon = icon;
		// Registered in the table Tournament keeps for reward names read from data.
		for (String identifier : identifiers) {
			Tournament.rewardIdentifiers.put(identifier, this);
		}
	}

	/**
	 * The reward named by data ("pin", "tickets", "exp", "energy", ...), or null for a null or
	 * unknown name.
	 */
	public static RewardType getReward(String name) {
		return getReward(name, null);
	}

	/**
	 * The reward named by data, or defaultType for a null or unknown name.
	 */
	public static RewardType getReward(String name, RewardType defaultType) {
		RewardType type = name == null ? null : Tournament.rewardIdentifiers.get(name.toLowerCase(java.util.Locale.US));
		return type != null ? type : defaultType;
	}

	/**
	 * Adds amount of this reward to the save game. source names where it came from, for the
	 * currency records.
	 */
	public void award(SaveGame saveGame, int amount, String source) {
		switch (this) {
		case PINS:
			saveGame.currency.premium.awardInGame(amount, source);
			break;
		case TICKETS:
			saveGame.currency.basic.awardInGame(amount, source);
			break;
		case EXP:
			saveGame.experienceManager.awardExperience(amount);
			break;
		case ENERGY:
			saveGame.energy.awardEnergy(amount);
			break;
		}
	}
}

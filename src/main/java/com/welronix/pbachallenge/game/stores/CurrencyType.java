/*
 * Names the three currencies an item can be priced in, each with its display label.
 */
package com.welronix.pbachallenge.game.stores;

public enum CurrencyType {
	PINS("pins"), TICKETS("tickets"), DOLLARS("$");

	private final String display;

	private CurrencyType(String display) {
		this.display = display;
	}

	public String getDisplayString() {
		return display;
	}
}

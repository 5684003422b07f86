// Stand-in for Google Analytics v4's HitBuilders: build a hit's parameters under the
// Measurement Protocol names the real builders use.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	/** The parameters of one hit. */
	protected static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> params = new HashMap<>();

		@SuppressWarnings("unchecked")
		T set(String name, String value) {
			params.put(name, value);
			return (T) this;
		}

		public Map<String, String> build() {
			return new HashMap<>(params);
		}
	}

	/** An event hit. */
	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			set("&t", "event");
		}

		public EventBuilder(String category, String action) {
			this();
			setCategory(category);
			setAction(action);
		}

		public EventBuilder setCategory(String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}

		public EventBuilder setValue(long value) {
			return set("&ev", Long.toString(value));
		}
	}

	/** A screen view hit. */
	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			set("&t", "screenview");
		}
	}
}

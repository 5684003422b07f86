package com.welronix.util;

/**
 * The remote configuration as the server would answer it: always the given dictionary, which a
 * test sets up with ConfigManager.setConfigManager.
 */
public final class FixedConfigManager extends ConfigManager {
	private final Dictionary config;

	public FixedConfigManager(Dictionary config) {
		this.config = config;
	}

	@Override
	protected void loadConfigurationI(RunnableWith1Parameter<Dictionary> callback) {
		callback.run(config);
	}

	@Override
	protected Dictionary getCachedConfigurationI() {
		return config;
	}
}

package com.welronix.pbachallenge.game;

import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyList;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Where tries and tests begin behind the store check. The store data is a container whose
 * signature is checked natively, and the check stays in force; a verified load hands the
 * container's dictionary on to the rest of the program, and this hands on a plain dictionary at
 * that same point, as loadDataFromStream does after the check.
 */
public final class StoreBehindCheck {
	/** The plain store dictionary of the test resources. */
	public static final String STORE_DATA = "src/test/resources/store-behind-check.plist";

	private StoreBehindCheck() {
	}

	/**
	 * Hands the dictionary of the given XML plist on to StoreData, merged with the cached config,
	 * as a verified load does.
	 */
	public static void handOn(String file) {
		try {
			Dictionary dictionary = (Dictionary) new PropertyList(new FileInputStream(file)).getRootObject();
			StoreData.finishLoadingFile(StoreData.ConfigLoaded(ConfigManager.getCachedConfiguration(), dictionary));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

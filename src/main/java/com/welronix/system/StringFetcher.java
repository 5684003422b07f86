package com.welronix.system;

import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;
import com.welronix.util.WeakValueHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**  
 * This is used for getting localized strings.  The base implementation has support for various system defined
 * languages and a default fallback language of English.
 * 
 * To get a localized string you need a StringFetcher for the plist you're using for the string resources.
 * StringFetchers are global objects so you should only be making one per resource.  It loads the resource file
 * that is appropriate with the current language and you can just use the getString() method to get the appropriate
 * loaded string from that resource.
 * 
 */
public class StringFetcher implements PLSavable.Replaceable {

	/**
	 * The language to use if the current language is not available
	 */
	public static final String DEFAULT_LANGUAGE = "en";
	/**
	 * Holds the two-letter code. fullLanguage holds the five-character form such as "en_us", or
	 * null.
	 */
	private static String language;
	private static String fullLanguage;
	/**
	 * Values are weak, so a fetcher nobody references can be dropped and later recreated by
	 * getStringFetcher.
	 */
	private static WeakValueHashMap<String,StringFetcher> allStringFetchers;

	/**
	 * The map must exist before resetLanguage, because setLanguage iterates it. Clearing language
	 * stops the equality check from skipping the reset.
	 */
	public static void initStatics() {
		loadFromLayout();
		language = null;
		fullLanguage = null;
		allStringFetchers = new WeakValueHashMap<String,StringFetcher>();
		resetLanguage();
	}
	
	private static void loadFromLayout() {
		Dictionary stringDict = Layout.getDefaultResources().getDictionary("strings",false);
		if (stringDict==null) {
			Log.tagW("StringFetcher", "No strings information for this screen size. Strings should be normally be defined globally.");
		}
	}
	
	public static String getLanguage() {
		return language;
	}
	
	public static String getFullLanguage() {
		return fullLanguage;
	}
	
	/**
	 * For example, "en" with "US" becomes "en_US". A country that is not two letters gives just
	 * "en".
	 */
	public static void resetLanguage() {
		String lang = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		String full;
		if (country.length()==2) {
			full = lang + "_" + country;
		} else { 
			full = lang;
		}
		setLanguage(full);
	}
	
	/**
	 * The parameter shadows the static field, so the static fields are reached through the class
	 * name.
	 */
	public static void setLanguage(String language) {
		if (language==null) return;
		language = language.toLowerCase();
		
		// Input is lowercased and must be 2 or 5 characters. A value already in use causes no
		// reload.
		if ((language.length()!=2 && language.length()!=5)
				|| language.equals(StringFetcher.language) 
				|| language.equals(StringFetcher.fullLanguage)) return;
		
		if (language.length()==2) {
			StringFetcher.language = language;
			fullLanguage = null;
		} else {
			fullLanguage = language;
			StringFetcher.language = language.substring(0, 2);
		}
		
		// Every live fetcher reloads so its strings follow the new language.
		for (StringFetcher strings : allStringFetchers) {
			strings.reload();
		}
	}

	
	public static StringFetcher getStringFetcher(String stringFile) {
		StringFetcher strings = allStringFetchers.get(stringFile);
		if (strings==null) {
			strings = new StringFetcher(stringFile);
			allStringFetchers.put(stringFile, strings);
		}
		return strings;
	}
	
	/**
	 * The name of the string file that we used to construct this StringFetcher
	 */
	private String stringFile;
	
	/**
	 * The strings that we fetched from the loaded plist.
	 */
	private Dictionary strings;
	
	/**
	 * Fields stay null here. A loaded instance is swapped for the shared one by replacementObject.
	 */
	private StringFetcher(PLStateLoader stateLoader) {
		
	}
	
	private StringFetcher(String stringFile) {
		this.stringFile = stringFile;
		reload();
	}
	
	/**
	 * Lookup order for file "menu" with "en_us" is menu_en_us.plist, then menu_en.plist, then
	 * menu_en.plist as the default. No file or a read error leaves an empty dictionary.
	 */
	private void reload() {
		strings = null;
		ResourceLoader loader = ResourceLoader.getInstance();
		InputStream stringStream = null;
		if (fullLanguage!=null && fullLanguage.length()==5) {
			stringStream = loader.loadResourceNamed(stringFile + "_" + fullLanguage + ".plist");
		}
		if (stringStream==null) {
			stringStream = loader.loadResourceNamed(stringFile + "_" + language + ".plist");
		}
		if (stringStream==null && !DEFAULT_LANGUAGE.equals(language)) {
			stringStream = loader.loadResourceNamed(stringFile + "_" + DEFAULT_LANGUAGE + ".plist");
		}
		if (stringStream!=null) {
			try {
				PropertyList propertyList = new PropertyList(stringStream);
				// The root must be a dictionary. Any other root throws here, and that exception is
				// not caught.
				strings = (Dictionary) propertyList.getRootObject();
			} catch (IOException e) {
				strings = new Dictionary();
			} finally {
				try {
					stringStream.close();
				} catch (IOException e) {
				}
			}
		} else {
			strings = new Dictionary();
		}
	}
	
	/**
	 * Get the string for the given key.  This will return null if the string is not found.
	 */
	public String getString(String key) {
		// Values that are not strings, such as lists, return null.
		Object val = strings.get(key);
		if (val instanceof String) {
			return val.toString();
		} else {
			return null;
		}
	}
	
	/**
	 * Get the list of strings for the specified key.
	 */
	public List<String> getStringList(String key) {
		return strings.getList(key);
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.saving.propertylist.PLSavable#saveState(com.welronix.system.saving.propertylist.PLStateSaver)
	 */
	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		// Only the file name is saved. Strings are reloaded for whatever language is current.
		stateSaver.putString("stringFile", stringFile);
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.saving.propertylist.PLSavable#initWithStateLoader(com.welronix.system.saving.propertylist.PLStateLoader)
	 */
	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
		
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.saving.propertylist.PLSavable/Replaceable#replacementObject(com.welronix.system.saving.propertylist.PLStateLoader)
	 */
	@Override
	public PLSavable replacementObject(PLStateLoader stateLoader) throws StateSaverException {
		// Restores the shared instance for the file, so loading state never yields a second
		// fetcher per file.
		return getStringFetcher(stateLoader.getString("stringFile"));
	}

}

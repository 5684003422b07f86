/*
 * Looks up text in the "messages" string table, returning the key itself, or a one-element list
 * holding it, when no entry exists, so callers never receive null.
 */
package com.welronix.pbachallenge;

import com.welronix.system.StringFetcher;

import java.util.Collections;
import java.util.List;

public class Strings {
    private static final StringFetcher messages = StringFetcher.getStringFetcher("messages");

    public static String getString(String key) {
        String result = messages.getString(key);
        return result != null ? result : key;
    }

    public static List<String> getStringArray(String key) {
        List<String> result = messages.getStringList(key);
        return result != null ? result : Collections.singletonList(key);
    }
}

package com.welronix.pbachallenge.gameservices.google;

import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FirebaseRemoteConfigUtil {
    private static final String LOG_TAG = "ConfigManager";

    //Adds a remote config value to the dictionary, parsing values that look like JSON.
    public static void addToDictionary(Dictionary dictionary, String key, String value) {
        Object convertedValue = value;
        // Only strings starting with '[', '{' or '"' are parsed, so numbers and booleans stay
        // strings.
        if(isProbablyJSON(value)) {
            // values that look like JSON are parsed into dictionaries/lists before being stored
            try {
                JSONTokener tokener = new JSONTokener(value);
                // A quoted value parses to the unquoted string.
                Object jsonValue = tokener.nextValue();
                convertedValue = convertJsonValue(jsonValue);
            } catch (JSONException e) {
                // The raw string is stored instead.
                Log.tagE(LOG_TAG, "Unable to parse what looked like a JSON value: %s", e, value);
            }
        }
        put(dictionary, key, convertedValue);
    }

    private static void put(Dictionary dictionary, String key, Object value) {
        put(dictionary, key, 0, value);
    }

    //For example, key = "root__parent.child.value": on the first call (start == 0) "__" is replaced
    //  with ".", so the key becomes "root.parent.child.value". The key is then split on "." and
    //  nested dictionaries are created as needed, with the value stored under the last part.
    private static void put(Dictionary dictionary, String key, int start, Object value) {
        if(start == 0) key = key.replace("__", "."); //only on the top-level call
        int localStart = start;
        int next = key.indexOf('.', localStart);
        if(next != -1) { //the key still has a '.' somewhere
            String savedKey = key.substring(localStart, next);
            // An existing sub-dictionary is reused, so keys sharing a prefix, such as "a.b" and
            // "a.c", land in one nested dictionary.
            Dictionary subDictionary = dictionary.getDictionary(savedKey, false);
            if(subDictionary == null) {
                subDictionary = new Dictionary();
                dictionary.put(savedKey, subDictionary);
            }
            // The full key is passed down with the next segment's start index, so the "__"
            // replacement isn't repeated.
            put(subDictionary, key, next + 1, value);
        }
        else {
            String newKey = key.substring(localStart);
            dictionary.put(newKey, value);
        }
    }

    /**
     * An empty string maps to '0', so it is never treated as JSON.
     */
    private static boolean isProbablyJSON(String value) {
        // only arrays, objects and quoted strings are treated as JSON
        char first = value.length() > 0 ? value.charAt(0) : '0';
        return (first == '[' || first == '{' || first == '\"');
    }

    /**
     * Recurses through nested objects and arrays and returns other values unchanged.
     */
    private static Object convertJsonValue(Object value) {
        if(value instanceof JSONObject)
            return jsonToDictionary((JSONObject) value);
        else if(value instanceof JSONArray)
            return jsonArrayToList((JSONArray) value);
        else return value;
    }

    private static Dictionary jsonToDictionary(JSONObject object) {
        Dictionary dict = new Dictionary();
        Iterator<String> keys = object.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            // A JSON null comes back as JSONObject.NULL and is stored as that object.
            Object value = object.opt(key);
            Object converted = convertJsonValue(value);
            dict.put(key, converted);
        }
        return dict;
    }

    private static List<Object> jsonArrayToList(JSONArray array) {
        int len = array.length();
        List<Object> list = new ArrayList<>(len);
        for(int i = 0; i < len; i++) {
            Object obj = array.opt(i);
            list.add(convertJsonValue(obj));
        }
        return list;
    }
}

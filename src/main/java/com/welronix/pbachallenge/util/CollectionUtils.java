package com.welronix.pbachallenge.util;

import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class CollectionUtils {
    /**
     * Merges contents of {@code config} into a copy of {@code dictionary}. Lists in {@code config} are
     * treated as dictionaries keyed by their indices; a dictionary is "numbered" when all of its keys
     * are between 1 and 4 digits. The merging rules:
     * <ul>
     * <li>If there is no existing data for a given key, a numbered {@code config} value becomes a new list,
     *     another dictionary value is merged into a new dictionary, and any other value is copied.</li>
     * <li>If the existing value is a {@code list}, a numbered {@code config} value is merged into it by index,
     *     another dictionary value replaces it, and any other value replaces it as a one-element list.</li>
     * <li>If the existing value is a dictionary, a dictionary or list {@code config} value is merged into it
     *     using the same rules; any other value replaces it.</li>
     * <li>Else the {@code config} value replaces the existing value.</li>
     * </ul>
     * @param dictionary Dictionary to merge Config into
     * @param config Dictionary from Config with data to be merged into Dictionary
     * @return New Dictionary with data merged data
     */
    public static Dictionary mergeDictionaryWithConfig(Dictionary dictionary, Dictionary config) {
        // Every put goes into this new Dictionary, and nested lists and dictionaries are rebuilt
        // through the copying helpers, so the merge never writes into the caller's objects.
        Dictionary result = new Dictionary(dictionary);
        doMergeDictionaryWithConfig(result, config);
        return result;
    }
    
    private static void doMergeDictionaryWithConfig(Dictionary dictionary, Dictionary config) {
        for (String key : config.keySet()) {
            Object existingValue = dictionary.get(key);
            Object configValue = config.get(key);
            
            Dictionary configValueDict = null;
            if (configValue instanceof Dictionary) {
                configValueDict = (Dictionary) configValue;
            } else if (configValue instanceof List) {
                // A list becomes a dictionary keyed "0", "1", ..., so a three-element list gives
                // keys "0" to "2" and counts as numbered. A list longer than 10000 gets five-digit
                // keys and is handled as a plain dictionary.
                configValueDict = numberedDictionary((List) configValue);
            }
            
            if (existingValue == null) {    // No existing value; fill in
                if (configValueDict != null) {
                    // An empty config dictionary or list also passes this check, because
                    // allAreNumbers is true for no keys, so it becomes an empty list.
                    if (allAreNumbers(configValueDict.keySet())) {
                        List<Object> list = new ArrayList<Object>();
                        dictionary.put(key, mergeListWithIndexedDict(list, configValueDict));
                    } else {
                        // Merging into a fresh Dictionary converts nested lists too, rather than
                        // storing the config object itself.
                        dictionary.put(key, mergeDictionaryWithConfig(new Dictionary(), configValueDict));
                    }
                } else {    // Non-dictionary/list : copy value
                    dictionary.put(key, configValue);
                }
            } else if (existingValue instanceof List) {
                if (configValueDict != null) {
                    if (allAreNumbers(configValueDict.keySet())) {
                        dictionary.put(key, mergeListWithIndexedDict((List) existingValue, configValueDict));
                    } else {
                        // Here the config dictionary object is stored as is, without merging or
                        // copying.
                        dictionary.put(key, configValueDict);
                    }
                } else {
                    List<Object> arr = new ArrayList<Object>();
                    arr.add(configValue);
                    dictionary.put(key, arr);
                }
            } else if (existingValue instanceof Dictionary) {
                if (configValueDict != null) {
                    // Numbered keys stay dictionary keys here, so a config list only adds "0",
                    // "1", ... entries to the existing dictionary.
                    dictionary.put(key, mergeDictionaryWithConfig((Dictionary) existingValue, configValueDict));
                } else {    // Non-dictionary/list : copy value
                    dictionary.put(key, configValue);
                }
            } else {    // Non-dictionary existing value: override
                dictionary.put(key, configValue);
            }
        }
    }
    
    
    /**
     * Update a copy of {@code list} with the values of {@code dict} whose keys are numbers
     *
     * @param list
     * @param dict
     * @return merged copy of {@code list}
     */
    private static List<Object> mergeListWithIndexedDict(List<Object> list, Dictionary dict) {
        List<Object> result = new ArrayList<Object>(list);
        doMergeListWithIndexedDict(result, dict);
        return result;
    }

    private static void doMergeListWithIndexedDict(List<Object> list, Dictionary dict) {
        List<String> keys = new ArrayList<String>(dict.keySet());
        // Sort keys numerically
        Collections.sort(keys, (s1, s2) -> Integer.compare(Integer.parseInt(s1), Integer.parseInt(s2)));
        for (String key : keys) {
            if (!isNumber(key)) {
                continue;
            }
            int index = Integer.parseInt(key);
            Object existingValue = null;
            // An index past the end, or a null stored in the list, counts as no existing value.
            if (index < list.size()) {
                existingValue = list.get(index);
            }
            Object configValue = dict.get(key);
            Dictionary configValueDict = null;
            if (configValue instanceof Dictionary) {
                configValueDict = (Dictionary) configValue;
            } else if (configValue instanceof List) {
                configValueDict = numberedDictionary((List) configValue);
            }

            if (existingValue == null) {    // No existing value; fill in
                if (configValueDict != null) {
                    if (allAreNumbers(configValueDict.keySet())) {
                        setOrAppend(list, index, mergeListWithIndexedDict(new ArrayList<Object>(), configValueDict));
                    } else {
                        setOrAppend(list, index, mergeDictionaryWithConfig(new Dictionary(), configValueDict));
                    }
                } else {    // Non-dictionary: copy value
                    setOrAppend(list, index, configValue);
                }
            } else if (existingValue instanceof List) {
                if (configValueDict != null) {
                    if (allAreNumbers(configValueDict.keySet())) {
                        setOrAppend(list, index, mergeListWithIndexedDict((List) existingValue, configValueDict));
                    } else {
                        setOrAppend(list, index, configValueDict);
                    }
                } else {
                    List<Object> arr = new ArrayList<Object>();
                    arr.add(configValue);
                    setOrAppend(list, index, arr);
                }
            } else if (existingValue instanceof Dictionary) {
                if (configValueDict != null) {
                    setOrAppend(list, index, mergeDictionaryWithConfig((Dictionary) existingValue, configValueDict));
                } else {
                    setOrAppend(list, index, configValue);
                }
            } else {    // Non-dictionary existing value: override
                setOrAppend(list, index, configValue);
            }
        }
    }

    /**
     * Creates a dictionary using the indices of the list values as keys.
     *
     * @param list
     * @return Dictionary (as a Map)
     */
    private static Dictionary numberedDictionary(List list) {
        Dictionary dict = new Dictionary();
        for (int i = 0; i < list.size(); i++) {
            dict.put(String.valueOf(i), list.get(i));
        }
        return dict;
    }

    /**
     * Past the end, the value is appended rather than placed at the index. On a list of size 2,
     * index 5 lands at position 2.
     */
    private static void setOrAppend(List<Object> list, int index, Object object) {
        if (index < list.size()) {
            list.set(index, object);
        } else {
            list.add(object);
        }
    }

    /**
     * True for an empty set.
     */
    private static boolean allAreNumbers(Set<String> keys) {
        for (String key : keys) {
            if (!isNumber(key)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNumber(String s) {
        // One to four digits keeps parseInt within int range. Leading zeros are allowed, so "01"
        // and "1" both name index 1.
        return s.matches("^\\d{1,4}$");
    }
}

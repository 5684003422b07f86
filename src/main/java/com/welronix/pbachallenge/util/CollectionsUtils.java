/*
 * Merges a config tree of Dictionary and List values into a data tree in place.
 * mergeDictionaryWithConfig and mergeListWithConfig call each other recursively: each walks the
 * config and creates, descends into or overwrites the matching data entry. Config lists are first
 * turned into dictionaries keyed "0", "1" and so on, so both walks read keyed input. Where the
 * data has nothing, a config dictionary whose keys are all short digit strings becomes a list.
 */
package com.welronix.pbachallenge.util;

import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class CollectionsUtils
{
	/**
	 * Only keys present in config are visited, so data keys missing from config are kept. Data
	 * that is neither List nor Dictionary is replaced by the raw config value, even when that
	 * value is a container. A data container facing a scalar config value is left as it is.
	 */
	public static void mergeDictionaryWithConfig(Dictionary dict, Dictionary config)
	{
		for(String key : config.keySet())
		{
			Object dataValue = dict.get(key);
			Object configValue = config.get(key);

			Dictionary configValueDict = null;
			if(configValue instanceof Dictionary)
				configValueDict = (Dictionary) configValue;
			else if(configValue instanceof List)
				configValueDict = numberedDictionary((List)configValue);

			if(dataValue == null)
			{
				if(configValueDict != null)
				{
					// An empty config dictionary passes this test too, so it creates an empty
					// list.
					if(allAreNumbers(configValueDict.keySet()))
					{
						List<Object> list = new ArrayList<>();
						dict.put(key, list);
						mergeListWithConfig(list, configValueDict);
					}
					else
					{
						Dictionary newDict = new Dictionary();
						dict.put(key, newDict);
						mergeDictionaryWithConfig(newDict, configValueDict);
					}
				}
				else
				{
					dict.put(key, configValue);
				}
			}
			else if(dataValue instanceof List)
			{
				if(configValueDict != null)
					mergeListWithConfig((List<Object>) dataValue, configValueDict);
				// Else, we have a mismatch between the config and the data.
			}
			else if(dataValue instanceof Dictionary)
			{
				if(configValueDict != null)
					mergeDictionaryWithConfig((Dictionary) dataValue, configValueDict);
				// Else, we have a mismatch between the config and the data.
			}
			else
			{
				// Simply overwrite.
				dict.put(key, configValue);
			}
		}
	}

	public static void mergeListWithConfig(List<Object> list, Dictionary config)
	{
		List<String> keys = new ArrayList<>(config.keySet());
		// Numeric order matters because missing indexes append. With a 2-element list and keys "5"
		// and "2", "2" lands at index 2 and then "5" at index 3, not 5. Non-numeric keys sort
		// first as -1 and are skipped below.
		Collections.sort(keys, (a, b) -> Integer.compare(isNumber(a) ? Integer.parseInt(a) : -1, isNumber(b) ? Integer.parseInt(b) : -1));

		for(String key : keys)
		{
			if(!isNumber(key))
				continue;

			int index = Integer.parseInt(key);

			// An index past the end and a null element are both treated as empty.
			Object listValue = null;
			if(index < list.size())
				listValue = list.get(index);

			Object configValue = config.get(key);

			Dictionary configValueDict = null;
			if(configValue instanceof Dictionary)
				configValueDict = (Dictionary) configValue;
			else if(configValue instanceof List)
				configValueDict = numberedDictionary((List)configValue);

			if(listValue == null)
			{
				if(configValueDict != null)
				{
					if(allAreNumbers(configValueDict.keySet()))
					{
						List<Object> newList = new ArrayList<>();
						insertOrAppend(list, index, newList);
						mergeListWithConfig(newList, configValueDict);
					}
					else
					{
						Dictionary newDict = new Dictionary();
						insertOrAppend(list, index, newDict);
						mergeDictionaryWithConfig(newDict, configValueDict);
					}
				}
				else
				{
					insertOrAppend(list, index, configValue);
				}
			}
			else if(listValue instanceof List)
			{
				if(configValueDict != null)
					mergeListWithConfig((List<Object>) listValue, configValueDict);
				// Else, we have a mismatch between the config and the data.
			}
			else if(listValue instanceof Dictionary)
			{
				if(configValueDict != null)
					mergeDictionaryWithConfig((Dictionary) listValue, configValueDict);
				// Else, we have a mismatch between the config and the data.
			}
			else
			{
				insertOrAppend(list, index, configValue);
			}
		}
	}

	private static Dictionary numberedDictionary(List list)
	{
		Dictionary ret = new Dictionary();
		for(int i = 0; i < list.size(); i++)
			ret.put(String.valueOf(i), list.get(i));
		return ret;
	}

	/**
	 * An index at or past the end appends instead of padding, so gaps in config indexes close up.
	 */
	private static void insertOrAppend(List<Object> list, int index, Object value)
	{
		if(index < list.size())
			list.set(index, value);
		else
			list.add(value);
	}

	private static boolean allAreNumbers(Set<String> set)
	{
		for(String s : set)
			if(!isNumber(s))
				return false;
		return true;
	}

	private static boolean isNumber(String s)
	{
		// One to four digits keeps values within 0–9999, so Integer.parseInt never overflows on a
		// key that passed.
		return s.matches("^\\d{1,4}$");
	}
}

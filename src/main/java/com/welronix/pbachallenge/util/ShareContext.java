/*
 * Builds share text from numbered dictionary keys and fills in placeholders from the substitutions
 * given at construction.
 */
package com.welronix.pbachallenge.util;

import com.welronix.util.Dictionary;

public class ShareContext 
{
	private final String[] substitutions;
	
	public ShareContext(String... substitutions)
	{
		this.substitutions = substitutions;
	}
	
	/**
	 * Concatenates key, key2, key3 and so on up to the first missing one, uses def if nothing was
	 * found, turns "%@" into "%s" and formats. Example: "Scored %@" with substitution "300" gives
	 * "Scored 300"; a format error returns the unformatted text.
	 */
	public String getFormattedString(Dictionary textDict, String key, String def)
	{
		StringBuilder sb = new StringBuilder();
		int curLine = 1;
		String line;
		do
		{
			String lineKey;
			if(curLine > 1)
				lineKey = key + curLine;
			else
				lineKey = key;
			line = textDict == null ? null : textDict.getString(lineKey);
			if(line != null)
				sb.append(line);
			curLine++;
		}
		while(line != null);
		String ret = sb.toString();
		if(ret.isEmpty())
			ret = def;
		try 
		{
			ret = ret.replace("%@", "%s");
			ret = String.format(ret, (Object[])substitutions);
			return ret;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return ret;
		}
	}
}

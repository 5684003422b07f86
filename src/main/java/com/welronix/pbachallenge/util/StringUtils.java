/*
 * Formats times, zero-padded integers, dollar amounts, ordinal suffixes and byte sizes as display
 * strings, with formatTime building its padded fields through formatInt.
 */
package com.welronix.pbachallenge.util;

import java.text.NumberFormat;

public class StringUtils
{
	
    private static final String MINUTE_SECOND_SEPARATOR = ":";
    private static final String HOUR_MINUTE_SEPARATOR = ":";
    
    /**
     * Truncates to whole seconds before splitting. Example: 3725 gives 1 hour, 2 minutes and 5
     * seconds, so "1:02:05"; 65 gives "1:05", or "01:05" when includeHours is true.
     */
    public static String formatTime( double timeSeconds, boolean includeHours)
    {
    	int iSeconds = (int) timeSeconds;
        int minutes = iSeconds/60;
        int seconds = iSeconds - minutes * 60;
        int hours = minutes / 60;
        minutes -= hours * 60;

        StringBuffer timeString = new StringBuffer();
        if (hours > 0)
        {
            timeString.append(hours);
            timeString.append(HOUR_MINUTE_SEPARATOR);
            formatInt(minutes, timeString, 2);
        }
        else
        {
            formatInt(minutes, timeString, includeHours ? 2 : 1);
        }
        timeString.append(MINUTE_SECOND_SEPARATOR);
        formatInt(seconds, timeString, 2);
        return timeString.toString();
    }

    /**
     * Appends x, and if it came out shorter than minDigits, rewinds to the start and writes the
     * missing zeros before x. Example: 5 with minDigits 2 appends "05".
     */
    public static void formatInt(int x, StringBuffer buf, int minDigits)
    {
        int start = buf.length();
        buf.append(x);
        int addZero = minDigits - (buf.length() - start);
        if (addZero > 0)
        {
            buf.setLength(start);
            for (int i = 0; i < addZero; i++)
            {
                buf.append("0");
            }
            buf.append(x);
        }
    }

    public static String formatCurrency(float cost)
    {
        // Rounds to whole cents first and splits that integer. Example: 3.05 becomes 305 cents,
        // giving 3 dollars and 5 cents, padded to "$3.05".
        int costCents = Math.round(100 * cost);
        int costDollars = (int) Math.floor(costCents / 100.0);
        costCents = costCents - costDollars * 100;
        return "$" + costDollars + "." + (costCents < 10 ? "0" : "") + costCents;
    }
    public static String getOrdinalSuffix(int number)
    {
    	// Numbers ending in 11, 12 or 13 take "th" whatever their last digit; otherwise the last
    	// digit decides, so 22 gives "nd" and 112 gives "th".
    	int lastTwoDigits = number % 100;
    	if(lastTwoDigits > 10 && lastTwoDigits < 14)
    		return "th";
    	switch(number % 10)
    	{
    		case 1:
    		return "st";
    		case 2:
    		return "nd";
    		case 3:
    		return "rd";
    		default:
    		return "th";			
    	}
    }
    
    public static String formatSize(int size)
    {
    	if(size <= 10 * 1024) //if the file size is less than or equal to 10kb, we display the size in bytes.  
    		return NumberFormat.getNumberInstance().format(size) + " bytes";
    	// Dividing by 102.4, rounding and dividing by 10 keeps one decimal place; for example
    	// 20480 bytes becomes 200/10 and shows as "20 KB".
    	if(size <= 10 * 1024 * 1024) //if the size is between 10kb and 10 mb, we round the size to 0.1kb precision 
    		return NumberFormat.getNumberInstance().format(Math.round(size/102.4 )/10f) + " KB";
    	//if the size is > 10mb, we round it to 0.1mb precision
    	return NumberFormat.getNumberInstance().format(Math.round(size/(1024.0*102.4) )/10f) + " MB";
    }

    
}

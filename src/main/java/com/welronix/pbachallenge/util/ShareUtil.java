/*
 * Posts share text to Facebook or opens a Twitter share page. The text comes from cached
 * configuration dictionaries narrowed by a path, is formatted through a ShareContext, and falls
 * back to the given defaults.
 */
package com.welronix.pbachallenge.util;

import com.welronix.social.FacebookInterface;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShareUtil 
{
    /**
     * Walks nested dictionaries one path element at a time; a null dictionary or null path returns
     * the input unchanged.
     */
    private static Dictionary getStrings(Dictionary toSearch, String [] paths)
    {
    	if(toSearch == null || paths == null)
    		return toSearch;
    	
    	for(String element : paths)
    		toSearch = toSearch.getDictionary(element, true);
    	
    	return toSearch;
    }
    
    public static void shareFacebook(ShareContext context, String[] paths, String defaultFacebookTop, String defaultFacebookBottom)
    {
        Dictionary facebook = ConfigManager.getCachedConfiguration().getDictionary("facebookShareText", true);
        facebook = getStrings(facebook, paths);
        // Top and bottom lines are looked up independently, so one may come from configuration
        // while the other uses its default.
        String top = context.getFormattedString(facebook, "fbTop", defaultFacebookTop);
        String bottom = context.getFormattedString(facebook, "fbBottom", defaultFacebookBottom);
        FacebookInterface.postToWall(top, bottom, "https://link.example/share");
    }
    
	public static void shareTwitter(ShareContext context, String[] paths, String defaultTwitter)
	{
		Dictionary twitter = ConfigManager.getCachedConfiguration().getDictionary("twitterShareText", true);
		twitter = getStrings(twitter, paths);
		// The tweet is URL-encoded as UTF-8 before going into the share URL's text parameter; if
		// encoding fails, only the stack trace is printed and no page opens.
		String tweet = context.getFormattedString(twitter, "tweet", defaultTwitter);
		try
		{
			ConcreteApplication.getConcreteApplication().gotoURL("https://twitter.com/share?url=https://link.example/share&text=" + URLEncoder.encode(tweet, "utf-8") + "&related=SampleStudio");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}
}

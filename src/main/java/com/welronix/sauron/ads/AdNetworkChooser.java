package com.welronix.sauron.ads;

import com.welronix.sauron.Sauron;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListFetcher;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * This rather unfortunately-named class figures out what ads to show
 * when nextAd is called. It needs an ad network identifier, as well as
 * a PropertyList of ads to choose from.
 * Nowhere else is the list of ads supposed to change, so this class is also in charge
 * of tracking *how* ads should change within a session.  This is kept as state
 * and cleared when a new "request" begins.  A new request is defined as happening
 * after showing an ad.  The idea behind this is that, for example, the user
 * may attempt to see a series of banner ads before deciding to actually click
 * on one of them.  We want to loop through the ones we have config data for to
 * maximize the chance of finding a solution.  This could be done better though.
 */

public class AdNetworkChooser {
    /**
     * Holds state per ad network ID under the keys savedIDToTypeMap, lastAdIndex, lastAdDidFill
     * and lastInterstitialShown. It lasts until clearState.
     */
    private static Hashtable<Integer, Object> stateDataForNetworks = new Hashtable<Integer, Object>();

    /**
     * Returns "none" when the list is missing, has no ArrayList root, or is empty.
     */
    public static String nextAd(int adNetwork, PropertyList adList) {
        String adName = "none";
        Hashtable<String, Object> stateData = (Hashtable<String, Object>) stateDataForNetworks.get(adNetwork);
        if (stateData == null) {
            stateData = new Hashtable<String, Object>();
            // The ad type cache is created once per network and is only emptied by clearState.
            stateData.put("savedIDToTypeMap", new Hashtable<Object, Object>());
            stateDataForNetworks.put(adNetwork, stateData);
        }

        if (adList == null || adList.getRootObject() == null || !(adList.getRootObject() instanceof ArrayList)) {
            adName = "none";
        } else {
            ArrayList<Object> ads = (ArrayList<Object>) adList.getRootObject();
            //check for empty list
            if (ads.size() == 0) {
                adName = "none";
            } else if (shouldUseAlternatingInterstitials()) {
                adName = alternatingNextAd(stateData, ads, adNetwork);
            } else {
                adName = normalNextAd(stateData, ads);
            }
        }

        // Every pick is marked unfilled. Only an adFilled call made before the next nextAd marks
        // it filled. A filled pick restarts the order at index 0, and an unfilled one advances to
        // the next index.
        stateData.put("lastAdDidFill", "false");
        return adName;
    }

    private static boolean shouldUseAlternatingInterstitials() {
        Dictionary adConfig = Sauron.getAppConfig();
        return adConfig != null && adConfig.getBoolean("alternateInterstitials");
    }

    private static String alternatingNextAd(Hashtable<String, Object> stateData, ArrayList<Object> ads, int adNetwork) {
        String adName = "none";
        //check if we can actually use alternating ads
        if (stateData.get("lastInterstitialShown") != null) {
            //we possibly need to get more info for checking ad type possibly
            Map<Object, Object> idToTypeMap = (Map<Object, Object>) stateData.get("savedIDToTypeMap");

            // needVideo is the video-ness of the last interstitial shown. The loop looks for the
            // first ad whose video-ness differs.
            boolean needVideo = isVideoInterstitial((String) stateData.get("lastInterstitialShown"), adNetwork, idToTypeMap);
            int i = 0;
            // The start index is 0 after a fill or when no index is saved. Otherwise it is one
            // past the last tried. Example: ads [A,B,C] with lastAdIndex 0 unfilled start at 1.
            if (stateData.get("lastAdIndex") != null) {
                //check if we should bother with incrementing the index
                if (PropertyListFetcher.convertToBoolean(stateData.get("lastAdDidFill"), false)) {
                    i = 0;
                } else {
                    i = ((Integer) stateData.get("lastAdIndex")).intValue() + 1;
                }
            }
            //starting for loop at i
            for (; i < ads.size(); ++i) {
                adName = ads.get(i).toString();

                //we desire a different type of ad than we want so return this one
                if (isVideoInterstitial(adName, adNetwork, idToTypeMap) != needVideo) {
                    stateData.put("lastAdIndex", i);
                    return adName;
                }
            }

            //there are no other ads that are different than the last ad so clear state data
            //and make a new call to normalNextAd to get a new order
            stateData.remove("lastAdIndex");
            // With both keys cleared, normalNextAd starts again from index 0.
            stateData.remove("lastInterstitialShown");
            adName = normalNextAd(stateData, ads);
        } else {
            //this is the first time we are attempting this script
            //so just call normalNextAd to get a new order and use first
            adName = normalNextAd(stateData, ads);
        }
        return adName;
    }

    /**
     * Walks the list in order, one ad per unfilled call. Example with three ads: 0, 1, 2, then
     * "none" and the index is cleared, so the next call returns index 0.
     */
    private static String normalNextAd(Hashtable<String, Object> stateData, ArrayList<Object> ads) {
        String adName = "none";

        //use global state data to either get the next ad or just use first ad in first place
		if (stateData.get("lastAdIndex") == null || PropertyListFetcher.convertToBoolean(stateData.get("lastAdDidFill"), false)) {
			adName = ads.get(0).toString();
			stateData.put("lastAdIndex", 0);
		} else {
			// find next ad to try
			int index = ((Integer)stateData.get("lastAdIndex")).intValue() + 1;
			if (index < ads.size()) {
				adName = ads.get(index).toString();
                stateData.put("lastAdIndex", index);
			} else {
				adName = "none";
				//failed completely to get an ad to use
				//clear state data to try the ads in a reordered list
				stateData.remove("lastAdIndex");
			}
		}

        return adName;
    }

    private static boolean isVideoInterstitial(String adName, int adNetwork, Map<Object, Object> idToTypeMap) {
        String type = getAdType(adName, adNetwork, idToTypeMap);

        // An unknown type ("") counts as not video.
        return ("AdMobInterstitial".equals(type) || "adcolony".equals(type) || "MillennialInterstitial".equals(type));
    }

    /**
     * The string form of currentAdIndex is used as the ad name for the type lookup. This does
     * nothing if nextAd was never called for this network.
     */
    public static void adFilled(int adNetwork, Integer currentAdIndex) {
        Hashtable<String, Object> stateData = (Hashtable<String, Object>) stateDataForNetworks.get(adNetwork);
        if (stateData != null) {
            //make sure to record the last ad fill attempt as being successful
            stateData.put("lastAdDidFill", "true");
            if (shouldUseAlternatingInterstitials()) {
                // Only interstitial types update lastInterstitialShown, so other ads never change
                // which kind alternates next.
                if (isInterstitialAd(currentAdIndex.toString(), adNetwork, (Map<Object, Object>) stateData.get("savedIDToTypeMap"))) {
                    stateData.put("lastInterstitialShown", currentAdIndex.toString());
                }
            }
        }
    }
    private static boolean isInterstitialAd(String adName, int adNetwork, Map<Object, Object> idToTypeMap) {
        String type = getAdType(adName, adNetwork, idToTypeMap);

        return ("MillennialInterstitial".equals(type) ||
                "MillennialSquareInterstitial".equals(type) ||
                "AdMobInterstitial".equals(type) ||
                "AdMobSquareInterstitial".equals(type) ||
                "GreystripeInterstitial".equals(type) ||
                "adcolony".equals(type) ||
                "ConcreteAdInterstitial".equals(type) ||
                "SystemRatePrompt".equals(type) ||
                "Chartboost".equals(type) ||
                "InMobiInterstitial".equals(type) ||
                "PlayHaven".equals(type));
    }
    /**
     * A cache hit is returned directly. Otherwise the cached config's adPoints are searched for
     * the entry whose id equals adNetwork. Any missing or mistyped piece returns "", which is not
     * cached, so later calls search again.
     */
    private static String getAdType(String adName, int adNetwork, Map<Object, Object> idToTypeMap) {
        String type = "";
        //find type of ad using idToTypeMap so we don't have to search
        if (idToTypeMap.get(adName) != null) {
            type = idToTypeMap.get(adName).toString();
        } else {
            //grab config data
            Map<Object, Object> cachedConfig = Sauron.getCachedConfig();

            if (cachedConfig == null || cachedConfig.get("adPoints") == null || !(cachedConfig.get("adPoints") instanceof Map)) {
                return type;
            }

            //search ad points in config for matching adNetwork
            Map<Object, Object> adPoints = (Map<Object, Object>) cachedConfig.get("adPoints");
            Map<Object, Object> adPoint = null;
            Iterator<Object> iterator = adPoints.values().iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                if (!(obj instanceof Map)) {
                    continue;
                }

                adPoint = (Map<Object, Object>) obj;
                if (adPoint.get("id") == null) {
                    adPoint = null;
                    continue;
                }

                // adNetwork is boxed to Integer, so an id stored as another number type such as
                // Long never matches.
                if (adPoint.get("id").equals(adNetwork)) {
                    break;
                } else {
                    adPoint = null;
                }
            }

            if (adPoint == null) {
                return type;
            }

            //now get the configs for this ad point and search for the given adName
            Map<Object, Object> configs = (adPoint.get("configs") != null && (adPoint.get("configs") instanceof Map)) ? (Map<Object, Object>) adPoint.get("configs") : null;
            if (configs == null) {
                return type;
            }

            Map<Object, Object> adConfig = (configs.get(adName) != null && (configs.get(adName) instanceof Map)) ? (Map<Object, Object>) configs.get(adName) : null;
            if (adConfig == null) {
                return type;
            }

            //finally we can attempt to get the ad's type and store it in our map for the future
            if (adConfig.get("type") == null) {
                return type;
            }
            type = adConfig.get("type").toString();
            // Only types that are found get cached.
            idToTypeMap.put(adName, type);
        }

        return type;
    }

    /**
     * Drops every network's state, including the type caches.
     */
    public static void clearState() {
        stateDataForNetworks.clear();
    }
}

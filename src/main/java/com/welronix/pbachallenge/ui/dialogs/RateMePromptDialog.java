/*
 * Shows a rate-the-app prompt built through the ad system's factory, decides whether it may
 * appear, and records each showing. canShow rejects users in the config's comma-separated disabled
 * list, players below a configured minimum level, and anyone already at a configured yearly cap.
 * showPrompt records a timestamp, then displays the dialog on the main thread with the configured
 * message. Timestamps live in the static lastShownTimes list, which is loaded from shared
 * preferences as a JSON array on each construction and written back after each change. Button
 * handlers pass the user's choice to the ad-side delegate before dismissing.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.ads.AdPoint;
import com.welronix.ads.adapters.RateMePromptAdapter;
import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class RateMePromptDialog extends Dialog implements RateMePromptAdapter.RateMePromptImplementation
{
    /**
     * Preference key under which the shown timestamps persist, as a JSON array string of
     * millisecond values.
     */
    private static final String LAST_SHOWN_TIMES_KEY = "CSMarketing:CSRatemePopup:LastShownTimes";
    private static final String RATINGS_PROMPT_DISABLED_USERS_KEY = "ratings_prompt_disabled_users";
    /**
     * Yearly cap on prompts; canShowThisYear treats a missing value or 0 as no cap.
     */
    public static final String RATINGS_PROMPT_MAX_PROMPTS_PER_YEAR_KEY = "ratings_prompt_max_prompts_per_year";
    /**
     * Shared by every instance and by the static methods. It starts as null until a dialog is
     * constructed, so resetLastShownTimes needs one to exist first.
     */
    public static List<Long> lastShownTimes;
    
    public static class Factory implements RateMePromptAdapter.ImplementationFactory {

        @Override
        public RateMePromptAdapter.RateMePromptImplementation createImplementation(RateMePromptAdapter.RateMePromptDelegate delegate) {
            // Each request builds a fresh dialog, and the constructor reloads lastShownTimes from
            // preferences, discarding any unsaved in-memory changes.
            return new RateMePromptDialog(SaveManager.getCurrentSaveGameOrNull(), delegate);
        }
        
    }
    
    private RateMePromptAdapter.RateMePromptDelegate rateDelegate;
    
    private class Delegate extends DialogDelegate {
        /**
         * Each handler informs the delegate and then dismisses. 'later' blocks the prompt only for
         * this version, while 'never' blocks it for good.
         */
        public void later() {
            rateDelegate.disallowPopupInThisVersion();
            dismiss();
        }
        
        public void never() {
            rateDelegate.disallowPopupForever();
            dismiss();
        }
        
        public void rateNow() {
            // Opens the store page whose URL the delegate supplies.
            ConcreteApplication.getConcreteApplication().gotoURL(rateDelegate.getRateURL());
            dismiss();
        }
        
        public void updateCustomView(String targetName, Dictionary options, AnimationView view, AnimatedViewInfo viewInfo, View customView) {
            super.updateCustomView(targetName, options, view, viewInfo, customView);
            
            // Every other custom view keeps the superclass setup unchanged.
            if (viewInfo.getIdentifier().equals("button_grey_R")) {
                PBAAnimationButton button = (PBAAnimationButton)customView;
                // remove the energy amount view from this button
                AnimationUtils.removeView(button.getAnimation(), "energyAmount");
            }
        }
    }
    
    private RateMePromptDialog(SaveGame saveGame, RateMePromptAdapter.RateMePromptDelegate rateDelegate) {
        super(saveGame);
        this.rateDelegate = rateDelegate;
        lastShownTimes = getLastShownTimes();
    }

    /**
     * Entries are trimmed and blanks are skipped, so the list " 12, ,34 " matches "34". An empty
     * or missing list matches no one, not even an empty ID.
     */
    public static boolean isDisabledRatePromptUser(String userID) {
        Dictionary configuration = ConfigManager.getCachedConfiguration();
        String key = ConfigManager.getRootKey(RATINGS_PROMPT_DISABLED_USERS_KEY);
        String userIDList = configuration.getString(key, "").trim();
        String[] usersArray = userIDList.split(",");
        boolean found = false;
        for(String user : usersArray){
            String trimmedUser = user.trim();
            if (!trimmedUser.isEmpty()){
                if (trimmedUser.equals(userID)){
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
    
    @Override
    protected DialogDelegateInterface createDelegate() {
        return new Delegate();
    }

    @Override
    protected String getAnimationFileName() {
        return "dialog_rate_prompt.animation";
    }
    
    @Override
    public void showPrompt() {
        String promptText = ConfigManager.getCachedConfiguration().getDictionary("ratePrompt", true).getString("promptMessage", "Would you be so kind as to rate our app in the store?");
        // The timestamp is recorded on the calling thread before the dialog is queued. Once the
        // yearly cap is reached, setLastShownTime records nothing.
        setLastShownTime();
        Director.runOnMainThread("rateMeShowPrompt", () -> {
            display();
            updatePromptText(promptText);
        });
        
    }
    
    private void updatePromptText(String promptText){
        // The same text goes into both the open and close sequences, so the message does not
        // change while the dialog animates out.
        AnimationSequence sequence = getAnimation().getSequence("dialog open");
        AnimationSequence secondary = getAnimation().getSequence("dialog close");
        String animationName = "dialogContentLarge";
        AnimationUtils.setProperty(getAnimation(), sequence, animationName, AnimationSequence.Property.TEXT, promptText);
        AnimationUtils.setProperty(getAnimation(), secondary, animationName, AnimationSequence.Property.TEXT, promptText);
    }

    @Override
    public boolean canShow(AdPoint adPoint) {
        String userID = String.valueOf(AppInstanceInfo.getCurrentAppInstanceInfo().getUserID());
        if (isDisabledRatePromptUser(userID)){
            return false;
        }
        int level;
        // Off the main thread, the one-element array lets the lambda hand the level back. The
        // value is read right after the call, so this relies on the final true argument making the
        // call wait.
        if (Director.isMainThread()) {
	        level = saveGame.experienceManager.getLevel();
        } else {
	        int[] levels = {0};
	        Director.runOnMainThread("RateMePromptCanShowGetLevel", () -> {
		        levels[0] = saveGame.experienceManager.getLevel();
	        }, true);
	        level = levels[0];
        }
        
        Dictionary ratePromptConfig = ConfigManager.getCachedConfiguration().getDictionary("ratePrompt", true);
        // Defaults to level 5, so with no config a level-4 player is refused.
        int minLevel = ratePromptConfig.getInt("minLevel", 5);
        
        if (level < minLevel) {
            return false;
        }
        
        return (canShowThisYear(ConfigManager.getCachedConfiguration()));
    }
    
    private void setLastShownTime(){
        // Recording stops at the cap, so the stored list never grows past maxPromptsPerYear recent
        // entries.
        if (!canShowThisYear(ConfigManager.getCachedConfiguration())){
            return;
        }
        
        long now = TimeUtils.bestGuessCurrentTimestamp();
        lastShownTimes.add(now);
        writeLastShownTimes(lastShownTimes);
    }
    
    /**
     * Clears the list both in memory and in preferences, which lifts any yearly cap at once.
     */
    public static void resetLastShownTimes() {
        lastShownTimes.clear();
        writeLastShownTimes(lastShownTimes);
    }
    
    /**
     * A missing preference parses as an empty array. Any parse failure, such as a non-array or
     * non-numeric element, is logged and yields an empty list, so corrupt data resets the count
     * instead of blocking the prompt.
     */
    public static List<Long> getLastShownTimes()  {
        List<Long> shownTimes = new ArrayList<>();
        String shownTimesString = Preferences.getSharedPreferences().getString(LAST_SHOWN_TIMES_KEY);
        
        try {
            if (shownTimesString == null){
                shownTimesString = "[]";
            }
            JsonParser parser = new JsonParser();
            JsonArray jsonArray = parser.parse(shownTimesString).getAsJsonArray();
            jsonArray.forEach((JsonElement jsonElement) -> {shownTimes.add(jsonElement.getAsLong());});
        } catch (Exception ex) {
            Log.tagE("RateMePromptDialog", "Couldn't parse last shown times", ex);
            shownTimes.clear();
        }
        return shownTimes;
    }
    
    private static void writeLastShownTimes(List<Long> timeStamps){
        JSONArray json_arr = new JSONArray();
        for (Iterator<Long> iterator = timeStamps.iterator(); iterator.hasNext();){
            Long timeStamp = iterator.next();
            json_arr.put(timeStamp); 
        }
        // The whole list overwrites the stored string on each write.
        Preferences.getSharedPreferences().set(LAST_SHOWN_TIMES_KEY, json_arr.toString());
    }
    
    /**
     * Keeps only stamps strictly newer than now minus 365 days (31,536,000,000 ms). A stamp
     * exactly 365 days old is dropped, and leap days are ignored. Returns a new list and leaves
     * the input untouched.
     */
    public static List<Long> timeStampsWithinLastYear(List<Long> timeStamps){
        long now = TimeUtils.bestGuessCurrentTimestamp();
        long oneYearInMilliSeconds = 1000l*60*60*24*365;
        long yearAgo = now-oneYearInMilliSeconds;
        List<Long> resultingStamps = new ArrayList<>();
        
        for (Iterator<Long> iterator = timeStamps.iterator(); iterator.hasNext();) {
            long thisTime = iterator.next();
            if(thisTime>yearAgo){
                resultingStamps.add(thisTime);
            }
        }
        return resultingStamps;
    }
    
    /**
     * Example: with a cap of 3 and three stamps inside the year, 3 < 3 is false, so showing is
     * refused.
     */
    private boolean canShowThisYear(Dictionary config){
        // Don't limit the shows per year by default
        int maxPromptsPerYear = config.getInt(RATINGS_PROMPT_MAX_PROMPTS_PER_YEAR_KEY,0);
        if (maxPromptsPerYear == 0){
            return true;
        }
        // Pruning replaces the shared list, so expired stamps also drop out of preferences on the
        // next write.
        lastShownTimes = timeStampsWithinLastYear(lastShownTimes);
        return (lastShownTimes.size() < maxPromptsPerYear);
    }

    @Override
    protected void dialogDidAppear() {
        // These lifecycle hooks tell the ad system when the modal view appears and goes away.
        rateDelegate.didShowModalView();
    }

    @Override
    protected void dialogWillDisappear() {
        rateDelegate.willHideModalView();
    }

    @Override
    protected void dialogDidDisappear() {
        rateDelegate.didHideModalView();
    }

}

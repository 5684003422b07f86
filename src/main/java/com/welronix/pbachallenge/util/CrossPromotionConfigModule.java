/*
 * Keeps a single module that loads the promotion list from the web service once a non-empty global
 * ID exists. It turns each entry into a CrossPromotionConfig and hands the configs to the inbox
 * manager as prefix items. initialize must be called once to register for ID changes and to start
 * the first load; each later ID change reloads the list. Activation posts the promotion ID to the
 * service and reports a result code back on the main thread. The running and activatingPromotion
 * flags keep at most one request of each kind going at a time. Seen promotion IDs are persisted in
 * SharedPreferences.
 */
package com.welronix.pbachallenge.util;

import android.content.SharedPreferences;

import com.welronix.inbox.InboxManager;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.RunnableWith1Parameter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CrossPromotionConfigModule {
    /**
     * A locally produced result code, reported when another activation is still in progress; the
     * switch in activatePromotion maps it to its own message.
     */
    private static final int CrossPromotionErrorCodeActivationInProgress = 1;

    private static final String SEEN_LIST_STORE = "seen_promotions";

    //Cross-promotion error codes from the web service
    private static final int CrossPromotionErrorCodeNoGlobalUser = 11;
    private static final int CrossPromotionErrorCodePromotionDoesNotExist = 12;
    private static final int CrossPromotionErrorCodeAlreadyClaimed = 34;
    private static final int CrossPromotionErrorCodeMutuallyExclusiveOfferAlreadyClaimed = 35;
    private static final int CrossPromotionErrorCodeTargetAppAlreadyInstalled = 36;
    private static final int CrossPromotionErrorCodeAlreadyActivated = 37;


    private static CrossPromotionConfigModule instance;
    /**
     * Volatile so the map swapped in by invokeCompletion on a background thread is visible to
     * readers on other threads; the map is replaced as a whole, never edited.
     */
    private volatile Map<String, CrossPromotionConfig> crossPromotionConfigs;
    /**
     * In-memory copy of the persisted seen IDs; setPromotionSeen keeps it free of duplicates.
     */
    private List<String> seenPromotionIDs;
    private boolean initialized, running, activatingPromotion;

    private CrossPromotionConfigModule() {
        //Get list of IDs of promotions that have been seen.
        SharedPreferences sharedPrefs = ConcreteApplication.getConcreteApplication().getSharedPreferences(SEEN_LIST_STORE, 0);
        // Empty when nothing has been stored yet. It is copied into a list because the set
        // returned by getStringSet must not be modified.
        Set<String> seenSet = sharedPrefs.getStringSet(SEEN_LIST_STORE, new HashSet<>());
        seenPromotionIDs = new ArrayList<>(seenSet);

        crossPromotionConfigs = new HashMap<>();
    }

    /**
     * Synchronized so concurrent first callers share one instance.
     */
    public static synchronized CrossPromotionConfigModule getInstance() {
        if(instance == null) {
            instance = new CrossPromotionConfigModule();
        }
        return instance;
    }

    public void initialize() {
        if(initialized) return;
        initialized = true;

        // Registered before the ID check, so an ID that arrives later still triggers loading.
        NotificationCenter.getDefaultCenter().addObserver(this, "globalIDsChanged", "ConcreteIDSChangedNotification", null);

        // Loading needs a non-empty global ID; otherwise the module waits for the change
        // notification.
        if(ConcreteIDs.getInstance().getConcreteGlobalID() != null && ! ConcreteIDs.getInstance().getConcreteGlobalID().isEmpty()) {
            loadPromotions();
        } else {
            Log.tagD("CrossPromotionsConfigModule", "Waiting to fetch promotions until global ID is fetched");
        }
    }

    /**
     * Each change with a non-empty ID requests a reload, which loadPromotions ignores while a load
     * is running.
     */
    private void globalIDsChanged(Notification n) {
        Log.tagD("CrossPromotionsConfigModule", "Global ID changed");

        if(ConcreteIDs.getInstance().getConcreteGlobalID() != null && ! ConcreteIDs.getInstance().getConcreteGlobalID().isEmpty()) {
            loadPromotions();
        }
    }

    private void loadPromotions() {
        // Cleared only in invokeCompletion, which every path of the background task ends by
        // calling.
        if(running) return;
        running = true;

        Log.tagD("CrossPromotionsConfigModule", "Starting promotions request");
        Director.runOnBackgroundThread( () -> {
            try {
                HttpURLConnection connection = WebServiceEnvironment.createURLRequestForService("currency", "promotions", "GET");
                connection.setRequestProperty("Authorization", "Bearer NA");

                Log.tagD("CrossPromotionsConfigModule", "Getting promotions response");
                int response = connection.getResponseCode();
                if(response == 200) {
                    Log.tagD("CrossPromotionsConfigModule", "Got promotions response");
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuilder contents = new StringBuilder();
                    while ((inputLine = in.readLine()) != null) {
                        contents.append(inputLine);
                    }
                    in.close();
                    String jsonString = contents.toString();
                    Gson gson = new Gson();
                    // Parsed into maps and wrapped so nested objects read as Dictionary;
                    // invokeCompletion casts each "promotions" entry to Dictionary.
                    Dictionary dictContent = Dictionary.deepWrap(gson.fromJson(jsonString, HashMap.class));
                    List<Object> promotionsList = dictContent.getList("promotions");
                    if (promotionsList != null) {
                        Log.tagD("CrossPromotionsConfigModule", "Got " + promotionsList.size() + " promotions from "+jsonString.length()+" characters");
                    } else {
                        Log.tagD("CrossPromotionsConfigModule", "Got no promotions from "+jsonString.length()+" characters");
                    }
                    invokeCompletion(promotionsList);
                } else {
                    // A non-200 status, like an exception, ends in an empty promotion list.
                    invokeCompletion(null);
                }
            } catch (Exception e) {
                Log.tagE("LoadPromotionsTask", e.getMessage(), e);
                invokeCompletion(null);
            }
        });
    }

    /**
     * Builds a fresh map keyed by promotion ID, so a repeated ID keeps the later entry: IDs A, B,
     * A give two configs, with A taken from the third entry. A null list leaves the map empty and
     * clears the inbox prefix items.
     */
    public void invokeCompletion(List<Object> promotions) {
        Map<String, CrossPromotionConfig> configs = new HashMap<>();

        if(promotions != null) {
            for(Object promotion : promotions) {
                CrossPromotionConfig config = new CrossPromotionConfig((Dictionary) promotion);
                configs.put(config.getPromotionID(), config);
            }
            Log.tagD("CrossPromotionsConfigModule", "Created " + configs.size() + " promotion config(s)");
        } else {
            Log.tagD("CrossPromotionsConfigModule", "Not creating any promotion configs because no promotions were received");
        }

        crossPromotionConfigs = configs;
        InboxManager.getSharedManager().setPrefixItems( new ArrayList<>(configs.values()) );
        // Cleared last, after the new configs are published, so a new load can start.
        running = false;
    }

    /**
     * Shows a wait dialog and dismisses it in the callback. Result 0 completes the activation.
     * Code 1 shows "Please wait...", and every other code, including server error codes, status
     * codes and -1, shows the generic error.
     */
    public void activatePromotion(final CrossPromotionConfig promotion) {
        Log.tagD("CrossPromotionConfigModule", "Starting to activate promotion " + promotion.getPromotionID());
        final DialogView actDialog = AnimationDialog.createDialog(DialogView.DialogType.CUSTOM, "Please wait...");
        actDialog.show();
        doActivatePromotion(promotion, (result) -> {
            actDialog.dismiss();
            if(result != 0) {
                Log.tagW("CrossPromotionConfigModule", "Error "+result+" while activating promotion");
                final String errorStr;
                switch(result) {
                    case CrossPromotionErrorCodeActivationInProgress:
                        errorStr = "Please wait...";
                        break;
                    default:
                        errorStr = "There was an error trying to activate this promotion.";
                        break;
                }
                AnimationDialog.createDialog(DialogView.DialogType.OK, errorStr).show();
            } else {
                Log.tagD("CrossPromotionConfigModule", "Activated promotion");
                promotion.activationComplete();
            }
        });
    }

    private void doActivatePromotion(CrossPromotionConfig promotion, RunnableWith1Parameter<Integer> callback) {
        // An already activated promotion reports success without a request, so activationComplete
        // runs again and reopens the follow-up URL.
        if(promotion.isActivated()) { callback.run(0); return; }
        // A second activation is rejected with code 1 rather than queued; the callback runs
        // synchronously in both early exits.
        if(activatingPromotion) { callback.run(CrossPromotionErrorCodeActivationInProgress); return; }
        activatingPromotion = true;

        Director.runOnBackgroundThread(() -> {
            try {
                final HttpURLConnection connection = WebServiceEnvironment.createURLRequestForService("currency", "promotionOffer", "POST");
                connection.setRequestProperty("Authorization", "Bearer NA");

                connection.setDoOutput(true);

                JsonObject postBody = new JsonObject();
                postBody.addProperty("promotionID", promotion.getPromotionID());

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(postBody.toString());
                writer.flush();
                writer.close();
                os.close();

                int response = connection.getResponseCode();
                // On 400 the body is read from the error stream. For other error statuses,
                // getInputStream throws, which lands in the catch below and reports -1.
                InputStream errorStream = response == 400 ? connection.getErrorStream() : null;
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(errorStream != null ? errorStream : connection.getInputStream()));
                String inputLine;
                StringBuilder contents = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    contents.append(inputLine);
                }
                in.close();
                String json = contents.toString();

                Gson gson = new Gson();
                JsonObject resp = gson.fromJson(json, JsonObject.class);

                if (response == 400) {
                    // A 400 body carries errorCode and error; errorCode becomes the callback
                    // result.
                    Log.tagW("CrossPromotionConfigModule", "Error: (%d) %s", resp.get("errorCode").getAsInt(), resp.get("error").getAsString());
                    Director.runOnMainThread("", () -> callback.run(resp.get("errorCode").getAsInt()));
                } else if (response == 200) {
                    // Analytics logs the rewardID only when the response has no
                    // existingPromotionID.
                    if(! resp.has("existingPromotionID")) {
                        Analytics.getAnalytics().logEventI("Promotion Activated", resp.get("rewardID").getAsString());
                    }
                    Director.runOnMainThread("CrossPromotionConfigModule", () -> callback.run(0));
                } else {
                    Log.tagW("CrossPromotionConfigModule", "Unexpected status code from server: %d. %s", response, resp.toString());
                    // Any other status is passed through as the result, so for example 201 shows
                    // the generic error.
                    Director.runOnMainThread("", () -> callback.run(response));
                }
            } catch(IOException e) {
                Log.tagE("CrossPromotionConfigModule", "Exception activating promotion", e);
                Director.runOnMainThread("CrossPromotionConfigModule", () -> callback.run(-1));
            } finally {
                // The flag is cleared on every exit from the task, including exceptions, so later
                // activations are not blocked.
                activatingPromotion = false;
            }
        });
    }

    /**
     * Linear search of the seen list by promotion ID.
     */
    public boolean isPromotionSeen(CrossPromotionConfig promotion) { return seenPromotionIDs.contains(promotion.getPromotionID()); }

    /**
     * Updates the in-memory list, then writes the whole list back as a new set. apply stores the
     * set asynchronously, and marking a promotion twice adds no duplicate.
     */
    public void setPromotionSeen(CrossPromotionConfig promotion, boolean isRead) {
        SharedPreferences sharedPrefs = ConcreteApplication.getConcreteApplication().getSharedPreferences(SEEN_LIST_STORE, 0);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        if(isRead) {
            if(! seenPromotionIDs.contains(promotion.getPromotionID())) seenPromotionIDs.add(promotion.getPromotionID());
            Log.tagD("CrossPromotionConfigModule", "Marking promotion " + promotion.getPromotionID() + " as seen");
        } else {
            seenPromotionIDs.remove(promotion.getPromotionID());
            Log.tagD("CrossPromotionConfigModule", "Marking promotion " + promotion.getPromotionID() + " as not seen");
        }

        editor.putStringSet(SEEN_LIST_STORE, new HashSet<>(seenPromotionIDs)).apply();
    }

    /**
     * Returns null for an unknown ID or before the first load completes.
     */
    public CrossPromotionConfig getPromotionForID(String promotionID) {
        return crossPromotionConfigs.get(promotionID);
    }
}

/*
 * Looks up a single user's brainCloud presence and updates the current user's activity, and hands
 * results back on the main thread. getPresence wraps the id in a one-element list, parses the
 * reply with BrainCloudPresence and reports either a presence or an error string through
 * ResultOrError. Both methods need BrainCloudInterface.initialize() to have run, because they
 * reach the wrapper through its singleton.
 */
package com.welronix.pbachallenge.gameservices.braincloud;

import com.bitheads.braincloud.client.IServerCallback;
import com.bitheads.braincloud.client.ServiceName;
import com.bitheads.braincloud.client.ServiceOperation;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.ResultOrError;
import com.welronix.util.RunnableWith1Parameter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrainCloudPresenceManager {

    private static final String TAG = "PBA-brainCloud";

    public static BrainCloudPresenceManager instance;

    public static BrainCloudPresenceManager getInstance() {
        return instance;
    }

    public static void initialize() {
        instance = new BrainCloudPresenceManager();
    }

    /**
     * Every call site passes exactly one of presence and error as non-null, and the callback
     * always runs on the main thread.
     */
    private static void runCallback(RunnableWith1Parameter<ResultOrError<BrainCloudPresence, String>> callback, BrainCloudPresence presence, String error) {
        Director.runOnMainThread("getPresence",
                () -> callback.run(new ResultOrError<>(presence, error)));
    }

    private BrainCloudPresenceManager() {
    }

    public void getPresence(String userId, boolean onlyShowIfPlayable, RunnableWith1Parameter<ResultOrError<BrainCloudPresence, String>> callback) {
        ArrayList<String> userIds = new ArrayList<>();
        userIds.add(userId);
        // The service receives the negation of onlyShowIfPlayable, so passing true with an offline
        // user returns no entry.
        BrainCloudInterface.getInstance().getBcWrapper().getPresenceService().getPresenceOfUsers(userIds, !onlyShowIfPlayable, new IServerCallback() {
            @Override
            public void serverCallback(ServiceName serviceName, ServiceOperation serviceOperation, JSONObject jsonData) {
                try
                {
                    JSONObject data = jsonData.getJSONObject("data");
                    JSONArray presenceArray = data.getJSONArray("presence");
                    // An empty array, such as an offline user filtered out, and more than one
                    // entry are both reported as "User not found online".
                    if (presenceArray.length() != 1)
                    {
                        runCallback(callback, null, "User not found online");
                        return;
                    }
                    BrainCloudPresence presence = new BrainCloudPresence(presenceArray.getJSONObject(0));
                    runCallback(callback, presence, null);
                }
                catch (JSONException exception)
                {
                    Log.tagE(TAG, "Error parsing presence", exception);
                    // A malformed reply becomes an error result carrying the exception text, so
                    // the callback is still called exactly once.
                    runCallback(callback, null, exception.toString());
                }
            }

            @Override
            public void serverError(ServiceName serviceName, ServiceOperation serviceOperation, int statusCode, int reasonCode, String jsonError) {
                // A server error passes the raw JSON error string as the error, with no parsing.
                runCallback(callback, null, jsonError);
            }
        });

    }

    public void updatePresenceActivity(JSONObject activity, RunnableWith1Parameter<Boolean> callback) {
        // A null activity is sent as "{}".
        final String activityString = (activity == null) ? "{}" : activity.toString();
        BrainCloudInterface.getInstance().getBcWrapper().getPresenceService().updateActivity(
                activityString,
                new IServerCallback() {
                    @Override
                    public void serverCallback(ServiceName serviceName, ServiceOperation serviceOperation, JSONObject jsonObject) {
                        Log.tagD(TAG, "Successfully updated activity to " + activityString);
                        // The callback is optional. It receives true after a successful response
                        // and false after a server error, in both cases on the main thread.
                        if (callback != null) {
                            Director.runOnMainThread("updatePresenceActivity",
                                    () -> callback.run(true));
                        }
                    }

                    @Override
                    public void serverError(ServiceName serviceName, ServiceOperation serviceOperation, int statusCode, int reasonCode, String jsonError) {
                        Log.tagW(TAG, "Error updating activity. " + jsonError);
                        if (callback != null) {
                            Director.runOnMainThread("updatePresenceActivity",
                                    () -> callback.run(false));
                        }
                    }
                });
    }
}

/*
 * Parses one brainCloud presence entry into its online flag, the raw activity and
 * summaryFriendData objects, and the nested user. Any missing required key throws JSONException,
 * so a caller gets either every field or no object at all.
 */
package com.welronix.pbachallenge.gameservices.braincloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BrainCloudPresence {
    public final boolean online;
    public final JSONObject activity;
    public final JSONObject summaryFriendData;
    public final User user;

    public BrainCloudPresence(JSONObject json) throws JSONException {
        online = json.getBoolean("online");
        activity = json.getJSONObject("activity");
        summaryFriendData = json.getJSONObject("summaryFriendData");
        user = new User(json.getJSONObject("user"));
    }

    /**
     * An inner, non-static class, so each User is tied to its enclosing presence.
     */
    public class User {
        public final String id, name, pic;
        public final String[] cxs;

        private User(JSONObject json) throws JSONException {
            id = json.getString("id");
            name = json.getString("name");
            pic = json.getString("pic");
            // "cxs" is optional: when it is absent the array is empty, never null.
            JSONArray cxsJSON = json.optJSONArray("cxs");
            if (cxsJSON != null) {
                cxs = new String[cxsJSON.length()];
                for (int i = 0; i < cxs.length; i++) {
                    cxs[i] = cxsJSON.getString(i);
                }
            } else {
                cxs = new String[] {};
            }
        }
    }
}

/*
 * Points RemoteResource at the content server and picks a release target from the Firebase project
 * ID, then builds the URL paths for that target's bucket and, except for DEV, its release badge.
 * Initialize must run before getInfoForEntry, which fetches fresh JSON for an entry and, for
 * non-DEV targets, attaches the current release data.
 */
package com.welronix.pbachallenge.gamedata;

import com.welronix.system.RemoteResource;
import com.welronix.util.IOUtils;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityContentDistributionConfig
{
    private static Target currentTarget;

    /** The content server; the system property content.server points the code at another one (a replacement on this machine). */
    private static final String REMOTE_RESOURCES_SERVER = System.getProperty("content.server", "https://YOUR_UNITY_PROJECT_ID.client-api.unity3dusercontent.com");

    private static final String ENTRY_BY_PATH = "entry_by_path/content/?path=";

    private static final String ROOT_PATH = "/client_api/v1/buckets/{bucket}/";
    private static final String RELEASE_BY_BADGE = "/client_api/v1/buckets/{bucket}/release_by_badge/{version}/";

    /**
     * Each target pairs a bucket with a path template; only RELEASE_BY_BADGE uses the version.
     */
    public enum Target {
        DEV("YOUR_DEV_BUCKET_ID", ROOT_PATH),
        TEST("YOUR_TEST_BUCKET_ID", RELEASE_BY_BADGE),
        STAGING("YOUR_STAGING_BUCKET_ID", RELEASE_BY_BADGE),
        PRODUCTION("YOUR_PRODUCTION_BUCKET_ID", RELEASE_BY_BADGE);

        private final String bucket, prefixFormat, version;

        Target(String bucket, String prefixFormat) {
            this.bucket = bucket;
            this.prefixFormat = prefixFormat;
            // "3.27.0" becomes "v3_27_0", the form substituted for {version}.
            this.version = "v" + "3.27.0".replace('.', '_');
        }

        /**
         * For a release-by-badge target this yields
         * "/client_api/v1/buckets/<bucket>/release_by_badge/v3_27_0/"; the DEV template has no
         * {version}, so only the bucket is filled in.
         */
        public String getPrefix() {
            return prefixFormat.replace("{bucket}", bucket).replace("{version}", version);
        }
    }

    /**
     * Initialize never selects DEV; any project ID other than the staging and test IDs selects
     * PRODUCTION.
     */
    public static void Initialize()
    {
        RemoteResource.setRemoteResourcesServer(REMOTE_RESOURCES_SERVER);

        if(FirebaseApp.getInstance().getOptions().getProjectId().equals("YOUR_STAGING_FIREBASE_PROJECT_ID"))
        {
            currentTarget = Target.STAGING;
        }
        else if (FirebaseApp.getInstance().getOptions().getProjectId().equals("YOUR_TEST_FIREBASE_PROJECT_ID"))
        {
            currentTarget = Target.TEST;
        }
        else
        {
            currentTarget = Target.PRODUCTION;
        }

        RemoteResource.setPrefix(currentTarget.getPrefix() + ENTRY_BY_PATH);
    }

    public static Target GetCurrentTarget() {
        return currentTarget;
    }

    /**
     * entryName must be an absolute URL; every "/content" in it is removed. currentTarget must
     * already be set by Initialize.
     */
    public static JSONObject getInfoForEntry(String entryName) throws IOException, JSONException
    {
        // Do not use the cache, but get fresh json data
        String urlString = entryName.replace("/content", "");
        URL url = new URL(urlString);

        // Also fetch the current release data
        URL urlRelease = new URL(REMOTE_RESOURCES_SERVER + currentTarget.getPrefix());

        //Acquire the json object
        JSONObject jsonObj = new JSONObject(IOUtils.toString(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)));

        // The dev target does not include the release data.
        if (currentTarget != Target.DEV) {
            // The release data is stored under the "release" key of the entry's JSON.
            jsonObj.put("release", new JSONObject(IOUtils.toString(new InputStreamReader(urlRelease.openStream(), StandardCharsets.UTF_8))));
        }

        return jsonObj;
    }
}

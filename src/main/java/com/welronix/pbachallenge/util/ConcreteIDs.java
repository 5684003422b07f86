/*
 * Keeps one shared pair of IDs, a device ID and a global ID, issued by the remote
 * "deviceid"/"register" service, and caches them in a JSON file in the app's files directory.
 * Construction reads that cache and drops it when the system device ID stored in it differs from
 * the current persistent ID. initialize() waits for AppsFlyer to start and then for Firebase
 * authentication, re-entering through notifications. It then fetches the Firebase Analytics
 * instance ID on a background thread and posts all known identifiers. A 200 reply stores both
 * returned IDs through the setters, which update Firebase Analytics and AppsFlyer, rewrite the
 * file when a value changes, and post ConcreteIDSChangedNotification.
 */
package com.welronix.pbachallenge.util;

import android.os.Build;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.AppsFlyerAnalytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.authentication.FirebaseAuthModule;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class ConcreteIDs {
    /**
     * Posted with this instance as the object after each load from file that reaches the end, and
     * after each successful registration.
     */
    public static final String ConcreteIDSChangedNotification = "ConcreteIDSChangedNotification";

    private static final String VersionKey = "version";
    private static final String SystemDeviceIDKey = "systemDeviceID";

    
    /**
     * The only version loadInfoFromFile accepts. With any other version the fields stay null and
     * the notification is still posted, so getConcreteDeviceID falls back to the AppInstanceInfo
     * user ID and getConcreteGlobalID returns null.
     */
    private static final int DataVersion1 = 1;

    private static ConcreteIDs instance;
    /**
     * Created lazily without locking, so the first caller's thread does the synchronous file read
     * in the constructor.
     */
    public static ConcreteIDs getInstance() {
        if (instance == null) {
            instance = new ConcreteIDs();
        }
        return instance;
    }

    /**
     * Static and computed once, so the environment in effect at the first call fixes the file name
     * for the life of the process.
     */
    private static String _savedInfoPath;
    private static final String SavedInfoFileBase = "ConcreteIds.json";
    private static final String TAG = "ConcreteIDs";

    private String _concreteDeviceID;
    private String _concreteGlobalID;
    private boolean _cachedIdsLoaded;
    /**
     * Captured on the first initialize() call and sent as the registration's concreteDeviceID,
     * even after a later registration replaces _concreteDeviceID.
     */
    private String _initialConcreteDeviceID;

    private ConcreteIDs() {
        loadInfoFromFile();
    }

    private void appsFlyerStarted(Notification notification) {
        // Dropping every observation by this instance before re-entering lets initialize()
        // register for the next prerequisite without duplicates.
        NotificationCenter.getDefaultCenter().removeObserver(this);
        Log.d(TAG, "Initializing Concrete IDs after AppsFlyer started");
        initialize();
    }

    private void firebaseAuthenticationCompleted(Notification notification) {
        NotificationCenter.getDefaultCenter().removeObserver(this);
        Log.d(TAG, "Initializing Concrete IDs after Firebase Authentication completed");
        initialize();
    }

    public void initialize() {
        if (null == _initialConcreteDeviceID) {
            _initialConcreteDeviceID = getConcreteDeviceID();
        }
        // Requested before the prerequisite checks, so a fresh Task is obtained on every call,
        // including calls that only start waiting.
        Task<String> task = FirebaseAnalytics.getInstance(ConcreteApplication.getConcreteApplication()).getAppInstanceId();
        if (!AppsFlyerAnalytics.isStarted()) {
            Log.d(TAG, "Waiting for AppsFlyer to start before initializing Concrete IDs");
            // Removing first keeps repeated calls from stacking several observers on the same
            // notification.
            NotificationCenter.getDefaultCenter().removeObserver(this);
            NotificationCenter.getDefaultCenter().addObserver(this, "appsFlyerStarted", "AppsFlyerAnalyticsStarted", null);
        } else if (!FirebaseAuthModule.getInstance().authenticationHasCompleted) {
            Log.d(TAG, "Waiting for Firebase authentication to finish before initializing Concrete IDs");
            NotificationCenter.getDefaultCenter().removeObserver(this);
            NotificationCenter.getDefaultCenter().addObserver(this, "firebaseAuthenticationCompleted", "AuthenticationCompleted", null);
        } else {
            // Tasks.await blocks and must not run on the main thread, hence the new thread.
            new Thread(() -> {
                String firebaseId = "";
                if (!task.isComplete()) {
                    Log.d(TAG, "Waiting for Firebase Analytics ID before initializing Concrete IDs");
                    // Wait for the Task to complete (up to 5 seconds).
                    try {
                        // On a timeout the generic catch below logs it, firebaseId stays empty,
                        // and registerDevice leaves the field out of the body.
                        firebaseId = Tasks.await(task, 5, TimeUnit.SECONDS);
                    } catch (ExecutionException e) {
                        Log.e(TAG, "Failed to retrieve Firebase Analytics ID while waiting", e.getCause());
                    } catch (Exception e) {
                        Log.e(TAG, "Stopped waiting while trying to retrieve Firebase Analytics ID", e);
                    }
                } else if (task.isSuccessful()) {
                    firebaseId = task.getResult();
                } else if (task.isCanceled()){
                    Log.d(TAG, "Canceled fetching Firebase Analytics ID");
                } else {
                    Log.e(TAG, "Previously failed to retrieve Firebase Analytics ID" , task.getException());
                }
                registerDevice(getStandardDeviceID(), getAdID(), _initialConcreteDeviceID, getAppsFlyerId(), firebaseId, getAuthID());
            }).start();
        }
    }
    
    private String getSavedInfoPath() {
        if (_savedInfoPath != null) {
            return _savedInfoPath;
        }
        // With an environment string X the path is filesDir/XConcreteIds.json, so each environment
        // keeps its own cache.
        _savedInfoPath = new File(ConcreteApplication.getConcreteApplication().getFilesDir(), WebServiceEnvironment.getEnvironment() + ConcreteIDs.SavedInfoFileBase).getAbsolutePath();
        return _savedInfoPath;
    }
    
    
    /**
     * Returns the cached ID when non-empty; otherwise the AppInstanceInfo user ID as a decimal
     * string, e.g. 42 gives "42", and "" when that ID is null or zero.
     */
    public String getConcreteDeviceID() {
        if (_concreteDeviceID != null && !_concreteDeviceID.isEmpty()) {
            return _concreteDeviceID;
        } else {
            AppInstanceInfo currentInfo = AppInstanceInfo.getCurrentAppInstanceInfo();
            BigInteger userId = currentInfo.getUserID();
            if (null != userId && !userId.equals(BigInteger.ZERO)) {
                return userId.toString();
            }
            return "";
        }
    }
    
    /**
     * Firebase Analytics and AppsFlyer receive the ID on every call. The file is saved only when
     * an earlier non-null value differs, so the first assignment from null during loading does not
     * rewrite it.
     */
    protected void setConcreteDeviceID(String concreteDeviceID) {
        String oldValue = _concreteDeviceID;
        _concreteDeviceID = concreteDeviceID;
        FirebaseAnalytics.getInstance(ConcreteApplication.getConcreteApplication()).setUserId(_concreteDeviceID);
        AppsFlyerLib.getInstance().setCustomerUserId(_concreteDeviceID);
        if (oldValue != null && !oldValue.equals(concreteDeviceID)) {
            saveInfoToFile();
        }
    }
    
    public String getConcreteGlobalID() {
        return _concreteGlobalID;
    }
    
    /**
     * Same save rule as the device ID setter. During registration the device ID is set first, so a
     * save there still writes the old global ID, and this setter then writes the file again if the
     * global ID also changed.
     */
    protected void setConcreteGlobalID(String concreteGlobalID) {
        String oldValue = _concreteGlobalID;
        _concreteGlobalID = concreteGlobalID;
        if (oldValue != null && !oldValue.equals(concreteGlobalID)) {
            saveInfoToFile();
        }
    }
    
    /**
     * Writes getConcreteDeviceID(), which may be the AppInstanceInfo fallback rather than the
     * field. The version goes out as a JSON number.
     */
    private void saveInfoToFile() {
        String localDeviceID = getStandardDeviceID() != null ? getStandardDeviceID() : "";
        Map<String, Object> data = new HashMap<>();
        data.put(VersionKey, DataVersion1);
        data.put("concreteDeviceID", getConcreteDeviceID());
        data.put("concreteGlobalID", getConcreteGlobalID());
        data.put(SystemDeviceIDKey, localDeviceID);
        try {
            String path = getSavedInfoPath();
            try (FileWriter writer = new FileWriter(path)) {
                Gson gson = new Gson();
                gson.toJson(data, writer);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while saving IDs: " + e.getMessage(), e);
        }
    }
    
    private void loadInfoFromFile() {
        if (_cachedIdsLoaded) {
            return;
        }
        // Marked before reading so a failed or mismatched read is not retried by a later call.
        _cachedIdsLoaded = true;
        
        File persistantFile = new File(getSavedInfoPath());
        if (!persistantFile.exists() ) {
            Log.w(TAG, "Persistent file not found at path " + getSavedInfoPath());
            _concreteDeviceID = "";
            _concreteGlobalID = "";
            return;
        } else {
            try (FileReader reader = new FileReader(persistantFile)) {
                Gson gson = new Gson();
                Map<String, Object> data = gson.fromJson(reader, Map.class);
                if (data == null) {
                    throw new IOException("Saved IDs file is empty");
                }
                // Gson reads JSON numbers into a Map as Double, so the stored 1 comes back as 1.0
                // and is converted to an int.
                int version = ((Double)data.get(VersionKey)).intValue();
                if (version == DataVersion1){
                    String concreteDeviceID = (String)data.get("concreteDeviceID");
                    String systemDeviceID = (String)data.get(SystemDeviceIDKey);
                    String concreteGlobalID = (String)data.get("concreteGlobalID");
                    // The cache only applies to the device that wrote it. On a mismatch the file
                    // is deleted and the method returns without posting the notification.
                    if (systemDeviceID.equals(getStandardDeviceID())) {
                        setConcreteDeviceID(concreteDeviceID);
                        setConcreteGlobalID(concreteGlobalID);
                    } else {
                        _concreteDeviceID = "";
                        _concreteGlobalID = "";
                        Log.e(TAG, "Cached device ID does not match local device ID");
                        persistantFile.delete();
                        return;
                    }
                } else {
                    Log.e(TAG, "Invalid saved IDs file data version: " + version);
                }
            } catch (IOException | JsonParseException e) {
                Log.e(TAG, "Unable to read info from file", e);
                persistantFile.delete();
                _concreteDeviceID = "";
                _concreteGlobalID = "";
            }
        }
        // Not reached when the file is missing or the device IDs differ, since both paths return
        // early.
        NotificationCenter.getDefaultCenter().postNotification(ConcreteIDs.ConcreteIDSChangedNotification, this);
    }
    
    private String getAdID() {
        return ConcreteApplication.getConcreteApplication().getAndroidAdID();
    }
    
    private String getStandardDeviceID() {
        return ConcreteApplication.getConcreteApplication().getPersistentID();
    }
    
    private String getAppsFlyerId() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(ConcreteApplication.getConcreteApplication());
    }
    
    private String getAuthID() {
        return FirebaseAuthModule.getInstance().userId();
    }

    /**
     * Each identifier is added to the body only when non-null and non-empty, e.g. an empty
     * firebaseAnalyticsID after a timeout leaves out firebaseUserPseudoID.
     */
    private void registerDevice(String deviceID, String adID, String concreteDeviceID, String appsFlyerID, String firebaseAnalyticsID, String authUserID) {
        JsonObject data = new JsonObject();
        if (null != deviceID && !deviceID.isEmpty()) {
            data.addProperty("vendorDeviceID", deviceID);
        }
        if (null != adID && !adID.isEmpty()) {
            data.addProperty("advertisingDeviceID", adID);
        }
        if (null != concreteDeviceID && !concreteDeviceID.isEmpty()) {
            data.addProperty("concreteDeviceID", concreteDeviceID);
        }
        if (null != appsFlyerID && !appsFlyerID.isEmpty()) {
            data.addProperty("appsFlyerID", appsFlyerID);
        }
        if (null != firebaseAnalyticsID && !firebaseAnalyticsID.isEmpty()) {
            data.addProperty("firebaseUserPseudoID", firebaseAnalyticsID);
        }
        if (null != authUserID && !authUserID.isEmpty()) {
            data.addProperty("authUserID", authUserID);
        }
        String countryCode = Locale.getDefault().getCountry();
        // A locale without a country gives an empty code, replaced by "A2". The same value goes
        // into the body and the ccs-country-code header.
        if (countryCode.isEmpty()) {
            countryCode = "A2";
        }
        data.addProperty("countryCode", countryCode);

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = WebServiceEnvironment.createURLRequestForService("deviceid", "register", "POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("ccs-country-code", countryCode);
            urlConnection.setRequestProperty("ccs-os-version", Build.VERSION.RELEASE);
            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
            writer.write(data.toString());
            writer.flush();
            writer.close();
            outputStream.close();
            // Only status 200 counts as success; any other status has its error body read and
            // logged, leaving the IDs unchanged.
            if (urlConnection.getResponseCode() == 200) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                bufferedReader.close();

                Gson gson = new Gson();
                // The reply must hold both concreteDeviceID and concreteGlobalID as strings.
                // Otherwise the exception is caught below and nothing further is set or posted.
                data = gson.fromJson(result.toString(), JsonObject.class);
                setConcreteDeviceID(data.get("concreteDeviceID").getAsString());
                setConcreteGlobalID(data.get("concreteGlobalID").getAsString());
                // Posted even when both IDs are unchanged, so observers see every successful
                // registration.
                NotificationCenter.getDefaultCenter().postNotification(ConcreteIDs.ConcreteIDSChangedNotification, this);
            } else {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder errorResponse = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    errorResponse.append(line);
                }
                bufferedReader.close();
                Log.e(TAG, errorResponse.toString());
            }
        } catch (Exception e) {
            // Network, stream and parse failures all end here, leaving the stored IDs as they
            // were.
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (urlConnection != null) {
                // Runs on every path, releasing the connection whether or not the request
                // succeeded.
                urlConnection.disconnect();
            }
        }
    }
}

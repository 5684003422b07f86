/*
 * Gathers the device and version values into an AppInstanceInfo at construction and keeps a
 * Running or Paused state that the application's pause and resume hooks switch. Every logging,
 * variable and config operation has an empty body, and includedIn answers false. The nested
 * delegate drives one SauronRequest: it writes the client clock as the standard parameter and a
 * single zero byte as the body, and decodes each typed response object into a shared result
 * Dictionary. It hands server time to TimeManager, and once parsing ends or the request fails it
 * posts that Dictionary with SESSION_CONTROL_RESPONSE_NOTIFICATION.
 */
package com.welronix.system.analytics.concrete;

import android.os.Build;
import android.os.SystemClock;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.SauronRequest;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.time.TimeManager;
import com.welronix.system.time.Timestamp;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Size;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class LimitedConcreteAnalytics extends Analytics {
    /**
     * The name of a notification that is posted when a session control request has been processed
     */
    public static final String SESSION_CONTROL_RESPONSE_NOTIFICATION = "ConcreteAnalytics_SessionControlResponse";
    
    /**
     * Response codes 2 to 8 name the object types the server may send; a code not in the switch
     * leaves the response stream unread.
     */
    private static class LimitedAnalyticsResponseDelegate extends SauronRequest.Delegate {
        private static final byte RESPONSE_CODE_USER_ID = 2;
        private static final byte RESPONSE_CODE_APP_INSTANCE_ID = 3;
        private static final byte RESPONSE_CODE_APP_CONFIG = 4;
        private static final byte RESPONSE_CODE_CURRENT_TIME = 5;
        @SuppressWarnings("unused")
        private static final byte RESPONSE_CODE_ANALYTICS_UNAVAILABLE = 6;
        @SuppressWarnings("unused")
        private static final byte RESPONSE_CODE_SNS_RESULT = 7;
        private static final byte RESPONSE_CODE_REWARD = 8; 
        
        /**
         * Elapsed-realtime reading taken just before parsing begins, so a later current-time
         * object is paired with the moment the response arrived, not the moment it was decoded.
         */
        private long responseTime;
        
        /**
         * Collects everything decoded from one response under the public *_KEY names and becomes
         * the payload of the posted notification.
         */
        private final Dictionary result = new Dictionary();
        
        @Override
        public void requestWillWriteStandardParameters(SauronRequest request, ExtendedDataOutputStream out) throws IOException {
            long currentTime = System.currentTimeMillis();
            out.writeLong(currentTime);
        }
        
        @Override
        public void requestWriteCustomBody(SauronRequest request, ExtendedDataOutputStream out) throws IOException {
            out.writeByte(0);
        }
        
        @Override
        public void requestDidFailWithError(SauronRequest request, String error) {
            addError(error);
            finished();
        }
        
        @Override
        public void requestDidFailToParseWithError(SauronRequest request, String error) {
            addError(error);
            finished();
        }
        
        /**
         * Unlike the two failure callbacks, this one only records the error and leaves posting to
         * the end of parsing.
         */
        @Override
        public void requestDidReceiveError(SauronRequest request, String error) {
            addError(error);
        }
        
        @Override
        public void requestWillParseResponse(SauronRequest request, byte[] responseData) {
            responseTime = SystemClock.elapsedRealtime();
        }
        
        /**
         * Errors accumulate rather than replace: "timeout" followed by "bad reply" yields
         * "timeout\r\nbad reply" under ERROR_KEY.
         */
        private void addError(String error) {
            String errorString = result.getString(ERROR_KEY);
            if (errorString != null && errorString.length() > 0) {
                result.putString(ERROR_KEY, errorString + "\r\n" + error);
            } else {
                result.putString(ERROR_KEY, error);
            }
        }
        
        @Override
        public void requestDidReceiveResponseObject(SauronRequest request, byte responseCode, int responseDataLen, ExtendedDataInputStream responseData) throws IOException {
            switch (responseCode) {
                case RESPONSE_CODE_USER_ID:
                    result.put(USER_ID_KEY, responseData.readUnsignedLong());
                    break;
                case RESPONSE_CODE_APP_INSTANCE_ID:
                    result.put(APP_INSTANCE_ID_KEY, responseData.readUnsignedLong());
                    break;
                case RESPONSE_CODE_APP_CONFIG:
                    // The first 4 bytes are the config ID and the rest is the raw config, so a
                    // 20-byte object gives a 16-byte array; the object must be at least 4 bytes
                    // long.
                    int appConfigID = responseData.readInt();
                    byte[] appConfig = new byte[responseDataLen - 4];
                    responseData.readFully(appConfig);
                    AppConfig appConfigObject = new AppConfig(Long.valueOf(appConfigID), appConfig);
                    result.put(APP_CONFIG_KEY, appConfigObject);
                    break;
                case RESPONSE_CODE_CURRENT_TIME:
                    long currentTime = responseData.readLong();
                    Timestamp serverTime = new Timestamp(currentTime, Timestamp.TimestampType.SERVER_TIME);
                    // Passed together with the elapsed-realtime reading taken in
                    // requestWillParseResponse and the analytics source tag.
                    TimeManager.getInstance().setActualTimestamp(serverTime, responseTime, TIMESTAMP_SOURCE);
                    break;
                case RESPONSE_CODE_ANALYTICS_UNAVAILABLE:
                    // The int payload is read and discarded so the stream moves past it.
                    responseData.readInt();
                    break;
                case RESPONSE_CODE_SNS_RESULT:
                    String msg = responseData.readUTF(); 
                    Log.d("Received SNS status: %s", msg);
                    break;
                case RESPONSE_CODE_REWARD:
                    String key = responseData.readUTF();
                    long value = responseData.readLong();
                    // The rewards sub-dictionary is created on the first reward object, so
                    // REWARDS_KEY is absent when the response carried no rewards.
                    Dictionary rewards = result.getDictionary(REWARDS_KEY, false);
                    if (rewards == null) {
                        rewards = new Dictionary();
                        result.put(REWARDS_KEY, rewards);
                    }
                    rewards.putLong(key, value);
                    
                    break;
            }
        }
        
        @Override
        public void requestDidParseResponse(SauronRequest request, byte[] responseData) {
            finished();
        }
        
        private void finished() {
            // Listeners receive the same result Dictionary whether parsing finished or the request
            // failed, so ERROR_KEY is what tells the two apart.
            NotificationCenter.getDefaultCenter().postNotification(SESSION_CONTROL_RESPONSE_NOTIFICATION, null, result);
            Log.d("LimitedAnalytics: Client disconnected, appConfigID = %d, error = %s", getAppConfigID(), result.getString(ERROR_KEY));
        }
        
        private long getAppConfigID() {
            // Returns 0 when no app config object arrived, which keeps the log line usable after
            // failed requests.
            AppConfig config = (AppConfig)result.get(APP_CONFIG_KEY);
            if (config == null) return 0;
            return config.appConfigID;
        }
    }
    
    /**
     * Immutable pair of the server's config ID and raw config bytes; the array is stored as
     * passed, not copied.
     */
    public static class AppConfig {
        AppConfig(Long appConfigID, byte[] appConfig) {
            this.appConfigID = appConfigID;
            this.appConfig = appConfig;
        }
        
        public final Long appConfigID;
        public final byte[] appConfig;
    }
        
    public static final String APP_INSTANCE_ID_KEY = "AppInstanceID";
    public static final String USER_ID_KEY = "UserID";
    public static final String APP_CONFIG_KEY = "AppConfig";
    public static final String ERROR_KEY = "Error";

    public static final String REWARDS_KEY = "Rewards";

    public static final String TIMESTAMP_SOURCE = "analytics";
    
    /**
     * Returns null after printing the stack trace when the string is not a valid URL.
     */
    @SuppressWarnings("unused")
    private static URL makeURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Set to Running at construction and afterwards rewritten only by the pause and resume
     * runnables; getStateI reports it.
     */
    private Analytics.State state;

    public LimitedConcreteAnalytics(String appID, String buildType, short appVariationID, AppStore installedStore, Map<String, String> customAppInstanceParameters) {
        AppInstanceValues values = new AppInstanceValues();
        
        values.setVersionName(ConcreteApplication.getConcreteApplication().getVersionName());
        // Encodes the version name with one byte per part, so "2.5.1" becomes 0x02050100; a name
        // that does not parse encodes to 0.
        values.setVersion(AppInstanceValues.encodeVersion(values.getVersionName()));
        values.setDeviceType(Build.DEVICE);
        values.setOsVersionName(Build.VERSION.RELEASE);
        values.setOsVersion(AppInstanceValues.encodeVersion(values.getOsVersionName()));
        // Director.screenSize must already be set, since its width and height are read here; both
        // sizes are cast to int, dropping any fractional part, before they are stored.
        Size screenSize = Director.screenSize;
        values.setScreenWidth((int)screenSize.width);
        values.setScreenHeight((int)screenSize.height);
        Size deviceSize = Director.getDisplaySize();
        values.setDeviceWidth((int)deviceSize.width);
        values.setDeviceHeight((int)deviceSize.height);
        
        // These hooks act on later lifecycle transitions; until the first pause the state stays
        // Running from the assignment below.
        ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
            public void run() {
                state = Analytics.State.Paused;
            }
        });

        ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
            public void run() {
                state = Analytics.State.Running;
            }
        });
        state = Analytics.State.Running;
        // Publishes the app ID, build type, variation, store, custom parameters and collected
        // values as the current app instance info.
        AppInstanceInfo.setCurrentAppInstanceInfo(new AppInstanceInfo(appID, buildType, appVariationID, installedStore, customAppInstanceParameters, values));
    }

    @Override
    protected boolean includedIn(int analyticsType) {
        // Answers false for every analytics type.
        return false;
    }

    @Override
    public void setUserAppInstanceValueI(String key, String value) {
    }

    @Override
    public void logEventI(String event, Map<String, Object> parameters) {
    }

    @Override
    public void logPurchaseI(String productID, double price, String currency,
            String orderID, String orderName, String purchaseType, String receipt) {
    }

    @Override
    public void changeVariableI(String varName, int delta) {
    }

    @Override
    public State getStateI() {
        return state;
    }

    @Override
    public void setAppConfigI(long appConfigID) {
    }

    @Override
    public void setVariableI(String var, String value) {
    }

}

/*
 * Keeps the identifiers the analytics server assigns to this install (user ID, app instance ID and
 * app config ID) next to the app name, build, store and extra parameters, and turns them into the
 * parameter map of each server request. The constructor first restores the IDs from a checksummed
 * file and then subscribes serverResponse to session control response notifications.
 * getParametersForServer remembers which device UID it reported. serverResponse stores new IDs
 * and, once all three are known, saves that UID to preferences and rewrites the file.
 * loadInfoFromFile and saveInfoToFile must keep the same field order and checksum.
 */
package com.welronix.system.analytics.concrete;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class AppInstanceInfo
{

    /**
     * Preference keys under which the device UID sent before a complete server response, and
     * whether it was an advertising ID, are saved.
     */
    private static final String LAST_DEVICE_UID_KEY = "LastDeviceUIDKey";
    private static final String LAST_DEVICE_UID_WAS_ADVERTISING_KEY = "LastDeviceUIDWasAdvertisingKey";

    private static final String SAVED_INFO_FILE = "appInstanceInfo.gz";
    /**
     * Version 1 files store signed values with -1 for absent; version 2 files, the only kind
     * written, store unsigned values, the instance values and a checksum.
     */
    private static final int DATA_VERSION_1 = 1;

    public static AppInstanceInfo getCurrentAppInstanceInfo()
    {
        return currentAppInstanceInfo;
    }

    private static final int DATA_VERSION_2 = 2;
    private static final BigInteger TWENTY_THREE = new BigInteger("23");
    private static final BigInteger THIRTY_SEVEN = new BigInteger("37");

    private AppInstanceValues appInstanceValues;

    static public void setCurrentAppInstanceInfo(AppInstanceInfo currentAppInstanceInfo)
    {
        AppInstanceInfo.currentAppInstanceInfo = currentAppInstanceInfo;
    }

    /**
     * Process-wide instance, set only through setCurrentAppInstanceInfo; the constructor does not
     * register itself here.
     */
    static private AppInstanceInfo currentAppInstanceInfo;

    private BigInteger userID;
    private BigInteger appInstanceID;
    private Long appConfigID;
    private short _appVariationID;
    private String appName;
    private AppStore store;
    private String build;
    private Map<String, String> customParams;
    private boolean testConfigMode;
    private String lastReportedDeviceUID;
    private boolean lastReportedUsingAdvertisingID;

    public AppInstanceInfo(String appName, String build, short appVariationID, AppStore store,
                           Map<String, String> customParams, AppInstanceValues appInstanceValues)
    {
        this.appName = appName;
        this._appVariationID = appVariationID;
        this.build = build;
        this.store = store;
        // The field is still null here, so the caller's map itself is kept and later setParameter
        // calls write into it.
        if (this.customParams == null) {
            this.customParams = customParams;
        } else if (customParams != null) {
            this.customParams.putAll(customParams);
        }
        testConfigMode = Layout.getBuild().getDictionary("buildflags").getBoolean("testSauronMode");
        this.appInstanceValues = appInstanceValues;

        // Loading happens before subscribing, so IDs taken from a server response are never
        // replaced by the saved ones.
        loadInfoFromFile();

        NotificationCenter.getDefaultCenter().addObserver(this, "serverResponse",
                "ConcreteAnalytics_SessionControlResponse", null);
    }

    public AppStore getStore()
    {
        return store;
    }

    public String getAppName()
    {
        return appName;
    }

    public short getAppVariationID()
    {
        return _appVariationID;
    }

    public Long getAppConfigID()
    {
        return appConfigID;
    }

    public BigInteger getAppInstanceID()
    {
        return appInstanceID;
    }

    public BigInteger getUserID()
    {
        return userID;
    }

    public AppInstanceValues getAppInstanceValues()
    {
        return appInstanceValues;
    }

    /*
     * This is how more data can be added.
     */
    public void setParameter(String name, String value)
    {
        // Created on first use when the constructor got no map; a repeated name replaces the
        // earlier value.
        if (customParams == null) {
            customParams = new HashMap<String, String>();
        }

        customParams.put(name, value);
    }

    /**
     * Fills serverParams and returns true when the request may be tracked, that is when the device
     * UID is not opted out. Before initialization it adds nothing and returns true. For EEA users,
     * or without an application object, no device IDs are added and it returns false, because
     * optedOut keeps its initial true.
     */
    public boolean getParametersForServer(boolean isFirstRequest, boolean needConfig, Map<String, ? super String> serverParams)
    {
        if (appName == null) {
            Log.tagW("AppInstanceInfo", "AppInstanceInfo not initialized before trying to add parameters. Not adding any parameters for server.");
            return true;
        }

        boolean optedOut = true;

        if (userID != null) {
            serverParams.put("userID", userID.toString());
        }

        if (ConcreteApplication.getConcreteApplication() != null && !ConcreteApplication.getConcreteApplication().isEeaUser()) {
            serverParams.put("androidAdID", ConcreteApplication.getConcreteApplication().getAndroidAdID());
            // The persistent ID is expected to start with "androidID:", which is cut off before
            // sending.
            serverParams.put("androidID", ConcreteApplication.getConcreteApplication().getPersistentID().substring("androidID:".length()));
            serverParams.put("androidDevID", ConcreteApplication.getConcreteApplication().getAlternateID());

            ConcreteApplication.DeviceUIDInfo deviceUID = ConcreteApplication.getConcreteApplication().getDeviceUID();
            optedOut = deviceUID.optedOut;
            // Kept so that a server response can store the device UID it was sent with.
            lastReportedDeviceUID = deviceUID.deviceUID;
            lastReportedUsingAdvertisingID = deviceUID.usingAdvertisingID;
            serverParams.put("optout", optedOut ? "true" : "false");

            String loginID = ConcreteApplication.getConcreteApplication().getLoginID();
            if (loginID != null) {
                serverParams.put("loginID", loginID);
            }
        }

        if (appInstanceID != null) {
            serverParams.put("appInstanceID", appInstanceID.toString());
        }

        serverParams.put("build", build);
        serverParams.put("store", store.getStoreName());
        // The instance values add their own entries here; entries put later, such as appID and
        // then the custom parameters, replace any of the same name.
        appInstanceValues.setParameters(serverParams);

        serverParams.put("appID", appName);
        if (appConfigID != null) {
            serverParams.put("appConfigID", appConfigID.toString());
        }

        if (needConfig) {
            serverParams.put("needAppConfig", "true");
        }

        if (testConfigMode) {
            serverParams.put("test_config_mode", "true");
        }

        if (customParams != null) {
            serverParams.putAll(customParams);
        }

        return !optedOut;
    }

    /**
     * Each of the three IDs changes only when its key is present in the notification, so a partial
     * response keeps earlier values.
     */
    public void serverResponse(Notification notif)
    {
        Map<String, ?> info = notif.getUserInfo();

        if (info.containsKey("UserID")) {
            userID = (BigInteger) info.get("UserID");
        }
        if (info.containsKey("AppInstanceID")) {
            appInstanceID = (BigInteger) info.get("AppInstanceID");
        }
        if (info.containsKey("AppConfig")) {
            appConfigID = ((LimitedConcreteAnalytics.AppConfig) info.get("AppConfig")).appConfigID;
        }

        // Preferences and file are written only once user, app instance and app config IDs are all
        // known; the device UID saved is the one recorded by the last getParametersForServer call.
        if (userID != null && appInstanceID != null && appConfigID != null) {
            Preferences.getSharedPreferences().set(LAST_DEVICE_UID_KEY, lastReportedDeviceUID);
            Preferences.getSharedPreferences().set(LAST_DEVICE_UID_WAS_ADVERTISING_KEY, lastReportedUsingAdvertisingID);

            saveInfoToFile();
        }
    }

    private void saveInfoToFile()
    {
        // Layout: user ID and app instance ID as unsigned 64-bit values, app config ID as unsigned
        // 32-bit, the instance values, then the checksum computed over the same four values.
        OrderedStateSaver saver = new OrderedStateSaver(DATA_VERSION_2, 8 + 8 + 4 + 4);
        ExtendedDataOutputStream out = saver.getStream();

        try {
            out.writeUnsignedLong(userID);
            out.writeUnsignedLong(appInstanceID);
            out.writeUnsignedInt(appConfigID);
            appInstanceValues.write(out);
            out.writeLong(check(new Object[]{userID, appInstanceID, appConfigID, appInstanceValues}));
            Store.writeData(saver.getData(), SAVED_INFO_FILE, Store.StoreLocationType.APPLICATION, true);
        } catch (Exception e) {
            // Failures are only logged, so the in-memory IDs are kept either way.
            Log.e("Error while saving AppInstanceInfo", e);
        }
    }

    private void loadInfoFromFile()
    {
        byte[] savedData = Store.readData(SAVED_INFO_FILE, Store.StoreLocationType.APPLICATION);
        // No saved file leaves all three IDs null, so the first request goes without them.
        if (savedData == null) {
            return;
        }

        try {
            OrderedStateLoader in = new OrderedStateLoader(savedData);

            if (in.getDataVersion() == DATA_VERSION_1) {
                long value = in.readLong();
                if (value == -1) {
                    userID = null;
                } else {
                    userID = new BigInteger(Long.toString(value));
                }

                // the stored app instance ID of version 1 data is read but not used
                in.readLong();
                // With no instance ID restored, getParametersForServer sends none until the server
                // supplies one.
                appInstanceID = null;

                int configID = in.readInt();
                if (configID == -1) {
                    appConfigID = null;
                } else {
                    appConfigID = (long) configID;
                }
            } else if (in.getDataVersion() == DATA_VERSION_2) {
                // Values are read into temporaries and copied into the fields only after the
                // checksum matches; a mismatch clears all three IDs.
                ExtendedDataInputStream stream = in.getStream();
                BigInteger userIDTemp = stream.readUnsignedLong();
                BigInteger appInstanceIDTemp = stream.readUnsignedLong();
                Long appConfigIDTemp = stream.readUnsignedInt();
                AppInstanceValues appInstanceValues = new AppInstanceValues();
                appInstanceValues.read(stream);
                long checksum = stream.readLong();
                long expectedChecksum = check(new Object[]{userIDTemp, appInstanceIDTemp, appConfigIDTemp, appInstanceValues});

                if (checksum != expectedChecksum) {
                    userID = null;
                    appInstanceID = null;
                    appConfigID = null;
                    Log.e("checksum failed for app instance info", new Exception("checksum failed for app instance info"));
                } else {
                    // Only positive IDs are kept; zero or less counts as absent.
                    if (userIDTemp != null && userIDTemp.compareTo(BigInteger.ZERO) > 0) {
                        userID = userIDTemp;
                    } else {
                        userID = null;
                    }
                    if (appInstanceIDTemp != null && appInstanceIDTemp.compareTo(BigInteger.ZERO) <= 0) {
                        appInstanceIDTemp = null;
                    }
                    if (appInstanceIDTemp != null) {
                        // The stored app instance ID is kept only when the saved instance values
                        // equal the current ones; otherwise it is dropped and requests go without
                        // it.
                        if (appInstanceValues.equals(this.appInstanceValues)) {
                            appInstanceID = appInstanceIDTemp;
                        } else {
                            appInstanceID = null;
                        }
                    } else {
                        appInstanceID = null;
                    }
                    if (appConfigIDTemp == null || appConfigIDTemp <= 0) {
                        appConfigID = null;
                    } else {
                        appConfigID = appConfigIDTemp;
                    }
                }
            } else {
                // An unknown version is logged and leaves the IDs unset.
                Log.e("Invalid app instance data version: %d", new Exception("Invalid app instance data version"), in.getDataVersion());
            }

        } catch (Exception e) {
            // Any exception while reading resets all three IDs, even those already assigned from
            // the stream.
            Log.tagE("AppInstanceInfo", "Unable to read info from file", e);
            userID = null;
            appInstanceID = null;
            appConfigID = null;
        }
    }

    /**
     * Sums the integer quotient of the user ID by 23, of the app instance ID by 37, the app config
     * ID modulo 11, and the instance values' own check; absent IDs add 0. For example user ID 46,
     * instance ID 74 and config ID 13 give 2 + 2 + 2 = 6 before the values' part. Quotients wider
     * than 64 bits keep only their low bits through longValue.
     */
    private static long check(Object object)
    {
        Object[] o = (Object[]) object;
        BigInteger userID = (BigInteger) o[0];
        BigInteger appInstanceID = (BigInteger) o[1];
        Long appConfigID = (Long) o[2];
        AppInstanceValues values = (AppInstanceValues) o[3];
        long result = 0;

        result += (userID != null ? userID.divide(TWENTY_THREE).longValue() : 0); // 1/23rd of userID
        result += (appInstanceID != null ? appInstanceID.divide(THIRTY_SEVEN).longValue() : 0); // 1/37th of appInstanceID
        result += (appConfigID != null ? appConfigID % 11 : 0); // mod 11 of appConfigID
        result += values.check(null);

        return result;
    }

}

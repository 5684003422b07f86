/*
 * Checks that when a session-control response holding a user ID, an app instance ID and an app
 * config is posted through the default NotificationCenter, the application's device UID ends up
 * stored under the "LastDeviceUIDKey" preference. The test first builds the application under
 * Robolectric and runs its device-UID lookup by reflection. It then builds an AppInstanceInfo from
 * screen and device sizes and asks it for server parameters before it posts the response.
 */
package com.welronix.system.analytics.concrete;

import static org.junit.Assert.assertEquals;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInstanceInfoTest {
    @Test
    public void aServerResponseWithAllIDsStoresTheDeviceUIDLastReported() throws Exception {
        ConcreteApplication app = Robolectric.buildActivity(ConcreteApplication.class).get();
        // As ConcreteApplication.initAllStatics does: the device ID's lookup, which getDeviceUID
        // waits for.
        Method refresh = ConcreteApplication.class.getDeclaredMethod("refreshDeviceUID");
        // setAccessible lets the reflective invoke reach the method whatever its access modifier.
        refresh.setAccessible(true);
        refresh.invoke(app);
        AppInstanceValues values = new AppInstanceValues();
        values.setScreenWidth(1280);
        values.setScreenHeight(720);
        values.setDeviceWidth(1280);
        values.setDeviceHeight(720);
        AppInstanceInfo info = new AppInstanceInfo("bowling", "test", (short) 0, AppStore.GOOGLE, null, values);
        // The returned parameters are discarded, so the call is made only for its effect on info
        // before the response is posted.
        info.getParametersForServer(false, false, new HashMap<String, String>());

        Map<String, Object> response = new HashMap<>();
        response.put("UserID", new BigInteger("12"));
        response.put("AppInstanceID", new BigInteger("34"));
        response.put("AppConfig", new LimitedConcreteAnalytics.AppConfig(56L, new byte[0]));
        NotificationCenter.getDefaultCenter().postNotification(new Notification("ConcreteAnalytics_SessionControlResponse", null, response));

        // The preference string must equal the deviceUID field of the object getDeviceUID returns
        // after the lookup above.
        assertEquals(app.getDeviceUID().deviceUID, Preferences.getSharedPreferences().getString("LastDeviceUIDKey"));
    }
}

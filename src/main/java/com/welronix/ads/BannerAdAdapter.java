/*
 * Base for banner adapters. It counts loads since the last refresh request, so a requested refresh
 * is skipped when the banner already reloaded itself, and it creates subclasses through their
 * (AdPoint) constructor.
 */
package com.welronix.ads;

import com.welronix.ui.View;
import com.welronix.util.Log;

import java.lang.reflect.Constructor;

public abstract class BannerAdAdapter extends AdAdapter {

    /**
     * Incremented by loadedAd, reset by doUnloadAd and by every doLoadFreshBannerAd call.
     */
    private int adRefreshes;

    protected BannerAdAdapter(AdPoint point) {
        super(point);
    }

    @Override
    protected void loadedAd() {
        adRefreshes++;
        super.loadedAd();
    }

    /**
     * Returns a new BannerAdAdapter for a class of type Class
     * @param adapterClass
     * @param ownerPoint
     * @return  BannerAdAdapter or null if unable to instantiate an instance of Class
     */
    static BannerAdAdapter getBannerAdapter(Class<? extends BannerAdAdapter> adapterClass, AdPoint ownerPoint) {
        // Every adapter should have a (AdPoint) constructor.
        Constructor<? extends BannerAdAdapter> constructor;
        // Needs a declared (AdPoint) constructor; setAccessible allows non-public ones. Any
        // failure is logged and gives null.
        try {
            constructor = adapterClass.getDeclaredConstructor(AdPoint.class);
            constructor.setAccessible(true);
            return constructor.newInstance(ownerPoint);
        } catch (Exception e) {
            Log.tagE("BannerAdAdapter", "Failed to instantiate class of type %s", e, adapterClass.getCanonicalName());
            e.printStackTrace();
        }
        return null;
    }

    void doUnloadAd() {
        adReady = false;
        adRefreshes = 0;
        unloadAd();
    }

    void doLoadFreshBannerAd() {
        // Skips only after two or more self-loads. For example, a count of 2 resets to 0, and then
        // loadedAd raises it to 1, so the next request performs a real load.
        if (adRefreshes > 1) {
            Log.v("Skipping reload of ad (" + this + ") because it has already refreshed itself since the last refresh request");
            adRefreshes = 0;
            loadedAd();
        } else {
            adRefreshes = 0;
            loadFreshBannerAd();
            scheduleTimeout();
        }
    }

    ////////////////////////////////////////////////////////////
    // Property Methods

    protected View getConcreteView() {
        return null;
    }

    public int getDesiredAdHeight() {
        return 0;
    }

    public int getDesiredAdWidth() {
        return 0;
    }

    protected android.view.View getView() {
        return null;
    }

    protected abstract void loadFreshBannerAd();

    protected abstract void unloadAd();
}

/*
 * Hosts marketing HTML in a JavaScript-enabled WebView and turns links with the csmarketing scheme
 * into app actions: opening URLs, closing, playing videos, opening a store, rating and purchasing.
 * Load events reach an optional Delegate and are also posted to the default NotificationCenter.
 * Page data is read through stringByEvaluatingJavaScriptFromString, which blocks a background
 * thread until the page calls back through the CSBridge interface. For that reason, onPageFinished
 * and the video code move JavaScript reads off the main thread and move view or player changes
 * back onto the UI thread. currentURL is the base against which relative action and video URLs are
 * resolved.
 */
package com.welronix.sauron.concreteads;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.URLCache;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Reachability;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.analytics.concrete.AppStore;
import com.welronix.system.purchasing.Purchase;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.HTTPUtils;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class MarketingWebView extends WebView implements AdVideoPlayer.Delegate {
    /**
     * Prefix that marks a link as an in-app action. handleCustomURL also requires a ':' right
     * after it, so "csmarketingx:" is treated as an ordinary link.
     */
    private static final String MARKETING_ACTION_SCHEME = "csmarketing";

    public static final String WEB_VIEW_DID_START_LOAD_NOTIFICATION = "CSMarketingWebViewDidStartLoad";
    public static final String WEB_VIEW_DID_FINISH_LOAD_NOTIFICATION = "CSMarketingWebViewDidFinishLoad";
    public static final String WEB_VIEW_DID_FAIL_LOAD_NOTIFICATION = "CSMarketingWebViewDidFailLoad";
    public static final String WEB_VIEW_LINK_CLICKED_NOTIFICATION = "CSMarketingWebViewLinkClicked";

    public static final String FAILING_URL_KEY = "failingURL";
    public static final String ERROR_CODE_KEY = "errorCode";
    public static final String ERROR_DESCRIPTION_KEY = "description";

    public static final String CLICK_URL_KEY = "url";
    public static final String CLICK_ACTION_KEY = "action";

    /**
     * Lets the host veto loads and URL openings and observe load progress. The three
     * should-methods return true to allow the operation.
     */
    public interface Delegate {
        public boolean webViewShouldStartLoadOfURL(MarketingWebView webView, String url);
        public boolean webViewShouldOpenInternalURL(MarketingWebView webView, String url);
        public boolean webViewShouldOpenExternalURL(MarketingWebView webView, String url);
        public void webViewDidReceiveCloseAction(MarketingWebView webView);
        public void webViewDidStartLoad(MarketingWebView webView);
        public void webViewDidFinishLoad(MarketingWebView webView);
        public void webViewDidFailLoadWithError(MarketingWebView webView, int errorCode, String description, String failingURL);
    }

    private Delegate delegate;
    /**
     * Passed to each new AdVideoPlayer. When false, videos are sized from the action or page data,
     * and onDetachedFromWindow stops the player.
     */
    private boolean playsVideosFullScreen = true;
    /**
     * Parameters appended to action URLs that ask for appendVariables. When null, fresh server
     * parameters are built on each use.
     */
    private Map<String, String> properties;
    /**
     * Shared by every instance, so the last registered delegate receives "appaction" clicks from
     * all marketing views.
     */
    private static AppActionDelegate appActionDelegate;

    public void setDelegate(Delegate aDelegate) {
        delegate = aDelegate;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public static interface AppActionDelegate {
        public void userClickedOnCustomAction(MarketingWebView webView, Map<String, String> params);
    }

    public static void setAppActionDelegate(AppActionDelegate aDelegate) {
        appActionDelegate = aDelegate;
    }

    /**
     * The application context is used rather than an Activity, so the view can be built before any
     * Activity is available. JavaScript must be enabled and the bridge registered as "CSBridge"
     * before any page loads, because the scripts injected by
     * stringByEvaluatingJavaScriptFromString call CSBridge.returnResult.
     */
    public MarketingWebView() {
        super(ConcreteApplication.getConcreteApplication().getApplicationContext());
        getSettings().setJavaScriptEnabled(true);

        addJavascriptInterface(bridge, "CSBridge");

        setWebViewClient(myWebViewClient);
    }

    private WebViewClient myWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // Action links are consumed here and never navigate, so they produce no page-start or
            // page-finish callbacks.
            if (handleCustomURL(urlString)) {
                return true;
            }

            Map<String, Object> userInfo = Collections.<String, Object> singletonMap(CLICK_URL_KEY, urlString);
            NotificationCenter.getDefaultCenter().postNotification(WEB_VIEW_LINK_CLICKED_NOTIFICATION, MarketingWebView.this, userInfo);

            boolean shouldOverride = false;
            if (delegate != null) {
                // The delegate returns true to allow the load, and this method returns true to
                // cancel it, hence the negation. Without a delegate, every ordinary link loads.
                shouldOverride = !delegate.webViewShouldStartLoadOfURL(MarketingWebView.this, urlString);
            }

            if (!shouldOverride) {
                // Recorded only when the load goes ahead, so a vetoed link never becomes the base
                // for resolving relative URLs.
                currentURL = urlString;
            }
            return shouldOverride;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set here and cleared only once finish is reported, which may happen after an
            // autoplay video has been prepared.
            loading = true;
            if (delegate != null) {
                delegate.webViewDidStartLoad(MarketingWebView.this);
            }
            NotificationCenter.getDefaultCenter().postNotification(WEB_VIEW_DID_START_LOAD_NOTIFICATION, MarketingWebView.this);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // loadVideo evaluates JavaScript, which blocks its caller and throws on the main
            // thread, so it runs on a background thread. Finish is reported here only when there
            // is no autoplay video; otherwise loadVideo's listener reports it.
            Director.runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    if (!loadVideo()) {
                        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webViewDidFinishLoad();
                                loading = false;
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webViewDidFailLoadWithError(errorCode, description, failingUrl);
        }

    };

    /**
     * Names whose value runs to the end of the link. parseParameters stops splitting at them, so
     * URLs in these values can keep their own '&' and '=' characters.
     */
    private boolean isVariableFinal(String variable) {
        return variable.equals("url") || variable.equals("onClick");
    }

    private enum QueryTokenType {
        VARIABLE,
        VALUE
    }

    private Map<String, String> parseParameters(String string) {
        int parameterStart = string.indexOf('?');
        if (++parameterStart == 0) {
            return new HashMap<String, String>();
        }
        int queryLength = string.length();
        // True while the final value should be percent-decoded. It is cleared once a final
        // variable is hit, and that raw remainder is then stored without decoding.
        boolean endIsUseless = true;
        Map<String, String> parameters = new HashMap<String, String>();

        QueryTokenType currentTokenType = QueryTokenType.VARIABLE;

        String currentVariable = null;

        int i = parameterStart;
        while (i < queryLength) {
            char character = string.charAt(i);
            if (currentTokenType == QueryTokenType.VARIABLE && character == '=') {
                currentVariable = Uri.decode(string.substring(parameterStart, i));
                currentTokenType = QueryTokenType.VALUE;
                parameterStart = i + 1;

                if (isVariableFinal(currentVariable)) {
                    endIsUseless = false;
                    break;
                }
            } else if (currentTokenType == QueryTokenType.VALUE && character == '&') {
                parameters.put(currentVariable, Uri.decode(string.substring(parameterStart, i)));
                currentTokenType = QueryTokenType.VARIABLE;
                parameterStart = i + 1;
            }
            i++;
        }

        // Stores the value after the last '&', or the whole remainder after a final variable. The
        // loop only stores a value when it meets a following '&', so the last value always needs
        // this step.
        if (parameterStart < queryLength && currentTokenType == QueryTokenType.VALUE) {
            String value = string.substring(parameterStart, queryLength);
            parameters.put(currentVariable, endIsUseless ? Uri.decode(value) : value);
        }

        return parameters;
    }

    /**
     * Returns null when the action has no "url", and callers treat that as nothing to open. A
     * relative URL is resolved against currentURL. If that resolution throws
     * MalformedURLException, the URL is kept exactly as given.
     */
    private String getURLForAction(Map<String, String> action) {
        String urlString = action.get("url");
        if (urlString == null) {
            return null;
        }

        try {
            urlString = new URL(new URL(currentURL), urlString).toString();
        } catch (MalformedURLException ignore) {
        }

        // When appendVariables is true, the properties field or fresh server parameters are added
        // to the URL through HTTPUtils, and the result is returned in place of the plain URL.
        boolean appendVariables = PropertyListFetcher.convertToBoolean(action.get("appendVariables"), false);
        if (appendVariables) {
            Map<String, String> properties = MarketingWebView.this.properties;
            if (properties == null) {
                properties = new HashMap<String, String>();
                AppInstanceInfo.getCurrentAppInstanceInfo().getParametersForServer(false, false, properties);
            }
            URL url = HTTPUtils.createURLByAppendingParameters(properties, urlString);
            return url.toString();
        }

        return urlString;
    }

    /**
     * Returns true for every link in the action scheme, even when the action is unknown or fails,
     * so such links never reach the page loader. Any other string returns false and leaves no side
     * effects. A link-clicked notification is posted before dispatch, carrying the raw link and,
     * when present, the actionName.
     */
    public boolean handleCustomURL(String urlString) {
        if (urlString.length() > MARKETING_ACTION_SCHEME.length() && urlString.startsWith(MARKETING_ACTION_SCHEME) && urlString.charAt(MARKETING_ACTION_SCHEME.length()) == ':') {
            final Map<String, String> action = parseParameters(urlString);

            Map<String, Object> userInfo = new HashMap<String, Object>();
            String actionName = action.get("actionName");
            if (actionName != null) {
                userInfo.put(CLICK_ACTION_KEY, actionName);
            }
            userInfo.put(CLICK_URL_KEY, urlString);

            NotificationCenter.getDefaultCenter().postNotification(WEB_VIEW_LINK_CLICKED_NOTIFICATION, this, userInfo);

            String actionType = PropertyListFetcher.convertToString(action.get("type"), "");
            // An "appaction" goes to the static app delegate first. When secondaryType is present,
            // the action then also runs as that type. Without it, the type stays "appaction", and
            // the last branch skips the unknown-type message.
            if (actionType.equals("appaction")) {
                if (appActionDelegate != null)
                    appActionDelegate.userClickedOnCustomAction(this, action);
                if (action.get("secondaryType") != null)
                    actionType = action.get("secondaryType");
            }

            if (actionType.equals("internalURL")) {
                // The internal viewer opens only when the action has a URL and the delegate, if
                // any, allows it. An external URL, by contrast, opens whenever no delegate is set.
                boolean shouldLoadURL = true;
                String actionURL = getURLForAction(action);
                if (actionURL != null) {
                    if (delegate != null && !delegate.webViewShouldOpenInternalURL(MarketingWebView.this, actionURL))
                        shouldLoadURL = false;
                } else {
                    shouldLoadURL = false;
                }
                if (shouldLoadURL)
                    InternalWebViewActivity.showInternalWebView(actionURL);
            } else if (actionType.equals("externalURL")) {
                String actionURL = getURLForAction(action);
                if (actionURL != null) {
                    if (delegate == null || delegate.webViewShouldOpenExternalURL(MarketingWebView.this, actionURL))
                        ConcreteApplication.getConcreteApplication().gotoURL(actionURL);
                }
            } else if (actionType.equals("close")) {
                if (delegate != null) {
                    delegate.webViewDidReceiveCloseAction(this);
                }
            } else if (actionType.equals("playMovie")) {
                final String videoName = action.get("name");
                // Playback parameters come from the link itself. Once preparation is done,
                // onVideoClick, loop and, for inline play, size are overwritten with the link's
                // values, replacing those read from page data.
                prepareToPlayVideo(videoName, new VideoPreparationListener() {
                    @Override
                    public void onReady() {
                        onVideoClick = action.get("onClick");

                        boolean loop = PropertyListFetcher.convertToBoolean(action.get("loop"), false);
                        currentPlayer.setLoop(loop);

                        // Inline videos take their size from the link's "size" value and fall back
                        // to the video's natural size when that value cannot be converted.
                        if (!playsVideosFullScreen) {
                            currentPlayer.setSize(PropertyListFetcher.convertToSize(action.get("size"), currentPlayer.getNaturalSize()));
                        }

                        doPlay();
                    }
                    @Override
                    public void onFail() {
                        System.err.println("Manual video play fail (name="+videoName+", params="+action+")");
                    }
                });
            } else if (actionType.equals("openStore")) {
                // The store named in the link ("google" or "amazon") overrides the store of the
                // current installation. Any other value keeps the installation's store.
                AppStore store = AppInstanceInfo.getCurrentAppInstanceInfo().getStore();
                String storeString = PropertyListFetcher.convertToString(action.get("store"), null);
                if ("google".equals(storeString)) {
                    store = AppStore.GOOGLE;
                } else if ("amazon".equals(storeString)) {
                    store = AppStore.AMAZON;
                }

                String packageName = null;
                // The store-specific key wins over the generic "package" key. If neither gives a
                // package, the store opens without one.
                switch (store) {
                    case GOOGLE:
                        packageName = PropertyListFetcher.convertToString(action.get("package"), null);
                        packageName = PropertyListFetcher.convertToString(action.get("googlePackage"), packageName);
                        break;
                    case AMAZON:
                        packageName = PropertyListFetcher.convertToString(action.get("package"), null);
                        packageName = PropertyListFetcher.convertToString(action.get("amazonPackage"), packageName);
                        break;
                }

                if (packageName != null) {
                    store.openStore(packageName);
                } else {
                    store.openStore();
                }
            } else if (actionType.equals("rate")) {
                Sauron.gotoRateApp(null);
            } else if (actionType.equals("purchase") && Purchase.sharedInstance().isBillingSupported()) {
                final String sku = PropertyListFetcher.convertToString(action.get("id"), null);
                if (sku != null) {
                    if (Purchase.sharedInstance() != null) {
                        // The first callback logs that a purchase started. The second shows a
                        // failure dialog, posted to the UI thread because the callback's thread is
                        // not known here.
                        Purchase.sharedInstance().purchase(
                                sku,
                                () -> Analytics.logEvent("Inbox/Ad started IAP"),
                                () -> ConcreteApplication.getConcreteApplication().runOnUiThread(
                                        () -> {
                                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication());
                                            dialogBuilder.setTitle("Purchase Failed");
                                            dialogBuilder.setMessage("Sorry, the billing service isn't available.  Please try again later.");
                                            dialogBuilder.setPositiveButton("Ok", null);

                                            dialogBuilder.show();
                                        }
                                )
                        );
                    } else {
                        Sauron.logV("Tried to use the IAB manager, but application did not call Purchase.initialize() yet.");
                    }
                } else {
                    Sauron.logV("Identifier not set for purchase.");
                }
            } else if (!actionType.equals("appaction")) {
                System.err.println("Unknown action type: " + actionType);
            }
            return true;
        }
        return false;
    }

    /**
     * The bridge turns errors and null results into "", so an empty result means there is no
     * usable value.
     */
    private static boolean isValidJSResult(String result) {
        return result != null && result.length() > 0;
    }

    /**
     * Base for resolving relative action and video URLs. It is updated by allowed link loads and
     * by loadUrl or loadData with an http or https URL.
     */
    private String currentURL;

    private boolean loading;
    private boolean audioInterrupted;

    /**
     * Returns true when the page names an autoplay video, and the page finish is then reported by
     * the listener once the video is ready. It returns false otherwise, so onPageFinished reports
     * the finish itself. It must run off the main thread.
     */
    private boolean loadVideo() {
        autoplayVideo = stringByEvaluatingJavaScriptFromString("csmarketingdata.autoplay");
        if (isValidJSResult(autoplayVideo)) {
            prepareToPlayVideo(autoplayVideo, new VideoPreparationListener() {
                @Override
                public void onReady() {
                    ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            webViewDidFinishLoad();
                        }
                    });

                    // A null window token means the view is not attached, so playback is skipped
                    // and the prepared player is left in currentPlayer. onSizeChanged starts it
                    // later, when both dimensions change to non-zero values.
                    if (getWindowToken() != null) {
                        doPlay();
                    }
                }
                @Override
                public void onFail() {
                    String msg = "Load video fail (" + autoplayVideo + ")";
                    System.out.println(msg);

                    // Without a delegate, the failure is only printed: neither the delegate
                    // callback nor the failure notification is sent, and loading stays true.
                    if (delegate != null) {
                        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webViewDidFailLoadWithError(0, "Load video failed (" + autoplayVideo + ")", currentURL);
                            }

                        });
                    }
                }
            });

            return true;
        } else {
            autoplayVideo = null;
            return false;
        }
    }

    private static interface VideoPreparationListener {
        public void onReady();
        public void onFail();
    }

    /**
     * Autoplay video name from the last loaded page, or null when the page has none.
     */
    private String autoplayVideo;
    /**
     * URL loaded when the video is clicked. It is set from page data during preparation or from a
     * playMovie link.
     */
    private String onVideoClick;
    /**
     * Chooses a source, caches it, then builds the player on the UI thread and calls
     * listener.onReady there. onFail is called from a background thread. Work started on the main
     * thread is moved to a background thread, because choosing the source and reading the video
     * settings both evaluate JavaScript.
     */
    private void prepareToPlayVideo(final String videoName, final VideoPreparationListener listener) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final String videoSrc = getBestSourceForVideo(videoName);
                final URLCache cache = URLCache.getSharedCache();
                try {
                    final URL url = new URL(new URL(currentURL), videoSrc);
                    cache.addURLToCache(url, new Runnable() {
                        @Override
                        public void run() {
                            // The cache callback may arrive on the main thread. In that case it
                            // reposts itself to a background thread, because the page data reads
                            // below would throw there.
                            if (Sauron.isMainThread()) {
                                Director.runOnBackgroundThread(this);
                                return;
                            }
                            URL[] urls = {url};
                            if (cache.cachedDataExistsForURL(urls)) {
                                onVideoClick = stringByEvaluatingJavaScriptFromString("csmarketingdata.videos[\""+videoName+"\"].onClick");
                                final String preferredSize = stringByEvaluatingJavaScriptFromString("csmarketingdata.videos[\""+videoName+"\"].size");
                                final boolean loop = PropertyListFetcher.convertToBoolean(stringByEvaluatingJavaScriptFromString("csmarketingdata.videos[\""+videoName+"\"].loop"), false);
                                final URL localFile = cache.getFileURLForCachedDataForURL(urls, false);

                                if (localFile != null) {
                                    ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The previous player is detached before being
                                            // stopped, so its stop cannot trigger this view's
                                            // finish or cancel handlers. Those handlers would
                                            // clear the new player and run onVideoFinish.
                                            if (currentPlayer != null) {
                                                currentPlayer.setDelegate(null);
                                                currentPlayer.stop();
                                            }
                                            currentPlayer = new AdVideoPlayer(localFile);
                                            currentPlayer.setPlaysVideosFullScreen(playsVideosFullScreen);
                                            if (!playsVideosFullScreen) {
                                                currentPlayer.setSize(PropertyListFetcher.convertToSize(preferredSize, currentPlayer.getNaturalSize()));
                                            }
                                            currentPlayer.setDelegate(MarketingWebView.this);
                                            currentPlayer.setLoop(loop);

                                            listener.onReady();
                                        }
                                    });
                                } else {
                                    System.err.println("video play fail: expected cache file missing for URL " + videoSrc);
                                    listener.onFail();
                                }
                            } else {
                                listener.onFail();
                            }
                        }
                    });
                } catch (MalformedURLException e) {
                    System.err.println("Couldn't make URL: \""+videoSrc+"\" from \""+currentURL+"\"");
                    listener.onFail();
                }
            }
        };

        if (Sauron.isMainThread()) {
            Director.runOnBackgroundThread(r);
        } else {
            r.run();
        }
    }

    /**
     * Runs two scripts. The first gathers every source URL of the video, one per line. The second
     * picks one using the set of URLs already in the cache.
     */
    private String getBestSourceForVideo(String videoName) {
        String script = "allSourceURLs = \"\";"+
                "for(index in csmarketingdata.videos[\""+videoName+"\"].sources){"+
                    "source = csmarketingdata.videos[\""+videoName+"\"].sources[index];"+
                    "allSourceURLs = allSourceURLs + source.url + \"\\n\";"+
                "}"+
                "allSourceURLs;";
        String sources = stringByEvaluatingJavaScriptFromString(script);
        // Each listed path is resolved against currentURL and checked against the cache, and paths
        // that fail to resolve are skipped.
        String[] lines = sources.split("\n");

        URLCache cache = URLCache.getSharedCache();
        StringBuffer cachedFiles = new StringBuffer("{ ");
        URL[] urls = new URL[1];
        for (String path : lines) {
            try {
                urls[0] = new URL(new URL(currentURL), path);
                if (cache.cachedDataExistsForURL(urls)) {
                    cachedFiles.append("\"");
                    cachedFiles.append(path);
                    cachedFiles.append("\" : true,");
                }
            } catch (MalformedURLException ignore) {
            }
        }
        // Replaces the trailing comma with '}' to close the object literal. With no cached files,
        // the space after '{' is replaced instead, which gives "{}".
        cachedFiles.setCharAt(cachedFiles.length()-1, '}');

        int targetSpeed;
        // Target bitrate for the source choice, in the same units as each source's speed: 1024 on
        // Wi-Fi, otherwise 384.
        if (Reachability.getCurrentConnectionType() == Reachability.TYPE_WIFI) {
            targetSpeed = 1024;
        } else {
            targetSpeed = 384;
        }

        // A cached source counts as speed 0 in the choice, so it always fits the target. While the
        // best pick is above target, any slower source wins. Once the best pick fits, only sources
        // that fit can replace it, and the one with the higher real speed wins. For example, with
        // target 384 and uncached speeds 200, 300 and 800, the choice goes 200, then 300, with 800
        // rejected. If the 800 source were cached, it would win. If every source is above target,
        // the slowest wins.
        script = "cachedFiles = " + cachedFiles + ";" +
                "targetSpeed = " + targetSpeed + ";" +
                "bestSpeed = 2000000000;" +
                "actualBestSpeed = 0;" +
                "bestURL = \"\";" +
                "for(index in csmarketingdata.videos[\""+videoName+"\"].sources){" +
                    "source = csmarketingdata.videos[\""+videoName+"\"].sources[index];" +
                    "actualSpeed = thisSpeed = 0;" +
                    "if (!(typeof source.speed === \"undefined\"))" +
                    "actualSpeed = thisSpeed = source.speed;" +
                    "if (cachedFiles[source.url])" +
                    "thisSpeed = 0;" +
                    "if ((bestSpeed > targetSpeed && thisSpeed < bestSpeed) || (bestSpeed <= targetSpeed && thisSpeed <= targetSpeed && actualSpeed > actualBestSpeed)){" +
                    "bestSpeed = thisSpeed;" +
                    "actualBestSpeed = actualSpeed;" +
                    "bestURL = source.url;" +
                    "}" +
                "}" +
                "bestURL;";
        return stringByEvaluatingJavaScriptFromString(script);
    }

    /**
     * Reports a finished load to the delegate first, then posts the finish notification.
     */
    private void webViewDidFinishLoad() {
        if (delegate != null) {
            delegate.webViewDidFinishLoad(this);
        }
        NotificationCenter.getDefaultCenter().postNotification(WEB_VIEW_DID_FINISH_LOAD_NOTIFICATION, this);
    }

    /**
     * Reports a failed load to the delegate, then posts the failure notification with the error
     * code, description and failing URL under the public keys.
     */
    private void webViewDidFailLoadWithError(int errorCode, String description, String failingURL) {
        if (delegate != null) {
            delegate.webViewDidFailLoadWithError(MarketingWebView.this, errorCode, description, failingURL);
        }

        NotificationCenter.getDefaultCenter().postNotification(WEB_VIEW_DID_FAIL_LOAD_NOTIFICATION, this,
                Dictionary.dictionaryWithObjectsAndKeys(
                        Integer.valueOf(errorCode), ERROR_CODE_KEY,
                        description, ERROR_DESCRIPTION_KEY,
                        failingURL, FAILING_URL_KEY));
    }

    /**
     * Receives JavaScript results under numeric keys and wakes all threads waiting on this object.
     * Errors and null results are stored as "", so a stored value is never null. A waiter can
     * therefore tell a finished result from one still pending.
     */
    private static class MarketingJavaBridge {

        @JavascriptInterface
        public synchronized void returnResult(String key, String result, boolean errored) {
            if (errored) {
                Sauron.logV("Error evaluating javascript: " + result);
                resultTable.put(key, "");
            } else {
                resultTable.put(key, result != null ? result : "");
            }
            notifyAll();
        }

        /**
         * Next request key. It is read and incremented only inside UI-thread runnables, so two
         * requests never share a key.
         */
        public int responseIndex;
        public Hashtable<String, String> resultTable = new Hashtable<String, String>();
    }

    private MarketingJavaBridge bridge = new MarketingJavaBridge();
    private Activity myActivity;

    /**
     * Runs script through eval in the page and blocks until CSBridge returns its result as a
     * string. Errors come back as "". It throws IllegalStateException on the main thread, because
     * the wait below would block the very thread that must run the script. If the page never calls
     * the bridge, for example when it lacks JavaScript or the view is gone, the caller waits
     * forever.
     */
    public String stringByEvaluatingJavaScriptFromString(final String script) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            RuntimeException ioe = new IllegalStateException("stringByEvaluatingJavaScriptFromString called on main thread. Throwing exception to avoid deadlock.");
            throw ioe;
        }

        // Holds the key once the UI thread assigns it. Until then it is null, and the wait loop
        // keeps waiting.
        final String myKey[] = new String[1];

        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                myKey[0] = String.valueOf(bridge.responseIndex);
                bridge.responseIndex++;

                // The script is escaped into a JavaScript string literal and passed to eval, and
                // both success and failure report through the same key.
                loadUrl("javascript:try{CSBridge.returnResult(\"" + myKey[0] + "\",eval(\"" + escapeScript(script) + "\"),false)}catch(e){CSBridge.returnResult(\"" + myKey[0] + "\",e.message,true)}");
            }

        });

        String result = null;
        synchronized (bridge) {
            // All requests share one monitor, so a waiter may be woken by another request's
            // result. It keeps waiting until its own key has a value, which also covers spurious
            // wakeups and ignores interrupts.
            while (myKey[0] == null || ((result = bridge.resultTable.get(myKey[0])) == null)) {
                try {
                    bridge.wait();
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }
        }

        bridge.resultTable.remove(myKey[0]);
        return result;
    }

    /**
     * Escapes backslashes before quotes. Reversing the order would double the backslashes that the
     * quote escaping adds.
     */
    private String escapeScript(String script) {
        return script.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Only http and https URLs count, so javascript: URLs injected by the bridge and the video
     * handlers never replace the base URL.
     */
    private boolean isValidURL(String url) {
        return (url != null) && (url.startsWith("http:") || url.startsWith("https:"));
    }

    @Override
    public void loadUrl(String url) {
        if (isValidURL(url)) {
            currentURL = url;
        }

        super.loadUrl(url);
    }

    public void loadData(String baseURL, String data, String mimeType, String encoding, String historyURL) {
        if (isValidURL(baseURL)) {
            currentURL = baseURL;
        }

        super.loadDataWithBaseURL(baseURL, data, mimeType, encoding, historyURL);
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Starts the current player again after both dimensions change to non-zero values. This
        // also starts an autoplay video that was prepared while the view was detached.
        if (w != 0 && h != 0 && w != oldw && h != oldh && currentPlayer != null) {
            doPlay();
        }
    }

    private void doPlay() {
        ViewParent parent = getParent();
        // The player needs the parent FrameLayout to show its video. With any other parent,
        // nothing plays and only a message is printed.
        if (parent instanceof FrameLayout) {
            currentPlayer.play((FrameLayout) parent);
        } else {
            System.err.println("MarketingWebViews must be embedded in a FrameLayout for videos to play correctly.");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed on key down so that the close action fires once, on key up.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // intercept this, but don't close the window yet.
            // we will close it on keyUp.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back always counts as a close request and is consumed even without a delegate, so the
        // back key never navigates the page history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (delegate != null)
                delegate.webViewDidReceiveCloseAction(this);
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only inline players are stopped when the view leaves the window. A full-screen player
        // keeps playing.
        if (currentPlayer != null && !playsVideosFullScreen) {
            currentPlayer.stop();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Player built by the last successful preparation, or null when none is active. Each
     * end-of-video callback releases it before telling the page.
     */
    private AdVideoPlayer currentPlayer;
    @Override
    public void videoWasClicked(AdVideoPlayer player) {
        // Uses the clicked URL when one was given, otherwise calls the page's onVideoFinish, as a
        // cancel would.
        player.stop();
        currentPlayer.setDelegate(null);
        currentPlayer = null;

        if (onVideoClick != null && onVideoClick.length() > 0) {
            loadUrl(onVideoClick);
        } else {
            // Treat this like we got canceled
            loadUrl("javascript:csmarketingdata.onVideoFinish()");
        }
    }

    @Override
    public void videoWasCanceled(AdVideoPlayer player) {
        // Ends playback and tells the page the video is over, just as a normal finish does.
        player.stop();
        currentPlayer.setDelegate(null);
        currentPlayer = null;
        loadUrl("javascript:csmarketingdata.onVideoFinish()");
    }

    @Override
    public void videoDidFinish(AdVideoPlayer player) {
        // Stops the player and drops the delegate link before notifying the page, so this player
        // sends no further callbacks.
        player.stop();
        currentPlayer.setDelegate(null);
        currentPlayer = null;
        loadUrl("javascript:csmarketingdata.onVideoFinish()");
    }

    /**
     * Read when a player is prepared. Changing it affects later players, not the current one.
     */
    public void setPlaysVideosFullScreen(boolean b) {
        playsVideosFullScreen = b;
    }

    public boolean getPlaysVideosFullScreen() {
        return playsVideosFullScreen;
    }

    void setActivity(Activity localActivity) {
        myActivity = localActivity;
    }

}

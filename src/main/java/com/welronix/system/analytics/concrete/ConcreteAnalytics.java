/*
 * Runs an analytics service in which logged calls become action objects on a persistent queue that
 * a timer and client upload. The most recently built object is kept in a static field so that
 * static accessors can reach it. Each public constructor builds the app-instance record, then the
 * client, the queue (loaded from its file), a session manager over that queue and a timer over
 * client and queue. It then calls appCreated, lets the lifecycle handler init against this object,
 * and only then starts the queue and timer. pause, resume and shutdown stop or start the queue and
 * timer and record the state.
 */
package com.welronix.system.analytics.concrete;

import com.welronix.system.analytics.concrete.action.AnalyticsAction;
import com.welronix.system.analytics.concrete.action.ChangeVariableAction;
import com.welronix.system.analytics.concrete.action.EventAction;
import com.welronix.system.analytics.concrete.action.SetAppConfigAction;
import com.welronix.system.analytics.concrete.action.SetUserAppInstanceValueAction;
import com.welronix.system.analytics.concrete.action.SetVariableAction;
import com.welronix.util.CollectionUtil;
import com.welronix.util.ExtendedDataInputStream;

import java.util.Map;

public class ConcreteAnalytics extends com.welronix.system.analytics.Analytics
{
    /**
     * Label passed to TimeManager.convertAnyTimestamp when Session converts timestamps for
     * writing.
     */
    public static final String TIMESTAMP_SOURCE = "analytics";
    public static final String APP_CONFIG_KEY = "AppConfig";
    public static final String USER_ID_KEY = "UserID";
    public static final String APP_INSTANCE_ID_KEY = "AppInstanceID";
    public static final String ERROR_KEY = "Error";

    public static final String SESSION_CONTROL_RESPONSE_NOTIFICATION = "ConcreteAnalytics_SessionControlResponse";

    private AppInstanceInfo appInstanceInfo;
    private AnalyticsQueue queue;
    private AnalyticsTimer timer;
    private AnalyticsClient client;
    private SessionManager sessionManager;
    private com.welronix.system.analytics.Analytics.State state;
    private LifecycleHandler lifecycleHandler;
    
    // Events that are queued with notification so they get sent promptly
    private static final String IMPORTANT_EVENTS[] = {
        "Ad Clicked",
        "Rate Prompt Completed",
        "Offer Completed",
        "In App Purchase Completed",
        "App Hacked",
        "Currency Differed"
    };

    /**
     * Reassigned by every constructor to the newest object, so static methods read through
     * whichever was built last. The testing accessors below dereference it without a check, so a
     * constructor must have run first.
     */
    private static ConcreteAnalytics instance;
    
    public static final String ANALYTICS_UNAVAILABLE_KEY = "AnalyticsUnavailable";

    /**
     * Pairs an app-config ID with its raw bytes; getLastAppConfig returns one taken from the
     * client.
     */
    public static class AppConfig
    {
		public Long appConfigID;
		public byte[] appConfig;
		
		public AppConfig(Long appConfigID, byte[] appConfig)
		{
		    this.appConfigID = appConfigID;
		    this.appConfig = appConfig;
		}
    }
    
    
    /**
     * The order matters for what each part sees: the queue holds its file contents before
     * SessionManager and AnalyticsTimer receive it. The queue and timer start only after
     * appCreated and the handler's init have both run.
     */
    public ConcreteAnalytics(String appID, String buildType, short appVariationID,
                             AppStore appStore, Map<String, String> customAppInstanceParameters,
                             LifecycleHandler lifecycleHandler)
    {
        // Assigned before any field is filled, so a static accessor reached during construction
        // sees this object with null parts. That is why getLatestSessionID checks sessionManager
        // for null.
        instance = this;
        appInstanceInfo = new AppInstanceInfo(appID, buildType, appVariationID, appStore, customAppInstanceParameters, lifecycleHandler.getCurrentAppInstanceValues());
        // Publishes the record through AppInstanceInfo's static setter; the testing constructor
        // below does not do this.
        AppInstanceInfo.setCurrentAppInstanceInfo(appInstanceInfo);
        
        client = new AnalyticsClient();
        queue = new AnalyticsQueue();
        queue.loadFromFile();
        sessionManager = new SessionManager(queue);
        timer = new AnalyticsTimer(client, queue);
        
        this.lifecycleHandler = lifecycleHandler;
        
        sessionManager.appCreated();

        this.lifecycleHandler.init(this);
        queue.start();
        timer.start();
        
        state = State.Running;
    }

    public ConcreteAnalytics(String appID, String buildType, short appVariationID,
                             AppStore appStore, Map<String, String> customAppInstanceParameters)
    {
    	this(appID, buildType, appVariationID, appStore, customAppInstanceParameters, new ConcreteApplicationLifecycleHandler());
    }

    public ConcreteAnalytics(String appID, String buildType, short appVariationID,
    		AppStore appStore)
    {
    	// Same as the constructor above, with no custom app-instance parameters (null) and the
    	// default lifecycle handler.
    	this(appID, buildType, appVariationID, appStore, null, new ConcreteApplicationLifecycleHandler());
    }
    
    /**
     * State changes before the queue and timer stop; resume does the reverse, starting both before
     * marking Running.
     */
    public void pause()
    {
        state = State.Paused;
        queue.stop();
        timer.stop();
    }

    public void resume()
    {
        queue.start();
        timer.start();
        state = State.Running;
    }

    public void shutdown()
    {
        state = State.Stopped;
        queue.stop();
        timer.stop();
    }

    /**
     * Returns 0 when there is no instance, no session manager or no current session, so callers
     * can read 0 as "no session yet".
     */
    public static long getLatestSessionID()
    {
        if(instance == null || instance.sessionManager == null || instance.sessionManager.getCurrentSession() == null)
            return 0L;
        else
            return instance.sessionManager.getCurrentSession().getAppSessionID();
    }

    public State getStateI()
    {
        // state is only assigned at the end of a constructor, so code running during construction,
        // such as the handler's init, sees Uninitialized here.
        return state != null ? state : State.Uninitialized;
    }

    /**
     * Every logging path goes through here: the action joins the queue, with forceUpload passed
     * on, and its own timestamp becomes the session's latest time.
     */
    private void queueAction(AnalyticsAction action, boolean forceUpload)
    {
        queue.add(action, forceUpload);
        sessionManager.updateLatestTime(action.getTimestamp());
    }

    public void logEventI(String eventName, Map<String, Object> parms)
    {
        // Parameters are converted by the inherited stringValues. Upload is forced only when
        // CollectionUtil.arrayContainsInstance finds eventName among IMPORTANT_EVENTS.
        queueAction(new EventAction(eventName, stringValues(parms)), CollectionUtil.arrayContainsInstance(IMPORTANT_EVENTS, eventName));
    }

    public void setVariableI(String name, int value)
    {
        queueAction(new SetVariableAction(name, value), false);
    }

    public void changeVariableI(String name, int diff)
    {
        queueAction(new ChangeVariableAction(name, diff), false);
    }

    public void setUserAppInstanceValueI(String name, String value)
    {
        queueAction(new SetUserAppInstanceValueAction(name, value), false);
    }

    public void setAppConfigI(long appConfigID)
    {
        queueAction(new SetAppConfigAction(appConfigID), false);
    }
    
    public void logPurchaseI(String sku, double amount, String currency, String token, String payload) {
    	// purchases are not logged
    }

    SessionManager getSessionManager()
    {
        return sessionManager;
    }
    
    @Deprecated // Do not add any new code using this
    public static AppInstanceInfo getAppInstanceInfo()
    {
        if(instance != null)
            return instance.appInstanceInfo;
        else
            return null;
    }

    /**
     * Reads from the newest instance's client; null when no instance exists.
     */
    public static AppConfig getLastAppConfig()
    {
        if(instance != null)
            return instance.client.getLastAppConfig();
        else
            return null;
    }
    
    /**
     * 0 when no instance exists; otherwise the session manager's total.
     */
    public static long getTotalSessionMillis()
    {
        if(instance != null)
            return instance.sessionManager.getTotalSessionMillis();
        else
            return 0;
    }

    


    //
    // The following functions are used for unit testing
    //

    static AnalyticsQueue getQueue()
    {
        return instance.queue;
    }

    static Session getCurrentSession()
    {
        return instance.sessionManager.getCurrentSession();
    }


    /**
     * Fixes the variation ID to 0 and passes no app store or custom parameters. The new object is
     * reachable only through the static instance field.
     */
    public static void setupUnitTestingAnalytics(String appID, 
                                                 String buildType, 
                                                 LifecycleHandler lifecycleHandler, 
                                                 boolean useTimer, 
                                                 AnalyticsQueue premadeQueue,
                                                 AnalyticsClient premadeClient,
                                                 AnalyticsTimer premadeTimer)
    {
        new ConcreteAnalytics(appID, 
                              buildType, 
                              (short)0, 
                              null, 
                              null, 
                              lifecycleHandler, 
                              useTimer, 
                              premadeQueue, 
                              premadeClient, 
                              premadeTimer);
    }

    /**
     * Unlike the public constructors, a null premadeClient or premadeTimer falls back to a new
     * one. The queue is always freshly built and loaded from file, and the session manager and any
     * default timer are built over it.
     */
    private ConcreteAnalytics(String appID, 
                              String buildType, 
                              short appVariationID, 
                              AppStore appStore,
                              Map<String, String> customAppInstanceParameters, 
                              LifecycleHandler lifecycleHandler, 
                              boolean useTimer, 
                              AnalyticsQueue premadeQueue, 
                              AnalyticsClient premadeClient, 
                              AnalyticsTimer premadeTimer)
    {
        instance = this;
        appInstanceInfo = new AppInstanceInfo(appID, buildType, appVariationID, appStore, customAppInstanceParameters, lifecycleHandler.getCurrentAppInstanceValues());
        
        if (premadeClient == null)
            client = new AnalyticsClient();
        else
            client = premadeClient;
        queue = new AnalyticsQueue();
        queue.loadFromFile();
        sessionManager = new SessionManager(queue);
        if(premadeTimer == null)
            timer = new AnalyticsTimer(client, queue);
        else
            timer = premadeTimer;
        
        this.lifecycleHandler = lifecycleHandler;
        
        sessionManager.appCreated();

        
        // The swap happens after appCreated, so later actions and queue.start use the premade
        // queue. The session manager and a timer built above keep the loaded one.
        if(premadeQueue != null)
            queue = premadeQueue;
        
        this.lifecycleHandler.init(this);
        queue.start();
        // Without useTimer the timer is created but never started, so uploads happen only when
        // tests drive them.
        if(useTimer)
            timer.start();
        
        state = State.Running;
    }
    
    
    //
    // The following functions are more unit testing methods
    //
    
    public void testingSetNextBatchID(long newID)
    {
        queue.testingSetNextBatchID(newID);
    }
    
    
    public void testingPauseTimer()
    {
        timer.pauseForTesting();
    }
    

    public void testingResumeTimer()
    {
        timer.resumeForTesting();
    }

    public void testingSetTimerSeconds(int seconds)
    {
        timer.testingSetNormalDelayAsSeconds(seconds);
    }
    
    
    /**
     * Static and unchecked: requires a constructed instance, and hands the fake response and time
     * to its client.
     */
    public static void unitTestFakeServerSendWithTimestamp(ExtendedDataInputStream fakeServerResponse, long fakeResponseTime) throws Exception
    {
        instance.client.unitTestFakeServerSendWithTimestamp(fakeServerResponse, fakeResponseTime);
    }
    
    
    public static void unitTestReassignQueue(AnalyticsQueue newQueue)
    {
        // Only this field changes; the session manager and timer keep the queue they were given at
        // construction.
        instance.queue = newQueue;
    }


}

package com.welronix.system.analytics.concrete;

/**
 * Connects ConcreteAnalytics to the application's lifecycle. A subclass registers with the
 * platform in {@link #initInternal()} and reports pause, resume and shutdown through
 * {@link #appPaused()}, {@link #appResumed()} and {@link #appDestroyed()}; it also describes the
 * device and version the app runs on.
 */
public abstract class LifecycleHandler
{
    private ConcreteAnalytics analytics;

    /**
     * Called by ConcreteAnalytics once its session has been created.
     */
    void init(ConcreteAnalytics analytics)
    {
        this.analytics = analytics;
        initInternal();
    }

    /**
     * Registers for the platform's pause, resume and shutdown.
     */
    protected abstract void initInternal();

    /**
     * The device and app version values of this run.
     */
    public abstract AppInstanceValues getCurrentAppInstanceValues();

    /**
     * Closes the session's foreground time, then stops sending.
     */
    protected void appPaused()
    {
        analytics.getSessionManager().appPaused();
        analytics.pause();
    }

    /**
     * Starts sending again, then resumes the session or starts a new one.
     */
    protected void appResumed()
    {
        analytics.resume();
        analytics.getSessionManager().appResumed();
    }

    /**
     * Ends the session, then stops for good.
     */
    protected void appDestroyed()
    {
        analytics.getSessionManager().appDestroyed();
        analytics.shutdown();
    }
}

package com.welronix.leaderboards;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the named score lists, each created on first request and then kept. The scoreLists list is
 * also the lock for every lookup, creation and pass over the lists.
 */
public abstract class ScoreTables implements PLSavable
{
    public static final String SCORE_LIST_PERSONAL = "personal";
    public static final String SCORE_LIST_DAILY = "daily";
    public static final String SCORE_LIST_WEEKLY = "weekly";
    public static final String SCORE_LIST_ALL_TIME = "overall";
    
    /**
     * Kept in creation order. getScoreList returns the first entry with a matching name, so an
     * earlier entry hides any later one with the same name.
     */
    private List<ScoreList> scoreLists;
    
    protected ScoreTables()
    {
        scoreLists = new ArrayList<ScoreList>();
    }
    
    /**
     * Reads nothing from the loader. A saved personal list is added by initWithStateLoader.
     */
    protected ScoreTables(PLStateLoader stateLoader)
    {
        scoreLists = new ArrayList<ScoreList>();
    }
    
    /**
     * Return the <code>ScoreList</code> for a given list name. Creates the
     * list if necessary. So, if you want to iterate over all the score lists,
     * you must keep track of them yourself.
     * 
     * @param listName
     *            valid values are:
     *            <ul>
     *            <li><code>"personal"</code>
     *            <li><code>"daily"</code> (ignored for local score tables)
     *            <li><code>"weekly"</code> (ignored for local score tables)
     *            <li><code>"overall"</code> (ignored for local score tables)
     *            </ul>
     *            Others are permitted for specific implementations, but not
     *            recommended.
     * @return The corresponding <code>ScoreList</code>. If
     *         <code>listName</code> is invalid, returns <code>null</code>.
     */
    public ScoreList getScoreList(String listName)
    {
        // Lookup and creation share one lock, so two threads asking for the same name get the same
        // instance.
        synchronized(scoreLists)
        {
            int scoreListCount = scoreLists.size();
            for (int i = 0; i < scoreListCount; i++)
            {
                ScoreList curScoreList = scoreLists.get(i);
                if (curScoreList.getListName().equals(listName))
                {
                    return curScoreList;
                }
            }
            
            // If it hasn't been created already, create it
            ScoreList newScoreList = createScoreList(listName);
            // A null result is not cached, so an unsupported name reaches createScoreList again on
            // every call.
            if (newScoreList != null)
            {
                scoreLists.add(newScoreList);
            }
            
            return newScoreList;
        }
    }
    
    /**
     * Called to create a score list, when the user refers to it for the first
     * time. Subclasses should override this to implement additional score lists
     * that they provide.
     * 
     * @param listName
     *            The name of the requested score list. This is guaranteed not
     *            to already exist when this method is called.
     * @return A single <code>ScoreList</code> for <code>listName</code>, or
     *         <code>null</code> if none.
     */
    protected ScoreList createScoreList(String listName)
    {
        // Only the personal list is provided here. Daily, weekly and overall return null unless a
        // subclass creates them.
        if (listName.equals(SCORE_LIST_PERSONAL))
        {
            return new LocalScoreList();
        }
        return null;
    }
    
    /**
     * Determines whether the passed in <code>score</code> is a new high
     * score. This only checks against the local score list. To check against
     * all score lists, use <code>checkPlaceForScore</code> instead.
     * 
     * @param score
     *            The score that you want to check against the personal best.
     * @return <code>true</code> if <code>score</code> places in the personal
     *         list, <code>false</code> otherwise.
     */
    public boolean isLocalHighScore(Score score)
    {
        // getPlaceForScore gives a negative place when the score does not make the list.
        return getScoreList(SCORE_LIST_PERSONAL).getPlaceForScore(score) >= 0;
    }
    
    /**
     * Checks the position a <code>Score</code> would receive. If
     * <code>timeout</code> is positive, the remote score lists are checked on a
     * new thread first; if no remote result arrives, the local personal list
     * is checked.
     * 
     * @param score
     *            The score that you want to check.
     * @param timeout
     *            The maximum amount of time, in seconds, to wait for online
     *            scores. If this value is 0 or less, then no attempt to check
     *            online scores will be made and the check runs on the calling
     *            thread.
     * @param listener
     *            The place to send result information after local and possibly
     *            remote scores are checked.
     */
    public void checkPlaceForScore(final Score score, final double timeout, final ScoreResultListener listener)
    {
        // A positive timeout means waiting on a remote answer, so the wait runs on a new thread.
        // Otherwise the remote lists are never consulted.
        if (timeout > 0)
        {
            new Thread(new Runnable() {
                
                public void run()
                {
                    checkPlaceForScoreSync(score, timeout, listener);
                }
            }).start();
        }
        else
        {
            checkPlaceForScoreSync(score, timeout, listener);
        }
    }
    
    /**
     * Blocks for up to timeout seconds. The listener is always called on the main thread.
     */
    public void checkPlaceForScoreSync(Score score, double timeout, final ScoreResultListener listener)
    {
        ProxyListener proxyListener = new ProxyListener();
        // The lock is taken before the remote call starts. A result delivered from another thread
        // then blocks in resultsReturned until wait releases the lock, so its notify cannot arrive
        // before the wait begins.
        synchronized(proxyListener)
        {
            if (timeout > 0)
            {
                doRemoteCheckForScore(score, timeout, proxyListener);
                // Seconds to milliseconds, e.g. 2.5 gives 2500.
                long timeoutInMillis = (long)(timeout * 1000);
                try
                {
                    proxyListener.wait(timeoutInMillis);
                }
                catch (InterruptedException e)
                {
                    // Apparently, we don't care. We just want to see if we get
                    // any local scores, and then bail.
                }
            }
            boolean timedOut = false;
            // Still unfinished means no remote result arrived within the timeout. The error is
            // then reported as -1.
            if (timeout > 0 && proxyListener.finished == false)
            {
                timedOut = true;
            }
            // A remote result without a list name leaves listName null, so the local check may
            // overwrite it.
            if (proxyListener.listName == null)
            {
                doLocalCheckPlaceForScore(score, proxyListener);
            }
            
            if (Director.isMainThread())
            {
                // After a timeout the list name and place come from the local check, but the error
                // is still -1.
                listener.resultsReturned(proxyListener.listName, proxyListener.place, timedOut ? ScoreResultListener.REQUEST_TIMEOUT : proxyListener.error);
            }
            else
            {
                final boolean timedOutCopy = timedOut;
                // The fields are copied under the lock and passed to the main thread.
                final String listNameCopy = proxyListener.listName;
                final int placeCopy = proxyListener.place;
                final int errorCopy = proxyListener.error;
                Director.runOnMainThread("checkPlaceForScoreSync", () -> listener.resultsReturned(listNameCopy, placeCopy, timedOutCopy ? ScoreResultListener.REQUEST_TIMEOUT : errorCopy));
            }
        }
    }
    
    /**
     * Collects a single result and wakes the thread waiting on this object. Waiters read the
     * fields under the same monitor.
     */
    private static class ProxyListener implements ScoreResultListener
    {
        public String listName;
        public int place;
        public int error;
        public boolean finished;
        
        public void resultsReturned(String listName, int place, int error)
        {
            synchronized(this)
            {
                // Only the first result with a list name is kept.
                if (this.listName == null)
                {
                    this.listName = listName;
                    this.place = place;
                    this.error = error;
                    finished = true;
                    notify();
                }
            }
        }
    }
    
    /**
     * Checks the supplied <code>Score</code> against the personal score list,
     * without going to the network.
     * <p>
     * The synchronization for this is the same as <code>getScoreList</code>.
     * 
     * @param score
     *            The <code>Score</code> that is being checked.
     * @param listener
     *            The listener to inform of results. It is called on the
     *            same thread this was called on.
     */
    public void doLocalCheckPlaceForScore(Score score, ScoreResultListener listener)
    {
        // A negative place means the score did not make the personal list. The list name is then
        // null, and the error is always 0.
        int place = getScoreList(SCORE_LIST_PERSONAL).getPlaceForScore(score);
        String listName = null;
        if (place >= 0)
        {
            listName = SCORE_LIST_PERSONAL;
        }
        listener.resultsReturned(listName, place, ScoreResultListener.NO_ERROR);
    }
    
    /**
     * Submits a score to the personal score list.
     * 
     * @param score
     *            The <code>Score</code> to submit.
     * @param listener
     *            The listener to receive results. It receives the personal
     *            list name and rank if the score placed, otherwise
     *            <code>null</code> and -1.
     */
    public void putScoreOffline(final Score score, final ScoreResultListener listener)
    {
        // A negative rank means the score was not kept.
        int rank = getScoreList(SCORE_LIST_PERSONAL).putScore(score);
        String listName = null;
        if (rank >= 0)
        {
            listName = SCORE_LIST_PERSONAL;
            listener.resultsReturned(listName, rank, ScoreResultListener.NO_ERROR);
        }
        else
        {
            listener.resultsReturned(null, -1, ScoreResultListener.NO_ERROR);
        }
    }
    
    /**
     * Submits a score to the network. If <code>timeout</code> is positive, the
     * submission runs on a new thread and waits until results are obtained or
     * the timeout expires.
     * 
     * @param score
     *            The <code>Score</code> to submit.
     * @param timeout
     *            The maximum time to wait, in seconds. If this is 0 or less,
     *            the failure result is reported immediately.
     * @param listener
     *            The <code>ScoreResultListener</code> to receive a callback
     *            with the result, or with a failure on timeout.
     */
    public void putScoreOnline(final Score score, final double timeout, final ScoreResultListener listener)
    {
        if (timeout > 0)
        {
            new Thread(new Runnable() {
                
                public void run()
                {
                    putScoreOnlineSync(score, timeout, listener);
                }
            }).start();
        }
        else
        {
            putScoreOnlineSync(score, timeout, listener);
        }
    }
    
    public void putScoreOnlineSync(Score score, double timeout, final ScoreResultListener listener)
    {
        if (timeout > 0)
        {
            ProxyListener proxyListener = new ProxyListener();
            // The remote put starts before the lock is taken. The finished check below covers a
            // result that arrives before the wait.
            doRemotePutScore(score, proxyListener);
            synchronized(proxyListener)
            {
                try
                {
                    if (proxyListener.finished == false)
                    {
                        proxyListener.wait((long)(timeout * 1000));
                    }
                }
                catch (InterruptedException e)
                {
                    // Not supposed to happen.
                }
                // No result within the timeout. A failure with error -1 is reported.
                if (proxyListener.finished == false)
                {
                    proxyListener.finished = true;
                    putScoreFailed(score, listener, ScoreResultListener.REQUEST_TIMEOUT);
                }
                else
                {
                    if (Director.isMainThread())
                    {
                        listener.resultsReturned(proxyListener.listName, proxyListener.place, proxyListener.error);
                    }
                    else
                    {
                        Director.runOnMainThread("putScoreOnlineSync", () -> listener.resultsReturned(proxyListener.listName, proxyListener.place, proxyListener.error));
                    }
                }
            }
        }
        else
        {
            // With no positive timeout the remote put is still started, but with no listener, and
            // failure is reported at once.
            doRemotePutScore(score, null);
            putScoreFailed(score, listener, ScoreResultListener.REQUEST_TIMEOUT);
        }
    }
    
    protected void putScoreFailed(Score score, final ScoreResultListener listener, final int error)
    {
        if (Director.isMainThread())
        {
            listener.resultsReturned(null, -1, error);
        }
        else
        {
            Director.runOnMainThread("putScoreFailed", () -> listener.resultsReturned(null, -1, error));
        }
    }
    
    /**
     * With a null listener nothing happens, and the score is not placed in any local list either.
     */
    protected void putScoreCompleted(Score score, final String scoreListName, final int place, final ScoreResultListener listener)
    {
        if (listener != null)
        {
            if (scoreListName != null)
            {
                // Place the score in the known lists, but report the given
                // list and place.
                doManualPlace(score, null);
                
                if (Director.isMainThread())
                {
                    listener.resultsReturned(scoreListName, place, ScoreResultListener.NO_ERROR);
                }
                else
                {
                    Director.runOnMainThread("putScoreCompleted", () -> listener.resultsReturned(scoreListName, place, ScoreResultListener.NO_ERROR));
                }
            }
            else
            {
                // Place the score in all known lists and report the place in
                // the most important list it made.
                doManualPlace(score, listener);
            }
        }
    }
    
    /**
     * Puts the score into every known list and reports the list with the highest getImportance
     * that it made. Ties keep the earlier list. If no list takes the score, the result is a null
     * name with place 0.
     */
    private void doManualPlace(Score score, final ScoreResultListener listener)
    {
        // Make sure the personal list exists before placing the score.
        getScoreList(SCORE_LIST_PERSONAL);
        String listName = null;
        int place = 0;
        
        synchronized(scoreLists)
        {
            // Any list importance above Integer.MIN_VALUE beats this starting value.
            int bestImportance = Integer.MIN_VALUE;
            int scoreListCount = scoreLists.size();
            for (int i = 0; i < scoreListCount; i++)
            {
                ScoreList scoreList = scoreLists.get(i);
                int curPlace = scoreList.putScore(score);
                // Only -1 counts as not placed here.
                if (curPlace != -1)
                {
                    // This means we made the list. So, if the list has a higher importance than the
                    // current best, bump it.
                    if (scoreList.getImportance() > bestImportance)
                    {
                        bestImportance = scoreList.getImportance();
                        listName = scoreList.getListName();
                        place = curPlace;
                    }
                }
            }
        }
        
        if (listener != null)
        {
            if (Director.isMainThread())
            {
                listener.resultsReturned(listName, place, ScoreResultListener.NO_ERROR);
            }
            else
            {
                // listName and place are reassigned above, so the lambda needs final copies.
                final String listNameCopy = listName;
                final int placeCopy = place;
                Director.runOnMainThread("doManualPlace", () -> listener.resultsReturned(listNameCopy, placeCopy, ScoreResultListener.NO_ERROR));
            }
        }
    }
    
    /**
     * Re-requests leaderboard positions from the server.
     * <p>
     * Refresh is done in a subclass-specific way, so this is abstract.
     */
    abstract public void refresh();
    
    /**
     * Used to determine if scores are reasonably up-to-date, or if a new
     * refresh is recommended.
     * <p>
     * Returns <code>true</code> if there is at most one score list, or if any
     * score list is stale.
     * 
     * @return <code>true</code> if these score tables should be refreshed,
     *         <code>false</code> if they're fine.
     */
    public boolean isStale()
    {
        // The personal list alone makes a count of one.
        synchronized(scoreLists)
        {
            int scoreListCount = scoreLists.size();
            
            // With at most one list, no online lists are loaded yet, so a
            // refresh is recommended.
            if (scoreListCount <= 1)
            {
                return true;
            }
            
            for (int i = 0; i < scoreListCount; i++)
            {
                ScoreList curScoreList = scoreLists.get(i);
                if (curScoreList.isStale())
                {
                    return true;
                }
            }
            
            return false;
        }
    }
    
    protected void fireRefreshFailed()
    {
        // Each list's handler runs while the lock is held.
        synchronized(scoreLists)
        {
            int scoreListCount = scoreLists.size();
            for (int i = 0; i < scoreListCount; i++)
            {
                scoreLists.get(i).fireRefreshFailed();
            }
        }
    }
    
    protected abstract void doRemoteCheckForScore(Score score, double timeout, ScoreResultListener listener);
    
    /**
     * The listener may be null, as in putScoreOnlineSync with a non-positive timeout.
     */
    protected abstract void doRemotePutScore(Score score, ScoreResultListener listener);
    
    /**
     * Returns the category for the score list implementation, for analytics.
     * 
     * @return The category code.
     */
    abstract public int getCategory();
    
    /**
     * Returns the subcategory for the score list implementation, for
     * analytics.
     * 
     * @return The subcategory code.
     */
    abstract public int getSubcategory();
    
    public void saveState(PLStateSaver stateSaver) throws StateSaverException
    {
        // Creates the personal list if it does not exist yet. The cast fails if a subclass makes
        // the personal list anything other than a LocalScoreList.
        stateSaver.putSavable("personalScores", (LocalScoreList)getScoreList(SCORE_LIST_PERSONAL));
    }
    
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException
    {
        LocalScoreList personal = (LocalScoreList)stateLoader.getSavable("personalScores");
        if (personal != null)
        {
            // If a personal list already exists, this one is appended after it and getScoreList
            // keeps returning the earlier one. With no saved list, the next request creates an
            // empty one.
            scoreLists.add(personal);
        }
    }
}

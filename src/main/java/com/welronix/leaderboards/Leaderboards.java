/*
 * Keeps the high-score tables for one app, addressed by a category and subcategory pair in 0–255,
 * saves them through the property-list saver, and exchanges scores and player names with a score
 * server over HTTP GET. initialize must run first: it restores the saved singleton or builds a new
 * one, sets the app id and salt, starts one worker thread, and hooks saving to pause and thread
 * shutdown to app shutdown. Each network call is wrapped in a Request and put on a shared blocking
 * queue, where worker threads take them one at a time, skip cancelled ones and run them off the
 * main thread. Fetch replies are parsed as JSON and pushed into the RemoteScoreLists of the
 * matching tables, while check and name results reach listeners through Director.runOnMainThread.
 */
package com.welronix.leaderboards;

import android.net.Uri;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.HTTPUtils;
import com.welronix.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Leaderboards class manages all of the high scores, both the locally
 * saved score lists and the ones fetched from the high score server.
 */
public class Leaderboards implements PLSavable
{
	private static final String REQUEST_URL_PREFIX = "http://scores.example/highscores/";

	/**
	 * Shared singleton; replaced on every initialize call and read directly by the pause and
	 * shutdown hooks when they run.
	 */
	private static Leaderboards instance;
	/**
	 * Not written by saveState, so initialize sets it again after a restore; it is sent as the app
	 * parameter of get and set requests.
	 */
	private int app;
	private String salt;
	/**
	 * Indexed by category 0–255 and filled lazily by get or by initWithStateLoader; empty slots
	 * stay null and saveState skips them.
	 */
	private Category[] categories = new Category[256];

	/**
	 * Five minutes in milliseconds (1000*60*5 = 300000).
	 */
	private long refreshInterval = 1000*60*5;
	/**
	 * Starts at 0, which is FETCH_MODE_SINGLE; read by performFetch to build the query and by
	 * willCancelRequest to decide which queued fetches overlap.
	 */
	private int fetchMode;
	/**
	 * Unbounded, so put never waits for room; all worker threads drain this single queue in FIFO
	 * order.
	 */
	private BlockingQueue<Request> requestQueue = new LinkedBlockingQueue<Request>();
	/**
	 * Matches the one thread started by each constructor path through runRequestQueue(0);
	 * setMaximumConcurrentRequests compares new counts against it.
	 */
	private int requestThreads = 1;

	/**
	 * Sentinel that is compared by identity in the worker loop and never run; a worker that takes
	 * it exits instead of continuing.
	 */
	private final Request DEATH_REQUEST = new Request()
	{
		public void run()
		{
		}
	};

	/**
	 * FETCH_MODE_SINGLE asks for one table, FETCH_MODE_CATEGORY for every subcategory of one
	 * category, FETCH_MODE_ALL for everything; see performFetch and willCancelRequest.
	 */
	public static final int FETCH_MODE_SINGLE = 0;
	public static final int FETCH_MODE_CATEGORY = 1;
	public static final int FETCH_MODE_ALL = 2;
	
	/**
	 * Set only around the decode in initialize, so the loader constructor can tell a restore from
	 * a direct call.
	 */
	private static boolean loading;
	
	public static void initialize(int app, String salt)
	{
		// Queueing death requests for all of the old instance's workers lets them finish what is
		// ahead of them and then end before the instance is dropped.
		if (instance != null)
		{
			instance.setMaximumConcurrentRequests(0);
			instance = null;
		}
		// Data is stored under "HighScores" plus the app id, so each app id keeps its own scores;
		// the older-framework store is consulted only when nothing is found.
		byte[] data = Store.readData("HighScores"+app);
		if (data == null)
			data = Store.upgradeFromPreviousFramework("HighScores"+app);
		if (data != null)
		{
			try
			{
				loading = true;
				instance = (Leaderboards)PLStateLoader.decodeObjectWithData(data, 0, data.length, new PLStateLoader.DelegateAdapter() {
					// Maps saved class keys the loader cannot resolve to this file's classes by
					// substring, so data written under other class names still decodes; unknown
					// keys return null.
					public Class<? extends PLSavable> cannotDecodeObject(PLStateLoader l, String key) throws StateSaverException
					{
						if (key.contains("PersonalScoreList"))
						{
							return LocalScoreList.class;
						}
						else if (key.contains("Highscores"))
						{
							return Leaderboards.class;
						}
						else if (key.contains("ConcreteScoreTables"))
						{
							return ConcreteScoreTables.class;
						}
						
						return null;
					}
				});
				// app and salt are not part of the saved state, so they must be set before any
				// request is queued.
				instance.app = app;
				instance.salt = salt;
				// The loader constructor starts no thread, so the worker is started here; on a
				// decode failure the exception is logged and a fresh instance is built below.
				instance.runRequestQueue(0);
			}
			catch (StateSaverException se)
			{
				Log.tagE("Leaderboards", "Error loading personal high scores", se);
			}
			loading = false;
		}
		// Reached either with no saved data or after a failed decode; instance is null in both
		// cases, which the two-argument constructor requires.
		if(instance == null)
		{
			instance = new Leaderboards(app, salt);
		}
		
		// Each call registers new hooks; they read the static instance when they run, so they act
		// on whichever instance is current at that time.
		ConcreteApplication.getConcreteApplication().runBeforeShutdown(new Runnable() {
			public void run() {
				// This makes sure that all the threads are shut down so that the process will end.
				Leaderboards.instance.setMaximumConcurrentRequests(0);
			}
		});		
		// Save the scores before pausing.
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable(){
			public void run() {
				instance.saveScores();				
			}
		});
		
	}
	
	/**
	 * Save the scores to the local disk. This is also done when the app is paused.
	 */
	public void saveScores()
	{
		// Encodes this object as the root through saveState and overwrites the stored data for
		// this app id; failures are only logged.
		try {
			
			Store.writeData(PLStateSaver.encodedDataWithRootObject(this), "HighScores"+app);
		} catch (StateSaverException se) {
			Log.tagE("Leaderboards", "Unable to save local high scores", se);
		}
	}
	
	public static Leaderboards getInstance()
	{
		return instance;
	}
	
	/**
	 * Used by the property-list loader; outside initialize's decode the loading flag is false and
	 * construction is refused.
	 */
	protected Leaderboards(PLStateLoader loader)
	{
		if (!loading)
			throw new UnsupportedOperationException("Use Leaderboards.getSharedLeaderboards() after calling Leaderboards.initialize(int, String)");
	}
	
	/**
	 * Only initialize calls this, after clearing or failing to restore instance; the new object
	 * starts its own first worker thread.
	 */
	protected Leaderboards(int app, String salt)
	{
		if(instance != null)
			throw new IllegalStateException("Reinitializing Leaderboards not supported.");
		
		this.app = app;
		this.salt = salt;
		runRequestQueue(0);
	}

	/**
	 * One slot per subcategory 0–255, filled lazily like the outer categories array.
	 */
	private static class Category
	{
		public ConcreteScoreTables[] subcategories = new ConcreteScoreTables[256];
	}

	/**
	 * Unit of work for the worker threads; canceled is set by other threads and checked only when
	 * the request leaves the queue.
	 */
	private abstract class Request implements Runnable
	{
		public boolean isFetchRequest;
		public int category;
		public int subcategory;
		public boolean canceled;
		/**
		 * Only two fetch requests can supersede each other. For a fetch of (3,7): in
		 * FETCH_MODE_CATEGORY it cancels a queued fetch of (3,9), in FETCH_MODE_ALL any queued
		 * fetch, and in FETCH_MODE_SINGLE or an unknown mode only another (3,7).
		 */
		public boolean willCancelRequest(Request other)
		{
			if (this.isFetchRequest && other.isFetchRequest)
			{
				switch (fetchMode)
				{
					case FETCH_MODE_CATEGORY:
						return other.category == this.category;
					case FETCH_MODE_ALL:
						return true;
					case FETCH_MODE_SINGLE:
					default:
						return other.category == this.category && other.subcategory == this.subcategory;
				}
			}
			return false;
		}
	}

	/**
	 * Synchronized so worker threads and callers see one lazily created table per pair; the same
	 * object is returned on every later call.
	 */
	public synchronized ScoreTables get(int category, int subcategory)
	{
		if (category > 255 || category < 0)
		{
			throw new IllegalArgumentException("Category must be in range [0, 255]");
		}
		if (subcategory > 255 || subcategory < 0)
		{
			throw new IllegalArgumentException("Subcategory must be in range [0, 255]");
		}
		Category cat = categories[category];
		if (cat == null)
		{
			cat = categories[category] = new Category();
		}
		ConcreteScoreTables result = cat.subcategories[subcategory];
		if (result == null)
		{
			result = cat.subcategories[subcategory] = new ConcreteScoreTables(category, subcategory);
		}
		return result;
	}

	/**
	 * Splits one 16-bit id into category and subcategory: 773 (0x0305) becomes category 3,
	 * subcategory 5; values outside 0–65535 are rejected before the split.
	 */
	public ScoreTables get(int subcategory)
	{
		if (subcategory > 65535 || subcategory < 0)
			throw new IllegalArgumentException("subcategory must be in the range [0, 65535]");
		return get(subcategory >>> 8, subcategory & 255);
	}

	public ScoreTables get()
	{
		return get(0, 0);
	}

	/**
	 * Table set bound to one category and subcategory; at most one refresh request per table is
	 * outstanding at a time, tracked by pendingRequest.
	 */
	private class ConcreteScoreTables
		extends ScoreTables
	{
		private int categoryID;
		private int subcategoryID;
		private Request pendingRequest;

		/**
		 * Leaves both ids at 0; Leaderboards.initWithStateLoader assigns the real ids after the
		 * table is restored.
		 */
		public ConcreteScoreTables(PLStateLoader loader)
		{
			super(loader);
		}

		public ConcreteScoreTables(int category, int subcategory)
		{
			this.categoryID = category;
			this.subcategoryID = subcategory;
		}

		public int getCategory()
		{
			return categoryID;
		}

		public int getSubcategory()
		{
			return subcategoryID;
		}

		/**
		 * Names the superclass does not provide get a RemoteScoreList whose importance comes from
		 * the name, so a server update can reach them through updateList.
		 */
		protected ScoreList createScoreList(String name)
		{
			ScoreList result = super.createScoreList(name);
			if (result == null)
			{
				result = new RemoteScoreList(name, getImportanceForListName(name));
			}
			return result;
		}

		/**
		 * Ranks overall 3, weekly 2, daily 1 and any other name 0; invalidateListsOfLessImportance
		 * compares against these ranks.
		 */
		private int getImportanceForListName(String name)
		{
			if (name.equals("overall"))
				return 3;
			if (name.equals("weekly"))
				return 2;
			if (name.equals("daily"))
				return 1;
			return 0;
		}
		
		/**
		 * Further refresh calls do nothing until refreshSucceeded or refreshFailed clears
		 * pendingRequest, so repeated calls never stack fetches for this table.
		 */
		public void refresh()
		{
			if (pendingRequest == null)
			{
				pendingRequest = new Request()
				{
					public void run()
					{
						performFetch(categoryID, subcategoryID);						
					}
				};
				scheduleRequest(pendingRequest);
			}
		}

		/**
		 * Flagging the request cancelled makes a worker drop it if it is still queued; clearing
		 * the field lets the next refresh queue a new one.
		 */
		public void refreshSucceeded()
		{
			if (pendingRequest != null)
			{
				pendingRequest.canceled = true;
				pendingRequest = null;
			}
		}

		public void refreshFailed()
		{
			if (pendingRequest != null)
			{
				pendingRequest.canceled = true;
				pendingRequest = null;
			}
			// Unlike success, failure is also passed on to listeners through the superclass.
			fireRefreshFailed();
		}

		protected void doRemotePutScore(final Score score, final ScoreResultListener listener)
		{
			// Checked on the caller's thread, so a missing name throws here instead of inside the
			// worker.
			Objects.requireNonNull(score.getName(), "name must not be null!");
			
			scheduleRequest(new Request()
			{
				public void run()
				{
					final String scoreString = String.valueOf(score.getScore());
					ConcreteApplication app = ConcreteApplication.getConcreteApplication();
					String deviceID = app.getDeviceUID().deviceUID;
					// The date goes out in whole seconds: getTime() of 90500 ms gives "90".
					String dateString = Long.toString(score.getDate().getTime()/1000);
					// Signed text is score, device id, seconds and salt in that order; the
					// server-side check needs the same order and the same salt.
					String string = scoreString + deviceID + dateString + salt;

					try {
					
						byte[] data = null;
						try {
						    data = string.getBytes("UTF-8");
						} catch(UnsupportedEncodingException e) {
						    Log.e("UTF-8 is unsupported?!", e);
						    data = new byte[0];
						}
						MessageDigest md = MessageDigest.getInstance("SHA-1");
						byte[] digest = md.digest(data);
						
						StringBuilder digestBuilder = new StringBuilder();
						// Each byte is masked to 0–255 and written as two lowercase hex digits, so
						// byte -1 becomes "ff" and 10 becomes "0a"; the 20-byte SHA-1 yields 40
						// characters.
						for(int i = 0; i < digest.length; i++) {
							digestBuilder.append(String.format("%02x", digest[i] & 255));
						}
						String digestStr = digestBuilder.toString();
						
						
						// Name and device id are URI-encoded because they are free text; score,
						// date and key are digits or hex already.
						byte[] response = HTTPUtils.readContentsOfURL(REQUEST_URL_PREFIX+"set.php?app="+Leaderboards.this.app+"&category="+categoryID+"&subcategory="+subcategoryID+"&name="+Uri.encode(score.getName())+"&deviceid="+Uri.encode(deviceID)+"&score="+scoreString+"&date="+dateString+"&key="+digestStr);
						if (response != null && response.length > 0)
						{	
							String parsedResponse = new String(response);
							parseSet(score, parsedResponse, listener);
						}
						else
						{
							// An empty or null reply is reported as a timeout; parse and server
							// errors go through parseSet.
							putScoreFailed(score, listener, ScoreResultListener.REQUEST_TIMEOUT);
						}	
					}
					catch(NoSuchAlgorithmException e) {
						Log.tagE("Leaderboards", "No Such Algorthm SHA-1", e);
						e.printStackTrace();
					}
				}
			});
		}

		/**
		 * The reply is handled on the worker thread, while every listener call is posted to the
		 * main thread.
		 */
		protected void doRemoteCheckForScore(final Score score, double timeout, final ScoreResultListener listener)
		{
			scheduleRequest(new Request()
			{
				public void run()
				{
					ConcreteApplication app = ConcreteApplication.getConcreteApplication();
					String deviceID = app.getDeviceUID().deviceUID;
					byte[] response = HTTPUtils.readContentsOfURL(REQUEST_URL_PREFIX+"check.php?app="+Leaderboards.this.app+"&category="+categoryID+"&subcategory="+subcategoryID+"&deviceid="+Uri.encode(deviceID)+"&score="+Long.toString(score.getScore()));
					if (response != null && response.length > 0)
					{
						String parsedResponse = new String(response);
						
						parseCheck(score, parsedResponse, listener);
					}
					else
					{
						Director.runOnMainThread("doRemoteCheckForScore", new Runnable()
						{
							public void run()
							{
								listener.resultsReturned(null, -1, ScoreResultListener.REQUEST_TIMEOUT);
							}
						});
					}
				}
			});
		}

		/**
		 * Result 0 means stored; any other server result is passed to putScoreFailed as the error
		 * code and malformed JSON as PARSE_ERROR.
		 */
		private void parseSet(Score score, String response, ScoreResultListener listener)
		{
			try
			{
				response = reformatResponse(response);
				JSONObject jsonObject = new JSONObject(response);
				
				int result = jsonObject.getInt("result");
				if (result == 0)
				{
					// The server's place is 1-based and becomes 0-based here; a missing place
					// gives -1, which skips the list updates and reports -1.
					int place = jsonObject.optInt("place", 0) - 1;
					String groupName = null;
					if(place >= 0)
					{
						// Every array-valued key is taken as a refreshed list; if several are
						// present, groupName ends as the last one in iteration order.
						Iterator<String> keyIter = jsonObject.keys();
						while (keyIter.hasNext())
						{
							String key = keyIter.next();
							Object newValue = jsonObject.get(key);
							if (newValue instanceof JSONArray)
							{
								updateList(categoryID, subcategoryID, key, (JSONArray)newValue);
								groupName = key;
								this.invalidateListsOfLessImportance(categoryID, subcategoryID, key);
							}
						}
					}
					putScoreCompleted(score, groupName, place, listener);
				}
				else
				{
					putScoreFailed(score, listener, result);
				}
			}
			catch (JSONException e)
			{
				putScoreFailed(score, listener, ScoreResultListener.PARSE_ERROR);
			}
		}
		
		
		/**
		 * After a score list has been updated, the weekly and daily lists are marked
		 * as out of date if they are of less importance than the updated list.
		 * @param category the category of the updated list
		 * @param subcategory the subcategory of the updated list
		 * @param groupName the name of the updated list
		 */
		private void invalidateListsOfLessImportance(int category, int subcategory, String groupName)
		{
			// Fetching the lists by id through get returns this same table when called with its
			// own ids. Example: an updated "overall" (3) marks weekly (2) and daily (1) stale, an
			// updated "weekly" marks only daily, and an updated "daily" marks neither.
			ConcreteScoreTables lists = (ConcreteScoreTables) get(category, subcategory);
			int importance = lists.getScoreList( groupName ).getImportance();
			
			if(lists.getImportanceForListName("weekly") < importance)
			{
				RemoteScoreList weeklyList = (RemoteScoreList) lists.getScoreList("weekly");
				weeklyList.lastUpdate = new Date(0); // Mark as out of date.
			}
			
			if(lists.getImportanceForListName("daily") < importance)
			{
				RemoteScoreList dailyList = (RemoteScoreList) lists.getScoreList("daily");
				dailyList.lastUpdate = new Date(0); // Mark as out of date.
			}			
		}

		/**
		 * Mirrors parseSet but only reads the reply: the score is not stored and no lists are
		 * changed.
		 */
		private void parseCheck(Score score, String response, final ScoreResultListener listener)
		{
			try
			{
				response = reformatResponse(response);
				JSONObject jsonObject = new JSONObject(response);
				int result = jsonObject.getInt("result");
				if (result == 0)
				{
					String groupName = null;
					// place defaults to 0 here, so a missing place is reported as -1.
					int place = jsonObject.optInt("place") - 1;
					// Group codes 0, 1 and 2 stand for daily, weekly and overall; an unrecognized
					// code is logged and reported with a null group but still as NO_ERROR.
					int group = jsonObject.optInt("group", -1);
					if (group != -1)
					{
						switch (group)
						{
							case 0:
								groupName = "daily";
								break;
							case 1:
								groupName = "weekly";
								break;
							case 2:
								groupName = "overall";
								break;
							default:
								Log.tagD("Leaderboards", "Unrecognized group code: %d", group);
								break;
						}
					}
					final String finalGroupName = groupName;
					final int finalPlace = place;
					Director.runOnMainThread("parseCheck1", new Runnable()
					{
						public void run()
						{
							listener.resultsReturned(finalGroupName, finalPlace, ScoreResultListener.NO_ERROR);
						}
					});
				}
				else
				{
					// Any nonzero server result is reported as BAD_REQUEST; the server's own code
					// is not passed on.
					Director.runOnMainThread("parseCheck2", new Runnable()
					{
						public void run()
						{
							listener.resultsReturned(null, -1, ScoreResultListener.BAD_REQUEST);
						}
					});
				}
			}
			catch (JSONException e)
			{
				Director.runOnMainThread("parseCheck3", new Runnable()
				{
					public void run()
					{
						listener.resultsReturned(null, -1, ScoreResultListener.PARSE_ERROR);
					}
				});
			}
		}
	}

	public void setFetchMode(int fetchMode)
	{
		this.fetchMode = fetchMode;
	}

	public void setDataRefreshInterval(long interval)
	{
		this.refreshInterval = interval;
	}

	public long getDataRefreshInterval()
	{
		return refreshInterval;
	}

	/**
	 * Adding threads starts new workers numbered from the current count: going from 1 to 3 starts
	 * threads 1 and 2. Removing queues one death request per thread: going from 3 to 0 queues
	 * three, each ending one worker after the work queued ahead of it.
	 */
	public void setMaximumConcurrentRequests(int threads)
	{
		int deltaThreads = threads - requestThreads;
		if (deltaThreads > 0)
		{
			for (int i = 0; i < deltaThreads; i++)
			{
				runRequestQueue(requestThreads + i);
			}
		}
		else
		{
			for (int i = 0; i < -deltaThreads; i++)
			{
				scheduleRequest(DEATH_REQUEST);
			}
		}
		requestThreads = threads;
	}

	/**
	 * If the put is interrupted, the request is logged and dropped and its callbacks never fire.
	 */
	private void scheduleRequest(Request request)
	{
		try
		{
			requestQueue.put(request);
		}
		catch (InterruptedException e)
		{
			Log.tagE("Leaderboards", "Error while trying to schedule a request", e);
		}
	}

	/**
	 * The index only names the thread; all workers share the same queue and behave alike.
	 */
	private void runRequestQueue(final int i)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				while (true)
				{
					Request request = null;
					// The lock covers both take and the scan below, so only one worker dequeues
					// and cancels at a time; the queue's own put does not use this monitor, so
					// producers are not held up.
					synchronized(requestQueue)
					{
						try
						{
							request = requestQueue.take();
						}
						catch (InterruptedException e)
						{
							break;
						}
						if (request == DEATH_REQUEST)
						{
							break;
						}
						// A request cancelled while waiting is discarded without running.
						if (request.canceled)
						{
							continue;
						}
						// Marks later queued requests that this one supersedes, so they are
						// skipped when taken.
						for (Request otherRequest : requestQueue)
						{
							if (request.willCancelRequest(otherRequest))
							{
								otherRequest.canceled = true;
							}
						}
					}
					// Run outside the lock, so with several threads several requests can be in
					// flight at once.
					request.run();
				}
			}
		}, "High Scores Request Thread "+i).start();
	}

	/**
	 * The query narrows with fetchMode: FETCH_MODE_SINGLE adds subcategory and then falls through
	 * to add category, FETCH_MODE_CATEGORY adds only category, and FETCH_MODE_ALL or any other
	 * value adds neither.
	 */
	private void performFetch(int category, int subcategory)
	{
		String url = REQUEST_URL_PREFIX+"get.php?app="+app;

		switch (fetchMode)
		{
			case FETCH_MODE_SINGLE:
				url += "&subcategory="+subcategory;
				// falls through
			case FETCH_MODE_CATEGORY:
				url += "&category="+category;
		}

		byte[] response = HTTPUtils.readContentsOfURL(url);
		if (response != null && response.length > 0)
		{
			String parsedResponse = new String(response);
			parseGet(parsedResponse, category, subcategory);
		}
		else
		{
			ConcreteScoreTables theScores = (ConcreteScoreTables) get(category, subcategory);
			theScores.refreshFailed();
		}
	}

	/**
	 * Returns true whenever the JSON parsed without an exception, even if update found nothing and
	 * the refresh was failed.
	 */
	private boolean parseGet(String response, int category, int subcategory)
	{
		boolean result = false;
		
		try
		{
			response = reformatResponse(response);
			JSONObject jsonObject = new JSONObject(response);
			// A missing "tables" entry makes opt return null; the exception this causes in update
			// is caught by the general handler below and reported as a failed refresh.
			JSONObject tables = (JSONObject) jsonObject.opt("tables");
			if (!update(tables, category, subcategory))
			{
				ConcreteScoreTables theScores = (ConcreteScoreTables) get(category, subcategory);
				theScores.refreshFailed();
			}
			result = true;
		}
		catch (JSONException e)
		{
			Log.tagE("Leaderboards", "JSONException while parsing get response", e);
			((ConcreteScoreTables) get(category, subcategory)).refreshFailed();
		}
		catch (Exception e)
		{
			Log.tagE("Leaderboards", "Unexpected exception parsing get response", e);
			((ConcreteScoreTables) get(category, subcategory)).refreshFailed();
		}
		
		return result;
	}

	/**
	 * Removes the newline characters from a server response.
	 * @param responseThatMayHaveNewlineCharacters the response as received from the server
	 * @return the response without newline characters
	 */
	private String reformatResponse(String responseThatMayHaveNewlineCharacters)
	{
		// Removes only '\n' and keeps '\r'. Trace for "a\nb": start 0, break at 1, append "a",
		// start becomes 1 and the loop goes on since 1 < 2; start 2, no break left, append "b" and
		// stop, giving "ab". A trailing newline ends the loop through its condition, and an empty
		// input returns empty.
		StringBuffer fixedBuffer = new StringBuffer(responseThatMayHaveNewlineCharacters.length());
		
		int startIndex = -1;
		int lineBreakLocation = -1;
		do 
		{
			startIndex++;
			lineBreakLocation = responseThatMayHaveNewlineCharacters.indexOf('\n', startIndex);
			if ( lineBreakLocation > -1 )
			{
				fixedBuffer.append(responseThatMayHaveNewlineCharacters.substring(startIndex, lineBreakLocation));
			}
			else
			{
				fixedBuffer.append(responseThatMayHaveNewlineCharacters.substring(startIndex));
				break;
			}
			startIndex = lineBreakLocation;
		} while ( lineBreakLocation < responseThatMayHaveNewlineCharacters.length()-1 );
		
		return fixedBuffer.toString();
	}
	

	/**
	 * Only the first key decides how the whole object is read: "c" plus digits means categories,
	 * "s" plus digits subcategories, anything else list names. {"c3":{"s5":{"daily":[...]}}}
	 * recurses down to updateGroups(3, 5); an empty object returns false.
	 */
	private boolean update(JSONObject tables, int category, int subcategory) throws JSONException
	{
		Iterator<String> keyIter = tables.keys();
		if(keyIter.hasNext()==false) return false;
		String key = keyIter.next();
		if (isCategory(key))
		{
			return updateCategories(subcategory, tables);
		}
		else if (isSubcategory(key))
		{
			return updateSubcategories(category, tables);
		}
		else
		{
			return updateGroups(category, subcategory, tables);
		}
	}

	private boolean isCategory(String key)
	{
		return key.length() > 1 && key.charAt(0) == 'c' && isPositiveIntegerString(key.substring(1));
	}

	private boolean isSubcategory(String key)
	{
		return key.length() > 1 && key.charAt(0) == 's' && isPositiveIntegerString(key.substring(1));
	}

	/**
	 * Accepts any nonempty run of ASCII digits, including "0" and leading zeros.
	 */
	private boolean isPositiveIntegerString(String str)
	{
		int length = str.length();
		for (int i = 0; i < length; i++)
		{
			char c = str.charAt(i);
			if (c < '0' || c > '9')
			{
				return false;
			}
		}
		return length > 0;
	}

	/**
	 * Ids come from the key text after "c"; the enclosing subcategory is passed down unchanged.
	 * The result of each nested update is ignored, and this always returns true.
	 */
	private boolean updateCategories(int subcategory, JSONObject tables) throws JSONException
	{
		Iterator<String> keyIter = tables.keys();
		while (keyIter.hasNext())
		{
			String key = keyIter.next();
			try
			{
				// Digit strings too large for an int throw here and only that key is skipped; an
				// id that parses but exceeds 255 is rejected by get, and that exception reaches
				// parseGet's general handler.
				int category = Integer.parseInt(key.substring(1));
				JSONObject table = (JSONObject) tables.get(key);
				update(table, category, subcategory);
			}
			catch (NumberFormatException e)
			{
				Log.tagD("Leaderboards", "error parsing category key \"%s\"", key);
			}
		}
		return true;
	}

	private boolean updateSubcategories(int category, JSONObject tables) throws JSONException
	{
		Iterator<String> keyIter = tables.keys();
		while (keyIter.hasNext())
		{
			String key = keyIter.next();
			try
			{
				int subcategory = Integer.parseInt(key.substring(1));
				JSONObject table = (JSONObject) tables.get(key);
				update(table, category, subcategory);
			}
			catch (NumberFormatException e)
			{
				Log.tagD("Leaderboards", "error parsing subcategory key \"%s\"", key);
			}
		}
		return true;
	}

	/**
	 * Each key is a list name whose value must be an array; after all lists are applied, the
	 * table's pending refresh is marked as succeeded.
	 */
	private boolean updateGroups(int category, int subcategory, JSONObject groups) throws JSONException
	{
		Iterator<String> keyIter = groups.keys();
		while (keyIter.hasNext())
		{
			String key = keyIter.next();
			try
			{
				updateList(category, subcategory, key, (JSONArray) groups.get(key));
			}
			catch (NumberFormatException e)
			{
				Log.tagD("Leaderboards", "error parsing group key \"%s\"", key);
			}
		}
		ConcreteScoreTables theScores = (ConcreteScoreTables) get(category, subcategory);
		theScores.refreshSucceeded();
		return true;
	}

	/**
	 * Only RemoteScoreList instances can take server data; any other list type is logged and left
	 * unchanged.
	 */
	private void updateList(int category, int subcategory, String listName, JSONArray scores) throws JSONException
	{
		ConcreteScoreTables theScores = (ConcreteScoreTables) get(category, subcategory);
		ScoreList scoreList = theScores.getScoreList(listName);
		if (scoreList instanceof RemoteScoreList)
		{
			((RemoteScoreList) scoreList).updateFromScoresArray(scores);
		}
		else
		{
			Log.tagD("Leaderboards", "odd...got an update for %s which isn't a ConcreteScoreList, but a %s", listName, scoreList.getClass());
		}
	}

	/**
	 * Error codes passed with nameAvailable; checkNameAvailable builds them from the server's
	 * result and reason fields.
	 */
	public interface NameAvailabilityListener
	{
		public static final int NO_ERROR = 0;
		public static final int TIMEOUT = -1;
		public static final int PARSE_ERROR = -2;
		public static final int BAD_REQUEST = 1;
		public static final int TAKEN = 2;
		public static final int ILLEGAL_NAME = 3;

		public void nameAvailable(boolean available, int errorResult);
	}

	public interface NameResultListener
	{
		public void nameReturned(String name, int errorResult);
	}

	/**
	 * A server result meaning no name is stored; parseGetName treats it as success, so callers
	 * only ever see the public codes.
	 */
	private static final int GET_NAME_NO_NAME = 2;
	public static final int GET_NAME_TIMEOUT = -1;
	public static final int GET_NAME_PARSE_ERROR = -2;
	public static final int GET_NAME_NO_ERROR = 0;
	public static final int GET_NAME_BAD_REQUEST = 1;


	/**
	 * Asks the server for the name tied to this device; timeouts are reported as GET_NAME_TIMEOUT
	 * on the main thread.
	 */
	public void fetchNameFromServer(final NameResultListener listener)
	{
		scheduleRequest(new Request()
		{
			public void run()
			{
				ConcreteApplication app = ConcreteApplication.getConcreteApplication();
				String deviceID = app.getDeviceUID().deviceUID;
				byte[] response = HTTPUtils.readContentsOfURL(REQUEST_URL_PREFIX+"getName.php?deviceid="+deviceID);
				if (response != null && response.length > 0)
				{
					String parsedResponse = new String(response);
					parseGetName(parsedResponse, listener);
				}
				else
				{
					Director.runOnMainThread("fetchNameFromServer", new Runnable()
					{
						public void run()
						{
							listener.nameReturned(null, GET_NAME_TIMEOUT);
						}
					});
				}
			}
		});
	}

	private void parseGetName(String response, final NameResultListener listener)
	{
		try
		{
			response = reformatResponse(response);
			JSONObject jsonObject = new JSONObject(response);
			final int result = jsonObject.getInt("result");
			// Results 0 and 2 both reach the listener as GET_NAME_NO_ERROR; a missing name field
			// gives optString's default instead of null.
			if (result == GET_NAME_NO_ERROR || result == GET_NAME_NO_NAME)
			{
				final String name = jsonObject.optString("name");
				Director.runOnMainThread("parseGetName1", new Runnable()
				{
					public void run()
					{
						listener.nameReturned(name, GET_NAME_NO_ERROR);
					}
				});
			}
			else
			{
				Director.runOnMainThread("parseGetName2", new Runnable()
				{
					public void run()
					{
						listener.nameReturned(null, result);
					}
				});
			}
		}
		catch (JSONException e)
		{
			Director.runOnMainThread("parseGetName3", new Runnable()
			{
				public void run()
				{
					listener.nameReturned(null, GET_NAME_PARSE_ERROR);
				}
			});
		}
	}

	/**
	 * The check runs on a worker thread and the answer is posted to the main thread; an empty
	 * reply is reported as unavailable with TIMEOUT.
	 */
	public void checkNameAvailable(final String name, final NameAvailabilityListener listener)
	{
		scheduleRequest(new Request()
		{
			public void run()
			{
				ConcreteApplication concreteApplication = ConcreteApplication.getConcreteApplication();
				String url = REQUEST_URL_PREFIX+"checkName.php?name="+Uri.encode(name)+"&deviceid="+Uri.encode(concreteApplication.getDeviceUID().deviceUID);
				byte[] response = HTTPUtils.readContentsOfURL(url);
				if (response == null || response.length == 0)
				{
					Director.runOnMainThread("checkNameAvailable", new Runnable()
					{
						public void run()
						{
							listener.nameAvailable(false, NameAvailabilityListener.TIMEOUT);
						}
					});
				}
				else
				{
					String parsedResponse = new String(response);
					parseCheckName(parsedResponse, listener);
				}
			}

			private void parseCheckName(String response, final NameAvailabilityListener listener)
			{
				try
				{
					response = reformatResponse(response);
					JSONObject jsonObject = new JSONObject(response);
					int result = jsonObject.getInt("result");
					final int reason = jsonObject.optInt("reason", 0);
					switch (result)
					{
						// Server result 2 is reported as unavailable with the literal code 1.
						case 2:
							Director.runOnMainThread("parseCheckName1", new Runnable()
							{
								public void run()
								{
									listener.nameAvailable(false, 1);
								}
							});
							break;
						case 0:
							Director.runOnMainThread("parseCheckName2", new Runnable()
							{
								public void run()
								{
									listener.nameAvailable(true, NameAvailabilityListener.NO_ERROR);
								}
							});
							break;
						default:
							// Other results are shifted by the reason: result 1 with reason 0
							// gives 2 (TAKEN), and with reason 1 gives 3 (ILLEGAL_NAME).
							final int errorResult = result+reason+1;
							Director.runOnMainThread("parseCheckName3", new Runnable()
							{
								public void run()
								{
									listener.nameAvailable(false, errorResult);
								}
							});
							break;
					}
				}
				catch (JSONException e)
				{
					Director.runOnMainThread("parseCheckName4", new Runnable()
					{
						public void run()
						{
							listener.nameAvailable(false, NameAvailabilityListener.PARSE_ERROR);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Writes only the tables that exist, keyed by both ids, so category 3 subcategory 5 is stored
	 * as "c3 s5"; app, salt and settings are not saved.
	 */
	public void saveState(PLStateSaver saver) throws StateSaverException
	{
		for (int category = 0; category < 256; category++)
		{
			Category theCategory = this.categories[category];
			if(theCategory != null)
			{
				for (int subcategory = 0; subcategory < 256; subcategory++)
				{
					ConcreteScoreTables table = theCategory.subcategories[subcategory];
					if (table != null)
					{
						saver.putSavable("c"+category+" s"+subcategory, table);
					}
				}
			}
		}
	}
	
	/**
	 * Reverses saveState's keys; keys without a space are ignored.
	 */
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
	{
		Iterator<String> lit = loader.keySet().iterator();
		
		while( lit.hasNext() )
		{
			String key = lit.next();
			if(key.indexOf(" ") != -1)
			{
				// For "c3 s5", the text between the first character and the space gives 3, and the
				// text after the space and the 's' gives 5.
				int categoryID = Integer.parseInt( key.substring(1, key.indexOf(" ")) );
				int subID = Integer.parseInt( key.substring(key.indexOf(" ") + 2) );
				
				if(this.categories[categoryID] == null)
				{
					this.categories[categoryID] = new Category();
				}
				Category category = this.categories[categoryID];
				try {
					category.subcategories[subID] = (ConcreteScoreTables) loader.getSavable(key);
					// Restored tables come from the loader constructor with ids 0, so the ids
					// parsed from the key are written back here.
					category.subcategories[subID].categoryID = categoryID;
					category.subcategories[subID].subcategoryID = subID;
				} catch (Exception e) {
					throw new StateSaverException(e);
				}
			}
		}
	}
	
}

package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.DictionaryWrapper;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyListFetcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** This class keeps track of games that have been completed on the local
 * device, as well as games completed on other devices that we are made aware
 * of. It has a method createIdentifier() that can be used to 
 * identify a game as it is being created.
 */
@Deprecated
public class CompletedGames
{
	/**
	 * Both instances share one local store, each under its own localKey.
	 */
	private static CompletedGames gamesInstance = new CompletedGames("games");
	private static CompletedGames tournamentsInstance = new CompletedGames("tournaments");

	public static CompletedGames gamesInstance()
	{
		return gamesInstance;
	}
	
	public static CompletedGames tournamentsInstance()
	{
		return tournamentsInstance;
	}
	
	private static final int LOCAL_STORE_VERSION = 1;
	
	private static final String VERSION_KEY = "version";
	private static final String DEVICE_TO_HIGHEST_COMPLETED_SEQUENCE_NUMBER_MAP_KEY = "completedSequenceMap";
	
	private static final String STORE_NAME = "completedGames";
	
	/** Cache of locally saved data for both CompletedGames objects */
	private static Dictionary localSaveDictionary = null;
	
	private String localKey;
	
	private CompletedGames(String localKey)
	{
		this.localKey = localKey;
		
		// Must exist before loadLocalData, and before any merge or lookup.
		deviceToHighestCompletedSequenceNumberMap = new Dictionary();
		
		loadLocalData();
	}
	
	private boolean dirty;
	
	private int sequenceNumber;
	
	private Dictionary deviceToHighestCompletedSequenceNumberMap;
	
	/**
	 * Create an identifier for a new device-game pair. Not guaranteed to
	 * succeed if you don't finish the oldest game you updated/created.
	 */
	public Object createIdentifier()
	{
		String device = MainApplication.getMainApplication().getPersistentID();
		int gameNumber;
		
		synchronized (this)
		{
			// The sequence catches up to this device's highest finished game, so new numbers never
			// reuse finished ones. Finished 5 with sequenceNumber 3 gives id 6. With
			// sequenceNumber 7 and finished 5, games 6 and 7 are unfinished; the assertion fires
			// and id 8 is still issued.
			int v = deviceToHighestCompletedSequenceNumberMap.getInt(device);
			if (v > sequenceNumber)
				sequenceNumber = v;

			if (v == sequenceNumber)
			{
				// do nothing
			}
			else 
			{
				int lastFinished = deviceToHighestCompletedSequenceNumberMap.getInt(device);
				Assert.isTrue(false, "Old games should be finished before starting new games, (%s; lastFinished = %d, sequenceNumber = %d)", (this == gamesInstance) ? "games" : "tournaments", lastFinished, sequenceNumber);
			}

			sequenceNumber += 1;
			gameNumber = sequenceNumber;
		}
		
		Map<String,Object> result = new HashMap<String,Object>();
		
		result.put("device", device);
		result.put("gameNumber", gameNumber);
		
		return result;
	}
	
	private static String getDevice(Object identifier)
	{
		if (identifier instanceof Map)
			return PropertyListFetcher.convertToString(((Map<?, ?>) identifier).get("device"), null);
		else
			return null;
	}
	
	private static int getSequence(Object identifier)
	{
		if (identifier instanceof Map)
			return PropertyListFetcher.convertToInt(((Map<?, ?>) identifier).get("gameNumber"), -1);
		else
			return -1;
	}
	
	/**
	 * Valid means a Map with a non-null device and a gameNumber of 0 or more. getSequence returns
	 * -1 when the number is absent.
	 */
	private static boolean validateIdentifier(Object identifier)
	{
		boolean ok = identifier instanceof Map;
		
		Assert.isTrue(ok, "identifier is not a map");
		if (ok)
		{
			String device = getDevice(identifier);
			ok = device != null;
			Assert.isTrue(ok, "identifier missing device");
			if (ok)
			{
				ok = getSequence(identifier) >= 0;
				Assert.isTrue(ok, "identifier missing sequence");
			}
		}
		
	
		return ok;
	}
	
	/** Mark a game identified by a previous call to createIdentifier as completed
	 * on this device. Calls to finishGame should finish older games before
	 * finishing newer ones.
	 */
	public void finishGame(Object identifier)
	{
		if (identifier == null || !validateIdentifier(identifier))
			return;
		
		String device = getDevice(identifier);
		int sequence = getSequence(identifier);
		
		synchronized (this)
		{
			int v = deviceToHighestCompletedSequenceNumberMap.getInt(device);
			// Only raises the high-water mark. If 5 is marked finished and then 7 is finished,
			// gameIsFinished also reports 6 as finished. Finishing 4 afterwards changes nothing.
			if (v < sequence)
			{
				dirty = true;
				deviceToHighestCompletedSequenceNumberMap.putInt(device, sequence);
			}
		}
	}
	
	public boolean gameIsFinished(Object identifier)
	{
		// Invalid identifiers are reported as finished.
		if (!validateIdentifier(identifier))
			return true;

		String device = getDevice(identifier);
		int sequence = getSequence(identifier);
		
		synchronized (this)
		{
			int v = deviceToHighestCompletedSequenceNumberMap.getInt(device);
			return v >= sequence;						
		}
	}
	
	public synchronized Object makeSaveData()
	{
		saveLocalData();
		dirty = false;
		
		Dictionary result = new Dictionary();
		
		result.putDictionary(DEVICE_TO_HIGHEST_COMPLETED_SEQUENCE_NUMBER_MAP_KEY, deviceToHighestCompletedSequenceNumberMap);
		
		return result;
	}
	
	/**
	 * Merges each record by taking the per-device maximum. At the end, dirty is cleared if
	 * remoteCoversLocal is set, set if a record raised any local value, and left alone otherwise.
	 */
	public void loadSavedData(List<Object> data)
	{
		boolean remoteCoversLocal = false;
		boolean localExtended = false;
		
		synchronized (this)
		{
			for (Object o : data)
			{
				if (o instanceof Dictionary)
				{
					Dictionary dictionary = (Dictionary) o;					
					dictionary = dictionary.getDictionary(DEVICE_TO_HIGHEST_COMPLETED_SEQUENCE_NUMBER_MAP_KEY, false);
					
					if (dictionary != null)
					{
						boolean extended = false;
						boolean remoteCovers = true;
						
						for (String device : dictionary.keySet())
						{
							int remoteHigh = dictionary.getInt(device);
							int localHigh = deviceToHighestCompletedSequenceNumberMap.getInt(device);
							
							if (remoteHigh > localHigh)
							{
								// Remote map extended this device's high
								deviceToHighestCompletedSequenceNumberMap.putInt(device, remoteHigh);
								extended = true;
							}
							else if (localHigh > remoteHigh)
							{
								remoteCovers = false;
							}
						}
						
						if (remoteCovers)
						{
							// Check for any devices that the remote doesn't know about
							for (String device : deviceToHighestCompletedSequenceNumberMap.keySet())
							{
								// A device known only locally means the remote lacks data.
								if (!dictionary.containsKey(device))
								{
									remoteCovers = false;
									break;
								}
							}
						}
						
						if (extended)
						{
							// A record that raises a value resets coverage; its own check just
							// below can set it again.
							remoteCoversLocal = false;
							localExtended = true;
						}
						if (remoteCovers)
						{
							remoteCoversLocal = true;
						}
				
					}
					else
					{
						Assert.isTrue(false, "completedSequenceMap isn't a dictionary: %s", dictionary);
					}
				}
				else
				{
					Assert.isTrue(false, "Save data is not a dictionary: %s", o);
				}
			}
			
			
			// Sanity check on the number of devices
			Assert.isTrue(deviceToHighestCompletedSequenceNumberMap.size() < 100, "Ridiculous number of devices in map. Count is %d", deviceToHighestCompletedSequenceNumberMap.size());

			if (remoteCoversLocal)
			{
				// Remote data already holds everything known locally
				dirty = false;
			}
			else if (localExtended)
			{
				// Local map was extended from remote data
				dirty = true;
			}
		}
	}
	
	private void loadLocalData()
	{
		// Class lock, because localSaveDictionary is shared by both instances.
		// loadLocalDataDictionary takes the same monitor reentrantly.
		synchronized (CompletedGames.class)
		{
			loadLocalDataDictionary();
			// Reads this instance's sequenceNumber from the shared cache under this
			// instance's key.
			sequenceNumber = localSaveDictionary.getInt(localKey);
		}
	}
	
	private void saveLocalData()
	{
		synchronized (CompletedGames.class)
		{
			loadLocalDataDictionary();
			// Writes this instance's sequenceNumber into the shared cache.
			localSaveDictionary.putInt(localKey, sequenceNumber);
		}
	}
	
	
	// Load the local data dictionary if it hasn't been loaded yet
	private static synchronized void loadLocalDataDictionary()
	{
		if (localSaveDictionary == null)
		{
			localSaveDictionary = DictionaryWrapper.fromData(Store.readData(STORE_NAME));
			
			// Only accept our version of the dictionary
			if (localSaveDictionary != null)
			{
				int version = localSaveDictionary.getInt(VERSION_KEY);
				// Older versions are discarded. Newer versions assert and are also discarded,
				// leaving an empty current-version dictionary.
				if (version != LOCAL_STORE_VERSION)
				{
					if (version < LOCAL_STORE_VERSION)
					{
						// Old version, wipe it clean
						localSaveDictionary = null;
					}
					else
					{
						Assert.fail("version %d >= %d", version, LOCAL_STORE_VERSION);
						localSaveDictionary = null;
					}
				}
			}
			
			if (localSaveDictionary == null)
			{
				localSaveDictionary = new Dictionary();
				localSaveDictionary.putInt(VERSION_KEY, LOCAL_STORE_VERSION);
			}
		}
	}
	
	public static synchronized void saveLocalDataDictionary()
	{
		try
		{
			Store.writeData(DictionaryWrapper.toData(localSaveDictionary), STORE_NAME);
		}
		catch (StateSaverException e)
		{
			// Write failures are only logged; the cache stays in memory.
			Log.e("error saving local data dictionary", e);
		}
	}
	
	public static synchronized void reset()
	{
		gamesInstance().doReset();
		tournamentsInstance().doReset();
		
		// The cache stays non-null, so it is not re-read from the store. It carries no version
		// entry until one is written.
		if (localSaveDictionary == null)
			localSaveDictionary = new Dictionary();
		else
			localSaveDictionary.clear();
	}
	
	private void doReset()
	{
		sequenceNumber = 0;
		deviceToHighestCompletedSequenceNumberMap.clear();
	}
	
	/**
	 * Set when finishing or merging raises a value. Cleared by makeSaveData and by a covering
	 * merge.
	 */
	public boolean isDirty()
	{
		return dirty;
	}
	
}

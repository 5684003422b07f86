package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.userdata.datastorage.LocalMultiplayerData;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.Store;
import com.welronix.util.Log;

//Keeps local multiplayer stats in their own store, separate from the mergeable data
public class LocalMultiplayerStatsManager
{
	private static LocalMultiplayerData localData;
	private static final String STORE_NAME = "localMultiplayerChanges";
	
	public static void saveGameOpened(SaveGame saveGame)
	{
		//Load any previously stored data if none is in memory
		if(localData == null)
		{
			// A failed read is logged, and a failed or empty read falls through to fresh data
			// below.
			try
			{
				byte[] data = Store.readData(STORE_NAME);
				
				if(data != null && data.length > 0)
					localData = (LocalMultiplayerData) ReflectionPLSavable.fromData(data);
			}catch(Exception e)
			{
				Log.e("Couldn't load local multiplayer data", e);
			}
		}
		
		if(localData == null)
			localData = new LocalMultiplayerData(saveGame);
		else
			localData.switchTo(saveGame);
	}
	
	public static void saveGameClosed()
	{
		// With memory and the store both cleared, the next open starts from new data.
		localData = null;
		Store.writeData(null,STORE_NAME); //clear them out
	}
	
	public static void updateMultiplayerState(SaveGame saveGame, boolean inProgress, int score)
	{
		boolean needsToWrite = false;
		
		if(localData == null)
		{
			localData = new LocalMultiplayerData(saveGame);
			needsToWrite = true; //this was just created, make sure we write
		}
		
		// update always runs, even when a write is already due, and the store is written only if
		// something changed.
		needsToWrite = localData.update(inProgress, score) || needsToWrite;
		
		if(needsToWrite)
		{
			Store.writeData(localData.toData(), STORE_NAME);
		}
	}
}

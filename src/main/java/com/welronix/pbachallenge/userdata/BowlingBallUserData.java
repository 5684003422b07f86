/*
 * Keeps one record per bowling ball, holding its owned, unlocked and last-viewed state in a child
 * ChangeTracker keyed by the ball identifier under a shared static root tracker.
 * userDataWithIdentifier creates records lazily and caches them, choosing the special subclass for
 * three identifiers. initializeWithData rebinds cached records to a new root, copies the top-level
 * legacy owned and unlocked lists into records, then on the main thread re-checks ownership and
 * calls EnergyManager.ballsLoaded. A child tracker is created only on first write, so a record
 * without one reads as false or the first ViewingState.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.EnergyManager;
import com.welronix.pbachallenge.game.PersistentData;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.userdata.datastorage.BowlingBallData;
import com.welronix.ui.Director;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public class BowlingBallUserData 
{
	@Deprecated
	public static class SpecialBowlingBallUserData extends BowlingBallUserData
	{
		/**
		 * Built from the record's child tracker, the key "energy" and the ball's total charge
		 * time, and kept pointed at whatever tracker the record currently uses.
		 */
		EnergySaver charge;
		
		@Deprecated
		public SpecialBowlingBallUserData(String identifier, ChangeTracker subtracker) 
		{
			super(identifier, subtracker);
			
			// Listens for "BowlingBallsChanged" so bowlingBallsReloaded can pick up a new charge
			// time when ball definitions reload.
			NotificationCenter.getDefaultCenter().addObserver(this, "bowlingBallsReloaded", "BowlingBallsChanged", null);
			
			// The cast relies on the identifier resolving to a SpecialBall; userDataWithIdentifier
			// builds this class only for identifiers in specialBalls. subtracker may still be null
			// at this point.
			charge = new EnergySaver(subtracker, "energy", 1, ((SpecialBall)BowlingBall.getBowlingBall(identifier)).getTotalChargeTime());
			charge.setPeriodicNotificationInterval(1);
		}
		
		@Deprecated
		public EnergySaver getCharge()
		{
			// Forces the child tracker to exist before charge is handed out; on first creation
			// createdSubtracker reloads charge onto it.
			getSubtracker(true);
			return charge;
		}
		
		@Override
		protected void setSubtracker(ChangeTracker subtracker)
		{
			super.setSubtracker(subtracker);
			
			// Without this, charge would keep reading and writing the tracker the record just
			// left.
			charge.reloadData(subtracker);
			charge.setPeriodicNotificationInterval(1);
		}
		
		@Override
		protected void createdSubtracker()
		{
			// Runs inside getSubtracker's lock right after the lazy creation, so charge moves off
			// its null or old tracker.
			charge.reloadData(getSubtracker(false));
		}
		
		void bowlingBallsReloaded(Notification n)
		{
			charge.setChargeRate(((SpecialBall)ball()).getTotalChargeTime());
		}
	}
	
	private static ChangeTracker _tracker;
	private static Map<String, BowlingBallUserData> identifierToUserData = new HashMap<String, BowlingBallUserData>();
	
	private static Set<String> specialBalls = new HashSet<String>(Arrays.asList("bomb", "split", "lightning"));
	
	@Deprecated
	public static void initializeWithData(ChangeTracker tracker)
	{
		_tracker = tracker;
		
		final List<BowlingBallUserData> userDatas = new ArrayList<BowlingBallUserData>();

		synchronized (identifierToUserData)
		{
			// Only records already cached are rebound here; records built later get their tracker
			// in userDataWithIdentifier. Records whose key the new root lacks keep their old
			// subtracker.
			for (String key : identifierToUserData.keySet())
			{
				if (tracker.containsKey(key))
				{
					BowlingBallUserData bbud = identifierToUserData.get(key);
					userDatas.add(bbud);
					bbud.setSubtracker(tracker.getChangeTracker(key));
				}
			}			
		}
		
		// Must follow the assignment to _tracker, because it reads the legacy lists from it and
		// any record it creates binds to it.
		upgradeLegacyData();
		
		// Only the records rebound above are re-checked; records created during the legacy upgrade
		// are not in userDatas.
		Director.runOnMainThread("initializeWithData", () ->
		{
			for (BowlingBallUserData bbud : userDatas)
			{
				bbud.checkOwned();
			}
			EnergyManager.ballsLoaded();
		});
	}
	
	@Deprecated
	public static void reinitializeWithData(ChangeTracker tracker)
	{
		initializeWithData(tracker);
	}
	
	@Deprecated
	public static void saveData(ChangeTracker tracker)
	{
	}
	
	@Deprecated
	public static void reset()
	{
		final List<BowlingBallUserData> userDatas;
		synchronized (identifierToUserData)
		{
			userDatas = new ArrayList<BowlingBallUserData>(identifierToUserData.values());
			// Detaches each record from its tracker but keeps it cached, so reads return defaults
			// until a write creates a new child.
			for (BowlingBallUserData bbud : identifierToUserData.values())
				bbud.doReset();
		}
				
		
		Director.runOnMainThread("reset", () ->
		{
			for (BowlingBallUserData bbud : userDatas)
			{
				bbud.checkOwned();
			}
		});	
	}
	
	@Deprecated
	public static BowlingBallUserData userDataWithIdentifier(String identifier)
	{
		// Read once so containsKey and getChangeTracker below see the same root even if
		// initializeWithData swaps it.
		ChangeTracker tracker = _tracker;

		synchronized(identifierToUserData)
		{
			BowlingBallUserData result = identifierToUserData.get(identifier);

			if (result == null)

			{
				ChangeTracker subtracker = null;
				// An existing child is attached only when the root already has one; otherwise it
				// stays null until a write calls getSubtracker(true).
				if (tracker != null && tracker.containsKey(identifier))
					subtracker = tracker.getChangeTracker(identifier);
				if (specialBalls.contains(identifier))
					result = new SpecialBowlingBallUserData(identifier, subtracker);
				else
					result = new BowlingBallUserData(identifier, subtracker);
				identifierToUserData.put(identifier, result);
			}
			return result;
		}
	}
	
	/**
	 * Marks every ball named in the root's "owned" and "unlocked" lists. The lists are left in
	 * place, so running again only re-sets flags that are already true, which the setters skip.
	 */
	private static void upgradeLegacyData()
	{
		ChangeTracker tracker = _tracker;

		{
			List<String> owned = tracker.getList(OWNED_KEY);
			if (owned != null)
				if (!owned.isEmpty())
				{
					for (String identifier : owned)
					{
						BowlingBallUserData data = userDataWithIdentifier(identifier);
						data.setOwned(true);
					}
				}
		}
		{
		   List<String> unlocked = tracker.getList(UNLOCKED_KEY);
		   if (unlocked != null)
		      if (!unlocked.isEmpty())
		      {
		         for (String identifier : unlocked)
		         {
		            BowlingBallUserData data = userDataWithIdentifier(identifier);
		            data.setUnlocked(true);
		         }
		      }
		}
	}
	
	@Deprecated
	public static final String BOWLING_BALL_STATE_ON_PRO_SHOP_LAST_VIEWED_CHANGED_NOTIFICATION = "PBABowlingBallProShopLastViewedChanged";
	@Deprecated
	public static final String BOWLING_BALL_STATE_ON_DETAIL_LAST_VIEWED_CHANGED_NOTIFICATION = "PBABowlingBallDetailLastViewedChanged";
	@Deprecated
	public static final String BOWLING_BALL_OWNED_CHANGED_NOTIFICATION = "PBABowlingBallOwnedChanged";

	private static String OWNED_KEY = "owned";
	private static String UNLOCKED_KEY = "unlocked";

	private static String BALL_STATE_ON_PRO_SHOP_LAST_VIEWED_KEY = "ballStateOnProShopLastViewed";
	private static String BALL_STATE_ON_DETAIL_LAST_VIEWED_KEY = "ballStateOnDetailLastViewed";

	private String identifier;
	
	private ChangeTracker subtracker;

	private BowlingBallUserData() {}

	private BowlingBallUserData(String identifier, ChangeTracker subtracker)
	{
		this.identifier = identifier;
		this.subtracker = subtracker;
	}
	
	@Deprecated
	public String identifier()
	{
		return identifier;
	}

	private synchronized void doReset()
	{
		subtracker = null;
	}
	
	@Deprecated
	public BowlingBall ball() { return BowlingBall.getBowlingBall(identifier); }
	
	@Deprecated
	public boolean owned() 
	{ 
		if (subtracker == null)
			return false;
		else
			return getSubtracker(false).getBoolean(OWNED_KEY);
	}
	
	@Deprecated
	public void setOwned(boolean b) 
	{
		// Comparing first keeps a no-op call from creating a child tracker or marking data dirty.
		// Clearing removes the key rather than storing false, and never creates a tracker.
		if (b != owned())
		{
			if (b)
			{
				getSubtracker(true).setTrue(OWNED_KEY);
			}
			else if (subtracker != null)
			{
				getSubtracker(false).removeValue(OWNED_KEY);
			}

			checkOwned();
			PersistentData.markDirty(8);
		}
	}
	
	@Deprecated
	public boolean unlocked()
	{ 
		if (subtracker == null)
			return false;
		else
			return getSubtracker(false).getBoolean(UNLOCKED_KEY);
	}
	
	@Deprecated
	public void setUnlocked(boolean b)
	{
		// Same pattern as setOwned, but without the checkOwned call.
		if (b != unlocked())
		{
			if (b)
			{
				getSubtracker(true).setTrue(UNLOCKED_KEY);
			}
			else if (subtracker != null)
			{
				getSubtracker(false).removeValue(UNLOCKED_KEY);
			}

			PersistentData.markDirty(8);
		}
	}
	

	@Deprecated
	public BowlingBallData.ViewingState getBallStateOnProShopLastViewed()
	{
		// The stored int is used as an index into ViewingState.values(), so it must be a valid
		// ordinal; with no tracker the first constant is returned.
		return BowlingBallData.ViewingState.values()[subtracker == null ? 0 : getSubtracker(false).getInt(BALL_STATE_ON_PRO_SHOP_LAST_VIEWED_KEY)];
	}
	
	
	@Deprecated
	public BowlingBallData.ViewingState getBallStateOnDetailLastViewed()
	{
		return BowlingBallData.ViewingState.values()[subtracker == null ? 0 : getSubtracker(true).getInt(BALL_STATE_ON_DETAIL_LAST_VIEWED_KEY)];
	}
	
	
	/**
	 * Creates the child from the root only when asked and a root exists; otherwise it returns the
	 * current value, which may be null.
	 */
	protected synchronized ChangeTracker getSubtracker(boolean createIfNeeded)
	{
		ChangeTracker tracker = _tracker;
		if (createIfNeeded && subtracker == null && tracker != null)
		{
			subtracker = tracker.getChangeTracker(identifier);
			createdSubtracker();
		}
		
		return subtracker;
	}
	
	protected synchronized void setSubtracker(ChangeTracker subtracker)
	{
		this.subtracker = subtracker;
	}
	
	/**
	 * Hook run after loads, resets and ownership changes; it does nothing here.
	 */
	void checkOwned()
	{
	}
	
	protected void createdSubtracker() {}
}

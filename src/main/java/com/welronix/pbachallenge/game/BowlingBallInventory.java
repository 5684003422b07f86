/*
 * Tracks which bowling balls the user owns as a set of identifiers plus separate counts of special
 * and regular balls. dataLoaded rebuilds this from each ball's user data and subscribes to that
 * data's owned-changed notifications. ownedChanged then adds or removes one identifier per
 * notification. Either path sends the OWNED bonus event only for a ball whose set entry actually
 * changed.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.userdata.BowlingBallUserData;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * BowlingBallInventory keeps track of bowling balls the user owns.
 */
public class BowlingBallInventory
{
	/**
	 * Created once in the static block, though the public constructor still allows other
	 * instances.
	 */
	private static final BowlingBallInventory instance;
	
	static
	{
		instance = new BowlingBallInventory();
	}
	
	public static BowlingBallInventory sharedInventory()
	{
		return instance;
	}
	
	private Set<String> ownedBallIdentifiers;
	/**
	 * With ownedSpecialCount this mirrors the set: each identifier counts once, in the bucket its
	 * ball's type picks.
	 */
	int ownedRegularCount;
	int ownedSpecialCount;
	
	public BowlingBallInventory()
	{
		ownedBallIdentifiers = new HashSet<String>();
	}
	
	public synchronized void dataLoaded()
	{
		List<BowlingBall> newOwned = new ArrayList<BowlingBall>();
		// Removing earlier subscriptions first keeps a repeated load from observing each ball
		// twice.
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBABowlingBallOwnedChanged", null);
		ownedBallIdentifiers.clear();
		ownedRegularCount = 0;
		ownedSpecialCount = 0;
		
		for( BowlingBall ball : BowlingBall.getBowlingBalls() )
		{
			BowlingBallUserData userData = ball.getUserData();
			NotificationCenter.getDefaultCenter().addObserver(this, "ownedChanged", "PBABowlingBallOwnedChanged", userData);
			if( userData.owned() )
			{
				addOwnedBall(ball.getIdentifier());
				newOwned.add(ball);
			}
		}
		// Events are sent after the loop, so handlers see final counts rather than a partly
		// rebuilt inventory.
		for( BowlingBall ball : newOwned )
		{
			ball.sendBonusEvent(SpecialTrigger.Event.OWNED, null, Dictionary.dictionaryWithObjectsAndKeys(ball, "ball"));
		}
	}
	
	public synchronized int numberOfOwnedBowlingBalls()
	{
		return ownedRegularCount + ownedSpecialCount;
	}
	
	public synchronized int numberOfOwnedRegularBalls()
	{
		return ownedRegularCount;
	}
	
	public synchronized int numberOfOwnedSpecialBalls()
	{
		return ownedSpecialCount;
	}
	
	void ownedChanged(Notification note)
	{
		BowlingBallUserData info = (BowlingBallUserData) note.getObject();
		boolean newOwned = info.owned();
		String identifier = info.identifier();
		boolean changed;
		
		// Only the set and count update is locked; the event below is sent after release.
		synchronized( this )
		{
			if( newOwned )
			{
				changed = addOwnedBall(identifier);
			}
			else
			{
				changed = removeOwnedBall(identifier);
			}
		}
		
		// Also true after a removal; a notification repeating the current state sends nothing.
		if( changed )
		{
			BowlingBall ball = BowlingBall.getBowlingBall(identifier);
			ball.sendBonusEvent(SpecialTrigger.Event.OWNED, null, Dictionary.dictionaryWithObjectsAndKeys(ball, "ball"));
		}
	}

	private synchronized boolean addOwnedBall(String identifier)
	{
		// Set.add returns false for a present identifier, so duplicates never bump a count.
		if( ownedBallIdentifiers.add(identifier) )
		{
			BowlingBall ball = BowlingBall.getBowlingBall(identifier);
			if( ball instanceof SpecialBall )
			{
				ownedSpecialCount++;
			}
			else
			{
				ownedRegularCount++;
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	private synchronized boolean removeOwnedBall(String identifier)
	{
		if( ownedBallIdentifiers.remove(identifier) )
		{
			BowlingBall ball = BowlingBall.getBowlingBall(identifier);
			if( ball instanceof SpecialBall )
			{
				ownedSpecialCount--;
			}
			else
			{
				ownedRegularCount--;
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	public void findInCategory(String categoryName, List<BowlingBall> ownedBalls, List<BowlingBall> unownedBalls)
	{
		// A null or empty name matches every regular ball.
		boolean categoryMatters = categoryName != null && categoryName.length() > 0;
		
		for( BowlingBall ball : BowlingBall.getRegularBalls() )
		{
			if( !categoryMatters || ball.getCategories().contains(categoryName) )
			{
				boolean owned = ball.owned();
				// Ownership is read from the ball, not the set; a null list skips that side, and
				// hidden unowned balls are never listed.
				if( owned && ownedBalls != null )
				{
					ownedBalls.add(ball);
				}
				else if( !owned && !ball.hidden() && unownedBalls != null )
				{
						unownedBalls.add(ball);
				}
			}
		}
	}


}

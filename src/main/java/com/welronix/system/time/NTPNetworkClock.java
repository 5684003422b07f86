package com.welronix.system.time;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This class keeps track of the difference between the device's clock and NTP
 * network time. NTP is queried at periodic intervals to keep device clock drift
 * in check.
 */
public class NTPNetworkClock
{
	/** The NTP server; the system property ntp.server points the code at another one (a replacement on this machine). */
	private static final String NTP_SERVER = System.getProperty("ntp.server");
	/** The NTP servers' UDP port; the system property ntp.port gives another one. */
	private static final int NTP_PORT = Integer.getInteger("ntp.port", NtpV3Packet.NTP_PORT);

	/**
	 * Created eagerly. The constructor installs the default domain list, so getNTPDomains has a
	 * list before any caller sets one.
	 */
	private static NTPNetworkClock instance = new NTPNetworkClock();
	
	public static NTPNetworkClock getSharedNetworkClock()
	{
		return instance;
	}
	
	private NTPUDPClient client;
	private String[] ntpDomains;
	private List<NTPNetAssociation> associations;
	private ScheduledExecutorService ntpThreads;
	private volatile long deviceTimeOffset;
	
	public static final String TIME_UPDATED_NOTIFICATION = "NTPNetworkClockTimeUpdated";
	public static final String CLOCK_STOPPED_NOTIFICATION = "NTPNetworkClockTimeStopped";
	
	private NTPNetworkClock()
	{
		client = new NTPUDPClient();
		// A query may take no longer than the shortest polling interval.
		client.setDefaultTimeout((int) TimeUnit.SECONDS.toMillis(NTPNetAssociation.INTERVALS_SECONDS[0]));

		// Make a default set of NTP domain names.
		setNTPDomains(NTP_SERVER != null ? new String[]{NTP_SERVER} : new String[]{"ntp1.clock.example", "ntp2.clock.example", "ntp3.clock.example", "ntp4.clock.example"});
	}
	
	
	/**
	 * Gets the NTP domains being used.
	 * 
	 * @return the NTP domains
	 */
	public String[] getNTPDomains()
	{
		return ntpDomains;
	}
	
	/**
	 * Specifies which NTP lookup domains to use. Ignored once associations have been created.
	 * @param ntpDomains Incoming array of NTP servers, used by createAssociations.
	 */
	public synchronized void setNTPDomains(String[] ntpDomains)
	{
		// Associations have already been created.
		if (ntpThreads != null)
		{
			return;
		}

		this.ntpDomains = ntpDomains;
	}
	
	/**
	 * Create a bunch of new associations; will auto start them as they become live
	 */
	public synchronized void createAssociations()
	{
		
		// Associations have already been created.
		if (ntpThreads != null)
		{
			return;
		}
		
		// New List
		associations = new ArrayList<NTPNetAssociation>(ntpDomains.length);
		
		// Use a thread pool in case we have a lot of NTP servers that we
		// need to send concurrent queries to. Without the threadpool, we would be
		// waiting for each server to process and return.
		final ScheduledExecutorService threadsAtStart = Executors.newScheduledThreadPool(0);
		// A non-null ntpThreads means associations exist. It stays set until finishAssociations
		// clears it. It makes setNTPDomains and createAssociations no-ops, and tasks compare it
		// with threadsAtStart to detect a shutdown.
		ntpThreads = threadsAtStart;
		
		// The count needs to be in a separate object if it's used by inners.
		final int[] doneCount = new int[] { 0 };
		
		// Every domain task that is not stopped by a shutdown increments doneCount exactly once,
		// even when its lookup fails. That way the count reaches this value after the last lookup.
		final int numNTPDomains = ntpDomains.length;
		
		for (final String domain : ntpDomains)
		{
			ntpThreads.submit(new Runnable()
			{
				public void run()
				{
					// Checked before the DNS lookup, so a task that starts after
					// finishAssociations does no network work.
					synchronized (NTPNetworkClock.this)
					{
						// Threads have already been shut down.
						if (threadsAtStart != ntpThreads)
						{
							return;
						}
					}
					
					// Build the list of associations for this domain.
					ArrayList<NTPNetAssociation> localAssociations = null;
					
					try
					{	
						// Stays null when the domain yields no addresses. localAssociations is
						// only assigned after the loop, so a domain that throws part-way adds
						// nothing to the list.
						ArrayList<NTPNetAssociation> domainAssociations = null;
						
						// Get all IP addresses from the domain
						for (InetAddress ip : InetAddress.getAllByName(domain))
						{
							if (domainAssociations == null)
							{
								domainAssociations = new ArrayList<NTPNetAssociation>();
							}
							
							
	                        // Make the NTP Association from IP
	                        NTPNetAssociation assoc = new NTPNetAssociation(ip, client, ntpThreads);
	                        
	                        // Observe several notification from the association
	                        NotificationCenter.getDefaultCenter().addObserver( NTPNetworkClock.this, "associationUpdated", NTPNetAssociation.ASSOCIATION_UPDATED_NOTIFICATION, assoc);
	                        NotificationCenter.getDefaultCenter().addObserver( NTPNetworkClock.this, "associationFailure", NTPNetAssociation.ASSOCIATION_FAILURE_NOTIFICATION, assoc);
	                        NotificationCenter.getDefaultCenter().addObserver( NTPNetworkClock.this, "associationLost", NTPNetAssociation.ASSOCIATION_LOST_NOTIFICATION, assoc);

	                        // Add to list of association waiting to start.
	                        domainAssociations.add(assoc);							
						}
						
						// Only keep the associations once the whole domain has been processed.
						localAssociations = domainAssociations;
					}
					catch (UnknownHostException e)
					{
						Log.w("Unknown NTP Domain %s.",domain);
					}
					catch (Exception e)
					{
						Log.e("Error while fetching NTP domain %s.",e,domain);
					}
					
                    // Checked again because finishAssociations may have run during the lookup. The
                    // associations list is null by then.
                    synchronized( NTPNetworkClock.this )
                    {
    					// Threads have already been shut down.
    					if (threadsAtStart != ntpThreads)
    					{
    						return;
    					}
					
						if (localAssociations != null)
						{
							associations.addAll(localAssociations);
						}

						doneCount[0]++;
						// Whichever domain task finishes last starts every association. The
						// counter is only touched under the clock's lock.
						if ( doneCount[0] == numNTPDomains)
						{
					        startAssociations();
						}						
					}
				}
			});
		}
	}
	
	/**
	 * An association has made a success query of its server
	 * 
	 * @param notification
	 */
	void associationUpdated(Notification notification)
	{
		// Called on a pool thread. The average is rebuilt from all associations whenever any one
		// of them updates.
		this.offsetAverage();

		// Notify Others.
		NotificationCenter.getDefaultCenter().postNotification(TIME_UPDATED_NOTIFICATION, this);
	}
	
	/**
	 * An association has had repeated bad results.
	 * 
	 * @param notification
	 */
	void associationFailure(Notification notification)
	{
	}

	/**
	 * An association has been lost; disable further attempts to use it
	 * 
	 * @param notification
	 */
	synchronized void associationLost(Notification notification)
	{
			
		// Remove Association
		NTPNetAssociation association = (NTPNetAssociation )notification.getObject();
		associations.remove(association);
		
		// When the last association is lost, the whole clock shuts down and posts
		// CLOCK_STOPPED_NOTIFICATION.
		if (associations.size() == 0)
		{
			finishAssociations();
		}
	}
	
	/**
	 * Compute and set true offset based on samples (does some fancy stuff to try for best results).
	 */
	private synchronized void offsetAverage()
	{
		// If no association has a good sample, the offset stays 0 and networkTime equals device
		// time.
		long offsetSum = 0;
		
		// Create a sortable copy of the associations 
		List<NTPNetAssociation> activeAssoc = new ArrayList<NTPNetAssociation>(associations);
				
		// Sort copy of associations by their dispersion
		Collections.sort( activeAssoc, new Comparator<NTPNetAssociation>(){
		  public int compare(NTPNetAssociation o1, NTPNetAssociation o2) {
		    // Casting a raw long difference to int could flip its sign. signum keeps only -1, 0 or
		    // 1.
		    return (int)Math.signum(o1.getDispersion() - o2.getDispersion());
		  }
		});
		
		// Use up to the best 8 associations for updating our device time offset.
		int avgCounter = 0;
		for (NTPNetAssociation timeAssoc : activeAssoc)
		{
			// Long.MAX_VALUE marks an association with no good result. Sorted ascending, these
			// fall at the end.
			if (timeAssoc.getDispersion() >= Long.MAX_VALUE)
			{
				continue;
			}
			avgCounter++;
			offsetSum += timeAssoc.getOffset();
			
			// The lowest-dispersion associations win. For example, usable offsets 10, 20 and 30
			// give 60 / 3 = 20 ms.
			if (avgCounter >= 8)
			{
				break;
			}
		}
		// Long division truncates toward zero. For example, 50 / 3 gives 16.
		if (avgCounter > 0)
			offsetSum /= avgCounter;
		deviceTimeOffset = offsetSum;
	}
	
	/**
	 * Starts NTP update after time updates elapse
	 */
	private void startAssociations()
	{
		// Runs under the clock's lock from the last domain task. With no addresses resolved, the
		// clock shuts itself down.
		if (associations.size() > 0)
		{
			for (NTPNetAssociation association : associations)
			{
				association.enable();
			}
		}
		else
		{
			finishAssociations();
		}
	}

	/**
	 * Release resources for NTP service
	 */
	public synchronized void finishAssociations()
	{
		if (this.ntpThreads != null)
		{
	        ntpThreads.shutdownNow();
	        ntpThreads = null;
			
			// deviceTimeOffset is kept, so networkTime keeps applying the last computed offset
			// after shutdown.
			this.associations = null;
			
			// Stop listening for notifications from the associations.
			NotificationCenter.getDefaultCenter().removeObserver(this);
			
			// Notify Others.
			NotificationCenter.getDefaultCenter().postNotification(CLOCK_STOPPED_NOTIFICATION, this);
		}
	}

	
	/**
	 * Will return the device's calculated offset from network time to achive network time
	 * 
	 * @return offset in milliseconds
	 */
	public long networkTimeOffset()
	{
		// Read without locking. It is added to System.currentTimeMillis, so a positive value means
		// network time is ahead of the device.
		return deviceTimeOffset;
	}
	
	/**
	 * Return network time
	 * 
	 * @return calculated net time as UTC time since epoch in milliseconds
	 */
	public long networkTime()
	{
		return System.currentTimeMillis() + networkTimeOffset();
	}
	
	/**
	 * Polls one server address and keeps the last MAX_RESULTS responses. It reschedules itself on
	 * the shared pool with an interval chosen from the stratum and the stability of its offsets.
	 */
	private static class NTPNetAssociation implements Runnable {
		
		private final static String ASSOCIATION_UPDATED_NOTIFICATION = "NTPNetAssociationUpdated";
		private final static String ASSOCIATION_FAILURE_NOTIFICATION = "NTPNetAssociationFailure";
		private final static String ASSOCIATION_LOST_NOTIFICATION = "NTPNetAssociationLost";
		
		// The intervals to schedule queries, in seconds.
		private static final long INTERVALS_SECONDS[] = new long[]  {60,120,180,360,720,1440,2880};
        private int intervalIndex = 0; // offsets into above series, increments on slow response and resets on fast ones
        
        private NTPUDPClient client;
        private InetAddress addr;
        private ScheduledFuture<?> future;
        private ScheduledExecutorService scheduler;

    	private List<TimeInfo> results;

        private long avgOffset;
        /**
         * Long.MAX_VALUE means no good sample yet. offsetAverage skips such associations.
         */
        private long avgDispersion = Long.MAX_VALUE;

        private static final int MAX_RESULTS = 8;


		public NTPNetAssociation(InetAddress addr, NTPUDPClient client, ScheduledExecutorService scheduler) throws UnknownHostException
		{
	        this.addr = addr;
	        this.client = client;
	        this.scheduler = scheduler;
	        
	        // The results will have up to MAX_RESULTS elements.
	        this.results = new LinkedList<TimeInfo>();
		}
		
		/**
		 * Run executes a single query, and stores the resulting information. Afterwards
		 * it evaluates the recent results to detect the best polling intervals.
		 */
		@Override
		public void run()
		{
			try 
			{
				// Start query to time server.
				TimeInfo time = client.getTime(this.addr, NTP_PORT);
				// Fills in the offset that goodInfo requires to be non-null.
				time.computeDetails();
				
				// Remove old results.
				if (results.size() >= MAX_RESULTS)
				{
					// Sliding window: the oldest result is dropped first, so results never exceeds
					// MAX_RESULTS.
					results.remove(0);
				}
				
				// Add new result.
				results.add(time);
				
				this.evaluateRecentData();
			} 
			catch (IOException e) 
			{	
				// A failed query adds no result, but the association is still rescheduled.
				this.evaluateRecentData();
			}
		}
		
		/**
		 * Evaluates the data to see if it appears valid. This could probably be 
		 * beefed up a bit.
		 */
		private boolean goodInfo(TimeInfo oldInfo)
		{
			boolean isGood = true;
			
			NtpV3Packet message = oldInfo.getMessage();
			double rootDispersion = message.getRootDispersionInMillis();
			
			if (oldInfo.getOffset() == null)
			{
				// No offset.
				isGood = false;
				
			}
			else if (rootDispersion <= 0)
			{
				// Invalid root dispersion.
				isGood = false;
			}			
			else if (rootDispersion > 100)
			{
				// Too high root dispersion appears, since it has to do with dispersion delays. 
				// Not sure what an appropriate value is, but 100 ms seems high.
				isGood = false;
			}
			else if ( message.getStratum() <= 0)
			{
				// Invalid stratum.
				isGood = false;
			}
			else if ( message.getMode() != NtpV3Packet.MODE_SERVER)
			{
				// Not a server response (mode 4).
				isGood = false;
			}
			else if ( Math.abs( message.getReferenceTimeStamp().getTime() - message.getTransmitTimeStamp().getTime()) >= 1000 * 60 * 60)
			{
				// Reference time stamp this is off by an hour or more are bad. Not sure if 
				// an hour is appropriate. It could be smaller I guess, but we would likely
				// never track it down.
				isGood = false;
			}
		
			return isGood;
		}
		
		private void evaluateRecentData()
		{	
			long recentLargestOffset;
			long recentSmallestOffset;
			int recentBadCount = 0;
			int recentGoodCount = 0;
			int recentStratum = 0;
			
			// Locks this association, the same monitor that schedule uses.
			synchronized( this )  
			{
	            // Reset data to eval.
	            recentSmallestOffset = Integer.MAX_VALUE;
	            recentLargestOffset = Long.MIN_VALUE;
				
				long calcOffsetAccum = 0;
				int calcRootDispersionAccum = 0;
				
				for (TimeInfo oldInfo : results)
				{
					if (this.goodInfo(oldInfo))
					{
						recentGoodCount ++;
						
						// Average offset calc.
						long realOffset = oldInfo.getOffset();
						calcOffsetAccum += realOffset;	
						recentLargestOffset = Math.max(recentLargestOffset, realOffset);
						recentSmallestOffset = Math.min(recentSmallestOffset, realOffset);
						
						// Average root dispersion.
						calcRootDispersionAccum += oldInfo.getMessage().getRootDispersionInMillis();
						
						// Track the stratum of the latest good result.
						recentStratum = oldInfo.getMessage().getStratum();
					}
					else
					{
						// Data is bad. Should we move interval off of the old
						// stratum detection?
						recentBadCount ++;
					}
				}
				
				// Determine the value of the current results if the are valid.
				if ( recentGoodCount > 0)
				{
					avgOffset = calcOffsetAccum / recentGoodCount;
					avgDispersion = calcRootDispersionAccum / recentGoodCount;
				}
				else
				{
					avgOffset = 0;
					avgDispersion = Long.MAX_VALUE;
				}
			}
			
			boolean recentOffsetStable = false;
			// Stability is only judged on a full window of eight good results. For example,
			// offsets spanning 40 to 220 ms differ by 180, which is under 200, so they count as
			// stable.
			if (recentGoodCount == MAX_RESULTS)
			{
                if ((recentLargestOffset - recentSmallestOffset) < 200)
                {
                	// The results have been within a certain bandwidth.
                	recentOffsetStable = true;
                }
			}

			if ( recentGoodCount > 0)
			{
				// Let others know that the last time update was good.
				NotificationCenter.getDefaultCenter().postNotification( ASSOCIATION_UPDATED_NOTIFICATION, this);
			}
			else if ( recentBadCount > 3)
			{
				// Notify that we have had more than 3 bad results.
				NotificationCenter.getDefaultCenter().postNotification( ASSOCIATION_FAILURE_NOTIFICATION, this);				
			}
			
			// Stratum 1 waits 720 s when stable and 360 s otherwise. Stratum 2 waits 360 s or 180
			// s. Deeper strata wait 180 s or 60 s.
			if ( recentStratum == 1)
			{
				// If the time from the server is stable, ping less often. Otherwise,
				// ping fairly often.
				intervalIndex = recentOffsetStable? 4 : 3;
			}
			else if ( recentStratum == 2)
			{
				// If the time from the server is stable, ping less often. Otherwise,
				// ping more often.
				intervalIndex = recentOffsetStable? 3 : 2;
			}
			else if ( recentStratum > 2)
			{
				// If the time from the server is stable, ping less often. Otherwise,
				// ping more often.
				intervalIndex = recentOffsetStable? 2 : 0;
			}
			else
			{
				// With no good result in the window, each run backs off one step: 60, 120, 180,
				// 360 s and so on. Stepping past 2880 s posts ASSOCIATION_LOST_NOTIFICATION and
				// stops rescheduling.
				if (++intervalIndex >= INTERVALS_SECONDS.length )
				{
					// The server hasn't given good results in a long time.
					NotificationCenter.getDefaultCenter().postNotification(ASSOCIATION_LOST_NOTIFICATION, this);
                    
					Log.w("NTP Server %s hasn't responded well in a long time. Stopping requests.",addr.toString());
                    return;
                }
			}
			
            // Schedule the next run.
            schedule(INTERVALS_SECONDS[intervalIndex] * 1000);
		}
		
		/**
		 * Schedules the next time to query the server.
		 * @param delayMillis How long in milliseconds.
		 */
		private synchronized void schedule(long delayMillis)
		{
            // Keeps at most one pending query per association.
            if (this.future != null)
            {
                future.cancel(true);
            }

			this.future = scheduler.schedule( this, delayMillis, TimeUnit.MILLISECONDS );
		}
		
		public void enable() {
	        // Set our association to check for timing offsets somewhere between 0 and 5 seconds from now
	        long rndDelay  = Random.sharedRandom.nextLong(5 * 1000);
	        // A random start spreads the first queries so the servers are not all queried at the
	        // same moment.
	        schedule(rndDelay);
	    }

	    public long getOffset() {
	        return avgOffset;
	    }
	    
	    public long getDispersion() {
	        return avgDispersion;
	    }
	}

}

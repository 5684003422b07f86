/*
 * Holds interstitial ad timing settings, which are fixed at construction, together with the time
 * the last interstitial was displayed, which is the only value that can change afterwards.
 */
package com.welronix.pbachallenge.util;

public class InterstitialAdPointInfo
{
  private boolean globalTimingEnabled = false;
  private int firstTimeInterval = 0;
  private int startAppTimeInterval = 0;
  private int timeInterval = 0;
  private long lastInterstitialDisplayedTime;

  /**
   * Only the display time is set; global timing stays disabled and all three intervals stay at 0.
   */
  public InterstitialAdPointInfo(long lastInterstitialDisplayedTime)
  {
    this.lastInterstitialDisplayedTime = lastInterstitialDisplayedTime;
  }

  public InterstitialAdPointInfo(boolean globalTimingEnabled, int firstTimeInterval,
      int startAppTimeInterval, int timeInterval, long lastInterstitialDisplayedTime)
  {
    super();
    this.globalTimingEnabled = globalTimingEnabled;
    this.firstTimeInterval = firstTimeInterval;
    this.startAppTimeInterval = startAppTimeInterval;
    this.timeInterval = timeInterval;
    this.lastInterstitialDisplayedTime = lastInterstitialDisplayedTime;
  }

  public boolean isGlobalTimingEnabled()
  {
    return globalTimingEnabled;
  }

  public int getFirstTimeInterval()
  {
    return firstTimeInterval;
  }

  public int getStartAppTimeInterval()
  {
    return startAppTimeInterval;
  }

  public int getTimeInterval()
  {
    return timeInterval;
  }

  public long getLastInterstitialDisplayedTime()
  {
    return lastInterstitialDisplayedTime;
  }

  /**
   * The single mutator, so stored timing settings stay as constructed while the last display time
   * can be updated.
   */
  public void setLastInterstitialDisplayedTime(long lastInterstitialDisplayedTime)
  {
    this.lastInterstitialDisplayedTime = lastInterstitialDisplayedTime;
  }
}

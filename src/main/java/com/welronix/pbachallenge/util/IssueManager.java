/*
 * Writes diagnostic lines to per-type issue logs through IssueDebug and mirrors each one to the
 * debug log. Constructing an instance registers pause, resume and shutdown hooks, and each hook
 * logs the owned-ball list plus a lifecycle line under DATA_LOSS; shutdown then calls
 * IssueDebug.cleanUp. Each LogIssue line is prefixed with cached stats that are refreshed
 * asynchronously on the main thread, so a line carries the values from an earlier refresh.
 */
package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.stores.CurrencyType;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.IssueDebug;
import com.welronix.util.Log;
import com.welronix.util.ReflectionUtils;

import java.util.Locale;

public class IssueManager
{
  // Current issue types we're logging
  public static enum IssueType
  {
    DATA_LOSS, IAP, BRAINCLOUD,
  }

  /**
   * Stays null until the constructor runs; the most recently constructed instance is the one
   * returned.
   */
  private static IssueManager instance;

  /**
   * Returned as-is until the first main-thread refresh finishes, so the earliest log lines carry
   * "UNKNOWN".
   */
  private static String currentStats = "UNKNOWN";
  /**
   * True while a refresh is queued, which prevents a second one from being scheduled.
   */
  private static boolean updatingStats;
  public static IssueManager getInstance()
  {
    return instance;
  }

  public IssueManager()
  {
    // The hooks are found by method name through MethodRunner, so renaming onPause, onResume or
    // onShutdown breaks their registration.
    ConcreteApplication.getConcreteApplication().runBeforePause(new ReflectionUtils.MethodRunner(this, "onPause"));
    ConcreteApplication.getConcreteApplication().runBeforeResume(new ReflectionUtils.MethodRunner(this, "onResume"));
    ConcreteApplication.getConcreteApplication().runBeforeShutdown(new ReflectionUtils.MethodRunner(this, "onShutdown"));
    instance = this;

    IssueDebug.setupIssueDebug(IssueType.DATA_LOSS.toString(), 200*1024); // Max 200Kb log files
  }

  // Writes a message to the issue log file
  public static void LogIssue(IssueType type, String message)
  {
    IssueDebug.log(type.toString(), statValues() + " " + message);
    Log.tagD("IssueDebug", message);
  }

  public static void LogOwnedBalls(IssueType type)
  {
    LogOwnedBalls(type, "");
  }

  public static void LogOwnedBalls(IssueType type, String note)
  {
    IssueDebug.log(type.toString(), "logging owned balls");
    Log.tagD("IssueDebug", "logging owned balls");

    // The ball list is read later on the main thread, so it is logged after the "logging owned
    // balls" line. Any exception is caught and logged as a single line instead.
    Director.runOnMainThread("LogOwnedBalls", () -> {
      try
      {
        String balls = "balls " + note + "-" + IssueManager.ownedBalls();
        IssueDebug.log(type.toString(), balls);
        Log.tagD("IssueDebug", balls);
      }
      catch (Exception e)
      {
        Log.tagD("IssueDebug", "couldn't log balls now: " + e);
      }
    });

  }

  // Gets the current set of issues we have log files for
  public static String[] GetIssues()
  {
    IssueType[] issues = IssueType.values();
    String[] issueNames = new String[issues.length];
    for (int i = 0; i < issues.length; i++)
    {
      // name() gives the declared constant name, so the result is DATA_LOSS, IAP, BRAINCLOUD in
      // that order.
      issueNames[i] = issues[i].name();
    }

    return issueNames;
  }

  void onShutdown()
  {
    LogOwnedBalls(IssueType.DATA_LOSS, "app exiting");
    LogIssue(IssueType.DATA_LOSS, "app exiting");

    IssueDebug.cleanUp();
  }

  void onPause()
  {
    LogOwnedBalls(IssueType.DATA_LOSS, "app pause");
    LogIssue(IssueType.DATA_LOSS, "app pause");
  }

  void onResume()
  {
    LogOwnedBalls(IssueType.DATA_LOSS, "app resume");
    LogIssue(IssueType.DATA_LOSS, "app resume");
  }

  private static String statValues()
  {
    // Gets the last known values of various stats.
    // Schedules a refresh on the main thread unless one is already pending

    if (!updatingStats)
    {
      updatingStats = true;

      Director.runOnMainThread("statValues", () -> {
        SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
        if (saveGame == null)
        {
          currentStats = "p:? t:? b:? l:?";
        }
        else
        {
          // Locale.US keeps the numbers in ASCII digits whatever the device locale; the output
          // looks like "p:1200 t:5 b:3 l:7".
          currentStats = String.format(Locale.US, "p:%d t:%d b:%d l:%d",
              saveGame.currency.getCurrency(CurrencyType.PINS).getBalance(),
              saveGame.currency.getCurrency(CurrencyType.TICKETS).getBalance(),
              saveGame.bowlingBalls.numberOfOwnedBowlingBalls(), saveGame.experienceManager.getLevel());
        }

        updatingStats = false;
      });
    }

    return currentStats;
  }

  /**
   * Packs ownership into hex numbers, one per group of eight balls, where bit k of a group is set
   * when ball group*8+k is owned. A group's value is appended when the next group starts, and the
   * final group is appended after the loop.
   */
  private static String ownedBalls()
  {
    // returns a packed string of owned bowling balls for logging
    BowlingBall[] balls = BowlingBall.getBowlingBalls();

    SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
    if (saveGame == null)
      return "Unknown";

    StringBuilder packedBalls = new StringBuilder(balls.length);

    int val = 0;
    for (int i = 0; i < balls.length; i++)
    {
      // Bit position within the current group of eight; when it wraps to 0 the finished group is
      // appended and the accumulator is cleared.
      int mod = i % 8;

      if (mod == 0)
      {
        packedBalls.append(Integer.toString(val, 16));
        val = 0;
      }

      if (balls[i].owned(saveGame))
      {
        val |= 1 << mod;
      }
    }

    // Appends the last, possibly partial, group; when there are no balls nothing is appended.
    if (balls.length != 0)
      packedBalls.append(Integer.toString(val, 16));

    return packedBalls.toString();
  }
}

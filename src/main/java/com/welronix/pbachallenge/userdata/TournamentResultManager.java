/*
 * Keeps each tournament's best place, best score with its game count, challenge completion and
 * seen flag in the save game's tournament records, fetched by id through getData. Most public
 * methods first call saveGame.checkThread. A new best place re-checks circuit and trophy
 * achievements and refreshes an analytics count of tournaments completed at bronze. A changed best
 * score clears its submitted flag and goes to the leaderboard, and a newly completed challenge
 * unlocks its achievement. Submitted flags are set only in success callbacks, so becomeCurrentGame
 * and authentication-change notifications retry whatever is still unsent until resignCurrentGame
 * removes the observer.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.gameservices.AchievementManager;
import com.welronix.pbachallenge.gameservices.LeaderboardsManager;
import com.welronix.pbachallenge.userdata.datastorage.TournamentData;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * This record will keep track of the best results for a tournament.
 */

public class TournamentResultManager {

  private SaveGame saveGame;

  public TournamentResultManager(SaveGame saveGame) {
    this.saveGame = saveGame;
  }

  /**
   * Publishes, as a string, how many tournaments Tournament.getTournamentCompletedCount counts at
   * StarState.BRONZE for this save game.
   */
  private void setTournamentProgressVariable() {
    Analytics.setVariable("tournament_progress", Integer.toString(Tournament.getTournamentCompletedCount(saveGame, StarState.BRONZE)));
  }

  /**
   * Lower places are better, and a stored 0 means no place yet, so the first place is always
   * taken. For example, with best 3, place 1 is stored and place 5 returns early, leaving the
   * analytics variable untouched. Once a best exists, a place of 0 or below is ignored.
   */
  public void updateBestPlace(String id, int place) {
    saveGame.checkThread();

    TournamentData tournamentData = saveGame.gameData.tournamentResults.getData(id);
    if (tournamentData.bestPlace == 0) {
      setBestPlace(id, place);
    } else if (place > 0 && place < tournamentData.bestPlace) {
      setBestPlace(id, place);
    } else {
      return;
    }
    setTournamentProgressVariable();
  }

  /**
   * A higher score replaces the best through setBestScore, which also submits it. A lower or equal
   * score leaves the record alone but is still sent to the leaderboard through
   * submitScoreForOtherTimeRanges.
   */
  public void updateBestScore(String id, int score, int numberOfGames) {
    saveGame.checkThread();

    TournamentData tournamentData = saveGame.gameData.tournamentResults.getData(id);
    if (score > tournamentData.bestScore) {
      setBestScore(id, score, numberOfGames);
    } else {
      submitScoreForOtherTimeRanges(id, score, numberOfGames);
    }
  }

  /**
   * Writes any place that differs, with no improvement check, so callers wanting only improvements
   * go through updateBestPlace. Trophy progress is re-checked only when the new place earns a
   * trophy.
   */
  public void setBestPlace(String id, int place) {
    saveGame.checkThread();

    TournamentData tournamentData = saveGame.gameData.tournamentResults.getData(id);
    if (tournamentData.bestPlace != place) {
      tournamentData.bestPlace = place;

      Tournament tournament = Tournament.getTournament(id);
      Circuit.getCircuitContainingTournament(tournament).checkAchievements(saveGame);
      if (tournament.hasTrophyForPlace(tournamentData.bestPlace)) {
        Tournament.checkTrophyAchievementProgress(saveGame);
      }
    }
  }

  public void setBestScore(String id, int score, int numberOfGames) {
    saveGame.checkThread();

    TournamentData tournamentData = saveGame.gameData.tournamentResults.getData(id);
    // A change in either score or round count clears scoreSubmitted, so submitScore treats the new
    // best as unsent.
    if (score != tournamentData.bestScore || numberOfGames != tournamentData.bestRounds) {
      tournamentData.bestScore = score;
      tournamentData.bestRounds = numberOfGames;
      tournamentData.scoreSubmitted = false;
      submitScore(id);
    }
  }

  /**
   * Sends the stored best only when it is unsent, was made over the tournament's full number of
   * games, the tournament has a leaderboard id and leaderboards are available.
   */
  private void submitScore(String id) {
    final Tournament tournament = Tournament.getTournament(id);
    if (tournament == null) {
      Log.w("Tournament null for %s", id);
    }
    final TournamentData data = saveGame.gameData.tournamentResults.getData(id);
    if (!data.scoreSubmitted && data.bestRounds == tournament.getNumberOfGames() && tournament.getLeaderboardID() != null) {
      if (LeaderboardsManager.getLeaderboardsAvailable()) {
        try {
          long score;
          if (LeaderboardsManager.getFixedPointScoresSupported()) {
            // Fixed-point scores are the per-game average times 100, rounded. For example, 1500
            // over 7 games gives 1500 * 100 / 7 = 21428.57, sent as 21429. Otherwise the raw total
            // is sent.
            score = Math.round(data.bestScore * 100.0f / data.bestRounds);
          } else {
            score = data.bestScore;
          }
          // scoreSubmitted is set only on success, so a failed send is retried by the next
          // submitAllAchievementsAndScores pass.
          LeaderboardsManager.submitScore(tournament.getLeaderboardID(), score, new LeaderboardsManager.LeaderboardsCallback() {

            @Override
            public void onComplete(boolean succeeded) {
              if (succeeded) {
                data.scoreSubmitted = true;
              }
            }
          });
        } catch (RuntimeException e) {
        }
      }
    }
  }

  /**
   * Applies the same full-games, leaderboard-id and scaling rules as submitScore, but sends
   * without a callback and changes no saved flag.
   */
  private void submitScoreForOtherTimeRanges(String id, int totalScore, int numberOfGames) {
    final Tournament tournament = Tournament.getTournament(id);
    if (numberOfGames == tournament.getNumberOfGames() && tournament.getLeaderboardID() != null) {
      if (LeaderboardsManager.getLeaderboardsAvailable()) {
        long score;
        if (LeaderboardsManager.getFixedPointScoresSupported()) {
          score = Math.round(totalScore * 100.0f / numberOfGames);
        } else {
          score = totalScore;
        }
        LeaderboardsManager.submitScore(tournament.getLeaderboardID(), score);
      }
    }
  }

  /**
   * Unlocks the challenge achievement only when the challenge is complete, not yet submitted,
   * achievements are available and the tournament names one. A successful callback marks the
   * record submitted by re-fetching it by id.
   */
  private void submitAchievement(final String id) {
    final TournamentData data = saveGame.gameData.tournamentResults.getData(id);
    Tournament tournament = Tournament.getTournament(id);
    if (!data.achievementSubmitted && data.challengeComplete && AchievementManager.getAchievementsAvailable() && tournament.getChallengeAchievement() != null) {
      try {
        AchievementManager.unlock(tournament.getChallengeAchievement(), new AchievementManager.AchievementCallback() {

          @Override
          public void onComplete(String achievementID, boolean succeeded) {
            if (succeeded) {
              achievementUnlockSuccessful(id);
            }
          }
        });
      } catch (RuntimeException e) {
      }
    }
  }

  private void achievementUnlockSuccessful(String id) {
    TournamentData data = saveGame.gameData.tournamentResults.getData(id);
    data.achievementSubmitted = true;
  }

  public int getBestPlace(String id) {
    saveGame.checkThread();
    TournamentData tournamentData = saveGame.gameData.tournamentResults.getData(id);
    return tournamentData.bestPlace;
  }

  public int getBestScore(String id) {
    saveGame.checkThread();
    TournamentData tournamentData = saveGame.gameData.tournamentResults.getData(id);
    return tournamentData.bestScore;
  }

  public int getBestRounds(String id) {
    saveGame.checkThread();
    TournamentData tournamentData = saveGame.gameData.tournamentResults.getData(id);
    return tournamentData.bestRounds;
  }

  public TournamentResult getMostRecentResult(String id) {
    saveGame.checkThread();
    TournamentData tournamentData = saveGame.gameData.tournamentResults.getData(id);
    return tournamentData.getMostRecentResult();
  }

  public void setMostRecentResult(String id, TournamentResult result) {
    saveGame.checkThread();
    TournamentData tournamentData = saveGame.gameData.tournamentResults.getData(id);
    tournamentData.setMostRecentResult(result);
  }

  public boolean getChallengeComplete(String id) {
    saveGame.checkThread();
    TournamentData tournamentData = saveGame.gameData.tournamentResults.getData(id);
    return tournamentData.challengeComplete;
  }

  /**
   * Clearing completion always resets achievementSubmitted, so a later completion unlocks again.
   * The unlock is attempted only on a change from incomplete to complete.
   */
  public void setChallengeComplete(String id, boolean challengeComplete) {
    saveGame.checkThread();
    TournamentData tournamentData = saveGame.gameData.tournamentResults.getData(id);
    if (challengeComplete == false) {
      tournamentData.achievementSubmitted = false;
    }
    if (tournamentData.challengeComplete != challengeComplete) {
      tournamentData.challengeComplete = challengeComplete;

      if (challengeComplete) {
        submitAchievement(id);
      }
    }
  }

  /**
   * Returns the inverse of the stored newCleared flag. Unlike its setter, it does not call
   * checkThread.
   */
  public boolean isNew(String id) {
    TournamentData tournamentData = saveGame.gameData.tournamentResults.getData(id);
    return !tournamentData.newCleared;
  }

  public void setIsNew(String id, boolean isNew) {
    saveGame.checkThread();
    TournamentData tournamentData = saveGame.gameData.tournamentResults.getData(id);
    tournamentData.newCleared = !isNew;
  }

  /**
   * Collects the achievement ids of all completed challenges and asks AchievementManager to ensure
   * they are unlocked. The map lets the callback find the record by achievement id. If two
   * tournaments share an achievement id, only the later record is kept and marked.
   */
  public void resubmitAllAchievements() {
    saveGame.checkThread();
    final Map<String, TournamentData> unlockedAchievements = new HashMap<String, TournamentData>();
    for (String tournamentID : Tournament.getTournamentIdentifiers()) {
      TournamentData data = saveGame.gameData.tournamentResults.getData(tournamentID);
      if (data.challengeComplete) {
        String achievementID = Tournament.getTournament(tournamentID).getChallengeAchievement();
        unlockedAchievements.put(achievementID, data);
      }
    }
    AchievementManager.ensureAchievementsUnlocked(unlockedAchievements.keySet(), new AchievementManager.AchievementCallback() {

      @Override
      public void onComplete(String achievementID, boolean succeeded) {
        if (succeeded) {
          TournamentData data = unlockedAchievements.get(achievementID);
          data.achievementSubmitted = true;
        }
      }
    });
  }

  /**
   * Registers authenticationChanged by name for the services' authentication notification. It
   * submits everything pending unless the application reports isSuperclean, then publishes the
   * progress variable.
   */
  public void becomeCurrentGame() {
    NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSServicesManagerAuthenticationChanged", null);
    if (!MainApplication.getMainApplication().isSuperclean()) {
      submitAllAchievementsAndScores();
    }
    setTournamentProgressVariable();
  }

  /**
   * Runs only when at least one service is available, and hands the resubmission to the main
   * thread through Director.
   */
  private void authenticationChanged(Notification notification) {
    if (!LeaderboardsManager.getLeaderboardsAvailable() && !AchievementManager.getAchievementsAvailable()) {
      return; // Nothing to do if we don't have any service to submit to
    }
    Director.runOnMainThread("authenticationChanged", () -> {
      submitAllAchievementsAndScores();
    });
  }

  /**
   * Sends each tournament's score before its achievement, then runs a general achievement progress
   * check for the save game.
   */
  private void submitAllAchievementsAndScores() {
    for (String tournamentID : Tournament.getTournamentIdentifiers()) {
      submitScore(tournamentID);
      submitAchievement(tournamentID);
    }
    AchievementManager.checkAchievementProgress(saveGame);
  }

  /**
   * Removes every observation this object registered, including the one from becomeCurrentGame.
   */
  public void resignCurrentGame() {
    NotificationCenter.getDefaultCenter().removeObserver(this);
  }

}

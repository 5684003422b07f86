/*
 * Carries multiplayer statistics gained in one save over to another when play switches saves.
 * baseStats is the stats as rebuilt by fromData from their saved form, taken at construction or at
 * the last switch. currentStats is the live stats object of the active save, and the difference
 * between the two is the gain still to carry. switchTo adds that gain to the target save and
 * rebases both fields on it, while update records the in-progress game on the live stats.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

public class LocalMultiplayerData extends ReflectionPLSavable {

   private StatsData baseStats;
   private StatsData currentStats;
   
   public LocalMultiplayerData(SaveGame save) {
      super(null);
      baseStats = (StatsData)fromData(save.gameData.stats.toData());
      currentStats = save.gameData.stats;
   }
   
   public LocalMultiplayerData(PLStateLoader stateLoader) {
      super(stateLoader);
   }
   
   public void switchTo(SaveGame save) {
      StatsData otherStats = save.gameData.stats;
      // Each counter receives the gain made since baseStats was taken. For example, base won 3,
      // current won 5 and target won 10 leave the target at 12.
      otherStats.multiplayerGamesWon = otherStats.multiplayerGamesWon + (currentStats.multiplayerGamesWon - baseStats.multiplayerGamesWon);

      otherStats.multiplayerGamesLost = otherStats.multiplayerGamesLost + (currentStats.multiplayerGamesLost - baseStats.multiplayerGamesLost);

      otherStats.multiplayerGamesForfeit = otherStats.multiplayerGamesForfeit + (currentStats.multiplayerGamesForfeit - baseStats.multiplayerGamesForfeit);

      otherStats.multiplayerGamesWonDueToForfeit = otherStats.multiplayerGamesWonDueToForfeit + (currentStats.multiplayerGamesWonDueToForfeit - baseStats.multiplayerGamesWonDueToForfeit);
      otherStats.completedMultiplayerGamesWonDueToForfeit = otherStats.completedMultiplayerGamesWonDueToForfeit + (currentStats.completedMultiplayerGamesWonDueToForfeit - baseStats.completedMultiplayerGamesWonDueToForfeit);

      otherStats.multiplayerGamesTied = otherStats.multiplayerGamesTied + (currentStats.multiplayerGamesTied - baseStats.multiplayerGamesTied);
      
      otherStats.multiplayerGamesStarted = otherStats.multiplayerGamesStarted + (currentStats.multiplayerGamesStarted - baseStats.multiplayerGamesStarted);

      otherStats.totalMultiplayerScore = otherStats.totalMultiplayerScore + (currentStats.totalMultiplayerScore - baseStats.totalMultiplayerScore);
      otherStats.totalMultiplayerForfeitScore = otherStats.totalMultiplayerForfeitScore + (currentStats.totalMultiplayerForfeitScore - baseStats.totalMultiplayerForfeitScore);
      otherStats.totalMultiplayerOpponentForfeitScore = otherStats.totalMultiplayerOpponentForfeitScore + (currentStats.totalMultiplayerOpponentForfeitScore - baseStats.totalMultiplayerOpponentForfeitScore);
      
      // The in-progress flag and score are copied across as they stand, not added.
      otherStats.multiplayerGameInProgress = currentStats.multiplayerGameInProgress;
      otherStats.inProgressMultiplayerGameScore = currentStats.inProgressMultiplayerGameScore;
      
      // Taken after the gains are added, so a later switch carries only gains made from here on.
      baseStats = (StatsData) fromData(otherStats.toData());
      currentStats = save.gameData.stats;
   }
   
   public boolean update(boolean inProgress, int score) {
      // Returns true only when the flag or the score actually changes. For example, with (true,
      // 120) already stored, update(true, 120) returns false and writes nothing.
      if (currentStats.multiplayerGameInProgress != inProgress || currentStats.inProgressMultiplayerGameScore != score) {
         currentStats.multiplayerGameInProgress = inProgress;
         currentStats.inProgressMultiplayerGameScore = score;
         return true;
      } else {
         return false;
      }
   }
}

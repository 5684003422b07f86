/*
 * Gathers each saved sub-record of a player's game data, plus the list of games in progress, and
 * keeps an index of those games grouped by series category that is not persisted. Loading goes
 * through initWithStateLoader, which fills absent optional records with defaults, adds a state
 * stored under currentGame and then rebuilds the index with setupGameMap. In currentGames and in
 * each category list, the last element counts as the current game: addState appends,
 * setCurrentState moves a state to the end, getCurrentState reads the end and removeState drops
 * it. hasNontrivialData, differsFrom and validate pass the question on to the sub-records' methods
 * of the same name.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.saving.NonSerialized;
import com.welronix.pbachallenge.userdata.saving.OptionalField;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Assert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The GameData object contains all the game specific data that will be saved
 * for the player.
 * 
 */
public class GameData extends ReflectionPLSavable {

   public StatsData stats;
   public EnergyData energy;
   public CurrencyData currency;
   public InventoryData inventory;
   public PreferencesData preferences;
   public PlayerAttributeData playerAttributes;
   public BowlingBallCollectionData bowlingBalls;
   public DailySpinData dailySpin;
   public MultiplayerData multiplayer;
   public @OptionalField PromoCodesData promoCodes;
   public TournamentResultData tournamentResults;
   public @OptionalField MulliganData mulligan;
   private @OptionalField ArrayList<GameState> currentGames;
   public @OptionalField ProgressiveTournamentData progressiveTournaments;
   public @OptionalField BundleData bundleData;

   // Not persisted data
   private @NonSerialized HashMap<GameSeries.Category, List<GameState>> gameMap = new HashMap<GameSeries.Category, List<GameState>>();

   public GameData() {
      super(null);

      stats = new StatsData();
      energy = new EnergyData();
      currency = new CurrencyData();
      inventory = new InventoryData();
      preferences = new PreferencesData();
      playerAttributes = new PlayerAttributeData();
      bowlingBalls = new BowlingBallCollectionData();
      dailySpin = new DailySpinData();
      multiplayer = new MultiplayerData();
      promoCodes = new PromoCodesData();
      tournamentResults = new TournamentResultData();
      mulligan = new MulliganData();
      currentGames = new ArrayList<GameState>();
      progressiveTournaments = new ProgressiveTournamentData();
      bundleData = new BundleData();

   }

   /**
    * Called only from createForTest, and it stores each given object as it is, so any of them may
    * be null.
    */
   private GameData(StatsData stats, EnergyData energy, CurrencyData currency, InventoryData inventory, 
         PreferencesData preferences, PlayerAttributeData playerAttributes, BowlingBallCollectionData bowlingBalls,
         DailySpinData dailySpin, MultiplayerData multiplayer, PromoCodesData promoCodes, 
         TournamentResultData tournamentResults, MulliganData mulligan, ArrayList<GameState> currentGames,
         ProgressiveTournamentData progressiveTournaments, BundleData bundleData) {
      super(null);

      this.stats = stats;
      this.energy = energy;
      this.currency = currency;
      this.inventory = inventory;
      this.preferences = preferences;
      this.playerAttributes = playerAttributes;
      this.bowlingBalls = bowlingBalls;
      this.dailySpin = dailySpin;
      this.multiplayer = multiplayer;
      this.promoCodes = promoCodes;
      this.tournamentResults = tournamentResults;
      this.mulligan = mulligan;
      this.currentGames = currentGames;
      this.progressiveTournaments = progressiveTournaments;
      this.bundleData = bundleData;

      // setupGameMap copies currentGames into a new list, which would throw on null, so a null
      // list leaves gameMap empty.
      if(currentGames != null) {
         setupGameMap();
      }
   }

   public GameData(PLStateLoader in) {
      super(in);
   }

   @Override
   public void initWithStateLoader(PLStateLoader in) throws StateSaverException {
      // The superclass load runs first. The checks below then give a fresh default to each
      // optional field it left null, so later code can call through these fields without null
      // checks.
      super.initWithStateLoader(in);

      if (promoCodes == null) {
         promoCodes = new PromoCodesData();
      }
      if (mulligan == null) {
         mulligan = new MulliganData();
      }
      if (currentGames == null) {
         currentGames = new ArrayList<GameState>();
      }
      if (progressiveTournaments == null) {
         progressiveTournaments = new ProgressiveTournamentData();
      }
      if (bundleData == null) {
         bundleData = new BundleData();
      }

      // A single state saved under the currentGame key is appended to currentGames here.
      // setupGameMap then rebuilds everything, so this state passes the same existence filter as
      // the rest.
      GameState currentGame = (GameState) in.getSavable("currentGame");
      if (currentGame != null) {
         addState(currentGame);
      }
      setupGameMap();
   }

   private void setupGameMap() {
      // Put the games in order by category so that we can find the "current" one
      List<GameState> oldGames = new ArrayList<GameState>(currentGames);
      // The copy is taken before clearing because addState below appends back into currentGames.
      // States are re-added in their saved order, so the last one in each category stays current.
      currentGames.clear();
      gameMap.clear();
      for(int i = 0; i < oldGames.size(); ++i) {
         GameState state = oldGames.get(i);
         // States whose series should no longer exist are dropped from both collections. The
         // remaining ones get loaded(this) before they are indexed.
         if (state.getSeries().shouldStillExist()) {
            state.getSeries().loaded(this);
            addState(state);
         }
      }
   }

   public boolean hasNontrivialData() {
      // Returns true as soon as any listed sub-record reports nontrivial data or at least one game
      // is in progress.
      if (stats.hasNontrivialData() ||
            energy.hasNontrivialData() ||
            currency.hasNontrivialData() ||
            inventory.hasNontrivialData() ||
            preferences.hasNontrivialData() || 
            playerAttributes.hasNontrivialData() ||
            bowlingBalls.hasNontrivialData() ||
            dailySpin.hasNontrivialData() ||
            multiplayer.hasNontrivialData() ||
            tournamentResults.hasNontrivialData() ||
            currentGames.size() > 0 ||
            progressiveTournaments.hasNontrivialData() ||
            bundleData.hasNontrivialData()) {
         return true;
      }
      return false;
   }

   public boolean differsFrom(GameData other) {
      // Every flag is computed first, rather than returning at the first difference, so that the
      // log line below can report all of them.
      boolean statsDiffers = stats.differsFrom(other.stats);
      boolean energyDiffers = energy.differsFrom(other.energy);
      boolean currencyDiffers = currency.differsFrom(other.currency);
      boolean inventoryDiffers = inventory.differsFrom(other.inventory);
      boolean preferencesDeffer = preferences.differsFrom(other.preferences);
      boolean playerAttributesDiffer = playerAttributes.differsFrom(other.playerAttributes);
      boolean bowlingBallsDiffer = bowlingBalls.differsFrom(other.bowlingBalls);
      boolean dailySpinDiffers = dailySpin.differsFrom(other.dailySpin);
      boolean multiplayerDiffers = multiplayer.differsFrom(other.multiplayer);
      boolean tournamentResultsDiffer = tournamentResults.differsFrom(other.tournamentResults);
      boolean progressiveTournamentsDiffer = progressiveTournaments.differsFrom(other.progressiveTournaments);
      boolean bundleDatasDiffer = bundleData.differsFrom(other.bundleData);
      String output = "GameData.differsFrom(...). " + "statsDiffers: " + statsDiffers
            + " energyDiffers: " + energyDiffers
            + " currencyDiffers: " + currencyDiffers 
            + " inventoryDiffers: " + inventoryDiffers 
            + " preferencesDeffer: " + preferencesDeffer
            + " playerAttributesDiffer: " + playerAttributesDiffer
            + " bowlingBallsDiffer: " + bowlingBallsDiffer
            + " dailySpinDiffers: " + dailySpinDiffers
            + " multiplayerDiffers: " + multiplayerDiffers
            + " tournamentResultsDiffer: " + tournamentResultsDiffer 
            + " progressiveTournamentsDiffer: " + progressiveTournamentsDiffer
            + " bundleDatasDiffer: " + bundleDatasDiffer
            + " currency.basicEarned: " + currency.basicEarned
            + " other.currency.basicEarned: " + other.currency.basicEarned
            + " currency.premiumEarned: " + currency.premiumEarned
            + " other.currency.premiumEarned: " + other.currency.premiumEarned
            + " bundleData: " + bundleData.getAllDataAsString()
            + " other.bundleData: " + other.bundleData.getAllDataAsString();
      // This logs on every call, whether or not anything differs. The entry uses the DATA_LOSS
      // issue type and includes both sides' earned currency values and bundle data strings.
      IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, output);
      // Games are compared pair by pair, by position, only when both lists have the same length.
      // The first differing pair returns true before the sub-record flags are combined.
      if (this.currentGames.size() == other.currentGames.size()) {
         for (int i = 0; i < this.currentGames.size(); i++) {
            if (this.currentGames.get(i).differsFrom(other.currentGames.get(i))) return true;
         }
      }
      return (statsDiffers || energyDiffers || currencyDiffers || inventoryDiffers || preferencesDeffer
              || playerAttributesDiffer || bowlingBallsDiffer || dailySpinDiffers || multiplayerDiffers
              || tournamentResultsDiffer || progressiveTournamentsDiffer || bundleDatasDiffer);
   }

   public boolean validate() {
      // The && chain stops at the first invalid sub-record. The game states are checked one by one
      // afterwards.
      if (!(stats.validate() &&
            energy.validate() &&
            currency.validate() &&
            inventory.validate() &&
            preferences.validate() &&
            playerAttributes.validate() &&
            bowlingBalls.validate() &&
            dailySpin.validate() && 
            multiplayer.validate() &&
            tournamentResults.validate() &&
            progressiveTournaments.validate() &&
            bundleData.validate())) {
         return false;
      }
      for (int i = 0; i < this.currentGames.size(); i++) {
         if (!this.currentGames.get(i).validate()) return false;
      }

      return true;
   }

   /**
    * This applies to an actual game
    */
   public void addState(GameState state) {
      GameSeries.Category category = state.getSeries().getCategory();
      // The list for a category is created the first time that category is seen.
      List<GameState> gameList = gameMap.get(category);
      if(gameList == null) {
         gameList = new ArrayList<GameState>();
         gameMap.put(category, gameList);
      }
      // contains uses equals to find duplicates. The if guard keeps the duplicate out of both
      // lists even if the assertion does not stop execution.
      boolean contained = currentGames.contains(state);
      Assert.isTrue(!contained, "Adding a duplicate game state");
      if (!contained) {
         gameList.add(state);
         currentGames.add(state);
      }
   }

   public boolean setCurrentState(GameState state) {
      if(!currentGames.contains(state)) {
         return false;
      }
      
      //Puts it at the end of the array of current game states
      currentGames.remove(state);
      currentGames.add(state);
      // The list returned here is the live list held in gameMap, so the remove and add below
      // reorder the index itself.
      List<GameState> gameList = getAllCurrentStates(state.getSeries().getCategory());
      gameList.remove(state);
      gameList.add(state);
      return true;
   }

   public List<GameState> getAllCurrentStates(GameSeries.Category category) {
      List<GameState> gameList=null;
      // For Any, the Normal list wins when it is present. Otherwise the first key in the HashMap's
      // iteration is used, and HashMap defines no order, so which category is picked cannot be
      // predicted when several non-Normal categories exist.
      if (category == GameSeries.Category.Any) {
         if ((gameList=gameMap.get(GameSeries.Category.Normal))!=null) {
            return gameList;
         }
         if (gameMap.size()>0) {
            return gameMap.get(gameMap.keySet().iterator().next());
         }
         return Collections.emptyList();
      }
      gameList=gameMap.get(category);
      if(gameList==null) {
         return Collections.emptyList();
      }
      return gameList;
   }
   /**
    * This applies to an actual game
    */
   public GameState getCurrentState(GameSeries.Category category) {
      List<GameState> gameList = getAllCurrentStates(category);
      if(gameList.size() == 0) {
         return null;
      }
      // Returns null when the category has no games. Otherwise it returns the last element: a list
      // [A, B] yields B.
      return gameList.get(gameList.size() - 1);
   }

   /**
    * This applies to an actual game.
    * 
    */
   public boolean removeState(GameState state) {
      if (state != null) {
         GameSeries.Category category = state.getSeries().getCategory();
         List<GameState> gameList = gameMap.get(category);
         if(gameList != null) {
            gameList.remove(state);
            // An emptied category is removed from the map, so the Any lookup in
            // getAllCurrentStates does not fall back to a category with no games.
            if(gameList.size() == 0) {
               gameMap.remove(category);
            }
         }
         return currentGames.remove(state);
      }
      return false;
   }

   /**
    * Builds an instance directly from the given parts through the private constructor. Passing
    * null for currentGames skips building gameMap.
    */
   public static GameData createForTest(StatsData stats, EnergyData energy, CurrencyData currency, 
         InventoryData inventory, PreferencesData preferences, PlayerAttributeData playerAttributes,
         BowlingBallCollectionData bowlingBalls, DailySpinData dailySpin, MultiplayerData multiplayer,
         PromoCodesData promoCodes, TournamentResultData tournamentResults, MulliganData mulligan,
         ArrayList<GameState> currentGames, ProgressiveTournamentData progressiveTournaments,
         BundleData bundleData) {
      return new GameData(stats, energy, currency, inventory, preferences, playerAttributes,
            bowlingBalls, dailySpin, multiplayer, promoCodes, tournamentResults, mulligan, 
            currentGames, progressiveTournaments, bundleData);
   }

}

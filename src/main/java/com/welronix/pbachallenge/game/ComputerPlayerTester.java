/*
 * Plays a computer bowler through simulated single-player games with no one watching, to measure
 * its scores on each oil pattern and fudge factor. Results are merged into the dictionary loaded
 * from playerdata.plist and written as a new timestamped plist under the external storage
 * directory. The static entry points build a tester and call testPlayer once per trial, then
 * saveTestResult, then savePlayerData once at the end. testPlayer and testSpares run the
 * simulation on the calling thread: they register noteBowlingFinished for the pins-counted
 * notification and step the simulation until that handler sets the flag. Each instance reuses its
 * scores array, whose length fixes the number of games per trial.
 */
package com.welronix.pbachallenge.game;

import android.os.Environment;

import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.system.ResourceLoader;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class ComputerPlayerTester {
    /**
     * Used by the one-argument constructor and by the shortest testPlayers overload.
     */
    private static final int DEFAULT_NUMBER_OF_GAMES = 100;
    
    /**
     * Shared by every trial this tester runs; testPlayer and testSpares set its lane's oil pattern
     * first.
     */
    private BowlingSimulation simulation;
    /**
     * Cleared before each throw and set by noteBowlingFinished; the wait loops keep calling
     * simulation.update until it turns true.
     */
    private boolean bowlingDone;
    /**
     * One slot per game, so its length is the number of games each testPlayer call plays. It is
     * overwritten on every call and then sorted in place by the Result constructor.
     */
    private int[] scores;
    /**
     * Scratch buffer that testSpares reuses for every Pins.intToBools conversion; each converted
     * layout is printed or measured before the buffer is filled again.
     */
    private boolean[] pinBools = new boolean[10];
    
    /**
     * Outcome of one player/pattern cell from testPlayerScores. The bounds, fudge and result text
     * are filled in only when flagged is true.
     */
    public static class TestResult {
        public boolean flagged;
        public float upperBound;
        public float lowerBound;
        public float fudge;
        public String result;
    }
    
    public ComputerPlayerTester(BowlingSimulation sim) {
        this(DEFAULT_NUMBER_OF_GAMES, sim);
    }

    /**
     * numberOfGames becomes the length of the scores array, so it sets how many full games each
     * testPlayer call plays.
     */
    public ComputerPlayerTester(int numberOfGames, BowlingSimulation sim) {
        scores = new int[numberOfGames];
        simulation = sim;
    }

    /**
     * A gap in a player's fudge data on one oil pattern, given by the fudge factors of the two
     * neighbouring entries whose means enclose a target score. Instances are set keys, so the same
     * gap reached from several tournaments is tested only once.
     */
    private static class ProblemInfo {
        ComputerPlayer player;
        String oil;
        float aboveFudge;
        float belowFudge;
        
        public ProblemInfo(ComputerPlayer player, String oilName, float aboveFudgeFactor, float belowFudgeFactor) {
            this.player = player;
            this.oil = oilName;
            this.aboveFudge = aboveFudgeFactor;
            this.belowFudge = belowFudgeFactor;
        }
        
        @Override
        public int hashCode() {
            // Combines the player ID, oil name and the raw bits of both fudge values with XOR, so
            // every field that equals compares also feeds the hash.
            return player.getPlayerID().hashCode() ^ oil.hashCode() ^ Float.floatToIntBits(aboveFudge) ^ Float.floatToIntBits(belowFudge);
        }
        
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof ProblemInfo) {
                ProblemInfo p = (ProblemInfo)(o);
                // Player and oil name are matched by reference, and the two fudge values by float
                // equality.
                if (p.player==player && p.oil==oil && p.aboveFudge==aboveFudge && p.belowFudge==belowFudge) {
                    result = true;
                }
            }
            return result;
        }
    }
    
    /**
     * Finds score gaps that are too wide in the computer players' fudge data, then simulates the
     * midpoint fudge factor for each gap. The work is split across several runs: segments is the
     * total number of runs, mySegment is this run's zero-based index, and mySegment must be below
     * segments or IllegalArgumentException is thrown. problemRangeSize is the largest allowed
     * difference in mean between neighbouring entries.
     */
    public static void addressProblemResults(int gamesPerTrial, float problemRangeSize, int segments, int mySegment, BowlingSimulation sim) {
        if (mySegment >= segments) {
            throw new IllegalArgumentException();
        }
        
        // First, go through the circuits and see which fudge factors for
        // each player and oil pattern the targeting system works well with.
        HashSet<ProblemInfo> problemRanges = new HashSet<ProblemInfo>();
        // Only tournaments that have a qualifier are checked. The players come from the
        // qualifier's list, while the base score and oil pattern come from the tournament itself.
        int circuitCount = Circuit.getCircuitCount();
        for (int circuitIndex = 0; circuitIndex < circuitCount; circuitIndex++) {
            Circuit circuit = Circuit.getCircuit(circuitIndex);
            int tournamentCount = circuit.getTournamentCount();
            for (int tournamentIndex = 0; tournamentIndex < tournamentCount; tournamentIndex++) {
                Tournament tournament = circuit.getTournament(tournamentIndex);
                String qualifierID = tournament.getQualifier();
                if (qualifierID != null) {
                    Tournament qualifier = Tournament.getTournament(qualifierID);
                    float baseScore = tournament.getAverageScore();
                    OilPattern pattern = tournament.getOilPattern();
                    String oilName = pattern.getName();
                    
                    String[] playerIDs = qualifier.getPlayerList();
                    for (String playerID : playerIDs) {
                        Player aPlayer = Player.getPlayer(playerID);
                        if (aPlayer instanceof ComputerPlayer) {
                            ComputerPlayer player = (ComputerPlayer) aPlayer;
                            // A player that has a parent is replaced by that parent, so the fudge
                            // data read and the results stored belong to the parent.
                            if (player.getParentPlayer() != null) {
                                player = player.getParentPlayer();
                            }
                            
                            // The target is checked against the full span of the means first; a
                            // target outside it is only reported, because no pair of neighbours
                            // encloses it. With an empty info array the maximum is negative
                            // infinity, so any target takes the first branch.
                            float target = player.getTargetScore(baseScore, oilName);
                            ComputerPlayer.FudgeInfo[] info = player.getFudgeInfo(oilName);
                            float maxMean = getMaxMean(info);
                            float minMean = getMinMean(info);
                            if (target > maxMean) {
                                System.out.println("No fudge info good to hit " + target + " for "+playerID+" on "+oilName+" in "+tournament.getIdentifier()+" (best="+getMaxMean(info)+")");
                            } else if (target < minMean) {
                                System.out.println("No fudge info bad enough to hit " + target + " for "+playerID+" on "+oilName+" in "+tournament.getIdentifier()+" (worst="+getMinMean(info)+")");
                            } else {
                                // Find the range containing the target score
                                int firstBelow = 1;
                                while (firstBelow < info.length) {
                                    if (info[firstBelow].mean < target) {
                                        // found it
                                        break;
                                    }
                                    firstBelow++;
                                }

                                // The difference between the neighbouring means (15 in the
                                // example). Only a difference larger than problemRangeSize is
                                // recorded as a problem.
                                float range = info[firstBelow-1].mean - info[firstBelow].mean;
                                if (range > problemRangeSize) {
                                    System.out.println("Range too large ("+range+") for "+playerID+" on "+oilName+" in "+tournament.getIdentifier()
                                            +": target="+target+"; above="+info[firstBelow-1].mean+"@"+info[firstBelow-1].fudgeFactor+"; below="+
                                            info[firstBelow].mean+"@"+info[firstBelow].fudgeFactor);
                                    problemRanges.add(new ProblemInfo(player, oilName, info[firstBelow-1].fudgeFactor, info[firstBelow].fudgeFactor));
                                }
                            }
                        }
                    }
                }
            }
        }

        System.out.println("Found "+problemRanges.size()+" unique problems");

        // Load existing test results
        Dictionary playerData = null;
        try {
            // On IOException the trace is printed and playerData stays null.
            playerData = (Dictionary)(new PropertyList(ResourceLoader.getInstance().loadResourceNamed("playerdata.plist"), false).getRootObject());
        } catch (IOException e) {
            e.printStackTrace();
        }

        ComputerPlayerTester tester = new ComputerPlayerTester(gamesPerTrial, sim);

        // Copied into a list and sorted by player ID so that all of a player's problems sit next
        // to each other. This lets the segment boundaries below avoid splitting one player between
        // two runs.
        List<ProblemInfo> list = new ArrayList<ProblemInfo>();
        for (ProblemInfo info : problemRanges) {
            list.add(info);
        }
        
        Collections.sort(list, new Comparator<ProblemInfo>() {

            @Override
            public int compare(ProblemInfo lhs, ProblemInfo rhs) {
                return lhs.player.getPlayerID().compareTo(rhs.player.getPlayerID());
            }
            
        });
        
        if (list.size() == 0) {
            System.out.println("Nothing to be done.");
            return;
        }
        
        // For example, with 9 problems and 3 segments each segment is nominally 3 long: segment 1
        // covers 3 to 6, and the last segment always ends at the list size. When there are fewer
        // problems than segments the size is 0, and only the last segment gets work: everything
        // from 0 to the end.
        int idealSegmentSize = list.size() / segments;
        if (idealSegmentSize == 0 && mySegment < segments - 1) {
            System.out.println("No work for segment "+mySegment);
            return;
        }
        int start = mySegment * idealSegmentSize;
        int stop = list.size() - (segments - mySegment  -1) * idealSegmentSize;
        
        // Make sure that we didn't start in the middle of a player's scores
        if (start > 0) {
            Player lastPlayer = list.get(start-1).player;
            while (start < list.size() && list.get(start).player == lastPlayer) {
                start++;
            }
        }
        if (start == list.size()) {
            System.out.println("No work for segment "+mySegment);
            return;
        }
        // adjust the end point to not split the last player between segments
        Player lastPlayer = list.get(stop-1).player;
        while (stop < list.size() && list.get(stop).player == lastPlayer) {
            stop++;
        }
        
        System.out.println("segment "+mySegment+": Verifying items "+start+" to "+stop);
        
        for (int i = start; i < stop; i++) {
            ProblemInfo info = list.get(i);
            ComputerPlayer player = info.player;
            OilPattern pattern = OilPattern.oilPatternNamed(info.oil);
            // Tests halfway between the two neighbouring fudge factors; for example, 1.0 and 1.2
            // give 1.1.
            float fudge = (info.aboveFudge + info.belowFudge) / 2.0f;
            System.out.println("Testing " + player.getName() + " on " + pattern.getName() + " with fudge factor " + fudge);
            Result results = tester.testPlayer(player, pattern, fudge);
            System.out.println("Finished testing " + player.getName() + " on " + pattern.getName() + ". Results = " + results);
            // Only merged into the in-memory dictionary; savePlayerData writes everything once,
            // after the loop.
            saveTestResult(playerData, player, pattern, fudge, results);
        }
        
        // Write a plist to the SD card which has these results in it
        savePlayerData(playerData);
        System.out.println("Segment " + mySegment + " complete.");
        System.out.println("Added data for players " + list.get(start).player.getPlayerID() + " to " + list.get(stop-1).player.getPlayerID());
    }

    /**
     * Records the mean for one fudge factor under player ID, then "scoreTestResults", then the
     * pattern name, creating the results dictionary and list when they are absent. The list is
     * kept in increasing fudge order. For example, existing fudges 0.8, 1.0, 1.4 and a new 1.2
     * leave lastSmaller at 1, so the new entry goes in at index 2. An entry with the same fudge
     * value is removed so the new one replaces it.
     */
    private static void saveTestResult(Dictionary playerData, ComputerPlayer player, OilPattern pattern, float fudge, Result results) {
        Dictionary playerDictionary = playerData.getDictionary(player.getPlayerID());
        Dictionary lanesDictionary = playerDictionary.getDictionary("scoreTestResults", false);
        if (lanesDictionary == null) {
            lanesDictionary = new Dictionary();
            playerDictionary.putDictionary("scoreTestResults", lanesDictionary);
        }
        List<Dictionary> allResultsOnThisLane = lanesDictionary.getList(pattern.getName());
        if (allResultsOnThisLane == null) {
            allResultsOnThisLane = new ArrayList<Dictionary>(1);
        }

        // Make sure the array contains all the data in increasing fudge factor order
        Dictionary laneStats = new Dictionary(6);
        laneStats.putFloat("fudge", fudge);
        laneStats.putFloat("mean",  results.mean);
        int count = allResultsOnThisLane.size();
        int lastSmaller = -1;
        for (int i=0; i<count; i++) {
            float otherFudge = allResultsOnThisLane.get(i).getFloat("fudge");
            if (otherFudge < fudge) {
                lastSmaller = i;
            } else if (otherFudge == fudge) {
                allResultsOnThisLane.remove(i);
                count--;
            }
        }

        // lastSmaller is the last result with a smaller fudge factor, so the
        // new result goes right after it
        allResultsOnThisLane.add(lastSmaller+1, laneStats);
        // Stored back so that a newly created list becomes part of the dictionary.
        lanesDictionary.putList(pattern.getName(), allResultsOnThisLane);
    }
    
    /**
     * Returns negative infinity for an empty array, so any finite target counts as above it.
     */
    private static float getMaxMean(ComputerPlayer.FudgeInfo[] infos) {
        float max = Float.NEGATIVE_INFINITY;
        for (ComputerPlayer.FudgeInfo info : infos) {
            if (info.mean > max) {
                max = info.mean;
            }
        }
        return max;
    }
    
    /**
     * Returns positive infinity for an empty array.
     */
    private static float getMinMean(ComputerPlayer.FudgeInfo[] infos) {
        float min = Float.POSITIVE_INFINITY;
        for (ComputerPlayer.FudgeInfo info : infos) {
            if (info.mean < min) {
                min = info.mean;
            }
        }
        return min;
    }
    
    public static void testPlayers(ComputerPlayer[] players, OilPattern[] lanes, BowlingSimulation sim) {
        // Plays 100 games per trial with the single fudge factor 1.0.
        testPlayers(players, lanes, DEFAULT_NUMBER_OF_GAMES, new float[] { 1.0f }, sim);
    }

    public static void testPlayers(ComputerPlayer[] players, OilPattern[] lanes, int gamesPerTrial, float  targetScore, BowlingSimulation sim) {
        // Passing null fudge factors makes each player/pattern trial derive its fudge factor from
        // targetScore.
        testPlayers(players, lanes, gamesPerTrial, null, targetScore, sim);
    }

    public static void testPlayers(ComputerPlayer[] players, OilPattern[] lanes, int gamesPerTrial, float[] fudgeFactors, BowlingSimulation sim) {
        // The zero target score is used only if fudgeFactors is null.
        testPlayers(players, lanes, gamesPerTrial, fudgeFactors, 0.0f, sim);
    }
    
    /**
     * Either runs every listed fudge factor for each player/pattern pair, or converts targetScore
     * into one fudge factor per pair; all results are then saved in one file.
     */
    private static void testPlayers(ComputerPlayer[] players, OilPattern[] lanes, int gamesPerTrial, float[] fudgeFactors, float targetScore, BowlingSimulation sim) {
        ComputerPlayerTester tester = new ComputerPlayerTester(gamesPerTrial, sim);

        // Load existing test results
        Dictionary playerData = null;
        try {
            playerData = (Dictionary)(new PropertyList(ResourceLoader.getInstance().loadResourceNamed("playerdata.plist"), false).getRootObject());
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        for (ComputerPlayer player : players) { 
            for (OilPattern pattern : lanes) {
                if (fudgeFactors != null) {
                    for (float fudge : fudgeFactors) {
                        System.out.println("Testing " + player.getName() + " on " + pattern.getName() + " with fudge factor " + fudge);
                        Result results = tester.testPlayer(player, pattern, fudge);
                        System.out.println("Finished testing " + player.getName() + " on " + pattern.getName() + ". Results = " + results);
                        saveTestResult(playerData, player, pattern, fudge, results);
                    }
                } else {
                    // The base score is first turned into this player's target on this oil, and
                    // the target is then turned into a fudge factor.
                    float actualTarget = player.getTargetScore(targetScore, pattern.getName());
                    float fudge = player.calculateFudgeFactor(actualTarget, pattern.getName());
                    System.out.println("Testing " + player.getName() + " on " + pattern.getName() + " with target score " + actualTarget + " (fudge factor " + fudge + ")");
                    Result results = tester.testPlayer(player, pattern, fudge);
                    System.out.println("Finished testing " + player.getName() + " on " + pattern.getName() + ". Results = " + results);
                    saveTestResult(playerData, player, pattern, fudge, results);
                }
            }
        }
        
        // Write a plist to the SD card which has these results in it
        savePlayerData(playerData);
    }
    
    /**
     * Runs one quick game per pair, and five more games only for pairs whose first result looks
     * off.
     */
    public static TestResult[][] testPlayerScores(ComputerPlayer[] players, OilPattern[] lanes, float baseScore, BowlingSimulation sim) {
        return testPlayerScores(players, lanes, 1, 5, baseScore, sim);
    }

    private static TestResult[][] testPlayerScores(ComputerPlayer[] players, OilPattern[] lanes, int gamesPerTrial, int extendedGamesPerTrial, float baseScore, BowlingSimulation sim) {
        int[] dimensions = new int[] { players.length, lanes.length };
        // Creates a players.length by lanes.length grid of nulls; the loop fills every cell.
        TestResult[][] trialResults = (TestResult[][]) Array.newInstance(TestResult.class, dimensions);
        
        ComputerPlayerTester tester = new ComputerPlayerTester(gamesPerTrial, sim);
        // Two testers are needed because each tester's scores array fixes how many games it plays.
        ComputerPlayerTester extendedTester = new ComputerPlayerTester(extendedGamesPerTrial, sim);

        for (int i = 0; i < players.length; i++) {
            ComputerPlayer player = players[i];
            for (int j = 0; j < lanes.length; j++) {
                OilPattern pattern = lanes[j];
                System.out.println(String.format("Begin trials with %s on %s", player.getPlayerID(), pattern.getName()));
                float target = player.getTargetScore(baseScore, pattern.getName());
                float fudge = player.calculateFudgeFactor(target, pattern.getName());
                Result result = tester.testPlayer(player, pattern, fudge);
                ComputerPlayer.FudgeInfo[] fudgeInfo = player.getFudgeInfo(pattern.getName());
                
                // A margin of 15 pins around the stored means, so that scores near the expected
                // range are not flagged.
                float adjustmentValue = 15.0f;
                
                float upperBound = 0.0f;
                float lowerBound = 0.0f;
                // Builds the band the mean should fall in. Above the best mean, the band runs from
                // the first entry's mean minus 15 up to 300. Below the worst mean, it is the last
                // entry's mean plus or minus 15. Otherwise, the first entry whose fudge factor
                // exceeds the trial fudge sets the band. For example, entries (1.0, 200) and (1.2,
                // 185) with fudge 1.1 give upper 215 and lower 170. When both bounds stay zero,
                // any nonnegative mean falls outside the band.
                if (fudgeInfo.length == 0) {
                    // No fudge info on this pattern: the bounds stay at zero.
                } else if (target > getMaxMean(fudgeInfo)) {
                    upperBound = 300.0f;
                    lowerBound = fudgeInfo[0].mean - adjustmentValue;
                } else if (target < getMinMean(fudgeInfo)) {
                    upperBound = fudgeInfo[fudgeInfo.length - 1].mean + adjustmentValue;
                    lowerBound = fudgeInfo[fudgeInfo.length - 1].mean - adjustmentValue;
                } else {
                    for (int k = 1; k < fudgeInfo.length; ++k) {
                        if (fudge < fudgeInfo[k].fudgeFactor) {
                            upperBound = fudgeInfo[k - 1].mean + adjustmentValue;
                            lowerBound = fudgeInfo[k].mean - adjustmentValue;
                            break;
                        }
                    }
                }
                trialResults[i][j] = new TestResult();
                // A mean equal to a bound counts as outside. The pair is flagged only when the
                // extended run is outside the band as well.
                if (result.mean <= lowerBound || result.mean >= upperBound) {
                    Result extendedResult = extendedTester.testPlayer(player, pattern, fudge);
                    if (extendedResult.mean <= lowerBound || extendedResult.mean >= upperBound) {
                        trialResults[i][j].flagged = true;
                        trialResults[i][j].upperBound = upperBound;
                        trialResults[i][j].lowerBound = lowerBound;
                        trialResults[i][j].fudge = fudge;
                        trialResults[i][j].result = extendedResult.toString();
                    } else {
                        trialResults[i][j].flagged = false;
                    }
                } else {
                    trialResults[i][j].flagged = false;
                }
                
                System.out.println(String.format("End trials with %s on %s", player.getPlayerID(), pattern.getName()));
            }
        }
        return trialResults;
    }

    /**
     * Writes the dictionary to a PBATrainingData folder under external storage, in a file named
     * after the current time down to the second. One is added to the month because Calendar months
     * start at zero. An IOException is printed and not rethrown.
     */
    private static void savePlayerData(Dictionary playerData) {
        File root = Environment.getExternalStorageDirectory();
        try {
            // Figure out a unique name for the file
            String path = root.getCanonicalPath();
            if (!path.endsWith(File.separator)) {
                path += File.separator;
            }
            path += "PBATrainingData";
            File outFile = new File(path);
            outFile.mkdirs();
            Calendar calendar = Calendar.getInstance();
            outFile = new File(outFile, "testing_session_" + calendar.get(Calendar.YEAR) +
                    "_" + (calendar.get(Calendar.MONTH) + 1) +
                    "_" + calendar.get(Calendar.DAY_OF_MONTH) +
                    "__" + calendar.get(Calendar.HOUR_OF_DAY) + 
                    "_" + calendar.get(Calendar.MINUTE) + 
                    "_" + calendar.get(Calendar.SECOND) + ".plist");
            
            // The finally block closes the stream even if the write throws.
            OutputStream out = new FileOutputStream(outFile);
            try {
                PropertyListWriter.writeObjectToStream(playerData, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Named as a string in the addObserver calls below, which is how the notification center
     * reaches this private method.
     */
    private void noteBowlingFinished(Notification note) {
        bowlingDone = true;
    }
    
    /**
     * Summary statistics for one trial's game scores, plus the gutter balls per game. min and max
     * start at the infinities so the first score replaces both.
     */
    private static class Result {
        private float min = Float.POSITIVE_INFINITY;
        private float max = Float.NEGATIVE_INFINITY;
        private float mean;
        private float stdDev;
        private float median;
        private float gutterBalls;
    
        public Result(int[] scores, int gutterBalls) {
            int sum = 0;
            for (int i = 0; i < scores.length; i++) {
                sum += scores[i];
                if (scores[i] > max) {
                    max = scores[i];
                }
                if (scores[i] < min) {
                    min = scores[i];
                }
            }
            // Float division, so for example a sum of 401 over 2 games gives 200.5.
            this.mean = ((float)(sum)) / scores.length;
            
            float sumOfSquaredDifferences = 0.0f;
            for (int i = 0; i < scores.length; i++) {
                float difference = scores[i] - mean;
                sumOfSquaredDifferences += difference * difference;
            }
            // Divides by n minus 1. For example, scores 200 and 220 have mean 210, a
            // squared-difference sum of 200, and a result of about 14.14.
            this.stdDev = (float) Math.sqrt(sumOfSquaredDifferences / (scores.length - 1));
            
            // Sorts the caller's array in place. For example, 190, 200, 210, 230 gives a median of
            // (200 + 210) / 2 = 205.
            Arrays.sort(scores);
            if (scores.length % 2 == 1) {
                // The median is a single score in the middle of the list.
                this.median = scores[scores.length / 2];
            } else {
                // Average the two scores in the middle of the list.
                this.median = (scores[scores.length / 2 - 1] + scores[scores.length / 2]) * 0.5f;
            }
            
            // Gutter balls per game; for example, 6 over 100 games gives 0.06.
            this.gutterBalls = (float)gutterBalls/(float)(scores.length);
        }
        
        @Override
        public String toString() {
            return "{\u00B5=" + mean + "; \u03C3=" + stdDev + "; min=" + min + "; max=" + max + "; median=" + median + "; gutterBalls=" + gutterBalls + "}";
        }
    }
    
    /**
     * Plays scores.length complete games with the fudge override applied. Each throw runs in this
     * order: prepare the player at the standing pins, add and attach the ball, bowl, step the
     * simulation until pins are counted, feed the standing pins to the game, then clean up. The
     * observer is registered before any game starts and removed after the last one.
     */
    private Result testPlayer(ComputerPlayer player, OilPattern pattern, float fudge) {
        simulation.getLane().setOilPattern(pattern);
        Player[] singlePlayer = new Player[] { player };
        player.setFudgeOverride(fudge);
        NotificationCenter.getDefaultCenter().addObserver(this, "noteBowlingFinished", "PBBowlingSimulationPinsCounted", simulation);
        
        BowlingBall bowlingBall = player.getBowlingBall();
        Ball ball = new Ball(bowlingBall.getMass(), bowlingBall.isGooseEgg(), bowlingBall, simulation);
        int gutterBalls = 0;
        for (int i = 0; i < this.scores.length; i++) {
            Game game = new Game(singlePlayer, pattern, Game.GameType.QuickplaySingle);
            // Every game starts with all ten pins standing.
            for (int j = 0; j < 10; j ++) {
                simulation.resetPin(j);
            }
            while (!game.isGameOver()) {
                // Set up to bowl
                player.prepareToBowlAtPins(simulation.getStandingPins(), pattern, null);
                ball.add();
                simulation.setPhysicsBall(ball);
                            
                // Bowl
                simulation.bowl(player);
                ball.bowlingStarted();
                
                // Wait for bowling to finish
                bowlingDone = false;
                // Each update advances the simulation by 1/9. The pins-counted notification posted
                // during an update is what ends the loop.
                while (!bowlingDone) {
                    simulation.update(1.0f/9.0f);
                }
                            
                // The simulation has posted the pins counted
                // notification.
                boolean raked = !game.shouldSavePins();
                // Read before finishBowl and the rest of the cleanup run.
                int pinsUp = simulation.getStandingPins();
                game.updateGameForPinsStanding(pinsUp);
                            
                // Clean up
                simulation.finishBowl();
                ball.bowlingFinished();
                simulation.removeRake();
                ball.remove();
                
                // The full rack is set again after a rake or when no pins are left standing;
                // otherwise the leave stays for the next ball.
                if (raked || pinsUp == 0) {
                    for (int k = 0; k < 10; k ++) {
                        simulation.resetPin(k);
                    }
                }
                if (simulation.getGutterBall()) {
                    gutterBalls++;
                }
            }
            // The game's score is read from getScoreThroughFrame(9).
            this.scores[i] = game.getScoresForPlayer(player).getScoreThroughFrame(9);
            System.out.println("Finished game " + (i + 1) + " of " + scores.length + "...score=" + this.scores[i]);
        }
        // Unregisters so that later pin counts from the shared simulation no longer set this
        // tester's flag.
        NotificationCenter.getDefaultCenter().removeObserver(this);
        return new Result(scores, gutterBalls);
    }
    
    /**
     * Tries one throw, with noise disabled, at every layout config from 1 to 1023, standing each
     * pin that Pins.getPin reports for that value. It counts conversions and pins left and prints
     * the totals.
     */
    public void testSpares(ComputerPlayer player, OilPattern pattern) {
        simulation.getLane().setOilPattern(pattern);
        player.setNoiseDisabled(true);
        NotificationCenter.getDefaultCenter().addObserver(this, "noteBowlingFinished", "PBBowlingSimulationPinsCounted", simulation);
        
        BowlingBall bowlingBall = player.getBowlingBall();
        Ball ball = new Ball(bowlingBall.getMass(), bowlingBall.isGooseEgg(), bowlingBall, simulation);

        int totalLeft = 0;
        int sparesGot = 0;
        int sparesMissed = 0;
        for (int config=1; config<1024; config++) {
            for (int i=0; i<10; i++) {
                if (Pins.getPin(config, i)) {
                    simulation.resetPin(i);
                } else {
                    simulation.removePin(i);
                }
            }
            // Set up to bowl
            player.prepareToBowlAtPins(config, pattern, null);
            ball.add();
            simulation.setPhysicsBall(ball);
                        
            // Bowl
            simulation.bowl(player);
            ball.bowlingStarted();
            
            // Wait for bowling to finish
            bowlingDone = false;
            while (!bowlingDone) {
                simulation.update(1.0f/9.0f);
            }
                        
            // The simulation has posted the pins counted
            // notification.
            int pinsUp = simulation.getStandingPins();
                        
            // Clean up
            simulation.finishBowl();
            ball.bowlingFinished();
            simulation.removeRake();
            ball.remove();
            
            // A layout with any pin still standing counts as a missed spare, and its leftover pins
            // are added to the total.
            int numStanding = Pins.countPins(pinsUp);
            if (numStanding > 0) {
                sparesMissed++;
                totalLeft += numStanding;
                int numStarting = Pins.countPins(config);
                int got = numStarting-numStanding;
                System.out.println("Config "+config+": "+got+"/"+numStarting);
                // The standing pins are unchanged, so the throw touched nothing; the deeper check
                // below is skipped.
                if (pinsUp == config) {
                    System.out.println("Failed to hit any pins for config "+config);
                    Pins.printPins(Pins.intToBools(config, pinBools));
                    continue;
                }
                // When Pins.getAnyPinGroup of the layout is not the layout itself, the throw is
                // measured against Pins.countLargestPinGroup. Knocking down fewer pins than that
                // prints the before and after layouts.
                if (Pins.getAnyPinGroup(Pins.intToBools(config, pinBools)) != config) {
                    // Didn't get full credit...double check to see if this was sane...
                    int reasonable = Pins.countLargestPinGroup(Pins.intToBools(config, pinBools));
                    if (got < reasonable) {
                        System.out.println("Conversion attempt for config "+config+" is unreasonable.");
                        System.out.println("Original configuration:");
                        Pins.printPins(Pins.intToBools(config, pinBools));
                        System.out.println("Left standing:");
                        Pins.printPins(Pins.intToBools(pinsUp, pinBools));
                    }
                }
            } else {
                sparesGot++;
            }

        }
        
        System.out.println("Finished testing spares.");
        System.out.println("Total pins missed: "+totalLeft);
        System.out.println("Spares converted: "+sparesGot+"/"+(sparesGot+sparesMissed));

        // Unregisters so that later notifications no longer reach this tester.
        NotificationCenter.getDefaultCenter().removeObserver(this);
    }

}

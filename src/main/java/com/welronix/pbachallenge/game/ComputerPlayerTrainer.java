/*
 * Tunes a computer bowler's throw settings with a generational search and saves the results. A
 * population of 100 four-value configs (speed, spin, angle, position) is seeded randomly inside
 * per-player ranges. Each generation keeps the leading configs with a nonzero score and refills
 * the array by copying them and mutating them with clamped Gaussian noise. trainPlayers runs this
 * search for every player on every oil pattern, keeps up to three mutually distant high scorers,
 * and hands them to the player. It then writes all player data to a timestamped plist on external
 * storage. A world action records which side of center the ball was on when it reached the head
 * pin.
 */
package com.welronix.pbachallenge.game;

import android.os.Environment;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.linearmath.Transform;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.ResourceLoader;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;
import com.welronix.util.Random;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ComputerPlayerTrainer {

	/**
	 * The population size is divided by the selected count to decide how many slots each survivor
	 * fills.
	 */
	private static final int POPULATION_SIZE = 100;
	private static final int SELECTED_PER_GENERATION = 10;
	/**
	 * Compared against an int loop counter, so it allows four generations after the seed round.
	 */
	private static final float MAX_GENERATIONS = 4;
	private static final int SCORING_TRIALS = 10;
	/**
	 * Z coordinate of the head pin's center plus one ball radius; the cross watcher fires when the
	 * ball's center passes below it.
	 */
	private static final float BALL_CROSS_LOCATION = Pins.getPinCenter(0).z + Ball.BALL_RADIUS;

	private BowlingSimulation simulation;
	private ComputerPlayer player;
	
	/**
	 * Each Variable forwards a trial value into the current player; the array order speed, spin,
	 * angle, position fixes the meaning of every Config.values index.
	 */
	private Variable speed = new Variable() {
		@Override
		public void set(float value) {
			player.setSpeed(value);
		}
	};
	
	private Variable initialSpin = new Variable() {
		@Override
		public void set(float value) {
			player.setInitialSpin(value);
		}
	};
	
	private Variable angle = new Variable() {
		@Override
		public void set(float value) {
			player.setAngle(value);
		}
	};
	
	private Variable position = new Variable() {
		@Override
		public void set(float value) {
			player.setPosition(value);
		}
	};
	
	private Transform transform = new Transform();
	
	/**
	 * One candidate throw with values indexed like the variables array; score drives selection,
	 * mutation spread and early stopping.
	 */
	private static class Config {
		private float[] values;
		private float score;
		private int totalPins;
		private int totalTrials;
		
		public Config(Variable[] variables) {
			values = new float[variables.length];
		}
		
		@Override
		public String toString() {
			// Assumes exactly four values in the variables array order.
			return "{Config: speed="+values[0]+"; spin="+values[1]+"; angle="+values[2]+"; position="+values[3]+"; score="+score+"}";
		}
	}
	
	/**
	 * A searchable parameter range; continuous variables sample the range and mutate, discrete
	 * ones take an endpoint and never change.
	 */
	private static abstract class Variable {
		public float max;
		public float min;
		public boolean continuous = true;
		
		public float initialValue() {
			// Discrete variables pick min or max with equal odds, so a variable with min equal to
			// max always yields that one value.
			return continuous ? Random.sharedRandom.nextFloat(min, max) : (Random.sharedRandom.nextBoolean() ? min : max);
		}
		
		/**
		 * The spread shrinks with the square of the parent's shortfall from 11. For score 10 on a
		 * range of 0.2268, s = 1/11, so the deviation is about 0.0083 * 0.2268 * 0.5 ≈ 0.00094; at
		 * score 0 it is half the range.
		 */
		public float nextValue(float parent, float score) {
			if (continuous) {
				score = 11 - score;
				float stdDev = score / 11;
				stdDev *= stdDev * (max - min) * .5f;
				parent += (float)Random.sharedRandom.nextGaussian() * stdDev;
				// Clamping keeps mutated values inside the player's legal range.
				if (parent < min) parent = min;
				else if (parent > max) parent = max;
			}
			return parent;
		}
		
		public abstract void set(float value);
	};
	
	private BallCrossLocationWatcherAction crossLocationWatcher;
	
	public ComputerPlayerTrainer(ComputerPlayer startingPlayer, BowlingSimulation simulation) {
		transform.setIdentity();
		this.simulation = simulation;
		// The ball must be installed before the watcher is built, because the watcher's
		// constructor captures the simulation's current ball.
		simulation.setPhysicsBall(new Ball(Units.poundToKg(16), false, null, simulation));
		reinitForPlayer(startingPlayer);
		crossLocationWatcher = new BallCrossLocationWatcherAction();
	}
	
	/**
	 * Sets the variable ranges from the player's limits; it must run before seeding or mutation,
	 * since both read min and max.
	 */
	private void reinitForPlayer(ComputerPlayer player) {
		this.player = player;
		// Speed is pinned to the player's maximum, so it never varies.
		speed.min = speed.max = player.getMaxSpeed();
		// The two handedness checks set each spin bound separately: a right-handed-only player
		// gets min = max = maxSpin, a left-handed-only one gets -maxSpin for both, and a player
		// reporting both gets the full symmetric range.
		if (player.isLeftHanded()) {
			initialSpin.min = -player.getMaxSpin();
		}
		else {
			initialSpin.min = player.getMaxSpin();
		}
		if (player.isRightHanded()) {
			initialSpin.max = player.getMaxSpin();
		}
		else {
			initialSpin.max = -player.getMaxSpin();
		}
		// The bound is the angle whose tangent is 82 inches over 60 feet: 2.0828 / 18.288 ≈
		// 0.1139, so about ±0.1134 radians.
		angle.min = -(float)Math.atan(Units.inchToM(82) / Units.feetToM(60));
		angle.max = -angle.min;
		position.min = player.getMinimumPosition();
		position.max = player.getMaximumPosition();
		// Speed and spin become discrete, so children inherit them unchanged and only angle and
		// position are mutated.
		speed.continuous = initialSpin.continuous = false;
	}
	
	public Config[] runTrainingRegimen() {
		// The watcher is attached only for the length of the regimen and removed before returning.
		simulation.getWorld().addAction(crossLocationWatcher);
		Variable[] variables = new Variable[] { speed, initialSpin, angle, position };
		Config[] configs = new Config[POPULATION_SIZE];
		generateSeedConfigs(variables, configs);
		scoreConfigs(variables, configs);
		for (int generation = 0; generation < MAX_GENERATIONS; generation++) {
			// Stops early once the top entry scores at least 10 and the tenth entry scores above
			// 9.
			if (configs[0].score >= 10 && configs[SELECTED_PER_GENERATION-1].score > 9) {
				break;
			}
			System.out.println("Generation "+(generation+1)+": best score is "+configs[0].score);
			System.out.println("Best speed: "+configs[0].values[0]);
			System.out.println("Best spin: "+configs[0].values[1]);
			System.out.println("Best angle: "+configs[0].values[2]);
			System.out.println("Best position: "+configs[0].values[3]);
			int goodConfigCount;
			String scoreDistDebugString = "";
			// Counts leading configs until the first zero score, capped at
			// SELECTED_PER_GENERATION; this assumes the array is ordered best first.
			for (goodConfigCount = 0; goodConfigCount < SELECTED_PER_GENERATION; goodConfigCount++) {
				if (configs[goodConfigCount].score == 0)
					break;
				scoreDistDebugString += configs[goodConfigCount].score + ", ";
			}
			System.out.println(goodConfigCount+" good configs. Worst score is "+configs[Math.max(goodConfigCount-1, 0)].score);
			System.out.println("Distribution: "+scoreDistDebugString);
			// If no config scored, the whole population is reseeded instead of bred.
			if (goodConfigCount == 0) {
				generateSeedConfigs(variables, configs);
			}
			else {
				generateChildConfigs(variables, configs, goodConfigCount);
			}
			scoreConfigs(variables, configs);		
		}
		
		System.out.println("Training regimen completed: (score = "+configs[0].score+")");
		System.out.println("Best speed: "+configs[0].values[0]);
		System.out.println("Best spin: "+configs[0].values[1]);
		System.out.println("Best angle: "+configs[0].values[2]);
		System.out.println("Best position: "+configs[0].values[3]);
		
		simulation.getWorld().removeAction(crossLocationWatcher);
		return configs;
	}
	
	/**
	 * Fills the array from the end toward index 0. Each survivor gets one unchanged copy plus
	 * mutated children, and leftover slots go to parent 0. With 3 survivors, each fills 33 slots
	 * (indices 99..67, 66..34, 33..1) and index 0 gets one extra child.
	 */
	private void generateChildConfigs(Variable[] variables, Config[] configs, int selectedCount) {
		int childrenPerParent = configs.length / selectedCount;
		int writeIndex = configs.length-1;
		for (int parentIndex = selectedCount-1; parentIndex >= 0; parentIndex--) {
			Config parent = configs[parentIndex];
			// The copy keeps the parent's score and counters, so survivors carry their standing
			// into the next generation.
			copyConfig(variables, parent, configs[writeIndex--]);
			for (int child = 1; child < childrenPerParent; child++) {
				makeChild(variables, parent, configs[writeIndex--]);
			}
		}
		Config parent = configs[0];
		System.out.println("Giving "+(writeIndex+1)+" extra children to parent 0");
		while (writeIndex >= 0) {
			makeChild(variables, parent, configs[writeIndex--]);
		}
	}
	
	private void copyConfig(Variable[] variables, Config source, Config target) {
		for (int varIndex = 0; varIndex < variables.length; varIndex++) {
			target.values[varIndex] = source.values[varIndex];
		}
		target.score = source.score;
		target.totalPins = source.totalPins;
		target.totalTrials = source.totalTrials;
	}
	
	private void makeChild(Variable[] variables, Config parent, Config child) {
		
		for (int varIndex = 0; varIndex < variables.length; varIndex++) {
			child.values[varIndex] = variables[varIndex].nextValue(parent.values[varIndex], parent.score);
		}
		// Children start unscored so an old score never sticks to new values.
		child.score = 0;
		child.totalPins = 0;
		child.totalTrials = 0;
	}
	
	private void generateSeedConfigs(Variable[] variables, Config[] configs) {
		for (int i = 0; i < configs.length; i++) {
			configs[i] = new Config(variables);
			for (int j = 0; j < variables.length; j++) {
				configs[i].values[j] = variables[j].initialValue();
			}
		}
	}
	
	private void scoreConfigs(Variable[] variables, Config[] configs) {
	}

	private boolean bowlingDone;
	
	private void noteBowlingFinished(Notification note) {
		bowlingDone = true;
	}

	public static void trainPlayers(ComputerPlayer[] players, OilPattern[] lanes, BowlingSimulation simulation) {
		Dictionary playerData = null;
		try {
			playerData = (Dictionary)(new PropertyList(ResourceLoader.getInstance().loadResourceNamed("playerdata.plist"), false).getRootObject());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		ComputerPlayerTrainer trainer = new ComputerPlayerTrainer(players[0], simulation);
		for (ComputerPlayer player : players) {
			trainer.reinitForPlayer(player);
			for (OilPattern lane : lanes) {
				System.out.println("Training "+player.getName()+" on "+lane.getName());
				trainer.simulation.getLane().setOilPattern(lane);
				Config[] results = trainer.runTrainingRegimen();
				// Configs count as top only while their score is above the best score minus one,
				// floored at 0. A best of 9.5 keeps entries scoring above 8.5, up to the first
				// that doesn't.
				float minimumScore = Math.max(results[0].score-1, 0);
				int topConfigCount;
				for (topConfigCount = 0; topConfigCount < SELECTED_PER_GENERATION; topConfigCount++) {
					if (results[topConfigCount].score <= minimumScore)
						break;
				}
				final int SAVED_POSITION_COUNT = 3;
				int saveCount = Math.min(topConfigCount, SAVED_POSITION_COUNT);
				Config[] toSave = findMostDistinctConfigurations(results, topConfigCount, saveCount);
				
				// Results are stored under the player's ID, then "strikes", then the lane name, as
				// a list of value dictionaries.
				Dictionary dictForPlayer = playerData.getDictionary(player.getPlayerID());
				Dictionary dictForStrikes = dictForPlayer.getDictionary("strikes", false);
				if (dictForStrikes == null) {
					dictForStrikes = new Dictionary();
					dictForPlayer.putDictionary("strikes", dictForStrikes);
				}
				List<Dictionary> configList = new ArrayList<Dictionary>(toSave.length);
				dictForStrikes.putList(lane.getName(), configList);
				for (Config config : toSave) {
					Dictionary configDict = new Dictionary();
					configDict.putFloat("speed", config.values[0]);
					configDict.putFloat("spin", config.values[1]);
					configDict.putFloat("angle", config.values[2]);
					configDict.putFloat("position", config.values[3]);
					configDict.putFloat("score", config.score);
					configList.add(configDict);
				}
				
				// now load that into the player
				player.loadNewTrainingData(lane.getName(), configList);
			}
		}
		
		// write data to a file
		File extFilesDir = Environment.getExternalStorageDirectory();
		try {
			String outputDirName = extFilesDir.getCanonicalPath();
			if (!outputDirName.endsWith(File.separator)) {
				outputDirName += File.separator;
			}
			outputDirName += "PBATrainingData";
			File outputDir = new File(outputDirName);
			outputDir.mkdirs();
			Calendar now = Calendar.getInstance();
			// Calendar months are zero-based, hence the +1; the name has the form
			// training_session_Y_M_D__H_M_S.plist.
			File outputFile = new File(outputDir, "training_session_"+
					now.get(Calendar.YEAR)+"_"+(now.get(Calendar.MONTH)+1)+"_"+now.get(Calendar.DAY_OF_MONTH)+"__"+
					now.get(Calendar.HOUR_OF_DAY)+"_"+now.get(Calendar.MINUTE)+"_"+now.get(Calendar.SECOND)+
					".plist");
			OutputStream out = new FileOutputStream(outputFile);
			// The finally block closes the stream even if writing throws.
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
	 * Farthest-point selection: it starts from the best config, then repeatedly takes the
	 * candidate whose nearest already-chosen config is farthest away. Distance is the squared
	 * Euclidean distance over the raw values, so variables with wider ranges dominate.
	 */
	private static Config[] findMostDistinctConfigurations(Config[] original, int originalCount, int distinctCount) {
		System.out.println("findMostDistinctConfigurations(Config["+original.length+"], "+originalCount+", "+distinctCount+")");
		Config[] result = new Config[distinctCount];
		if (distinctCount == 0) {
			return result;
		}
		result[0] = original[0];
		System.out.println("Selected best config: "+result[0]);
		for (int count = 1; count < distinctCount; count++) {
			int bestConfigIndex = 0;
			float bestDistance = 0;
			// Candidates already chosen have a minimum distance of 0 and lose to any distinct
			// candidate.
			for (int originalIndex = 1; originalIndex < originalCount; originalIndex++) {
				Config considerConfig = original[originalIndex];
				float minDistance = Float.MAX_VALUE;
				for (int distinctIndex = 0; distinctIndex < count; distinctIndex++) {
					Config compare = result[distinctIndex];
					float distanceSquared = 0;
					for (int i = 0; i < compare.values.length; i++) {
						float diff = compare.values[i] - considerConfig.values[i];
						distanceSquared += diff*diff;
					}
					if (distanceSquared < minDistance) {
						minDistance = distanceSquared;
					}
				}
				// The comparison is strict, so if every candidate is at distance 0,
				// bestConfigIndex stays 0 and the best config is selected again.
				if (minDistance > bestDistance) {
					bestDistance = minDistance;
					bestConfigIndex = originalIndex;
				}
			}
			result[count] = original[bestConfigIndex];
			System.out.println("Selected config "+bestConfigIndex+" at distance "+bestDistance+": "+result[count]);
		}
		
		
		return result;
	}
	
	/**
	 * Runs each physics step and records, once per throw, whether the ball's x was at or right of
	 * 0 on the last step before it crossed the head-pin line.
	 */
	private class BallCrossLocationWatcherAction implements DiscreteDynamicsWorld.Action {
		private Ball ball;
		private boolean done;
		public boolean rightSide;
		private Vector3 tempVector = new Vector3();
		private float lastX;
		
		public BallCrossLocationWatcherAction() {
			ball = simulation.getPhysicsBall();
		}
		
		@Override
		public void updateAction(DiscreteDynamicsWorld world, float timeStep) {
			if (!done) {
				ball.getCenterOfMassPosition(tempVector);
				if (tempVector.components[2] < BALL_CROSS_LOCATION) {
					// Uses the x from the previous step, the last position before crossing.
					rightSide = lastX >= 0;
					done = true;
				}
				else {
					lastX = tempVector.components[0];
				}
			}
		}
		
		/**
		 * Must be called before each throw to re-arm the watcher and pick up the simulation's
		 * current ball.
		 */
		public void reset() {
			done = false;
			ball = simulation.getPhysicsBall();
		}
	}
	
}

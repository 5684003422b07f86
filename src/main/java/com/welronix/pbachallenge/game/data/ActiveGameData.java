package com.welronix.pbachallenge.game.data;

import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Stores, for each frame and ball of a game, the ball used, the resulting pin configuration
 * and whether pins were blown up.
 *
 */
public class ActiveGameData implements PLSavable {
	private String[] ballsUsed;
	private Integer[] pinConfigurations;
	private Boolean[] blewUpPins;
	private int startingLevel;
	private int startingBallCount;
	private boolean spinUsed;
	private HashMap<String, Integer> challengeInfoData;
	private Scores scores;


	/**
	 * Nine frames of two balls plus three balls in the tenth frame: 9*2 + 3 = 21 slots.
	 */
	private final static int FRAME_BALL_COUNT=21;

	public ActiveGameData(SaveGame save) {
		ballsUsed = new String[FRAME_BALL_COUNT];
		pinConfigurations = new Integer[FRAME_BALL_COUNT];
		blewUpPins = new Boolean[FRAME_BALL_COUNT];
		for(int i = 0; i < FRAME_BALL_COUNT; i++) {
			ballsUsed[i] = null;
			// Slots start at 0 and false rather than null, so the int and boolean getters never
			// unbox a null.
			pinConfigurations[i] = 0;
			blewUpPins[i] = false;
		}
		
		// With no save, as from the loader constructor, the starting level and ball count stay 0.
		if ( save != null ) {
			startingLevel = save.experienceManager.getLevel();
			startingBallCount = save.bowlingBalls.numberOfOwnedBowlingBalls();
		}
	}

	public ActiveGameData(PLStateLoader loader) {
		// The arrays must exist before initWithStateLoader, which copies loaded values into them.
		this((SaveGame) null);
	}

	private <T> T readArray(String method, T[] array, int frame, int ball, T ifInvalid) {
		if (!checkBounds(frame, ball)) {
			// If the assertion returns, the caller gets the fallback value instead of an
			// out-of-range index.
			Assert.isTrue(false, "Invalid bounds passed to %s: frame=%d, ball=%d", method, frame, ball);
			return ifInvalid;
		}
		// Frame 9, ball 2 maps to 2*9+2 = 20, the last slot; frames 0-8 use only balls 0 and 1.
		return array[2 * frame + ball];
	}

	private <T> void writeArray(String method, T[] array, int frame, int ball, T value) {
		if (!checkBounds(frame, ball)) {
			Assert.isTrue(false, "Invalid bounds passed to %s: frame=%d, ball=%d", method, frame, ball);
			return;
		}
		array[2 * frame + ball] = value;
	}

	/**
	 * @param frame frame of the ball we want to use
	 * @param ball ball of frame we want to use
	 * @return ballUsed ball used by the player during specified frame-ball
	 */
	public String getBallUsed( int frame, int ball ) {
		return readArray("getBallUsed", ballsUsed, frame, ball, null);
	}

	/**
	 * @param frame frame we are are referring to
	 * @param ball is of the given frame 
	 * @param bowlingBall name of the bowling ball used
	 */
	public void setBallUsed( int frame, int ball, String bowlingBall ) {
		writeArray("setBallUsed", ballsUsed, frame, ball, bowlingBall);
	}

	/**
	 * @param frame frame we are are referring to
	 * @param ball is of the given frame 
	 * @param score set integer representative of the pins fallen
	 */
	public void setPinConfigurationResult( int frame, int ball, int score ) {
		writeArray("setPinConfigurationResult", pinConfigurations, frame, ball, score);
	}

	/**
	 * @param frame frame we are are referring to
	 * @param ball is of the given frame 
	 * @return integer representative of the pins fallen
	 */
	public int getPinConfigurationResult( int frame, int ball ) {
		return readArray("getPinConfigurationResult", pinConfigurations, frame, ball, 0);
	}

	public void setPinsBlownUp( boolean exploded, int frame, int ball ) {
		writeArray("setBlewUpPins", blewUpPins, frame, ball, exploded);
	}

	//returns false if frame,ball is out of bounds
	public boolean getPinsBlownUp( int frame, int ball ) {
		return readArray("getPinsBlownUp", blewUpPins, frame, ball, false);
	}

	public Scores getScores() {
		return scores;
	}

	public void setScores(Scores scores) {
		this.scores = scores;
	}

	public int getStartingLevel() {
		return startingLevel;
	}

	public int getStartingBallCount() {
		return startingBallCount;
	}
	
	public boolean getSpinUsed() {
		return spinUsed;
	}
	
	public void setSpinUsed(boolean spinUsed) {
		this.spinUsed = spinUsed;
	}

	
	public int getChallengeInfo(String key) {
		if( challengeInfoData != null ) {
			// An unknown key, or no map at all yet, reads as 0.
			Integer ret = challengeInfoData.get(key);
			if(ret != null )
				return ret.intValue();
		}
		return 0;

	}
	
	public void setChallengeInfo(String key, int value) {
		if( challengeInfoData == null ) {
			// Created on first write, so games that never set challenge info keep this null.
			challengeInfoData = new HashMap<String, Integer>();
		}
		challengeInfoData.put(key, value);
	}

	/**
	 * @return true if frame,ball is in bounds
	 */
	static boolean checkBounds( int frame, int ball) {
		boolean boundsValid = false;
		// Frames run 0-9, and only frame 9 allows a third ball (0-2).
		if( frame >= 0 && frame < 10 ) {
			if( frame == 9 ) {
				if( ball >= 0 && ball < 3 )
					boundsValid = true;
			} else if( ball == 0 || ball == 1 ) {
				boundsValid = true;
			}
		}
		return boundsValid;
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {		
		saver.putInt("startingLevel", startingLevel);
		saver.putInt("startingBallCount", startingBallCount);
		saver.putBoolean("spinUsed",spinUsed);
		saver.putArray("ballsUsed", ballsUsed);
		OrderedStateSaver oSaver=new OrderedStateSaver(0,32);
		// scores must be set before saving, or this call throws NullPointerException.
		scores.saveState(oSaver);
		saver.putData("scores", oSaver.getData());
		List<Integer> l=new ArrayList<Integer>(FRAME_BALL_COUNT);
		for(int i=0;i<FRAME_BALL_COUNT;i++)
			l.add(pinConfigurations[i]);
		saver.putEncodedList("pinConfigurations", l);
		List<Integer> b=new ArrayList<Integer>();
		for(int i=0;i<FRAME_BALL_COUNT;i++)
			b.add( blewUpPins[i] ? 0x01: 0x00 );
		saver.putEncodedList("specialEvents", b);
		if( challengeInfoData != null )
			saver.putEncodedDictionary("challengeInfoData", Dictionary.wrap(challengeInfoData));
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		startingLevel = loader.getInt("startingLevel");
		startingBallCount = loader.getInt("startingBallCount");
		spinUsed=loader.getBoolean("spinUsed");
		// A list of up to 21 names fills the existing array; a longer list yields a new, longer
		// array.
		ballsUsed = loader.getList("ballsUsed").toArray(ballsUsed);
		byte[] sScores=loader.getData("scores");
		List<Integer> pC=loader.getList("pinConfigurations");
		List<Integer> bB=loader.getList("specialEvents");
		// A missing list, or one of another length, is ignored and leaves the zero defaults.
		if( pC!=null && pC.size()==FRAME_BALL_COUNT )
			for(int i=0;i<FRAME_BALL_COUNT;i++) {
				pinConfigurations[i]=pC.get(i).intValue();
			}
		
		if( bB!=null && bB.size()==FRAME_BALL_COUNT )
			for(int i=0;i<FRAME_BALL_COUNT;i++) {
				blewUpPins[i]=(bB.get(i).intValue()&0x01)==0x01;
			}		
	
		scores = new Scores(new OrderedStateLoader(sScores));
		// Older saves lack the key, and then the map stays null as in a game that never set any.
		Dictionary cI=loader.getDictionary("challengeInfoData");
		if( cI!=null )
			for(String key:cI.keySet())
				setChallengeInfo(key, cI.getInt(key));
	}
 	
	@Override
	public boolean equals(Object obj) {
		if( obj instanceof ActiveGameData ) {
			ActiveGameData otherAgd = (ActiveGameData)obj;
			return Arrays.equals(ballsUsed,otherAgd.ballsUsed ) &&
				Arrays.equals(pinConfigurations, otherAgd.pinConfigurations) &&
				Arrays.equals(blewUpPins, otherAgd.blewUpPins) &&
				startingLevel==otherAgd.startingLevel &&
				otherAgd.startingBallCount==startingBallCount &&
				otherAgd.spinUsed==spinUsed &&
				ObjectUtil.isEqual(challengeInfoData,otherAgd.challengeInfoData) &&
				ObjectUtil.isEqual(scores,otherAgd.scores );
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		Log.w("hashCode has a stupid implementation in ActiveGameData");
		// A constant hash keeps equal objects hashing alike, but puts every instance in one
		// bucket.
		return 1234;

	}
}

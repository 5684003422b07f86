/*
 * Abstract base for anyone who bowls, holding name, handedness, chosen ball and throw settings
 * (speed, power, angle, lane position), with default answers such as zero ratings and an amateur
 * skill level. The static getPlayer resolves an ID by asking HumanPlayer, ComputerPlayer and
 * LocalPlayer in turn. Ball changes are announced through the default NotificationCenter, and
 * position updates are clamped by PlayerPositionUtil according to handedness.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.Units;
import com.welronix.ui.Image;
import com.welronix.util.NotificationCenter;

import java.util.Collections;

public abstract class Player
{
	/**
	 * BALL_KEY has the same value as the "ball" key used in the ball-changed notification's user
	 * info.
	 */
	public static final String BALL_KEY = "ball";
	public static final String BALL_CHANGED_NOTIFICATION = "PBAPlayerBallChanged";
	public static final String PROFILE_IMAGE_CHANGED_NOTIFICATION = "profileImageChanged";

	protected String name;
	
    public enum Handedness {AMBIDEXTROUS, LEFT_HANDED, RIGHT_HANDED};
    /**
     * Null until setHand is called; null acts like AMBIDEXTROUS, since isRightHanded and
     * isLeftHanded then both return true.
     */
    private Handedness handedness;
	
	private BowlingBall ball;
	/**
	 * Lateral position across the lane, kept within PlayerPositionUtil's limits by setPosition.
	 */
	private float position; 
	
	private float initialSpeed;
	private float powerToUse;
	private float angle;

    /**
     * A fixed 5.25 inches, converted to meters.
     */
    public static final float BALL_RELEASE_HEIGHT = Units.inchToM(5.25f);
	
	public Player() {
	}
	
	public Player(String firstName) {
		this.name = firstName;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getPlayerID()
	{
		return "";
	}
	
	public void setName(String name) {
		this.name = name;
	}
    
    public Handedness getHand()
    {
        return handedness;
    }
	
    public void setHand(Handedness hand) {
    	this.handedness = hand;
    	
    }
	
	public String toString()
	{
		return name;
	}
	
	public float getAccuracyRating()
	{
		return 0.0f;
	}
    
    public float getPowerRating()
    {
        return 0.0f;
    }
    
	public float getHookRating()
	{
		return 0.0f;
	}
	
    public float getInitialSpin() {
        return 0.0f;
    }

    public boolean shouldMiss() {
        return false;
    }

	/**
	 * Returns the first non-null lookup in the order human, computer, local; otherwise whatever
	 * LocalPlayer returns.
	 */
	public static Player getPlayer(String playerID) {
		Player player = HumanPlayer.getPlayer(playerID);
        if (player == null)
        {
            player = ComputerPlayer.getPlayer(playerID);
        }
        if (player == null)
        {
            player = LocalPlayer.getPlayer(playerID);
        }
        return player;
	}
	
	public boolean isHuman() {
		return true;
	}

    public boolean isLocal()
    {
        return true;
    }

    public boolean isLocalHuman() {
    	return false;
    }
	
	public Image getImage() {
		Image image=Image.getImage("oppSquare_pro_walterRayWilliamsJr.ctx");
		return image;
		
	}
	
	public float getSpeed()
	{
		return initialSpeed;
	}
	
	public void setSpeed(float x)
	{
		initialSpeed = x;
	}
	
	public float getPowerToUse() {
		return powerToUse;
	}

	public void setPowerToUse(float powerToUse) {
		this.powerToUse = powerToUse;
	}
	
	public float getAngle() {
		return angle;
	}
	
	public void setAngle(float angleToUse) {
		angle = angleToUse;
	}
	
	public float getPosition() {
		return position;
	}
	
	public void setPosition(float newPosition) {
		// Handedness picks which side limit applies; e.g. a RIGHT_HANDED player cannot be placed
		// left of -14 inches.
		position = PlayerPositionUtil.clampPosition(newPosition, isLeftHanded(), isRightHanded());
	}
	
	public SkillLevel getSkillLevel() {
		return SkillLevel.AMATEUR;
	}
	
	public String getSkillLevelName() {
		return getSkillLevel().getDisplayString();
	}
	
	/**
	 * The base returns the stored field and ignores saveGame.
	 */
	public BowlingBall getBowlingBall(SaveGame saveGame) {
		return ball;
	}
	
	public float getBallReleaseHeight() {
		return BALL_RELEASE_HEIGHT;
	}
	
	/**
	 * Only a different reference posts the notification; setting the same ball again posts
	 * nothing.
	 */
	public void setBowlingBall(SaveGame saveGame, BowlingBall newBall) {
		if (ball != newBall) {
			ball = newBall;
			resetBowlingBall(saveGame);
		}
	}
	
	/**
	 * Announces a ball without storing it; resetBowlingBall re-announces whatever getBowlingBall
	 * returns, which subclasses may override.
	 */
	public void previewBowlingBall(BowlingBall newBall){
		NotificationCenter.getDefaultCenter().postNotification(BALL_CHANGED_NOTIFICATION, this, Collections.singletonMap("ball", (Object)newBall));
	}
	public void resetBowlingBall(SaveGame saveGame){
		NotificationCenter.getDefaultCenter().postNotification(BALL_CHANGED_NOTIFICATION, this, Collections.singletonMap("ball", (Object)getBowlingBall(saveGame)));
	}
	
	public boolean canAddSpin() {
		return true;
	}
	
	/**
	 * Each helper is false only for the opposite hand; AMBIDEXTROUS and null make both true.
	 */
	protected boolean isRightHanded() {
		return handedness != Handedness.LEFT_HANDED;
	}
	
	protected boolean isLeftHanded() {
		return handedness != Handedness.RIGHT_HANDED;
	}

    public static enum Gender {
        MALE("him"), FEMALE("her"), UNKNOWN("them");

        String thirdPersonSingularObject;

        private Gender(String thirdPersonSingularObject)
        {
            this.thirdPersonSingularObject = thirdPersonSingularObject;
        }

        public String getThirdPersonSingularObjectPronoun()
        {
            return thirdPersonSingularObject;
        }
    }

    public Gender getGender()
    {
        return Gender.UNKNOWN;
    }

    /**
     * PBA_PRO and OLD_PBA_PRO share the display string "PBA Pro", so the string alone does not
     * identify the level.
     */
    public static enum SkillLevel {
    	AMATEUR("Amateur"),
    	LOCAL_LEGEND("Local Legend"),
    	SEMI_PRO("Semi-Pro"),
    	PRO("Pro"),
    	PBA_PRO("PBA Pro"),
    	HALLOWEENIE("Frightening"),
    	ANDROID("Bugdroid"),
    	ICICLE("Below Freezing"),
    	FLAMING("Literally On Fire"),
    	ROCKER("Rocker"),
    	AGENT_OR_POSSIBLY_ALIEN("FBI Agent"),
    	EMPLOYEE("Employee"),
    	DUSTBOWLER("Dustbowler"),
    	OLD_PBA_PRO("PBA Pro");

    	private String display;
    	private SkillLevel(String display) {
    		this.display = display;
    	}
    	
    	public String getDisplayString() {
    		return display;
    	}
    }

	/**
	 * Empty in the base; subclasses can override it to react to the standing pins, oil pattern and
	 * game.
	 */
	public void prepareToBowlAtPins(int pins, OilPattern oilPattern, Game game) {

	}

}

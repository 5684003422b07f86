/*
 * Queues and plays reward animations in sequence: strikes, spares, unlocks, level-ups, payouts,
 * challenge completion, ring additions and the game-over score sheet. Each public queue method
 * builds an AnimationDetails entry and passes it to queue(). queue() first inserts cloud in/out
 * entries so that each entry's starting cloud state matches the ending state of the entry before
 * it. The head entry starts only when nothing is animating and the view is on screen.
 * startNextAnimation writes text, images and sequence names into one statically cached Animation
 * and records the sequence to watch in triggerSequence. When the delegate reports that sequence
 * finished, or skipAnimation is called, animationFinished either holds the entry for a tap or
 * button, or dequeues it and starts the next one. When the queue drains, the view removes itself
 * and posts ANIMATIONS_FINISHED_NOTIFICATION.
 */
package com.welronix.pbachallenge.views;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.ui.Tutorials;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.system.Preferences;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lives on the REWARD_ANIMATIONS scene layer. Callers queue entries and attach the view with
 * display(); playback begins once the view is in a window and visible.
 */
public class RewardView extends View implements GameScene.GameSceneView
{
    /**
     * Posted with this view as sender, from animationFinished, once the last queued entry has been
     * dequeued and the view has removed itself.
     */
    public static final String ANIMATIONS_FINISHED_NOTIFICATION = "PBRewardViewAnimationsFinished";
    
    /**
     * Name and userInfo keys for the notification sent by postBonus. The sender is null and the
     * values sit in a Dictionary under these keys; this class only posts the notification and
     * never observes it.
     */
    public static final String BONUS_AWARDED_NOTIFICATION = "PBBonusAwarded";
    public static final String BONUS_TYPE_KEY = "bonusType";
    public static final String BONUS_AMOUNT_KEY = "amount";
    public static final String BONUS_STYLE_KEY = "style"; 
    public static final String BONUS_FORTUNE_KEY = "fortune"; 
    
    /**
     * Placeholder image names inside the animation file. addSubstituteImage swaps each one for the
     * real star, trophy, item or ball image before the sequence that uses it plays.
     */
    private static final String STAR_PLACEHOLDER_IMAGE = "star_gold_large.ctx";
    private static final String TROPHY_PLACEHOLDER_IMAGE = "trophy_regionalMW_gold.ctx";
    private static final String UNLOCKED_ITEM_PLACEHOLDER_IMAGE = "oppQuickplay_pro_chrisBarnes.ctx";
    private static final String UNLOCKED_BALL_PLACEHOLDER_IMAGE = "ballicon_house.ctx";
    
    /**
     * Resolved once, when the class loads, and shared by every instance.
     */
    private static final SoundEffect REWARD_SOUND = SoundEffect.getSoundEffectNamed("reward.ogg");
    private static final SoundEffect STRIKE_SPARE_SOUND = SoundEffect.getSoundEffectNamed("strikespare.ogg");
    private static final SoundEffect UNLOCK_SOUND = SoundEffect.getSoundEffectNamed("unlock.ogg");
    
    /**
     * Scratch point reused by display() for coordinate conversions; its value only matters within
     * a single call.
     */
    private static final Point tempPoint = new Point();
    
    /**
     * Which background cloud loop is visible: none, the normal loop, or the wide loop that frames
     * the game-over sheet.
     */
    private enum CloudType
    {
        NONE,
        NORMAL,
        WIDE
    }
    
    /**
     * Each reward kind, paired with the cloud state it expects at its start and the state it
     * leaves at its end. For example, queueing a STRIKE (start NORMAL) right after a PAYOUT (end
     * NONE) makes queue() insert CLOUDS_IN between the two.
     */
    private enum AnimationType
    {
            
        PAYOUT(CloudType.NONE, CloudType.NONE),
        CHALLENGE_COMPLETE(CloudType.NONE, CloudType.NONE),
        CLOUDS_IN(CloudType.NONE, CloudType.NORMAL),
        CLOUDS_OUT(CloudType.NORMAL, CloudType.NONE),
        SPARE(CloudType.NORMAL, CloudType.NORMAL),
        STRIKE(CloudType.NORMAL, CloudType.NORMAL),
        LEVEL_UP(CloudType.NORMAL, CloudType.NORMAL),
        UNLOCK(CloudType.NORMAL, CloudType.NORMAL),
        RING_DIAMOND_ADDED(CloudType.NORMAL, CloudType.NORMAL),
        CLOUDS_WIDE_IN(CloudType.NONE, CloudType.WIDE),
        CLOUDS_WIDE_OUT(CloudType.WIDE, CloudType.NONE),
        GAME_OVER(CloudType.WIDE, CloudType.WIDE);
        
        final CloudType startClouds;
        final CloudType endClouds;
        
        AnimationType(CloudType startClouds, CloudType endClouds)
        {
            this.startClouds = startClouds;
            this.endClouds = endClouds;
        }
    }
    
    /**
     * Controls how the queue moves past an entry once its trigger sequence ends. Anything other
     * than automatic makes animationFinished hold the entry at the head; only
     * ADVANCE_ON_BUTTON_CLICK also shows the arrow button.
     */
    private enum AdvanceRequirement
    {
        ADVANCE_AUTOMATICALLY,
        ADVANCE_ON_TAP,
        ADVANCE_ON_BUTTON_CLICK
    }
    
    /**
     * One queued reward. Which fields matter depends on type. count is the strike run length, the
     * payout amount, or the ring total. style is a payout sequence name or an unlock image name.
     */
    private static class AnimationDetails
    {
        public AnimationType type;
        public int count;
        //value in RewardType
        public RewardType rewardType;
        public String animationText;
        public String[] sounds;
        public String style;
        /**
         * Nonskippable entries ignore skipAnimation until the delegate sees their trigger sequence
         * finish, or until skipAllAnimations clears the flag.
         */
        public boolean quickplay, nonskippable;
        public boolean isBall;
        /**
         * When true, startNextAnimation substitutes the unlock placeholder image with style before
         * setting the image property.
         */
        public boolean imageNeedsSizeAdded;
        public AdvanceRequirement advanceRequirement = AdvanceRequirement.ADVANCE_AUTOMATICALLY;
        /**
         * Set only for GAME_OVER entries. startNextAnimation and animationFinished read it for
         * that type alone.
         */
        GameOverInfo gameOver;
        
        /**
         * A place of 0 or less hides the place item, a null trophy hides the trophy item, and a
         * negative score2 means there is no secondary score.
         */
        private static class GameOverInfo {
            String title, message, scoreTitle, score2Title, trophy;
            int place, score, score2;
            RGBAColor titleColor;
        }
        
        /**
         * Used for LEVEL_UP and for the cloud transition entries. Defaults are automatic advance,
         * skippable, and all other fields left empty.
         */
        public static AnimationDetails makeSimple(AnimationType type) {
            AnimationDetails result = new AnimationDetails();
            result.type = type;
            return result;
        }
        
        public static AnimationDetails makeSpare(String text) {
            AnimationDetails result = new AnimationDetails();
            
            result.type = AnimationType.SPARE;
            result.animationText = text;
            
            return result;
        }
        
        /**
         * pins is the number of strikes in the run. A non-null text makes startNextAnimation use
         * the single-strike sequence showing that text, whatever the count.
         */
        public static AnimationDetails makeStrike(int pins, String text, String sounds[]) {
            AnimationDetails result = new AnimationDetails();
            
            result.type = AnimationType.STRIKE;
            result.count = pins;
            result.animationText = text;
            result.sounds = sounds;
            
            return result;
        }
        
        /**
         * Delegates with isSubstitute true and isBall false, so the image is always substituted
         * into the item placeholder.
         */
        public static AnimationDetails makeUnlock(String title, String image, boolean quickplayUnlock)
        {
            return makeUnlock(title, image, quickplayUnlock, true, false);
        }
        
        /**
         * Unlock entries are always nonskippable, whichever overload created them.
         */
        public static AnimationDetails makeUnlock(String title, String image, boolean quickplayUnlock, boolean isSubstitute, boolean isBall) {
            AnimationDetails result = new AnimationDetails();
            
            result.type = AnimationType.UNLOCK;
            result.animationText = title;
            result.style = image;
            result.quickplay = quickplayUnlock;
            result.imageNeedsSizeAdded = isSubstitute;
            result.isBall = isBall;
            result.nonskippable = true;
            
            return result;
        }
        
        /**
         * A null style falls back to the "payout" sequence in startNextAnimation. A non-null
         * message is treated as fortune text and triggers the cookie crunch setup.
         */
        public static AnimationDetails makePayout(RewardType rewardType, int amount, String style, String message, AdvanceRequirement advanceRequirement) {
            AnimationDetails result = new AnimationDetails();
            
            result.type = AnimationType.PAYOUT;
            result.count = amount;
            result.rewardType = rewardType;
            result.style = style;
            result.animationText = message;
            result.advanceRequirement = advanceRequirement;
            
            return result;
        }
        
        /**
         * Nonskippable. style stays null, so setupPayoutAnimation writes the amount and icon into
         * the "payout" sequence.
         */
        public static AnimationDetails makeChallengeComplete(String message, RewardType rewardType, int amount) {
            AnimationDetails result = new AnimationDetails();
            
            result.type = AnimationType.CHALLENGE_COMPLETE;
            result.count = amount;
            result.rewardType = rewardType;
            result.animationText = message;
            result.nonskippable = true;
            
            return result;
        }
        
        /**
         * The stored total feeds the ring and diamond arithmetic in startNextAnimation.
         */
        public static AnimationDetails make300Ring(int totalRings) {
            AnimationDetails result = new AnimationDetails();
            
            result.type = AnimationType.RING_DIAMOND_ADDED;
            result.count = totalRings;
            result.nonskippable = true;
            
            return result;
        }
        
        /**
         * Always waits for the arrow button. A reward greater than 0 adds a payout item, and
         * setupPayoutAnimation then needs rewardType.
         */
        public static AnimationDetails makeGameOver(String message, RGBAColor messageColor, String submessage, int rewardPlace, String gameScoreTitle, int gameScore, String secondaryGameScoreTitle, int secondaryGameScore, RewardType rewardType, int reward, String rewardImage) {
            AnimationDetails result = new AnimationDetails();
            
            result.type = AnimationType.GAME_OVER;
            
            result.gameOver = new GameOverInfo();
            
            result.gameOver.title = message;
            result.gameOver.titleColor = messageColor;
            result.gameOver.message = submessage;
            result.gameOver.place = rewardPlace;
            result.gameOver.scoreTitle = gameScoreTitle;
            result.gameOver.score = gameScore;
            result.gameOver.score2Title = secondaryGameScoreTitle;
            result.gameOver.score2 = secondaryGameScore;
            result.rewardType = rewardType;
            result.count = reward;
            result.gameOver.trophy = rewardImage;
            result.advanceRequirement = AdvanceRequirement.ADVANCE_ON_BUTTON_CLICK;
            
            return result;
        }

        @Override
        public String toString()
        {
            // Diagnostic dump of every field, using US locale formatting.
            return String.format(Locale.US, "{gameOver=%s, AnimationType=%s, rewardType=%s, count=%d, animationText=%s, style=%s, quickplay=%s, isBall-%s, imageNeedsSizeAdded=%s, nonskippable=%s, advanceRequirement=%s}", gameOver, type, rewardType, count, animationText, style, Boolean.toString(quickplay), Boolean.toString(isBall), Boolean.toString(imageNeedsSizeAdded), Boolean.toString(nonskippable), advanceRequirement);
        }
    }

    /**
     * FIFO of pending entries. The head is the entry now playing, and only animationFinished
     * removes it, after any required tap or button press.
     */
    private List<AnimationDetails> animationQueue = new ArrayList<AnimationDetails>();
    /**
     * Receives sequence-finished callbacks from animationView and routes them to
     * animationFinished.
     */
    private RewardAnimationDelegate delegate;
    /**
     * The shared cached Animation. Property changes written into it persist across entries and
     * across RewardView instances.
     */
    private Animation animation;
    /** The animation on the screen. Set in startNextAnimation(). */
    private AnimationSequence triggerSequence;
    
    /**
     * True from startNextAnimation until the queue drains. It keeps startAnimatingIfAppropriate
     * from starting a second entry on top of the current one.
     */
    private boolean animating;
    
    /**
     * Copied from the head entry when it starts, and cleared once its trigger sequence finishes.
     */
    private boolean nonskippableAnimationPlaying;
    /**
     * Copied from the head entry when it starts. The first animationFinished resets it to
     * automatic after holding the entry, so the next call dequeues the entry.
     */
    private AdvanceRequirement advanceRequirementForCurrentAnimation;
    private AnimationView animationView;
    /**
     * Arrow button whose target is skipAnimation. It is a subview only while the view waits for a
     * button press.
     */
    private AnimationButton tapToContinueAnimationView;
    private ButtonFocusLeaf tapToContinueFocusLeaf;
    /**
     * When false, showTapToContinue also enables interaction on this whole view.
     */
    private boolean allowTapAnywhereToContinuePastEndOfGame;
    /**
     * While true, needsUpdates reports false, so the view receives no updates.
     */
    private boolean paused;
    /**
     * Static, so one flag covers the single cached Animation. loadAndCacheAnimation resets it
     * because a freshly loaded intro sequence lacks the crunch key frame.
     */
    private static boolean cookieCrunchAdded;
    
    /** This is true when we're waiting for a tutorial to be dismissed, so that we don't start the next reward. */
    private boolean displayingModalTutorial;
    /**
     * Set when a quickplay unlock plays. The quickplay tutorial is shown once, after the queue
     * drains.
     */
    private boolean unlockAnimationPlayed;
    
    /**
     * Builds the animation view around the root "rewardAni" sequence and prepares the arrow button
     * and its focus leaf. The view sizes itself to its contents and starts with interaction off.
     * Touch padding of full screen dimensions on every side widens its hit area once interaction
     * is enabled.
     */
    public RewardView(SaveGame saveGame){
        this.saveGame = saveGame;
        
        delegate = new RewardAnimationDelegate();
        
        animation = loadAnimation();
        
        animationView = new AnimationView();
        animationView.setDelegate(delegate);
        animationView.setSequence(animation.getSequence("rewardAni"));

        tapToContinueAnimationView = new PBAAnimationButton("arrow_next.animation");
        tapToContinueAnimationView.setTarget(this, "skipAnimation");
        
        tapToContinueFocusLeaf = new ButtonFocusLeaf("arrow_next");
        tapToContinueFocusLeaf.setButton(tapToContinueAnimationView);
        tapToContinueFocusLeaf.setNextFocus(FocusDisplayer.NavigationType.CANCEL, "null");

        // The focus leaf highlights the content view two levels inside the button, which relies on
        // that subview hierarchy existing.
        View contents = tapToContinueAnimationView.getSubviewAtIndex(0).getSubviewAtIndex(0);
        tapToContinueFocusLeaf.setView(contents);
        
        addSubview(animationView);
        
        sizeToFit();
        setInteractionEnabled(false);
        setTouchAreaPadding(Director.screenSize.height, Director.screenSize.width, Director.screenSize.height, Director.screenSize.width);
        
        // A last build number of 0 forces button-only continuation and stores that preference. Any
        // other value reads the stored preference, and tapping anywhere is allowed when it is
        // false or unset.
        int lastBuildNumber = MainApplication.getMainApplication().getLastBuildNumber();
        
        Preferences preferences = Preferences.getSharedPreferences();
        if(lastBuildNumber==0)
        {
            allowTapAnywhereToContinuePastEndOfGame = false;
            preferences.set("requireButtonTapToContinuePastEndOfGame", true);
        }
        else
            allowTapAnywhereToContinuePastEndOfGame = !preferences.getBoolean("requireButtonTapToContinuePastEndOfGame");
    }
    
    @Override
    public GameScene.GameSceneLayers getGameSceneLayer()
    {
        return GameScene.GameSceneLayers.REWARD_ANIMATIONS;
    }
    
    /**
     * Public, so callers can preload. It also resets the crunch flag, since the new Animation has
     * no crunch key frame yet.
     */
    public static void loadAndCacheAnimation() {
        cachedAnimation = Animation.load("rewardAni.animation", false);
        cookieCrunchAdded = false;
    }
    
    private static Animation cachedAnimation;
    
    /**
     * Loads the animation lazily on first use and returns the same cached instance afterwards.
     */
    private synchronized Animation loadAnimation() {
        if(cachedAnimation==null) loadAndCacheAnimation();
        return cachedAnimation;
    }
    
    public void queueSpareAnimation(String spareWord) {
        queue(AnimationDetails.makeSpare(spareWord));
    }
    
    /**
     * Queues a strike animation. If the number queued is 12, a single strike animation is queued first, followed by the "300 Game" animation.
     */
    public void queueStrikeAnimation(int number, String strikeTerm, String[] soundsToPlay) {
        // For a perfect run of 12, the first entry shows the single strike with the caller's term.
        // The second entry gets null text, so its count reaches the 12 branch in
        // startNextAnimation and plays "300Game".
        if (number == 12) {
            queue(AnimationDetails.makeStrike(1, strikeTerm, soundsToPlay));
            strikeTerm = null;
        }
        queue(AnimationDetails.makeStrike(number, strikeTerm, soundsToPlay));
    }
    
    public void queueUnlockAnimation(String itemName, String imageName, boolean quickplayUnlock) {
        queue(AnimationDetails.makeUnlock(itemName, imageName, quickplayUnlock));
    }
    
    public void queueUnlockAnimation(String itemName, String imageName, boolean quickplayUnlock, boolean isSubstitute, boolean isBall) {
        queue(AnimationDetails.makeUnlock(itemName, imageName, quickplayUnlock, isSubstitute, isBall));
    }
    
    /**
     * Level-up entries are nonskippable.
     */
    public void queueLevelUpAnimation() {
        AnimationDetails details = AnimationDetails.makeSimple(AnimationType.LEVEL_UP);
        details.nonskippable = true;
        queue(details);
    }
    
    public void queuePayoutAnimation(RewardType rewardType, int amount, String style, String message) {
        // A fortune cookie payout becomes two entries: the intro waits for a tap, and the exit
        // then advances automatically. Both carry the message, so each sets the fortune text.
        if (style != null && style.equals("fortunecookie")) {
            queue(AnimationDetails.makePayout(rewardType, amount, "fortunecookie_intro", message, AdvanceRequirement.ADVANCE_ON_TAP));
            queue(AnimationDetails.makePayout(rewardType, amount, "fortunecookie_exit", message, AdvanceRequirement.ADVANCE_AUTOMATICALLY));
            return;
        }
        queue(AnimationDetails.makePayout(rewardType, amount, style, message, AdvanceRequirement.ADVANCE_AUTOMATICALLY));
        
    }
    
    public void queueChallengeCompleted(String message, RewardType rewardType, int reward) {
        queue(AnimationDetails.makeChallengeComplete(message, rewardType, reward));
    }
    
    public void queueRingAnimation(int rings) {
        queue(AnimationDetails.make300Ring(rings));
    }
    
    public void queueGameOverAnimation(String message, RGBAColor messageColor, String submessage, int rewardPlace, String gameScoreTitle, int gameScore, String secondaryGameScoreTitle, int secondaryGameScore, RewardType rewardType, int reward, String rewardImage) {
        queue(AnimationDetails.makeGameOver(message, messageColor, submessage, rewardPlace, gameScoreTitle, gameScore, secondaryGameScoreTitle, secondaryGameScore, rewardType, reward, rewardImage));
    }
    
    /**
     * Wraps the three values in a Dictionary under the BONUS_* keys, boxing the amount as an
     * Integer.
     */
    public static void postBonus(RewardType bonusType, int amount, String style) {
        postBonus(Dictionary.dictionaryWithObjectsAndKeys(bonusType, BONUS_TYPE_KEY,
                Integer.valueOf(amount), BONUS_AMOUNT_KEY,
                style, BONUS_STYLE_KEY));
    }
    public static void postBonus(Dictionary info) {
        NotificationCenter.getDefaultCenter().postNotification(BONUS_AWARDED_NOTIFICATION, null, info);
    }
    
    /**
     * Centres this view horizontally in parent, and vertically in the band between topView's
     * bottom edge and bottomView's top edge, both in parent coordinates. With no topView the band
     * starts at 0; with no bottomView it ends at the parent's height. For example, top 100, bottom
     * 500 and height 200 give y = 100 + (400 - 200) / 2 = 200.
     */
    public void display(View parent, View topView, View bottomView){
        float top = 0;
        if(topView!=null){
            Point pPoint = tempPoint;
            pPoint.set(0, topView.getHeight());
            convertPoint(pPoint, topView, parent, pPoint);
            top = pPoint.y;
        }
        float bottom = 0;
        if(bottomView!=null){
            // A bottomView outside any window cannot be converted, so its bounding-box y is used
            // as is.
            if(bottomView.getWindow()==null){
                bottom = bottomView.getBoundingBox().getPosition().y;
            }else{
                Point pPoint = tempPoint;
                pPoint.set(0, 0);
                convertPoint(pPoint, bottomView, parent, pPoint);
                bottom = pPoint.y;
            }
        }else{
            bottom = parent.getHeight();
        }
        int xPos = (int) ((parent.getWidth()-getWidth())*0.5f);
        int yPos = (int) (top + (bottom-top-getHeight())*0.5f);
            setPosition(xPos, yPos);
        
        // Adding the view to a parent that is in a window triggers didMoveFromWindow, which can
        // start playback.
        parent.addSubview(this);
    }
    
    /**
     * Queues an animation, and begins it immediately if nothing is already in progress.
     * @param details  The details of the animation, including everything needed to start it
     */
    private void queue(AnimationDetails details) {
        // we need to queue clouds in/out if the next animation doesn't support clouds that are there when we want it, and clouds not there when we don't want them
        CloudType currentClouds;
        // Transitions are inserted by recursive queue calls. Each of those calls also runs
        // startAnimatingIfAppropriate, so a transition can start before the real entry is
        // appended. For example, GAME_OVER (start WIDE) after a STRIKE (end NORMAL) queues
        // CLOUDS_OUT, then CLOUDS_WIDE_IN, then GAME_OVER.
        if(animationQueue.size()==0){ // nothing queued, but maybe animating?
            //right now we only queue clouds in immediately after they go away, so this (which would normally be CloudType.NONE) will always be correct.
            currentClouds = CloudType.NONE;
        }else{  // animation is already queued
            currentClouds = animationQueue.get(animationQueue.size()-1).type.endClouds;
        }
        if(currentClouds!=details.type.startClouds){
            if(currentClouds!=CloudType.NONE){
                // the old animation will end with clouds in, but we need them gone, so queue up a cloud-out animation.
                queue(AnimationDetails.makeSimple(getCloudsOutAnimation(currentClouds)));
            }
            if(details.type.startClouds!=CloudType.NONE){
                // this new animation needs clouds in, but no clouds are there, so we need to queue the cloud-in animation
                queue(AnimationDetails.makeSimple(getCloudsInAnimation(details.type.startClouds)));
            }
        }
        
        animationQueue.add(details);
        startAnimatingIfAppropriate();
        
    }
    
    @Override
    public void didMoveFromWindow(Window oldWindow)
    {
        super.didMoveFromWindow(oldWindow);
        // A view added to a window may have been holding queued entries that could not start off
        // screen.
        if (oldWindow == null)
        {
            // We had no window before, so we were just added to one and might need to do something.
            startAnimatingIfAppropriate();
        }
    }
    
    private void startAnimatingIfAppropriate()
    {
        // If we're not currently animating, we have things to animate, and we're actually on screen, start the next animation.
        if (!animating && animationQueue.size() > 0 && isVisibleOnScreen())
            startNextAnimation();
    }
    
    /**
     * Starts the next scheduled animation. If there is no next animation, {@link #animating} is set to <code>false</code>.
     */
    private void startNextAnimation() {
        // Reached through animationFinished, and also when startAnimatingIfAppropriate finds
        // queued entries.
        if (animationQueue.size() == 0) {
            animating = false;
            return;
        }
        animating = true;
        
        // The head is read but not removed; it stays queued until animationFinished dequeues it.
        AnimationDetails details = animationQueue.get(0);
        nonskippableAnimationPlaying = details.nonskippable;
        advanceRequirementForCurrentAnimation = details.advanceRequirement;
        
        // Cloud entries change only the root sequence's tracks. "blueClouds" gets the loop
        // sequence and the "reward" track is cleared. The in-transitions re-set the root sequence
        // on animationView and recentre it; the out-transitions only swap the track.
        if (details.type == AnimationType.CLOUDS_IN) {
            triggerSequence = animation.getSequence("blueCloudsLoopIn");
            
            AnimationUtils.setProperty(animation, "rewardAni", "blueClouds", AnimationSequence.Property.SEQUENCE_NAME, "blueCloudsLoopIn");
            AnimationUtils.setProperty(animation, "rewardAni", "reward", AnimationSequence.Property.SEQUENCE_NAME, null);
            
            animationView.setSequence(animation.getSequence("rewardAni"));
            
            recenterAnimationView();
            
            return;
        }
        if (details.type == AnimationType.CLOUDS_OUT) {
            triggerSequence = animation.getSequence("blueCloudsLoopOut");
            AnimationUtils.setProperty(animation, "rewardAni", "blueClouds", AnimationSequence.Property.SEQUENCE_NAME, "blueCloudsLoopOut");
            AnimationUtils.setProperty(animation, "rewardAni", "reward", AnimationSequence.Property.SEQUENCE_NAME, null);
            
            return;
        }
        if (details.type == AnimationType.CLOUDS_WIDE_IN) {
            triggerSequence = animation.getSequence("blueCloudsWideLoopIn");
            AnimationUtils.setProperty(animation, "rewardAni", "blueClouds", AnimationSequence.Property.SEQUENCE_NAME, "blueCloudsWideLoopIn");
            AnimationUtils.setProperty(animation, "rewardAni", "reward", AnimationSequence.Property.SEQUENCE_NAME, null);
            
            
            animationView.setSequence(animation.getSequence("rewardAni"));
            
            recenterAnimationView();
            
            return;
        }
        if (details.type == AnimationType.CLOUDS_WIDE_OUT) {
            triggerSequence = animation.getSequence("blueCloudsWideLoopOut");
            AnimationUtils.setProperty(animation, "rewardAni", "blueClouds", AnimationSequence.Property.SEQUENCE_NAME, "blueCloudsWideLoopOut");
            AnimationUtils.setProperty(animation, "rewardAni", "reward", AnimationSequence.Property.SEQUENCE_NAME, null);
            
            
            return;
        }
        
        // Payout sequences are played directly on animationView rather than through the root
        // "reward" track. A message makes this a fortune payout with the crunch sound; without
        // one, the reward sound plays.
        if(details.type == AnimationType.PAYOUT) {
            triggerSequence = null;
            if(details.style!=null){
                triggerSequence = animation.getSequence(details.style);
            }
            if(details.animationText!=null){
                addCookieCrunch();
                AnimationUtils.setProperty(animation, "fortunecookie_up", "fortune", AnimationSequence.Property.TEXT, details.animationText);
                AnimationUtils.setProperty(animation, "fortunecookie_down", "fortune", AnimationSequence.Property.TEXT, details.animationText);
            }else{
                SoundManager.playSoundEffect(REWARD_SOUND);
            }
            if (triggerSequence == null) {
                // A null or unmatched style falls back to "payout". Writing it back into
                // details.style makes setupPayoutAnimation fill the same sequence that plays.
                triggerSequence = animation.getSequence(details.style = "payout");
            }
            
            setupPayoutAnimation(details);
            animationView.setSequence(triggerSequence);
            animationView.setCurrentTime(0);   // reset the playhead in case we just played one
            recenterAnimationView();
            return;
        }
        
        // Played directly on animationView, like a payout. setupPayoutAnimation fills the "payout"
        // sequence here because style is null.
        if(details.type == AnimationType.CHALLENGE_COMPLETE){
            triggerSequence = animation.getSequence("challengeComplete");
            
            setupPayoutAnimation(details);
            
            AnimationUtils.setProperty(animation, triggerSequence, "challengeText", AnimationSequence.Property.TEXT, details.animationText);
            
            animationView.setSequence(triggerSequence);
            animationView.setCurrentTime(0);   // reset the playhead in case we just played one
            recenterAnimationView();
            return;
        }
        
        // The remaining types pick triggerSequence here, then route it through the root "reward"
        // track after the switch.
        switch(details.type){
            case STRIKE:
                // sounds[0] plays for every strike entry except the 12 entry, and only when it
                // exists and is non-empty.
                if (details.count != 12 && details.sounds != null && details.sounds.length>0 && details.sounds[0].length() > 0)
                    SoundManager.playSoundEffect(details.sounds[0]);
                
                // Custom text always selects the single-strike sequence, whatever the count.
                if (details.animationText != null) {
                    triggerSequence = animation.getSequence("strikeSingle");
                    
                    AnimationUtils.setProperty(animation, triggerSequence, "strikeText", AnimationSequence.Property.TEXT, details.animationText);
                    AnimationUtils.setProperty(animation, triggerSequence, "strikeTextGlow", AnimationSequence.Property.TEXT, details.animationText);
                    
                    break;
                } else {
                    // sounds is also indexed by count. For example, count 3 with a four-element
                    // array plays sounds[0] above and sounds[3] here. An array that is too short,
                    // or an empty string, adds no second sound.
                    String soundName = "";
                    if (details.sounds != null && details.sounds.length > details.count) {
                        soundName = details.sounds[details.count];
                    }
                    if (soundName.length() > 0)
                        SoundManager.playSoundEffect(soundName);
                    
                    // Counts 5 to 11 share one sequence whose text and number images are built
                    // from the count; for example, 7 gives "7 BAGGER!" and "strike_7.ctx". Count 6
                    // gets its own text. Count 12 plays the 300 sequence. Any other count,
                    // including 0 and 1, shows "STRIKE!".
                    switch(details.count) {
                        case 2:
                            triggerSequence = animation.getSequence("strikeDouble");
                            break;
                        case 3:
                            triggerSequence = animation.getSequence("strikeTurkey");
                            break;
                        case 4:
                            triggerSequence = animation.getSequence("strikeHambone");
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            triggerSequence = animation.getSequence("strikeNBagger");
                            String message = details.count + " BAGGER!";
                            if (details.count == 6) message = "Six Pack!";
                            AnimationUtils.setProperty(animation, triggerSequence, "strikeText", AnimationSequence.Property.TEXT, message);
                            AnimationUtils.setProperty(animation, triggerSequence, "strikeTextGlow", AnimationSequence.Property.TEXT, message);
                            AnimationUtils.setProperty(animation, triggerSequence, "strikeNumber", AnimationSequence.Property.IMAGE_NAME, "strike_"+details.count+".ctx");
                            AnimationUtils.setProperty(animation, triggerSequence, "strikeNumberGlow", AnimationSequence.Property.IMAGE_NAME, "strike_"+details.count+"_glow.ctx");
                            break;
                        case 12:
                            triggerSequence = animation.getSequence("300Game");
                            SoundManager.playSoundEffect("300.ogg");
                            break;
                        default:
                            triggerSequence = animation.getSequence("strikeSingle");
                            AnimationUtils.setProperty(animation, triggerSequence, "strikeText", AnimationSequence.Property.TEXT, "STRIKE!");
                            AnimationUtils.setProperty(animation, triggerSequence, "strikeTextGlow", AnimationSequence.Property.TEXT, "STRIKE!");
                            break;
                    }
                    
                    break;
                }
                
            // A null text defaults to "SPARE!", which goes into both the text and glow layers.
            case SPARE: {
                SoundManager.playSoundEffect(STRIKE_SPARE_SOUND);
                triggerSequence = animation.getSequence("spare");
                String spare = details.animationText;
                if (spare == null) spare = "SPARE!";
                AnimationUtils.setProperty(animation, triggerSequence, "spareText", AnimationSequence.Property.TEXT, spare);
                AnimationUtils.setProperty(animation, triggerSequence, "spareTextGlow", AnimationSequence.Property.TEXT, spare);
                break;
            }
            
            // Balls and items use separate sequences, placeholders and image views. When
            // substitution is needed, the placeholder is replaced with the name in style, and the
            // image property is then set to that same name.
            case UNLOCK:
            {
                SoundManager.playSoundEffect(UNLOCK_SOUND);
                if(details.quickplay){
                    // the player unlocked a new quickplay pro.  We should pop up the tutorial
                    unlockAnimationPlayed = true;
                }
                triggerSequence = animation.getSequence(details.isBall ? "unlockBall" : "unlock");
                AnimationUtils.setProperty(animation, triggerSequence, "unlockedItemTitle", AnimationSequence.Property.TEXT, details.animationText);
                
                // Add substitute image
                if(details.imageNeedsSizeAdded) {
                    String placeholderImage = details.isBall ? UNLOCKED_BALL_PLACEHOLDER_IMAGE : UNLOCKED_ITEM_PLACEHOLDER_IMAGE;
                    AnimationUtils.addSubstituteImage(animation, placeholderImage, details.style);
                }
                
                AnimationUtils.setProperty(animation, triggerSequence, details.isBall ? "unlockedBallImage" : "unlockedItemImage", AnimationSequence.Property.IMAGE_NAME, details.style);
                break;
            }
            case LEVEL_UP: {
                triggerSequence = animation.getSequence("levelUp");
                break;
            }
            case GAME_OVER: {
                // Counts the score-sheet items: 1 for the game score, plus one each for a payout,
                // a place, a trophy and a secondary score. That picks one of "gameOver1Up" to
                // "gameOver5Up". For example, a score with a place and a payout, no trophy and
                // score2 = -1 gives 3, so "gameOver3Up".
                int count = (details.count > 0 ? 1 : 0) + 1 + (details.gameOver.place > 0 ? 1 : 0) + (details.gameOver.trophy != null ? 1 : 0) + (details.gameOver.score2 >= 0 ? 1 : 0);
                triggerSequence = animation.getSequence("gameOver" + count + "Up");
                
                // Fills the "score" sequence first; when a secondary score exists, it is
                // overwritten further down.
                AnimationUtils.setProperty(animation, "score", "gameScore", AnimationSequence.Property.TEXT, String.valueOf(details.gameOver.score));
                // Only totals of 2 or 3 fill numbered item slots, in the order place, score or
                // scores, payout, trophy. Totals of 1, 4 and 5 only set the score title on the
                // trigger sequence.
                if (count > 1 && count < 4) {
                    int index = 1;
                    if (details.gameOver.place > 0) {
                        index = configureGameOverItem(index, "place", "Place");
                    }
                    if (details.gameOver.score2 >= 0) {
                        int bestScore, otherScore;
                        // A tie counts as a win for the first score. For example, score 180
                        // against score2 200 puts the first title on "score" and the second on
                        // "scoreWin"; "scoreWin" shows 200 and "score" shows 180. The star image
                        // is hidden when the two scores are equal.
                        boolean winner = details.gameOver.score >= details.gameOver.score2;
                        if (winner) {
                            bestScore = details.gameOver.score;
                            otherScore = details.gameOver.score2;
                        } else {
                            bestScore = details.gameOver.score2;
                            otherScore = details.gameOver.score;
                        }
                        index = configureGameOverItem(index,
                                winner ? "scoreWin" : "score",
                                details.gameOver.scoreTitle);
                        index = configureGameOverItem(index,
                                winner ? "score" : "scoreWin",
                                details.gameOver.score2Title);
                        AnimationUtils.setProperty(animation, "scoreWin", "gameScore", AnimationSequence.Property.TEXT, String.valueOf(bestScore));
                        AnimationUtils.setProperty(animation, "score", "gameScore", AnimationSequence.Property.TEXT, String.valueOf(otherScore));
                        float alpha = bestScore != otherScore ? 1.0f : 0.0f;
                        AnimationUtils.setProperty(animation, "scoreWin", "starRankImage", AnimationSequence.Property.COLOR_ALPHA, alpha);
                    } else {
                       index = configureGameOverItem(index, "score", details.gameOver.scoreTitle);
                    }
                    if (details.count > 0) {
                        index = configureGameOverItem(index, "payout", "Payout");
                    }
                    if (details.gameOver.trophy != null) {
                        index = configureGameOverItem(index, "trophy", "Trophy");
                    }
                } else {
                    AnimationUtils.setProperty(animation, triggerSequence, "gameScoreTitle", AnimationSequence.Property.TEXT, details.gameOver.scoreTitle);
                }
                
                AnimationUtils.setProperty(animation, triggerSequence, "gameOverText", AnimationSequence.Property.TEXT, details.gameOver.title);
                // The title is stretched to the full screen width, and is white when no colour was
                // given.
                AnimationUtils.setProperty(animation, triggerSequence, "gameOverText", AnimationSequence.Property.SIZE_X, Director.screenSize.width);
                if(details.gameOver.titleColor != null )
                    AnimationUtils.setColor(animation, triggerSequence, "gameOverText", details.gameOver.titleColor);
                else
                    AnimationUtils.setColor(animation, triggerSequence, "gameOverText", 1.0f, 1.0f, 1.0f, 1.0f);
                
                AnimationUtils.setProperty(animation, triggerSequence, "gameMessageText", AnimationSequence.Property.TEXT, details.gameOver.message);
                
                // The star image for the place is substituted into the star placeholder; the place
                // text joins the number and its ordinal suffix.
                if (details.gameOver.place > 0) {
                    AnimationUtils.addSubstituteImage(animation, STAR_PLACEHOLDER_IMAGE,
                            StarState.getStarForPlace(details.gameOver.place).getImageName());
                    
                    AnimationUtils.setProperty(animation, "place", "starRankImage", AnimationSequence.Property.IMAGE_NAME, StarState.getStarForPlace(details.gameOver.place).getImageName());
                    AnimationUtils.setProperty(animation, "place", "placeText", AnimationSequence.Property.TEXT, "" + details.gameOver.place + StringUtils.getOrdinalSuffix(details.gameOver.place));
                    
                }
                
                // Only a positive reward fills the payout sequence, so rewardType can stay unset
                // when there is no reward.
                if (details.count > 0) {
                    setupPayoutAnimation(details);
                }
                if(details.gameOver.trophy != null){
                    AnimationUtils.addSubstituteImage(animation, TROPHY_PLACEHOLDER_IMAGE, details.gameOver.trophy);
                    AnimationUtils.setProperty(animation, "trophy", "trophyImage", AnimationSequence.Property.IMAGE_NAME, details.gameOver.trophy);
                }
                
                break;
            }
            case RING_DIAMOND_ADDED: {
                int count = details.count;
                // Traced values: count 1 gives the base ring with one diamond. Count 13 gives the
                // base ring with all 12 diamonds. Count 14 gives rings 2, diamonds 0 and ring 1,
                // so "300ring1.ctx" with one diamond. Count 79 gives rings 7 and ring 0, back to
                // the base sprite. Count 0 gives ring -1, which also falls back to the base
                // sprite.
                int rings = (int)Math.ceil(count / 13.0f);
                int diamonds = Math.max(0, count - 1) % 13;
                int ring = (rings - 1) % 6;
                
                String spriteName = ring > 0 ? "300ring" + ring + ".ctx" : "300ring.ctx";
                triggerSequence = animation.getSequence("300RingAni");
                AnimationUtils.setProperty(animation, "300Ring", "300ring_png", AnimationSequence.Property.IMAGE_NAME, spriteName);
                // Diamond i is shown when i < diamonds + 1, so at least one of the 12 is always
                // visible.
                for(int i=0; i<12; i++) {
                    float alpha = i < diamonds+1 ? 1.0f : 0.0f;
                    AnimationUtils.setProperty(animation, "300Ring", "300diamond"+(i+1), AnimationSequence.Property.COLOR_ALPHA, alpha);
                }
                
                break;
            }
        }
        
        // Plays the chosen sequence inside the root's "reward" track. animationView keeps the root
        // sequence that was already set on it.
        AnimationUtils.setProperty(animation, "rewardAni", "reward", AnimationSequence.Property.SEQUENCE_NAME, triggerSequence.getName());
        
    }

    /**
     * The shared flag keeps every view from adding the crunch key frame to the shared intro
     * sequence more than once. The sound fires 0.3 s into the intro.
     */
    private void addCookieCrunch() {
        // Attaches the crunch action to the cookie view in the intro sequence, 0.3 s in; the flag
        // makes sure it is attached only once.
        if(!cookieCrunchAdded){
            cookieCrunchAdded = true;
            AnimationSequence sequence = animation.getSequence("fortunecookie_intro");
            final AnimatedViewInfo cookieView = animation.getView("fortunecookie_up");
            sequence.addKeyFrame(cookieView, AnimationSequence.Property.ACTIONS, 0.3f, new AnimationSequence.AnimationSequenceAction() {
                
                @Override
                public void run(AnimationSequence animation, AnimatedViewInfo info, View animatedView) {
                    SoundManager.playSoundEffect("cookie.ogg");
                }
            });
        }
        
    }
    
    /**
     * Finds the first sequence-name key frame at or after time 0 on the "item<N>Sequence" view in
     * the trigger sequence and replaces its value with contentSequence. It then sets
     * "item<N>Title" at time 0 and returns the next slot. For example, index 1 writes
     * item1Sequence and item1Title and returns 2.
     */
    private int configureGameOverItem(int index, String contentSequence, String title) {
        String sequenceName = "item" + index + "Sequence";
        AnimatedViewInfo view = animation.getView(sequenceName);
        float time = triggerSequence.getNextKeyFrame(view, AnimationSequence.Property.SEQUENCE_NAME, 0);
        triggerSequence.setProperty(view, AnimationSequence.Property.SEQUENCE_NAME, time, contentSequence);
        AnimatedViewInfo titleView = animation.getView("item" + index + "Title");
        triggerSequence.setProperty(titleView, AnimationSequence.Property.TEXT, 0, title);
        return index + 1;
    }
    
    /**
     * "%+d" always prints a sign: 25 gives "+25", -5 gives "-5" and 0 gives "+0". rewardType must
     * be non-null, since a switch on a null enum throws NullPointerException. Every type other
     * than EXP, ENERGY and PINS gets the ticket icon.
     */
    protected void setupPayoutAnimation(AnimationDetails details) {
        AnimationSequence sequence = animation.getSequence(details.style != null ? details.style : "payout");
        AnimationUtils.setProperty(animation, sequence, "payoutAmount", AnimationSequence.Property.TEXT, String.format(Locale.US, "%+d", details.count));
        
        String payoutImage;
        switch(details.rewardType){
        case EXP:
            payoutImage = "payout_exp_large.ctx";
            break;
        case ENERGY:
            payoutImage = "payout_energy.ctx";
            break;
        case PINS:
            payoutImage = "currency_pin.ctx";
            break;
        default:
            payoutImage = "currency_ticket.ctx";
            break;
        }
        AnimationUtils.setProperty(animation, sequence, "payoutTypeImage", AnimationSequence.Property.IMAGE_NAME, payoutImage);
    }
    
    /**
     * Centres animationView within this view, truncating to whole pixels.
     */
    private void recenterAnimationView(){
        animationView.setPosition((int)((getWidth() - animationView.getWidth()) * 0.5f), (int)((getHeight() - animationView.getHeight()) * 0.5f));
    }
    
    /**
     * Removes the just-completed animation from the queue, plays whatever's left. If there's something left,
     * startNextAnimation() will get called eventually.  If the queue is empty, {@link #ANIMATIONS_FINISHED_NOTIFICATION} is posted.
     */
    private void animationFinished() {
        // While the modal tutorial is shown, finish events are ignored entirely, and the head
        // entry stays queued.
        if(displayingModalTutorial){
            // we don't play any rewards while this is on screen or it screws things up.
            return;
        }
        
        AnimationDetails details = animationQueue.get(0);
        // A game-over sheet with a trophy shows the score-sheet tutorial, with the modal flag
        // raised around the call.
        if(details.type==AnimationType.GAME_OVER && details.gameOver.trophy!=null){
            // we're going to display the score sheet tutorial
            displayingModalTutorial = true;
            Tutorials.display(saveGame, Tutorials.Message.SCORE_SHEET, true);
            displayingModalTutorial = false;
        }
        // First finish of an entry that waits: the view jumps to the end of the trigger sequence
        // and, for button entries, the arrow is shown. The requirement then resets to automatic
        // and the method returns without dequeuing, so the next finish, from skipAnimation,
        // removes the entry.
        if (advanceRequirementForCurrentAnimation != AdvanceRequirement.ADVANCE_AUTOMATICALLY) {
            if(triggerSequence==null){
                Assert.isTrue(false, "no trigger sequence when finishing animation");
            }else{
                // advance as if the trigger sequence had played to its end
                update(triggerSequence.getDuration());
            }
            if (advanceRequirementForCurrentAnimation == AdvanceRequirement.ADVANCE_ON_BUTTON_CLICK) {
                showTapToContinue();
            }
            advanceRequirementForCurrentAnimation = AdvanceRequirement.ADVANCE_AUTOMATICALLY;
            return;
        }
        nonskippableAnimationPlaying = false;
        animationQueue.remove(0);
        triggerSequence = null;
        
        // For example, a queue holding only a STRIKE, which ends with NORMAL clouds, gets a
        // CLOUDS_OUT entry at its head. That entry plays before the view removes itself.
        if (animationQueue.size() == 0 && details.type.endClouds != CloudType.NONE) {
            // we have no reason to keep the clouds visible, but we don't know what we'll do next, so we need to add a package with the cloud animation, so we can clean up after ourselves
            animationQueue.add(0, AnimationDetails.makeSimple(getCloudsOutAnimation(details.type.endClouds)));
        }
        if (animationQueue.size() > 0) {
            startNextAnimation();
        } else {
            animating = false;

            // The view is detached before the quickplay tutorial and the notification, so
            // observers see it already off screen.
            removeFromParent();
            if(unlockAnimationPlayed){
                Tutorials.display(saveGame, Tutorials.Message.QUICKPLAY_UNLOCK, true);
                unlockAnimationPlayed = false;
            }
            NotificationCenter.getDefaultCenter().postNotification(ANIMATIONS_FINISHED_NOTIFICATION, this);
        }
    }
    
    /**
     * Passed to Tutorials for the score-sheet and quickplay tutorials.
     */
    private final SaveGame saveGame;

    /**
     * Places the arrow at the screen's bottom-right corner, converted into this view's
     * coordinates. On the TV variant it is inset by a further 5% of the screen size on each axis.
     */
    private void showTapToContinue() {
        Point p = new Point(Director.screenSize.width - tapToContinueAnimationView.getWidth(), Director.screenSize.height - tapToContinueAnimationView.getHeight());
        convertPoint(p, Director.getKeyWindow(), this, p);
        if (MainApplication.getMainApplication().isTVVariant()) {
            p.x -= Director.screenSize.width * 0.05f;
            p.y -= Director.screenSize.height * 0.05f;
        }
        tapToContinueAnimationView.setPosition(p);
        
        // Makes the arrow the default and current focus in the root focus layer, so focus
        // navigation can press it; skipAnimation undoes all three steps.
        FocusLayer layer = FocusManager.getSharedManager().getRootLayer();
        layer.addFocusItem(tapToContinueFocusLeaf);
        layer.setDefaultFocus(tapToContinueFocusLeaf);
        layer.setFocus(tapToContinueFocusLeaf, FocusDisplayer.NavigationType.PROGRAMMATIC);
        addSubview(tapToContinueAnimationView);
        
        if (!allowTapAnywhereToContinuePastEndOfGame)
            setInteractionEnabled(true);
    }

    /**
     * WIDE maps to the wide transition; NORMAL, and NONE too, map to the normal one.
     */
    private AnimationType getCloudsOutAnimation(CloudType type)
    {
        if(type==CloudType.WIDE){
            return AnimationType.CLOUDS_WIDE_OUT;
        }else{
            return AnimationType.CLOUDS_OUT;
        }
    }

    private AnimationType getCloudsInAnimation(CloudType type)
    {
        if(type==CloudType.WIDE){
            return AnimationType.CLOUDS_WIDE_IN;
        }else{
            return AnimationType.CLOUDS_IN;
        }
    }

    /** @return True if there are more animations queued. */
    public boolean hasAnimationsQueued()
    {
        return animationQueue.size() > 0;
    }
    
    /** @return True if we're waiting for the "tap to continue" animation */
    public boolean showingTapToContinue() {
        // The arrow is a subview only between showTapToContinue and skipAnimation.
        return tapToContinueAnimationView.getSuperview() != null;
    }
    
    @Override
    public boolean needsUpdates() {
        // Pausing suppresses updates on top of whatever the superclass reports.
        return !paused && super.needsUpdates();
    }
    
    public boolean getPaused() {
        return paused;
    }
    
    /**
     * Compares needsUpdates before and after the change and calls setNeedsUpdates only when the
     * result changed. If the superclass already reports no updates, pausing changes nothing.
     */
    public void setPaused(boolean paused)
    {
        if (this.paused != paused)
        {
            boolean needsUpdates = needsUpdates();
            this.paused = paused;
            if (needsUpdates != needsUpdates())
                setNeedsUpdates(!needsUpdates);
        }
    }
    
    /**
     * Skips the current animation unless it is nonskippable.
     */
    public void skipAnimation() {
        
        // The arrow and its focus are always torn down first, even when the skip is then refused.
        FocusLayer layer = FocusManager.getSharedManager().getRootLayer();
        layer.setDefaultFocus(null);
        layer.setFocus((FocusableItem)null, FocusDisplayer.NavigationType.PROGRAMMATIC);
        layer.removeFocusItem(tapToContinueFocusLeaf);
        tapToContinueAnimationView.removeFromParent();
        
        // disable interaction no matter what.
        setInteractionEnabled(false);
        
        int animationCount = animationQueue.size();
        
        // An empty queue, or a nonskippable entry that is still playing, leaves the queue
        // untouched.
        if (animationCount <= 0 || nonskippableAnimationPlaying)
            return;
        
        // animationFinished will reset the advanceRequirement if it isn't ADVANCE_AUTOMATICALLY, but
        // we need to know if that's the case now.
        boolean autoAdvance = advanceRequirementForCurrentAnimation == AdvanceRequirement.ADVANCE_AUTOMATICALLY;
        
        animationFinished();

        // This also covers a last entry that ended with clouds. animationFinished removes it but
        // inserts a cloud-out entry, so the size stays 1, and the second call skips that
        // cloud-out.
        if (autoAdvance && animationCount == 1 && animationQueue.size() == 1) {
            // If we have animations that automatically advance, but the last of the ones that were
            // queued was waiting (because it had ADVANCE_ON_TAP, perhaps), skip it and advance.
            animationFinished();
        }
    }
    
    /**
     * Skips every queued animation, including nonskippable ones.
     */
    public void skipAllAnimations()
    {
        // The flag is cleared before every call so each skip can advance. An entry that waits for
        // a tap or button takes two passes: the first releases the hold and the second dequeues
        // it.
        while (hasAnimationsQueued())
        {
            nonskippableAnimationPlaying = false;
            skipAnimation();
        }
    }
    
    /**
     * Reacts only to the current trigger sequence; cloud loops and other sequences that finish are
     * ignored. A finished GAME_OVER sheet is never dequeued here. It only gets its arrow and a
     * reset requirement, so it stays at the head until skipAnimation runs.
     */
    private class RewardAnimationDelegate extends AnimationDelegate {
        @Override
        public void didFinishSequence(AnimationView theView, AnimationSequence sequence){
            if(sequence==triggerSequence){
                nonskippableAnimationPlaying = false;
                if (animationQueue.get(0).type != AnimationType.GAME_OVER) {
                    animationFinished();
                }else{
                    if (advanceRequirementForCurrentAnimation == AdvanceRequirement.ADVANCE_ON_BUTTON_CLICK) {
                        showTapToContinue();
                    }
                    advanceRequirementForCurrentAnimation = AdvanceRequirement.ADVANCE_AUTOMATICALLY;
                }
            }
        }
    }

    /**
     * Lets callers choose whether a tap anywhere, rather than only the arrow, should end the
     * game-over sheet.
     */
    public boolean allowTapAnywhereToContinuePastEndOfGame()
    {
        return allowTapAnywhereToContinuePastEndOfGame;
    }
    
}

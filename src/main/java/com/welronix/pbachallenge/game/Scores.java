package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedSavable;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;

/**Player scores generated during a game.*/
public class Scores implements OrderedSavable, PLSavable
{
    
    public static final String PROGRESS_CHANGED_NOTIFICATION 
    /**Triggered when the number of frames/balls advances. This notification includes 2 fields in its userInfo 
     * dictionary: Scores.CHANGED_FRAME_KEY and Scores.CHANGED_BALL_KEY.
     */
        = "PBAScoresProgressChanged";
    public static final String SCORES_CHANGED_NOTIFICATION 
    /**Triggered when a score is submitted.*/
        = "PBAScoresChanged";
    public static final String CHANGED_BALL_KEY = "ball";
    public static final String CHANGED_FRAME_KEY = "frame";
    
    /**
     * Ten frames of two balls each, with three in frame 10. Each entry is the pins knocked down by
     * that ball, and an unbowled ball reads as 0.
     */
    private int[][] subscores = {{0,0},{0,0},{0,0},{0,0},{0,0},
                                 {0,0},{0,0},{0,0},{0,0},{0,0,0}};
    /**
     * One split flag per frame. In frame 10 it belongs to ball 0, or to ball 1 after a first-ball
     * strike.
     */
    private boolean[] split = new boolean[10];
    private int[] frameTotals = new int[10];
    private int[] cumulativeTotals = new int[10];
    /**
     * framesBowled counts completed frames and ballsBowled counts balls thrown in the current one.
     * framesBowled 9 with ballsBowled 2 means two balls of frame 10 are in.
     */
    private int framesBowled;
    private int ballsBowled;
    
    /**Scratch scorecard, swapped with subscores while estimating the final score.*/
    private static int[][] scratch = {{0,0},{0,0},{0,0},{0,0},{0,0},
                                      {0,0},{0,0},{0,0},{0,0},{0,0,0}};
    
    /**Default constructor.*/
    public Scores() {}
    
    /**Unsaves a Scores instance.*/
    public Scores(OrderedStateLoader loader) throws StateSaverException
    {
        // Read order must match saveState(OrderedStateSaver): 21 subscores, 10 split flags, then
        // the frame and ball counters.
        for (int i=0; i<subscores.length; i++)
            for (int j=0; j<subscores[i].length; j++)
                subscores[i][j] = loader.readByte();
        for (int i=0; i<split.length; i++)
            split[i] = loader.readBoolean();
        framesBowled = loader.readByte();
        ballsBowled = loader.readByte();
        
        // Totals are not saved, so they are rebuilt here.
        recalculateScores(0,0);
    }
    
    public void setSubscore(int frame, int ball, int value, boolean split)
    {
        // Negative pin counts are clamped to 0.
        if (value < 0) value = 0;
        subscores[frame][ball] = value;
        // Split flags are kept only for ball 0 of any frame, and for frame 10's ball 1 after a
        // strike on ball 0. Other split values are dropped.
        if (frame < 9 && ball == 0)
        {
            this.split[frame] = split;
        } else if (frame == 9)
        {
            if (ball == 0)
            {
                this.split[9] = split;
            } else if (ball == 1 && subscores[9][0] == 10)  //After a strike on the first ball of the last frame, the second ball may be a split
            {
                this.split[9] = split;
            }
        }
        
        recalculateScores(frame,ball);
        NotificationCenter.getDefaultCenter().postNotification(SCORES_CHANGED_NOTIFICATION, 
                this,Collections.singletonMap(CHANGED_FRAME_KEY,frame));
    }
    
    public void setProgress(int currentFrame, int currentBall)
    {
        int oldBallsBowled = ballsBowled;
        int oldFramesBowled = framesBowled;
        framesBowled = currentFrame;
        ballsBowled = currentBall;
        // The notification carries the previous frame and ball, not the new ones.
        NotificationCenter.getDefaultCenter().postNotification(PROGRESS_CHANGED_NOTIFICATION, this, 
                                                               Dictionary.dictionaryWithObjectsAndKeys(
                                                                       oldFramesBowled, CHANGED_FRAME_KEY,
                                                                       oldBallsBowled, CHANGED_BALL_KEY));
        FirebaseCrashlytics.getInstance().setCustomKey(CHANGED_FRAME_KEY, currentFrame);
    }
    public int getFrame()
    {
        return framesBowled;
    }
    
    public int getBalls()
    {
        return ballsBowled;
    }
    
    public void setBalls( int ballNumber ) {
        int oldBallsBowled = ballsBowled;
        ballsBowled = ballNumber;
        // Carries the unchanged frame and the previous ball number.
        NotificationCenter.getDefaultCenter().postNotification(PROGRESS_CHANGED_NOTIFICATION, this, 
                Dictionary.dictionaryWithObjectsAndKeys(
                        framesBowled, CHANGED_FRAME_KEY,
                        oldBallsBowled, CHANGED_BALL_KEY));
    }
    
    public int getSubscore(int frame, int ball)
    {
        return subscores[frame][ball];
    }
    
    public int getScoreThroughFrame(int frame)
    {
        return cumulativeTotals[frame];
    }
    
    /**Returns a positive value representing an estimate of the player's final score.  If no frames have
     * been bowled, returns -1.*/
    public int getEstimatedFinalScore()
    {
        if (framesBowled == 0) return -1;
        
        // Save a copy of the current subscores in case we need them later
        for (int i=0; i<framesBowled; i++)
            System.arraycopy(subscores[i], 0, scratch[i], 0, subscores[i].length);

        //swap the old scorecard for the new, filled-in scores
        int[][] oldSubscores = scratch;
        // scratch is a static buffer shared by all instances. After this swap subscores points at
        // the copy, and both swaps must happen for the real scorecard to come back.
        scratch = subscores;
        subscores = oldSubscores;
        
        //Fill in the rest of the game based on the current frames. We take the entire frame and just replicate it.

        for (int i=framesBowled; i<10; i++)
        {
            // Remaining frames reuse bowled frames in reverse, cycling. With 3 frames bowled,
            // frames 3..9 copy from 2,1,0,2,1,0,2.
            int sourceFrame = framesBowled - i%framesBowled - 1;
            System.arraycopy(subscores[sourceFrame], 0, subscores[i], 0, subscores[sourceFrame].length);
        }
        
        // This counter continues the same cycle for frame 10's bonus balls.
        int lastFrameTenBalls = 10;   //the last ball of frame 10 might or might not exist
        //We might have changed frame 10's situation. Fix its 2nd-extra-ball situation so it's all good
        if (subscores[9][0] == 10)
        {
            int sourceFrame = framesBowled - lastFrameTenBalls%framesBowled - 1;
            // After a strike, a whole two-ball source frame fills frame 10's balls 1 and 2.
            System.arraycopy(subscores[sourceFrame],0,subscores[9],1,subscores[sourceFrame].length);
            lastFrameTenBalls++;
        }
        int last10FrameBalls = subscores[9][0]+subscores[9][1];
        if (last10FrameBalls == 10 || subscores[9][1] == 10)
        {
            // A spare or a second-ball strike in frame 10 earns a third ball, taken from the next
            // frame in the cycle.
            int sourceFrame = framesBowled - lastFrameTenBalls%framesBowled - 1;
            subscores[9][2] = subscores[sourceFrame][0];
        }
        // Example: one frame bowled as [9,0] is replicated ten times, giving an estimate of 90.
        recalculateScores(9,2);
        int score = getScoreThroughFrame(9);
        
        //swap the scorecards back
        oldSubscores = subscores;
        subscores = scratch;
        scratch = oldSubscores;
        // Restores the totals for the real scorecard, since the estimate overwrote them.
        recalculateScores(9,2);

        return score;
    }
    
    /**Recalculates the various score totals. This does not actually fill in the subscores array 
     * for incomplete frames!*/
    private void recalculateScores(int startFrame, int startBall)
    {
        // The parameters are not used, and all ten frames are always recomputed. A strike scores
        // 10 plus the next two balls; a spare scores 10 plus the next one.
        for (int i=0; i<10; i++)    // Go through the frames adding up strikes and spares
        {
            // Example: strikes in frames 1 and 2, then [7,2] in frame 3, give frame 1 a total of
            // 10+10+7 = 27.
            if (subscores[i][0] == 10) //strike
            {
               // In frame 10 the two following balls are balls 1 and 2 of the same frame.
               frameTotals[i] = 10+getScoreForNextBalls(2,i,0);
            }
            else
            {
               frameTotals[i] = subscores[i][0]+subscores[i][1];
               if (frameTotals[i] == 10)    //spare
               {
                   frameTotals[i] += getScoreForNextBalls(1,i,1);
               }
            }
        }
        cumulativeTotals[0] = frameTotals[0];   // Start the cumulative scores
        for (int i=1; i<10; i++)
        {
            cumulativeTotals[i] = cumulativeTotals[i-1] + frameTotals[i];
        }
    }
    
    /**Returns the score for the next numBalls balls, starting after the given ball
     * within the given frame.*/
    private int getScoreForNextBalls(int numBalls, int frame, int ball)
    {
        int score = 0;
        int ballsScored = 0;
        while (ballsScored < numBalls)
        {
            // A strike in frames 1–9 adds only its first ball before the walk moves on. In frame
            // 10 the walk stays within the frame.
            if (subscores[frame][0] == 10)  //If first ball is a strike, then this frame is over
            {
                if (frame >= 9)
                {
                    ball++;
                } else
                {
                    frame++;
                    ball = 0;
                }
            } else if (++ball > 1) //Otherwise, if we've done all the balls in this frame...
            {
                //If we're not yet in the last frame, then go to next frame
                if (frame < 9)
                {
                    frame++;
                    ball = 0;
                }
            }
            score += subscores[frame][ball];
            
            ballsScored++;
        }
        return score;
    }
    
    /**Returns true if there are not any incomplete frames up to 
     * the given frame.*/
    public boolean canCompletelyDetermineScore(int throughFrame)
    {
        // A frame counts as bowled once framesBowled is past it. Frame 10 holds its own bonus
        // balls, so it needs no lookahead.
        if (framesBowled > throughFrame || (framesBowled == throughFrame && ballsBowled > 2))   // All required frames/balls have been bowled
        {
            if (throughFrame == 9) return true;
            // A strike's second ball is stored as 0, so this sum is 10 for strikes as well as
            // spares.
            if (subscores[throughFrame][0]+subscores[throughFrame][1] == 10) // Spares and strikes need the following balls
            {
                int frame = throughFrame+1;
                int ball = 0;
                int ballsNeeded = (subscores[throughFrame][0] == 10)?2:1;   // Need 2 balls after a strike, otherwise just 1
                for (int i=0; i<ballsNeeded; i++)
                {
                    // The bonus is only known once that ball has actually been thrown.
                    if (framesBowled > frame || (framesBowled == frame && ballsBowled > ball)) // Able to get the required frame/ball
                    {
                        // Move on to the next ball/frame ahead
                        if (subscores[frame][ball] == 10 && frame != 9)
                        {
                            // A strike in frames 1–9 ends that frame, so the next needed ball is
                            // the following frame's first. In frame 10 the next ball is in the
                            // same frame.
                            frame++;
                            ball = 0;
                        } else
                        {
                            ball++;
                        }
                    } else 
                    {
                        return false;   // Can't get enough balls after the end of the frame to determine score
                    }
                }
            }
            return true;
        }
        return false;
    }
    
    public boolean isStrike(int frame, int ball)
    {
        if (frame == 9) {
            if (subscores[frame][ball] == 10) {
                // In frame 10 a later 10 counts as a strike only after a non-zero ball, so [0,10]
                // is a spare, not a strike.
                if (ball == 0 || subscores[frame][ball-1] != 0)
                {
                    return true;
                }
            }
            return false;
        } else {
            return (ball == 0 && subscores[frame][0] == 10);
        }
    }
    
    public boolean isSpare(int frame, int ball)
    {
        if (frame == 9) {
            if (ball == 0) return false;
            else if (isSpare(frame,ball-1)) return false;
            else if (subscores[frame][ball]+subscores[frame][ball-1]==10 && subscores[frame][ball] != 0) {
                return true;
            }
            else {
                return false;
            }
        }
        else if (ball == 1) {
            //spares can only appear as the second ball in a frame
            int[] frameArr = subscores[frame];
            //if first ball was a strike, then second ball isn't a spare
            return (frameArr[0] != 10) && (frameArr[1] + frameArr[0] == 10);
        }
        return false;
    }
    
    public boolean isZeroMeaningful(int frame, int ball)
    {
        if (framesBowled > frame || (framesBowled == frame && ballsBowled > ball)) // Able to get the required frame/ball
        {
            if (ball == 0) // First ball of frame - meaningful whether or not strike or what it is
            {
                return true;
            } else  if (frame == 9) {
                if (ball == 1) return true;
                // Frame 10's third ball only exists when the first two make 10 or more.
                return subscores[9][0] + subscores[9][1] >= 10;
            } else
            {
                return subscores[frame][0] != 10;  // Second ball in frame, need to check if first ball of this frame was a strike
            }
        }
        return false;   // Can't tell - not enough balls have been bowled
    }   
    
    public void saveState(OrderedStateSaver saver)
    {
        for (int i=0; i<subscores.length; i++)
        {
            for (int j=0; j<subscores[i].length; j++)
            {
                // Each value is written as one byte, and the order must match the
                // OrderedStateLoader constructor.
                saver.writeByte(subscores[i][j]);
            }
        }
        for (int i=0; i<split.length; i++)
        {
            saver.write(split[i]);
        }
        saver.writeByte(framesBowled);
        saver.writeByte(ballsBowled);
    }

    /* (non-Javadoc)
     * @see com.welronix.system.saving.propertylist.PLSavable#initWithStateLoader(com.welronix.system.saving.propertylist.PLStateLoader)
     */
    public void initWithStateLoader( PLStateLoader loader ) throws StateSaverException
    {
    }

    /* (non-Javadoc)
     * @see com.welronix.system.saving.propertylist.PLSavable#saveState(com.welronix.system.saving.propertylist.PLStateSaver)
     */
    public void saveState( PLStateSaver saver ) throws StateSaverException
    {
        OrderedStateSaver oSaver = new OrderedStateSaver(0, 33);
        saveState(oSaver);
        // Wraps the ordered layout as one blob under "data", which the PLStateLoader constructor
        // reads back.
        saver.put("data", oSaver.getData());
    }

    /**Unsaves a Scores instance from the ordered data stored under "data".*/
    public Scores( PLStateLoader loader ) throws StateSaverException
    {
        this(new OrderedStateLoader(loader.getData("data")));
    }
    
    /**Returns true if the given ball may be a strike.*/
    public boolean strikePossible(int frame, int ball)
    {
        if (ball == 0) return true;
        if (frame == 9) {
            // In frame 10 a later ball can only strike when the previous ball cleared the rack.
            if (isStrike(frame,ball-1) || isSpare(frame,ball-1)) {
                return true;
            }
        }
        return false;
    }
    
    /**Returns true if the given ball may be a spare.*/
    public boolean sparePossible(int frame, int ball)
    {
        if (ball == 0) return false;
        // A spare needs a previous ball that left pins standing.
        return !isStrike(frame,ball-1) && !isSpare(frame,ball-1);
    }
    
    /**Returns true if the given ball may be part of a split.*/
    public boolean isSplit(int frame, int ball)
    {
        if (frame < 9) {
            if (ball == 0) return split[frame];
            return false;
        
        }
        //Frame 10
        if (ball == 0) {
            // Matches what setSubscore stores: frame 10's flag belongs to ball 0 unless ball 0 was
            // a strike, and then to ball 1.
            return (subscores[9][0] != 10 && split[9]);
        }
        return (ball == 1 && subscores[9][0] == 10 && split[9]);
        
    }
    
    /**Returns the number of consecutive strikes in a row leading up to
     * and including the given ball, if each were counted as a single ball.
     */
    public int countConsecutiveStrikesThrough(int frame, int ball)
    {
        //Frames 1-9 only have one ball that can be a strike
        if (frame != 9) ball = 0;
        // Walks backward, dropping to the previous frame's first ball. Example: strikes at frame
        // indexes 7 and 8 plus frame 10 balls 0 and 1, counted from (9,1), give 4.
        int count = 0;
        while (isStrike(frame,ball)) {
            count++;
            ball--;
            if (ball < 0) {
                frame--;
                if (frame < 0) return count;
                ball = 0;
            }
        }
        return count;
    }
    
    public boolean isPossible300InFrame10() {
        if (framesBowled == 9 && ballsBowled > 0) {
            int consecutiveStrikes = countConsecutiveStrikesThrough(9,ballsBowled-1);
            // A perfect game so far needs nine earlier strikes plus every frame-10 ball. With two
            // balls in, that is 11.
            return (consecutiveStrikes == 9+ballsBowled);
        }
        return false;
    }
    
    public boolean equals(Object o)
    {
        if (o instanceof Scores)
        {
            Scores s = (Scores) o;
            for (int i=0; i<subscores.length; i++)
            {
                for (int j=0; j<subscores[i].length; j++)
                {
                    if (subscores[i][j] != s.subscores[i][j]) return false;
                }
                if (split[i] != s.split[i]) return false;
            }
            return (framesBowled == s.framesBowled && ballsBowled == s.ballsBowled);
        }
        return false;
    }
    
    /**
     * The progress counters are left out of the hash. Equal objects still hash equally, since
     * equals checks everything hashed.
     */
    public int hashCode() {
        int result = 0;
        for (int[] i : subscores) {
            for (int j : i) {
                result += j;
                result *= 13;
            }
        }
        for (int i=0; i<10; i++) {
            result ^= (split[i] ? 1 : 0)<<i;
        }
        return result;
    }
    
    /**Compares this Scores object to a Scores object. */
    public GameState.GameComparisonResult compare(Scores s2) {
        if (s2 == null) return GameState.GameComparisonResult.INCOMPATIBLE;
        
        // Only the balls both games have reached are compared. Example: frame 3 ball 1 against
        // frame 5 ball 0 compares frames 0–2 fully and ball 0 of frame 3.
        int intersectingFrame = Math.min(framesBowled,s2.framesBowled);
        int intersectingBall = (framesBowled==s2.framesBowled)?Math.min(ballsBowled,s2.ballsBowled)
                                                              :((framesBowled < s2.framesBowled)?ballsBowled:s2.ballsBowled);
        
        //Check to see if scores are equal
        for (int i=0; i<intersectingFrame+((intersectingBall==0)?0:1); i++) {
            int[] frame = subscores[i];
            for (int j=0, limit=(i<intersectingFrame)?frame.length:intersectingBall; j<limit; j++) {
                if (frame[j] != s2.subscores[i][j]) return GameState.GameComparisonResult.INCOMPATIBLE;
            }
        }
        
        //Check to see if split states are equal
        for (int i=0; i<intersectingFrame; i++) {
            // Split flags are compared only for frames both games have finished.
            if (split[i] != s2.split[i]) {
                return GameState.GameComparisonResult.INCOMPATIBLE;
            }
        }
        
        //Scores are compatible. Figure out comparison.
        if (framesBowled == s2.framesBowled && ballsBowled == s2.ballsBowled) {
            // Compatible games are ordered by frame first, then by ball.
            return GameState.GameComparisonResult.SAME;
        } else if (framesBowled < s2.framesBowled) {
            return GameState.GameComparisonResult.LESS_PROGRESS;
        } else if (framesBowled > s2.framesBowled) {
            return GameState.GameComparisonResult.MORE_PROGRESS;
        } else if (ballsBowled < s2.ballsBowled) {
            return GameState.GameComparisonResult.LESS_PROGRESS;
        }
        return GameState.GameComparisonResult.MORE_PROGRESS;
    }
    
    public String toString() {
        return super.toString()+":{ball="+ballsBowled+", frame="+framesBowled+", scores="+makeScoresString()+"}";
    }
    
    /**Returns a string showing the current state.*/
    private String makeScoresString() {
        StringBuilder string = new StringBuilder();
        for (int i=0; i<10; i++) {
            string.append("[");
            int limit = 2;
            if (i == 9) limit = 3;
            for (int j=0; j<limit; j++) {
                boolean split = isSplit(i,j);
                // X marks a strike, / a spare, - a counted zero, a blank an unbowled ball, and
                // parentheses a split. A strike in frame 1 prints "[X ]".
                if (split) string.append("(");
                if (isStrike(i,j)) {
                    string.append("X");
                } else if (isSpare(i,j)) {
                    string.append("/");
                } else if (subscores[i][j] == 0 && isZeroMeaningful(i,j)) {
                    string.append("-");
                } else
                    string.append((subscores[i][j] != 0) ? (""+subscores[i][j]) : " ");
                if (split) string.append(")");
            }
            string.append("]");
        }
        return string.toString();
    }
}

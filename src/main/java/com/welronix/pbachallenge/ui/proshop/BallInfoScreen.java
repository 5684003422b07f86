/*
 * Drives the pro shop's ball detail panel. setupContentForSelectedBall writes text, images and
 * sub-sequence names into the slideout animation to match the selected ball's ownership, premium
 * lock, special charge and expiration state. It runs again whenever that state changes: on
 * selection, on a change in equip permission, on owned or special reload notifications, and on
 * purchase results. The nested delegate captures the custom PowerBar views when the animation
 * builds them and hands the same instances back on later builds, so the bars can be updated
 * directly. Purchases go through Currency.spend, whose listeners refresh this panel and the list
 * screen, with currentBall and canEquipBall shared between the builder, timers and button
 * callbacks.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Currency;
import com.welronix.pbachallenge.game.Currency.Error;
import com.welronix.pbachallenge.game.Currency.TransactionResultListener;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.ClickThroughAnimationView;
import com.welronix.pbachallenge.ui.PowerBar;
import com.welronix.pbachallenge.util.AnalyticsVariables;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.pbachallenge.util.TimeUtils.CountdownTimer;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimatedViewInfo.Type;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class BallInfoScreen extends RightContent
{
    /**
     * Identifier of the equip button whose alpha in the "ballUse" sequence follows canEquipBall.
     */
    private static final String USE_BALL_BUTTON_IDENTIFIER="buttonUseBall";
    /**
     * Static and shared by every instance; its value is overwritten just before each addKeyFrame
     * call that passes it.
     */
    private static final AnimationSequence.KeyFrame tempFrame=new AnimationSequence.KeyFrame(0.0f);
    /**
     * List screen this panel works with: it supplies a pending purchase on appear, receives equip
     * and unlock animations, and refreshes the special charge display.
     */
    private BallsScreen allBallsScreen;

    /**
     * Ball whose details are shown; set by setupContentForSelectedBall and by didAppear.
     */
    private BowlingBall currentBall;
    /**
     * Ownership as last rendered, compared with the ball's current ownership in ownedBallsReloaded
     * so unchanged balls are not rebuilt.
     */
    private boolean displayingAsOwned;
    /**
     * Decides both the equip button's alpha (1 or 0) and whether equipBall acts; changed through
     * setCanEquipBall.
     */
    private boolean canEquipBall;
    private BallInfoScreenAnimationDelegate delegate=new BallInfoScreenAnimationDelegate();

    /**
     * These three bars stay null until the delegate's updateView meets the matching custom views,
     * which is why setup checks powerBar before using them.
     */
    private PowerBar powerBar;
    private PowerBar hookBar;
    private PowerBar controlBar;

    /**
     * Charge bar for special balls, also captured by the delegate.
     */
    private PowerBar activeSpecialBar;

    public BallInfoScreen(ProShop proShop,BowlingBall initialBall,BallsScreen allBallsScreen)
    {
        super(proShop);
        this.allBallsScreen=allBallsScreen;
        // setCurrentBall only rebuilds when the ball differs from currentBall, which is still null
        // here, so a null initialBall leaves the first setup to createContentView.
        setCurrentBall(initialBall);
        // Observers are registered by method name; each handler rebuilds the panel only when the
        // shown state may have changed.
        NotificationCenter.getDefaultCenter().addObserver(this, "ownedBallsReloaded", "PBABowlingBallOwnedReloaded", null);
        NotificationCenter.getDefaultCenter().addObserver(this, "specialsReloaded", "PBABowlingBallSpecialsReloaded", null);
    }

    @Override
    public String getContentSequence()
    {
        return "slideout_ballInfo";
    }

    @Override
    public AnimationView.Delegate getDelegate()
    {
        return this.delegate;
    }

    @Override
    public ClickThroughAnimationView createContentView(String sequenceID)
    {
        // Sequences are rewritten before the superclass builds the view, so the first frame shows
        // the current ball.
        setupContentForSelectedBall(currentBall,false,false);
        return super.createContentView(sequenceID);
    }

    @SuppressWarnings("unused") //This is a callback method.
    private void ownedBallsReloaded(Notification notification)
    {
        // Rebuilds only when ownership flipped since the last render, such as a ball becoming
        // owned through another path.
        if(currentBall!=null && displayingAsOwned!=currentBall.isOwned())
        {
            setupContentForSelectedBall(currentBall,false,false);
        }
    }

    @SuppressWarnings("unused") //This is a callback method.
    private void specialsReloaded(Notification notification)
    {
        // Any special ball's charge may have changed, so the panel is rebuilt whenever a special
        // ball is shown.
        if(currentBall instanceof SpecialBall)
        {
            setupContentForSelectedBall(currentBall,false,false);
        }
    }

    /**
     * Retry action handed to Currency.handlePurchaseError; it reopens the pro shop's bowling ball
     * list rather than repeating the spend.
     */
    private Runnable makeRetryRunnable()
    {
        return new Runnable() {

            @Override
            public void run()
            {
                proShop.openBowlingBalls(null, false, false);
            }
        };
    }

    /**
     * Writes every ball-dependent property into the animation sequences; unlockAnimation and
     * chargeAnimation choose which image sequence an owned ball plays, and unlock wins when both
     * are true.
     */
    private void setupContentForSelectedBall(BowlingBall bowlingBall, boolean unlockAnimation,
                                             boolean chargeAnimation)
    {
        SpecialBall special = null;
        // A null ball falls back to the last selected ball stored in preferences, then to ball
        // index 0 if that lookup also yields null.
        if(bowlingBall==null)
        {
            String lastBall = Preferences.getSharedPreferences().getString("proShopLastSelectedBall");
            bowlingBall = BowlingBall.getBowlingBall(lastBall);
        }
        boolean isSpecial = false;
        if(bowlingBall==null)
        {
            bowlingBall = BowlingBall.getBowlingBall(0);
        }
        // currentBall is set before any sequence work, so the countdown timer and purchase
        // callbacks compare against the ball actually being shown.
        currentBall=bowlingBall;
        if( bowlingBall instanceof SpecialBall )
        {
            special=(SpecialBall) bowlingBall;
        }
        boolean owned = bowlingBall.isOwned();
        displayingAsOwned=owned;
        // Here "locked" means premium currency is required; an owned ball is never treated as
        // locked.
        boolean locked=bowlingBall.getPremiumCurrencyRequiredForPurchase();
        boolean purchasableWithPins=bowlingBall.purchasableWithPins();
        isSpecial=bowlingBall instanceof SpecialBall;

        String bodySequenceName;
        if(owned)
        {
            locked=false;
        }
        // Body layout: special balls switch on the premium lock, regular balls on ownership. For
        // example, an unowned regular ball that costs only tickets still gets
        // "regularBallInfoLocked", while an unowned special ball without the premium flag gets
        // "specialBallInfoUnlocked".
        if(isSpecial)
        {
            if(locked)
            {
                bodySequenceName="specialBallInfoLocked";
            }
            else
            {
                bodySequenceName="specialBallInfoUnlocked";
            }
        }
        else
        {
            if(!owned)
            {
                bodySequenceName="regularBallInfoLocked";
            }
            else
            {
                bodySequenceName="regularBallInfoUnlocked";
            }
        }
        AnimationSequence sequence=animation.getSequence("slideout_ballInfo");
        sequence.setProperty(animation.getView("ballInfo"), Property.SEQUENCE_NAME, 0.0f, bodySequenceName);
        // From here on, sequence is the chosen body sequence, and the name, bonus and owned-image
        // properties below are written into it.
        sequence=animation.getSequence(bodySequenceName);
        // Weight shows as a whole number of pounds; if kgToPounds yields 15.6, the label reads
        // "Name | 16 lbs".
        sequence.setProperty(animation.getView("ballNameWeight"), Property.TEXT, 0.0f, bowlingBall.getName()+" | "+Math.round(Units.kgToPounds(bowlingBall.getMass()))+" lbs");

        AnimatedViewInfo bonusTitle=animation.getView("bonusTitle");
        AnimatedViewInfo bonusText=animation.getView("bonusText");
        String bonusDescription=bowlingBall.getBonusDescription();
        boolean hasBonus=bonusDescription!=null;
        // The bonus title and both chevrons get alpha 1 only when the ball has a bonus
        // description; otherwise they are hidden and the text reads "No Bonus".
        tempFrame.value=hasBonus?1.0f:0.0f;
        sequence.addKeyFrame(bonusTitle, Property.COLOR_ALPHA, 0.0f, tempFrame);
        sequence.addKeyFrame(animation.getView("chevron_blue_png"), Property.COLOR_ALPHA, 0.0f, tempFrame);
        sequence.addKeyFrame(animation.getView("chevron_blue_png1"), Property.COLOR_ALPHA, 0.0f, tempFrame);
        if(hasBonus)
        {
            sequence.setProperty(bonusText, Property.TEXT, 0.0f, bonusDescription);
        }
        else
        {
            sequence.setProperty(bonusText, Property.TEXT, 0.0f, "No Bonus");
        }

        String validIconName = bowlingBall.getValidIconName();
        // The same icon replaces the placeholder image and is set on the ball view of each image
        // sub-sequence, so whichever one plays shows this ball.
        AnimationUtils.addSubstituteImage(animation, "ballicon_house.ctx", validIconName);

        AnimationUtils.setProperty(animation, "ballLocked", "ball", Property.IMAGE_NAME, validIconName);
        AnimationUtils.setProperty(animation, "ballLockedUnique", "ball", Property.IMAGE_NAME, validIconName);
        AnimationUtils.setProperty(animation, "ballCountdown", "ball", Property.IMAGE_NAME, validIconName);
        AnimationUtils.setProperty(animation, "ballUnlocked", "ball", Property.IMAGE_NAME, validIconName);
        AnimationUtils.setProperty(animation, "ballUnlockAni", "ball", Property.IMAGE_NAME, validIconName);
        AnimationUtils.setProperty(animation, "ballRechargeAni", "ball", Property.IMAGE_NAME, validIconName);

        String uniqueUnlockText = bowlingBall.getSpecialUnlockConditionDescription();
        // Custom unlock text is chosen only while the ball is premium-locked, and the text itself
        // is blanked when the ball cannot be bought with pins.
        boolean uniqueText=uniqueUnlockText!=null && locked;
        AnimationUtils.setProperty(animation, "regularBallInfoLocked", "ballLocked", Property.SEQUENCE_NAME, uniqueText?"ballLockedUnique":"ballLocked");
        AnimationUtils.setProperty(animation, "ballLockedUnique", "unlockText", Property.TEXT,purchasableWithPins?uniqueUnlockText:"");
        // Limited-time balls get an indicator sub-sequence; the null name clears it so a previous
        // ball's indicator does not stay visible.
        if(bowlingBall.getLimitedTime())
        {
            AnimationUtils.setProperty(animation, "ballLocked", "limitedIndicator", Property.SEQUENCE_NAME, "limitedIndicator");
        }
        else
        {
            AnimationUtils.setProperty(animation, "ballLocked", "limitedIndicator", Property.SEQUENCE_NAME, (String)null);
        }

        // A positive expiration timestamp swaps the lock image for the countdown sub-sequence,
        // replacing the choice made just above.
        if(bowlingBall.getExpirationTimestamp()>0)
        {
            AnimationUtils.setProperty(animation, "regularBallInfoLocked", "ballLocked", Property.SEQUENCE_NAME, "ballCountdown");

            final BowlingBall expiringBall=bowlingBall;
            // Timer that keeps writing the remaining time into the countdown text.
            TimeUtils.createCountdownTimer(new CountdownTimer() {

                @Override
                public boolean shouldContinueTimer()
                {
                    // Stops once another ball becomes current (reference comparison) or once the
                    // built content view has left its window; it keeps running while no view has
                    // been built.
                    return expiringBall==currentBall && (contentView==null || contentView.getWindow()!=null);
                }

                @Override
                public String getNoTimeRemainingString()
                {
                    return null;
                }

                @Override
                public long getTimestamp()
                {
                    return expiringBall.getExpirationTimestamp();
                }

                @Override
                public void setTime(String formattedTime,boolean hasDate)
                {
                    // When the formatted time carries a date, it is prefixed with "Until: ".
                    if(hasDate)
                    {
                        formattedTime="Until: "+formattedTime;
                    }
                    AnimationUtils.setProperty(animation, "ballCountdown", "countdown", Property.TEXT, formattedTime);
                }
            });
        }
        else
        {
            AnimationUtils.setProperty(animation, "regularBallInfoLocked", "ballLocked", Property.SEQUENCE_NAME, uniqueText?"ballLockedUnique":"ballLocked");
        }
        
        // Owned balls pick their image sequence: the unlock animation after a purchase, the
        // recharge animation after a charge, else the static image.
        if(owned)
        {
            if(unlockAnimation)
            {
                AnimationUtils.setProperty(animation, sequence, "ballUnlocked", Property.SEQUENCE_NAME, "ballUnlockAni");
            }
            else if( chargeAnimation )
            {
                AnimationUtils.setProperty(animation, sequence, "ballUnlocked", Property.SEQUENCE_NAME, "ballRechargeAni");
            }
            else
            {
                AnimationUtils.setProperty(animation, sequence, "ballUnlocked", Property.SEQUENCE_NAME, "ballUnlocked");
            }
        }

        // Bars exist only after the delegate captured them; stats are scaled by 0.1, so a power of
        // 7 becomes 0.7, and animated to the new value.
        if(powerBar!=null)
        {
            powerBar.setValue(bowlingBall.getPower()*0.1f, true);
            hookBar.setValue(bowlingBall.getHook()*0.1f,true);
            controlBar.setValue(bowlingBall.getControl()*0.1f, true);
        }

        // Lets the list screen update its charge display for the special ball.
        if(special!=null)
        {
            allBallsScreen.refreshSpecialChargeDisplay();
        }


        String sequenceName;
        // Action area: purchase sequences when the ball is not owned or is an uncharged special
        // ball, otherwise the use/equip sequence.
        if(!owned || (isSpecial && !((SpecialBall)bowlingBall).isCharged()))
        {
            // Unlocked special balls, whether owned but uncharged or unowned without the premium
            // flag, show the charge cost.
            if(isSpecial && !locked)
            {
                sequenceName="ballPurchaseSpecial";
                sequence=animation.getSequence(sequenceName);
                sequence.setProperty(animation.getView("premiumCost"), Property.TEXT, 0.0f, "^ "+((SpecialBall)bowlingBall).getChargeCost());
            }
            else
            {
                // Remaining cases: premium-locked balls buyable with pins show the pin price,
                // those not buyable with pins show the unlock condition instead of a price, and
                // unlocked balls show the ticket price.
                if(locked)
                {
                    if(purchasableWithPins)
                    {
                        sequenceName="ballPurchasePremium";
                    }
                    else
                    {
                        sequenceName="ballPurchaseUnavailable";
                    }
                }
                else
                {
                    sequenceName="ballPurchaseBasic";
                }
                sequence=animation.getSequence(sequenceName);
                if(locked)
                {
                    if(purchasableWithPins)
                    {
                        sequence.setProperty(animation.getView("premiumCost"), Property.TEXT, 0.0f, "^ "+bowlingBall.getPinPrice());
                    }
                    else
                    {
                        sequence.setProperty(animation.getView("unlockCondition"), Property.TEXT, 0.0f, bowlingBall.getSpecialUnlockConditionDescription());
                    }
                }
                else
                {
                    // The ticket price is prefixed with a cent sign, while pin costs use "^ ".
                    sequence.setProperty(animation.getView("basicCost"), Property.TEXT, 0.0f, "\u00A2 "+bowlingBall.getTicketPrice());
                }
            }
        }
        else
        {
            sequenceName="ballUse";
            sequence=animation.getSequence(sequenceName);
            // The equip button's alpha follows canEquipBall, which is why setCanEquipBall must
            // rebuild.
            tempFrame.value=canEquipBall?1:0;
            sequence.addKeyFrame(animation.getView(USE_BALL_BUTTON_IDENTIFIER), Property.COLOR_ALPHA, 0.0f, tempFrame);
        }
        sequence=animation.getSequence("slideout_ballInfo");
        // Points the outer slideout at the chosen action sub-sequence.
        sequence.setProperty(animation.getView("ballAction"), Property.SEQUENCE_NAME, 0.0f, sequenceName);
    }

    /**
     * Updates a special ball's charge bar and fill-time text and returns the delay before the next
     * refresh: 1.0 while charging, positive infinity otherwise, including for non-special balls.
     * Unlike setup, "locked" here means the ball's level exceeds the player's level, unless the
     * ball is owned.
     */
    float refreshSpecialChargeDisplay()
    {
        float nextTimeBarUpdate=Float.POSITIVE_INFINITY;
        if(currentBall instanceof SpecialBall)
        {
            SpecialBall special=(SpecialBall) currentBall;
            float charge=special.getValue();
            if(activeSpecialBar!=null)
            {
                // The bar is set without animation because this runs repeatedly.
                activeSpecialBar.setValue(charge, false);
            }

            boolean locked=special.getLevel()>HumanPlayer.getSharedHumanPlayer().getLevel();
            if(special.isOwned())
            {
                locked=false;
            }
            String timeToChargeString;
            if(locked)
            {
                timeToChargeString="LOCKED";
            }
            else
            {
                if(special.isCharged())
                {
                    timeToChargeString="FULL";
                    // A ball that has just become charged switches the action area to the equip
                    // sequence without a full rebuild.
                    AnimationUtils.setProperty(animation, "slideout_ballInfo", "ballAction", Property.SEQUENCE_NAME, "ballUse");
                }
                else
                {
                    // Shows "FULL: " followed by the formatted remaining time; the charge cost
                    // text is rewritten too, which also replaces any "Loading..." left by a
                    // purchase.
                    timeToChargeString="FULL: "+StringUtils.formatTime(special.getTimeToCharge());
                    nextTimeBarUpdate=1.0f;

                    AnimationUtils.setProperty(animation, "ballPurchaseSpecial", "premiumCost", Property.TEXT, "^ "+special.getChargeCost());
                }
            }
            // Fill-time text goes into whichever special body sequence matches this level lock.
            String sequenceName=locked?"specialBallInfoLocked":"specialBallInfoUnlocked";
            AnimationUtils.setProperty(animation, sequenceName, "ballFillTime", Property.TEXT, timeToChargeString);
        }
        return nextTimeBarUpdate;
    }

    public void setCurrentBall(BowlingBall bowlingBall)
    {
        // Reference comparison: reselecting the ball already shown does nothing.
        if(currentBall!=bowlingBall)
        {
            setupContentForSelectedBall(bowlingBall,false,false);
        }
    }

    @Override
    public void didAppear()
    {
        // A purchase requested by the list screen is taken once, since the call clears it, and run
        // as soon as the panel appears.
        String buyBallID = allBallsScreen.clearBuyBowlingBallOnOpen();
        if( buyBallID != null )
        {
            // currentBall is set without a rebuild; the purchase listener rebuilds when the
            // transaction finishes.
            currentBall = BowlingBall.getBowlingBall(buyBallID);
            delegate.buyBallWithWhatever();
        }
    }
    
    public void setCanEquipBall(boolean canEquip)
    {
        // Rebuilds only on change, since the equip button's alpha is written into the "ballUse"
        // sequence.
        if(canEquip!=canEquipBall)
        {
            canEquipBall=canEquip;
            setupContentForSelectedBall(currentBall,false,false);
        }
    }

    /**
     * Animation delegate holding the buy and equip button callbacks and capturing the custom
     * PowerBar views.
     */
    private class BallInfoScreenAnimationDelegate extends AnimationDelegate
    {
        @Override
        protected void updateView(AnimationView parentView, AnimatedViewInfo viewInfo,
                View view)
        {
            Type type=viewInfo.getType();
            // The base update runs first; custom bars are then stored in the outer fields and set
            // to the current ball's values without animation.
            super.updateView(parentView, viewInfo, view);
            if(type==Type.CUSTOM)
            {
                String key=viewInfo.getIdentifier();
                if(key.equals("powerBar"))
                {
                    powerBar=(PowerBar) view;
                    powerBar.setValue(currentBall.getPower()*0.1f, false);
                }
                else if(key.equals("hookBar"))
                {
                    hookBar=(PowerBar) view;
                    hookBar.setValue(currentBall.getHook()*0.1f, false);
                }
                else if(key.equals("controlBar"))
                {
                    controlBar=(PowerBar) view;
                    controlBar.setValue(currentBall.getControl()*0.1f, false);
                }
                else if(key.equals("chargeBar"))
                {
                    activeSpecialBar=(PowerBar) view;
                    // Only special balls have a charge value; for other balls the bar keeps what
                    // it showed.
                    if(currentBall instanceof SpecialBall)
                    {
                        SpecialBall special=(SpecialBall) currentBall;
                        activeSpecialBar.setValue(special.getValue(), false);
                    }
                }
            }

        }

        @Override
        protected View createView(AnimationView parentView,
                AnimatedViewInfo viewInfo, View customView)
        {
            // Returns a previously captured bar for its identifier, so rebuilt views reuse the
            // same PowerBar instance; other views, or bars not yet captured, come from the base
            // delegate.
            View view=null;
            if(viewInfo.getType()==Type.CUSTOM)
            {
                String key=viewInfo.getIdentifier();
                if(key.equals("powerBar"))
                {
                    view=powerBar;
                }
                else if(key.equals("hookBar"))
                {
                    view=hookBar;
                }
                else if(key.equals("controlBar"))
                {
                    view=controlBar;
                }
                else if(key.equals("chargeBar"))
                {
                    view=activeSpecialBar;
                }
            }
            if(view==null)
            {
                view=super.createView(parentView, viewInfo, customView);
            }
            return view;
        }

        /**
         * Handles a pending purchase: an owned uncharged special ball is charged with pins, an
         * unowned ball not needing premium currency is bought with tickets, and a pin-purchasable
         * premium ball is bought with pins. Owned regular balls, charged special balls and balls
         * that cannot be bought are left alone.
         */
        private void buyBallWithWhatever()
        {
            if(currentBall.isOwned())
            {
                if(currentBall instanceof SpecialBall)
                {
                    SpecialBall special=(SpecialBall) currentBall;
                    if(!special.isCharged())
                    {
                        buyBallWithPremium(null);
                    }
                }
            }
            else if(!currentBall.getPremiumCurrencyRequiredForPurchase())
            {
                buyBallWithBasic(null);
            }
            else if(currentBall.purchasableWithPins())
            {
                buyBallWithPremium(null);
            }
        }

        @SuppressWarnings("unused") //This is a callback method.
        public void buyBallWithBasic(final AbstractButton<AnimationButton> button)
        {
            buyRegularBall(button);
        }

        @SuppressWarnings("unused") //This is a callback method.
        public void buyBallWithPremium(final AbstractButton<AnimationButton> button)
        {
            // Nothing happens, not even button selection, unless the ball can be bought with pins.
            if(currentBall.purchasableWithPins())
            {
                // The button stays selected until the transaction listener runs; it is null when
                // the purchase starts from didAppear.
                if(button!=null)
                {
                    button.setSelected(true);
                }
                // Both premium cost texts show "Loading..." until the listener's rebuild rewrites
                // the cost for the sequence the ball now uses.
                AnimationUtils.setProperty(animation, "ballPurchasePremium", "premiumCost", Property.TEXT, "Loading...");
                AnimationUtils.setProperty(animation, "ballPurchaseSpecial", "premiumCost", Property.TEXT, "Loading...");

                if(currentBall instanceof SpecialBall)
                {
                    final SpecialBall ball=(SpecialBall) currentBall;
                    if(!ball.isOwned())
                    {
                        // Unowned special ball: its pin price is spent under the "ball" category,
                        // and on success it is marked owned and charged at once.
                        final int pins=currentBall.getPinPrice();
                        Currency.spend(pins, 0, "ball", currentBall.getIdentifier(), new TransactionResultListener() {

                            @Override
                            public void run(String receiptID, Error error)
                            {
                                if(button!=null)
                                {
                                    button.setSelected(false);
                                }
                                if(error==null)
                                {
                                    SoundEffect.getSoundEffectNamed("unlock_ball.ogg").play();
                                    AnalyticsVariables.BALLS_PURCHASED.increment();
                                    BowlingBall.setOwned(ball.getIdentifier(), true);
                                    ball.charge();
                                    setupContentForSelectedBall(ball,true,false);
                                    // The list's unlock animation is located by the special-ball
                                    // index.
                                    int index=BowlingBall.getIndexOfSpecialBall(ball.getIdentifier());
                                    allBallsScreen.doBallButtonUnlockAnimation(index, true);
                                }
                                else
                                {
                                    // On failure the panel is rebuilt to restore the price text
                                    // before the error handler runs, whose retry reopens the ball
                                    // list.
                                    setupContentForSelectedBall(ball,false,false);
                                    Currency.handlePurchaseError(error, pins, 0, makeRetryRunnable(), false);
                                }
                            }
                        });
                    }
                    else
                    {
                        // Owned special ball: a recharge spends its charge cost under the
                        // "ballCharge" category and plays the recharge animation on success.
                        final int pinPrice=ball.getChargeCost();
                        Currency.spend(pinPrice, 0, "ballCharge", currentBall.getIdentifier(), new TransactionResultListener() {

                            @Override
                            public void run(String receiptID, Error error)
                            {
                                if(button!=null)
                                {
                                    button.setSelected(false);
                                }
                                if(error==null)
                                {
                                    ball.charge();
                                    setupContentForSelectedBall(ball,false,true);
                                }
                                else
                                {
                                    setupContentForSelectedBall(ball,false,false);
                                    Currency.handlePurchaseError(error, pinPrice, 0, makeRetryRunnable(), false);
                                }
                            }
                        });
                    }
                }
                else
                {
                    buyRegularBall(button);
                }
            }
        }

        private void buyRegularBall(final AbstractButton<AnimationButton> button)
        {
            // The identifier is captured now because currentBall may change before the listener
            // runs; the listener looks the ball up again by it.
            final String identifier = currentBall.getIdentifier();
            final int pins,tickets;
            // Price choice: a premium-required ball costs only its pin price, or the method
            // returns without spending if it is not pin-purchasable; any other ball costs its
            // ticket price and no pins.
            if(currentBall.getPremiumCurrencyRequiredForPurchase())
            {
                if(currentBall.purchasableWithPins())
                {
                    pins=currentBall.getPinPrice();
                    tickets=0;
                }
                else
                {
                    return;
                }
            }
            else
            {
                tickets = currentBall.getTicketPrice();
                pins = 0;
            }
            Currency.spend(pins,tickets,  "ball", currentBall.getIdentifier(), new TransactionResultListener() {
                
                @Override
                public void run(String receiptID, Error error)
                {
                    if(button!=null)
                    {
                        button.setSelected(false);
                    }
                    if(error==null)
                    {
                        SoundEffect.getSoundEffectNamed("unlock_ball.ogg").play();
                        AnalyticsVariables.BALLS_PURCHASED.increment();
                        BowlingBall.setOwned(identifier, true);
                        setupContentForSelectedBall(BowlingBall.getBowlingBall(identifier),true,false);
                        // The ball may be absent from the list screen (index -1), in which case no
                        // button animation plays.
                        int index=allBallsScreen.getIndexOfBall(BowlingBall.getBowlingBall(identifier));
                        if(index!=-1)
                        {
                            allBallsScreen.doBallButtonUnlockAnimation(index, false);
                        }
                    }
                    else
                    {
                        setupContentForSelectedBall(BowlingBall.getBowlingBall(identifier),false,false);
                        Currency.handlePurchaseError(error, pins, tickets, makeRetryRunnable(), false);
                    }
                }
            });
        }

        @SuppressWarnings("unused") //This is a callback method.
        public void equipBall()
        {
            // Ignored while equipping is disallowed, matching the hidden equip button.
            if(canEquipBall)
            {
                Analytics.logEvent("Ball Chosen", currentBall.getIdentifier(), "ball");
                // Only regular balls are stored as the last equipped ball.
                if(!(currentBall instanceof SpecialBall))
                {
                    Preferences.getSharedPreferences().set("proShopLastEquippedBall", currentBall.getIdentifier());
                }
                allBallsScreen.setEquippedBall(currentBall);
                currentBall.getSounds().ballEquipped();
                // The shop closes before "ballEquipped" is posted, with the pro shop as the
                // notification object.
                proShop.closeProShop();
                NotificationCenter.getDefaultCenter().postNotification("ballEquipped",proShop);
            }
        }
    }
}

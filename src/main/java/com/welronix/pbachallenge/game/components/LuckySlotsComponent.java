/*
 * Runs a slot-machine side game in the alley: a strike, or a spare bowled with the "dice" ball, by
 * a local human lets the player pay for a spin once the frame is ready to advance. The payout
 * table is read from store data into weighted results, and spin() draws one result, picks matching
 * wheel symbols, and sets the wheels spinning. update() then stops each wheel on its target symbol
 * at its own time, and finishSpin() shows the banner, plays sounds and awards the prize. The game
 * controller's state changes drive the whole cycle, holding the frame back while the payout dialog
 * is open or a spin is running. The machine's display state is cached in a dictionary, so it
 * survives inactive states and save/load.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.ui.dialogs.LuckySlotsPayoutDialog;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.util.AlleyDecorationsHelper;
import com.welronix.pbachallenge.views.RewardView;
import com.welronix.system.sound.SoundEffect;
import com.welronix.system.sound.SoundEffectInstance;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.util.Dictionary;
import com.welronix.util.Random;

public class LuckySlotsComponent extends GameController.GameComponentAdapter
{
    /**
     * The machine node found in the alley scene; null until initializeSlots() finds one and again
     * after uninitializeSlots().
     */
    private AlleyDecorationsHelper.SlotMachine slotMachine;
    private boolean slotsInitialized;

    /**
     * Cached display state of the machine. It is filled from load() or from the live machine and
     * applied when the machine is next found.
     */
    private Dictionary slotMachineState;
    private LuckySlotsPayoutDialog dialog;

    /**
     * Time from the start of a spin, in the units of update()'s dt, after which each of the three
     * wheels may stop; index matches the wheel.
     */
    private static final float[] WHEEL_STOP_TIMES = {0.75f, 0.9f, 1.3f};

    /**
     * Target symbol for each wheel of the current spin, chosen in spin() and reached in update()
     * or forced in finishSpin().
     */
    private AlleyDecorationsHelper.SlotMachine.SlotState finalSlot[] = new AlleyDecorationsHelper.SlotMachine.SlotState[3];
    /**
     * Lowest ordinal drawn for a non-cherry wheel, so random filler symbols never show a cherry.
     */
    private static final int FIRST_AFTER_CHERRY = AlleyDecorationsHelper.SlotMachine.SlotState.CHERRY.ordinal() + 1;
    private static final int NUMBER_OF_SLOT_STATES = AlleyDecorationsHelper.SlotMachine.SlotState.values().length;

    // We can use these indices to make sure we always select them down below.
    private static final int BUST = 0;
    private static final int ONE_CHERRY = 1;
    private static final int TWO_CHERRIES = 2;
    private static final int THREE_CHERRIES = 3;
    private static final int THREE_SPARES = 4;
    private static final int THREE_BALLS = 5;
    private static final int THREE_SEVENS = 6;
    private static final int THREE_STRIKES = 7;
    private static final int THREE_PINS = 8;
    private static final int NUMBER_OF_RESULTS = 9;
    /**
     * Amount spent on basic currency per spin, read from store data.
     */
    private Integer costPerSpin;
    /**
     * Payout table indexed by the constants above; every entry is filled in loadSlotsData(), which
     * runs when the component is added.
     */
    private SlotResult[] results = new SlotResult[NUMBER_OF_RESULTS];

    /**
     * Index into results of the outcome drawn by the current or last spin.
     */
    private int selectedResult;

    private static class SlotResult
    {
        public AlleyDecorationsHelper.SlotMachine.BannerState style;
        public RewardType rewardType;
        public int weight;
        public Integer rewardAmount;
    }

    /**
     * Time accumulated since the current spin began; reset to zero in spin().
     */
    private float stopTime;

    private GameController myController;
    private SlotControllerState slotControllerState;

    private enum SlotControllerState
    {
        IDLE,
        WAITING_TO_SPIN,
        SPINNING,
        SHOWING_RESULTS;
    }

    // Looping sound played while the wheels spin
    SoundEffectInstance spinInstance;

    /**
     * Looks up the looping spin sound once and keeps one instance, so it can be started and later
     * stopped; spinInstance stays null if the effect is not found. It then loads the payout table,
     * which later calls rely on.
     */
    @Override
    public void addedToController(GameController controller)
    {
        myController = controller;

        // Create and store the spin loop instance
        SoundEffect spinSlotEffect = SoundEffect.getSoundEffectNamed("package://luckylanes.tar.gz:luckylanes_slotmachine_spin.ogg");
        if (spinSlotEffect != null)
        spinInstance = spinSlotEffect.instantiate();

        loadSlotsData();
    }

    /**
     * Reacts to state changes. Starting a game shows the payout dialog, unless testingVenues is
     * set. The machine node is attached when the game becomes active and detached, with its state
     * cached, when it goes inactive or is disposed. A qualifying ball arms a spin, and a new setup
     * disarms it.
     */
    @Override
    public void didTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState)
    {
        if (oldState == GameController.GameControllerState.NEW_GAME && newState == GameController.GameControllerState.SETUP && !CheatCodes.testingVenues)
        {
            dialog = new LuckySlotsPayoutDialog(controller.saveGame);
            dialog.cost = costPerSpin;
            dialog.payout1Cherry = results[ONE_CHERRY].rewardAmount;
            dialog.payout2Cherries = results[TWO_CHERRIES].rewardAmount;
            dialog.payout3Cherries = results[THREE_CHERRIES].rewardAmount;
            dialog.payout3Spares = results[THREE_SPARES].rewardAmount;
            dialog.payout3Balls = results[THREE_BALLS].rewardAmount;
            dialog.payout3Sevens = results[THREE_SEVENS].rewardAmount;
            dialog.payout3Strikes = results[THREE_STRIKES].rewardAmount;
            dialog.payout3Pins = results[THREE_PINS].rewardAmount;
            dialog.display();
        }

        // The spinning check comes after initializeSlots(); a restored machine would otherwise
        // keep wheels spinning with no spin running.
        if (!slotsInitialized && !newState.isInactive() && newState != GameController.GameControllerState.DISPOSED)
        {
            initializeSlots();
            if (slotControllerState != SlotControllerState.SPINNING && slotMachine != null)
            {
                for (int i = 0; i < 3; i++)
                {
                    slotMachine.setSlotSpinning(i, false);
                }
            }
        }
        else if (slotsInitialized && (newState == GameController.GameControllerState.DISPOSED || newState.isInactive()))
        {
            uninitializeSlots();
        }

        if (newState == GameController.GameControllerState.PINS_COUNTED)
        {
            Player player = controller.getBowlingPlayer();
            if (player.isLocalHuman())
            {
                Scores scores = controller.getGame().getScoresForPlayer(player);
                int frame = controller.getFrame();
                int ball = controller.getBall();
                // Arms a spin for a strike, or for a spare made with the ball recorded as "dice";
                // the spin itself waits for shouldTransition().
                if (scores.isStrike(frame, ball) || (scores.isSpare(frame, ball) && "dice".equals(controller.getGameContext().gameData().getBallUsed(frame, ball))))
                {
                    slotControllerState = SlotControllerState.WAITING_TO_SPIN;
                }
            }
        }
        else if (newState == GameController.GameControllerState.SETUP)
        {
            // Each new setup clears any armed or finished spin and switches the banner off.
            slotControllerState = SlotControllerState.IDLE;
            if (slotMachine != null)
            {
                slotMachine.setBannerState(AlleyDecorationsHelper.SlotMachine.BannerState.OFF);
            }
        }
    }

    /**
     * Holds the controller in its current state while the payout dialog is on screen or a spin is
     * pending or running. When the frame is about to advance with a spin armed, it first waits for
     * queued reward animations, then starts the spin and points the camera at the machine. It
     * returns false until finishSpin() moves the state to SHOWING_RESULTS.
     */
    @Override
    public boolean shouldTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState)
    {
        if (dialog != null)
        {
            if (dialog.isVisibleOnScreen())
            {
                return false;
            }
            dialog = null; // It has been dismissed, can discard it
        }

        if (newState == GameController.GameControllerState.ADVANCE_AFTER_BOWLING)
        {
            if (slotControllerState == SlotControllerState.WAITING_TO_SPIN)
            {
                if (!controller.getRewards().getHasAnimationsQueued())
                {
                    if (!spin())
                    {
                        // The state stays WAITING_TO_SPIN here, but the frame is let through; the
                        // next SETUP resets it to IDLE.
                        return true; // The spin could not be paid for
                    }
                    controller.getAnimations().setCurrentCameraAnimation(controller.getAlley().getAlleyView().getCameraController().createLookAtSlotMachineCameraAnimation());
                }
                return false;
            }
            else if (slotControllerState == SlotControllerState.SPINNING)
            {
                return false;
            }
        }
        return true;
    }

    private void initializeSlots()
    {
        // Walks the reflected scene group and keeps the first SlotMachine node; slotsInitialized
        // stays false if none exists, so the search is retried on later transitions.
        myController.getAlley().getAlleyView().getReflectedGroup().iterateNodes(new Node.NodeIterator()
        {
            @Override
            public int iterateNode(Node node)
            {
                // -1 stops the iteration, 0 continues it
                if (node instanceof AlleyDecorationsHelper.SlotMachine)
                {
                    slotsInitialized = true;
                    slotMachine = (AlleyDecorationsHelper.SlotMachine) node;
                    return -1;
                }
                return 0;
            }
        });
        if (slotMachine != null)
        {
            // Applies state cached by save(), load() or uninitializeSlots() to the newly found
            // machine.
            slotMachine.restoreState(slotMachineState);
        }
    }

    private void uninitializeSlots()
    {
        if (slotMachine != null)
        {
            // Caching before dropping the reference keeps the wheels and banner as they were when
            // the machine is found again.
            slotMachineState = slotMachine.getSaveDictionary();
        }
        slotMachine = null;
        slotsInitialized = false;
    }

    private void loadSlotsData()
    {
        // Reads cost and payouts from store data; each payout entry falls back to the hard-coded
        // defaults below. With every default weight the total is 1279, so a bust comes up 1024
        // times in 1279 and three pins once.
        Dictionary slotsDictionary = StoreData.getStoreData().getDictionary("luckySlots");
        costPerSpin = slotsDictionary.getInt("costPerSpin");

        Dictionary payouts = slotsDictionary.getDictionary("payouts");

        results[BUST] = loadPayout(payouts.getDictionary("bust"), AlleyDecorationsHelper.SlotMachine.BannerState.BUST, 1024, RewardType.TICKETS, 0);
        results[ONE_CHERRY] = loadPayout(payouts.getDictionary("1cherry"), AlleyDecorationsHelper.SlotMachine.BannerState.WIN, 128, RewardType.TICKETS, 50);
        results[TWO_CHERRIES] = loadPayout(payouts.getDictionary("2cherries"), AlleyDecorationsHelper.SlotMachine.BannerState.WIN, 64, RewardType.TICKETS, 100);
        results[THREE_CHERRIES] = loadPayout(payouts.getDictionary("3cherries"), AlleyDecorationsHelper.SlotMachine.BannerState.WIN, 32, RewardType.TICKETS, 150);
        results[THREE_SPARES] = loadPayout(payouts.getDictionary("3spares"), AlleyDecorationsHelper.SlotMachine.BannerState.WIN, 16, RewardType.TICKETS, 200);
        results[THREE_BALLS] = loadPayout(payouts.getDictionary("3balls"), AlleyDecorationsHelper.SlotMachine.BannerState.WIN, 8, RewardType.TICKETS, 250);
        results[THREE_SEVENS] = loadPayout(payouts.getDictionary("3sevens"), AlleyDecorationsHelper.SlotMachine.BannerState.WIN, 4, RewardType.TICKETS, 500);
        results[THREE_STRIKES] = loadPayout(payouts.getDictionary("3strikes"), AlleyDecorationsHelper.SlotMachine.BannerState.WIN, 2, RewardType.TICKETS, 1000);
        results[THREE_PINS] = loadPayout(payouts.getDictionary("3pins"), AlleyDecorationsHelper.SlotMachine.BannerState.JACKPOT, 1, RewardType.TICKETS, 10000);
    }

    /**
     * Builds one result, taking weight, reward type, style and amount from the dictionary and
     * using the given default for each that is absent. Style accepts only "bust", "win" or
     * "jackpot"; any other string, or none, keeps defaultStyle. For example, an empty "3pins"
     * entry gives weight 1, tickets, JACKPOT and 10000.
     */
    private SlotResult loadPayout(Dictionary payout, AlleyDecorationsHelper.SlotMachine.BannerState defaultStyle, int defaultWeight, RewardType defaultRewardType, int defaultRewardAmount)
    {
        SlotResult result = new SlotResult();
        result.weight = payout.getInt("weight", defaultWeight);
        result.rewardType = RewardType.getReward(payout.getString("type"), defaultRewardType);
        String style = payout.getString("style");
        if ("bust".equals(style))
        {
            result.style = AlleyDecorationsHelper.SlotMachine.BannerState.BUST;
        }
        else if ("win".equals(style))
        {
            result.style = AlleyDecorationsHelper.SlotMachine.BannerState.WIN;
        }
        else if ("jackpot".equals(style))
        {
            result.style = AlleyDecorationsHelper.SlotMachine.BannerState.JACKPOT;
        }
        else
        {
            result.style = defaultStyle;
        }
        result.rewardAmount = payout.getInt("amount", defaultRewardAmount);
        return result;
    }

    /**
     * Skipping animations jumps a running spin straight to its result and payout.
     */
    @Override
    public void skipAnimations(GameController controller)
    {
        if (slotControllerState == SlotControllerState.SPINNING)
        {
            finishSpin();
        }
    }

    @Override
    public Dictionary save(GameController controller)
    {
        // A live machine is the newest state; otherwise the last cached dictionary is written as
        // is.
        if (slotsInitialized)
        {
            slotMachineState = slotMachine.getSaveDictionary();
        }
        Dictionary result = new Dictionary();
        result.put("slotMachineState", slotMachineState);
        return result;
    }

    @Override
    public void load(GameController controller, Dictionary stateData)
    {
        // Only caches the state; it reaches the machine when initializeSlots() next runs.
        slotMachineState = stateData.getDictionary("slotMachineState");
    }

    /**
     * Per-frame updates are wanted only during a spin; spin() and finishSpin() ask the controller
     * to re-query this.
     */
    @Override
    public boolean needsUpdates(GameController controller)
    {
        return slotControllerState == SlotControllerState.SPINNING;
    }

    /**
     * Each spinning wheel stops only after its time has passed and once its shown symbol equals
     * the target, so it always lands on the chosen symbol. The spin is finished on the first
     * update that finds no wheel spinning.
     */
    @Override
    public void update(GameController controller, float dt)
    {
        if (slotControllerState == SlotControllerState.SPINNING)
        {
            stopTime += dt;
            boolean needFastUpdatesLonger = true;
            for (int i = 0; i < 3; i++)
            {
                if (slotMachine.getSlotSpinning(i))
                {
                    if (WHEEL_STOP_TIMES[i] <= stopTime)
                    {
                        if (slotMachine.getSlotState(i) == finalSlot[i])
                        {
                            slotMachine.setSlotSpinning(i, false);
                            controller.getSounds().getSounds().playSound(SoundEffect.getSoundEffectNamed("package://luckylanes.tar.gz:luckylanes_slotmachine_stop.ogg"));
                        }
                    }

                    // Any wheel still spinning, even one that just stopped this pass, defers
                    // finishSpin() to a later update.
                    needFastUpdatesLonger = false;
                }
            }
            if (needFastUpdatesLonger)
            {
                finishSpin();
            }
        }
    }

    /**
     * Charges the cost and starts a spin, returning false without charging if the bowler is not a
     * local human or the spend does not succeed. It draws a weighted result and sets the three
     * target symbols to show that result before starting all wheels.
     */
    private boolean spin()
    {
        // Only a local human player can pay for and spin the slots
        if (!myController.getBowlingPlayer().isLocalHuman() || myController.saveGame.currency.basic.spend(costPerSpin, "Special Effect", "luckylanes", "venueSpecialEffects") != Currency.CurrencyResult.SUCCESS)
        {
            return false;
        }

        // Play the slot machine pull sound
        myController.getSounds().getSounds().playSound(SoundEffect.getSoundEffectNamed("package://luckylanes.tar.gz:luckylanes_slotmachine_pull.ogg"));

        // Start the spin loop sound with a bit of delay
        Director.runOnMainThread("spin", () -> {
            // The check stops the loop from starting if the spin already finished, for example
            // through skipAnimations(), before the 0.2 delay ran out.
            if (slotControllerState == SlotControllerState.SPINNING)
            {
                myController.getSounds().getSounds().playInstance(spinInstance);
            }
        }, 0.2f);

        stopTime = 0;
        slotControllerState = SlotControllerState.SPINNING;

        int totalWeight = 0;
        for (SlotResult result : results)
        {
            totalWeight += result.weight;
        }
        // Weighted draw: subtract each weight in turn until the remainder goes negative. With the
        // default weights, a draw of 1100 leaves 76 after BUST and -52 after ONE_CHERRY, so
        // ONE_CHERRY is chosen.
        int num = Random.sharedRandom.nextInt(totalWeight);

        selectedResult = BUST;
        for (int i = 0; i < NUMBER_OF_RESULTS; i++)
        {
            num -= results[i].weight;
            if (num < 0)
            {
                selectedResult = i;
                break;
            }
        }

        switch (selectedResult)
        {
            case BUST:
                // A bust uses only non-cherry symbols, and the loop rerolls the third wheel until
                // the three are not all equal, so a bust never shows a winning triple.
                for (int i = 0; i < 3; i++)
                {
                    finalSlot[i] = slot(Random.sharedRandom.nextInt(FIRST_AFTER_CHERRY, NUMBER_OF_SLOT_STATES));
                }
                while (finalSlot[0] == finalSlot[1] && finalSlot[1] == finalSlot[2])
                {
                    finalSlot[2] = slot(Random.sharedRandom.nextInt(FIRST_AFTER_CHERRY, NUMBER_OF_SLOT_STATES));
                }
                break;
            case ONE_CHERRY:
            {
                // One wheel, chosen at random, gets the cherry and the other two get non-cherry
                // symbols.
                int cherryIndex = Random.sharedRandom.nextInt(0, 3);
                for (int i = 0; i < 3; i++)
                {
                    if (i == cherryIndex)
                    {
                        finalSlot[i] = AlleyDecorationsHelper.SlotMachine.SlotState.CHERRY;
                    }
                    else
                    {
                        finalSlot[i] = slot(Random.sharedRandom.nextInt(FIRST_AFTER_CHERRY, NUMBER_OF_SLOT_STATES));
                    }
                }
                break;
            }
            case TWO_CHERRIES:
            {
                // Here the randomly chosen wheel is the one without a cherry, so exactly two
                // cherries show.
                int cherryIndex = Random.sharedRandom.nextInt(0, 3);
                for (int i = 0; i < 3; i++)
                {
                    if (i != cherryIndex)
                    {
                        finalSlot[i] = AlleyDecorationsHelper.SlotMachine.SlotState.CHERRY;
                    }
                    else
                    {
                        finalSlot[i] = slot(Random.sharedRandom.nextInt(FIRST_AFTER_CHERRY, NUMBER_OF_SLOT_STATES));
                    }
                }
                break;
            }

            case THREE_CHERRIES:
                finalSlot[0] = finalSlot[1] = finalSlot[2] = AlleyDecorationsHelper.SlotMachine.SlotState.CHERRY;
                break;
            case THREE_SPARES:
                finalSlot[0] = finalSlot[1] = finalSlot[2] = AlleyDecorationsHelper.SlotMachine.SlotState.SPARE;
                break;
            case THREE_BALLS:
                finalSlot[0] = finalSlot[1] = finalSlot[2] = AlleyDecorationsHelper.SlotMachine.SlotState.BALL;
                break;
            case THREE_SEVENS:
                finalSlot[0] = finalSlot[1] = finalSlot[2] = AlleyDecorationsHelper.SlotMachine.SlotState.SEVEN;
                break;
            case THREE_STRIKES:
                finalSlot[0] = finalSlot[1] = finalSlot[2] = AlleyDecorationsHelper.SlotMachine.SlotState.STRIKE;
                break;
            case THREE_PINS:
                finalSlot[0] = finalSlot[1] = finalSlot[2] = AlleyDecorationsHelper.SlotMachine.SlotState.PIN;
                break;
        }

        for (int i = 0; i < 3; i++)
        {
            slotMachine.setSlotSpinning(i, true);
        }

        // Lets the controller see that needsUpdates() now returns true, so update() starts
        // running.
        myController.refreshComponentNeedsUpdates(this);

        return true;
    }

    /**
     * Forces every wheel onto its target and stops it, stops the spin loop sound, then shows the
     * result's banner and pays out. The style chooses the sound and the event name passed with the
     * bonus. The state then moves to SHOWING_RESULTS, which releases shouldTransition().
     */
    private void finishSpin()
    {
        for (int i = 0; i < 3; i++)
        {
            slotMachine.setSlotState(i, finalSlot[i]);
            slotMachine.setSlotSpinning(i, false);
        }
        
        // Stop the spin loop sound
        myController.getSounds().getSounds().stopInstance(spinInstance);
        
        slotMachine.setBannerState(results[selectedResult].style);

        String eventName = null;
        switch (results[selectedResult].style)
        {
            case WIN:
                // Normal win sound
                myController.getSounds().getSounds().playSound(SoundEffect.getSoundEffectNamed("package://luckylanes.tar.gz:luckylanes_slotmachine_win.ogg"));

                eventName = "casino_win";
                break;

            case JACKPOT:
                // Jackpot win sound
                myController.getSounds().getSounds().playSound(SoundEffect.getSoundEffectNamed("package://luckylanes.tar.gz:luckylanes_slotmachine_jackpot.ogg"));
                eventName = "casino_jackpot";
        
            default:
                break;
        }

        // On a win the bonus shown is the payout, but the award adds the spin cost back. With one
        // cherry at 50 and a cost of 20, it shows 50 and awards 70. A zero payout instead shows
        // the cost as a negative ticket bonus.
        if (results[selectedResult].rewardAmount > 0)
        {
            RewardView.postBonus(results[selectedResult].rewardType, results[selectedResult].rewardAmount, eventName);
            int reward = results[selectedResult].rewardAmount + costPerSpin;
            results[selectedResult].rewardType.award(myController.saveGame, reward, "luckyslots");
        }
        else
        {
            RewardView.postBonus(RewardType.TICKETS, -costPerSpin, eventName);
        }

        slotControllerState = SlotControllerState.SHOWING_RESULTS;

        // needsUpdates() is now false, so per-frame updates stop.
        myController.refreshComponentNeedsUpdates(this);
    }

    /**
     * Maps an ordinal to its slot symbol; the index must lie within the SlotState values.
     */
    private AlleyDecorationsHelper.SlotMachine.SlotState slot(int index)
    {
        return AlleyDecorationsHelper.SlotMachine.SlotState.values()[index];
    }

    /**
     * Overrides the weight of the first result whose style is JACKPOT, which is THREE_PINS with
     * the default table. It does nothing if no result uses that style, and it takes effect on the
     * next spin's weighted draw.
     */
    public void setJackpotWeight(int jackpotWeight)
    {
        for (int i = 0; i < NUMBER_OF_RESULTS; i++)
        {
            if (results[i].style == AlleyDecorationsHelper.SlotMachine.BannerState.JACKPOT)
            {
                results[i].weight = jackpotWeight;
                return;
            }
        }
    }
}

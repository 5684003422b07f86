/*
 * Chooses and plays the sounds and haptic feedback for a bowling ball across its life: selection,
 * equipping, rolling, gutter entry, pin hits, roll end, explosion and removal. Each ball type is a
 * BallSoundSet, or a subclass that changes some of these events, and is looked up by name through
 * getSoundSet. Each set holds base sound fields, which an alley strategy fills in from the current
 * Location, and override fields, which the ball type fills and which win over the base fields. The
 * rolling flag is set by ballRolled and cleared by stopRollingSound, so later events stop the roll
 * sound only once. Callers pass a GameSoundsContext that does the actual playing, stopping and
 * pause checks.
 */
package com.welronix.pbachallenge.sounds;

import com.welronix.pbachallenge.game.Location;
import com.welronix.system.sound.SoundEffect;
import com.welronix.system.sound.SoundEffectInstance;
import com.welronix.ui.Director;
import com.welronix.util.Random;

import java.util.HashMap;

/**
 * Sets are long-lived shared objects: each name in namedSoundSets maps to a single instance, so
 * the rolling flag and any subclass state belong to that ball type as a whole, not to one throw.
 */
public class BallSoundSet {
    /**
     * Strategy that writes an alley's sounds into a ball set's base fields; the four
     * implementations leave the override fields alone, so a ball type's own overrides survive an
     * alley change.
     */
    private interface AlleySoundSet {
        void apply(BallSoundSet ballSounds);
    }

    private static class NormalAlleySoundSet implements AlleySoundSet {
        @Override
        public void apply(BallSoundSet ballSounds) {
            // All six base sound fields and continueRollAtEnd are rewritten here, so applying a
            // set fully replaces what a previous alley left behind; continueRollInGutter is not
            // touched.
            ballSounds.ballSelectedSound = SHARED_BALL_SELECT_INSTANCE;
            ballSounds.ballAddedSound = SoundManager.getSharedConfirmInstance();
            ballSounds.ballRolledSound = SHARED_BALL_ROLL_INSTANCE;
            ballSounds.ballEnteredGutterSound = SHARED_ENTER_GUTTER_INSTANCE;
            ballSounds.ballRollEnded = SHARED_ROLL_END_INSTANCE;
            // One shared instance serves both ending sounds, so on a normal alley a roll that ends
            // in the gutter sounds the same as one that ends on the lane.
            ballSounds.ballRollEndedInGutter = SHARED_ROLL_END_INSTANCE;
            ballSounds.continueRollAtEnd = false;
        }
    };

    private static class GrassAlleySoundSet extends NormalAlleySoundSet {
        /**
         * Static, so these are loaded on the first grass apply and then shared by every ball set
         * that plays on a grass alley.
         */
        private static SoundEffectInstance grassRolledSound;
        private static SoundEffectInstance grassRollEndedSound;
        
        @Override
        public void apply(BallSoundSet ballSounds) {
            super.apply(ballSounds);
            if (grassRolledSound == null) {
                grassRolledSound = getLoopingSoundEffectInstance("package://gridiron.tar.gz:gridirongrass.ogg");
                grassRollEndedSound = getSoundEffectInstance("package://gridiron.tar.gz:gridirongrassend.ogg");
            }
            // This roll instance loops, so it must be stopped explicitly; stopRollingSound does
            // that because getLoop() is true. The in-gutter end sound stays the normal one.
            ballSounds.ballRolledSound = grassRolledSound;
            ballSounds.ballRollEnded = grassRollEndedSound;
        }
    };

    private static class SpaceAlleySoundSet extends NormalAlleySoundSet {
        private static SoundEffectInstance spaceRolledSound;
        
        @Override
        public void apply(BallSoundSet ballSounds) {
            // Starts from the normal alley sounds, then replaces the roll sound and
            // continueRollAtEnd.
            super.apply(ballSounds);
            if (spaceRolledSound == null) {
                spaceRolledSound = getSoundEffectInstance("package://space.tar.gz:space_ball.ogg");
            }
            // A non-looping roll sound with continueRollAtEnd true is left to finish when the roll
            // stops, because stopRollingSound stops an instance only if it loops or that flag is
            // false.
            ballSounds.ballRolledSound = spaceRolledSound;
            ballSounds.continueRollAtEnd = true;
        }
    };

    private static class BlackbeardsCoveAlleySoundSet extends NormalAlleySoundSet {
        /**
         * Loaded lazily on the first apply and then shared across all ball sets.
         */
        private static SoundEffectInstance gutterBallSound;

        @Override
        public void apply(BallSoundSet ballSounds) {
            // Like the space set, this starts from the normal sounds and replaces only the gutter-entry sound.
            super.apply(ballSounds);
            if (gutterBallSound == null) {
                gutterBallSound = getSoundEffectInstance("package://blackbeardscove_v2.tar.gz:pirate_gutterball.ogg");
            }
            ballSounds.ballEnteredGutterSound = gutterBallSound;
        }
    };

    /**
     * Fallback for unknown alley names, and the set that every BallSoundSet applies in its
     * constructor.
     */
    private static final AlleySoundSet NORMAL_ALLEY_SOUNDS = new NormalAlleySoundSet();
    
    /**
     * Keys are the values Location.getAlleySoundSet may return; the strategies hold no per-ball
     * state, so one instance per key serves every ball set.
     */
    private static final HashMap<String, AlleySoundSet> alleySoundSets = new HashMap<String, BallSoundSet.AlleySoundSet>();
    static {
        alleySoundSets.put("normal", NORMAL_ALLEY_SOUNDS);
        alleySoundSets.put("grass", new GrassAlleySoundSet());
        alleySoundSets.put("space", new SpaceAlleySoundSet());
        alleySoundSets.put("blackbeardscove", new BlackbeardsCoveAlleySoundSet());
    }

    /**
     * Created on the first explosion rather than at class load, then reused by every ball set.
     */
    private static SoundEffectInstance SHARED_EXPLOSION_INSTANCE;

    /**
     * These are built during static initialization, before the public ball-set constants further
     * down; each constructor copies them through NORMAL_ALLEY_SOUNDS, so those constants would get
     * null sounds if they were declared above these lines.
     */
    private static final SoundEffectInstance SHARED_BALL_ROLL_INSTANCE = getSoundEffectInstance("bowl_start_fade.ogg");
    private static final SoundEffectInstance SHARED_ENTER_GUTTER_INSTANCE = getSoundEffectInstance("gutterball_start.ogg");
    private static final SoundEffectInstance SHARED_ROLL_END_INSTANCE = getSoundEffectInstance("gutterball_end.ogg");
    private static final SoundEffectInstance SHARED_BALL_SELECT_INSTANCE = getSoundEffectInstance("ball_select.ogg");

    private static final SoundEffect SINGLE_PIN_SOUND = SoundEffect.getSoundEffectNamed("single_pin.ogg");
    private static final SoundEffect PINS_FEW_SOUND = SoundEffect.getSoundEffectNamed("pins_few.ogg");
    private static final SoundEffect PINS_MANY_SOUND = SoundEffect.getSoundEffectNamed("pins_many.ogg");

    /**
     * Returns null when no effect of that name is found, and callers pass that null on, so a
     * missing file leaves a sound field null instead of failing.
     */
    private static SoundEffectInstance getSoundEffectInstance(String filename) {
        SoundEffect effect = SoundEffect.getSoundEffectNamed(filename);
        if (effect != null) {
            return effect.instantiate();
        }
        return null;
    }

    /**
     * Marks the instance as looping; a null from a missing file passes through unchanged.
     */
    private static SoundEffectInstance getLoopingSoundEffectInstance(String filename) {
        SoundEffectInstance result = getSoundEffectInstance(filename);
        if (result != null) {
            result.setLoop(true);
        }
        return result;
    }

    /**
     * Base sounds written by the alley strategy. Each one has an Override companion that a ball
     * type sets and that wins when non-null, so an alley change never hides a ball-specific sound.
     */
    protected SoundEffectInstance ballSelectedSound;
    protected SoundEffectInstance ballAddedSound;
    protected SoundEffectInstance ballRolledSound;
    protected SoundEffectInstance ballRolledSoundOverride;
    protected SoundEffectInstance ballEnteredGutterSound;
    protected SoundEffectInstance ballEnteredGutterSoundOverride;
    protected SoundEffectInstance ballRollEnded;
    protected SoundEffectInstance ballRollEndedOverride;
    protected SoundEffectInstance ballRollEndedInGutter;
    protected SoundEffectInstance ballRollEndedInGutterOverride;
    /**
     * Set only by ball types; when true, entering the gutter does not stop the roll sound. Alley
     * strategies never change it.
     */
    protected boolean continueRollInGutter;
    /**
     * Written by every alley strategy and true only on the space alley, where a non-looping roll
     * sound may keep playing after the roll stops.
     */
    protected boolean continueRollAtEnd;
    
    /**
     * True from ballRolled until the first stopRollingSound. It makes stopping happen once, so
     * gutter entry followed by roll end stops the roll sound and haptics a single time.
     */
    protected boolean rolling;

    /**
     * Every ball starts with the normal alley's sounds until applyAlleySoundOverrides is called
     * for the actual alley.
     */
    public BallSoundSet() {
        NORMAL_ALLEY_SOUNDS.apply(this);
    }

    public void ballSelected(GameSoundsContext gameSoundsContext) {
        gameSoundsContext.playInstance(ballSelectedSound);
    }

    public void ballEquipped(GameSoundsContext gameSoundsContext) {
        gameSoundsContext.playInstance(ballAddedSound);
    }

    /**
     * Unlike ballEquipped, the base set plays nothing here; the bomb set overrides this to start
     * ticking.
     */
    public void ballAdded(GameSoundsContext gameSoundsContext) {
        // No sound by default
    }

    /**
     * Re-applies an alley strategy, which overwrites base sounds but not override fields. A name
     * not in alleySoundSets, null included, falls back to the normal set. Calling this again for
     * another alley fully replaces the previous alley's sounds.
     */
    public void applyAlleySoundOverrides(Location alleyInfo) {
        final String soundSet = alleyInfo.getAlleySoundSet();
        AlleySoundSet alleySoundSet = alleySoundSets.get(soundSet);
        if (alleySoundSet == null) {
            alleySoundSet = NORMAL_ALLEY_SOUNDS;
        }
        alleySoundSet.apply(this);
    }

    public void ballRolled(GameSoundsContext gameSoundsContext) {
        rolling = true;
        // An override wins when set; the tire, spider, skull and UFO sets use this to replace the
        // roll sound on any alley.
        gameSoundsContext.playInstance(ballRolledSoundOverride != null ? ballRolledSoundOverride : ballRolledSound);
        Haptics.getInstance().playGameFeedback(gameSoundsContext.currentPlayer, 80);
    }

    public void ballEnteredGutter(GameSoundsContext gameSoundsContext) {
        // Sets with continueRollInGutter keep the roll sound and the rolling flag alive here, so
        // stopRollingSound runs at ballRollEnded instead.
        if (!continueRollInGutter) {
            stopRollingSound(gameSoundsContext);
        }
        gameSoundsContext.playInstance(ballEnteredGutterSoundOverride != null ? ballEnteredGutterSoundOverride : ballEnteredGutterSound);
        Haptics.getInstance().playGameFeedback(gameSoundsContext.currentPlayer, 150);
    }

    /**
     * Worked cases: 1 pin plays the single-pin sound, 2 to 7 play the few-pins sound, and 8 or
     * more play the many-pins sound; 0 also takes the few-pins branch because it is below 8.
     */
    public void playSoundForHittingPins(int pinsHit, GameSoundsContext gameSoundsContext) {
        if (pinsHit == 1) {
            gameSoundsContext.playSound(SINGLE_PIN_SOUND);
        } else if (pinsHit < 8) {
            gameSoundsContext.playSound(PINS_FEW_SOUND);
        } else {
            gameSoundsContext.playSound(PINS_MANY_SOUND);
        }
        playHapticForHittingPins(pinsHit, gameSoundsContext);
    }

    /**
     * Feedback steps by count: 1 gives 20, 2 or 3 give 50, 4 to 6 give 100, and 7 or more give
     * 200. A count of 0 passes the <= 3 test and gives 50. Subclasses override this to change or
     * drop pin haptics while keeping the sound.
     */
    protected void playHapticForHittingPins(int pinsHit, GameSoundsContext gameSoundsContext) {
        if (pinsHit == 1) {
            Haptics.getInstance().playGameFeedback(gameSoundsContext.currentPlayer, 20);
        } else if (pinsHit <= 3) {
            Haptics.getInstance().playGameFeedback(gameSoundsContext.currentPlayer, 50);
        } else if (pinsHit <= 6) {
            Haptics.getInstance().playGameFeedback(gameSoundsContext.currentPlayer, 100);
        } else {
            Haptics.getInstance().playGameFeedback(gameSoundsContext.currentPlayer, 200);
        }
    }

    /**
     * The roll sound is stopped first, then the gutter or lane end sound is chosen, each one
     * preferring its override; the UFO set points both overrides at the same sound.
     */
    public void ballRollEnded(boolean inGutter, GameSoundsContext gameSoundsContext) {
        stopRollingSound(gameSoundsContext);
        SoundEffectInstance effect = null;
        if (inGutter) {
            effect = ballRollEndedInGutterOverride != null ? ballRollEndedInGutterOverride : ballRollEndedInGutter;
        } else {
            effect = ballRollEndedOverride != null ? ballRollEndedOverride : ballRollEnded;
        }
        gameSoundsContext.playInstance(effect);
    }

    /**
     * The explosion plays before the roll is stopped. The stop calls Haptics.stopAll, so the 500
     * feedback is started after it; started earlier, it would be cancelled.
     */
    public void ballExploded(GameSoundsContext gameSoundsContext) {
        if (SHARED_EXPLOSION_INSTANCE == null) {
            SHARED_EXPLOSION_INSTANCE = getSoundEffectInstance("bombblow.ogg");
        }
        gameSoundsContext.playInstance(SHARED_EXPLOSION_INSTANCE);
        stopRollingSound(gameSoundsContext);
        Haptics.getInstance().playGameFeedback(gameSoundsContext.currentPlayer, 500);
    }

    /**
     * Does nothing and returns false unless a roll is in progress. The roll instance is stopped if
     * it loops or if continueRollAtEnd is false. On the normal alley, the false flag alone forces
     * the stop; the grass loop is stopped because getLoop() is true. Kingpin uses the return
     * value.
     */
    protected boolean stopRollingSound(GameSoundsContext gameSoundsContext) {
        if (rolling) {
            rolling = false;
            SoundEffectInstance rollInstance = ballRolledSoundOverride != null ? ballRolledSoundOverride : ballRolledSound;
            if (rollInstance != null && (rollInstance.getLoop() || !continueRollAtEnd)) {
                gameSoundsContext.stopInstance(rollInstance);
            }
            // Haptics are stopped even when the sound is left playing, so roll feedback always
            // ends with the roll.
            Haptics.getInstance().stopAll();
            return true;
        }
        return false;
    }

    /**
     * Removing a ball mid-roll silences its roll; the bomb and nuke sets extend this to stop their
     * own loops.
     */
    public void ballRemoved(GameSoundsContext gameSoundsContext) {
        stopRollingSound(gameSoundsContext);
    }

    /**
     * Built after the shared instances above, so the constructor picks them up. GOOSE_EGG_SOUNDS
     * is a separate object with the same default behavior, so per-instance state such as rolling
     * is not shared with the normal ball.
     */
    public static final BallSoundSet NORMAL_BALL_SOUNDS = new BallSoundSet();

    public static final BallSoundSet GOOSE_EGG_SOUNDS = new BallSoundSet();

    /**
     * Layers a looping roll sound over the base roll handling and replaces the short roll haptic
     * with one long feedback, which is cut off when the roll ends.
     */
    private static final class LightningBallSounds extends RollingLoopSounds {
        private boolean stopHapticsOnRollEnd;

        public LightningBallSounds() {
            super("lightningball_loop.ogg");
        }

        @Override
        public void ballRolled(GameSoundsContext gameSoundsContext) {
            super.ballRolled(gameSoundsContext);
            // The base call started an 80 feedback; it is cancelled here so that only the long one
            // remains.
            Haptics.getInstance().stopAll();
            stopHapticsOnRollEnd = true;
            Haptics.getInstance().playGameFeedback(gameSoundsContext.currentPlayer, 20000);
        }

        @Override
        protected boolean stopRollingSound(GameSoundsContext gameSoundsContext) {
            if (rolling && stopHapticsOnRollEnd) {
                Haptics.getInstance().stopAll();
            }
            return super.stopRollingSound(gameSoundsContext);
        }

        @Override
        protected void playHapticForHittingPins(int pinsHit, GameSoundsContext gameSoundsContext) {
            Haptics.getInstance().stopAll();
            stopHapticsOnRollEnd = false;
            Haptics.getInstance().playGameFeedback(gameSoundsContext.currentPlayer, 500);
        }
    };

    public static final BallSoundSet LIGHTNING_BALL_SOUNDS = new LightningBallSounds();

    /**
     * Adds a ticking fuse loop that starts on equip or add and ends in one of three ways: a fizzle
     * on gutter entry or roll end, a silent stop on explosion, or a silent stop on removal.
     */
    private static final class BombBallSounds extends BallSoundSet {
        private SoundEffectInstance bombTickLoop;
        private boolean bombTicking;
        private SoundEffect bombFizzle;

        @Override
        public void ballEquipped(GameSoundsContext gameSoundsContext) {
            super.ballEquipped(gameSoundsContext);
            startTicking(gameSoundsContext);
        }

        @Override
        public void ballAdded(GameSoundsContext gameSoundsContext) {
            startTicking(gameSoundsContext);
        }

        /**
         * Creates the looping tick lazily and starts it only if it is not already ticking, so
         * equipping and then adding the same ball does not start it twice.
         */
        private void startTicking(GameSoundsContext gameSoundsContext) {
            if (bombTickLoop == null) {
                bombTickLoop = getLoopingSoundEffectInstance("bombloop.ogg");
            }
            if (!bombTicking) {
                bombTicking = true;
                gameSoundsContext.playInstance(bombTickLoop);
            }
        }

        /**
         * Stops the tick and plays the fizzle only while ticking, so gutter entry followed by roll
         * end fizzles once: the gutter call clears bombTicking, and the later roll-end call finds
         * it false.
         */
        private void fizzle(GameSoundsContext gameSoundsContext) {
            if (bombTicking) {
                bombTicking = false;
                gameSoundsContext.stopInstance(bombTickLoop);
                if (bombFizzle == null) {
                    bombFizzle = SoundEffect.getSoundEffectNamed("bomb_fizzle.ogg");
                }
                gameSoundsContext.playSound(bombFizzle);
            }
        }

        @Override
        public void ballRemoved(GameSoundsContext gameSoundsContext) {
            super.ballRemoved(gameSoundsContext);
            if (bombTicking) {
                bombTicking = false;
                gameSoundsContext.stopInstance(bombTickLoop);
            }
        }

        /**
         * Empty, so bomb balls still make the pin sound on a hit but give no pin haptic.
         */
        @Override
        protected void playHapticForHittingPins(int pinsHit, GameSoundsContext gameSoundsContext) {
        }

        @Override
        public void ballEnteredGutter(GameSoundsContext gameSoundsContext) {
            // The fizzle runs before the base gutter handling, so the fuse stops before the gutter
            // sound plays.
            fizzle(gameSoundsContext);
            super.ballEnteredGutter(gameSoundsContext);
        }

        @Override
        public void ballExploded(GameSoundsContext gameSoundsContext) {
            // Stops the tick without a fizzle, because the base method plays the explosion next.
            if (bombTicking) {
                bombTicking = false;
                gameSoundsContext.stopInstance(bombTickLoop);
            }
            super.ballExploded(gameSoundsContext);
        }

        @Override
        public void ballRollEnded(boolean inGutter, GameSoundsContext gameSoundsContext) {
            fizzle(gameSoundsContext);
            super.ballRollEnded(inGutter, gameSoundsContext);
        }
    }

    public static final BallSoundSet FUSED_BOMB_BALL_SOUNDS = new BombBallSounds();

    /**
     * Plays a random clip from effects when a roll starts, and keeps picking a new one each time
     * the last one finishes, for as long as the ball is rolling.
     */
    private static class RandomRollingSoundSet extends BallSoundSet {
        private SoundEffectInstance randomInstance;
        protected SoundEffect[] effects;

        public RandomRollingSoundSet(SoundEffect[] sounds) {
            effects = sounds;
        }

        @Override
        public void ballRolled(final GameSoundsContext gameSoundsContext) {
            // Picking starts before super sets rolling to true; rolling is first checked only in
            // the scheduled callback, and by then it has been set.
            playRandomTurkeyNoise(gameSoundsContext);
            super.ballRolled(gameSoundsContext);
        }

        private void playRandomTurkeyNoise(final GameSoundsContext gameSoundsContext) {
            // The callback re-reads randomInstance on each run, so it always tests the clip that
            // was started most recently.
            playRandomTurkeyNoise(gameSoundsContext, new Runnable() {
                @Override
                public void run() {
                    // When rolling is false the callback does nothing and the chain ends; this is
                    // how a stopped roll ends the random noises without stopping them directly.
                    if (rolling) {
                        // Once the clip has finished and the game is not paused, a new random clip
                        // starts with a fresh callback. Otherwise the check is rescheduled for the
                        // time left in the clip: a clip of duration 2.0 that reports a current
                        // time of 0.5 is checked again after 1.5.
                        if (!randomInstance.getPlaying() && !gameSoundsContext.isPaused()) {
                            playRandomTurkeyNoise(gameSoundsContext);
                            return;
                        }
                        final float pauseTime = randomInstance.getCurrentTime();
                        Director.runOnMainThread("playRandomTurkeyNoise", this, randomInstance.getSoundEffect().getDuration() - pauseTime);
                    }
                }
            });
        }

        private void playRandomTurkeyNoise(final GameSoundsContext gameSoundsContext, Runnable onComplete) {
            // A null entry in effects ends the chain with no sound and no callback, so a missing
            // file silences the rest of that roll.
            final int idx = Random.sharedRandom.nextInt(effects.length);
            SoundEffect effect = effects[idx];
            if (effect == null) {
                return;
            }
            randomInstance = effect.instantiate();
            gameSoundsContext.playInstance(randomInstance);
            // The first check is scheduled for the full clip length, counted from when the clip
            // starts.
            Director.runOnMainThread("playRandomTurkeyNoise2", onComplete, randomInstance.getSoundEffect().getDuration());
        }
    };

    /**
     * Plays the first name's sound on selection and the second name's on equip, so it needs at
     * least two names; every name, those two included, stays in the random roll pool.
     */
    private static final class RandomRollingSoundsWithSelection extends RandomRollingSoundSet {
        private SoundEffect[] turkey;

        private static SoundEffect[] getSoundsFromNames(String[] names) {
            SoundEffect[] effects = new SoundEffect[names.length];
            for (int i = 0; i < names.length; ++i) {
                effects[i] = SoundEffect.getSoundEffectNamed(names[i]);
            }
            return effects;
        }

        public RandomRollingSoundsWithSelection(String... names) {
            super(getSoundsFromNames(names));
        }

        @Override
        public void ballSelected(GameSoundsContext gameSoundsContext) {
            gameSoundsContext.playSound(effects[0]);
        }

        @Override
        public void ballEquipped(GameSoundsContext gameSoundsContext) {
            gameSoundsContext.playSound(effects[1]);
        }
    }

    /**
     * Adds a looping sound of the given name that plays alongside the base roll handling and stops
     * whenever the roll stops.
     */
    private static class RollingLoopSounds extends BallSoundSet {
        private SoundEffectInstance rollingLoop;
        private String _soundName;

        public RollingLoopSounds(String soundName) {
            _soundName = soundName;
            // Clears the roll sound that the base constructor took from the normal alley, so on a
            // fresh set only the loop plays at roll start.
            ballRolledSound = null;
            rollingLoop = getLoopingSoundEffectInstance(_soundName);
        }

        @Override
        public void ballRolled(GameSoundsContext gameSoundsContext) {
            super.ballRolled(gameSoundsContext);
            // Retries the load in case it returned null in the constructor.
            if (rollingLoop == null) {
                rollingLoop = getLoopingSoundEffectInstance(_soundName);
            }
            gameSoundsContext.playInstance(rollingLoop);
        }

        @Override
        protected boolean stopRollingSound(GameSoundsContext gameSoundsContext) {
            // Checked before super, which clears rolling; after that, this loop would never be
            // stopped.
            if (rolling) {
                gameSoundsContext.stopInstance(rollingLoop);
            }
            return super.stopRollingSound(gameSoundsContext);
        }
    };

    /**
     * The loop and end sound are static, so every KingpinSounds object shares the same two
     * instances.
     */
    private static final class KingpinSounds extends BallSoundSet {
        private static SoundEffectInstance rollingLoop;
        private static SoundEffectInstance endSound;

        @Override
        public void ballRolled(GameSoundsContext gameSoundsContext) {
            // Both sounds are loaded together on the first roll. Only rollingLoop is tested, so if
            // the loop failed to load, both are loaded again on the next roll.
            if (rollingLoop == null) {
                rollingLoop = getLoopingSoundEffectInstance("kingpin.ogg");
                endSound = getSoundEffectInstance("kingpinend.ogg");
            }
            gameSoundsContext.playInstance(rollingLoop);
            super.ballRolled(gameSoundsContext);
        }

        @Override
        protected boolean stopRollingSound(GameSoundsContext gameSoundsContext) {
            // The end sound plays only when super reports that a roll was actually stopped, so
            // gutter entry followed by roll end plays it once.
            if (super.stopRollingSound(gameSoundsContext)) {
                if (rollingLoop != null) {
                    gameSoundsContext.stopInstance(rollingLoop);
                }
                gameSoundsContext.playInstance(endSound);
                return true;
            }
            return false;
        }
    };

    /**
     * Plays a siren intro at roll start that hands off to a looping siren. The siren is cut with a
     * fizzle on gutter entry or roll end, and silently on explosion or removal.
     */
    private static final class NukeSounds extends BallSoundSet {
        private SoundEffectInstance sirenStart;
        private SoundEffectInstance sirenLoop;
        private boolean sirenSounding;
        private SoundEffect bombFizzle;

        @Override
        public void ballRolled(GameSoundsContext gameSoundsContext) {
            startSiren(gameSoundsContext);
            super.ballRolled(gameSoundsContext);
        }

        private void startSiren(final GameSoundsContext gameSoundsContext) {
            if (sirenStart == null) {
                sirenStart = getSoundEffectInstance("nuke_start.ogg");
                sirenLoop = getLoopingSoundEffectInstance("nuke_loop.ogg");
            }
            // The guard prevents a second intro and a second handoff chain if ballRolled runs
            // again while the siren is sounding.
            if (!sirenSounding) {
                sirenSounding = true;
                gameSoundsContext.playInstance(sirenStart);
                Director.runOnMainThread("startSiren2", new Runnable() {
                    @Override
                    public void run() {
                        // The handoff starts the loop only if the siren should still sound, the
                        // intro has finished and the game is not paused. Otherwise it waits out
                        // the rest of the intro, using the same remaining-time sum as the random
                        // rolling set.
                        if (sirenSounding) {
                            if (!sirenStart.getPlaying() && !gameSoundsContext.isPaused()) {
                                gameSoundsContext.playInstance(sirenLoop);
                                return;
                            }
                            final float pauseTime = sirenStart.getCurrentTime();
                            Director.runOnMainThread("startSiren1", this, sirenStart.getSoundEffect().getDuration() 
                                    - pauseTime);
                        }
                    }
                }, sirenStart.getSoundEffect().getDuration());
            }
        }

        /**
         * Stops both parts whichever one is playing, and clears sirenSounding so that a pending
         * handoff callback does nothing.
         */
        private void stopSiren(GameSoundsContext gameSoundsContext) {
            if (sirenSounding) {
                sirenSounding = false;
                gameSoundsContext.stopInstance(sirenStart);
                gameSoundsContext.stopInstance(sirenLoop);
            }
        }

        /**
         * stopSiren clears the flag, so a second fizzle call after gutter entry finds it false and
         * plays nothing.
         */
        private void fizzle(GameSoundsContext gameSoundsContext) {
            if (sirenSounding) {
                stopSiren(gameSoundsContext);
                if (bombFizzle == null) {
                    bombFizzle = SoundEffect.getSoundEffectNamed("bomb_fizzle.ogg");
                }
                gameSoundsContext.playSound(bombFizzle);
            }
        }

        @Override
        public void ballRemoved(GameSoundsContext gameSoundsContext) {
            super.ballRemoved(gameSoundsContext);
            stopSiren(gameSoundsContext);
        }

        @Override
        protected void playHapticForHittingPins(int pinsHit, GameSoundsContext gameSoundsContext) {
        }

        @Override
        public void ballEnteredGutter(GameSoundsContext gameSoundsContext) {
            fizzle(gameSoundsContext);
            super.ballEnteredGutter(gameSoundsContext);
        }

        @Override
        public void ballExploded(GameSoundsContext gameSoundsContext) {
            // A silent stop, because the base method plays the explosion.
            stopSiren(gameSoundsContext);
            super.ballExploded(gameSoundsContext);
        }

        @Override
        public void ballRollEnded(boolean inGutter, GameSoundsContext gameSoundsContext) {
            fizzle(gameSoundsContext);
            super.ballRollEnded(inGutter, gameSoundsContext);
        }
    }

    /**
     * Replaces the roll and end sounds with UFO sounds through the override fields, and drops the
     * gutter-entry event entirely.
     */
    private static final class UFOSounds extends BallSoundSet {
        private SoundEffectInstance ufoEnd;
        private SoundEffectInstance ufoRollingLoop;
        
        public UFOSounds() {
            resetUFOSounds();
        }

        /**
         * Loads the two instances on the first call and assigns them on every call.
         * ballEnteredGutterSound is a base field that alley strategies overwrite, so it has to be
         * cleared again after each alley is applied.
         */
        private void resetUFOSounds() {
            if (ufoRollingLoop == null) {
                ufoRollingLoop = SoundEffect.getSoundEffectNamed("ufo_roll.ogg").instantiate();
                ufoRollingLoop.setLoop(true);
                ufoEnd = SoundEffect.getSoundEffectNamed("ufo_end.ogg").instantiate();
            }
            this.ballRolledSoundOverride = ufoRollingLoop;
            this.ballEnteredGutterSound = null;
            this.ballRollEndedOverride = ufoEnd;
            this.ballRollEndedInGutterOverride = ufoEnd;
        }
        
        /**
         * Empty: gutter entry neither stops the roll loop nor plays a sound or haptic, so the roll
         * carries on until ballRollEnded.
         */
        @Override
        public void ballEnteredGutter(GameSoundsContext gameSoundsContext) {
        }
        
        @Override
        public void applyAlleySoundOverrides(Location alleyInfo) {
            // The reset must follow super, because the alley strategy rewrites
            // ballEnteredGutterSound.
            super.applyAlleySoundOverrides(alleyInfo);
            resetUFOSounds();
        }
    }
    
    /**
     * Filled lazily by populate; each name maps to one set shared for the whole game.
     */
    private static final HashMap<String, BallSoundSet> namedSoundSets = new HashMap<String, BallSoundSet>();

    private static void populate() {
        // An empty map means the sets are not yet built, so they are created on the first
        // getSoundSet call and reused after that.
        if (namedSoundSets.size() <= 0) {
            RandomRollingSoundsWithSelection turkeySounds = new RandomRollingSoundsWithSelection("turkey1.ogg", "turkey2.ogg", "turkey3.ogg");
            RandomRollingSoundsWithSelection pigSounds = new RandomRollingSoundsWithSelection("pig_oinks.ogg", "pig_squeal.ogg");
            KingpinSounds kingpinSounds = new KingpinSounds();
            NukeSounds fuzzyBallSounds = new NukeSounds();
            RollingLoopSounds catSounds = new RollingLoopSounds("cat.ogg");
            RollingLoopSounds dogSounds = new RollingLoopSounds("dog.ogg");
            UFOSounds ufoSounds = new UFOSounds();
            BallSoundSet tireSounds = new BallSoundSet();
            // A plain set whose override replaces the roll sound on every alley; the spider set
            // below works the same way.
            tireSounds.ballRolledSoundOverride = SoundEffect.getSoundEffectNamed("tire_drive.ogg").instantiate();

            RandomRollingSoundsWithSelection witchHatSounds = new RandomRollingSoundsWithSelection("witchlaugh1.ogg", "witchlaugh2.ogg");
            BallSoundSet skullSounds = new RollingLoopSounds("bonerattle.ogg");
            // The skull roll plays the rattle-start override alongside its rattle loop. One crunch
            // instance serves both selection and gutter entry, and continueRollInGutter keeps the
            // rattle going into the gutter.
            skullSounds.ballRolledSoundOverride = SoundEffect.getSoundEffectNamed("bonerattlestart.ogg").instantiate();
            skullSounds.ballEnteredGutterSoundOverride = SoundEffect.getSoundEffectNamed("bonecrunch.ogg").instantiate();
            skullSounds.ballSelectedSound = skullSounds.ballEnteredGutterSoundOverride;
            skullSounds.continueRollInGutter = true;
            
            BallSoundSet spiderSounds = new BallSoundSet();
            spiderSounds.ballRolledSoundOverride = SoundEffect.getSoundEffectNamed("spider_roll.ogg").instantiate();
            
            namedSoundSets.put("normal", NORMAL_BALL_SOUNDS);
            namedSoundSets.put("egg", GOOSE_EGG_SOUNDS);
            namedSoundSets.put("lightning", LIGHTNING_BALL_SOUNDS);
            namedSoundSets.put("bomb", FUSED_BOMB_BALL_SOUNDS);
            namedSoundSets.put("turkey", turkeySounds);
            namedSoundSets.put("pig", pigSounds);
            namedSoundSets.put("kingpin", kingpinSounds);
            namedSoundSets.put("nuke", fuzzyBallSounds);
            namedSoundSets.put("cat", catSounds);
            namedSoundSets.put("dog", dogSounds);
            namedSoundSets.put("ufo", ufoSounds);
            namedSoundSets.put("tire", tireSounds);
            namedSoundSets.put("witchhat", witchHatSounds);
            namedSoundSets.put("skull", skullSounds);
            namedSoundSets.put("spider", spiderSounds);
        }
    }

    /**
     * Returns the shared set registered under that name, or null for a name that is not
     * registered.
     */
    public static BallSoundSet getSoundSet(String effectType) {
        populate();
        return namedSoundSets.get(effectType);
    }
}

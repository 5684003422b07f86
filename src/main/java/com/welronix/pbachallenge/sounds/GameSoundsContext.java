/*
 * Tracks the sound effect instances started for one game so they can be paused, resumed and
 * stopped together. Each public mutator posts its work to Director's background thread and returns
 * at once. The posted block takes the private lock, so the list and the paused flag change only
 * under that lock. cleanUpList drops entries that report they no longer play, so finished sounds
 * do not pile up.
 */
package com.welronix.pbachallenge.sounds;

import com.welronix.pbachallenge.game.Player;
import com.welronix.system.sound.SoundEffect;
import com.welronix.system.sound.SoundEffectInstance;
import com.welronix.ui.Director;

import java.util.ArrayList;
import java.util.List;

public class GameSoundsContext {
    /**
     * Guarded by lock; holds instances started, or queued while paused, that have not yet been
     * seen as finished.
     */
    private List<SoundEffectInstance> playingInstances = new ArrayList<SoundEffectInstance>();
    private boolean soundsPaused;
    public Player currentPlayer;

    private final Object lock = new Object();

    public void playSound(SoundEffect sound) {
		if(sound == null) {
			return;
		}
        playInstance(sound.instantiate());
	}

    public void playInstance(final SoundEffectInstance instance) {
        if (instance == null) {
            return;
        }
        Director.runOnBackgroundThread(()-> {
            synchronized (lock) {
                playingInstances.add(instance);
                // While paused the instance is kept but not started, so the resume branch of
                // setPaused starts it later.
                if (!soundsPaused) {
                    SoundManager.playSoundEffect(instance);
                    cleanUpList();
                }
            }
        });
    }

    public void stopInstance(final SoundEffectInstance instance) {
        Director.runOnBackgroundThread(()-> {
            synchronized (lock) {
                int index = playingInstances.indexOf(instance);
                if (index != -1) {
                    instance.stop();
                    playingInstances.remove(index);
                }
            }
        });
    }

    public void stopAll() {
        Director.runOnBackgroundThread(()-> {
            synchronized (lock) {
                for (SoundEffectInstance instance : playingInstances) {
                    instance.stop();
                }
                playingInstances.clear();
            }
        });
    }

    public void setPaused(boolean shouldBePaused) {
        Director.runOnBackgroundThread(()-> {
            synchronized (lock) {
                if (shouldBePaused != soundsPaused) {
                    soundsPaused = shouldBePaused;
                    if (shouldBePaused) {
                        // Finished instances are dropped first so the resume loop does not replay
                        // them.
                        cleanUpList();
                        for (SoundEffectInstance instance : playingInstances) {
                            instance.pause();
                        }
                    } else {
                        for (SoundEffectInstance instance : playingInstances) {
                            SoundManager.playSoundEffect(instance);
                        }
                        // Runs after the replay so an instance that still reports not playing,
                        // such as one skipped while sfx are muted, leaves the list.
                        cleanUpList();
                    }
                }
            }
        });
    }
    /**
     * Caller must hold lock. It collects first and removes afterwards, because removing inside the
     * for-each over an ArrayList would throw ConcurrentModificationException.
     */
    private void cleanUpList() {
        List<SoundEffectInstance> toRemove = null;
        for (SoundEffectInstance instance : playingInstances) {
            if (!instance.getPlaying()) {
                if (toRemove == null) {
                    toRemove = new ArrayList<>();
                }
                toRemove.add(instance);
            }
        }
        if (toRemove != null) {
            playingInstances.removeAll(toRemove);
        }
    }

    public boolean isPaused() {
        return soundsPaused;
    }
}

/*
 * Main-menu header button shown only while an online tournament is active with time left, driving
 * a countdown on the animation's "timer" element until the tournament ends. shouldBeVisible caches
 * the tournament that setupForDisplay then reads.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.RunnableWithResult;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.ui.Window;

public class OnlineTournamentButton extends MainMenuHeaderButton {
    TimeUtils.AnimationCountdownTimer timer;
    OnlineTournament tournament;
    public OnlineTournamentButton(SaveGame saveGame) {
        super(saveGame, "button_online_tournament.animation");
    }

    @Override
    protected boolean shouldBeVisible() {
        // Caching the tournament here is a side effect setupForDisplay depends on, so visibility
        // must be checked before setup.
        tournament = OnlineTournament.getActiveOnlineTournament();
        return tournament != null && tournament.getTimeRemainingInSeconds() > 0;
    }

    @Override
    public void didMoveFromWindow(Window oldWindow) {
        // Stops the countdown once the button is no longer in any window.
        if (getWindow() == null) {
            if ( timer != null ) {
                timer.cancel();
            }
        }
        super.didMoveFromWindow(oldWindow);
    }

    @Override
    protected void setupForDisplay() {
        // Cancels any previous countdown so only one timer updates the animation.
        if ( timer != null ) {
            timer.cancel();
            timer = null;
        }

        // The callback hides the button and returns false once time runs out, or returns true to
        // keep counting.
        timer = new TimeUtils.AnimationCountdownTimer(getAnimation(), null,"timer", tournament.getEndDateTimestamp()/1000, null, new RunnableWithResult<Boolean>() {
            @Override
            public void run() {
                if ( tournament.getTimeRemainingInSeconds() <= 0 ) {
                    OnlineTournamentButton.this.hide();
                    timer = null;
                    result = false;
                }
                else {
                    result = true;
                }
            }
        });
    }
}

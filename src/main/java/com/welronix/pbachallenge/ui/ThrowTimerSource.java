package com.welronix.pbachallenge.ui;

/**
 * Supplies the ThrowTimer's countdown: the player interface whose throw is being waited for in an
 * online match. Times are in seconds.
 */
public interface ThrowTimerSource
{
    /**
     * Seconds left to throw; goes below zero once time has run out.
     */
    float getTimeRemaining();

    /**
     * Seconds allowed for the throw.
     */
    float getTotalTime();

    /**
     * The timer flashes from this many seconds left (plus one).
     */
    float getWarningTime();
}

package com.welronix.pbachallenge.ui;

import com.welronix.ui.Director;
import com.welronix.ui.event.EventHandler;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;

/**
 * One shared instance swallows every touch and key event while it is installed, because each
 * handler returns true.
 */
public class InteractionShield implements EventHandler
{
    private static final InteractionShield INSTANCE = new InteractionShield();

    private InteractionShield() { }

    /**
     * Disables interaction with the key window by adding an InteractionShield to it. Remember to call {@link #uninstall()} to
     * remove the InteractionShield and re-enable interaction.
     */
    public static void install()
    {
        // Each call looks up the key window again. If the key window changes between install and
        // uninstall, the shield stays on the old window.
        Director.getKeyWindow().addEventHandler(INSTANCE);
    }

    /**
     * Removes the InteractionShield and re-enables interaction with the key window.
     */
    public static void uninstall()
    {
        Director.getKeyWindow().removeEventHandler(INSTANCE);
    }

    public boolean touchEvent(Touch[] activeTouches, TouchEvent message)
    {
        return true;
    }

    public boolean unhandledTouchEvent(Touch[] activeTouches, TouchEvent message)
    {
        return true;
    }

    public boolean keyEvent(KeyEvent message)
    {
        return true;
    }

    public boolean unhandledKeyEvent(KeyEvent message)
    {
        return true;
    }
}

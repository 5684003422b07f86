/*
 * Converts Android touch, joystick and key callbacks into engine events and queues them on the
 * Director fetched once at construction. Every path returns true, marking the event consumed,
 * except the volume keys. Those return false so the system handles them after the music stream is
 * chosen for volume control.
 */
package com.welronix.ui;

import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.event.JoystickEvent;
import com.welronix.ui.event.TouchEvent;

/**
 * Contains code to handle input events (touches, key presses) and queue the corresponding ConcreteEvent to the Director.
 */
class DirectorEventHandler
{
	private Director director;

	public DirectorEventHandler()
	{
		director = Director.getDirector();
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		TouchEvent e = new TouchEvent(event);
		// A converted event with no touches is dropped, yet it is still reported as consumed.
		if (e.getTouches().length > 0)
		{
			director.queueEvent(e);
		}
		return true;
	}

	public boolean onJoystickEvent(MotionEvent event)
	{
		director.queueEvent(new JoystickEvent(event));
		return true;
	}

	private void queueKeyEvent(KeyEvent event, com.welronix.ui.event.KeyEvent.Phase phase)
	{
		// Index i holds the character for meta state i: none, shift, alt, then shift and alt
		// together.
		int[] unicodeChars = new int[4];
		unicodeChars[0] = event.getUnicodeChar(0);
		unicodeChars[1] = event.getUnicodeChar(1);
		unicodeChars[2] = event.getUnicodeChar(2);
		unicodeChars[3] = event.getUnicodeChar(3);

		// Modifiers reflect the keys actually held now, separately from the precomputed
		// characters.
		int modifiers = 0;
		if (event.isAltPressed())
			modifiers |= com.welronix.ui.event.KeyEvent.MODIFIER_ALT;
		if (event.isShiftPressed())
			modifiers |= com.welronix.ui.event.KeyEvent.MODIFIER_SHIFT;

		director.queueEvent(new com.welronix.ui.event.KeyEvent(phase, event.getKeyCode(), modifiers, unicodeChars, event.getEventTime()));
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// volume up/down are left to the system, adjusting the music stream
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			ConcreteApplication.getConcreteApplication().setVolumeControlStream(AudioManager.STREAM_MUSIC);
			return false;
		}

		// "Back" button resets the system UI before being queued
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			ConcreteApplication.getConcreteApplication().setSystemUI();
		}

		queueKeyEvent(event, com.welronix.ui.event.KeyEvent.Phase.DOWN);
		return true;
	}

	/**
	 * Presses and releases skip the volume and back handling done in onKeyDown.
	 */
	public boolean onKeyPress(int keyCode, KeyEvent event)
	{
		queueKeyEvent(event, com.welronix.ui.event.KeyEvent.Phase.PRESSED);
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		queueKeyEvent(event, com.welronix.ui.event.KeyEvent.Phase.UP);
		return true;
	}

}

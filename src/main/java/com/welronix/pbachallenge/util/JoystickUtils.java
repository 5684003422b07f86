/*
 * Reads left and right stick positions from either a GamePad's current state or a JoystickEvent.
 * The left-stick readers try the analog X or Y axis first and fall back to the hat axis when that
 * reads exactly 0. The right-stick readers use only AXIS_Z and AXIS_RZ. When every listed axis
 * reads 0, the result is 0.
 */
package com.welronix.pbachallenge.util;

import android.view.MotionEvent;

import com.welronix.ui.event.GamePad;
import com.welronix.ui.event.JoystickEvent;

public class JoystickUtils
{
  // Returns the value of the first of the given axes that isn't centered
  private static float readJoystick(GamePad pad, int ...axes)
  {
    // A missing pad reads as centered.
    if (pad == null)
      return 0f;

    for (int axis : axes)
    {
      float val = pad.getAxisValueByType(axis);
      // Any nonzero value counts, however small, so an X of 0.01 is returned even when the hat
      // reads -1.
      if (val != 0)
        return val;
    }

    return 0f;
  }

  // Returns the event's value for the first of the given axes that isn't centered
  private static float readJoystick(JoystickEvent event, int ...axes)
  {
    GamePad gamePad = event.getGamePad();

    for (int axis : axes)
    {
      int i = gamePad.getAxisIndex(axis);
      // An index of -1 means the pad does not report that axis, so the axis is skipped rather than
      // read.
      if (i != -1 && event.getAxisValue(i) != 0f)
        return event.getAxisValue(i);
    }

    return 0f;
  }

  public static float readXLeftJoystick(GamePad gamePad)
  {
    return readJoystick(gamePad, MotionEvent.AXIS_X, MotionEvent.AXIS_HAT_X);
  }

  public static float readYLeftJoystick(GamePad gamePad)
  {
    return readJoystick(gamePad, MotionEvent.AXIS_Y, MotionEvent.AXIS_HAT_Y);
  }

  public static float readXRightJoystick(GamePad gamePad)
  {
    return readJoystick(gamePad, MotionEvent.AXIS_Z);
  }

  public static float readYRightJoystick(GamePad gamePad)
  {
    return readJoystick(gamePad, MotionEvent.AXIS_RZ);
  }

  public static float readXLeftJoystick(JoystickEvent event)
  {
    return readJoystick(event, MotionEvent.AXIS_X, MotionEvent.AXIS_HAT_X);
  }

  public static float readYLeftJoystick(JoystickEvent event)
  {
    return readJoystick(event, MotionEvent.AXIS_Y, MotionEvent.AXIS_HAT_Y);
  }

  public static float readXRightJoystick(JoystickEvent event)
  {
    return readJoystick(event, MotionEvent.AXIS_Z);
  }

  public static float readYRightJoystick(JoystickEvent event)
  {
    return readJoystick(event, MotionEvent.AXIS_RZ);
  }
}

package com.welronix.ui.event;

import android.view.MotionEvent;

import com.welronix.ui.Node;

/**
 * Represents an event triggered by the movement of a joystick on an attached
 * Gamepad.
 */
public class JoystickEvent extends Event {
    private GamePad myPad;
    private int axesCount;
    private float[] values;

    /**
     * The shared pad is updated, and its values are then copied so later events do not alter this
     * one. For an unknown device, myPad is null and axesCount is 0.
     */
    public JoystickEvent(MotionEvent event) {
        super(event.getEventTime());
        myPad = GamePad.getGamepadForDeviceId(event.getDeviceId());
        if (myPad != null) {
            myPad.processRawEvent(event);
            axesCount = myPad.getNumberOfAxes();
            values = new float[axesCount];
            myPad.getAxisValues(values);
        }
    }

    /**
     * @param index
     *            The index of the axis to get the value of
     * @return The value of the axis, or 0 if the index is out of range.
     */
    public float getAxisValue(int index) {
        if(index < 0 || index >= axesCount){
            return 0;
        }
        return values[index];
    }

    public int getNumberOfAxes() {
        return axesCount;
    }

    public GamePad getGamePad() {
        return myPad;
    }

    @Override
    public boolean dispatch(Node receiver) {
        // Dispatched to the receiver's joystick handler.
        return receiver.joystickEvent(this);
    }

}

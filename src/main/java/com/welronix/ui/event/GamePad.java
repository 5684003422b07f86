/*
 * Keeps one GamePad per input device id in a shared map. The map is filled when the class loads
 * with every joystick-class device present, and an InputDeviceListener keeps it in step and posts
 * connect and disconnect notifications through NotificationCenter. Each GamePad records its
 * device's joystick-class motion ranges as axes; processRawEvent copies a MotionEvent's axis
 * values into them, rescaled outside a small dead zone, and the getters read those stored values.
 * The first pad to process an event becomes the default until its device is removed or changed.
 * Loading the class calls getSystemService on ConcreteApplication.getConcreteApplication(), so
 * that call must return an object by then.
 */
package com.welronix.ui.event;

import android.content.Context;
import android.hardware.input.InputManager;
import android.hardware.input.InputManager.InputDeviceListener;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.InputDevice.MotionRange;
import android.view.MotionEvent;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A representation of a gamepad attached to the device. Allows reading the
 * position of the joysticks.
 */
public class GamePad {
    public static final String CONNECTED_NOTIFICATION = "CSGamePadAttached";
    public static final String DISCONNECTED_NOTIFICATION = "CSGamePadDetached";
    /**
     * Maps device id to GamePad; the lookups that insert or remove entries synchronize on this
     * map.
     */
    private static final SparseArray<GamePad> gamepads = new SparseArray<>();

    /**
     * A handler on the main looper, so the listener's callbacks are delivered on the main thread.
     */
    private static Handler inputDeviceListenerHandler;

    /**
     * Set to the first GamePad that processes a raw event.
     */
    private static GamePad defaultGamePad = null;

    static {
        for (int deviceId : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(deviceId);
            int sources = device.getSources();

            // Only devices that report a joystick source class get a GamePad here, because
            // getGamepadForDeviceId itself does not check the source.
            if ((sources & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                getGamepadForDeviceId(deviceId);
            }
        }

        InputManager inputManager = (InputManager) ConcreteApplication.getConcreteApplication().getSystemService(
                Context.INPUT_SERVICE);

        inputDeviceListenerHandler = new Handler(Looper.getMainLooper());

        if (inputManager != null) {
            InputDeviceListener listener = new InputDeviceListener() {
                @Override
                public void onInputDeviceRemoved(int deviceId) {
                    Log.d("onInputDeviceRemoved(%d)", deviceId);
                    removeGamePad(deviceId);
                }

                @Override
                public void onInputDeviceChanged(int deviceId) {
                    Log.d("onInputDeviceChanged(%d)", deviceId);
                    // A changed device is dropped and rebuilt so that its axis list matches the
                    // new motion ranges. This posts DISCONNECTED but not CONNECTED, and the
                    // rebuilt pad is not the default.
                    removeGamePad(deviceId);
                    getGamepadForDeviceId(deviceId);
                }

                private void removeGamePad(int deviceId) {
                    GamePad gamepad;
                    synchronized (gamepads) {
                        gamepad = gamepads.get(deviceId);
                        gamepads.remove(deviceId);
                    }
                    
                    if (gamepad != null) {
                        // Clearing the default lets the next pad that processes an event take its
                        // place.
                        if (defaultGamePad == gamepad) {
                            defaultGamePad = null;
                        }
                        NotificationCenter.getDefaultCenter().postNotification(
                                GamePad.DISCONNECTED_NOTIFICATION, gamepad);
                    }
                }

                @Override
                public void onInputDeviceAdded(int deviceId) {
                    Log.d("onInputDeviceAdded(%d)", deviceId);
                    // Creates an entry for any id that InputDevice.getDevice resolves, without the
                    // joystick check used at class load.
                    GamePad gamepad = getGamepadForDeviceId(deviceId);
                    if (gamepad != null) {
                        NotificationCenter.getDefaultCenter().postNotification(GamePad.CONNECTED_NOTIFICATION,
                                gamepad);
                    }
                }
            };
            inputManager.registerInputDeviceListener(listener, inputDeviceListenerHandler);
        }
    }

    /**
     * The descriptor of the attached gamepad.
     */
    private final String descriptor;

    private final String name;

    private final AxisInfo[] axes;

    GamePad(InputDevice dev) {
        descriptor = dev.getDescriptor();
        name = dev.getName();
        List<MotionRange> ranges = dev.getMotionRanges();
        // The ranges are counted first so that the array has exactly one slot per joystick-class
        // range before the second pass fills it in the same order.
        int numAxes = 0;
        for (MotionRange mr : ranges) {
            if ((mr.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                numAxes++;
            }
        }

        axes = new AxisInfo[numAxes];
        int axis = 0;
        for (MotionRange range : ranges) {
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                axes[axis] = new AxisInfo();
                axes[axis].axis = range.getAxis();
                axes[axis].min = range.getMin();
                axes[axis].max = range.getMax();
                // The dead zone is 1% of the axis maximum; for a max of 1.0, raw values within
                // ±0.01 read as 0.
                axes[axis].flat = axes[axis].max * 0.01F;
                axis++;
            }
        }

    }

    public static GamePad getDefaultGamePad() {
        return defaultGamePad;
    }

    public static boolean hasGamePad() {
        return gamepads.size() > 0;
    }

    /**
     * @return All known gamepads, or null if there are none.
     */
    public static Collection<GamePad> getGamePads() {
        // Returns null rather than an empty collection when no pad is known, so callers must check
        // for null.
        if (gamepads.size() == 0) {
            return null;
        }
        ArrayList<GamePad> result = new ArrayList<>();
        for (int i = 0; i < gamepads.size(); i++) {
            result.add(gamepads.valueAt(i));
        }
        return result;
    }

    /**
     * Returns the cached pad or builds one on first request. It returns null when the id has no
     * InputDevice, and because nothing is cached in that case, a later call tries again.
     */
    public static GamePad getGamepadForDeviceId(int deviceId) {
        synchronized (gamepads) {
            GamePad gamepad = gamepads.get(deviceId);
            if (gamepad == null) {
                InputDevice device = InputDevice.getDevice(deviceId);
                if (device != null) {
                    gamepad = new GamePad(device);
                    gamepads.put(deviceId, gamepad);
                }
            }
            return gamepad;
        }
    }

    public void processRawEvent(MotionEvent event) {
        // The first pad whose events are processed becomes the default, and later pads leave it
        // unchanged.
        if (defaultGamePad == null) {
            defaultGamePad = this;
        }
        for (AxisInfo info : axes) {
            info.setFromRawValue(event.getAxisValue(info.axis));
        }
    }

    public int getNumberOfAxes() {
        return axes.length;
    }

    public float getAxisValue(int index) {
        return axes[index].value;
    }

    public int getAxisType(int index) {
        return axes[index].axis;
    }

    /**
     * @return The index of the given axis type, or -1 if this gamepad does not have it.
     */
    public int getAxisIndex(int axisType) {
        int index = 0;
        for (AxisInfo info : axes) {
            if (info.axis == axisType) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public float getAxisValueByType(int axisType) {
        for (AxisInfo info : axes) {
            if (info.axis == axisType) {
                return info.value;
            }
        }
        // A missing axis reads as 0, the same as a centered one; getAxisIndex tells the two cases
        // apart with -1.
        return 0;
    }

    /**
     * values must hold at least getNumberOfAxes() entries; entries beyond that count are left
     * unchanged.
     */
    public void getAxisValues(float[] values) {
        for (int i = 0; i < axes.length; i++) {
            values[i] = axes[i].value;
        }
    }

    public String getDescriptor() {
        return descriptor;
    }

    public String getName() {
        return name;
    }

    private static class AxisInfo {
        int axis;
        float flat;
        float max;
        float min;
        float value;

        /**
         * Normalizes a raw axis value, treating values within the flat zone as 0.
         */
        public void setFromRawValue(float raw) {
            // The dead zone is subtracted before dividing, so the output is continuous at its
            // edge. With min -1, max 1 and flat 0.01: raw 0.005 gives 0, raw 0.505 gives
            // 0.495/0.99 = 0.5, and raw -1 gives 0.99/(-0.99) = -1.
            if (Math.abs(raw) <= flat) {
                value = 0;
                return;
            }
            if (raw < 0) {
                value = -(raw + flat) / (min + flat);
                return;
            }
            value = (raw - flat) / (max - flat);
        }

        @Override
        public String toString() {
            // The flat value appears in parentheses after min only when it is non-zero.
            return "Axis: " + MotionEvent.axisToString(axis) + "; range: [" + min
                    + (flat == 0 ? "" : "(" + flat + ")") + ", " + max + "]; value: " + value;
        }
    }
}

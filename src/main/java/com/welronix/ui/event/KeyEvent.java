/*
 * Carries one physical key event: its phase, its raw key code, its modifier flags and the four
 * characters the key yields under each modifier combination. When dispatched, it hands itself to
 * Node.keyEvent. KEY_MAP lets handlers fold alternative keys onto KEY_BACK and KEY_ENTER, as
 * EventHandlerAdapter does before choosing a callback.
 */
package com.welronix.ui.event;

import android.util.SparseIntArray;

import com.welronix.ui.Node;

/**
 * An event coming from a physical key on the device.
 */
public class KeyEvent extends Event {
    /**
     * KEY_BACKSPACE and KEY_DELETE share the code 67, so the code alone cannot tell them apart.
     */
    public static final int KEY_BACKSPACE = 67;
    public static final int KEY_MENU = 82;
    public static final int KEY_LEFT = 21;
    public static final int KEY_RIGHT = 22;
    public static final int KEY_UP = 19;
    public static final int KEY_DOWN = 20;
    public static final int KEY_FIRE = 23;
    public static final int KEY_DELETE = 67;
    public static final int KEY_ESCAPE = 111;
    public static final int KEY_BACK = 4;
    public static final int KEY_ENTER = 66;
    public static final int KEY_VOLUME_UP = 24;
    public static final int KEY_VOLUME_DOWN = 25;
    // gamepad button keys
    public static final int KEY_BUTTON_A = 96;
    public static final int KEY_BUTTON_B = 97;
    public static final int KEY_BUTTON_X = 99;
    public static final int KEY_BUTTON_Y = 100;
    public static final int KEY_BUTTON_L1 = 102;
    public static final int KEY_BUTTON_R1 = 103;
    public static final int KEY_BUTTON_THUMBL = 106;
    public static final int KEY_BUTTON_THUMBR = 107;

    /**
     * Read with get(code, code), so any code without an entry maps to itself.
     */
    public static final SparseIntArray KEY_MAP = new SparseIntArray();

    /**
     * These are bit flags combined with |, so SHIFT|ALT is 3.
     */
    public static final int MODIFIER_NONE = 0;
    public static final int MODIFIER_SHIFT = 1;
    public static final int MODIFIER_ALT = 2;

    public enum Phase {
        DOWN, UP, CANCELED, PRESSED
    }

    static {
        // maps alternative keys onto back and enter
        KEY_MAP.put(KEY_ESCAPE, KEY_BACK);
        KEY_MAP.put(KEY_BUTTON_B, KEY_BACK);
        KEY_MAP.put(KEY_BUTTON_A, KEY_ENTER);
        KEY_MAP.put(KEY_FIRE, KEY_ENTER);
        KEY_MAP.put(KEY_BUTTON_THUMBL, KEY_ENTER);
        KEY_MAP.put(KEY_BUTTON_X, KEY_ENTER);
        KEY_MAP.put(KEY_BUTTON_Y, KEY_ENTER);
    }

    private int code;
    private int modifiers;
    private Phase phase;
    private int char0;
    private int char1;
    private int char2;
    private int char3;

    /**
     * chars must have at least four entries, one per modifier combination in the order none,
     * shift, alt, shift+alt; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public KeyEvent(Phase phase, int code, int modifiers, int[] chars, long timeStamp) {
        super(timeStamp);

        this.phase = phase;
        this.code = code;
        this.modifiers = modifiers;
        char0 = chars[0];
        char1 = chars[1];
        char2 = chars[2];
        char3 = chars[3];
    }

    /**
     * Get the keycode for this event (see above for a list of named key
     * codes).
     */
    public int getKeyCode() {
        return code;
    }

    public Phase getPhase() {
        return phase;
    }

    public int getModifierState() {
        return modifiers;
    }

    /**
     * Uses the modifiers recorded with this event.
     */
    public int getCharacter() {
        return getCharacter(modifiers);
    }

    /**
     * The modifier value doubles as the index of the stored character: 0 gives char0, 1 gives
     * char1, 2 gives char2 and 3 gives char3. Any other value, such as an unknown flag 4, returns
     * 0.
     */
    public int getCharacter(int modifiers) {
        switch (modifiers) {
        case MODIFIER_NONE:
            return char0;
        case MODIFIER_SHIFT:
            return char1;
        case MODIFIER_ALT:
            return char2;
        case MODIFIER_SHIFT | MODIFIER_ALT:
            return char3;
        }
        return 0;
    }

    @Override
    public boolean dispatch(Node receiver) {
        return receiver.keyEvent(this);
    }
}

/*
 * Encodes an anchor as a four-bit value, two bits per axis, and turns it into positions. Each
 * constant's value equals its index in the lookup table, so getAlignment(int) maps a bit pattern
 * back to a constant, and the component, merge and align methods all work by masking those bits. A
 * field of all ones on an axis (3 horizontal, 12 vertical) means that axis is unspecified.
 */
package com.welronix.util;

public enum AnchorAlignment {
    TOP_LEFT(0|Constants.ANCHOR_TOP|Constants.ANCHOR_LEFT),
    TOP_RIGHT(0|Constants.ANCHOR_TOP|Constants.ANCHOR_RIGHT),
    TOP_CENTER(0|Constants.ANCHOR_TOP|Constants.ANCHOR_HCENTER),
    TOP(0|Constants.ANCHOR_TOP|Constants.ANCHOR_HORIZONTAL_MASK),
    BOTTOM_LEFT(0|Constants.ANCHOR_BOTTOM|Constants.ANCHOR_LEFT), 
    BOTTOM_RIGHT(0|Constants.ANCHOR_BOTTOM|Constants.ANCHOR_RIGHT), 
    BOTTOM_CENTER(0|Constants.ANCHOR_BOTTOM|Constants.ANCHOR_HCENTER), 
    BOTTOM(0|Constants.ANCHOR_BOTTOM|Constants.ANCHOR_HORIZONTAL_MASK),
    MIDDLE_LEFT(0|Constants.ANCHOR_VCENTER|Constants.ANCHOR_LEFT), 
    MIDDLE_RIGHT(0|Constants.ANCHOR_VCENTER|Constants.ANCHOR_RIGHT), 
    MIDDLE_CENTER(0|Constants.ANCHOR_VCENTER|Constants.ANCHOR_HCENTER),
    VCENTER(0|Constants.ANCHOR_VCENTER|Constants.ANCHOR_HORIZONTAL_MASK),
    LEFT(Constants.ANCHOR_VERTICAL_MASK|Constants.ANCHOR_LEFT),
    RIGHT(Constants.ANCHOR_VERTICAL_MASK|Constants.ANCHOR_RIGHT),
    HCENTER(Constants.ANCHOR_VERTICAL_MASK|Constants.ANCHOR_HCENTER),
    NONE((Constants.ANCHOR_VCENTER|Constants.ANCHOR_TOP|Constants.ANCHOR_BOTTOM)|(Constants.ANCHOR_HCENTER|Constants.ANCHOR_LEFT|Constants.ANCHOR_RIGHT));
    
    /**
     * Bits 0-1 hold the horizontal anchor and bits 2-3 the vertical one; LEFT and TOP are zero, so
     * TOP_LEFT is 0, and NONE, with both fields at their masks, is 15.
     */
    private static class Constants {
        static final int ANCHOR_LEFT = 0;
        static final int ANCHOR_RIGHT = 1;
        static final int ANCHOR_HCENTER = 2;

        static final int ANCHOR_TOP = 0;
        static final int ANCHOR_BOTTOM = 4;
        static final int ANCHOR_VCENTER = 8;
        
        static final int ANCHOR_HORIZONTAL_MASK = 3;
        static final int ANCHOR_VERTICAL_MASK = 12;
    }
    
    /**
     * Each constant sits at the index equal to its anchor value (TOP is 3, BOTTOM_LEFT 4, NONE
     * 15); reordering the constants or this table breaks getAlignment(int).
     */
    private static AnchorAlignment[] alignments = {
        TOP_LEFT, TOP_RIGHT, TOP_CENTER, TOP,
        BOTTOM_LEFT, BOTTOM_RIGHT, BOTTOM_CENTER, BOTTOM,
        MIDDLE_LEFT, MIDDLE_RIGHT, MIDDLE_CENTER, VCENTER,
        LEFT, RIGHT, HCENTER, NONE
    };

    private final int anchor;

    AnchorAlignment(int anchor) {
        this.anchor = anchor;
    }

    /**
     * Keeps the horizontal bits and fills the vertical field with its mask; BOTTOM_RIGHT (5) or'd
     * with 12 gives 13, RIGHT.
     */
    public AnchorAlignment getHorizontalComponent() {
        int anchor = Constants.ANCHOR_TOP | Constants.ANCHOR_VCENTER | Constants.ANCHOR_BOTTOM;
        return getAlignment(this.anchor | anchor);
    }

    /**
     * Keeps the vertical bits and fills the horizontal field with its mask; BOTTOM_RIGHT (5) or'd
     * with 3 gives 7, BOTTOM.
     */
    public AnchorAlignment getVerticalComponent() {
        int anchor = Constants.ANCHOR_LEFT | Constants.ANCHOR_HCENTER | Constants.ANCHOR_RIGHT;
        return getAlignment(this.anchor | anchor);
    }

    public int getAnchorValue() {
        return anchor;
    }

    /**
     * Each axis that other specifies replaces this one's, and an axis other leaves at its mask
     * keeps this value; TOP_LEFT (0) merged with RIGHT (13) takes horizontal 1, keeps vertical 0
     * and yields TOP_RIGHT.
     */
    public AnchorAlignment mergeWithAlignment(AnchorAlignment other) {
        if (other == null) {
            return this;
        }

        int newAnchor = this.anchor;
        int otherAnchor = other.anchor;
        int horizontal = otherAnchor & Constants.ANCHOR_HORIZONTAL_MASK;
        if (horizontal != Constants.ANCHOR_HORIZONTAL_MASK) {
            // it's not "left|hcenter|right", so change the horizontal anchor
            newAnchor &= ~Constants.ANCHOR_HORIZONTAL_MASK;
            newAnchor |= horizontal;
        }
        int vertical = otherAnchor & Constants.ANCHOR_VERTICAL_MASK;
        if (vertical != Constants.ANCHOR_VERTICAL_MASK) {
            // it's not "top|vcenter|bottom", so change the vertical anchor
            newAnchor &= ~Constants.ANCHOR_VERTICAL_MASK;
            newAnchor |= vertical;
        }
        return getAlignment(newAnchor);
    }

    /**
     * Values outside 0 to 15 map to NONE instead of indexing the table.
     */
    public static AnchorAlignment getAlignment(int index) {
        if (index < 0 || index > NONE.anchor) {
            return NONE;
        }

        return alignments[index];
    }

    /**
     * Matches the exact constant name; an unknown name yields NONE instead of an exception.
     */
    public static AnchorAlignment getAlignment(String string) {
        try {
            return Enum.valueOf(AnchorAlignment.class, string);
        } catch (IllegalArgumentException ex) {
            return NONE;
        }
    }

    public static Point align(AnchorAlignment alignment, Size objectSize, Size containerSize) {
        return align(alignment, objectSize.width, objectSize.height, containerSize.width, containerSize.height, new Point());
    }

    public static Point align(AnchorAlignment alignment, Size objectSize, Size containerSize, Point point) {
        return align(alignment, objectSize.width, objectSize.height, containerSize.width, containerSize.height, point);
    }

    /**
     * Writes into the given point the top-left offset that places the object inside the container.
     * An axis at its mask matches no case, so that coordinate is left as it was; HCENTER with
     * container width 100 and object width 40 sets x to 30 and leaves y untouched.
     */
    public static Point align(AnchorAlignment alignment, float objectWidth, float objectHeight, float containerWidth, float containerHeight,
            Point point)
    {
        switch (alignment.anchor & Constants.ANCHOR_HORIZONTAL_MASK) {
        case Constants.ANCHOR_LEFT:
            point.x = 0;
            break;
        case Constants.ANCHOR_HCENTER:
            point.x = (containerWidth - objectWidth) / 2;
            break;
        case Constants.ANCHOR_RIGHT:
            point.x = containerWidth - objectWidth;
            break;
        }
        switch (alignment.anchor & Constants.ANCHOR_VERTICAL_MASK) {
        case Constants.ANCHOR_TOP:
            point.y = 0;
            break;
        case Constants.ANCHOR_VCENTER:
            point.y = (containerHeight - objectHeight) / 2;
            break;
        case Constants.ANCHOR_BOTTOM:
            point.y = containerHeight - objectHeight;
            break;
        }
        return point;
    }

    /**
     * Turns an anchor x into the left edge of a span: with x 50 and width 20, HCENTER gives 40 and
     * RIGHT gives 30, while LEFT or an unspecified axis returns x unchanged.
     */
    public static float alignX(AnchorAlignment alignment, float x, float width) {
        switch (alignment.anchor & Constants.ANCHOR_HORIZONTAL_MASK) {
        case Constants.ANCHOR_LEFT:
            break;
        case Constants.ANCHOR_HCENTER:
            x -= width / 2;
            break;
        case Constants.ANCHOR_RIGHT:
            x -= width;
            break;
        }

        return x;
    }

    /**
     * Vertical counterpart of alignX: BOTTOM subtracts the full height and VCENTER half of it.
     */
    public static float alignY(AnchorAlignment alignment, float y, float height) {
        switch (alignment.anchor & Constants.ANCHOR_VERTICAL_MASK) {
        case Constants.ANCHOR_TOP:
            break;
        case Constants.ANCHOR_VCENTER:
            y -= height / 2;
            break;
        case Constants.ANCHOR_BOTTOM:
            y -= height;
            break;
        }
        return y;
    }
}

package com.welronix.system.layout;

import com.welronix.util.Size;

class LayoutInfo {
    final Layout layout;
    final Size screenSize;
    
    /** An estimate of how much screen would probably be wasted at this size. */
    int error;
    
    public LayoutInfo(final Layout layout, int width, int height, final Size screenSize) {
        this.layout = layout;
        this.screenSize = screenSize;
        int wastedWidth = Math.max((int)screenSize.width - width, 0);
        int wastedHeight = Math.max((int)screenSize.height - height, 0);
        this.error = (wastedWidth * wastedWidth) + (wastedHeight * wastedHeight);
    }
}

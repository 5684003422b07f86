package com.welronix.ui.view;

import android.opengl.GLES20;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.View;

/** A view that is only visible if the area that it is drawn in is inside (or outside) the area selected by a
 * <code>Mask</code>. This class works by preventing writes to the depth buffer. The depth buffer is modified by the
 * mask, so this view will only be drawn where it passes the depth test with the selected function*/
public class MaskedView extends View {
    private boolean showInMaskedArea;

    private void doMaskedViewInit() {
        OpenGLState glState = getOpenGLState();
        glState.setDepthTestEnabled(true);
        // Leaves the depth written by the Mask untouched, so several masked views can test against
        // the same area.
        glState.setDepthMask(false);
        // Must match the Mask's range so that this view's fragments also sit at 0.5, where
        // GL_EQUAL passes only over the mask.
        glState.setDepthRange(0.5f, 0.5f);
    }

    /**
     * Create the view so that the depth test fails in the masked area
     */
    public MaskedView() {
        this(false);
    }

    protected MaskedView(PLStateLoader key) {
        super(key);
    }

    public void initWithStateLoader(PLStateLoader key) throws StateSaverException {
        super.initWithStateLoader(key);
        // Init runs before the flag is applied, and the flag is read from the key saved by
        // saveState.
        doMaskedViewInit();
        setPrimitiveShowInMaskedArea(key.getBoolean("showInMaskedArea"));
    }

    /**
     * Create the view
     * 
     * @param showInMaskedArea Set to true if the depth test should pass in the masked area
     */
    public MaskedView(boolean showInMaskedArea) {
        doMaskedViewInit();
        setPrimitiveShowInMaskedArea(showInMaskedArea);
    }

    /** True if the currently selected depth test should return positive for the masked area */
    public boolean getShowInMaskedArea() {
        return showInMaskedArea;
    }

    /**
     * Set the testing for the masked area
     * 
     * @param showInMaskedArea Set to true if the depth test should pass in the masked area
     */
    public void setShowInMaskedArea(boolean showInMaskedArea) {
        if (showInMaskedArea != this.showInMaskedArea)
            setPrimitiveShowInMaskedArea(showInMaskedArea);
    }

    private void setPrimitiveShowInMaskedArea(boolean showInMaskedArea) {
        this.showInMaskedArea = showInMaskedArea;
        OpenGLState openGL = getOpenGLState();
        // GL_EQUAL draws only where the mask wrote 0.5; GL_NOTEQUAL draws only where it did not.
        if (showInMaskedArea)
            openGL.setDepthFunction(GLES20.GL_EQUAL);
        else
            openGL.setDepthFunction(GLES20.GL_NOTEQUAL);
    }

    public void saveState(PLStateSaver key) throws StateSaverException {
        super.saveState(key);
        key.put("showInMaskedArea", Boolean.valueOf(showInMaskedArea));
    }
}

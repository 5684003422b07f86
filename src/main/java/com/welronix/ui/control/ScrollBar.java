/*
 * Base view for scroll bars that fixes its orientation when built and writes it to, and reads it
 * back from, the plist "horizontal" key. setScrollView stores the owning ScrollView and then fires
 * scrollSizeChanged; the interaction and flash hooks do nothing here.
 */
package com.welronix.ui.control;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.View;

public abstract class ScrollBar extends View {
    protected ScrollView scrollView;
    protected final boolean horizontal;

    protected ScrollBar() {
        // A bar built with no arguments is vertical.
        this(false);
    }

    protected ScrollBar(boolean horizontal) {
        this.horizontal = horizontal;
    }

    protected ScrollBar(PLStateLoader stateLoader) {
        super(stateLoader);
        // horizontal is final, so it is read here rather than in initWithStateLoader.
        this.horizontal = stateLoader.getBoolean("horizontal");
    }

    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
        super.initWithStateLoader(stateLoader);
    }
    
    @Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
    	super.saveState(stateSaver);
    	stateSaver.put("horizontal", Boolean.valueOf(horizontal));
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    protected void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
        // Runs after the field is set, so the hook sees the new view.
        scrollSizeChanged();
    }

    public ScrollView getScrollView() {
        return scrollView;
    }

    public void beginScrollInteraction() {
    }

    public void scroll(float delta) {
    }

    public void endScrollInteraction() {
    }

    public void flash() {
    }

    public void scrollSizeChanged() {
    }

}

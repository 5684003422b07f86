/*
 * Binds a button to a focus leaf so that focus navigation can press or click it. Navigation goes
 * to the superclass first, and only if it is unhandled does a confirm key drive the button's
 * pressed state. In click-on-focus mode the button is clicked as soon as the leaf gains focus.
 * Otherwise navigateBeforeGroup clicks it on confirm and then clears its pressed state.
 */
package com.welronix.pbachallenge.ui.focus;

import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.ui.View;
import com.welronix.ui.control.AbstractButton;

public class ButtonFocusLeaf extends FocusLeaf {

	private AbstractButton<?> button;
	private boolean clickButtonOnFocus;

	public ButtonFocusLeaf(String identifier) {
		super(identifier);
	}

	public void setButton(AbstractButton<?> button) {
		super.setView(button);
		this.button = button;
	}

	public AbstractButton<?> getButton() {
		return button;
	}

	@Override
	public void setView(View control) {
		// Buttons are routed through setButton so the button field stays in step with the view,
		// whichever setter the caller uses.
		if (control instanceof AbstractButton<?>) {
			setButton((AbstractButton<?>)control);
		} else {
			super.setView(control);
		}
	}

	public void setClickOnFocus(boolean clickOnFocus) {
		this.clickButtonOnFocus = clickOnFocus;
	}

	@Override
	public boolean setNavigationButtonPressed(NavigationType type, boolean pressed) {
		if (!super.setNavigationButtonPressed(type, pressed)) {
			if (type == NavigationType.CONFIRM && button != null && !button.getDisabled()) {
				button.setClicked(pressed);
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	protected boolean navigateBeforeGroup(NavigationType type) {
		if (type == NavigationType.CONFIRM && !clickButtonOnFocus && button != null && !button.getDisabled()) {
			button.click();
			button.setClicked(false);
			return true;
		}
		return false;
	}

	@Override
	protected void gainedFocus() {
		super.gainedFocus();
		if (clickButtonOnFocus && !button.getDisabled()) {
			button.click();
		}
	}

	@Override
	public String toString() {
		return super.toString() + ": {button=" + button + "}";
	}

}

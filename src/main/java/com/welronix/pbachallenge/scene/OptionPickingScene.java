/*
 * A menu scene that lets the user pick options either as one radio choice or as independent on/off
 * toggles. Setup creates a Back button, one button per option and, in toggle mode only, All and
 * None buttons. It then adds a label below them that summarises the current choice. Tapping an
 * option goes through changeOption, which updates the state, the button titles and the label. In
 * toggle mode the state is the boolean array passed in by the caller, edited in place, so the
 * caller sees each change; results are read with getValueForOption, getRadioOption or
 * getSelectedOptions.
 */
package com.welronix.pbachallenge.scene;

import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.view.Label;
import com.welronix.util.IterableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OptionPickingScene extends SimpleMenuScene {
	private Label currentSelectionLabel;
	private List<AnimationButton> buttons = new ArrayList<AnimationButton>();
	private boolean radio;
	private int radioValue;
	private String[] optionNames;
	private boolean[] optionValues;

	public OptionPickingScene(String[] optionNames, int initialValue) {
		// Radio mode leaves optionValues null; All and None are created only in toggle mode, so
		// Arrays.fill never receives null.
		radio = true;
		radioValue = initialValue;
		this.optionNames = optionNames;
		finishSetup();
	}
	
	public OptionPickingScene(String[] optionNames, boolean[] optionValues) {
		this.optionNames = optionNames;
		this.optionValues = optionValues;
		finishSetup();
	}

	private void finishSetup() {
		setColumns(2);
		createOptionButtons();
		currentSelectionLabel = new Label((String) null);
		IterableList<View> subviews = scrollView.getContentView().getSubviews();
		// The buttons must already exist, because the label is placed from the last subview; that
		// subview is always there, since at least the Back button is created.
		View lastObject = subviews.get(subviews.size() - 1);
		currentSelectionLabel.setWraps(true);
		currentSelectionLabel.setWidth(Director.screenSize.width);
		// Puts the label at the far edge of the last button given its anchor: y 100, height 40 and
		// anchorY 0.5 give 120.
		currentSelectionLabel.setY(lastObject.getY() + lastObject.getHeight() * (1 - lastObject.getAnchorY()));
		
		scrollView.getContentView().addSubview(currentSelectionLabel);
		updateLabel();
	}

	void Back() {
		Director.popScene();
	}
	
	void All() {
		Arrays.fill(optionValues, true);
		updateLabel();
		updateButtons();
	}

	void None() {
		Arrays.fill(optionValues, false);
		updateLabel();
		updateButtons();
	}

	protected String getCurrentSettings() {
		String selectedOptions;
		if (radio) {
			selectedOptions = optionNames[radioValue];
		}
		else {
			int itemCount = optionNames.length;
			int onCount = 0;
			for (int i = 0; i < itemCount; i++) {
				if (optionValues[i]) {
					onCount++;
				}
			}
			if (onCount == 0) {
				selectedOptions = "None";
			}
			else if (onCount == itemCount) {
				selectedOptions = "All";
			}
			else {
				// Names are joined with commas and an " and " before the last one. With B, C and D
				// on, onCount is 3: B adds ", ", C reaches onCount - 1 and adds " and ", and D
				// adds nothing, giving "B, C and D". A lone on option gets no separator.
				selectedOptions = "";
				int collected = 0;
				for (int i = 0; i < itemCount; i++) {
					if (optionValues[i]) {
						collected++;
						selectedOptions += optionNames[i];
						if (collected == onCount - 1) {
							selectedOptions += " and ";
						}
						else if (collected < onCount - 1) {
							selectedOptions += ", ";
						}
					}
				}
			}
		}
		
		return selectedOptions;
	}

	private void createOptionButtons() {
		// Every button starts labelled Back and is retitled below. Index 0 stays the real Back
		// button, indices 1 to n become options, and in toggle mode All and None follow. With
		// options A, B and C in toggle mode, six buttons are made: Back, three options tagged 0 to
		// 2, All and None.
		int buttonCount = optionNames.length + 1;
		List<String> buttonNames = new ArrayList<String>(buttonCount + 2);
		for (int i = 0; i < buttonCount; i++) {
			buttonNames.add("Back");
		}
		if (!radio) {
			buttonNames.add("All");
			buttonNames.add("None");
		}

		addButtons(buttonNames);
		IterableList<View> subviews = scrollView.getContentView().getSubviews();
		// Relies on the content view's subviews being exactly these buttons in the order they were
		// added, because each option index is derived from position.
		IterableList.FastIterator<View> iterator = subviews.safeEnumerate();
		int i = 0;
		for (View v : iterator.get()) {
			if (i > 0 && i - 1 < optionNames.length) {
				AnimationButton b = (AnimationButton)v;
				buttons.add(b);
				if (i > 0) {
					// The title reads OFF unless the option is selected; in radio mode, selected
					// means radioValue equals its index.
					b.setTitle(optionNames[i - 1] + ": " + ((radio ? radioValue != i - 1 : !optionValues[i - 1]) ? "OFF" : "ON"));
					b.tag = i - 1;
					b.setTarget(this, "changeOption");
				}
			}
			i++;
		}
		iterator.finishIteration();
	}

	private void changeOption(AbstractButton<AnimationButton> b) {
		// radioValue records the tapped option in both modes, but only radio mode reads it for
		// selection.
		radioValue = b.tag;
		if (radio) {
			// Radio mode retitles every button, so the previously chosen option turns OFF.
			updateButtons();
		}
		else {
			boolean newValue;
			if (!optionValues[b.tag]) {
				newValue = true;
			}
			else {
				newValue = false;
			}

			optionValues[b.tag] = newValue;
			b.setTitle(optionNames[b.tag] + ": " + (newValue ? "ON" : "OFF"));
		}

		updateLabel();
	}
	
	public boolean getValueForOption(int option) {
		return radio ? radioValue == option : optionValues[option];
	}
	
	public String getOptionName(int option) {
		return optionNames[option];
	}

	private void updateLabel() {
		// The label is sized before the content view, so the content size includes the label's new
		// height before the scroll extent is reset.
		currentSelectionLabel.setText(getCurrentSettings());
		currentSelectionLabel.sizeToFit();
		scrollView.getContentView().sizeToFit();
		scrollView.resetScrollSize();
	}
	
	private void updateButtons() {
		int i = 0;
		// A button's position in buttons equals its option index, because the buttons were added
		// in order.
		for (AnimationButton b : buttons) {
			b.setTitle(optionNames[i] + ": " + ((radio ? radioValue != i : !optionValues[i]) ? "OFF" : "ON"));
			i++;
		}
	}

	public int getRadioOption() {
		return radioValue;
	}

	public boolean isRadio() {
		return radio;
	}

	public int getOptionCount() {
		return optionNames.length;
	}

	/**
	 * Returns the name of the chosen radio option, or the names of all 
	 * options that are on.
	 */
	public String[] getSelectedOptions() {
		String[] selectedOptions;
		if (radio) {
			selectedOptions = new String[] {optionNames[radioValue]};
		}
		else {
			int itemCount = optionNames.length;
			int onCount = 0;
			for (int i = 0; i < itemCount; i++) {
				if (optionValues[i]) {
					onCount++;
				}
			}
			
			// Counting first gives the result array exactly one slot per selected option; an empty
			// selection gives a zero-length array.
			selectedOptions = new String[onCount];
			int i = 0;
			for (int n = 0; i < itemCount; i++) {
				if (optionValues[i]) {
					selectedOptions[n] = optionNames[i];
					n++;
				}
			}
		}
		return selectedOptions;
	}
}

/*
 * Builds a menu scene whose buttons are laid out in a grid inside one vertical scroll view. Each
 * title becomes a button aimed at a method on the scene named after the title, with spaces,
 * slashes, dots, colons and hyphens turned into underscores, so subclasses supply matching
 * methods. Button sets form a stack: addButtons pushes a list and rebuilds the scroll view's
 * content, and popButtonSet drops the top set and rebuilds the one below it. The column count is
 * read during layout, so setColumns must be called before addButtons.
 */
package com.welronix.pbachallenge.scene;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.view.Scene;

import java.util.ArrayList;
import java.util.List;

public class SimpleMenuScene extends Scene {
	protected ScrollView scrollView;
	protected int columns;
	/**
	 * Stack of title lists, created on the first addButtons call; the last list is the one
	 * currently shown.
	 */
	protected List<List<String>> buttonSets;
	
	/**
	 * Defaults to a single column
	 */
	public int getColumns() {
		return columns;
	}
	
	public void setColumns(int newColumns) {
		columns = newColumns;
	}
	
	protected SimpleMenuScene(PLStateLoader loader) {
		super(loader);
	}
	
	public SimpleMenuScene() {
	}
	

	protected void addButtons(String ... titles) {
		ArrayList<String> thisSet = new ArrayList<String>(titles.length);
		for (String s : titles) {
			thisSet.add(s);
		}
		addButtons(thisSet);
	}
	
	/**
	 * The given list itself is pushed, not a copy, so popButtonSet later rebuilds from whatever
	 * that list then holds.
	 */
	protected void addButtons(List<String> titles) {
		if (buttonSets == null) {
			buttonSets = new ArrayList<List<String>>();
		}

		buttonSets.add(titles);
		
		// scroll views are tricky
		if (scrollView != null) {
			// A reused scroll view is emptied so only the new set's buttons remain; a new one
			// takes the scene's full rect.
			scrollView.getContentView().removeAllSubviews();
		} else {
			scrollView = new ScrollView();
			scrollView.setShowsVerticalScrollBar(true);
			scrollView.setRect(getRect());
		}
		
		// TODO: This is way too over-engineered. Clean it up.
		
		int y = 0;
		int column = 0;
		
		// A zero column count is stored back as 1, so it also holds for later calls.
		if (columns == 0) {
			columns = 1;
		}
		
		int index = 0;
		for (String title : titles) {
			String methodName = title.replace(' ', '_').replace('/', '_').replace('.', '_').replace(':', '_').replace('-', '_');
			/*
			 * TODO: Add a method that checks to see if the methodName is a valid method, and if not, shows a dialog instead.
			 */
			
			AbstractButton button = createButton(title, methodName);
			
			int rowColumns = columns;

			// Only a last, partly filled row gets fewer columns: with 9 titles and 2 columns, 9 /
			// 2 * 2 = 8, so index 8 is laid out alone as rowColumns 1.
			if (titles.size() % columns != 0 && index >= (titles.size() / columns * columns)) {
				rowColumns = titles.size() % columns;
			}
			// Leftover width is split into rowColumns + 1 equal gaps, e.g. width 480 with two
			// 200-wide buttons gives three gaps of (480 - 400) / 3, and each left edge is the gaps
			// plus the buttons before it.
			float space = (getWidth() - button.getWidth() * rowColumns) / (rowColumns + 1);
			int left = (int)((column + 1) * space + button.getWidth() * column);			
			// The first row starts half a button height down; y stays nonzero afterwards.
			if (y == 0) {
				y = (int)button.getHeight() / 2;
			}
			button.setPosition(left, y);
			button.setName(title);
			column++;
			
			if (column >= columns) {
				// Rows are spaced 1.5 button heights apart.
				y = (int) (y + button.getHeight() * 1.5);
				column = 0;
			}
			scrollView.getContentView().addSubview(button);
			
			index++;
			
			// A full last row has already advanced y by 1.5 heights; a partial one has not, so one
			// height is added here to keep it inside the content height.
			if (index == titles.size() && column > 0) {
				y += button.getHeight();
			}
		}

		// The content height is the final y, which resetScrollSize uses to set the scrollable
		// range.
		scrollView.getContentView().setSize(getWidth(), y);
		scrollView.resetScrollSize();

		addSubview(scrollView);
	}
	
	protected AbstractButton createButton(String title, String methodName) {
		@SuppressWarnings("unchecked")
		AbstractButton<AnimationButton> button = new AnimationButton("button.animation");
		button.setTitle(title);
		// The target method name must match a method on this scene for the button to act.
		button.setTarget(this, methodName);
		
		return button;		
	}
	
	protected void popButtonSet() {
		// With fewer than two sets nothing changes. Otherwise the top set is dropped and the one
		// below is taken off too, because addButtons pushes it back on, leaving the stack one
		// shorter.
		if (buttonSets.size() >= 2) {
			buttonSets.remove(buttonSets.size() - 1);
			List<String> titles = buttonSets.remove(buttonSets.size() - 1);
			addButtons(titles);
		}
	}
}

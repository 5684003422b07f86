/*
 * Shows a text field a sixth of the screen tall above a scrolling column of buttons for past cheat
 * strings, and runs each cheat through the Delegate. History comes from the store under "cheats",
 * or from the delegate's defaults. Submitting the field, or tapping one button twice, reaches
 * cheatEntered. A successful cheat moves to the front of the trimmed, saved history, and the scene
 * then leaves the Director's scene stack either way.
 */
package com.welronix.ui.scene;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.view.Label;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.ui.view.Scene;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CheatScene extends Scene {
	/**
	 * A true result marks the cheat as accepted and puts it in history; with no delegate the
	 * defaults are empty, every cheat fails and the cap is 50.
	 */
	public static interface Delegate {
		public String[] getDefaultCheats();
		public boolean doCompoundCheat(String key, String value);
		public boolean doCheat(String cheat);
		public int getCheatHistoryLength();
	}
	private Delegate delegate;
	private NativeViewWrapper input;
	private EditText nativeTextInput;
	private ScrollView scrollView;
	/**
	 * -1 matches no tag, so the first tap on any button only fills the field.
	 */
	private int lastClickedButton = -1;
	private List<String> pastCheats;

	protected CheatScene() {
		this(null);
	}

	public CheatScene(Delegate delegate) {
		this.delegate = delegate;

		//@formatter:off
		input = new NativeViewWrapper<>(new NativeViewWrapper.NativeViewCreator() {
			@Override
			public View createView() {
				nativeTextInput = new EditText(ConcreteApplication.getConcreteApplication());

				nativeTextInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					// Per listener, so only the first action 0 submits; later presses return
					// false.
					private boolean acted;
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == 0 && !acted) {
							acted = true;
							// The field's text is read when the queued task runs, not when the
							// action fires.
							Director.runOnMainThread("createView", () -> cheatEntered(nativeTextInput.getText().toString()));
							return true;
						} else {
							return false;
						}
					}
				});

				return nativeTextInput;
			}
		});
		//@formatter:on

		input.setSize(Director.screenSize.width, Director.screenSize.height / 6);
		addSubview(input);
		scrollView = new ScrollView();
		scrollView.setRect(0, input.getHeight(), Director.screenSize.width, Director.screenSize.height - input.getHeight());
		addSubview(scrollView);
		loadHistory();
		int len = pastCheats.size();
		for (int i = 0; i < len; i++) {
			Button btn = new Button();
			String s = pastCheats.get(i);
			btn.setTitle(s);
			btn.tag = i;
			btn.addListener(cheatButtonListener);
			btn.setWidth(Director.screenSize.width);
			// Line height is truncated before scaling: 20.7 becomes 20, times 3 / 2 gives 30, and
			// row i sits at y = 30 * i.
			int height = (int) Label.labelFont().getLineHeight() * 3 / 2;
			btn.setHeight(height);
			btn.setY(i * height);
			scrollView.getContentView().addSubview(btn);
		}
		scrollView.getContentView().sizeToFit();
		scrollView.resetScrollSize();
	}

	private Button.Listener cheatButtonListener = new Button.Listener() {
		@Override
		public void buttonClicked(Button b) {
			if (lastClickedButton == b.tag) {
				cheatEntered(pastCheats.get(b.tag));
			} else {
				lastClickedButton = b.tag;
				final String s = pastCheats.get(b.tag);
				Director.runOnUiThread(() -> nativeTextInput.setText(s), false);	// Must be done through the native UI thread to update native input.
			}
		}
	};

	private void loadHistory() {
		byte[] cheatsData = Store.readData("cheats");
		if (cheatsData != null) {
			try {
				PropertyList list = new PropertyList(cheatsData);
				// A parse failure leaves pastCheats null, so the defaults below are used, as when
				// nothing is stored.
				pastCheats = PropertyListFetcher.convertToList(list.getRootObject(), null);
			} catch (IOException e) {
			}
		}
		if (pastCheats == null) {
			pastCheats = new ArrayList<String>();
			for (String s : getDefaultCheats()) {
				pastCheats.add(s);
			}
		}
	}

	protected String[] getDefaultCheats() {
		if (delegate != null) {
			return delegate.getDefaultCheats();
		}
		return new String[0];
	}

	private void saveHistory() {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			PropertyListWriter.writeObjectToStream(pastCheats, outputStream);
		} catch (IOException e) {
			// This should never happen
			e.printStackTrace();
		}
		Store.writeData(outputStream.toByteArray(), "cheats");
	}

	protected int getCheatHistoryLength() {
		if (delegate != null) {
			return delegate.getCheatHistoryLength();
		} else {
			return DEFAULT_CHEATS_HISTORY_LENGTH;
		}
	}

	private final static int DEFAULT_CHEATS_HISTORY_LENGTH = 50;

	private void cheatEntered(String cheat) {
		int existingIndex = pastCheats.indexOf(cheat);
		// The plain form is tried only if the key/value form is absent or rejected.
		if (parseAndDoCompoundCheat(cheat) || doCheat(cheat)) {
			// Removing the old copy before inserting at 0 keeps each string once; with a cap of
			// 50, a 51st entry drops the last one.
			if (existingIndex > -1) {
				pastCheats.remove(existingIndex);
			}
			pastCheats.add(0, cheat);
			int maxCheats = getCheatHistoryLength();
			while (pastCheats.size() > maxCheats) {
				pastCheats.remove(pastCheats.size() - 1);
			}
			saveHistory();
		}
		// Runs whether or not the cheat worked, closing the scene.
		@SuppressWarnings("unchecked")
		List<Scene> sceneStack = new ArrayList<Scene>(Director.getSceneStack());
		sceneStack.remove(this);
		Director.setSceneStack(sceneStack);
	}

	protected boolean parseAndDoCompoundCheat(String cheat) {
		// '=' wins when present: "a:b=c" gives key "a:b" and value "c".
		int equalsIndex = cheat.indexOf('=');
		if (equalsIndex == -1) {
			equalsIndex = cheat.indexOf(':');
		}
		// Trimming comes after this check, so "x= " passes with an empty value.
		if (equalsIndex > 0 && cheat.length() > equalsIndex + 1) {
			String key = cheat.substring(0, equalsIndex).trim();
			String value = cheat.substring(equalsIndex + 1).trim();
			return doCompoundCheat(key, value);
		}
		return false;
	}

	protected boolean doCompoundCheat(String key, String value) {
		if (delegate != null) {
			return delegate.doCompoundCheat(key, value);
		}
		return false;
	}

	protected boolean doCheat(String cheat) {
		if (delegate != null) {
			return delegate.doCheat(cheat);
		}
		return false;
	}

}

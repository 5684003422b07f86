/*
 * Implements the game's dialogs on top of a loaded dialog animation. The constructor writes the
 * title, message and button titles into every sequence, drops buttons that have no title, then
 * plays the open sequence centred on screen. Showing adds the dialog to the key window. Dismissing
 * records a result and plays the close sequence, and the end of that sequence calls hideFinished
 * to detach the view. Modal dialogs are pushed on a shared static stack, each paired with a modal
 * input handler that is stopped as dismissed dialogs are popped from the top.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.event.KeyEvent;

import java.util.Stack;

public class AnimationDialog extends DialogView {
	/**
	 * Factory that builds an AnimationDialog from a type, a message and the custom arguments.
	 */
	public static final DialogViewFactory FACTORY = new DialogViewFactory() {
		
		@Override
		public DialogView createDialogView(DialogType type, String message, Object ... customArguments) {
			return new AnimationDialog(type, message, customArguments);
		}
	};
	
	private static final String ANIMATION_NAME = "dialog.animation";
	protected static final String SHOW_SEQUENCE_NAME = "dialog open";
	protected static final String HIDE_SEQUENCE_NAME = "dialog close";
	
	protected static final String TITLE_NAME = "dialogTitle";
	protected static final String LARGE_MESSAGE_NAME = "dialogContentLarge";
	protected static final String SMALL_MESSAGE_NAME = "dialogContentSmall";
	protected static final String LEFT_BUTTON_NAME = "button_grey_L";
	protected static final String RIGHT_BUTTON_NAME = "button_blue_R";

	private static final String OK_STRING = "OK";
	private static final String CANCEL_STRING = "Cancel";
	private static final String YES_STRING = "Yes";
	private static final String NO_STRING = "No";

	private DialogType type;
	private String leftButtonTitle;
	private String rightButtonTitle;
	private DialogResult result;
	private boolean dismissed;

	protected Animation dialogAnimation;
	protected AnimationView dialogView;
	private boolean modal;
	/**
	 * Shared by every dialog; its top entry is the modal dialog that gets key events back when a
	 * newer one closes.
	 */
	private static Stack<AnimationDialog> modalDialogStack = new Stack<AnimationDialog>();
	private Runnable runOnClosed;
	private String displayedMessage;
	
	
	public static DialogView createDialog (String title, String smallMessage,
			String message, String rightMessage, String leftMessage) {
		// The small message travels as the dialog message. The title, large message, right title
		// and left title become custom arguments 0 to 3 for the constructor.
		return DialogView.createDialog(DialogType.CUSTOM, smallMessage, title, message, rightMessage, leftMessage);
	}
	
	public static DialogResult showDialog(String title, String smallMessage,
			String message, String rightMessage, String leftMessage) {
		
		DialogView dialog = createDialog(title, smallMessage, message, rightMessage, leftMessage);
		if (dialog != null) {
            // Returns null when no dialog was created. Otherwise it returns the result the dialog
            // holds when showModal returns, which is still null if no button or key has set it.
            return dialog.showModal().getResult();
		} else {
			return null;
		}
	}
	
	protected AnimationDialog(DialogType aType, String message, Object[] customArguments) {
		super(aType, message, customArguments);
		
		type = aType;
		if (type == DialogType.YES_NO_CANCEL) {
			type = DialogType.YES_NO; //fake out the Dialog by using yes no it will have a CANCEL
		}
		
		dialogAnimation = Animation.load(ANIMATION_NAME);
		displayedMessage = message;
		updateContentString(SMALL_MESSAGE_NAME, AnimationSequence.Property.TEXT, message);
		String title = "Alert";
		String largeMessage = "";
		rightButtonTitle = getButtonTitle(0, "");
		leftButtonTitle = getButtonTitle(1, "");
		// Custom arguments apply only when all four are present. Otherwise the title is "Alert",
		// the large message is empty and the button titles come from the type.
		if (customArguments != null && customArguments.length >= 4) {
			title = (String) customArguments[0];
			largeMessage = (String) customArguments[1];
			rightButtonTitle = (String) customArguments[2];
			leftButtonTitle = (String) customArguments[3];
		}
		// A null or empty title removes that button from the animation; for example, an OK dialog
		// has no left button.
		if (leftButtonTitle==null || leftButtonTitle.length() == 0) {
			dialogAnimation.removeView(dialogAnimation.getView(LEFT_BUTTON_NAME));
		}
		if (rightButtonTitle==null || rightButtonTitle.length() == 0) {
			dialogAnimation.removeView(dialogAnimation.getView(RIGHT_BUTTON_NAME));
		}
		

		updateContentString(TITLE_NAME, AnimationSequence.Property.TEXT, title);
		updateContentString(LARGE_MESSAGE_NAME, AnimationSequence.Property.TEXT, largeMessage);
		
		dialogView = new AnimationView();
		dialogView.setDelegate(new AnimationDialogAnimationViewDelegate());
		dialogView.setSequence(dialogAnimation.getSequence(SHOW_SEQUENCE_NAME));
		setSize(Director.screenSize);
		addSubview(dialogView);
		// Centres the dialog: a 600-wide view on an 800-wide screen sits at x 100.
		dialogView.setPosition((int)(Director.screenSize.width - dialogView.getWidth())/2, (int)(Director.screenSize.height - dialogView.getHeight())/2);
	}
	
	protected void hideFinished() {
		dismissed = true;
		if (modal) {
			// Pops only dismissed dialogs from the top of the stack. A lower dialog closed beneath
			// a still-open one stays on the stack until the top one is dismissed. Each pop stops
			// one modal input handler, matching the one started in showModal.
			while(!modalDialogStack.isEmpty() && modalDialogStack.peek().dismissed) {
				modalDialogStack.pop();
				Director.stopRunningModalInputHandler();
			}
		}
		// With no modal dialog left, key handling returns to the game scene; otherwise it goes to
		// the top dialog.
		if (modalDialogStack.isEmpty()) {
			GameScene.getSharedGameScene().resetKeyView();
		} else {
			Director.getKeyWindow().setSendKeyEvents(modalDialogStack.peek(), true);
		}
		
		removeFromParent();
		if (runOnClosed != null) runOnClosed.run();
	}
	
	@Override
	protected void update(float dt) {
		// Scale time by the cheat time distortion factor.
		dt = dt * CheatCodes.timeDistortionFactor;
		super.update(dt);
	}

	private class AnimationDialogAnimationViewDelegate extends AnimationDelegate {
		void rightButton() {
			SoundManager.playConfirm();
			// The right button is button 0 and the left button is button 1, matching the order in
			// which the constructor reads the titles.
			buttonClicked(0);
		}
		
		void leftButton() {
			buttonClicked(1);
		}

		@Override
		public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
			// Only the end of the close sequence finishes hiding; the open sequence ending does
			// nothing here.
			if (sequence.getName().equals(HIDE_SEQUENCE_NAME)) {
				hideFinished();
			}
		}

		@Override
		protected void updateView(AnimationView animationView,
				AnimatedViewInfo viewInfo, View example) {
			super.updateView(animationView, viewInfo, example);
			// Puts the chosen titles onto the two button views whenever the animation updates
			// them.
			if (viewInfo.getIdentifier().equals(LEFT_BUTTON_NAME)) {
				((AnimationButton)example).setTitle(leftButtonTitle);
			} else if (viewInfo.getIdentifier().equals(RIGHT_BUTTON_NAME)) {
				((AnimationButton)example).setTitle(rightButtonTitle);
			}
		}
		
	}
	

	private void updateContentString(String viewID, AnimationSequence.Property property, String stringValue) {
		AnimationUtils.setPropertyInAllSequences(dialogAnimation, viewID, property, stringValue);
	}
	
	void buttonClicked(int which) {
		dismiss();
		// The result is set after dismiss, which writes DISMISSED, so the clicked button's result
		// is the one kept.
		result = getButtonResult(which);
	}
	
	private  String getButtonTitle(int tag, String defaultTitle) {
		// By type, tag 0 is OK or Yes, tag 1 is Cancel or No, and tag 2 is Cancel. Anything
		// unmatched keeps the default, so a CUSTOM dialog starts with empty titles.
		switch (type) {
		case OK:
			if (tag == 0) {
				defaultTitle = OK_STRING;
			}
			break;
		case OK_CANCEL:
			switch (tag) {
			case 0:
				defaultTitle = OK_STRING;
				break;
			case 1:
				defaultTitle = CANCEL_STRING;
				break;
			}
			break;
		case YES_NO:
			switch (tag) {
			case 0:
				defaultTitle = YES_STRING;
				break;
			case 1:
				defaultTitle = NO_STRING;
				break;
			case 2:
				defaultTitle = CANCEL_STRING;
				break;
			}
			break;
		case YES_NO_CANCEL:
			switch (tag) {
			case 0:
				defaultTitle = YES_STRING;
				break;
			case 1:
				defaultTitle = NO_STRING;
				break;
			case 2:
				defaultTitle = CANCEL_STRING;
				break;
			}
			break;
		}
		return defaultTitle;
	}
	
	private DialogResult getButtonResult(int which) {
		// For OK, any button gives OK. For OK_CANCEL and CUSTOM, button 0 gives OK, button 1 gives
		// CANCEL and anything else gives OTHER. The yes/no types give YES, NO, CANCEL, and OTHER
		// beyond button 2.
		switch (type) {
		case OK:
			return DialogResult.OK;
		case OK_CANCEL:
		case CUSTOM:
			switch (which) {
			case 0:
				return DialogResult.OK;
			case 1:
				return DialogResult.CANCEL;
			default:
				return DialogResult.OTHER;
			}
		case YES_NO:
			switch (which) {
			case 0:
				return DialogResult.YES;
			case 1:
				return DialogResult.NO;
			case 2:
				return DialogResult.CANCEL;
			}
			break;
		case YES_NO_CANCEL:
			switch (which) {
			case 0:
				return DialogResult.YES;
			case 1:
				return DialogResult.NO;
			case 2:
				return DialogResult.CANCEL;
			}
			break;
		}
		return DialogResult.OTHER;
	}

	@Override
	public DialogResult getResult() {
		return result;
	}
	

	@Override
	public DialogView showModal() {
		return showModal(null);
	}
	
	public DialogView showModal(Runnable runnable) {
		modal = true;
		// The dialog is shown and pushed before the modal handler starts, so hideFinished can find
		// it on the stack. The runnable goes to the handler, not to runOnClosed.
		show();
		modalDialogStack.push(this);
		Director.startRunningModalInputHandler(runnable);
		return this;
	}

	public void showNonModal(Runnable runWhenClosed) {
		// Non-modal dialogs are never pushed on the stack; the runnable runs after hideFinished
		// detaches the view.
		runOnClosed = runWhenClosed;
		show();
	}


	@Override
	public DialogView show() {
		Director.getKeyWindow().addSubview(this);
		Director.getKeyWindow().setSendKeyEvents(this, true);
		return this;
	}
	
	@Override
	public void dismiss() {
		// Key events stop at once, but the view stays on screen until the close sequence ends.
		Director.getKeyWindow().setSendKeyEvents(this, false);
		this.result = DialogResult.DISMISSED;
		dialogView.setSequence(dialogAnimation.getSequence(HIDE_SEQUENCE_NAME));
	}
	
	@Override
	public boolean keyPressed(KeyEvent event) {
		// 111 is the escape key code
		if(event.getKeyCode()==KeyEvent.KEY_ESCAPE && canDismissWithEscape()) {
			// ESCAPE is set after dismiss so it replaces DISMISSED.
			dismiss();
			this.result = DialogResult.ESCAPE;
		}
		// Reports every key as handled, not only escape.
		return true;
	}
	
	@Override
	public String getMessage() {
		return displayedMessage;
	}
}

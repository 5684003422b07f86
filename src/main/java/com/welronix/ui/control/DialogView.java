package com.welronix.ui.control;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.StringFetcher;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.event.KeyEvent;

/**
 * An abstract view representing all possible dialogs.
 * The actual implementation of this class is defined by a {@link DialogViewFactory}.
 */
public abstract class DialogView extends View {
	/**
	 * The types of buttons create dialogs.
	 */
	public enum DialogType {
		/** A dialog with a single OK button. */
		OK,
		/** A dialog with a OK and Cancel buttons. */
		OK_CANCEL,
		/** A dialog with a Yes and No buttons. */
		YES_NO,
		/** A dialog with a Yes, No, and Cancel buttons. */
		YES_NO_CANCEL,
		/**
		 * A dialog with a list of options.
		 * <p>
		 * The dialog text is the title, and the alternate titles
		 * are listed as the options.
		 */
		CUSTOM
	}
	
	/**
	 * The possible results from a DialogView.
	 */
	public enum DialogResult {
		/** The OK button was pressed */
		OK,
		/** The Cancel button was pressed */
		CANCEL,
		/** The Yes button was pressed */
		YES,
		/** The No button was pressed */
		NO,
		/** The dialog was escaped */
		ESCAPE,
		/** The dialog was dismissed programatically. */
		DISMISSED,
		/** An option not in the above list was selected (the actual option is returned using {@link DialogView#getCustomResult}). */
		OTHER
	}
	
	/**
	 * The interface for classes that create DialogViews.
	 */
	public interface DialogViewFactory {
		/**
		 * Creates a DialogView.
		 * 
		 * @param buttonType The type of dialog to create. See {@link DialogType} for a list of possible types.
		 * @param message The message to display in the dialog.
		 * @param alternateTitles <code>alternateTitles[i].toString()</code> is the title that should be used for each button. 
		 * @return The dialog.
		 */
		public DialogView createDialogView(DialogType buttonType, String message, Object ... alternateTitles);
	}
	
	/**
	 * The default factory. Passing null to setDialogViewFactory restores it.
	 */
	private static DialogViewFactory dialogViewFactory = BasicDialogView.FACTORY;

	public static void setDialogViewFactory(DialogViewFactory factory) {
		dialogViewFactory = (factory != null) ? factory : BasicDialogView.FACTORY;
	}

	public static DialogViewFactory getDialogViewFactory() {
		return dialogViewFactory;
	}
	
	/**
	 * Creates a fully configurable DialogView from the current {@link DialogViewFactory}.
	 * @param buttonType The buttons layout.
	 * @param message The message in the dialog.
	 * @param alternateTitles <code>titles[i].toString()</code> is the title of each button in the dialog.
	 * @return The DialogView created by the current factory.
	 */
	public static DialogView createDialog(DialogType buttonType, String message, Object ... alternateTitles) {
		return dialogViewFactory.createDialogView(buttonType, message, alternateTitles);
	}
	
	/**
	 * Show a DialogView with the specified buttons and message and wait for the user to dismiss it.
	 * @param buttonType The buttons layout.
	 * @param message The message in the dialog.
	 * @return The result the user selected.
	 */
	public static DialogResult showDialog(DialogType buttonType, String message) {
		// No alternate titles are passed, so the factory receives an empty array.
		DialogView v = createDialog(buttonType, message);
		if (v != null)
			return v.showModal().getResult();
		// Null only when the factory returned no dialog.
		return null;
	}
	
	/**
	 * Subclass constructor.
	 * @param buttonType The buttons layout.
	 * @param message The message in the dialog.
	 * @param titles <code>titles[i].toString()</code> is the title of each button in the dialog.
	 */
	protected DialogView(DialogType buttonType, String message, Object[] titles) {
		
	}
	/**
	 * Get the result the user specified.
	 */
	public DialogResult getResult() {
		return DialogResult.OTHER;
	}
	
	private boolean canDismissWithEscape = true;
	/**
	 * Set whether the user can dismiss the dialog with an escape event. By default all dialogs
	 * can be dismissed that way.
	 * @param canDismissWithEscape Whether escaping dismisses the dialog.
	 */
	public void setCanDismissWithEscape(boolean canDismissWithEscape) {
		this.canDismissWithEscape = canDismissWithEscape;
	}
	
	/**
	 * Returns whether the user can dismiss the dialog using an escape event.
	 */
	public boolean canDismissWithEscape() {
		return canDismissWithEscape;
	}
	
	/**
	 * This is final. Override dismissFromEscape instead. 
	 */
	@Override
	public final boolean escapePressed(KeyEvent e) {
		// When escaping is not allowed, false lets the escape event go elsewhere.
		if(canDismissWithEscape) {
			dismissFromEscape();
			return true;
		}
		return false;
	}
	
	/**
	 * Called when the dialog is escaped and may be dismissed that way.
	 * The default implementation does nothing.
	 */
	protected void dismissFromEscape() {
		
	}
	
	/**
	 * Dismiss the dialog.
	 */
	public abstract void dismiss();
	
	/**
	 * Show the DialogView without waiting for a result.
	 * @return The current DialogView.
	 */
	public abstract DialogView show();
	
	/**
	 * Show the DialogView blocking user input until the it is dismissed.
	 * @return The current DialogView.
	 */
	public abstract DialogView showModal();
	
	/**
	 * Get the message in the DialogView.
	 */
	public abstract String getMessage();
	
	/**
	 * Get the option chosen in a custom dialog.
	 * @return The result (or <code>null</code> if not a custom dialog).
	 */
	public Object getCustomResult() {
		return null;
	}
	/**
	 * A basic implementation of the DialogView using Android's {@link AlertDialog}.
	 * It is created through {@link BasicDialogView#FACTORY}, which is the default factory.
	 * <p>
	 * If you want to provide your own dialogs, extend {@link DialogView} and install your own
	 * factory with {@link DialogView#setDialogViewFactory(com.welronix.ui.control.DialogView.DialogViewFactory)}.
	 */
	private static class BasicDialogView extends DialogView implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		
		/**
		 * Used as the default factory and restored by setDialogViewFactory(null).
		 */
		private static final DialogViewFactory FACTORY = new DialogViewFactory() {
			
			@Override
			public DialogView createDialogView(DialogType buttonType, String message, Object...titles) {
				return new BasicDialogView(buttonType, message, titles);
			}
		};
		
		private boolean runningModal;
		private DialogResult result;
		private DialogType dialogType;
		private String message;
		private Object[] alternateTitles;
		private Object customResult;
		private AlertDialog dialog;

		protected BasicDialogView(DialogType buttonType, String message, Object[] titles) {
			super(buttonType, message, titles);
			
			this.dialogType = buttonType;
			this.message = message;
			this.alternateTitles = titles;
		}

		@Override
		public DialogView showModal() {
			show();
			// This flag makes dismiss, onCancel and onClick stop the modal input handler only when
			// showModal started it. Each of them clears the flag, so the handler is stopped at
			// most once.
			runningModal = true;
			Director.startRunningModalInputHandler();
			return this;
		}

		/**
		 * Title lookup order: the non-null alternate title at buttonIndex, then the string
		 * "DialogViewButton" + defaultTitle from the application strings, then defaultTitle
		 * itself. For example, "OK" looks up "DialogViewButtonOK".
		 */
		private String buttonTitle(String defaultTitle, int buttonIndex) {
			
			if (alternateTitles != null && alternateTitles.length > buttonIndex) {
				Object title = alternateTitles[buttonIndex];
				if (title != null)
					return title.toString();
			}
			StringFetcher strings = ConcreteApplication.getConcreteApplication().getStrings();
			if (strings != null) {
				String s = strings.getString("DialogViewButton" + defaultTitle);
				if (s != null)
					return s;
			}
			return defaultTitle;
		}
		
		private String[] getAlternateTitles() {
			// A custom dialog with no titles shows a single OK item.
			if (alternateTitles == null || alternateTitles.length == 0)
				return new String[] {buttonTitle("OK", 0)};
			
			String[] titles = new String[alternateTitles.length];
			for (int i = 0; i < alternateTitles.length; i++) {
				titles[i] = alternateTitles[i].toString();
			}
			return titles;
		}
		
		@Override
		public DialogView show() {

			AlertDialog.Builder builder = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication());
			// The back/cancel action follows canDismissWithEscape. When it is allowed, onCancel
			// records ESCAPE.
			builder.setMessage(message).setCancelable(canDismissWithEscape()).setOnCancelListener(this);
			
			switch(dialogType) {
			case OK:
				builder.setPositiveButton(buttonTitle("OK", 0), this);
				break;
				
			case OK_CANCEL:
				// Index 0 is always the positive button, 1 the negative and 2 the neutral;
				// alternateTitles are indexed in that order.
				builder.setNegativeButton(buttonTitle("Cancel", 1), this);
				builder.setPositiveButton(buttonTitle("OK", 0), this);
				break;
				
			case YES_NO:
				builder.setPositiveButton(buttonTitle("Yes", 0), this);
				builder.setNegativeButton(buttonTitle("No", 1), this);
				break;
				
			case YES_NO_CANCEL:
				builder.setNeutralButton(buttonTitle("Cancel", 2), this);
				builder.setPositiveButton(buttonTitle("Yes", 0), this);
				builder.setNegativeButton(buttonTitle("No", 1), this);
				break;
				
			case CUSTOM:
				// The message moves to the title and the items are the alternate titles' strings.
				// An item tap reports the item's index to onClick.
				builder.setMessage(null).setTitle(message).setItems(getAlternateTitles(), this);
				break;
			}
			
			// The dialog is created and shown on the UI thread, so the dialog field is set only
			// once this runnable has run.
			Director.runOnUiThread(new Runnable() {
				
				public void run() {
					dialog = builder.create();
					dialog.show();					
				}
			}, false);
			
			return  this;
		}
		
		@Override
		public void dismiss() {
			Director.runOnUiThread(new Runnable() {
				
				public void run() {
					dialog.dismiss();
				}
			}, false);
			// DISMISSED replaces any result recorded earlier.
			result = DialogResult.DISMISSED;
			if (runningModal) {
				Director.stopRunningModalInputHandler();
			}
			runningModal = false;
		}
		
		@Override
		public String getMessage() {
			return message;
		}
		
		@Override
		public DialogResult getResult() {
			return result;
		}
		
		@Override
		public Object getCustomResult() {
			return customResult;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			result = DialogResult.ESCAPE;
			if (runningModal)
				Director.stopRunningModalInputHandler();
			runningModal = false;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			switch(dialogType) {
			case OK:
				result = DialogResult.OK;
				break;
			
			case OK_CANCEL:
				// BUTTON1 is the positive button, so every other button counts as CANCEL.
				result = which == DialogInterface.BUTTON1 ? DialogResult.OK :  DialogResult.CANCEL;
				break;
				
			case YES_NO:
				// Any button other than the positive one counts as NO.
				result = which == DialogInterface.BUTTON1 ? DialogResult.YES : DialogResult.NO;
				break;
			
			case YES_NO_CANCEL:
				switch (which) {
				case DialogInterface.BUTTON1:
					result = DialogResult.YES;
					break;
				case DialogInterface.BUTTON2:
					result = DialogResult.NO;
					break;
				case DialogInterface.BUTTON3:
					result = DialogResult.CANCEL;
					break;
				default:
					result = DialogResult.OTHER;
					break;
				}
				break;
				
			case CUSTOM:
				result = DialogResult.OTHER;
				// For an item list, which is the item index, the same order getAlternateTitles
				// uses. If there is no matching title, customResult stays unchanged.
				if (alternateTitles != null && alternateTitles.length > which) {
					customResult = alternateTitles[which];
				}
				break;
			}
			// This is the callback's dialog parameter, not the field.
			dialog.dismiss();
			if (runningModal)
				Director.stopRunningModalInputHandler();
			runningModal = false;
		}
		
		
	}
}

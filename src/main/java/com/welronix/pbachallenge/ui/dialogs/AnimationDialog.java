/*
 * Builds and runs a dialog whose layout, texts and open/close motion come from a loaded animation.
 * It can be shown modally over a half-transparent black overlay, or non-modally. The constructor
 * writes the title, messages and button titles into every sequence and drops buttons that have no
 * title. It also captures a focus layer, which show pushes. dismiss plays the close sequence, and
 * the end of that sequence calls hideFinished. Modal dialogs share one static stack: hideFinished
 * pops every dismissed dialog from its top, then hands key events to the next dialog or resets the
 * scene's key view. A dialog built with a save game also hides itself on cloud save notifications
 * and later reappears or closes.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Stack;

public class AnimationDialog extends DialogView
{
    private static final String ANIMATION_NAME = "dialog.animation";
    
    private static final String CANCEL_STRING = "Cancel";
    private static final String NO_STRING = "No";
    private static final String OK_STRING = "OK";
    private static final String YES_STRING = "Yes";
    
    protected static final String LARGE_MESSAGE_NAME = "dialogContentLarge";
    protected static final String SMALL_MESSAGE_NAME = "dialogContentSmall";
    protected static final String LEFT_BUTTON_NAME = "button_grey_L";
    protected static final String RIGHT_BUTTON_NAME = "button_blue_R";
    protected static final String TITLE_NAME = "dialogTitle";
    
    protected static final String SHOW_SEQUENCE_NAME = "dialog open";
    protected static final String HIDE_SEQUENCE_NAME = "dialog close";
    
    /**
     * Shared by all modal instances. showModal pushes onto it, and hideFinished pops only while
     * the top entry is dismissed. A lower dialog dismissed first therefore stays on the stack
     * until every dialog above it closes.
     */
    private static Stack<AnimationDialog> modalDialogStack = new Stack<AnimationDialog>();

    private SaveGame saveGame; 
    private DialogType type;
    private String displayedMessage;
        
    /**
     * dismiss sets this to DISMISSED, and buttonClicked or cancelPressed then overwrite it after
     * calling dismiss. It stays null until one of these runs.
     */
    protected DialogView.DialogResult result;
    private boolean modal;
    private boolean dismissed;
    
    private String rightButtonTitle;
    private String leftButtonTitle;
    
    protected Animation dialogAnimation;
    protected AnimationView dialogView;
    private View blackBackground;
	/**
	 * Set when a save-not-ready notification took this dialog off a window, so saveReady knows it
	 * must restore or close it.
	 */
	private boolean restoreWhenSaveReady;
	private Runnable runOnClosed;
	private FocusLayer myLayer;
    
    /**
     * The extras are read only when at least five are given, in this order: save game, title,
     * large message, right button title, left button title. With fewer, all five stay null and the
     * constructor's defaults apply. A cast throws ClassCastException if an extra has another type.
     */
    public static final DialogViewFactory FACTORY = new DialogViewFactory()
    {
        @Override
        public DialogView createDialogView(DialogType type, String message, Object... extra)
        {
            SaveGame aSaveGame = null;
            String aTitle = null;
            String aLargeMessage = null;
            String aRightButtonTitle = null;
            String aLeftButtonTitle = null;
            if (extra!= null && extra.length >= 5)
            {
                aSaveGame = (SaveGame)extra[0];
                aTitle = (String)extra[1];
                aLargeMessage = (String)extra[2];
                aRightButtonTitle = (String)extra[3];
                aLeftButtonTitle = (String)extra[4];
            }
            
            return new AnimationDialog(type, message, aSaveGame, aTitle, aLargeMessage, aRightButtonTitle,
                    aLeftButtonTitle);
        }
    };
    
    /**
     * Passes the arguments as CUSTOM extras in the order FACTORY reads them. The cast assumes the
     * returned view is an AnimationDialog.
     */
    public static AnimationDialog createDialog(SaveGame aSaveGame, String aTitle, String aMessage, 
            String aLargeMessage, String aRightButtonTitle, String aLeftButtonTitle)
    {
        return (AnimationDialog)createDialog(DialogType.CUSTOM, aMessage, aSaveGame, aTitle, 
                                    aLargeMessage, aRightButtonTitle, aLeftButtonTitle);
    }
    
    /**
     * Returns null when no dialog was created; otherwise it returns whatever getResult holds once
     * showModal returns.
     */
    public static DialogResult showDialog(SaveGame aSaveGame, String aTitle, String aMessage, 
            String aLargeMessage, String aRightButtonTitle, String aLeftButtonTitle)
    {
        DialogView aDialog = createDialog(aSaveGame, aTitle, aMessage, aLargeMessage, 
                                                aRightButtonTitle, aLeftButtonTitle);
        if (aDialog != null)
            return aDialog.showModal().getResult();
        return null;
    }
    
    protected AnimationDialog(DialogType type, String aMessage, SaveGame aSaveGame, 
            String aTitle, String aLargeMessage, String aRightButtonTitle, String aLeftButtonTitle)
    {
        super(type, aMessage, null);
        this.type = type;
        if (this.type == DialogType.YES_NO_CANCEL) // YES_NO_CANCEL is shown as YES_NO
            this.type = DialogType.YES_NO;
        // The small message is set in every sequence of this animation. displayedMessage keeps the
        // text for getMessage and the crash report key.
        dialogAnimation = Animation.load(ANIMATION_NAME);
        
        displayedMessage = aMessage;
        updateContentString(SMALL_MESSAGE_NAME, Property.TEXT, aMessage);
        saveGame = aSaveGame;
        
        if (aTitle == null)
            aTitle = "Alert";
        if (aLargeMessage == null)
            aLargeMessage = "";
        // A null right title falls back to the type's button 0 text, for example OK for OK or Yes
        // for YES_NO. CUSTOM gets the empty default, which removes the button below.
        if (aRightButtonTitle == null)
            rightButtonTitle = getButtonTitle(0, "");
        else
            rightButtonTitle = aRightButtonTitle;
        
        if (aLeftButtonTitle == null)
            leftButtonTitle = getButtonTitle(1, "");
        else
            leftButtonTitle = aLeftButtonTitle;
        
        // A null or empty title removes the button view from the animation before any sequence is
        // set. An OK dialog with no left title therefore shows only the right button.
        if (leftButtonTitle == null || leftButtonTitle.length() == 0)
            dialogAnimation.removeView(dialogAnimation.getView(LEFT_BUTTON_NAME));
        if (rightButtonTitle == null || rightButtonTitle.length() == 0)
            dialogAnimation.removeView(dialogAnimation.getView(RIGHT_BUTTON_NAME));
        
        updateContentString(TITLE_NAME, Property.TEXT, aTitle);
        
        updateContentString(LARGE_MESSAGE_NAME, Property.TEXT, aLargeMessage);

        // Only a large message containing a line break sets its wrapping property to 1, in both
        // the open and close sequences. Single-line text keeps the animation's own setting.
        if (aLargeMessage.contains("\n"))
        {
            AnimationUtils.setProperty(dialogAnimation, SHOW_SEQUENCE_NAME, LARGE_MESSAGE_NAME, Property.WRAPPING, 1);
            AnimationUtils.setProperty(dialogAnimation, HIDE_SEQUENCE_NAME, LARGE_MESSAGE_NAME, Property.WRAPPING, 1);
        }
        
        dialogView = new AnimationView();
        dialogView.setDelegate(new AnimationDialogAnimationViewDelegate());
        
        // Put the dialog into a new layer on the focus manager
        FocusManager.getSharedManager().pushLayer();
        // The open sequence is set while the fresh layer is on top. The layer is then popped at
        // once and kept in myLayer, so show can push it and dismiss can remove it.
        dialogView.setSequence(dialogAnimation.getSequence(SHOW_SEQUENCE_NAME));
        myLayer = FocusManager.getSharedManager().popLayer();
        
        // The dialog covers the whole screen and the animation view is centred in it. The cast and
        // integer division round the offset down: a 1280-wide screen and a 500-wide view give x =
        // 390.
        setSize(Director.screenSize);
        addSubview(dialogView);
        dialogView.setPosition((int)(Director.screenSize.width - dialogView.getWidth()) / 2, 
        							(int)(Director.screenSize.height - dialogView.getHeight()) / 2);
        // Observers are registered by method name, so only dialogs tied to a save game react to
        // cloud save readiness.
        if (aSaveGame != null)
        {
        	NotificationCenter.getDefaultCenter().addObserver(this, "saveNotReady",
    				"SaveManagerCloudSaveNotReady", null);
        	NotificationCenter.getDefaultCenter().addObserver(this, "saveReady",
    				"SaveManagerCloudSaveReady", null);
        }
    }
    
    /**
     * Runs its work on the main thread. Only a dialog currently in a window is removed, stops
     * getting key events and loses its focus layer, and the flag records this for saveReady. A
     * dialog that is not on screen leaves the flag false.
     */
    private void saveNotReady(Notification notification)
    {
    	Director.runOnMainThread("saveNotReady", () ->
    	{
			restoreWhenSaveReady = getWindow() != null;
			if (restoreWhenSaveReady)
			{
				removeFromParent();
				Director.getKeyWindow().setSendKeyEvents(this, false);
				FocusManager.getSharedManager().removeLayer(myLayer);
			}
    	});
    }
    
    /**
     * Runs directly in the notification callback. If the current save game is still the one given
     * at construction, the dialog is shown again. Otherwise it ends as DISMISSED without the close
     * animation, dropping its overlay and calling hideFinished directly.
     */
    private void saveReady(Notification notification)
    {
    	if (restoreWhenSaveReady)
    	{
    		if (saveGame == SaveManager.getInstance().getCurrentSaveGame())
			{
				show();
			}
    		else
    		{
    			result = DialogResult.DISMISSED;
    			if (blackBackground != null)
    				blackBackground.removeFromParent();
    			hideFinished();
    		}
    	}
    }
    
    /**
     * Called when the close sequence ends or when saveReady gives up on the dialog. Setting
     * dismissed first lets the loop below pop this dialog if it is on top. Example: with A under B
     * and A dismissed earlier, B's finish pops B and then A, stopping two modal input handlers.
     */
    protected void hideFinished()
    {
        dismissed = true;
        if (modal)
        {
            while (!modalDialogStack.isEmpty() && modalDialogStack.peek().dismissed)
            {
                modalDialogStack.pop();
                Director.stopRunningModalInputHandler();
            }
        }
        // With no modal dialog left, a scene that implements KeyViewResetter gets its key view
        // reset. Otherwise the topmost remaining dialog receives key events again.
        if (modalDialogStack.isEmpty())
        {
            if (Director.getCurrentScene() instanceof KeyViewResetter)
                ((KeyViewResetter)Director.getCurrentScene()).resetKeyView();
        }
        else
        {
            Director.getKeyWindow().setSendKeyEvents(modalDialogStack.peek(), true);
        }
        removeFromParent();
        if (runOnClosed != null)
        	runOnClosed.run();
    }
    
    /**
     * Maps the right button to index 0 with a confirm sound, the left button to index 1, and
     * cancel to the Back handling. It ends the dialog when the close sequence finishes.
     */
    private class AnimationDialogAnimationViewDelegate extends AnimationDelegate
    {
        void rightButton()
        {
            SoundManager.playConfirm();
            buttonClicked(0);
        }
        
        void leftButton()
        {
            buttonClicked(1);
        }
        
        void cancel()
        {
            cancelPressed();
        }
        
        @Override
        public void didFinishSequence(AnimationView view, AnimationSequence sequence)
        {
            if (sequence.getName().equals(HIDE_SEQUENCE_NAME))
            {
                hideFinished();
            }
        }
        
        /**
         * Titles are applied as the animation configures each button view, so the titles chosen in
         * the constructor appear on whichever buttons remain.
         */
        @Override
        public void applyStaticConfig(AnimationView view, AnimatedViewInfo info, View viewToConfig)
        {
            super.applyStaticConfig(view, info, viewToConfig);
            if (info.getIdentifier().equals(LEFT_BUTTON_NAME))
            {
                ((AnimationButton)viewToConfig).setTitle(leftButtonTitle);
            }
            else if (info.getIdentifier().equals(RIGHT_BUTTON_NAME))
            {
                ((AnimationButton)viewToConfig).setTitle(rightButtonTitle);
            }
        }
    }

    /**
     * Elapsed time is scaled by the cheat-code factor before the animation advances. With a factor
     * of 2, a 0.25 s frame moves the animation 0.5 s.
     */
    @Override
    protected void update(float timeSinceLastUpdate)
    {
        super.update(timeSinceLastUpdate * CheatCodes.timeDistortionFactor);
    }
    
    private void updateContentString(String contentName, Property property, String contentString)
    {
        AnimationUtils.setPropertyInAllSequences(dialogAnimation, contentName, property, contentString);
    }
    
    /**
     * dismiss sets DISMISSED, so the button's result must be assigned after it for the result to
     * stick.
     */
    void buttonClicked(int buttonIndex)
    {
        dismiss();
        result = getButtonResult(buttonIndex);
    }
    
    /**
     * Index 0 is the right button and 1 the left. Because the constructor maps YES_NO_CANCEL to
     * YES_NO, such dialogs get Yes and No.
     */
    private String getButtonTitle(int button, String defaultTitle)
    {
        switch (type)
        {
            case OK:
                if (button == 0)
                    return OK_STRING;
                break;
            case OK_CANCEL:
                if (button == 0)
                    return OK_STRING;
                else if (button == 1)
                    return CANCEL_STRING;
                break;
            case YES_NO:
            case YES_NO_CANCEL:
                if (button == 0)
                    return YES_STRING;
                else if (button == 1)
                    return NO_STRING;
                else if (button == 2)
                    return CANCEL_STRING;
                break;
            default:
                break;
        }
        return defaultTitle;
    }
    
    /**
     * The OK type returns OK for any index. CUSTOM shares OK_CANCEL's mapping, so a custom
     * dialog's right button yields OK and its left button yields CANCEL, whatever their titles.
     */
    private DialogResult getButtonResult(int button)
    {
        switch (type)
        {
            case OK:
                return DialogResult.OK;
            case OK_CANCEL:
            case CUSTOM:
                if (button == 0)
                    return DialogResult.OK;
                else if (button == 1)
                    return DialogResult.CANCEL;
                return DialogResult.OTHER;
            case YES_NO:
            case YES_NO_CANCEL:
                if (button == 0)
                    return DialogResult.YES;
                else if (button == 1)
                    return DialogResult.NO;
                else if (button == 2)
                    return DialogResult.CANCEL;
                return DialogResult.OTHER;
        }
        return DialogResult.OTHER;
    }
    
    @Override
    public DialogResult getResult()
    {
        return result;
    }
    
    @Override
    public DialogView showModal()
    {
    	return showModal(null);
    }

    /**
     * The overlay is built once and reused until dismiss clears it. The dialog is pushed onto the
     * modal stack before the modal input handler starts; hideFinished stops one handler for each
     * dialog it pops.
     */
    public DialogView showModal(Runnable runAfterClose)
    {
        modal = true;
        
        // Add the dialog's overlay to the top of the active window.
        if (blackBackground == null)
        {
            blackBackground = new View();
            blackBackground.setBackgroundColor(0, 0, 0, 0.5f);
            blackBackground.setSize(Director.screenSize);
        }
        Director.addOverlayView(blackBackground);
        
        show();
        
        modalDialogStack.push(this);
        Director.startRunningModalInputHandler(runAfterClose);
        return this;
    }
    
    /**
     * A non-modal dialog gets no overlay and no stack entry. Its callback runs at the end of
     * hideFinished.
     */
    public void showNonModal(Runnable runOnClosed)
    {
        this.runOnClosed = runOnClosed;
        show();
    }
    
    /**
     * Records the message as a Crashlytics custom key, then adds the dialog to the key window,
     * routes key events to it and pushes its own focus layer. saveReady also calls this to bring
     * the dialog back.
     */
    @Override
    public DialogView show()
    {
    	FirebaseCrashlytics.getInstance().setCustomKey("last_dialog", displayedMessage);
        Director.getKeyWindow().addSubview(this);
        Director.getKeyWindow().setSendKeyEvents(this, true);
        
        // Push the dialog onto the focus manager
        FocusManager.getSharedManager().pushLayer(myLayer);
        return this;
    }
    
    /**
     * Clears the overlay so a later showModal builds a new one, stops key events, and starts the
     * close sequence. The dialog stays in its window until that sequence finishes and hideFinished
     * removes it.
     */
    @Override
    public void dismiss()
    {
        if(blackBackground != null)
        {
            blackBackground.removeFromParent();
            blackBackground = null;
        }
        Director.getKeyWindow().setSendKeyEvents(this, false);
        result = DialogResult.DISMISSED;
        dialogView.setSequence(dialogAnimation.getSequence(HIDE_SEQUENCE_NAME));
        
        // Remove the dialog from the focus manager
        FocusManager.getSharedManager().removeLayer(myLayer);
    }
    
    @Override
    public boolean keyPressed(KeyEvent event)
    {
        // Only the mapped Back key cancels. Every key is consumed, so none reach views behind the
        // dialog.
        int code = KeyEvent.KEY_MAP.get(event.getKeyCode(), event.getKeyCode());
        if(code == KeyEvent.KEY_BACK)
            cancelPressed();
        return true;
    }
    
    /**
     * When canDismissWithEscape is false, Back is swallowed and the dialog stays open. Otherwise
     * the dialog closes and its result ends as ESCAPE.
     */
    private void cancelPressed()
    {
        if (canDismissWithEscape())
        {
            dismiss();
            result = DialogResult.ESCAPE;
        }
    }
    
    @Override
    public String getMessage()
    {
        return displayedMessage;
    }
    
    public void setLargeMessage(String contentMessage)
    {
        updateContentString(LARGE_MESSAGE_NAME, Property.TEXT, contentMessage);
    }
    
    public void setSmallMessage(String contentMessage)
    {
        updateContentString(SMALL_MESSAGE_NAME, Property.TEXT, contentMessage);
    }
    
    /**
     * Reads the button's current title rather than the field, and returns null for an empty title.
     */
    public String getLeftButtonTitle()
    {
        AnimationButton button = (AnimationButton)getViewWithID(LEFT_BUTTON_NAME);
        String title = (String)button.getTitle();
        if (title != null && title.length() != 0)
            return title;
        return null;
    }
    
    /**
     * Also updates the field, so a later static configuration applies the same title. A null or
     * empty title hides the button rather than removing it.
     */
    public void setLeftButtonTitle(String title)
    {
        leftButtonTitle = title;
        AnimationButton button = (AnimationButton)getViewWithID(LEFT_BUTTON_NAME);
        button.setTitle(title);
        button.setVisible(title != null && title.length() > 0);
    }
    
    public String getRightButtonTitle()
    {
        AnimationButton button = (AnimationButton)getViewWithID(RIGHT_BUTTON_NAME);
        String title = (String)button.getTitle();
        if (title != null && title.length() != 0)
            return title;
        return null;
    }
    
    public void setRightButtonTitle(String title)
    {
        rightButtonTitle = title;
        AnimationButton button = (AnimationButton)getViewWithID(RIGHT_BUTTON_NAME);
        button.setTitle(title);
        button.setVisible(title != null && title.length() > 0);
    }
    
    /**
     * Implemented by scenes. Only resetKeyView is called here, when the last modal dialog closes.
     */
    public static interface KeyViewResetter
    {
        public void resetKeyView();
        public void pushKeyView(View aNewKeyView);
        public void popKeyView(View aPrevKeyView);
    }
}

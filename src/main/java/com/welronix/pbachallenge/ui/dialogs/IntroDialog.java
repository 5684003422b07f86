/*
 * Dialog shown to a new user: it logs the apparent frame rate when built, shows intro content
 * chosen by build type, and hides the left button so only "BOWL" remains. Closing it through its
 * delegate starts the first-time game once, whichever button closed it.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;

public class IntroDialog extends ContentDialog {
	public final SaveGame saveGame;
	private final GameScene gameSceneController;
	
	public IntroDialog(SaveGame saveGame, GameScene gameSceneController) {
		super(saveGame);
		this.saveGame = saveGame;
		this.gameSceneController = gameSceneController;
		// Records the current apparent frame rate along with the "New user dialog shown" event.
		Analytics.logEvent("New user dialog shown", Float.valueOf(Director.getApparentFrameRate()), "frameRate");
	}
	
	@Override
	protected String getContentFileName() {
	  
		// Superclean builds load a separate intro content animation.
		return MainApplication.getMainApplication().isSuperclean() ? "dialogcontent_intro_clean.animation" : "dialogcontent_intro_android.animation";
	}
	
	@Override
	protected String getDialogTitle() {
		return "Welcome to PBA Bowling Challenge!";
	}
	
	@Override
	protected String getLeftButtonTitle() {
		return "No";
	}
	
	@Override
	protected void dialogWillAppear() {
		super.dialogWillAppear();
		// Remove the left button from the dialog
		getAnimation().removeView(getAnimation().getView("button_grey_L"));
	}
	
	@Override
	protected String getRightButtonTitle() {
		return "BOWL";
	}
	
	@Override
	protected DialogDelegate createDelegate() {
		return new IntroDialogDelegate();
	}
	
	public class IntroDialogDelegate extends DialogDelegate {
		/**
		 * Guards against calling firstTimeGame again if dismiss runs more than once.
		 */
		private boolean willDoFirstTimeGame = true;
		
		public IntroDialogDelegate() {
		}
		
		@Override
		protected AnimationSequence getCustomViewSequence(AnimationView animationView, AnimatedViewInfo contentNode, AnimationView parentView, Animation animation) {
			return animation.getSequence("content");
		}
		
		@SuppressWarnings("unused")
		public void rightButton() {
			dismiss();
		}
		
		@Override
		public void leftButton() {
			dismiss();
		}
		
		@Override
		public void dismiss() {
			super.dismiss();
			if (willDoFirstTimeGame) {
				willDoFirstTimeGame = false;
				// Runs after the dialog's own dismissal so the game starts once the dialog is
				// closing.
				gameSceneController.firstTimeGame(null);
			}
		}
	}
}

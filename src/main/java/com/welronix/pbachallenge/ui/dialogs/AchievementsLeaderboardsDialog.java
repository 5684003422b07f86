/*
 * Shows a "Game Services" content dialog with a single Close button and buttons that open the
 * achievements and leaderboards screens. The delegate picks the "contentNoQuests" sequence and
 * builds the two buttons itself. When Google game services are missing, those buttons use their
 * "basic" images instead. The right-hand button view is removed each time the dialog appears.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.AchievementManager;
import com.welronix.pbachallenge.gameservices.LeaderboardsManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;

public class AchievementsLeaderboardsDialog extends ContentDialog
{
	public AchievementsLeaderboardsDialog(SaveGame save)
	{
		super(save);
	}
	
	@Override
	protected Dialog.DialogDelegate createDelegate() {
		return new AchievementsLeaderboardsDialogDelegate();
	}

	@Override
	protected String getContentFileName() {
		return "dialogcontent_achievementsleaderboards.animation";
	}

	@Override
	protected String getLeftButtonTitle() {
		return "Close";
	}
	@Override
	protected String getDialogTitle() {
		return "Game Services";
	}

	@Override
	protected void dialogWillAppear() {
		// The base setup runs first so the animation exists before the right button view is looked
		// up and removed.
		super.dialogWillAppear();

		AnimatedViewInfo rightButton = getAnimation().getView("button_blue_R");
		getAnimation().removeView(rightButton);
	}

	public class AchievementsLeaderboardsDialogDelegate extends DialogDelegate
	{
		@Override
		protected AnimationSequence getCustomViewSequence(AnimationView animationView,
				AnimatedViewInfo viewInfo, AnimationView contentAnimationView,
				Animation contentAnimation)
		{
			// Always uses the no-quests layout, whatever the content animation holds.
			return contentAnimation.getSequence("contentNoQuests");
		}
		private void quests()
		{
			
		}
		
		private void achievements()
		{
			AchievementManager.showAchievements();
		}
		
		private void leaderboards()
		{
			LeaderboardsManager.showLeaderboards();
		}

		private void rightButton() {
			dismiss();
		}

		@Override
		protected View createCustomView(String contentName,
				Dictionary metaData, AnimationView contentAnimationView,
				AnimatedViewInfo viewInfo)
		{
			String identifier = viewInfo.getIdentifier();
			// Only these two identifiers get custom buttons; any other view falls through to the
			// base delegate.
			if(identifier.equals("button_achievements"))
			{
				return makeButton("button_achievements.animation",
						"button_achievements.ctx",
						"button_achievements_basic.ctx",
						"button_achievements_down.ctx",
						"button_achievements_down_basic.ctx",
						"achievements");
			}
			else if(identifier.equals("button_leaderboards"))
			{
				return makeButton("button_leaderboards.animation",
						"button_leaderboards.ctx",
						"button_leaderboards_basic.ctx",
						"button_leaderboards_down.ctx",
						"button_leaderboards_down_basic.ctx",
						"leaderboards");
			}
			
			return super.createCustomView(contentName, metaData, contentAnimationView, viewInfo);
		}
		
		/**
		 * Loads the button animation and wraps it in an AnimationButton. The target is this
		 * delegate plus targetName, which here matches the private achievements() or
		 * leaderboards() method, so renaming either means changing the string too.
		 */
		private View makeButton(String animationFileName, String normalContextName, String normalBasicContextName, String downContextName, String downBasicContextName, String targetName)
		{
			Animation button = Animation.load(animationFileName, true);
			boolean hasGoogleServices = MainApplication.getMainApplication().hasGoogleGameServices();
			// Without Google game services, both the normal and pressed images are replaced with
			// their basic versions. The "up" and "down" sequences are then pointed at those basic
			// images, so both button states change.
			if(!hasGoogleServices)
			{
				AnimationUtils.addSubstituteImage(button, downContextName, downBasicContextName);
				AnimationUtils.addSubstituteImage(button, normalContextName, normalBasicContextName);
				AnimationUtils.setProperty(button, "up", "button", AnimationSequence.Property.IMAGE_NAME, normalBasicContextName);
				AnimationUtils.setProperty(button, "down", "button", AnimationSequence.Property.IMAGE_NAME, downBasicContextName);
			}
			AnimationButton animationButton = new AnimationButton(button);
			
			animationButton.setTarget(this, targetName);
			return animationButton;

		}
	}
}

/*
 * Builds the bottom-right menu tab, whose buttons come from an animation: a no-social layout when
 * isSuperclean is true, and otherwise the full layout, with two buttons dropped on the TV variant.
 * The inner delegate creates the custom buttons and receives their presses by method name, because
 * setTarget and the notification observer are given strings that match its private methods. show
 * and hide check onScreen and switch between the menuTabIn and menuTabOut sequences while adding
 * or removing focus items. The tab detaches itself only after menuTabOut finishes.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.AchievementManager;
import com.welronix.pbachallenge.gameservices.LeaderboardsManager;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.dialogs.AboutView;
import com.welronix.pbachallenge.ui.dialogs.AchievementsLeaderboardsDialog;
import com.welronix.pbachallenge.ui.dialogs.InboxDialog;
import com.welronix.pbachallenge.ui.dialogs.InstructionsView;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class MainMenuButtonsTab extends View implements GameScene.GameSceneView {
	private Animation animation;
	final public SaveGame saveGame;
	private AnimationView animationView;
	private MainMenuButtonsAnimationDelegate delegate;
	private boolean onScreen;

	private class MainMenuButtonsAnimationDelegate extends AnimationDelegate {
		
	    private void instructions() {
	        new InstructionsView(saveGame).display();
	    }
	    
	    private void achievements() {
	    	AchievementManager.showAchievements();
	    }
	    
	    private void leaderboards() {
	    	LeaderboardsManager.showLeaderboards();
	    }
	    
	    private void facebook() {
	        AchievementManager.unlock(AchievementManager.StandardAchievement.FACEBOOK);
	        MainApplication.getMainApplication().gotoURL("http://www.publisher.example/redir/pbavc_android_facebook.html");
	    }
	    
	    private void twitter() {
	        AchievementManager.unlock(AchievementManager.StandardAchievement.TWITTER);
	        MainApplication.getMainApplication().gotoURL("http://www.publisher.example/redir/pbavc_android_twitter.html");
	    }
	    
	    private void aboutScreen() {
	    	new AboutView(saveGame).display();
	    }
	    
	    private void achievementsLeaderboards() {
	        new AchievementsLeaderboardsDialog(saveGame).display();
	    }
	    
	    private void quests() {
	    	
	    }
	    
	    private void social() {
	        new InboxDialog(saveGame).display();
	    }
	    
	    private void settings() {
	        // Clears focus so nothing on the closing menu stays selected, closes the main menu,
	        // and waits for its disappearance notification before the settings menu is created.
	        FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
	        layer.setDefaultFocus(null);
	        layer.setFocus((FocusableItem)null, FocusDisplayer.NavigationType.PROGRAMMATIC);
	        saveGame.gameScene.getMainMenu().setOnScreen(false);
	        NotificationCenter.getDefaultCenter().addObserver(this, "showSettingsAfterMenuClose", "PBMainMenuViewDidDisappear", null);
	    }
                
	    private void showSettingsAfterMenuClose(Notification note) {
                // Unregistering first means each settings press opens one settings menu, even if
                // the main menu disappears again later.
                NotificationCenter.getDefaultCenter().removeObserver(this, "PBMainMenuViewDidDisappear", null);
                SettingsMenuView settings = new SettingsMenuView(saveGame);
	        saveGame.gameScene.addSubview(settings);
	        settings.setOnScreen(true);
        }
        
		public void didFinishSequence(AnimationView animationView,
				AnimationSequence sequence) {
			// Only the out sequence detaches the tab, so hide leaves it attached until the exit
			// animation completes.
			if (sequence.getName().equals("menuTabOut")) {
				MainMenuButtonsTab.this.removeFromParent();
			}
		}
		
		protected View createCustomView(String identifier, Dictionary info, AnimationView animationView, AnimatedViewInfo avi) {
	        	// Matches on the animated view's identifier rather than the identifier argument;
	        	// names that match nothing fall back to the base delegate.
	        	String viewName = avi.getIdentifier();
			if (viewName.equals("button_achievements")) {
				return makeButton("button_achievements.animation","button_achievements.ctx", "button_achievements_basic.ctx", 
						"button_achievements_down.ctx","button_achievements_down_basic.ctx", "achievements");
			}
			if (viewName.equals("button_leaderboards")) {
				return makeButton("button_leaderboards.animation","button_leaderboards.ctx", "button_leaderboards_basic.ctx", 
						"button_leaderboards_down.ctx","button_leaderboards_down_basic.ctx", "leaderboards");                                    
			}
			if (viewName.equals("button_button_achievementsleaderboards")) {
					// Without game services, the combined button reuses the achievements animation
					// but still targets achievementsLeaderboards.
					Animation anim = Animation.load(MainApplication.getMainApplication().hasGoogleGameServices() ? "button_achievementsleaderboards.animation" :  "button_achievements.animation", true);
					AnimationButton button = new AnimationButton(anim);
					button.setTarget(this, "achievementsLeaderboards");
					return button;
			}

			if (viewName.equals("button_mail")) {
				return new InboxButton();
			}
		    
		    return super.createCustomView(identifier, info, animationView, avi);
		}
		
		private View makeButton(String animationName, String upContextName, String upsubstituteContextName, 
				String downContextName, String downSubstituteContextName, String target) {
			Animation anim = Animation.load(animationName, true);
			// Without game services, substitute images are registered for both states, and the
			// button image of the up and down sequences is pointed at them.
			if (!MainApplication.getMainApplication().hasGoogleGameServices()) {
				AnimationUtils.addSubstituteImage(anim, downContextName, downSubstituteContextName);
				AnimationUtils.addSubstituteImage(anim, upContextName, upsubstituteContextName);

				AnimationUtils.setProperty(anim, "up", "button", AnimationSequence.Property.IMAGE_NAME, upsubstituteContextName);
				AnimationUtils.setProperty(anim, "down", "button", AnimationSequence.Property.IMAGE_NAME, downSubstituteContextName);
			}

			AnimationButton button = new AnimationButton(anim);
			button.setTarget(this, target);
			return button;
		}
		
		public void updateCustomView(String identifier, Dictionary info, AnimationView animationView, AnimatedViewInfo avi, View customView) {
		    // The inbox and the two prebuilt buttons skip the base update; the mail button gets
		    // the base update and then configureAnimation.
		    if (identifier.equals("inbox")) {
		        return;
		    }
		    
		    String viewName = avi.getIdentifier();
		    if (viewName.equals("button_achievements") ||
		            viewName.equals("button_leaderboards")) {
		        return;
		    }
		    
			super.updateCustomView(identifier, info, animationView, avi, customView);
			
		    if (viewName.equals("button_mail")) {
		        ((InboxButton)customView).configureAnimation();
		    }
		}

	}

        
	public MainMenuButtonsTab(SaveGame saveGame) {
		this.saveGame = saveGame;
		MainApplication mainApp = MainApplication.getMainApplication();
		if (mainApp.isSuperclean()) {
			animation = Animation.load("menuTabNoSocial.animation", true);
		} else {
		    animation = Animation.load("menuTab.animation", true);
                
		    if (MainApplication.getMainApplication().isTVVariant()) {
		    	animation.removeView(animation.getView("button_facebook"));
		    	animation.removeView(animation.getView("button_twitter"));
		    }
		}
		
		// When the no-social layout is used or URLs cannot be opened, upward navigation from each
		// listed button goes to button_plus2; the quests button is changed only in the
		// game-services layout that contains it.
		if (mainApp.isSuperclean() || !mainApp.canViewURLs()) {
		    String seqName;
		    
		    if (mainApp.hasGoogleGameServices())
		    	seqName = "menuTabContentGoogle";
		    else
		    	seqName = "menuTabContent";
		    
			AnimationUtils.setStaticProperty(animation, seqName, "button_info", "nextUp", "button_plus2");
			AnimationUtils.setStaticProperty(animation, seqName, "button_achievements", "nextUp", "button_plus2");
			AnimationUtils.setStaticProperty(animation, seqName, "button_leaderboards", "nextUp", "button_plus2");
			AnimationUtils.setStaticProperty(animation, seqName, "button_settings", "nextUp", "button_plus2");
			if (mainApp.hasGoogleGameServices())
				AnimationUtils.setStaticProperty(animation, seqName, "button_quests", "nextUp", "button_plus2");
			AnimationUtils.setStaticProperty(animation, seqName, "instructionsButton", "nextUp", "button_plus2");
		}
		        

		animationView = new AnimationView();
		delegate = new MainMenuButtonsAnimationDelegate();
		animationView.setDelegate(delegate);
		addSubview(animationView);
		animationView.setSequence(animation.getSequence("menuTabIn"));
		sizeToFit();
		// Anchors the tab to the bottom-right corner, so a 300 by 200 tab on a 1280 by 720 screen
		// sits at (980, 520).
		setPosition(Director.screenSize.width - getWidth(), Director.screenSize.height - getHeight());
		setPassThroughTouches(true);
		animationView.setPassThroughTouches(true);
	}


	public void show() {
		if (!onScreen) {
		// The tab is added to the scene again on each show because the out sequence detaches it
		// after hide.
		saveGame.gameScene.addSubview(this);
		onScreen = true;
		animationView.setSequence(animation.getSequence("menuTabIn"));
		delegate.updateAllFocusItems(animationView);
		}
	}
	
	public void hide() {
		if (onScreen) {
	    onScreen = false;
		animationView.setSequence(animation.getSequence("menuTabOut"));
		delegate.removeAllFocusItems(animationView);
		}
	}
	
	public float getTabHeight() {
	    // Returns the height of the content sequence for the current game-services layout, not the
	    // height of the whole tab.
	    return animation.getSequence(MainApplication.getMainApplication().hasGoogleGameServices() ? "menuTabContentGoogle" : "menuTabContent").getSize(null).height;
	}
	
	public float getSideWidth() {
	    AnimationSequence seq = animation.getSequence("menuSideContent");
	    // Layouts without a side content sequence report a width of zero.
	    if (seq == null)
	        return 0;
	    return seq.getSize(null).width;
	}


	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.MENU;
	}

}

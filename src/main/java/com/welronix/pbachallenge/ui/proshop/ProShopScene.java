/*
 * Shows the pro shop as a scene that switches between screens in response to tasks. It keeps a
 * stack of earlier tasks for back navigation and a parallel stack of their on-finish callbacks.
 * Each task is matched to a screen by the screen factories or handled by them directly. An
 * AnimationContext describes each screen change until the incoming screen's didAppear runs, either
 * at once when the scene is in a window or later in sceneDidAppear. Removing the last task asks
 * ProShop to hide the shop. A banner ad is also kept in the scene, with a locally loaded backup ad
 * when the ad point has no ad.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.ads.AdPoint;
import com.welronix.ads.AdPointDelegate;
import com.welronix.ads.BannerAdPoint;
import com.welronix.ads.concreteads.AdView;
import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.proshop.screens.AnimationViewScreen;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.view.Scene;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;

import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class ProShopScene extends Scene implements AdPointDelegate, TopBar.TopBarDisplayingScene, AnimationDialog.KeyViewResetter {
	public static final float ANIMATION_SCALE_FACTOR = Layout.DEFAULT_IMAGE_SCALE;
	
	/**
	 * Describes one screen change; it stays in currentAnimationContext from the start of a
	 * transition until the incoming screen's didAppearInternal has run.
	 */
	public static final class AnimationContext {
		public final ProShopScreen<?> outgoingScreen, incomingScreen;
		public final ProShopTask outgoingTask, incomingTask;
		public boolean navigatingForward;
		
		private AnimationContext(ProShopScreen<?> outgoing, ProShopTask outgoingTask, ProShopScreen<?> incoming, ProShopTask incomingTask, boolean navigatingForward) {
			outgoingScreen = outgoing;
			incomingScreen = incoming;
			this.outgoingTask = outgoingTask;
			this.incomingTask = incomingTask;
			this.navigatingForward = navigatingForward;
		}
	}
	
	public final ProShop proShop;
	
	private AnimationContext currentAnimationContext;
	private View currentView;
	private ProShopScreen<?> currentScreen;
	/**
	 * Tasks beneath the current one, oldest first; the current task lives on currentScreen and is
	 * not on this stack.
	 */
	private Stack<ProShopTask> taskStack;
	private List<ProShopScreenFactory> screenFactories;
	private Runnable currentTaskFinishedRunnable;
	/**
	 * Parallel to taskStack: each entry is the finish callback of the task at the same depth,
	 * pushed even when null so both stacks pop together.
	 */
	private Stack<Runnable> onTaskFinishRunnables;
	
	private FocusLayer proShopLayer;
	
	public ProShopScene(ProShop proShop) {
		this.proShop = proShop;
		taskStack = new Stack<ProShopTask>();
		onTaskFinishRunnables = new Stack<Runnable>();
		screenFactories = Collections.singletonList((ProShopScreenFactory)new ProShopScreenFactory.Implementation(proShop));
	}
	
	public AnimationContext getCurrentAnimationContext() {
		return currentAnimationContext;
	}
	
	/**
	 * Set when an appearance reuses an existing network ad, so the next appearance requests a
	 * fresh one; adDidReceiveAd sets it only when the ad arrives while this scene is current.
	 */
	private boolean needNewAdOnAppear;
	private AdView backupAd;
	private boolean backupAdVisible;
	private boolean networkAdVisible;
	/**
	 * Master switch taken from the current screen's getHidesBannerAd; while it is set, the two
	 * visibility flags still record the wanted ad, but no ad view is attached.
	 */
	private boolean allBannerAdsHidden;
	
	public void sceneWillAppear(boolean fromLeft) {
		BannerAdPoint bannerAdPoint = AdManager.getBannerAdPoint();
		if (bannerAdPoint != null) {
			bannerAdPoint.setDelegate(this);
			boolean showBackup = bannerAdPoint.getCurrentAdType() == null;
			setBackupAdVisible(showBackup);
			setNetworkAdVisible(!showBackup);
			if (needNewAdOnAppear || showBackup) {
				bannerAdPoint.requestFreshAd();
			} else {
				needNewAdOnAppear = true;
			}
		}
	}
	
	public void sceneDidDisappear(boolean toLeft) {
		// Covers the scene leaving the Director stack some other way while the shop still counts
		// as visible, so task callbacks run and the shop state is reset.
		if (!Director.getSceneStack().contains(this) && proShop.isProShopVisible()) {
			proShop.closeProShop();
		}
		rebuildRenderableChildren();
		proShopLayer = null;
    }
	
	public void adDidReceiveAd(AdPoint adPoint) {
		BannerAdPoint bannerAdPoint = AdManager.getBannerAdPoint();
		setBackupAdVisible(false);
		setNetworkAdVisible(true);
		positionAd(bannerAdPoint.getView());
		needNewAdOnAppear = (Director.getCurrentScene() == this);
	}
	
	private void positionAd(View adView) {
		Size adSize = adView.getSize();
		// y = height − 0.78125·height − adHeight; for a screen 640 high the shift is 500, so y =
		// 140 − adHeight.
		float shiftHeight = Director.screenSize.height * 0.78125f;
		adView.setPosition(0, Director.screenSize.height - shiftHeight - adSize.height);
	}
	
	private void addBackupAdToScene() {
		if (backupAd == null) {
			backupAd = new AdView("dummyAdPointName");
			float height = 243 * AdManager.BANNER_AD_SCALE;
			backupAd.setAdContentSize(new Size(Director.screenSize.width, height));
			Dictionary adMetadata = Dictionary.getDictionaryNamed("defaultProshopAdMetadata.plist");
			backupAd.loadAd(adMetadata);
		}
		// Index 0 places the ad ahead of the screen views that are later added with addSubview.
		insertSubview(backupAd, 0);
		positionAd(backupAd);
	}
	
	/**
	 * Records which ad is wanted; the view is attached only while ads are not all hidden, and
	 * setAdHidden re-adds it when they are unhidden.
	 */
	private void setBackupAdVisible(boolean visible) {
		if (backupAdVisible != visible) {
			backupAdVisible = visible;
			if (backupAdVisible && !allBannerAdsHidden) {
				addBackupAdToScene();
			} else {
				if (backupAd != null) {
					backupAd.removeFromParent();
				}
			}
		}
	}
	
	private void addNetworkAdToScene() {
		BannerAdPoint bannerAdPoint = AdManager.getBannerAdPoint();
		insertSubview(bannerAdPoint.getView(), 0);
		positionAd(bannerAdPoint.getView());
	}
	
	private void setNetworkAdVisible(boolean visible) {
		if (networkAdVisible != visible) {
			networkAdVisible = visible;
			if (visible && !allBannerAdsHidden) {
				addNetworkAdToScene();
			} else {
				BannerAdPoint bannerAdPoint = AdManager.getBannerAdPoint();
				if (bannerAdPoint != null) {
					bannerAdPoint.getView().removeFromParent();
				}
			}
		}
	}
	
	private void setAdHidden(boolean hidden) {
		if (allBannerAdsHidden != hidden) {
			allBannerAdsHidden = hidden;
			if (allBannerAdsHidden) {
				if (backupAd != null) {
					backupAd.removeFromParent();
				}
				BannerAdPoint bannerAdPoint = AdManager.getBannerAdPoint();
				if (bannerAdPoint != null) {
					bannerAdPoint.getView().removeFromParent();
				}
			} else {
				// The backup ad takes precedence. Both flags are set by calls in opposite pairs,
				// so at most one of them is true.
				if (backupAdVisible) {
					addBackupAdToScene();
				} else if (networkAdVisible) {
					addNetworkAdToScene();
				}
			}
		}
	}
	
	public void pushTask(ProShopTask task, Runnable onFinished) {
		Director.assertMainThread();
		transitionToTask(task, onFinished, true);
	}

	public void popTask() {
		Director.assertMainThread();
		// Back targets the top task of the stack, which removeTasks(1) in transitionToScreen then
		// pops; with an empty stack the target is null, and the shop closes.
		transitionToTask(taskStack.isEmpty() ? null : taskStack.peek(), null, false);
	}
	
	public void popAllTasks() {
		// Runs the finish callbacks of every stacked task and empties the stack. The null
		// transition then drops the current screen, and its removeTasks(1), finding the stack
		// empty, hides the shop.
		removeTasks(taskStack.size());
		transitionToTask(null, null, false);
	}
	
	public boolean isDisplayingContent() {
		return currentScreen != null;
	}
	
	@Override
	protected void update(float dt) {
		// Time passed on to the scene is scaled by CheatCodes.timeDistortionFactor.
		super.update(dt * CheatCodes.timeDistortionFactor);
	}
	
	/**
	 * A factory screen takes priority; only a task with no screen goes to handleTaskWithoutScreen.
	 * If no factory handles the task, an error dialog is shown and the screen and stacks stay as
	 * they were. A null task skips both loops and goes straight to transitionToScreen.
	 */
	private void transitionToTask(ProShopTask newTask, Runnable onFinished, boolean navigatingForward) {
		ProShopScreen<?> newScreen = null;
		if (newTask != null) {
			for (ProShopScreenFactory factory : screenFactories) {
				if ((newScreen = factory.getScreenForTask(newTask, this)) != null) {
					break;
				}
			}
		}
		if (newScreen == null && newTask != null) {
			boolean handledTask = false;
			for (ProShopScreenFactory factory : screenFactories) {
				if (factory.handleTaskWithoutScreen(newTask, this)) {
					handledTask = true;
					break;
				}
			}
			if (!handledTask) {
				showGenericError();
			} else {
				if (navigatingForward) {
					logProShopNavigation(newTask, null);
				}
			}
		} else {
			if (navigatingForward) {
				logProShopNavigation(newTask, newScreen);
			}
			transitionToScreen(newScreen, newTask, onFinished, navigatingForward);
		}
	}
	
	private void logProShopNavigation(ProShopTask newTask, ProShopScreen<?> newScreen) {
		String destination = newScreen == null ? null : newScreen.getScreenIdentifier();
		if (destination == null) {
			destination = newTask.getScreenIdentifier();
		}
		if (destination == null) {
			Assert.isTrue(false, "No destination for task: %s", newTask);
			destination = "none";
		}
		String task = newTask.getTask().taskString();
		String itemIdentifier = newTask.getItem() == null ? null : newTask.getItem().getIdentifier();
		if (itemIdentifier == null) {
			itemIdentifier = "none";
		}
		String source = newTask.getSource();
		if (source == null) {
			source = "none";
		}
		// Each value is followed by its key name.
		Analytics.logEvent("Pro Shop Navigated", source, "source", 
				destination, "destination", 
				task, "task", 
				itemIdentifier, "item",
				Director.getApparentFrameRate(), "frameRate");
	}
	
	public static void showGenericError() {
		AnimationDialog.showDialog(null, "Error", "Your request could not be processed", "Error", "OK", null);
	}
	
	/**
	 * Chains callbacks so both run, the earlier one first; a null new callback leaves the current
	 * one unchanged.
	 */
	private void combineOnFinishRunnables(final Runnable newRunnable) {
		if (newRunnable != null) {
			final Runnable oldRunnable = currentTaskFinishedRunnable;
			if (oldRunnable != null) {
				currentTaskFinishedRunnable = new Runnable() {
					public void run() {
						oldRunnable.run();
						newRunnable.run();
					}
				};
			} else {
				currentTaskFinishedRunnable = newRunnable;
			}
		}
	}
	
	private void transitionToScreen(final ProShopScreen<?> newScreen, ProShopTask newTask, Runnable newOnFinished, boolean navigating) {
		// Same screen identifier: the screen stays, only its task changes, and neither stack is
		// touched.
		if (currentScreen != null && newScreen != null && currentScreen.getScreenIdentifier().equals(newScreen.getScreenIdentifier())) {
			combineOnFinishRunnables(newOnFinished);
			currentScreen.setCurrentTask(newTask);
		} else {
			ProShopTask outgoingTask = currentScreen == null ? null : currentScreen.getCurrentTask();
			currentAnimationContext = new AnimationContext(currentScreen, outgoingTask, newScreen, newTask, navigating);

			ProShopScreen<?> outgoingScreen = currentAnimationContext.outgoingScreen;
			final ProShopScreen<?> incomingScreen = currentAnimationContext.incomingScreen;
			// Either screen can veto the change: an outgoing veto cancels only the outgoing
			// screen, an incoming veto cancels both, and apart from currentAnimationContext
			// nothing changes.
			if (outgoingScreen != null && !outgoingScreen.shouldDisappear()) {
				outgoingScreen.transitionCanceled();
			} else if (incomingScreen != null && !incomingScreen.shouldAppear()) {
				if (outgoingScreen != null) {
					outgoingScreen.transitionCanceled();
				}
				incomingScreen.transitionCanceled();
			} else {
				if (outgoingScreen != null) {
					outgoingScreen.willDisappearInternal();
				}
				if (incomingScreen != null) {
					incomingScreen.willAppearInternal();
				}
				if (currentView != null) {
					currentView.removeFromParent();
				}
				currentScreen = null;
				
				if (outgoingScreen != null) {
					outgoingScreen.didDisappearInternal();
				}
				
				if (navigating) {
					// If the new task is already on the stack, pop back to it instead of pushing.
					boolean popping = false;
					int taskCount = 0;
					
					// Stack iteration runs from bottom to top, so taskCount is the 1-based depth
					// of the match. With stack [A, B, C] and current task D, pushing B gives
					// taskCount 2 and removes 3 + 1 − 2 = 2 entries: D's and C's callbacks run, C
					// and B are popped, and [A] remains with B's callback current.
					for (ProShopTask task : taskStack) {
						taskCount++;
						if (newTask.equals(task)) {
							popping = true;
							break;
						}
					}
					
					if (popping) {
						removeTasks(taskStack.size() + 1 - taskCount);
						navigating = false;
					}
					
					// Forward: the outgoing task and its callback go onto the stacks, and the new
					// callback becomes current; with no previous screen nothing is pushed.
					if (navigating) {
						if (currentAnimationContext.outgoingTask != null) {
							taskStack.push(currentAnimationContext.outgoingTask);
							onTaskFinishRunnables.add(currentTaskFinishedRunnable);
						}
						currentTaskFinishedRunnable = newOnFinished;
					} else {
						combineOnFinishRunnables(newOnFinished);
					}
				} else {
					// Back: runs the current callback and pops the target task; if the stack is
					// empty, this hides the shop.
					removeTasks(1);
				}
				
				currentView = (incomingScreen == null) ? null : incomingScreen.getView();
				currentScreen = incomingScreen;
				if (currentView != null) {
					addSubview(currentView);
					AnimationViewScreen.positionView(currentView);
					setAdHidden(currentScreen.getHidesBannerAd());
				}
				// Without a window, didAppear is deferred to sceneDidAppear, which reads the
				// context kept here.
				if (getWindow() != null) {
					if (incomingScreen != null) {
						incomingScreen.didAppearInternal();
					}
					currentAnimationContext = null;
				}
			}
		}
	}
	
	public void setLayer(FocusLayer proShopLayer) {
		this.proShopLayer = proShopLayer;
	}
	
	public void sceneDidAppear(boolean fromLeft) {
		// The layer that ProShop.openToTask set is pushed on the focus manager only now that the
		// scene is showing, and cleared so it is pushed just once.
		FocusLayer layer = proShopLayer;
		if (layer != null) {
			FocusManager.getSharedManager().pushLayer(layer);
			proShopLayer = null;
		}
		if (currentAnimationContext != null && currentAnimationContext.incomingScreen != null) {
			currentAnimationContext.incomingScreen.didAppearInternal();
			currentAnimationContext = null;
		}
		MainApplication.getMainApplication().consumeCompletedPurchases(proShop.saveGame);
	}
	
	/**
	 * Each step runs and clears the current finish callback, then makes the next stacked task's
	 * callback current. Running out of stacked tasks hides the shop and returns, even if steps
	 * remain.
	 */
	private void removeTasks(int count) {
		Runnable r;
		for (int i= 0; i < count; i++) {
			r = currentTaskFinishedRunnable;
			currentTaskFinishedRunnable = null;
			
			if (r != null) {
				r.run();
			}
			
			if (taskStack.size() > 0) {
				taskStack.pop();
				currentTaskFinishedRunnable = onTaskFinishRunnables.pop();
			} else {
				proShop.setProShopVisible(false);
				return;
			}
		}
	}
	
	/**
	 * A back request at scene level pops one shop task instead of leaving the scene.
	 */
	public boolean popScene() {
		popTask();
		return false;
	}
	
	public void resetKeyView() {
		proShop.saveGame.gameScene.resetKeyView();
	}
	
	public void pushKeyView(View keyView) {
		proShop.saveGame.gameScene.pushKeyView(keyView);
	}
	
	public void popKeyView(View keyView) {
		proShop.saveGame.gameScene.popKeyView(keyView);
	}

	public void adClicked(AdPoint adPoint) {}

	public void adDidHideModalView(AdPoint adPoint) {}
	
	public void adDidShowModalView(AdPoint adPoint) {}
	
	/**
	 * Always keeps retrying and leaves retryDelay unchanged.
	 */
	public boolean adShouldKeepTryingToGetAdAfterDelay(AdPoint adPoint, float[] retryDelay) {
		return true;
	}
	
	public void adWillHideModalView(AdPoint adPoint) {}
	
	public void adWillShowModalView(AdPoint adPoint) {}
	
	public void incentivizedActionCompleted(AdPoint adPoint) {}
	
	public boolean shouldShowTopBar() {
		return true;
	}
}

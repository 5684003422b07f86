/*
 * Opens, drives and closes the pro shop for one save game. Requests to view a screen, view an item
 * or buy one become ProShopTask objects passed to a single ProShopScene. After each request,
 * whether that scene shows content decides if the shop is visible. Showing pushes the scene on the
 * Director and as a key view of the game scene, with will/did-appear notifications around it;
 * hiding undoes both, with will/did-disappear notifications. A focus layer is created on the first
 * request and kept in myLayer until the shop hides.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.ui.Director;
import com.welronix.ui.event.EventHandlerAdapter;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.view.Scene;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class ProShop {
	public static final String WILL_APPEAR_NOTIFICATION = "PBAProShopWillAppear";
	public static final String DID_APPEAR_NOTIFICATION = "PBAProShopDidAppear";
	public static final String WILL_DISAPPEAR_NOTIFICATION = "PBAProShopWillDisappear";
	public static final String DID_DISAPPEAR_NOTIFICATION = "PBAProShopDidDisappear";
	
	/**
	 * Returns true only when Y or Start is pressed, the current focus layer has a "button_proshop"
	 * item, a save game is loaded, and the current scene is either the shop (which closes it) or
	 * the game scene (which opens the main screen). Every other case returns false.
	 */
	public static final EventHandlerAdapter OPEN_CLOSE_HANDLER = new EventHandlerAdapter() {
		public boolean keyEvent(KeyEvent keyEvent) {
			if (keyEvent.getPhase() != KeyEvent.Phase.PRESSED || (keyEvent.getKeyCode() != KeyEvent.KEY_BUTTON_Y && keyEvent.getKeyCode() != android.view.KeyEvent.KEYCODE_BUTTON_START)) {
				return false;
			}
			FocusLayer currentLayer = FocusManager.getSharedManager().getCurrentLayer();
			if (currentLayer.getFocusItem("button_proshop") == null) {
				return false;
			}
			SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
			if (saveGame == null) {
				return false;
			}
			if (Director.getCurrentScene() instanceof ProShopScene) {
				saveGame.getProShop().closeProShop();
			} else if (Director.getCurrentScene() instanceof GameScene) {
				saveGame.getProShop().openToScreen(SCREEN_MAIN, "yButton");
			} else {
				return false;
			}
			
			return true;
		}
	};
	
	public static final String SCREEN_MAIN = "main";
	public static final String SCREEN_ENERGY = "energy";
	public static final String SCREEN_BOWLING_BALLS = "ball";
	public static final String SCREEN_BUNDLES = "bundles";
	public static final String SCREEN_GOLD_PINS = "pin";
	public static final String SCREEN_OFFER_VIDEO = "tapjoyVideo";
	public static final String SCREEN_OFFER_WALL = "offerwall";
	public static final String SCREEN_QUICKPLAY_ITEMS = "quickplay";
	public static final String SCREEN_QUICKPLAY_OIL_PATTERNS = "quickplayOil";
	public static final String SCREEN_QUICKPLAY_OPPONENTS = "quickplayOpponents";
	public static final String SCREEN_QUICKPLAY_VENUES = "quickplayVenues";
	
	/**
	 * This class only stores the delegate and hands it back through the getter; it never calls
	 * either method itself.
	 */
	public interface BallSelectionDelegate {
		boolean canUseBall(BowlingBall ball);
		public void useBall(BowlingBall ball);
	}
	
	public final SaveGame saveGame;
	private ProShopScene scene;
	
	private BallSelectionDelegate ballSelectionDelegate;
	
	/**
	 * Last visibility applied by setProShopVisible; only a change in it pushes or pops the scene
	 * and posts notifications.
	 */
	private boolean proShopVisible;

	/**
	 * Non-null from the first openToTask until the shop hides, so later requests made while the
	 * shop is open reuse this layer instead of creating another.
	 */
	private FocusLayer myLayer;
	
	public ProShop(SaveGame saveGame) {
		this.saveGame = saveGame;
		scene = new ProShopScene(this);
	}
	
	public void openToScreen(String screen, String source) {
		openToTask(ProShopTask.createViewScreenTask(screen, source));
	}
	
	public void openToViewItem(PurchasableItem item, String source) {
		openToTask(ProShopTask.createViewItemTask(item, source));
	}
	
	public void buyItem(PurchasableItem item, String source) {
		openToTask(ProShopTask.createBuyItemTask(item, source));
	}
	
	public void openToTask(ProShopTask task) {
		openToTask(task, null);
	}
	
	public void openToTask(ProShopTask task, Runnable onFinish) {
		// A new layer is pushed only to create it and hand it to the scene, then popped once the
		// task is pushed; ProShopScene.sceneDidAppear pushes it again once the scene is on screen.
		boolean pushLayer = myLayer == null;
		if (pushLayer) {
			myLayer = FocusManager.getSharedManager().pushLayer();
			myLayer.addValidRootView(scene);
			scene.setLayer(myLayer);
		}
		scene.pushTask(task, onFinish);
		if (pushLayer) {
			FocusManager.getSharedManager().popLayer();
		}
		// If no screen is displayed after the task, for example because it was handled without
		// one, this hides the shop or keeps it hidden.
		setProShopVisible(scene.isDisplayingContent());
	}
	
	public void back() {
		scene.popTask();
	}
	
	public void closeProShop() {
		scene.popAllTasks();
	}
	
	void setProShopVisible(boolean proShopVisible) {
		if (proShopVisible != this.proShopVisible) {
			this.proShopVisible = proShopVisible;
			if (proShopVisible) {
				NotificationCenter.getDefaultCenter().postNotification(WILL_APPEAR_NOTIFICATION, ProShop.this);
				Director.pushScene(scene);
				saveGame.gameScene.pushKeyView(scene);
				// If the Director did not make the shop scene current, the key view push is undone
				// and neither the top bar setup nor the did-appear notification happens.
				if (Director.getCurrentScene() != scene) {
					saveGame.gameScene.popKeyView(scene);
				} else {
					TopBar.getSharedTopBar().setFocusNavigationLeft("store");
					TopBar.getSharedTopBar().setFocusNavigationMiddle(null);
					TopBar.getSharedTopBar().setFocusNavigationRight(null);
					NotificationCenter.getDefaultCenter().postNotification(DID_APPEAR_NOTIFICATION, ProShop.this);
				}
			} else {
				NotificationCenter.getDefaultCenter().postNotification(WILL_DISAPPEAR_NOTIFICATION, ProShop.this);
				saveGame.gameScene.popKeyView(scene);
				FocusManager.getSharedManager().removeLayer(myLayer);
				myLayer = null;
				// When another scene is on top, the shop scene is removed from a copy of the
				// Director stack so the scenes above it stay; otherwise it is the top scene and is
				// popped.
				if (Director.getCurrentScene() != scene) {
					List<Scene> sceneStack = new ArrayList<Scene>(Director.getSceneStack());
					sceneStack.remove(scene);
					Director.setSceneStack(sceneStack);
				} else {
					Director.popScene();
				}
				NotificationCenter.getDefaultCenter().postNotification(DID_DISAPPEAR_NOTIFICATION, ProShop.this);
			}
		} else if (proShopVisible == false) {
			myLayer = null;
		}
	}
	
	public boolean isProShopVisible() {
		return proShopVisible;
	}
	
	public void setBallSelectionDelegate(BallSelectionDelegate ballSelectionDelegate) {
		this.ballSelectionDelegate = ballSelectionDelegate;
	}
	
	public BallSelectionDelegate getBallSelectionDelegate() {
		return ballSelectionDelegate;
	}
}

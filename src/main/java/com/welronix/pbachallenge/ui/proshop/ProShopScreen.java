/*
 * Base for a pro-shop screen that views or buys items of type T. It builds its view once, runs
 * appear and disappear hooks that subclasses override, and keeps its state so it can be written
 * back out as a ProShopTask. A task given to the constructor or to setCurrentTask is held only
 * until didAppearInternal. While it is held, the appear steps use its context to restore focus
 * when the app has focus navigation. getCurrentTask does the reverse: it packs the item being
 * bought or viewed, the source and the focused item's identifier into a new task.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.util.Dictionary;
import com.welronix.util.MergedMap;

public abstract class ProShopScreen<T extends PurchasableItem> {
	public final ProShop proShop;
	public final SaveGame saveGame;
	private ProShopScene proShopScene;
	private View view;
	/**
	 * When both are set, getCurrentTask reports the purchase. When both are null, it reports a
	 * plain screen task.
	 */
	private T itemBeingPurchased, itemBeingViewed;
	/**
	 * Set from each incoming task and cleared after the next appearance, so focus is restored only
	 * once per loaded task.
	 */
	private ProShopTask loadingTask;
	private String source;

	public ProShopScreen(ProShop proShop, ProShopScene proShopScene, ProShopTask task) {
		this.proShop = proShop;
		this.saveGame = proShop.saveGame;
		this.proShopScene = proShopScene;
		loadStateFromTask(task);
	}
	
	protected ProShopScene getProShopScene() {
		return proShopScene;
	}
	
	/**
	 * The view is built once, so the appear and disappear steps add and remove the same root view.
	 */
	public View getView() {
		Director.assertMainThread();
		if (view == null) {
			view = loadView();
		}
		return view;
	}

	public boolean isViewLoaded() {
		return view != null;
	}
	
	protected abstract View loadView();
	
	public boolean shouldAppear() {
		return true;
	}
	
	public void willAppear() {
		
	}
	
	/**
	 * The view must be a valid focus root before setDefaultFocusBeforeAppear runs, because that
	 * method looks the item up in the current layer.
	 */
	final void willAppearInternal() {
		willAppear();
		if (MainApplication.getMainApplication().hasFocusNavigation()) {
			FocusManager.getSharedManager().getCurrentLayer().addValidRootView(getView());
			if (loadingTask != null) setDefaultFocusBeforeAppear(loadingTask);
		}
	}
	
	public void didAppear() {
		
	}
	
	final void didAppearInternal() {
		didAppear();
		if (MainApplication.getMainApplication().hasFocusNavigation()) {
			if (loadingTask != null) setFocusAfterAppear(loadingTask);
		}
		// Cleared even without focus navigation, so a later appearance never reapplies an old
		// task's focus.
		loadingTask = null;
	}
	
	/**
	 * The identifier comes from the context key that getScreenContextWithFocusInformation writes,
	 * or else from getDefaultFocusItemIdentifier. If the layer has no item with that identifier,
	 * the default focus is left unchanged.
	 */
	protected void setDefaultFocusBeforeAppear(ProShopTask task) {
		Dictionary context = task.getContext();
		String focusedItemIdentifier = context == null ? null : context.getString("ProShopScreenFocusedItemIdentifier");
		if (focusedItemIdentifier == null) focusedItemIdentifier = getDefaultFocusItemIdentifier(task);
		if (focusedItemIdentifier != null) {
			FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
			FocusableItem focusableItem = layer.getFocusItem(focusedItemIdentifier);
			if (focusableItem != null) {
				layer.setDefaultFocus(focusableItem);
			}
		}
	}
	
	/**
	 * Uses the same lookup as setDefaultFocusBeforeAppear, but moves focus by identifier once the
	 * screen is visible.
	 */
	protected void setFocusAfterAppear(ProShopTask task) {
		Dictionary context = task.getContext();
		String focusedItemIdentifier = context == null ? null : context.getString("ProShopScreenFocusedItemIdentifier");
		if (focusedItemIdentifier == null) focusedItemIdentifier = getDefaultFocusItemIdentifier(task);
		if (focusedItemIdentifier != null) {
			FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
			layer.setFocus(focusedItemIdentifier, FocusDisplayer.NavigationType.PROGRAMMATIC);
		}
	}
	
	protected String getDefaultFocusItemIdentifier(ProShopTask task) {
		return null;
	}
	
	public boolean shouldDisappear() {
		return true;
	}
	
	public void willDisappear() {
		
	}

	/**
	 * getView may build the view here if it was never loaded.
	 */
	final void willDisappearInternal() {
		willDisappear();
		if (MainApplication.getMainApplication().hasFocusNavigation()) {
			FocusManager.getSharedManager().getCurrentLayer().removeValidRootView(getView());
		}
	}
	
	public void didDisappear() {
		
	}

	final void didDisappearInternal() {
		didDisappear();
	}
	
	public void transitionCanceled() {
		
	}
	
	public void setCurrentTask(ProShopTask task) {
		loadStateFromTask(task);
	}
	
	private void loadStateFromTask(ProShopTask task) {
		loadingTask = task;
		setSource(task.getSource());
	}
	
	/**
	 * Example: with an item being viewed and none being bought, the result is a VIEW_ITEM task for
	 * that item, carrying this screen's identifier and source.
	 */
	public ProShopTask getCurrentTask() {
		if (itemBeingPurchased != null) {
			return new ProShopTask(ProShopTask.TaskType.BUY_ITEM, itemBeingPurchased, getScreenIdentifier(), source, getScreenContextWithFocusInformation());
		} else if (itemBeingViewed != null) {
			return new ProShopTask(ProShopTask.TaskType.VIEW_ITEM, itemBeingViewed, getScreenIdentifier(), source, getScreenContextWithFocusInformation());
		}
		return new ProShopTask(ProShopTask.TaskType.VIEW_SCREEN, null, getScreenIdentifier(), source, getScreenContextWithFocusInformation());
	}
	
	/**
	 * Focus is recorded only when the focused leaf's view lies inside this screen's view. That
	 * entry is merged with the subclass context, or used alone when that context is null.
	 */
	private Dictionary getScreenContextWithFocusInformation() {
		Dictionary context = getScreenContext();
		if (MainApplication.getMainApplication().hasFocusNavigation()) {
			FocusableItem focusedObject = FocusManager.getSharedManager().getCurrentLayer().getFocus();
			FocusLeaf focusedLeaf = focusedObject instanceof FocusLeaf ? (FocusLeaf)focusedObject : null;
			Dictionary focusInformation = null;
			if (focusedLeaf != null) {
				View view = focusedLeaf.getView();
				if (view != null && view.isDescendantOf(this.view)) {
					focusInformation = Dictionary.dictionaryWithObjectsAndKeys(focusedLeaf.getIdentifier(), "ProShopScreenFocusedItemIdentifier");
				}
			}
			if (focusInformation != null) {
				if (context == null) context = focusInformation;
				else context = Dictionary.wrap(new MergedMap<>(context.getStorage(), focusInformation.getStorage()));
			}
		}
		return context;
	}
	
	public abstract String getScreenIdentifier();
	
	protected Dictionary getScreenContext() {
		return null;
	}

	protected final void beginPurchasingItem(T item) {
		this.itemBeingPurchased = item;
	}

	protected final void finishPurchasingItem() {
		this.itemBeingPurchased = null;
	}

	public final T getItemBeingPurchased() {
		return itemBeingPurchased;
	}
	
	protected final void beginViewingItem(T item) {
		this.itemBeingViewed = item;
	}
	
	protected final void finishViewingItem() {
		this.itemBeingViewed = null;
	}
	
	public String getSource() {
		return source;
	}
	
	public void setSource(String source) {
		this.source = source;
	}
	
	public boolean getHidesBannerAd() {
		return false;
	}
}

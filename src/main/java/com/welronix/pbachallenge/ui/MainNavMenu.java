/*
 * Holds one level of the main navigation for a MenuView: its row items, title, scroll flag, scroll
 * position, selected row and the slideout content it has put on screen. Items are added through
 * the addItem variants, which tag each row with its list index. Most lifecycle hooks are empty;
 * menuWillDisappear clears the slideout, while menuDidReappear re-shows any remembered slideout
 * and resets focus. When the application has focus navigation, setDefaultFocusItem maps the view's
 * focus items onto the shared FocusManager's root layer and the top bar.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.braincloud.InviteManager;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusNavigationItem;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.NotificationCenter;
import com.welronix.util.RunnableWith1Parameter;

import java.util.ArrayList;
import java.util.List;

public class MainNavMenu {
   public static final String SELECTED_ROW_CHANGED_NOTIFICATION = "PBMainNavMenuSelectedRowChanged";

   /**
    * Row order here is display order; each addItem overload other than the plain one stamps the
    * row's tag with its position at insertion.
    */
   private List<MainNavRowItem> items = new ArrayList<MainNavRowItem>();
   private String title;
   private boolean scrolls;
   /**
    * -1 means no row is selected; any value of 0 or more makes isExclusiveSelect return true.
    */
   private int selectedItem = -1;
   /**
    * Index into view.getFocusItems(), not into items; -1 makes setDefaultFocusItem fall back to
    * the default focus item.
    */
   private int lastSelectedItem = -1;
   private float scrollLocation;

   /**
    * The animation to show in the slideoutAnchor, if any.
    */
   protected String visibleContent;
   /**
    * Kept in step with visibleContent by showSlideoutContent, so menuDidReappear can replay the
    * same animation with the same delegate.
    */
   protected AnimationView.Delegate contentDelegate;

   protected final MenuView view;

   protected MainNavMenu(String title, MenuView view) {
      this.title = title;
      this.view = view;
   }

   public boolean getScrolls() {
      return scrolls;
   }

   protected void setScrolls(boolean scrolls) {
      this.scrolls = scrolls;
   }

   public String getTitle() {
      return title;
   }

   public MenuView getMenuView() {
      return view;
   }

   public int getItemCount() {
      return items.size();
   }

   public MainNavRowItem getItem(int index) {
      return items.get(index);
   }

   public void addItem(MainNavRowItem item) {
      items.add(item);
   }
   
   public void removeAllItems() {
      items.clear();
   }

   public MainNavRowItem addItem(String title, String detailText, String image, Runnable action) {
      MainNavRowItem item = new MainNavRowItem(title, detailText, image, action);
      // The tag is the size before adding, so the first row gets 0, the second 1, and so on.
      item.tag = items.size();
      addItem(item);
      return item;
   }

   public MainNavRowItem addItem(String title, String detailText, String image, RunnableWith1Parameter<MainNavRowItem> action) {
      MainNavRowItem item = new MainNavRowItem(title, detailText, image, action);
      item.tag = items.size();
      addItem(item);
      return item;
   }

   public MainNavRowItem addBannerItem(String bannerImage, String subtitle, RunnableWith1Parameter<MainNavRowItem> action){
      // The banner row passes no title or detail text; the subtitle takes the third argument, and
      // the banner image is set on the row before it is added.
      MainNavRowItem item = new CircuitNavRowItem(null, null, subtitle, action);
      item.tag = items.size();
      if(item instanceof CircuitNavRowItem){
         ((CircuitNavRowItem)item).setBackgroundImage(bannerImage);
      }
      addItem(item);

      return item;
   }

   public void menuDidAppear() {
      setDefaultFocusItem();
   }

   public void menuDidHide() {
      // Noop
   }

   public void menuDidDisappear() {
      // Noop
   }

   public void menuWillAppear() {
      // Noop
   }

   public void menuWillHide() {
      // Noop
   }

   public void menuWillReappear() {
      // Noop
   }

   public boolean menuShouldDisappear() {
      return true;
   }

   public void menuWillDisappear() {
      // Passing null hides the slideout and forgets visibleContent, so a menu that disappears will
      // not restore its slideout later, unlike one that was only hidden.
      showSlideoutContent(null, null);
   }

   /** Shows the given slideout content, or hides the slideout content if the animation name is null. */
   protected void showSlideoutContent(String animationName, AnimationView.Delegate delegate) {
      if(animationName != null) {
         view.showSlideoutContent(animationName, delegate);
         visibleContent = animationName;
         contentDelegate = delegate;
      } else {
         view.hideSlideoutContent(false);
         visibleContent = null;
         contentDelegate = null;
      }
   }

   public void slideoutDidAppear(){
      // Noop
   }

   public boolean willShowContentOnReappear() {
      return (visibleContent != null);
   }

   public void menuDidReappear() {
      // Only content recorded by showSlideoutContent is restored; a menu that never showed content
      // leaves the slideout as it is.
      if(visibleContent != null) {
         view.showSlideoutContent(visibleContent, contentDelegate);
      }
      setDefaultFocusItem();
   }

   public void didLoadView(Animation animation, String sequence, View parent) {
      // Noop
   }
   
   protected void setDefaultFocusItem(){
      // Sets the default focus item for this level of the menu
      MainApplication app = MainApplication.getMainApplication();
      if(app.hasFocusNavigation()){
         int selectedRow = getVisibleRow();
         List<FocusableItem> items = view.getFocusItems();
         FocusManager manager = FocusManager.getSharedManager();
         // With no visible row (-1, as this base class always reports) the first focus item is the
         // default; with an empty focus list the default is null. Example: getVisibleRow()
         // returning 2 picks items.get(2).
         FocusableItem defaultFocus = items.size() == 0 ? null : items.get(selectedRow == -1 ? 0 : selectedRow);
         FocusLayer rootLayer = manager.getRootLayer();
         if (shouldGrabFocusOnAppear()) {
            // A remembered last selection wins over the default, and it must still be a valid
            // index into the current focus list or get throws.
            rootLayer.setFocus(lastSelectedItem != -1 ? items.get(lastSelectedItem) : defaultFocus, FocusDisplayer.NavigationType.PROGRAMMATIC);
         }
         rootLayer.setDefaultFocus(defaultFocus);
         // Left navigation from the top bar goes to the invite content when invitations exist,
         // otherwise to the daily spinner button.
         TopBar.getSharedTopBar().setFocusNavigationLeft(getUpFocusItem());
      }
   }

   // The name of the focus item that should be used for down navigation from the top bar.
   protected String getTopMostFocusItem(){
      return "menuItem0";
   }

   public int getVisibleRow() {
      return -1;
   }

   public void setSelectedItemIndex(int index, boolean notify) {
      // A notification is posted only on a real change, so setting the same index twice notifies
      // once.
      if (selectedItem != index) {
         selectedItem = index;
         if (notify) {
            NotificationCenter.getDefaultCenter().postNotification(SELECTED_ROW_CHANGED_NOTIFICATION, this);
         }
      }
   }

   public int getSelectedItemIndex() {
      return selectedItem;
   }

   public boolean isExclusiveSelect() {
      return selectedItem >= 0;
   }

   public boolean isItemSelected(int index) {
      return selectedItem == index;
   }

   public float getScrollLocation() {
      return scrollLocation;
   }

   public void setScrollLocation(float scrollLocation) {
      this.scrollLocation = scrollLocation;
   }

   protected boolean shouldGrabFocusOnAppear(){
      return true;
   }

   public FocusableItem createMenuFocusItem(int index, AnimationButton button, FocusableItem previousItem) {
      // Leaf names follow "menuItem" plus the index, so index 0 yields "menuItem0", the name
      // getTopMostFocusItem returns.
      ButtonFocusLeaf leaf = new ButtonFocusLeaf(getLeafName(index));
      leaf.setButton(button);
      return leaf;
   }

   private String getLeafName(int index){
      return "menuItem" + index;
   }

   public String getUpFocusItem(){
      return InviteManager.getInviteManager().invitationsAvailable() ? "inviteContent" : "button_dailyspinner";
   }

   public void setLastSelectedItem(int newLastItem){
      lastSelectedItem = newLastItem;
   }

   // Hard coding this. May need to revisit to make it less hacky.
   public void setRightFocusItem(String focusItem){
      // Applies only to focus items the view holds now; items created afterwards keep their
      // previous right neighbor. A focus item that is not a FocusNavigationItem makes the cast
      // throw ClassCastException.
      for(FocusableItem item : view.getFocusItems()){
         // We can assume that all these items implement FocusNavigationItem because that's all that are added in their creation above.
         FocusNavigationItem fn = (FocusNavigationItem) item;
         fn.setNextFocus(FocusDisplayer.NavigationType.RIGHT, focusItem);
      }
   }
}

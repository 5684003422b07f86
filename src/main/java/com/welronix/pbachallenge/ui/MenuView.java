/*
 * Abstract bottom-anchored menu view that shows a stack of navigation menus and drives all of its
 * on-screen changes through one Animation, whose nested views are switched by rewriting their
 * sequence names. pushMenu, pushMenus, replaceMenu, popMenu and popToRoot edit the menus stack and
 * the incoming/outgoing menu and content fields, then start list and title transitions.
 * MenuAnimationDelegate.didFinishSequence moves each transition to its next or resting state and
 * restores window interaction when it ends. Subclasses supply the first menu and the animation.
 * Row items post change notifications, and these are merged into a single row refresh on the main
 * thread.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.gameservices.braincloud.BrainCloudInterface;
import com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerManager;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusGroup;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navmenus.CircuitList;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils;
import com.welronix.util.Size;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Both abstract factory methods are called from this constructor, so subclass implementations run
 * before the subclass's own field initializers and must not depend on them.
 */
public abstract class MenuView extends View implements GameScene.GameSceneView {
    /**
     * Posted with this view as the notification object when the menuMain_in or menuMain_out
     * sequence finishes.
     */
    public static final String MENU_DID_APPEAR = "PBMainMenuViewDidAppear";
    public static final String MENU_DID_DISAPPEAR = "PBMainMenuViewDidDisappear";

    /**
     * Row buttons are named with this prefix plus a decimal row index; createViewForMenu parses
     * the index back out of the suffix, so identifiers must keep that exact form.
     */
    private static final String LIST_BUTTON_IDENTIFIER_PREFIX = "menuListButton";

    public final SaveGame saveGame;

    private AnimationView animationView;
    private Animation animation;
    private MenuAnimationDelegate animationDelegate;
    /**
     * Starts true so that the constructor's setSlideoutOpen(false, false) sees a change in state
     * and actually sets the slideout to slideout_empty.
     */
    private boolean slideoutVisible = true;
    /**
     * True from the moment slideout content is requested until hideSlideoutContent starts closing
     * it, including while it is still sliding out.
     */
    private boolean displayingContent;
    /**
     * Navigation stack with the top menu last; incomingMenu normally matches the last entry once
     * prepareMenuContent has run.
     */
    private ArrayList<MainNavMenu> menus;
    /**
     * The incoming fields hold the menu now shown and the content view built for it. The outgoing
     * fields keep the previous pair alive during a list transition, so both scroll views can be
     * filled.
     */
    private MainNavMenu incomingMenu;
    private MainNavMenu outgoingMenu;
    private AnimationView incomingContent;
    private AnimationView outgoingContent;
    /**
     * Captured in configureScrollViewContent for the scroll view whose identifier ends in "0";
     * stays null until the list views first load.
     */
    private ScrollView incomingScrollView;
    private AnimationView.Delegate contentDelegate;
    /**
     * One-shot callback run when the slideout_in sequence finishes; used to retry a pop or a hide
     * after the slideout has closed.
     */
    private Runnable runOnFinishCloseContent;
    private FocusLayer menuFocusLayer;
    /**
     * Focus items for the current rows, in row order; prepareMenuContent removes them from the
     * group before building new ones.
     */
    private List<FocusableItem> focusItems = new ArrayList<FocusableItem>();
    /**
     * Set while a refreshRows call is queued, so a burst of notifications leads to a single
     * refresh.
     */
    private boolean rowRefreshScheduled;

    /**
     * Extra vertical gap added before a row whose group index differs from the previous row's.
     */
    private static final float GROUP_SPACER = 20;

    /**
     * Order matters here: the animation must be loaded before pushMenu, because setTitle writes
     * into it. The first push has an empty stack, so it takes the non-animated branch.
     * incomingScrollView is still null, so no content is attached yet.
     */
    public MenuView(SaveGame saveGame) {
        this.saveGame = saveGame;
        menus = new ArrayList<MainNavMenu>();

        animationView = new AnimationView();
        animationDelegate = new MenuAnimationDelegate();
        animationView.setDelegate(animationDelegate);
        addSubview(animationView);

        animation = loadAnimation();
        pushMenu(getInitialMenu(), false);

        animationView.setSequence(animation.getSequence("menuMain_in"));
        setSlideoutOpen(false, false);

        sizeToFit();
        // Offsets the view by the screen height minus its own fitted height, placing it at the
        // screen's bottom edge.
        setPosition(0, Director.screenSize.height - getHeight());
    }

    protected abstract MainNavMenu getInitialMenu();
    protected abstract Animation loadAnimation();
    /**
     * Hook run after menuMain_in and after each list transition finishes; does nothing by default.
     */
    protected void updateAuxiliaryFocusNavigation() {

    }

    @Override
    public GameScene.GameSceneLayers getGameSceneLayer() {
        return GameScene.GameSceneLayers.MENU;
    }

    /**
     * Pops a single menu only while on screen and while no sequence is still playing. It returns
     * true in every case, so the key event counts as handled even when it is ignored.
     */
    @Override
    public boolean escapePressed(KeyEvent event) {
        if (onScreen && shouldWindowInteractionBeEnabled()) {
            popMenu();
        }
        return true;
    }

    @Override
    public void didMoveFromWindow(Window window) {
        // A null window means the view was removed; interaction is then forced back on so the key
        // window is not left locked by a transition that never finished. Otherwise interaction
        // follows the animation's progress and the current menu picks its default focus.
        if (getWindow() == null) {
            Director.getKeyWindow().setInteractionEnabled(true);
        } else {
            resetWindowInteractionEnabled();
            getCurrentMenu().setDefaultFocusItem();
        }
        super.didMoveFromWindow(window);
    }

    private void resetWindowInteractionEnabled() {
        Director.getKeyWindow().setInteractionEnabled(shouldWindowInteractionBeEnabled());
    }

    private void disableWindowInteraction() {
        Director.getKeyWindow().setInteractionEnabled(false);
    }

    private boolean shouldWindowInteractionBeEnabled() {
        // Allowed when detached, when no sequence is set, or when the current sequence has played
        // to its end; for example, a duration of 0.5 with current time 0.3 gives false.
        return getWindow() == null || animationView.getSequence() == null || animationView.getCurrentTime() >= animationView.getSequence().getDuration();
    }

    private boolean onScreen;
    public boolean isOnScreen() {
        return onScreen;
    }

    /**
     * Showing adds the view to the scene, pushes it as key view and notifies the menu before
     * menuMain_in plays. Hiding while slideout content is displayed closes the slideout first;
     * onScreen is left true so the queued setOnScreen(false) passes the change check when it runs.
     */
    public void setOnScreen(boolean onScreen) {
        if (this.onScreen != onScreen) {
            String sequenceName;
            if (onScreen) {
                this.onScreen = true;
                saveGame.gameScene.addSubview(this);
                if (!incomingMenu.willShowContentOnReappear()) {
                    // Forces slideoutVisible true whenever content was displayed, so the following
                    // setSlideoutOpen(false, false) is not skipped as a no-op and really collapses
                    // the slideout.
                    slideoutVisible = slideoutVisible || displayingContent;
                    setSlideoutOpen(false, false);
                    setAlternateContentVisible(true);
                }
                saveGame.gameScene.pushKeyView(this);
                incomingMenu.menuWillReappear();
                saveGame.moneyTreeManager.HarvestMoneyTrees();

                if(BrainCloudInterface.getInstance().getSignedIn() && !MultiplayerManager.getMultiplayerManager().isInRoom()){
                    //Reset round trip time offset every time the menu is shown
                    BrainCloudInterface.getInstance().resetRTT();
                }
            } else {
                incomingMenu.menuWillHide();
                setAlternateContentVisible(false);
            }

            if (!onScreen && displayingContent) {
                hideSlideoutContent(true);
                runOnFinishCloseContent = new Runnable() {
                    @Override
                    public void run() {
                        setOnScreen(false);
                    }

                };
            } else {
                // The remaining work (menuDidReappear, popping the key view, removal) happens in
                // didFinishSequence when this sequence ends.
                this.onScreen = onScreen;
                sequenceName = onScreen ? "menuMain_in" : "menuMain_out";
                animationView.setSequence(animation.getSequence(sequenceName));
                runOnFinishCloseContent = null;
            }
        }
    }

    public MainNavMenu getCurrentMenu() {
        return incomingMenu;
    }

    /**
     * Rebuilds the rows for the same menu, so observers are left unchanged, and reattaches them.
     * Expects incomingScrollView to be set already, because setScrollViewContentView dereferences
     * it.
     */
    public void refreshMenu() {
        prepareMenuContent(incomingMenu);
        setScrollViewContentView(incomingScrollView, incomingContent, incomingMenu);
    }

    /**
     * Does nothing if the current menu refuses to disappear. outgoingMenu must be assigned before
     * prepareMenuContent, because that method unregisters observers from outgoingMenu. On the
     * animated path, the title text is swapped when navTitle_out finishes and interaction returns
     * when list_next finishes.
     */
    public void pushMenu(MainNavMenu menu, boolean animate) {
        if (incomingMenu != null && !incomingMenu.menuShouldDisappear()) {
            return;
        }

        menus.add(menu);
        outgoingMenu = incomingMenu;
        outgoingContent = incomingContent;

        prepareMenuContent(menu);
        if (outgoingMenu != null) {
            outgoingMenu.menuWillDisappear();
        }
        incomingMenu.menuWillAppear();

        if (menus.size() > 1 && animate) {
            disableWindowInteraction();
            String sequenceName = "list_next";
            AnimationUtils.setProperty(animation, "menuMain_static", "list_static", AnimationSequence.Property.SEQUENCE_NAME, sequenceName);
            sequenceName = "navTitle_out";
            AnimationUtils.setProperty(animation, "menuMain_static", "navTitle_static", AnimationSequence.Property.SEQUENCE_NAME, sequenceName);
        } else {
            resetWindowInteractionEnabled();
            setTitle(incomingMenu.getTitle());
            if (incomingScrollView != null) {
                setScrollViewContentView(incomingScrollView, incomingContent, incomingMenu);
            }
        }
    }

    /**
     * Expects at least one menu on the stack, since it drops the last entry before pushing. The
     * veto check is repeated here so the entry is not removed when the push would be refused.
     */
    public void replaceMenu(MainNavMenu menu, boolean animate) {
        if (incomingMenu != null && !incomingMenu.menuShouldDisappear()) {
            return;
        }
        menus.remove(menus.size() - 1);
        pushMenu(menu, animate);
    }

    /**
     * Intermediate menus are only added to the stack and are never prepared; only the last one is
     * shown. If pushMenu refused, the size equals previous + n - 1. For example, with previous 2
     * and three new menus, the stack sits at 4 instead of 5 and is trimmed back to 2. An empty
     * argument list fails on index -1.
     */
    public void pushMenus(boolean animate, MainNavMenu... newMenus) {
        int previousCount = menus.size();
        for (int i = 0; i < newMenus.length - 1; i++) {
            menus.add(newMenus[i]);
        }
        pushMenu(newMenus[newMenus.length - 1], animate);
        if (menus.size() == previousCount + newMenus.length - 1) {
            while (menus.size() > previousCount) {
                menus.remove(menus.size() - 1);
            }
        }
    }

    /**
     * Picks the nav bar style: mainMenuNav at the root without a back button, menuCircuitNav for a
     * CircuitList, and menuNav otherwise. It writes into every sequence so the choice holds
     * whichever sequence plays next.
     */
    private void setTitle(String title) {
        String sequenceName;
        if (menus.size() == 1 && !getBackButtonVisibleOnRootMenu()) {
            sequenceName = "mainMenuNav";
        } else {
            if (incomingMenu instanceof CircuitList) {
                sequenceName = "menuCircuitNav";
            } else {
                sequenceName = "menuNav";
            }
        }
        AnimationUtils.setPropertyInAllSequences(animation, "menuNav", AnimationSequence.Property.SEQUENCE_NAME, sequenceName);
        AnimationUtils.setPropertyInAllSequences(animation, "menuTitle", AnimationSequence.Property.TEXT, title);
    }

    /**
     * The delegate is set on the live content view now and also kept in contentDelegate, so
     * willLoadView can reapply it when the view is rebuilt. The slide-out animation starts only if
     * content was not already showing; otherwise only the content sequence is swapped.
     */
    public void showSlideoutContent(String sequenceName, AnimationView.Delegate delegate) {
        setAlternateContentVisible(false);

        AnimationView slideoutContent = (AnimationView)animationView.getView("slideout_static.slideout_content");
        if (slideoutContent != null) {
            slideoutContent.setDelegate(delegate);
        }

        contentDelegate = delegate;
        AnimationUtils.setPropertyInAllSequences(animation, "slideout_content", AnimationSequence.Property.SEQUENCE_NAME, sequenceName);

        if (!displayingContent) {
            AnimationUtils.setProperty(animation, "menuMain_static", "slideout_static", AnimationSequence.Property.SEQUENCE_NAME, "slideout_out");
            displayingContent = true;
        }
    }

    /**
     * Focus items inside the slideout are removed before it slides in. Passing true leaves the
     * alternate content hidden, as setOnScreen(false) needs. The pending runOnFinishCloseContent
     * runs once slideout_in finishes.
     */
    public void hideSlideoutContent(boolean dontAnimateButtonsReappear) {
        if (displayingContent) {
            displayingContent = false;
            AnimationDelegate.removeAllFocusItems(animationView.getView("slideout_static"));
            AnimationUtils.setProperty(animation, "menuMain_static", "slideout_static", AnimationSequence.Property.SEQUENCE_NAME, "slideout_in");
            if (!dontAnimateButtonsReappear) {
                setAlternateContentVisible(true);
            }
        }
    }

    public Animation getAnimation() {
        return animation;
    }

    /**
     * Builds a fresh content view for the menu and registers observers only when the menu actually
     * changes. For a scrolling menu it lays the template rows out again: if the template has y
     * values of 10 and 60 (spacing 50) and the groups are [0,0,1,1], the rows land at 10, 60, 130
     * and 180, and the height grows by 2×50 + 20.
     */
    private void prepareMenuContent(MainNavMenu menu) {
        boolean menuChanged = incomingMenu != menu;
        if (menuChanged) {
            stopObservingOldMenuItems();
            incomingMenu = menu;
        }
        incomingContent = new AnimationView();
        incomingContent.setDelegate(animationDelegate);
        if (menuChanged) {
            startObservingNewMenuItems();
        }

        boolean scrolls = menu.getScrolls();
        String listName = scrolls ? "mainListStacked" : "mainListSpaced";
        Animation listAnimation = Animation.load(listName.concat(".animation"), true);
        AnimationSequence sequence = listAnimation.getSequence(listName);
        if (scrolls) {
            int itemCount = menu.getItemCount();
            AnimatedViewInfo firstButton = listAnimation.getView(LIST_BUTTON_IDENTIFIER_PREFIX + "0");
            AnimatedViewInfo secondButton = listAnimation.getView(LIST_BUTTON_IDENTIFIER_PREFIX + "1");
            // Starting from the first item's group means no spacer is added above the first row;
            // with no items the value is -1 and is never read.
            int lastGroup = itemCount > 0 ? incomingMenu.getItem(0).getGroupIndex() : -1;
            float y = sequence.getFloatProperty(firstButton, AnimationSequence.Property.POSITION_Y, 0.0f);
            float rowSpacing = sequence.getFloatProperty(secondButton, AnimationSequence.Property.POSITION_Y, 0.0f) - y;
            Size size = sequence.getSize(null);

            // the template has two buttons; drop the ones this menu doesn't use
            for (int i = itemCount; i < 2; i++) {
                listAnimation.removeView(listAnimation.getView(LIST_BUTTON_IDENTIFIER_PREFIX + i));
                size.height -= rowSpacing;
            }
            for (int i = 0; i < itemCount; i++) {
                AnimatedViewInfo buttonInfo;
                if (i < 2) {
                    buttonInfo = listAnimation.getView(LIST_BUTTON_IDENTIFIER_PREFIX + i);
                } else {
                    // Rows beyond the template's two are copies of the first button's properties,
                    // each adding one row spacing to the height.
                    buttonInfo = new AnimatedViewInfo(listAnimation, LIST_BUTTON_IDENTIFIER_PREFIX + i, firstButton.getType());
                    sequence.copyView(firstButton, buttonInfo);
                    size.height += rowSpacing;
                }
                int group = incomingMenu.getItem(i).getGroupIndex();
                if (group != lastGroup) {
                    y += GROUP_SPACER;
                    size.height += GROUP_SPACER;
                    lastGroup = group;
                }
                sequence.setProperty(buttonInfo, AnimationSequence.Property.POSITION_Y, 0.0f, y);
                y += rowSpacing;
            }
            sequence.setSize(size);
        }
        incomingContent.setSequence(sequence);

        // While the list's parent is in a transition (not list_static), both scroll views are
        // refilled immediately: the incoming one with the new rows and scrollView1 with the
        // outgoing rows. In the resting state, content is attached by the callers or by
        // configureScrollViewContent.
        if (incomingScrollView != null) {
            View superview = incomingScrollView.getSuperview();
            if (superview instanceof AnimationView) {
                AnimationSequence listSequence = ((AnimationView)superview).getSequence();
                if (listSequence != null && !"list_static".equals(listSequence.getName())) {
                    setScrollViewContentView(incomingScrollView, incomingContent, incomingMenu);
                    ScrollView outgoingScrollView = (ScrollView)getViewWithID("scrollView1");
                    if (outgoingScrollView != null && outgoingContent != null && outgoingMenu != null) {
                        setScrollViewContentView(outgoingScrollView, outgoingContent, outgoingMenu);
                    }
                }
            }
        }

        // Rebuilds the row focus items in the shared menuListGroup. Each new item is linked to the
        // previous one, and any existing item with the same identifier is removed first so the
        // group never holds duplicates.
        if (MainApplication.getMainApplication().hasFocusNavigation()) {
            int itemCount = menu.getItemCount();
            FocusGroup menuGroup = FocusManager.getSharedManager().getCurrentLayer().getFocusGroup("menuListGroup", true);
            for (FocusableItem oldFocusItem : focusItems) {
                menuGroup.removeFocusableItem(oldFocusItem);
            }
            focusItems.clear();
            menuGroup.setNextFocus(FocusDisplayer.NavigationType.RIGHT, getRightFocusItem());
            menuGroup.setNextFocus(FocusDisplayer.NavigationType.UP, getUpFocusItem());
            for (int i = 0; i < itemCount; i++) {
                FocusableItem focusItem = createMenuFocusItem(i, (AnimationButton)incomingContent.getView(LIST_BUTTON_IDENTIFIER_PREFIX + i), i > 0 ? focusItems.get(i - 1) : null);
                FocusableItem existingItem = menuGroup.getFocusableItem(focusItem.getIdentifier());
                if (existingItem != null) {
                    menuGroup.removeFocusableItem(existingItem);
                }
                focusItems.add(focusItem);
                menuGroup.addFocusableItem(focusItem);
            }
        }
    }

    private FocusableItem createMenuFocusItem(int index, AnimationButton button, FocusableItem previousItem) {
        // Delegates to incomingMenu, which prepareMenuContent has already set to the menu being
        // built.
        return incomingMenu.createMenuFocusItem(index, button, previousItem);
    }

    /**
     * Row-change notifications are routed through a reflected Method for each item, and
     * selected-row changes are routed by method name. Both handlers end in
     * setRowButtonsNeedRefresh.
     */
    private void startObservingNewMenuItems() {
        int itemCount = incomingMenu.getItemCount();
        NotificationCenter center = NotificationCenter.getDefaultCenter();
        Method rowChangedMethod = ReflectionUtils.findMethod(this, "noteRowChanged", new Class[] { Notification.class });
        for (int i = 0; i < itemCount; i++) {
            center.addObserver(this, rowChangedMethod, "PBMainNavRowItemChanged", incomingMenu.getItem(i));
        }
        center.addObserver(this, "noteSelectedRowChanged", "PBMainNavMenuSelectedRowChanged", incomingMenu);
    }

    /**
     * Unregisters from outgoingMenu; in the constructor's first push it is null, so nothing is
     * removed.
     */
    private void stopObservingOldMenuItems() {
        if (outgoingMenu != null) {
            int itemCount = outgoingMenu.getItemCount();
            NotificationCenter center = NotificationCenter.getDefaultCenter();
            for (int i = 0; i < itemCount; i++) {
                center.removeObserver(this, "PBMainNavRowItemChanged", outgoingMenu.getItem(i));
            }
            center.removeObserver(this, "PBMainNavMenuSelectedRowChanged", outgoingMenu);
        }
    }

    /**
     * Advances the menu state as each named sequence in the menu animation finishes, and builds
     * row buttons for the list content views.
     */
    private class MenuAnimationDelegate extends AnimationDelegate {
        @Override
        public void didFinishSequence(AnimationView view, AnimationSequence sequence) {
            String sequenceName = sequence.getName();
            // After menuMain_in, removing and re-adding each focus item registers it again in the
            // current layer's group, and the group's right and up targets are restored.
            if (sequenceName.equals("menuMain_in")) {
                resetWindowInteractionEnabled();
                animationView.setSequence(animation.getSequence("menuMain_static"));
                if (MainApplication.getMainApplication().hasFocusNavigation()) {
                    FocusGroup menuGroup = FocusManager.getSharedManager().getCurrentLayer().getFocusGroup("menuListGroup", true);
                    for (FocusableItem oldFocusItem : focusItems) {
                        menuGroup.removeFocusableItem(oldFocusItem);
                        menuGroup.addFocusableItem(oldFocusItem);
                    }
                    menuGroup.setNextFocus(FocusDisplayer.NavigationType.RIGHT, getRightFocusItem());
                    menuGroup.setNextFocus(FocusDisplayer.NavigationType.UP, getUpFocusItem());
                }

                incomingMenu.menuDidReappear();
                updateAuxiliaryFocusNavigation();

                NotificationCenter.getDefaultCenter().postNotification(MENU_DID_APPEAR, MenuView.this);
            } else if (sequenceName.equals("menuMain_out")) {
                // After menuMain_out, the key view is popped and the disappear notification is
                // posted before this view leaves its parent.
                saveGame.gameScene.popKeyView(MenuView.this);

                resetWindowInteractionEnabled();
                NotificationCenter.getDefaultCenter().postNotification(MENU_DID_DISAPPEAR, MenuView.this);
                removeFromParent();
                incomingMenu.menuDidHide();
            } else if (sequenceName.equals("list_next") || sequenceName.equals("list_back")) {
                resetWindowInteractionEnabled();
                if (outgoingMenu != null) {
                    outgoingMenu.menuDidDisappear();
                }
                incomingMenu.menuDidAppear();
                saveGame.updateScreenshot();
                updateAuxiliaryFocusNavigation();

                // Returns the list to its resting sequence, so the next push or pop can start a
                // new transition.
                AnimationUtils.setProperty(animation, "menuMain_static", "list_static", AnimationSequence.Property.SEQUENCE_NAME, "list_static");
            } else if (sequenceName.equals("navTitle_out")) {
                // The title text is changed between navTitle_out and navTitle_in, while the old
                // title is off screen.
                AnimationUtils.setProperty(animation, "menuMain_static", "navTitle_static", AnimationSequence.Property.SEQUENCE_NAME, "navTitle_in");
                setTitle(incomingMenu.getTitle());
            } else if (sequenceName.equals("navTitle_in")) {
                AnimationUtils.setProperty(animation, "menuMain_static", "navTitle_static", AnimationSequence.Property.SEQUENCE_NAME, "navTitle_static");
            } else if (sequenceName.equals("slideout_out")) {
                AnimationUtils.setProperty(animation, "menuMain_static", "slideout_static", AnimationSequence.Property.SEQUENCE_NAME, "slideout_static");
                if (incomingMenu != null) {
                    incomingMenu.slideoutDidAppear();
                }
            } else if (sequenceName.equals("slideout_in")) {
                AnimationUtils.setProperty(animation, "menuMain_static", "slideout_static", AnimationSequence.Property.SEQUENCE_NAME, "slideout_empty");

                // The field is cleared after the callback runs, so anything the callback stores
                // there is discarded.
                if (runOnFinishCloseContent != null) {
                    runOnFinishCloseContent.run();
                    runOnFinishCloseContent = null;
                }
            }
        }

        @Override
        public View willLoadView(AnimationView view, AnimatedViewInfo info) {
            // Rows of both content views are created by the matching menu's items rather than from
            // the animation file.
            if (view == incomingContent) {
                return createViewForMenu(incomingMenu, info);
            }
            if (view == outgoingContent) {
                return createViewForMenu(outgoingMenu, info);
            }

            View result = super.willLoadView(view, info);
            if (info.getIdentifier().equals("slideout_content")) {
                ((AnimationView)result).setDelegate(contentDelegate);
            }
            return result;
        }

        @Override
        public View didLoadView(AnimationView superview, View view, AnimatedViewInfo info) {
            String identifier = info.getIdentifier();
            // Every loaded view is reported to the current menu along with its animation and
            // identifier.
            incomingMenu.didLoadView(superview.getSequence().getAnimation(), identifier, view);

            if (identifier.equals("navTitle_static")) {
                view.setInteractionEnabled(false);
                resetWindowInteractionEnabled();
            }

            return view;
        }

        @Override
        public void applyStaticConfig(AnimationView view, AnimatedViewInfo info, View subview) {
            if (view == incomingContent || view == outgoingContent) {
                // don't apply static config to subviews of incomingContent or outgoingContent
            } else {
                super.applyStaticConfig(view, info, subview);
            }
        }

        /**
         * Parses the row index from the identifier suffix, for example "menuListButton12" gives
         * 12, and asks that item to build a new button from its own animation.
         */
        private View createViewForMenu(MainNavMenu menu, AnimatedViewInfo info) {
            String identifier = info.getIdentifier();
            int index = Integer.parseInt(identifier.substring(LIST_BUTTON_IDENTIFIER_PREFIX.length()));

            Animation animation = menu.getItem(index).loadButtonAnimation();

            return updateListRowButton(null, animation, menu, index);
        }

        /**
         * The item creates the button when given null or updates the one it is given; tag is set
         * to the row index, which menuButtonPressed uses to find the item.
         */
        public PBAAnimationButton updateListRowButton(PBAAnimationButton button, Animation animation, MainNavMenu menu, int index) {
            PBAAnimationButton result = menu.getItem(index).updateButton(button, animation, menu, index);
            result.tag = index;
            return result;
        }

        @Override
        protected void configureScrollViewContent(AnimationView superview, AnimatedViewInfo info, ScrollView scrollView, Dictionary initProperties) {
            // A scroll view whose identifier ends in "0" is treated as the incoming one and
            // remembered; any other is filled with the outgoing menu.
            if (info.getIdentifier().endsWith("0")) {
                superview = incomingContent;
                MainNavMenu menu = incomingMenu;
                incomingScrollView = scrollView;

                if (superview != null) {
                    setScrollViewContentView(scrollView, superview, menu);
                }
            } else {
                superview = outgoingContent;
                MainNavMenu menu = outgoingMenu;

                if (superview != null) {
                    setScrollViewContentView(scrollView, superview, menu);
                }
            }
        }

        private void back() {
            popMenu();
        }

        private void career() {
            // Switches the top menu to career circuits; for a menu that is not a CircuitList it
            // does nothing.
            MainNavMenu lastNavMenu = menus.get(menus.size() - 1);
            if (lastNavMenu instanceof CircuitList) {
                ((CircuitList)lastNavMenu).showCircuits(Circuit.CircuitType.CAREER);
            }
        }

        private void bonus() {
            // Same as career but with bonus circuits.
            MainNavMenu lastNavMenu = menus.get(menus.size() - 1);
            if (lastNavMenu instanceof CircuitList) {
                ((CircuitList)lastNavMenu).showCircuits(Circuit.CircuitType.BONUS);
            }
        }

    }

    /**
     * Vetoed pops do nothing. If slideout content is showing, the slideout closes first and the
     * pop is retried from runOnFinishCloseContent. Otherwise the previous menu is rebuilt and
     * list_back plus navTitle_out are played. With one menu left, interaction is restored at once
     * and popRootMenu is called.
     */
    public void popMenu() {
        if (!incomingMenu.menuShouldDisappear()) {
            return;
        }

        if (!(Director.getCurrentScene() instanceof ProShopScene)) {
            disableWindowInteraction();
        }

        clearFocusItem();

        if (displayingContent) {
            runOnFinishCloseContent = new Runnable() {
                @Override
                public void run() {
                    popMenu();
                }
            };

            hideSlideoutContent(false);

            return;
        }

        // Saved so setScrollViewContentView can restore the position when this menu is shown
        // again; this requires incomingScrollView to be set.
        incomingMenu.setScrollLocation(incomingScrollView.getCurrentPageY());

        int nMenus = menus.size();
        if (nMenus > 1) {
            menus.remove(nMenus - 1);
            // Assigned before prepareMenuContent so observers are removed from the menu being
            // popped.
            outgoingMenu = incomingMenu;
            outgoingContent = incomingContent;

            outgoingMenu.menuWillDisappear();
            menus.get(nMenus - 2).menuWillAppear();

            prepareMenuContent(menus.get(nMenus - 2));

            String sequenceName = "list_back";
            AnimationUtils.setProperty(animation, "menuMain_static", "list_static", AnimationSequence.Property.SEQUENCE_NAME, sequenceName);
            sequenceName = "navTitle_out";
            AnimationUtils.setProperty(animation, "menuMain_static", "navTitle_static", AnimationSequence.Property.SEQUENCE_NAME, sequenceName);
        } else {
            resetWindowInteractionEnabled();
            popRootMenu();
        }
    }

    /**
     * Skips the veto check and all animation: everything except the first menu is removed, and the
     * root's content and title are applied immediately.
     */
    public void popToRoot() {
        int oldnMenus = menus.size();
        if (oldnMenus > 1) {
            clearFocusItem();

            for (int i = oldnMenus - 1; i > 0; i--) {
                menus.remove(i);
            }
            outgoingMenu = incomingMenu;
            outgoingContent = incomingContent;
            prepareMenuContent(menus.get(0));

            outgoingMenu.menuWillDisappear();
            incomingMenu.menuWillAppear();

            setScrollViewContentView(incomingScrollView, incomingContent, incomingMenu);

            setTitle(incomingMenu.getTitle());
        }
    }

    private void clearFocusItem() {
        // Drops focus in the current layer before the rows it could point at are replaced.
        FocusManager.getSharedManager().getCurrentLayer().setFocus((FocusableItem)null, FocusDisplayer.NavigationType.PROGRAMMATIC);
    }

    /**
     * A call asking for the current state does nothing. The call also sets displayingContent.
     * Without animation it jumps to a resting sequence; with animation it plays slideout_out or
     * slideout_in, whose end is handled in didFinishSequence.
     */
    private void setSlideoutOpen(boolean open, boolean animate) {
        if (slideoutVisible != open) {
            slideoutVisible = open;
            displayingContent = open;
            String sequenceName;
            AnimationSequence baseSequence = animation.getSequence("menuMain_static");

            if (!animate) {
                sequenceName = open ? "slideout_static" : "slideout_empty";
            } else {
                sequenceName = open ? "slideout_out" : "slideout_in";
            }

            AnimationUtils.setProperty(animation, baseSequence, "slideout_static", AnimationSequence.Property.SEQUENCE_NAME, sequenceName);
        }
    }

    public boolean getDisplayingContent() {
        return displayingContent;
    }

    /**
     * Replaces any callback already pending for the end of slideout_in.
     */
    public void setRunOnFinishCloseContent(Runnable runOnFinishCloseContent) {
        this.runOnFinishCloseContent = runOnFinishCloseContent;
    }

    /**
     * @return the menus
     */
    protected List<MainNavMenu> getMenus() {
        return menus;
    }

    protected void setScrollViewContentView(ScrollView scrollView, View contentView, MainNavMenu menu) {
        // Old content is removed before the new view is added, so the scroll view shows exactly
        // one list.
        scrollView.getContentView().removeAllSubviews();
        scrollView.getContentView().addSubview(contentView);
        scrollView.getContentView().sizeToFit();
        scrollView.resetScrollSize();

        // -1 means no row has to be brought into view.
        int index = menu.getVisibleRow();

        scrollView.setClippingEnabled(menu.getScrolls());
        if (index != -1) { // make the selected row visible
            View visibleView = contentView.getViewWithID(LIST_BUTTON_IDENTIFIER_PREFIX + index);
            if (visibleView != null) {
                // Scrolls just far enough to bring the row's anchor point to the bottom edge. For
                // example, y = 400, height 60, anchor 0.5 and view height 300 give 130; negative
                // results become 0.
                float bottomScrollDistance = visibleView.getY() + (visibleView.getHeight() * visibleView.getAnchorY()) - scrollView.getHeight();
                if (bottomScrollDistance < 0) {
                    bottomScrollDistance = 0;
                }
                scrollView.scrollToPage(0, (int)(bottomScrollDistance), false);
            } else {
                // Falls back to the saved location, clamped to 0 through pageCountY - 1; for
                // example, a saved 7 with 5 pages gives 4, and a page count of 0 gives 0.
                scrollView.scrollToPage(0, Math.max(Math.min((int)menu.getScrollLocation(), scrollView.getPageCountY() - 1), 0), false);
            }
        } else {
            scrollView.scrollToPage(0, Math.max(Math.min((int)menu.getScrollLocation(), scrollView.getPageCountY() - 1), 0), false);
        }
    }

    /**
     * Rows that refuse a press are ignored. The scroll position and selection are stored before
     * item.press() so they hold this menu's state when it is shown again.
     */
    public void menuButtonPressed(AbstractButton<?> button) {
        MainNavRowItem item = incomingMenu.getItem(button.tag);
        if (!item.canPress()) {
            return;
        }

        incomingMenu.setScrollLocation(incomingScrollView.getCurrentPageY());
        incomingMenu.setLastSelectedItem(button.tag);

        item.press();
    }

    public List<FocusableItem> getFocusItems() {
        return focusItems;
    }

    /**
     * Subclasses return true to keep the menuNav style with a back button on the root menu.
     */
    protected boolean getBackButtonVisibleOnRootMenu() {
        return false;
    }

    /**
     * Called by popMenu when only the root menu remains; does nothing by default.
     */
    public void popRootMenu() {}

    /**
     * Hook that hides or shows subclass content while the slideout is open or the menu is hidden;
     * does nothing by default.
     */
    protected void setAlternateContentVisible(boolean visible) {

    }

    public String getUpFocusItem() {
        // The fallback identifier is used only while no menu has been prepared.
        return incomingMenu != null ? incomingMenu.getUpFocusItem() : "button_dailyspinner";
    }

    public String getRightFocusItem() {
        return null;
    }

    public FocusLayer getMenuFocusLayer() {
        return menuFocusLayer;
    }

    public void setMenuFocusLayer(FocusLayer menuFocusLayer) {
        // Can be set only once; a second assignment fails the assertion.
        Assert.isNull(this.menuFocusLayer, "menuFocusLayer %s is not null", this.menuFocusLayer);
        this.menuFocusLayer = menuFocusLayer;
    }

    /**
     * Called when an menu item notes that its properties have changed
     * 
     * @param note
     */
    private void noteRowChanged(Notification note) {
        // The notification is not inspected. This method is found by name via ReflectionUtils in
        // startObservingNewMenuItems, so renaming it stops row updates.
        setRowButtonsNeedRefresh(true);
    }

    private void noteSelectedRowChanged(Notification note) {
        // Registered by the method name string in startObservingNewMenuItems.
        setRowButtonsNeedRefresh(true);
    }

    private void setRowButtonsNeedRefresh(boolean needsRefresh) {
        // Any number of calls before the queued refresh runs lead to one refreshRows; the flag is
        // cleared at the start of refreshRows, so changes made during a refresh schedule another.
        if (needsRefresh && !rowRefreshScheduled) {
            rowRefreshScheduled = true;
            Director.runOnMainThread("setRowButtonsNeedRefresh", this::refreshRows);
        }
    }

    private void refreshRows()
    {
        rowRefreshScheduled = false;
        // Updates the existing buttons in place by passing each one and its own animation back to
        // its item. It asserts and stops if the content view or any row button is missing.
        int itemCount = incomingMenu.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            if(incomingContent == null){
                Assert.isTrue(false, "incomingContent for incomingMenu (%s) is null", incomingMenu);
                return;
            }
            PBAAnimationButton button = (PBAAnimationButton)incomingContent.getView(LIST_BUTTON_IDENTIFIER_PREFIX + i);
            if (button == null) {
                Assert.isTrue(false, "MenuView.refreshRows: incomingContent for incomingMenu (%s) has no button for index %d (count=%d)", incomingMenu, i, itemCount);
                break;
            }
            Animation animation = button.getAnimation();
            animationDelegate.updateListRowButton(button, animation, incomingMenu, i);
        }
    }

    public AnimationButton getRowAtIndex(int index){
        // Returns null if no row exists at that index; incomingContent must already be built.
        return (AnimationButton)incomingContent.getViewWithID(LIST_BUTTON_IDENTIFIER_PREFIX + index);
    }
}

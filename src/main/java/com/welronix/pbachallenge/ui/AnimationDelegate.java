/*
 * Extends the shared animation-view delegate with this game's custom views, controller focus
 * navigation, numbered-view handlers, native text fields and store-resource animations. A static
 * block registers view creators and updaters keyed by the type string used in animation configs,
 * and fills two tables that map property names to sequence properties. When a view loads,
 * willLoadView chooses an indexed handler's view, a remote sprite or the base behaviour.
 * applyStaticConfig then registers the view's focus item (when focus navigation is on) and applies
 * either the indexed handler's update or the base config. Focus items live in a per-delegate map
 * keyed by identifier and are mirrored into a FocusLayer that is adopted lazily from the shared
 * FocusManager. configureAnimation is a separate static pass that edits an Animation's views, key
 * frames and static configs from a list of dictionaries.
 */
package com.welronix.pbachallenge.ui;

import android.os.Build;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.gamedata.ResourceLoader;
import com.welronix.pbachallenge.gamedata.StoreResources;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusGroup;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusNavigationItem;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.focus.ScrollViewFocusLeaf;
import com.welronix.pbachallenge.ui.navmenus.TournamentList;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.AnimatorAdDelegate;
import com.welronix.pbachallenge.views.BreadcrumbExclamationView;
import com.welronix.pbachallenge.views.RemoteImageView;
import com.welronix.pbachallenge.views.Switch;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.util.Assert;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance serves the AnimationViews it is the delegate for; the maps below are created on
 * first need, so null means nothing has been registered yet.
 */
public class AnimationDelegate extends AnimationViewCommonDelegate
{
    /**
     * Read once when the class loads; when false, applyStaticConfig and updateFocusLayer skip all
     * focus work for every instance.
     */
    private static boolean useFocusItems = MainApplication.getMainApplication().hasFocusNavigation();
    /**
     * Lower-case keys looked up from a button's dynamicProperty entry by applyDynamicProperties.
     */
    private static final HashMap<String, AnimationSequence.Property> PROPERTY_NAMES = new HashMap<>();
    /**
     * Display-style names such as "Scale X", looked up from the property entry of each
     * configureAnimation dictionary; a name missing here makes that entry be skipped with a
     * warning.
     */
    private static HashMap<String, AnimationSequence.Property> PROPERTY_NAME_TO_PROPERTY_MAP = new HashMap<>();
    /**
     * Set lazily by getFocusLayer, or explicitly by setFocusLayer and updateFocusLayer.
     */
    private FocusLayer myFocusLayer;
    /**
     * Focus items created by this delegate, keyed by focus identifier; updateFocusItem reuses the
     * stored item when its class still fits the view.
     */
    private HashMap<String, FocusableItem> focusItems;
    /**
     * One source string handed to every PBAAnimationButton this delegate updates.
     */
    private String analyticsSource;
    /**
     * Object that focus leaves and groups are given as their action target; it stays this delegate
     * unless setFocusActionTarget replaces it.
     */
    private Object focusActionTarget = this;

    /**
     * Runs once when the class loads, before any instance exists: registers creators and updaters
     * by config type string, then fills the two property-name tables.
     */
    static
    {
        // Button views are always PBAAnimationButton, which the shared button updater below casts
        // the view to.
        addCustomViewCreator("button", new CustomViewCreator() {
            @Override
            public View create(AnimationViewCommonDelegate delegate, String s, Dictionary dictionary, AnimationView animationView, AnimatedViewInfo animatedViewInfo) {
                return new PBAAnimationButton();
            }
        });

        addCustomViewCreator("carousel", new CustomViewCreator() {
            @Override
            public View create(AnimationViewCommonDelegate delegate, String s, Dictionary dictionary, AnimationView animationView, AnimatedViewInfo animatedViewInfo) {
                return new CarouselScrollView();
            }
        });

        // One creator serves both the powerbar and expBar types; each bar takes its look from the
        // config's style key.
        CustomViewCreator powerBarCreator = new CustomViewCreator() {
            @Override
            public View create(AnimationViewCommonDelegate delegate, String s, Dictionary dictionary, AnimationView animationView, AnimatedViewInfo animatedViewInfo) {
                return new PowerBar(dictionary.getString("style"));
            }
        };

        addCustomViewCreator("powerbar", powerBarCreator);
        addCustomViewCreator("expBar", powerBarCreator);

        addCustomViewCreator("breadcrumb_notification", new CustomViewCreator() {
            @Override
            public View create(AnimationViewCommonDelegate delegate, String s, Dictionary dictionary, AnimationView animationView, AnimatedViewInfo animatedViewInfo) {
                return new BreadcrumbExclamationView();
            }
        });

        addCustomViewCreator("switch", new CustomViewCreator() {
            @Override
            public View create(AnimationViewCommonDelegate delegate, String s, Dictionary dictionary, AnimationView animationView, AnimatedViewInfo animatedViewInfo) {
                return new Switch(dictionary.getString("style"));
            }
        });

        // Text fields wrap a native EditText that the wrapper builds later through setupEditText
        // on the owning delegate, so that delegate must be an AnimationDelegate for the cast to
        // hold.
        addCustomViewCreator("textField", new CustomViewCreator() {
            @Override
            public View create(AnimationViewCommonDelegate delegate, String s, final Dictionary properties, final AnimationView animationView, final AnimatedViewInfo info) {
                final NativeViewWrapper wrapper = new NativeViewWrapper(new NativeViewWrapper.NativeViewCreator() {
                    @Override
                    public android.view.View createView() {
                        return ((AnimationDelegate) delegate).setupEditText(properties, animationView, info);
                    }
                });
                wrapper.setAutoHideOnObscure(true);
                return wrapper;
            }
        });

        // Captured before the replacement is registered, so the new button updater can still run
        // the base behaviour first.
        final CustomViewUpdater origButtonUpdater = getCustomViewUpdater("button");
        // A single shared listener instance, so the updater can remove it before re-adding it and
        // repeated updates never stack duplicates on one button.
        final AnimationButton.Listener taskEvaluationListener = new AnimationButton.Listener() {
            @Override
            public void buttonClicked(AnimationButton button) {
                // The task is read from the static config of the button's own view in its parent's
                // current sequence, so the button has to sit directly inside an AnimationView.
                AnimationView view = button.getSuperview() instanceof AnimationView ? (AnimationView) button.getSuperview() : null;
                Assert.isTrue(view != null, "button superview was not animation view when evaluating task: %s", button.getID());
                if (view != null) {
                    AnimationSequence sequence = view.getSequence();
                    AnimatedViewInfo viewInfo = sequence.getView(button.getID());
                    Assert.isTrue(viewInfo != null, "unable to find view %s in sequence %s while evaluating task", button.getID(), sequence.getName());
                    if (viewInfo == null) {
                        return;
                    }
                    Dictionary config = sequence.getStaticConfig(viewInfo);
                    String task = config.getString("task");
                    Assert.isTrue(task != null, "No task in static config for view %s in sequence %s", button.getID(), sequence.getName());
                    if (task == null) {
                        return;
                    }
                    // Falls back to a source built from the button id; a button with id buyBall
                    // gets animationButton:buyBall.
                    String source = button instanceof PBAAnimationButton ? ((PBAAnimationButton) button).getAnalyticsSource() : null;
                    Assert.isTrue(source != null, "No source for button with task");
                    if (source == null) {
                        source = "animationButton:" + button.getID();
                    }

                    // With no loaded save game no task can run, and only a non-modal error dialog
                    // is shown.
                    final SaveGame data = SaveManager.getCurrentSaveGameOrNull();
                    if (data != null) {
                        String errorMessage = null;
                        // Codes starting with showCircuit carry the circuit name after a colon:
                        // showCircuit:Summer splits into showCircuit and Summer and opens that
                        // circuit's first tournament (index 0). A code with no colon leaves
                        // circuitName null and reports an error instead.
                        if (task.startsWith("showCircuit")) {
                            String[] parts = task.split(":");
                            String circuitName = parts.length > 1 ? parts[1] : null;
                            if (circuitName != null) {
                                final Circuit circuit = Circuit.getCircuitByName(circuitName);
                                if (circuit != null) {
                                    // Navigation is posted to the Director's main thread, and the
                                    // save game is fetched again inside the runnable rather than
                                    // reusing the one read above.
                                    Director.runOnMainThread("static1", new Runnable() {
                                        @Override
                                        public void run() {
                                            SaveGame data = SaveManager.getCurrentSaveGameOrNull();
                                            if (data == null) {
                                                AnimationDialog.createDialog(data, "Error", "Unable to go to circuit because your game data has not loaded.", "Try again later", "OK", null).showNonModal(null);
                                            } else {
                                                TournamentList.openToTournament(data, circuit.getTournament(0));
                                            }
                                        }
                                    });
                                } else {
                                    errorMessage = "Could not find circuit " + circuitName;
                                }

                            } else {
                                errorMessage = "circuit name not defined in " + task;
                            }
                            // Circuit lookup errors use a modal dialog (show), while the
                            // missing-save-game cases use showNonModal.
                            if (errorMessage != null) {
                                AnimationDialog.createDialog(data, "Error", errorMessage, "Please try again later", "OK", null).show();
                            }
                        } else {
                            // Any other code is parsed by ProShopTask; a result opens the pro shop
                            // at that task, otherwise the parser's error, or a generic message
                            // when it gave none, is shown.
                            ProShopTask.ProShopTaskResult result = ProShopTask.createTaskFromTaskCode(data, task, source);
                            if (result.hasResult()) {
                                data.getProShop().openToTask(result.result);
                            } else {
                                errorMessage = result.hasError() ? result.error : "The operation couldn't be completed.";
                                AnimationDialog.createDialog(data, "Error", errorMessage, "Please try again later", "OK", null).show();
                            }
                        }
                    } else {
                        AnimationDialog.createDialog(null, "Error", "Game data isn't loaded.", "Error", "OK", null).showNonModal(null);
                    }
                }

            }
        };
        // Shared by the button and switch types: runs the base update, then assigns the analytics
        // source, applies dynamic properties to the button's own animation, and resets the task
        // listener.
        CustomViewUpdater buttonUpdater = new CustomViewUpdater() {
            @Override
            public void update(AnimationViewCommonDelegate delegate, String s, Dictionary dictionary, AnimationView animationView, AnimatedViewInfo animatedViewInfo, View view) {
                origButtonUpdater.update(delegate, s, dictionary, animationView, animatedViewInfo, view);
                PBAAnimationButton button = (PBAAnimationButton) view;

                if (button instanceof PBAAnimationButton) {
                    // The source comes from whichever of the two delegate kinds owns the view; any
                    // other delegate kind leaves the button's source as it was.
                    if (delegate instanceof com.welronix.pbachallenge.ui.AnimationDelegate) {
                        button.setAnalyticsSource(((com.welronix.pbachallenge.ui.AnimationDelegate) delegate).getAnalyticsSourceForButton(button));
                    } else if (delegate instanceof AnimatorAdDelegate) {
                        button.setAnalyticsSource(((AnimatorAdDelegate) delegate).getAnalyticsSourceForButton(button));
                    }
                }

                if (delegate instanceof com.welronix.pbachallenge.ui.AnimationDelegate) {
                    ((com.welronix.pbachallenge.ui.AnimationDelegate) delegate).applyDynamicProperties(dictionary, button.getAnimation());
                }

                // Removing first and adding only when the config has a task key keeps at most one
                // listener, and drops it when a later config no longer names a task.
                button.removeListener(taskEvaluationListener);
                final String taskName = "task";
                if(dictionary.containsKey(taskName)) {
                    button.addListener(taskEvaluationListener);
                }
            }
        };
        addCustomViewUpdater("button", buttonUpdater);
        addCustomViewUpdater("switch", buttonUpdater);

        // Reuses the carousel's existing scroll view when it has one, so its content is configured
        // again in place; a new ScrollView is made only on the first update.
        addCustomViewUpdater("carousel", new CustomViewUpdater() {
            @Override
            public void update(AnimationViewCommonDelegate delegate, String s, Dictionary dictionary, AnimationView animationView, AnimatedViewInfo animatedViewInfo, View view) {
                CarouselScrollView carousel = (CarouselScrollView) view;
                ScrollView scrollView = carousel.getScrollView();
                if (scrollView == null) {
                    scrollView = new ScrollView();
                }

                ((AnimationDelegate) delegate).configureScrollViewContent(animationView, animatedViewInfo, scrollView, dictionary);

                carousel.setScrollView(scrollView);
            }
        });

        // Only the style is refreshed on update; the bar object itself is kept.
        addCustomViewUpdater("powerbar", new CustomViewUpdater() {
            @Override
            public void update(AnimationViewCommonDelegate delegate, String s, Dictionary dictionary, AnimationView animationView, AnimatedViewInfo animatedViewInfo, View view) {
                ((PowerBar) view).setStyle(dictionary.getString("style"));
            }
        });

        addCustomViewUpdater("breadcrump_notification", new CustomViewUpdater() {
            @Override
            public void update(AnimationViewCommonDelegate delegate, String s, Dictionary dictionary, AnimationView animationView, AnimatedViewInfo animatedViewInfo, View view) {
            }
        });

        // Keys here are the dynamicProperty values that applyDynamicProperties accepts; anything
        // else is rejected with a warning.
        PROPERTY_NAMES.put("text", AnimationSequence.Property.TEXT);
        PROPERTY_NAMES.put("font", AnimationSequence.Property.FONT_NAME);
        PROPERTY_NAMES.put("imageName", AnimationSequence.Property.IMAGE_NAME);
        PROPERTY_NAMES.put("sequenceName", AnimationSequence.Property.SEQUENCE_NAME);

        // Names used by configureAnimation; Image Name, Font, Text and Sequence map to the same
        // properties as the lower-case keys of the table above.
        PROPERTY_NAME_TO_PROPERTY_MAP.put("X", AnimationSequence.Property.POSITION_X);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Y", AnimationSequence.Property.POSITION_Y);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Width", AnimationSequence.Property.SIZE_X);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Height", AnimationSequence.Property.SIZE_Y);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Scale X", AnimationSequence.Property.SCALE_X);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Scale Y", AnimationSequence.Property.SCALE_Y);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Rotation", AnimationSequence.Property.ROTATION);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Red", AnimationSequence.Property.COLOR_RED);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Green", AnimationSequence.Property.COLOR_GREEN);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Blue", AnimationSequence.Property.COLOR_BLUE);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Alpha", AnimationSequence.Property.COLOR_ALPHA);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Anchor X", AnimationSequence.Property.ANCHOR_X);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Anchor Y", AnimationSequence.Property.ANCHOR_Y);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Image Name", AnimationSequence.Property.IMAGE_NAME);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Display Mode", AnimationSequence.Property.IMAGE_DISPLAY_MODE);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Top Insets", AnimationSequence.Property.EDGE_INSETS_TOP);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Left Insets", AnimationSequence.Property.EDGE_INSETS_LEFT);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Bottom Insets", AnimationSequence.Property.EDGE_INSETS_BOTTOM);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Right Insets", AnimationSequence.Property.EDGE_INSETS_RIGHT);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Font", AnimationSequence.Property.FONT_NAME);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Tracking", AnimationSequence.Property.TRACKING);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Alignment", AnimationSequence.Property.ALIGNMENT);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Wrapping", AnimationSequence.Property.WRAPPING);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Text", AnimationSequence.Property.TEXT);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Sequence", AnimationSequence.Property.SEQUENCE_NAME);
        PROPERTY_NAME_TO_PROPERTY_MAP.put("Clipping", AnimationSequence.Property.CLIPPING);
    }

    /**
     * A focusable view gets a new or refreshed item stored under its identifier; a view that is
     * not focusable, or whose item the overload returns as null, has any item with that identifier
     * removed from the focus layer.
     */
    protected void updateFocusItem(AnimationView animationView, AnimatedViewInfo viewInfo, View view)
    {
        Dictionary config = animationView.getSequence().getStaticConfig(viewInfo);
        
        // For focus items, the default identifier for a specific view is the viewInfo's identifier
        // But some views may need to customize that
        String identifier = getFocusIdentifier(animationView, viewInfo, view, config);
        
        if(config.getBoolean("focusable")){
            // The item map is created the first time a focusable view appears.
            if(focusItems == null){
                focusItems = new HashMap<>();
            }
            
            FocusableItem oldItem = focusItems.get(identifier);
            FocusableItem newItem = updateFocusItem(animationView, viewInfo, view, config, oldItem, identifier);
            if(newItem == null){
                removeFocusItem(identifier);
            }else{
                focusItems.put(identifier, newItem);
            }
        }else{
            removeFocusItem(identifier);
        }
    }

    /**
     * Subclasses override this to give several views one identifier or to keep identifiers apart;
     * setupEditText calls it with a null view, so overrides must accept that.
     */
    protected String getFocusIdentifier(AnimationView animationView, AnimatedViewInfo viewInfo, View view, Dictionary config) {
        return viewInfo.getIdentifier();
    }

    /**
     * Looks the item up in the current focus layer rather than in focusItems, so any layer item
     * with that identifier is removed; calling getFocusLayer here may adopt the shared current
     * layer as a side effect.
     */
    protected void removeFocusItem(String identifier) {
        FocusLayer layer = getFocusLayer();
        FocusableItem currentLayerItem = layer.getFocusItem(identifier);
        if(currentLayerItem != null){
            currentLayerItem.remove();
        }
    }

    /**
     * On first use, adopts whichever layer FocusManager reports as current at that moment; callers
     * that need another layer must set it before any focus item is registered.
     */
    public FocusLayer getFocusLayer()
    {
        if(myFocusLayer == null){
            setFocusLayer(FocusManager.getSharedManager().getCurrentLayer());
        }
        return myFocusLayer;
    }

    public void setFocusLayer(FocusLayer focusLayer)
    {
        myFocusLayer = focusLayer;
    }
    
    /**
     * Moves this delegate's focus items to a new layer: each stored item is removed from the old
     * layer, the map is cleared, and the given views are walked again to rebuild items in the new
     * one. A null layer leaves the map empty and the layer unset, so the next getFocusLayer call
     * adopts the shared current layer. Nothing happens when focus navigation is off.
     */
    public void updateFocusLayer(FocusLayer focusLayer, View... views)
    {
        if(useFocusItems){
            if(focusItems != null){
                if(myFocusLayer != null){
                    for(String key : focusItems.keySet()){
                        myFocusLayer.removeFocusItem(focusItems.get(key));
                    }
                }
                focusItems.clear();
            }
            setFocusLayer(focusLayer);
            if(focusLayer != null){
                for(View v : views){
                    updateAllFocusItems(v);
                }
            }
        }
    }

    /**
     * Returns a leaf of the kind the view needs, reusing item when it already has that kind:
     * buttons get a ButtonFocusLeaf, scroll views a ScrollViewFocusLeaf, every other view a plain
     * FocusLeaf. Every navigation setting is then written again from config on each call, and the
     * leaf is placed into its focus group or, without one, straight into the layer.
     */
    protected FocusableItem updateFocusItem(final AnimationView animationView, AnimatedViewInfo viewInfo, View view, Dictionary config, FocusableItem item, String identifier)
    {
        Object target = getFocusActionTarget(animationView, viewInfo, view, config);

        if(view instanceof AbstractButton){
            if(!(item instanceof ButtonFocusLeaf)){
                item = new ButtonFocusLeaf(identifier);
            }
            
            ButtonFocusLeaf buttonLeaf = (ButtonFocusLeaf) item;
            buttonLeaf.setClickOnFocus(config.getBoolean("clickOnFocus"));
            
        }else if(view instanceof ScrollView){
            if(!(item instanceof ScrollViewFocusLeaf)){
                item = new ScrollViewFocusLeaf(identifier);
            }
            ScrollViewFocusLeaf scrollViewLeaf = (ScrollViewFocusLeaf) item;
            scrollViewLeaf.setTarget(target);
            // The nextTop and nextBottom keys give the focus targets for the TOP and BOTTOM
            // extremes, and onTop and onBottom the actions for them.
            scrollViewLeaf.setFocusOnExtreme(ScrollViewFocusLeaf.Extreme.TOP, config.getString("nextTop"));
            scrollViewLeaf.setFocusOnExtreme(ScrollViewFocusLeaf.Extreme.BOTTOM, config.getString("nextBottom"));
            scrollViewLeaf.setOnExtreme(ScrollViewFocusLeaf.Extreme.TOP, config.getString("onTop"));
            scrollViewLeaf.setOnExtreme(ScrollViewFocusLeaf.Extreme.BOTTOM, config.getString("onBottom"));
            
        }else{
            if(!(item instanceof FocusLeaf)){
                item = new FocusLeaf(identifier);
            }
        }
        
        // All three branches above leave item usable as a FocusLeaf, so the shared settings below
        // apply to every kind.
        FocusLeaf leaf = (FocusLeaf) item;
        leaf.setView(view);
        leaf.setNextFocus(FocusDisplayer.NavigationType.LEFT, config.getString("nextLeft"));
        leaf.setNextFocus(FocusDisplayer.NavigationType.RIGHT, config.getString("nextRight"));
        leaf.setNextFocus(FocusDisplayer.NavigationType.UP, config.getString("nextUp"));
        leaf.setNextFocus(FocusDisplayer.NavigationType.DOWN, config.getString("nextDown"));
        leaf.setNextFocus(FocusDisplayer.NavigationType.CANCEL, config.getString("nextCancel"));
        leaf.setNextFocus(FocusDisplayer.NavigationType.CONFIRM, config.getString("nextConfirm"));

        leaf.setTarget(target);

        // Text fields pass focus changes on to their native view
        if("textField".equals(config.getString("type"))){
            leaf.setOnFocusChanged("textFieldFocusChanged");
        }

        leaf.setNavigationAction(FocusDisplayer.NavigationType.LEFT, config.getString("onLeft"));
        leaf.setNavigationAction(FocusDisplayer.NavigationType.RIGHT, config.getString("onRight"));
        leaf.setNavigationAction(FocusDisplayer.NavigationType.UP, config.getString("onUp"));
        leaf.setNavigationAction(FocusDisplayer.NavigationType.DOWN, config.getString("onDown"));
        leaf.setNavigationAction(FocusDisplayer.NavigationType.CANCEL, config.getString("onCancel"));
        leaf.setNavigationAction(FocusDisplayer.NavigationType.CONFIRM, config.getString("onConfirm"));

        String onFocus = config.getString("onFocusChanged");
        // An empty string counts as no value, so it cannot clear the text-field default set above.
        if(onFocus != null && onFocus.length() > 0){
            leaf.setOnFocusChanged(onFocus);
        }

        leaf.setNavigationKeyDownChangedAction(FocusDisplayer.NavigationType.LEFT, config.getString("onLeftDownChanged"));
        leaf.setNavigationKeyDownChangedAction(FocusDisplayer.NavigationType.RIGHT, config.getString("onRightDownChanged"));
        leaf.setNavigationKeyDownChangedAction(FocusDisplayer.NavigationType.UP, config.getString("onUpDownChanged"));
        leaf.setNavigationKeyDownChangedAction(FocusDisplayer.NavigationType.DOWN, config.getString("onDownDownChanged"));
        leaf.setNavigationKeyDownChangedAction(FocusDisplayer.NavigationType.CANCEL, config.getString("onCancelDownChanged"));
        leaf.setNavigationKeyDownChangedAction(FocusDisplayer.NavigationType.CONFIRM, config.getString("onConfirmDownChanged"));
        
        FocusLayer focusLayer = getFocusLayer();
        
        FocusGroup group = null;
        // Lookup does not create: getFocusGroupAtKeyPath is first called with false, and
        // createFocusGroup, which subclasses may override, runs only when that finds nothing.
        String groupKeyPath = config.getString("focusGroup");
        if(groupKeyPath != null){
            group = focusLayer.getFocusGroupAtKeyPath(groupKeyPath, false);
            if(group == null){
                group = createFocusGroup(focusLayer, groupKeyPath);
            }
        }
        
        // The leaf goes into its group or directly into the layer, never both; the group is given
        // the same action target as the leaf.
        leaf.setFocusGroup(group);
        if (group == null) {
            focusLayer.addFocusItem(leaf);
        } else {
            group.setTarget(target);
            group.addFocusableItem(leaf);
        }
        // defaultFocus makes this leaf the layer's default; groupDefaultFocus does the same within
        // its group and is ignored when there is no group.
        if (config.getBoolean("defaultFocus")) {
            focusLayer.setDefaultFocus(leaf);
        }
        if (group != null && config.getBoolean("groupDefaultFocus")) {
            group.setDefaultFocus(leaf);
        }
        // focusBoundingBoxViews holds comma-separated view names whose bounding boxes, computed by
        // AnimationUtils.getBoundingBox from the current sequence, set the leaf's focus rect in
        // place of the view's own bounds.
        String boundingViews = config.getString("focusBoundingBoxViews");
        Rect rect = null;
        if (boundingViews != null) {
            rect = new Rect();
            Rect unionRect = new Rect();
            for (String rectViewName : boundingViews.split(",")) {
                AnimationSequence sequence = animationView.getSequence();
                AnimationUtils.getBoundingBox(sequence.getAnimation(), sequence.getName(), rectViewName, unionRect);
                rect.set(unionRect);
            }
            leaf.setRect(rect);
        }
        // focusRectInsets starts from the rect built above or, without one, from this view's own
        // bounding box; each side is multiplied by Layout.DEFAULT_IMAGE_SCALE before insetting, so
        // with a scale of 2 a top inset of 5 becomes 10.
        String focusRectAdjust = config.getString("focusRectInsets");
        if (focusRectAdjust != null) {
            if (rect == null) {
                rect = new Rect();
                AnimationSequence sequence = animationView.getSequence();
                AnimationUtils.getBoundingBox(sequence.getAnimation(), sequence.getName(), viewInfo.getIdentifier(),
                        rect);
            }
            Insets insets = PropertyListFetcher.convertToInsets(focusRectAdjust, 0, 0, 0, 0);
            insets.bottom *= Layout.DEFAULT_IMAGE_SCALE;
            insets.left *= Layout.DEFAULT_IMAGE_SCALE;
            insets.right *= Layout.DEFAULT_IMAGE_SCALE;
            insets.top *= Layout.DEFAULT_IMAGE_SCALE;

            rect.inset(insets);
            leaf.setRect(rect);
        }
        
        // focusStyle must name a FocusableItem.Style constant exactly; EMPTY is used when the key
        // is absent, and an unknown name makes Enum.valueOf throw IllegalArgumentException.
        leaf.setFocusStyle(FocusableItem.Style.valueOf(config.getString("focusStyle", "EMPTY")));
        return leaf;
    }

    /**
     * Hook for subclasses; the default asks the layer to create the group along the key path.
     */
    protected FocusGroup createFocusGroup(FocusLayer layer, String groupKeyPath)
    {
        return layer.getFocusGroupAtKeyPath(groupKeyPath, true);
    }

    /**
     * Walks every loaded view of the current sequence and refreshes its focus item; nested
     * AnimationViews are handed to their own delegate when it is an AnimationDelegate, and any
     * other view's subviews are searched for AnimationViews further down. An AnimationView with no
     * sequence yet is skipped.
     */
    public void updateAllFocusItems(AnimationView animationView)
    {
        AnimationSequence sequence = animationView.getSequence();
        if(sequence != null){
            for(AnimatedViewInfo info : sequence.getViews()){
                View v = animationView.getView(info.getIdentifier());
                if(v != null){
                    updateFocusItem(animationView, info, v);
                    if(v instanceof AnimationView){
                        AnimationView nestedAnimationView = (AnimationView)v;
                        AnimationView.Delegate del = nestedAnimationView.getDelegate();
                        if(del instanceof AnimationDelegate){
                            ((AnimationDelegate)del).updateAllFocusItems(nestedAnimationView);
                        }
                    }else{
                        updateAllFocusItems(v);
                    }
                }
            }
        }
    }

    /**
     * Entry point for any view tree: finds each AnimationView reachable through subviews and lets
     * its AnimationDelegate refresh focus items; descent stops at the first AnimationView on each
     * branch, whose delegate handles everything below it.
     */
    public static void updateAllFocusItems(View view) {
        if(view instanceof AnimationView){
            AnimationView animationView = (AnimationView) view;
            AnimationView.Delegate del = animationView.getDelegate();
            if(del instanceof AnimationDelegate){
                ((AnimationDelegate)del).updateAllFocusItems(animationView);
            }
        }else{
            for(View v : view.getSubviews()){
                updateAllFocusItems(v);
            }
        }
    }
    
    /**
     * Removal counterpart of the static updateAllFocusItems; a null view is ignored.
     */
    public static void removeAllFocusItems(View view){
        if(view instanceof AnimationView){
            AnimationView animationView = (AnimationView) view;
            AnimationView.Delegate del = animationView.getDelegate();
            if(del instanceof AnimationDelegate){
                ((AnimationDelegate)del).removeAllFocusItems(animationView);
            }
        }else if(view != null){
            for(View v : view.getSubviews()){
                removeAllFocusItems(v);
            }
        }
    }

    /**
     * Builds the native EditText for a textField view and shrinks its text to fit the view's
     * SIZE_Y value from the sequence. The focus identifier is computed once, with a null view, and
     * captured so key handling can find the same item in focusItems later.
     */
    protected EditText setupEditText(Dictionary properties, final AnimationView animationView, final AnimatedViewInfo info) {
        float height = animationView.getSequence().getFloatProperty(info, AnimationSequence.Property.SIZE_Y, 0);
        final String identifier = getFocusIdentifier(animationView, info, null, properties);

        // Local subclass so text changes and key events are routed back to this delegate's hooks
        // and focus items.
        class MyEditText extends EditText {
            /**
             * Stays false while the field is constructed and configured below, so text changes
             * made during setup never reach onTextFieldTextChanged; it turns true just before the
             * EditText is returned.
             */
            private boolean editTextSetup = false;

            private MyEditText() {
                super(ConcreteApplication.getConcreteApplication());
            }

            @Override
            protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                super.onTextChanged(text, start, lengthBefore, lengthAfter);

                if (editTextSetup) {
                    onTextFieldTextChanged(this, text, start, lengthBefore, lengthAfter);
                }
            }

            @Override
            public boolean onKeyUp(final int keyCode, KeyEvent event) {
                // Arrow keys and programmatic navigation are left to the EditText alone; every
                // other key type is forwarded to the text field's focus item on the Director's
                // main thread.
                final FocusDisplayer.NavigationType type = FocusDisplayer.NavigationType.fromKeyCode(keyCode);
                if (type != FocusDisplayer.NavigationType.PROGRAMMATIC && type != FocusDisplayer.NavigationType.LEFT && type != FocusDisplayer.NavigationType.RIGHT &&
                        type != FocusDisplayer.NavigationType.UP && type != FocusDisplayer.NavigationType.DOWN) {
                    Director.runOnMainThread("onKeyUp", new Runnable() {
                        @Override
                        public void run() {
                            // Focus returns to the Director only when the item reports that it
                            // navigated or no item is registered; the system UI is reapplied in
                            // every case.
                            FocusableItem item = (focusItems == null) ? null : focusItems.get(identifier);
                            if (item != null) {
                                if (item.navigate(type)) {
                                    focusDirector();
                                }
                            } else {
                                focusDirector();
                            }
                            ConcreteApplication.getConcreteApplication().setSystemUI();
                        }
                    });
                    // Cancel is consumed here so the EditText's own handling does not also act on
                    // it; other forwarded keys still reach the superclass.
                    if (type == FocusDisplayer.NavigationType.CANCEL) {
                        return true;
                    }
                }
                return super.onKeyUp(keyCode, event);
            }

            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                ConcreteApplication.getConcreteApplication().setSystemUI();
                return super.onKeyPreIme(keyCode, event);
            }

            /**
             * After performing a navigation action, tell the Director view to get focus, so that the next time you hit Enter, the action is sent to the animation
             * rather than being sent to the currently focused EditText.
             */
            private void focusDirector() {
                // requestFocus works on an Android view, so it is posted to the UI thread rather
                // than run on the caller's thread.
                Director.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Director.getView().requestFocus();
                    }
                }, false);
            }
        }
        final MyEditText editText = new MyEditText();

        // Single-line mode is applied on every device except the one whose manufacturer and model
        // strings both match the ones here.
        if (!"Amazon".equals(android.os.Build.MANUFACTURER) || !"Kindle Fire".equals(Build.MODEL)) {
            editText.setSingleLine();
        }
        // The input method's action key is labelled Done while reporting IME_ACTION_NEXT, and the
        // resulting editor actions go to onTextFieldEditorAction.
        editText.setImeActionLabel("Done", EditorInfo.IME_ACTION_NEXT);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                ConcreteApplication.getConcreteApplication().setSystemUI();

                return onTextFieldEditorAction(animationView, info, v, actionId, event);
            }
        });

        // Input is capped at 60 characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});

        // The height needed is text size plus bottom padding plus top padding counted twice. With
        // text size 40, top 10 and bottom 10 the need is 70; a view 35 high gives scale 0.5, so
        // the text becomes 20 and each vertical padding 5. Views at least as tall as needed keep
        // the default size and padding, and horizontal padding is never changed.
        float normalTextSize = editText.getTextSize();
        int left = editText.getPaddingLeft();
        int right = editText.getPaddingRight();
        int top = editText.getPaddingTop();
        int bottom = editText.getPaddingBottom();
        float necessaryHeightForSingleLine = normalTextSize + bottom + top + top;

        float scale = height / necessaryHeightForSingleLine;
        System.out.println("Text field scale: " + scale + " (height = " + height + "; required = " + necessaryHeightForSingleLine + ")");
        if (scale < 1) {
            System.out.println("Setting size to " + (normalTextSize * scale) + " (from " + normalTextSize + ")");
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize * scale);

            System.out.println("Setting padding to (t: " + (int)(top * scale) + "; l=" + left + "; b=" + (int)(bottom * scale) + "; r=" + right + ") (from (t: " + top + "; l=" + left + "; b=" + bottom + "; r=" + right + "))");
            editText.setPadding(left, (int) (top * scale), right, (int) (bottom * scale));
        }

        editText.editTextSetup = true;
        return editText;
    }

    /**
     * Focus-change action for text-field leaves: gaining focus moves Android focus to the wrapped
     * native view, losing it moves focus back to the Director view. The focus state is read now
     * and acted on later on the UI thread; nothing happens before the native view exists.
     */
    protected void textFieldFocusChanged(FocusNavigationItem focusNavigationItem) {
        if (focusNavigationItem instanceof FocusLeaf) {
            FocusLeaf leaf = (FocusLeaf) focusNavigationItem;
            View view = leaf.getView();
            if (view instanceof NativeViewWrapper) {
                NativeViewWrapper wrapper = (NativeViewWrapper) view;
                final android.view.View nativeView = wrapper.getNativeView();
                if (nativeView != null) {
                    final boolean requestFocus = focusNavigationItem.getHasFocus();
                    Director.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (requestFocus) {
                                nativeView.requestFocus();
                            } else {
                                Director.getView().requestFocus();
                            }
                        }
                    }, false);
                }
            }
        }
    }

    /**
     * Walks the sequence's loaded views like updateAllFocusItems and removes each view's focus
     * item, descending into nested delegates and plain subviews.
     */
    public void removeAllFocusItems(AnimationView animationView) {
        AnimationSequence sequence = animationView.getSequence();
        if(sequence != null){
            for(AnimatedViewInfo info : sequence.getViews()){
                View v = animationView.getView(info.getIdentifier());
                if (v != null) {
                    removeFocusItemFromLayer(animationView, info, v);
                    if (v instanceof AnimationView) {
                        AnimationView nestedAnimationView = (AnimationView) v;
                        AnimationView.Delegate del = nestedAnimationView.getDelegate();
                        if (del instanceof AnimationDelegate) {
                            ((AnimationDelegate) del).removeAllFocusItems(nestedAnimationView);
                        }
                    } else {
                        removeAllFocusItems(v);
                    }
                }
            }
        }
    }

    /**
     * Focusable views lose the item recorded in focusItems; other views lose any item with the
     * same identifier found in the layer.
     */
    private void removeFocusItemFromLayer(AnimationView animationView, AnimatedViewInfo viewInfo, View view) {
        Dictionary config = animationView.getSequence().getStaticConfig(viewInfo);

        // For focus items, the default identifier for a specific view is the viewInfo's identifier
        // But some views may need to customize that
        String identifier = getFocusIdentifier(animationView, viewInfo, view, config);

        if(config.getBoolean("focusable")){
            if(focusItems != null){
                FocusableItem item = focusItems.get(identifier);
                if(item != null){
                    item.remove();
                }
            }
        }else{
            removeFocusItem(identifier);
        }
    }

    /**
     * Hook for subclasses to send specific views' actions elsewhere; the default returns the
     * target set by setFocusActionTarget.
     */
    protected Object getFocusActionTarget(AnimationView animationView, AnimatedViewInfo viewInfo, View view, Dictionary config) {
        return focusActionTarget;
    }

    public void setFocusActionTarget(Object target) {
        focusActionTarget = target;
    }

    /**
     * Every button of this delegate gets the same source; the button argument is not consulted.
     */
    private String getAnalyticsSourceForButton(PBAAnimationButton button)
    {
        return getAnalyticsSource();
    }

    /**
     * How configureAnimation reads a property's value entry; RESOURCE values come from a list of
     * candidate names resolved by StoreResources.
     */
    static private enum ValueType {
        FLOAT,
        STRING,
        INT,
        RESOURCE,
    }

    /**
     * The dynamicView key names a view inside the button's animation, dynamicProperty must be a
     * key of PROPERTY_NAMES, and dynamicValue is written as a string into every sequence. Without
     * dynamicView nothing happens; an unknown property name only logs a warning.
     */
    public void applyDynamicProperties(Dictionary dict, Animation animation) {
        String viewName = dict.getString("dynamicView");
        if (viewName != null) {
            String property = dict.getString("dynamicProperty");
            AnimationSequence.Property animationProperty = PROPERTY_NAMES.get(property);
            if (animationProperty == null) {
                Log.w("Unknown property name: %s", property);
                return;
            }
            String propertyValue = dict.getString("dynamicValue");
            AnimationUtils.setPropertyInAllSequences(animation, viewName, animationProperty, propertyValue);
        }
    }

    /**
     * Edits animation in place from a list of view dictionaries. Each dictionary names a view by
     * identity and may limit the change to the sequences listed under sequence; it then deletes
     * the view, writes one property value, or merges app properties into the view's static config.
     * Entries with a missing identity, unknown view or unknown property are logged and skipped,
     * and the remaining dictionaries still run.
     */
    public static void configureAnimation(Animation animation, List<Dictionary> viewConfigurations) {
        if (viewConfigurations != null) {
            for (Dictionary viewConfig : viewConfigurations) {
                final String viewName = viewConfig.getString("identity");
                if (viewName == null) {
                    Log.w("Invalid configuration dict. Missing identity. (dict=%s)", viewConfig);
                    continue;
                }
                AnimatedViewInfo viewInfo = animation.getView(viewName);
                if (viewInfo == null) {
                    Log.w("Animation does not contain view named %s", viewName);
                    continue;
                }

                // Null means every sequence; listed entries are turned into names with toString.
                final List sequences = viewConfig.getList("sequence");

                // Runs an action on each named sequence, or on every sequence when no names are given
                abstract class SequenceLooper {
                    private final List sequenceNames;
                    private final Animation animation;

                    SequenceLooper(List sequenceNames, Animation animation) {
                        this.sequenceNames = sequenceNames;
                        this.animation = animation;
                    }

                    /**
                     * Unknown sequence names are logged with the view name and skipped, and the
                     * remaining names still run.
                     */
                    public void forEachSpecifiedSequence() {
                        if (sequenceNames != null) {
                            for (Object seqName : sequenceNames) {
                                AnimationSequence seq = animation.getSequence(seqName.toString());
                                if (seq != null) {
                                    runForEachSequence(seq);
                                } else {
                                    Log.w("Animation does not contain a sequence named %s (specified for view %s)", seqName, viewName);
                                }
                            }
                        } else {
                            for (AnimationSequence seq : animation.getSequences()) {
                                runForEachSequence(seq);
                            }
                        }
                    }

                    public abstract void runForEachSequence(AnimationSequence sequence);
                }

                // With no sequence list the view is removed from the whole animation; with one,
                // only from each listed sequence.
                if (viewConfig.getBoolean("delete")) {
                    if (sequences == null) {
                        animation.removeView(viewInfo);
                    } else {
                        final AnimatedViewInfo finalViewInfo = viewInfo;
                        new SequenceLooper(sequences, animation) {
                            @Override
                            public void runForEachSequence(AnimationSequence seq) {
                                seq.removeView(finalViewInfo);
                            }
                        }.forEachSpecifiedSequence();
                    }
                } else {
                    final AnimatedViewInfo finalViewInfo = viewInfo;
                    // A button or appProperties entry selects static-config merging; only when
                    // both are absent is a single property value written.
                    final Dictionary replacementTaskInfo = viewConfig.getDictionary("button", false);
                    Dictionary appProperties = viewConfig.getDictionary("appProperties", false);
                    if (appProperties == null && replacementTaskInfo == null) {
                        String property = viewConfig.getString("property");
                        final AnimationSequence.Property animationProperty = PROPERTY_NAME_TO_PROPERTY_MAP.get(property);
                        if (animationProperty == null) {
                            Log.w("Unknown property name: %s", property);
                            continue;
                        }
                        // The value type follows the property's own type, so value must hold a
                        // number for FLOAT and INT properties, a string for TEXT and
                        // SEQUENCE_NAME, and a list of names for IMAGE_NAME and FONT_NAME.
                        final ValueType valueType = getValueTypeForAnimationProperty(animationProperty);

                        // Only the variable matching valueType is used later; the others keep
                        // these defaults.
                        String stringValue = "";
                        float floatValue = 0;
                        int intValue = 0;
                        switch (valueType) {
                            case FLOAT:
                                // A position value of 100 with a factor of 2 is stored as 200;
                                // other float properties are stored as given.
                                if (animationProperty == AnimationSequence.Property.POSITION_Y || animationProperty == AnimationSequence.Property.POSITION_X) {
                                    // Positions are scaled by the pro shop's animation scale factor
                                    floatValue = viewConfig.getFloat("value") * ProShopScene.ANIMATION_SCALE_FACTOR;
                                } else {
                                    floatValue = viewConfig.getFloat("value");
                                }
                                break;
                            case STRING:
                                stringValue = viewConfig.getString("value");
                                break;
                            case INT:
                                intValue = viewConfig.getInt("value");
                                break;
                            case RESOURCE:
                                // The candidate list is filtered to strings and reduced to one
                                // identifier by StoreResources.getUniqueIdentifier.
                                stringValue = StoreResources.getUniqueIdentifier(CollectionUtil.objectsOfType(viewConfig.getList("value"), String.class));
                                break;
                            default:
                                // Can't handle this type
                                continue;
                        }

                        // FONT_NAME also resolves as RESOURCE but gets no substitution entry; only
                        // image names do.
                        if (animationProperty == AnimationSequence.Property.IMAGE_NAME) {
                            // Map the original image to the new one so it gets substituted
                            String originalImage = AnimationUtils.getStringPropertyInAnySequence(animation, viewName, AnimationSequence.Property.IMAGE_NAME);
                            AnimationUtils.addSubstituteImage(animation, originalImage, stringValue);
                        }

                        // A time entry always forces a new key frame at that time; without one,
                        // time is 0. Time 1.5 adds a key frame at 1.5 in every targeted sequence,
                        // while no time overwrites the value at 0 where the property already has
                        // key frames and adds a first key frame where it has none.
                        Object timeValue = viewConfig.get("time");
                        final boolean addKeyFrame = timeValue != null;
                        // For FLOAT properties this one KeyFrame instance is passed to every
                        // targeted sequence; string and int values are passed as plain values.
                        final AnimationSequence.KeyFrame keyFrame = new AnimationSequence.KeyFrame(floatValue);
                        final float time = PropertyListFetcher.convertToFloat(timeValue, 0);
                        final String finalStringValue = stringValue;
                        final float finalFloatValue = floatValue;
                        final int finalIntValue = intValue;
                        new SequenceLooper(sequences, animation) {
                            @Override
                            public void runForEachSequence(AnimationSequence seq) {
                                if (!addKeyFrame && seq.getCountOfKeyFrames(finalViewInfo, animationProperty) != 0) {
                                    switch (valueType) {
                                        case FLOAT:
                                            seq.setProperty(finalViewInfo, animationProperty, time, finalFloatValue);
                                            break;
                                        case STRING:
                                        case RESOURCE:
                                            seq.setProperty(finalViewInfo, animationProperty, time, finalStringValue);
                                            break;
                                        case INT:
                                            seq.setProperty(finalViewInfo, animationProperty, time, finalIntValue);
                                            break;
                                    }
                                } else {
                                    // Add a key frame when a time was given or the property has none yet
                                    switch (valueType) {
                                        case FLOAT:
                                            seq.addKeyFrame(finalViewInfo, animationProperty, time, keyFrame);
                                            break;
                                        case STRING:
                                        case RESOURCE:
                                            seq.addKeyFrame(finalViewInfo, animationProperty, time, finalStringValue);
                                            break;
                                        case INT:
                                            seq.addKeyFrame(finalViewInfo, animationProperty, time, finalIntValue);
                                            break;
                                    }
                                }
                            }
                        }.forEachSpecifiedSequence();
                    } else {
                        // A button entry can supply candidate animation styles and replacement
                        // animation configurations; the resolved style and the configurations are
                        // added as the style and PBAAnimationConfiguration keys on top of
                        // appProperties.
                        List animationStyles = null;
                        List<Dictionary> animationConfigurations = null;
                        String style = null;
                        if (replacementTaskInfo != null) {
                            animationStyles = CollectionUtil.objectsOfType(replacementTaskInfo.getList("animation"), String.class);
                            animationConfigurations = CollectionUtil.objectsOfType(replacementTaskInfo.getList("animationConfiguration"), Dictionary.class);
                        }
                        if (animationStyles != null) {
                            style = StoreResources.getUniqueIdentifier(animationStyles);
                        }
                        // When the button entry yields neither, appProperties is used as given.
                        if (style != null || animationConfigurations != null) {
                            if (appProperties != null) {
                                appProperties = new Dictionary(appProperties);
                            } else {
                                appProperties = new Dictionary();
                            }
                            if (style != null) {
                                appProperties.put("style", style);
                            }
                            if (animationConfigurations != null) {
                                appProperties.put("PBAAnimationConfiguration", animationConfigurations);
                            }
                        }
                        // Sequences without a static config receive this same newProperties
                        // object; otherwise its keys overwrite matching keys in the existing
                        // config.
                        final Dictionary newProperties = appProperties;
                        new SequenceLooper(sequences, animation) {
                            @Override
                            public void runForEachSequence(AnimationSequence seq) {
                                    Dictionary properties = seq.getStaticConfig(finalViewInfo);
                                    if (properties == null) {
                                        properties = newProperties;
                                    } else {
                                        properties.putAll(newProperties);
                                    }
                                    seq.setStaticConfig(properties, finalViewInfo);
                                }
                        }.forEachSpecifiedSequence();
                    }
                }
            }
        }
    }

    /**
     * String properties naming images or fonts resolve through store resources, other strings are
     * used as written. An unexpected type trips an assertion and falls back to FLOAT.
     */
    private static ValueType getValueTypeForAnimationProperty(AnimationSequence.Property animationProperty) {
        switch (animationProperty.getType()) {
            case FLOAT:
                return ValueType.FLOAT;
            case INT:
                return ValueType.INT;
            case STRING:
                switch (animationProperty) {
                    case IMAGE_NAME:
                    case FONT_NAME:
                        return ValueType.RESOURCE;
                    case SEQUENCE_NAME:
                    case TEXT:
                    default:
                        return ValueType.STRING;
                }
            default:
                Assert.fail("Invalid property type %s", animationProperty.getType());
                return ValueType.FLOAT;
        }
    }

    /**
     * Pairs a view-name prefix with the handler for views named by that prefix plus a number.
     */
    private static class IndexedViewInfo
    {
        public IndexedViewHandler handler;
        public String prefix;
    }

    /**
     * The defaults report that a handler can create and update, but create returns null, so
     * willLoadView falls back to normal loading, and update does nothing, which still keeps the
     * base applyStaticConfig from running for matching views; subclasses override what they need.
     */
    public static abstract class IndexedViewHandler
    {
        public boolean canCreate()
        {
            return true;
        }

        public View create(AnimationDelegate delegate, AnimationView animationView, AnimatedViewInfo viewInfo, int index)
        {
            return null;
        }

        public boolean canUpdate()
        {
            return true;
        }

        public void update(AnimationDelegate delegate, AnimationView animationView, AnimatedViewInfo viewInfo, View view, int index)
        {
        }
    }
    
    /**
     * Searched in registration order, so with overlapping prefixes the earlier entry is tried
     * first.
     */
    private List<IndexedViewInfo> indexedViewInfo;

    /**
     * Returns the first entry whose prefix starts the view name and whose remainder converts to an
     * index of 0 or more, storing that index in indexStorage[0]; prefix slot and view slot3 give
     * index 3. A remainder that yields a negative value, the -1 default included, moves the search
     * on to the next entry.
     */
    private IndexedViewInfo findIndexedViewHandler(AnimatedViewInfo viewInfo, int[] indexStorage)
    {
        String viewName = viewInfo.getIdentifier();
        if(indexedViewInfo != null){
            for(IndexedViewInfo indexInfo : indexedViewInfo){
                if(viewName.startsWith(indexInfo.prefix)){
                    String numberString = viewName.substring(indexInfo.prefix.length());
                    int index = PropertyListFetcher.convertToInt(numberString, -1);
                    if(index >= 0){
                        indexStorage[0] = index;
                        return indexInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tries, in order, a matching indexed handler's view if it produces one, then a
     * RemoteImageView for sprites with no registered view creator, then the base delegate.
     */
    @Override
    public View willLoadView(AnimationView animationView, AnimatedViewInfo viewInfo)
    {
        int[] index = new int[]{0};
        IndexedViewInfo info = findIndexedViewHandler(viewInfo, index);
        
        if(info != null && info.handler.canCreate()){
            View v = info.handler.create(this, animationView, viewInfo, index[0]);
            if(v != null){
                return v;
            }
        }

        // Sprites without their own creator become RemoteImageViews tied to this AnimationView.
        // With defaultImage set and lazy true the view starts from the loaded Image; otherwise it
        // is given the defaultImage name, which may be null.
        if (viewInfo.getType() == AnimatedViewInfo.Type.SPRITE && getViewCreator(viewInfo.getIdentifier()) == null) {
            Dictionary config = animationView.getSequence().getStaticConfig(viewInfo);

            String defaultImageName = config.getString("defaultImage");
            if (defaultImageName != null && config.getBoolean("lazy")) {
                Image defaultImage = Image.getImage(defaultImageName);
                RemoteImageView view = new RemoteImageView(defaultImage);
                view.setAnimationView(animationView);
                return view;
            } else {
                RemoteImageView view = new RemoteImageView(defaultImageName);
                view.setAnimationView(animationView);
                return view;
            }
        } else {
            return super.willLoadView(animationView, viewInfo);
        }
    }

    /**
     * Focus is registered before the static config is applied; a matching indexed handler that can
     * update takes over entirely, and super.applyStaticConfig is not called for that view.
     */
    @Override
    public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo viewInfo, View view)
    {
        if(useFocusItems){
            updateFocusItem(animationView, viewInfo, view);
        }
        
        int[] index = new int[]{0};
        IndexedViewInfo info = findIndexedViewHandler(viewInfo, index);
        
        if(info != null && info.handler.canUpdate()){
            info.handler.update(this, animationView, viewInfo, view, index[0]);
        }else{
            super.applyStaticConfig(animationView, viewInfo, view);
        }
    }

    /**
     * PBAAnimationButtons receive the animation name together with the Dictionary entries of
     * PBAAnimationConfiguration, the key configureAnimation sets, and this delegate's scale
     * factor; other buttons use the base configuration.
     */
    @Override
    protected void configureAnimationButton(AnimationView animationView, AnimatedViewInfo viewInfo, AnimationButton animationButton, Dictionary staticConfig, String animationName)
    {
        List configDictionaries = staticConfig.getList("PBAAnimationConfiguration");
        List<Dictionary> replacementDictionaries = CollectionUtil.objectsOfType(configDictionaries, Dictionary.class);

        if(animationButton instanceof PBAAnimationButton){
            PBAAnimationButton button = (PBAAnimationButton) animationButton;
            button.setAnimationFile(animationName, replacementDictionaries, getAnimationScaleFactor());
        }else{
            super.configureAnimationButton(animationView, viewInfo, animationButton, staticConfig, animationName);
        }
    }

    /**
     * Registers or replaces the handler for a prefix; an existing prefix keeps its place in the
     * search order and only its handler changes.
     */
    public void setIndexedViewHandler(IndexedViewHandler handler, String prefix)
    {
        IndexedViewInfo info = null;
        if(indexedViewInfo != null){
            for(IndexedViewInfo ivi : indexedViewInfo){
                if(ivi.prefix.equals(prefix)){
                    info = ivi;
                    break;
                }
            }
        }
        if(info == null) {
            if(indexedViewInfo == null)
                indexedViewInfo = new ArrayList<>();
            info = new IndexedViewInfo();
            info.prefix = prefix;
            indexedViewInfo.add(info);
        }
        info.handler = handler;        
    }

    /**
     * One loader per view identifier, and for each loader the parent view, view info and custom
     * view to refresh when its resource changes.
     */
    private HashMap<String, ResourceLoader.AnimationResourceLoader> resourceLoaders;
    private HashMap<ResourceLoader.AnimationResourceLoader, Dictionary> viewsLoading;

    /**
     * Prefixes with a store resource definition load through a ResourceLoader kept per view
     * identifier; a new loader is made only when none exists or the definition name changed, and
     * the old loader's notifications are dropped first so it can no longer update the view. The
     * loader's current resource is returned at once, and later changes arrive through
     * customViewAnimationChanged.
     */
    @Override
    protected Animation getCustomViewAnimation(AnimationView animationView, AnimatedViewInfo viewInfo, AnimationView customView, String prefix)
    {
        if (StoreResources.getResourceDefinition(prefix) == null) {
            return super.getCustomViewAnimation(animationView, viewInfo, customView, prefix);
        } else {
            if(resourceLoaders == null){
                resourceLoaders = new HashMap<>();
                viewsLoading = new HashMap<>();
            }
            ResourceLoader.AnimationResourceLoader loader = resourceLoaders.get(viewInfo.getIdentifier());
            if(loader == null || !loader.getResourceDefinitionName().equals(prefix)){
                if(loader != null){
                    NotificationCenter.getDefaultCenter().removeObserver(this, null, loader);
                }
                
                loader = new ResourceLoader.AnimationResourceLoader(prefix, "missingAnimation.animation");
                // The loader is given the parent animation's scale so the loaded animation matches
                // it.
                loader.setScaleFactor(animationView.getSequence().getAnimation().getScale());
                resourceLoaders.put(viewInfo.getIdentifier(), loader);
                viewsLoading.put(loader, Dictionary.dictionaryWithObjectsAndKeys(animationView, "animationView", viewInfo, "animatedViewInfo",customView, "subAnimationView"));
                // The string names the method customViewAnimationChanged below, so renaming that
                // method breaks the update; observing only this loader keeps other loaders'
                // notifications out.
                NotificationCenter.getDefaultCenter().addObserver(this, "customViewAnimationChanged", "PBAResourceListChanged", loader);
            }
            return loader.getResource();
        }
    }
    
    /**
     * Runs when a loader posts PBAResourceListChanged: recovers the parent view, view info and
     * custom view stored for that loader, builds a sequence from the loader's current resource and
     * sets it on the custom view.
     */
    private void customViewAnimationChanged(Notification notification){
        ResourceLoader.AnimationResourceLoader loader = (ResourceLoader.AnimationResourceLoader) notification.getObject();
        Dictionary viewInfo = viewsLoading.get(loader);
        
        AnimationView animationView = (AnimationView) viewInfo.get("animationView");
        AnimatedViewInfo info = (AnimatedViewInfo) viewInfo.get("animatedViewInfo");
        AnimationView customView = (AnimationView) viewInfo.get("subAnimationView");
        
        AnimationSequence seq = getCustomViewSequence(animationView, info, customView, loader.getResource());
        
        customView.setSequence(seq);
    }

    public void setAnalyticsSource(String analyticsSource)
    {
        this.analyticsSource = analyticsSource;
    }

    public String getAnalyticsSource()
    {
        return analyticsSource;
    }

    /**
     * Hook for subclasses; return true to consume the editor action. It is called after the system
     * UI has been reapplied.
     */
    protected boolean onTextFieldEditorAction(AnimationView animationView, AnimatedViewInfo info, TextView v, int actionId, KeyEvent event) {
        return false;
    }

    /**
     * Hook for subclasses; called for each text change, but only once the field has finished
     * setup.
     */
    protected void onTextFieldTextChanged(EditText editText, CharSequence text, int start, int lengthBefore, int lengthAfter) {
    }
}

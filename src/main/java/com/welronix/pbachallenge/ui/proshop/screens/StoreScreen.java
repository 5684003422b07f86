/*
 * Fills a horizontally scrolling row of store item buttons for a pro shop screen and drives
 * purchases from it. The nested populator loads a template scroll view animation, clones its item
 * slots to match the item list, and builds each button's animation lazily through per-item
 * resource loaders whose change notifications swap in fresh animations. Button clicks carry the
 * item index in the button tag, which is routed to an abstract purchase hook; removing an item
 * slides later buttons left and shrinks the content. The outer screen creates a populator whenever
 * its scroll view is updated, keeps the latest one, and uses it to scroll to, focus and buy the
 * item named by the incoming task.
 */
package com.welronix.pbachallenge.ui.proshop.screens;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.game.stores.StoreItem;
import com.welronix.pbachallenge.gamedata.ResourceLoader.AnimationResourceLoader;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusGroup;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.ui.proshop.ProShopTask.TaskType;
import com.welronix.ui.View;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimatedViewInfo.Type;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Assert;
import com.welronix.util.CollectionUtil;
import com.welronix.util.CollectionUtil.Predicate;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Size;

import java.util.List;

/**
 * Subclasses supply the populator for each scroll view and the confirmation step before buying.
 */
abstract class StoreScreen<T extends PurchasableItem> extends AnimationViewScreen<T> {
    /**
     * Caches one animation and one resource loader per item, indexed in step with the item list;
     * every removal must shift all three together so indexes, view IDs and button tags stay
     * aligned.
     */
    abstract static class ScrollViewPopulator<T extends PurchasableItem> {
        private List<StoreItem<T>> items;
        private Animation animationTemplate;
        
        private Animation[] buttonAnimationsArray;
        private AnimationResourceLoader[] buttonResourceLoadersArray;
        private AnimationDelegate delegate;
        private AnimationView content;
        
        /**
         * Both cache arrays are sized once from the initial item count and only shrink through
         * removeItem, so items must not be added to the list afterwards.
         */
        public ScrollViewPopulator(List<StoreItem<T>> items) {
            this.items = items;
            int count = items.size();
            buttonAnimationsArray = new Animation[count];
            buttonResourceLoadersArray = new AnimationResourceLoader[count];
        }
        
        public List<StoreItem<T>> getItems() {
            return items;
        }
        
        /**
         * The tag is the item's index, which buyItem reads back to find the item, and the button's
         * action is the buyItem method on this populator.
         */
        protected PBAAnimationButton createButton(int itemIndex) {
            PBAAnimationButton button = new PBAAnimationButton(getAnimationForItem(itemIndex));
            button.tag = itemIndex;
            button.setTarget(this, "buyItem");
            return button;
        }
        
        protected void updateButton(PBAAnimationButton button, int itemIndex) {
            // Does nothing by default
        }
        
        /**
         * The first call builds the content view from the template and installs it; later calls
         * reuse the same content and only reattach it when it belongs to another scroll view or is
         * not yet the content view.
         */
        public void configureScrollView(ScrollView scrollView) {
            scrollView.setShowsHorizontalScrollBar(true);
            scrollView.setShowsVerticalScrollBar(false);
            scrollView.setClippingEnabled(true);
            if (content == null) {
                content = new AnimationView();
                animationTemplate = Animation.load("storeitemscrollview.animation", true);
                // Stretches the template vertically to fill the scroll view, e.g. a 300-high
                // scroll view and a 250-high sequence give an offset of 50, while a shorter scroll
                // view gives 0 so the template is never shrunk.
                float offset = Math.max(scrollView.getHeight() - animationTemplate.getSequence("scrollview").getHeight(), 0f);
                animationTemplate.stretchAnimation(0f, offset);
                delegate = new AnimationDelegate();
                content.setDelegate(delegate);
                delegate.setCustomViewCreator("storebutton", new AnimationViewCommonDelegate.CustomViewCreator() {
                    public View create(AnimationViewCommonDelegate delegate, String viewName, Dictionary actions, AnimationView animationView, AnimatedViewInfo viewInfo) {
                        Assert.startsWith(viewInfo.getIdentifier(), "item");
                        // Identifiers such as "item3" yield tag 3, which doubles as the item
                        // index; a suffix that does not parse falls back to 0.
                        int tag = PropertyListFetcher.convertToInt(viewInfo.getIdentifier().substring("item".length()), 0);
                        return createButton(tag);
                    }
                });
                delegate.setCustomViewUpdater("storebutton", new AnimationViewCommonDelegate.CustomViewUpdater() {
                    public void update(AnimationViewCommonDelegate delegate, String viewName, Dictionary actions, AnimationView animationView, AnimatedViewInfo viewInfo, View view) {
                        Assert.startsWith(viewInfo.getIdentifier(), "item");
                        Assert.instanceOf(view, PBAAnimationButton.class);
                        int tag = PropertyListFetcher.convertToInt(viewInfo.getIdentifier().substring("item".length()), 0);
                        PBAAnimationButton button = (PBAAnimationButton) view;
                        updateButton(button, tag);
                    }
                });
                // Slots must be cloned or removed before the sequence is given to the content view
                // so the view is built with one slot per item.
                configureSequence();
                
                AnimationSequence sequence = animationTemplate.getSequence("scrollview");
                content.setSequence(sequence);
            } else if (content.getParentNode() != scrollView) {
                // Reaching this branch trips an assertion; if execution continues, the content is
                // detached from its previous scroll view before being attached to the new one
                // below.
                Assert.isTrue(false, "Scroll view is being recreated. This probably isn't right and is inefficient. If you can confirm that this IS supposed to be happening, just remove this assert");
                // Remove it from the old one
                ScrollView parent = (ScrollView) content.getParentNode();
                parent.setContentView(null);
            }
            View contentParent = scrollView.getContentView();
            if (contentParent != content) {
                scrollView.setContentView(content);
            }
        }
        
        public void setContentViewAndAnimation(AnimationView contentView, Animation animation) {
            this.content = contentView;
            this.animationTemplate = animation;
        }
        
        /**
         * The template holds only item0 and item1; their horizontal distance becomes the stride
         * for every other slot. With item0 at x=10 and item1 at x=110 the stride is 100, so four
         * items place item2 at 210 and item3 at 310 and widen the sequence by 200. With one item,
         * item1 is removed and the width drops by 100.
         */
        private void configureSequence() {
            AnimatedViewInfo item0Info = animationTemplate.getView("item0");
            AnimatedViewInfo item1Info = animationTemplate.getView("item1");
            AnimationSequence sequence = animationTemplate.getSequence("scrollview");
            float startXPos = sequence.getFloatProperty(item0Info, Property.POSITION_X, 0f);
            float xStride = sequence.getFloatProperty(item1Info, Property.POSITION_X, 0f) - startXPos;
            
            int count = items.size();
            for (int i = 2; i < count; i++) {
                AnimatedViewInfo newInfo = new AnimatedViewInfo(animationTemplate, "item" + i, Type.CUSTOM);
                sequence.copyView(item0Info, newInfo);
                sequence.setProperty(newInfo, Property.POSITION_X, 0f, i * xStride + startXPos);
            }
            for (int i = count; i < 2; i++) {
                animationTemplate.removeView(animationTemplate.getView("item" + i));
            }
            
            Size sequenceSize = sequence.getSize(new Size());
            sequenceSize.width += (count - 2) * xStride;
            sequence.setSize(sequenceSize);
        }
        
        /**
         * Builds the animation on first request and caches it; a null from createAnimationForItem
         * is not cached, so the next call tries again.
         */
        public Animation getAnimationForItem(int index) {
            Animation anim = buttonAnimationsArray[index];
            if (anim == null) {
                anim = createAnimationForItem(items.get(index), index);
                Assert.isTrue(anim != null, "createAnimationForItem must not return null");
                if (anim == null) {
                    return null;
                }
                buttonAnimationsArray[index] = anim;
            }
            return anim;
        }
        
        public void setAnimationForItem(Animation anim, int index) {
            buttonAnimationsArray[index] = anim;
        }
        
        /**
         * The loader is created and registered on demand, so the first request for an item also
         * starts listening for its resource changes.
         */
        public Animation createAnimationForItem(StoreItem<T> item, int index) {
            AnimationResourceLoader loader = getResourceLoaderForItem(index);
            Animation anim = loader.getResource();

            configureAnimation(anim, item, index);
            return anim;
        }
        
        public AnimationResourceLoader getResourceLoaderForItem(int index) {
            AnimationResourceLoader loader = buttonResourceLoadersArray[index] ;
            if (loader == null) {
                loader = createResourceLoader(items.get(index), index);
                Assert.isTrue(loader != null, "createResourceLoader must not return null");
                if (loader == null) {
                    return null;
                }
                setResourceLoaderForItem(loader, index);
            }
            return loader;
        }
        
        /**
         * Replacing a loader first drops the observer on the old one so a stale loader can no
         * longer trigger animationChanged for this index.
         */
        public void setResourceLoaderForItem(AnimationResourceLoader loader, int index) {
            Assert.notNull(loader, "loader is null");
            if (loader != null) {
                AnimationResourceLoader oldLoader = buttonResourceLoadersArray[index];
                if (oldLoader != null) {
                    NotificationCenter.getDefaultCenter().removeObserver(this, "PBAResourceListChanged", oldLoader);
                }
                NotificationCenter.getDefaultCenter().addObserver(this, "animationChanged", "PBAResourceListChanged", loader);
                buttonResourceLoadersArray[index] = loader;
            }
        }

        /**
         * The template's scale is applied, so configureScrollView must have loaded the template
         * before any loader is created.
         */
        public AnimationResourceLoader createResourceLoader(StoreItem<T> item, int index) {
            AnimationResourceLoader loader = new AnimationResourceLoader(item.getAnimation(), getDefaultAnimationName(item, index));
            loader.setScaleFactor(animationTemplate.getScale());
            return loader;
        }
        
        /**
         * Subclasses override this, the indexed overload, or createResourceLoader itself; reaching
         * the base version trips an assertion.
         */
        public String getDefaultAnimationName() {
            Assert.isTrue(false, "Subclasses must override getDefaultAnimationName() or createResourceLoader()");
            return null; 
        }
        
        public String getDefaultAnimationName(StoreItem<T> item, int index) {
            return getDefaultAnimationName();
        }
        
        public void configureAnimation(Animation animation, StoreItem<T> item, int index)  {
            AnimationDelegate.configureAnimation(animation, item.getAnimationConfigurations());
        }
        
        /**
         * Reapplies each item's animation configuration to its cached or newly built animation,
         * creating any animation not yet built.
         */
        public void refreshAnimations() {
            List<StoreItem<T>> items = getItems();
            int count = items.size();
            for (int i = 0; i < count; i++) {
                configureAnimation(getAnimationForItem(i), items.get(i), i);
            }
        }
        
        /**
         * Called when a loader posts a resource change; the loader's slot in the array identifies
         * the button. Clearing the cached animation makes getAnimationForItem fetch a new one from
         * the loader before it is set on the button.
         */
        void animationChanged(Notification notification) {
            AnimationResourceLoader loader = (AnimationResourceLoader) notification.getObject();
            int index = CollectionUtil.indexOfObjectEqualTo(buttonResourceLoadersArray, loader);
            if (index != -1) {
                View view = content.getView("item" + index);
                Assert.isTrue(view instanceof PBAAnimationButton, "button was %s", view);
                if (!(view instanceof PBAAnimationButton)) {
                    return;
                }
                buttonAnimationsArray[index] = null;
                ((PBAAnimationButton) view).setAnimation(getAnimationForItem(index));
                
            } else {
                Assert.isTrue(false, "Resource loader that reported a resource loading not found in array; loader = %s, array = %s", loader, buttonResourceLoadersArray);
            }
        }
        
        public abstract void purchaseItem(StoreItem<T> item);
        
        /**
         * Tags are kept equal to current indexes by removeItem, so the tag selects the right item
         * even after earlier items were removed.
         */
        void buyItem(AnimationButton sender) {
            int tag = sender.tag;
            StoreItem<T> item = items.get(tag);
            purchaseItem(item);
        }
        
        public PBAAnimationButton getButtonForItem(StoreItem<T> item) {
            int index = items.indexOf(item);
            if (index != -1) {
                View view = content.getView("item" + index);
                Assert.isTrue(view instanceof PBAAnimationButton, "button was %s", view);
                if (!(view instanceof PBAAnimationButton)) {
                    return null;
                }
                return (PBAAnimationButton) view;
            }
            return null;
        }
        
        /**
         * Example: with five items, removing index 2 leaves four; the views item3 and item4 are
         * renamed item2 and item3, their tags drop by one, they slide left one stride over half a
         * second, the template slot "item4" is removed and the content narrows by one stride.
         */
        public void removeItem(StoreItem<T> item) {
            int index = items.indexOf(item);
            if (index == -1) {
                Assert.fail("Item not found: %s", item);
                return;
            }
            
            // The stride is read from the template before any slot is removed, since item0 or
            // item1 may go away below.
            AnimatedViewInfo item0Info = animationTemplate.getView("item0");
            AnimatedViewInfo item1Info = animationTemplate.getView("item1");
            AnimationSequence sequence = animationTemplate.getSequence("scrollview");
            float startXPos = sequence.getFloatProperty(item0Info, Property.POSITION_X, 0f);
            float xStride = sequence.getFloatProperty(item1Info, Property.POSITION_X, 0f) - startXPos;

            // The animation array, the loader array and the item list are shifted at the same
            // index so each stays aligned with the others.
            CollectionUtil.removeObjectAtIndex(buttonAnimationsArray, index);
            if (buttonResourceLoadersArray[index] != null) {
                NotificationCenter.getDefaultCenter().removeObserver(this, "PBAResourceListChanged", buttonResourceLoadersArray[index]);
            }
            CollectionUtil.removeObjectAtIndex(buttonResourceLoadersArray, index);
            items.remove(index);
            
            int count = items.size();
            
            // Only removing the last item leaves focus on a slot that no longer exists; focus
            // moves to the new last item, or to "button_proshop" when the store is empty.
            if (index == count) {
                // We have to change focus because the button we were on was removed
                String newFocusKeyPath = count > 0 ? "item" + (count - 1) : "button_proshop";
                FocusManager.getSharedManager().getCurrentLayer().setFocus(newFocusKeyPath, FocusDisplayer.NavigationType.PROGRAMMATIC);
            }
            
            while (index < count) {
                // Each following view is looked up under its old ID (one higher) and re-registered
                // under the ID of the slot it moves into.
                View view = content.getView("item" + (index + 1));
                view.tag--;
                Point position = view.getPosition();
                view.addAction(new MoveAction(view, 0.5f, position, new Point(position.x - xStride, position.y)));
                String newID = "item" + index;
                view.setID(newID);
                content.setView(view, newID);
                // The view keeps its current position when re-registered; the MoveAction carries
                // it to the new slot.
                view.setPosition(position);
                
                index++;
            }
            
            AnimatedViewInfo removedView = animationTemplate.getView("item" + count);
            animationTemplate.removeView(removedView);

            Size sequenceSize = sequence.getSize(new Size());
            sequenceSize.width -= xStride;
            sequence.setSize(sequenceSize);
            content.setSize(sequenceSize);

            View contentParent = content.getSuperview();
            if (contentParent instanceof ScrollView) {
                ScrollView scrollView = (ScrollView) contentParent;
                // If the shrink leaves the old page past the end, the view is first put back on
                // the old page without animation and then animated to the last valid page.
                float oldCurrentPage = scrollView.getCurrentPageX();
                scrollView.resetScrollSize();
                int maxScroll = scrollView.getPageCountX() - 1;
                if (oldCurrentPage > maxScroll) {
                    scrollView.scrollToPage((int) oldCurrentPage, 0, false); // set the position back to where it was...
                    scrollView.scrollToPage(maxScroll, 0, true); // and then fix it with the animation
                }
            } else {
                Assert.fail("contentParent %s is not a ScrollView", contentParent);
            }
            
        }
        
        /**
         * Matches on the underlying purchasable item rather than the store item wrapper; callers
         * treat -1 as not found.
         */
        public int indexOfItem(final PurchasableItem item) {
            return CollectionUtil.indexOfObjectPassingTest(items, new Predicate<StoreItem<T>>() {
                public boolean test(StoreItem<T> object, int index, boolean[] stop) {
                    return object.getPurchasableItem().equals(item);
                }
            });
        }
        
        public void scrollItemToVisible(PurchasableItem item) {
            int index = indexOfItem(item);
            if (index != -1) {
                AnimatedViewInfo item0Info = animationTemplate.getView("item0");
                AnimatedViewInfo item1Info = animationTemplate.getView("item1");
                AnimationSequence sequence = animationTemplate.getSequence("scrollview");
                float startXPos = sequence.getFloatProperty(item0Info, Property.POSITION_X, 0f);
                float xStride = sequence.getFloatProperty(item1Info, Property.POSITION_X, 0f) - startXPos;
                
                ScrollView scrollView = (ScrollView) content.getSuperview();
                // The page is the stride multiplied by the index, clamped to the last page the
                // scroll view reports, and the scroll is not animated.
                int page = (int) (xStride * index);
                if (page >= scrollView.getPageCountX()) {
                    page = scrollView.getPageCountX() - 1;
                }
                scrollView.scrollToPage(page, 0, false);
            }
        }
        
    }
    
    /**
     * Set each time the scroll view updater runs; the default getPopulatorForItem returns it, so
     * it stays null until the screen's scroll view has been updated once.
     */
    private ScrollViewPopulator<T> lastPopulator;

    public StoreScreen(ProShop proShop, ProShopScene scene, String animationName, String screenID, String screenTitle, ProShopTask incomingTask) {
        super(proShop, scene, animationName, screenID, screenTitle, incomingTask);
    }
    
    protected abstract ScrollViewPopulator<T> getScrollViewPopulator(ScrollView scrollView, AnimationView content, AnimatedViewInfo viewInfo);
    
    /**
     * Buttons in the screen animation target this screen, and the "scrollView" updater asks the
     * subclass for a populator, configures the scroll view with it and keeps it for later task
     * handling.
     */
    @Override
    protected AnimationDelegate createDelegate() {
        AnimationDelegate delegate = new AnimationDelegate();
        delegate.setButtonTarget(this);
        delegate.setAnimationScaleFactor(getScaleFactor());
        delegate.setCustomViewUpdater("scrollView", new AnimationViewCommonDelegate.CustomViewUpdater() {
            public void update(AnimationViewCommonDelegate delegate, String viewName, Dictionary actions, AnimationView animationView, AnimatedViewInfo viewInfo, View view) {
                Assert.instanceOf(view, ScrollView.class);
                ScrollViewPopulator<T> populator = getScrollViewPopulator((ScrollView) view, animationView, viewInfo);
                populator.configureScrollView((ScrollView) view);
                lastPopulator = populator;
            }
        });
        return delegate;
    }

    @Override
    public void didAppear() {
        // Applies the task carried by the scene's current animation context, which may scroll to
        // an item or start a purchase.
        setCurrentTask(getProShopScene().getCurrentAnimationContext().incomingTask);
        
        if (MainApplication.getMainApplication().hasFocusNavigation()) {
            // With focus navigation on, the item focus group's left and right neighbours are set
            // to the key path "null".
            FocusGroup itemFocusGroup = FocusManager.getSharedManager().getCurrentLayer().getFocusGroupAtKeyPath("store.items", false);
            if (itemFocusGroup != null) {
                itemFocusGroup.setNextFocus(FocusDisplayer.NavigationType.LEFT, "null");
                itemFocusGroup.setNextFocus(FocusDisplayer.NavigationType.RIGHT, "null");
            }
        }
    }
    
    @Override
    protected void setFocusAfterAppear(ProShopTask incomingTask) {
        String itemKeyPath;
        TaskType taskType = incomingTask.getTask();
        if ((taskType == TaskType.VIEW_ITEM || taskType == TaskType.BUY_ITEM) &&
                getPopulatorForItem(incomingTask.getItem()) != null) {
            PurchasableItem item = incomingTask.getItem();
            int index = getPopulatorForItem(item).indexOfItem(item);
            itemKeyPath = "item" + index;
        } else {
            itemKeyPath = "item0";
        }
        FocusManager.getSharedManager().getCurrentLayer().setFocus(itemKeyPath, FocusDisplayer.NavigationType.PROGRAMMATIC);
    }
    
    /**
     * Subclasses with several scroll views can override this to pick the populator that owns the
     * item.
     */
    protected ScrollViewPopulator<T> getPopulatorForItem(PurchasableItem item) {
        // By default, return the last populator created
        return lastPopulator;
    }
    
    @Override
    public void setCurrentTask(ProShopTask task) {
        super.setCurrentTask(task);
        TaskType taskType = task.getTask();
        if (taskType == TaskType.VIEW_ITEM || taskType == TaskType.BUY_ITEM) {
            PurchasableItem item = task.getItem();
            ScrollViewPopulator<T> populator = getPopulatorForItem(item);
            if (populator != null) {
                populator.scrollItemToVisible(item);
            }
        }
        if (taskType == TaskType.BUY_ITEM) {
            confirmAndPurchase((T) task.getItem());
        }
        
    }
    
    /**
     * Receives the item from a buy task once it has been scrolled into view.
     */
    protected abstract void confirmAndPurchase(final T item);
}

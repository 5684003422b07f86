/*
 * Shows an image fetched through a ResourceLoader.ImageResourceLoader, keyed by a resource name
 * with a fallback name, and reloads it when a "PBAResourceListChanged" notification is posted for
 * its current loader. In lazy mode the view starts with a placeholder and loads the real image
 * only after it renders, either from memory at once or on a background thread with the result
 * applied on the main thread. A static list and a self-rescheduling main-thread sweep track lazy
 * views that have rendered; each pass unloads any view not rendered since the previous pass,
 * returning it to its placeholder. Every swap rescales the view so its drawn size stays the same.
 */
package com.welronix.pbachallenge.views;

import com.welronix.pbachallenge.gamedata.ResourceLoader;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Assert;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link View} that can load and unload its {@link Image} on demand.
 * 
 */
public class RemoteImageView extends ImageView {

    /**
     * Lazy views that have rendered since they were last unloaded; a view's onScreen flag is true
     * exactly while it is in this list.
     */
    private static List<RemoteImageView> onScreenLazyImageViews = new ArrayList<RemoteImageView>();

    /**
     * Sweep pass: a view survives only if it rendered since the previous pass, because its
     * justRendered flag is cleared here and set again by render.
     */
    private static Runnable removeOffscreenLazyImageViews = new Runnable() {

        @Override
        public void run() {
            int count = onScreenLazyImageViews.size();
            int i = 0;
            while (i < count) {
                RemoteImageView rv = onScreenLazyImageViews.get(i);
                if (!rv.justRendered) {
                    rv.unloadLazyImage();
                    // Removing at i without advancing keeps the next view at index i; e.g. [A
                    // rendered, B not, C rendered] clears A, unloads B, then finds C at index 1.
                    onScreenLazyImageViews.remove(i);
                    count--;
                } else {
                    rv.justRendered = false;
                    i++;
                }
            }
            // The sweep stops once the list is empty; addOnScreenLazyImageView starts it again on
            // the next addition.
            if (count != 0) {
                Director.runOnMainThread("removeOffscreenLazyImageViews", this);
            }
        }
    };

    /**
     * Replaced on every name change; also the object that notifications are filtered on, and
     * compared by identity to drop stale background loads.
     */
    private ResourceLoader.ImageResourceLoader imageLoader;
    private String defaultImageName;
    private Image lazyPlaceholderImage;
    private boolean loadsLazily;
    private String displayedResourceName;
    private AnimationView animationView;
    private boolean onScreen;
    /**
     * Set when a lazy load begins and cleared only by unloadLazyImage, so each on-screen period
     * starts at most one load.
     */
    private boolean lazyLoadingStarted;
    private boolean justRendered;

    /**
     * Create a remote image view
     * 
     * @param defaultImageName
     *            The image to use if the remote one is missing. Can be null, if
     *            you want to allow the image to not appear, but not recommended
     *            (especially if the image is bundled)
     */
    public RemoteImageView(String defaultImageName) {
        // Non-lazy view: it has no image until setImageName is called.
        this.defaultImageName = defaultImageName;
    }

    /**
     * Create a remote image view that loads lazily.
     * 
     * @param defaultImage
     *            You can use a non-remote image as a "placeholder", then
     *            replace this image with the loaded image on the background
     *            thread. This allows you to display something like a loading
     *            icon while the remote image is loading. Cannot be null.
     */
    public RemoteImageView(Image defaultImage) {
        this.loadsLazily = true;
        this.lazyPlaceholderImage = defaultImage;
        // The placeholder's size becomes the reference that later swaps preserve.
        setImage(defaultImage);
        Assert.notNull(defaultImage, "defaultImage is null");
    }

    /**
     * Copies lazy or non-lazy mode and the visual state, then starts its own loader for the same
     * resource name.
     */
    public RemoteImageView(RemoteImageView originalImageView) {
        if (originalImageView.lazyPlaceholderImage != null) {
            loadsLazily = true;
            this.lazyPlaceholderImage = originalImageView.lazyPlaceholderImage;
            Assert.notNull(originalImageView.lazyPlaceholderImage, "lazyPlaceholderImage is null");
        } else {
            this.defaultImageName = originalImageView.defaultImageName;
        }
        setDrawMode(originalImageView.getDrawMode());
        setBufferMode(originalImageView.getBufferMode());
        setEdgeInsets(originalImageView.getEdgeInsets(null));
        setAnchorPoint(originalImageView.getAnchorPoint());
        setPosition(originalImageView.getPosition());
        // Copying the current image first means that, in lazy mode, loadImage leaves it in place,
        // since a new copy is not on screen, and the real image waits for the first render.
        setImage(originalImageView.getImage());
        setColor(originalImageView.getColor());
        setScale(originalImageView.getScaleX(), originalImageView.getScaleY());
        setRotation(originalImageView.getRotation());
        setImageName(originalImageView.displayedResourceName);
    }

    @Override
    public void setImageName(String imageName) {
        // Setting the same name again does nothing, so it does not reload.
        if (!ObjectUtil.isEqual(imageName, displayedResourceName)) {
            displayedResourceName = imageName;
            // Drops the observation tied to the old loader before the loader is replaced, so
            // notifications for the old one stop arriving.
            NotificationCenter.getDefaultCenter().removeObserver(this, "PBAResourceListChanged", imageLoader);
            if (defaultImageName == null)
                defaultImageName = "missingimage.ctx";
            imageLoader = new ResourceLoader.ImageResourceLoader(imageName, defaultImageName);
            NotificationCenter.getDefaultCenter().addObserver(this, "resourcesChanged", "PBAResourceListChanged",
                    imageLoader);
            loadImage();
        }
    }

    void resourcesChanged(Notification n) {
        loadImage();
    }

    private void loadImage() {
        // Non-lazy views, and lazy views with no image yet, load synchronously; a lazy view that
        // already shows an image swaps only while on screen, otherwise render triggers the load.
        if (!loadsLazily || getImage() == null) {
            setImage(imageLoader.getResource());
        } else if (onScreen) {
            swapImageWithoutChangingApparentSize(imageLoader.getResource());
        }
    }

    private void loadImageLazily() {
        // Set before loading, so renders during a background fetch do not start another.
        lazyLoadingStarted = true;
        ResourceLoader.ResourceInMemoryResult result = imageLoader.getResourceInMemory();
        if (result.resource != null && !result.shouldLoadExternally) {
            swapImageWithoutChangingApparentSize((Image) result.resource);
        } else if (result.shouldLoadExternally) {
            final ResourceLoader.ImageResourceLoader loader = imageLoader;
            Director.runOnBackgroundThread(new Runnable() {
                Image myImage = null;

                // The same Runnable runs twice: first on the background thread to fetch, then
                // reposted to the main thread to apply the result.
                @Override
                public void run() {
                    if (Director.isMainThread()) {
                        // The result is dropped if the view was unloaded or its name changed while
                        // fetching.
                        if (onScreen && loader == imageLoader)
                            swapImageWithoutChangingApparentSize(myImage);
                    } else {
                        myImage = loader.getResource();
                        Director.runOnMainThread("loadImageLazily", this);
                    }
                }
            });
        }
    }

    /**
     * Keeps drawn size fixed: a 100x50 image replaced by 200x100 gives factors 0.5 and 0.5, which
     * multiply the existing scale. Requires a current image.
     */
    private void swapImageWithoutChangingApparentSize(Image image) {
        Image originalImage = getImage();
        float scaleX = originalImage.getWidth() / (float) image.getWidth();
        float scaleY = originalImage.getHeight() / (float) image.getHeight();
        setScaleX(getScaleX() * scaleX);
        setScaleY(getScaleY() * scaleY);
        setImage(image);
        AnimationView av = animationView;
        // When this view sits directly in its animation view and the scale changed, it is handed
        // back to that view under its ID.
        if (av != null && getSuperview() == av && (scaleX != 1 || scaleY != 1)) {
            av.setView(this, getID());
        }
    }

    private void unloadLazyImage() {
        // Swaps to the placeholder before unloading, and resets the flags so the next render
        // re-registers the view and loads again.
        swapImageWithoutChangingApparentSize(lazyPlaceholderImage);
        imageLoader.unloadResource();
        onScreen = false;
        lazyLoadingStarted = false;
    }

    @Override
    public void render() {
        if (loadsLazily && imageLoader != null) {
            if (!onScreen) {
                // A view joins the list once per on-screen period; later renders only refresh
                // justRendered.
                addOnScreenLazyImageView(this);
            }
            justRendered = true;
            if (!lazyLoadingStarted) {
                loadImageLazily();
            }
        }
        super.render();
    }

    private static void addOnScreenLazyImageView(RemoteImageView imageView) {
        imageView.onScreen = true;
        onScreenLazyImageViews.add(imageView);
        // Only the addition that makes the list non-empty schedules the sweep.
        if (onScreenLazyImageViews.size() == 1) {
            Director.runOnMainThread("addOnScreenLazyImageView", removeOffscreenLazyImageViews);
        }
    }

    /**
     * @return the animationView
     */
    public AnimationView getAnimationView() {
        return animationView;
    }

    /**
     * @param animationView
     *            the animationView to set
     */
    public void setAnimationView(AnimationView animationView) {
        this.animationView = animationView;
    }

    @Override
    public String toString() {
        return super.toString() + "; RemoteImageView: {displayedResourceName: " + displayedResourceName
                + ", defaultImageName: " + defaultImageName + "}";
    }
}

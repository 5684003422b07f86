/*
 * Animation button that can load its animation from a named file through a ResourceLoader and swap
 * in the reloaded resource whenever that loader sends a "PBAResourceListChanged" notification. The
 * file-based constructors and setAnimationFile register this button as observer of the current
 * loader, and replacing the loader or setting an animation directly removes that observation
 * first, so at most one loader is observed. setupNode applies the stored configuration
 * dictionaries to the animation before base setup, and view loading is forwarded to a lazily
 * created AnimationDelegate.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.gamedata.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;

import java.util.List;

public class PBAAnimationButton extends AnimationButton {
    private String animationFile;
	private ResourceLoader.AnimationResourceLoader animationLoader;
	private List<Dictionary> configuration;
	private PBAAnimationButtonDelegate buttonDelegate;
	private String analyticsSource;

	private void doInit(String fileName, List<Dictionary> list) {
        animationFile = fileName;
        animationLoader = new ResourceLoader.AnimationResourceLoader(animationFile, "missingAnimation.animation");
        // The callback is animationChanged, looked up by name, and only notifications sent by this
        // loader are delivered.
        NotificationCenter.getDefaultCenter().addObserver(this, "animationChanged", "PBAResourceListChanged", animationLoader);
        super.setAnimation(animationLoader.getResource());
		configuration = list;
    }

	public PBAAnimationButton() {
	}
	
	public PBAAnimationButton(String fileName) {
	    doInit(fileName, null);
	}

	public PBAAnimationButton(String fileName, List<Dictionary> list) {
        doInit(fileName, list);
    }
	
	public PBAAnimationButton(Animation animation) {
	    super(animation);
	}

	public PBAAnimationButton(PLStateLoader loader) {
		super(loader);
	}
	
	/**
	 * The configuration is replaced on every call, but the loader is rebuilt only when the file
	 * name changes; calling again with the same file and a new scaleFactor keeps the old loader
	 * and its old scale.
	 */
	public void setAnimationFile(String fileName, List<Dictionary> list, float scaleFactor) {
        configuration = list;
        if (!ObjectUtil.isEqual(animationFile, fileName)) {
            animationFile = fileName;
	        NotificationCenter.getDefaultCenter().removeObserver(this, "PBAResourceListChanged", animationLoader);
	        animationLoader = new ResourceLoader.AnimationResourceLoader(animationFile, "missingAnimation.animation");
	        animationLoader.setScaleFactor(scaleFactor);
	        NotificationCenter.getDefaultCenter().addObserver(this, "animationChanged", "PBAResourceListChanged", animationLoader);
	        super.setAnimation(animationLoader.getResource());
	    }
	}
	
	/**
	 * Target of the "animationChanged" observer registration, so its name must match. It calls
	 * super.setAnimation so the loader stays attached.
	 */
	void animationChanged(Notification notification) {
	    super.setAnimation(animationLoader.getResource());
	}
	
	@Override
	public void setAnimationFile(String filePath) {
        // Loads with no configuration and the default image scale.
        setAnimationFile(filePath, null, Layout.DEFAULT_IMAGE_SCALE);
	}
	
	@Override
	public String getAnimationFile() {
		return animationFile;
	}

	@Override
	public void setAnimation(Animation newAnimation) {
		// Setting an animation directly detaches from the file loader so a later resource change
		// cannot overwrite it, and clears animationFile so getAnimationFile returns null.
		if (animationLoader != null) {
			NotificationCenter.getDefaultCenter().removeObserver(this, "PBAResourceListChanged", animationLoader);
			animationLoader = null;
			animationFile = null;
		}

		super.setAnimation(newAnimation);
	}

	@Override
	protected void setupNode() {
	    // Configuration is applied before the base setup; it is null when the button was built
	    // without a list.
	    AnimationDelegate.configureAnimation(getAnimation(), configuration);
        super.setupNode();
	}
	
	@Override
	protected AnimationButtonAnimationViewDelegate createDelegate() {
		// Created once and reused so getDelegate and the base class work with the same instance.
		if (buttonDelegate == null) {
			buttonDelegate = new PBAAnimationButtonDelegate();
		}
		return buttonDelegate;
	}
	
	/**
	 * Makes sure the wrapper exists, then exposes its inner AnimationDelegate.
	 */
	public AnimationDelegate getDelegate() {
		createDelegate();
		return buttonDelegate.delegate;
	}
	
	public void setAnalyticsSource(String analyticsSource) {
		this.analyticsSource = analyticsSource;
	}
	
	public String getAnalyticsSource() {
		return analyticsSource;
	}

	/**
	 * Adapts the button's delegate type by forwarding view loading and static configuration to an
	 * AnimationDelegate.
	 */
	private class PBAAnimationButtonDelegate extends PBAAnimationButton.AnimationButtonAnimationViewDelegate {
		AnimationDelegate delegate = new AnimationDelegate();
		
		@Override
		public View willLoadView(AnimationView animationView,
				AnimatedViewInfo viewInfo) {
			return delegate.willLoadView(animationView, viewInfo);
		}
		
		@Override
		public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo viewInfo, View v) {
			delegate.applyStaticConfig(animationView, viewInfo, v);
		}
	}
}

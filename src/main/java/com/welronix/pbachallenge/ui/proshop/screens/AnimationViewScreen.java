/*
 * Shows a pro shop screen whose whole view is one animation. The constructor reads this screen's
 * entry under "proshopConfig" in the store data, keyed by the screen identifier, and takes from it
 * the animation resource, the sequence name and the view configuration, with the constructor
 * arguments as defaults. loadView loads the animation only on the first call, builds and wires a
 * delegate, applies the view configuration and stretches the chosen sequence to fill the screen.
 * It then hands the sequence to a new AnimationView. Subclasses adjust this through
 * configureAnimation, createDelegate and getScaleFactor.
 */
package com.welronix.pbachallenge.ui.proshop.screens;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.gamedata.ResourceLoader;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.ui.proshop.ProShopScreen;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Dictionary;

import java.util.List;

public class AnimationViewScreen<T extends PurchasableItem> extends ProShopScreen<T> {

	@Override
	public String getScreenIdentifier() {
		return identifier;
	}

	private String identifier;
	private AnimationView view;
	private Animation animation;
	private AnimationDelegate delegate;
	private ResourceLoader.AnimationResourceLoader animationLoader;
	private List<Dictionary> animationConfiguration;
	private String sequenceName;

	public AnimationViewScreen(ProShop proShop, ProShopScene scene, String identifier, String animationName, String defaultSequenceName, ProShopTask task) {
		super(proShop, scene, task);
		this.identifier = identifier;

		Dictionary config = StoreData.getStoreData().getDictionary("proshopConfig", true).getDictionary(identifier, true);

		animationLoader = new ResourceLoader.AnimationResourceLoader(config.getString("animation", animationName), animationName);
		// getScaleFactor is called while this constructor runs, so a subclass override executes
		// before the subclass's own field initializers and must not depend on them.
		animationLoader.setScaleFactor(getScaleFactor());
		sequenceName = config.getString("sequence", defaultSequenceName);
		animationConfiguration = CollectionUtil.objectsOfType(config.getList("viewConfig"), Dictionary.class);
	}

	@Override
	protected String getDefaultFocusItemIdentifier(ProShopTask task) {
		// The default focus comes from the focus manager's current layer, not from the task; it is
		// null when that layer has no default.
		FocusableItem item = FocusManager.getSharedManager().getCurrentLayer().getDefaultFocus();
		return item != null ? item.getIdentifier() : null;
	}

	protected Animation getAnimation(){
		return animation;
	}

	@Override
	protected View loadView() {
		// The field is assigned before configureAnimation runs, so an override that calls
		// getAnimationView gets this view back instead of starting another load.
		view = new AnimationView();
		// The animation is kept across view reloads, so only the first load goes through the
		// loader.
		if (animation == null) {
			animation = animationLoader.getResource();
		}
		delegate = createDelegate();
		delegate.setButtonTarget(this);
		// A delegate from an overridden createDelegate may already carry an analytics source, and
		// that source is kept; otherwise the screen identifier is used.
		if (delegate.getAnalyticsSource() == null) {
			delegate.setAnalyticsSource(getScreenIdentifier());
		}
		view.setDelegate(delegate);
		configureAnimation(animation);
		AnimationSequence sequence = animation.getSequence(sequenceName);
		stretchAnimation(animation, sequence, this);
		view.setSequence(sequence);
		return view;
	}

	/**
	 * Extends the main shop animation horizontally and vertically to fill the
	 * screen, as necessary.
	 */
	public static void stretchAnimation(Animation animation,
			AnimationSequence sequence,
			AnimationViewScreen<?> screen) {
		// Starts from the full screen size; on TV only 90% of each side is treated as usable.
		float horizontalStretch = Director.screenSize.width;
		float verticalStretch = Director.screenSize.height;
		MainApplication mainApp = MainApplication.getMainApplication();
		if(mainApp.isTVVariant()){
			horizontalStretch *= .9f;
			verticalStretch *= .9f;
		}

		// Horizontal stretch is the spare width beyond the sequence, rounded to whole units; it
		// can be negative.
		horizontalStretch = horizontalStretch - sequence.getWidth();
		horizontalStretch = (float) Math.round(horizontalStretch);

		// Without a banner ad (and with a screen given), the spare height is the screen height
		// minus the sequence and the tall top bar. On TV, 5% of the screen height is added back.
		if (!AdManager.getHasProShopBannerAd() && screen != null) {
			float cenneringWithoutBanner = verticalStretch - sequence.getHeight()- TopBar.getSharedTopBar().getTallHeight();
			if(mainApp.isTVVariant()){
				cenneringWithoutBanner +=  .05f * Director.screenSize.height;
			}
			verticalStretch = cenneringWithoutBanner;
		} else {
			// With a banner, only a fraction of the height is used: .91484374 when the screen
			// hides the banner, .78125 otherwise. For example, height 1280 and sequence height 900
			// give round(1000 - 900) = 100.
			float ceneringForBanner = (float) Math.round(verticalStretch * (screen != null && screen.getHidesBannerAd() ? .91484374f : .78125f) - sequence.getHeight());
			verticalStretch = ceneringForBanner;
		}

		// Negative spare space is clamped to 0, so the animation is only ever enlarged, and
		// nothing happens when neither axis has room.
		if (verticalStretch > 0 || horizontalStretch > 0) {
			animation.stretchAnimation(Math.max(horizontalStretch, 0),
					Math.max(verticalStretch, 0));
		}
	}

	public static void positionView(View view) {
		// Bottom-aligns the view, or on TV leaves 5% of the screen height below it. It is centered
		// horizontally: a 1920-wide screen and a 1000-wide view give x = 460.
		float y = MainApplication.getMainApplication().isTVVariant() ? Math.round(Director.screenSize.height * .95f - view.getHeight()) : (Director.screenSize.height - view.getHeight());
		view.setPosition(Math.round((Director.screenSize.width - view.getWidth()) * .5f), y);
	}

	public AnimationView getAnimationView() {
		// When the view is not built yet, super.getView is asked to build it; the field itself is
		// set by loadView.
		if(view == null){
			super.getView();
		}
		return view;
	}

	protected void configureAnimation(Animation animation){
		AnimationDelegate.configureAnimation(animation, animationConfiguration);
	}

	protected AnimationDelegate createDelegate(){
		AnimationDelegate delegate = new AnimationDelegate();
		delegate.setAnimationScaleFactor(getScaleFactor());
		return delegate;
	}

	protected float getScaleFactor(){
		return ProShopScene.ANIMATION_SCALE_FACTOR;
	}

}

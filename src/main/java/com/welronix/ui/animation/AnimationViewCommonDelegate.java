/*
 * Decides which View to build for each animated view in a sequence and configures it from that
 * sequence's static config. willLoadView and applyStaticConfig look things up in the same order: a
 * creator or updater registered for the view's identifier comes first, then, for CUSTOM views, the
 * config's "type" string is looked up in this instance's maps, and then in the static default
 * maps. Those static maps are shared by every delegate. The two static blocks fill them with
 * "button", "scrollView", "instance" and "particlesystem" handlers. The per-instance maps stay
 * null until their first setter call, so every read checks for null.
 */
package com.welronix.ui.animation;

import com.welronix.system.RemotePackageManager;
import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.util.HashMap;

public class AnimationViewCommonDelegate implements AnimationView.Delegate {
	/**
	 * A creator receives the delegate that asked for the view, so a shared creator can call back
	 * into that instance. A null result from an identifier creator lets willLoadView fall back to
	 * type-based handling.
	 */
	public static interface CustomViewCreator {
		public View create(AnimationViewCommonDelegate delegate, String name, Dictionary customConfig, AnimationView animationView, AnimatedViewInfo viewInfo);
	}
	/**
	 * Configures a view that already exists, using the view's static config dictionary.
	 */
	public static interface CustomViewUpdater {
		public void update(AnimationViewCommonDelegate delegate, String name, Dictionary customConfig, AnimationView animationView, AnimatedViewInfo viewInfo, View view);
	}
	
	/**
	 * Per-instance creators keyed by type name; createCustomView checks these before the static
	 * defaults.
	 */
	private HashMap<String, CustomViewCreator> customViewCreators;
	private HashMap<String, CustomViewUpdater> customViewUpdaters;
	/**
	 * Keyed by view identifier rather than type name, so one specific view can be overridden
	 * whatever its type.
	 */
	private HashMap<String, CustomViewCreator> viewCreatorsByIdentifier;
	private HashMap<String, CustomViewUpdater> viewUpdatersByIdentifier;
	/**
	 * Caches animations per view info so getCustomViewAnimation loads each instance's animation
	 * only once.
	 */
	private HashMap<AnimatedViewInfo, Animation> loadedAnimations;
	private Object buttonTarget;
	/**
	 * Passed to every Animation.load call made by this delegate.
	 */
	private float animationScaleFactor;
	
	/**
	 * Global to all delegates, so an entry added here applies to every delegate that has no
	 * instance override for that name.
	 */
	private static HashMap<String, CustomViewCreator> defaultViewCreators = new HashMap<String, AnimationViewCommonDelegate.CustomViewCreator>();
	/**
	 * Assigned in the second static block, before any updater is registered there.
	 */
	private static HashMap<String, CustomViewUpdater> defaultViewUpdaters;
	
	/**
	 * A later put under the same name replaces the earlier creator.
	 */
	public static void addCustomViewCreator(String name, CustomViewCreator creator) {
		defaultViewCreators.put(name, creator);
	}
	
	public static void removeCustomViewCreator(String name) {
		defaultViewCreators.remove(name);
	}
	
	public static CustomViewCreator getCustomViewCreator(String name) {
		return defaultViewCreators.get(name);
	}
	
	public static void addCustomViewUpdater(String name, CustomViewUpdater updater) {
		defaultViewUpdaters.put(name, updater);
	}
	
	public static void removeCustomViewUpdater(String name) {
		defaultViewUpdaters.remove(name);
	}
	
	public static CustomViewUpdater getCustomViewUpdater(String name) {
		return defaultViewUpdaters.get(name);
	}
	
	static {
		addCustomViewCreator("button", new CustomViewCreator() {
			public View create(AnimationViewCommonDelegate delegate, String name, Dictionary customConfig, AnimationView animationView, AnimatedViewInfo viewInfo) {
				return new AnimationButton();
			}
		});
		addCustomViewCreator("scrollView", new CustomViewCreator() {
			public View create(AnimationViewCommonDelegate delegate, String name, Dictionary customConfig, AnimationView animationView, AnimatedViewInfo viewInfo) {
				return new ScrollView();
			}
		});
		// The nested view gets the same delegate, so its own custom views resolve through the same
		// maps and button target.
		addCustomViewCreator("instance", new CustomViewCreator() {
			public View create(AnimationViewCommonDelegate delegate, String name, Dictionary customConfig, AnimationView animationView, AnimatedViewInfo viewInfo) {
				AnimationView animView = new AnimationView();
				animView.setDelegate(delegate);
				return animView;
			}
		});
		
		addCustomViewCreator("particlesystem", new CustomViewCreator() {
			
			@Override
			public View create(AnimationViewCommonDelegate delegate, String name, Dictionary customConfig,
					AnimationView animationView, AnimatedViewInfo viewInfo) {
				ParticleSystem2D psys = new ParticleSystem2D();
				// The particle system inherits the scale of the animation that contains the view.
				psys.setScale(viewInfo.getAnimation().getScale());
				return psys;
			}
		});
	}
	
	public AnimationViewCommonDelegate() {
		animationScaleFactor = Layout.DEFAULT_IMAGE_SCALE;
	}
	
	public View willLoadView(AnimationView animationView, AnimatedViewInfo viewInfo) {
		// The identifier lookup overrides the type-based path for this view.
		CustomViewCreator viewCreator = viewCreatorsByIdentifier == null ? null : viewCreatorsByIdentifier.get(viewInfo.getIdentifier());
		if (viewCreator != null) {
			Dictionary config = animationView.getSequence().getStaticConfig(viewInfo);
			// The name passed is the config's "type" value, which may be null here.
			View view = viewCreator.create(this, config.getString("type"), config, animationView, viewInfo);
			if (view != null) {
				return view;
			}
		}
		
		AnimatedViewInfo.Type type = viewInfo.getType();
		if (type == AnimatedViewInfo.Type.CUSTOM) {
			Dictionary config = animationView.getSequence().getStaticConfig(viewInfo);
			String className = config.getString("type");
			// A CUSTOM view with no "type" in its config falls through to the final null.
			if (className != null) {
				return createCustomView(className, config, animationView, viewInfo);
			}
		} else if (type == AnimatedViewInfo.Type.ANIMATION_VIEW) {
			// ANIMATION_VIEW needs no config; the child reuses this delegate as in the "instance"
			// creator.
			AnimationView animView = new AnimationView();
			animView.setDelegate(this);
			return animView;
		}
		return null;
	}
	
	protected View createCustomView(String name, Dictionary customConfig, AnimationView animationView, AnimatedViewInfo viewInfo) {
		// Example: if this instance maps "button" and the defaults also do, the instance creator
		// wins; the default is used only when the instance has none.
		CustomViewCreator viewCreator = customViewCreators == null ? null : customViewCreators.get(name);
		if (viewCreator == null) {
			viewCreator = defaultViewCreators.get(name);
		}
		if (viewCreator != null) {
			return viewCreator.create(this, name, customConfig, animationView, viewInfo);
		} else {
			// Unknown type names are logged and yield no view.
			Log.w("View (%s) has unknown type: %s", viewInfo, name);
			return null;
		}
	}
	
	public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo viewInfo, View view) {
		// An identifier updater fully replaces the type-based update. Views that are not CUSTOM
		// are updated only through this path.
		CustomViewUpdater viewUpdater = viewUpdatersByIdentifier == null ? null : viewUpdatersByIdentifier.get(viewInfo.getIdentifier());
		if (viewUpdater != null) {
			Dictionary config = animationView.getSequence().getStaticConfig(viewInfo);
			viewUpdater.update(this, config.getString("type"), config, animationView, viewInfo, view);
		} else if (viewInfo.getType() == AnimatedViewInfo.Type.CUSTOM) {
			Dictionary config = animationView.getSequence().getStaticConfig(viewInfo);
			String className = config.getString("type");
			if (className != null) {
				updateCustomView(className, config, animationView, viewInfo, view);
			}
		}
	}
	
	public void updateCustomView(String name, Dictionary customConfig, AnimationView animationView, AnimatedViewInfo viewInfo, View view) {
		// Same precedence as createCustomView, but an unknown name is skipped without a warning.
		CustomViewUpdater viewCreator = customViewUpdaters == null ? null : customViewUpdaters.get(name);
		if (viewCreator == null) {
			viewCreator = defaultViewUpdaters.get(name);
		}
		if (viewCreator != null) {
			viewCreator.update(this, name, customConfig, animationView, viewInfo, view);
		} 
	}

	/**
	 * Empty hook; subclasses may override it.
	 */
	public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
	}

	public void willLoopSequence(AnimationView animationView, AnimationSequence animationSequence) {
	}
	
	public void setCustomViewCreator(String name, CustomViewCreator viewCreator) {
		if (customViewCreators == null) {
			customViewCreators = new HashMap<String, AnimationViewCommonDelegate.CustomViewCreator>();
		}
		customViewCreators.put(name, viewCreator);
	}
	
	public void setCustomViewUpdater(String name, CustomViewUpdater viewUpdater) {
		if (customViewUpdaters == null) {
			customViewUpdaters = new HashMap<String, AnimationViewCommonDelegate.CustomViewUpdater>();
		}
		customViewUpdaters.put(name, viewUpdater);
	}
	
	public void setViewCreator(String viewIdentifier, CustomViewCreator viewCreator) {
		if (viewCreatorsByIdentifier == null) {
			viewCreatorsByIdentifier = new HashMap<String, AnimationViewCommonDelegate.CustomViewCreator>();
		}
		viewCreatorsByIdentifier.put(viewIdentifier, viewCreator);
	}
	
	public CustomViewCreator getViewCreator(String viewIdentifier) {
		return viewCreatorsByIdentifier == null ? null : viewCreatorsByIdentifier.get(viewIdentifier);
	}
	
	public void setViewUpdater(String viewIdentifier, CustomViewUpdater viewUpdater) {
		if (viewUpdatersByIdentifier == null) {
			viewUpdatersByIdentifier = new HashMap<String, AnimationViewCommonDelegate.CustomViewUpdater>();
		}
		viewUpdatersByIdentifier.put(viewIdentifier, viewUpdater);
	}
	
	public CustomViewUpdater getViewUpdater(String viewIdentifier) {
		return viewUpdatersByIdentifier == null ? null : viewUpdatersByIdentifier.get(viewIdentifier);
	}
	
	/**
	 * Returns null in this class.
	 */
	public View didLoadView(AnimationView animationView, View view, AnimatedViewInfo viewInfo) {
		return null;
	}
	
	protected AnimationSequence getCustomViewSequence(AnimationView animationView, AnimatedViewInfo viewInfo, AnimationView customView, Animation animation) {
		// Takes the first sequence in the collection's iteration order; on an empty collection,
		// iterator().next() throws NoSuchElementException.
		return animation.getSequences().iterator().next();
	}
	
	protected void configureAnimationButton(AnimationView animationView, AnimatedViewInfo viewInfo, AnimationButton button, Dictionary staticConfig, String imageName) {
		Animation animation = null;
		// Tries the name with ".animation" appended first, then the bare name. For example, "ok"
		// is tried as "ok.animation", then as "ok".
		if (imageName != null && !imageName.endsWith(".animation")) {
			animation = Animation.load(imageName + ".animation", true, animationScaleFactor);
		}
		if (animation == null) {
			animation = Animation.load(imageName, true, animationScaleFactor);
		}
		button.setAnimation(animation);
	}
	
	protected void configureScrollViewContent(AnimationView animationView, AnimatedViewInfo viewInfo, com.welronix.ui.control.ScrollView view, Dictionary staticConfig) {
		
	}
	
	protected Animation getCustomViewAnimation(AnimationView animationView, AnimatedViewInfo viewInfo, AnimationView customView, String name) {
		// A cached result skips the remote-name resolution and the loading below.
		Animation animation = loadedAnimations == null ? null : loadedAnimations.get(viewInfo);
		if (animation == null) {
			String remoteName = viewInfo.getAnimation().getRemotePackageName();
			// When the containing animation came from a remote package and the name is not already
			// a remote package, tries a package-qualified name. For example, package "pack" and
			// name "star" give "pack:star.animation", used only if that resource exists.
			if (remoteName != null && !RemotePackageManager.getSharedManager().isRemotePackage(name)) {
				String tempName = remoteName + ":" + name + (name.endsWith(".animation") ? "" : ".animation");
				if (ResourceLoader.getInstance().resourceExists(tempName)) {
					name = tempName;
				}
			}
			if (!name.endsWith(".animation")) {
				animation = Animation.load(name + ".animation", true, animationScaleFactor);
			}
			if (animation == null) {
				animation = Animation.load(name, true, animationScaleFactor);
			}
			// Only successful loads are cached, so a failed name is tried again on the next call.
			if (animation != null) {
				if (loadedAnimations == null) {
					loadedAnimations = new HashMap<AnimatedViewInfo, Animation>();
				}
				loadedAnimations.put(viewInfo, animation);
			}
		}
		return animation;
	}
	
	public void setButtonTarget(Object target) {
		this.buttonTarget = target;
	}
	
	public Object getButtonTarget() {
		// Falls back to the delegate itself, so button actions can be methods of a delegate
		// subclass.
		return buttonTarget == null ? this : buttonTarget;
	}
	
	public void setAnimationScaleFactor(float animationScaleFactor) {
		this.animationScaleFactor = animationScaleFactor;
	}
	
	public float getAnimationScaleFactor() {
		return animationScaleFactor;
	}

    static {
		// Must exist before the addCustomViewUpdater calls that follow, since they put into it.
		defaultViewUpdaters = new HashMap<String, AnimationViewCommonDelegate.CustomViewUpdater>();
		addCustomViewUpdater("button", new CustomViewUpdater() {
			public void update(AnimationViewCommonDelegate delegate, String name, Dictionary customConfig, AnimationView animationView, AnimatedViewInfo viewInfo, View view) {
				String imageName = customConfig.getString("style");
				AnimationButton button = (AnimationButton) view;
				// The size is saved because attaching the animation below may change it; it is
				// restored afterwards.
				float width = button.getWidth(), height = button.getHeight();
				delegate.configureAnimationButton(animationView, viewInfo, button, customConfig, imageName);
				button.setSize(width, height);
				
				button.tag = customConfig.getInt("tag");
				
				String action = customConfig.getString("action");
				if (action != null) {
					button.setTarget(delegate.getButtonTarget(), action);
				}
				
				String analyticsName = customConfig.getString("analyticsName");
				if (analyticsName != null) {
					button.logEventOnTap(analyticsName);
				}
				
				CharSequence title = null;
				// A CharSequence value is kept as is rather than converted to a string. A missing
				// key leaves title null, and setTitle is still called.
				if (customConfig.containsKey("title")) {
					Object titleObject = customConfig.get("title");
					if (titleObject instanceof CharSequence) {
						title = (CharSequence) titleObject;
					} else {
						title = customConfig.getString("title");
					}
				}
				button.setTitle(title);
				
				String icon = customConfig.getString("icon");
				if (icon != null) {
					Animation animation = button.getAnimation();
					AnimatedViewInfo iconInfo = animation.getView("iconImage");
					// If the animation has no size entry for the icon, the icon is registered as a
					// substitute for the image that "iconImage" shows in the "up" sequence. The
					// icon name is then set in every sequence.
					if (!animation.hasImageSize(icon)) {
						AnimationSequence seq = animation.getSequence("up");
						String originalImageName = (String) seq.getStringProperty(iconInfo, AnimationSequence.Property.IMAGE_NAME, 0);
						AnimationUtils.addSubstituteImage(animation, originalImageName, icon);
					}
					AnimationUtils.setPropertyInAllSequences(animation, "iconImage", AnimationSequence.Property.IMAGE_NAME, icon);
				}
				
				String behavior = customConfig.getString("behavior");
				// Values other than "radio" and "switch" leave the behavior unchanged.
				if (behavior != null) {
					if (behavior.equals("radio")) {
						button.setBehavior(AbstractButton.Behavior.RADIO);
					} else if (behavior.equals("switch")) {
						button.setBehavior(AbstractButton.Behavior.SWITCH);
					}
				}
			}
		});
		addCustomViewUpdater("scrollView", new CustomViewUpdater() {
			
			public void update(AnimationViewCommonDelegate delegate, String name, Dictionary customConfig, AnimationView animationView, AnimatedViewInfo viewInfo, View view) {
				
				delegate.configureScrollViewContent(animationView, viewInfo, (com.welronix.ui.control.ScrollView)view, customConfig);
			}
			
		});
		addCustomViewUpdater("instance", new CustomViewUpdater() {
			public void update(AnimationViewCommonDelegate delegate, String name, Dictionary customConfig, AnimationView animationView, AnimatedViewInfo viewInfo, View view) {
				String animationName = customConfig.getString("style");
				AnimationView customView = (AnimationView) view;
				// The loaded animation is cached per view info by the delegate, and the chosen
				// sequence is attached to the child view.
				Animation animation = delegate.getCustomViewAnimation(animationView, viewInfo, customView, animationName);
				AnimationSequence sequence = delegate.getCustomViewSequence(animationView, viewInfo, customView, animation);
				customView.setSequence(sequence);
			}
		});
		addCustomViewUpdater("particlesystem", new CustomViewUpdater() {
			
			@Override
			public void update(AnimationViewCommonDelegate delegate, String name, Dictionary customConfig,
					AnimationView animationView, AnimatedViewInfo viewInfo, final View view) {
				String atlasName = customConfig.getString("atlas");
				// Without an "atlas" key, the system keeps whatever atlas it already has.
				if (atlasName != null) {
					TextureAtlas atlas = TextureAtlas.getAtlasNamed(atlasName);
					((ParticleSystem2D)view).setAtlas(atlas);
				}
				
				final String particleFileName = customConfig.getString("particle");
				
				// The action is added as a key frame of the containing sequence at "time". Each
				// time it runs, it adds a new producer centered in the particle system, using the
				// view's size at that moment.
				final float time = customConfig.getFloat("time");
				animationView.getSequence().addKeyFrame(viewInfo, AnimationSequence.Property.ACTIONS, time, new AnimationSequence.AnimationSequenceAction() {
					
					@Override
					public void run(AnimationSequence sequence, AnimatedViewInfo animatedViewInfo, View animatedView) {
						ParticleProducer pp = new ParticleProducer(particleFileName);
						ParticleSystem2D ps = (ParticleSystem2D) view;
						pp.setPosition(ps.getWidth()*0.5f, ps.getHeight()*0.5f);
						ps.addProducer(pp);
					}
				});
			}
		});
	}
}

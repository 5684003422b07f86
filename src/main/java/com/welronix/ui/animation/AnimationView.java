package com.welronix.ui.animation;

import com.welronix.ui.OpenGLState;
import com.welronix.ui.TestLabViewLogger;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimationSequence.AnimationViewContext;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * An AnimationView plays an {@link AnimationSequence}.
 * 
 * The AnimationView automatically creates Views and positions them in the AnimationView 
 * based on how the AnimationSequence defines they should be created and positioned. 
 * 
 * The animation time can be set directly with {@link #setCurrentTime(float)}, or it 
 * advances as the view is updated.
 */
public class AnimationView extends View {
	/**
	 * Indexed by AnimatedViewInfo.Type ordinal (SPRITE, ANIMATION_VIEW, LABEL, CUSTOM). Reordering
	 * either list makes setupViews create the wrong class.
	 */
	private static Class<? extends View> CLASS_FOR_TYPE[] = new Class[] {
		ImageView.class,
		AnimationView.class,
		Label.class,
		View.class
	};

	/**
	 * Objects that is a delegate for the AnimationView.  
	 */
	public interface Delegate {
		/**
		 * Called when the view is loaded.
		 * 
		 * @param animationView The view being loaded; that is, this object.
		 * @param loadedView The view that was just initialized.
		 * @param info The name and type of view being loaded.
		 * @return A different view to use instead of loadedView, or null to keep loadedView.
		 */
		public View didLoadView(AnimationView animationView, View loadedView, AnimatedViewInfo info);
		
		/**
		 * Called before a view is created.
		 * 
		 * @param animationView The AnimationView the view is loaded for.
		 * @param info The name and type of view being loaded.
		 * @return The view to use, or null to let the AnimationView create one.
		 */
		public View willLoadView(AnimationView animationView, AnimatedViewInfo info);
		/**
		 * Called when the AnimationView is about to loop a sequence.
		 * 
		 * @param animationView The AnimationView that is looping.
		 * @param sequence The sequence being looped.
		 */
		public void willLoopSequence(AnimationView animationView, AnimationSequence sequence);
		
		/**
		 * Called after the static configuration of a view has been applied.
		 * 
		 * @param animationView The AnimationView containing the view being configured
		 * @param info The information describing the view being configured
		 * @param view The view being configured
		 */
		public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo info, View view);
		
		/**
		 * Called when a non-looping AnimationSequence finished.
		 * 
		 * @param animationView The AnimationView that just finished a sequence.
		 * @param sequence The sequence that just ended.
		 */
		public void didFinishSequence(AnimationView animationView,
				AnimationSequence sequence);
	}
	
	/**
	 * Delegate with empty callbacks, so a subclass overrides only what it needs. The null returns
	 * keep default view creation.
	 */
	public static class DelegateAdapter implements Delegate {
		public View didLoadView(AnimationView animationView, View loadedView,
				AnimatedViewInfo info) {
			return null;
		}

		public View willLoadView(AnimationView animationView,
				AnimatedViewInfo info) {
			return null;
		}
		
		public void willLoopSequence(AnimationView animationView,
				AnimationSequence sequence) {
		}

		public void applyStaticConfig(AnimationView animationView,
				AnimatedViewInfo info, View view) {			
		}

		public void didFinishSequence(AnimationView animationView,
				AnimationSequence sequence) {
		}
	};
	
	private boolean done;
	private float currentTime;
	private AnimationSequence sequence;
	
	/**
	 * One context for each view animated by the AnimationSequence set on this AnimationView.
	 */
	private List<AnimationViewContext> contexts = new ArrayList<AnimationViewContext>();
	/**
	 * Holds a pointer to the views that were created upon calls to {@link AnimationView#setupViews(HashMap)}. The {@link View#getID()} value 
	 * of these views is synchronized with the {@link AnimatedViewInfo#getIdentifier()}. 
	 */
	private HashMap<String, View> subviewCache = new HashMap<String, View>();
	/**
	 * The Animation the current sequence belongs to.
	 */
	private Animation animation;
	/**
	 * See {@link AnimationView#setNeedsRefresh(boolean)}.
	 */
	private boolean needsRefresh;
	private HashSet<AnimatedViewInfo> viewsNeedingRefresh;
	private Delegate delegate;
	private boolean viewsNeedRecreate;
	

	public Delegate getDelegate() {
		return delegate;
	}
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Negative times clamp to 0. A looping sequence wraps the time into one loop. A non-looping
	 * sequence keeps the time as given and is done once it reaches the duration.
	 */
	public void setCurrentTime(float currentTime) {
		// We can't set it to something negative.
		if (currentTime < 0) currentTime = 0;
		
		boolean oldNeedsUpdates = needsUpdates();
		
		float loopTime = 0;
		if (sequence != null) {
			loopTime = sequence.getDuration();
		}
		if (sequence != null && sequence.getLoops() && currentTime >= loopTime) {
			// Make sure that our code can handle advancing multiple loops (i.e. doing setCurrentTime(1000000000)).
			int loops = (int)(currentTime / loopTime);
			currentTime = currentTime - ((float)loops * loopTime);
		}
		this.currentTime = currentTime;
		
		// With no sequence loopTime is 0, so any time marks the view done.
		done = currentTime >= loopTime;
		
		// Just in case we changed whether or not we need updates.
		boolean updates = needsUpdates();
		if (updates != oldNeedsUpdates) {
			setNeedsUpdates(updates);
		}
		
		// Recreation rebuilds the contexts, so it must run before the loop below gives them the
		// new time.
		if (viewsNeedRecreate) {
			recreateViews();
		}

		for (AnimationViewContext context:contexts) {
			context.setTime(currentTime);
		}
	}
	
	public float getCurrentTime() {
		return currentTime;
	}
	
	/**
	 * Moves the change observers from the old sequence to the new one and restarts at time 0. A
	 * null or zero-length sequence is done at once.
	 */
	public void setSequence(AnimationSequence sequence) {
		if (this.sequence != sequence) {
			NotificationCenter notificationCenter = NotificationCenter.getDefaultCenter();
		
			AnimationSequence old = this.sequence;
			if (old != null) {
				notificationCenter.removeObserver(this, "CSAnimationSequenceKeyframesChanged", old);
				notificationCenter.removeObserver(this, "CSAnimationSequenceViewsChanged", old);
				notificationCenter.removeObserver(this, "CSAnimationSequenceStaticConfigChanged", old);
			}
			if (sequence != null) {
				notificationCenter.addObserver(this, "keyframesChanged", "CSAnimationSequenceKeyframesChanged", sequence);
				notificationCenter.addObserver(this, "viewsChanged", "CSAnimationSequenceViewsChanged", sequence);
				notificationCenter.addObserver(this, "staticConfigChanged", "CSAnimationSequenceStaticConfigChanged", sequence);
			}
			
			boolean oldNeedsUpdates = needsUpdates();

			currentTime = 0;
			TestLabViewLogger.logAnimationUpdated(this, this.sequence, sequence);
			this.sequence = sequence;
			if (sequence != null) {
				setSize(sequence.getWidth(), this.sequence.getHeight());
				done = this.sequence.getDuration() == 0;
				if (done) TestLabViewLogger.logAnimationFinished(this, false);
			} else {
				setSize(0, 0);
				done = true;
			}
			// Just in case we changed whether or not we need updates.
			boolean newNeedsUpdates = needsUpdates();
			if (oldNeedsUpdates != newNeedsUpdates) {
				setNeedsUpdates(newNeedsUpdates);
			}

			Animation newAnimation;
			if (sequence != null) {
				newAnimation = sequence.getAnimation();
			} else {
				newAnimation = null;
			}
			
			// Cached views can only be reused if the new sequence is from the same Animation;
			// otherwise the cache is cleared.
			HashMap<String, View> viewCache;
			// Within the same Animation, the old cache is handed to setupViews and a fresh map is
			// filled. Only views whose identifiers appear in the new sequence stay cached.
			if (animation != newAnimation) {
				animation = newAnimation;
				viewCache = null;
				subviewCache.clear();
			} else {
				viewCache = subviewCache;
				
				if (sequence != null) {
					Collection<AnimatedViewInfo> views = sequence.getViews();
					subviewCache = new HashMap<String, View>(views.size());
				} else {
					subviewCache = new HashMap<String, View>(0);
				}
			}
			setupViews(viewCache);
		}
	}
	
	public AnimationSequence getSequence() {
		return sequence;
	}

	/**
	 * Keeps updates coming while a sequence plays, or while a refresh is pending on a finished
	 * one.
	 */
	protected boolean needsUpdates() {
		if (sequence != null && (!done || needsRefresh)) return true;
		return super.needsUpdates();
	}
	
	private void recreateViews() {
		// Throw away the views we have, and set them up again, reusing the views created this far 
		// (subviewCache). setupViews calls removeAllSubviews, which removes our old views, and then adds them again.
		setupViews(subviewCache);
		
		viewsNeedRecreate = false;
		if (viewsNeedingRefresh != null) viewsNeedingRefresh.clear();
	}
	
	protected void update(float seconds) {
		// The flag is cleared first, but its old value decides below whether a finished view
		// reapplies its time.
		boolean wasNeedingRefresh = needsRefresh;
		if (needsRefresh) {
			// Because we're going to do a refresh, we don't need to do another one.
			setNeedsRefresh(false);
		}
		
		if (viewsNeedRecreate) {
			recreateViews();
		}
		
		if (done || sequence == null) {
			if (wasNeedingRefresh) {
				for (AnimationViewContext context:contexts) {
					// A null set means every view refreshes. Otherwise only views named by
					// keyframe notifications refresh.
					if (viewsNeedingRefresh == null || viewsNeedingRefresh.contains(context.animatedView)) {
						context.setTime(currentTime);
					}
				}
				if (viewsNeedingRefresh != null) viewsNeedingRefresh.clear();
			}
		} else {
			// We need to keep tracking the amount we went over the top because if we are on a looping 
			// sequence and update() is quite large, then the time we actually updated the frames must be adjusted for the loop.
			float over = 0;
			currentTime += seconds;
			float totalTime = sequence.getDuration();
			// Example: duration 2, time 1.8, step 0.5. Time becomes 2.3, over is 0.3, contexts
			// advance by 0.2 and time is held at 2.
			if (totalTime > 0 && currentTime >= totalTime) {
				over = currentTime-totalTime;
				currentTime = totalTime;
				seconds -= over;
			}
			for (AnimationViewContext context:contexts) {
				context.update(seconds);
			}
			
			if (viewsNeedingRefresh != null) viewsNeedingRefresh.clear();

			if (over > 0) {
				if (sequence.getLoops() && delegate != null) {
					delegate.willLoopSequence(this, sequence);
				}
				if (currentTime >= sequence.getDuration()) {
					if (sequence.getLoops()) {
						currentTime = 0;
						for (AnimationViewContext context:contexts) {
							context.reset();
						}
						// Plays the overshoot into the next loop. A step spanning several loops
						// recurses once per loop. Each level calls super.update with its own
						// share, so subviews advance by the whole step in total.
						update(over);
					} else {
						boolean oldNeedsUpdates = needsUpdates();
						
						done = true;
						
						boolean newNeedsUpdates = needsUpdates();
						if (oldNeedsUpdates != newNeedsUpdates) {
							// Unregister from update calls to prevent over-updating.
							setNeedsUpdates(newNeedsUpdates);
						}
						if (delegate != null) {
							delegate.didFinishSequence(this, this.sequence);
							TestLabViewLogger.logAnimationFinished(this, false);
						}

						// Restores the overshoot so subviews still advance by the full step after
						// the sequence ends.
						seconds += over;
					}
				}
			}
		}
		
		// We need to call super.update so the subviews get updated.
		super.update(seconds);
	}
	/**
	 * Rebuilds all subviews and contexts in the sequence's view order. A cached view with a
	 * matching identifier is reused without delegate callbacks. Otherwise the delegate may supply
	 * one, and failing that one is created from the type.
	 */
	private void setupViews(HashMap<String, View> cachedViews) {
		removeAllSubviews();
		contexts.clear();
		if (sequence != null) {
			try {
				Collection<AnimatedViewInfo> views = sequence.getViews();
				for (AnimatedViewInfo info:views) {
					AnimationViewContext context;
					View view = null;
					if (cachedViews != null) view=cachedViews.get(info.getIdentifier());
					if (view == null) {
						if (delegate != null) {
							view = delegate.willLoadView(this, info);
						}
						if (view == null) {
							try {
								view = CLASS_FOR_TYPE[info.getType().ordinal()].newInstance();
								if (delegate != null && info.getType() == AnimatedViewInfo.Type.ANIMATION_VIEW) {
									((AnimationView)view).setDelegate(delegate);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								throw new RuntimeException("Unexpected exception creating view", ex);
							}
						}
						// If the delegate swaps in a replacement, this context is discarded and
						// rebuilt for the new view.
						context = new AnimationViewContext(info, view, sequence,true);
						context.update(currentTime);
						if (delegate != null) {
							View replacement = delegate.didLoadView(this, view, info);
							if (replacement != null && replacement != view) {
								view = replacement;
								context = new AnimationViewContext(info, view, sequence,true);
								context.update(currentTime);
							}
						}
						// Only newly obtained views get their ID set here. Cached views already
						// carry the identifier they are keyed by.
						view.setID(info.getIdentifier());
					} else {
						context = new AnimationViewContext(info, view, sequence,false);
						context.update(currentTime);
					}
					subviewCache.put(info.getIdentifier(), view);
					contexts.add(context);
					addSubview(view);
					applyStaticConfig(info, view);
				}
			} catch (AnimationSetupException ex) {
				ex.addContext(sequence.getName());
				throw ex;
			} catch (RuntimeException e) {
				throw new AnimationSetupException(sequence.getName(), e);
			}
		}
	}
	
	private void applyStaticConfig(AnimatedViewInfo info, View view) {
		Dictionary config = sequence.getStaticConfig(info);
		if (config != null) {
			Object keyObj = config.get("CSBlendingMode");
			
			if (keyObj != null) {
				// Our simple blending modes are coded as 2-ints packed into an int.
				int translateValue = PropertyListFetcher.convertToInt(keyObj, 0x10303);
				int source = translateValue >> 16;
				int dest = translateValue & 0xffff;
				OpenGLState openGLState = view.getOpenGLState();
				openGLState.setBlendFunction(source, dest, source, dest);
			}
			
			if (view instanceof ImageView) {
				keyObj = config.get("CSNearestNeighbor");
				if (keyObj != null) {
					boolean nearest = PropertyListFetcher.convertToBoolean(keyObj, false);
					ImageView imageView = (ImageView)view;
					imageView.setNearestNeighborFiltering(nearest);
				}
			}
			if (delegate != null) {
				delegate.applyStaticConfig(this, info, view);
			}
		}
	}
	
	private void setNeedsRefresh(boolean needsRefresh) {
		boolean oldNeedsUpdates = needsUpdates();
		this.needsRefresh = needsRefresh;
		boolean newNeedsUpdates = needsUpdates();
		if (oldNeedsUpdates != newNeedsUpdates) {
			setNeedsUpdates(newNeedsUpdates);
		}
	}
	
	/**
	 * Called by name through the observer registered in setSequence, so renaming it breaks
	 * notification delivery. A notification without a view adds nothing to the set.
	 */
	private void keyframesChanged(Notification notification) {
		Map userInfo = notification.getUserInfo();
		AnimatedViewInfo animatedViewInfo = (AnimatedViewInfo) userInfo.get("CSAnimationSequenceView");
		if (animatedViewInfo != null) {
			if (viewsNeedingRefresh == null) {
				viewsNeedingRefresh = new HashSet<AnimatedViewInfo>();
			}
			viewsNeedingRefresh.add(animatedViewInfo);
		}
		setNeedsRefresh(true);		
	}
	
	/**
	 * Dropping the changed view from the cache makes the next recreation build it anew, while the
	 * other views are reused.
	 */
	private void viewsChanged(Notification notification) {
		viewsNeedRecreate = true;
		Map userInfo = notification.getUserInfo();
		if (userInfo != null) {
			AnimatedViewInfo animatedViewInfo = (AnimatedViewInfo) userInfo.get("CSAnimationSequenceView");
			if (animatedViewInfo != null) {
				subviewCache.remove(animatedViewInfo.getIdentifier());
			}
		}
		setNeedsRefresh(true);
	}
	
	/**
	 * Called by name through the observer registered in setSequence.
	 */
	private void staticConfigChanged(Notification notification) {
		if (sequence != null) {
			AnimatedViewInfo animatedViewInfo = (AnimatedViewInfo) notification.getUserInfo().get("CSAnimationSequenceView");
			View v = subviewCache.get(animatedViewInfo.getIdentifier());
			if (v != null) {
				applyStaticConfig(animatedViewInfo, v);
			}
		}
	}
	
	/**
	 * Dotted names descend into nested AnimationViews: "a.b" finds b inside the AnimationView
	 * cached as a. "a." returns a itself, and a path through any other view type gives null.
	 */
	public View getView(String name) {
		String sub = null;
		int dot = name.indexOf('.');
		if (dot != -1) {
			if (dot + 1 < name.length()) {
				sub = name.substring(dot+1);
			}
			name = name.substring(0,dot);
		}
		View result = subviewCache.get(name);
		
		if (sub != null) {
			if (result instanceof AnimationView) {
				return ((AnimationView)result).getView(sub);
			} else {
				return null;
			}
		}
		return result;
	}
	
	/**
	 * The replacement takes the old view's subview index and context slot, keeping both orders
	 * aligned. An identifier not in the cache throws.
	 */
	public void setView(View view, String identifier) {
		View oldView = subviewCache.get(identifier);
		if (oldView == null) {
			throw new IllegalArgumentException("View specified ("+identifier+") does not exist in this AnimationView");
		}
		
		AnimationViewContext context = null;
		int contextCount = contexts.size();
		for (int i = 0; i < contextCount; i++) {
			context = contexts.get(i);
			if (context.csView == oldView) {
				AnimatedViewInfo info = sequence.getView(identifier);
				removeSubview(oldView);
				insertSubview(view, i);
				context = new AnimationViewContext(info, view, sequence, true);
				contexts.set(i, context);
				context.update(currentTime);
				subviewCache.put(identifier, view);
				return;
			}
		}
		
		throw new RuntimeException("Internal inconsistency: missing context for view "+identifier+". (view = "+view+")");
	}
	
	private static void checkViewType(AnimatedViewInfo info, View view) {
	}
	
	
	private static class AnimationSetupException extends RuntimeException {
		private String path;
		private String message;
		
		public AnimationSetupException(String path, Throwable cause) {
			super(cause);
			this.path = path;
		}
		
		@Override
		public String getMessage() {
			if (message == null) {
				message = "Error setting up views in "+path;
			}
			return message;
		}
		
		/**
		 * Prepends an outer sequence name and clears the cached message so getMessage rebuilds it
		 * with the longer path.
		 */
		public void addContext(String sequenceName) {
			path = sequenceName + "/" + path;
			message = null;
		}
		
	}
}

/*
 * Picks and prepares ad animations by running declarative load actions from each ad's metadata
 * against a per-ad-view context dictionary. loadAnimation builds that context on the main thread,
 * stores it in adContexts under the ad view ID, and runs the "loadActions" list found in the
 * metadata's "pba" dictionary. It then loads the resulting animation at the scale registered for
 * the ad point. configureAnimation reads the stored "configuration" from the context, and
 * getRootSequence removes the context, so configureAnimation has to run first. Any action may
 * abort, which flags the context, stops the ad view's load and drops the stored context.
 */
package com.welronix.pbachallenge.util;

import com.welronix.ads.concreteads.AdView;
import com.welronix.pbachallenge.game.ExpressionEvaluation;
import com.welronix.pbachallenge.game.stores.BundlePurchasableItem;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.RemotePackageManager;
import com.welronix.system.ResourceLoader;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.util.Assert;
import com.welronix.util.CollectionUtil;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdViewDelegate implements AdView.AdViewAnimatorAdDelegate {
	public static final String PRO_SHOP_BANNER_AD_POINT_NAME = "proshop_featured_banner";
	public static final String PRO_SHOP_BANNER_FILLER_AD_POINT_NAME = "dummyAdPointName";
	
	private interface AdLoadAction {
		void evaluate(Dictionary adLoadAction, Dictionary context);
	}
	
	/**
	 * Maps an action's "type" string to the handler that applies it to the context; filled once in
	 * the constructor.
	 */
	private Map<String, AdLoadAction> actionHandlers;
	/**
	 * Per-ad-point animation scale, guarded by its own lock; points with no entry fall back to the
	 * layout default.
	 */
	private Map<String, Float> scaleFactors = new HashMap<String, Float>();
	
	/**
	 * Context dictionaries of loads in progress, keyed by ad view ID and guarded by synchronizing
	 * on the map; loadAnimation adds an entry and getRootSequence or abort removes it.
	 */
	private Map<String, Dictionary> adContexts;
	
	public AdViewDelegate() {
		// Both pro-shop points, the real one and its filler, render at banner scale.
		setScaleFactor(AdManager.BANNER_AD_SCALE, PRO_SHOP_BANNER_AD_POINT_NAME);
		setScaleFactor(AdManager.BANNER_AD_SCALE, PRO_SHOP_BANNER_FILLER_AD_POINT_NAME);
		adContexts = new HashMap<String, Dictionary>();
		actionHandlers = new HashMap<String, AdLoadAction>();
		actionHandlers.put("conditional", new AdLoadAction() {
			public void evaluate(Dictionary adLoadAction, final Dictionary context) {
				// A missing or non-dictionary condition aborts the load rather than choosing
				// either branch.
				final Object condition = adLoadAction.get("condition");
				final List<Dictionary> thenActions = CollectionUtil.objectsOfType(adLoadAction.getList("then"), Dictionary.class);
				final List<Dictionary> elseActions = CollectionUtil.objectsOfType(adLoadAction.getList("else"), Dictionary.class);
				
				final ExpressionEvaluation.Expression expression;
				
				if (condition instanceof Dictionary) {
					expression = ExpressionEvaluation.parseExpression((Dictionary)condition);
				} else {
					Log.w("conditional did not contain a dictionary, but instead %s", condition);
					abort(context);
					expression = null;
					return;
				}
				
				ExpressionEvaluation.Context evalContext = new ExpressionEvaluation.Context();
				evalContext.saveGame = SaveManager.getCurrentSaveGameOrNull();
				
				// Expressions are evaluated against the current save game, so with no save game
				// loaded the ad is not shown.
				if (evalContext.saveGame == null) {
					Log.w("SaveGame is not available for conditional evaluation. Aborting load of ad.");
					abort(context);
					return;
				}
				
				int evalResult = expression.evaluate(evalContext);
				
				// Any non-zero result counts as true and runs the "then" list; zero runs the
				// "else" list.
				if (evalResult != 0) {
					evaluateActions(thenActions, context);
				} else {
					evaluateActions(elseActions, context);
				}
			}
		});
		actionHandlers.put("random", new AdLoadAction() {
			public void evaluate(Dictionary adLoadAction, final Dictionary context) {
				List<Object> weightsObjects = adLoadAction.getList("weights");
				List<Object> actionsList = adLoadAction.getList("actions");
				
				int count = weightsObjects == null ? 0 : weightsObjects.size();
				// Requires a non-empty "weights" list with one entry per "actions" entry,
				// otherwise the load aborts.
				if(actionsList == null || count == 0 || weightsObjects.size() != actionsList.size()) {
					Log.w("invalid weights/actions count (%d and %d)", count, actionsList != null ? actionsList.size() : 0);
					abort(context);
					return;
				}
				
				int[] weights = new int[count];
				ExpressionEvaluation.Context evalContext = new ExpressionEvaluation.Context();
				evalContext.saveGame = SaveManager.getCurrentSaveGameOrNull();
				
				if (evalContext.saveGame == null) {
					Log.w("SaveGame is not available for random weight evaluation. Aborting load of ad.");
					abort(context);
					return;
				}
				
				int index = 0;
				int totalWeight = 0;
				
				// A weight may be an expression dictionary or any other value, which is parsed
				// from its string form; each result is summed into totalWeight.
				for (Object obj : weightsObjects) {
					ExpressionEvaluation.Expression nextExpression;
					if (obj instanceof Dictionary) {
						nextExpression = ExpressionEvaluation.parseExpression((Dictionary)obj);
					} else {
						nextExpression = ExpressionEvaluation.parseExpression(String.valueOf(obj));
					}
					
					weights[index] = nextExpression.evaluate(evalContext);
					totalWeight += weights[index];
					index++;
				}
				
				// Get a random number between 0 and the totalWeight, and find out which actions it selects.
				// Available weights are subtracted from that number until the number is negative.
				int selectedActionIndex = Random.sharedRandom.nextInt(totalWeight);
				// With weights 3 and 5 and a draw of 4: 4-3 leaves 1, then 1-5 gives -4 and the
				// loop ends at index 2; a draw of 2 goes negative at the first step and ends at
				// index 1.
				for (index = 0; selectedActionIndex >= 0 && index < weights.length; index++) {
					selectedActionIndex -= weights[index];
				}
				// The loop overshoots by one, so stepping back gives the entry that went negative:
				// 1 and 0 in the examples above.
				index--;
				
				// The chosen entry is converted to a list of action dictionaries and run as a
				// nested action list in the same context.
				List<Dictionary> actions = PropertyListFetcher.convertToList(actionsList.get(index), null);
				evaluateActions(CollectionUtil.objectsOfType(actions, Dictionary.class), context);
			}
		});
		actionHandlers.put("setRootData", new AdLoadAction() {
			public void evaluate(Dictionary adLoadAction, Dictionary context) {
				String sequenceName = adLoadAction.getString("sequence");
				String animationFileName = adLoadAction.getString("animation");
				
				Object rotateTime = adLoadAction.get("rotateTime");
				Object rotateLoops = adLoadAction.get("rotateLoops");
				
				// Only keys present in the action overwrite the defaults set by loadAnimation, so
				// several setRootData actions can each change part of the context.
				if (sequenceName != null) context.put("sequence", sequenceName);
				if (rotateTime != null) context.put("rotateTime", rotateTime);
				if (rotateLoops != null) context.put("rotateLoops", rotateLoops);
				
				if (animationFileName != null) {
					String animationPath = animationFileName;
					
					// only do this if it's neither a remote nor an existing local resource
					if (!ResourceLoader.getInstance().isRemoteResource(animationFileName) && !ResourceLoader.getInstance().localResourceExists(animationPath) ) {
						// take the original animation filename up to and including the last ':'
						String filename = context.getString("originalAnimation", "");
						// For example an original path of "pkg:ads/banner.anim" and an animation
						// of "alt.anim" give "pkg:alt.anim"; without a colon the name is used
						// unchanged.
						int colonPos = filename.lastIndexOf(':');
						if (colonPos != -1) {
							filename = filename.substring(0, colonPos + 1);
							animationPath = filename + animationFileName;
						}
					} 
					
					// The resolved path must exist before it replaces "animation"; otherwise the
					// whole load aborts.
					if (!ResourceLoader.getInstance().resourceExists(animationPath)) {
						Log.w("Setting animation" +
								"to %s is invalid because it doesn't exist (%s, args). If this is in another package, " +
						"load the package first.", animationFileName,  animationPath);
						abort(context);
						return;
					}
					
					context.put("animation", animationPath);
				}
			}
		});
		
		
		actionHandlers.put("loadPackage", new AdLoadAction() {
			@Override
			public void evaluate(Dictionary adLoadAction, Dictionary context) {
				String packageName = adLoadAction.getString("url");
				
				// Only remote packages can be loaded here; other names abort.
				if (!RemotePackageManager.getSharedManager().isRemotePackage(packageName)) {
					Log.w("Cannot load %s because it is not a remote package", packageName);
					abort(context);
					return;
				}
				
				AdView adView = (AdView)context.get("adView");
				Dictionary metadata = context.getDictionary("originalMetadata");
				// Reads retainDays from the metadata stored by loadAnimation, defaulting to 2
				// days.
				int retainDays = metadata.getInt("retainDays", 2);
				
				boolean loadResult = adView.loadPackage(packageName, retainDays);
				if (!loadResult) {
					Log.w("Could not load %s", packageName);
					abort(context);
				}
			}
		});

		actionHandlers.put("configureAnimation", new AdLoadAction() {
			public void evaluate(Dictionary adLoadAction, Dictionary context) {
				// The first configuration found wins; later configureAnimation actions in the same
				// load leave it in place.
				if (!context.containsKey("configuration")) {
					context.putList("configuration", adLoadAction.getList("configuration"));
				}
			}
		});
		
		actionHandlers.put("abort", new AdLoadAction() {
			public void evaluate(Dictionary adLoadAction, Dictionary context) {
				abort(context);
			}
		});
	}

	@Override
	public Animation loadAnimation(final AdView adView, final String animationFilePath, final Dictionary adMetadata) {
		// The loader runs on the main thread and leaves its animation, or null, in result for the
		// caller to read.
		RunnableWithResult<Animation> animationLoader = new RunnableWithResult<Animation>() {
			public void run() {
				result = loadAnimation();
			}

			private Animation loadAnimation() {
				Dictionary context = new Dictionary();
				
				String adViewID = adView.getAdViewID();
				Dictionary previousContext = null;
				// A context still stored for this ad view is replaced and reported, both in the
				// log and through the assertion below.
				synchronized(adContexts) {
					previousContext = adContexts.put(adViewID, context);
					
					if (previousContext != null) {
						Log.w("already contained a context for %s: %s", adViewID, previousContext);
					}
				}
				
				Assert.isTrue(previousContext == null, "already contained a context for %s: %s. Replaced it with new context (%s).", adViewID, previousContext, context);
				
				if (adMetadata != null)
					context.put("originalMetadata", adMetadata);
				
				// Defaults before the actions run: the "ad" sequence, the given animation path and
				// the rotate timings from the "pba" dictionary.
				context.put("sequence", adMetadata == null ? "ad" : adMetadata.getString("sequence", "ad"));
				context.put("animation", animationFilePath);
				context.put("originalAnimation", animationFilePath);

				context.put("adView", adView);
				
				// With no metadata an empty dictionary stands in, so no actions run and the
				// defaults are used as they are.
				Dictionary pba = adMetadata == null ? Dictionary.EMPTY_DICTIONARY: adMetadata.getDictionary("pba", true);
				context.put("rotateTime", pba.getFloat("rotateTime"));
				context.put("rotateLoops", pba.getFloat("rotateLoops"));
				
				List<Dictionary> loadActions = CollectionUtil.objectsOfType(pba.getList("loadActions"), Dictionary.class);
				evaluateActions(loadActions, context);
				
				// An aborted load returns null, and abort has already cleared the stored context.
				if (context.getBoolean("aborted")) {
					return null;
				}
				
				
				// The animation path may have been replaced by a setRootData action; the scale
				// comes from the ad point.
				float scaleFactor = getScaleFactorForAdPointName(adView.getAdPoint());
				Animation anim = com.welronix.ui.animation.Animation.load(context.getString("animation"), true, scaleFactor);	
				if(anim == null) {
					Log.w("Unable to load animation %s", context.get("animation"));
					// A failed load aborts so the ad view stops and the context is dropped, and
					// null is still returned.
					abort(context);
				}
				return anim;
			}
		};
		Director.runOnMainThread("loadAnimation", animationLoader, true);
		// Reads the loader's result once runOnMainThread returns.
		return animationLoader.result;
	}
	
	@Override
	public void configureAnimation(AdView adView, Animation animation, Dictionary adMetadata) {
		String adViewID = adView.getAdViewID();
		Dictionary context;
		synchronized (adContexts) {
			context = adContexts.get(adViewID);
		}
		
		// Hands the list saved by a configureAnimation action to AnimationDelegate.
		List<Dictionary> configuration = CollectionUtil.objectsOfType(context.getList("configuration"), Dictionary.class);
		AnimationDelegate.configureAnimation(animation, configuration);
	}

	private boolean isProshopBannerAd(String adPointName) {
		return adPointName.equals(PRO_SHOP_BANNER_AD_POINT_NAME) || adPointName.equals(PRO_SHOP_BANNER_FILLER_AD_POINT_NAME);
	}

	@Override
	public AdView.AdViewAnimationViewDelegate createDelegate(AdView adView, Animation animation, Dictionary adMetadata) {
		AnimatorAdDelegate ad = new AnimatorAdDelegate(adView);
		// The view delegate renders at the same scale used to load the animation.
		ad.setAnimationScaleFactor(getScaleFactorForAdPointName(adView.getAdPoint()));
		return ad;
	}

	@Override
	public AnimationSequence getRootSequence(final AdView adView, final Animation animation, Dictionary adMetadata) {
		Dictionary context;
		String adViewID = adView.getAdViewID();
		// This is the last step that needs the context, so it is taken out of the map here.
		synchronized(adContexts) {
			context = adContexts.get(adViewID);
			adContexts.remove(adViewID);
		}
		
		// the sequence name is determined on the main thread
		final String[] sequenceName = new String[1];
		// The result travels out of the lambda through a one-element array.
		Director.runOnMainThread("getRootSequence", () -> sequenceName[0] = getSequenceName(adView, context, animation), true);

		AnimationSequence sequence = animation.getSequence(sequenceName[0]);
		// The chosen name may be missing from the animation, or null when the bundle list said
		// "none"; the available names are then logged and the load aborts.
		if (sequence == null) {
			Log.w("animation didn't contain a sequence %s (context=%s)", context.getString("sequence"), context);

			{
				String sequenceNames = "";
				for(AnimationSequence anim : animation.getSequences())
					sequenceNames += anim.getName() + ",";

				Log.i("Animation \"%s\" had the following sequences: %s", context.getString("animation"), sequenceNames);
			}
			
			abort(context);
			return sequence;
		}
		
		if (isProshopBannerAd(adView.getAdPoint())) {
			// For example a sequence lasting 4 seconds with rotateLoops 3 gives a 12 second
			// interval; with rotateLoops 0 the product is 0 and rotateTime is used.
			float refreshTime = context.getFloat("rotateTime");
			float refreshInterval = refreshTime;
			// The refresh time is the default; a positive duration of the rotate loops overrides it.
			float numberRotateLoops = context.getFloat("rotateLoops");
			float rotateTime = sequence.getDuration() * numberRotateLoops;
			if (rotateTime > 0.0f) refreshInterval = rotateTime;
			AdManager.getBannerAdPoint().setRefreshInterval(refreshInterval);
		}
		
		return sequence;
	}

	
	/**
	 * Walks the ad point's "bundle" list from the cached configuration in order. It returns the
	 * delivered sequence as soon as it appears, and returns null after aborting the ad view when
	 * "none" comes first. Otherwise it returns the first listed sequence that exists in the
	 * animation and whose bundle is known and not yet fully owned. With no save game, no list or
	 * no match, the delivered sequence is kept.
	 */
	private String getSequenceName(final AdView adView, final Dictionary context, final Animation animation) {
		String deliveredSequence = context.getString("sequence", "ad");

		SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();

		if (saveGame != null) {
			Dictionary adPointDict = ConfigManager.getCachedConfiguration().getChildDictionary(ConfigManager.getRootKey("AdPoints") + "." + adView.getAdPoint(), true);
			
			List<String> sequences = adPointDict.getList("bundle");

			if (sequences != null) {
				for (String sequenceName : sequences) {
					if (sequenceName.equals(deliveredSequence)) {
						Analytics.logEventWithTarget("Ad Selected", 2, adView.getAdName(), "adName", sequenceName, "bundleAndSequenceName");
						return deliveredSequence;
					} else if (sequenceName.equals("none")) {
						Analytics.logEventWithTarget("Ad Selected", 2, adView.getAdName(), "adName", sequenceName, "bundleAndSequenceName");
						adView.abortLoadingAd();
						return null;
					}

					AnimationSequence sequence = animation.getSequence(sequenceName);
					if (sequence == null) {
						Log.w("Could not find sequence %s", sequenceName);
						continue;
					}

					BundlePurchasableItem bundleItem = BundlePurchasableItem.getBundlePurchasableItem(saveGame, sequenceName);
					if (bundleItem == null) {
						Log.w("Could not find bundle %s", sequenceName);
						continue;
					}

					if (bundleItem.contentsOwned(saveGame)) {
						Log.d("Already own " + bundleItem.getIdentifier());
						continue;
					}

					Log.d("Select " + adView.getAdName() + " " + sequenceName);
					
					Analytics.logEventWithTarget("Ad Selected", 2, adView.getAdName(), "adName", sequenceName, "bundleAndSequenceName");
					return sequenceName;
				}
			}
		}

		return deliveredSequence;
	}
	
	
	/**
	 * Runs actions in order through their handlers; unknown types are logged and skipped, and the
	 * loop stops as soon as an action has flagged the context as aborted.
	 */
	private void evaluateActions(List<Dictionary> actions, Dictionary context) {
		if (actions == null) return;
		for (Dictionary action : actions) {
			String actionType = action.getString("type");
			AdLoadAction handler = actionHandlers.get(actionType);
			if (handler == null) {
				Log.w("No handler for action type %s; skipping", actionType);
			} else {
				handler.evaluate(action, context);
			}
			if (context.getBoolean("aborted")) break;
		}
	}

	/**
	 * Marks the context so evaluateActions and loadAnimation stop, tells the ad view to abandon
	 * the load and forgets the stored context; the context must hold the "adView" entry.
	 */
	private void abort(Dictionary context) {
		if(context == null) {
			Assert.isTrue(false, "null context passed to abort.");
			return;
		}
		
		AdView adView = (AdView) context.get("adView");
		String adPoint = adView.getAdPoint();
		Log.d("Aborting load of %s (%s)", adPoint, context.get("originalAnimation"));
		context.putBoolean("aborted", true);
		adView.abortLoadingAd();
		synchronized(adContexts) {
			adContexts.remove(adView.getAdViewID());
		}
	}
	

	public void setScaleFactor(float scaleFactor, String adPoint) {
		synchronized (scaleFactors) {
			scaleFactors.put(adPoint, scaleFactor);
		}
	}
	
	/**
	 * The lookup runs under the map's lock; points without an entry get the layout's default image
	 * scale.
	 */
	public float getScaleFactorForAdPointName(String adPoint) {
		synchronized (scaleFactors) {
			Float scale = scaleFactors.get(adPoint);
			if (scale != null) return scale;
		}
		return Layout.DEFAULT_IMAGE_SCALE;
	}
}

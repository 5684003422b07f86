package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.TapjoyManager;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.sauron.ads.adapters.TapjoyInterstitialAdapter;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Log;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Map;

/**
 * Sends named Tapjoy placements through one shared listener. When the app has no Tapjoy offers,
 * the listener stays null and every send or offer-wall call returns at once.
 */
public class TapjoyEventDispatcher {
	private static final String TAG = "TapjoyEventDispatcher";


	public static final String PLACEMENT_FORFEIT_GAME = "forfeit_game";
	private static final String PLACEMENT_OFFER_WALL = "pre_offer_wall";
	private static final String PLACEMENT_WATCH_VIDEO_FROM_PRO_SHOP = "proshop_video";
	private static final String PLACEMENT_WATCH_VIDEO_FROM_DIALOG = "insufficient_funds_watch";


	private static TJPlacementListener tapjoyEventDelegate;
	private static Map<String, TJPlacement> preloadedPlacements;

	static {
		if (MainApplication.getMainApplication().hasTapjoyOffers()) {
			preload(PLACEMENT_FORFEIT_GAME);
			preload(PLACEMENT_OFFER_WALL);

			tapjoyEventDelegate = new TJPlacementListener() {
				@Override
				public void onRequestSuccess(TJPlacement placement) {
					Log.tagD(TAG, "SendEvent completed for %s. Content Available: %s",
							placement.getName(), String.valueOf(placement.isContentAvailable()));
					// Only the two video placements show the "no videos" dialog. Choosing OK there
					// opens the offer wall instead.
					if (!placement.isContentAvailable()) {
						if (PLACEMENT_WATCH_VIDEO_FROM_PRO_SHOP.equals(placement.getName()) || PLACEMENT_WATCH_VIDEO_FROM_DIALOG.equals(placement.getName())) {
							Director.runOnMainThread(new Runnable() {
								@Override
								public void run() {
									String msg = "No videos are available right now.";
									String continueText = "View other offers for ^?";
									String doneText = "View<";
									String cancelText = "Cancel";
									if (AnimationDialog.showDialog(null, "Sorry", msg, continueText, doneText, cancelText) == DialogView.DialogResult.OK) {
										showOfferWall();
									}
								}
							});
						}
					}
				}

				@Override
				public void onRequestFailure(TJPlacement placement, TJError error) {
					Log.tagD(TAG, "SendEvent failed for %s. %s", placement.getName(), error.message);
					// A failure shows a dialog only for the offer-wall and video placements.
					failedToSendPlacement(placement.getName());
				}

				@Override
				public void onContentReady(TJPlacement placement) {
					Log.tagD(TAG, "Content preloaded for %s", placement.getName());
				}

				@Override
				public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
					Log.tagW(TAG, "Purchase request %s (%s) , but this is not supported", request.getRequestId(), productId);
					// Purchase requests are always declined, and so are reward requests below.
					request.cancelled();
				}

				@Override
				public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
					Log.tagW(TAG, "Reward request %s (%s x %d) , but this is not supported", request.getRequestId(), itemId, quantity);
					request.cancelled();
				}

				@Override
				public void onContentDismiss(TJPlacement placement) {
					// The Director is stopped while Tapjoy content is on screen. On dismiss it
					// restarts, and the Tapjoy point balance is checked again.
					Director.start();
					TapjoyManager.recheckTapjoyPoint();
				}

				@Override
				public void onContentShow(TJPlacement placement) {
					Director.stop();
				}
			};
		}
	}


	public static void preload(String gameEvent) {
		preload(gameEvent, null);
	}

	public static void preload(String gameEvent, String instanceVariable) {
	}


	public static void send(String gameEvent) {
		send(gameEvent, null);
	}

	public static void send(String gameEvent, String instanceVariable) {
		if (tapjoyEventDelegate == null) {
			return;
		}
		// When not connected, no placement is created and only the failure dialog path runs.
		if (!TapjoyInterstitialAdapter.connected) {
			failedToSendPlacement(gameEvent);
			return;
		}

		TJPlacement placement = null;

		// The lock guards the preloaded map against concurrent sends.
		synchronized (TapjoyEventDispatcher.class) {
			// The key always includes the separator. For example, "forfeit_game" with no instance
			// gives "forfeit_game_".
			String placementKey = gameEvent + "_" + (instanceVariable == null ? "" : instanceVariable);
			if (preloadedPlacements == null || !preloadedPlacements.containsKey(placementKey)) {
				placement = createPlacement(gameEvent, instanceVariable);
			} else {
				// A preloaded placement is removed when used, so a later send for the same key
				// creates a fresh placement.
				placement = preloadedPlacements.remove(placementKey);
			}
		}

		Log.tagD(TAG, "Requesting placement %s", placement.getName());
		placement.requestContent();
	}

	/**
	 * Only the offer-wall and video events get a connection dialog. Every other event fails
	 * silently.
	 */
	private static void failedToSendPlacement(final String gameEvent) {
		String message = "Please make sure you're connected to the internet";
		String continueText = "Continue<";
		String errorMessage = null;

		if (PLACEMENT_OFFER_WALL.equals(gameEvent)) {
			errorMessage = "Failed to retrieve offers";
		} else if (PLACEMENT_WATCH_VIDEO_FROM_PRO_SHOP.equals(gameEvent) || PLACEMENT_WATCH_VIDEO_FROM_DIALOG.equals(gameEvent)) {
			errorMessage = "Failed to retrieve video";
		} else {
			return;
		}

		final String msg = errorMessage;
		Director.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				AnimationDialog.showDialog(null, "Sorry", message, msg, continueText, null);
			}
		});
	}

	private static TJPlacement createPlacement(String gameEvent, String instanceVariable) {
		// With an instance, "proshop_video" and "x" give "proshop_video_x". Without one, the bare
		// event name is used.
		String eventIdentifier = instanceVariable == null ? gameEvent : gameEvent + "_" + instanceVariable;

		return new TJPlacement(MainApplication.getMainApplication().getApplicationContext(), eventIdentifier, tapjoyEventDelegate);
	}


	public static void watchVideoFromProShop() {
		send(PLACEMENT_WATCH_VIDEO_FROM_PRO_SHOP);
	}

	public static void watchVideoFromDialog() {
		send(PLACEMENT_WATCH_VIDEO_FROM_DIALOG);
	}

	public static void showOfferWall() {
		if (tapjoyEventDelegate == null) {
			return;
		}

		// The connection is checked on the UI thread, where the offers are shown and the
		// offer-wall placement is then sent.
		Director.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (TapjoyInterstitialAdapter.connected) {
					Tapjoy.showOffers();
					send(PLACEMENT_OFFER_WALL);
				} else {
					failedToSendPlacement(PLACEMENT_OFFER_WALL);
				}
			}
		}, false);
	}

}

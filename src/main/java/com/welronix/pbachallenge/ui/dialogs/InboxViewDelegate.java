/*
 * Drives the inbox list page: it reshapes the list template to hold one row per inbox item, binds
 * each row to its item, and runs the item's action when a row is tapped. setupInbox writes a "row"
 * index into each row's static config. updateCustomView later reads that index to pick the item.
 * openMessage then marks the item read, passes its action map to executeAction and dismisses the
 * dialog. Actions either open links, stores, purchases, support or promotions directly, or go
 * through userClickedOnCustomAction. That method defers each game change to the main thread and
 * first checks that a save game is loaded.
 */
package com.welronix.pbachallenge.ui.dialogs;

import android.app.AlertDialog;

import com.welronix.inbox.InboxItem;
import com.welronix.inbox.InboxManager;
import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.TapjoyManager;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.stores.EnergyStore;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.support.SupportManager;
import com.welronix.pbachallenge.ui.navmenus.CircuitList;
import com.welronix.pbachallenge.ui.navmenus.TournamentList;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.CurrencyManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.CrossPromotionConfigModule;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.analytics.concrete.AppStore;
import com.welronix.system.purchasing.Purchase;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Size;

import java.util.List;
import java.util.Map;

public class InboxViewDelegate extends Dialog.StaticDialogDelegate {

	/**
	 * Template rows are named inboxRow0, inboxRow1 and inboxRow2; extra rows created by setupInbox
	 * continue as inboxRow3, inboxRow4 and so on.
	 */
	private static final String LIST_BUTTON_IDENTIFIER_PREFIX = "inboxRow";

	InboxViewDelegate(Dialog dialog) {
		super(dialog);
	}

	@Override
	protected View createCustomView(String customClass, Dictionary staticConfig, AnimationView parent, AnimatedViewInfo parentInfo) {
		if ("message".equals(customClass)) {
			return new InboxViewRow(this);
		} else {
			return super.createCustomView(customClass, staticConfig, parent, parentInfo);
		}
	}
	
	@Override
	public void updateCustomView(String customClass, Dictionary dictionary, AnimationView parent, AnimatedViewInfo parentInfo, View customView) {
		if (customClass.equals("message")) {
			// The index comes from the static config written by setupInbox.
			int row = dictionary.getInt("row");
			List<? extends InboxItem> items = InboxManager.getSharedManager().getInboxItems();
			// If the list has shrunk below this index, the row is left unbound and has no tap
			// target.
			if (items.size() > row) {
				InboxViewRow rowView = (InboxViewRow)customView;
				rowView.setTarget(this, "openMessage");
				rowView.setItem(items.get(row));
			}
		} else {
			super.updateCustomView(customClass, dictionary, parent, parentInfo, customView);
			// Any button carrying a "url" entry also opens that URL when tapped, in addition to
			// the base class handling.
			if (customClass.equals("button") && dictionary.containsKey("url")) {
				final String url = dictionary.getString("url");
				AnimationButton button = (AnimationButton)customView;
				button.addListener((AnimationButton.Listener) tappedButton -> MainApplication.getMainApplication().gotoURL(url));
			}
		}
	}
	
	void setupInbox(AnimationSequence template) {
		// The "notifications" view is dropped from the template before any rows are measured or
		// added.
		template.removeView(template.getView("notifications"));
		int inboxItemCount = InboxManager.getSharedManager().getInboxItems().size();
		float currentY;
		AnimatedViewInfo view0 = template.getAnimation().getView(LIST_BUTTON_IDENTIFIER_PREFIX+"0");
		AnimatedViewInfo view1 = template.getAnimation().getView(LIST_BUTTON_IDENTIFIER_PREFIX+"1");
		AnimatedViewInfo view2 = template.getAnimation().getView(LIST_BUTTON_IDENTIFIER_PREFIX+"2");
		AnimatedViewInfo toUse;
		// Both positions are read before the loop below removes unused rows, so the spacing is
		// still measured when fewer than three items exist. Example: row1 at y 100 and row2 at y
		// 140 give currentY 100 and spacing 40.
		currentY = template.getFloatProperty(view1, AnimationSequence.Property.POSITION_Y, 0);
		float spacing = template.getFloatProperty(view2, AnimationSequence.Property.POSITION_Y, 0) - currentY;
		
		// Removes the template rows that have no item: a count of 1 removes inboxRow1 and
		// inboxRow2, a count of 0 removes all three, and a count of 3 or more removes none.
		for (int i = inboxItemCount; i < 3; i++) {
			template.getAnimation().removeView(template.getAnimation().getView(LIST_BUTTON_IDENTIFIER_PREFIX+i));
		}
		
		for (int i = 0; i < inboxItemCount; i++) {
			if (i == 0) {
				toUse = view0;
			} else if (i == 1) {
				toUse = view1;
			} else if (i == 2) {
				toUse = view2;
			} else {
				// Rows past the third are cloned from row1 and placed (i-1) spacings below it.
				// With currentY 100 and spacing 40, row 3 lands at 180, one spacing below row2.
				toUse = new AnimatedViewInfo(template.getAnimation(), LIST_BUTTON_IDENTIFIER_PREFIX+i, view1.getType());
				template.copyView(view1, toUse);
				template.setProperty(toUse, AnimationSequence.Property.POSITION_Y, 0, (i-1) * spacing + currentY);
			}
			// Copies the static config before adding "row", so each row ends up with its own
			// index.
			Dictionary props = new Dictionary(template.getStaticConfig(toUse));
			props.put("row", i);
			template.setStaticConfig(props, toUse);
		}
		// Adjust the size so you can see all of the items
		Size dialogSize = template.getSize(null);
		// The template is laid out for three rows. Five items with spacing 40 add 80 to the
		// height, and one item subtracts 80.
		dialogSize.height += spacing * (inboxItemCount-3);
		template.setSize(dialogSize);
	}

	/**
	 * Tapping a row whose action is missing or has no "type" does nothing: it is not marked read
	 * and the dialog stays open.
	 */
	private void openMessage(InboxViewRow item) {
		Map<String, String> action = item.getInboxAction();
		if (action == null || !action.containsKey("type")) {
			return;
		}
		
		InboxItem inboxItem = item.getItem();
		Analytics.logEvent("Inbox Message Tapped", 
								inboxItem.getMessageID(), "messageID",
								inboxItem.getSubject(), "messageSubject");
		inboxItem.setRead(true);
		executeAction(action);
		parent.dismiss();
	}
	
	private void executeAction(Map<String, String> action) {
		String actionString = action.get("type");
		// An "appaction" first runs its custom action. If it also has "secondaryType", that value
		// then picks one of the generic actions below; otherwise it reaches the empty appaction
		// branch.
		if (actionString.equals("appaction")) {
			userClickedOnCustomAction(action);
			if (action.get("secondaryType") != null) {
				actionString = action.get("secondaryType");
			}
		}
		if (actionString.equals("externalURL")) {
			ConcreteApplication.getConcreteApplication().gotoURL(action.get("url"));
		} else if (actionString.equals("openStore")) {
			// The store defaults to the one this install came from. A "store" entry of "google" or
			// "amazon" overrides it.
			AppStore openedStore = AppInstanceInfo.getCurrentAppInstanceInfo().getStore();
			String storeName = PropertyListFetcher.convertToString(action.get("store"), null);
			if ("google".equals(storeName)) {
				openedStore = AppStore.GOOGLE;
			} else if ("amazon".equals(storeName)) {
				openedStore = AppStore.AMAZON;
			}
			String packageString = null;
			// A store-specific package key wins over the generic "package". For example, package=a
			// and googlePackage=b open b on the google store.
			switch (openedStore) {
				case GOOGLE:
					packageString = PropertyListFetcher.convertToString(action.get("package"), null);
					packageString = PropertyListFetcher.convertToString(action.get("googlePackage"), packageString);
					break;
				case AMAZON:
					packageString = PropertyListFetcher.convertToString(action.get("package"), null);
					packageString = PropertyListFetcher.convertToString(action.get("amazonPackage"), packageString);
					break;
				case SAMSUNG:
					packageString = PropertyListFetcher.convertToString(action.get("package"), null);
					packageString = PropertyListFetcher.convertToString(action.get("samsungPackage"), packageString);
					break;
				// Any other store returns without opening anything.
				default:
					return;
			}
			// Without a package, the store is opened with no specific listing.
			if (packageString != null) {
				openedStore.openStore(packageString);
			} else {
				openedStore.openStore();
			}
		} else if (actionString.equals("rate")) {
			// rate requests need no handling here
		} else if (actionString.equals("purchase") && Purchase.sharedInstance().isBillingSupported()) {
			String productIdentifier = PropertyListFetcher.convertToString(action.get("id"), null);
			if (productIdentifier != null) {
				if (Purchase.sharedInstance() != null) {
					// The first callback logs that the purchase started. The second shows a
					// failure alert, posted to the UI thread because the AlertDialog must be built
					// there.
					Purchase.sharedInstance().purchase(productIdentifier, () -> Analytics.logEvent("Inbox/Ad started IAP"),
							() -> ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication());
									builder.setTitle("Purchase Failed");
									builder.setMessage("Sorry, the billing service isn't available.  Please try again later.");
									builder.setPositiveButton("Ok", null);
									builder.show();			
								}
							}));
				} else {
					Log.v("Tried to use the IAB manager, but application did not call Purchase.initialize() yet.");
				}
			} else {
				Log.v("Identifier not set for purchase.");
			}
		} else if (actionString.equals("support")) {
			SupportManager.getInstance().showSupportRequestDialog();
		} else if (actionString.equals("activatePromotion")) {
			CrossPromotionConfigModule crossPromotion = CrossPromotionConfigModule.getInstance();
			crossPromotion.activatePromotion(crossPromotion.getPromotionForID(action.get("promotion")));
		} else if (actionString.equals("appaction")) { // nothing to do here
		} else {
			System.err.println("Unknown action type: " + actionString);
		}
	}
	
	/**
	 * Requires an "action" entry, which is matched case-insensitively; a missing entry throws on
	 * the first comparison. An unrecognised value does nothing.
	 */
	public void userClickedOnCustomAction(Map<String, String> action) {
		String userAction = action.get("action");
		if (userAction.equalsIgnoreCase("offerWall")) {
			// Shows the offer wall directly, without posting to the main thread or checking for a
			// save game.
			TapjoyManager.tryShowOfferWall();
		} else if (userAction.equalsIgnoreCase("buyBall")) {
			final String ballID = action.get("id");
			// The ball lookup and purchase run on the main thread. If no save game is loaded, an
			// error dialog is shown instead.
			Director.runOnMainThread("userClickedOnCustomAction1", new Runnable() {
				public void run() {
					BowlingBall bowlingBall = BowlingBall.getBowlingBall(ballID);
					SaveGame saveGame = com.welronix.pbachallenge.userdata.SaveManager.getCurrentSaveGameOrNull();
					if (saveGame == null) {
						AnimationDialog.createDialog(saveGame, "Error", "Unable to buy ball because your game data has not loaded.", "Try again later", "OK", null).showNonModal(null);
					} else {
						saveGame.getProShop().buyItem(bowlingBall.getPurchasableItem(saveGame, bowlingBall.purchasableWithTickets(saveGame)), "htmlAd");
					}
				}
			});
		} else if (action.get("action").equalsIgnoreCase("buyEnergyUpgrade")) {
			// A missing or non-numeric "amount" counts as 1. With a maximum energy of 10 and an
			// amount of 2, the item bought is the one that brings the maximum to 12.
			final int energyAmountToAdd = PropertyListFetcher.convertToInt(action.get("amount"), 1);
			Director.runOnMainThread("userClickedOnCustomAction2", new Runnable() {
				public void run() {
					SaveGame saveGame = com.welronix.pbachallenge.userdata.SaveManager.getCurrentSaveGameOrNull();
					if (saveGame == null) {
						AnimationDialog.createDialog(saveGame, "Error", "Unable to buy energy upgrade because your game data has not loaded.", "Try again later", "OK", null).showNonModal(null);
					} else {
						saveGame.getProShop().buyItem(EnergyStore.sharedEnergyStore().getPurchasableItemForRequiredEnergy(saveGame, saveGame.energy.getMaximumEnergy() + energyAmountToAdd), "htmlAd");
					}
				}
			});
		} else if (action.get("action").equalsIgnoreCase("buyDiscountedBall")) {
			Director.runOnMainThread("userClickedOnCustomAction3", new Runnable() {
				public void run() {
					final String ballID = action.get("id");
					BowlingBall bowlingBall = BowlingBall.getBowlingBall(ballID);
					final SaveGame saveGame = com.welronix.pbachallenge.userdata.SaveManager.getCurrentSaveGameOrNull();
					if (saveGame == null) {
						AnimationDialog.createDialog(saveGame, "Error", "Unable to buy ball because your game data has not loaded.", "Try again later", "OK", null).showNonModal(null);
					} else {
						// Only "tickets" selects tickets; any other value, or no value, means
						// pins.
						final boolean buyWithPins = PropertyListFetcher.convertToString(action.get("currencyType"), "pins").equals("tickets") ? false : true;
						if (bowlingBall == null) {
							Director.runOnUiThread(new Runnable() {
								public void run() {
									AlertDialog.Builder dialog = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication());
									dialog.setTitle("Sorry, but the ball could not be purchased because it doesn't exist. (" + ballID + ")");
									dialog.setPositiveButton("OK", null);
									dialog.show();
								}
							}, false);
							return;
						}
						if (bowlingBall.owned(saveGame)) {
							Director.runOnUiThread(new Runnable() {
								public void run() {
									AlertDialog.Builder dialog = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication());
									dialog.setTitle("You already own this ball.");
									dialog.setPositiveButton("OK", null);
									dialog.show();
								}
							}, false);
							return;
						}
						
						// not doing a test here for whether proper currency type is given
						final int ballPrice = PropertyListFetcher.convertToInt(action.get("price"), buyWithPins ? bowlingBall.getPinPrice() : bowlingBall.getTicketPrice());
						// The expected code starts from a fixed seed chosen by currency, then is
						// XORed with the ball id's hash and with price*13. The purchase goes ahead
						// only if "authcode" parses to exactly this value. A missing or unparsable
						// code falls back to expected+1, so it always fails the check.
						int authCodeGen = buyWithPins ? 12890734 : 89752071;
						authCodeGen ^= ballID.hashCode();
						authCodeGen ^= ballPrice * 13;
						String authCode = action.get("authcode");
						if (authCode == null || PropertyListFetcher.convertToInt(authCode, authCodeGen + 1) != authCodeGen) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication());
							dialog.setTitle("Sorry, but an error has occurred due to improper configuration of the server. No purchase has been made.");
							dialog.setPositiveButton("OK", null);
							dialog.show();
						} else {
							// Both branches yield ballPrice: with pins the second arm gives
							// ballPrice, and with tickets the first arm does.
							final int cost = !buyWithPins ? (buyWithPins ? 0 : ballPrice) : (buyWithPins ? ballPrice : 0);
							buyDiscountedBall(saveGame, ballID, bowlingBall, cost, buyWithPins);
						}
					}
				}
			});
		} else if (action.get("action").equalsIgnoreCase("showCircuit")) {
			// The circuit is resolved before posting to the main thread, so an unknown name does
			// nothing at all.
			final Circuit circuit = Circuit.getCircuitByName(action.get("name"));
			if (circuit != null) {
				Director.runOnMainThread("userClickedOnCustomAction4", new Runnable() {
					public void run() {
						SaveGame saveGame = com.welronix.pbachallenge.userdata.SaveManager.getCurrentSaveGameOrNull();
						if (saveGame == null) {
							AnimationDialog.createDialog(saveGame, "Error", "Unable to go to circuit because your game data has not loaded.", "Try again later", "OK", null).showNonModal(null);
						} else {
							TournamentList.openToTournament(saveGame, circuit.getTournament(0));
						}
					}
				});
			}
		} else if (action.get("action").equalsIgnoreCase("showCircuitList")) {
			final String circuitTypeString = action.get("circuitType");
			// "bonus", compared case-insensitively, selects bonus circuits; anything else,
			// including a missing value, selects career. The menu then opens at circuit 0 of that
			// type.
			final Circuit.CircuitType circuitType = (circuitTypeString != null && circuitTypeString.equalsIgnoreCase("bonus")) ? Circuit.CircuitType.BONUS : Circuit.CircuitType.CAREER;
			Director.runOnMainThread("userClickedOnCustomAction5", new Runnable() {
				public void run() {
					SaveGame saveGame = com.welronix.pbachallenge.userdata.SaveManager.getCurrentSaveGameOrNull();
					if (saveGame == null) {
						AnimationDialog.createDialog(saveGame, "Error", "Unable to open menu because your game data has not loaded.", "Try again later", "OK", null).showNonModal(null);
					} else {
						CircuitList.openToCircuit(SaveManager.getInstance().getCurrentSaveGame(), Circuit.getCircuit(circuitType, 0));
					}
				}
				
			});
		} else if (action.get("action").equalsIgnoreCase("task")) {
			final String taskDescriptor = action.get("task");
			Director.runOnMainThread("userClickedOnCustomAction6", new Runnable() {
				public void run() {
					SaveGame saveGame = com.welronix.pbachallenge.userdata.SaveManager.getCurrentSaveGameOrNull();
					if (saveGame == null) {
						Director.runOnUiThread(new Runnable() {
							public void run() {
								AlertDialog.Builder dialog = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication());
								dialog.setTitle("Unable to complete this action because your game data has not loaded.");
								dialog.setPositiveButton("OK", null);
								dialog.show();
							}
						}, false);
						return;
					}
					// The task is parsed from its code against the loaded save game. A null result
					// shows the parser's error text; otherwise the pro shop opens at the task.
					final ProShopTask.ProShopTaskResult result = ProShopTask.createTaskFromTaskCode(saveGame, taskDescriptor, "htmlAd");
					if (result.result == null) {
						Director.runOnUiThread(new Runnable() {
							public void run() {
								AlertDialog.Builder dialog = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication());
								dialog.setTitle("Error: " + result.error);
								dialog.setPositiveButton("OK", null);
								dialog.show();
							}
						}, false);
					} else {
						saveGame.getProShop().openToTask(result.result);
					}
				}
			});
		}
	}
	
	/**
	 * Runs on the main thread. It spends the price from premium currency for pins or basic for
	 * tickets. On success it marks the ball owned and records the purchase through the pro shop as
	 * item "ball:" plus the id.
	 */
	private void buyDiscountedBall(final SaveGame saveGame, final String ballID, final BowlingBall ball, final int price, final boolean buyWithPins) {
		Director.runOnMainThread("buyDiscountedBall", new Runnable() {
			public void run() {
				CurrencyManager currencyManager = saveGame.currency;
				Currency currencyToUse = buyWithPins ? currencyManager.premium : currencyManager.basic;
				Currency.CurrencyResult result = currencyToUse.spend(price, "ball", ball == null ? ballID : ball.getAnalyticsPurchaseIdentifier(), "htmlAd");
				if (result == Currency.CurrencyResult.SUCCESS) {
					ball.setOwned(saveGame, true);
				}
				if (result == Currency.CurrencyResult.SUCCESS) {
					saveGame.getProShop().buyItem(PurchasableItem.createPurchasableItem(saveGame, "ball:" + ballID), "htmlAd");
				} else {
					// On failure, the error handler receives the pin amount first and the ticket
					// amount second, with the other set to 0. The retry runnable calls this method
					// again with the same arguments.
					result.handlePurchaseError(saveGame, buyWithPins ? price : 0, buyWithPins ? 0 : price, new Runnable() {
						public void run() {
							buyDiscountedBall(saveGame, ballID, ball, price, buyWithPins);
						}
					});
				}
			}
		});
	}
	
	private void changeNotification() {
	}

}

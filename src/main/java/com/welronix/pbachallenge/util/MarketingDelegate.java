/*
 * Bridges the marketing web view and the game. When a page finishes loading, it injects a
 * JavaScript object that describes the current save: player, currencies, balls, energy, and
 * quickplay unlocks and prices. It also turns custom actions clicked in the page into store
 * purchases or menu navigation. The single instance comes from initialize, which registers it both
 * as the web view's action delegate and as an observer of the load-finished notification. JSON is
 * built by hand: each add…JSON method appends one complete value to a shared StringBuilder, while
 * its caller writes the key and the separating commas. Most work is posted through
 * Director.runOnMainThread, and dialogs are shown through Director.runOnUiThread.
 */
package com.welronix.pbachallenge.util;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.TapjoyManager;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.stores.EnergyStore;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.navmenus.CircuitList;
import com.welronix.pbachallenge.ui.navmenus.TournamentList;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.CurrencyManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.sauron.concreteads.InternalWebViewActivity;
import com.welronix.sauron.concreteads.MarketingWebView;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.util.Iterator;
import java.util.Map;

public class MarketingDelegate implements MarketingWebView.AppActionDelegate {

    /**
     * Set once by initialize and null before that; getInstance returns it as it stands, so callers
     * can receive null if initialize has not run.
     */
    private static MarketingDelegate sharedInstance = null;

    /**
     * Construction is the only place the delegate and observer registrations happen, which is why
     * initialize guards it with a null check.
     */
    private MarketingDelegate() {
        MarketingWebView.setAppActionDelegate(this);
        // The selector string matches the name of the private method webViewDidFinishLoad below.
        NotificationCenter.getDefaultCenter().addObserver(this, "webViewDidFinishLoad",
                "CSMarketingWebViewDidFinishLoad", null);
    }

    /**
     * Builds one script string and evaluates it in the page that sent the notification, then logs
     * whatever value the evaluation returned.
     */
    private void webViewDidFinishLoad(Notification notification) {
        final MarketingWebView webView = (MarketingWebView) notification.getObject();
        Director.runOnMainThread("webViewDidFinishLoad", new Runnable() {
            @Override
            public void run() {
                SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();

                StringBuilder builder = new StringBuilder();
                // Without a loaded save, no PBAChallengeData variable is declared, but the page
                // callback is still invoked, so the page must cope with the data being absent.
                if (saveGame != null) {
                    builder.append("var PBAChallengeData={");
                    builder.append("\"player\":");
                    addPlayerJSON(saveGame, builder);
                    builder.append(",\"currency\":");
                    addCurrencyJSON(saveGame, builder);
                    builder.append(",\"bowlingBalls\":");
                    addBowlingBallsJSON(saveGame, builder);
                    builder.append(",\"specialBalls\":");
                    addSpecialBallsJSON(saveGame, builder);
                    builder.append(",\"energy\":");
                    addEnergyJSON(saveGame, builder);
                    builder.append(",\"quickplay\":");
                    addQuickplayItemsJSON(saveGame, builder);
                    builder.append("};");
                }
                // The try/catch is the script's last statement, so its completion value becomes
                // the returned result: "success" when pbaChallengeDataLoaded runs, or "error:"
                // plus the exception when the function is missing or throws.
                builder.append("try{pbaChallengeDataLoaded();\"success\";");
                builder.append("}catch(e){\"error:\"+e;}");
                String result = webView.stringByEvaluatingJavaScriptFromString(builder.toString());
                Log.d("MarketingDelegate loaded javascript result: %s", result);
            }
        }, false);
    }

    /**
     * The name comes from the shared human player, not from the save, while the level is read from
     * the save's experience manager.
     */
    private void addPlayerJSON(SaveGame saveGame, StringBuilder builder) {
        builder.append("{");
        addJSONPair(builder, "name", HumanPlayer.getSharedHumanPlayer().getName());
        builder.append(",");
        addJSONPair(builder, "level", saveGame.experienceManager.getLevel());
        builder.append("}");
    }

    private void addCurrencyJSON(SaveGame saveGame, StringBuilder builder) {
        builder.append("{");
        // Pins map to the premium currency and tickets to the basic one; buyDiscountedBall relies
        // on the same mapping when it spends.
        addJSONPair(builder, "pins", saveGame.currency.premium.getBalance());
        builder.append(",");
        addJSONPair(builder, "tickets", saveGame.currency.basic.getBalance());
        builder.append("}");
    }

    /**
     * Writes an object keyed by ball identifier, with one entry per regular ball.
     */
    private void addBowlingBallsJSON(SaveGame saveGame, StringBuilder builder) {
        builder.append("{");
        for (BowlingBall ball : BowlingBall.getRegularBalls()) {
            builder.append("\"");
            builder.append(ball.getIdentifier());
            builder.append("\":");
            addBowlingBallJSON(saveGame, builder, ball);
            builder.append(",");
        }
        // Each entry ends with a comma, so the last one is removed before closing; the length
        // check keeps an empty ball list from deleting the opening brace, which yields {}.
        if (BowlingBall.getRegularBalls().length > 0)
            builder.deleteCharAt(builder.length() - 1);
        builder.append("}");
    }

    /**
     * Reports both prices whatever currency the ball is normally bought with.
     */
    private void addBowlingBallJSON(SaveGame saveGame, StringBuilder builder, BowlingBall ball) {
        builder.append("{");
        addJSONPair(builder, "level", ball.getLevel());
        builder.append(",");
        addJSONPair(builder, "owned", ball.owned(saveGame));
        builder.append(",");
        addJSONPair(builder, "tickets", ball.getTicketPrice());
        builder.append(",");
        addJSONPair(builder, "pins", ball.getPinPrice());
        builder.append("}");
    }

    private void addSpecialBallsJSON(SaveGame saveGame, StringBuilder builder) {
        builder.append("{");
        // Iterates the special balls but writes them in the same identifier-keyed shape as the
        // regular balls.
        for (SpecialBall ball : BowlingBall.getSpecialBalls()) {
            builder.append("\"");
            builder.append(ball.getIdentifier());
            builder.append("\":");
            addSpecialBallJSON(saveGame, builder, ball);
            builder.append(",");
        }
        if (BowlingBall.getSpecialBalls().length > 0)
            builder.deleteCharAt(builder.length() - 1);
        builder.append("}");
    }

    private void addSpecialBallJSON(SaveGame saveGame, StringBuilder builder, SpecialBall ball) {
        builder.append("{");
        addJSONPair(builder, "level", ball.getLevel());
        builder.append(",");
        addJSONPair(builder, "owned", ball.owned(saveGame));
        builder.append(",");
        addJSONPair(builder, "chargeTime", ball.getTimeToCharge(saveGame));
        builder.append(",");
        // An owned special ball reports its recharge cost, while an unowned one reports its pin
        // purchase price, so the meaning of "cost" depends on "owned".
        addJSONPair(builder, "cost", ball.owned(saveGame) ? ball.getChargeCost(saveGame) : ball.getPinPrice());
        builder.append("}");
    }

    private void addEnergyJSON(SaveGame saveGame, StringBuilder builder) {
        builder.append("{");
        addJSONPair(builder, "current", saveGame.energy.getEnergy());
        builder.append(",");
        addJSONPair(builder, "max", saveGame.energy.getMaximumEnergy());
        builder.append("}");
    }

    /**
     * Groups three maps, one each for venues, opponents and oil patterns, under a single quickplay
     * object.
     */
    private void addQuickplayItemsJSON(SaveGame saveGame, StringBuilder builder) {
        builder.append("{");
        builder.append("\"venues\":");
        addQuickplayVenuesJSON(saveGame, builder);
        builder.append(",\"opponents\":");
        addQuickplayOpponentsJSON(saveGame, builder);
        builder.append(",\"oil\":");
        addQuickplayOilsJSON(saveGame, builder);
        builder.append("}");
    }

    private void addQuickplayVenuesJSON(SaveGame saveGame, StringBuilder builder) {
        builder.append("{");
        for (String identifier : Location.getLocationIdentifiers()) {
            builder.append("\"");
            builder.append(identifier);
            builder.append("\":");
            addQuickplayVenueJSON(saveGame, builder, Location.getLocation(identifier));
            builder.append(",");
        }
        // Overwrites the trailing comma after the last entry with the closing brace, so unlike the
        // ball methods no separate "}" append follows the loop.
        builder.replace(builder.length() - 1, builder.length(), "}");
    }

    private void addQuickplayVenueJSON(SaveGame saveGame, StringBuilder builder, Location venue) {
        builder.append("{");
        addJSONPair(builder, "unlocked",
                Unlockables.isUnlocked(saveGame, Unlockables.Type.LOCATION, venue.getIdentifier()));
        builder.append(",");
        // Prices come from the store data's "quickplay" dictionary, where each category has a
        // "defaultPins" value and an "overrides" dictionary keyed by identifier.
        Dictionary data = StoreData.getStoreData().getDictionary("quickplay");
        Dictionary venues = data.getDictionary("venues");
        // The venue's own price is its override if one exists, otherwise the default; a required
        // oil pattern adds its own price on top. For example, a default venue price of 5 with a
        // required oil overridden to 3 gives a totalCost of 8.
        int cost = venues.getDictionary("overrides").getInt(venue.getIdentifier(), venues.getInt("defaultPins"));
        String oilName = venue.getRequiredOil();
        if (oilName != null) {
            Dictionary oils = data.getDictionary("oil");
            cost += oils.getDictionary("overrides").getInt(oilName, oils.getInt("defaultPins"));
        }
        addJSONPair(builder, "totalCost", cost);
        builder.append("}");
    }

    private void addQuickplayOpponentsJSON(SaveGame saveGame, StringBuilder builder) {
        builder.append("{");
        // Only opponents that ComputerPlayer reports as available for quickplay get an entry;
        // others are skipped before any text is written.
        for (Iterator<String> iter = ComputerPlayer.getPlayerIdentifierIterator(); iter.hasNext();) {
            String identifier = iter.next();
            if (!ComputerPlayer.isPlayerAvailableForQuickplay(identifier))
                continue;
            builder.append("\"");
            builder.append(identifier);
            builder.append("\":");
            addQuickplayOpponentJSON(saveGame, builder, identifier);
            builder.append(",");
        }
        builder.replace(builder.length() - 1, builder.length(), "}");
    }

    private void addQuickplayOpponentJSON(SaveGame saveGame, StringBuilder builder, String opponentID) {
        builder.append("{");
        addJSONPair(builder, "unlocked", Unlockables.isUnlocked(saveGame, Unlockables.Type.OPPONENT, opponentID));
        builder.append(",");
        Dictionary opponents = StoreData.getStoreData().getDictionary("quickplay").getDictionary("opponents");
        int cost = opponents.getDictionary("overrides").getInt(opponentID, opponents.getInt("defaultPins"));
        addJSONPair(builder, "cost", cost);
        builder.append("}");
    }

    private void addQuickplayOilsJSON(SaveGame saveGame, StringBuilder builder) {
        builder.append("{");
        // Oil entries are keyed by the pattern's name, which is also the key used for unlock and
        // price lookups.
        for (OilPattern oil : OilPattern.values()) {
            builder.append("\"");
            builder.append(oil.getName());
            builder.append("\":");
            addQuickplayOilJSON(saveGame, builder, oil);
            builder.append(",");
        }
        builder.replace(builder.length() - 1, builder.length(), "}");
    }

    private void addQuickplayOilJSON(SaveGame saveGame, StringBuilder builder, OilPattern oil) {
        builder.append("{");
        addJSONPair(builder, "unlocked", Unlockables.isUnlocked(saveGame, Unlockables.Type.OIL_PATTERN, oil.getName()));
        builder.append(",");
        Dictionary oils = StoreData.getStoreData().getDictionary("quickplay").getDictionary("oil");
        int cost = oils.getDictionary("overrides").getInt(oil.getName(), oils.getInt("defaultPins"));
        addJSONPair(builder, "cost", cost);
        builder.append("}");
    }

    /**
     * String values are quoted and escaped just like keys.
     */
    private void addJSONPair(StringBuilder builder, String key, String value) {
        builder.append("\"");
        builder.append(escapeJSONString(key));
        builder.append("\":\"");
        builder.append(escapeJSONString(value));
        builder.append("\"");
    }

    /**
     * Numbers are written bare, without quotes, so the page reads them as JSON numbers.
     */
    private void addJSONPair(StringBuilder builder, String key, int value) {
        builder.append("\"");
        builder.append(escapeJSONString(key));
        builder.append("\":");
        builder.append(value);
    }

    private void addJSONPair(StringBuilder builder, String key, boolean value) {
        builder.append("\"");
        builder.append(escapeJSONString(key));
        builder.append("\":");
        builder.append(value ? "true" : "false");
    }

    /**
     * StringBuilder.append(float) writes Java's float text form, for example 2.5.
     */
    private void addJSONPair(StringBuilder builder, String key, float value) {
        builder.append("\"");
        builder.append(escapeJSONString(key));
        builder.append("\":");
        builder.append(value);
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the reverse order, the backslash added
     * before each quote would itself be doubled. For example, a"b\ becomes a\"b\\.
     */
    private String escapeJSONString(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public void userClickedOnCustomAction(final MarketingWebView webView, final Map<String, String> params) {
        String action = params.get("action");

        if (action.equalsIgnoreCase("offerWall")) {
            // This is the only action that runs directly on the calling thread instead of being
            // posted.
            TapjoyManager.tryShowOfferWall();
        } else if (action.equalsIgnoreCase("buyBall")) {
            // The id is captured before posting, whereas buyDiscountedBall reads it inside the
            // posted task.
            final String ballID = params.get("id");
            Director.runOnMainThread("userClickedOnCustomAction1", new Runnable() {
                @Override
                public void run() {
                    BowlingBall ball = BowlingBall.getBowlingBall(ballID);
                    SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
                    if (saveGame == null) {
                        AnimationDialog
                                .createDialog(saveGame, "Error",
                                        "Unable to buy ball because your game data has not loaded.",
                                        "Try again later", "OK", null)
                                .showNonModal(null);
                    } else {
                        // The ball itself decides, through purchasableWithTickets, whether its
                        // store item is priced in tickets or pins.
                        saveGame.getProShop()
                                .buyItem(ball.getPurchasableItem(saveGame, ball.purchasableWithTickets(saveGame)),
                                        "htmlAd");
                    }
                }
            });
        } else if (action.equalsIgnoreCase("buyEnergyUpgrade")) {
            // A missing or unparsable "amount" falls back to an upgrade of 1.
            final int energyToAdd = PropertyListFetcher.convertToInt(params.get("amount"), 1);
            Director.runOnMainThread("userClickedOnCustomAction2", new Runnable() {
                @Override
                public void run() {
                    SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
                    if (saveGame == null) {
                        AnimationDialog
                                .createDialog(saveGame, "Error",
                                        "Unable to buy energy upgrade because your game data has not loaded.",
                                        "Try again later", "OK", null)
                                .showNonModal(null);
                    } else {
                        // Requests the store item that reaches the current maximum plus the
                        // amount; for example, a maximum of 10 and an amount of 2 asks for the
                        // item for 12.
                        saveGame.getProShop()
                                .buyItem(
                                        EnergyStore.sharedEnergyStore().getPurchasableItemForRequiredEnergy(saveGame,
                                                saveGame.energy.getMaximumEnergy() + energyToAdd),
                                        "htmlAd");
                    }
                }
            });
        } else if (action.equalsIgnoreCase("buyDiscountedBall")) {
            Director.runOnMainThread("userClickedOnCustomAction3", new Runnable() {
                @Override
                public void run() {
                    final String ballID = params.get("id");
                    BowlingBall ball = BowlingBall.getBowlingBall(ballID);
                    SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
                    if (saveGame == null) {
                        AnimationDialog
                                .createDialog(saveGame, "Error",
                                        "Unable to buy ball because your game data has not loaded.",
                                        "Try again later", "OK", null)
                                .showNonModal(null);
                    } else {
                        // Unknown ids and already-owned balls are reported in a dialog on the UI
                        // thread, and the task stops without spending anything.
                        if (ball == null) {
                            Director.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
                                            .setTitle("Sorry, but the ball could not be purchased because it doesn't exist. ("
                                                    + ballID + ")")
                                            .setPositiveButton("OK", null).show();
                                }
                            }, false);
                            return;
                        }
                        if (ball.owned(saveGame)) {
                            Director.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
                                            .setTitle("You already own this ball.").setPositiveButton("OK", null)
                                            .show();
                                }
                            }, false);
                            return;
                        }
                        // Pins are used unless "currencyType" is exactly "tickets"; the comparison
                        // is case-sensitive, so "Tickets" still buys with pins.
                        boolean buyWithPins = !PropertyListFetcher.convertToString(params.get("currencyType"), "pins")
                                .equals("tickets");
                        int defaultPrice = buyWithPins ? ball.getPinPrice() : ball.getTicketPrice();
                        // The page can set the price; when it gives none, the ball's normal price
                        // in the chosen currency is used.
                        int price = PropertyListFetcher.convertToInt(params.get("price"), defaultPrice);
                        // The expected auth code combines the currency-specific constant, the hash
                        // of the ball id and the price times 13 with XOR. Changing how any of
                        // these is derived changes the code the page must send; for example, a
                        // price of 100 contributes 1300.
                        int xorValue = (buyWithPins ? 12890734 : 89752071) ^ ballID.hashCode() ^ (price * 13);
                        String authCodeString = params.get("authcode");
                        // Parsing uses xorValue + 1 as its fallback, so an authcode that cannot be
                        // parsed as an int can never equal the expected value.
                        if (authCodeString == null
                                || PropertyListFetcher.convertToInt(authCodeString, xorValue + 1) != xorValue) {
                            new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
                                    .setTitle("Sorry, but an error has occurred due to improper configuration of the server. No purchase has been made.")
                                    .setPositiveButton("OK", null).show();
                            return;
                        }
                        // Whichever currency is chosen, the value passed on as cost is simply the
                        // price.
                        int ticketCost = buyWithPins ? 0 : price;
                        int pinCost = buyWithPins ? price : 0;
                        buyDiscountedBall(saveGame, ballID, ball, buyWithPins ? pinCost : ticketCost, buyWithPins,
                                webView);
                    }
                }
            });
        } else if (action.equalsIgnoreCase("showCircuit")) {
            // The circuit is looked up on the calling thread; an unknown name does nothing at all,
            // without even an error dialog.
            final Circuit circuit = Circuit.getCircuitByName(params.get("name"));
            if (circuit != null) {
                Director.runOnMainThread("userClickedOnCustomAction4", new Runnable() {
                    @Override
                    public void run() {
                        SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
                        if (saveGame == null) {
                            AnimationDialog
                                    .createDialog(saveGame, "Error",
                                            "Unable to go to circuit because your game data has not loaded.",
                                            "Try again later", "OK", null)
                                    .showNonModal(null);
                        } else {
                            // Opens the tournament list at the circuit's first tournament.
                            TournamentList.openToTournament(saveGame, circuit.getTournament(0));
                        }
                    }
                });
            }
        } else if (action.equalsIgnoreCase("showCircuitList")) {
            final Circuit.CircuitType circuitType;
            String circuitTypeName = params.get("circuitType");
            // Only "bonus", in any letter case, selects bonus circuits; a missing or any other
            // value opens the career list.
            if (circuitTypeName != null && circuitTypeName.equalsIgnoreCase("bonus"))
                circuitType = Circuit.CircuitType.BONUS;
            else
                circuitType = Circuit.CircuitType.CAREER;
            Director.runOnMainThread("userClickedOnCustomAction5", new Runnable() {
                @Override
                public void run() {
                    SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
                    if (saveGame == null) {
                        AnimationDialog
                                .createDialog(saveGame, "Error",
                                        "Unable to open menu because your game data has not loaded.",
                                        "Try again later", "OK", null)
                                .showNonModal(null);
                    } else {
                        // Opens at the first circuit of the chosen type.
                        CircuitList.openToCircuit(SaveManager.getInstance().getCurrentSaveGame(),
                                Circuit.getCircuit(circuitType, 0));
                    }
                }
            });
        } else if (action.equalsIgnoreCase("task")) {
            final String taskCode = params.get("task");
            Director.runOnMainThread("userClickedOnCustomAction6", new Runnable() {
                @Override
                public void run() {
                    SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
                    if (saveGame == null) {
                        Director.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
                                        .setTitle("Unable to complete this action because your game data has not loaded.")
                                        .setPositiveButton("OK", null).show();
                            }
                        }, false);
                        return;
                    }
                    // A task code that ProShopTask cannot turn into a task comes back with a null
                    // result and an error message, which is shown to the player instead of opening
                    // the shop.
                    final ProShopTask.ProShopTaskResult result = ProShopTask.createTaskFromTaskCode(saveGame, taskCode,
                            "htmlAd");
                    if (result.result == null) {
                        Director.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
                                        .setTitle("Error: " + result.error).setPositiveButton("OK", null).show();
                            }
                        }, false);
                        return;
                    }
                    saveGame.getProShop().openToTask(result.result);
                }
            });
        }
    }

    /**
     * Spends the price directly from the matching currency; only after that succeeds does it mark
     * the ball owned and run the "ball:" store item through the pro shop.
     */
    private void buyDiscountedBall(final SaveGame saveGame, final String ballID, final BowlingBall ball, final int cost,
            final boolean buyWithPins, final MarketingWebView webView) {
        Director.runOnMainThread("buyDiscountedBall", new Runnable() {
            @Override
            public void run() {
                CurrencyManager currency = saveGame.currency;
                // Pins spend from the premium currency and tickets from the basic one; the
                // analytics id falls back to the raw ball id when no ball object is given.
                Currency.CurrencyResult result = (buyWithPins ? currency.premium : currency.basic)
                        .spend(cost, "ball", ball == null ? ballID : ball.getAnalyticsPurchaseIdentifier(), "htmlAd");
                if (result == Currency.CurrencyResult.SUCCESS) {
                    ball.setOwned(saveGame, true);
                }
                if (result == Currency.CurrencyResult.SUCCESS) {
                    saveGame.getProShop().buyItem(PurchasableItem.createPurchasableItem(saveGame, "ball:" + ballID), "htmlAd");
                } else {
                    // On failure the cost is passed as a pin or ticket amount to match the
                    // currency used. The callback then moves the marketing web view into the
                    // internal web view activity.
                    result.handlePurchaseError(saveGame, buyWithPins ? cost : 0, buyWithPins ? 0 : cost, new Runnable() {
                        public void run() {
                            Director.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The view is detached from its current parent first, since an
                                    // Android view cannot be added to a second parent while it
                                    // still has one.
                                    ViewParent parent = webView.getParent();
                                    if (parent instanceof ViewGroup) {
                                        ((ViewGroup) parent).removeView(webView);
                                    }
                                    InternalWebViewActivity.showInternalWebView(webView);
                                }
                            }, false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Idempotent: later calls keep the first instance, so the registrations happen once. There is
     * no synchronization, so calls are expected from a single thread.
     */
    public static void initialize() {
        if (sharedInstance == null)
            sharedInstance = new MarketingDelegate();
    }

    public static MarketingDelegate getInstance() {
        return sharedInstance;
    }
}

/*
 * Drives the slide-out panel that unlocks a locked circuit. It fills in the venue image and
 * circuit name, turns the panel's button into a download, disabled or buy button, and records
 * analytics for the visit. The AnimationDelegate reports the button when the animation creates it,
 * and every later state change goes through updateButton, which points the button at
 * downloadCircuit or buyCircuit by name. A finished download arrives as a PBAPackageLoadFinished
 * notification and rebuilds the button. analyticsParameters is non-null only between the start
 * event and the single end event logged on unlock, circuit change or deactivate.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.DownloadingDialog;
import com.welronix.pbachallenge.ui.navmenus.CircuitList;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.Control;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.view.Scene;
import com.welronix.util.Assert;
import com.welronix.util.ConfigManager;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BuyCircuit
{
	private AnimationButton buyButton;
	private Circuit circuit;
	private Location location;
	private AnimationDelegate delegate = new AnimationDelegate();
	private CircuitList circuitList;
	private Animation animation;
	
	/**
	 * This holds the circuit, balances and cost taken when the circuit was shown; non-null means
	 * an end event is still owed.
	 */
	private Map<String, String> analyticsParameters;

	public BuyCircuit(Animation animation, Circuit circuit, CircuitList circuitList)
	{
		this.animation = animation;
		delegate.setButtonTarget(this);

		this.circuitList = circuitList;

		// The button exists only once the animation builds it, so it is captured and configured
		// here; earlier updateButton calls return without effect.
		delegate.setViewUpdater("button_buyCircuit", (delegate, id, viewInfo, animationView, originalView, newView) -> {
			if (newView instanceof AnimationButton)
			{
				buyButton = (AnimationButton)newView;
				updateButton();
			}
		});

		// circuit starts null, so this first call sets up the panel and logs a start event for any
		// non-null circuit.
		configureForCircuit(circuit);
	}
	
	public AnimationView.Delegate getDelegate()
	{
		return delegate;
	}
	
	private void setupAnimation()
	{
		GameScene scene = getGameScene();
		if (scene != null){
			scene.setLocation(location);
		}
		AnimationSequence contentSeq = animation.getSequence("slideout_buyCircuit");		
		String quickplayFileName = location.getQuickplayImageName();
		// The placeholder image in the animation is swapped for this venue's quickplay image, and
		// the same name is set on itemImage in the slide-out sequence.
		AnimationUtils.addSubstituteImage(animation, "location_quickplay_chameleon.ctx", quickplayFileName);
		AnimationUtils.setProperty(animation, contentSeq, "itemImage", AnimationSequence.Property.IMAGE_NAME, quickplayFileName);
		AnimationUtils.setProperty(animation, contentSeq, "circuitname", AnimationSequence.Property.TEXT, circuit.getName());
		
	}

	private GameScene getGameScene() {
		GameScene scene = null;
		Scene currentScene = Director.getCurrentScene();
		if (currentScene instanceof GameScene){
			scene = (GameScene)currentScene;
		}
		return scene;
		
	}
	
	public void deactivate()
	{
		// This is logged only if no unlock ended the visit first, since logEndEvent clears the
		// parameters.
		logEndEvent("Circuit Not Unlocked");
	
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAPackageLoadFinished", null);
	}
	
	public void configureForCircuit(Circuit newCircuit)
	{
		// The comparison is by reference: showing the same circuit object again neither re-logs
		// nor rebuilds the panel.
		if(this.circuit == newCircuit) 
			return;
		this.circuit = newCircuit;
		logStartEvent();
		// The location comes from the venue of the circuit's first tournament.
		this.location = Location.getLocation(newCircuit.getTournament(0).getVenue());
		setupAnimation();
		updateButton();
	}
	
	private void updateButton()
	{
		if (buyButton == null)
			return;
		// Removing first keeps repeated calls from registering this observer more than once.
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAPackageLoadFinished", null);
		boolean buyBeforeDownload = ConfigManager.getCachedConfiguration().getBoolean(ConfigManager.getRootKey("downloadVenuesBeforePurchase"), true);
		// A download button appears when the venue package can't be loaded yet and either the
		// config flag (true when absent) asks for download before purchase or the circuit is
		// already unlocked; otherwise a buy button is shown.
		if (!VenuePackageLoader.getInstance().canLoadLocation(location) && (buyBeforeDownload || circuit.isUnlocked(circuitList.getMenuView().saveGame)))
		{
			NotificationCenter.getDefaultCenter().addObserver(this, "loadFinished", "PBAPackageLoadFinished", null);
			Animation animation = Animation.load("button_downloadfree.animation", true);
			
			buyButton.setAnimation(animation);
			// Targets are method names given as strings, so renaming downloadCircuit or buyCircuit
			// breaks the button.
			buyButton.setTarget(this, "downloadCircuit");
			buyButton.setState(Control.STATE_NORMAL);
		}
		else
		{
			Animation animation = Animation.load("button_buyCircuit.animation", true);
			if (circuitList.getMenuView().saveGame.experienceManager.getLevel() < circuit.getUnlockLevel())
			{
				// level too low to unlock
				AnimationUtils.setProperty(animation, "disabled", "amount", AnimationSequence.Property.TEXT, Integer.toString(circuit.getUnlockLevel()));
				// The disabled button shows the required level in place of a price.
				buyButton.setAnimation(animation);
				buyButton.setState(Control.STATE_DISABLED);
			}
			else
			{
				// The US grouping applies whatever the device locale, e.g. 12500 becomes "12,500".
				String amount = NumberFormat.getIntegerInstance(Locale.US).format(circuit.getUnlockCost());
				AnimationUtils.setPropertyInAllSequences(animation, "amount", AnimationSequence.Property.TEXT, amount);
				AnimationUtils.setProperty(animation, "down", "amount_glow", AnimationSequence.Property.TEXT, amount);
				// Only the icon of the currency actually charged stays: premium costs are in pins,
				// others in tickets.
				if (circuit.getUnlockIsPremium())
					AnimationUtils.removeView(animation, "tickets");
				else
					AnimationUtils.removeView(animation, "pins");
				// can buy
				buyButton.setAnimation(animation);
				buyButton.setTarget(this, "buyCircuit");
				buyButton.setState(Control.STATE_NORMAL);
			}
		}
	}

	private void logStartEvent()
	{
		if(analyticsParameters != null)
		{
			// Clear the last one because we're about to trigger a new one and that should be the cause.
			logEndEvent("Circuit Not Unlocked");
		}
		analyticsParameters = createAnalyticsParameters();
		Analytics.logEvent("Circuit Tapped While Locked", analyticsParameters);		
	}

	private void logUnlockFailed()
	{
		// A failure leaves the parameters in place, so the visit still gets its end event later.
		Assert.notNull(analyticsParameters, "analyticsParameters are null for %s", this);
		if(analyticsParameters != null)
		{
			Analytics.logEvent("Circuit Unlock Failed", analyticsParameters);
		}
	}

	private void logEndEvent(String eventEnding)
	{
		if(analyticsParameters != null)
		{
			Analytics.logEvent(eventEnding, analyticsParameters);
			// The parameters are cleared so each start event is matched by at most one end event.
			analyticsParameters = null;
		}
	}
	
	private void buyCircuit()
	{
		if (circuit.getType() == Circuit.CircuitType.LIMITED)
		{
			AnimationDialog dialog = AnimationDialog.createDialog(circuitList.getMenuView().saveGame, "Limited Time Circuit",
					"The tournaments in this circuit can only be played for a limited period of time. You may continue to play practice and multiplayer games at this location even when the circuit is no longer available.", "Buy Now?", "Buy", "Cancel");
			// The dialog is non-modal, so the purchase runs later in this callback, and only when
			// the player chose Buy.
			dialog.showNonModal(() -> {
				if (dialog.getResult() == DialogView.DialogResult.OK)
					buyCircuitWithoutWarningAboutLimitedTimeCircuits();
			});
		}
		else
		{
			buyCircuitWithoutWarningAboutLimitedTimeCircuits();
		}
	}
	
	private void buyCircuitWithoutWarningAboutLimitedTimeCircuits()
	{
		SaveGame saveGame = circuitList.getMenuView().saveGame;
		// Premium costs are spent from currency.premium and others from currency.basic; only
		// SUCCESS unlocks the circuit.
		Currency.CurrencyResult result = (circuit.getUnlockIsPremium() ? saveGame.currency.premium : saveGame.currency.basic).spend(circuit.getUnlockCost(), "circuit", circuit.getName(), "circuit");
		if (result == Currency.CurrencyResult.SUCCESS)
		{
			circuit.unlock(saveGame);
			logEndEvent("Circuit Unlocked");
			circuitList.showCircuit(circuit);
		}
		else
		{
			// The cost goes in the premium or the basic slot according to its currency and the
			// other slot gets 0, e.g. a premium cost of 50 passes 50 and 0.
			result.handlePurchaseError(saveGame, circuit.getUnlockIsPremium() ? circuit.getUnlockCost() : 0, circuit.getUnlockIsPremium() ? 0 : circuit.getUnlockCost(), null);
			logUnlockFailed();
		}
	}
	
	private void downloadCircuit()
	{
		SaveGame saveGame = circuitList.getMenuView().saveGame;
		// The dialog follows the download; when loading finishes, loadFinished rebuilds the button
		// from the new package state.
		VenuePackageLoader.getInstance().download(location);
		DownloadingDialog<?> downloadDialog = new DownloadingDialog<>(saveGame, VenuePackageLoader.getInstance(), location, null, null);
		downloadDialog.display();
	}
	
	private void loadFinished(Notification note)
	{
		// A null note is handled as if it were for this location; otherwise the notification's obj
		// must be this exact Location instance.
		if (note != null && note.getUserInfo().get("obj") != location)
			return;
		updateButton(); // should change to a buy button
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAPackageLoadFinished", null);
	}
	
	private Map<String,String> createAnalyticsParameters(){
		SaveGame saveGame = circuitList.getMenuView().saveGame;

		// Pins are the premium balance and tickets the basic one, read when the start event is
		// logged.
		int pinBalance = saveGame.currency.premium.getBalance();
		int ticketBalance = saveGame.currency.basic.getBalance();

		HashMap<String, String> analyticsParameters = new HashMap<String, String>();
		analyticsParameters.put("Circuit", circuit.getName());
		analyticsParameters.put("Pins", String.valueOf(pinBalance));
		analyticsParameters.put("Tickets", String.valueOf(ticketBalance));
		analyticsParameters.put("Currency", circuit.getUnlockIsPremium() ? "pins" : "tickets");
		analyticsParameters.put("Cost", String.valueOf(circuit.getUnlockCost()));
		return analyticsParameters;
	}

}

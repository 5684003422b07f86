/*
 * Builds a scrolling menu of circuit rows that shows either the career circuits alone or the bonus
 * and limited circuits together. The constructor walks each shown type through Circuit's static
 * accessors and makes one row per circuit that is not hidden. It stores each circuit in a parallel
 * array at the row's tag, so a tap on a row is mapped back through showCircuit. Rows that need a
 * live countdown are kept in a list that a one-second main-thread timer refreshes while the
 * visible flag is set. The lifecycle callbacks toggle that flag, refresh stars and enabled states
 * through updateStates, and update the seen-count breadcrumbs on the nav buttons.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Circuit.CircuitType;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.ui.CircuitNavRowItem;
import com.welronix.pbachallenge.ui.MainMenuView;
import com.welronix.pbachallenge.ui.MainNavMenu;
import com.welronix.pbachallenge.ui.MainNavRowItem;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navcontent.BuyCircuit;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Assert;
import com.welronix.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class CircuitList extends MainNavMenu
{
	/**
	 * The passed circuit only decides which group is shown and which row is scrolled to. A hidden,
	 * unavailable or expired circuit is dropped, and the group is then worked out from the save
	 * state instead.
	 */
	public CircuitList(MenuView menuView, Circuit circuit)
	{
		super("", menuView);

		// if given a valid circuit use that as our starting circuit.
		if ( circuit != null )
		{
			if ( circuit.isHidden() || !circuit.isAvailable() || circuit.isExpired() )
				circuit = null;
		}

		// Display either the career circuits or the bonus and limited ones
		if ( getInitialType(circuit) == CircuitType.CAREER )
			types = new CircuitType[] { CircuitType.CAREER };
		else
			types = new CircuitType[] { CircuitType.BONUS, CircuitType.LIMITED };
		// Both arrays are sized for every circuit of the shown types. Hidden circuits get no row,
		// so only circuitItems is shortened after the loop.
		circuitItems = new MainNavRowItem[Circuit.getCircuitCount(types)];
		shownCircuits = new Circuit[circuitItems.length];

		setScrolls(true);
		int circuitCount = 0;
		int typeCount = types.length;
		// For the bonus group, {BONUS, LIMITED} becomes {LIMITED, BONUS}, so limited circuits are
		// listed first.
		CircuitType[] reversedCircuitTypes = new CircuitType[typeCount];
		for ( int i = 0; i < types.length; i++ )
		{
			reversedCircuitTypes[types.length - i - 1] = types[i];
		}
		
		for ( int pos = 0; pos < typeCount; pos++ )
		{
			CircuitType circuitType = reversedCircuitTypes[pos];
			int localCircuitCount = Circuit.getCircuitCount(circuitType);
			// Non-career types are walked from the last index down. For a type with 3 circuits,
			// the indices are 2, 1, 0.
			boolean localReverse = (circuitType != CircuitType.CAREER);
			for ( int i = 0; i < localCircuitCount; i++ )
			{
				Circuit curCircuit = Circuit.getCircuit(circuitType, localReverse ? (localCircuitCount - i - 1) : i);
				if ( CheatCodes.noLockedTournaments || !curCircuit.isHidden() )
				{
					StarState starState = curCircuit.getStarState(menuView.saveGame);
					String subtitle = null;
					boolean expiration = false;
					// An available limited circuit with a timestamp gets a live countdown row, or
					// EXPIRED!, when server time is known. Without server time it gets a static
					// "Available Until" text, and with no timestamp it gets plain LIMITED!. An
					// unavailable circuit either asks the player to go online or, with server
					// time, becomes a countdown row.
					if ( CheatCodes.noLockedTournaments || curCircuit.isAvailable() )
					{
						if ( circuitType == CircuitType.LIMITED )
						{
							long expirationTime = curCircuit.getExpirationTimestamp();
							if ( expirationTime > 0 )
							{
								if ( TimeUtils.hasServerTime() )
								{
									if ( !curCircuit.isExpired() )
										expiration = true;
									else
										subtitle = "EXPIRED!";
								}
								else
									subtitle = "LIMITED! Available Until " + TimeUtils.getDisplayCountdown(expirationTime, ALMOST_GONE);
							}
							else
							{
								subtitle = "LIMITED!";
							}
						}
					}
					else if ( !TimeUtils.hasServerTime() )
						subtitle = "Go online to get access!";
					else
						expiration = true;

					// A row is marked new only when it has unplayed tournaments, is not on sale
					// and has no subtitle. It must also be a career circuit or the first one
					// walked in its type, which for non-career types is the highest index.
					boolean isNew = (curCircuit.hasUnplayedTournaments(menuView.saveGame) && !curCircuit.getOnSale() && (i == 0 || curCircuit.getType() == CircuitType.CAREER) && (subtitle == null));

					MainNavRowItem newItem;

					// If we have an image, use the CircuitNavRowItem with the option to indicate OnSale
					if ( curCircuit.getBannerImage() != null )
					{
						// Unless the cheat flag is set, a locked banner circuit shows the LOCKED
						// image, and its sale flag can only show while it is locked.
						boolean isLocked = !curCircuit.isUnlocked(menuView.saveGame) && !CheatCodes.noLockedTournaments;
						if ( isLocked )
							starState = StarState.LOCKED;
						String imageName = starState.getImageName();
						// Countdown rows start with a one-space subtitle, which CountdownInfo's
						// constructor overwrites at once. Because the subtitle is non-null,
						// updateStates never marks these rows new.
						CircuitNavRowItem newRowItem = new CircuitNavRowItem(curCircuit.getName(), expiration ? " " : subtitle, imageName,
								(navRowItem) -> showCircuit(navRowItem));
						newRowItem.setBackgroundImage(curCircuit.getBannerImage());
						newRowItem.setOnSale(curCircuit.getOnSale() && isLocked);
						newRowItem.setPinMania(curCircuit.getPinMania());
						newItem = newRowItem;
					}
					else
					{
						newItem = new MainNavRowItem(curCircuit.getName(), expiration ? " " : subtitle, starState.getImageName(),
								(navRowItem) -> showCircuit(navRowItem));
					}
					newItem.setIsNew(isNew);
					circuitItems[circuitCount] = newItem;
					newItem.setEnabled(curCircuit.isAvailable() || CheatCodes.noLockedTournaments);
					// The tag is the row's index into both circuitItems and shownCircuits;
					// showCircuit(MainNavRowItem) reads it back.
					newItem.tag = circuitCount;
					shownCircuits[circuitCount] = curCircuit;
					if ( expiration )
					{
						if ( countdownCircuitRows == null )
							countdownCircuitRows = new ArrayList<CountdownInfo>();
						countdownCircuitRows.add(new CountdownInfo(newItem, curCircuit));
					}
					addItem(newItem);
					circuitCount++;
				}
			}
		}
		// scheduleCountdown does nothing unless visible is set, so the flag is raised before
		// starting the timer.
		if ( countdownCircuitRows != null )
		{
			visible = true;
			scheduleCountdown();
		}
		if ( circuitCount < circuitItems.length )
		{
			MainNavRowItem[] newCircuitItems = new MainNavRowItem[circuitCount];
			System.arraycopy(circuitItems, 0, newCircuitItems, 0, circuitCount);
			circuitItems = newCircuitItems;
		}

		// By default the scroll goes to the row holding the current tournament, or -1. A valid
		// passed circuit overrides that, and falls back to row 0 if it is not found among the
		// shown circuits.
		visibleCircuit = updateStates();
		if ( circuit != null )
		{
			int i = 0;
			visibleCircuit = 0;
			for ( Circuit c : shownCircuits )
			{
				if ( c == circuit )
				{
					visibleCircuit = i;
					break;
				}
				i++;
			}
		}
	}

	/**
	 * Reschedules itself every second. The scheduled flag keeps at most one callback pending, and
	 * the callback clears the flag before calling back in. Once visible is false the chain stops,
	 * and it restarts on the next appear or reappear.
	 */
	private void scheduleCountdown()
	{
		if ( !visible || scheduled )
			return;
		if ( countdownCircuitRows != null )
		{
			Director.runOnMainThread("scheduleCountdown", () -> {
				scheduled = false;
				scheduleCountdown();
			}, 1.0f);
			scheduled = true;
			for ( CountdownInfo info : countdownCircuitRows )
			{
				info.updateExpiration();
			}
		}
	}

	/**
	 * The group is chosen in this order: the passed circuit's type, then the type of the circuit
	 * holding the current tournament, then the save-based rules below, and otherwise CAREER.
	 */
	private Circuit.CircuitType getInitialType(Circuit circuit)
	{
		if ( circuit != null )
			return circuit.getType();
		Tournament t = view.saveGame.gameStates.getCurrentTournament();
		if ( t != null )
		{
			return Circuit.getCircuitContainingTournament(t).getType();
		}
		// requireNonNull throws NullPointerException if no circuit has this name.
		Circuit champCircuit = Circuit.getCircuitByName("Tournament of Champions");
		StarState state = Objects.requireNonNull(champCircuit).getStarState(view.saveGame);

		boolean hasChampCircuit = (state == StarState.BRONZE || state == StarState.SILVER || state == StarState.GOLD);
		boolean hasCareerCircuits = (Circuit.countCircuitsBetterThanOrEqualTo(view.saveGame, StarState.GOLD, CircuitType.CAREER) == Circuit.getCircuitCount(CircuitType.CAREER));
		boolean hasBonusCircute = (Circuit.countCircuitsBetterThanOrEqualTo(view.saveGame, StarState.BRONZE, CircuitType.BONUS) == Circuit.getCircuitCount(CircuitType.BONUS));
		boolean hasBoughtAllBonusCircuits = (Circuit.countCircuitsBetterThanOrEqualTo(view.saveGame, StarState.GOLD, CircuitType.BONUS) == Circuit.getCircuitCount(CircuitType.BONUS));
		// Example: a player with a medal on the champions circuit but without bronze on every
		// bonus circuit opens on BONUS. So does a player with gold on every career circuit but not
		// on every bonus circuit.
		if ( (hasChampCircuit && !hasBonusCircute) || (hasCareerCircuits && !hasBoughtAllBonusCircuits) )
			return CircuitType.BONUS;
		return CircuitType.CAREER;
	}

	@Override
	public void didLoadView(Animation a, String name, View v)
	{
		// Notification views ignore input. Buttons whose name starts with the shown group's
		// identifier become selected radio buttons.
		if ( name.endsWith("Notification") )
			v.setInteractionEnabled(false);
		else if ( name.endsWith("Button") )
		{
			if ( name.startsWith(types[0].getIdentifier()) )
			{
				AnimationButton ab = (AnimationButton)v;
				ab.setBehavior(AbstractButton.Behavior.RADIO);
				if ( name.startsWith(types[0].getIdentifier()) )
					ab.setSelected(true);
			}
		}
	}

	private void showCircuit(MainNavRowItem navRowItem)
	{
		showCircuit(shownCircuits[navRowItem.tag]);
	}

	/**
	 * Unlocked circuits close any buy panel and push their tournament list. Locked circuits reuse
	 * or create one BuyCircuit panel and show it in the slideout.
	 */
	public void showCircuit(Circuit circuit)
	{
		view.saveGame.gameData.preferences.clickedOnCircuit(circuit, view.saveGame);
		if ( circuit.isUnlocked(view.saveGame) || CheatCodes.noLockedTournaments )
		{
			if ( currentBuyCircuit != null )
			{
				currentBuyCircuit.deactivate();
			}
			showSlideoutContent(null, null);
			currentBuyCircuit = null;
			view.pushMenu(new TournamentList(circuit, null, view), true);
		}
		else
		{
			if ( currentBuyCircuit == null )
				currentBuyCircuit = new BuyCircuit(view.getAnimation(), circuit, this);
			else
				currentBuyCircuit.configureForCircuit(circuit);
			if ( view.saveGame.gameData.preferences.getCircuitToGiveAway() == circuit )
			{
				Date expDate = view.saveGame.gameData.preferences.getCircuitGiveawayTime();
				// Remaining time is converted at 86,400,000 ms per day and rounded up. For
				// example, 36 hours left gives 1.5, shown as 2 days, while zero or past time
				// unlocks the circuit.
				int remainingDays = (int)Math.ceil((expDate.getTime() - TimeUtils.currentTime()) / 86400000.0f);
				if ( remainingDays <= 0 )
				{
					circuit.unlock(view.saveGame);
					Analytics.logEvent("Free Circuit Earned");
					// Now that the circuit is unlocked, this call takes the first branch and opens
					// the tournament list.
					showCircuit(circuit);
					return;
				}
				else
				{
					String dialogText;
					dialogText = String.format(Locale.US, "Bonus lanes have special themes and are unlocked with pins or tickets, but this first one is free for you in %d %s!", remainingDays, (remainingDays == 1) ? "day" : "days");
					AnimationDialog.showDialog(view.saveGame, "Bonus Lane", dialogText, null, "OK", null);
				}
			}
			showSlideoutContent("slideout_buyCircuit", currentBuyCircuit.getDelegate());
		}
	}

	/**
	 * The first selectable circuit is found (limited before bonus, walked from the highest index),
	 * and this menu is replaced by a new list seeded with it.
	 */
	public void showCircuits(CircuitType type)
	{
		if ( CollectionUtil.arrayContainsObjectEqualTo(types, type) )
		{
			// We are already showing this type!  No need to do tons of work...
			return;
		}

		CircuitType[] newTypes;

		if ( type == CircuitType.LIMITED || type == CircuitType.BONUS )
			newTypes = new CircuitType[] { CircuitType.LIMITED, CircuitType.BONUS };
		else
			newTypes = new CircuitType[] { CircuitType.CAREER };

		Circuit targetCircuit = null;
		boolean localReverse = (type != CircuitType.CAREER);
		int typeCount = newTypes.length;
		for ( int pos = 0; pos < typeCount; pos++ )
		{
			CircuitType circuitType = newTypes[pos];
			int localCircuitCount = Circuit.getCircuitCount(circuitType);
			for ( int i = 0; i < localCircuitCount; i++ )
			{
				Circuit curCircuit = Circuit.getCircuit(circuitType, localReverse ? (localCircuitCount - i - 1) : i);
				if ( curCircuit.isHidden() || !curCircuit.isAvailable() || curCircuit.isExpired() )
					continue;
				targetCircuit = curCircuit;
				break;
			}
			if ( targetCircuit != null )
				break;
		}

		Assert.isTrue(targetCircuit != null, "No valid circuit found for type " + type);

		CircuitList circuitList = new CircuitList(view, targetCircuit);
		// Skips the focus grab for one appearance; shouldGrabFocusOnAppear resets the flag.
		circuitList.grabFocusOnAppear = false;
		view.replaceMenu(circuitList, true);
	}

	/**
	 * Each group's nav button gets an exclamation breadcrumb when fewer circuits have been seen
	 * than are now visible. The bonus breadcrumb is held back while the best place in
	 * proam_3_final is outside the advancing places.
	 */
	private static void setNotifications(SaveGame saveGame)
	{
		CircuitType[][] circuitTypeList = new CircuitType[][] { { CircuitType.CAREER }, { CircuitType.BONUS, CircuitType.LIMITED } };

		for ( CircuitType[] types : circuitTypeList )
		{
			CircuitType circuitType = types[0];
			boolean showNotification = (saveGame.gameData.preferences.getNumberOfCircuitsSeen(circuitType.getIdentifier()) < Circuit.getVisibleCircuitCount(types));
			if ( circuitType == CircuitType.BONUS && showNotification )
			{
				// Don't show if person is not advancing.
				Tournament proam = Tournament.getTournament("proam_3_final");
				if ( proam.getBestPlace(saveGame) > proam.getNumberOfAdvancedPlayers() )
					showNotification = false;
			}

			AnimationUtils.setProperty(saveGame.gameScene.getMainMenu().getAnimation(), "menuCircuitNav", circuitType.getIdentifier() + "Notification", AnimationSequence.Property.SEQUENCE_NAME,
					showNotification ? "breadcrumb_exclamation" : null);
		}
	}

	@Override
	public void menuWillAppear()
	{
		visible = true;
		scheduleCountdown();
		updateStates(); // Refresh stars and enabled states
		// The seen count is stored before setNotifications runs, so this group's own breadcrumb
		// clears on entry.
		view.saveGame.gameData.preferences.setNumberOfCircuitsSeen(Circuit.getVisibleCircuitCount(types), types[0].getIdentifier());
		Circuit.updateOverridesFromStoreFile();
		setNotifications(view.saveGame);
		super.menuWillAppear();
	}

	@Override
	public void menuWillHide()
	{
		visible = false;
		super.menuWillHide();
	}

	@Override
	public void menuWillReappear()
	{
		// The timer restarts only when countdown rows exist.
		if ( countdownCircuitRows != null )
		{
			visible = true;
			scheduleCountdown();
		}
		updateStates(); // To fix stars if they changed while a menu was on top.
		super.menuWillReappear();
	}

	@Override
	public void menuDidAppear()
	{
		Analytics.logEvent("View Shown", "Career", "view", types[0].toString(), "circuits");
		super.menuDidAppear();
	}

	@Override
	public void menuWillDisappear()
	{
		if ( currentBuyCircuit != null )
		{
			currentBuyCircuit.deactivate();
			currentBuyCircuit = null;
		}
		// After this, getVisibleRow reports -1 until the constructor or a new list sets a row.
		visibleCircuit = -1;
	}

	@Override
	public void menuDidDisappear()
	{
		visible = false;
		super.menuDidDisappear();
	}

	@Override
	protected String getTopMostFocusItem()
	{
		return "tournamentType";
	}

	@Override
	protected boolean shouldGrabFocusOnAppear()
	{
		// One-shot suppression: returns the stored flag, then re-arms it for later appearances.
		boolean ret = grabFocusOnAppear;
		grabFocusOnAppear = true;
		return ret;
	}

	// Look at the current state of the world and update changed values (either their enabled status or their star state)
	private int updateStates()
	{

		// Returns the index of the row holding the current tournament, or -1. That row pulses, and
		// a later match overwrites an earlier one.
		int newVisibleCircuit = -1;
		Tournament currentTournament = view.saveGame.gameStates.getCurrentTournament();
		for ( int i = 0; i < circuitItems.length; i++ )
		{
			Circuit curCircuit = shownCircuits[i];
			StarState starState = curCircuit.getStarState(view.saveGame);
			circuitItems[i].setEnabled(CheatCodes.noLockedTournaments || (starState != StarState.LOCKED && curCircuit.isAvailable() && !curCircuit.isExpired()));
			if ( curCircuit.isUnlocked(view.saveGame) || CheatCodes.noLockedTournaments )
				circuitItems[i].setImageName(starState.getImageName());
			else
				circuitItems[i].setImageName(StarState.LOCKED.getImageName());
			circuitItems[i].setIsNew(curCircuit.hasUnplayedTournaments(view.saveGame) && !curCircuit.getOnSale() && (i == 0 || curCircuit.getType() == CircuitType.CAREER) && (circuitItems[i].getSubtitle() == null));
			// Only circuits that are not unlocked are marked selectable.
			circuitItems[i].setSelectable(!curCircuit.isUnlocked(view.saveGame));
			boolean isCurrent = (currentTournament != null && curCircuit.containsTournament(currentTournament));
			if ( isCurrent )
				newVisibleCircuit = i;
			circuitItems[i].setPulsing(isCurrent);
		}
		return newVisibleCircuit;
	}

	@Override
	public int getVisibleRow()
	{
		return visibleCircuit;
	}

	public static void openToCircuit(SaveGame saveGame, Circuit circuit)
	{
		MainMenuView mainView = saveGame.gameScene.getMainMenu();
		// The main menu is popped to its root first, so the new list becomes the only menu above
		// it.
		mainView.popToRoot();

		CircuitList circuitList = new CircuitList(mainView, circuit);
		mainView.pushMenus(false, circuitList);
	}

	@Override
	public String getUpFocusItem()
	{
		if ( types[0] == CircuitType.CAREER )
			return "careerButton";
		else
			return "bonusButton";
	}

	@Override
	public FocusableItem createMenuFocusItem(int index, AnimationButton button, FocusableItem focusParent)
	{
		ButtonFocusLeaf ret = (ButtonFocusLeaf)super.createMenuFocusItem(index, button, focusParent);

		// Only the bonus group sends right-navigation to the content area.
		if ( CollectionUtil.arrayContainsObjectEqualTo(types, CircuitType.BONUS) )
		{
			// controls should move right to content area
			ret.setNextFocus(FocusDisplayer.NavigationType.RIGHT, "contentGroup");
		}

		return ret;
	}

	/**
	 * types[0] is CAREER or BONUS. It names the group for analytics, seen counts, button names and
	 * up-focus.
	 */
	Circuit.CircuitType[] types;

	private boolean grabFocusOnAppear = true;
	private MainNavRowItem circuitItems[];
	/**
	 * Parallel to circuitItems and indexed by each row's tag.
	 */
	private Circuit shownCircuits[];
	private BuyCircuit currentBuyCircuit;
	/**
	 * Stays null when no row needs a countdown; that null disables the timer.
	 */
	private List<CountdownInfo> countdownCircuitRows;
	private boolean visible;
	private boolean scheduled;
	/**
	 * The row index to scroll to, or -1.
	 */
	private int visibleCircuit;
	private static final String ALMOST_GONE = "Almost gone!";

	/**
	 * Ties one countdown row to its circuit, and the constructor fills in the row's state straight
	 * away.
	 */
	private static class CountdownInfo
	{
		public final MainNavRowItem item;
		public final Circuit circuit;

		public CountdownInfo(MainNavRowItem item, Circuit circuit)
		{
			this.item = item;
			this.circuit = circuit;
			updateExpiration();
		}

		public void updateExpiration()
		{
			// The row is enabled only when the circuit is available and not expired; the cheat
			// flag overrides both. Its subtitle shows EXPIRED!, a countdown to expiry, or a
			// countdown to the next availability.
			boolean isUnlocked = (circuit.isAvailable() || CheatCodes.noLockedTournaments);
			boolean expired = (circuit.isExpired() && !CheatCodes.noLockedTournaments);
			item.setEnabled(isUnlocked && !expired);
			if ( isUnlocked )
			{
				if ( expired )
					item.setSubtitle("EXPIRED!");
				else
					item.setSubtitle("LIMITED! " + TimeUtils.getDisplayCountdown(circuit.getExpirationTimestamp(), ALMOST_GONE));
			}
			else
			{
				item.setSubtitle("Unlocked in " + TimeUtils.getDisplayCountdown(circuit.getNextAvailableTimestamp(), null));
			}
		}
	}
}

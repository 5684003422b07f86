/*
 * Builds the scrolling trophy room: a grid of 300-game rings, a grid of tournament trophies and a
 * grid of event trophies, three per row. It records in shared preferences which items the player
 * has opened, so their exclamation badges can be hidden. When the scroll view is set up, the inner
 * delegate calls the three configure methods; these collect the items to show and call addRows,
 * which clones the first row of each section into the shared scroll-content sequence and shifts
 * everything below it. As each row view loads, the delegate resolves its identifier to a row
 * animation built lazily from a row template whose child views are renamed with an item index,
 * then parses that index back out to set each item's image, count label, diamonds and badge. The
 * item arrays must be filled before any row view is resolved, and the static row counts carry the
 * layout from one build to the next.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.game.ProgressiveTournament;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.TrophyDialogView;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.Preferences;
import com.welronix.system.ResourceLoader;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.List;

public class TrophyRoom {
	/**
	 * Six ring artworks exist; ring index 6 is reserved for the ring in progress once all six are
	 * earned, and later completed rings raise the count of an existing artwork instead of adding
	 * rings.
	 */
	public static final int RING_VARIATIONS = 6;
	/**
	 * The first 300 game of a ring earns the ring and each of the next twelve adds one of its
	 * MAX_RING_DIAMONDS diamonds, so 1 game shows 0 diamonds and 13 games show 12.
	 */
	public static final int GAMES_PER_RING = 13;

	private static final int RINGS_PER_ROW = 3;
	private static final int TROPHIES_PER_ROW = 3;
	private static final String RING_ROW_IDENTIFIER_PREFIX = "ring_row";
	private static final String TOURNAMENT_TROPHY_ROW_IDENTIFIER_PREFIX = "trophy_row";
	private static final String EVENT_TROPHY_ROW_IDENTIFIER_PREFIX = "eventTrophy_row";
	private static final String RING_BUTTON_ID = "button_ring_generic_glow";
	private static final String RING_FOCUS_ITEM_ID_PREFIX = "ringButton_inside_ring";
	public static final int MAX_RING_DIAMONDS = 12;
	private static final String TOURNAMENT_TROPHY_IDENTIFIER_PREFIX = "trophy";
	private static final String EVENT_TROPHY_IDENTIFIER_PREFIX = "event";

	public final SaveGame saveGame;
	private TrophyRoomDelegate delegate;
	private Animation animation;
	private ScrollView mainScrollView;

	/**
	 * Per-row caches for each section, sized by addRows and filled on first request by the
	 * matching get...RowAnimation method; a null entry means that row has not been built yet.
	 */
	private Animation ringRowAnimations[]; 
	private Animation tournamentTrophyAnimations[];
	private Animation eventTrophyAnimations[];
	/**
	 * Items of the two trophy sections in grid order; the number after the underscore in a trophy
	 * view identifier indexes these arrays.
	 */
	private Tournament tournamentsWithTrophies[];
	private ProgressiveTournament.Trophy eventTrophies[];
	
	public final static String RING_PLACEHOLDER_IMAGE = "300ring.ctx";
	private static final String PLACEHOLDER_TROPHY_IMAGE_NAME = "trophy_regionalMW_gold.ctx";
	private static boolean trophyAnimationUpdated = false;
	/**
	 * Cleared after the first layout, so later rebuilds by the same instance keep the current
	 * scroll position.
	 */
	private boolean resetScrollView = true;

	/**
	 * The given animation must hold the slideout_trophyRoomScrollContent sequence and the first
	 * row view of each section, because the configure methods measure, copy and shift those views
	 * in that sequence.
	 */
	public TrophyRoom(SaveGame saveGame, Animation animation) {
		this.saveGame = saveGame;
		this.animation = animation;

		delegate = new TrophyRoomDelegate();
	}	
	
	public AnimationView.Delegate getDelegate() {
		return delegate;
	}
	
    /**
     * Supplies the scroll content, the row animations and the per-item sequences as the trophy
     * room's animation views load, and opens the info dialogs for rings and trophies.
     */
    private class TrophyRoomDelegate extends AnimationDelegate {
    	
    	/**
    	 * Sets up the main scrollview content for the trophy room.  This handles
    	 * copying the animation sequence for the small views from the animation resource
    	 * and setting the animations for those views.
    	 */
    	@Override
    	protected void configureScrollViewContent(AnimationView animationView, AnimatedViewInfo animatedViewInfo, ScrollView scrollView, Dictionary nameReplacementMap) {
			Animation mainAnimation = animationView.getSequence().getAnimation();

			// Create an animation view to display the content
			AnimationView contentViewToUse = new AnimationView();
			// Sharing this delegate makes the content view's row and item views resolve through
			// the overrides below.
			contentViewToUse.setDelegate(this);

			// Configure each section of the content
			configureRingsContent();
			// Sections run top to bottom because each one shifts the first rows of the sections
			// below it, which those sections then copy as their row model.
			configureTournamentTrophiesContent();
			configureEventTrophiesContent();

    		// Set only after all three sections are configured, so the sequence already holds
    		// every cloned row and the item arrays that getCustomViewAnimation indexes are filled.
    		contentViewToUse.setSequence(mainAnimation.getSequence("slideout_trophyRoomScrollContent"));
    		
    		scrollView.setContentView(contentViewToUse);
    		scrollView.setClippingEnabled(true);
    		scrollView.setShowsVerticalScrollBar(true);
    		
    		
    		// Kept for the scroll helpers; the first configuration of this instance jumps to the
    		// top without animation, and later ones leave the offset alone.
    		TrophyRoom.this.mainScrollView = scrollView;
    		if (resetScrollView) {
	    		scrollView.scrollToPage(0, 0, false);
	    		resetScrollView = false;
    		}
    	}

    	@Override
    	public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo animatedViewInfo, View uiView) {
    		super.applyStaticConfig(animationView, animatedViewInfo, uiView);

    		// Badge views only display state, so they are made non-interactive and take no input
    		// meant for the button beneath them.
    		if (animatedViewInfo.getIdentifier().startsWith("breadcrumb_exclamation")) {
    			uiView.setInteractionEnabled(false);
    		}
    	}

    	/**
    	 * Returns a custom animation for rows of rings, trophies, and event trophies.
    	 */
    	@Override
		protected Animation getCustomViewAnimation(AnimationView animationView, AnimatedViewInfo animatedViewInfo, AnimationView contentAnimationViewToUse, String nameToLoad) {
			String identifier = animatedViewInfo.getIdentifier();
			
			// The row index follows the section prefix, e.g. "trophy_row2" gives 2 and loads the
			// third tournament row; "eventTrophy_row" identifiers do not start with "trophy_row",
			// so they reach their own branch.
			if (identifier.startsWith(TOURNAMENT_TROPHY_ROW_IDENTIFIER_PREFIX)) {
				String indexString = identifier.substring(TOURNAMENT_TROPHY_ROW_IDENTIFIER_PREFIX.length());
				int rowIndex = Integer.parseInt(indexString);
				// Stale rows from an earlier, larger build are detached, as for the other rows.
				if (rowIndex < tournamentTrophyAnimations.length) {
					return getTournamentTrophyRowAnimation(rowIndex);
				} else {
					contentAnimationViewToUse.removeFromParent();
				}
			} else if (identifier.startsWith(EVENT_TROPHY_ROW_IDENTIFIER_PREFIX)) {
				String indexString = identifier.substring(EVENT_TROPHY_ROW_IDENTIFIER_PREFIX.length());
				int rowIndex = Integer.parseInt(indexString);
				// A null array means the event section had no rows; getEventTrophyRowAnimation
				// then returns null.
				if (eventTrophyAnimations == null || rowIndex < eventTrophyAnimations.length) {
					return getEventTrophyRowAnimation(rowIndex);
				} else {
					contentAnimationViewToUse.removeFromParent();
				}
			} else if (identifier.startsWith(RING_ROW_IDENTIFIER_PREFIX)) {
				String indexString = identifier.substring(RING_ROW_IDENTIFIER_PREFIX.length());
				int rowIndex = Integer.parseInt(indexString);
				if (rowIndex < ringRowAnimations.length) {
					return getRingRowAnimation(rowIndex);
				} else {
					contentAnimationViewToUse.removeFromParent();
				}
			}

			// Detached stale rows and all other identifiers fall through to the default loading.
			return super.getCustomViewAnimation(animationView, animatedViewInfo, contentAnimationViewToUse, nameToLoad);
		}

    	/**
    	 * Configures the sequence of each individual ring or trophy: its image, the
    	 * diamonds shown, the count label and the breadcrumb.
    	 */
		@Override
		protected AnimationSequence getCustomViewSequence(AnimationView animationView,
				AnimatedViewInfo animatedViewInfo, AnimationView contentAnimationViewToUse, Animation animationToUse) {
			// Without an animation there is nothing to customise.
			if (animationToUse == null) {
				return null;
			}

			String identifier = animatedViewInfo.getIdentifier();
			// Matches the ring views renamed by getRingRowAnimation; the length test skips a bare
			// "ring0" that was never given an index, and the three slot prefixes share one length,
			// so one substring offset serves all of them.
			if ((identifier.startsWith("ring0") || identifier.startsWith("ring1") || identifier.startsWith("ring2")) && identifier.length() > "ring0".length()) {
				// The identifiers are like ring0_<ring number>
				int ringNumber = Integer.parseInt(identifier.substring("ring0_".length()));

				// get the number of diamonds shown in this ring
				int diamonds = getDiamondsInRing(ringNumber);

				// get the number of rings owned for this "ring number"
				int count = getCountOfRing(ringNumber);
				// Diamonds across every copy of this ring, e.g. count 2 with 12 diamonds gives 24.
				int totalDiamonds = count * diamonds;

                // Removes the diamond views above the ring's count: with 4 diamonds, 300diamond5
                // to 300diamond12 go; with no 300 games the count is -1, and every view from
                // 300diamond0 up is removed.
                while (diamonds < MAX_RING_DIAMONDS) {
                	diamonds++;
                	AnimatedViewInfo removedDiamond = animationToUse.getView("300diamond" + diamonds);
                	if (removedDiamond != null) {
                		animationToUse.removeView(removedDiamond);
                	}
                }

                AnimatedViewInfo breadcrumb = animationToUse.getView("breadcrumb_exclamation");
                int numberOf300s = saveGame.gameData.stats.getPBA300Games();

            	// The in-progress ring changes as rings complete, so it is compared by total 300
            	// games; other rings are compared by their accumulated diamonds.
            	int diamondsToCheck = ringNumber == RING_VARIATIONS ? numberOf300s : totalDiamonds;
            	
                if (breadcrumb != null) {
                	// With no 300 games every ring reads the shared "-1" key. displayRingInfo
                	// stores the viewed value plus one, so opening the in-progress ring at 80
                	// games stores 81, which passes 81 >= 81 and hides the badge until the 81st
                	// game.
                	int lastSeenDiamond = Preferences.getSharedPreferences().getInt("lastSeenDiamondsForRing" + (numberOf300s == 0 ? "-1" : ringNumber));
                	if (lastSeenDiamond >= diamondsToCheck + 1) {
                		// we've seen it already, so remove the breadcrumb
                		animationToUse.removeView(breadcrumb);
                	}
                }

				String customAnimation;
                // We use RING_VARIATIONS ring art for each 13 games (or full ring)
                if (numberOf300s <= 0) {
                	// The empty artwork is used while no 300 game has been bowled.
                	customAnimation = "300ring_empty.ctx";
                } else { 
	                // Variation 0 uses the base artwork name; variations 1 to 5 append their
	                // number, e.g. 300ring3.ctx.
	                int variation = getRingVariation(ringNumber);
	                if (variation == 0) {
	                	customAnimation = "300ring.ctx";
	                } else {
	                	customAnimation = "300ring" + variation + ".ctx";
	                }
                }
				AnimationSequence animationSequence = animationToUse.getSequence("ring");
                // The ring template is drawn with "300ring.ctx", so the chosen artwork is
                // registered as its substitute and also set as the ring view's image name.
                AnimationUtils.addSubstituteImage(animationToUse, "300ring.ctx", customAnimation);
                AnimationUtils.setProperty(animationToUse, animationSequence, "ring", Property.IMAGE_NAME, customAnimation);
                // A single copy shows no multiplier label; otherwise it reads e.g. "x2".
                if (count <= 1) {
                	AnimationUtils.removeView(animationToUse, "ringvalue");
                	AnimationUtils.removeView(animationToUse, "alertring_png");
                } else {
                	AnimationUtils.setProperty(animationToUse, animationSequence, "ringvalue", Property.TEXT, "x" + count);
                }
                return animationSequence;
			} else if ((identifier.startsWith("trophy0") || identifier.startsWith("trophy1") || identifier.startsWith("trophy2"))) {

				// Identifiers look like "trophy0trophy_5" or "trophy1event_4": skipping the prefix
				// and the column digit leaves "trophy_5" or "event_4", and the leading word picks
				// the section.
				String subIdentifier = identifier.substring(TOURNAMENT_TROPHY_IDENTIFIER_PREFIX.length() + 1);
				boolean isTournament = subIdentifier.startsWith(TOURNAMENT_TROPHY_IDENTIFIER_PREFIX);

				String imageToUse;
				int place = 0;
				boolean showAlert;
				int count = 0;
				if (isTournament) {
					// The identifiers are like "trophy<column>trophy_<index>"
					int index = Integer.parseInt(subIdentifier.substring(TOURNAMENT_TROPHY_IDENTIFIER_PREFIX.length() + 1));

					Tournament tournament = tournamentsWithTrophies[index];
					
					// A best place that earns no trophy is treated as 0, so it never raises the
					// badge; the image lookup below still receives the raw best place.
					place = TrophyRoom.this.saveGame.tournamentResults.getBestPlace(tournament.getIdentifier());
					if (!tournament.hasTrophyForPlace(place)) {
						place = 0;
					}

					imageToUse = tournament.getTrophyImage(TrophyRoom.this.saveGame.tournamentResults.getBestPlace(tournament.getIdentifier()));
		
					
					int viewedTrophyLevel = Preferences.getSharedPreferences().getInt("ViewedTrophyLevelForTournament" + tournament.getIdentifier());
					
					// The badge shows while an earned place differs from the level stored by
					// displayTrophyInfo.
					showAlert = place >= 1 && viewedTrophyLevel != place;
				} else {
					Assert.isTrue(subIdentifier.startsWith(EVENT_TROPHY_IDENTIFIER_PREFIX), "Invalid subIdentifier %s", subIdentifier);
					
					// The identifiers are like "trophy<column>event_<index>"
					int index = Integer.parseInt(subIdentifier.substring(EVENT_TROPHY_IDENTIFIER_PREFIX.length() + 1));
					
					ProgressiveTournament.Trophy trophy = eventTrophies[index];
					
					count = saveGame.gameData.stats.getNumberOfEventTrophies(trophy);
					
					imageToUse = trophy.image;

					int viewedTrophyLevel = Preferences.getSharedPreferences().getInt("ViewedTrophyLevelForEvent" + trophy.identifier);
					
					// The badge shows while more event trophies are held than were counted when
					// this trophy was last opened.
					showAlert = count >= 1 && viewedTrophyLevel < count;
				}
				
				AnimationSequence animationSequence = animationToUse.getSequence("trophy");

				AnimationUtils.addSubstituteImage(animationToUse, PLACEHOLDER_TROPHY_IMAGE_NAME, imageToUse);
				AnimationUtils.setProperty(animationToUse, animationSequence, "trophy", Property.IMAGE_NAME, imageToUse);
				if (!showAlert) {
					AnimationUtils.removeView(animationToUse, "breadcrumb_exclamation");
				}

				// Tournament trophies leave count at 0, so only event trophies with two or more
				// copies show an "x" label.
				if (count > 1) {
					AnimationUtils.setProperty(animationToUse, animationSequence, "trophyvalue", Property.TEXT, "x" + count);
				} else {
					AnimationUtils.removeView(animationToUse, "trophyvalue");
					AnimationUtils.removeView(animationToUse, "alertring_png");
				}

				return animationSequence;
			}

			return super.getCustomViewSequence(animationView, animatedViewInfo, contentAnimationViewToUse, animationToUse);
		}

		@Override
		protected String getFocusIdentifier(AnimationView animationView, AnimatedViewInfo animatedViewInfo, View view, Dictionary nameReplacementMap) {
			return super.getFocusIdentifier(animationView, animatedViewInfo, view, nameReplacementMap);
		}

		@Override
		protected FocusableItem updateFocusItem(AnimationView animationView, AnimatedViewInfo animatedViewInfo, View view, Dictionary nameReplacementMap,
				FocusableItem leaf, String fieldNameToUse) {
			// Only ring buttons get extra navigation; every other item keeps the focus setup from
			// the base class.
			leaf = super.updateFocusItem(animationView, animatedViewInfo, view, nameReplacementMap, leaf, fieldNameToUse);

			if (leaf instanceof ButtonFocusLeaf && fieldNameToUse.startsWith(RING_FOCUS_ITEM_ID_PREFIX)) {
				ButtonFocusLeaf buttonLeaf = (ButtonFocusLeaf) leaf;
				// The ring index follows the prefix, one slot digit and an underscore, e.g.
				// "ringButton_inside_ring0_4" gives 4; -1 is passed as the fallback for a missing
				// number.
				int index = PropertyListFetcher.convertToInt(fieldNameToUse.substring(RING_FOCUS_ITEM_ID_PREFIX.length() + 2), -1);
				
				// Converts the ring index to its grid position, matching getRingRowAnimation:
				// while a ring is in progress it is shown first, so the last ring goes to position
				// 0 and every other ring moves one position later.
				if (isRingInProgress()) {
					if (index == getTotalRings() - 1) {
						index = 0;
					} else {
						index++;
					}
				}
				
				// the first column moves focus left to the menu
				int column = index % RINGS_PER_ROW;
				if (column == 0) {
					buttonLeaf.setNextFocus(FocusDisplayer.NavigationType.LEFT, "menuListGroup");
				}
				
				if (column == RINGS_PER_ROW - 1) {
					// no progression to the right
					buttonLeaf.setNextFocus(FocusDisplayer.NavigationType.RIGHT, "null");
				}
			}
			return leaf;
		}

		private void scrollToTop() {
			TrophyRoom.this.mainScrollView.scrollToPage(0, 0, true);
		}

		/**
		 * Scrolls so the bottom edges of the content and the view line up, e.g. content 1500 high
		 * in a view 600 high scrolls to 900.
		 */
		private void scrollToBottom() {
			TrophyRoom.this.mainScrollView.scrollToPage(0, (int)(TrophyRoom.this.mainScrollView.getContentView().getHeight() - TrophyRoom.this.mainScrollView.getHeight()), true);
		}

		/**
		 * Opens the dialog for a ring and records what was seen, so getCustomViewSequence drops
		 * the badge; the ring number is parsed from the superview ID, which has the
		 * "ring<slot>_<index>" form.
		 */
		private void displayRingInfo(AbstractButton<?> buttonElement) {
			String idStr = buttonElement.getSuperview().getID();

			int ringNumber = Integer.parseInt(idStr.substring("ring0_".length()));
			// The badge is also removed from the live view, since the stored preference is only
			// read when the item's sequence is built.
			View breadcrumb = buttonElement.getSuperview().getViewWithID("breadcrumb_exclamation_png");
			if (breadcrumb != null) {
				breadcrumb.removeFromParent();
			}

			// get the number of diamonds shown in this ring
			int diamonds = getDiamondsInRing(ringNumber);

			// get the number of rings owned for this ring number
			int count = getCountOfRing(ringNumber);

			if (TrophyRoom.this.saveGame.gameData.stats.getPBA300Games() == 0) {
				// store that we've seen the 0-ring
				Preferences.getSharedPreferences().set("lastSeenDiamondsForRing" + "-1", 1);
			} else {
				// store the number of diamonds for this ring so we can calculate whether or not to show a breadcrumb:
				int diamondCount;
				if (ringNumber == RING_VARIATIONS) {
					// for the in-progress ring, we need to store the data differently, so the ring number is changing
					diamondCount = TrophyRoom.this.saveGame.gameData.stats.getPBA300Games();
				} else {
					// we'll use the accumulated diamon total to determine whether to show the breadcrumb
					diamondCount = diamonds * count;
				}

				// Stored plus one to match the ">= value + 1" test in getCustomViewSequence.
				Preferences.getSharedPreferences().set("lastSeenDiamondsForRing" + ringNumber, diamondCount + 1);
			}

			// show the ring
			TrophyDialogView trophyDialogView = new TrophyDialogView(TrophyRoom.this.saveGame, diamonds, count, getRingVariation(ringNumber));
			trophyDialogView.display();
		}

		/**
		 * Opens the dialog for a tournament or event trophy and records the viewed level, parsing
		 * the section and index from the superview ID in the "trophy<column>trophy_<index>" or
		 * "trophy<column>event_<index>" form.
		 */
		private void displayTrophyInfo(AbstractButton<?> buttonElement) {
			String idStr = buttonElement.getSuperview().getID();
			String idSubStr = idStr.substring((TOURNAMENT_TROPHY_IDENTIFIER_PREFIX + "0").length());
			boolean isTournament = idSubStr.startsWith(TOURNAMENT_TROPHY_IDENTIFIER_PREFIX);

			int index = Integer.parseInt(idSubStr.substring((isTournament ? TOURNAMENT_TROPHY_IDENTIFIER_PREFIX.length() : EVENT_TROPHY_IDENTIFIER_PREFIX.length()) + 1));

			if (isTournament) {
				Tournament tournament = tournamentsWithTrophies[index];

				// put up the trophy dialog
				int bestPlace = TrophyRoom.this.saveGame.tournamentResults.getBestPlace(tournament.getIdentifier());
				// Places beyond third are stored as 0.
				if (bestPlace > 3) {
					bestPlace = 0;
				}
				// remember that we've viewed the latest place for this tournament
				Preferences.getSharedPreferences().set("ViewedTrophyLevelForTournament" + tournament.getIdentifier(), bestPlace);

				TrophyDialogView trophyDialogView = new TrophyDialogView(TrophyRoom.this.saveGame, tournament);
				trophyDialogView.display();
			} else {
				ProgressiveTournament.Trophy trophy = eventTrophies[index];
				
				int count = saveGame.gameData.stats.getNumberOfEventTrophies(trophy);
				
				// remember that we've viewed the latest number of event trophies
				Preferences.getSharedPreferences().set("ViewedTrophyLevelForEvent" + trophy.identifier, count);
				
				TrophyDialogView trophyDialogView = new TrophyDialogView(TrophyRoom.this.saveGame, trophy);
				trophyDialogView.display();
			}

			View breadcrumb = buttonElement.getSuperview().getViewWithID("breadcrumb_exclamation_png");
			if (breadcrumb != null) {
				breadcrumb.removeFromParent();
			}
		}
    }
    
    /**
     * This method configures each row, adds any necessary copies of the rows to the parent
     * AnimationSequence, and resizes the box which contains the rows as needed.
     */
    private Animation[] addRows(int rowCount, String rowIdentifierPrefix, String[] positionToAdjust, String[] sizeToAdjust, int rowCountIndexForRows) {
 		// Returned with every entry null; the get...RowAnimation methods fill it one row at a
 		// time.
 		Animation rowAnimations[] = new Animation[rowCount];
    	AnimationSequence parentAnimationSequence = animation.getSequence("slideout_trophyRoomScrollContent");
        // Row 0 is the model for every row: its position and height set the spacing, e.g. a first
        // row at y 200 with height 150 puts row 2 at 500.
        AnimatedViewInfo firstViewAnimation = animation.getView(rowIdentifierPrefix + 0);
        float firstViewPosition = parentAnimationSequence.getFloatProperty(firstViewAnimation, Property.POSITION_Y, 0.0f);
        float firstViewSize = parentAnimationSequence.getFloatProperty(firstViewAnimation, Property.SIZE_Y, 0.0f);

        for (int ii = 0; ii < rowCount; ii++) {
            String identifier = rowIdentifierPrefix + ii;
            AnimatedViewInfo rowAnimation = animation.getView(identifier);

            // Rows missing from the animation are created as custom views before they receive row
            // 0's data.
            if (rowAnimation == null) {
            	rowAnimation = new AnimatedViewInfo(animation, identifier, AnimatedViewInfo.Type.CUSTOM);
            }
            // Copy data from the existing row animation to the target one
            parentAnimationSequence.copyView(firstViewAnimation, rowAnimation);
            
            // Position them vertically offset from first row
            parentAnimationSequence.setProperty(rowAnimation, Property.POSITION_Y, 0.0f, firstViewPosition + firstViewSize * ii);
        }
        
        // Adjust the position and size of anything *below* the rows, since the rows were added between the originals/prior rows
        int originalRowCount = previousRowCounts[rowCountIndexForRows];
        // Only adjust box heights and positions if the row count has changed
        if (rowCount != originalRowCount) {
            // The delta is relative to the count recorded by the previous build: growing from 1 to
            // 3 rows of height 150 adds 300, and shrinking back subtracts it. The scroll content
            // height and each listed view position and background size change by this same delta.
            float heightDelta = firstViewSize * (rowCount - originalRowCount);

            Size parentSize = parentAnimationSequence.getSize(null);
            parentSize.height += heightDelta;
            parentAnimationSequence.setSize(parentSize);
            
            for (String viewNameToCorrectPositionY : positionToAdjust) {
            	AnimatedViewInfo adjustAnimation = animation.getView(viewNameToCorrectPositionY);
            	float thisViewPosition = parentAnimationSequence.getFloatProperty(adjustAnimation, Property.POSITION_Y, 0.0f);
            	parentAnimationSequence.setProperty(adjustAnimation, Property.POSITION_Y, 0.0f, thisViewPosition + heightDelta);
            }                


            for (String viewNameToCorrectSizeY : sizeToAdjust) {
            	AnimatedViewInfo adjustAnimation = animation.getView(viewNameToCorrectSizeY);
            	float thisViewSize = parentAnimationSequence.getFloatProperty(adjustAnimation, Property.SIZE_Y, 0.0f);
            	parentAnimationSequence.setProperty(adjustAnimation, Property.SIZE_Y, 0.0f, thisViewSize + heightDelta);
            }                
        }
        // Recorded after the adjustment, so the next build computes its delta from this layout.
        previousRowCounts[rowCountIndexForRows] = rowCount;
        
		return rowAnimations;
    }
    
    /**
     * Slots in previousRowCounts, one for each section.
     */
    private final static int RING_ROW_COUNT_IDX = 0;
    private final static int TOURNAMENT_TROPHY_ROW_COUNT_IDX = 1;
    private final static int EVENT_TROPHY_ROW_COUNT_IDX = 2;
    
    // These are preserved across instances of the Trophy Room - To catch the case where the number of
    // rings doesn't change and we do *not* want to rebuild the scrollview's content size.
    private static int previousRowCounts[] = { 1, 1, 1 };

   	/**
   	 * A ring is in progress when the 300-game count is not a multiple of GAMES_PER_RING; zero
   	 * games counts as no ring in progress.
   	 */
   	private boolean isRingInProgress() {
   		return (saveGame.gameData.stats.getPBA300Games() % GAMES_PER_RING) != 0;
   	}
    /** 
     * Gets the number of rings to display: one for every 13 300-games (at least one),
     * capped at RING_VARIATIONS plus an in-progress ring.
     */
    private int getTotalRings() {
        // Examples: 0 or 13 games give 1 ring, 14 give 2 and 78 give 6; 79 to 90 give the six
        // rings plus the in-progress ring, and 91 gives 6.
        double numFloat = saveGame.gameData.stats.getPBA300Games() / 13.0f;
        int numberOfRings = (int) Math.ceil(Math.max(1.0f, numFloat));
        if (numberOfRings > RING_VARIATIONS) {
        	// If we've gotten all of the rings, then max it at 6 rings plus an in-porgress 7th
        	return isRingInProgress() ? RING_VARIATIONS + 1 : RING_VARIATIONS;
        } 
        return numberOfRings;
    }

    /**
     * Only the last ring can have a number other than 12.  If the number of 300 games
     * is an exact multiple of 13, the last ring is complete and shows all 12 diamonds.
     */
    private int getDiamondsInRing(int ringIndex) {
    	// Examples for the last ring: 20 games leave 7 in it and show 6 diamonds, 14 show 0, 26
    	// make a full ring with 12, and 0 games give -1, which makes getCustomViewSequence remove
    	// every diamond.
    	if (ringIndex == getTotalRings() - 1) { 
    		int numberOf300s = saveGame.gameData.stats.getPBA300Games();
    		int numInLastRing = numberOf300s % GAMES_PER_RING;
    		int numDiamonds = numInLastRing - 1;
    		if (numDiamonds < 0 && numberOf300s > 0) {
    			return MAX_RING_DIAMONDS;
    		}
    		return numDiamonds;
    	}
		return MAX_RING_DIAMONDS;
    }
    
    private int getCountOfRing(int ringNumber) {
    	int numberOf300s = saveGame.gameData.stats.getPBA300Games();
    	
        // The count of the in-progress ring is always 1
        if (numberOf300s < (RING_VARIATIONS + 1) * GAMES_PER_RING || ringNumber == RING_VARIATIONS) {
            return 1;
        }
        
        // From 91 games on, the six artworks repeat: whole rings are spread across them, and the
        // first numberOfRings % 6 artworks get one extra, e.g. 100 games are 7 rings, so ring 0
        // counts 2 and rings 1 to 5 count 1.
        int numberOfRings = numberOf300s / GAMES_PER_RING;
        int baseMultiple = numberOfRings / RING_VARIATIONS;
        extraMultiple: {
        	int numExtraToRemove = numberOfRings % RING_VARIATIONS;
        	if (numExtraToRemove <= ringNumber) {
        		break extraMultiple;
        	} else {
        		baseMultiple++;
        	}
        }
        return baseMultiple;
    }

    /**
     * Rings 0 to 5 use their own artwork. The in-progress ring takes the next artwork in the
     * cycle: 100 games mean 7 completed rings with one in progress, giving 7 % 6 = 1.
     */
    private int getRingVariation(int ringIndex) {
    	if (ringIndex < RING_VARIATIONS) {
    		return ringIndex;
    	}
    	int ringsCompleted = saveGame.gameData.stats.getPBA300Games() / GAMES_PER_RING;
    	// if no ring is in progress, the last completed ring is the current one, so back up one
    	return (ringsCompleted - (isRingInProgress() ? 0 : 1)) % RING_VARIATIONS;
    }

    /**
     * Fills the ring header texts and then adds the ring rows; the label turns plural from 14
     * games on.
     */
    public void configureRingsContent() {
    	AnimationSequence parentAnimationSequence = animation.getSequence("slideout_trophyRoomScrollContent");

        int total = this.saveGame.gameData.stats.getPBA300Games();
        AnimationUtils.setProperty(animation, parentAnimationSequence, "diamondTotal", Property.TEXT, "300 Games: " + total);
        String ringText = total <= GAMES_PER_RING ? "300 Ring" : "300 Rings";
        AnimationUtils.setProperty(animation, parentAnimationSequence, "300RingText", Property.TEXT, ringText);

        addRingRowsToAnimation();
    }

    private void addRingRowsToAnimation() {
        // Three rings per row, rounded up: 7 rings give 3 rows and 1 ring gives 1.
        int rowCount = (getTotalRings() - 1) / RINGS_PER_ROW + 1;
        // Every view below the ring rows, including the first row of the other two sections, is
        // shifted when the ring row count changes.
        String[] positionY = { "diamondTotal", "contentBorder_9point2", "totalTrophyText", "trophiesBackground", "eventTrophiesBackground", "trophiesFooterBackground", "titlebar_png1",
        		"contentBorder_9point4", TOURNAMENT_TROPHY_ROW_IDENTIFIER_PREFIX + "0", "trophiesText", "eventTrophiesFooterBackground", "contentBorder_9point3", 
        		EVENT_TROPHY_ROW_IDENTIFIER_PREFIX + "0", "titlebar_png2", "eventTrophiesText", "totalEventTrophyText" };
        String sizeToAdjust[] = { "ringsbackground" };
    	ringRowAnimations = addRows(rowCount, RING_ROW_IDENTIFIER_PREFIX, positionY, sizeToAdjust, RING_ROW_COUNT_IDX);
 	}
    
    /**
     * Builds a row from the ring_row template on first request, renaming each used slot
     * "ring<slot>_<ringIndex>" and removing unused slots.
     */
    private Animation getRingRowAnimation(int rowIndex) {
        if (ringRowAnimations[rowIndex] == null) {
        	Animation rowAnimation = Animation.load("ring_row.animation", true);
            int totalRings = getTotalRings();
            // The last row may be short, e.g. with 7 rings row 2 holds 1.
            int numRingsInRow = Math.min(totalRings - rowIndex * RINGS_PER_ROW, RINGS_PER_ROW);

            boolean inProgressRing = isRingInProgress();
            for (int ii = 0; ii < numRingsInRow; ii++) {
                int ringIndex = rowIndex * RINGS_PER_ROW + ii;
                // While a ring is in progress it takes the first slot and every other ring moves
                // one place later, e.g. with 4 rings the slots show rings 3, 0, 1 and 2.
                if (inProgressRing) {
                	ringIndex = ringIndex == 0 ? totalRings - 1 : ringIndex - 1;
                }
                AnimatedViewInfo childView = rowAnimation.getView("ring" + ii);
                childView.setIdentifier(childView.getIdentifier() + "_" + ringIndex);
            }

            for (int ii = numRingsInRow; ii < RINGS_PER_ROW; ii++) {
                rowAnimation.removeView(rowAnimation.getView("ring" + ii));
            }
            
            ringRowAnimations[rowIndex] = rowAnimation;
        }
        return ringRowAnimations[rowIndex];
    }

    /**
     * Collects tournaments that award a trophy in circuit, then tournament, order; a hidden
     * circuit contributes only tournaments whose best place has already earned a trophy.
     */
    private void configureTournamentTrophiesContent() {
        List<Tournament> trophyTournaments = new ArrayList<Tournament>();
    	
    	int circuitCount = Circuit.getCircuitCount();
    	
    	for (int jj = 0; jj < circuitCount; jj++) {
    		Circuit circuit = Circuit.getCircuit(jj);

    		int tournamentCount = circuit.getTournamentCount();
    		for (int ii = 0; ii < tournamentCount; ii++) {
        		Tournament tournament = circuit.getTournament(ii);
        		// if the circuit isn't hidden, or it has a trophy for the best place, add it
				if (tournament.hasTrophy()) {
    				if (!circuit.isHidden() || tournament.hasTrophyForPlace(tournament.getBestPlace(this.saveGame))) {
    					trophyTournaments.add(tournament); 	
    				}
    			}
    		}
    	}

        tournamentsWithTrophies = trophyTournaments.toArray(new Tournament[trophyTournaments.size()]);

        // adjust the number of rows:
        addTournamentTrophyRowsToAnimation();

		AnimationSequence parentAnimationSequence = animation.getSequence("slideout_trophyRoomScrollContent");
    	// Counts first places among the listed tournaments for the "Total Gold: g/n" header.
    	int gold = 0;
    	for (Tournament t : tournamentsWithTrophies) {
    		if (this.saveGame.tournamentResults.getBestPlace(t.getIdentifier()) == 1) {
    			gold++;
    		}
    	}

    	AnimationUtils.setProperty(animation, parentAnimationSequence, "totalTrophyText", Property.TEXT, "Total Gold: " + gold + "/" + tournamentsWithTrophies.length);
    }

    private void addTournamentTrophyRowsToAnimation() {
        // Rounds up to whole rows, e.g. 7 trophies need 3. With none, the count is 0, so addRows
        // shrinks the section by the difference from the recorded count and getCustomViewAnimation
        // detaches the first row.
        int rowCount = (tournamentsWithTrophies.length + TROPHIES_PER_ROW - 1) / TROPHIES_PER_ROW;
        String[] positionY = { "totalTrophyText", "trophiesFooterBackground", "eventTrophiesBackground", 
        		"eventTrophiesFooterBackground", "contentBorder_9point3", EVENT_TROPHY_ROW_IDENTIFIER_PREFIX + "0", "titlebar_png2", "eventTrophiesText", "totalEventTrophyText" };
        String[] sizeToAdjust = { "trophiesBackground" };
        tournamentTrophyAnimations = addRows(rowCount, TOURNAMENT_TROPHY_ROW_IDENTIFIER_PREFIX, positionY, sizeToAdjust, TOURNAMENT_TROPHY_ROW_COUNT_IDX);
    }

    /**
     * Built once per row and cached; the second argument is the total number of tournament
     * trophies.
     */
    private Animation getTournamentTrophyRowAnimation(int rowIndex) {
        if (tournamentTrophyAnimations[rowIndex] == null) {
        	tournamentTrophyAnimations[rowIndex] = getGenericTrophyRowAnimation(rowIndex, tournamentsWithTrophies.length, "trophy");
        }
        
        return tournamentTrophyAnimations[rowIndex];
    }
    
    /**
     * Lists only trophies the player holds whose image resource exists; the header total adds up
     * every copy held.
     */
    private void configureEventTrophiesContent() {
    	List<ProgressiveTournament.Trophy> trophies = new ArrayList<ProgressiveTournament.Trophy>();
    	
    	int trophyTotal = 0;
    	for (ProgressiveTournament.Trophy aTrophy : ProgressiveTournament.Trophy.getAllTrophies()) {
    		int count = saveGame.gameData.stats.getNumberOfEventTrophies(aTrophy);

    		if (count > 0 && ResourceLoader.getInstance().resourceExists(aTrophy.image)) {
    			// Only show event trophies that the user has earned
    		
    			trophyTotal += count;
    			trophies.add(aTrophy);
    		}
    	}
    	
        eventTrophies = trophies.toArray(new ProgressiveTournament.Trophy[trophies.size()]);
        
        addEventTrophyRowsToAnimation();

    	AnimationSequence parentAnimationSequence = animation.getSequence("slideout_trophyRoomScrollContent");

    	AnimationUtils.setProperty(animation, parentAnimationSequence, "totalEventTrophyText", Property.TEXT, "Total: " + trophyTotal);
    }

    private void addEventTrophyRowsToAnimation() {
        // Unlike the tournament section, an empty list adds no rows, does not assign
        // eventTrophyAnimations and leaves the recorded row count unchanged.
        int rowCount = (eventTrophies.length + TROPHIES_PER_ROW - 1) / TROPHIES_PER_ROW;
        
        if (rowCount == 0) {
        	// There are no rows to add
            return;
        }

        String[] positionY = { "totalEventTrophyText", "eventTrophiesFooterBackground" };
        String[] sizeToAdjust = { "eventTrophiesBackground" };
        eventTrophyAnimations = addRows(rowCount, EVENT_TROPHY_ROW_IDENTIFIER_PREFIX, positionY, sizeToAdjust, EVENT_TROPHY_ROW_COUNT_IDX);    
    }

    private Animation getEventTrophyRowAnimation(int rowIndex) {
        if (eventTrophyAnimations == null) {
        	// There are no rows
        	return null;
        }

        if (eventTrophyAnimations[rowIndex] == null) {
        	eventTrophyAnimations[rowIndex] = getGenericTrophyRowAnimation(rowIndex, eventTrophies.length, "event");
        }
        
        return eventTrophyAnimations[rowIndex];
    }
    
    /**
     * Builds a row from the trophy_row template: used slots are renamed "trophy<slot>" plus
     * eventTypeString and "_<index>", e.g. "trophy1event_4", and slots past the item total, passed
     * in as rowCount, are removed.
     */
    private Animation getGenericTrophyRowAnimation(int rowIndex, int rowCount, String eventTypeString) {
    	Animation rowAnimation = Animation.load("trophy_row.animation", true);

        int numTrophiesInRow = Math.min(rowCount - rowIndex * TROPHIES_PER_ROW, TROPHIES_PER_ROW);
        for (int ii = 0; ii < numTrophiesInRow; ii++) {
            int trophyIndex = rowIndex * TROPHIES_PER_ROW + ii;
            AnimatedViewInfo childView = rowAnimation.getView("trophy" + ii);
            childView.setIdentifier(childView.getIdentifier() + eventTypeString + "_" + trophyIndex);
        }

        for (int ii = numTrophiesInRow; ii < TROPHIES_PER_ROW; ii++) {
            rowAnimation.removeView(rowAnimation.getView("trophy" + ii));
        }
        
        return rowAnimation;
    }
}

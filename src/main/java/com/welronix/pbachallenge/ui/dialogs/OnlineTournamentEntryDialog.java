/*
 * Presents an online tournament before the player enters it, filling the "content" animation with
 * the tournament's minimum score, location, venue image, entry count, prize and a live countdown.
 * The delegate builds the view through getCustomViewSequence, which runs SetupDialog on the
 * dialog's animation. A repeating half-second action keeps the countdown text current and closes
 * the dialog once no time remains. Pressing the right button clears any game that must be
 * forfeited and checks expiry. It then starts the game directly when the player has zero entries,
 * or hands off to OnlineTournamentEntryFeeDialog otherwise.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.ui.ForfeitGameMessage;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.view.Label;

public class OnlineTournamentEntryDialog extends ContentDialog {
	
        /**
         * The inner delegate reads both fields to count entries and to start the game for this
         * save.
         */
        SaveGame saveGame;
        OnlineTournament tournament;
        
	public OnlineTournamentEntryDialog(SaveGame saveGame, OnlineTournament tournament) {
		super(saveGame);
                
                this.saveGame = saveGame;
                this.tournament = tournament;
	}
	
        @Override
        protected DialogSize getDialogSize() {
            return DialogSize.LARGE;
        }
        
	/**
	 * Writes tournament values into every sequence of the animation by view identifier, so each
	 * animation state shows the same text, then starts the countdown refresh loop.
	 */
	private void SetupDialog(final Animation animation) {
                
            AnimationUtils.setPropertyInAllSequences(animation, "score", AnimationSequence.Property.TEXT, tournament.getMinimumScore() + "");
            AnimationUtils.setPropertyInAllSequences(animation, "location", AnimationSequence.Property.TEXT, tournament.getLocationName());
            
            if(tournament.getLocationImage() != null){
                // The current image name on "venue_image" is read first and registered as replaced
                // by the tournament image, and only then are the sequences pointed at the new
                // name; reversing these steps would lose the name being substituted.
                AnimationUtils.addSubstituteImage(animation, AnimationUtils.getStringPropertyInAnySequence(animation, "venue_image", AnimationSequence.Property.IMAGE_NAME), tournament.getLocationImage());
                AnimationUtils.setPropertyInAllSequences(animation, "venue_image", AnimationSequence.Property.IMAGE_NAME, tournament.getLocationImage());
                
            }
            
            int numEntries = tournament.getEntries( saveGame );
            
            // With zero entries both the count and its label are blanked, which matches the "enter
            // free" button title; otherwise only the number is filled in and the label keeps its
            // text from the animation.
            if(numEntries == 0){
                AnimationUtils.setPropertyInAllSequences(animation, "entries", AnimationSequence.Property.TEXT, "");
                AnimationUtils.setPropertyInAllSequences(animation, "entriesLabel", AnimationSequence.Property.TEXT, "");

            }else{
                AnimationUtils.setPropertyInAllSequences(animation, "entries", AnimationSequence.Property.TEXT, Integer.toString(numEntries));
            }
            AnimationUtils.setPropertyInAllSequences(animation, "prizeDescription", AnimationSequence.Property.TEXT, tournament.getPrizeDescription());
            // Set once up front so the countdown shows before the first half-second tick.
            AnimationUtils.setPropertyInAllSequences(animation, "timer", AnimationSequence.Property.TEXT, "hurry, contest ends in " + tournament.getTimeRemainingString()+"!");

            
            // Every 0.5 s the countdown text is rebuilt, and the dialog is dismissed once the
            // remaining seconds reach zero or below; the action runs until the dialog goes away.
            addAction(new RepeatForeverAction(new SequenceAction(
                                                new WaitAction(0.5f),
                                                new CallFunctionAction(new Runnable() {
						@Override
						public void run() {
                                                    
                                                    AnimationUtils.setPropertyInAllSequences(animation, "timer", AnimationSequence.Property.TEXT, "hurry, contest ends in " + tournament.getTimeRemainingString()+"!");
                                                    
                                                    if(tournament.getTimeRemainingInSeconds() <= 0){
                                                        delegate.dismiss();
                                                    }
                                                }
                                            }))));

    
    }

	@Override
	protected DialogDelegate createDelegate() {
		return new OnlineTournamentEntryDialogDelegate();
	}

	@Override
	protected String getContentFileName() {
		return "dialogcontentlg_online_tournament.animation";
	}

	@Override
	protected String getDialogTitle() {
		return tournament.getName();
	}
	
    @Override
    protected String getLeftButtonTitle() {
            return "cancel";
    }

    @Override
    protected String getRightButtonTitle() {
        // Any entries at all (for example 1) give "enter", and zero gives "enter free"; the same
        // zero test picks the branch in rightButton.
        if(tournament.getEntries(saveGame) > 0){
            return "enter";
        }
        return "enter free";
    }

    @Override
    protected void dialogWillAppear() {
        super.dialogWillAppear();
    }
	
	public class OnlineTournamentEntryDialogDelegate extends DialogDelegate {
            
            private void more_info(){
                tournament.openMoreInfoLink();
            }
    
		public OnlineTournamentEntryDialogDelegate() {
			super();
		}

		/**
		 * The entry dialog is closed first, then any blocking game is forfeited, then expiry is
		 * checked, and only after that is the path chosen: a free game starts, or the paid flow
		 * opens.
		 */
		public void rightButton() {
                    
                    dismiss();
                    //Forfeit a game if necessary
                    while (ForfeitGameMessage.startingGameRequiresForfeit( saveGame )){
                            // A false return from the forfeit stops the entry entirely; the loop
                            // repeats because one forfeit may not be enough for a new game to be
                            // allowed.
                            if(!ForfeitGameMessage.forfeitGame( saveGame, GameSeries.Category.Normal ) )
                                    return;
                    }	
                    
                    // An ended tournament can't be entered
                    if(tournament.getTimeRemainingInSeconds() <= 0) {
                        
                        // The expiry check runs after the forfeit loop, so a tournament that ran
                        // out while the player was forfeiting still gets this message instead of a
                        // game.
                        AnimationDialog.createDialog(saveGame, "Tournament Expired", "This tournament has ended","","","ok").show();
                        return;
                    }

                    // If free tournament, start the match
                    if(tournament.getEntries(saveGame) == 0){
                        tournament.StartGame( saveGame );
                    }
                        
                    // otherwise show the fee dialog
                    else{
                        // The fee dialog recounts entries itself and shows the count in its title.
                        OnlineTournamentEntryFeeDialog entryFeeDialog = new OnlineTournamentEntryFeeDialog(saveGame, tournament);
                        entryFeeDialog.display();
                        return;
                    }
		}

		@Override
		protected AnimationSequence getCustomViewSequence(AnimationView parentView, AnimatedViewInfo viewInfo,
				AnimationView desiredAnimationView, Animation dialogAnimation) {

                    // The animation is filled in before the "content" sequence is returned, so the
                    // views load with tournament data already set.
                    SetupDialog(dialogAnimation);
                                    
                return dialogAnimation.getSequence( "content" );
		}		
		
		@Override
		public View didLoadView(AnimationView parentView, View loadedView,
				AnimatedViewInfo viewInfo) {
			// Only the "location" view is switched to untruncated display, so long venue names
			// show in full; every other view keeps its default mode.
			if(viewInfo.getIdentifier().equals("location"))
				((Label) loadedView).setDisplayMode(Label.DisplayMode.DONT_TRUNCATE);
			return super.didLoadView(parentView, loadedView, viewInfo);
		}
    @Override
    public void dismiss() {
        super.dismiss();
    }
    }

}

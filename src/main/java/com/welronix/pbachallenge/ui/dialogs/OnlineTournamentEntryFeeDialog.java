/*
 * Offers a player who already holds at least one entry another try at an online tournament, either
 * by paying the retry cost in premium currency or by watching an ad. The constructor preloads the
 * ad for this entry point so that it is ready before the player can choose. SetupDialog fills the
 * cost label and starts a half-second check that closes the dialog when the tournament ends. Both
 * success paths, a completed ad or a successful spend, dismiss this dialog and then start the
 * tournament game. Failure paths open a separate message dialog and leave this one open.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.DialogView;

public class OnlineTournamentEntryFeeDialog extends ContentDialog {
    
    SaveGame saveGame;
    OnlineTournament tournament;
    
    public OnlineTournamentEntryFeeDialog(SaveGame saveGame, OnlineTournament tournament) {
        super(saveGame);
        this.saveGame = saveGame;
        this.tournament = tournament;
        
        // Preloading here, while the dialog is still being built, gives the ad time to load before
        // watch() requests it for the same entry point.
        AdManager.preloadAd(saveGame, AdManager.Point.ONLINE_TOURNAMENT_ENTRY);
    }
    
    private void SetupDialog(Animation animation) {
        
        // The "^" after the number is the premium currency symbol, the same one used in the "Not
        // Enough ^" message.
        AnimationUtils.setPropertyInAllSequences(animation, "entryPinCost", AnimationSequence.Property.TEXT, tournament.getRetryCost() + " ^");
        
        // Unlike the entry dialog, this loop only watches for expiry; nothing here refreshes a
        // countdown label.
        addAction(new RepeatForeverAction(new SequenceAction(
                                            new WaitAction(0.5f),
                                            new CallFunctionAction(new Runnable() {
                                                @Override
                                                public void run() {
                                                    
                                                    if(tournament.getTimeRemainingInSeconds() <= 0){
                                                        delegate.dismiss();
                                                    }
                                                }
                                            }))));
    }
    
    @Override
    protected DialogDelegate createDelegate() {
        return new OnlineTournamentEntryFeeDialogDelegate();
    }

    @Override
    protected String getContentFileName() {
        return "dialogcontent_online_tournament_entry_fee.animation";
    }

    @Override
    protected String getDialogTitle() {
        int numEntries = tournament.getEntries(saveGame);
        // Singular is used unless the count is above one, so 1 gives "you already have 1 entry"
        // and 3 gives "you already have 3 entries".
        return "you already have " + numEntries + (numEntries > 1 ? " entries" : " entry");
    }

    @Override
    protected String getLeftButtonTitle() {
            return "cancel";
    }

    @Override
    protected String getRightButtonTitle() {
            // The right button gets an empty title, and this delegate defines no rightButton
            // handler.
            return "";
    }

    @Override
    protected void dialogWillAppear() {
        super.dialogWillAppear();
    }

    public class OnlineTournamentEntryFeeDialogDelegate extends DialogDelegate {

        public OnlineTournamentEntryFeeDialogDelegate() {
            super();
        }

        @Override
        protected AnimationSequence getCustomViewSequence(AnimationView parentView, AnimatedViewInfo viewInfo,
                        AnimationView desiredAnimationView, Animation dialogAnimation) {
            SetupDialog(dialogAnimation);
            return dialogAnimation.getSequence( "content" );
        }		
        
        private void watch() { 
            
            // The result arrives in a callback, so everything after the ad, including starting the
            // game, happens inside the listener and not after watchAd returns.
            AdManager.watchAd(saveGame, AdManager.Point.ONLINE_TOURNAMENT_ENTRY, new AdManager.WatchAdResultListener() {
                @Override
                public void watchAdFinished(SaveGame game, String placement, AdManager.WatchAdResult result) {
                    switch (result) {
                        case COMPLETED:
                            // Dismissing before StartGame closes the fee dialog before the game
                            // begins; the game is started for the save handed back by the
                            // callback.
                            dismiss();
                            tournament.StartGame( game );
                            
                            break;
                        case CONTENT_UNAVAILABLE:
                            // If the player picks "Retry" (OK), watch() is called again with a
                            // fresh listener, so repeated failures can loop through this dialog as
                            // often as the player retries.
                            final AnimationDialog d = AnimationDialog.createDialog(null, "Video unavailable", "Unable to load video.", "Try again?", "Retry", "Cancel");
                            d.showNonModal(new Runnable() {
                                @Override
                                public void run() {
                                    if (d.getResult() == DialogView.DialogResult.OK) {
                                        watch();
                                    }
                                }
                            });
                            break;
                        case LIMIT_REACHED:
                            // Reaching the ad limit shows the shared limit dialog and leaves this
                            // dialog open, so paying is still possible.
                            AdManager.showLimitReachedDialog(game);
                            break;
                        default:
                            // Any other result, such as the player leaving the ad early, does
                            // nothing and keeps the dialog open.
                            break;
                    }
                }
            });

        }
        
        private void pay() {
            
            // The spend charges the retry cost and passes the current entry count as a string
            // together with two fixed labels; only SUCCESS counts as paid.
            Currency.CurrencyResult result = saveGame.currency.premium.spend(tournament.getRetryCost(), "contestEntry", Integer.toString(tournament.getEntries(saveGame)), "contestEntryFee");

            if (result == Currency.CurrencyResult.SUCCESS) {
                dismiss();
                tournament.StartGame( saveGame );
            }else{
                // A failed spend leaves this dialog open behind the message, so the player can
                // still choose the video option it mentions.
                AnimationDialog dialog = AnimationDialog.createDialog(null, "Not Enough ^", "You can buy more ^ in the proshop or watch a video ad to enter this tournament", "", "ok", null);
                dialog.show();
            }
        }
        
        @Override
        public void dismiss() {
            super.dismiss();
        }
    }

}

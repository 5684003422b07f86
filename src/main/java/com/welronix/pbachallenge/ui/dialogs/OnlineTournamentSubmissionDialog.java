/*
 * Collects the player's email address and full name after a tournament so that an entry can be
 * submitted and a winner contacted. Both text fields are filled from shared preferences when the
 * delegate sets them up, and each edit is copied into the delegate's email and name fields. On
 * submit those values are checked. Valid ones are saved back to preferences, counted in the
 * player's tournament stats and sent with the player's in-game name. Invalid ones are logged to
 * Crashlytics in masked form, and a message asks the player to correct them.
 */
package com.welronix.pbachallenge.ui.dialogs;

import android.widget.EditText;

import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.Preferences;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;
import com.welronix.util.EmailValidationUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class OnlineTournamentSubmissionDialog extends ContentDialog {
	
        SaveGame SaveGame;
        private OnlineTournament tournament;
        
	public OnlineTournamentSubmissionDialog(SaveGame saveGame, OnlineTournament lastTournamentInfo) {
		super(saveGame);
                
                SaveGame = saveGame;
                // Holds the tournament whose id is counted in the stats and whose submitEntry is
                // called on a valid submit.
                tournament = lastTournamentInfo;
	}
	
	private void SetupDialog(final Animation animation) {
            
            
	}

	@Override
	protected DialogDelegate createDelegate() {
		return new OnlineTournamentSubmissionDialogDelegate();
	}

	@Override
	protected String getContentFileName() {
		return "dialogcontent_online_tournament_submit.animation";
	}

	@Override
	protected String getDialogTitle() {
		return "success";
	}
	
    @Override
    protected String getLeftButtonTitle() {
            return "cancel";
    }

    @Override
    protected String getRightButtonTitle() {
        return "submit";
    }

    @Override
    protected void dialogWillAppear() {
        super.dialogWillAppear();
    }
	
	public class OnlineTournamentSubmissionDialogDelegate extends DialogDelegate {
        /**
         * Field references are kept so onTextFieldTextChanged can tell by identity which field
         * changed.
         */
        private EditText textInputEmail;
        private EditText textInputName;
        private String email;
        private String name;
        
		public OnlineTournamentSubmissionDialogDelegate() {
			super();
		}
                
		public void rightButton(){
                    // Both checks must pass; the email format is left to EmailValidationUtil, and
                    // the name rule is in validateName.
                    if( EmailValidationUtil.validateEmail( email ) && validateName(name) ){
                        // Storing these values lets setupEditText prefill the same details the
                        // next time this dialog opens.
                        Preferences.getSharedPreferences().set( "userEmail", email);
                        Preferences.getSharedPreferences().set( "userRealName", name);
                        
                        // The entry is counted and the dialog dismissed before submitEntry runs,
                        // so an exception from the submission is only recorded in Crashlytics and
                        // does not undo either step.
                        saveGame.gameData.stats.incrementEntryForOnlineTournament( tournament.getId());
                        
                        dismiss();
                        try {
                            tournament.submitEntry(name, email, HumanPlayer.getSharedHumanPlayer().getName()); 
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                    }else{
                    	
                    	// remove personal information
                    	String modifiedEmail = email.replaceAll("[A-Za-z]","X");
                    	modifiedEmail = modifiedEmail.replaceAll("[0-9]", "0");

                    	String modifiedName = name.replaceAll("[A-Za-z]","X");
                    	modifiedName = modifiedName.replaceAll("[0-9]","0");
                    	
                    	FirebaseCrashlytics.getInstance().recordException(new RuntimeException("User attempted to submit invalid tournament entry. Email: " + modifiedEmail + ". Name: " + modifiedName + "."));
                         // The submission dialog stays open under this message, so the player can
                         // correct the fields and press submit again.
                         AnimationDialog d = AnimationDialog.createDialog(saveGame, "Incorrect Information", "Please provide a valid email address and first and last name. We need this information so that we can contact you if you win.", "", "ok", null);
                         d.show();

                        
                    }
		}
		
		@Override
		protected EditText setupEditText(Dictionary context, AnimationView animationView, AnimatedViewInfo info) {
			// Only "emailTextField" is handled as email; any other field identifier is handled as
			// the name field and prefilled from "userRealName".
			if (info.getIdentifier().equals("emailTextField")) {
                            email = Preferences.getSharedPreferences().getString("userEmail");
                            textInputEmail = super.setupEditText(context, animationView, info);
                            textInputEmail.setText( email);
                            return textInputEmail;
                        }else{
                            name = Preferences.getSharedPreferences().getString("userRealName");
                            textInputName = super.setupEditText(context, animationView, info);
                            textInputName.setText( name);
                            return textInputName;
                        }
			

            }
		
		@Override
		protected void onTextFieldTextChanged(EditText textField, CharSequence text,
				int start, int before, int count) {
			if(textField == textInputEmail) {
				// Any field that is not the stored email field updates the name, which matches the
				// two-field split in setupEditText.
				email = text.toString();
			}else{
                            name = text.toString();
			}
		}
		

		@Override
		protected AnimationSequence getCustomViewSequence(AnimationView parentView, AnimatedViewInfo viewInfo,
				AnimationView desiredAnimationView, Animation dialogAnimation) {

                    SetupDialog(dialogAnimation);
                                    
                return dialogAnimation.getSequence( "content" );
		}		
		
		@Override
		public void dismiss() {
			super.dismiss();
		}
                
                private boolean validateName(String name){
                    // A name passes only if it has at least four characters and its first space is
                    // neither the first nor the last character: "Jo Li" (space at 2 of 5) passes,
                    // while " Jon" and "Anna " fail.
                    if(name.length() >= 4 && name.indexOf(' ') > 0 && name.indexOf(' ') < name.length() - 1){
                        return true;
                    }else{
                        return false;
                    }
                }
	}

}

/*
 * Asks for a password in a full-screen scrolling dialog and turns cheats on when it matches. Each
 * edit stores the field's text in entered, and the keyboard's Enable action hides the keyboard and
 * schedules dismiss on the main thread. dismiss wraps entered in fixed text, hashes it with
 * SHA-512 and compares the result with CORRECT_RESULTS. A match enables cheats through CheatCodes,
 * anything else shows an Incorrect Password dialog, and the dialog closes either way.
 */
package com.welronix.pbachallenge.ui.dialogs;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class EnableCheatPasswordDialog extends FullScreenScrollingDialog {
    /**
     * Expected 64-byte SHA-512 digest; it can only match input wrapped with exactly the prefix and
     * suffix used in checkPassword.
     */
    private static final byte[] CORRECT_RESULTS = new byte[] { -16, -62, 126, -89, 45, -18, 87, -80, 5, 126, -97, -64,
            -83, 30, 37, -76, 82, 73, -7, -52, 23, -99, 35, -50, 123, -28, -56, 113, 50, 42, 122, -91, 80, 66, -96, -6,
            29, 33, -123, 77, 7, -30, -94, -94, -111, 50, -38, 75, -70, 112, -18, 47, 110, -59, -41, -90, 122, 84, 94,
            36, 3, 100, 73, -98 };

    private EditText passwordField;
    /**
     * Starts empty so checkPassword never concatenates null before the first edit.
     */
    private String entered = "";

    public EnableCheatPasswordDialog(SaveGame saveGame) {
        super(saveGame);
    }

    @Override
    protected String getAnimationFileName() {
        return "cheatDialog.animation";
    }

    @Override
    protected String getContentSequenceName() {
        return "cheatPrompt";
    }

    @Override
    protected FullScreenScrollingAnimationDelegate createDelegate() {
        return new CheatDialogDelegate();
    }

    private class CheatDialogDelegate extends FullScreenScrollingAnimationDelegate {
        @Override
        public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
            // Focus is requested only once the dialog_open sequence ends, and the request is
            // posted to the UI thread because EditText is an Android view.
            if (sequence.getName().equals("dialog_open")) {
                // Request focus for the password field on the UI thread.
                EditText editText = passwordField;
                Director.runOnUiThread(editText::requestFocus, false);
            }
            super.didFinishSequence(animationView, sequence);
        }

        @Override
        protected EditText setupEditText(Dictionary userInfo, AnimationView animationView,
                AnimatedViewInfo viewToReplace) {
            EditText editText = super.setupEditText(userInfo, animationView, viewToReplace);
            // Kept so didFinishSequence can focus this field later.
            passwordField = editText;

            editText.setHint("Password required");

            // Single-line mode makes the Enter key raise an editor action, which reaches
            // onTextFieldEditorAction, instead of inserting a newline.
            editText.setSingleLine();
            editText.setImeActionLabel("Enable", EditorInfo.IME_ACTION_NEXT);

            return editText;
        }

        @Override
        protected void onTextFieldTextChanged(EditText editText, CharSequence s, int start, int before, int count) {
            // Keeps the latest full text, so dismiss checks whatever is currently typed.
            entered = s.toString();
        }

        @Override
        protected boolean onTextFieldEditorAction(AnimationView animationView, AnimatedViewInfo field,
                TextView textView, int textViewActionID, KeyEvent textViewKeyEvent) {
            // Close the keyboard
            InputMethodManager imm = (InputMethodManager) ConcreteApplication.getConcreteApplication()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            }

            // Close the dialog later on the main thread
            Director.runOnMainThread("onTextFieldEditorAction", this::dismiss);
            // Returning true marks the editor action as handled.
            return true;
        }

        @Override
        public void dismiss() {
            // Every dismissal runs this check against the current text, not only the Enable
            // action.
            if (checkPassword()) {
                CheatCodes.setCheatsEnabled(true);
            } else {
                final String title = "Incorrect Password";
                final String message = "The password was incorrect.";
                AnimationDialog.createDialog(null, title, message, "", "OK", null).showModal();
            }
            super.dismiss();
        }

        private boolean checkPassword() {
            // Surround the entered text with fixed text before hashing
            String passStr = "F6xSACN1cQoFOkTMk1IINeOi8zA" + entered + "dYtYv5vibHr9JDtw80pU80Q";
            try {
                // The text is encoded with the platform default charset before hashing.
                byte[] hash = MessageDigest.getInstance("SHA-512").digest(passStr.getBytes());
                if (Arrays.equals(hash, CORRECT_RESULTS)) {
                    return true;
                }
            } catch (NoSuchAlgorithmException e) {
                // A missing SHA-512 provider returns false, so dismiss also shows Incorrect
                // Password after this error dialog.
                AnimationDialog.showDialog(null, "Error",
                        "Error checking password. This does not mean the password was incorrect", "", "OK", null);
                return false;
            }
            return false;
        }
    }
}

/*
 * Shows a feedback form built entirely in code and hands the finished report to the rest of the
 * app as a broadcast. onCreate converts margins to pixels and builds a scrolling RelativeLayout of
 * message, email and name fields plus a full-logs checkbox, prefilling email and name from shared
 * preferences. Submit runs validateFields, then fillInReportDataAndSubmit sends the
 * "SupportRequestSubmitted" intent, then doDismiss stores email and name and finishes; Cancel and
 * Back also go through doDismiss. The submitting flag blocks repeat submits and key-up Back while
 * a submit is under way.
 */
package com.welronix.pbachallenge.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.system.Preferences;
import com.welronix.util.EmailValidationUtil;
import com.welronix.util.Log;

public class SupportMessage extends Activity {
	/**
	 * View ids for the RelativeLayout rules below; each must be distinct and positive because
	 * rules refer to siblings by id.
	 */
	private static final int MESSAGE_ID = 1;
	private static final int DETAIL_ID = 2;
	private static final int CONTACT_INFO_ID = 3;
	private static final int EMAIL_LABEL_ID = 4;
	private static final int EMAIL_FIELD_ID = 5;
	private static final int NAME_LABEL_ID = 6;
	private static final int NAME_FIELD_ID = 7;
	private static final int CONTACT_INFO_USAGE_ID = 8;
	private static final int SUBMIT_BUTTON_ID = 9;
	private static final int PRIVACY_POLICY_ID = 10;
	private static final int CANCEL_ID = 11;
	private static final int SEND_FULL_LOGCAT_LABEL_ID = 12;
	private static final int SEND_FULL_LOGCAT_CHECKBOX_ID = 13;
	
	/**
	 * Indices into fields, not view ids.
	 */
	private static final int DETAIL_FIELD = 0;
	private static final int EMAIL_FIELD = 1;
	private static final int NAME_FIELD = 2;
	
	/**
	 * Character limits enforced by validateFields before anything is sent.
	 */
	private static final int MAX_MESSAGE_LENGTH = 50000;
	private static final int MAX_NAME_LENGTH = 250;
	private static final int MAX_EMAIL_LENGTH = 250;
	/**
	 * Substituted at submit time when the email field is blank; it is never written to
	 * preferences.
	 */
	private static final String DEFAULT_EMAIL = "anonymous@company.example";
	
	private EditText[] fields = new EditText[3];
	private CheckBox sendFullLogcatCheckbox;
	private int edgeMargin, controlPadding;
	/**
	 * True from a submit tap until validation fails; after a successful submit it stays true while
	 * the activity finishes.
	 */
	private boolean submitting;
	private TextView.OnEditorActionListener onEditorActionListener = this::onEditorAction;
	/**
	 * Public static flag set when the activity starts.
	 */
	public static boolean displayed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.setDefaultContext(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Must be set before makeSupportMessage, whose setMargins calls read them; at density 2.0
		// they become 40 and 16 pixels.
		edgeMargin=(int) (20 * dm.density);
		controlPadding = (int) (8 * dm.density);
		
		setContentView(makeSupportMessage());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		displayed = true;
	}

	private RelativeLayout.LayoutParams setMargins(RelativeLayout.LayoutParams lp, boolean top, boolean left, boolean bottom, boolean right) {
		// Android's order is left, top, right, bottom. A true side gets edgeMargin; a false top or
		// left gets 0 and a false right or bottom gets controlPadding, so setMargins(false, true,
		// false, false) gives left 20dp, top 0, right 8dp, bottom 8dp.
		lp.setMargins(left?edgeMargin:0, top?edgeMargin:0, right?edgeMargin:controlPadding, bottom?edgeMargin:controlPadding);
		return lp;
	}
	private RelativeLayout.LayoutParams setMargins(boolean top, boolean left, boolean bottom, boolean right) {
		return setMargins(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT), top, left, bottom, right);
	}
	private RelativeLayout.LayoutParams setMargins(RelativeLayout.LayoutParams lp) {
		// Default: edge margins on both sides, none on top, controlPadding below.
		return setMargins(lp, false, true, false, true);
	}
	private RelativeLayout.LayoutParams setMargins() {
		return setMargins(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	}
	
	private View makeSupportMessage() {
		FrameLayout superView = new FrameLayout(this);
		
		ScrollView scroll = new ScrollView(this);
		superView.addView(scroll);
		
		RelativeLayout layout = new RelativeLayout(this);
		// The ScrollView takes a single child, so every control goes into this RelativeLayout and
		// the whole form scrolls on small screens.
		scroll.addView(layout);
		
        TextView descriptionLabel = new TextView(this);
        descriptionLabel.setText("Please type a message to send us feedback. We will also receive information about your game to help fix issues.");
        descriptionLabel.setId(MESSAGE_ID);
        // Only the first control takes a top edge margin; the rest are placed by BELOW rules.
        layout.addView(descriptionLabel, setMargins(true, true, false, true));
       
        EditText descriptionField = new EditText(this);
        fields[DETAIL_FIELD] = descriptionField;
        descriptionField.setHint("Enter your feedback here");
        descriptionField.setId(DETAIL_ID);
        RelativeLayout.LayoutParams rlp = setMargins();
        rlp.width = RelativeLayout.LayoutParams.FILL_PARENT;
        rlp.addRule(RelativeLayout.BELOW, MESSAGE_ID);
        layout.addView(descriptionField, rlp);
        
        TextView contactInfo = new TextView(this);
        contactInfo.setText("If you would like us to respond, please provide an email address.");
        contactInfo.setId(CONTACT_INFO_ID);
        rlp = setMargins();
        rlp.addRule(RelativeLayout.BELOW, DETAIL_ID);
        layout.addView(contactInfo, rlp);
        
        TextView emailLabel = new TextView(this);
        emailLabel.setText("E-mail:");
        emailLabel.setId(EMAIL_LABEL_ID);
        rlp = setMargins(false, true, false, false);
        rlp.addRule(RelativeLayout.BELOW, CONTACT_INFO_ID);
        // Baseline alignment may name a view added later, since RelativeLayout resolves rules by
        // id at layout time.
        rlp.addRule(RelativeLayout.ALIGN_BASELINE, EMAIL_FIELD_ID);
        layout.addView(emailLabel, rlp);
        
        EditText emailField = new EditText(this);
        fields[EMAIL_FIELD] = emailField;
        emailField.setHint("Required for us to get back to you");
        String userEmail = Preferences.getSharedPreferences().getString("userEmail");
        emailField.setText(userEmail);
        emailField.setId(EMAIL_FIELD_ID);
        emailField.setGravity(Gravity.FILL_HORIZONTAL);
        // Only the email and name fields get the editor listener, which moves focus from email to
        // name.
        emailField.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT);
        emailField.setOnEditorActionListener(onEditorActionListener);
        rlp = setMargins(false, false, false, true);
        rlp.addRule(RelativeLayout.BELOW, CONTACT_INFO_ID);
        rlp.addRule(RelativeLayout.RIGHT_OF, EMAIL_LABEL_ID);
        rlp.width = RelativeLayout.LayoutParams.FILL_PARENT;
        layout.addView(emailField, rlp);
        
        TextView nameLabel = new TextView(this);
        nameLabel.setText("Name:");
        nameLabel.setId(NAME_LABEL_ID);
        rlp = setMargins(false, true, false, false);
        rlp.addRule(RelativeLayout.BELOW, EMAIL_FIELD_ID);
        rlp.addRule(RelativeLayout.ALIGN_BASELINE, NAME_FIELD_ID);
        layout.addView(nameLabel, rlp);
        
        EditText nameField = new EditText(this);
        fields[NAME_FIELD] = nameField;
        nameField.setHint("Optional");
        String userRealName = Preferences.getSharedPreferences().getString("userRealName");
        nameField.setText(userRealName);
        nameField.setId(NAME_FIELD_ID);
        nameField.setGravity(Gravity.FILL_HORIZONTAL);
        nameField.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
        nameField.setOnEditorActionListener(onEditorActionListener);
        rlp = setMargins(false, false, false, true);
        rlp.addRule(RelativeLayout.BELOW, EMAIL_FIELD_ID);
        // Aligning with the email field keeps both input columns flush even though the labels
        // differ in width.
        rlp.addRule(RelativeLayout.ALIGN_LEFT, EMAIL_FIELD_ID);
        rlp.addRule(RelativeLayout.RIGHT_OF, NAME_LABEL_ID);
        rlp.width = RelativeLayout.LayoutParams.FILL_PARENT;
        layout.addView(nameField, rlp);
        
        CheckBox sendFullLogcatCheckbox = new CheckBox(this);
        sendFullLogcatCheckbox.setId(SEND_FULL_LOGCAT_CHECKBOX_ID);
        rlp = setMargins(false, true, false, false);
        rlp.addRule(RelativeLayout.BELOW, NAME_FIELD_ID);
        rlp.addRule(RelativeLayout.ALIGN_BASELINE, SEND_FULL_LOGCAT_LABEL_ID);
        layout.addView(sendFullLogcatCheckbox, rlp);
        // The local variable shadows the field, so the field is assigned here for
        // fillInReportDataAndSubmit to read.
        this.sendFullLogcatCheckbox = sendFullLogcatCheckbox;
        
        TextView sendFullLogLabel = new TextView(this);
        sendFullLogLabel.setText("Send full device logs");
        sendFullLogLabel.setId(SEND_FULL_LOGCAT_LABEL_ID);
        rlp = setMargins(false, false, false, true);
        rlp.addRule(RelativeLayout.BELOW, NAME_FIELD_ID);
        rlp.addRule(RelativeLayout.RIGHT_OF, SEND_FULL_LOGCAT_CHECKBOX_ID);
        layout.addView(sendFullLogLabel, rlp);
        
        TextView contactInfoUsage = new TextView(this);
        contactInfoUsage.setText("This information will only be used to reply to you about your feedback.");
        contactInfoUsage.setId(CONTACT_INFO_USAGE_ID);
        rlp = setMargins();
        rlp.addRule(RelativeLayout.BELOW, SEND_FULL_LOGCAT_CHECKBOX_ID);
        layout.addView(contactInfoUsage, rlp);
        
        Button submit = new Button(this);
        submit.setText("Submit");
        submit.setOnClickListener(v -> submitClicked());
        submit.setId(SUBMIT_BUTTON_ID);
        rlp = setMargins();
        rlp.width = RelativeLayout.LayoutParams.FILL_PARENT;
        rlp.addRule(RelativeLayout.BELOW, CONTACT_INFO_USAGE_ID);
        layout.addView(submit, rlp);
        
        Button privacyPolicy = new Button(this);
        privacyPolicy.setText("Privacy Policy");
        privacyPolicy.setId(PRIVACY_POLICY_ID);
        privacyPolicy.setOnClickListener(v -> privacyPolicyClicked());
        rlp = setMargins();
        rlp.width = RelativeLayout.LayoutParams.FILL_PARENT;
        rlp.addRule(RelativeLayout.BELOW, SUBMIT_BUTTON_ID);
        layout.addView(privacyPolicy, rlp);
        
        Button cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        cancelButton.setId(CANCEL_ID);
        cancelButton.setOnClickListener(v -> doDismiss());
        // The last control gets the bottom edge margin so the form does not end flush with the
        // scroll bottom.
        rlp = setMargins(false, true, true, true);
        rlp.width = RelativeLayout.LayoutParams.FILL_PARENT;
        rlp.addRule(RelativeLayout.BELOW, PRIVACY_POLICY_ID);
        layout.addView(cancelButton, rlp);
			
	    ProgressBar bar = new ProgressBar(this);
	    bar.setIndeterminate(true);
        return superView;
	}
	
	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		int fieldIndex;
		// Finds the actioned view by identity among the three fields.
		for (fieldIndex = 0; fieldIndex < fields.length; fieldIndex++)
			if (v == fields[fieldIndex])
				break;
		if (fieldIndex > fields.length) {
			Log.w("Unknown field actioned!");
			return false;
		}
		
		// The message field has no listener, so only these two cases arise from it.
		if (fieldIndex == EMAIL_FIELD) {
			// Email field, so put cursor in name field
			fields[NAME_FIELD].requestFocus();
		} else if (fieldIndex == NAME_FIELD) {
			// Last field, so close the keyboard.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(fields[fieldIndex].getWindowToken(), 0);
		}
		
		// Returning true consumes the action so the default IME behaviour does not also run.
		return true;
	}
	
	private void fillInReportDataAndSubmit() {
		
		String email = fields[EMAIL_FIELD].getText().toString();
		// A blank email becomes DEFAULT_EMAIL only in the broadcast; the field text is untouched,
		// so saveUserInfo later removes the stored email.
		if (email.length() == 0)
			email = DEFAULT_EMAIL;
		
		String realName = fields[NAME_FIELD].getText().toString();

		String description = fields[DETAIL_FIELD].getText().toString();
		
		// The checkbox state travels as a boolean extra alongside the three strings.
		boolean sendFullLogcat = sendFullLogcatCheckbox.isChecked();
		
		Intent intent = new Intent();
		intent.setAction("SupportRequestSubmitted");
		// Restricting the package limits delivery to receivers inside this app.
		intent.setPackage(getPackageName());
		intent.putExtra("email", email);
		intent.putExtra("name", realName);
		intent.putExtra("message", description);
		intent.putExtra("sendFullLogcat", sendFullLogcat);
		
		sendBroadcast(intent);
	}
	
	private void saveUserInfo(String email, String realName) {
		// An empty value removes the key rather than storing an empty string, so the next form
		// shows the hint.
		if (!email.equals(""))
			Preferences.getSharedPreferences().set("userEmail", email);
		else
			Preferences.getSharedPreferences().remove("userEmail");

		if (!realName.equals(""))
			Preferences.getSharedPreferences().set("userRealName", realName);
		else
			Preferences.getSharedPreferences().remove("userRealName");
	}
	
	private void doDismiss() {
		// Stores whatever is in the fields, sent or not, before closing.
		saveUserInfo(fields[EMAIL_FIELD].getText().toString(), fields[NAME_FIELD].getText().toString());
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back through this callback dismisses without checking submitting, unlike onKeyUp.
		doDismiss();
	}

	private boolean validateFields() {
		// Checks run in this order and only the first failure is reported; an invalid email shows
		// its dialog even if the message is also empty.
		if (!EmailValidationUtil.emailIsValidOrEmpty(fields[EMAIL_FIELD].getText().toString())) {
			new AlertDialog.Builder(this).setTitle("Invalid email").setMessage("Please provide a valid email address, or leave the email field blank to remain anonymous.")
				.setNeutralButton("Ok", null).create().show();
			submitting = false;
		} else if (fields[DETAIL_FIELD].getText().toString().equals("")) {
			new AlertDialog.Builder(this).setTitle("Empty message").setMessage("Please write a message to describe the issue.")
				.setNeutralButton("Ok", null).create().show();
			submitting = false;
		} else if (fields[DETAIL_FIELD].getText().toString().length() > MAX_MESSAGE_LENGTH) {
			new AlertDialog.Builder(this).setTitle("Message too long").setMessage("Please shorten the message length to "+MAX_MESSAGE_LENGTH+" characters or less.")
				.setNeutralButton("Ok", null).create().show();
			submitting = false;
		} else if (fields[NAME_FIELD].getText().toString().length() > MAX_NAME_LENGTH) {
			new AlertDialog.Builder(this).setTitle("Name too long").setMessage("Please shorten the name length to "+MAX_NAME_LENGTH+" characters or less.")
				.setNeutralButton("Ok", null).create().show();
			submitting = false;
		} else if (fields[EMAIL_FIELD].getText().toString().length() > MAX_EMAIL_LENGTH) {
			new AlertDialog.Builder(this).setTitle("Email too long").setMessage("Please shorten the email length to "+MAX_EMAIL_LENGTH+" characters or less.")
				.setNeutralButton("Ok", null).create().show();
			submitting = false;
		}
		// Each failure clears submitting, so the returned flag is true only when submitClicked set
		// it and every check passed.
		return submitting;
	}
	
	private void submitClicked() {
		// Ignores taps while a submit is in progress; a failed validation resets the flag so the
		// user can retry.
		if (submitting)
			return;
		submitting = true;

		if (validateFields()) {
			fillInReportDataAndSubmit();
			// Dismissing right after the broadcast also stores the entered contact details.
			doDismiss();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While submitting, Back is swallowed instead of dismissing.
			if (submitting)
				return true;
			doDismiss();
			return true;
		} else
			return super.onKeyUp(keyCode, event);
	}
	
	private void privacyPolicyClicked() {
		// Opening the policy is blocked while a submit is in progress.
		if (submitting)
			return;
		
		String url = "https://www.company.example/privacy-policy/";
		final Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
		startActivity(i);
	}
}

package com.welronix.system.crashreport;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;

/**
 * The screen that asks the player whether to send a crash or error report. CrashReporting saves
 * the report to the crash note and starts this activity, after a crash in a fresh process, so it
 * reads everything back from the note.
 */
public class CrashReporter extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashReporting.setMainActivity(this);
		CrashReporting.loadReport();
		final Dictionary report = CrashReporting.getCurrentReport();

		final EditText description = new EditText(this);
		description.setHint(CrashReporting.customDetailHint != null ? CrashReporting.customDetailHint : "What were you doing when it happened? (optional)");

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(CrashReporting.customTitle != null ? CrashReporting.customTitle : (CrashReporting.notCrash ? "Error Report" : "Crash Report"))
				.setMessage(CrashReporting.customPrompt != null ? CrashReporting.customPrompt
						: "Sorry, the game ran into a problem. Please send us a report so we can fix it.")
				.setView(description)
				.setCancelable(false)
				.setPositiveButton("Send", (dialog, which) -> {
					report.put(CrashReporting.USER_DESCRIPTION_KEY, description.getText().toString());
					new Thread(() -> CrashReporting.doSubmitReport(report, true, () -> runOnUiThread(this::done))).start();
				})
				.setNegativeButton("Don't Send", (dialog, which) -> done());
		if (!CrashReporting.hideClearData) {
			builder.setNeutralButton("Clear Data", (dialog, which) -> {
				ConcreteApplication.resetApplicationData(ConcreteApplication.ResetLevel.CACHES_AND_SETTINGS);
				done();
			});
		}
		builder.show();
	}

	/**
	 * After a crash the process has nothing left to return to, so it ends here.
	 */
	private void done() {
		finish();
		if (!CrashReporting.continueAfterReport) {
			System.exit(0);
		}
	}
}

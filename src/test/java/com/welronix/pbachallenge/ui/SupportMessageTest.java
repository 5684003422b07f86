/*
 * Drives the SupportMessage activity through three submits: a bad email, then an empty message,
 * then a good form. A recursive walk of the window's decor view finds each field by its hint and
 * the button by its text. Each refusal is read from the latest alert dialog, which is then
 * cleared. After the good submit, the test checks that exactly one broadcast carries the three
 * fields as extras, that the activity finishes and that the email is stored in preferences.
 */
package com.welronix.pbachallenge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welronix.system.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The support form checks what the player typed before it sends anything: a bad email or an
 * empty message is refused with a dialog, and a good form is broadcast as a support request.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportMessageTest {
	@Test
	public void refusesABadEmailAndAnEmptyMessageThenSendsAGoodForm() {
		// setup() takes the activity through create, start and resume, so its views exist in the
		// window before they are searched.
		SupportMessage form = Robolectric.buildActivity(SupportMessage.class).setup().get();
		EditText message = field(form, "Enter your feedback here");
		EditText email = field(form, "Required for us to get back to you");
		EditText name = field(form, "Optional");

		message.setText("My ball stays in the gutter");
		// This address has no dot after the at sign, and the form refuses it as shown by the
		// dialog title checked next.
		email.setText("player@nowhere");
		submit(form);
		assertEquals("Invalid email", refusal());

		email.setText("player@example.com");
		message.setText("");
		submit(form);
		assertEquals("Empty message", refusal());
		// Neither refused submit broadcast anything, and the activity is still open for the player
		// to correct the form.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
		assertFalse(form.isFinishing());

		message.setText("My ball stays in the gutter");
		name.setText("Pat");
		submit(form);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals("SupportRequestSubmitted", sent.get(0).getAction());
		assertEquals("player@example.com", sent.get(0).getStringExtra("email"));
		assertEquals("Pat", sent.get(0).getStringExtra("name"));
		assertEquals("My ball stays in the gutter", sent.get(0).getStringExtra("message"));
		assertTrue(form.isFinishing());
		assertEquals("player@example.com", Preferences.getSharedPreferences().getString("userEmail"));
	}

	/** The title of the dialog that refused the form, which the player then closes. */
	private static String refusal() {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Clearing the recorded dialogs means a later submit that showed no dialog cannot pass by
		// reading this one again.
		ShadowDialog.reset();
		return dialog.getTitle().toString();
	}

	private static void submit(SupportMessage form) {
		view(form.getWindow().getDecorView(), Button.class, "Submit").performClick();
	}

	private static EditText field(SupportMessage form, String hint) {
		return view(form.getWindow().getDecorView(), EditText.class, hint);
	}

	/** The form's view of the given class that shows the text or hint. */
	private static <T extends TextView> T view(View view, Class<T> type, String text) {
		// Does a depth-first search in child order and returns the first view of the given class
		// whose text or hint equals the string, or null if none matches. The hint is checked for
		// null first, because contentEquals throws on a null argument.
		if (type.isInstance(view)) {
			TextView textView = (TextView) view;
			if (text.contentEquals(textView.getText()) || textView.getHint() != null && text.contentEquals(textView.getHint())) {
				return type.cast(view);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = view(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

package com.welronix.pbachallenge;

import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.StoreBehindCheck;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.regex.Pattern;

/**
 * What the system hands the app, from the start behind the store check (StartProgram with an
 * input script, each start in a JVM of its own): a pushed message, the reminders scheduled on
 * leaving and cancelled on return, the install referrer, kept while the app is away and handed to
 * analytics at the next start, the support form sent to the unreachable support service, and a
 * deep link.
 */
public class EntryPointsStartTest {
	@Test
	public void pushRemindersReferrerSupportAndDeepLink() throws Exception {
		Path data = Files.createTempDirectory("start-device");
		// The device's time zone puts the push just before its hours (7 am), so it waits for them.
		String first = start(data, timeZoneWhereItIs(LocalTime.of(6, 58)),
				"broadcast com.google.android.c2dm.intent.RECEIVE title=Bowl body=Lanes_open",
				"leave",
				"broadcast com.android.vending.INSTALL_REFERRER referrer=utm_source%3Dx%26utm_medium%3Dy",
				"alarms",
				"wait 150",
				"alarms",
				"return",
				"wait 2",
				"show",
				"alarms",
				"leave",
				"wait 2");
		assertTrue(first, first.contains("LocalNotificationsManager: Scheduling alarm title="));
		assertTrue(first, Pattern.compile("Input: alarms: [^\n]*not due for 17(27\\d\\d|2800) s: [^;]*pba-source=comeback_0").matcher(first).find());
		assertTrue(first, first.contains("\nNotification: Bowl: Lanes_open\n"));
		assertTrue(first, first.contains("\nInput: alarms: nothing to act on: no alarm is due\n"));
		String kept = new String(Files.readAllBytes(data.resolve("shared_prefs/InstallSource_prefs.xml")), StandardCharsets.UTF_8);
		assertTrue(kept, kept.contains(">utm_source=x&amp;utm_medium=y<"));

		// From the first game's pause screen: instructions, support, the form refused empty, then
		// sent; then a promo link, which the main menu opens when it appears.
		String second = start(data, "UTC",
				"tap BOWL", "wait 15", "tap NEXT", "wait 1", "tap NEXT", "wait 1", "tap OK", "wait 3",
				"tap Pause", "wait 3",
				"tap INSTRUCTIONS", "wait 2",
				"tap SUPPORT", "wait 1",
				"tap Submit",
				"show",
				"tap Ok",
				"type My ball stays in the gutter",
				"tap Submit", "wait 20",
				"show",
				"tap ok", "wait 1", "tap CLOSE", "wait 1",
				"open pbachallenge://deeplink?promo/WELCOME",
				"tap MAIN MENU", "wait 5",
				"show",
				"leave", "wait 2");
		assertTrue(second, second.contains("User property not sent: referrer = x / y\n"));
		assertTrue(second, second.contains("\nFront activity: SupportMessage\nDialog: title \"Empty message\""));
		assertTrue(second, second.contains("Support: Submitting support request\n"));
		assertTrue(second, second.contains("Created URL for service: https://support.gameservices.example/pbavc/requests\n"));
		assertTrue(second, second.contains("\n  Error submitting your request\n"));
		assertTrue(second, second.contains("\n  Enter a promo code\n"));
	}

	/** The zone whose clock shows about the given time now. */
	private static String timeZoneWhereItIs(LocalTime time) {
		long minutes = Duration.between(LocalTime.now(ZoneOffset.UTC), time).toMinutes();
		minutes = Math.floorMod(minutes + 12 * 60, 24 * 60) - 12 * 60;
		return String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
	}

	/**
	 * Runs StartProgram behind the store check for 10 seconds of the program's time, then the
	 * script, in a new JVM whose device is in the time zone. Scripts end away from the app, after
	 * time for what it writes on leaving, before the launcher keeps the data folder.
	 * @return what it printed.
	 */
	private static String start(Path data, String timeZone, String... script) throws IOException, InterruptedException {
		Path input = Files.createTempFile("input", ".txt");
		Files.write(input, String.join("\n", script).getBytes(StandardCharsets.UTF_8));
		return StartTest.start(data, 10, "user.timezone=" + timeZone, "start.storeData=" + StoreBehindCheck.STORE_DATA, "start.input=" + input);
	}
}

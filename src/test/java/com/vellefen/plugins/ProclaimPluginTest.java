/*
 * Drives the ProclaimPlugin actions through Host with JSON arguments, then checks the intent each
 * one starts and the status it answers with. Contact and calendar data arrive as a single JSON
 * object and come back as extras on an insert screen intent; the access requests need no
 * arguments. Most tests expect exactly one result per call, and onlyResult() checks that count
 * before returning it. Bad input, such as an unreadable start time or an unknown action, gets a
 * non-OK status.
 */
package com.vellefen.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;

import com.fenvivel.plugins.Host;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProclaimPluginTest {

	/**
	 * JUnit makes a new instance per test, so each test gets a fresh host and an empty results
	 * list.
	 */
	private final Host host = new Host();

	private PluginResult onlyResult() {
		assertEquals(1, host.results.size());
		return host.results.get(0);
	}

	@Test
	public void accessRequestsAnswerOk() {
		// Both access requests answer OK with no arguments, one result each.
		host.exec("ProclaimPlugin", "requestCalendarAccess", "[]");
		host.exec("ProclaimPlugin", "requestAddressBookAccess", "[]");
		assertEquals(2, host.results.size());
		for (PluginResult result : host.results) {
			assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		}
	}

	@Test
	public void createContactStartsInsertScreen() {
		host.exec("ProclaimPlugin", "createContact", "[{\"FirstName\":\"Ada\",\"LastName\":\"Lovelace\",\"Email\":\"ada@example.org\","
				+ "\"Website\":\"example.org\",\"PrimaryPhone\":\"555-1\",\"SecondaryPhone\":\"555-2\",\"FirstAddress\":\"1 Main St\","
				+ "\"SecondAddress\":\"Apt 2\",\"City\":\"Springfield\",\"State\":\"IL\",\"ZipCode\":\"62701\"}]");
		Intent intent = host.startedIntent();
		assertEquals(ContactsContract.Intents.Insert.ACTION, intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, intent.getData());
		assertEquals("Ada Lovelace", intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("ada@example.org", intent.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		// The website ends up under the generic DATA1 extra, since the insert intent has no
		// dedicated key for it.
		assertEquals("example.org", intent.getStringExtra(ContactsContract.Contacts.Data.DATA1));
		assertEquals("555-1", intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("555-2", intent.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
		// Each address part is followed by a space, so the expected postal text ends with one.
		assertEquals("1 Main St Apt 2 Springfield IL 62701 ", intent.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
		assertEquals(PluginResult.Status.OK.ordinal(), onlyResult().getStatus());
	}

	@Test
	public void createCalendarEventStartsInsertScreenWithRepeatRule() throws Exception {
		// A French default locale checks that the English month in RepeatUntilDate still parses.
		Locale.setDefault(Locale.FRANCE);
		host.exec("ProclaimPlugin", "createCalendarEvent", "[{\"Name\":\"Meeting\",\"Location\":\"Hall\",\"Description\":\"Talk\","
				+ "\"AllDay\":\"True\",\"Start\":\"2020-01-01T10:00:00\",\"End\":\"2020-01-01T11:30:00\",\"Repeat\":\"True\","
				+ "\"RepeatInterval\":\"EveryTwoWeeks\",\"RepeatUntilDate\":\"Jan 5, 2020\"}]");
		Intent intent = host.startedIntent();
		// The expected times come from parsing in the default time zone, the same local-time
		// reading the plugin is expected to use.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		assertEquals(Intent.ACTION_INSERT, intent.getAction());
		assertEquals(Events.CONTENT_URI, intent.getData());
		assertEquals("Meeting", intent.getStringExtra(Events.TITLE));
		assertEquals("Hall", intent.getStringExtra(Events.EVENT_LOCATION));
		assertEquals("Talk", intent.getStringExtra(Events.DESCRIPTION));
		assertTrue(intent.getBooleanExtra(Events.ALL_DAY, false));
		assertEquals(format.parse("2020-01-01T10:00:00").getTime(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(format.parse("2020-01-01T11:30:00").getTime(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
		// EveryTwoWeeks becomes a weekly rule with interval 2, and the until date is written as
		// yyyyMMdd.
		assertEquals("FREQ=WEEKLY;INTERVAL=2;UNTIL=20200105", intent.getStringExtra(Events.RRULE));
		assertEquals(PluginResult.Status.OK.ordinal(), onlyResult().getStatus());
	}

	@Test
	public void unreadableStartAnswersInvalidAction() {
		// An unparseable Start answers INVALID_ACTION and starts no intent.
		host.exec("ProclaimPlugin", "createCalendarEvent", "[{\"Name\":\"Meeting\",\"Start\":\"tomorrow\"}]");
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), onlyResult().getStatus());
		assertNull(host.startedIntent());
	}

	@Test
	public void unknownActionAnswersError() {
		// An action the plugin doesn't know answers ERROR and keeps no callback.
		host.exec("ProclaimPlugin", "deleteEverything", "[]");
		assertEquals(PluginResult.Status.ERROR.ordinal(), onlyResult().getStatus());
		assertFalse(onlyResult().getKeepCallback());
	}
}

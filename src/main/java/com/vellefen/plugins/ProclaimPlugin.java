/*
 * Turns Cordova calls from JavaScript into Android system "insert" screens for contacts and
 * calendar events. execute maps the action string to the enum, reads the first JSON argument,
 * copies each key that is present into Intent extras, launches the activity and reports success as
 * soon as the screen is started, before the user saves anything. Both access requests succeed at
 * once without asking for anything. The calendar path uses parseDateTimeString for start and end
 * times and parseRepeatEndDate for the recurrence end.
 */
package com.vellefen.plugins;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ProclaimPlugin extends CordovaPlugin {
	/**
	 * Constant names must match the JavaScript action strings exactly, because execute looks them
	 * up with valueOf.
	 */
	private enum Action { requestCalendarAccess, requestAddressBookAccess, createCalendarEvent, createContact  };

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// An action string with no matching constant makes valueOf throw IllegalArgumentException.
		Action act = Action.valueOf(action);
		String name = "";
		String email = "";
		String website = "";
		String primaryPhone;
		String secondaryPhone;
		String postalString = "";
		
		switch (act) {	
			case requestCalendarAccess:
			// Both access requests report success with no permission check.
			case requestAddressBookAccess:
				callbackContext.success();
				return true;
			
			case createContact:
				JSONObject contact = args.getJSONObject(0);
								
				// The name is built by concatenation, so FirstName "Ann" and LastName "Lee" give
				// "Ann Lee", while LastName alone gives " Lee" with a leading space.
				if (contact.has("FirstName")) { name = name + contact.getString("FirstName"); }
				if (contact.has("LastName")) { name = name + " " + contact.getString("LastName"); }		
				if (contact.has("Email")) { email = contact.getString("Email"); }				
				if (contact.has("Website")) { website = contact.getString("Website"); }	
				
				if (contact.has("PrimaryPhone")) {
					primaryPhone = contact.getString("PrimaryPhone");
				} else {
					primaryPhone = "";
				}
				
				if (contact.has("SecondaryPhone")) {
					secondaryPhone = contact.getString("SecondaryPhone");
				} else {
					secondaryPhone = "";
				}
				
				// Each address part is followed by a space, so FirstAddress "1 Main St" and City
				// "Springfield" give "1 Main St Springfield " with a trailing space.
				if (contact.has("FirstAddress")) { postalString = postalString + contact.getString("FirstAddress") + " "; }	
				if (contact.has("SecondAddress")) { postalString = postalString + contact.getString("SecondAddress") + " "; }	
				if (contact.has("City")) { postalString = postalString + contact.getString("City") + " "; }	
				if (contact.has("State")) { postalString = postalString + contact.getString("State") + " "; }	
				if (contact.has("ZipCode")) { postalString = postalString + contact.getString("ZipCode") + " "; }	
								
				Intent addContact = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
				
				// Empty strings are skipped, so the contact screen only gets the fields that were
				// sent.
				if (name.length() > 0) { addContact.putExtra(ContactsContract.Intents.Insert.NAME, name); }
				if (email.length() > 0) { addContact.putExtra(ContactsContract.Intents.Insert.EMAIL, email); }
				if (website.length() > 0) { addContact.putExtra(ContactsContract.Contacts.Data.DATA1, website); }
				if (primaryPhone.length() > 0) { addContact.putExtra(ContactsContract.Intents.Insert.PHONE, primaryPhone); }
				if (secondaryPhone.length() > 0) { addContact.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, secondaryPhone); }
				if (postalString.length() > 0) { addContact.putExtra(ContactsContract.Intents.Insert.POSTAL, postalString); }
				
				// success is sent once the contacts screen is launched, not when a contact is
				// saved.
				this.cordova.getActivity().startActivity(addContact);
				callbackContext.success();
				
				return true;
				
			case createCalendarEvent:
				JSONObject event = args.getJSONObject(0);
				
				Intent addEvent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
				
				if (event.has("Name")) { addEvent.putExtra(Events.TITLE, event.getString("Name")); }
				if (event.has("Location")) { addEvent.putExtra(Events.EVENT_LOCATION, event.getString("Location")); }
				if (event.has("Description")) { addEvent.putExtra(Events.DESCRIPTION, event.getString("Description")); }
				
				Log.d("ALLDAY", event.optString("AllDay"));
				
				// AllDay must be the exact string "True"; "true" or a missing key gives false.
				boolean allDay = (event.has("AllDay") && event.getString("AllDay").equals("True"));			
				addEvent.putExtra(Events.ALL_DAY, allDay);
								
				// A bad date string or a missing RepeatInterval or RepeatUntilDate throws here.
				// The method then returns false without starting the activity or calling the
				// callback.
				try {					
					if (event.has("Start")) { addEvent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, parseDateTimeString(event.getString("Start"))); }				
					if (event.has("End")) { addEvent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, parseDateTimeString(event.getString("End"))); }
					
					// With Repeat present, RepeatInterval "EveryTwoWeeks" and RepeatUntilDate "Jan
					// 5, 2020" yield "FREQ=WEEKLY;INTERVAL=2;UNTIL=20200105". An unrecognised
					// interval falls back to weekly with interval 1.
					if (event.has("Repeat")) { 
						String rrule = "";
						
						String repeatInterval = event.getString("RepeatInterval");
						String freq = "WEEKLY";
						String interval = "1";						
						if (repeatInterval.equals("EveryTwoWeeks")) {
							interval = "2";
						} else if (repeatInterval.equals("EveryMonth")) {
							freq = "MONTHLY";
						} else if (repeatInterval.equals("EveryDay")) {
							freq = "DAILY";
						} else if (repeatInterval.equals("EveryYear")) {
							freq = "YEARLY";
						}
						
						rrule += "FREQ=" + freq + ";";
						rrule += "INTERVAL=" + interval + ";";
						
						// ending
						rrule += "UNTIL=" + parseRepeatEndDate(event.getString("RepeatUntilDate"));
						
						addEvent.putExtra(Events.RRULE, rrule);
					}
				} catch (Exception e) {
					return false;
				}

				this.cordova.getActivity().startActivity(addEvent);
				callbackContext.success();
				
				return true;
		   
			default:
				return false;
		}	
	}	
	
	/**
	 * Returns epoch milliseconds for a string such as "2020-01-05T09:30:00". It is read in the
	 * device's default time zone and locale, because the format sets neither.
	 */
	private long parseDateTimeString(String dateString) throws ParseException {
		Log.d("DATESTRING", dateString);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		long result = f.parse(dateString).getTime();
		Log.d("EPOCH", Long.toString(result));
		return result;
	}
	
	// Converts e.g. "Jan 5, 2020" to the RRULE UNTIL form "20200105"
	private String parseRepeatEndDate(String dateString) throws ParseException {
		// Locale.US is needed so English month abbreviations such as "Jan" parse on devices set to
		// other languages.
		SimpleDateFormat endDateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.US);
		Date parsedDate = endDateFormat.parse(dateString);
		SimpleDateFormat untilFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
		return untilFormat.format(parsedDate);
	}
  
}

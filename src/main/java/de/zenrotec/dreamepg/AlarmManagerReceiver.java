/*
 * Schedules the background data-update alarm and a daily widget refresh, and after a reboot
 * decides whether a failed or missed update should be retried soon. onReceive reacts to boot,
 * clock and time-zone broadcasts. On boot, handleRetry runs first, and scheduleDataUpdate follows
 * only when it returns true. scheduleDataUpdate reads the enabled flag, interval and time of day
 * from the profile preferences and passes them to setupAlarm. setupAlarm stores the computed
 * firing time as "next_autoupdate", which handleRetry later compares with "last_autoupdate".
 * Retries use request code 124 and regular schedules 123, so the two are kept as separate pending
 * intents.
 */
package de.zenrotec.dreamepg;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.billing.ProfilePreferences;
import app.billing.ProfileSwitcher;
import app.database.DatabaseHelper;
import app.enigma2.AppSettings;
import app.widget.prime.PrimeWidgetProvider;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import org.apache.commons.lang3.time.DateUtils;

public class AlarmManagerReceiver extends BroadcastReceiver {
	/**
	 * Returns false after arranging a retry about one minute ahead, or true when normal scheduling
	 * should go on; with "check_resumeupdate" off it returns true at once.
	 */
	public static boolean handleRetry(Context context) {
		ProfilePreferences cachedPrefs = ProfilePreferences.initialize(context);
		String keyRetry = cachedPrefs.resolveKey("check_resumeupdate");
		
		boolean resume = cachedPrefs.getPrefs().getBoolean(keyRetry, true);
		
		if (resume) {
			ProfilePreferences cachedPrefsUpdate = ProfilePreferences.initialize(context);
			String key = cachedPrefsUpdate.resolveKey("lastUpdateFailed");
	
			boolean failed = cachedPrefsUpdate.getPrefs().getBoolean(key, false);
	
			// The failure flag is cleared right after being read, so the same failure is not seen
			// again on the next call unless something sets it again.
			ProfilePreferences.initialize(context).setBooleanPref("lastUpdateFailed", false);
	
			String lastUpdate = ProfilePreferences.initialize(context).getStringPref("last_autoupdate", null);
			String nextUpdate = ProfilePreferences.initialize(context).getStringPref("next_autoupdate", null);
	
			AppSettings.log("Last update: " + lastUpdate + " Next update: " + nextUpdate, false, false, false);
			// The date checks run only when no failure is already known and both timestamps are
			// non-empty; a ParseException is swallowed and leaves failed as it was read.
			if (!failed && nextUpdate != null && nextUpdate.length() > 0 && lastUpdate != null && lastUpdate.length() > 0) {
				try {
					Date d = DatabaseHelper.getDateTimeFormat().parse(nextUpdate);
					Date c = DatabaseHelper.getDateTimeFormat().parse(lastUpdate);
	
					Date compDate = new Date();
				
					// A next update that lies after the last one but is already in the past means
					// the scheduled run never completed.
					if (c.before(d) && d.before(compDate)) {
						AppSettings.log("Skipped update. Retrying.", false, false, false);
						failed = true;
					}
	
					Calendar cal = Calendar.getInstance();
					// For example, interval "2" gives checkdays 3. A next update at 14:00 on day
					// 10 becomes midnight of day 7, keeping d's seconds because SECOND is not
					// reset. A last update before that counts as too old.
					int checkdays = Integer.valueOf(ProfilePreferences.initialize(context).getStringPref("update_interval", "0")) + 1;
					cal.setTime(d);
					cal.add(Calendar.DAY_OF_YEAR, -1 * checkdays);
	
					cal.set(Calendar.MILLISECOND, 0);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
	
					if (c.getTime() < cal.getTimeInMillis()) {
						AppSettings.log("Last update too old. Retrying.", false, false, false);
						failed = true;
					}
				} catch (ParseException e) {
				}
	
			}
	
			if (failed) {
				AppSettings.log("Last update failed. Trying again", false, false, false);
	
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MINUTE, 1);
	
				ProfilePreferences.initialize(context).setBooleanPref("resumedUpdate", true);
	
				ProfilePreferences cachedPrefs2 = ProfilePreferences.initialize(context);
				String key2 = cachedPrefs2.resolveKey("check_dataupdate");
				// scheduleOnly is false, so an existing last_autoupdate does not push the retry a
				// whole interval ahead. If "check_dataupdate" is off, setupAlarm only cancels and
				// nothing is scheduled.
				setupAlarm(context, cachedPrefs2.getPrefs().getBoolean(key2, false), ProfilePreferences.initialize(context).getStringPref("update_interval", "0"), cal.getTimeInMillis(), false, 124);
	
				return false;
			}
		}
		return true;
	}

	/**
	 * Request code 123 identifies the regular schedule; handleRetry calls setupAlarm directly with
	 * 124.
	 */
	public static void setupAlarmDefault(Context context, boolean enabled, String interval, long time, boolean scheduleOnly) {
		setupAlarm(context, enabled, interval, time, scheduleOnly, 123);
	}
	
	/**
	 * Only the hour and minute of time are used, placed on today's date. The interval must be
	 * empty or parse as an int, otherwise parseInt throws. The widget alarm and the SET_ALARM
	 * event are set up even when enabled is false.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void setupAlarm(Context context, boolean enabled, String interval, long time, boolean scheduleOnly, int requestCode) {
		AppSettings.log("Alarm: setupAlarm: Time: " + time + " Enabled: "
				+ enabled + " Interval: " + interval, false, false, false);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Cancel existing data update alarm
		Intent intentDataUpdate = new Intent(context, AlarmReceiver.class);
		// The same target class and request code yield a pending intent that matches the one
		// already registered, so cancel removes the earlier alarm for this request code.
		PendingIntent pendingIntentDataUpdate = PendingIntent.getBroadcast(context, requestCode,
		    intentDataUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			alarmManager.cancel(pendingIntentDataUpdate);
		} catch (Exception e) {
		}

		if (enabled) {
			// Schedule alarm for background update
			Calendar calAlarm = Calendar.getInstance();
			calAlarm.setTimeInMillis(time);
			if (interval.length() > 0) {
				Calendar cNow = Calendar.getInstance();
				// An interval of "0" means every day (1), and "6" means every 7 days.
				int days = Integer.parseInt(interval) + 1;

				Calendar cAlarmTime = Calendar.getInstance();
				Calendar cRealAlarmTime = Calendar.getInstance();
				cRealAlarmTime.set(Calendar.HOUR_OF_DAY, calAlarm.get(Calendar.HOUR_OF_DAY));
				cRealAlarmTime.set(Calendar.MINUTE, calAlarm.get(Calendar.MINUTE));
				cRealAlarmTime.set(Calendar.SECOND, 0);

				String last_autoupdate = ProfilePreferences.initialize(context).getStringPref("last_autoupdate", "");
				if (last_autoupdate != null && last_autoupdate.length() > 0) {
					try {
						cAlarmTime.setTime(DateUtils.parseDate(last_autoupdate,
						    DatabaseHelper.getDateTimeFormat().getPattern()));

						// With scheduleOnly and a parseable last_autoupdate, the alarm moves a
						// full cycle ahead even if today's slot is still in the future; a parse
						// failure leaves it unshifted.
						if (scheduleOnly)
							cRealAlarmTime.add(Calendar.DAY_OF_YEAR, days);
					} catch (ParseException e1) {
					}
				}

				if (!cRealAlarmTime.after(cNow))
					cRealAlarmTime.add(Calendar.DAY_OF_YEAR, days);

				Intent intent = new Intent(context, AlarmReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
				    PendingIntent.FLAG_UPDATE_CURRENT);

				AppSettings.log("Alarm: Setting up data update alarm to: "
            		+ DatabaseHelper.getDateTimeFormat().format(cRealAlarmTime.getTime()) + ": "
				      + "Receiver: " + AlarmReceiver.class, false, false, false);

				AppSettings.scheduleExactAlarm(alarmManager, cRealAlarmTime.getTime(), pendingIntent);
				
				// handleRetry reads this value on the next boot to detect a missed run.
				ProfilePreferences.initialize(context).setStringPref("next_autoupdate", DatabaseHelper.getDateTimeFormat().format(cRealAlarmTime.getTime()));
			}
		}

		//Alarm for Widget-Update
		Intent widgetIntent = new Intent(context, PrimeWidgetProvider.class);
		widgetIntent.setAction("de.zenrotec.dreamepg.widget.prime.REFRESH_WIDGETS");
		PendingIntent pendingIntentWidget = PendingIntent.getBroadcast(context, 0, widgetIntent, 0);
		Calendar cNow = Calendar.getInstance();
		// The first widget refresh is at 00:10 tomorrow, then it repeats every 86,400,000 ms.
		cNow.add(Calendar.DAY_OF_YEAR, 1);
		cNow.set(Calendar.HOUR_OF_DAY, 0);
		cNow.set(Calendar.MINUTE, 10);
		int interval2 = 1000 * 60 * 60 * 24; // Update every 24 hours
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cNow.getTimeInMillis(), interval2,
		    pendingIntentWidget);

		// The event carries the time argument as passed, not the computed alarm time.
		AppSettings.getInstanceWithContext(context).firePropertyChange("SET_ALARM", time);
	}

	public void scheduleDataUpdate(Context context) {
		ProfilePreferences cachedPrefs = ProfilePreferences.initialize(context);
		String key = cachedPrefs.resolveKey("check_dataupdate");
		
		// Defaults are disabled, interval "0" and time 0, whose hour and minute come from the
		// epoch in the local zone.
		boolean enabled = cachedPrefs.getPrefs().getBoolean(key, false);
		String interval = ProfilePreferences.initialize(context).getStringPref("update_interval", "0");

		ProfilePreferences cachedPrefs2 = ProfilePreferences.initialize(context);
		String key2 = cachedPrefs2.resolveKey("update_time");
		
		setupAlarmDefault(context, enabled, interval, cachedPrefs2.getPrefs().getLong(key2, 0), false);
	}

	/**
	 * Clock and time-zone changes reschedule without the retry check, because the alarm time is
	 * derived from a local hour and minute. A boot also calls rescheduleAlarms(null) whatever
	 * handleRetry returns.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			AppSettings.log("Alarm: AlarmManagerReceiver: Received boot complete event", false, false, false);
			ProfileSwitcher.getInstance(context);
			
			if (handleRetry(context)) {
				scheduleDataUpdate(context);
			}
				
			AppSettings.getInstanceWithContext(context).rescheduleAlarms(null);
		} else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
			AppSettings.log("Alarm: AlarmManagerReceiver: Received time change event", false, false, false);
			scheduleDataUpdate(context);
		} else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
			AppSettings.log("AlarmManagerReceiver: Received timezone change event", false, false, false);
			scheduleDataUpdate(context);
		}
	}
}

/*
 * Foreground service that runs one data refresh against the Enigma2 receiver each time it is
 * started. onCreate and onStartCommand post an ongoing progress notification, and onStartCommand
 * then starts NetworkCheckTask, which probes the receiver's power state and host reachability off
 * the main thread before handing both results to runDataUpdate. runDataUpdate chooses what to
 * refresh from intent extras or, for auto updates, from profile preferences, writes status strings
 * into preferences, and enqueues an ordered chain of TaskManager tasks. StatusUpdateTask progress
 * steps sit between those tasks and share the notificationBuilder field. Whether the update is
 * queued, skipped or throws, the finally block schedules the next alarm and queues a
 * ServiceBindAction carrying this service.
 */
package de.zenrotec.dreamepg;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import de.zenrotec.tvh.player.R;

import app.task.NotificationTask;
import app.task.PlainTask;
import app.task.TimerUpdateTask;
import app.task.AutoTimerRefreshAction;
import app.task.ServiceBindAction;
import app.task.RefreshNotifyAction;
import app.task.BouquetChangeAction;
import app.task.SilentAction;
import app.task.SimpleAction;
import app.task.StatusUpdateTask;
import app.task.RecordingsUpdateTask;
import app.task.CoverUpdateTask;
import app.task.DataUpdateFinishedTask;
import app.task.ValueTask;
import app.task.TagsUpdateTask;
import app.task.Task;
import app.task.TaskManager;
import app.task.ProviderReloadTask;
import app.task.TimerCleanupTask;

import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;

import app.billing.ProfilePreferences;

import app.database.DatabaseHelper;
import app.data.ServiceList;

import org.apache.commons.lang3.time.FastDateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Started (not bound) service whose static fields expose update progress and running state to
 * other classes.
 */
public class BackgroundService extends Service {

	/**
	 * Reset to 0 and set to the channel count of the selected bouquets just before the EPG tasks
	 * are queued in runDataUpdate.
	 */
	public static int channelIndex = 0;
	public static int channelTotal = 0;
	public NotificationCompat.Builder notificationBuilder;
	/**
	 * Set true at the start of runDataUpdate; cleared on the skip path and in onDestroy, so on the
	 * normal path it stays true until the service is destroyed.
	 */
	public static boolean dataUpdateRunning = false;

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service is only driven through
		// startService intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Makes sure AppSettings has this service's context before showNotification reads settings
		// from it.
		AppSettings.getInstanceWithContext(this);
		showNotification();
	}

	@Override
	public void onDestroy() {
		// Any exception while clearing state or leaving the foreground is swallowed, so
		// destruction is never interrupted.
		try {
			dataUpdateRunning = false;
			AppSettings.log("BackgroundService: Stop dataupdate", false, false, false);
			stopForeground(true);
		} catch (Exception eLog) {
		}
	}

	/**
	 * Builds the ongoing notification and promotes the service to the foreground. It runs from
	 * both onCreate and onStartCommand, so every start re-posts it with progress reset to 0.
	 */
	public void showNotification() {
		// On Android O and later, a notification on the "default" channel id is only shown once
		// the channel exists, so the channels are created first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AppSettings.getInstanceWithContext(this).initNotificationChannels(this);
		}
			
		AppSettings.log("BackgroundService - showNotification", false, false, false);
		
		try {
			// Kept in a field because StatusUpdateTask and NotificationTask receive this builder
			// and update its progress and title while the queue runs.
			notificationBuilder = new NotificationCompat.Builder(this, "default");
			try {
				notificationBuilder.setContentTitle(getResources().getString(R.string.app_name))
						.setContentText(getResources().getString(R.string.autoupdate_start_msg));

				notificationBuilder.setSmallIcon(R.drawable.ic_swap_vertical_circle_white_24dp);

				// With dreamPlayerAlt set, the notification gets neither a tap target nor a cancel
				// button.
				if (!AppSettings.getInstanceWithContext(this).dreamPlayerAlt) {
					// Define what the notification should do when the user clicks it.
					Class mainActivity = MainActivityPlayer.class;

					// With auto update enabled, the tap targets this package's launcher activity;
					// a missing launch intent throws here and MainActivityPlayer is kept.
					if (AppSettings.getInstanceWithContext(this).autoUpdateEnabled) {
						try {
							String mainClass = getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent().getClassName();
							mainActivity = Class.forName(mainClass);
						} catch (Exception e) {
							// Fall back to the default main activity
						}
					}
					
					AppSettings.log("BackgroundService - mainActivity: " + mainActivity.getName(), false, false, false);

					// The same intent is used for the content and the cancel button
					Intent resultIntent = new Intent(this, mainActivity);
					resultIntent.setAction("DATAUPDATE");
					resultIntent.putExtra("DATAUPDATE", true);
					// INTENTID carries the formatted time at which this notification was built.
					String eventId = DatabaseHelper.getDateTimeFormat().format(new Date());
					resultIntent.putExtra("INTENTID", eventId);

					// The stack builder object will contain an artificial
					// back stack for the started Activity. This ensures
					// that navigating backward from the Activity leads
					// out of your app to the Home screen.
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
					// Adds the back stack for the Intent
					stackBuilder.addParentStack(mainActivity);
					// Adds the Intent to the top of the stack
					stackBuilder.addNextIntent(resultIntent);
					// Gets a PendingIntent containing the entire back
					// stack
					PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
					// replaces its extras with the newest INTENTID; the cancel button and a tap on
					// the notification both fire it.
					notificationBuilder.addAction(R.drawable.ic_close_white_18dp, getString(R.string.cancel), resultPendingIntent);
					notificationBuilder.setContentIntent(resultPendingIntent);
				}

				// Determinate bar with a maximum of 100, matching the percentages passed to the
				// StatusUpdateTask steps; the EPG phase later changes the maximum to channelTotal.
				notificationBuilder.setProgress(100, 0, false);
				
				Notification notification = notificationBuilder.build();
				// FLAG_NO_CLEAR keeps the user from swiping the notification away while the update
				// runs.
				notification.flags |= Notification.FLAG_NO_CLEAR;

				// The same id 1000 is used in the fallback, so a repeat start replaces the
				// notification rather than adding a second one.
				startForeground(1000, notification);
			} catch (Exception e) {
				AppSettings.logError("BackgroundService showNotification error. Trying fallback.", e);
				// The fallback replaces the field with a bare builder that has no title, text or
				// tap action, and later tasks update that one.
				notificationBuilder = new NotificationCompat.Builder(this, "default");
				notificationBuilder.setSmallIcon(R.drawable.ic_swap_vertical_circle_white_24dp);
				startForeground(1000, notificationBuilder.build());
			}
			AppSettings.log("BackgroundService - showNotification done", false, false, false);
		} catch (Exception e) {
			AppSettings.logError("BackgroundService showNotification error 2", e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		AppSettings.log("BackgroundService - onStartCommand()", false, false, false);
		
		showNotification();
		// The probe must finish before runDataUpdate starts; START_NOT_STICKY means the system
		// does not restart the service after killing it.
		new NetworkCheckTask(BackgroundService.this, intent).execute();
		return Service.START_NOT_STICKY;
	}

	/**
	 * The Boolean result is unused (doInBackground returns null); the probe results travel to
	 * onPostExecute through the two fields.
	 */
	public class NetworkCheckTask extends AsyncTask<String, Void, Boolean> {

		public BackgroundService svc = null;
		public boolean receiverConnected = false;
		public boolean hostReachable = false;
		public final Intent intent;

		public NetworkCheckTask(BackgroundService svc, Intent intent) {
			this.svc = svc;
			this.intent = intent;
		}

		@Override
		public Boolean doInBackground(String... params) {

			AppSettings.log("Checking network connection", false, false, false);
			
			// Ensure we have device info before continuing
			if (Enigma2Client.getInstance().getDeviceInfoFromPrefs() == null) {
				AppSettings.log("No device info..", false, false, false);
				try {
					Thread.sleep(5*1000);
				} catch (InterruptedException e) {
				}
			} else {
				AppSettings.log("Got device info..", false, false, false);
			}
			
			receiverConnected = Enigma2Client.getInstance().isPowerOn();
			// Reachability is tested against the profile's internal host preference, with an empty
			// string as the default.
			hostReachable = Enigma2Client.getInstance().isHostReachable(ProfilePreferences.getInstance().getStringPref("edittext_host_internal", ""));
			
			return null;
		}

		@Override
		public void onPostExecute(Boolean result) {
			// Runs on the main thread. Note the order: hostReachable becomes isConnected and the
			// receiver's power state becomes zapAllowed.
			svc.runDataUpdate(hostReachable, receiverConnected, intent);
		}

	}

	@SuppressWarnings("deprecation")
	public void runDataUpdate(boolean isConnected, boolean zapAllowed, Intent intent) {
		
		// Every task queued here uses BACKGROUND priority, except the free-space check, which uses
		// NORMAL.
		Task.Priority priority = Task.Priority.BACKGROUND;
		dataUpdateRunning = true;
		
		boolean autoUpdate = false;
		
		try {
			AppSettings.logMessage("BackgroundService: Start dataupdate");

			// Cleared at the start of each run; it is set again only when an auto update is
			// skipped.
			ProfilePreferences.initialize(this).setBooleanPref("lastUpdateFailed", false);

			AppSettings.getInstanceWithContext(this).checkAutoUpdate(this, false);

			// zap_before "3" or "7" selects a zap variant directly. Auto updates also accept "2"
			// for the 3 variant and "6" for the 7 variant, and "4" selects the 3 variant when the
			// receiver is on and the app is not limited. For example, "2" gives true on an auto
			// update and false on a manual one.
			boolean zapBeforeUpdate3 = "3".equals(ProfilePreferences.initialize(this).getStringPref("zap_before", "0"));
			boolean zapBeforeUpdate7 = "7".equals(ProfilePreferences.initialize(this).getStringPref("zap_before", "0"));

			// For a manual start every default is false, so only extras set to true select
			// content; for auto updates these values are overwritten from preferences below.
			// check_autoupdatedirs forces movie locations on in both cases.
			autoUpdate = "true".equals(intent.getStringExtra("AUTO_UPDATE"));		
			boolean updateBouquets = intent.getBooleanExtra("UPDATE_BOUQUETS", autoUpdate);
			boolean updateTimer = intent.getBooleanExtra("UPDATE_TIMER", autoUpdate);
			boolean updateEpg = intent.getBooleanExtra("UPDATE_EPG", autoUpdate);
			boolean updateCover = intent.getBooleanExtra("UPDATE_COVER", false);
			boolean updateMovies = intent.getBooleanExtra("UPDATE_MOVIES", autoUpdate && !AppSettings.getInstanceWithContext(this).isLimited());
			boolean updateMovieLocations = intent.getBooleanExtra("UPDATE_MOVIELOCATIONS", autoUpdate && !AppSettings.getInstanceWithContext(this).isLimited()) || ProfilePreferences.getInstance().getBooleanPref("check_autoupdatedirs", false);
			boolean updateMovieLink = intent.getBooleanExtra("UPDATE_MOVIELINK", autoUpdate && !AppSettings.getInstanceWithContext(this).isLimited());
			boolean updateTags = intent.getBooleanExtra("UPDATE_TAGS", autoUpdate && !AppSettings.getInstanceWithContext(this).isLimited());
			boolean updateProvider = intent.getBooleanExtra("UPDATE_PROVIDER", autoUpdate && !AppSettings.getInstanceWithContext(this).isLimited());
			String profileBeforeUpdate = intent.getStringExtra("PROFILE_BEFORE");
			String profileUseForUpdate = intent.getStringExtra("PROFILE_USED");
	
			AppSettings.logMessage("BackgroundService isConnected: " + isConnected);
	
			ProfilePreferences.initialize(this).setStringPref("updateError", "");

			// A non-numeric PROFILE_USED makes Integer.valueOf throw; the outer catch then stores
			// "Failed" and the finally block still runs.
			if (autoUpdate && profileUseForUpdate != null && profileUseForUpdate.length() > 0) {
				AppSettings.logMessage("Setting profile to use for autoupdate to: " + Integer.valueOf(profileUseForUpdate));
				ProfilePreferences.initialize(this).setActiveProfile(Integer.valueOf(profileUseForUpdate));
			}
	
			// Auto update: the content to update is taken from the preferences
			if (autoUpdate) {
	
				updateTimer = ProfilePreferences.initialize(this).getBooleanPref("DATAUPDATE_CONTENT_TIMER", true);
				updateBouquets = ProfilePreferences.initialize(this).getBooleanPref("DATAUPDATE_CONTENT_BOUQUETS", true);
				updateEpg = ProfilePreferences.initialize(this).getBooleanPref("DATAUPDATE_CONTENT_EPG", true);
				updateCover = ProfilePreferences.initialize(this).getBooleanPref("DATAUPDATE_CONTENT_COVER", false);
				updateMovies = ProfilePreferences.initialize(this).getBooleanPref("DATAUPDATE_CONTENT_MOVIES", !AppSettings.getInstanceWithContext(this).isLimited());
				updateMovieLocations = ProfilePreferences.initialize(this).getBooleanPref("DATAUPDATE_CONTENT_MOVIELOCATIONS", false) || ProfilePreferences.getInstance().getBooleanPref("check_autoupdatedirs", false);
				updateTags = ProfilePreferences.initialize(this).getBooleanPref("DATAUPDATE_CONTENT_TAGS", !AppSettings.getInstanceWithContext(this).isLimited());
				updateProvider = ProfilePreferences.initialize(this).getBooleanPref("DATAUPDATE_CONTENT_PROVIDER", false);
	
			}
	
			// This status and start time are later overwritten with "Skipped (...)" or "Failed"
			// when those paths are taken.
			ProfilePreferences.initialize(this).setStringPref("updateStatus", "Started");
			ProfilePreferences.initialize(this).setStringPref("updateStatusStart", DatabaseHelper.getWeekdayDateTimeFormat().format(new Date()));
	
			if (!zapBeforeUpdate3 && autoUpdate)
				zapBeforeUpdate3 = "2".equals(ProfilePreferences.initialize(this).getStringPref("zap_before", "0"));
	
			if (!zapBeforeUpdate7 && autoUpdate)
				zapBeforeUpdate7 = "6".equals(ProfilePreferences.initialize(this).getStringPref("zap_before", "0"));
	
			// handle wakeup before zap timer
			if (!zapBeforeUpdate3 && zapAllowed) {
				zapBeforeUpdate3 = "4".equals(ProfilePreferences.initialize(this).getStringPref("zap_before", "0")) && !AppSettings.getInstanceWithContext(this).isLimited();
			}
			
			
			// A resumed auto update never zaps or wakes the receiver; the flag is reset in the
			// finally block.
			if (autoUpdate && ProfilePreferences.initialize(this).getBooleanPref("resumedUpdate", false)) {
				AppSettings.logMessage("Ignoring zap before because resumed update");
				zapBeforeUpdate7 = false;
				zapBeforeUpdate3 = false;
			}
			
			if (isConnected) {
				// Check whether we should ignore the update based on the status, profile
				// or network state
				try {

					// Inside this block isConnected is true, so only the active marker decides.
					// Clearing it also drops back to profile 0 unless the app is limited.
					if (autoUpdate && (ProfilePreferences.initialize(this).isActiveMarkerEnabled() || !isConnected)) {
						AppSettings.logMessage("Ignoring Offline state Offline: " + ProfilePreferences.initialize(this).isActiveMarkerEnabled());

						if (!AppSettings.getInstanceWithContext(this).isLimited())
							ProfilePreferences.initialize(this).setActiveProfile(0);

						ProfilePreferences.initialize(this).setActiveMarkerEnabled(false);
					}

					// With check_autoupdate_onlystandard (default true), an auto update on a
					// profile other than 0 is turned into a skip. For example, a limited app with
					// the marker set keeps its profile, say 2, and is skipped as "Skipped
					// (Offline)".
					if (autoUpdate && ProfilePreferences.initialize(this).getBooleanPref("check_autoupdate_onlystandard", true)) {
						if (ProfilePreferences.initialize(this).getActiveProfile() != 0) {
							AppSettings.logMessage("Skipping autoupdate because not connected to default profile: " + ProfilePreferences.initialize(this).getActiveProfile() + " Offline: " + ProfilePreferences.initialize(this).isActiveMarkerEnabled());
							if (ProfilePreferences.initialize(this).isActiveMarkerEnabled())
								ProfilePreferences.initialize(this).setStringPref("updateStatus", "Skipped (Offline)");
							else
								ProfilePreferences.initialize(this).setStringPref("updateStatus", "Skipped (Profile)");
							isConnected = false;
						}
					}
				} catch (Exception e) {
					// A failure in these checks is recorded, but isConnected stays true, so the
					// update still proceeds.
					ProfilePreferences.initialize(this).setStringPref("updateStatus", "Failed");
					ProfilePreferences.initialize(this).setStringPref("updateError", e.getMessage());
				}
	
			}
	
			// Skip path: it queues a finished task with no wakeup and profile -1, releases the
			// wake lock, and flags failed auto updates. The return still passes through the
			// finally block.
			if (!isConnected) {
	
				AppSettings.logMessage("Not connected to receiver. Skipping update.");
				
				TaskManager.getInstanceForContext(this).addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED " + new Date().getTime(), priority, false, -1));
				
				AppSettings.getInstanceWithContext(this).releaseWakeLock();
				
				if (autoUpdate) {
					ProfilePreferences.initialize(this).setBooleanPref("lastUpdateFailed", true);
				}
				
				dataUpdateRunning = false;
				return;
	
			}
	
			boolean isWakeupSent = false;
	
			// Perform wakeup if required
			if (zapBeforeUpdate3 && zapAllowed) {
				try {
	
					Enigma2Client.getInstance().setPowerState(Enigma2Client.PowerAction.WAKEUP);
					isWakeupSent = true;
	
				} catch (Exception e) {
					ProfilePreferences.initialize(this).setStringPref("updateError", e.getMessage());
				}
			}
			
			// Bouquets
			TaskManager.getInstanceForContext(this).addTask(new StatusUpdateTask("Status Update 1", priority, getString(R.string.update_bq), notificationBuilder, 10));
			// Each StatusUpdateTask is queued just before the work it labels, with 10, 20, 50, 70,
			// 80, 90, 95 and 100 on the 0–100 scale. Bouquets are always refreshed when the app is
			// limited, whatever the setting says.
			if (updateBouquets || AppSettings.getInstanceWithContext(this).isLimited())
				TaskManager.getInstanceForContext(this).addTask(new BouquetChangeAction("Bouquet Update", priority, false));
	
			TaskManager.getInstanceForContext(this).addTask(new StatusUpdateTask("Status Update 2", priority, getString(R.string.update_channels), notificationBuilder, 20));
			
			// EPG
	
			if (updateEpg) {
				// Determine bouquets for which the EPG should be updated
				List<String> epgList = new ArrayList<String>();
				if (autoUpdate) {
					// A comma-separated list of bouquet names in which "#31#" stands for a comma
					// inside a name. For example, "News#31#Sports,Movies" yields "News,Sports" and
					// "Movies", and the default "ALL" selects every bouquet. Manual updates leave
					// the list empty and select bouquets through boolean extras keyed by bouquet
					// name.
					String prefIds = ProfilePreferences.initialize(this).getStringPref("DATAUPDATE_CONTENT_EPG_DETAILS", "ALL");
					String ids[] = prefIds.split(",");
					for (String id : ids) {
						epgList.add(id.replace("#31#", ","));
					}
	
				}
	
				List<ServiceList> bqList = AppSettings.getInstanceWithContext(this).getBouquets();
	
				int channelTotalIgnored = 0;
				// Determine number of channels
				for (ServiceList bq : bqList) {
					// The same selection test is repeated when queueing, and the two must stay
					// identical for the total to match the tasks. For example, selected bouquets
					// with 40 and 25 plain items give channelTotal 65.
					if (intent.getBooleanExtra(bq.getChannelName(), false) || epgList.indexOf(bq.getChannelName()) >= 0 || epgList.indexOf("ALL") >= 0) {
						channelTotalIgnored += bq.getPlainItems().size();
					}
				}
	
				// Update EPG for each bouquet
				channelIndex = 0;
				channelTotal = channelTotalIgnored;
				
				// From here the notification's progress maximum is the channel count instead of
				// 100.
				AppSettings.getInstanceWithContext(this).firePropertyChange("START_DATA_UPDATE", channelTotal);
				
				notificationBuilder.setContentTitle(getString(R.string.update_channels));
				notificationBuilder.setProgress(channelTotal, 0, false);
	
				// -1 means no per-bouquet channel limit; limited apps pass 20 to each
				// NotificationTask.
				int limit = -1;
				if (AppSettings.getInstanceWithContext(this).isLimited())
					limit = 20;
	
				// TaskManager.progressId is reset while queueing, for every bouquet including
				// unselected ones, not when the tasks run.
				for (ServiceList bq : bqList) {
					
					// Reset progress id
					TaskManager.progressId = 0;
					
					if (intent.getBooleanExtra(bq.getChannelName(), false) || epgList.indexOf(bq.getChannelName()) >= 0 || epgList.indexOf("ALL") >= 0) {
						TaskManager.getInstanceForContext(this).addTask(new NotificationTask("EPG Update " + bq.getChannelName(), priority, bq, zapBeforeUpdate3, zapBeforeUpdate7, isWakeupSent, notificationBuilder, channelTotal, limit));
					}
				}
	
				// Refresh the widget
				TaskManager.getInstanceForContext(this).addTask(new PlainTask("Widget Refresh Trigger", priority));
			}
			
			// Timer
			
			if (!AppSettings.dvbPlayerActive) {
				// No timer status step is shown while the DVB player is active, although the timer
				// tasks below are still queued.
				TaskManager.getInstanceForContext(this).addTask(new StatusUpdateTask("Status Update 3", priority, getString(R.string.update_timer), notificationBuilder, 50));
			}
			
			// Records the time the auto update was queued, not when it completed.
			if (autoUpdate)
				ProfilePreferences.initialize(this).setStringPref("last_autoupdate", DatabaseHelper.getDateTimeFormat().format(new Date()));
	
			if (autoUpdate && ProfilePreferences.getInstance().getBooleanPref("check_timercleanup", false))
				TaskManager.getInstanceForContext(this).addTask(new TimerCleanupTask("Timer Cleanup", priority));
	
			if (updateTimer) {
				TaskManager.getInstanceForContext(this).addTask(new TimerUpdateTask("Timer Update", priority));
		
				// AutoTimer refresh follows a timer update only when check_autotimer (default
				// true) is on and the app is not limited.
				if (ProfilePreferences.getInstance().getBooleanPref("check_autotimer", true) && !AppSettings.getInstanceWithContext(this).isLimited()) {
					TaskManager.getInstanceForContext(this).addTask(new AutoTimerRefreshAction("AutoTimer Update", priority));
				}
			}
	
			// The NO_MOVIES_UPDATE extra suppresses both the movie-location and the movie refresh
			// below, even when auto update or preferences enable them.
			TaskManager.getInstanceForContext(this).addTask(new StatusUpdateTask("Status Update 4",  priority, getString(R.string.update_recordings), notificationBuilder, 70));
			
			if (autoUpdate)
				TaskManager.getInstanceForContext(this).addTask(new ValueTask("Notification stop auto update", priority, 222, "", "", true));
	
			// Movie Locations
			
			if (updateMovieLocations && !intent.getBooleanExtra("NO_MOVIES_UPDATE", false))
				TaskManager.getInstanceForContext(this).addTask(new SilentAction("Movie Locations Update", priority, true));
	
			// Movies
			
			if (updateMovies && !intent.getBooleanExtra("NO_MOVIES_UPDATE", false))
				TaskManager.getInstanceForContext(this).addTask(new RecordingsUpdateTask("Movie Update", priority, null, true));
			
			// Tags
			
			TaskManager.getInstanceForContext(this).addTask(new StatusUpdateTask("Status Update 5", priority, getString(R.string.update_tags), notificationBuilder, 80));
			if (updateTags)
				TaskManager.getInstanceForContext(this).addTask(new TagsUpdateTask("Tags Update", priority));
	
			// Cover
			
			TaskManager.getInstanceForContext(this).addTask(new StatusUpdateTask("Status Update 6", priority, getString(R.string.update_cover), notificationBuilder, 90));
			if (updateCover)
				TaskManager.getInstanceForContext(this).addTask(new CoverUpdateTask("Cover Update", priority));
	
			// Movielink
			
			TaskManager.getInstanceForContext(this).addTask(new StatusUpdateTask("Status Update 8", priority, getString(R.string.update_recordings), notificationBuilder, 95));
			if (updateMovieLink) {
				// The first flag is true when timers or movies were refreshed, the second when EPG
				// or movies were.
				TaskManager.getInstanceForContext(this).addTask(new RefreshNotifyAction("Movie Link", priority, updateTimer || updateMovies, updateEpg || updateMovies, false));
			}
	
			TaskManager.getInstanceForContext(this).addTask(new StatusUpdateTask("Status Update 9", priority, getString(R.string.update_complete), notificationBuilder, 100));
			// Provider reload is queued after the 100% status step.
			if (updateProvider)
				TaskManager.getInstanceForContext(this).addTask(new ProviderReloadTask("Provider Update", priority));
	
			// Profile to switch back to after the update
			int profileBefore = -1;
			
			// -1, the same value used on the skip path, is passed when PROFILE_BEFORE is absent or
			// empty.
			if (profileBeforeUpdate != null && profileBeforeUpdate.length() > 0) {
				profileBefore = Integer.valueOf(profileBeforeUpdate);
			}
			
			TaskManager.getInstanceForContext(this).addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED " + new Date().getTime(), priority, isWakeupSent, profileBefore));
	
			// Checks if the network directories still have enough space left
			if (!ProfilePreferences.getInstance().getStringPref("movie_freespace", "10").equals("-1") && !AppSettings.getInstanceWithContext(this).isLimited()) {
				TaskManager.getInstanceForContext(this).addTask(new SimpleAction("FreeSpaceCheck", Task.Priority.NORMAL));
			}
			
		} catch (final Exception e) {
			AppSettings.logMessage(e.getMessage());
			// Any failure while queueing stops further queueing, but tasks already added stay in
			// the TaskManager queue.
			ProfilePreferences.initialize(this).setStringPref("updateStatus", "Failed");
			ProfilePreferences.initialize(this).setStringPref("updateError", e.getMessage());
		} finally {
			// Setup next alarm
			AlarmManagerReceiver.setupAlarmDefault(this, ProfilePreferences.initialize(this).getBooleanPref("check_dataupdate", false), ProfilePreferences.getInstance().getStringPref("update_interval", "0"), ProfilePreferences.initialize(this).getLongPref("update_time", 0), autoUpdate);
			TaskManager.getInstanceForContext(this).addTask(new ServiceBindAction("Stop Service " + new Date().getTime(), priority, this));
			ProfilePreferences.initialize(this).setBooleanPref("resumedUpdate", false);
		}

	}

	@Override
	public void attachBaseContext(Context base) {
		try {
			// Wraps the base context with the app's language setting; if that throws, the
			// exception is only logged.
			super.attachBaseContext(AppSettings.applyLanguage(base));
		} catch (Exception e) {
			AppSettings.logError("Exception in attachBaseContext", e);
		}
	}
}

/*
 * Runs when the data-update alarm fires. It switches to profile 0 unless
 * AppSettings.dreamPlayerAlt is set, disables the active marker, runs checkAutoUpdate, and then,
 * if the Wi-Fi-only preference allows, restarts BackgroundService. The service intent carries the
 * AUTO_UPDATE flag and the profile active before the switch and the one used.
 */
package de.zenrotec.dreamepg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import app.util.MessageUtils;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;

public class AlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {

    AppSettings.getInstanceWithContext(context);
    AppSettings.log("Alarmreceiver starting", false, false, false);

    ProfilePreferences.initialize(context);

    // Captured before the switch below so the service can be told which profile was active
    // beforehand.
    String profileBefore = "" + ProfilePreferences.initialize(context).activeProfile;
    if (!AppSettings.dreamPlayerAlt)
      ProfilePreferences.initialize(context).setActiveProfile(0);
    ProfilePreferences.initialize(context).activeMarkerEnabled = false;

    // checkAutoUpdate runs before the Wi-Fi check, so it happens even when the update is then
    // skipped.
    AppSettings.getInstanceWithContext(context).checkAutoUpdate(context, true);

    ProfilePreferences cachedPrefs = ProfilePreferences.initialize(context);
    String keyWifi = cachedPrefs.resolveKey("check_only_wifi");

    if (cachedPrefs.getPrefs().getBoolean(keyWifi, false)) {
      boolean wifiConnected = true;
      try {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
            .getActiveNetworkInfo();
        // No active network, or any type other than Wi-Fi, counts as not connected, and so does an
        // exception while querying.
        if (activeNetworkInfo == null || activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI)
          wifiConnected = false;
      } catch (Exception e) {
        AppSettings.logError("Error in isWifiConnected", e);
        wifiConnected = false;
      }
      if (!wifiConnected) {
        AppSettings.log("Ignoring update because WiFI is not connected.", false, false, false);
        return;
      }
    }

    try {
      // Service starten
      AppSettings.log("Starting service BackgroundService from AlarmReceiver", false, false, false);
      intent = new Intent(context, BackgroundService.class);
      intent.putExtra("AUTO_UPDATE", "true");
      intent.putExtra("PROFILE_BEFORE", profileBefore);
      if (!AppSettings.dreamPlayerAlt)
        ProfilePreferences.initialize(context).setActiveProfile(0);
      ProfilePreferences.initialize(context).activeMarkerEnabled = false;

      // The profile is set again just before PROFILE_USED is read, so the extra reflects the
      // profile switched to above.
      AppSettings.log("Active profile used: " + ProfilePreferences.initialize(context).activeProfile, false, false, false);
      intent.putExtra("PROFILE_USED", "" + ProfilePreferences.initialize(context).activeProfile);
      context.stopService(new Intent(context, BackgroundService.class));
      // From Android 8.0 a start from the background must use startForegroundService, and the
      // service then has to call startForeground within a few seconds.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        context.startForegroundService(intent);
      else
        context.startService(intent);

    } catch (Exception e) {
      // Any failure while starting the service is reported and not rethrown, so the broadcast ends
      // normally.
      MessageUtils.appendExceptionAndReport(e, MessageUtils.startBuilder("ERROR: Alarmreceiver "), false, false, false);
    }
  }
}

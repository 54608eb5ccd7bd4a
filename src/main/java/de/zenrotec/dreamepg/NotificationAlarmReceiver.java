/*
 * Handles timer alarms. It ignores "sale" intents and hands IDs 2000 to 2004 straight to
 * rescheduleAlarms. On a CANCEL action it removes the timer's notification; otherwise it posts a
 * recording-in-progress notification with show and hide actions. When an end time is given, it
 * also schedules a cancel alarm for that time. The int extra "timerid" is the notification ID, the
 * pending-intent request code and the rescheduleAlarms argument.
 */
package de.zenrotec.dreamepg;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.util.MessageUtils;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.database.DatabaseHelper;
import app.enigma2.AppSettings;

import java.util.Date;

public class NotificationAlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    AppSettings.getInstanceWithContext(context);
    AppSettings.log("Notification alarm starting", false, false, false);

    ProfilePreferences.initialize(context);

    try {
      // If the intent has no extras, the NullPointerException lands in the catch at the end and is
      // reported.
      if ("true".equals(intent.getExtras().getString("sale")))
        return;

      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      int mNotificationId = 0;
      // getInt returns 0 when "timerid" is missing, so such an alarm uses notification ID 0.
      String timerId = "" + intent.getExtras().getInt("timerid");

      AppSettings.log("Notification alarm timerid " + timerId, false, false, false);
      if (timerId != null) {
        timerId = timerId.replace("ID:", "");
        mNotificationId = Integer.parseInt(timerId);
        // For example, 2003 only triggers rescheduleAlarms(2003) and returns without a
        // notification.
        if (mNotificationId >= 2000 && mNotificationId < 2005) {
          AppSettings.getInstanceWithContext(context).rescheduleAlarms(Integer.valueOf(timerId));
          return;
        }
      }

      if ("CANCEL".equals(intent.getExtras().getString("action"))) {
        AppSettings.log("Notification alarm CANCEL timerid " + timerId, false, false, false);
        // The ID matches the one used in notify below, so this removes the notification posted
        // earlier for the same timer.
        notificationManager.cancel(mNotificationId);
        AppSettings.getInstanceWithContext(context).rescheduleAlarms(Integer.valueOf(timerId));
        return;
      }

      Date date = null;
      if (intent.getExtras().getString("end") != null) {
        // An end string that does not match the date-time format throws, and no notification is
        // built.
        date = DatabaseHelper.getDateTimeFormat().parse(intent.getExtras().getString("end"));
      }

      //Create notification
      NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "default")
          .setSmallIcon(R.drawable.ic_adjust_white_18dp)
          .setContentTitle(context.getString(R.string.timer_recording_progress))
          .setContentText(intent.getExtras().getString("title"));

      NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
      inboxStyle.setBigContentTitle(context.getString(R.string.timer_recording_progress));
      inboxStyle.addLine(intent.getExtras().getString("title"));
      inboxStyle.addLine(intent.getExtras().getString("desc"));
      if (date != null) {
        inboxStyle.setSummaryText(context.getString(R.string.timer_until) + " " + DatabaseHelper.getWeekdayDateTimeFormat().format(date));
      }
      mBuilder.setStyle(inboxStyle);

      Intent intentShow = new Intent(context, MainActivityPlayer.class);
      intentShow.setAction("INTENT_TIMER");
      intentShow.putExtra("INTENT_TIMER", true);
      intentShow.putExtra("INTENTID", DatabaseHelper.getDateTimeFormat().format(new Date()));
      intentShow.putExtra("timerid", intent.getExtras().getInt("timerid"));
      intentShow.putExtra("title", intent.getExtras().getString("title"));
      intentShow.putExtra("start", intent.getExtras().getString("start"));
      // Show and hide share the request code but differ in action, so they are two distinct
      // pending intents. FLAG_UPDATE_CURRENT replaces their extras on each alarm.
      PendingIntent pendingIntentShow = PendingIntent.getActivity(context, mNotificationId, intentShow, PendingIntent.FLAG_UPDATE_CURRENT);
      mBuilder.addAction(R.drawable.ic_view_list_white_18dp, context.getString(R.string.sr_show), pendingIntentShow);
      mBuilder.setContentIntent(pendingIntentShow);
      // Tapping does not dismiss the notification; it stays until it is cancelled by its ID.
      mBuilder.setAutoCancel(false);

      Intent intent2 = new Intent(context, MainActivityPlayer.class);
      intent2.setAction("INTENT_TIMER_HIDE");
      intent2.putExtra("INTENT_TIMER_HIDE", true);
      intent2.putExtra("INTENTID", DatabaseHelper.getDateTimeFormat().format(new Date()) + "_HIDE");
      intent2.putExtra("timerid", intent.getExtras().getInt("timerid"));
      intent2.putExtra("title", intent.getExtras().getString("title"));
      intent2.putExtra("start", intent.getExtras().getString("start"));
      // The timer ID as request code gives each timer its own hide intent. FLAG_UPDATE_CURRENT
      // refreshes its extras.
      PendingIntent pendingIntent2 = PendingIntent.getActivity(context, mNotificationId, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
      mBuilder.addAction(R.drawable.ic_delete_white_18dp, context.getString(R.string.timer_hide), pendingIntent2);

      AppSettings.log("Building notification with ID " + timerId, false, false, false);

      notificationManager.notify(mNotificationId, mBuilder.build());

      if (date != null) {
        // The alarm scheduled here later arrives back as a CANCEL action and removes this
        // notification at the end time.
        AppSettings.getInstanceWithContext(context).scheduleCancelAlarm(mNotificationId, date);
      }

      AppSettings.getInstanceWithContext(context).rescheduleAlarms(Integer.valueOf(timerId));
    } catch (Exception e) {
      // Any failure, including an unparseable ID or end date, is reported and skips the remaining
      // steps.
      MessageUtils.appendExceptionAndReport(e, MessageUtils.startBuilder("Exception in NotificationAlarmReceiver: "), false, false, false);
    }
  }
}

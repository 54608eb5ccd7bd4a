/*
 * Foreground service that hands one remote download per start command to the shared task manager.
 * Each command reads URI, directory, file name, size and ID from string extras and posts a
 * persistent progress notification whose tap reopens the target activity. It then removes any
 * queued task named "Stop DownloadService" and queues a new one with this service, so one such
 * entry sits behind the download.
 */
package app.billing;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import de.zenrotec.tvh.player.R;

import app.task.RemoteDownloadTask;
import app.task.ServiceBindAction;
import app.task.Task;
import app.task.TaskManager;

public class DownloadService extends Service {
    /**
     * Overridable hook; both the notification's tap intent and its parent back stack are built for
     * this class.
     */
    public Class<?> getTargetActivity() {
        return MainActivity.class;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra("URI");
        String dir = intent.getStringExtra("DIRECTORY");
        String file = intent.getStringExtra("FILENAME");
        String sizeStr = intent.getStringExtra("SIZE");
        String movieId = intent.getStringExtra("ID");
        Task.Priority priority = Task.Priority.BACKGROUND_MOVE;

        NotificationCompat.Builder builder = null;
        try {
            builder = new NotificationCompat.Builder(this, "default");
            builder.setContentTitle(getResources().getString(R.string.downloading_file))
                    .setContentText("")
                    .setSmallIcon(R.drawable.ic_save_white_24dp);

            Intent i = new Intent(this, getTargetActivity());
            i.putExtra("DOWNLOAD", true);
            // The ID extra must be numeric; otherwise parseInt throws, the catch below swallows it
            // and no foreground notification is posted, though the already created builder is
            // still passed to the download task.
            i.putExtra("ID", Integer.parseInt(movieId));
            i.putExtra("INTENTID", movieId + "");
            i.setAction("DOWNLOAD");

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(getTargetActivity());
            stackBuilder.addNextIntent(i);

            builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setProgress(0, 0, true);
            Notification notification = builder.build();
            // FLAG_NO_CLEAR keeps the notification from being removed by the user's clear-all
            // action.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(2000, notification);
        } catch (Exception ignored) {
        }

        long size = 0L;
        try {
            try {
                // A missing or non-numeric size leaves size at 0.
                size = Long.valueOf(sizeStr);
            } catch (Exception ignored) {
            }
            TaskManager.getInstanceForContext(this).addTask(new RemoteDownloadTask("Service download " + file, priority, file, dir, uri, size, builder));
        } finally {
            TaskManager.getInstanceForContext(this).removeTask("Stop DownloadService");
            TaskManager.getInstanceForContext(this).addTask(new ServiceBindAction("Stop DownloadService", priority, this));
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

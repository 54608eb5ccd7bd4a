/*
 * Streams a file over HTTP into a file or a given stream and updates a notification's progress bar
 * as bytes arrive. downloadFile is the receiver variant of downloadFromServer. downloadFromServer
 * opens either an authenticated receiver connection or a plain URL, accepts only status 200, and
 * copies in 64 KiB chunks until the end of the data or until AppSettings.downloadCancelled is set.
 * Every outcome returns a boolean, and the reason for a false result is left in the static
 * lastError.
 */
package app.billing;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Environment;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;

/**
 * Copies a file from the receiver (or any URL) to a local folder or an open stream, and shows its
 * progress in a notification. The error of the last failed download is kept in lastError.
 */
public class DownloadUtil {

    /**
     * Static, so it is shared by all instances and threads. Each download resets it to null, and a
     * failure sets it to "HTTP <code>", "Cancelled" or the exception message.
     */
    public static String lastError = null;

    /**
     * The choices of the download dialog: the system's document picker first, the custom folder
     * last, and between them the public downloads folder and the app's own folder.
     */
    public static String[] getDestinations(String packageName, String customFolder, String documentPicker) {
        // Positions are fixed: 0 document picker, 1 "Downloads", 2 the app folder on external
        // storage, 3 the custom folder.
        return new String[]{documentPicker, "Downloads",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + packageName + "/files", customFolder};
    }

    /**
     * url is a path on the receiver, such as /file?action=download&file=...
     */
    public boolean downloadFile(Activity activity, String url, String directory, String fileName, NotificationCompat.Builder builder,
            NotificationManager notificationManager, int id, long size, OutputStream output) {
        // Always passes fromReceiver as true.
        return downloadFromServer(activity, url, directory, fileName, builder, notificationManager, id, size, output, true);
    }

    /**
     * With fromReceiver, a url without a scheme is read from the receiver with its credentials;
     * otherwise the url is opened as given. Without an output stream the file is written to
     * directory/fileName. A size of 0 or less shows no percentage.
     */
    public boolean downloadFromServer(Activity activity, String url, String directory, String fileName, NotificationCompat.Builder builder,
            NotificationManager notificationManager, int id, long size, OutputStream output, boolean fromReceiver) {
        lastError = null;
        InputStream input = null;
        OutputStream target = output;
        HttpURLConnection connection = null;
        try {
            // A url that contains "://" is opened directly even when fromReceiver is true.
            if (fromReceiver && !url.contains("://")) {
                ProfilePreferences prefs = ProfilePreferences.getInstance();
                // The keys are resolved for the active profile, so the receiver credentials of
                // that profile are used.
                boolean useAuth = prefs.getPrefs().getBoolean(prefs.resolveKey("check_useauthentication_internal"), false);
                connection = Enigma2Client.getInstance().openAuthConnection(Enigma2Client.getInstance().getInternalUrl(), url, null, false, useAuth,
                        prefs.getStringPref("edittext_user_internal", ""), prefs.getStringPref("edittext_password_internal", ""), false, 10000, 900000, false, null);
            } else {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // These are the same timeouts as on the receiver path: 10 s to connect and 900 s
                // to read.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(900000);
            }
            int responseCode = connection.getResponseCode();
            // Only 200 counts as success; any other code, such as 206, returns false before
            // anything is written.
            if (responseCode != 200) {
                lastError = "HTTP " + responseCode;
                return false;
            }
            if (target == null) {
                // Only the last path segment is used as the file name. For example,
                // "movies/a/b.ts" is written as "b.ts" inside directory.
                String name = fileName.contains("/") ? fileName.substring(fileName.lastIndexOf("/") + 1) : fileName;
                target = new FileOutputStream(new File(directory, name));
            }
            input = connection.getInputStream();
            byte[] buffer = new byte[65536];
            long done = 0;
            int shown = -1;
            int length;
            while ((length = input.read(buffer)) != -1) {
                // The cancel flag is checked after each read and before that chunk is written, so
                // the data written so far stays in target.
                if (AppSettings.downloadCancelled) {
                    lastError = "Cancelled";
                    return false;
                }
                target.write(buffer, 0, length);
                done += length;
                // With size 1000 and 250 bytes done, percent is 25. Math.min caps it at 100 when
                // more bytes arrive than size says. A size of 0 or less gives 0.
                int percent = size > 0 ? (int) Math.min(100, done * 100 / size) : 0;
                // The notification is rebuilt only when the percentage changes, so there are at
                // most about 101 updates however large the file is.
                if (percent != shown && builder != null && notificationManager != null) {
                    shown = percent;
                    // The last argument makes the progress bar indeterminate when the size is
                    // unknown.
                    builder.setProgress(100, percent, size <= 0);
                    notificationManager.notify(id, builder.build());
                }
            }
            target.flush();
            return true;
        } catch (Exception ex) {
            // Falls back to the exception's class name when the exception has no message.
            lastError = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
            AppSettings.logError("Download failed: " + url, ex);
            return false;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (target != null) {
                    // A stream passed in as output is closed here as well, so the caller cannot
                    // write to it after this method returns.
                    target.close();
                }
            } catch (Exception ignored) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

/*
 * Describes a download from a remote URL to a path, with a title and an expected size. The
 * constructor adds a trailing slash to the path, leaving null as null, and execute does nothing.
 */
package app.task;

import android.app.Activity;

import androidx.core.app.NotificationCompat;

import app.util.MessageUtils;

public class RemoteDownloadTask extends Task {

    public final String title;
    public String url;
    public long size;
    public String path;


    public String getPath() {
        return path;
    }
    public String getTitle() {
        return title;
    }
    public long getSize() {
        return size;
    }
    public String getUrl() {
        return url;
    }

    public RemoteDownloadTask(String name, Priority priority, String title, String path, String url, long size, NotificationCompat.Builder builder) {
        super(name, priority);
        this.title = title;
        this.path = path;

        // The separator lets a file name be appended directly; for example, "movies" becomes
        // "movies/".
        if (this.path != null && !this.path.endsWith("/")) {
            this.path = MessageUtils.appendTwoStrings(new StringBuilder(), this.path, "/");
        }
        this.url = url;
        this.size = size;
    }

    @Override
    public void execute(Activity l) {

    }

}

/*
 * Describes a file to download to local storage: name, target directory, MIME type, expected size
 * and source URI. The constructor normalizes the directory, and execute does nothing.
 */
package app.task;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

import app.util.MessageUtils;

public class LocalDownloadTask extends Task {

    public final String fileName;
    public String directory;
    public String mimeType;
    public long size;
    public final Uri uri;
    public Uri getUri() {
        return uri;
    }
    public String getDirectory() {
        return directory;
    }
    public String getFileName() {
        return fileName;
    }
    public long getSize() {
        return size;
    }
    public String getMimeType() {
        return mimeType;
    }
    public LocalDownloadTask(String name, Priority priority, String fileName, String directory, String mimeType, long size, Uri uri) {
        super(name, priority);
        this.fileName = fileName;
        // Both "Downloads" and "Downloads/" are replaced by the absolute path of the public
        // downloads folder. Any other value, including null, is kept as given.
        if ("Downloads".equals(directory) || "Downloads/".equals(directory)) {
            directory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        this.directory = directory;
        // A directory without a trailing slash is joined with "/", so "/sdcard/Movies" becomes
        // "/sdcard/Movies/" and a file name can be appended directly. A null directory stays null.
        if (this.directory != null && !this.directory.endsWith("/")) {
            this.directory = MessageUtils.appendTwoStrings(new StringBuilder(), this.directory, "/");
        }
        this.mimeType = mimeType;
        this.size = size;
        this.uri = uri;
    }
    @Override
    public void execute(Activity l) {

    }

}

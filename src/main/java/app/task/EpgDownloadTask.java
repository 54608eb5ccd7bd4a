/*
 * A Task carrying one final url string, stored as given without any check, and readable through
 * the field or getUrl.
 */
package app.task;

/**
 * Downloads an XMLTV guide from url and stores its events.
 */
public class EpgDownloadTask extends Task {

    public final String url;

    public EpgDownloadTask(String name, Priority priority, String url) {
        super(name, priority);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

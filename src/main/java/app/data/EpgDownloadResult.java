/*
 * Immutable result of one guide download: both fields are set once in the constructor and read
 * directly by callers.
 */
package app.data;

/**
 * Outcome of an XMLTV guide download: the number of events the parser stored, and the error
 * message when nothing was stored.
 */
public class EpgDownloadResult {

    public final int count;
    public final String message;

    public EpgDownloadResult(int count, String message) {
        this.count = count;
        this.message = message;
    }
}

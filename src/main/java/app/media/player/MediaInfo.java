/*
 * Plain holder for the names and texts of a channel or event, with helpers that pick the best
 * non-blank value.
 */
package app.media.player;

/**
 * Holds the names and titles of a media item.
 */
public class MediaInfo {

    public String displayName;
    public String eventTitle;
    public String eventSubtitle;
    public String shortName;
    public String channelId;
    public String eventDescription;
    public String fallbackLabel;
    public String fallbackSubtitle;

    /**
     * A null title is replaced by "" in the field itself, so later direct reads of eventTitle also
     * see "".
     */
    public String getEventTitleOrEmpty() {
        if (this.eventTitle == null) {
            this.eventTitle = "";
        }

        return eventTitle;
    }

    /**
     * Prefers displayName, then shortName, then eventTitle, skipping any that is null or only
     * whitespace; if none qualifies, it returns "".
     */
    public String getBestName() {
        String best = "";

            if (displayName != null && displayName.trim().length() > 0) {
                best = displayName;
            } else if (shortName != null && shortName.trim().length() > 0) {
                best = shortName;
            } else if (eventTitle != null && eventTitle.trim().length() > 0) {
                    best = eventTitle;
                }


        return best;
    }

    public String getFallbackLabelOrEmpty() {
        return fallbackLabel == null ? "" : fallbackLabel;
    }

    /**
     * eventSubtitle wins whenever it has non-blank text; otherwise fallbackSubtitle is returned as
     * it is, which may be null.
     */
    public String getBestSubtitle() {
        String best = fallbackSubtitle;

            if ((eventSubtitle != null && eventSubtitle.trim().length() != 0)) {
                best = eventSubtitle;
            }


        return best;
    }
}

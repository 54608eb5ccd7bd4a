/*
 * Mutable record for one guide entry or recording, filled field by field; its getters turn the raw
 * text fields into numbers and dates and fall back to defaults rather than throwing. getStartTime
 * reads startTimestamp as Unix seconds and falls back to getAirDate, which parses a date out of
 * fileName. The title, subtitle and end time setters pass their values through
 * Program.unescapeHtml before storing them.
 */
package app.data;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EpgEvent {

    public String title;
    public String channel;
    public String subtitle;
    public String description;
    public String extra;
    public String startTimestamp;
    public String endTime;
    public String durationText;
    public String group;
    public String fileName;
    public String ratingText;
    public String network;
    // Recordings: service reference, folder, tags and file size as sent
    public String serviceRef;
    public String location;
    public String tags;
    public String fileSize;
    /** Tvheadend recordings: the file on the server, while fileName holds the entry's uuid. */
    public String filePath;

    /**
     * -1 means nothing is cached, so getDurationMinutes parses durationText instead.
     */
    public int cachedDuration = -1;
    public Integer channelNumber;

    public EpgEvent() {
    }

    // Reads the date from the file name part before the "-", formatted as "yyyyMMdd HHmm"
    @SuppressLint("SimpleDateFormat")
    public final Date getAirDate() {
        try {
            if (fileName != null && fileName.contains("/")) {
                String fileName2 = fileName.substring(fileName.lastIndexOf("/") + 1);
                if (fileName2.contains("-")) {
                    // Cuts off before the character ahead of the first "-" (the space in "yyyyMMdd
                    // HHmm - ..."), then trims; a "-" at the very start makes the end index -1,
                    // which throws and yields the current time.
                    String fileDate = fileName2.substring(0, fileName2.indexOf("-") - 1).trim();
                    SimpleDateFormat spf = new SimpleDateFormat("yyyyMMdd HHmm");
                    return spf.parse(fileDate);
                }
            }
        } catch (Exception e) {
        }

        // A fileName with no "/", no "-" after the last "/", or text that does not parse all give
        // the current time.
        return new Date();
    }

    public int getChannelNumber() {
        try {
            if (channelNumber != null) {
                return channelNumber;
            }
            // Without channelNumber, null or non-numeric ratingText gives 0.
            return Integer.valueOf(ratingText);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getDurationMinutes() {
        try {
            if (cachedDuration != -1) {
                return cachedDuration;
            }
            if (durationText.contains(":")) {
                int hour, min;
                hour = Integer.parseInt(durationText.substring(0, durationText.indexOf(":")));
                min = Integer.parseInt(durationText.substring(durationText.indexOf(":") + 1));
                // "1:30" gives 60 * 1 + 30 = 90; text without ":" or a null durationText gives 0.
                return (60 * hour + min);
            }

        } catch (Exception e) {
        }
        return 0;
    }

    public Date getStartTime() {
        try {
            if ("-1".equals(startTimestamp)) {
                return getAirDate();
            }
            // Seconds become milliseconds, so "1000" becomes 1000000 ms; "-1", null or non-numeric
            // text falls back to getAirDate.
            return new Date(Long.parseLong(startTimestamp) * 1000);
        } catch (Exception e) {
            return getAirDate();
        }
    }

    public void setEndTime(String endTime) {
        this.endTime = Program.unescapeHtml(endTime);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = Program.unescapeHtml(subtitle);
    }

    public void setTitle(String title) {
        this.title = Program.unescapeHtml(title);
    }
}

/*
 * Holds one timer's fields, filled either by string setters that mostly ignore unparsable numbers
 * or by copying from a Program. The Program constructor and toRecording map fields under other
 * names: mode and flagged, days and recordState, offsetBefore and quality, offsetAfter and
 * videoType, and minimumLength and maximumLength with startPadding and endPadding. Second-based
 * timestamps become Dates plus minute-rounded millis, and keyHash uses startMillis.
 */
package app.timer.edit;

import app.data.Program;
import app.util.MessageUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.translate.CharSequenceTranslator;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;

public class TimerModel {
    public int timerId;
    public int mode;
    public int days;
    public String channel;
    public int durationMinutes;
    public int priority;
    public String title;
    public String shortDescription;
    public String summary;
    public Date start, stop;
    public String directory;
    public String channelName;
    /**
     * Set from start via roundToMinute, or copied from Program.startMinute; it stays 0 until a
     * start is known.
     */
    public long startMillis = 0;
    public long stopMillis = 0;
    public String channelKey;
    public String folder;
    public int offsetBefore;
    public int offsetAfter;
    public String comment;
    public String genre;
    public String notes;
    public int retention;
    public int accessLevel;

    public boolean enabled = false;
    public boolean fullDay = false;
    public Date scheduled = null;
    public String status;
    public String sourceUri;
    public Date created;


    public Integer minimumLength;
    public Integer maximumLength;
    public String recordingType;
    /**
     * setLastError writes this only for null input or for messages containing the AutoTimer
     * marker; other messages leave it unchanged.
     */
    public String lastError = null;
    // Stored in the timer table's toggledisabledimg column
    public String uri;

    /**
     * The value is in seconds, so "120" becomes a Date 120000 ms after the epoch. Zero, negative
     * or unparsable input keeps the previous scheduled value.
     */
    public void setScheduled(String value) {
        try {
            long myLong = Long.parseLong(value);
            if (myLong > 0) {
                scheduled = new Date(Long.parseLong(value) * 1000);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Checks if this timer matches the specified timer. That means that the title, start time and the service reference is the same.
     *
     * @param timer
     *            Timer to check
     *
     * @return Returns true if the specified timer seems to be same as this timer, false otherwise.
     */
    public boolean matches(TimerModel timer) {
        // Title check
        if (timer == null || timer.title == null || (!timer.title.equals(title)))
            return false;

        // getChannelKey turns null into "", so two null keys compare as equal. After this, a null
        // start on the other timer skips the time check; otherwise both starts must be non-null
        // and equal to the millisecond.
        if (timer.getChannelKey() != null && (!timer.getChannelKey().equals(getChannelKey())))
            return false;

        // Start time check
        return timer.start == null || (start != null && timer.start.getTime() == start.getTime());
    }

    /**
     * Reverse of the Program constructor. retention and status are also written here, although the
     * constructor does not read them back, and hasReminder is set to true for every result.
     */
    public Program toRecording() {
        Program recording = new Program();
        recording.setChannelName(title);
        recording.setDescription1(shortDescription);
        recording.setDescription2(summary);
        recording.setStartTime(start);
        recording.setEndTime(stop);
        recording.setServiceName(directory);
        recording.setServiceRef(channelKey);
        recording.quality = MessageUtils.appendIntString(new StringBuilder(), offsetBefore, "");
        recording.flagged = MessageUtils.appendIntString(new StringBuilder(), mode, "");
        recording.ageRating = channel;
        recording.recordState = MessageUtils.appendIntString(new StringBuilder(), days, "");
        recording.videoType = MessageUtils.appendIntString(new StringBuilder(), offsetAfter, "");
        recording.setBaseUrl(folder);
        recording.episodeNum = MessageUtils.appendIntString(new StringBuilder(), retention, "");
        recording.details = notes;
        recording.hasReminder = true;
        recording.watched = enabled;
        recording.repeat = fullDay;
        recording.repeatDate = scheduled;
        recording.extra = status;
        recording.startPadding = minimumLength;
        recording.endPadding = maximumLength;
        return recording;

    }

    /**
     * Clears the seconds through the deprecated Date API in local time, so 10:15:42 becomes
     * 10:15:00. A null date returns 0.
     */
    public final long roundToMinute(Date date) {
        long result = 0;
        if (date != null) {
            Date rounded = new Date(date.getTime());
            rounded.setSeconds(0);
            result = rounded.getTime();
        }
        return result;
    }

    public String getChannelKey() {
        return channelKey == null ? "" : channelKey;
    }

    /**
     * A null channelKey is concatenated as "null"; title "News", startMillis 60000 and key "k"
     * hash the string "News60000k".
     */
    public int keyHash() {
        return (title + startMillis + channelKey).hashCode();
    }

    public boolean isOneShot() {
        return (this.mode == 1);
    }

    /**
     * True only for exactly -100; a model from the no-arg constructor has priority 0.
     */
    public boolean isPriorityUnset() {
        return (this.priority == -100);
    }

    /**
     * Bad or null input keeps the earlier offsetBefore, unlike setOffsetAfter, which resets to 0.
     */
    public void setOffsetBefore(String value) {
        try {
            offsetBefore = Integer.parseInt(value);
        } catch (Exception e) {
        }
    }


    public void setOffsetAfter(String value) {
        try {
            offsetAfter = Integer.parseInt(value);
        } catch (Exception e) {
            offsetAfter = 0;
        }
    }

    /**
     * Every "N/A" is removed wherever it appears, so "Film N/A" becomes "Film ".
     */
    public void setShortDescription(String value) {
        this.shortDescription = Program.unescapeHtml(value);
        if (this.shortDescription != null) {
            this.shortDescription = this.shortDescription.replace("N/A", "");
        }
    }

    public void setSummary(String value) {
        this.summary = Program.unescapeHtml(value);
        if (this.summary != null) {
            this.summary = this.summary.replace("N/A", "");
        }
    }

    public void setMode(String value) {
        try {
            mode = Integer.parseInt(value);
        } catch (Exception e) {
        }
    }

    public void setAccessLevel(String value) {
        try {
            this.accessLevel = Integer.parseInt(value);

        } catch (Exception e) {
        }
    }

    /**
     * The input is divided by 60 with integer division, so "5430" stores 90 and "59" stores 0.
     */
    public void setDurationMinutes(String durationMinutes) {
        try {
            this.durationMinutes = Integer.parseInt(durationMinutes) / 60;
        } catch (Exception e) {
        }
    }

    /**
     * Like setStart: the seconds are multiplied by 1000, and stopMillis keeps the minute-rounded
     * value.
     */
    public void setStop(String value) {
        try {
            stop = new Date(Long.parseLong(value) * 1000);
            stopMillis = roundToMinute(stop);
        } catch (Exception e) {
        }
    }

    public void setDays(String value) {
        try {
            this.days = Integer.parseInt(value);
        } catch (Exception e) {
            this.days = 0;
        }
    }


    /**
     * Unescapes HTML4 entities in the message, then keeps only the text after the AutoTimer
     * marker. That marker is 51 characters long, so +51+1 also skips one following character. The
     * result is trimmed and cut at the first '.' past index 0, so "...AutoTimer: Foo. bar" stores
     * "Foo".
     */
    public void setLastError(String lastError) {
        if (lastError != null) {
            // Unescape HTML entities with the library's translator
            CharSequenceTranslator translator = StringEscapeUtils.UNESCAPE_HTML4;
            String unescaped;
            try {
                // The writer starts at twice the input length, so it rarely has to grow while
                // copying.
                StringWriter writer = new StringWriter(lastError.length() * 2);
                int length = lastError.length();
                int index = 0;
                while (index < length) {
                    int consumed = translator.translate(lastError, index, writer);
                    // No entity starts here, so one char is copied, together with its low
                    // surrogate when it begins a pair, so a pair is never split.
                    if (consumed == 0) {
                        char current = lastError.charAt(index);
                        writer.write(current);
                        index++;
                        if (Character.isHighSurrogate(current) && index < length) {
                            char next = lastError.charAt(index);
                            if (Character.isLowSurrogate(next)) {
                                writer.write(next);
                                index++;
                            }
                        }
                        continue;
                    }
                    // translate reports code points consumed, so index advances by each code
                    // point's char count, not by consumed alone.
                    for (int codePoint = 0; codePoint < consumed; codePoint++) {
                        index += Character.charCount(Character.codePointAt(lastError, index));
                    }
                }
                unescaped = writer.toString();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            lastError = unescaped;

            if (lastError != null && lastError.contains("[AutoTimer] Try to add new timer based on AutoTimer")) {
                lastError = lastError.substring(lastError.indexOf("[AutoTimer] Try to add new timer based on AutoTimer") + 51 + 1).trim();
                if (lastError.indexOf(".") > 0) {
                    lastError = lastError.substring(0, lastError.indexOf("."));
                }
                this.lastError = lastError;
            }

        } else {
            this.lastError = null;
        }
    }

    /**
     * "None" in any letter case is stored as an empty folder; every other value is kept as given.
     */
    public void setFolder(String folder) {
        if ("None".equalsIgnoreCase(folder)) {
            this.folder = "";
        } else {
            this.folder = folder;
        }
    }

    public void setRetention(String retention) {
        try {
            this.retention = Integer.parseInt(retention);
        } catch (Exception e) {
        }
    }

    public void setDirectory(String directory) {
        this.directory = Program.unescapeHtml(directory);
    }

    public void setStart(String value) {
        try {
            start = new Date(Long.parseLong(value) * 1000);
            startMillis = roundToMinute(start);
        } catch (Exception e) {
        }
    }

    public void setPriority(String value) {
        try {
            priority = Integer.parseInt(value);
        } catch (Exception e) {
        }
    }

    public void setTitle(String title) {
        this.title = Program.unescapeHtml(title);
    }

    public void setTimerId(String value) {
        try {
            timerId = Integer.parseInt(value);
        } catch (Exception e) {
        }
    }

    /**
     * Only the exact strings "True", "true" and "1" count; "TRUE", "yes" and null all give false.
     */
    public void setEnabled(String value) {
        enabled = "True".equals(value) || "true".equals(value) || "1".equals(value);
    }

    public void setFullDay(String value) {
        fullDay = "True".equals(value) || "true".equals(value) || "1".equals(value);
    }

    /**
     * Inner catches default mode, days and offsetBefore to 0. Any other exception ends the outer
     * try silently, so fields assigned before it stay set and later ones keep their defaults.
     */
    public TimerModel(Program event) {
        channel = event.ageRating;

        try {

            try {
                mode = Integer.valueOf(event.flagged);
            } catch (Exception e) {
                mode = 0;
            }

            start = event.startTime;
            startMillis = event.startMinute;
            // A null end time falls back to start, so stop is never null while start is set.
            stop = event.endTime != null ? event.endTime : start;
            stopMillis = event.endMinute;

            try {
                days = Integer.valueOf(event.getRecordState());
            } catch (Exception e) {
                days = 0;
            }

            try {
                offsetBefore = Integer.valueOf(event.getQuality());
            } catch (Exception e) {
                offsetBefore = 0;
            }

            durationMinutes = event.durationSeconds / 60;
            title = event.getChannelName();
            shortDescription = event.description1;
            summary = event.description2;
            directory = event.getServiceName();
            channelKey = event.getServiceRef();
            folder = event.baseUrl;
            notes = event.getDetails();

            enabled = event.isWatched();
            fullDay = event.repeat;
            scheduled = event.repeatDate;
            // Unlike the fields above, this has no own catch: a null or non-numeric videoType
            // skips minimumLength and maximumLength, which stay null.
            offsetAfter = Integer.valueOf(event.videoType);
            minimumLength = event.startPadding;
            maximumLength = event.endPadding;

        } catch (Exception e) {
        }
    }

    /**
     * Leaves every field at its default for the setters to fill.
     */
    public TimerModel() {
    }
}

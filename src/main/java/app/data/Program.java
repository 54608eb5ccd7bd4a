/*
 * Represents one programme or service entry from the listings. Setters normalise incoming text by
 * unescaping HTML entities and stripping a leading channel name, and keep startMinute, endMinute,
 * durationSeconds and endTime consistent with one another. Call order matters: setChannelName
 * before the description setters, setServiceName before setServiceRef, and setStartTime before
 * setDurationMinutes or setEndTime. The remaining methods derive descriptions, times, hashes and
 * comparisons, and RadioProgram and ServiceList extend the class.
 */
package app.data;

import app.database.DatabaseHelper;
import app.enigma2.AppSettings;
import app.util.MessageUtils;

import android.graphics.Bitmap;

import java.util.Date;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * A class to represent individual programmes
 */
public class Program {

    public String title;

    public Date startTime;
    public Date endTime;

    /**
     * Millisecond times with the seconds zeroed by floorToMinute; 0 when the matching Date is
     * null.
     */
    public long startMinute;
    public long endMinute;
    
    /**
     * Seconds from start to end; setEndTime and setDurationMinutes write it, and updateEndTime
     * reads it to rebuild endTime.
     */
    public int durationSeconds = 0;

    public String channelId;
    public String channelName;
    
    public String description1;
    public String description2;

    public String details = "";

    public String ageRating = "0";

    public String episodeNum = "0";

    public String quality = "3";
    public String recordState = "0";

    public String videoType = "0";

    public String flagged = "0";

    public Integer ratingCode;
    public boolean hasReminder = false;
    public boolean isNew;
    public int progressPercent;
    public String category;
    public Integer sortIndex;

    public boolean live = false;

    public boolean radio = false;
    public boolean hidden = false;

    public boolean watched = false;

    public boolean repeat = false;
    public Date repeatDate = null;

    public Long timestamp;

    public int sortOrder = 0;

    public boolean resolved = false;

    public String serviceName;
    public String serviceRef;

    public String extra;
    public String extraInfo;

    /**
     * Name of the group the item was added to
     */
    public String bouquetName;
    public String note;
    public String tag;
    public String label;

    public Program linkedProgram;
    public Bitmap icon;
    public Bitmap thumbnail;
    public String baseUrl;
    public int channelNumber;
    public int priority = 0;
    public boolean hasPriority = false;
    /** 1 when the event is marked as a movie. */
    public int movie;
    /** 1 while a recording is being moved on the receiver. */
    public int pid;
    /** Name of the separator row that precedes this event in a list. */
    public String country;

    public Program nextProgram;
    
    public Program previousProgram;

    /**
     * Set by the player on playlist (M3U) entries, whose service ref is the stream URL itself.
     */
    public boolean direct;

    /**
     * Minutes added to the start and subtracted from the end by getPaddedStartTime and
     * getPaddedEndTime; null means no padding.
     */
    public Integer startPadding;
    public Integer endPadding;

    public Program() {
    }

    /**
     * Copies a subset of fields: Date values and linkedProgram are shared references, the minute
     * fields are recomputed, and fields such as priority, ratingCode, radio, icon and resolved
     * keep their defaults, so a copy starts unresolved.
     */
    public Program(Program copyFrom) {
        this.title = copyFrom.title;

        this.startTime = copyFrom.startTime;
        this.endTime = copyFrom.endTime;
        this.startMinute = floorToMinute(startTime);
        this.durationSeconds = copyFrom.durationSeconds;
        this.endMinute = floorToMinute(endTime);

        this.channelId = copyFrom.channelId;
        this.channelName = copyFrom.channelName;

        this.description1 = copyFrom.description1;
        this.description2 = copyFrom.description2;

        this.serviceName = copyFrom.serviceName;
        this.serviceRef = copyFrom.serviceRef;

        this.linkedProgram = copyFrom.linkedProgram;

        this.baseUrl = copyFrom.baseUrl;
        this.extra = copyFrom.extra;
        this.extraInfo = copyFrom.extraInfo;

        this.watched = copyFrom.isWatched();

        this.repeat = copyFrom.repeat;
        this.repeatDate = copyFrom.repeatDate;

        this.details = copyFrom.details;
        this.ageRating = copyFrom.ageRating;
        this.episodeNum = copyFrom.episodeNum;
        this.quality = copyFrom.quality;
        this.recordState = copyFrom.recordState;
        this.videoType = copyFrom.videoType;
        this.flagged = copyFrom.flagged;

        this.startPadding = copyFrom.startPadding;
        this.endPadding = copyFrom.endPadding;
    }

    /**
     * The name checks sit inside the non-null reference test, so a "####" name with a null
     * reference gives false, while reference "1:0:1" with name "==== News" gives true.
     */
    public static boolean isSeparator(String servicereference, String servicename) {

        if(servicereference != null &&
                (	servicereference.startsWith("1:64:") ||  //64 is marker
                servicereference.startsWith("1:832:") ||  //832 is directory (services)
                (servicename != null && servicename.startsWith("####")) ||
                (servicename != null && servicename.startsWith("====")) ||
                (servicename != null && servicename.startsWith("----"))
        )
                )
            return true;

        return false;
    }

    public static String unescapeHtml(String text) {

        if(text == null)
            return "";

        // &amp; is replaced last so "&amp;lt;" becomes "&lt;" and is not decoded twice. Null gives
        // an empty string.
        return text.replace("&quot;", "\"").replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");

    }

    public String getRecordState() {
        return recordState;
    }

    /**
     * Parses the stored text: "12" gives 12, while null or non-numeric text such as "S01E02" gives
     * 0.
     */
    public int getEpisodeNum() {

        try {
            if (episodeNum != null)
                return Integer.valueOf(episodeNum);
        } catch (Exception ex) {

        }

        return 0;
    }

    public void setRatingCode(int rating) {
        this.ratingCode = rating;
    }

    /**
     * Needs channelName set first. With channelName "Sports", "Sports, Final tonight" becomes
     * "Final tonight"; without that prefix the text is only unescaped and not trimmed, a null
     * input yields an empty string, and every "N/A" is then removed.
     */
    public void setDescription1(String desc) {

        if (this.channelName != null && desc != null && desc.startsWith(channelName)) {
            description1 = unescapeHtml(desc.substring(channelName.length())).trim();
            if (description1.startsWith(",")) {
                description1 = description1.substring(1).trim();
            }
        } else {
            description1 = unescapeHtml(desc);
        }

        if (description1 != null)
            description1 = description1.replace("N/A", "");
    }

    /**
     * Same handling as setDescription1, and it also deletes each two-character backslash-dot
     * sequence.
     */
    public void setDescription2(String desc) {

        if (this.channelName != null && desc != null && desc.startsWith(channelName)) {
            description2 = unescapeHtml(desc.substring(channelName.length())).trim();
            if (description2.startsWith(",")) {
                description2 = description2.substring(1).trim();
            }
        } else {
            description2 = unescapeHtml(desc);
        }

        if (description2 != null) {
            description2 = description2.replace("N/A", "").replace("\\.", "");
        }

    }

    /**
     * Converts minutes to seconds ("90" gives 5400), then rebuilds endTime from startTime;
     * unparsable text leaves durationSeconds unchanged but still triggers the rebuild, which does
     * nothing while startTime is null.
     */
    public void setDurationMinutes(String duration) {

        try {
            int dur = Integer.parseInt(duration);

            this.durationSeconds = dur *  60;

        } catch (Exception ex) {

        }

        updateEndTime();
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;

        //try to remove any millisecond component
        this.endMinute = floorToMinute(endTime);

        // Derives durationSeconds from the gap to startTime, so 20:00 to 21:30 gives 5400; with
        // either time null the old duration is kept.
        if (this.endTime != null && this.startTime != null) {
            long duration = this.endTime.getTime() - this.startTime.getTime();
            this.durationSeconds = (int) (duration / 1000);
        }
    }

    public void setPriority(Integer priority) {

        // Null, zero or negative values reset priority to 0 and clear hasPriority.
        if (priority != null && priority > 0) {
            this.priority = priority;
            hasPriority = true;
        } else {
            this.priority = 0;
            hasPriority = false;
        }
    }

    public void setLinkedProgram(Program linkedProgram) {
        this.linkedProgram = linkedProgram;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = unescapeHtml(serviceName);
    }

    public void setServiceRef(String serviceRef) {
        this.serviceRef = serviceRef;
        // radio comes from isSeparator with the serviceName held now, so set the name first; a
        // separator entry thus has radio true.
        this.radio = isSeparator(serviceRef, serviceName);
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;

        //Remove any millisecond component
        this.startMinute = floorToMinute(startTime);
    }

    public void setBaseUrl(String baseUrl) {

        // Appends a slash to non-empty text, so "api" becomes "api/"; "None" becomes "None/" and
        // is then cleared to an empty string, and null stays null.
        if (baseUrl != null && !baseUrl.endsWith("/") && baseUrl.length() > 0) {
            baseUrl = MessageUtils.concatStrings(baseUrl, "/");
        }

        this.baseUrl = baseUrl;

        if ("None/".equals(baseUrl))
            this.baseUrl = "";
    }

    public void setChannelName(String program) {
        channelName = unescapeHtml(program);
    }

    /**
     * Builds a multi-line text describing the programme
     *
     * @return
     */
    public String describe() {

        // Frames title, channel, description and service in dashed lines; null fields appear as
        // the text "null" through concatenation, and Start and End lines are added only when those
        // times are set.
        StringBuilder sb = MessageUtils.startBuilder("\n------------------------------\n");

        sb.append(MessageUtils.startBuilder("[").append(title).append("]\n").toString());
        sb.append(channelName + "\n");
        sb.append(description1 + "\n");
        sb.append("Service: " + getServiceName() + "/" + serviceRef + "\n");

        if (getStartTime() != null)
            sb.append(MessageUtils.startBuilder("Start: ").append(DatabaseHelper.getDateTimeFormat().format(getStartTime())).append("\n").toString());

        if (getEndTime() != null)
            sb.append(MessageUtils.startBuilder("End: ").append(DatabaseHelper.getDateTimeFormat().format(getEndTime())).append("\n").toString());

        sb.append("------------------------------\n");

        return sb.toString();
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceRef() {
        // Null becomes an empty string, so two entries without a reference compare equal in
        // isSameProgram.
        if (serviceRef == null)
            return "";

        return serviceRef;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getTitleWithTime() {
        // Gives the channel name, not the title, followed by the start time in parentheses;
        // without a start time only the channel name.
        if (startTime != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(channelName).append(" (");
            // The shared formatter in DatabaseHelper is created once on first use from time
            // pattern 5, the loaded time zone and the locale, then reused by every later call.
            if(DatabaseHelper.dateTimeFormatT == null)
                    DatabaseHelper.dateTimeFormatT = FastDateFormat.getInstance(DatabaseHelper.getTimePattern(5), AppSettings.loadTimeZone(), DatabaseHelper.getLocale());
            sb.append(DatabaseHelper.dateTimeFormatT.format(startTime)).append(")");
            return sb.toString();
        }

        return channelName;
    }

    public final void updateEndTime() {
        // A negative duration leaves endTime untouched; durationSeconds * 1000 is computed in int
        // before widening, so the range is up to 2147483 seconds.
        if (startTime != null && durationSeconds >= 0) {
            this.endTime = new Date(this.startTime.getTime() + this.durationSeconds * 1000);
            this.endMinute = floorToMinute(endTime);
        }
    }

    /**
     * Matches on channel name, service reference and, when the comparison has one, start time;
     * titles are ignored. A null channel name on the comparison always gives false, and a missing
     * reference counts as empty on both sides.
     */
    public boolean isSameProgram(Program comparison) {

        if (comparison == null)
            return false;

        if (comparison.getChannelName() == null || !comparison.getChannelName().equals(this.getChannelName()))
            return false;

        if (comparison.getServiceRef() != null && !comparison.getServiceRef().equals(this.getServiceRef()))
            return false;

        if (comparison.startTime != null && (this.startTime == null || comparison.startTime.getTime() != this.startTime.getTime())) {
            return false;

        }

        return true;
    }

    /**
     * Only shows the long description if it does not duplicate the short one
     *
     * @return
     */
    public String getDescription() {

        // Examples: an empty first text returns the second; "Drama" and "Drama in two parts"
        // return the longer; "A" and "B" return "A B".
        if (description1 == null || description1.length() == 0)
            return description2 == null ? "" : description2;

        if (description2 == null || description2.length() == 0)
            return description1 == null ? "" : description1;

        if (description2.equals(description1)) {
            return description1 == null ? "" : description1;
        } else if (description1.contains(description2)) {
            return description1;
        } else if (description2.contains(description1)) {
            return description2;
        } else {
            return description1 + " " + description2;
        }

    }

    public String getShortDescription(int length) {

        // length must not be negative; the description is rebuilt on each getDescription call.
        if (getDescription().length() > length)
            return getDescription().substring(0, length);
        else
            return getDescription();
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public Date getEndTime() {
        return endTime;
    }

    public long getEndTimeSeconds() {
        // Whole seconds since the epoch, truncated; 0 when unset.
        if (endTime != null)
            return endTime.getTime() / 1000;
        return 0;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Field hashes, or 1 for each null, are summed and then multiplied by 31, so swapping values
     * between fields keeps the hash and int overflow wraps; title and descriptions do not take
     * part.
     */
    public int computeHash() {
        final int prime = 31;
        int result = 0;
        result += startTime != null ? startTime.hashCode() : 1;
        result += endTime != null ? endTime.hashCode() : 1;
        result += channelName != null ? channelName.hashCode() : 1;
        result += serviceRef != null ? serviceRef.hashCode() : 1;
        result += extraInfo != null ? extraInfo.hashCode() : 1;
        result = prime * result;
        return result;
    }


    public String getTitle() {
        return title;
    }

    //Time in milliseconds with the seconds set to zero
    public final long floorToMinute(Date input) {

        // Works on a copy so the caller's Date is untouched; 12:34:56 becomes 12:34:00, and null
        // gives 0.
        if (input != null) {
            Date floored = new java.util.Date(input.getTime());
            floored.setSeconds(0);
            return floored.getTime();
        }

        return 0;
    }

    public String getExtraInfo() {
        return extraInfo;
    }
    
    public Long getTimestamp() {
    	return timestamp;
    }

    public Program getLinkedProgram() {
        return linkedProgram;
    }
    
    public EpgItem toServiceEntry() {
        // Carries over only the service name and reference into a new EpgItem.
        EpgItem item = new EpgItem();
        item.setServiceName(getServiceName());
        item.setServiceRef(serviceRef);
        return item;
    }

    public Date getStartTime() {
        return startTime;
    }

    public long getStartTimeSeconds() {
        if (startTime != null)
            return startTime.getTime() / 1000;

        return 0;
    }

    public long getEndTimeMillis() {
        if (endTime != null)
            return endTime.getTime();

        return 0;
    }

    public long getStartTimeMillis() {
        if (startTime != null)
            return startTime.getTime();

        return 0;
    }

    public Date getPaddedStartTime() {

        // Requires startTime when startPadding is set; a padding of 5 moves 20:00 to 20:05.
        if (startPadding != null)
            return new Date(startTime.getTime() + startPadding * 60 * 1000);

        return startTime;
    }

    public Date getPaddedEndTime() {

        // Subtracts the padding, so 21:30 with an endPadding of 5 becomes 21:25; needs endTime
        // when endPadding is set.
        if (endPadding != null)
            return new Date(endTime.getTime() - endPadding * 60 * 1000);

        return endTime;
    }

    public String getDetails() {
        return details == null ? "" : details;
    }

    public String getQuality() {
        return quality;
    }

    public boolean isLive() {
        return live;
    }
    
    public boolean isAiring() {
    	Date now = AppSettings.getAdjustedDate();
    	
    	// Both bounds are strict, so at the exact start or end instant the result is false, and a
    	// null time also gives false.
    	if(this.startTime != null && this.startTime.getTime() < now.getTime()
    			&& this.endTime != null && this.endTime.getTime() > now.getTime())
    	return true;
    	
    	return false;
    }


    
    public boolean isRadio() {
        return radio;
    }

    public boolean hasExtraInfo() {
        return extraInfo != null && extraInfo.length() > 0;
    }

    public boolean isFlagged() {
        return "1".equals(flagged);
    }
    
    public boolean hasEnded() {
        Date now = AppSettings.getAdjustedDate();
        // Strictly after endTime using the adjusted clock; false when endTime is null.
        return endTime != null && endTime.getTime() < now.getTime();
    }

    public boolean isWatched() {
        return watched;
    }

    public void resolvePadding() {

        // Applies AppSettings.getTimezoneOffset() once, guarded by resolved; times are truncated
        // to whole seconds, a null time becomes a Date at the offset from the epoch, and an offset
        // of 3600000 ms shifts 20:00 to 21:00.
        if (!resolved) {
            resolved = true;
            startTime = new Date((this.getStartTimeSeconds() + AppSettings.getTimezoneOffset() / 1000) * 1000L);
            endTime = new Date((this.getEndTimeSeconds() + AppSettings.getTimezoneOffset() / 1000) * 1000L);
        }
    }
}

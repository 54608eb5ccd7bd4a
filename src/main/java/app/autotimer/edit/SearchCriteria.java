/*
 * Holds the editable criteria of a search rule on top of Program and converts them between the
 * string forms used for storage and typed values. Begin and end are strings of epoch seconds, the
 * time range is "start,end", filters are "code=value" entries joined by semicolons, and channel
 * ids and weekdays are comma lists. The parse and set methods fill the fields from these strings,
 * and the join and format methods rebuild them. The copy constructor builds new lists but shares
 * their SearchFilter elements, while clone defers to the superclass without duplicating any list.
 */
package app.autotimer.edit;

import app.data.Program;
import app.database.DatabaseHelper;
import app.util.MessageUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SearchCriteria extends Program implements Cloneable {
    public int locked;
    public String title2 = "";
    public String channel = "";
    public String genre2 = "";
    public boolean enabled = true;
    public int maxResults = 0;
    public int offset = 2;
    public int repeatMode = 1;
    public int durationMinutes = 0;
    public int repeatCount = 0;
    public String description = "";
    public String category2 = "";
    public String sortKey = "";
    /**
     * Empty, a single value, or "start,end"; setTimeRange keeps startPart and endPart in step with
     * it.
     */
    public String timeRange = "";
    public String matchMode = "partial";
    public String caseMode = "insensitive";
    /**
     * The same default is returned by getCharset whenever this is null or empty.
     */
    public String charset = "ISO8859-15";
    public String endTime2 = "";
    public String beginTime = "";
    public String extraA = "";
    public String extraB = "";
    public String extraC = "";
    public String note = "";
    public boolean negated = false;
    public int version = 1;
    /**
     * These lists are only cleared and refilled, never replaced, so lists returned by the getters
     * stay live views of the current criteria.
     */
    public final List<String> channelIds = new ArrayList<>();
    public final List<String> weekdays = new ArrayList<>();
    public final List<SearchFilter> includeFilters = new ArrayList<>();
    public final List<SearchFilter> excludeFilters = new ArrayList<>();
    public final List<SearchFilter> titleFilters = new ArrayList<>();
    /**
     * Working copies of the two halves of timeRange; updateTimeRange writes them back into it.
     */
    public String startPart = "";
    public String endPart = "";
    public boolean unusedFlag = false;
    public boolean alwaysRecord = false;

    public SearchCriteria() {
    }

    @Override
    public String getChannelName() {
        return channel;
    }

    @Override
    public void setChannelName(String channel) {
        this.channel = channel;
    }

    public String getCategory() {
        return category2;
    }

    public boolean hasBeginTime() {
        return beginTime != null && beginTime.length() > 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getEnabledText() {
        return isEnabled() ? "1" : "0";
    }

    public boolean hasDescription() {
        return description != null && description.length() > 0;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public void setBeginDate(Date date) {
        // Stored in whole seconds, and integer division drops the milliseconds, e.g. 1700000000999
        // ms is saved as "1700000000".
        beginTime = "" + date.getTime() / 1000;
    }

    /**
     * Replaces any existing title filters with exactly one holding title; getTitleFilter and
     * getQuality both read it back from index 0.
     */
    public void setTitleFilter(String title) {
        if (titleFilters != null) {
            titleFilters.clear();
            SearchFilter titleFilter = new SearchFilter();
            titleFilter.value = title;
            titleFilters.add(titleFilter);
        }
    }

    public void setChannelIds(List<String> channelIds) {
        this.channelIds.clear();
        this.channelIds.addAll(channelIds);
    }

    public void setEndTimeString(String endTime) {
        // This one stored value is treated as "no end" and saved as empty, so getEndDate returns
        // null for it.
        if ("2145913200".equals(endTime)) {
            endTime2 = "";
        } else {
            endTime2 = endTime;
        }
    }

    @Override
    public boolean isWatched() {
        return alwaysRecord;
    }

    /**
     * Moves the date to 23:59 of the same day in the default time zone while keeping its seconds
     * and milliseconds, then stores epoch seconds.
     */
    public void setEndDate(Date date) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        endTime2 = "" + cal.getTimeInMillis() / 1000;
    }

    public void setWeekdays(List<String> weekdays) {
        this.weekdays.clear();
        this.weekdays.addAll(weekdays);
    }

    /**
     * Any non-integer input, including null or "", falls back to 0, which getRepeatCountText shows
     * as "".
     */
    public void setRepeatCount(String count) {
        try {
            repeatCount = Integer.parseInt(count);
        } catch (Exception ignored) {
            repeatCount = 0;
        }
    }

    public void setEnabledFromString(String enabledStr) {
        // Only the exact strings "yes" or "1" enable; anything else, null included, disables.
        enabled = ("yes".equals(enabledStr) || "1".equals(enabledStr));
    }

    /**
     * Splits on ";" and on the first "=" of each entry; entries without "=" are dropped. For
     * example "1=news;0=foo" yields a description filter "news" and a title filter "foo". A
     * non-numeric code leaves the key null, which getKeyCode reads back as 0.
     */
    public void parseIncludeFilters(String filterStr) {
        includeFilters.clear();
        if (filterStr != null && filterStr.length() > 0) {
            String[] parts = filterStr.split(";");
            for (int i = 0; i < parts.length; i++) {
                String entry=parts[i];
                if (entry.contains("=")) {
                    SearchFilter filter = new SearchFilter();
                    int equalIndex = entry.indexOf("=");
                    filter.setKeyFromCode(entry.substring(0, equalIndex));
                    filter.value = entry.substring(equalIndex + 1);
                    includeFilters.add(filter);
                }
            }
        }
    }

    /**
     * Same format and rules as parseIncludeFilters, filling the exclude list instead.
     */
    public void parseExcludeFilters(String filterStr) {
        excludeFilters.clear();
        if (filterStr != null && filterStr.length() > 0) {
            String[] parts = filterStr.split(";");
            for (int i = 0; i < parts.length; i++) {
                String entry=parts[i];
                if (entry.contains("=")) {
                    SearchFilter filter = new SearchFilter();
                    int equalIndex = entry.indexOf("=");
                    filter.setKeyFromCode(entry.substring(0, equalIndex));
                    filter.value = entry.substring(equalIndex + 1);
                    excludeFilters.add(filter);
                }
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setGenre(String genre) {
        this.genre2 = genre;
    }

    /**
     * Null, empty or non-numeric text all give 0, the value getDurationText shows as "".
     */
    public void setDurationText(String duration) {
        try {
            if (duration != null && duration.length() > 0) {
                durationMinutes = Integer.parseInt(duration);
            } else {
                durationMinutes = 0;
            }
        } catch (Exception ignored) {
            durationMinutes = 0;
        }
    }

    // Rebuilds the time range from its start and end parts; "0,0" means no range
    public final void updateTimeRange() {
        // Blank halves become "0" so both are numbers before the comparison below.
        if (startPart.trim().length() == 0) {
            startPart = "0";
        }
        if (endPart.trim().length() == 0) {
            endPart = "0";
        }
        // Both zero means no range, e.g. "0" and "0" give "", while "0" and "30" give "0,30".
        if ("0".equals(startPart) && "0".equals(endPart)) {
            setTimeRange("");
        } else {
            setTimeRange(startPart + "," + endPart);
        }
    }

    /**
     * Recomputes both halves from the new string. For example "10,20" gives start "10" and end
     * "20", "15" gives "15" for both, and "" gives "" for both.
     */
    public void setTimeRange(String timeRange) {
        this.timeRange = timeRange;
        endPart = getEndPart();
        startPart = getStartPart();
    }

    public void parseChannelIds(String ids) {
        // The list is replaced by the comma-separated ids; null or empty input leaves it empty.
        channelIds.clear();
        if (ids != null && ids.length() > 0) {
            Collections.addAll(channelIds, ids.split(","));
        }
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setCategory(String category) {
        this.category2 = category;
    }

    /**
     * Returns null when beginTime is empty or not a valid long; otherwise it converts seconds to
     * milliseconds.
     */
    public Date getBeginDate() {
        if (beginTime != null && beginTime.length() > 0) {
            try {
                return new Date(Long.parseLong(beginTime) * 1000L);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public void setAlwaysRecord(String recordVal) {
        alwaysRecord = "yes".equals(recordVal) || "1".equals(recordVal);
    }

    /**
     * Returns 0 when there is no valid begin date, so callers cannot tell "unset" apart from the
     * epoch itself.
     */
    public long getBeginSeconds() {
        if (getBeginDate() != null) {
            return getBeginDate().getTime() / 1000;
        }
        return 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return (SearchCriteria) super.clone();
    }

    public String getTitleFilter() {
        if (titleFilters != null && titleFilters.size() > 0) {
            return titleFilters.get(0).getValue();
        }
        return "";
    }

    public String getEndTimeString() {
        return endTime2;
    }

    public Date getEndDate() {
        if (endTime2 != null && endTime2.length() > 0) {
            try {
                return new Date(Long.parseLong(endTime2) * 1000L);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public long getEndSeconds() {
        if (getEndDate() != null) {
            return getEndDate().getTime() / 1000;
        }
        return 0;
    }

    public List<String> getChannelIds() {
        return channelIds;
    }

    public List<String> getWeekdays() {
        return weekdays;
    }

    /**
     * Each id passes through DatabaseHelper.cleanBouquetRef, so the joined text can differ from
     * the stored ids; commas go only between entries.
     */
    public String joinChannelIds() {
        StringBuilder ids = new StringBuilder();
        int pos = 0;
        for (String id : channelIds) {
            if (pos > 0) {
                ids.append(",");
            }
            ids.append(DatabaseHelper.cleanBouquetRef(id));
            pos++;
        }
        return ids.toString();
    }

    public String joinWeekdays() {
        StringBuilder days = new StringBuilder();
        int pos = 0;
        for (String day : weekdays) {
            if (pos > 0) {
                days.append(",");
            }
            days.append(day);
            pos++;
        }
        return days.toString();
    }

    /**
     * 0 is rendered as empty text, mirroring the fallback in setRepeatCount.
     */
    public String getRepeatCountText() {
        if (repeatCount == 0) {
            return "";
        }
        return MessageUtils.appendIntString(new StringBuilder(), repeatCount, "");
    }

    @Override
    public String getRecordState() {
        // Reports "1" when the criteria are negated and "0" otherwise.
        return negated ? "1" : "0";
    }

    public String getCharset() {
        if (charset == null || charset.length() == 0) {
            return "ISO8859-15";
        }
        return charset;
    }

    public List<SearchFilter> getIncludeFilters() {
        return includeFilters;
    }

    /**
     * Produces the format parseIncludeFilters reads. ";" and "=" are stripped from values before
     * escaping, so each value re-parses as a single entry; a description filter "a=b" becomes code
     * 1 with value "ab".
     */
    public String formatIncludeFilters() {
        StringBuilder filtersBuilder = new StringBuilder();
        int pos = 0;
        for (SearchFilter filter : includeFilters) {
            if (pos > 0) {
                filtersBuilder.append(";");
            }
            filtersBuilder.append(filter.getKeyCode());
            filtersBuilder.append("=");
            filtersBuilder.append(DatabaseHelper.escapeSql(filter.getValue().replace(";", "").replace("=", "")));
            pos++;
        }
        return filtersBuilder.toString();
    }

    /**
     * Counts of 1 and more pick the singular or plural text after the number, e.g. "3 " +
     * pluralText; an empty list returns baseText alone.
     */
    public String describeIncludeFilters(String singleText, String pluralText, String baseText) {
        if (includeFilters.size() == 1) {
            return includeFilters.size() + " " + singleText;
        }
        if (includeFilters.size() > 1) {
            return includeFilters.size() + " " + pluralText;
        }
        return baseText;
    }

    public String getDescription2() {
        return description;
    }

    public List<SearchFilter> getExcludeFilters() {
        return excludeFilters;
    }

    /**
     * Mirror of formatIncludeFilters for the exclude list, with the same stripping and escaping of
     * values.
     */
    public String formatExcludeFilters() {
        StringBuilder filtersBuilder = new StringBuilder();
        int pos = 0;
        for (SearchFilter filter : excludeFilters) {
            if (pos > 0) {
                filtersBuilder.append(";");
            }
            filtersBuilder.append(filter.getKeyCode());
            filtersBuilder.append("=");
            filtersBuilder.append(DatabaseHelper.escapeSql(filter.getValue().replace(";", "").replace("=", "")));
            pos++;
        }
        return filtersBuilder.toString();
    }

    public String describeExcludeFilters(String singleText, String pluralText, String baseText) {
        if (excludeFilters.size() == 1) {
            return excludeFilters.size() + " " + singleText;
        }
        if (excludeFilters.size() > 1) {
            return excludeFilters.size() + " " + pluralText;
        }
        return baseText;
    }

    /**
     * The space-separated tags, "" when none are set.
     */
    public String getTags() {
        return tag == null ? "" : tag;
    }

    public String getNote() {
        return note;
    }

    /**
     * Falls back to the inherited baseUrl when no sort key is set.
     */
    public String getSortKey() {
        if (sortKey == null || sortKey.length() == 0) {
            return baseUrl;
        }
        return sortKey;
    }

    public String getGenre() {
        return genre2;
    }

    public String getDurationText() {
        if (durationMinutes == 0) {
            return "";
        }
        return MessageUtils.appendIntString(new StringBuilder(), durationMinutes, "");
    }

    /**
     * split drops trailing empty strings, so "5," gives one element and an empty end, while ",5"
     * gives "5". A value without a comma serves as both halves.
     */
    public String getEndPart() {
        if (timeRange != null && timeRange.length() > 0) {
            if (!timeRange.contains(",")) {
                return timeRange;
            }
            String[] split = timeRange.split(",");
            if (split.length > 1) {
                return split[1];
            }
        }
        return "";
    }

    /**
     * ",5" splits into "" and "5", so the start is ""; "5," splits to a single element and also
     * yields "".
     */
    public String getStartPart() {
        if (timeRange != null && timeRange.length() > 0) {
            if (!timeRange.contains(",")) {
                return timeRange;
            }
            String[] split = timeRange.split(",");
            if (split.length > 1) {
                return split[0];
            }
        }
        return "";
    }

    public String getCaseMode() {
        if (caseMode == null || caseMode.length() == 0) {
            return "insensitive";
        }
        return caseMode;
    }

    /**
     * Returns the same first title filter value as getTitleFilter, or "" when there is none.
     */
    @Override
    public String getQuality() {
        if (titleFilters != null && titleFilters.size() > 0) {
            return titleFilters.get(0).getValue();
        }
        return "";
    }

    public String getMatchMode() {
        if (matchMode == null || matchMode.length() == 0) {
            return "partial";
        }
        return matchMode;
    }

    /**
     * Copies the list contents into this object's own lists, but the SearchFilter objects are
     * shared with source. locked, startPart, endPart and inherited fields other than tag keep
     * their defaults.
     */
    public SearchCriteria(SearchCriteria source) {
        title2 = source.title2;
        channel = source.channel;
        genre2 = source.genre2;
        enabled = source.enabled;
        maxResults = source.maxResults;
        offset = source.offset;
        repeatMode = source.repeatMode;
        durationMinutes = source.durationMinutes;
        repeatCount = source.repeatCount;
        description = source.description;
        category2 = source.category2;
        sortKey = source.sortKey;
        timeRange = source.timeRange;
        matchMode = source.matchMode;
        caseMode = source.caseMode;
        charset = source.charset;
        endTime2 = source.endTime2;
        beginTime = source.beginTime;
        extraA = source.extraA;
        extraB = source.extraB;
        extraC = source.extraC;
        note = source.note;
        negated = source.negated;
        version = source.version;
        unusedFlag = source.unusedFlag;
        alwaysRecord = source.alwaysRecord;
        channelIds.addAll(source.channelIds);
        weekdays.addAll(source.weekdays);
        includeFilters.addAll(source.includeFilters);
        excludeFilters.addAll(source.excludeFilters);
        titleFilters.addAll(source.titleFilters);
        tag = source.tag;
    }
}

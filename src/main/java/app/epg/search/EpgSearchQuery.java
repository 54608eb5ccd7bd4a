/*
 * Holds the fields of an EPG search as public strings, flags and lists, and maps them onto the
 * SearchCriteria accessors. Several accessors use fields whose names differ: getChannelName reads
 * title3, setGenre writes channel2, setDescription writes genre3, and the weekday methods read and
 * replace genres. Begin and end times are stored as text of epoch seconds, and the date getters
 * parse them back. Channel ids, weekdays and the include and exclude filters each pair a method
 * that rebuilds a list from a delimited string with one that joins the list back into a string.
 */
package app.epg.search;

import app.autotimer.edit.SearchCriteria;
import app.autotimer.edit.SearchFilter;
import app.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class EpgSearchQuery extends SearchCriteria implements Cloneable {



	/**
	 * Read by getChannelName and written by setChannelName.
	 */
	public String title3 = "";

	public String channel2 = "";

	public boolean enabled2 = true;

	public boolean hidden3 = false;

	public int resultLimit = 0;

	public String genre3 = "";

	public String category3 = "";

	/**
	 * Epoch seconds as decimal text, or empty when unset; getEndDate parses it and setEndDate
	 * fills it.
	 */
	public String endTime3 = "";

	/**
	 * Same format as endTime3, used by the begin-time accessors.
	 */
	public String startTime2 = "";
	/**
	 * Read and written through getNote and setNote.
	 */
	public String includedTagsText = "";

	/**
	 * The list instances are final and handed out directly by the getters, so callers that modify
	 * a returned list modify this query.
	 */
	public final List<String> channelRefs = new ArrayList<>();

	public final List<String> genres = new ArrayList<>();

	public final List<SearchFilter> includedTags = new ArrayList<>();
	public final List<SearchFilter> excludedTags = new ArrayList<>();
    @Override
	public List<String> getChannelIds() {
		// Returns the live list, so it reflects later calls to setChannelIds or parseChannelIds.
		return channelRefs;
	}

    @Override
	public String joinChannelIds() {
		// Joins the refs with commas and no trailing comma, passing each through cleanBouquetRef;
		// ["r1","r2"] gives "<clean r1>,<clean r2>", and an empty list gives "".
		final StringBuilder result = new StringBuilder();
		int counter = 0;
		for (final String channelRef : channelRefs) {
			if (counter > 0)
				result.append(",");
			result.append(DatabaseHelper.cleanBouquetRef(channelRef));
			counter++;
		}
		return result.toString();
	}

    @Override
    public String getChannelName() {
		return title3;
	}

    @Override
	public String getCategory() {
		return category3;
	}

    @Override
	public boolean hasBeginTime() {
		return startTime2 != null && startTime2.length() > 0;
	}

    @Override
	public boolean isEnabled() {
		return enabled2;
	}

    @Override
	public String getEnabledText() {
		// Uses "1" and "0", and setEnabledFromString accepts "1", so this text maps back to the
		// same flag.
		return enabled2 ? "1" : "0";
	}

    @Override
	public boolean hasDescription() {
		// Tests genre3, the field that setDescription fills.
		return genre3 != null && genre3.length() > 0;
	}

    @Override
	public void setBeginTime(final String startTime) {
		this.startTime2 = startTime;
	}

    @Override
	public void setBeginDate(final Date date) {
		// Integer division drops the milliseconds: a Date of 90500 ms stores "90".
		this.startTime2 = "" + (date.getTime() / 1000);
	}

    @Override
	public void setEndTimeString(final String endTime) {
		this.endTime3 = endTime;
	}

    @Override
	public void setEndDate(final Date date) {

		final Calendar endTimeCalendar = GregorianCalendar
				.getInstance();
		endTimeCalendar.setTime(date);
		// Only the hour and minute change, in the default time zone, so an input at 10:15:30
		// becomes 23:59:30 on the same day.
		endTimeCalendar.set(Calendar.HOUR_OF_DAY, 23);
		endTimeCalendar.set(Calendar.MINUTE, 59);
		this.endTime3 = "" + (endTimeCalendar.getTimeInMillis() / 1000);
	}

    @Override
	public void setWeekdays(final List<String> weekdaysList) {
		// Clears first, so the call replaces the list instead of appending to it.
		genres.clear();
		genres.addAll(weekdaysList);
	}

    @Override
	public void setEnabledFromString(String active) {
		// The match is exact and case-sensitive: "yes" and "1" give true, while "YES", "true" and
		// null give false.
		this.enabled2 = "yes".equals(active) || "1".equals(active);
	}

    @Override
	public void setEnabled(boolean enabled) {
		this.enabled2 = enabled;
	}

    @Override
	public void parseIncludeFilters(String filterText) {
		// Clears first, so null or empty text leaves no include filters at all.
		includedTags.clear();
		if (filterText != null && filterText.length() > 0) {
			String[] keyVal = filterText.split(";");
			for (String k : keyVal) {
				if (k.contains("=")) {
					SearchFilter filter = new SearchFilter();
					// Splits at the first '=' only: "a=1;b=x=y;c" gives key a with value "1" and
					// key b with value "x=y", and "c" is skipped because it has no '='.
					filter.setKeyFromCode(k.substring(0, k.indexOf("=")));
					filter.value = k.substring(k.indexOf("=") + 1);
					this.includedTags.add(filter);
				}
			}
		}
	}
    @Override
	public void parseExcludeFilters(String filterText) {
		// Same "key=value;…" format as parseIncludeFilters, but it fills excludedTags.
		excludedTags.clear();
		if (filterText != null && filterText.length() > 0) {
			String[] keyVal = filterText.split(";");
			for (String k : keyVal) {
				if (k.contains("=")) {
					SearchFilter filter = new SearchFilter();
					filter.setKeyFromCode(k.substring(0, k.indexOf("=")));
					filter.value = k.substring(k.indexOf("=") + 1);
					this.excludedTags.add(filter);
				}
			}
		}
	}

    @Override
	public void setDescription(final String pattern) {
		this.genre3 = pattern;
	}

    @Override
	public void setNote(final String pattern) {
		this.includedTagsText = pattern;
	}

    @Override
	public void setGenre(final String genre) {
		this.channel2 = genre;
	}
    @Override
	public void setChannelName(final String channelName) {
		this.title3 = channelName;
	}

    @Override
	public void setChannelIds(final List<String> channelRefs) {
		// Copies the elements, so later changes to the caller's list do not reach this query.
		this.channelRefs.clear();
		this.channelRefs.addAll(channelRefs);
	}
    @Override
	public void parseChannelIds(String channelIds) {
		this.channelRefs.clear();
		if (channelIds != null && channelIds.length() > 0) {
			// Entries are stored as given, without cleanBouquetRef; String.split drops trailing
			// empty pieces, so "a,,b," gives [a, "", b].
			final String[] chRefs = channelIds.split(",");
			Collections.addAll(this.channelRefs, chRefs);
		}
	}
    @Override
	public String getBeginTime() {
		return startTime2;
	}
    @Override
	public void setCategory(String category) {
		this.category3 = category;
	}
    @Override
	public Date getBeginDate() {
		if (startTime2 != null && startTime2.length() > 0) {
			try {
				// Text is seconds, so "90" becomes a Date of 90000 ms; non-numeric text raises
				// NumberFormatException, which is caught and turns into null.
				return new Date(Long.parseLong(startTime2) * 1000);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
    @Override
	public long getBeginSeconds() {
		// Returns 0 when the begin time is unset or cannot be parsed; otherwise it returns the
		// parsed seconds, so "90" gives 90.
		if (getBeginDate() != null) {
			return getBeginDate().getTime() / 1000;
		}
		return 0;
	}
	public void setGenresString(String genreString) {
		// Only null or empty input clears the list; non-empty input is appended to the existing
		// entries, so two calls with "a,b" give [a, b, a, b].
		if (genreString == null || genreString.length() == 0) {
			this.genres.clear();
		} else {
			final String[] genres2 = genreString.split(",");
			Collections.addAll(this.genres, genres2);
		}
	}
    @Override
	public Object clone() throws CloneNotSupportedException {
		return (EpgSearchQuery) super.clone();
	}

    @Override
	public String getEndTimeString() {
		return this.endTime3;
	}
    @Override
	public Date getEndDate() {
		if (endTime3 != null && endTime3.length() > 0) {
			try {
				// Parses endTime3 the same way as getBeginDate, returning null for empty or
				// non-numeric text.
				return new Date(Long.parseLong(endTime3) * 1000);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
    @Override
	public long getEndSeconds() {
		// Returns 0 when the end time is unset or cannot be parsed.
		if (getEndDate() != null) {
			return getEndDate().getTime() / 1000;
		}
		return 0;
	}

    @Override
	public List<String> getWeekdays() {
		return genres;
	}
    @Override
	public String joinWeekdays() {
		final StringBuilder result = new StringBuilder();
		int counter = 0;
		// Joins the raw entries with commas: ["Mo","Tu"] gives "Mo,Tu".
		for (final String genre : genres) {
			if (counter > 0)
				result.append(",");
			result.append(genre);
			counter++;
		}
		return result.toString();
	}
    @Override
	public List<SearchFilter> getIncludeFilters() {
		return includedTags;
	}
    @Override
	public String formatIncludeFilters() {
		final StringBuilder result = new StringBuilder();
		int counter=0;
		for (SearchFilter f : includedTags) {
			if (counter > 0)
				result.append(";");

			result.append(f.getKeyCode());
			result.append("=");
			// Removing ';' and '=' from values keeps the output splittable by the parse methods: a
			// value of "x=y;z" is written as "xyz" before escapeSql is applied.
			result.append(DatabaseHelper.escapeSql(f.getValue().replace(";", "").replace("=", "")));
			counter++;
		}
		return result.toString();
	}

    @Override
	public String describeIncludeFilters(String filter, String filters, String noFilters){
		// Returns the count followed by the matching label: one filter gives "1 " + filter, three
		// give "3 " + filters, and none returns noFilters alone.
		if (includedTags.size()==1){
			return includedTags.size()+" "+filter;
		} else if (includedTags.size()>1){
			return includedTags.size()+" "+filters;
		} else return noFilters;
	}

    @Override
    public String getDescription2() {
		return genre3;
	}
    @Override
	public List<SearchFilter> getExcludeFilters() {
		return excludedTags;
	}
    @Override
	public String formatExcludeFilters() {
		final StringBuilder result = new StringBuilder();
		int counter=0;
		for (SearchFilter f : excludedTags) {
			if (counter > 0)
				result.append(";");

			result.append(f.getKeyCode());
			result.append("=");
			// Same encoding as formatIncludeFilters, applied to excludedTags.
			result.append(DatabaseHelper.escapeSql(f.getValue().replace(";", "").replace("=", "")));
			counter++;
		}
		return result.toString();
	}

    @Override
	public String describeExcludeFilters(String filter, String filters, String noFilters){
		if (excludedTags.size()==1){
			return excludedTags.size()+" "+filter;
		} else  if (excludedTags.size()>1){
			return excludedTags.size()+" "+filters;
		}
		else return noFilters;
	}
    @Override
    public String getNote() {
		return includedTagsText;
	}

    /**
     * Each list gets its own ArrayList, so adding to or removing from the copy leaves the original
     * unchanged, but both share the same SearchFilter objects.
     */
    public EpgSearchQuery(EpgSearchQuery item) {
		this.title3 = item.title3;
		this.channel2 = item.channel2;
		this.enabled2 = item.enabled2;
		this.hidden3 = item.hidden3;
		this.resultLimit = item.resultLimit;
		this.genre3 = item.genre3;
		this.category3 = item.category3;
		this.endTime3 = item.endTime3;
		this.startTime2 = item.startTime2;
		this.includedTagsText = item.includedTagsText;
		this.channelRefs.addAll(item.channelRefs);
		this.genres.addAll(item.genres);
		this.includedTags.addAll(item.includedTags);
		this.excludedTags.addAll(item.excludedTags);
	}

    /**
     * Keeps the field defaults: enabled, empty strings and empty lists.
     */
    public EpgSearchQuery() {
	}

    @Override
    public String getGenre() {
        return channel2;
    }
}

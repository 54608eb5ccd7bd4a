package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.billing.ProfilePreferences;
import app.data.Account;
import app.data.Badge;
import app.data.EpgItem;
import app.data.Program;
import app.data.ServiceList;
import app.enigma2.AppSettings;
import app.epg.search.EpgSearchQuery;
import app.timer.edit.TimerModel;

import h.a.a.a.d.b;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// SQLite database helper of the app: queries for movies, timers, services, bouquets and locations.
public class DatabaseHelper extends SQLiteOpenHelper {
	public static b shortDateFormat = null;
	public static b longDateFormat = null;
	public static b timeFormat = null;
	public static b endTimeFormat = null;
	public static b dayFormat = null;
	public static b weekdayFormat = null;
	
	public static b fullDateFormat = null;
	public static b fileDateFormat = null;
	public static b sortDateFormat = null;
	public final Context context;
	public SQLiteDatabase database;
	
	public ArrayList<ServiceList> bouquets = null;
	public Set<String> knownNames = new HashSet<String>();

	public Cursor queryIptvEpg() {
		Cursor cursor = database.query("iptv_epg", null, null, null, null, null, null);

		return cursor;
	}

	public Cursor queryGroups() {
		Cursor cursor = database.query("iptv_groups", null, null, null, null, null, null);

		return cursor;
	}

	public Cursor queryIptvList() {
		Cursor cursor = database.query("iptv_list", null, null, null, null, null, null);

		return cursor;
	}

	public Cursor queryMovieSearch(String search, Program lastProgram, boolean matchAnywhere, boolean searchInDescription, int sort, boolean grouped) {
		if (lastProgram != null)
			lastProgram.getChannelName();

		String orderBy = "title,time";
		if (sort == 1)
			orderBy = "title DESC,time";
		else if (sort == 2)
			orderBy = "time ASC";
		else if (sort == 3)
			orderBy = "time DESC";
		else if (sort == 6)
			orderBy = "servicename ASC,time";
		else if (sort == 7)
			orderBy = "servicename DESC,time";

		StringBuilder whereBuilder = new StringBuilder();
		List<String> args = new ArrayList<String>();

		// Query
		whereBuilder.append("(title LIKE ?");
		// Title is matched as a prefix unless matchAnywhere is set. The description fields always
		// match anywhere.
		args.add((!matchAnywhere) ? search + "%" : "%" + search + "%");

		if (searchInDescription) {
			whereBuilder.append(" OR ").append("description").append(" LIKE ? OR ").append("descriptionext").append(" LIKE ? ");
			args.add("%" + search + "%");
			args.add("%" + search + "%");
		}

		// Exclude the given file
		if (lastProgram != null) {
			// The parenthesis closes the OR group first, so excluding the current file applies to
			// every alternative.
			whereBuilder.append(") AND file != ?");
			args.add(lastProgram.extra);
		} else
			whereBuilder.append(")");

		// Grouping by title returns one row per title.
		String groupBy = null;
		if (grouped)
			groupBy = "title";

		Cursor cursor = database.query("movies", null, whereBuilder.toString(), args.toArray(new String[args.size()]), groupBy, null, orderBy);

		return cursor;
	}
	
	
	public Cursor queryMovies(String location, int orderBy, String tag) {
		return queryMovies(location, orderBy, tag, ProfilePreferences.initialize(context).getActiveProfileIfOther());
	}

	public Cursor queryMovies(String location, int orderBy, String tag, int activeProfile) {
		return queryMovies(location, orderBy, tag, activeProfile, -1, false, null, false, null);
	}
	
	public Cursor queryMovies(String location, int orderBy, String tag, int activeProfile, int limit, boolean titleSort, Integer genre, boolean grouped,
			String groupTitle) {
		if (location == null) {
			AppSettings.log("CURSOR Movies ALL", false, false, false);

		} else {
			AppSettings.log("CURSOR Movies: " + location, false, false, false);
		}

		// orderBy is expected in the range 0..11.
		String sortOrder = "";
		if (orderBy == 0) {
			if (titleSort)
				sortOrder = "titlesort ASC ";
			else
				sortOrder = "title ASC, description";
		} else if (orderBy == 1) {
			if (titleSort)
				sortOrder = "titlesort DESC";
			else
				sortOrder = "title DESC, description";
		} else if (orderBy == 2)
			sortOrder = "time ASC";
		else if (orderBy == 3)
			sortOrder = "time DESC";
		else if (orderBy == 4)
			sortOrder = "size ASC";
		else if (orderBy == 5)
			sortOrder = "size DESC";
		else if (orderBy == 6)
			sortOrder = "servicename ASC";
		else if (orderBy == 7)
			sortOrder = "servicename DESC";
		else if (orderBy == 8)
			sortOrder = "length ASC";
		else if (orderBy == 9)
			sortOrder = "length DESC";
		else if (orderBy == 10)
			sortOrder = "seenpercent ASC";
		else if (orderBy == 11)
			sortOrder = "seenpercent DESC";

		// Movies with equal titles fall back to newest first. This is skipped for orderBy 2, which
		// already sorts by time.
		if (titleSort && orderBy != 2)
			sortOrder += ",time DESC";

		// Profile 0 is the default profile, whose rows carry pid2 NULL.
		String query = "pid2 IS NULL";
		if (activeProfile != 0)
			query = "pid2 = " + activeProfile;

		List<String> args = new ArrayList<String>();
		// Without a location, movies in locations with enabled = 0 are hidden. NULL locations are
		// kept explicitly, because NOT IN yields NULL rather than true for a NULL value.
		if (location != null) {
			query = query + " AND location = ?";
			args.add(location);
		} else
			query = query + " AND (" + "location" + " IS NULL OR " + "location" + " NOT IN (SELECT title FROM locations WHERE enabled = 0)) ";

		if (tag != null && tag.length() > 0) {
			// Tags are separated by spaces. The four patterns match the tag as the whole value,
			// the first, the last or a middle word, so "news" does not match "newsroom".
			query = query
					+ " AND "
					+ new StringBuilder("(tags = ?")
							.append(" OR ").append("tags").append(" LIKE ?")
							.append(" OR ").append("tags").append(" LIKE ?")
							.append(" OR ").append("tags").append(" LIKE ?")
							.append(")").toString();
			args.add(tag);
			args.add(tag + " %");
			args.add("% " + tag);
			args.add("% " + tag + " %");
		}
		
		if (genre != null) {
			query = query
					+ " AND genre =  "
					+ genre;
		}

		Cursor cursor = null;
		if (limit > 0)
			cursor = database.query("movies", null, query, args.toArray(new String[args.size()]), null, null, sortOrder, "" + limit);
		else {
			if (titleSort) {
				// titlesort exists only in this select, as upper(title), which gives a title order
				// that ignores case.
				cursor = database.rawQuery("SELECT _id,timestamp,title,servicereffile,serviceref,servicename,description,descriptionext,time,length,file,size,location,cover,tags,pid2,pid,seen,seenpercent, upper(title) as titlesort, genre FROM movies WHERE " + query + " ORDER BY " + sortOrder, args.toArray(new String[args.size()]));
			}
			else {
				// Without groupTitle there is one row per grouptitle. Its size is the group's
				// summed size and groupCount holds the number of movies, so totalMovieSize on this
				// cursor adds up group totals.
				if (grouped) {
					if (groupTitle != null) {
						query = query + " AND " + "grouptitle" + " = ?";
						args.add(groupTitle);
						cursor = database.rawQuery("SELECT movies.*, 1 as groupCount FROM movies WHERE " + query + " ORDER BY "
								+ sortOrder, args.toArray(new String[args.size()]));
					} else
						cursor = database.rawQuery(
								"SELECT movies.*, COUNT(grouptitle) as groupCount, SUM(size) as size FROM movies WHERE " + query + " GROUP BY " + "grouptitle" + " ORDER BY " + sortOrder,
								args.toArray(new String[args.size()]));
				} else
					cursor = database.rawQuery("SELECT * FROM movies WHERE " + query + " ORDER BY " + sortOrder, args.toArray(new String[args.size()]));
			}
		}

		return cursor;
	}
	
	
	public double totalMovieSize(Cursor c) {
		int sizeIndex = c.getColumnIndexOrThrow("size");
		c.moveToFirst();
		double size = 0;

		while (!c.isAfterLast()) {
			// Converts bytes to GiB. 1024*1024*1024 = 1073741824 still fits in an int, and
			// dividing a double keeps the fraction, so 3221225472 bytes adds 3.0. An empty cursor
			// yields 0, and the cursor is left after its last row.
			size = size + Double.valueOf(c.getLong(sizeIndex)) / (1024 * 1024 * 1024);

			c.moveToNext();
		}

		return size;
	}

	public Cursor queryMoviesGrouped(String entry, int orderBy, String tag, boolean grouped, String groupTitle) {
		ProfilePreferences pPrefs = ProfilePreferences.initialize(context);
		int activeProfile = pPrefs.getActiveProfileIfOther();

		return queryMovies(entry, orderBy, tag, activeProfile, -1, false, null, grouped, groupTitle);
	}


	public List<TimerModel> getTimers() {
		Cursor c = queryTimers(0);
		List<TimerModel> list = parseTimers(c);

		return list;
	}

	public Cursor queryProviders(boolean iptv, boolean radio, int activeProfile, String pattern, EpgItem group) {
		String query = "pid IS NULL";
		if (activeProfile != 0) {
			query = "pid = " + activeProfile;
		}

		// pattern is matched as a prefix of title.
		query += " AND radio = " + ((radio) ? 1 : 0) + " AND title LIKE ?";
		String[] args = new String[] { pattern + "%" };

		String sortOrder = "_id";
		Cursor cursor = null;
		if (iptv) {
			// IPTV services are filtered by the group's provider id. Without a group, only
			// services with no provider are returned.
			String groupConstraintReceipt = null;
			if (group != null)
				groupConstraintReceipt = query + " AND prov_id = " + group.providerId;
			else
				groupConstraintReceipt = query + " AND prov_id IS NULL ";

			cursor = database.query("provider_services", null, groupConstraintReceipt, args, null, null, sortOrder);
		} else
			cursor = database.query("provider", null, query, args, null, null, sortOrder);

		return cursor;
	}

	/**
	 * Reads every row into a TimerModel and closes the cursor. Rows that fail to read are left
	 * out.
	 */
	public List<TimerModel> parseTimers(Cursor cursor) {
		List<TimerModel> timers = new ArrayList<TimerModel>();

		try {
			final int eIdxStart = cursor.getColumnIndex("start");
			final int eIdxEnd = cursor.getColumnIndex("end");
			final int eIdxAfterEvent = cursor.getColumnIndex("afterevent");
			final int eIdxCancelled = cursor.getColumnIndex("cancelled");
			final int eIdxDescription = cursor.getColumnIndex("description");
			final int eIdxDescriptionExtended = cursor.getColumnIndex("description_extended");
			final int eIdxDisabled = cursor.getColumnIndex("disabled");
			final int eIdxDontSave = cursor.getColumnIndex("dontsave");
			final int eIdxDuration = cursor.getColumnIndex("duration");
			final int eIdxEit = cursor.getColumnIndex("eit");
			final int eIdxFileName = cursor.getColumnIndex("filename");
			final int eIdxFirstTry = cursor.getColumnIndex("firsttryprepare");
			final int eIdxJustPlay = cursor.getColumnIndex("justplay");
			final int eIdxLocation = cursor.getColumnIndex("location");
			final int eIdxLogEntries = cursor.getColumnIndex("logentries");
			final int eIdxNextActivation = cursor.getColumnIndex("nextactivation");
			final int eIdxRepeated = cursor.getColumnIndex("repeated");
			final int eIdxServicename = cursor.getColumnIndex("servicename");
			final int eIdxServiceref = cursor.getColumnIndex("serviceref");
			final int eIdxAlwaysZap = cursor.getColumnIndex("alwayszap");
			final int eIdxStartPrepare = cursor.getColumnIndex("startprepare");
			final int eIdxToggleDisabled = cursor.getColumnIndex("toggledisabled");
			final int eIdxToggleDisabledImg = cursor.getColumnIndex("toggledisabledimg");
			final int eIdxTitle = cursor.getColumnIndex("title");
			final int eIdxVps = cursor.getColumnIndex("vps");
			final int eIdxVpsOverwrite = cursor.getColumnIndex("vpsoverwrite");
			final int eIdxVpsTime = cursor.getColumnIndex("vpstime");
			final int eIdxState = cursor.getColumnIndex("state");
			final int eIdxTags = cursor.getColumnIndex("tags");
			final int eIdxOffsetStart = cursor.getColumnIndex("offset_start");
			final int eIdxOffsetEnd = cursor.getColumnIndex("offset_end");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				TimerModel timerItem = new TimerModel();

				try {
					// A failed time parse is ignored. The timer is still read with whatever start,
					// stop and created were set before the failure.
					timerItem.start = h.a.a.a.d.a.c(cursor.getString(eIdxStart), getDateTimeFormat().a_4.a_4);
					timerItem.startText = timerItem.formatTime(timerItem.start);
					timerItem.stop = h.a.a.a.d.a.c(cursor.getString(eIdxEnd), getDateTimeFormat().a_4.a_4);
					timerItem.stopText = timerItem.formatTime(timerItem.stop);
					timerItem.created = h.a.a.a.d.a.c(cursor.getString(eIdxStartPrepare), getDateTimeFormat().a_4.a_4);
				} catch (Exception e) {

				}
				try {
					timerItem.setOffsetBefore(cursor.getString(eIdxAfterEvent));
					timerItem.sourceUri = cursor.getString(eIdxCancelled);
					timerItem.setShortDescription(cursor.getString(eIdxDescription));
					timerItem.setSummary(cursor.getString(eIdxDescriptionExtended));
					timerItem.setMode(cursor.getString(eIdxDisabled));
					timerItem.setAccessLevel(cursor.getString(eIdxDontSave));
					timerItem.setDurationMinutes(cursor.getString(eIdxDuration));
					timerItem.channel = cursor.getString(eIdxEit);
					timerItem.status = cursor.getString(eIdxFileName);
					timerItem.genre = cursor.getString(eIdxFirstTry);
					timerItem.setDays(cursor.getString(eIdxJustPlay));
					timerItem.setFolder(cursor.getString(eIdxLocation));
					timerItem.comment = cursor.getString(eIdxLogEntries);
					timerItem.recordingType = cursor.getString(eIdxNextActivation);
					timerItem.setRetention(cursor.getString(eIdxRepeated));
					timerItem.setDirectory(cursor.getString(eIdxServicename));
					timerItem.channelKey = cursor.getString(eIdxServiceref);
					timerItem.setAlwaysZap(cursor.getString(eIdxAlwaysZap));
					timerItem.setOffsetAfter(cursor.getString(eIdxState));
					timerItem.priority = cursor.getString(eIdxTags);
					timerItem.setTitle(cursor.getString(eIdxTitle));
					timerItem.setTimerId(cursor.getString(eIdxToggleDisabled));
					timerItem.uri = cursor.getString(eIdxToggleDisabledImg);
					timerItem.setEnabled(cursor.getString(eIdxVps));
					timerItem.setFullDay(cursor.getString(eIdxVpsOverwrite));
					timerItem.minimumLength = cursor.getInt(eIdxOffsetStart);
					timerItem.maximumLength = cursor.getInt(eIdxOffsetEnd);

					// Added before vpstime is parsed, so a bad vpstime does not drop the timer.
					timers.add(timerItem);

					try {
						timerItem.scheduled = h.a.a.a.d.a.c(cursor.getString(eIdxVpsTime), getDateTimeFormat().a_4.a_4);

					} catch (Exception e) {

					}
				} catch (Exception e) {
					// Any failure while reading a field skips that row after logging it.
					AppSettings.logError("Parseexception timer", e);
				}
				cursor.moveToNext();
			}
		} finally {
			// The cursor is closed here, so callers must not use it after passing it in.
			cursor.close();
		}

		return timers;
	}
	
	
	public Cursor queryEvents(EpgSearchQuery epgQuery, int orderBy, boolean isDuplicate) {
		// A null query gives a null cursor, not an empty one.
		if (epgQuery == null)
			return null;

		String sortOrder = "start,title";
		if (orderBy == 1)
			sortOrder = "start DESC,title";
		else if (orderBy == 2)
			sortOrder = "title";
		else if (orderBy == 3)
			sortOrder = "title DESC";
		else if (orderBy == 4)
			sortOrder = "servicename,title";
		else if (orderBy == 5)
			sortOrder = "servicename DESC,title";

		Cursor cursor = null;

		String where = buildAutoTimerWhere(epgQuery, isDuplicate);
		// Grouped by eventid, so an event stored more than once appears only once.
		cursor = database.query("events", null, where, null, "eventid", null, sortOrder);

		return cursor;
	}

	public String uniqueBouquetName(String name, ArrayList<ServiceList> bouquets) {
		int appendix = 2;
		String result = name;
		while (true) {
			boolean found = false;
			// Names compare without regard to case. The suffix counts up from 2: if "News" is
			// taken the result is "News (2)", then "News (3)" if that is taken too.
			for (ServiceList b : bouquets) {
				if (b.groupName.equalsIgnoreCase(result)) {
					found = true;
					break;
				}
			}

			if (found) {
				result = name + " (" + appendix + ")";
				appendix++;
			} else
				break;
		}

		return result;
	}

	public Cursor querySearchRequests() {
		String query = null;
		ProfilePreferences pPrefs = ProfilePreferences.initialize(context);
		int activeProfile = pPrefs.getActiveProfileIfOther();

		if (activeProfile != 0)
			query = "pid = " + activeProfile;
		else
			query = "pid IS NULL";

		Cursor cursor = database.query("searchrequests", null, query, null, null, null, "title");
		return cursor;
	}

	public final String buildWeekdayFilter(String currentDays) {
		StringBuilder builderDay = new StringBuilder();
		try {
			ArrayList<Integer> validDays = new ArrayList<Integer>();

			if ("weekend".equals(currentDays)) {
				validDays.add(Calendar.SATURDAY);
				validDays.add(Calendar.SUNDAY);
			} else if ("weekday".equals(currentDays)) {
				validDays.add(Calendar.MONDAY);
				validDays.add(Calendar.TUESDAY);
				validDays.add(Calendar.WEDNESDAY);
				validDays.add(Calendar.THURSDAY);
				validDays.add(Calendar.FRIDAY);
			}

			else {
				// Maps 0..6 (Monday to Sunday) to Calendar day-of-week values
				int d = Integer.parseInt(currentDays);
				// Example: "2" (Wednesday) becomes 4, which is Calendar.WEDNESDAY. "5" becomes 7
				// (SATURDAY) and "6" becomes 1 (SUNDAY).
				if (d < 5)
					d = d + 2;
				else if (d == 5)
					d = 7;
				else if (d == 6)
					d = 1;

				validDays.add(d);
			}

			Calendar now = GregorianCalendar.getInstance();
			int validDaysIdx = 0;

			// Covers today and the next 29 days, adding one prefix match for each day whose
			// weekday is wanted.
			for (int i = 0; i < 30; i++) {
				int day = now.get(Calendar.DAY_OF_WEEK);
				if (validDays.contains(day)) {
					if (validDaysIdx > 0)
						builderDay.append(" OR ");

					// Only the first ten characters of the formatted date are kept. Each term then
					// matches every start on that day, provided the format begins with the date.
					builderDay.append("start").append(" LIKE \"").append(getDateTimeFormat().a_4.e(now).substring(0, 10)).append("%\"");

					validDaysIdx++;
				}

				now.add(Calendar.DAY_OF_YEAR, 1);
			}
		} catch (Exception e) {
		}

		// Wrapped in parentheses so the OR chain can be joined with AND. Returns "" when no day
		// matched or when currentDays is neither keyword nor a number.
		if (builderDay.toString().length() > 0)
			return new StringBuilder("(").append(builderDay.toString()).append(")").toString();

		return "";
	}

	public Cursor queryServices() {
		Cursor cursor = database.query("services", null, null, null, null, null, null);
		return cursor;
	}

	public void replaceLocations(List<Badge> list, int activeProfile) {
		database.beginTransactionNonExclusive();

		// All rows are deleted regardless of profile, and ids restart at 0.
		database.delete("locations", null, null);
		int id = 0;

		ArrayList<ContentValues> values = new ArrayList<ContentValues>();

		for (Badge bladge : list) {
			ContentValues val = new ContentValues();
			val.put("_id", id);
			// Titles are normalised to end with "/", the same form setLocationsEnabled matches
			// against. This also changes the label of the Badge in the caller's list.
			if (bladge.label != null && !bladge.label.endsWith("/"))
				bladge.label = bladge.label + "/";
			val.put("title", bladge.label);
			val.put("name", "");
			val.put("enabled", bladge.enabled);

			if (activeProfile != 0) {
				val.put("pid", activeProfile);
			}

			values.add(val);

			id++;
		}

		for (ContentValues val : values)
			database.insert("locations", null, val);

		database.setTransactionSuccessful();
		database.endTransaction();

	}

	public Cursor queryTimers(int orderBy) {
		String sortOrder = "start";
		if (orderBy == 1)
			sortOrder = "start DESC";
		else if (orderBy == 2)
			sortOrder = "title";
		else if (orderBy == 3)
			sortOrder = "title DESC";
		else if (orderBy == 4)
			sortOrder = "servicename,title";
		else if (orderBy == 5)
			sortOrder = "servicename DESC,title";

		Cursor cursor = null;

		b df = getDateTimeFormat();

		Date now = new Date();
		String nowString = df.a_4.f(now);
		// end is compared as text with the formatted current time, so only timers that have not
		// finished are returned.
		String where = "disabled = 0  AND end > \"" + nowString + "\"";

		AppSettings.getInstanceWithContext(context);
		// This replaces the whole filter and drops the disabled and end conditions. The profile
		// condition is still appended.
		if (AppSettings.filterTimersByState)
			where = "state = 2";

		ProfilePreferences pPrefs = ProfilePreferences.initialize(context);
		int activeProfile = pPrefs.getActiveProfileIfOther();
		if (activeProfile == 0)
			where = where + " AND " + "pid" + " IS NULL";
		else
			where += " AND pid = " + activeProfile;

		cursor = database.query("timer", null, where, null, null, null, sortOrder);

		// getCount() makes the query run now rather than on first access.
		cursor.getCount();
		return cursor;
	}

	public final boolean isSingleEnabledProvider(Integer id) {
		List<Account> accs = getIptvLists(id);
		// True only when exactly one list exists and that list is verified.
		if (accs.size() == 1) {
			return accs.get(0).verified;
		}

		return false;
	}

	public void setLocationsEnabled(List<String> entries, boolean enabled) {
		if (entries.size() > 0) {
			String selection = "";
			List<String> args = new ArrayList<String>();
			for (String entry : entries) {
				// Entries get the same trailing "/" as the stored titles so the IN list matches.
				// An empty list changes nothing.
				if (entry != null && !entry.endsWith("/"))
					entry = entry + "/";

				if (selection.length() == 0)
					selection = "?";
				else
					selection = selection + ",?";
				args.add(entry);
			}

			selection = "title IN (" + selection + ")";

			ContentValues val = new ContentValues();

			if (enabled)
				val.put("enabled", 1);
			else
				val.put("enabled", 0);

			database.beginTransactionNonExclusive();
			database.update("locations", val, selection, args.toArray(new String[args.size()]));
			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}

	public Cursor queryConflictingTimers(Program event) {
		String start = getDateTimeFormat().c(event.startTime);
		String stop = getDateTimeFormat().c(event.endTime);
		String serviceref = event.getServiceRef();
		
		// Overlap test with inclusive bounds: the timer spans the whole event, starts inside it,
		// or ends inside it. Example: an event from 20:00 to 21:00 and a timer from 21:00 to 22:00
		// conflict, because the timer starts at the event's stop. Times are compared as text, so
		// the format must sort in time order.
		StringBuilder whereBuilder = new StringBuilder("disabled = 0 AND ((start <= \"").append(start).append("\" AND ").append("end").append(" >= \"")
				.append(stop).append("\") OR (")
				.append("start").append(" >= \"").append(start).append("\" AND ").append("start").append(" <= \"").append(stop)
				.append("\") OR (").append("end").append(" >= \"").append(start).append("\" AND ").append("end").append(" <= \"")
				.append(stop).append("\"))");

		// Leaves out the timer for this very event, meaning one on the same serviceref with the
		// same start.
		String where = new StringBuilder(whereBuilder.toString()).append(" AND (serviceref != ?").append(" OR ")
				.append("start").append(" != \"").append(start).append("\")").toString();
		ProfilePreferences pPrefs = ProfilePreferences.initialize(context);
		int activeProfile = pPrefs.getActiveProfileIfOther();
		if (activeProfile == 0)
			where = where + " AND " + "pid" + " IS NULL";
		else
			where += " AND pid = " + activeProfile;

		return database.query("timer", null, where, new String[] { serviceref }, null, null, "start");
	}

	public List<EpgItem> getServicesForBouquet(int activeProfile, boolean matchAllProfiles, String order, ServiceList s) {
		String id = "bqid = " + s.position;

		// With matchAllProfiles the pid filter is left out, and services of every profile are
		// returned.
		if (!matchAllProfiles) {
			if (activeProfile != 0)
				id += " AND pid = " + activeProfile;
			else
				id = id + " AND " + "pid" + " IS NULL";
		}

		Cursor cursor = database.query("services", null, id, null, null, null, order);
		try {
			cursor.moveToFirst();

			List<EpgItem> list = new ArrayList<EpgItem>();

			while (!cursor.isAfterLast()) {
				EpgItem service = new EpgItem();
				service.setServiceName(cursor.getString(cursor.getColumnIndex("servicename")));

				service.setServiceRef(cursor.getString(cursor.getColumnIndex("serviceref")));
				service.epgUrl = cursor.getString(cursor.getColumnIndex("epgurl"));
				service.piconUrl = cursor.getString(cursor.getColumnIndex("piconurl"));
				service.position = cursor.getInt(cursor.getColumnIndex("pos"));
				service.svcId = cursor.getString(cursor.getColumnIndex("svcid"));

				String alt = cursor.getString(cursor.getColumnIndex("altserviceref"));

				// Single quotes in the alternative service reference are turned into double
				// quotes.
				if (alt != null)
					alt = alt.replace("'", "\"");

				service.altServiceRef = alt;

				// Services without a serviceref are dropped. The bouquet is marked loaded even if
				// none remain.
				if (service.getServiceRef() != null) {
					list.add(service);
				}

				cursor.moveToNext();
			}

			list.size();
			s.loaded = true;

			return list;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public Cursor queryDisabledTimers(int orderBy) {
		String sortOrder = "start";
		if (orderBy == 1)
			sortOrder = "start DESC";
		else if (orderBy == 2)
			sortOrder = "title";
		else if (orderBy == 3)
			sortOrder = "title DESC";
		else if (orderBy == 4)
			sortOrder = "servicename,title";
		else if (orderBy == 5)
			sortOrder = "servicename DESC,title";

		b df = getDateTimeFormat();
		Date now = new Date();
		String nowString = df.a_4.f(now);
		String where = "disabled = 1  AND end > \"" + nowString + "\"";

		AppSettings.getInstanceWithContext(context);
		if (AppSettings.filterTimersByState)
			where = "state = -1 OR state = -2";

		ProfilePreferences pPrefs = ProfilePreferences.initialize(context);
		int activeProfile = pPrefs.getActiveProfileIfOther();
		if (activeProfile == 0)
			where = where + " AND " + "pid" + " IS NULL";
		else
			where += " AND pid = " + activeProfile;

		Cursor cursor = database.query("timer", null, where, null, null, null, sortOrder);

		return cursor;
	}

	public void replaceBouquets(ServiceList bouquetViewModel, int oldBouquetCount, int activeProfile) {
		// Switch positions in list
		ArrayList<ServiceList> list = new ArrayList<ServiceList>();
		Cursor c = getBouquetsCursor(activeProfile);

		try {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				ServiceList b = new ServiceList(AppSettings.getInstanceWithContext(context).getMaxServices());
				b.position = c.getInt(c.getColumnIndex("_id"));
				b.bouquetId = c.getString(c.getColumnIndex("bouquetid"));
				b.count = c.getInt(c.getColumnIndex("pos"));
				b.setChannelName(c.getString(c.getColumnIndex("title")));
				// The row with the same bouquetId is replaced by the passed model, so the model's
				// values are what get written back. The bouquetid column must not be NULL in any
				// row.
				if (b.bouquetId.equals(bouquetViewModel.bouquetId))
					list.add(bouquetViewModel);
				else
					list.add(b);

				c.moveToNext();
			}
		} finally {
			c.close();
		}

		// The entry at index bouquetViewModel.count is taken out and the model is reinserted at
		// oldBouquetCount. Both must lie within the loaded list. Example: with five bouquets,
		// count 3 and oldBouquetCount 1, the result in old indexes is 0,3,1,2,4.
		list.remove(bouquetViewModel.count);
		list.add(oldBouquetCount, bouquetViewModel);

		// Positions are renumbered 0..n-1 after the move, so "pos" stays dense in the new order.
		int count = 0;
		for (ServiceList b : list) {
			b.count = count;
			count++;
		}

		if (list.size() > 0) {
			database.beginTransactionNonExclusive();

			String where = "pid IS NULL";
			if (activeProfile != 0)
				where = "pid = " + activeProfile;

			// Only the active profile's rows are replaced, and the delete commits together with
			// the inserts.
			database.delete("bouquets", where, null);

			ArrayList<ContentValues> values = new ArrayList<ContentValues>();

			ArrayList<Integer> ids = new ArrayList<Integer>();

			// Rows sharing an _id are written only once, and the first one wins, so the inserts
			// never repeat an _id.
			for (ServiceList s : list) {
				if (ids.contains(s.position)) {
					AppSettings.log("Ignoring duplicate bouquet id: " + s.position, false, false, false);
					continue;
				}
				ContentValues val = new ContentValues();
				ids.add(s.position);
				val.put("_id", s.position);
				val.put("pos", s.count);
				val.put("bouquetid", s.bouquetId);
				val.put("title", s.groupName);

				if (activeProfile != 0)
					val.put("pid", activeProfile);

				values.add(val);
			}

			for (ContentValues val : values)
				database.insert("bouquets", null, val);

			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}

}

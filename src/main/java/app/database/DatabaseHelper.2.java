package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import app.billing.ProfilePreferences;
import app.autotimer.edit.SearchFilter;
import app.data.EpgItem;
import app.data.Profile;
import app.data.ServiceList;
import app.enigma2.AppSettings;
import app.epg.search.EpgSearchQuery;
import app.timer.edit.TimerModel;

import h.a.a.a.d.b;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static b shortDateFormat = null;
    public static b longDateFormat = null;

    public static int defaultLimit = 20;
    public static b dayFormat = null;
    public static b monthFormat = null;
    public static b yearFormat = null;
    public static b dateTimeFormat = null;
    public static b localDateTimeFormat = null;
    public static b timeFormat = null;

    public final Context context;

    public SQLiteDatabase database;

    public ArrayList<ServiceList> bouquets = null;
    public Set<String> knownNames = new HashSet();

    public void saveTimers(List<TimerModel> timerList, boolean keepGarbage, boolean syncClear, int pid) {
        // The delete and all inserts commit together in one transaction.
        database.beginTransactionNonExclusive();
        if (!keepGarbage) {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("(");
            sBuilder.append("end");
            sBuilder.append(" > \"").append(getDateTimeFormat().a_4.f(new Date())).append("\" OR (");
            sBuilder.append("disabled");
            sBuilder.append(" = 1))");
            sBuilder.append(" AND ");
            sBuilder.append("state");
            sBuilder.append(" != -100");
            // With syncClear the where clause is null and every timer row is deleted. Otherwise it
            // deletes rows that end after now or are disabled, except those with state -100. Dates
            // are compared as text, so end must be stored in the getDateTimeFormat() format.
            int deleted = database.delete("timer", syncClear ? null : sBuilder.toString(), null);
            AppSettings.log("Deleted old timer data: " + deleted, false, false, false);
        }
        // Taken once, so all rows written in this call share one timestamp.
        Date now = new Date();
        ArrayList<ContentValues> valueList = new ArrayList<>();
        for (TimerModel timer : timerList) {
            ContentValues values = new ContentValues();
            values.put("timestamp", getDateTimeFormat().a_4.f(now));
            if (timer.start != null) {
                values.put("start", getDateTimeFormat().c(timer.start));
            }
            if (timer.created != null) {
                values.put("startprepare", getDateTimeFormat().c(timer.created));
            }
            if (timer.stop != null) {
                values.put("end", getDateTimeFormat().c(timer.stop));
            }
            values.put("afterevent", Integer.valueOf(timer.offsetBefore));
            values.put("backoff", Integer.valueOf(0));
            values.put("cancelled", timer.sourceUri);
            values.put("description", timer.shortDescription);
            values.put("description_extended", timer.summary);
            values.put("disabled", Integer.valueOf(timer.mode));
            values.put("dontsave", Integer.valueOf(timer.accessLevel));
            values.put("duration", Integer.valueOf(timer.durationMinutes));
            values.put("eit", timer.channel);
            values.put("filename", timer.status);
            values.put("firsttryprepare", timer.genre);
            values.put("justplay", Integer.valueOf(timer.days));
            values.put("alwayszap", Integer.valueOf(timer.offsetAfter));
            values.put("location", timer.folder);
            values.put("logentries", timer.comment);
            values.put("nextactivation", timer.recordingType);
            values.put("repeated", Integer.valueOf(timer.retention));
            values.put("servicename", timer.directory);
            values.put("serviceref", timer.getChannelKey());
            values.put("state", Integer.valueOf(timer.priority));
            values.put("tags", timer.notes);
            values.put("title", timer.title);
            values.put("toggledisabled", Integer.valueOf(timer.timerId));
            values.put("toggledisabledimg", timer.uri);
            values.put("vps", Integer.valueOf(timer.enabled ? 1 : 0));
            values.put("vpsoverwrite", Integer.valueOf(timer.fullDay ? 1 : 0));
            values.put("autotimer", timer.lastError);
            values.put("offset_start", timer.minimumLength);
            values.put("offset_end", timer.maximumLength);
            if (timer.scheduled != null) {
                values.put("vpstime", getDateTimeFormat().c(timer.scheduled));
            }
            // Zero means no profile, so pid stays NULL. This matches the "pid IS NULL" filter in
            // getAutoTimerCursor.
            if (pid != 0) {
                values.put("pid", Integer.valueOf(pid));
            }
            valueList.add(values);
        }
        for (ContentValues values : valueList) {
            database.insert("timer", null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        // Runs after commit because the links are derived from the timer rows just written.
        updateAutotimerLinks();
    }

    public String stripQualityTags(String serviceName) {
        // Order matters: "FHD" and "HD+" must go before "HD", or "F" or "+" would be left over.
        // Tags are removed wherever they occur, even inside words. Example: "Sport HD+" gives
        // "Sport".
        return serviceName.replace("FHD", "").replace("HD+", "").replace("HD", "").replace("SD", "").replace("RAW", "").replace("HEVC", "").replace("(WEB)", "").trim();
    }

    public List<EpgSearchQuery> getAutoTimers() {
        ArrayList<EpgSearchQuery> results = new ArrayList<>();
        Cursor cursor = querySearchRequests();
        try {
            // An empty cursor makes moveToFirst fail and isAfterLast true, so an empty list is
            // returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                EpgSearchQuery query = new EpgSearchQuery();
                query.title3 = cursor.getString(cursor.getColumnIndex("title"));
                query.channel2 = cursor.getString(cursor.getColumnIndex("match"));
                query.setGenresString(cursor.getString(cursor.getColumnIndex("bouquets")));
                query.parseChannelIds(cursor.getString(cursor.getColumnIndex("servicerefs")));
                query.parseIncludeFilters(cursor.getString(cursor.getColumnIndex("exclude")));
                query.parseExcludeFilters(cursor.getString(cursor.getColumnIndex("include")));
                query.setEnabledFromString(cursor.getString(cursor.getColumnIndex("enabled")));
                query.genre3 = cursor.getString(cursor.getColumnIndex("dt_from"));
                query.category3 = cursor.getString(cursor.getColumnIndex("dt_to"));
                query.resultLimit = cursor.getInt(cursor.getColumnIndex("type"));
                boolean fullText = false;
                // Only the value 1 turns on full-text search, which is stored in hidden3.
                if (cursor.getInt(cursor.getColumnIndex("fulltext")) == 1) {
                    fullText = true;
                }
                query.hidden3 = fullText;
                query.endTime3 = cursor.getString(cursor.getColumnIndex("lastbegin"));
                query.startTime2 = cursor.getString(cursor.getColumnIndex("endtime"));
                results.add(query);
                cursor.moveToNext();
            }
            return results;
        } finally {
            cursor.close();
        }
    }

    public final void insertAll(String tableName, List<ContentValues> contentValues) {
        // An empty list opens no transaction.
        if (contentValues.size() > 0) {
            database.beginTransactionNonExclusive();
            try {
                for (ContentValues contentValue : contentValues) {
                    database.insert(tableName, null, contentValue);
                }
            } finally {
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        }
    }

    /**
     * Example: [3,7] gives 3,7, or "3","7" when quoted. An empty list gives "".
     */
    public String joinIds(List<Integer> stringList, boolean quoted) {
        String out = "";
        for (Integer id : stringList) {
            if (out.length() != 0) {
                if (quoted) {
                    out = out + ",\"" + id + "\"";
                } else {
                    out = out + "," + id;
                }
            } else if (quoted) {
                out = "\"" + id + "\"";
            } else {
                out = String.valueOf(id);
            }
        }
        return out;
    }

    /**
     * Builds a WHERE clause without the keyword. It always requires end >= now and start > now and
     * then adds the optional filters with AND.
     */
    public final String buildAutoTimerWhere(EpgSearchQuery query, boolean onlyTimerless) {
        StringBuilder where = new StringBuilder();
        String title = escapeSql(query.channel2);
        // resultLimit holds the match mode read from the "type" column: 0 contains, 1 prefix, 2
        // exact, 3 a comma-separated list of contains terms OR-ed together.
        if (query.resultLimit == 3) {
            where.append("(");
            int incrementalCount = 0;
            for (String lookupTitle : title.split(",")) {
                if (incrementalCount > 0) {
                    where.append(" OR ");
                }
                where.append("(");
                // Full-text mode also matches both description columns, OR-ed with the title
                // match.
                if (query.hidden3) {
                    where.append("(");
                    where.append("description").append(" LIKE \"%").append(escapeSql(lookupTitle)).append("%\" OR ");
                    where.append("description_extended").append(" LIKE \"%").append(escapeSql(lookupTitle)).append("%\")");
                    where.append(" OR ");
                }
                where.append("title").append(" LIKE \"%").append(escapeSql(lookupTitle)).append("%\"");
                where.append(") ");
                incrementalCount++;
            }
            where.append(") AND ");
        } else {
            where.append("(");
            if (query.hidden3) {
                where.append("(");
                where.append("description").append(" LIKE \"%").append(escapeSql(title)).append("%\" OR ");
                where.append("description_extended").append(" LIKE \"%").append(escapeSql(title)).append("%\")");
                where.append(" OR ");
            }
            if (query.resultLimit == 0) {
                where.append("title").append(" LIKE \"%").append(escapeSql(title)).append("%\"");
            } else if (query.resultLimit == 1) {
                where.append("title").append(" LIKE \"").append(escapeSql(title)).append("%\"");
            } else if (query.resultLimit == 2) {
                where.append("title").append(" = \"").append(escapeSql(title)).append("\"");
            }
            where.append(") AND ");
        }
        where.append("end").append(" >= \"").append(getDateTimeFormat().a_4.f(new Date())).append("\"");
        if (query.hasDescription()) {
            try {
                // Both bounds are formatted before anything is appended, so a parse failure leaves
                // the clause unchanged and the time window is simply not applied.
                String begin = getTimeFormat().c(h.a.a.a.d.a.c(query.genre3, getTimeFormat().a_4.a_4));
                String end = getTimeFormat().c(h.a.a.a.d.a.c(query.category3, getTimeFormat().a_4.a_4));
                // Equal strings take the wrap branch, which then excludes nothing. Example: 22:00
                // to 02:00 drops starts strictly between 02:00 and 22:00.
                if (begin.compareTo(end) < 0) {
                    where.append(" AND TIME(").append("start").append(") >= \"").append(begin).append("\"");
                    where.append(" AND TIME(").append("start").append(") <= \"").append(end).append("\"");
                } else {
                    // time window wraps past midnight
                    where.append(" AND NOT (TIME(").append("start").append(") > \"").append(end).append("\"");
                    where.append(" AND TIME(").append("start").append(") < \"").append(begin).append("\")");
                }
            } catch (Exception e) {
                AppSettings.log("Time formatting problem TIME: " + e.getMessage() + "Values: " + query.genre3 + " / " + query.category3, false, false, false);
            }
        }
        // The date range applies only when startTime2 is non-empty. The upper bound is added only
        // when getEndDate() is non-null.
        boolean hasStartTime = query.startTime2 != null && query.startTime2.length() > 0;
        if (hasStartTime) {
            try {
                String begin2 = getDateTimeFormat().c(query.getBeginDate());
                where.append(" AND ");
                where.append("start").append(" >= \"").append(begin2).append("\"");
                if (query.getEndDate() != null) {
                    String end2 = getDateTimeFormat().c(query.getEndDate());
                    where.append(" AND ");
                    where.append("start").append(" <= \"").append(end2).append("\"");
                }
            } catch (Exception e2) {
                AppSettings.log("Time formatting problem DATE: " + e2.getMessage() + "Values: " + query.getEndDate() + " / " + query.getBeginDate(), false, false, false);
            }
        }
        if (query.channelRefs.size() > 0) {
            where.append(" AND ").append("serviceref").append(" IN (");
            where.append(joinServiceRefs(query.channelRefs));
            where.append(")");
        }
        if (query.genres.size() > 0) {
            ArrayList<String> refs = new ArrayList<>();
            for (String bouquetMatch : query.genres) {
                // Bouquet names that can't be found are skipped. If none is found, no bouquet
                // condition is added at all, so the results get wider, not empty.
                ServiceList idVec = AppSettings.getInstanceWithContext(context).findBouquetByName(bouquetMatch);
                if (idVec != null) {
                    refs.add(idVec.groupName);
                }
            }
            if (refs.size() > 0) {
                where.append(" AND ").append("bouquet").append(" IN (");
                where.append(joinServiceRefs(refs));
                where.append(")");
            }
        }
        // excludedTags give required LIKE matches and includedTags give NOT LIKE conditions,
        // whatever their names suggest.
        if (query.excludedTags.size() > 0) {
            where.append(" AND (");
            int conditionCount = 0;
            ArrayList<SearchFilter> dateFilters = new ArrayList<>();
            for (SearchFilter filter : query.excludedTags) {
                // Weekday filters (key 3) add no " AND " here because they are appended later as
                // one OR group. Unknown key codes are skipped without being counted.
                if (conditionCount > 0 && filter.getKeyCode() != 3) {
                    where.append(" AND ");
                }
                if (filter.getKeyCode() == 0) {
                    where.append("title").append(" LIKE \"%").append(escapeSql(filter.getValue())).append("%\"");
                } else if (filter.getKeyCode() == 1) {
                    where.append("description_extended").append(" LIKE \"%").append(escapeSql(filter.getValue())).append("%\"");
                } else if (filter.getKeyCode() == 2) {
                    where.append("description").append(" LIKE \"%").append(escapeSql(filter.getValue())).append("%\"");
                } else if (filter.getKeyCode() == 3) {
                    // weekday filters are OR-ed together after the other conditions
                    dateFilters.add(filter);
                    continue;
                } else {
                    continue;
                }
                conditionCount++;
            }
            if (dateFilters.size() > 0) {
                // With other conditions, the weekdays go in their own group: x LIKE a AND (day1 OR
                // day2). With only weekday filters they are OR-ed straight inside the outer
                // parentheses.
                if (conditionCount > 0) {
                    where.append(" AND (");
                }
                int dateCount = 0;
                for (SearchFilter filter2 : dateFilters) {
                    if (dateCount > 0) {
                        where.append(" OR ");
                    }
                    String sz = buildWeekdayFilter(filter2.getValue());
                    // An empty weekday expression becomes 1==1, so that filter matches every row.
                    if (sz == null || sz.trim().length() <= 0) {
                        where.append("1==1 ");
                    } else {
                        where.append(sz);
                    }
                    dateCount++;
                }
                if (conditionCount > 0) {
                    where.append(")");
                }
            }
            where.append(" )");
        }
        if (query.includedTags.size() > 0) {
            where.append(" AND (");
            int filterCount = 0;
            for (SearchFilter filter3 : query.includedTags) {
                if (filterCount > 0) {
                    where.append(" AND ");
                }
                if (filter3.getKeyCode() == 0) {
                    where.append("title").append(" NOT LIKE \"%").append(escapeSql(filter3.getValue())).append("%\"");
                } else if (filter3.getKeyCode() == 1) {
                    where.append("description_extended").append(" NOT LIKE \"%").append(escapeSql(filter3.getValue())).append("%\"");
                } else if (filter3.getKeyCode() == 2) {
                    where.append("description").append(" NOT LIKE \"%").append(escapeSql(filter3.getValue())).append("%\"");
                } else if (filter3.getKeyCode() == 3) {
                    // A weekday filter here excludes those days. An empty one still becomes 1==1
                    // and excludes nothing.
                    String sz = buildWeekdayFilter(filter3.getValue());
                    if (sz == null || sz.trim().length() <= 0) {
                        where.append("1==1 ");
                    } else {
                        where.append(" NOT ").append(sz);
                    }
                }
                filterCount++;
            }
            where.append(" )");
        }
        where.append(" AND start > \"" + getDateTimeFormatLocal().a_4.f(new Date()) + "\" ");
        if (onlyTimerless) {
            where.append(" AND sr IS NULL ");
        }
        where.append(buildSettingsFilter(true, false));
        where.toString();
        return where.toString();
    }

    public final void updateAutotimerLinks() {
        // Without an AppSettings instance the flags are not checked and the update always runs.
        if (AppSettings.instance != null) {
            AppSettings.getInstance();
            if (AppSettings.alarmsDisabled) {
                return;
            }
            AppSettings.getInstance();
            if (AppSettings.dreamPlayerAlt) {
                return;
            }
            AppSettings.getInstance();
            if (AppSettings.dvbPlayerActive) {
                return;
            }
            AppSettings.getInstance();
            if (AppSettings.checking) {
                return;
            }
        }
        AppSettings.log("DB Update Autotimer Timer Link - Start", false, false, false);
        try {
            database.beginTransactionNonExclusive();
            // Clearing and re-marking happen in two separate transactions. Between them, every
            // link reads as NULL.
            database.execSQL("UPDATE autotimer SET link = NULL ");
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            AppSettings.log(e.getMessage(), false, false, false);
        }
        database.beginTransactionNonExclusive();
        StringBuilder sBuilder = new StringBuilder();
        String formattedDate = getDateTimeFormat().a_4.f(new Date());
        // Example: an enabled timer with autotimer "News" that ends after now sets link = 1 on the
        // autotimer titled "News".
        sBuilder.append("UPDATE ").append("autotimer").append(" SET ").append("link").append(" = 1 ").append(" WHERE ").append("title");
        sBuilder.append(" IN (SELECT DISTINCT(").append("autotimer").append(") FROM ").append("timer").append(" WHERE ");
        sBuilder.append("disabled").append(" = 0 ").append(" AND ").append("end").append(" > ").append("\"" + formattedDate + "\"").append(" )");
        try {
            database.execSQL(sBuilder.toString());
        } catch (Exception e2) {
            AppSettings.log(e2.getMessage(), false, false, false);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        AppSettings.log("DB Update Autotimer Timer Link End", false, false, false);
    }

    /**
     * Example: ["a","b"] gives "a","b" in quotes, after cleanBouquetRef. An empty list gives "",
     * so callers use it only when the list is non-empty, to avoid "IN ()".
     */
    public String joinServiceRefs(List<String> stringList) {
        String out = "";
        for (String trim : stringList) {
            String trim2 = cleanBouquetRef(trim);
            if (out.length() != 0) {
                out = out + ",\"" + trim2 + "\"";
            } else {
                out = "\"" + trim2 + "\"";
            }
        }
        return out;
    }

    public Map<String, List<String>> getServiceMap(boolean returnServiceRefs) {
        HashMap<String, List<String>> map = new HashMap<>();
        Cursor c = database.query("services", null, null, null, null, null, null);
        try {
            c.moveToFirst();
            int columnNr = c.getColumnIndex("servicename");
            int columnRef = c.getColumnIndex(returnServiceRefs ? "serviceref" : "servicename");
            while (!c.isAfterLast()) {
                String name = c.getString(columnNr);
                String reference = c.getString(columnRef);
                if (!returnServiceRefs && (reference == null || reference.trim().length() == 0)) {
                    reference = name;
                }
                // Rows with a null or blank key are dropped. Names under a repeated key collect in
                // cursor order.
                if (reference != null && reference.trim().length() > 0) {
                    if (!map.containsKey(reference)) {
                        map.put(reference, new ArrayList<>());
                    }
                    (map.get(reference)).add(name);
                }
                c.moveToNext();
            }
            // The cursor is closed on both the normal path and the error path; the error is
            // rethrown.
            if (!c.isClosed()) {
                c.close();
            }
            map.size();
            return map;
        } catch (Throwable th) {
            if (!c.isClosed()) {
                c.close();
            }
            throw th;
        }
    }

    /**
     * Resets movie to NULL and then sets it to 1 where the event title exactly equals a movies
     * title. Both steps use one transaction. serviceRef takes precedence over title. When both are
     * missing, every event is affected.
     */
    public void updateEpgMovies(String serviceRef, String title) {
        AppSettings.log("DB Update EPG Movie - Start", false, false, false);
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append("events").append(" SET ").append("movie").append(" = NULL ");
        if (serviceRef != null && serviceRef.length() > 0) {
            sql.append(" WHERE ").append("events.movie IS NOT NULL ").append(" AND ").append("serviceref");
            sql.append(" = \"").append(cleanBouquetRef(serviceRef)).append("\"");
        } else if (title != null) {
            sql.append(" WHERE ").append("events.movie IS NOT NULL ").append(" AND ").append("title");
            sql.append(" = \"").append(escapeSql(title)).append("\"");
        } else {
            sql.append(" WHERE ").append("events.movie IS NOT NULL ");
        }
        database.beginTransactionNonExclusive();
        try {
            database.execSQL(sql.toString());
        } catch (Exception e) {
            AppSettings.log(e.getMessage(), false, false, false);
        }
        StringBuilder sql2 = new StringBuilder();
        sql2.append("UPDATE ").append("events").append(" SET ").append("movie").append(" = 1 ");
        sql2.append("WHERE ");
        if (serviceRef != null && serviceRef.length() > 0) {
            sql2.append("serviceref").append(" = \"").append(cleanBouquetRef(serviceRef)).append("\" AND ");
        } else if (title != null) {
            sql2.append("title").append(" = \"").append(escapeSql(title)).append("\" AND ");
        }
        sql2.append("EXISTS (SELECT * FROM ").append("movies").append(" WHERE ").append("events.title").append(" = ").append("movies.title").append(")");
        try {
            database.execSQL(sql2.toString());
        } catch (Exception e2) {
            AppSettings.log(e2.getMessage(), false, false, false);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        AppSettings.log("DB Update EPG Movie - End", false, false, false);
    }

    /**
     * A non-zero active profile selects its own rows. Profile 0 selects rows with NULL pid, as
     * written by saveTimers. Sorted by title.
     */
    public Cursor getAutoTimerCursor() {
        String where = null;
        if (ProfilePreferences.initialize(context).getActiveProfileIfOther() != 0) {
            where = "pid = " + ProfilePreferences.initialize(context).getActiveProfileIfOther();
        } else {
            where = "pid IS NULL";
        }
        return database.query("autotimer", null, where, null, null, null, "title");
    }

    /**
     * Returns only enabled channels of the group given by vuProfile.port, in pos order.
     */
    public List<EpgItem> getIptvChannels(Integer number, Profile vuProfile, boolean withBouquets) {
        List<EpgItem> channelList = new ArrayList<>();
        Cursor c = database.query("iptv_channels", null, "group_id = " + vuProfile.port, null, null, null, "pos");
        try {
            c.moveToFirst();
            int columnActive = c.getColumnIndex("enabled");
            int columnTitle = c.getColumnIndex("name");
            int columnPlayUrl = c.getColumnIndex("url");
            int columnChannelId = c.getColumnIndex("channel_id");
            int columnPicon = c.getColumnIndex("piconurl");
            int columnPosition = c.getColumnIndex("pos");
            int nr = 0;
            while (!c.isAfterLast()) {
                if (c.getInt(columnActive) == 1) {
                    EpgItem item = new EpgItem();
                    item.setServiceName(c.getString(columnTitle));
                    item.setServiceRef(c.getString(columnPlayUrl));
                    item.channelId = String.valueOf(c.getInt(columnChannelId));
                    item.piconUrl = c.getString(columnPicon);
                    // With -1, enabled channels are renumbered from 0. Stored pos 5, 9 and 12
                    // become 0, 1 and 2.
                    if (number != null && number.intValue() == -1) {
                        item.position = nr;
                        nr++;
                    } else {
                        item.position = c.getInt(columnPosition);
                    }
                    channelList.add(item);
                }
                c.moveToNext();
            }
            if (withBouquets) {
                // of neighbouring channels that differ only in quality tags, drop the one without an HD tag
                Set<String> picons = new HashSet<>();
                // Starts empty, so the first channel is compared with "" and is marked when its
                // name consists only of quality tags, such as "HD".
                String serviceName = "";
                for (EpgItem item2 : channelList) {
                    if (stripQualityTags(item2.name).equals(stripQualityTags(serviceName))) {
                        String next = serviceName;
                        // The channel without FHD or HD in its name is the one marked. If both
                        // have a tag, the earlier one is marked. "News SD" then "News HD" marks
                        // "News SD"; "News HD" then "News FHD" marks "News HD".
                        if (!item2.name.contains("FHD") && !item2.name.contains("HD")) {
                            next = item2.name;
                        }
                        picons.add(next);
                    }
                    serviceName = item2.name;
                }
                picons.size();
                // Remove from the end so the indexes still to be visited don't shift. Removal goes
                // by name, so every channel with a marked name is dropped, not only the neighbour
                // that matched.
                for (int index = channelList.size() - 1; index >= 0; index--) {
                    EpgItem epgItem = channelList.get(index);
                    if (picons.contains(epgItem.name)) {
                        channelList.remove(index);
                    }
                }
            }
            return channelList;
        } finally {
            c.close();
        }
    }
}

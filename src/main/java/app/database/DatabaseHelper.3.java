package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import app.enigma2.AppSettings;
import app.data.Profile;
import app.data.Account;
import app.data.EpgItem;
import app.data.ServiceList;
import app.billing.ProfilePreferences;
import app.epg.search.EpgSearchQuery;

import org.apache.commons.lang3.time.FastDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// SQLite access for bouquets, services, EPG events, movies and timers.
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final Locale DEFAULT_LOCALE = new Locale("de");
    public static final String TABLE_BOUQUETS = "bouquets";
    public static final String TABLE_DEFAULT_SERVICES = "default_services";
    public static final String TABLE_EVENTS = "events";
    public static final String TABLE_MOVIES = "movies";
    public static final String TABLE_SERVICES = "services";
    public static final String COLUMN_BOUQUET = "bouquet";
    public static final String COLUMN_CURRENT_TIME = "currenttime";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_END = "end";
    public static final String COLUMN_EVENT_ID = "eventid";
    public static final String COLUMN_FAVCOUNT = "bqid";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MOVIE = "movie";
    public static final String COLUMN_NEXT_EVENT = "nextevent";
    public static final String COLUMN_NEXT_EVENT_TITLE = "nextevent_title";
    public static final String COLUMN_PID = "pid";
    public static final String COLUMN_POSITION = "pos";
    public static final String COLUMN_SERVICEREF = "serviceref";
    public static final String COLUMN_SERVICEREF_FILE = "servicereffile";
    public static final String COLUMN_SERVICE_NAME = "servicename";
    public static final String COLUMN_SORT_ORDER = "sortorder";
    public static final String COLUMN_START = "start";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION_EXTENDED = "description_extended";
    public static final String COLUMN_TIME_ADDED = "timestamp";
    public static final String COLUMN_WATCHED = "sr";
    public static final String COLUMN_TIMER = "timer";
    public static final String COLUMN_GENRE_EVENT = "genre";
    public static final String COLUMN_GROUP_TITLE = "grouptitle";

    /**
     * Shared across instances and created on first use. FastDateFormat instances are thread-safe
     * once built.
     */
    public static FastDateFormat dateTimeFormat = null;
    public static FastDateFormat localDateTimeFormat = null;
    public static FastDateFormat sqlDateTimeFormat = null;
    public static FastDateFormat isoDateTimeFormat = null;
    public static FastDateFormat dateFormat = null;
    public static FastDateFormat timeFormat = null;
    public static FastDateFormat dayFormat = null;
    public static FastDateFormat shortDateFormat = null;
    public static FastDateFormat longDateFormat = null;
    public static FastDateFormat weekdayFormat = null;
    public SQLiteDatabase database;
    public ArrayList<ServiceList> bouquets = null;
    public Set<String> knownNames = new HashSet<>();
    public final Context context;

    /**
     * Rebuilds IPTV bouquets for the given account ids. Groups from a list whose first account is
     * not secure are merged into one bouquet per list. Other groups get their own bouquet only
     * when locked. Returns the reloaded bouquets whose group names were written in this call.
     */
    public synchronized List<ServiceList> updateIptvChannels(List<Integer> accountIds) {
        AppSettings.getInstanceWithContext(this.context).firePropertyChange("IPTV_GROUP_STARTED", accountIds.size());
        AppSettings.log("IPTV updateIPTVChannels for Ids " + joinIds(accountIds, false), false, false, false);
        ArrayList<String> processedGroups = new ArrayList<>();
        List<Profile> profiles;
        int counter = 0;

        // Bouquet je Iptv-Provider
        Map<Integer, List<Profile>> map = new HashMap<>();
        for (Integer iptvNo : accountIds) {
            AppSettings.getInstanceWithContext(context).firePropertyChange("IPTV_GROUP_PROGRESS", counter++);
            String msg1 = "IPTV updateIPTVChannels groupId " + iptvNo;
            profiles = getIptvGroups(null, iptvNo, false);

            // Exactly one group is expected per id. Other counts are only logged; zero groups
            // writes nothing for that id.
            if (profiles.size() != 1) AppSettings.logError("IPTV groupId " + iptvNo + " resulted in different size " + profiles.size());

            for (Profile profile : profiles) {
                // Groups of a list whose first entry is not secure are collected per list
                if (getIptvLists(profile.timeout).size() > 0 && !getIptvLists(profile.timeout).get(0).secure) {

                    List<Profile> lst = map.get(profile.timeout);
                    if (!map.containsKey(profile.timeout)) {
                        lst = new ArrayList<>();
                        map.put(profile.timeout, lst);
                    }
                    lst.add(profile);
                    // continue keeps merged groups from also being written as single bouquets
                    // below.
                    continue;
                }
                if (profile.locked) {
                    ServiceList bouquet;

                    String msg2 = "IPTV updateIPTVChannels groupId " + iptvNo + " Create bq";
                    bouquet = new ServiceList(10000);
                    bouquet.setChannelName(profile.name);
                    bouquet.bouquetId = String.valueOf(profile.port);
                    bouquet.count = profile.codec;
                    boolean isSingleEnabled = isSingleEnabledProvider(profile.timeout);

                    bouquet.setItems(getIptvChannels(iptvNo, profile, isSingleEnabled));
                    writeBouquetsAndServices(Arrays.asList(bouquet), 0, true, true);
                    processedGroups.add(bouquet.groupName);
                    String msg3 = "IPTV updateIPTVChannels groupId " + iptvNo + " Create bq done";
                }
            }
        }

        // Create the bouquet lists
        ServiceList bouquet;
        List<EpgItem> list;
        int size = map.size();
        for (Map.Entry<Integer, List<Profile>> entry : map.entrySet()) {
            list = new ArrayList<>();
            // get(0) cannot fail here, because a key only enters the map after its list was seen
            // to be non-empty.
            Account account = getIptvLists(entry.getKey()).get(0);
            Integer portId = null, codecId = null;
            for (Profile profile : entry.getValue()) {
                // The first group of a list supplies the merged bouquet's id and count. For
                // example, groups with ports 12 and 15 give bouquetId "12".
                if (portId == null) {
                    portId = profile.port;
                    codecId = profile.codec;
                }

                boolean isSingleEnabled = isSingleEnabledProvider(profile.timeout);

                list.addAll(getIptvChannels(profile.port, profile, isSingleEnabled));
            }
            bouquet = new ServiceList(10000);
            bouquet.setChannelName(account.name);
            bouquet.bouquetId = String.valueOf(portId);
            bouquet.count = codecId;
            bouquet.setItems(list);
            writeBouquetsAndServices(Arrays.asList(bouquet), 0, true, true);
            processedGroups.add(bouquet.groupName);
        }

        AppSettings.log("IPTV updateIPTV save finished", false, false, false);

        AppSettings.getInstanceWithContext(context).reset();
        List<ServiceList> bouquets = AppSettings.getInstanceWithContext(context).getBouquetList(0, false, false, true);
        ArrayList<ServiceList> result = new ArrayList<>();
        for (ServiceList b : bouquets) {
            // Only bouquets whose group name was written above are returned. Other bouquets in the
            // reloaded list are dropped.
            if (processedGroups.contains(b.groupName)) {
                result.add(b);
            }
        }

        AppSettings.log("IPTV updateIPTV save finished with bqs " + processedGroups.size(), false, false, false);

        return result;
    }

    /**
     * An id of 0 selects rows without a profile (pid IS NULL). epgId is compared with the bqid
     * column. Both are ints concatenated into the clause.
     */
    public Cursor getServicesCursor(int epgId, int id) {
        String whereClause = (id == 0 ? COLUMN_PID + " IS NULL" : COLUMN_PID + " = " + id) +
                " AND " + COLUMN_FAVCOUNT + " = " + epgId;
        return database.query(TABLE_SERVICES, null, whereClause, null, null, null, COLUMN_POSITION);
    }

    /**
     * Sets grouptitle to the title without episode info for every movie. Rows are matched on file
     * ref, title and timestamp, so rows that share all three get the same value.
     */
    public void updateMovieGroups() {
        Cursor cursor = null;

        database.beginTransactionNonExclusive();
        try {
            cursor = queryMovies(null, 0, null);
            int serviceRefIndex = cursor.getColumnIndex(COLUMN_SERVICEREF_FILE);
            int titleIndex = cursor.getColumnIndex(COLUMN_TITLE);
            int timeIndex = cursor.getColumnIndex(COLUMN_TIME_ADDED);
            String whereClause = COLUMN_SERVICEREF_FILE + " = ? AND " + COLUMN_TITLE + " = ? AND " + COLUMN_TIME_ADDED + " = ?";

            // An empty cursor leaves isAfterLast() true, so the loop body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String serviceRef = cursor.getString(serviceRefIndex);
                String title = cursor.getString(titleIndex);
                String time = cursor.getString(timeIndex);

                ContentValues values = new ContentValues();
                values.put(COLUMN_GROUP_TITLE, AppSettings.stripEpisodeInfo(title));
                // A failed row is logged and skipped, so the remaining movies are still updated.
                try {
                    database.update(TABLE_MOVIES, values, whereClause, new String[]{serviceRef, title, time});
                } catch (Exception e) {
                    AppSettings.logError(e.getMessage());
                }
                cursor.moveToNext();
            }

            if (!cursor.isClosed())
                cursor.close();
        } finally {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        AppSettings.log("updateMovieGroups finished", false, false, false);
    }

    public Cursor getBouquetsCursor(int id) {
        String whereClause;
        if (id == 0) whereClause = COLUMN_PID + " IS NULL";
        else whereClause = COLUMN_PID + " = " + id;

        return database.query(TABLE_BOUQUETS, null, whereClause, null, null, null, COLUMN_POSITION);
    }

    /**
     * Sets sr to 1 for every event the search matches. The where clause is passed without
     * arguments, so it must carry its values inline.
     */
    public void markEventsAsRead(EpgSearchQuery epgSearchQuery) {
        database.beginTransactionNonExclusive();

        ContentValues v = new ContentValues();
        v.put(COLUMN_WATCHED, 1);
        database.update(TABLE_EVENTS, v, buildAutoTimerWhere(epgSearchQuery, false), null);

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public Cursor getDefaultServicesCursor() {
        return database.query(TABLE_DEFAULT_SERVICES, null, null, null, null, null, null);
    }

    /**
     * Two steps in this order. The clear runs first so timers whose movie is gone end up NULL,
     * then timers whose title equals a movie title are set to 1. Each step's failure is only
     * logged, and the transaction is still committed.
     */
    public void updateTimerMovieFlags() {
        AppSettings.log("DB Update TIMER Movie - Start", false, false, false);

        database.beginTransactionNonExclusive();
        StringBuilder sql;

        try {
            sql = new StringBuilder();
            sql.append("UPDATE ")
                    .append("timer").append(" SET ")
                    .append(COLUMN_MOVIE).append(" = NULL ")
                    .append(" WHERE ")
                    .append("timer").append(".").append(COLUMN_MOVIE).append(" IS NOT NULL ");

            database.execSQL(sql.toString());
        } catch (Exception e) {
            AppSettings.log(e.getMessage(), false, false, false);
        }

        try {
            sql = new StringBuilder();

            sql.append("UPDATE ")
                    .append("timer").append(" SET ")
                    .append(COLUMN_MOVIE).append(" = 1 ")
                    .append("WHERE EXISTS (")
                    .append("SELECT * FROM ").append(TABLE_MOVIES).append(" WHERE ")
                    .append("timer").append('.').append(COLUMN_TITLE).append(" = ")
                    .append(TABLE_MOVIES).append('.').append(COLUMN_TITLE)
                    .append(")");

            database.execSQL(sql.toString());
        } catch (Exception e) {
            AppSettings.log(e.getMessage(), false, false, false);
        }

        database.setTransactionSuccessful();
        database.endTransaction();

        AppSettings.log("DB Update TIMER Movie - End", false, false, false);
    }

    public Cursor getEventsCursor(String bouquetId, int serviceLimit, boolean iptvonly, List<Integer> genreCodes, boolean searchall, boolean checkServiceRef, boolean channelSearchList, boolean onlyMissingEvents) {
        String bqValue = "Movie".equalsIgnoreCase(bouquetId) ? bouquetId : cleanBouquetRef(bouquetId);
        String bq = COLUMN_BOUQUET + " = ?";

        int i;
        StringBuilder sb = new StringBuilder();
        // These prefix exclusions are repeated in the searchall, union and channelSearchList
        // queries. Keep all copies in step, or the parts of a union will disagree about which
        // services exist.
        sb.append(bq).append(" AND ")
                .append(COLUMN_SERVICEREF).append(" NOT LIKE \"").append("1:64:").append("%\"  AND ")
                .append(COLUMN_SERVICEREF).append(" NOT LIKE \"").append("1:832:").append("%\"  AND ")
                .append(COLUMN_SERVICE_NAME).append(" NOT LIKE \"").append("####").append("%\"  AND ")
                .append(COLUMN_SERVICE_NAME).append(" NOT LIKE \"").append("====").append("%\"  AND ")
                .append(COLUMN_SERVICE_NAME).append(" NOT LIKE '").append("----").append("%' ");
        String filter = sb.toString();

        // Rows with pid 999 are the IPTV ones. The "OR pid IS NULL" is needed because "pid != 999"
        // is NULL, not true, for rows without a pid.
        if (iptvonly) {
            filter += " AND pid = 999";
        } else {
            filter += " AND (pid != 999 OR pid IS NULL)";
        }

        String matchCodes = "";
        // Codes are joined as plain integers, e.g. [1, 5, 7] gives "genre IN (1,5,7)". A null or
        // empty list adds no genre condition.
        if (genreCodes != null && genreCodes.size() > 0) {
            for (i = 0; i < genreCodes.size(); i++) {
                if (i > 0)
                    matchCodes += ",";
                matchCodes += genreCodes.get(i);
            }
            filter += " AND " + COLUMN_GENRE_EVENT + " IN (" + matchCodes + ") ";
        }

        if (database != null) {
            // A positive limit returns one grouped row per service and ignores searchall,
            // channelSearchList and onlyMissingEvents. A zero or negative limit takes the
            // raw-query path.
            if (serviceLimit > 0) {
                return database.query(TABLE_EVENTS, null, filter, new String[]{bqValue}, COLUMN_SERVICEREF, null, null, "" + serviceLimit);
            } else {
                String[] selectionArgs = new String[]{bqValue};
                StringBuilder query = new StringBuilder();
                query.append("SELECT ")
                        .append(COLUMN_ID).append(",").append(COLUMN_TIME_ADDED).append(",").append(COLUMN_TITLE)
                        .append(",").append(COLUMN_START).append(",").append(COLUMN_END).append(",").append(COLUMN_DURATION)
                        .append(",").append(COLUMN_CURRENT_TIME).append(",").append(COLUMN_DESCRIPTION)
                        .append(",").append(COLUMN_DESCRIPTION_EXTENDED).append(",").append(COLUMN_SERVICEREF)
                        .append(",").append(COLUMN_SERVICE_NAME).append(",").append(COLUMN_EVENT_ID)
                        .append(",").append(COLUMN_BOUQUET)
                        .append(",").append(COLUMN_NEXT_EVENT_TITLE).append(",").append(COLUMN_NEXT_EVENT)
                        .append(",").append(COLUMN_SORT_ORDER).append(",").append(COLUMN_MOVIE)
                        .append(",").append(COLUMN_WATCHED).append(",").append(COLUMN_TIMER)
                        .append(",").append(COLUMN_PID)
                        .append(",").append(COLUMN_GENRE_EVENT)
                        .append(", null as ").append(COLUMN_POSITION);

                query.append(" FROM ").
                        append(TABLE_EVENTS).append(" WHERE ").append(filter);
                String sqlQuery = query.toString();

                if (searchall) {
                    bq = "e." + COLUMN_BOUQUET + " = ?";

                    sb = new StringBuilder();
                    sb.append(bq).append(" AND ")
                            .append("e.").append(COLUMN_SERVICEREF).append(" NOT LIKE \"").append("1:64:").append("%\"  AND ")
                            .append("e.").append(COLUMN_SERVICEREF).append(" NOT LIKE \"").append("1:832:").append("%\"  AND ")
                            .append("e.").append(COLUMN_SERVICE_NAME).append(" NOT LIKE \"").append("####").append("%\"  AND ")
                            .append("e.").append(COLUMN_SERVICE_NAME).append(" NOT LIKE \"").append("====").append("%\"  AND ")
                            .append("e.").append(COLUMN_SERVICE_NAME).append(" NOT LIKE '").append("----").append("%' ");
                    filter = sb.toString();

                    if (iptvonly) {
                        filter += " AND " + "e.pid = 999";
                    } else {
                        filter += " AND (e.pid != 999 OR e.pid IS NULL)";
                    }

                    if (genreCodes != null && genreCodes.size() > 0)
                        filter += " AND e." + COLUMN_GENRE_EVENT + " IN (" + matchCodes + ") ";

                    // This text has to match the column list built just below, character for
                    // character. The replace() calls swap it for DISTINCT(e.serviceref) to make
                    // the NOT IN subqueries. If only one of the two is changed, replace() does
                    // nothing and the subquery returns 22 columns, which SQLite rejects.
                    String eventColumns = "e._id,e.timestamp,e.title,e.start,e.end,e.duration,e.currenttime,e.description,e.description_extended,e.serviceref,e.servicename,e.eventid,e.bouquet,e.nextevent_title,e.nextevent,e.sortorder,e.movie,e.sr,e.timer,e.pid,e.genre,s.pos";

                    query = new StringBuilder();
                    query.append("SELECT ")
                            .append("e.").append(COLUMN_ID).append(",e.").append(COLUMN_TIME_ADDED).append(",e.").append(COLUMN_TITLE)
                            .append(",e.").append(COLUMN_START).append(",e.").append(COLUMN_END).append(",e.").append(COLUMN_DURATION)
                            .append(",e.").append(COLUMN_CURRENT_TIME).append(",e.").append(COLUMN_DESCRIPTION)
                            .append(",e.").append(COLUMN_DESCRIPTION_EXTENDED).append(",e.").append(COLUMN_SERVICEREF)
                            .append(",e.").append(COLUMN_SERVICE_NAME).append(",e.").append(COLUMN_EVENT_ID)
                            .append(",e.").append(COLUMN_BOUQUET)
                            .append(",e.").append(COLUMN_NEXT_EVENT_TITLE).append(",e.").append(COLUMN_NEXT_EVENT)
                            .append(",e.").append(COLUMN_SORT_ORDER).append(",e.").append(COLUMN_MOVIE)
                            .append(",e.").append(COLUMN_WATCHED).append(",e.").append(COLUMN_TIMER)
                            .append(",e.").append(COLUMN_PID)
                            .append(",e.").append(COLUMN_GENRE_EVENT)
                            .append(",s.").append(COLUMN_POSITION);

                    query.append(" FROM ").append(TABLE_EVENTS).append(" e ");

                    // With LEFT JOIN, events without a matching service row stay in the result
                    // with a null pos. INNER JOIN keeps only events whose service is in the
                    // bouquet.
                    if (onlyMissingEvents == false)
                        query.append("LEFT JOIN ");
                    else
                        query.append("INNER JOIN ");

                    query.append(TABLE_SERVICES).append(" s on e.servicename = s.servicename AND e.bouquet = s.bouquet ")
                            .append(checkServiceRef ? " AND e.serviceref = s.serviceref " : "")
                            .append(" WHERE ").append(filter);
                    // Running means start <= now <= end, compared as text. The stored values must
                    // use the same sortable layout as getDateTimeFormat().
                    query.append(" AND start ").append("<= ").append("'").append(getDateTimeFormat().format(new Date())).append("'")
                            .append(" AND ")
                            .append(COLUMN_END).append(" >= ").append("'").append(getDateTimeFormat().format(new Date())).append("'");
                    String current = query.toString();

                    // Running events of the bouquet, plus services without a running event
                    StringBuilder sql = new StringBuilder();
                    // Three-way UNION. First, running events with pid IS NULL. Second, running
                    // events of the original filter for services the first part doesn't cover.
                    // Third, service rows with no running event, with nulls in the event columns.
                    // Every part must keep the same 22 columns in the same order.
                    sql.append("SELECT ").append(COLUMN_ID).append(',')
                            .append(COLUMN_TIME_ADDED).append(',').append(COLUMN_TITLE).append(',').append(COLUMN_START).append(',')
                            .append(COLUMN_END).append(',').append(COLUMN_DURATION).append(',')
                            .append(COLUMN_CURRENT_TIME).append(',').append(COLUMN_DESCRIPTION).append(',')
                            .append(COLUMN_DESCRIPTION_EXTENDED).append(',').append(COLUMN_SERVICEREF).append(',')
                            .append(COLUMN_SERVICE_NAME).append(',').append(COLUMN_EVENT_ID).append(',')
                            .append(COLUMN_BOUQUET).append(',').append(COLUMN_NEXT_EVENT_TITLE).append(',')
                            .append(COLUMN_NEXT_EVENT).append(',').append(COLUMN_SORT_ORDER).append(',')
                            .append(COLUMN_MOVIE).append(',').append(COLUMN_WATCHED).append(',')
                            .append(COLUMN_TIMER).append(',')
                            .append(COLUMN_PID).append(',')
                            .append(COLUMN_GENRE_EVENT).append(',')
                            .append(COLUMN_POSITION).append(" FROM ")
                            .append("(").append(current.replace("e.pid = 999", "e.pid IS NULL"))
                            .append(" UNION ").append(current).append(" AND e.serviceref NOT IN ").append('(')
                            .append(current.replace("e.pid = 999", "e.pid IS NULL").replace(eventColumns, "DISTINCT(e.serviceref)")).append(")")
                            .append(" UNION ")
                            .append("SELECT _id,null,null,null,null,null,null,null,null,serviceref,servicename,null,bouquet,null,null,null,null,null,null,null,null,pos FROM services WHERE bouquet = ?")
                            .append(" AND servicename NOT LIKE \"").append("####")
                            .append("%\" AND servicename NOT LIKE \"").append("====")
                            .append("%\" AND servicename NOT LIKE '").append("----")
                            .append("%' AND serviceref NOT LIKE \"").append("1:64:")
                            .append("%\" AND serviceref NOT LIKE \"").append("1:832:")
                            .append("%\" AND serviceref NOT IN (")
                            .append(current.replace("e.pid = 999", "(e.pid IS NULL OR e.pid = 999)").replace(eventColumns, "DISTINCT(e.serviceref)")).append(")")
                            .append(")");
                    // GROUP BY leaves one row per serviceref. When several union rows share a ref,
                    // SQLite takes the bare columns from an arbitrary one of them.
                    sql.append(" group by serviceref ORDER BY POS ");
                    sqlQuery = sql.toString();
                    // One argument per "?" in textual order: three from the current-event parts,
                    // then the services bouquet, then the last NOT IN. The fourth differs from the
                    // others only when bouquetId is "Movie", because bqValue keeps "Movie"
                    // uncleaned.
                    selectionArgs = new String[]{bqValue, bqValue, bqValue, cleanBouquetRef(bouquetId), bqValue};
                }

                // This replaces whatever query was built above, including the searchall union. It
                // returns only service rows under the event column names, with nulls, so callers
                // can read any variant by name.
                if (channelSearchList) {
                    StringBuilder sql = new StringBuilder();
                    sql.append("SELECT " + COLUMN_ID + ",null as timestamp,null as title,null as start,null as end,null as duration,null as currenttime,null as description,null as description_extended," + COLUMN_SERVICEREF + ',').append(COLUMN_SERVICE_NAME).append(",null as eventid,")
                            .append(COLUMN_BOUQUET + ",null as nextevent_title,null as nextevent,")
                            .append("null as sortorder,null as movie,null as sr,null as timer,null as pid, null as genre, ").append(COLUMN_POSITION)
                            .append(" FROM ").append(TABLE_SERVICES)
                            .append(" WHERE ")
                            .append(COLUMN_BOUQUET).append(" = ?")
                            .append(" AND ")
                            .append(COLUMN_SERVICE_NAME).append(" NOT LIKE ").append("\"").append("####").append("%\"")
                            .append(" AND ")
                            .append(COLUMN_SERVICE_NAME).append(" NOT LIKE ").append("\"").append("====").append("%\"")
                            .append(" AND ")
                            .append(COLUMN_SERVICE_NAME).append(" NOT LIKE '").append("----").append("%'" + " AND ")
                            .append(COLUMN_SERVICEREF).append(" NOT LIKE ").append("\"").append("1:64:").append("%\"")
                            .append(" AND ")
                            .append(COLUMN_SERVICEREF).append(" NOT LIKE ").append("\"").append("1:832:").append("%\"");
                    sqlQuery = sql.toString();
                    selectionArgs = new String[]{cleanBouquetRef(bouquetId)};
                }

                return database.rawQuery(sqlQuery, selectionArgs);
            }
        }
        // Returns null when no database is open. Callers must handle a null cursor.
        return null;

    }

    /**
     * A service limit of -1 selects the unlimited raw-query path.
     */
    public Cursor getEventsCursorForBouquet(String bouquetId, boolean iptvonly, boolean searchall) {
        return getEventsCursor(bouquetId, -1, iptvonly, null, searchall, false, false, false);
    }

    public Cursor getCursorEPGOverview2(Date date, ServiceList bouquet) {
        try {
            List<ServiceList> bouquetList = AppSettings.getInstanceWithContext(context).loadEntries(ProfilePreferences.initialize(context).getActiveProfileIfOther());

            // favCount is the position of the bouquet in the profile's list. For example, for the
            // list [A, B, C] with bouquet B it is 1. When no bouquet matches, it falls back to 0.
            int favCount = 0;
            boolean match = false;
            for (ServiceList localBouquet : bouquetList) {
                if (bouquet != null && bouquet.bouquetId != null && bouquet.bouquetId.equals(localBouquet.bouquetId)) {
                    match = true;
                    break;
                } else favCount++;
            }

            if (!match) {
                String groupName = bouquet.groupName;
                favCount = 0;
            }

            String datestring = getDateTimeFormatLocal().format(date);

            String query_filter = COLUMN_FAVCOUNT + "=" + favCount + " AND ((" + COLUMN_START + " <=" + " \"" + datestring + "\" AND " + COLUMN_END + " >" + " \"" + datestring + "\") OR " + COLUMN_START + " IS NULL)";

            // Filter by the active profile
            int activeProfile = ProfilePreferences.initialize(context).getActiveProfileIfOther();
            String active_profile_filter;
            String active_profile_filter_left;
            // Profile 0 means no profile, so both the service pid and the event pid must be NULL.
            // Any other profile needs both to equal its id.
            if (activeProfile == 0) {
                active_profile_filter = " AND pid IS NULL AND pid_events IS NULL ";
                active_profile_filter_left = " AND pid IS NULL";
            } else {
                active_profile_filter = " AND pid = " + activeProfile + " AND pid_events = " + activeProfile;
                active_profile_filter_left = " AND pid = " + activeProfile;
            }

            query_filter += active_profile_filter;

            String view_filter = "view_events_overview.bqid=" + favCount + " " + active_profile_filter
                    + " AND ((view_events_overview.start <= \"" + datestring
                    + "\" AND view_events_overview.end > \"" + datestring + "\") OR view_events_overview.start IS NULL)";

            StringBuilder sb = new StringBuilder();
            // The selection string continues with "UNION SELECT", so the view's WHERE is followed
            // by a second query. That query adds every service with no current event as a row
            // titled '*****'. Its 24 columns must follow the view's column order.
            sb.append(query_filter)
                    .append(" UNION SELECT serviceref,pos,servicename,bqid,pid,null as start,null as end,null as duration,null as currenttime,'*****' as title,null as description,null as eventid,servicename,bouquet,null as nextevent_title,null as description_extended,null as nextevent,null as sortorder,_id,serviceref,null as pid_events,null as movie,null as timer,null as genre FROM services WHERE services.bqid = \"")
                    .append(favCount).append("\" ").append(active_profile_filter_left)
                    .append(" AND services.serviceref NOT IN (SELECT view_events_overview.serviceref FROM view_events_overview WHERE ")
                    .append(view_filter).append(")");

            // In the SQL that query() builds, GROUP BY serviceref attaches to the last SELECT of
            // the union, while ORDER BY pos sorts the whole result.
            if (database != null)
                return database.query("view_events_overview", null, sb.toString(), null, COLUMN_SERVICEREF, null, COLUMN_POSITION);

        } catch (Exception e) {
            AppSettings.logError("Exception in getCursorEPGOverview()", e);

            // On any failure the view is recreated, at most once while the fix_db preference is
            // false. The view joins services to events by serviceref and keeps rows where the
            // bouquets agree or there is no event. This call still returns null afterwards.
            if (database != null) {
                String key = ProfilePreferences.getInstance().resolveKey("fix_db");
                SharedPreferences settings = ProfilePreferences.getInstance().getPrefs();
                boolean executed = settings.getBoolean(key, false);

                if (!executed) {
                    database.execSQL("DROP VIEW IF EXISTS view_events_overview");
                    database.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");

                    ProfilePreferences.getInstance().setBooleanPref("fix_db", true);
                }
            }

        }
        return null;
    }

    public Cursor getEventsByBouquet(EpgItem event, ServiceList serviceList, boolean sortByTitle, boolean group, boolean onlyTitleDescription, boolean primeTimeOnly, boolean groupByGenre) {
        Cursor result = null;

        StringBuilder query = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();
        query.append(COLUMN_BOUQUET).append(" = ?").append(" AND ");
        selectionArgs.add(serviceList.groupName);

        if (event != null) {
            query.append(COLUMN_SERVICEREF).append(" = ?").append(" AND ");
            selectionArgs.add(cleanBouquetRef(event.getServiceRef()));
        } else {
            query.append(COLUMN_TITLE).append(" !=\"").append("*****").append("\"").append(" AND ");
        }

        query.append(COLUMN_END)
                .append(" >= ").append("\"").append(getDateTimeFormat().format(new Date())).append("\"");

        // Unless auto update or isBuild12to17 is on, events are limited to the active profile.
        // Otherwise every non-IPTV event is included, whatever its profile.
        if (!AppSettings.getInstanceWithContext(context).autoUpdateEnabled && !AppSettings.getInstanceWithContext(context).isBuild12to17) {
            if (ProfilePreferences.initialize(context).getActiveProfileIfOther() == 0)
                query.append(" AND pid IS NULL ");
            else
                query.append(" AND pid = ").append(ProfilePreferences.initialize(context).getActiveProfileIfOther()).append(" ");
        } else {
            query.append(" AND (pid != 999 OR pid IS NULL)");
        }

        if (primeTimeOnly) {
            // Prime time is held as minutes since midnight. The default 1215 is 20:15, since 20 *
            // 60 + 15 = 1215. A saved time of 21:30 in the app time zone gives 1290.
            int timeStart = 1215;
            ProfilePreferences preferences = ProfilePreferences.initialize(AppSettings.getInstanceWithContext(context).appContext);
            final String prime_time = preferences.resolveKey("prime_time");
            long primeTimeMillis = preferences.getPrefs().getLong(prime_time, 0);
            if (primeTimeMillis > 0) {
                GregorianCalendar reminderstarttimetest = new GregorianCalendar();
                reminderstarttimetest.setTimeInMillis(primeTimeMillis);
                reminderstarttimetest.setTimeZone(AppSettings.loadTimeZone());
                timeStart = reminderstarttimetest.get(Calendar.HOUR_OF_DAY) * 60 + reminderstarttimetest.get(Calendar.MINUTE);
            }
            // Matches events that start at or before prime time and are still running then, e.g.
            // start 19:45 (1185) with duration 45 gives 1230 > 1215. Duration is added to minutes,
            // so it must be stored in minutes.
            query.append(" AND ((")
                    .append("strftime('%H',start)")
                    .append(" * 60) + ").append("strftime('%M',start)").append(" <= ").append(timeStart)
                    .append(") AND ((")
                    .append("strftime('%H',start)")
                    .append(" * 60) + ")
                    .append("strftime('%M',start)").append(" + duration > ").append(timeStart)
                    .append(") ");

        }

        String grouping = null;
        String orderBy = "start";

        // Genre ordering wins over sortByTitle when both are set. Start time is always the second
        // sort key.
        if (groupByGenre) {
            orderBy = COLUMN_GENRE_EVENT + ",start";
        } else if (sortByTitle) {
            orderBy = COLUMN_TITLE + ",start";
        }

        // Grouping collapses repeats to one row per title, or per title plus both descriptions
        // when onlyTitleDescription is set.
        if (group) {
            if (onlyTitleDescription)
                grouping = COLUMN_TITLE + "," + COLUMN_DESCRIPTION + "," + COLUMN_DESCRIPTION_EXTENDED;
            else grouping = COLUMN_TITLE;
        }

        if (database != null) {

            result = database.query(TABLE_EVENTS, null, query.toString(), selectionArgs.toArray(new String[0]), grouping, null, orderBy);
        }

        return result;
    }

    public Cursor getCursorEPGTimeline2(Date dateFrom, Date dateUntil, ServiceList actualBouquet, List<String> serviceRefList) {//returns cursor on all events for given timespan
        String viewName = "view_events_overview";
        Cursor result = null;

        AppSettings.log("DB: getCursorEPGTimeline START " + dateFrom + " - " + dateUntil, false, false, false);
        try {
            int activeProfileId = ProfilePreferences.initialize(context).getActiveProfileIfOther();

            // favCount is the index of the bouquet whose id matches. While the app is busy, the
            // numeric bouquetId is used instead. If no id matches, it equals the list size, and it
            // stays 0 when actualBouquet is null.
            int favCount = 0;
            if (actualBouquet != null) {
                List<ServiceList> bouquetList = AppSettings.getInstanceWithContext(context).loadEntries(activeProfileId);
                for (ServiceList bouquet : bouquetList) {
                    if (actualBouquet.bouquetId.equals(bouquet.bouquetId)) {
                        if (AppSettings.getInstanceWithContext(context).isBusy()) {
                            // A non-numeric bouquetId throws NumberFormatException here. The
                            // exception is caught below, and the method returns null.
                            favCount = Integer.valueOf(actualBouquet.bouquetId);
                        }
                        AppSettings.log("Bouquet ID: " + favCount, false, false, false);
                        break;
                    }
                    favCount++;
                }
            }

            String datestring1 = "";
            String datestring2 = "";
            final String time_mode2 = getIsoDateTimeFormat().format(dateFrom);
            datestring1 = time_mode2;
            if (sqlDateTimeFormat == null)
                sqlDateTimeFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", DEFAULT_LOCALE);
            datestring2 = sqlDateTimeFormat.format(dateUntil);

            // Selects events overlapping [dateFrom, dateUntil] (end >= from and start <= until),
            // plus service rows with no event. The comparisons are textual, so both formats and
            // the stored values must sort the same way.
            String query_filter =
                    COLUMN_FAVCOUNT + "=" + favCount + " AND ((" + COLUMN_END + " >= \"" + datestring1
                            + "\"" + " AND " + COLUMN_START + " <" + "= " + "\"" + datestring2
                            + "\"" + ")" + " OR " + COLUMN_START + " IS NULL)";

            // Leave out IPTV events (pid 999), otherwise filter by the active profile
            if (AppSettings.instance != null && AppSettings.getInstance().dreamPlayerAlt) {
                query_filter = "(pid_events IS NULL OR pid_events != 999) AND " + query_filter;
            } else {
                query_filter = (activeProfileId == 0 ? "(pid_events IS NULL) AND " : "(pid_events = " + activeProfileId + ") AND ") + query_filter;
            }

            query_filter += " AND " + COLUMN_SERVICEREF + " IN (" + joinServiceRefs(serviceRefList) + ")";

            if (database != null) {
                // Rows come back ordered by the view's _id, which is the service row id.
                result = database.query(viewName, null, query_filter, null, null, null, COLUMN_ID);
                AppSettings.log("DB: getCursorEPGTimeline END", false, false, false);
            }
        } catch (Exception e) {
            AppSettings.logError("Exception in getCursorEPGTimeline()", e);
        }

        return result;
    }

    public Cursor getIptvChannelsCursor() {
        return database.query("iptv_channels", null, null, null, null, null, COLUMN_POSITION);
    }

}

/*
 * Local SQLite store that caches data fetched from a receiver and from IPTV lists: bouquets and
 * their services, EPG events, timers, autotimers, saved searches, recordings, locations, picons
 * and IPTV lists, groups and channels. Most writers delete the old rows of a scope and insert the
 * new ones inside a non-exclusive transaction, while readers hand back Cursors the caller must
 * close, or model lists built from them. Almost every query is limited to one profile through its
 * "pid" column, where profile 0 is stored as NULL and matched with "pid IS NULL". The database
 * field must be assigned before any method runs, because the constructor does not open it. Dates
 * are kept as "yyyy-MM-dd HH:mm:ss" text, so plain string comparison in SQL orders them by time,
 * and the static FastDateFormat caches are built lazily from the preferences until clearCaches
 * drops them.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.billing.ProfilePreferences;
import app.autotimer.edit.SearchCriteria;
import app.data.EpgItem;
import app.data.Program;
import app.data.ServiceList;
import app.enigma2.AppSettings;
import app.epg.search.EpgSearchQuery;
import app.api.json.handlers.NameValue;
import app.autotimer.edit.SearchFilter;
import app.backup.BackupManager;
import app.data.Account;
import app.data.Badge;
import app.data.Config;
import app.data.PathHistory;
import app.data.Profile;
import app.data.RadioProgram;
import app.data.TimeRange;
import app.timer.edit.TimerModel;
import app.util.MessageUtils;
import de.zenrotec.tvh.player.R;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Besides the query and write methods, SQLiteOpenHelper drives the schema: onCreate builds it for
 * a new file, and onUpgrade runs when the stored version is below DATABASE_VERSION.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name handed to SQLiteOpenHelper; the same name locates the database file on the device.
     */
    public static final String DATABASE_NAME = "database.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so each
     * schema change needs a matching "oldV < N" step there and the same change in onCreate.
     */
    private static final int DATABASE_VERSION = 159;
    /**
     * Open database handle, assigned from outside after construction; every method uses it, and
     * only a few of them check it for null first.
     */
    public SQLiteDatabase database;
    /**
     * When true, replaceLists stores IPTV list passwords exactly as given instead of passing them
     * through BackupManager.encrypt.
     */
    public boolean importMode = false;
    /**
     * Bouquet list cached by getBouquets; it is filled only by non-forced, non-loader calls and is
     * returned as is while it is non-empty.
     */
    public ArrayList<ServiceList> bouquets = null;
    /**
     * Decoded picons keyed by service reference, or by the reference plus "_DARK"; getPicon caps
     * it at defaultLimit entries and uses nameList to find the oldest one.
     */
    public Map<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * Both formats are built on first use with the storage pattern and the time zone loaded at
     * that moment; clearCaches resets them so the next call picks up a changed zone.
     */
    public static FastDateFormat shortDateFormat = null;
    public static FastDateFormat longDateFormat = null;

    /**
     * Lazily built display formats, one per getTimePattern type; clearCaches nulls them so a new
     * time-format or language preference takes effect on the next call.
     */
    public static FastDateFormat cachedHelperK = null;
    public static FastDateFormat cachedHelperL = null;
    public static FastDateFormat cachedHelperM = null;
    public static FastDateFormat cachedHelperN = null;
    public static FastDateFormat cachedHelperO = null;

    /**
     * Fixed locale for machine formats, so the SQL date text never changes with the user's
     * language.
     */
    public static final Locale DEFAULT_LOCALE = new Locale("de");
    public static FastDateFormat endTimeFormat = null;
    public static FastDateFormat cachedHelperQ = null;
    public static FastDateFormat cachedHelperR = null;
    public static FastDateFormat cachedHelperS = null;
    public static FastDateFormat cachedHelperU = null;
    public static FastDateFormat cachedHelperV = null;
    public static FastDateFormat cachedHelperW = null;
    public static FastDateFormat cachedHelperX = null;
    public static FastDateFormat cachedHelperY = null;
    public static FastDateFormat cachedHelperZ = null;
    public static FastDateFormat formatCacheA = null;
    public static FastDateFormat dateFormatB = null;

    /**
     * Cache keys whose picon lookup found nothing, so getPicon answers null without another query;
     * storePicon removes the plain reference again.
     */
    public Set<String> knownNames;
    /**
     * Keys in the order their bitmaps entered bitmapCache; index 0 is the one evicted first.
     */
    public List<String> nameList;
    public final Context context;

    public static Integer cachedDays = null;
    /**
     * Holds the 20 labels built once by getWeekdayNames; clearCaches drops them.
     */
    public static List<String> cachedChannelNames = null;
    /**
     * Most bitmaps getPicon keeps in bitmapCache before it evicts the oldest entry.
     */
    public static int defaultLimit = 20;

    /**
     * Table names used by the early methods; many other queries spell the names out as literals.
     */
    private static final String MOVIES_TABLE = "movies";
    private static final String TIMER_TABLE = "timer";
    private static final String SEARCHREQUESTS_TABLE = "searchrequests";


    /**
     * Only hands name and version to SQLiteOpenHelper and sets up the picon caches; no database is
     * opened here.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        knownNames = new HashSet<>();
        nameList = new ArrayList<>();
        // A null context is logged, not rejected, so later calls that pass context to
        // ProfilePreferences or AppSettings are the first to run into it.
        if(context == null) {
            AppSettings.logError("!!!!!!!!!! Context for database is NULL !!!!!!!");
        }
        // AppSettings opens the database and assigns it to the database field.
        this.context = context;
    }

    /**
     * Reduces a service or bouquet reference to the part before "FROM BOUQUET" and drops brackets
     * and double quotes so it can sit inside a "..." SQL literal. Example: A "x" FROM BOUQUET "b"
     * becomes A x with its trailing space kept, because nothing is trimmed.
     */
    public static String cleanBouquetRef(String ref) {

        if(ref != null) {
            // Without "FROM BOUQUET" only the double quotes are removed; brackets stay in place.
            if(ref.contains("FROM BOUQUET")) {
                ref = ref.substring(0, ref.indexOf("FROM BOUQUET"));
                ref = ref.replace("[", "");
                ref = ref.replace("]", "");
            }
            return ref.replace("\"", "");
        }
        // Null yields the empty string, so callers always get text they can append.
        return "";
    }

    /**
     * Doubles each double quote so the text can sit inside a "..." literal: a"b becomes a""b.
     * Anything that is not a String, including null, gives the empty string, so escapeSql(5)
     * returns "".
     */
    public static String escapeSql(Object st) {

        if(st != null && st instanceof String){
            return ((String)st).replace("\"", "\"\"");
        }
        return "";
    }

    // Two-letter weekday names for the coming week, followed by day numbers for the next 13 days
    public static List<String> getWeekdayNames(final int weekDay) {

        // Built only once: the weekDay of the first call decides the list, and later calls return
        // it unchanged until clearCaches. It holds 7 two-letter weekday labels from
        // getWeekdayFormat, followed by 13 day-of-month numbers that continue from the day after
        // those seven.
        if(cachedChannelNames == null) {
            cachedChannelNames = new ArrayList<>();
            Calendar fixedCalendar = GregorianCalendar.getInstance();
            // Walks forward to the next day whose Calendar.DAY_OF_WEEK equals weekDay, or stays on
            // today if it matches. With MONDAY asked for on a Wednesday it moves 5 days.
            while(fixedCalendar.get(Calendar.DAY_OF_WEEK) != weekDay) {
                fixedCalendar.add(Calendar.DAY_OF_WEEK, 1);
            }
            for(int i = 0; i < 7; i++) {
                // substring(0, 2) cuts the locale's short name to two letters, for example "Mon"
                // to "Mo".
                cachedChannelNames.add(DatabaseHelper.getWeekdayFormat().format(fixedCalendar).substring(0, 2));
                fixedCalendar.add(Calendar.DAY_OF_WEEK, 1);
            }
            // Continues from the day after the seventh label, so the numbers cover days 8 to 20
            // counted from the start day.
            for(int i = 0; i < 13; i++) {
                // getTimePattern(0) is always "dd" and reads no preference, so this format depends
                // only on the language.
                if(cachedHelperY == null) {
                    cachedHelperY = FastDateFormat.getInstance(getTimePattern(0), getLocale());
                }
                cachedChannelNames.add(cachedHelperY.format(fixedCalendar));
                fixedCalendar.add(Calendar.DAY_OF_WEEK, 1);
            }
        }
        return cachedChannelNames;
    }

    /**
     * Storage format of every date column. The fixed-width pattern makes lexical comparison in SQL
     * match chronological order, which the end/start conditions throughout this class rely on.
     */
    public static FastDateFormat getDateTimeFormat() {

        if(shortDateFormat == null) {
            shortDateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", AppSettings.loadTimeZone(), DEFAULT_LOCALE);
        }
        return shortDateFormat;
    }

    /**
     * Same pattern and zone as getDateTimeFormat but a separate cache slot; used for the "now"
     * values of several queries.
     */
    public static FastDateFormat getDateTimeFormatLocal() {

        if(longDateFormat == null) {
            longDateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", AppSettings.loadTimeZone(), DEFAULT_LOCALE);
        }
        return longDateFormat;
    }

    /**
     * Built without an explicit zone, so it formats in the default time zone; used for the lower
     * bound in getCursorEPGTimeline2.
     */
    public static FastDateFormat getIsoDateTimeFormat() {

        if(cachedHelperL == null) {
            cachedHelperL = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", DEFAULT_LOCALE);
        }
        return cachedHelperL;
    }

    /**
     * Date only, in the user's preferred layout, for example "dd.MM.yyyy" when the time-format
     * preference is "0".
     */
    public static FastDateFormat getDateFormatDotted() {

        if(cachedHelperO == null) {
            cachedHelperO = FastDateFormat.getInstance(getTimePattern(2), getLocale());
        }
        return cachedHelperO;
    }

    public static FastDateFormat getDayMonthTimeFormat() {

        if(cachedHelperR == null) {
            cachedHelperR = FastDateFormat.getInstance(getTimePattern(6), getLocale());
        }
        return cachedHelperR;
    }

    public static FastDateFormat getWeekdayDateTimeFormat() {

        if(cachedHelperS == null) {
            cachedHelperS = FastDateFormat.getInstance(getTimePattern(5), getLocale());
        }
        return cachedHelperS;
    }

    public static FastDateFormat getWeekdayDateFormat() {

        if(endTimeFormat == null) {
            endTimeFormat = FastDateFormat.getInstance(getTimePattern(3), getLocale());
        }
        return endTimeFormat;
    }

    public static FastDateFormat getLongWeekdayDateFormat() {

        if(cachedHelperQ == null) {
            cachedHelperQ = FastDateFormat.getInstance(getTimePattern(4), getLocale());
        }
        return cachedHelperQ;
    }

    public static FastDateFormat getShortWeekdayDateFormat() {

        if(cachedHelperU == null) {
            cachedHelperU = FastDateFormat.getInstance(getTimePattern(7), getLocale());
        }
        return cachedHelperU;
    }

    public static FastDateFormat getWeekdayFormat() {

        if(cachedHelperW == null) {
            cachedHelperW = FastDateFormat.getInstance(getTimePattern(10), getLocale());
        }
        return cachedHelperW;
    }

    public static FastDateFormat getDayMonthFormat() {

        if(cachedHelperX == null) {
            cachedHelperX = FastDateFormat.getInstance(getTimePattern(11), getLocale());
        }
        return cachedHelperX;
    }

    /**
     * Time of day in the user's layout: "HH:mm" or "hh:mm a" depending on the preference.
     * buildAutoTimerWhere parses and formats the search time window with it.
     */
    public static FastDateFormat getTimeFormat() {

        if(cachedHelperN == null) {
            cachedHelperN = FastDateFormat.getInstance(getTimePattern(1), getLocale());
        }
        return cachedHelperN;
    }

    /**
     * Always 24-hour "HH:mm", independent of the preferences.
     */
    public static FastDateFormat getClockFormat() {

        if(cachedHelperM == null) {
            cachedHelperM = FastDateFormat.getInstance("HH:mm", DEFAULT_LOCALE);
        }
        return cachedHelperM;
    }

    /**
     * Same pattern as getTimeFormat but bound to the loaded time zone.
     */
    public static FastDateFormat getTimeParseFormat() {

        if(formatCacheA == null) {
            formatCacheA = FastDateFormat.getInstance(getTimePattern(1), AppSettings.loadTimeZone(), getLocale());
        }
        return formatCacheA;
    }

    /**
     * Maps a format type 1 to 11 to a pattern for the stored "time_format" choice "0" to "6".
     * Example: choice "1" with type 5 gives "EEE MM/dd/yyyy hh:mm a". An unknown choice or type
     * falls through to a log entry and null.
     */
    public static String getTimePattern(int pType) {

        // Type 0 returns before the preference is read, so it also works before ProfilePreferences
        // has data.
        if(pType == 0) {
            return "dd";
        }
        // An unset preference counts as "0", the dotted 24-hour layout.
        String format = ProfilePreferences.getInstance().getStringPref("time_format", "0");
        if("0".equals(format)) {
            if(pType == 1) return "HH:mm";
            if(pType == 2) return "dd.MM.yyyy";
            if(pType == 3) return "EEE dd.MM.yyyy";
            if(pType == 4) return "EEEE dd.MM.yyyy";
            if(pType == 5) return "EEE dd.MM.yyyy HH:mm";
            if(pType == 6) return "dd.MM. HH:mm";
            if(pType == 7) return "EEE dd.MM.";
            if(pType == 8) return "EE dd.MM.";
            if(pType == 9) return "EEEE dd.MM.";
            if(pType == 10) return "EEE";
            if(pType == 11) return "dd.MM.";
        } else if("1".equals(format)) {
            if(pType == 1) return "hh:mm a";
            if(pType == 2) return "MM/dd/yyyy";
            if(pType == 3) return "EEE MM/dd/yyyy";
            if(pType == 4) return "EEEE MM/dd/yyyy";
            if(pType == 5) return "EEE MM/dd/yyyy hh:mm a";
            if(pType == 6) return "MM/dd hh:mm a";
            if(pType == 7) return "EEE MM/dd";
            if(pType == 8) return "EE MM/dd";
            if(pType == 9) return "EEEE dd.MM.";
            if(pType == 10) return "EEE";
            if(pType == 11) return "MM/dd";
        } else if("2".equals(format)) {
            if(pType == 1) return "hh:mm a";
            if(pType == 2) return "dd/MM/yyyy";
            if(pType == 3) return "EEE dd/MM/yyyy";
            if(pType == 4) return "EEEE dd/MM/yyyy";
            if(pType == 5) return "dd/MM hh:mm a";
            if(pType == 6) return "EEE dd/MM/yyyy hh:mm a";
            if(pType == 7) return "EEE dd/MM";
            if(pType == 8) return "EE dd/MM";
            if(pType == 9) return "EEEE dd.MM.";
            if(pType == 10) return "EEE";
            if(pType == 11) return "dd/MM";
        } else if("3".equals(format)) {
            if(pType == 1) return "HH:mm";
            if(pType == 2) return "MM/dd/yyyy";
            if(pType == 3) return "EEE MM/dd/yyyy";
            if(pType == 4) return "EEEE MM/dd/yyyy";
            if(pType == 5) return "MM/dd HH:mm";
            if(pType == 6) return "EEE MM/dd/yyyy HH:mm";
            if(pType == 7) return "EEE MM/dd";
            if(pType == 8) return "EE MM/dd";
            if(pType == 9) return "EEEE dd.MM.";
            if(pType == 10) return "EEE";
            if(pType == 11) return "dd.MM.";
        } else if("4".equals(format)) {
            if(pType == 1) return "HH:mm";
            if(pType == 2) return "yyyy-MM-dd";
            if(pType == 3) return "EEE yyyy-MM-dd";
            if(pType == 4) return "EEEE yyyy-MM-dd";
            if(pType == 5) return "MM-dd HH:mm";
            if(pType == 6) return "EEE yyyy-MM-dd HH:mm";
            if(pType == 7) return "EEE MM-dd";
            if(pType == 8) return "EE MM-dd";
            if(pType == 9) return "EEEE MM-dd";
            if(pType == 10) return "EEE";
            if(pType == 11) return "MM-dd";
        } else if("5".equals(format)) {
            if(pType == 1) return "hh:mm a";
            if(pType == 2) return "yyyy-MM-dd";
            if(pType == 3) return "MM-dd hh:mm a";
            if(pType == 4) return "EEE yyyy-MM-dd";
            if(pType == 5) return "EEEE yyyy-MM-dd";
            if(pType == 6) return "EEE yyyy-MM-dd hh:mm a";
            if(pType == 7) return "EEE MM-dd";
            if(pType == 8) return "EE MM-dd";
            if(pType == 9) return "EEEE MM-dd";
            if(pType == 10) return "EEE";
            if(pType == 11) return "MM-dd";
        } else if("6".equals(format)) {
            if(pType == 1) return "HH:mm";
            if(pType == 2) return "dd/MM/yyyy";
            if(pType == 3) return "EEE dd/MM/yyyy";
            if(pType == 4) return "EEEE dd/MM/yyyy";
            if(pType == 5) return "dd/MM HH:mm";
            if(pType == 6) return "EEE dd/MM/yyyy HH:mm";
            if(pType == 7) return "EEE dd/MM";
            if(pType == 8) return "EE dd/MM";
            if(pType == 9) return "EEEE dd/MM";
            if(pType == 10) return "EEE";
            if(pType == 11) return "dd/MM.";
        }
        // Reached for a type outside 1 to 11 or a preference value outside "0" to "6".
        AppSettings.log("!!!!!!! Unknown time pattern type: " + pType, false, false, false);

        return null;
    }

    /**
     * Builds a Locale from the stored language code, "de" when none is stored; every call creates
     * a new object.
     */
    public static Locale getLocale() {

        return new Locale(ProfilePreferences.getInstance().getStringPref("language_id", "de"));
    }

    /**
     * Sets pid to 1 on the movie rows whose servicereffile equals the given reference; a null
     * reference does nothing.
     */
    public void resetMoviePid(String serviceRef) {

        if(serviceRef != null) {
            serviceRef = escapeSql(serviceRef);
            ContentValues values = new ContentValues();
            values.put("pid", 1);
            StringBuilder where = new StringBuilder();
            where.append("servicereffile IN(\"");
            where.append(escapeSql(serviceRef));
            where.append("\")");
            // Single update wrapped in its own transaction.
            database.beginTransactionNonExclusive();
            database.update(MOVIES_TABLE, values, where.toString(), null);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    // Builds the profile condition on "pid" or "pid2"; id 0 means no profile
    public final String getProfileWhereClause(boolean named, boolean plural, int ids) {

        // "plural" picks the pid2 column that movies use, "named" adds the leading " AND ".
        // Example: (true, false, 3) gives " AND pid = 3 " and (true, false, 0) gives " AND pid IS
        // NULL ".
        String col = "pid";
        if(plural) {
            col = "pid2";
        }
        if(ids == 0) {
            return (!named ? "" : " AND ") + col + " IS NULL ";
        } else {
            return (!named ? "" : " AND ") + col + " = " + ids + " ";
        }
    }

    /**
     * Rebuilds the provider tables of one profile from a mixed list: entries flagged isProvider go
     * to "provider", all others to "provider_services" linked by prov_id. An empty list leaves the
     * old rows in place because nothing is deleted.
     */
    public void saveProviders(List<EpgItem> pChannels, int ids) {

        if(pChannels.size() > 0) {
            HashMap<String, Integer> provMap = new HashMap<>();
            database.beginTransactionNonExclusive();
            String where;
            // Profile 0 matches the rows stored without pid, which is how the inserts below write
            // it.
            if(ids != 0) {
                where = "pid = " + ids;
            } else {
                where = "pid IS NULL";
            }
            database.delete("provider", where, null);
            database.delete("provider_services", where, null);
            database.setTransactionSuccessful();
            database.endTransaction();
            // The delete is already committed here; each insertAll batch then opens its own
            // transaction.
            ArrayList<ContentValues> valuesList = new ArrayList<>();
            int count = 0;
            int index = 0;
            for(EpgItem entry : pChannels) {
                // First pass: providers only, so provMap knows every provider id before the
                // services look them up.
                if(!entry.isProvider) {
                    continue;
                }
                ContentValues provValues = new ContentValues();
                provValues.put("title", entry.title.trim());
                provValues.put("ref", entry.getServiceRef());
                boolean radio = entry.radio;
                provValues.put("radio", radio ? 1 : 0);
                if(ids != 0) {
                    provValues.put("pid", ids);
                }
                // Ids are handed out in order of first appearance; a reference seen again reuses
                // its id. Example: references A, B, A get _id 0, 1, 0, and all three rows are
                // still inserted.
                Integer internalId = provMap.get(entry.getServiceRef());
                if(internalId == null) {
                    internalId = index;
                    provMap.put(entry.getServiceRef(), internalId);
                    index++;
                }
                provValues.put("_id", internalId);
                valuesList.add(provValues);
                // The pre-increment makes a batch hold 101 rows before it is flushed.
                if(++count > 100) {
                    insertAll("provider", valuesList);
                    valuesList.clear();
                    count = 0;
                }
            }
            // Flushes the rest of the providers; insertAll does nothing for an empty list.
            insertAll("provider", valuesList);
            valuesList.clear();
            count = 0;
            Iterator<EpgItem> allStream = pChannels.iterator();
            while(allStream.hasNext()) {
                EpgItem entry = allStream.next();
                if(entry.isProvider) {
                    continue;
                }
                ContentValues provValues = new ContentValues();
                provValues.put("title", entry.title);
                provValues.put("ref", entry.getServiceRef());
                boolean radio = entry.radio;
                provValues.put("radio", radio ? 1 : 0);
                if(ids != 0) {
                    provValues.put("pid", ids);
                }
                // A service whose providerRef matches no provider gets a NULL prov_id, which
                // queryProviders reads as top-level when no group is given.
                provValues.put("prov_id", provMap.get(entry.providerRef));
                valuesList.add(provValues);
                if(++count > 100) {
                    insertAll("provider_services", valuesList);
                    valuesList.clear();
                    count = 0;
                }
            }
            insertAll("provider_services", valuesList);
        }
    }

    /**
     * Copies one autotimer definition into the column set of the "autotimer" table; saveAutotimers
     * calls it once per criterion. timestamp is "now" in storage format, and each boolean becomes
     * 0 or 1.
     */
    public void fillTimerValues(final SearchCriteria searchCriteria, ContentValues timerValues, final int accounts) {

        FastDateFormat df = DatabaseHelper.getDateTimeFormat();
        Date now = new Date();
        timerValues.put("timestamp", df.format(now));
        timerValues.put("aid", searchCriteria.title2);
        timerValues.put("title", searchCriteria.getTitle());
        timerValues.put("match", searchCriteria.getGenre());
        timerValues.put("after", searchCriteria.getBeginTime());
        timerValues.put("afterevent", searchCriteria.getTitleFilter());
        timerValues.put("before", searchCriteria.getEndTimeString());
        timerValues.put("counter", searchCriteria.repeatCount);
        timerValues.put("counterformat", searchCriteria.extraA);
        timerValues.put("encoding", searchCriteria.getCharset());
        timerValues.put("timerfrom", searchCriteria.getDescription2());
        timerValues.put("lastactivation", searchCriteria.extraC);
        timerValues.put("lastbegin", searchCriteria.getNote());
        timerValues.put("left", searchCriteria.extraB);
        timerValues.put("location", searchCriteria.getSortKey());
        timerValues.put("offset", searchCriteria.timeRange);
        timerValues.put("searchcase", searchCriteria.getCaseMode());
        timerValues.put("searchtype", searchCriteria.getMatchMode());
        timerValues.put("timerto", searchCriteria.getCategory());
        timerValues.put("avoidduplicate", searchCriteria.maxResults);
        timerValues.put("maxduration", searchCriteria.durationMinutes);
        timerValues.put("overridealtern", searchCriteria.repeatMode);
        timerValues.put("searchduplicatedesc", searchCriteria.offset);
        timerValues.put("endtime", searchCriteria.version);
        timerValues.put("bouquets", searchCriteria.joinWeekdays());
        timerValues.put("tags", searchCriteria.tag);
        timerValues.put("exclude", searchCriteria.formatIncludeFilters());
        timerValues.put("include", searchCriteria.formatExcludeFilters());
        timerValues.put("servicerefs", searchCriteria.joinChannelIds());
        // Profile 0 leaves pid unset, so the row is NULL and matches the "pid IS NULL" filters
        // used for the default profile.
        if(accounts != 0) {
            timerValues.put("pid", accounts);
        }
        if(searchCriteria.isEnabled()) {
            timerValues.put("enabled", 1);
        } else {
            timerValues.put("enabled", 0);
        }
        if(searchCriteria.negated) {
            timerValues.put("justplay", 1);
        } else {
            timerValues.put("justplay", 0);
        }
        if(searchCriteria.unusedFlag) {
            timerValues.put("series", 1);
        } else {
            timerValues.put("series", 0);
        }
        if(searchCriteria.alwaysRecord) {
            timerValues.put("vps", 1);
        } else {
            timerValues.put("vps", 0);
        }
    }

    /**
     * Appends one search term; view_search_suggestions reads this table. The title passes through
     * escapeSql first, and _id stays NULL because the table has no key.
     */
    public void insertSearchHistory(final String historyTerm) {

        database.beginTransactionNonExclusive();
        ContentValues values = new ContentValues();
        values.put("title", escapeSql(historyTerm));
        database.insert("searchhistory", null, values);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Enabled timers running right now (start <= now < end) of the active profile, in start order.
     * When there are none the list holds one placeholder Program with hasReminder set and null
     * service and title, so callers never get an empty list.
     */
    public List<Program> getActiveTimers() {

        ArrayList<Program> result = new ArrayList<>();
        FastDateFormat df = DatabaseHelper.getDateTimeFormatLocal();
        Date now = new Date();
        String time2 = df.format(now);
        StringBuilder where = new StringBuilder();
        where.append("disabled = 0 ");
        where.append(" AND end > \"");
        where.append(time2);
        where.append("\"");
        where.append(" AND ");
        where.append("start");
        where.append(" <= \"");
        where.append(time2);
        where.append("\"");
        String whereText = where.toString();
        // getActiveProfileIfOther 0 means the default profile, whose rows have no pid.
        if(ProfilePreferences.initialize(context).getActiveProfileIfOther() == 0) {
            whereText = whereText + " AND " + "pid" + " IS NULL";
        } else {
            whereText += " AND pid = " + ProfilePreferences.initialize(context).getActiveProfileIfOther();
        }
        // Comparing against the formatted "now" string works because start and end use the same
        // fixed-width pattern.
        Cursor dbCursor = database.query(TIMER_TABLE, null, whereText, null, null, null, "start");
        try {
            if(dbCursor.getCount() > 0) {
                dbCursor.moveToFirst();
                while(!dbCursor.isAfterLast()) {
                    Program prog = new Program();
                    prog.hasReminder = true;
                    prog.setChannelName(dbCursor.getString(dbCursor.getColumnIndexOrThrow("title")));
                    prog.setDescription1(dbCursor.getString(dbCursor.getColumnIndexOrThrow("description")));
                    prog.setDescription2(dbCursor.getString(dbCursor.getColumnIndexOrThrow("description_extended")));
                    prog.linkedProgram = null;
                    prog.setServiceName(dbCursor.getString(dbCursor.getColumnIndexOrThrow("servicename")));
                    prog.setServiceRef(dbCursor.getString(dbCursor.getColumnIndexOrThrow("serviceref")));
                    // A start that cannot be parsed leaves the start time unset instead of
                    // dropping the row.
                    try {
                        prog.setStartTime(parseDate(dbCursor.getString(dbCursor.getColumnIndexOrThrow("start"))));
                    } catch(ParseException parseException) {}
                    prog.setDurationMinutes(dbCursor.getString(dbCursor.getColumnIndexOrThrow("duration")));
                    prog.setBaseUrl(dbCursor.getString(dbCursor.getColumnIndexOrThrow("location")));
                    prog.details = dbCursor.getString(dbCursor.getColumnIndexOrThrow("tags"));
                    // The "eit" column fills both title and ageRating, and several timer flags are
                    // copied as raw strings.
                    prog.title = dbCursor.getString(dbCursor.getColumnIndexOrThrow("eit"));
                    prog.ageRating = dbCursor.getString(dbCursor.getColumnIndexOrThrow("eit"));
                    prog.recordState = dbCursor.getString(dbCursor.getColumnIndexOrThrow("justplay"));
                    prog.videoType = dbCursor.getString(dbCursor.getColumnIndexOrThrow("alwayszap"));
                    prog.quality = dbCursor.getString(dbCursor.getColumnIndexOrThrow("afterevent"));
                    prog.episodeNum = dbCursor.getString(dbCursor.getColumnIndexOrThrow("repeated"));
                    prog.flagged = dbCursor.getString(dbCursor.getColumnIndexOrThrow("disabled"));
                    result.add(prog);
                    dbCursor.moveToNext();
                }
            } else {
                // Placeholder with nothing but the reminder flag; callers tell it apart by its
                // null service reference.
                Program prog = new Program();
                prog.hasReminder = true;
                prog.setServiceRef(null);
                prog.setServiceName(null);
                prog.setChannelName(null);
                result.add(prog);
            }
        } finally {
            if(dbCursor != null) {
                dbCursor.close();
            }
        }
        return result;
    }

    /**
     * Stores saved EPG searches. Without multipleSubs the whole table is emptied first, across all
     * profiles; otherwise the new rows are added to the existing ones.
     */
    public void saveSearchRequests(List<EpgSearchQuery> pData, final boolean multipleSubs, final int accounts) {

        database.beginTransactionNonExclusive();
        // Unconditional delete: rows of other profiles go too.
        if(!multipleSubs) {
            database.delete(SEARCHREQUESTS_TABLE, null, null);
        }
        // All rows are built first and inserted in the same transaction as the delete, so readers
        // see either the old set or the complete new one.
        ArrayList<ContentValues> valueList = new ArrayList<>();
        for(EpgSearchQuery entry : pData) {
            ContentValues values = new ContentValues();
            FastDateFormat df = DatabaseHelper.getDateTimeFormat();
            Date now = new Date();
            values.put("timestamp", df.format(now));
            values.put("title", escapeSql(entry.title3));
            values.put("match", escapeSql(entry.channel2));
            values.put("dt_from", entry.startTime2);
            values.put("dt_to", entry.endTime3);
            values.put("fulltext", entry.hidden3);
            values.put("bouquets", entry.joinWeekdays());
            values.put("exclude", entry.formatIncludeFilters());
            values.put("include", entry.formatExcludeFilters());
            values.put("type", entry.resultLimit);
            values.put("servicerefs", entry.joinChannelIds());
            if(accounts != 0) {
                values.put("pid", accounts);
            }
            if(entry.enabled2) {
                values.put("enabled", 1);
            } else {
                values.put("enabled", 0);
            }
            values.put("lastbegin", entry.genre3);
            values.put("endtime", entry.category3);
            valueList.add(values);
        }
        // Includes go to "exclude" and excludes to "include"; getAutoTimers reads them back with
        // the same swap, so a save-then-load round trip keeps them apart.
        for(ContentValues values : valueList) {
            database.insert(SEARCHREQUESTS_TABLE, null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    // Bouquets

    public synchronized List<ServiceList> getBouquets(final int ids, final boolean force, final boolean fromLoader) {

        // Returns the cached list unless it is null or empty, or force is set. Otherwise it reads
        // the bouquets table, filtered by profile unless forced, names each bouquet uniquely,
        // loads services unless fromLoader, fires BOUQUETS_LOADED and returns a copy. The method
        // is synchronized, so two threads never rebuild at the same time.
        ArrayList<ServiceList> tmpList = new ArrayList<>();
        List<ServiceList> bouquetList = bouquets;
        // An empty cache counts as missing, so a profile without bouquets is queried again on
        // every call.
        if(bouquetList == null || bouquetList.size() == 0 || force) {
            AppSettings.log("Recreating bouquet list", false, false, false);
            try {
                // Sort order is "pos" while AppSettings reports busy, "_id" otherwise.
                final String orderField = AppSettings.getInstanceWithContext(context).isBusy() ? "pos" : "_id";
                // Without a database the list stays empty, yet the event still fires and the empty
                // list is cached.
                if(database != null) {
                    String where = null;
                    // force reads the bouquets of every profile together.
                    if(!force) {
                        if(ids != 0) {
                            where = "pid = " + ids;
                        } else {
                            where = "pid IS NULL";
                        }
                    }
                    Cursor dbCursor = database.query(
                            "bouquets", null,
                            where, null,
                            null, null, orderField);
                    try {
                        dbCursor.moveToFirst();
                        while(!dbCursor.isAfterLast()) {
                            // Each ServiceList is created with the configured service limit.
                            ServiceList listItem = new ServiceList(AppSettings.getInstanceWithContext(context).getMaxServices());
                            listItem.bouquetId = dbCursor.getString(dbCursor.getColumnIndex("bouquetid"));
                            // The client and the lists read the bouquet's reference as serviceRef,
                            // Tvheadend's now/next as the channel tag.
                            listItem.serviceRef = listItem.bouquetId;
                            listItem.setUuid(listItem.bouquetId);
                            listItem.count = dbCursor.getInt(dbCursor.getColumnIndex("pos"));
                            // Names already read are checked so duplicates get a suffix: a second
                            // "Favourites" becomes "Favourites (2)".
                            listItem.setChannelName(uniqueBouquetName(dbCursor.getString(dbCursor.getColumnIndex("title")), tmpList));
                            // _id becomes position, which getServicesForBouquet matches against
                            // services.bqid.
                            listItem.position = dbCursor.getInt(dbCursor.getColumnIndex("_id"));
                            // The loader path leaves services unread (loaded false) so
                            // writeBouquetsAndServices or the caller can fetch them later.
                            if(!fromLoader) {
                                // force is passed as matchAllProfiles, so a forced read loads
                                // services of every profile as well.
                                listItem.setItems(getServicesForBouquet(ids, force, orderField, listItem));
                                listItem.loaded = true;
                            } else {
                                listItem.loaded = false;
                            }

                            tmpList.add(listItem);
                            dbCursor.moveToNext();
                        }
                    } finally {
                        if(dbCursor != null) {
                            dbCursor.close();
                        }
                    }
                }
            } catch(Exception e) {
                AppSettings.logError("Exception in getBouquets", e);
                return tmpList;
            }
            // The caller gets its own list; adding to or removing from it does not change the
            // bouquets cache, although both hold the same ServiceList objects.
            ArrayList<ServiceList> copy = new ArrayList<>(tmpList);

            // Forced and loader reads are not cached: they cover all profiles or lack services.
            if(!force && !fromLoader) {
                bouquets = new ArrayList<>();
                bouquets.addAll(tmpList);
            }
            // Only reached on success; the exception path above returns the partial list without
            // firing.
            AppSettings.getInstanceWithContext(context).firePropertyChange("BOUQUETS_LOADED", null);
            return copy;
        }
        // Cache hit: ids and fromLoader are ignored and the cached list itself, not a copy, is
        // returned.
        return bouquets;
    }

    /**
     * Linear search by exact title3 over the active profile's saved searches; null when nothing
     * matches.
     */
    public EpgSearchQuery findSearchRequest(final String s) {

        // The cast holds because getAutoTimers always builds an ArrayList.
        ArrayList<EpgSearchQuery> haystack = (ArrayList<EpgSearchQuery>)getAutoTimers();
        for(EpgSearchQuery request : haystack) {
            if(request.title3.equals(s)) {
                return request;
            }
        }
        return null;
    }


    public static FastDateFormat dayFormat = null;
    public static FastDateFormat monthFormat = null;
    public static FastDateFormat yearFormat = null;
    public static FastDateFormat dateTimeFormat = null;
    public static FastDateFormat localDateTimeFormat = null;
    public static FastDateFormat timeFormat = null;

    /**
     * Stores timers received from the receiver, then refreshes autotimer links. Rows are written
     * for the given pid, but the delete step ignores profiles.
     */
    public void saveTimers(List<TimerModel> timerList, boolean keepGarbage, boolean syncClear, int pid) {
        database.beginTransactionNonExclusive();
        // keepGarbage skips the delete so new rows are added to the old ones.
        if (!keepGarbage) {
            // Deletes rows that have not ended yet or are disabled, and keeps rows with state
            // -100. Enabled timers that have already ended stay, which queryActiveTimers lists.
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("(");
            sBuilder.append("end");
            sBuilder.append(" > \"").append(getDateTimeFormat().format(new Date())).append("\" OR (");
            sBuilder.append("disabled");
            sBuilder.append(" = 1))");
            sBuilder.append(" AND ");
            sBuilder.append("state");
            sBuilder.append(" != -100");
            // syncClear passes a null where clause, which empties the whole table.
            int deleted = database.delete("timer", syncClear ? null : sBuilder.toString(), null);
            AppSettings.log("Deleted old timer data: " + deleted, false, false, false);
        }
        // One "now" for the whole batch, so every row gets the same timestamp.
        Date now = new Date();
        ArrayList<ContentValues> valueList = new ArrayList<>();
        // Null dates are left out, so their columns stay NULL, and parseTimers then leaves the
        // matching field unset.
        for (TimerModel timer : timerList) {
            ContentValues values = new ContentValues();
            values.put("timestamp", getDateTimeFormat().format(now));
            if (timer.start != null) {
                values.put("start", getDateTimeFormat().format(timer.start));
            }
            if (timer.created != null) {
                values.put("startprepare", getDateTimeFormat().format(timer.created));
            }
            if (timer.stop != null) {
                values.put("end", getDateTimeFormat().format(timer.stop));
            }
            // Each field goes to the column that parseTimers reads back into it (afterevent to
            // offsetBefore, alwayszap to offsetAfter and so on); the two mappings must change
            // together.
            values.put("afterevent", Integer.valueOf(timer.offsetBefore));
            // backoff is always stored as 0.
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
                values.put("vpstime", getDateTimeFormat().format(timer.scheduled));
            }
            // Default profile rows stay NULL so the "pid IS NULL" filters find them.
            if (pid != 0) {
                values.put("pid", Integer.valueOf(pid));
            }
            valueList.add(values);
        }
        // Rows are inserted only after all of them are built, inside the transaction opened with
        // the delete.
        for (ContentValues values : valueList) {
            database.insert("timer", null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        // Runs after the commit so the link query sees the new timers.
        updateAutotimerLinks();
    }

    /**
     * Removes quality tags anywhere in the name, then trims. The order matters: "FHD" and "HD+" go
     * before "HD" so no "F" or "+" is left behind. Example: "Sky Cinema FHD" becomes "Sky Cinema",
     * and "Das Erste HD" becomes "Das Erste".
     */
    public String stripQualityTags(String serviceName) {
        return serviceName.replace("FHD", "").replace("HD+", "").replace("HD", "").replace("SD", "").replace("RAW", "").replace("HEVC", "").replace("(WEB)", "").trim();
    }

    /**
     * Rebuilds EpgSearchQuery objects from the active profile's saved searches, reversing the
     * column mapping of saveSearchRequests. The cursor is closed in finally.
     */
    public List<EpgSearchQuery> getAutoTimers() {
        ArrayList<EpgSearchQuery> results = new ArrayList<>();
        // querySearchRequests already applies the profile filter and title order.
        Cursor cursor = querySearchRequests();
        try {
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
                query.startTime2 = cursor.getString(cursor.getColumnIndex("dt_from"));
                query.endTime3 = cursor.getString(cursor.getColumnIndex("dt_to"));
                query.resultLimit = cursor.getInt(cursor.getColumnIndex("type"));
                boolean fullText = false;
                // Only 1 counts as full text; NULL reads as 0 and gives false.
                if (cursor.getInt(cursor.getColumnIndex("fulltext")) == 1) {
                    fullText = true;
                }
                query.hidden3 = fullText;
                query.genre3 = cursor.getString(cursor.getColumnIndex("lastbegin"));
                query.category3 = cursor.getString(cursor.getColumnIndex("endtime"));
                results.add(query);
                cursor.moveToNext();
            }
            return results;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts a batch in one transaction; an empty list opens none.
     */
    public final void insertAll(String tableName, List<ContentValues> contentValues) {
        // SQLiteDatabase.insert reports a failed row by returning -1, so such rows are skipped
        // quietly.
        if (contentValues.size() > 0) {
            database.beginTransactionNonExclusive();
            try {
                for (ContentValues contentValue : contentValues) {
                    database.insert(tableName, null, contentValue);
                }
            } finally {
                // The finally commits even if an exception escapes, so rows inserted before the
                // failure stay and the exception still propagates. Called inside an outer
                // transaction, this one nests in it.
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        }
    }

    /**
     * Comma-joins ids, each wrapped in double quotes when quoted. Example: [3, 7] gives 3,7 or
     * "3","7"; an empty list gives "".
     */
    public String joinIds(List<Integer> stringList, boolean quoted) {
        String out = "";
        for (Integer id : stringList) {
            // The first element has no leading comma; every later one gets one.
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
     * Builds the WHERE clause on the events table for one saved search, later used by queryEvents
     * and markEventsAsRead. Parts are AND-ed: title match, not yet ended, optional time-of-day
     * window, date range, services, bouquets, required and forbidden filters, future start,
     * optional unmarked-only and the active profile.
     */
    public final String buildAutoTimerWhere(EpgSearchQuery query, boolean onlyTimerless) {
        StringBuilder where = new StringBuilder();
        // channel2 holds the search text; for type 3 it is a comma-separated list of terms.
        String title = escapeSql(query.channel2);
        // Type 3 OR-s one LIKE per term. Example: "Tatort,Krimi" gives ((title LIKE "%Tatort%") OR
        // (title LIKE "%Krimi%") ) AND ...
        if (query.resultLimit == 3) {
            where.append("(");
            int incrementalCount = 0;
            for (String lookupTitle : title.split(",")) {
                if (incrementalCount > 0) {
                    where.append(" OR ");
                }
                where.append("(");
                // Full text also searches both description columns for the term.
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
            // 0 means contains, 1 means starts with, 2 means exact title.
            if (query.resultLimit == 0) {
                where.append("title").append(" LIKE \"%").append(escapeSql(title)).append("%\"");
            } else if (query.resultLimit == 1) {
                where.append("title").append(" LIKE \"").append(escapeSql(title)).append("%\"");
            } else if (query.resultLimit == 2) {
                where.append("title").append(" = \"").append(escapeSql(title)).append("\"");
            }
            where.append(") AND ");
        }
        where.append("end").append(" >= \"").append(getDateTimeFormat().format(new Date())).append("\"");
        // The time-of-day window comes from genre3 and category3, parsed with the user's time
        // pattern and formatted again.
        if (query.hasDescription()) {
            try {
                // A parse failure jumps to the catch, which logs it and adds no time condition.
                String begin = getTimeFormat().format(DateUtils.parseDate(query.genre3, getTimeFormat().getPattern()));
                String end = getTimeFormat().format(DateUtils.parseDate(query.category3, getTimeFormat().getPattern()));
                // String comparison works because both sides are "HH:mm" text compared against
                // TIME(start), which is "HH:MM:SS". When begin equals end, the else branch keeps
                // every start time.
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
        // A date range applies only when startTime2 is non-empty; the end bound is optional.
        boolean hasStartTime = query.startTime2 != null && query.startTime2.length() > 0;
        if (hasStartTime) {
            try {
                // Bounds use the storage format, so they compare lexically with start.
                String begin2 = getDateTimeFormat().format(query.getBeginDate());
                where.append(" AND ");
                where.append("start").append(" >= \"").append(begin2).append("\"");
                // Without an end date the range is open towards the future.
                if (query.getEndDate() != null) {
                    String end2 = getDateTimeFormat().format(query.getEndDate());
                    where.append(" AND ");
                    where.append("start").append(" <= \"").append(end2).append("\"");
                }
            } catch (Exception e2) {
                AppSettings.log("Time formatting problem DATE: " + e2.getMessage() + "Values: " + query.getEndDate() + " / " + query.getBeginDate(), false, false, false);
            }
        }
        // Service references are cleaned and quoted by joinServiceRefs.
        if (query.channelRefs.size() > 0) {
            where.append(" AND ").append("serviceref").append(" IN (");
            where.append(joinServiceRefs(query.channelRefs));
            where.append(")");
        }
        // genres holds bouquet names. Each one is resolved through AppSettings and matched by its
        // groupName; names that resolve to nothing are dropped.
        if (query.genres.size() > 0) {
            ArrayList<String> refs = new ArrayList<>();
            for (String bouquetMatch : query.genres) {
                // findBouquetByName returns null for unknown names, and those names are skipped.
                ServiceList idVec = AppSettings.getInstanceWithContext(context).findBouquetByName(bouquetMatch);
                if (idVec != null) {
                    refs.add(idVec.groupName);
                }
            }
            // If no name resolves, no bouquet condition is added.
            if (refs.size() > 0) {
                where.append(" AND ").append("bouquet").append(" IN (");
                where.append(joinServiceRefs(refs));
                where.append(")");
            }
        }
        // Filters here must all match. Key 0 is title, 1 extended description, 2 description and 3
        // a weekday; weekday filters are collected and OR-ed in their own group.
        if (query.excludedTags.size() > 0) {
            where.append(" AND (");
            int conditionCount = 0;
            ArrayList<SearchFilter> dateFilters = new ArrayList<>();
            // Example: a title filter "news" plus weekday filters "weekend" and "0" give AND
            // (title LIKE "%news%" AND ((start LIKE ...) OR (start LIKE ...)) ).
            for (SearchFilter filter : query.excludedTags) {
                // Weekday filters add no " AND " of their own because they are appended later as
                // one group.
                if (conditionCount > 0 && filter.getKeyCode() != 3) {
                    where.append(" AND ");
                }
                // Unknown key codes fall to the last else and neither write text nor count.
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
            // Weekday conditions are OR-ed so a show airing on any chosen day matches.
            if (dateFilters.size() > 0) {
                // The extra parentheses are needed only when other conditions precede the OR
                // group.
                if (conditionCount > 0) {
                    where.append(" AND (");
                }
                int dateCount = 0;
                for (SearchFilter filter2 : dateFilters) {
                    if (dateCount > 0) {
                        where.append(" OR ");
                    }
                    String sz = buildWeekdayFilter(filter2.getValue());
                    // A filter value that yields no dates becomes the always-true "1==1" so the OR
                    // list stays valid SQL.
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
        // Filters here exclude: each one is a NOT LIKE, or NOT of the weekday group, and they are
        // AND-ed.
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
                    // buildWeekdayFilter covers the next 30 days, so events on the excluded
                    // weekdays further ahead are not excluded.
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
        where.append(" AND start > \"" + getDateTimeFormatLocal().format(new Date()) + "\" ");
        // Leaves out events already flagged by markEventsAsRead (sr = 1).
        if (onlyTimerless) {
            where.append(" AND sr IS NULL ");
        }
        where.append(buildSettingsFilter(true, false));
        where.toString();
        return where.toString();
    }

    /**
     * Resets autotimer.link to 1 for every autotimer that has an enabled timer that has not ended,
     * and NULL for all others.
     */
    public final void updateAutotimerLinks() {
        // The static AppSettings flags skip the work entirely, but only once an AppSettings
        // instance exists.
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
        // Two separate transactions: a failed clear is logged and the marking still runs.
        AppSettings.log("DB Update Autotimer Timer Link - Start", false, false, false);
        try {
            database.beginTransactionNonExclusive();
            database.execSQL("UPDATE autotimer SET link = NULL ");
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            AppSettings.log(e.getMessage(), false, false, false);
        }
        database.beginTransactionNonExclusive();
        StringBuilder sBuilder = new StringBuilder();
        String formattedDate = getDateTimeFormat().format(new Date());
        // Produces: UPDATE autotimer SET link = 1 WHERE title IN (SELECT DISTINCT(autotimer) FROM
        // timer WHERE disabled = 0 AND end > "now"), matching autotimers by the title the timer
        // stores in its autotimer column.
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
     * Cleans each reference with cleanBouquetRef and joins them as "a","b" for an SQL IN list; an
     * empty list gives "".
     */
    public String joinServiceRefs(List<String> stringList) {
        String out = "";
        for (String trim : stringList) {
            // Cleaning removes double quotes, which is what keeps each value inside its own
            // quotes.
            String trim2 = cleanBouquetRef(trim);
            if (out.length() != 0) {
                out = out + ",\"" + trim2 + "\"";
            } else {
                out = "\"" + trim2 + "\"";
            }
        }
        return out;
    }

    /**
     * Maps each service reference, or each service name, to the names of the services rows
     * carrying it, across all profiles and bouquets. A service that sits in two bouquets appears
     * twice in its list.
     */
    public Map<String, List<String>> getServiceMap(boolean returnServiceRefs) {
        HashMap<String, List<String>> map = new HashMap<>();
        Cursor c = database.query("services", null, null, null, null, null, null);
        try {
            c.moveToFirst();
            int columnNr = c.getColumnIndex("servicename");
            // Keying by name points both indexes at the servicename column.
            int columnRef = c.getColumnIndex(returnServiceRefs ? "serviceref" : "servicename");
            while (!c.isAfterLast()) {
                String name = c.getString(columnNr);
                String reference = c.getString(columnRef);
                // Only in name mode does a blank key fall back to the name, which is blank as
                // well, so the row is dropped below.
                if (!returnServiceRefs && (reference == null || reference.trim().length() == 0)) {
                    reference = name;
                }
                // Rows with a null or blank key are skipped.
                if (reference != null && reference.trim().length() > 0) {
                    if (!map.containsKey(reference)) {
                        map.put(reference, new ArrayList<>());
                    }
                    (map.get(reference)).add(name);
                }
                c.moveToNext();
            }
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
     * Sets events.movie to 1 for events whose title equals a recording title, after clearing the
     * old flags. The scope is one service when serviceRef is set, else one title, else all events.
     * serviceRef wins over title.
     */
    public void updateEpgMovies(String serviceRef, String title) {
        AppSettings.log("DB Update EPG Movie - Start", false, false, false);
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append("events").append(" SET ").append("movie").append(" = NULL ");
        // The clear touches only rows that are flagged now.
        if (serviceRef != null && serviceRef.length() > 0) {
            sql.append(" WHERE ").append("events.movie IS NOT NULL ").append(" AND ").append("serviceref");
            sql.append(" = \"").append(cleanBouquetRef(serviceRef)).append("\"");
        } else if (title != null) {
            sql.append(" WHERE ").append("events.movie IS NOT NULL ").append(" AND ").append("title");
            sql.append(" = \"").append(escapeSql(title)).append("\"");
        } else {
            sql.append(" WHERE ").append("events.movie IS NOT NULL ");
        }
        // Both statements share one transaction; a failing one is logged and the transaction is
        // still committed.
        database.beginTransactionNonExclusive();
        try {
            database.execSQL(sql.toString());
        } catch (Exception e) {
            AppSettings.log(e.getMessage(), false, false, false);
        }
        StringBuilder sql2 = new StringBuilder();
        sql2.append("UPDATE ").append("events").append(" SET ").append("movie").append(" = 1 ");
        sql2.append("WHERE ");
        // Example for serviceRef "x": UPDATE events SET movie = 1 WHERE serviceref = "x" AND
        // EXISTS (SELECT * FROM movies WHERE events.title = movies.title).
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
     * Autotimers of the active profile, ordered by title; the caller closes the cursor.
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
     * Enabled IPTV channels of one group, in stored order, as EpgItems. With withBouquets set,
     * neighbouring channels that differ only in quality tags are reduced to the tagged one. The
     * cursor is closed in finally.
     */
    public List<EpgItem> getIptvChannels(Integer number, Profile vuProfile, boolean withBouquets) {
        List<EpgItem> channelList = new ArrayList<>();
        // The group is chosen by vuProfile.port, which getIptvGroups fills from
        // iptv_groups.groupid.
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
                // Disabled channels are read and skipped.
                if (c.getInt(columnActive) == 1) {
                    EpgItem item = new EpgItem();
                    item.setServiceName(c.getString(columnTitle));
                    item.setServiceRef(c.getString(columnPlayUrl));
                    item.channelId = String.valueOf(c.getInt(columnChannelId));
                    item.piconUrl = c.getString(columnPicon);
                    // number -1 renumbers positions 0, 1, 2 in list order; otherwise the stored
                    // pos is kept.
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
            // Each item is compared only with the one just before it, so variants separated by
            // another channel are both kept.
            if (withBouquets) {
                // of neighbouring channels that differ only in quality tags, drop the one without an HD tag
                Set<String> picons = new HashSet<>();
                String serviceName = "";
                // Example: "ZDF HD" then "ZDF" marks "ZDF", because the current name has no HD
                // tag. "ZDF" then "ZDF HD" marks the previous "ZDF", since the current one
                // contains "HD".
                for (EpgItem item2 : channelList) {
                    if (stripQualityTags(item2.description).equals(stripQualityTags(serviceName))) {
                        String next = serviceName;
                        // "FHD" contains "HD", so the first test alone would already cover it.
                        if (!item2.description.contains("FHD") && !item2.description.contains("HD")) {
                            next = item2.description;
                        }
                        picons.add(next);
                    }
                    serviceName = item2.description;
                }
                picons.size();
                // Runs backwards so removing an index does not shift the ones still to be checked;
                // every channel with a marked name is removed, not only the neighbour.
                for (int index = channelList.size() - 1; index >= 0; index--) {
                    EpgItem epgItem = channelList.get(index);
                    if (picons.contains(epgItem.description)) {
                        channelList.remove(index);
                    }
                }
            }
            return channelList;
        } finally {
            c.close();
        }
    }

    // SQLite access for bouquets, services, EPG events, movies and timers.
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
    /**
     * "bqid" is the number of the bouquet a services row belongs to, the same value as that
     * bouquet's _id.
     */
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
    /**
     * "sr" is set to 1 by markEventsAsRead, and saveEvents keeps it when it rewrites an event with
     * the same start.
     */
    public static final String COLUMN_WATCHED = "sr";
    public static final String COLUMN_TIMER = "timer";
    public static final String COLUMN_GENRE_EVENT = "genre";
    public static final String COLUMN_GROUP_TITLE = "grouptitle";

    public static FastDateFormat sqlDateTimeFormat = null;
    public static FastDateFormat isoDateTimeFormat = null;
    public static FastDateFormat dateFormat = null;
    public static FastDateFormat weekdayFormat = null;

    /**
     * Turns IPTV groups into bouquets. Enabled groups of a list that splits groups become one
     * bouquet each. All groups of a list that does not split are merged into a single bouquet
     * named after the list. Every bouquet is written with writeBouquetsAndServices, and the method
     * returns the freshly read bouquets whose names were written.
     */
    public synchronized List<ServiceList> updateIptvChannels(List<Integer> accountIds) {
        // Progress events: IPTV_GROUP_STARTED with the number of ids, then IPTV_GROUP_PROGRESS
        // with a running count.
        AppSettings.getInstanceWithContext(this.context).firePropertyChange("IPTV_GROUP_STARTED", accountIds.size());
        AppSettings.log("IPTV updateIPTVChannels for Ids " + joinIds(accountIds, false), false, false, false);
        ArrayList<String> processedGroups = new ArrayList<>();
        List<Profile> profiles;
        int counter = 0;

        // Bouquet je Iptv-Provider
        Map<Integer, List<Profile>> map = new HashMap<>();
        // Each id is a groupid from iptv_groups.
        for (Integer iptvNo : accountIds) {
            AppSettings.getInstanceWithContext(context).firePropertyChange("IPTV_GROUP_PROGRESS", counter++);
            String msg1 = "IPTV updateIPTVChannels groupId " + iptvNo;
            // getIptvGroups with getChannels false returns only the group rows, without channels.
            profiles = getIptvGroups(null, iptvNo, false);

            // One row per groupid is expected; anything else is logged and processing goes on.
            if (profiles.size() != 1) AppSettings.logError("IPTV groupId " + iptvNo + " resulted in different size " + profiles.size());

            for (Profile profile : profiles) {
                // Groups of a list whose first entry is not secure are collected per list
                if (getIptvLists(profile.timeout).size() > 0 && !getIptvLists(profile.timeout).get(0).secure) {

                    // Merged lists collect their groups here regardless of each group's enabled
                    // flag; the check below applies only to split lists.
                    List<Profile> lst = map.get(profile.timeout);
                    if (!map.containsKey(profile.timeout)) {
                        lst = new ArrayList<>();
                        map.put(profile.timeout, lst);
                    }
                    lst.add(profile);
                    continue;
                }
                // locked holds the group's enabled column.
                if (profile.locked) {
                    ServiceList bouquet;

                    String msg2 = "IPTV updateIPTVChannels groupId " + iptvNo + " Create bq";
                    // Bouquet id is the groupid and its position the group's pos, which is what
                    // deleteIptvGroupEntries later matches.
                    bouquet = new ServiceList(10000);
                    bouquet.setChannelName(profile.name);
                    bouquet.bouquetId = String.valueOf(profile.port);
                    bouquet.count = profile.codec;
                    // A list with its combine flag set, as the only list for its id, turns on
                    // removal of quality duplicates.
                    boolean isSingleEnabled = isSingleEnabledProvider(profile.timeout);

                    bouquet.setItems(getIptvChannels(iptvNo, profile, isSingleEnabled));
                    // overwrite replaces only the bouquets with this id, for profile 0.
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
        // One merged bouquet per list id, taking id and position from its first group.
        for (Map.Entry<Integer, List<Profile>> entry : map.entrySet()) {
            list = new ArrayList<>();
            Account account = getIptvLists(entry.getKey()).get(0);
            Integer portId = null, codecId = null;
            for (Profile profile : entry.getValue()) {
                // portId and codecId stay null when a list has no groups, but map entries are only
                // created together with a group, so every entry has one.
                if (portId == null) {
                    portId = profile.port;
                    codecId = profile.codec;
                }

                // Channels of every group are appended in group order.
                boolean isSingleEnabled = isSingleEnabledProvider(profile.timeout);

                list.addAll(getIptvChannels(profile.port, profile, isSingleEnabled));
            }
            // The service limit 10000 sets the size of each IPTV bouquet.
            bouquet = new ServiceList(10000);
            bouquet.setChannelName(account.name);
            bouquet.bouquetId = String.valueOf(portId);
            bouquet.count = codecId;
            bouquet.setItems(list);
            // Written the same way as single groups, replacing only this bouquet id.
            writeBouquetsAndServices(Arrays.asList(bouquet), 0, true, true);
            processedGroups.add(bouquet.groupName);
        }

        AppSettings.log("IPTV updateIPTV save finished", false, false, false);

        // AppSettings is reset before the database is read again.
        AppSettings.getInstanceWithContext(context).reset();
        // A non-forced read for profile 0, which also refreshes the bouquets cache.
        List<ServiceList> bouquets = getBouquets(0, false, false);
        ArrayList<ServiceList> result = new ArrayList<>();
        for (ServiceList b : bouquets) {
            // Bouquets are matched by name, so a bouquet renamed with a " (2)" suffix by
            // uniqueBouquetName is not in the result.
            if (processedGroups.contains(b.groupName)) {
                result.add(b);
            }
        }

        AppSettings.log("IPTV updateIPTV save finished with bqs " + processedGroups.size(), false, false, false);

        return result;
    }

    /**
     * Services of bouquet number epgId (bqid) in the given profile, ordered by pos; the caller
     * closes the cursor.
     */
    public Cursor getServicesCursor(int epgId, int id) {
        String whereClause = (id == 0 ? COLUMN_PID + " IS NULL" : COLUMN_PID + " = " + id) +
                " AND " + COLUMN_FAVCOUNT + " = " + epgId;
        return database.query(TABLE_SERVICES, null, whereClause, null, null, null, COLUMN_POSITION);
    }

    /**
     * Fills movies.grouptitle with the title stripped of episode information, so queryMovies can
     * group a series into one row.
     */
    public void updateMovieGroups() {
        Cursor cursor = null;

        // One transaction for every update; the finally commits it even if reading fails part-way.
        database.beginTransactionNonExclusive();
        try {
            // Only the active profile's movies in enabled locations are covered, because
            // queryMovies with a null location applies those filters.
            cursor = queryMovies(null, 0, null);
            int serviceRefIndex = cursor.getColumnIndex(COLUMN_SERVICEREF_FILE);
            int titleIndex = cursor.getColumnIndex(COLUMN_TITLE);
            int timeIndex = cursor.getColumnIndex(COLUMN_TIME_ADDED);
            // Rows are matched on file reference, title and timestamp together, so rows that agree
            // in all three get the same group title.
            String whereClause = COLUMN_SERVICEREF_FILE + " = ? AND " + COLUMN_TITLE + " = ? AND " + COLUMN_TIME_ADDED + " = ?";

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String serviceRef = cursor.getString(serviceRefIndex);
                String title = cursor.getString(titleIndex);
                String time = cursor.getString(timeIndex);

                ContentValues values = new ContentValues();
                // A failing row is logged and the loop goes on.
                values.put(COLUMN_GROUP_TITLE, AppSettings.stripEpisodeInfo(title));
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

    /**
     * Bouquets of one profile, ordered by pos; the caller closes the cursor.
     */
    public Cursor getBouquetsCursor(int id) {
        String whereClause;
        if (id == 0) whereClause = COLUMN_PID + " IS NULL";
        else whereClause = COLUMN_PID + " = " + id;

        return database.query(TABLE_BOUQUETS, null, whereClause, null, null, null, COLUMN_POSITION);
    }

    /**
     * Number of TV bouquets of the profile: those whose title does not start with "Radio:".
     */
    public int getTvBouquetCount(int id) {
        // SQLite's LIKE ignores case for ASCII letters, so titles starting with "radio:" are
        // excluded as well.
        String whereClause = (id == 0 ? COLUMN_PID + " IS NULL" : COLUMN_PID + " = " + id) + " AND " + COLUMN_TITLE + " NOT LIKE ?";
        return (int) DatabaseUtils.queryNumEntries(database, TABLE_BOUQUETS, whereClause, new String[]{"Radio:%"});
    }

    /**
     * Flags every event matching the saved search with sr = 1, so a later buildAutoTimerWhere with
     * onlyTimerless set leaves them out.
     */
    public void markEventsAsRead(EpgSearchQuery epgSearchQuery) {
        database.beginTransactionNonExclusive();

        ContentValues v = new ContentValues();
        v.put(COLUMN_WATCHED, 1);
        // onlyTimerless is false here so events already flagged are flagged again as well.
        database.update(TABLE_EVENTS, v, buildAutoTimerWhere(epgSearchQuery, false), null);

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public Cursor getDefaultServicesCursor() {
        return database.query(TABLE_DEFAULT_SERVICES, null, null, null, null, null, null);
    }

    /**
     * Same clear-then-mark scheme as updateEpgMovies, for every timer row.
     */
    public void updateTimerMovieFlags() {
        AppSettings.log("DB Update TIMER Movie - Start", false, false, false);

        database.beginTransactionNonExclusive();
        StringBuilder sql;

        try {
            sql = new StringBuilder();
            // Clears only rows that are flagged now.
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

            // Marks timers whose title equals a recording title.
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

    /**
     * Cursor over the events of one bouquet. Simple mode returns the bouquet's events, optionally
     * one row per service. searchall returns the running event per service plus services with
     * none. channelSearchList returns only the bouquet's service list. All modes skip marker
     * entries and filter IPTV rows.
     */
    public Cursor getEventsCursor(String bouquetId, int serviceLimit, boolean iptvonly, List<Integer> genreCodes, boolean searchall, boolean checkServiceRef, boolean channelSearchList, boolean onlyMissingEvents) {
        // "Movie" is kept verbatim; other ids are cleaned so they match how events.bouquet was
        // written.
        String bqValue = "Movie".equalsIgnoreCase(bouquetId) ? bouquetId : cleanBouquetRef(bouquetId);
        String bq = COLUMN_BOUQUET + " = ?";

        int i;
        StringBuilder sb = new StringBuilder();
        // Leaves out service references with these two prefixes and service names starting with
        // the three marker strings.
        sb.append(bq).append(" AND ")
                .append(COLUMN_SERVICEREF).append(" NOT LIKE \"").append("1:64:").append("%\"  AND ")
                .append(COLUMN_SERVICEREF).append(" NOT LIKE \"").append("1:832:").append("%\"  AND ")
                .append(COLUMN_SERVICE_NAME).append(" NOT LIKE \"").append("####").append("%\"  AND ")
                .append(COLUMN_SERVICE_NAME).append(" NOT LIKE \"").append("====").append("%\"  AND ")
                .append(COLUMN_SERVICE_NAME).append(" NOT LIKE '").append("----").append("%' ");
        String filter = sb.toString();

        // iptvonly keeps rows written with pid 999 (saveNowEvents with deletePauseEvents,
        // saveEvents with pPidCode 999); otherwise those rows are excluded.
        if (iptvonly) {
            filter += " AND pid = 999";
        } else {
            filter += " AND (pid != 999 OR pid IS NULL)";
        }

        String matchCodes = "";
        // Example: codes [1, 4] give " AND genre IN (1,4) ".
        if (genreCodes != null && genreCodes.size() > 0) {
            for (i = 0; i < genreCodes.size(); i++) {
                if (i > 0)
                    matchCodes += ",";
                matchCodes += genreCodes.get(i);
            }
            filter += " AND " + COLUMN_GENRE_EVENT + " IN (" + matchCodes + ") ";
        }

        if (database != null) {
            // Grouped by serviceref and limited to serviceLimit rows, giving at most one row per
            // service.
            if (serviceLimit > 0) {
                return database.query(TABLE_EVENTS, null, filter, new String[]{bqValue}, COLUMN_SERVICEREF, null, null, "" + serviceLimit);
            } else {
                // The same filter as an explicit column list, adding a NULL pos so this cursor has
                // the columns of the union form below.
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

                // searchall replaces the simple query with a union of running events joined to
                // services.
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

                    // Must equal, character for character, the column list built below, because
                    // the union swaps it out with String.replace. If the two differ the replace
                    // silently does nothing.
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

                    // onlyMissingEvents uses an INNER JOIN, keeping events whose service is in the
                    // bouquet's service list; otherwise events without a service row stay too.
                    if (onlyMissingEvents == false)
                        query.append("LEFT JOIN ");
                    else
                        query.append("INNER JOIN ");

                    // checkServiceRef also requires the event's serviceref to equal the service
                    // row's.
                    query.append(TABLE_SERVICES).append(" s on e.servicename = s.servicename AND e.bouquet = s.bouquet ")
                            .append(checkServiceRef ? " AND e.serviceref = s.serviceref " : "")
                            .append(" WHERE ").append(filter);
                    // Keeps only events running now: start <= now <= end.
                    query.append(" AND start ").append("<= ").append("'").append(getDateTimeFormat().format(new Date())).append("'")
                            .append(" AND ")
                            .append(COLUMN_END).append(" >= ").append("'").append(getDateTimeFormat().format(new Date())).append("'");
                    String current = query.toString();

                    // Running events of the bouquet, plus services without a running event
                    StringBuilder sql = new StringBuilder();
                    // Three parts. With iptvonly: running events without pid; pid 999 events for
                    // services lacking such an event; and bare service rows with no running event.
                    // Without iptvonly the replace finds no "e.pid = 999", so the first part is
                    // every running event, the second is empty and the third adds the services
                    // without one.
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
                    // Grouping by serviceref leaves one row per service, ordered by its position
                    // in the bouquet.
                    sql.append(" group by serviceref ORDER BY POS ");
                    sqlQuery = sql.toString();
                    // One argument per "?" in textual order: the two union parts, the NOT IN
                    // subquery, the services part and the last subquery.
                    selectionArgs = new String[]{bqValue, bqValue, bqValue, cleanBouquetRef(bouquetId), bqValue};
                }

                // Overrides any earlier choice: returns the bouquet's filtered service list with
                // NULL event columns.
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
        // Reached when the database handle is null.
        return null;

    }

    /**
     * Whole-bouquet cursor: no service limit, no genre filter, no service-ref join check.
     */
    public Cursor getEventsCursorForBouquet(String bouquetId, boolean iptvonly, boolean searchall) {
        return getEventsCursor(bouquetId, -1, iptvonly, null, searchall, false, false, false);
    }

    /**
     * Cursor over the overview view for one moment: each service of the bouquet with its event
     * running at date, or a '*****' placeholder row when it has none. The bouquet is located by
     * its index in the active profile's bouquet list, and that index is used as bqid.
     */
    public Cursor getCursorEPGOverview2(Date date, ServiceList bouquet) {
        try {
            // Non-forced, so the cached list is used when one exists.
            List<ServiceList> bouquetList = getBouquets(ProfilePreferences.initialize(context).getActiveProfileIfOther(), false, false);

            int favCount = 0;
            boolean match = false;
            // Example: list [A, B, C] and bouquet B give favCount 1.
            for (ServiceList localBouquet : bouquetList) {
                if (bouquet != null && bouquet.bouquetId != null && bouquet.bouquetId.equals(localBouquet.bouquetId)) {
                    match = true;
                    break;
                } else favCount++;
            }

            // An unknown bouquet falls back to bqid 0.
            if (!match) {
                String groupName = bouquet.groupName;
                favCount = 0;
            }

            String datestring = getDateTimeFormatLocal().format(date);

            // Rows of the view whose event runs at date, or services without any event (start
            // NULL).
            String query_filter = COLUMN_FAVCOUNT + "=" + favCount + " AND ((" + COLUMN_START + " <=" + " \"" + datestring + "\" AND " + COLUMN_END + " >" + " \"" + datestring + "\") OR " + COLUMN_START + " IS NULL)";

            // Filter by the active profile
            int activeProfile = ProfilePreferences.initialize(context).getActiveProfileIfOther();
            String active_profile_filter;
            String active_profile_filter_left;
            if (activeProfile == 0) {
                active_profile_filter = " AND pid IS NULL AND pid_events IS NULL ";
                active_profile_filter_left = " AND pid IS NULL";
            } else {
                active_profile_filter = " AND pid = " + activeProfile + " AND pid_events = " + activeProfile;
                active_profile_filter_left = " AND pid = " + activeProfile;
            }

            // The view carries both pid (service) and pid_events (event), and both must match the
            // profile.
            query_filter += active_profile_filter;

            // Same conditions on the view, for the subquery that finds services that already have
            // a running event.
            String view_filter = "view_events_overview.bqid=" + favCount + " " + active_profile_filter
                    + " AND ((view_events_overview.start <= \"" + datestring
                    + "\" AND view_events_overview.end > \"" + datestring + "\") OR view_events_overview.start IS NULL)";

            // The second SELECT must list the view's 24 columns in the same order. '*****' is the
            // title that getEventsByBouquet and getNowPlayingServiceEvent exclude.
            StringBuilder sb = new StringBuilder();
            sb.append(query_filter)
                    .append(" UNION SELECT serviceref,pos,servicename,bqid,pid,null as start,null as end,null as duration,null as currenttime,'*****' as title,null as description,null as eventid,servicename,bouquet,null as nextevent_title,null as description_extended,null as nextevent,null as sortorder,_id,serviceref,null as pid_events,null as movie,null as timer,null as genre FROM services WHERE services.bqid = \"")
                    .append(favCount).append("\" ").append(active_profile_filter_left)
                    .append(" AND services.serviceref NOT IN (SELECT view_events_overview.serviceref FROM view_events_overview WHERE ")
                    .append(view_filter).append(")");

            // query() appends GROUP BY serviceref and ORDER BY pos after the whole selection, so
            // they apply to the combined rows.
            if (database != null)
                return database.query("view_events_overview", null, sb.toString(), null, COLUMN_SERVICEREF, null, COLUMN_POSITION);

        } catch (Exception e) {
            AppSettings.logError("Exception in getCursorEPGOverview()", e);

            // After any failure the view is dropped and created again, only once, as recorded by a
            // boolean preference.
            if (database != null) {
                String key = ProfilePreferences.getInstance().resolveKey("fix_db");
                SharedPreferences settings = ProfilePreferences.getInstance().getPrefs();
                boolean executed = settings.getBoolean(key, false);

                // The flag is set after the rebuild so later failures are only logged.
                if (!executed) {
                    database.execSQL("DROP VIEW IF EXISTS view_events_overview");
                    database.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");

                    ProfilePreferences.getInstance().setBooleanPref("fix_db", true);
                }
            }

        }
        return null;
    }

    /**
     * Events of one bouquet that have not ended, either for one service or for all services except
     * placeholder rows. Optional extras: a prime-time window, sorting by genre or title, and
     * grouping that collapses repeats.
     */
    public Cursor getEventsByBouquet(EpgItem event, ServiceList serviceList, boolean sortByTitle, boolean group, boolean onlyTitleDescription, boolean primeTimeOnly, boolean groupByGenre) {
        Cursor result = null;

        StringBuilder query = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();
        // serviceList.groupName is matched against events.bouquet, the name written when events
        // are saved.
        query.append(COLUMN_BOUQUET).append(" = ?").append(" AND ");
        selectionArgs.add(serviceList.groupName);

        // With an event given, only its service is returned, with its reference cleaned the same
        // way it was stored.
        if (event != null) {
            query.append(COLUMN_SERVICEREF).append(" = ?").append(" AND ");
            selectionArgs.add(cleanBouquetRef(event.getServiceRef()));
        } else {
            query.append(COLUMN_TITLE).append(" !=\"").append("*****").append("\"").append(" AND ");
        }

        // Keeps events that end now or later, so running ones are included.
        query.append(COLUMN_END)
                .append(" >= ").append("\"").append(getDateTimeFormat().format(new Date())).append("\"");

        // Unless auto update or build12to17 is on, events are limited to the active profile.
        // Otherwise every non-IPTV event is included, whatever its profile.
        if (!AppSettings.getInstanceWithContext(context).autoUpdateEnabled && !AppSettings.getInstanceWithContext(context).build12to17) {
            // The profile filter applies only on this branch.
            if (ProfilePreferences.initialize(context).getActiveProfileIfOther() == 0)
                query.append(" AND pid IS NULL ");
            else
                query.append(" AND pid = ").append(ProfilePreferences.initialize(context).getActiveProfileIfOther()).append(" ");
        } else {
            query.append(" AND (pid != 999 OR pid IS NULL)");
        }

        // Keeps events running at the prime-time minute of the day.
        if (primeTimeOnly) {
            // Minutes after midnight: 1215 = 20 * 60 + 15, that is 20:15.
            int timeStart = 1215;
            ProfilePreferences preferences = ProfilePreferences.initialize(AppSettings.getInstanceWithContext(context).context);
            final String prime_time = preferences.resolveKey("prime_time");
            // A stored preference value in milliseconds replaces the default with its hour and
            // minute in the loaded time zone.
            long primeTimeMillis = preferences.getPrefs().getLong(prime_time, 0);
            // An unset preference reads as 0 and keeps the default.
            if (primeTimeMillis > 0) {
                GregorianCalendar reminderstarttimetest = new GregorianCalendar();
                reminderstarttimetest.setTimeInMillis(primeTimeMillis);
                reminderstarttimetest.setTimeZone(AppSettings.loadTimeZone());
                timeStart = reminderstarttimetest.get(Calendar.HOUR_OF_DAY) * 60 + reminderstarttimetest.get(Calendar.MINUTE);
            }
            // Start minute <= timeStart < start minute + duration. Example: start 20:00 (1200)
            // with 90 minutes matches 1215, because 1200 <= 1215 and 1290 > 1215.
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

        // Genre sort takes precedence over title sort; both then go by start.
        if (groupByGenre) {
            orderBy = COLUMN_GENRE_EVENT + ",start";
        } else if (sortByTitle) {
            orderBy = COLUMN_TITLE + ",start";
        }

        // Grouping keeps one row per title, or per title and both descriptions.
        if (group) {
            if (onlyTitleDescription)
                grouping = COLUMN_TITLE + "," + COLUMN_DESCRIPTION + "," + COLUMN_DESCRIPTION_EXTENDED;
            else grouping = COLUMN_TITLE;
        }

        if (database != null) {

            // Null is returned when the database is missing.
            result = database.query(TABLE_EVENTS, null, query.toString(), selectionArgs.toArray(new String[0]), grouping, null, orderBy);
        }

        return result;
    }

    /**
     * Events of the given services overlapping [dateFrom, dateUntil] from the overview view, plus
     * services without events. The bouquet number is its index in the profile's list, or its
     * numeric id while AppSettings is busy. The result is null on errors.
     */
    public Cursor getCursorEPGTimeline2(Date dateFrom, Date dateUntil, ServiceList actualBouquet, List<String> serviceRefList) {//returns cursor on all events for given timespan
        String viewName = "view_events_overview";
        Cursor result = null;

        AppSettings.log("DB: getCursorEPGTimeline START " + dateFrom + " - " + dateUntil, false, false, false);
        try {
            int activeProfileId = ProfilePreferences.initialize(context).getActiveProfileIfOther();

            // Without a bouquet the number stays 0.
            int favCount = 0;
            if (actualBouquet != null) {
                List<ServiceList> bouquetList = getBouquets(activeProfileId, false, false);
                for (ServiceList bouquet : bouquetList) {
                    // A bouquet missing from the list leaves favCount equal to the list size.
                    if (actualBouquet.bouquetId.equals(bouquet.bouquetId)) {
                        // While busy the bouquet id itself is used; a non-numeric id throws, and
                        // the catch then returns null.
                        if (AppSettings.getInstanceWithContext(context).isBusy()) {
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
            // Both bounds use the storage pattern so they compare lexically with start and end.
            final String time_mode2 = getIsoDateTimeFormat().format(dateFrom);
            datestring1 = time_mode2;
            if (sqlDateTimeFormat == null)
                sqlDateTimeFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", DEFAULT_LOCALE);
            datestring2 = sqlDateTimeFormat.format(dateUntil);

            // Overlap test: end >= from AND start <= until. An event from 19:00 to 20:30 overlaps
            // the window 20:00 to 22:00.
            String query_filter =
                    COLUMN_FAVCOUNT + "=" + favCount + " AND ((" + COLUMN_END + " >= \"" + datestring1
                            + "\"" + " AND " + COLUMN_START + " <" + "= " + "\"" + datestring2
                            + "\"" + ")" + " OR " + COLUMN_START + " IS NULL)";

            // Leave out IPTV events (pid 999), otherwise filter by the active profile
            if (AppSettings.instance != null && AppSettings.getInstance().dreamPlayerAlt) {
                query_filter = "(pid_events IS NULL OR pid_events != 999) AND " + query_filter;
            } else {
                // Otherwise events must belong to the active profile, or have no pid for profile
                // 0.
                query_filter = (activeProfileId == 0 ? "(pid_events IS NULL) AND " : "(pid_events = " + activeProfileId + ") AND ") + query_filter;
            }

            // Restricted to the given service references.
            query_filter += " AND " + COLUMN_SERVICEREF + " IN (" + joinServiceRefs(serviceRefList) + ")";

            if (database != null) {
                // Ordered by the services row id that the view exposes as _id.
                result = database.query(viewName, null, query_filter, null, null, null, COLUMN_ID);
                AppSettings.log("DB: getCursorEPGTimeline END", false, false, false);
            }
        } catch (Exception e) {
            AppSettings.logError("Exception in getCursorEPGTimeline()", e);
        }

        return result;
    }

    /**
     * All IPTV channels of every group, by position; the caller closes the cursor.
     */
    public Cursor getIptvChannelsCursor() {
        return database.query("iptv_channels", null, null, null, null, null, COLUMN_POSITION);
    }

    // SQLite database helper of the app: queries for movies, timers, services, bouquets and locations.
	public static FastDateFormat fullDateFormat = null;
	public static FastDateFormat fileDateFormat = null;
	public static FastDateFormat sortDateFormat = null;
	
	/**
	 * Raw cursor over all IPTV EPG sources; the caller closes it.
	 */
	public Cursor queryIptvEpg() {
		Cursor cursor = database.query("iptv_epg", null, null, null, null, null, null);

		return cursor;
	}

	/**
	 * Raw cursor over all IPTV groups; the caller closes it.
	 */
	public Cursor queryGroups() {
		Cursor cursor = database.query("iptv_groups", null, null, null, null, null, null);

		return cursor;
	}

	/**
	 * Raw cursor over all IPTV lists; the caller closes it.
	 */
	public Cursor queryIptvList() {
		Cursor cursor = database.query("iptv_list", null, null, null, null, null, null);

		return cursor;
	}

	/**
	 * Searches recordings by title, optionally in both descriptions, leaving out the file of
	 * lastProgram. No profile filter applies. Search text is bound as arguments, so "%" and "_" in
	 * it still act as wildcards.
	 */
	public Cursor queryMovieSearch(String search, Program lastProgram, boolean matchAnywhere, boolean searchInDescription, int sort, boolean grouped) {
		if (lastProgram != null)
			lastProgram.getChannelName();

		// Sort codes: 0 title, 1 title descending, 2 and 3 time, 6 and 7 service name; any other
		// code keeps title then time.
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
		// Example: "Tat" becomes "Tat%" for prefix search or "%Tat%" for anywhere.
		args.add((!matchAnywhere) ? search + "%" : "%" + search + "%");

		// Description terms are always "contains", whatever matchAnywhere says.
		if (searchInDescription) {
			whereBuilder.append(" OR ").append("description").append(" LIKE ? OR ").append("descriptionext").append(" LIKE ? ");
			args.add("%" + search + "%");
			args.add("%" + search + "%");
		}

		// Exclude the given file, when the reference has one
		if (lastProgram != null && lastProgram.extra != null) {
			// The closing parenthesis of the OR group comes first, so the file exclusion is AND-ed
			// with the whole group.
			whereBuilder.append(") AND file != ?");
			args.add(lastProgram.extra);
		} else
			whereBuilder.append(")");

		// grouped returns one row per title.
		String groupBy = null;
		if (grouped)
			groupBy = "title";

		// The caller closes the cursor.
		Cursor cursor = database.query("movies", null, whereBuilder.toString(), args.toArray(new String[args.size()]), groupBy, null, orderBy);

		return cursor;
	}
	
	
	/**
	 * Active profile, no limit and no grouping.
	 */
	public Cursor queryMovies(String location, int orderBy, String tag) {
		return queryMovies(location, orderBy, tag, ProfilePreferences.initialize(context).getActiveProfileIfOther());
	}

	/**
	 * Explicit profile, no limit, plain sort, no grouping.
	 */
	public Cursor queryMovies(String location, int orderBy, String tag, int activeProfile) {
		return queryMovies(location, orderBy, tag, activeProfile, -1, false, null, false, null);
	}
	
	/**
	 * General recording query. The profile is matched on pid2; location is either exact or every
	 * enabled location; optional tag, genre and limit; sorting by code. Grouped mode returns one
	 * row per grouptitle with a count and summed size, or the members of one group.
	 */
	public Cursor queryMovies(String location, int orderBy, String tag, int activeProfile, int limit, boolean titleSort, Integer genre, boolean grouped,
			String groupTitle) {
		if (location == null) {
			AppSettings.log("CURSOR Movies ALL", false, false, false);

		} else {
			AppSettings.log("CURSOR Movies: " + location, false, false, false);
		}

		// Codes: 0 and 1 title, 2 and 3 time, 4 and 5 size, 6 and 7 service name, 8 and 9 length,
		// 10 and 11 seen percent; even codes ascending.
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

		// Title sort adds newest first as the tiebreaker except for time-ascending order.
		if (titleSort && orderBy != 2)
			sortOrder += ",time DESC";

		// Movies carry their profile in pid2, not pid.
		String query = "pid2 IS NULL";
		if (activeProfile != 0)
			query = "pid2 = " + activeProfile;

		List<String> args = new ArrayList<String>();
		// A null location covers all rows whose location is missing or not disabled in the
		// locations table.
		if (location != null) {
			query = query + " AND location = ?";
			args.add(location);
		} else
			query = query + " AND (" + "location" + " IS NULL OR " + "location" + " NOT IN (SELECT title FROM locations WHERE enabled = 0)) ";

		// The tag matches as a whole word in a space-separated list: exact, at the start, at the
		// end or in the middle. "kids" matches "kids action" and "drama kids" but not "kidsclub".
		if (tag != null && tag.length() > 0) {
			query = query
					+ " AND "
					+ new StringBuilder("(tags = ?")
							.append(" OR ").append("tags").append(" LIKE ?")
							.append(" OR ").append("tags").append(" LIKE ?")
							.append(" OR ").append("tags").append(" LIKE ?")
							.append(")").toString();
			// Bind order follows the four "?" in the clause.
			args.add(tag);
			args.add(tag + " %");
			args.add("% " + tag);
			args.add("% " + tag + " %");
		}
		
		// genre is an Integer, so it is appended as a number.
		if (genre != null) {
			query = query
					+ " AND genre =  "
					+ genre;
		}

		Cursor cursor = null;
		// With a limit, titleSort's upper-case key and grouping are not applied.
		if (limit > 0)
			cursor = database.query("movies", null, query, args.toArray(new String[args.size()]), null, null, sortOrder, "" + limit);
		else {
			// Selects an explicit column list plus upper(title) as titlesort so title sorting
			// ignores case.
			if (titleSort) {
				cursor = database.rawQuery("SELECT _id,timestamp,title,servicereffile,serviceref,servicename,description,descriptionext,time,length,file,size,location,cover,tags,pid2,pid,seen,seenpercent, upper(title) as titlesort, genre FROM movies WHERE " + query + " ORDER BY " + sortOrder, args.toArray(new String[args.size()]));
			}
			else {
				// grouped with a groupTitle lists that group's members, each with groupCount 1.
				if (grouped) {
					// Without a groupTitle, one row per grouptitle with COUNT and SUM(size), so
					// callers see group sizes.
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
	
	
	/**
	 * Sums the size column of every row in gibibytes (bytes / 1024^3): 1610612736 bytes count as
	 * 1.5. The cursor ends after its last row and stays open.
	 */
	public double totalMovieSize(Cursor c) {
		int sizeIndex = c.getColumnIndexOrThrow("size");
		c.moveToFirst();
		double size = 0;

		while (!c.isAfterLast()) {
			// The divisor 1073741824 fits in an int, and dividing a Double keeps the fraction.
			size = size + Double.valueOf(c.getLong(sizeIndex)) / (1024 * 1024 * 1024);

			c.moveToNext();
		}

		return size;
	}

	/**
	 * Active-profile variant with grouping options and no limit.
	 */
	public Cursor queryMoviesGrouped(String entry, int orderBy, String tag, boolean grouped, String groupTitle) {
		ProfilePreferences pPrefs = ProfilePreferences.initialize(context);
		int activeProfile = pPrefs.getActiveProfileIfOther();

		return queryMovies(entry, orderBy, tag, activeProfile, -1, false, null, grouped, groupTitle);
	}


	/**
	 * Enabled, not yet ended timers of the active profile in start order; parseTimers closes the
	 * cursor.
	 */
	public List<TimerModel> getTimers() {
		Cursor c = queryTimers(0);
		List<TimerModel> list = parseTimers(c);

		return list;
	}

	/**
	 * Providers or provider services of a profile whose title starts with pattern, filtered by
	 * radio flag. With iptv set it reads provider_services under one provider, or with no provider
	 * when group is null; otherwise the provider table. Ordered by _id.
	 */
	public Cursor queryProviders(boolean iptv, boolean radio, int activeProfile, String pattern, EpgItem group) {
		String query = "pid IS NULL";
		if (activeProfile != 0) {
			query = "pid = " + activeProfile;
		}

		// Only the title pattern is bound; "pattern%" gives a prefix match.
		query += " AND radio = " + ((radio) ? 1 : 0) + " AND title LIKE ?";
		String[] args = new String[] { pattern + "%" };

		String sortOrder = "_id";
		Cursor cursor = null;
		// prov_id is the provider's internal id assigned in saveProviders.
		if (iptv) {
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
	 * Reads timer rows back into TimerModel, mirroring saveTimers column by column, and closes the
	 * cursor.
	 */
	public List<TimerModel> parseTimers(Cursor cursor) {
		List<TimerModel> timers = new ArrayList<TimerModel>();

		try {
			// Indexes are looked up once; a missing column gives -1 and makes the row's reads
			// throw.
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

			// Rows run from first to last; an empty cursor yields an empty list.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				TimerModel timerItem = new TimerModel();

				// All three dates share one try: if start fails, stop and created are not parsed
				// and stay unset.
				try {
					timerItem.start = DateUtils.parseDate(cursor.getString(eIdxStart), getDateTimeFormat().getPattern());
					timerItem.startMillis = timerItem.roundToMinute(timerItem.start);
					timerItem.stop = DateUtils.parseDate(cursor.getString(eIdxEnd), getDateTimeFormat().getPattern());
					timerItem.stopMillis = timerItem.roundToMinute(timerItem.stop);
					timerItem.created = DateUtils.parseDate(cursor.getString(eIdxStartPrepare), getDateTimeFormat().getPattern());
				} catch (Exception e) {

				}
				// An exception before the add drops the row and logs it; the other rows go on.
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
					timerItem.setOffsetAfter(cursor.getString(eIdxAlwaysZap));
					timerItem.setPriority(cursor.getString(eIdxState));
					timerItem.notes = cursor.getString(eIdxTags);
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
						timerItem.scheduled = DateUtils.parseDate(cursor.getString(eIdxVpsTime), getDateTimeFormat().getPattern());

					} catch (Exception e) {

					}
				} catch (Exception e) {
					AppSettings.logError("Parseexception timer", e);
				}
				cursor.moveToNext();
			}
		} finally {
			// The cursor is always closed here, so callers must not use it afterwards.
			cursor.close();
		}

		return timers;
	}
	
	
	/**
	 * Events matching a saved search, one row per eventid so an event stored for several bouquets
	 * appears once. Null search gives null.
	 */
	public Cursor queryEvents(EpgSearchQuery epgQuery, int orderBy, boolean isDuplicate) {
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

		// isDuplicate is passed as onlyTimerless, leaving out events flagged sr = 1.
		String where = buildAutoTimerWhere(epgQuery, isDuplicate);
		// Sort codes: 0 and 1 start, 2 and 3 title, 4 and 5 service name; odd codes descending.
		cursor = database.query("events", null, where, null, "eventid", null, sortOrder);

		return cursor;
	}

	/**
	 * Returns name, or name with " (n)" for the first n from 2 up that no existing bouquet uses,
	 * ignoring case. Example: with "News" and "news (2)" present, "News" becomes "News (3)".
	 */
	public String uniqueBouquetName(String name, ArrayList<ServiceList> bouquets) {
		int appendix = 2;
		String result = name;
		while (true) {
			boolean found = false;
			for (ServiceList b : bouquets) {
				// Every candidate is checked against the whole list again.
				if (b.groupName.equalsIgnoreCase(result)) {
					found = true;
					break;
				}
			}

			// The suffix is always added to the original name, never to a suffixed one.
			if (found) {
				result = name + " (" + appendix + ")";
				appendix++;
			} else
				break;
		}

		return result;
	}

	/**
	 * Saved searches of the active profile by title; the caller closes the cursor.
	 */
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

	/**
	 * SQL condition matching events that start on the chosen weekdays in the next 30 days, as
	 * (start LIKE "date%" OR ...). Input is "weekend", "weekday" or a day digit with 0 for Monday.
	 * Anything unparseable gives "".
	 */
	public final String buildWeekdayFilter(String currentDays) {
		StringBuilder builderDay = new StringBuilder();
		try {
			ArrayList<Integer> validDays = new ArrayList<Integer>();

			// Calendar constants: Sunday is 1, Monday 2 and so on up to Saturday 7.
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
				// Maps 0 to 4 to Monday to Friday (2 to 6), 5 to Saturday (7) and 6 to Sunday (1).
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

			// Starts today and covers 30 days, so "weekend" gives eight or nine dates.
			for (int i = 0; i < 30; i++) {
				int day = now.get(Calendar.DAY_OF_WEEK);
				if (validDays.contains(day)) {
					if (validDaysIdx > 0)
						builderDay.append(" OR ");

					// The first 10 characters of the storage format are the date part,
					// "yyyy-MM-dd".
					builderDay.append("start").append(" LIKE \"").append(getDateTimeFormat().format(now).substring(0, 10)).append("%\"");

					validDaysIdx++;
				}

				now.add(Calendar.DAY_OF_YEAR, 1);
			}
		} catch (Exception e) {
		}

		// Without matching days, or after an exception, the result is "" and callers put "1==1" in
		// its place.
		if (builderDay.toString().length() > 0)
			return new StringBuilder("(").append(builderDay.toString()).append(")").toString();

		return "";
	}

	public Cursor queryServices() {
		Cursor cursor = database.query("services", null, null, null, null, null, null);
		return cursor;
	}

	/**
	 * Replaces all locations, those of every profile, with the given list, numbering _id from 0.
	 */
	public void replaceLocations(List<Badge> list, int activeProfile) {
		database.beginTransactionNonExclusive();

		// Unconditional delete: other profiles' locations go too.
		database.delete("locations", null, null);
		int id = 0;

		ArrayList<ContentValues> values = new ArrayList<ContentValues>();

		for (Badge bladge : list) {
			ContentValues val = new ContentValues();
			val.put("_id", id);
			// The trailing slash is added to the caller's Badge objects as well as to the stored
			// title.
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

	/**
	 * Enabled timers of the active profile that have not ended, sorted by code. With
	 * filterTimersByState the condition becomes state = 2. The caller closes the cursor.
	 */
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

		FastDateFormat df = getDateTimeFormat();

		Date now = new Date();
		String nowString = df.format(now);
		String where = "disabled = 0  AND end > \"" + nowString + "\"";

		AppSettings.getInstanceWithContext(context);
		// The state filter replaces the date condition instead of adding to it.
		if (AppSettings.filterTimersByState)
			where = "state = 2";

		ProfilePreferences pPrefs = ProfilePreferences.initialize(context);
		int activeProfile = pPrefs.getActiveProfileIfOther();
		if (activeProfile == 0)
			where = where + " AND " + "pid" + " IS NULL";
		else
			where += " AND pid = " + activeProfile;

		cursor = database.query("timer", null, where, null, null, null, sortOrder);

		// Calling getCount makes the cursor run its query now rather than on first access.
		cursor.getCount();
		return cursor;
	}

	/**
	 * True only when exactly one IPTV list has that listid and its combine flag is set; null id
	 * checks all lists.
	 */
	public final boolean isSingleEnabledProvider(Integer id) {
		List<Account> accs = getIptvLists(id);
		if (accs.size() == 1) {
			return accs.get(0).verified;
		}

		return false;
	}

	/**
	 * Enables or disables locations by title for every profile; an empty list does nothing.
	 */
	public void setLocationsEnabled(List<String> entries, boolean enabled) {
		if (entries.size() > 0) {
			String selection = "";
			List<String> args = new ArrayList<String>();
			for (String entry : entries) {
				// A slash is added because stored titles end with one.
				if (entry != null && !entry.endsWith("/"))
					entry = entry + "/";

				if (selection.length() == 0)
					selection = "?";
				else
					selection = selection + ",?";
				args.add(entry);
			}

			// One "?" per entry, bound in order.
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

	/**
	 * Enabled timers of the active profile overlapping the event, apart from the event's own
	 * timer. Overlap means the timer covers the event, starts inside it or ends inside it.
	 */
	public Cursor queryConflictingTimers(Program event) {
		String start = getDateTimeFormat().format(event.startTime);
		String stop = getDateTimeFormat().format(event.endTime);
		String serviceref = event.getServiceRef();
		
		// Example for an event from 20:00 to 21:00: 19:00–22:00 covers it, 20:30–22:00 starts
		// inside and 19:00–20:30 ends inside. A timer ending exactly at 20:00 counts.
		StringBuilder whereBuilder = new StringBuilder("disabled = 0 AND ((start <= \"").append(start).append("\" AND ").append("end").append(" >= \"")
				.append(stop).append("\") OR (")
				.append("start").append(" >= \"").append(start).append("\" AND ").append("start").append(" <= \"").append(stop)
				.append("\") OR (").append("end").append(" >= \"").append(start).append("\" AND ").append("end").append(" <= \"")
				.append(stop).append("\"))");

		// Skips a timer only when both service and start match the event's.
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

	/**
	 * Services of one bouquet as EpgItems, in the given order. Rows are matched by bqid = the
	 * bouquet's position, which getBouquets fills from bouquets._id. The bouquet is marked loaded.
	 */
	public List<EpgItem> getServicesForBouquet(int activeProfile, boolean matchAllProfiles, String order, ServiceList s) {
		// position equals the bouquet's _id, and writeBouquetsAndServices gives its services the
		// same value as bqid.
		String id = "bqid = " + s.position;

		// matchAllProfiles drops the pid condition.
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

				// Undoes the double-to-single quote swap made when services are written.
				if (alt != null)
					alt = alt.replace("'", "\"");

				service.altServiceRef = alt;

				// Rows without a reference are left out.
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

	/**
	 * Disabled timers of the active profile that have not ended. With filterTimersByState the
	 * condition becomes state -1 or -2. The caller closes the cursor.
	 */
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

		FastDateFormat df = getDateTimeFormat();
		Date now = new Date();
		String nowString = df.format(now);
		String where = "disabled = 1  AND end > \"" + nowString + "\"";

		AppSettings.getInstanceWithContext(context);
		// As in queryTimers, the state filter replaces the date condition.
		if (AppSettings.filterTimersByState)
			where = "(state = -1 OR state = -2)";

		ProfilePreferences pPrefs = ProfilePreferences.initialize(context);
		int activeProfile = pPrefs.getActiveProfileIfOther();
		if (activeProfile == 0)
			where = where + " AND " + "pid" + " IS NULL";
		else
			where += " AND pid = " + activeProfile;

		Cursor cursor = database.query("timer", null, where, null, null, null, sortOrder);

		return cursor;
	}

	/**
	 * Moves one bouquet to a new place in the profile's order and rewrites every bouquet row with
	 * positions 0, 1, 2 and so on. _id values are kept, so services stay attached through bqid.
	 */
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
				// The stored row of the moved bouquet is replaced by the caller's object, so its
				// name and fields are written as the caller has them.
				if (b.bouquetId.equals(bouquetViewModel.bouquetId))
					list.add(bouquetViewModel);
				else
					list.add(b);

				c.moveToNext();
			}
		} finally {
			c.close();
		}

		// bouquetViewModel.count and oldBouquetCount must fit the list's size.
		list.remove(bouquetViewModel.count);
		list.add(oldBouquetCount, bouquetViewModel);

		// Positions are renumbered from the list order.
		int count = 0;
		for (ServiceList b : list) {
			b.count = count;
			count++;
		}

		if (list.size() > 0) {
			database.beginTransactionNonExclusive();

			// Deletes only this profile's bouquet rows before inserting.
			String where = "pid IS NULL";
			if (activeProfile != 0)
				where = "pid = " + activeProfile;

			database.delete("bouquets", where, null);

			ArrayList<ContentValues> values = new ArrayList<ContentValues>();

			ArrayList<Integer> ids = new ArrayList<Integer>();

			// A repeated _id is logged and only its first occurrence is written.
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

    public static FastDateFormat dateTimeFormatT = null;

    /**
     * Enabled timers of the active profile whose end has passed, newest first. With
     * autoUpdateEnabled the condition becomes state = 1. Grouping by title and start collapses
     * duplicates.
     */
    public Cursor queryActiveTimers() {
        FastDateFormat formatter = getDateTimeFormat();

        Date today = new Date();
        String timeText = formatter.format(today);

        String sqlWhere = "disabled = 0 ";
        // end < now selects timers that have already run.
        sqlWhere += " AND end < \"" + timeText + "\"";

        AppSettings.getInstanceWithContext(context);
        if (AppSettings.autoUpdateEnabled) {
            sqlWhere = "state = 1";
        }

        if (ProfilePreferences.initialize(context).getActiveProfileIfOther() == 0) {
            sqlWhere += " AND pid IS NULL";
        } else {
            sqlWhere += " AND pid = " + ProfilePreferences.initialize(context).getActiveProfileIfOther();
        }

        // The caller closes the cursor.
        return database.query("timer", null, sqlWhere, null, "title,start", null, "start DESC");
    }

    /**
     * Moves a service to newPos inside its bouquet and rewrites that bouquet's service rows with
     * new positions.
     */
    public void reorderServices(EpgItem service, ServiceList list, int newPos, int pid) {
        ArrayList<EpgItem> items = new ArrayList<EpgItem>();

        // Rows are read in pos order, so the list index matches the stored position.
        Cursor dbCur = getServicesCursor(list.position, pid);
        try {
            dbCur.moveToFirst();

            while (!dbCur.isAfterLast()) {
                // Read services from DB
                EpgItem item = new EpgItem();
                item.setServiceName(dbCur.getString(dbCur.getColumnIndex("servicename")));
                item.position = dbCur.getInt(dbCur.getColumnIndex("pos"));
                item.bqid = dbCur.getInt(dbCur.getColumnIndex("bqid"));
                item.bouquetName = dbCur.getString(dbCur.getColumnIndex("bouquet"));
                item.setServiceRef(dbCur.getString(dbCur.getColumnIndex("serviceref")));
                item.altServiceRef = dbCur.getString(dbCur.getColumnIndex("altserviceref"));

                // Matching is by service reference; every row with that reference is replaced by
                // the caller's object.
                if (service.getServiceRef().equals(item.getServiceRef())) {
                    // Replace the selected channel (don't compare by object)
                    service.bouquetName = list.groupName;
                    service.setServiceName(service.channelName);
                    items.add(service);
                } else {
                    items.add(item);
                }

                dbCur.moveToNext();
            }
        } finally {
            dbCur.close();
        }

        // Reorder items & set positions
        items.remove(service.position);
        items.add(newPos, service);

        // Positions become 0, 1, 2 in the new list order.
        int pos = 0;
        for (EpgItem item : items) {
            item.position = pos;
            pos++;
        }

        int bouquetPosition = list.position;

        // Update the services in the database
        if (items.size() > 0) {
            database.beginTransactionNonExclusive();
            String sqlWhere = pid != 0 ? "pid = " + pid : "pid IS NULL";
            sqlWhere += " AND bqid = " + bouquetPosition;

            // Deletes only this bouquet's rows in this profile, then inserts the reordered set in
            // the same transaction.
            database.delete("services", sqlWhere, null);

            ArrayList<ContentValues> values = new ArrayList<ContentValues>();

            for (EpgItem item : items) {
                ContentValues val = new ContentValues();
                val.put("bqid", bouquetPosition);
                val.put("pos", item.position);
                val.put("altserviceref", item.altServiceRef);
                val.put("servicename", item.description);
                val.put("bouquet", item.bouquetName);
                val.put("serviceref", item.getServiceRef());

                if (pid != 0) {
                    val.put("pid", pid);
                }

                values.add(val);
            }

            for (ContentValues val : values) {
                database.insert("services", null, val);
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Enabled, not yet ended timers whose title, and optionally descriptions, contain or start
     * with the text. Text of the form "Autotimer:name" selects timers created by that autotimer.
     * No profile filter applies.
     */
    public Cursor queryTimersByFilter(String title, boolean partial, boolean considerDesc,
                                      boolean usePhrases, int sortBy) {
        FastDateFormat formatter = getDateTimeFormat();

        Date date = new Date();
        String time = formatter.format(date);

        // escapeSql turns null into "", so a null title becomes LIKE "%%" and matches every timer.
        title = escapeSql(title);
        String conPrefix = "Autotimer:";

        // partial gives "contains", otherwise "starts with".
        String like = " LIKE \"%" + title + "%\"";
        if (!partial) {
            like = " LIKE \"" + title + "%\"";
        }

        StringBuilder where = new StringBuilder();
        // Example: "Autotimer:Tatort" selects rows with autotimer="Tatort".
        if (title == null || !title.startsWith(conPrefix)) {
            where.append("disabled = 0 ");
            where.append(" AND end > \"" + time + "\" ");
            where.append(" AND (title" + like + " ");
            if (considerDesc) {
                where.append(" OR description LIKE \"%" + title + "%\"");
                where.append(" OR description_extended LIKE \"%" + title + "%\" ");
            }
            where.append(")");
        } else {
            where.append("disabled = 0 ");
            where.append(" AND end > \"" + time + "\" ");
            where.append(" AND autotimer=\"" + title.replace(conPrefix, "") + "\" ");
        }

        String orderBy = "start";
        if (sortBy == 1) {
            orderBy = "start DESC";
        } else if (sortBy == 2) {
            orderBy = "title,start";
        } else if (sortBy == 3) {
            orderBy = "title DESC,start";
        } else if (sortBy == 4) {
            orderBy = "servicename,start";
        } else if (sortBy == 5) {
            orderBy = "servicename DESC,start";
        }

        String groupBy = null;
        // usePhrases returns one row per title.
        if (usePhrases) {
            groupBy = "title";
        }

        return database.query("timer", null, where.toString(), null, groupBy, null, orderBy);
    }

    /**
     * Drops the listed cached formats and the weekday labels; each is rebuilt on next use from the
     * current preferences, time zone and language.
     */
    public void clearCaches() {
        shortDateFormat = null;
        cachedHelperL = null;
        longDateFormat = null;
        cachedHelperK = null;
        cachedHelperM = null;
        cachedHelperN = null;
        cachedHelperO = null;
        endTimeFormat = null;
        cachedHelperQ = null;
        cachedHelperR = null;
        cachedHelperS = null;
        cachedHelperU = null;
        cachedHelperV = null;
        cachedHelperW = null;
        cachedHelperX = null;
        cachedHelperY = null;
        cachedHelperZ = null;
        formatCacheA = null;
        dateFormatB = null;
        dateTimeFormatT = null;
        cachedChannelNames = null;
        cachedDays = null;
    }

    /**
     * Position (pos) of the profile's first bouquet in pos order whose title starts with "Radio:",
     * or -1. The check is case-sensitive, unlike the LIKE in getTvBouquetCount.
     */
    public int findRadioPosition(int profileId) {
        Cursor cursor = getBouquetsCursor(profileId);
        try {
            cursor.moveToFirst();
            // Check each bouquet
            while (!cursor.isAfterLast()) {
                AppSettings.getInstanceWithContext(context).getMaxServices();
                new ArrayList<>();
                new ArrayList<>();
                new ArrayList<>();

                // Set up the entries to get from the cursor
                int positionColumn = cursor.getColumnIndex("pos");
                int posTitle = cursor.getColumnIndex("title");

                // Parse each entry
                int mPos = cursor.getInt(positionColumn);
                // Titles are unescaped from HTML before the prefix check.
                String mTitle = Program.unescapeHtml(cursor.getString(posTitle));

                // The first match ends the scan.
                boolean isRadio = mTitle.startsWith("Radio:");
                if (isRadio) {
                    return mPos;
                }

                // Continue to the next bouquet
                cursor.moveToNext();
            }

            // No radio bouquet found.
            return -1;
        } finally {
            cursor.close();
        }
    }

    public void saveAutotimers(List<SearchCriteria> criteria, boolean append, int pid) {
        database.beginTransactionNonExclusive();
        // Without append every autotimer row is deleted, whatever its profile.
        if (!append) {
            // Clear existing autotimers
            database.delete("autotimer", null, null);
        }

        ArrayList<ContentValues> values = new ArrayList<ContentValues>();

        for (SearchCriteria search : criteria) {
            ContentValues val = new ContentValues();
            fillTimerValues(search, val, pid);
            values.add(val);
        }

        // Copy values into the database
        for (ContentValues val : values) {
            database.insert("autotimer", null, val);
        }
        database.setTransactionSuccessful();
        database.endTransaction();

        // Runs after the commit so the link marking sees the new rows.
        updateAutotimerLinks();
    }

    /**
     * Removes the bouquets and services that belong to the groups of one IPTV list. It relies on
     * IPTV bouquets using the groupid as bouquetid and as services.bqid, as updateIptvChannels
     * writes them with bouquet ids in use.
     */
    public void deleteIptvGroupEntries(Integer list) {
        database.beginTransactionNonExclusive();
        // The subquery reads iptv_groups, so this must run before the list's groups are deleted.
        String sqlWhere = "bouquetid IN (SELECT groupid FROM iptv_groups WHERE listid = " + list + ")";
        int rowsAffected = database.delete("bouquets", sqlWhere, null);
        AppSettings.log("Removed bouquet entries with list id " + list + " Result: " + rowsAffected, false,
                false, false);

        // Services are matched by bqid against the same groupids.
        sqlWhere = "bqid IN (SELECT groupid FROM iptv_groups WHERE listid = " + list + ")";
        rowsAffected = database.delete("services", sqlWhere, null);
        AppSettings.log("Removed service entries with list id " + list + " Result: " + rowsAffected, false,
                false, false);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Maps each tvg_id (tvgNames true) or tvg_name to the names of the enabled channels carrying
     * it. In tvg_name mode the channel name stands in for a blank key; in tvg_id mode rows without
     * one are skipped.
     */
    public Map<String, List<String>> getIptvChannelNames(boolean tvgNames) {
        Map<String, List<String>> channelNames = new HashMap<String, List<String>>();

        Cursor channelMapCursor = database.query("iptv_channels", null, "enabled = 1", null, null, null, null);
        try {
            channelMapCursor.moveToFirst();
            // Check each channel
            while (!channelMapCursor.isAfterLast()) {
                // Set up the entries to get from the cursor
                int nameColumn = channelMapCursor.getColumnIndex("name");

                // Despite the flag's name, true selects the tvg_id column.
                int keyColumn;
                if (tvgNames) {
                    keyColumn = channelMapCursor.getColumnIndex("tvg_id");
                } else {
                    keyColumn = channelMapCursor.getColumnIndex("tvg_name");
                }

                // Parse each entry
                String name = channelMapCursor.getString(nameColumn);
                String key = channelMapCursor.getString(keyColumn);

                // Only the tvg_name mode falls back to the name.
                if (!tvgNames && (key == null || key.trim().length() == 0)) {
                    // Use the channel name as a fallback
                    key = name;
                }

                if (key != null && key.trim().length() > 0) {
                    if (!channelNames.containsKey(key)) {
                        channelNames.put(key, new ArrayList<String>());
                    }

                    channelNames.get(key).add(name);
                }

                // Continue to the next channel
                channelMapCursor.moveToNext();
            }

        } finally {
            if (!channelMapCursor.isClosed()) {
                channelMapCursor.close();
            }
        }

        channelNames.size();

        return channelNames;
    }

    /**
     * Full replace of the profile's bouquets and services, not limited to the given ids.
     */
    public synchronized void saveBouquetsAndServices(List<ServiceList> bouquets, int pid) {
        writeBouquetsAndServices(bouquets, pid, false, false);
    }

    /**
     * Clears every movie cover and empties the cover table. Returns whether any movie had a cover
     * before.
     */
    public boolean clearMovieCovers() {
        boolean hasChanges = false;

        // Delete the entries in the cover + movies tables
        String[] columns = new String[] { "cover" };
        String selection = "cover IS NOT NULL";
        Cursor cursor = database.query("movies", columns, selection, null, null, null, null);
        try {
            // Only whether any rows exist matters; the update then nulls cover on every row.
            int rows = cursor.getCount();
            hasChanges = rows > 0;

            if (hasChanges) {
                database.beginTransactionNonExclusive();
                // Remove in movies table
                ContentValues val = new ContentValues();
                val.putNull("cover");

                database.update("movies", val, null, null);
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        } finally {
            cursor.close();
        }

        // The cover table is emptied even when no movie had a cover, outside any transaction.
        database.delete("cover", null, null);

        return hasChanges;
    }

    /**
     * IPTV groups, all or one groupid, ordered by pos. getChannels also loads each group's
     * channels into group.options, keyed by channel name.
     */
    public List<Profile> getIptvGroups(Integer serverId, Integer groupId, boolean getChannels) {
        String debugMessage = "getIPTVGroups Start " + null + "/" + groupId;

        // A null groupId reads every group.
        String sqlWhere = groupId != null ? "groupid = " + groupId : null;
        ArrayList<Profile> groups = new ArrayList<Profile>();

        Cursor groupCursor = database.query("iptv_groups", null, sqlWhere, null, null, null, "pos");
        try {
            // Check each group
            groupCursor.moveToFirst();
            while (!groupCursor.isAfterLast()) {
                Profile group = new Profile();
                // Column mapping: groupid to port, pos to codec, listid to timeout, enabled to
                // locked; replaceGroups writes the same pairs.
                group.port = groupCursor.getInt(groupCursor.getColumnIndex("groupid"));
                group.name = groupCursor.getString(groupCursor.getColumnIndex("name"));
                group.codec = groupCursor.getInt(groupCursor.getColumnIndex("pos"));
                group.timeout = groupCursor.getInt(groupCursor.getColumnIndex("listid"));
                group.locked = groupCursor.getInt(groupCursor.getColumnIndex("enabled")) == 1;

                groups.add(group);

                // Continue to the next group
                groupCursor.moveToNext();
            }

        } finally {
            if (!groupCursor.isClosed()) {
                groupCursor.close();
            }
        }

        // One channel query per group.
        if (getChannels) {
            for (Profile group : groups) {
                ArrayList<Config> loadedChannels = new ArrayList<Config>();

                Integer iptvGroup = group.port;
                String groupSelection;
                String[] selectionArgs;

                if (iptvGroup != null) {
                    groupSelection = "group_id = " + iptvGroup;
                    selectionArgs = null;
                } else {
                    groupSelection = null;
                    selectionArgs = null;
                }

                ArrayList<Config> channels = new ArrayList<Config>();
                Cursor channelCursor = database.query("iptv_channels", null, groupSelection, selectionArgs, null,
                        null, "pos");
                try {
                    // Check each channel
                    channelCursor.moveToFirst();
                    while (!channelCursor.isAfterLast()) {
                        Config channel = new Config();
                        // Channel mapping mirrors replaceChannels: name, tvg_name, tvg_id, url,
                        // piconurl, enabled, pos, group_id, channel_id and fav_link.
                        channel.key = channelCursor.getString(channelCursor.getColumnIndex("name"));
                        channel.value = channelCursor.getString(channelCursor.getColumnIndex("tvg_name"));
                        channel.label = channelCursor.getString(channelCursor.getColumnIndex("tvg_id"));
                        channel.hint = channelCursor.getString(channelCursor.getColumnIndex("url"));
                        channel.note = channelCursor.getString(channelCursor.getColumnIndex("piconurl"));
                        channel.required = channelCursor.getInt(channelCursor.getColumnIndex("enabled")) == 1;
                        channel.minValue = channelCursor.getInt(channelCursor.getColumnIndex("pos"));
                        channel.maxValue = channelCursor.getInt(channelCursor.getColumnIndex("group_id"));
                        channel.step = channelCursor.getInt(channelCursor.getColumnIndex("channel_id"));
                        channel.defaultValue = channelCursor.getInt(channelCursor.getColumnIndex("fav_link"));

                        channels.add(channel);

                        // Continue to the next channel
                        channelCursor.moveToNext();
                    }

                } finally {
                    if (!channelCursor.isClosed()) {
                        channelCursor.close();
                    }
                }

                // Rows are filtered again by group_id against the group's port.
                for (Config channel : channels) {
                    if (channel.maxValue.equals(group.port)) {
                        loadedChannels.add(channel);
                    }
                }

                // Options are keyed by channel name, so of two channels with the same name only
                // the later one stays.
                group.options.clear();
                for (Config ch : loadedChannels) {
                    group.options.put(ch.key, ch);
                }
            }
        }

        debugMessage = "getIPTVGroups End " + null + "/" + groupId + "/" + groups.size();
        return groups;
    }

    /**
     * Every IPTV list, ordered by _id.
     */
    public List<Account> loadIptvGroups() {
        return getIptvLists(null);
    }

    /**
     * Empties both tables for every profile.
     */
    public void clearBouquetsAndServices() {
        database.beginTransactionNonExclusive();
        database.delete("bouquets", null, null);
        database.delete("services", null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Writes bouquets and their services for one profile. It first deletes either all the
     * profile's rows or, with overwrite, only those of the given bouquet ids, then inserts in
     * batches. Each service row's bqid equals its bouquet's _id, which getServicesForBouquet
     * depends on.
     */
    public synchronized void writeBouquetsAndServices(List<ServiceList> bouquets, int pid, boolean overwrite,
                                                      boolean isLastBatch) {

        // Unloaded bouquets fetch their items first, so their services are not written as empty.
        for (ServiceList list : bouquets) {
            if (!list.loaded) {
                list.loadItems();
            }
        }

        // An empty list deletes nothing.
        if (bouquets.size() > 0) {
            // With bouquet ids in use, a bouquet's numeric id becomes its _id and its services'
            // bqid.
            boolean useBouquetIds = AppSettings.getInstanceWithContext(context).useBouquetIds();

            String debugMessage = "saveBouquetsAndServicesToDatabase";
            AppSettings.log(debugMessage, false, false, false);

            database.beginTransactionNonExclusive();
            try {
                // pid 0 matches rows without a pid.
                String whereClause = null;

                // Remove existing entries of the profile
                if (pid != 0) {
                    whereClause = "pid = " + pid;
                } else {
                    whereClause = "pid IS NULL";
                }

                String serviceWhereClause = whereClause;

                // overwrite limits the delete to the ids in this call, so other bouquets of the
                // profile stay.
                if (overwrite) {
                    // Only remove the bouquets received in this batch
                    ArrayList<Integer> bouquetsIds = new ArrayList<Integer>();
                    for (ServiceList list : bouquets) {
                        // Integer.valueOf requires numeric bouquet ids on this path.
                        if (!bouquetsIds.contains(Integer.valueOf(list.bouquetId))) {
                            bouquetsIds.add(Integer.valueOf(list.bouquetId));
                        }
                    }

                    // bouquetid is text, so its values are quoted; bqid is numeric and is not.
                    whereClause = whereClause + " AND bouquetid IN(" + joinIds(bouquetsIds, true) + ")";
                    serviceWhereClause = serviceWhereClause + " AND bqid IN(" + joinIds(bouquetsIds, false)
                            + ")";

                    String logMessage = "saveBouquetsAndServicesToDatabase deleting bqs: "
                            + joinIds(bouquetsIds, false);
                    AppSettings.log(logMessage, false, false, false);
                }

                int bouquetRows = database.delete("bouquets", whereClause, null);
                int serviceRows = database.delete("services", serviceWhereClause, null);

                String logMessage = "saveBouquetsAndServicesToDatabase deleted bqs " + bouquetRows + " / svcs "
                        + serviceRows;
                logMessage += " SQL: " + whereClause;
                AppSettings.log(logMessage, false, false, false);
            } catch (Exception e) {
                AppSettings.logError("Exception saveBouquetsAndServicesToDatabase", e);
            } finally {
                // The delete is committed in its own transaction before any insert, even after an
                // exception.
                database.setTransactionSuccessful();
                database.endTransaction();
            }

            ArrayList<ContentValues> bouquetValues = new ArrayList<ContentValues>();
            ArrayList<ContentValues> serviceValues = new ArrayList<ContentValues>();

            // A full replace numbers from 0; overwrite continues after the highest _id so the
            // bouquets that stay keep theirs. Example: highest _id 4 gives 5.
            int id = 0;
            if (overwrite) {
                id = getMaxValue("_id", "bouquets") + 1;
            }

            int serviceCount = 0;
            int serviceBatchCount = 0;
            for (ServiceList bouquet : bouquets) {
                ContentValues values = new ContentValues();

                // With ids not in use, bouquetId stays equal to id, so the bqid chosen below is
                // the row's _id either way.
                int bouquetId = id;
                if (useBouquetIds && bouquet.bouquetId != null) {
                    bouquetId = Integer.parseInt(bouquet.bouquetId);
                }
                values.put("_id", bouquetId);
                values.put("pos", bouquet.count);
                // A bouquet without an id stores its service reference in the bouquetid column.
                values.put("bouquetid", bouquet.bouquetId != null ? bouquet.bouquetId : bouquet.serviceRef);
                values.put("title", bouquet.groupName);

                if (pid != 0) {
                    values.put("pid", pid);
                }

                bouquetValues.add(values);

                // Positions count only the services that are written.
                int pos = 0;

                for (EpgItem item : bouquet.getShownItems()) {
                    String ref = item.rawUrl;
                    // References with this prefix, and items with no name or "<n/a>", are not
                    // stored.
                    boolean isDefaultService = ref != null && ref.startsWith("1:832:");
                    boolean isEmptyService = item.description == null || item.description.equals("<n/a>")
                            || item.description.trim().length() == 0;

                    if (isDefaultService || isEmptyService) {
                        // Do not process default dummy services or empty elements
                        continue;
                    }

                    ContentValues svcvals = new ContentValues();
                    svcvals.put("pos", pos);

                    // Both branches give the same number as the bouquet's _id.
                    if (useBouquetIds) {
                        svcvals.put("bqid", bouquetId);
                    } else {
                        svcvals.put("bqid", id);
                    }

                    if (pid != 0) {
                        svcvals.put("pid", pid);
                    }

                    svcvals.put("bouquet", bouquet.groupName);
                    svcvals.put("servicename", item.description);
                    svcvals.put("serviceref", item.getServiceRef());

                    String altRef = item.altServiceRef;
                    // Double quotes become single ones; getServicesForBouquet turns them back.
                    if (altRef != null) {
                        altRef = altRef.replace("\"", "'");
                    }
                    svcvals.put("altserviceref", altRef);
                    svcvals.put("epgurl", item.epgUrl);
                    svcvals.put("svcid", item.svcId);
                    svcvals.put("piconurl", item.piconUrl);

                    serviceValues.add(svcvals);
                    pos++;

                    // Save services in batches
                    serviceBatchCount++;
                    // Every 100 services are inserted and the batch is cleared, with a
                    // PROGRESS_SAVE_SERVICES event when this is the last batch of the caller.
                    if (serviceBatchCount >= 100) {
                        serviceCount += serviceBatchCount;

                        if (isLastBatch) {
                            AppSettings.getInstanceWithContext(context).firePropertyChange(
                                    "PROGRESS_SAVE_SERVICES", 100);
                        }

                        // Add services
                        insertAll("services", serviceValues);

                        String logMessage = "saveBouquetsAndServicesToDatabase finished svcs " + serviceValues.size();
                        AppSettings.log(logMessage, false, false, false);

                        // Clear collection to start new batch
                        serviceValues.clear();
                        serviceBatchCount = 0;
                    }
                }

                // The counter moves per bouquet, giving consecutive _id values when ids are not in
                // use. The bouquet rows are inserted only after all services.
                id++;
            }

            // Record any remaining items
            // Add bouquet info
            insertAll("bouquets", bouquetValues);

            // Add services
            insertAll("services", serviceValues);

            String logMessage = "saveBouquetsAndServicesToDatabase finished bqs " + bouquetValues.size() + " svcs "
                    + (serviceCount + serviceBatchCount);
            AppSettings.log(logMessage, false, false, false);
        }
    }

    /**
     * Removes every per-service default.
     */
    public void clearDefaultServices() {
        database.beginTransactionNonExclusive();
        try {
            database.delete("default_services", null, null);
        } finally {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Renames one service in one bouquet (bqid) of a profile, matched by its escaped reference.
     */
    public void renameService(String serviceRef, int bouquetPosition, String newName, int pid) {
        String sqlWhere = pid != 0 ? "pid = " + pid : "pid IS NULL";
        sqlWhere += " AND bqid = " + bouquetPosition;
        sqlWhere += " AND serviceref = \"" + escapeSql(serviceRef) + "\"";

        ContentValues val = new ContentValues();
        val.put("servicename", newName);

        database.beginTransactionNonExclusive();
        database.update("services", val, sqlWhere, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Removes one service from one bouquet (bqid) of a profile, matched by reference.
     */
    public void deleteService(int bouquetPosition, String serviceRef, int pid) {
        String sqlWhere = pid != 0 ? "pid = " + pid : "pid IS NULL";
        sqlWhere += " AND bqid = " + bouquetPosition;
        sqlWhere += " AND serviceref = \"" + escapeSql(serviceRef) + "\"";

        database.beginTransactionNonExclusive();
        database.delete("services", sqlWhere, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Renames a profile's bouquet, matched by its bouquetid text.
     */
    public void renameBouquet(String bqid, String newName, int pid) {
        String sqlWhere = pid != 0 ? "pid = " + pid : "pid IS NULL";
        sqlWhere += " AND bouquetid = \"" + escapeSql(bqid) + "\"";

        ContentValues val = new ContentValues();
        val.put("title", newName);

        database.beginTransactionNonExclusive();
        database.update("bouquets", val, sqlWhere, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Repoints a recording from oldLoc to the folder newLoc and returns the new path. Example:
     * "/media/hdd/movie/a.ts" moved to "/media/usb" gives "/media/usb/a.ts".
     */
    public String moveMovie(String oldLoc, String newLoc) {
        database.beginTransactionNonExclusive();
        ContentValues val = new ContentValues();
        // Without a "/" the whole of oldLoc is the file name, because lastIndexOf returns -1.
        String filename = oldLoc.substring(oldLoc.lastIndexOf("/") + 1);
        // A trailing slash is added so the file name can be appended directly.
        newLoc = newLoc.endsWith("/") ? newLoc : newLoc + "/";
        val.put("file", newLoc + filename);
        val.put("location", newLoc);
        // This writes 0 into the pid column; movie profiles are held in pid2.
        val.put("pid", 0);

        // Rows are matched by the exact old file path.
        database.update("movies", val, "file = \"" + escapeSql(oldLoc) + "\"", null);
        database.setTransactionSuccessful();
        database.endTransaction();

        return newLoc + filename;
    }

    /**
     * Builds a Program from a cursor row that has the events columns; a missing column throws
     * through getColumnIndexOrThrow.
     */
    public Program readEventFromCursor(Cursor dbCur) {
        Program event = new Program();
        // current time
        event.channelId = dbCur.getString(dbCur.getColumnIndexOrThrow("currenttime"));
        // title
        event.setChannelName(dbCur.getString(dbCur.getColumnIndexOrThrow("title")));
        // description
        event.setDescription1(dbCur.getString(dbCur.getColumnIndexOrThrow("description")));
        // description ext.
        event.setDescription2(dbCur.getString(dbCur.getColumnIndexOrThrow("description_extended")));
        // event id
        event.title = dbCur.getString(dbCur.getColumnIndexOrThrow("eventid"));

        // next event
        Program next = new Program();
        // Only the next event's title is known, so the linked Program carries just that.
        next.setChannelName(dbCur.getString(dbCur.getColumnIndexOrThrow("nextevent_title")));
        event.linkedProgram = next;

        // set service name
        event.setServiceName(dbCur.getString(dbCur.getColumnIndexOrThrow("servicename")));
        // set service reference
        event.setServiceRef(dbCur.getString(dbCur.getColumnIndexOrThrow("serviceref")));
        // bouquet
        event.bouquetName = dbCur.getString(dbCur.getColumnIndexOrThrow("bouquet"));

        // Start Date
        try {
            // A start that cannot be parsed leaves the start time unset.
            Date date = parseDate(dbCur.getString(dbCur.getColumnIndexOrThrow("start")));
            event.setStartTime(date);
        } catch (ParseException fail) {
        }

        // Duration is passed as text.
        event.setDurationMinutes(dbCur.getString(dbCur.getColumnIndexOrThrow("duration")));
        return event;
    }

    /**
     * Parses storage-format text; null or "" throws ParseException at offset 0, which every caller
     * in this class catches.
     */
    public Date parseDate(String dateStr) throws ParseException {
        if (dateStr != null && dateStr.length() > 0) {
            FastDateFormat formatter = getDateTimeFormat();
            return DateUtils.parseDate(dateStr, formatter.getPattern());
        } else {
            throw new ParseException("Null value", 0);
        }
    }

    /**
     * Stores thumb as a PNG in movies.cover for the recordings whose file reference matches. When
     * high-quality covers are enabled it also adds a row to the cover table. The thumb is recycled
     * afterwards, so the caller must not use it again.
     */
    public void updateCover(String serviceRef, Bitmap thumb, Bitmap cover)
    {

        // An exclusive transaction covers both writes.
        database.beginTransaction();
        ContentValues values = new ContentValues();
        byte[] coverhq = null;

        // A null thumb stores NULL, clearing the cover.
        if (thumb != null)
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.PNG, 100, stream);
            coverhq = stream.toByteArray();
        }
        values.put("cover", coverhq);
        String wc = "servicereffile = ?";
        // The reference is cleaned the same way it was stored.
        database.update("movies", values, wc, new String[] { cleanBouquetRef(serviceRef) });


        ProfilePreferences ps = ProfilePreferences.getInstance();
        String check_use_cover_hq = ps.resolveKey("check_use_cover_hq");
        // The preference key is resolved through ProfilePreferences, so the setting can differ per
        // profile.
        boolean downloadHQ = ps.getPrefs().getBoolean(check_use_cover_hq, false);

        // Also keep the image in the separate cover table when HQ covers are enabled
        if (downloadHQ) {
            values = new ContentValues();
            values.put("serviceref", cleanBouquetRef(serviceRef));

            // The cover table gets the same PNG bytes as movies.cover.
            values.put("coverhq", coverhq);

            database.insert("cover", null, values);
        }

        database.setTransactionSuccessful();
        database.endTransaction();

        // The bitmap is recycled only if that has not happened already.
        if (thumb != null)
        {
            if (!thumb.isRecycled())
                thumb.recycle();
        }
    }

	// Method to create initial database tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates every table, index and view of the current schema for a new database. Views are
		// created after the tables they read. A failing statement stops the rest and is reported
		// without being rethrown, so SQLiteOpenHelper still stores DATABASE_VERSION.
		try {
			db.execSQL("create table picons(_id integer primary key autoincrement, timestamp text, serviceid text,picon blob);");
			db.execSQL("CREATE INDEX picons_serviceref_idx ON picons(serviceid);");

			db.execSQL("create table timer(_id integer primary key autoincrement, timestamp text, start text,startprepare text,end text,duration integer,eit text,title text,description text,description_extended text,serviceref text,servicename text,location text,tags text,logentries text,filename text,nextactivation text,firsttryprepare text,cancelled text,toggledisabledimg text,disabled integer,justplay integer,alwayszap integer,newmarker integer,afterevent integer,backoff integer,state integer,repeated integer,dontsave integer,toggledisabled integer, vps integer,vpsoverwrite integer,vpstime text,autotimer text,offset_start integer,offset_end integer,movie integer,pid integer);");
			db.execSQL("create table autotimer(_id integer primary key autoincrement, timestamp text, aid text,title text,after text,afterevent text,before text,counter text,counterformat text,encoding text,timerfrom text,lastactivation text,lastbegin text,left text,location text,offset text,searchcase text,searchtype text,timerto text,avoidduplicate integer,justplay integer,maxduration integer,overridealtern integer,searchduplicatedesc integer,endtime integer,bouquets text,exclude text,enabled integer,series integer,vps integer,include text,servicerefs text,tags text, match text,link integer,pid integer);");
			db.execSQL("create table bouquets(_id integer, bouquetid text, title text,pid integer, pos integer);");
			db.execSQL("create table provider(_id integer, ref text, title text,radio integer, pid integer);");
			db.execSQL("create table provider_services(_id integer, ref text, title text,prov_id integer, radio integer, pid integer);");
			db.execSQL("create table services(_id integer primary key autoincrement, serviceref text, servicename text, bqid integer, bouquet text, pid integer, altserviceref text, piconurl text, svcid text, epgurl text, pos integer);");
			db.execSQL("create table events(_id integer primary key autoincrement, timestamp text, start text,end text,duration integer,currenttime text,title text,description text,serviceref text,eventid text,servicename text,bouquet text,nextevent_title text,description_extended text,nextevent integer, sortorder integer, movie integer, sr integer, genre integer, timer integer, pid integer);");
			db.execSQL("CREATE INDEX events_serviceref_idx ON events(serviceref);");
			db.execSQL("CREATE INDEX events_sort_idx ON events(sortorder);");
			db.execSQL("create table locations(_id integer, title text, pid integer, enabled integer, name text);");
			db.execSQL("create table search(_id integer primary key autoincrement, timestamp text, start text,end text,duration integer,currenttime text,title text,description text,serviceref text,eventid text,servicename text,nextevent_title text,bouquet text,description_extended text,nextevent integer);");

			// Joins each service to the events of its reference. It keeps events of the same
			// bouquet and services with no event (events.start NULL); events.pid is exposed as
			// pid_events next to services.pid.
			db.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");

			db.execSQL("CREATE INDEX events_start_idx ON events(start);");
			db.execSQL("CREATE INDEX events_end_idx ON events(end);");
			db.execSQL("CREATE INDEX services_serviceref_idx ON services(serviceref);");


			db.execSQL("create table movies(_id integer primary key autoincrement, timestamp text, title text,serviceref text,servicereffile text,servicename text,description text,tags text, descriptionext text,newmarker integer,seen integer,seenpercent integer,time text,length integer,file text,location text,size integer,pid2 integer,genre integer, grouptitle text, pid integer, cover blob);");
			db.execSQL("create table tags(_id integer primary key autoincrement, timestamp text, tagname text);");
			db.execSQL("create table searchrequests(_id integer primary key autoincrement, timestamp text, fulltext integer,title text,dt_from text,lastbegin text,dt_to text,endtime integer,bouquets text,exclude text,enabled integer,type integer,include text,servicerefs text,match text,pid integer);");
			db.execSQL("create table servicechannels(_id integer primary key autoincrement, serviceid text, servicename text,channel text, bqid integer);");
			db.execSQL("CREATE INDEX servicechannels_idx ON servicechannels(servicename);");

			db.execSQL("CREATE INDEX movies_title_idx ON movies(title);");
			db.execSQL("CREATE INDEX movies_time_idx ON movies(time);");
			db.execSQL("CREATE INDEX movies_location_idx ON movies(location);");

			db.execSQL("CREATE INDEX timer_title_idx ON timer(title);");

			db.execSQL("CREATE INDEX timer_serviceref_idx ON timer(serviceref);");
			db.execSQL("CREATE INDEX epg_title_idx ON events(title);");

			db.execSQL("create table cover(_id integer primary key autoincrement, timestamp text, serviceref text,coverhq blob);");
			db.execSQL("CREATE INDEX cover_svcref_idx ON cover(serviceref);");

			db.execSQL("create table searchhistory(_id integer, title text);");
			db.execSQL("create table default_services(_id integer primary key autoincrement, serviceref text,player text,aspect integer,hw integer,audio integer,delay integer, subtitle integer);");
			db.execSQL("CREATE INDEX default_svcs_svcref_idx ON default_services(serviceref);");

			// Suggestion source: distinct titles from events, movies, timer, provider services and
			// search history, plus service names.
			db.execSQL("create view view_search_suggestions AS SELECT DISTINCT(title) as _id, title FROM events WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM movies WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM timer WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM provider_services WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM searchhistory WHERE title IS NOT NULL UNION SELECT DISTINCT(servicename) as _id, servicename as title FROM services WHERE servicename IS NOT NULL;");
			// Provider services without a provider, each with bqid 1000, plus every bouquet
			// service.
			db.execSQL("create view view_services AS SELECT _id,ref as serviceref, title,NULL AS bouquet,1000 AS bqid FROM provider_services WHERE prov_id IS NULL UNION SELECT _id,serviceref, servicename as title,bouquet,bqid FROM services;");

			db.execSQL("CREATE INDEX evt_bq_idx ON events(bouquet);");

			db.execSQL("create table keyvalue(_id integer primary key autoincrement, type text, key text, key2 text, value text);");
			db.execSQL("create table iptv_list(_id integer primary key autoincrement, name text, url text,user text,pass text,split_groups integer, combine integer, listid integer, update_interval integer);");
			db.execSQL("create table iptv_groups(_id integer primary key autoincrement, name text, enabled integer,pos integer,listid integer,groupid integer);");
			db.execSQL("create table iptv_channels(_id integer primary key autoincrement, name text, tvg_name text, tvg_id text, url text, piconurl text, enabled integer,pos integer,fav_link integer,channel_id integer,group_id integer);");
			db.execSQL("create table iptv_epg(_id integer primary key autoincrement, name text, timezone text, url text, enabled integer,channelid integer);");
			db.execSQL("create table iptv_m3u(name text, tvg_name text, tvg_id text, group_name text, svc_name text, url text, logo text,epg text);");
			db.execSQL("CREATE INDEX iptv_channel_grp_idx ON iptv_m3u(group_name);");

		} catch (Exception e) {
			// The message is reported through MessageUtils rather than thrown.
			MessageUtils.appendExceptionAndReport(e, new StringBuilder("ERROR on creating database "), false, false, false);
		}
	}

	/**
	 * Runs each schema step whose threshold is above the stored version, in ascending order, so a
	 * database of any older version receives every later change once. The first failing unguarded
	 * statement ends the run; the error is logged and stored in "upgrade_error", and
	 * SQLiteOpenHelper still records newV.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		AppSettings.log("DatabaseHelper: Upgrading database from version " + oldV + " to " + newV, false, false, false);
		try {
			// Apply every schema change introduced after the old version
			if (oldV < 63) {
				// Drops and recreates the table, so earlier tag rows are lost.
				db.execSQL("DROP TABLE IF EXISTS tags");
				db.execSQL("create table tags(_id integer primary key autoincrement, timestamp text, tagname text);");
			}
			if (oldV < 73) {
				db.execSQL("DROP TABLE IF EXISTS locations");
				db.execSQL("create table locations(_id integer, title text, pid integer, enabled integer, name text);");
			}
			if (oldV < 74) {
				db.execSQL("ALTER TABLE services ADD altserviceref text");
			}
			if (oldV < 75) {
				db.execSQL("DROP TABLE IF EXISTS autotimer");
				db.execSQL("create table autotimer(_id integer primary key autoincrement, timestamp text, aid text,title text,after text,afterevent text,before text,counter text,counterformat text,encoding text,timerfrom text,lastactivation text,lastbegin text,left text,location text,offset text,searchcase text,searchtype text,timerto text,avoidduplicate integer,justplay integer,maxduration integer,overridealtern integer,searchduplicatedesc integer,endtime integer,bouquets text,exclude text,enabled integer,series integer,vps integer,include text,servicerefs text,tags text, match text,link integer,pid integer);");
			}
			if (oldV < 76) {
				db.execSQL("ALTER TABLE movies ADD tags text");
			}
			if (oldV < 77) {
				db.execSQL("ALTER TABLE events ADD movie text");
			}
			if (oldV < 80) {
				db.execSQL("ALTER TABLE timer ADD movie text");
			}

			if (oldV < 81) {
				db.execSQL("CREATE INDEX timer_title_idx ON timer(title);");
				db.execSQL("CREATE INDEX epg_title_idx ON events(title);");
			}
			if (oldV < 83) {
				db.execSQL("ALTER TABLE events ADD timer text");
			}

			if (oldV < 84) {
				db.execSQL("CREATE INDEX timer_serviceref_idx ON timer(serviceref);");
			}

			if (oldV < 86) {
				db.execSQL("create table cover(_id integer primary key autoincrement, timestamp text, serviceref text,coverhq blob);");
				db.execSQL("CREATE INDEX cover_svcref_idx ON cover(serviceref);");
			}

			if (oldV < 87) {
				db.execSQL("ALTER TABLE timer ADD vps integer");
				db.execSQL("ALTER TABLE timer ADD vpsoverwrite integer");
				db.execSQL("ALTER TABLE timer ADD vpstime text");
			}
			if (oldV < 88) {
				db.execSQL("ALTER TABLE services ADD pid integer");
			}
			if (oldV < 92) {
				db.execSQL("ALTER TABLE movies ADD pid2 integer");
			}

			// The view is dropped and recreated whenever its definition changes, because SQLite
			// cannot alter a view.
			if (oldV < 93) {
				db.execSQL("DROP VIEW IF EXISTS view_events_overview");
				db.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");
			}
			// Steps 75 and 121 create autotimer and default_services with all their columns, so
			// the columns added later are added only to tables that existed before those steps.
			if (oldV >= 75 && oldV < 94) {
				db.execSQL("ALTER TABLE autotimer ADD pid integer");
			}
			// The search table exists only from onCreate, so this step assumes it was created
			// there.
			if (oldV < 95) {
				db.execSQL("ALTER TABLE search ADD bouquet text");
			}

			if (oldV < 98) {
				db.execSQL("create table searchrequests(_id integer primary key autoincrement, timestamp text, fulltext integer,title text,dt_from text,lastbegin text,dt_to text,endtime integer,bouquets text,exclude text,enabled integer,type integer,include text,servicerefs text,match text,pid integer);");

				db.execSQL("ALTER TABLE events ADD sr integer");
				db.execSQL("create table provider(_id integer, ref text, title text,radio integer, pid integer);");

				db.execSQL("ALTER TABLE bouquets ADD pos integer");
				db.execSQL("ALTER TABLE services ADD pos integer");

				db.execSQL("create table searchhistory(_id integer, title text);");

				db.execSQL("create table provider_services(_id integer, ref text, title text,prov_id integer, radio integer, pid integer);");
				db.execSQL("create view view_search_suggestions AS SELECT DISTINCT(title) as _id, title FROM events WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM movies WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM timer WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM provider_services WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM searchhistory WHERE title IS NOT NULL UNION SELECT DISTINCT(servicename) as _id, servicename as title FROM services WHERE servicename IS NOT NULL;");
				db.execSQL("create view view_services AS SELECT _id,ref as serviceref, title,NULL AS bouquet,1000 AS bqid FROM provider_services WHERE prov_id IS NULL UNION SELECT _id,serviceref, servicename as title,bouquet,bqid FROM services;");
			}
			if (oldV < 114) {

				db.execSQL("ALTER TABLE timer ADD newmarker integer");
				db.execSQL("ALTER TABLE timer ADD alwayszap integer");

				db.execSQL("ALTER TABLE movies ADD newmarker integer");
				db.execSQL("ALTER TABLE movies ADD seen integer");
			}
			if (oldV < 115) {
				db.execSQL("ALTER TABLE movies ADD seenpercent integer");
			}
			if (oldV < 116) {
				db.execSQL("ALTER TABLE timer ADD autotimer text");

				// Only autotimer tables older than step 75 lack the column; newer ones were
				// created with it.
				if (oldV >= 75)
					db.execSQL("ALTER TABLE autotimer ADD link integer");
			}
			if (oldV >= 75 && oldV < 118) {
				db.execSQL("ALTER TABLE autotimer ADD tags text");
			}
			if (oldV < 119) {
				db.execSQL("create table servicechannels(_id integer primary key autoincrement, serviceid text, servicename text,channel text, bqid integer);");
				db.execSQL("CREATE INDEX servicechannels_idx ON servicechannels(servicename);");
			}
			if (oldV < 120) {
				db.execSQL("DROP VIEW IF EXISTS view_events_overview");
				db.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");
			}
			if (oldV < 121) {
				db.execSQL("create table default_services(_id integer primary key autoincrement, serviceref text,player text,aspect integer,hw integer,audio integer,delay integer, subtitle integer);");
				db.execSQL("CREATE INDEX default_svcs_svcref_idx ON default_services(serviceref);");
			}
			if (oldV < 123) {
				db.execSQL("DROP VIEW IF EXISTS view_events_overview");
				db.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");
			}
			if (oldV >= 121 && oldV < 124) {
				db.execSQL("ALTER TABLE default_services ADD player text");
			}
			if (oldV < 125) {
				db.execSQL("CREATE INDEX evt_bq_idx ON events(bouquet);");
			}

			if (oldV < 130) {
				db.execSQL("create table keyvalue(_id integer primary key autoincrement, type text, key text, key2 text, value text);");
			}
			if (oldV < 132) {
				db.execSQL("ALTER TABLE events ADD genre integer");
				db.execSQL("ALTER TABLE movies ADD genre integer");
			}
			if (oldV < 136) {
				db.execSQL("DROP VIEW IF EXISTS view_events_overview");
				db.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");
			}
			if (oldV < 137) {
				db.execSQL("ALTER TABLE services ADD epgurl text");
				db.execSQL("ALTER TABLE services ADD piconurl text");
			}
			if (oldV < 138) {
				db.execSQL("ALTER TABLE services ADD svcid text");
			}


			if (oldV < 152) {
				String sql = "create table iptv_list(_id integer primary key autoincrement, name text, url text,user text,pass text,split_groups integer, combine integer, listid integer, update_interval integer);";
				// "if not exists" keeps tables that already exist; the ALTERs below then add any
				// missing columns.
				sql = sql.replace("create table", "create table if not exists");
				db.execSQL(sql);

				sql = "create table iptv_groups(_id integer primary key autoincrement, name text, enabled integer,pos integer,listid integer,groupid integer);";
				sql = sql.replace("create table", "create table if not exists");
				db.execSQL(sql);

				sql = "create table iptv_channels(_id integer primary key autoincrement, name text, tvg_name text, tvg_id text, url text, piconurl text, enabled integer,pos integer,fav_link integer,channel_id integer,group_id integer);";
				sql = sql.replace("create table", "create table if not exists");
				db.execSQL(sql);

				sql = "create table iptv_epg(_id integer primary key autoincrement, name text, timezone text, url text, enabled integer,channelid integer);";
				sql = sql.replace("create table", "create table if not exists");
				db.execSQL(sql);

				sql = "create table iptv_m3u(name text, tvg_name text, tvg_id text, group_name text, svc_name text, url text, logo text,epg text);";
				sql = sql.replace("create table", "create table if not exists");
				db.execSQL(sql);

				// Columns may already exist, so failures are ignored
				try {
					// Each ALTER has its own try so an existing column does not stop the following
					// ones.
					db.execSQL("ALTER TABLE iptv_list ADD listid integer");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_list ADD listid integer");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_groups ADD listid integer");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_channels ADD fav_link integer");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_channels ADD channel_id integer");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_list ADD user text");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_list ADD pass text");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE keyvalue ADD key2 text");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_epg ADD timezone text");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_channels ADD tvg_name text");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_m3u ADD tvg_name text");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_channels ADD tvg_id text");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_m3u ADD tvg_id text");
				} catch (Exception eall) {
				}
			}
			if (oldV < 153) {
				try {
					db.execSQL("ALTER TABLE movies ADD grouptitle text");
				} catch (Exception eall) {
				}
			}
			if (oldV < 154) {
				try {
					db.execSQL("ALTER TABLE default_services ADD hw integer");
				} catch (Exception eall) {
				}
			}
			if (oldV < 155) {
				try {
					db.execSQL("ALTER TABLE timer ADD offset_start integer");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE timer ADD offset_end integer");
				} catch (Exception eall) {
				}
			}
			if (oldV < 156) {
				try {
					db.execSQL("ALTER TABLE default_services ADD delay integer");
				} catch (Exception eall) {
				}
			}
			// Plain CREATE INDEX; it fails if the index already exists.
			if (oldV < 158) {
				db.execSQL("CREATE INDEX iptv_channel_grp_idx ON iptv_m3u(group_name);");
			}
			if (oldV < 159) {
				try {
					db.execSQL("ALTER TABLE iptv_list ADD combine integer");
				} catch (Exception eall) {
				}
			}
		} catch (Exception e) {
			// Any failure ends the upgrade here; later steps do not run.
			AppSettings.logError("Exception onUpgrade DB", e);

			ProfilePreferences ps = ProfilePreferences.getInstance();
			// Stored with the target version as a prefix so it can be shown or reported later.
			ps.setStringPref("upgrade_error", "159: " + e.getMessage());

		}

		// Logged after both success and failure.
		AppSettings.log("DatabaseHelper: Upgrading database from version " + oldV + " to " + newV + " finished.", false, false, false);
	}

    // Database queries and writes for EPG events, search results, locations,
    // IPTV lists, key/value pairs, movies and default services.
    public static FastDateFormat fullYearDateFormat = null;
    public static FastDateFormat pauseTimeFormat = null;
    public static FastDateFormat slashDateFormat = null;
    public static FastDateFormat noYearDateFormat = null;

    /**
     * Table and column names used by the later methods.
     */
    public static final String TABLE_LOCATIONS = "locations";

    private static final String TABLE_SEARCH = "search";

	private static final String DEFAULT_SERVICE_REFERENCE = "serviceref";
	/**
	 * Opens a single-quoted condition; the caller appends the value and the closing quote.
	 */
	private static final String BASE_COLUMN_SERVICE_REFERENCE =  "serviceref = '";

	/**
	 * Column names of the events and search tables.
	 */
	public static final String EPG_COLUMN_EVENT_ID = "eventid";
	public static final String EPG_COLUMN_START = "start";
	public static final String EPG_COLUMN_DURATION = "duration";
	public static final String EPG_COLUMN_CURRENT_TIME = "currenttime";
	public static final String EPG_COLUMN_TITLE = "title";
	public static final String EPG_COLUMN_DESCRIPTION = "description";
	public static final String EPG_COLUMN_DESCRIPTION_EXTENDED = "description_extended";
	public static final String EPG_COLUMN_SERVICE_REFERENCE = "serviceref";

	public static final String EPG_COLUMN_NEXT_EVENT = "nextevent";
	public static final String EPG_COLUMN_TIMESTAMP = "timestamp";

	/**
	 * Column names of the locations table.
	 */
	private static final String LOCATIONS_COLUMN_TITLE =  "title";
	private static final String LOCATIONS_COLUMN_ENABLED =  "enabled";
	public static final String LOCATIONS_COLUMN_PID =  "pid";

    private static final String TABLE_IPTV_LIST = "iptv_list";

    /**
     * Column names of iptv_list; getIptvLists and replaceLists use them for reading and writing.
     */
    public static final String IPTV_LIST_COLUMN_LISTID =  "listid";
    public static final String IPTV_LIST_COLUMN_NAME =  "name";
    public static final String IPTV_LIST_COLUMN_URL =  "url";
    public static final String IPTV_LIST_COLUMN_UPDATE_INTERVAL =  "update_interval";
    public static final String IPTV_LIST_COLUMN_SPLIT_GROUPS =  "split_groups";
    public static final String IPTV_LIST_COLUMN_COMBINE =  "combine";
    public static final String IPTV_LIST_COLUMN_USER =  "user";
    public static final String IPTV_LIST_COLUMN_PASS =  "pass";

    /**
     * Table and column names of the key/value store read by getKeyValues.
     */
    private static final String TABLE_KEYVALUE = "keyvalue";
    private static final String KEYVALUE_COLUMN_KEY =  "key";
    private static final String KEYVALUE_COLUMN_VALUE =  "value";
    private static final String KEYVALUE_COLUMN_TYPE =  "type";

    private static final String TABLE_IPTV_GROUPS = "iptv_groups";
    private static final String TABLE_IPTV_CHANNELS = "iptv_channels";
    private static final String TABLE_IPTV_EPG = "iptv_epg";

    /**
     * Deletes EPG events of all services and profiles whose end is older than the retention in
     * days from the "epg_data_days" preference, default "1".
     */
    public void deleteOldEvents() {
		ProfilePreferences pref = ProfilePreferences.initialize(context);
        // Example: "3" deletes events that ended more than three days before now.
        Integer epg_data_days = Integer.valueOf(pref.getStringPref("epg_data_days", "1"));

        // field 5 (Calendar.DATE): go back the configured number of days
        String sqlCondition = new StringBuilder("end").append(" < \"")
				.append(getDateTimeFormat().format(DateUtils.addDays(new Date(), -epg_data_days))).append("\"")
				.toString();

        // Single delete in its own transaction; the row count is logged.
        database.beginTransactionNonExclusive();
        int nbrDeleted = database.delete(TABLE_EVENTS, sqlCondition, null);
		String message = "Deleted old EPG data " + nbrDeleted;
		AppSettings.log(message, false, false, false);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

	/**
	 * IPTV lists, all or one listid, ordered by _id, with passwords decrypted.
	 */
	public List<Account> getIptvLists(Integer pListId) {
        ArrayList<Account> result = new ArrayList<>();
		// A null id reads every list.
		String whereId = pListId != null? (IPTV_LIST_COLUMN_LISTID + " = "  + pListId) :null;
        Cursor cursor = database.query(
            TABLE_IPTV_LIST,
			null,
			whereId,
			null, null,
			null,
			"_id");
		try {
            cursor.moveToFirst();
            while (! cursor.isAfterLast()) {

                Account pref = new Account();
                pref.port = cursor.getInt(cursor.getColumnIndex(IPTV_LIST_COLUMN_LISTID));
                pref.name = cursor.getString(cursor.getColumnIndex(IPTV_LIST_COLUMN_NAME));
                pref.host = cursor.getString(cursor.getColumnIndex(IPTV_LIST_COLUMN_URL));
                // split_groups 1 sets secure, and combine non-zero sets verified;
                // updateIptvChannels and isSingleEnabledProvider read these flags.
                pref.secure = (cursor.getInt(cursor.getColumnIndex(IPTV_LIST_COLUMN_SPLIT_GROUPS)) == 1);
                pref.verified = (cursor.getInt(cursor.getColumnIndex(IPTV_LIST_COLUMN_COMBINE)) != 0);
                pref.retries = cursor.getInt(cursor.getColumnIndex(IPTV_LIST_COLUMN_UPDATE_INTERVAL));
                pref.user = cursor.getString(cursor.getColumnIndex(IPTV_LIST_COLUMN_USER));

				// A password that cannot be decrypted is left unset and the list is still
				// returned.
				try {
					pref.password = BackupManager.decrypt(cursor.getString(cursor.getColumnIndex(IPTV_LIST_COLUMN_PASS)));
				}
				catch (Exception pE) {
				}
                result.add(pref);
                cursor.moveToNext();
            }
        }
		finally {
			if (! cursor.isClosed()) {
				cursor.close();
			}
		}
        return result;
    }

	/**
	 * Clears then saves the default settings of a service: aspect, audio track,
	 * subtitle track, player, hardware decoding and delay.
	 */
	public void saveDefaultService(TimeRange pDefaultService) {
		// The delete and the insert share one transaction; the finally commits even on the early
		// return.
		database.beginTransactionNonExclusive();
		try {
			// The condition is single-quoted, built from the cleaned label.
			String whereClause = BASE_COLUMN_SERVICE_REFERENCE + cleanBouquetRef(pDefaultService.label) + "'";
			database.delete(TABLE_DEFAULT_SERVICES, whereClause, null);

			int aspect = pDefaultService.aspect;
			// An all-default setting returns here after the delete, so resetting a service removes
			// its row.
			if ((aspect == 0) || (aspect == -1)) {
				if ((pDefaultService.audioTrack == -1) &&
						(pDefaultService.subtitleTrack == -1) &&
						(pDefaultService.text == null) &&
						(pDefaultService.endMinute == -1) &&
						(pDefaultService.id == -1)) {
					//no need to store a "default" in the database, so don't. (Delete is still executed)
					return;
				}
			}

			ContentValues values = new ContentValues();
			// Mapping: endMinute to hw, id to delay, text to player.
			values.put(DEFAULT_SERVICE_REFERENCE, pDefaultService.label);
			values.put("aspect", pDefaultService.aspect);
			values.put("audio", pDefaultService.audioTrack);
			values.put("subtitle", pDefaultService.subtitleTrack);
			values.put("player", pDefaultService.text);
			values.put("hw", pDefaultService.endMinute);
			values.put("delay", pDefaultService.id);

			database.insert(TABLE_DEFAULT_SERVICES, null, values);
		}
		finally {
			// Committed on every path, including the early return.
			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}

	/*
	 * Removes movies whose path, moved to the given device path, duplicates an existing entry.
	 */
	public void removeDuplicateMovies(String pDevicePath) {
		// The two path spellings are checked against each other: the one that differs from
		// pDevicePath is the one rewritten.
		String pathToReplace = "/media/hdd/movie";

		// Example: with "/media/hdd/movie", rows under "/hdd/movie" are checked.
		if (pDevicePath.equals(pathToReplace)) {
			 pathToReplace = "/hdd/movie";
		}

		ArrayList<Integer> toDelete = new ArrayList<>();

		// Two cursors over the same rows (active profile, enabled locations), one for the outer
		// scan and one for the inner search.
		Cursor originalPathCursor = queryMovies(null, 0, null);
		Cursor pathCursor = queryMovies(null, 0, null);
		try {
			originalPathCursor.moveToFirst();

			int colFile =  originalPathCursor.getColumnIndexOrThrow("file");
			int colId =  originalPathCursor.getColumnIndexOrThrow("_id");

			while (! originalPathCursor.isAfterLast()) {
				String origPath = originalPathCursor.getString(colFile);
				// Only rows under the other spelling are candidates.
				if (origPath.startsWith(pathToReplace)) {
					// String.replace changes every occurrence, not only the leading one.
					String newPath = origPath.replace(pathToReplace, pDevicePath);
					//search for duplicate

					pathCursor.moveToFirst();
					boolean isDuplicate = false;
					while (! pathCursor.isAfterLast()) {
						String existingPath = pathCursor.getString(colFile);
						if (existingPath != null) {
							if (existingPath.equals(newPath)) {
								isDuplicate = true;
								break;
							}
						}
						pathCursor.moveToNext();
					}
					// Example: rows "/hdd/movie/a.ts" and "/media/hdd/movie/a.ts" with device
					// "/media/hdd/movie" delete the first row.
					if (isDuplicate) {
						toDelete.add(originalPathCursor.getInt(colId));
					}
				}
				originalPathCursor.moveToNext();
			}
		}
		finally {
			originalPathCursor.close();
			pathCursor.close();
		}
		try {
			if (toDelete.size() > 0) {
				AppSettings.log("Deleting duplicate movies: " + toDelete.size(), false, false, false);
				// Deletion runs after both cursors are closed, in one transaction.
				database.beginTransactionNonExclusive(); //lock the database while updating
				for (Integer id : toDelete) {
					database.delete(DatabaseHelper.TABLE_MOVIES, "_id" + "=" + id, null);
				}

				database.setTransactionSuccessful();
				database.endTransaction();
			}
		} catch (Exception e) {
			AppSettings.logError("Exception while deleting movies", e);
		}
	}

	/**
	 * Key/value pairs of one type, ordered by value. Any exception is swallowed and yields what
	 * was read so far.
	 */
	public List<NameValue> getKeyValues(String pType) {
        ArrayList<NameValue> result = new ArrayList<>();
        try {
            // The type is bound, not concatenated.
            String typeConstraint = KEYVALUE_COLUMN_TYPE + " = ?";
            Cursor cursor = database.query(
                    TABLE_KEYVALUE,
                    null,
                    typeConstraint,
                    new String[]{String.valueOf(pType)}, null,
                    null, KEYVALUE_COLUMN_VALUE);
            try {
                int keyIndex = cursor.getColumnIndex(KEYVALUE_COLUMN_KEY);
                int valueIndex = cursor.getColumnIndex(KEYVALUE_COLUMN_VALUE);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    NameValue nameVar = new NameValue();
                    nameVar.name = cursor.getString(keyIndex);
                    nameVar.value = cursor.getString(valueIndex);
                    result.add(nameVar);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        catch (Exception pE) {
        }
        return result;
    }

    /**
     * Replaces the stored search results of one bouquet, or all of them when no bouquet is given.
     */
    public void saveSearchEvents(List<Program> searchEvents, String optionalBouquet) {

        database.beginTransactionNonExclusive();
        // Null bouquet gives a null where clause, which deletes every search row.
        String bouquetConstraint = optionalBouquet != null?
				new StringBuilder("bouquet = \"").append(escapeSql(optionalBouquet)).append("\"").toString() :
				null;
        database.delete(TABLE_SEARCH, bouquetConstraint, null);

        Date now = new Date();
        ArrayList<ContentValues> valueSets = new ArrayList<>();
        for (Program event : searchEvents) {

            ContentValues values = new ContentValues();
            values.put(EPG_COLUMN_TIMESTAMP, getDateTimeFormat().format(now));
            values.put(EPG_COLUMN_EVENT_ID, event.title);
            if (event.startTime != null) {
                values.put(EPG_COLUMN_START, getDateTimeFormat().format(event.startTime));
            }
            if (event.endTime != null) {
                values.put("end", getDateTimeFormat().format(event.endTime));
            }
            // Seconds become whole minutes: 90 seconds are stored as 1.
            values.put(EPG_COLUMN_DURATION, event.durationSeconds / 60);
            values.put(EPG_COLUMN_CURRENT_TIME, event.channelId);
            values.put(EPG_COLUMN_TITLE, event.getChannelName());
            values.put(EPG_COLUMN_DESCRIPTION, event.description1);
            values.put(EPG_COLUMN_DESCRIPTION_EXTENDED, event.description2);
            values.put(EPG_COLUMN_SERVICE_REFERENCE, event.getServiceRef());
            values.put("servicename", event.getServiceName());

            if (optionalBouquet != null) {
                values.put("bouquet", optionalBouquet);
            }

			// The linked event id must parse as an integer; "none" or other text stores neither
			// next-event column.
			if (event.linkedProgram != null) {
				String linkedEventId = event.linkedProgram.title;
				if ((linkedEventId != null) && (!linkedEventId.equalsIgnoreCase("none"))) {
					try {
						values.put(EPG_COLUMN_NEXT_EVENT,  Integer.parseInt(linkedEventId));
						values.put("nextevent_title", event.getChannelName());
					}
					catch (NumberFormatException pE ) {
					}
				}
			}

			valueSets.add(values);
        }
        for (ContentValues valuePair : valueSets) {
			database.insert(TABLE_SEARCH, null, valuePair);
        }

        database.setTransactionSuccessful();
        database.endTransaction();
    }

	/**
	 * Deletes every event of every profile in one transaction.
	 */
	public void deleteEpgData() {
		AppSettings.log("Database delete EPG data", false, false, false);

		database.beginTransactionNonExclusive();
		database.delete(TABLE_EVENTS, null, null);
		database.setTransactionSuccessful();
		database.endTransaction();
		AppSettings.log("Database delete EPG data finished", false, false, false);
	}

	/**
	 * Saves the events of one service after deleting the existing ones as requested,
	 * writing one row per bouquet that contains the service.
	 */
    public void saveEvents(final List<Program> pServiceEvents,
						   EpgItem pService,
						   int pPidCode,
						   final boolean pUseStartTime,
						   final boolean pDeleteListed,
						   final boolean pDeleteAll) {

        // A null list is replaced only when pUseStartTime is set.
        List<Program> serviceEvents = pUseStartTime ?
				(pServiceEvents != null ? pServiceEvents : new ArrayList<>()) : pServiceEvents;

        //order by start time
		if (pUseStartTime && (serviceEvents.size() > 0)) {
			// Sorting by start makes the overlap trimming below work on neighbours.
			Collections.sort(serviceEvents, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					Program ev1 = (Program) o1;
					Program ev2 = (Program) o2;

					return Long.valueOf(ev1.getStartTimeSeconds()).compareTo(ev2.getStartTimeSeconds());
				}
			});
		}

        // The same retention preference as deleteOldEvents.
        ProfilePreferences pref = ProfilePreferences.initialize(context);
        Integer epg_data_days = Integer.valueOf(pref.getStringPref("epg_data_days", "1"));

		Date now = new Date();
        String timestamp = getDateTimeFormat().format(now);

        String serviceRefItem = pService.getServiceRef();

        // Selects this service's events that have not ended, or that ended before the retention
        // limit. Events that ended inside the retention window are kept.
        String sqlCondition = new StringBuilder(EPG_COLUMN_SERVICE_REFERENCE)
				.append("=\"").append(cleanBouquetRef(serviceRefItem))
				.append("\" AND (").append("end").append(" >= \"").append(timestamp)
				.append("\" OR ")
				.append("end").append(" < \"").append(getDateTimeFormat().format(DateUtils.addDays(new Date(), -epg_data_days)))
				.append("\")")
				.toString();

            // Scope and stored pid: 999 for the pid 999 rows, -1 for every row except those, 0 for
            // rows without pid, any other value for that profile.
            if (pPidCode == 999) {
                sqlCondition = sqlCondition + " AND pid = 999";
            }
            else
            if ((pPidCode == -1) || (pPidCode == 0)) {
                sqlCondition = (pPidCode == -1)?
						sqlCondition + " AND (pid != 999 OR pid IS NULL)" :
						sqlCondition + " AND (pid IS NULL)";
            }
            else {
                sqlCondition = sqlCondition + " AND (pid = " + pPidCode + ")";
            }

		//remember the start times of events flagged sr = 1, so the flag is kept on rewrite
        ArrayList<String> titles = new ArrayList<>();

		// The start times of this scope's rows flagged sr = 1 are saved so the flag can be
		// restored on the new rows.
		String whereSrTrue = sqlCondition + " AND " + "sr" + " = 1";

		// Read before the delete, while the flagged rows still exist.
		Cursor recordingCursor = database.query(
				TABLE_EVENTS,
				null,
				whereSrTrue,
				null, null, null, null);
		try {
			recordingCursor.moveToFirst();

			while (!recordingCursor.isAfterLast()) {

				String startTime = recordingCursor.getString(recordingCursor.getColumnIndex(EPG_COLUMN_START));
				titles.add(startTime);

				recordingCursor.moveToNext();
			}
		} finally {
			if (recordingCursor != null) recordingCursor.close();
		}

		// This transaction stays open through the inserts and is committed at the end of the
		// method.
		database.beginTransactionNonExclusive();
		try {
			String deleteCondition;
			// Without pDeleteAll nothing is deleted and the new rows are added.
			if (pDeleteAll) {
				// Deletes only the listed event ids, split into IN lists of 500. Example: 1200 ids
				// give lists of 500, 500 and 200 joined by OR.
				if (pDeleteListed && (serviceEvents.size() > 0)) {
					deleteCondition = sqlCondition + " AND (" + EPG_COLUMN_EVENT_ID + " IN (";
					for (int i = 0; i < serviceEvents.size(); i++) {
						deleteCondition += DatabaseUtils.sqlEscapeString(String.valueOf(serviceEvents.get(i).title));
						// A comma follows each id except the last and every 500th, where a new IN
						// list starts.
						if (i < serviceEvents.size() - 1 && (i + 1) % 500 != 0) {
							deleteCondition += ",";
						} else if (i < serviceEvents.size() - 1) {
							deleteCondition += ") OR " + EPG_COLUMN_EVENT_ID + " IN (";
						}
					}

					deleteCondition += "))";
					database.delete(TABLE_EVENTS, deleteCondition, null);
				} else
				if (pUseStartTime && (serviceEvents.size() == 1)) {
					// A single event with pUseStartTime replaces just its own event id.
					deleteCondition = sqlCondition + " AND " + EPG_COLUMN_EVENT_ID + " = "
							+ DatabaseUtils.sqlEscapeString(String.valueOf(serviceEvents.get(0).title));
					database.delete(TABLE_EVENTS, deleteCondition, null);
				} else {
					// Otherwise the whole scope selected by sqlCondition is deleted.
					deleteCondition = sqlCondition;
					database.delete(TABLE_EVENTS, deleteCondition, null);
				}
			}
        }
		catch (Exception pE) {
            String message = pE.getMessage();
            AppSettings.log(message, false, false, false);
        }

        Date now2 = new Date();
        // Each bouquet that contains the service gets its own copy of every event, with the
        // service's index as sortorder. A service in no bouquet gets no rows.
        HashMap<ServiceList, Integer> matchingBouquets = new HashMap<>();
		AppSettings settings = AppSettings.getInstanceWithContext(context);
		for (ServiceList bouquetItem : settings.getBouquets()) {
            // Bouquets come from AppSettings, not from the database.
            int index = bouquetItem.indexOfItem(pService);
            if (index >= 0) {
                matchingBouquets.put(bouquetItem, index);
            }
        }
        ArrayList<ContentValues> valueSets = new ArrayList<>();

        // End of the last event written; overlaps are measured against it.
        long latestEndTime = 0;
        for (int i = 0; i < serviceEvents.size(); i++) {
            Program event = serviceEvents.get(i);
            ContentValues values = new ContentValues();

			//skip events that end before the previous one ends, trim those that start before it ends
            boolean skipThisEvent = false;

            // Example: after 20:00–21:00, an event from 20:50 to 22:00 is moved to start at 21:00,
            // and one from 20:10 to 20:40 is skipped.
            long startTimeMillis = event.getStartTimeMillis();
            if (startTimeMillis < latestEndTime) {
                long endTimeMillis = event.getEndTimeMillis();
                // Ending before the previous end means the event lies inside it and is skipped.
                if (endTimeMillis < latestEndTime) {
                    if (pUseStartTime && (i > 0)) {
                    	event.describe();
						serviceEvents.get(i-1).describe();
					}
                    skipThisEvent = true;
                }
                else {
                    if (pUseStartTime && (i > 0)) {
                    	event.describe();
						serviceEvents.get(i-1).describe();
					}
                    // The start is moved to the previous end and startMinute updated with it.
                    event.startTime = new Date(latestEndTime);
					event.startMinute = event.floorToMinute(event.startTime);

					if ((event.endTime != null) && (event.startTime != null)) {
						// The new duration is in seconds, stored later as whole minutes.
						event.durationSeconds = (int)((event.endTime.getTime() - event.startTime.getTime()) / 1000);
					}
				}
            }

            // A zero-length event at exactly the previous end is skipped.
            if ((event.getStartTimeMillis() == latestEndTime) && (event.getEndTimeMillis() == latestEndTime)) {
				if (pUseStartTime && (i > 0)) {
					event.describe();
					serviceEvents.get(i-1).describe();
				}
                skipThisEvent = true;
            }
            if (! skipThisEvent) {
				// One timestamp for every row of this save.
				values.put(EPG_COLUMN_TIMESTAMP, getDateTimeFormat().format(now2));

				values.put(EPG_COLUMN_EVENT_ID, event.title);
                if (event.startTime != null) {
                    values.put(EPG_COLUMN_START, getDateTimeFormat().format(event.startTime));
                }
                else {
                	if (pUseStartTime) {
                		event.describe();
					}

				}
                // Only events with an end move latestEndTime on.
                if (event.endTime != null) {
                    values.put("end", getDateTimeFormat().format(event.endTime));
                    latestEndTime = event.getEndTimeMillis();
                }

                values.put(EPG_COLUMN_DURATION, event.durationSeconds / 60);
                values.put(EPG_COLUMN_CURRENT_TIME, event.channelId);
                values.put(EPG_COLUMN_TITLE, event.getChannelName());
                values.put(EPG_COLUMN_DESCRIPTION, event.description1);
                values.put(EPG_COLUMN_DESCRIPTION_EXTENDED, event.description2);
                values.put(EPG_COLUMN_SERVICE_REFERENCE, pService.getServiceRef());
                values.put("servicename", event.getServiceName());

				if (event.sortIndex != null) {
					values.put("genre", event.sortIndex);
				}

				// Rows for -1 and 0 get no pid and are stored as NULL.
				if (pPidCode == 999) {
					values.put(LOCATIONS_COLUMN_PID, 999);
				}
				else
				if (!((pPidCode == -1) || (pPidCode == 0))) {
					values.put(LOCATIONS_COLUMN_PID, pPidCode);
				}

				// sr is restored for rows that start exactly where a flagged row started.
				String eventStartTime = event.startTime != null ? getDateTimeFormat().format(event.startTime) : null;
				if (titles.contains(eventStartTime)) {
					values.put("sr", 1);
				}

			// Next-event columns come from the following list entry, even when that entry is
			// skipped later.
			if (i < serviceEvents.size() - 1) {
					Program nextEvent = serviceEvents.get(i + 1);

					String channelId = nextEvent.title;

					// A numeric id stores both columns; "none" stores neither; a null id stores
					// only the title.
					if ((channelId != null) && (!channelId.equalsIgnoreCase("none"))) {
						try {
							values.put(EPG_COLUMN_NEXT_EVENT,  Integer.parseInt(channelId));
							values.put("nextevent_title", nextEvent.getChannelName());
						}
						catch (NumberFormatException pE ) {
						}
					}
					else if (channelId == null) {
						values.put("nextevent_title", nextEvent.getChannelName());
					}
				}
				// Copies the row once per matching bouquet.
				for (ServiceList bouquetItem : matchingBouquets.keySet()) {
					ContentValues valuePair = new ContentValues(values);
					valuePair.put("sortorder", matchingBouquets.get(bouquetItem));
					valuePair.put("bouquet", bouquetItem.groupName);
					valueSets.add(valuePair);
				}
            }
        }

        String message = "Saved " + valueSets.size() + " events to database for service " + pService.description;

        // Inserted inside the transaction opened before the delete.
        for (ContentValues valuePair : valueSets) {
			database.insert(TABLE_EVENTS, null, valuePair);
        }

		AppSettings.log(message, false, false, false);

		// Commit errors are logged, not rethrown.
		try {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
		catch (Exception pE) {
            AppSettings.logError("Exception", pE);
        }
    }

    /**
     * Clears IPTV lists, groups and channels, and the EPG sources only when asked.
     */
    public void clearIptvData(boolean clearEpgScheduleAndDescription) {
        database.beginTransactionNonExclusive(); //lock the database while updating

        database.delete(TABLE_IPTV_LIST, null, null);
        database.delete(TABLE_IPTV_GROUPS, null, null);

        // EPG sources are kept unless the flag is set.
        if (clearEpgScheduleAndDescription) {
            database.delete(TABLE_IPTV_EPG, null, null);
        }

        database.delete(TABLE_IPTV_CHANNELS, null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Stored locations of a profile as a PathHistory, with backslashes turned into slashes and a
     * trailing slash added. Without a database the history is empty.
     */
    public PathHistory getLocations(boolean onlySelected, int pid) {

		String PID_CONSTRAINT = LOCATIONS_COLUMN_PID + " = ";
		// Profile 0 reads rows without pid.
		String whereClause = (pid != 0)
				? PID_CONSTRAINT + pid
				: LOCATIONS_COLUMN_PID + " IS NULL"
		;
		// onlySelected keeps enabled locations only.
		if (onlySelected) {
			whereClause = whereClause + " AND " + LOCATIONS_COLUMN_ENABLED + " = 1";
		}

		PathHistory result = new PathHistory();

		if (database != null) {
			Cursor locationCursor = database.query(
					TABLE_LOCATIONS,
					null, whereClause, null, null, null, LOCATIONS_COLUMN_TITLE);
			try {
				locationCursor.moveToFirst();
				while (!locationCursor.isAfterLast()) {
					String targetPath = locationCursor.getString(locationCursor.getColumnIndex(LOCATIONS_COLUMN_TITLE));
					// Example: "C:\rec" becomes "C:/rec/".
					targetPath = targetPath.replace("\\", "/");

					if (! targetPath.endsWith("/")) {
						targetPath+="/";
					}

					result.pathHistory.add(targetPath);
					locationCursor.moveToNext();
				}

				// The PathHistory steps run only when at least one path was read.
				if (result.pathHistory.size() > 0) {
					result.updatePathHistory(context);
					result.removeDuplicatePaths(context);
				}
			} finally {
				if (locationCursor != null) {
					locationCursor.close();
				}
			}
		}

        return result;
    }

    /**
     * Replaces the now/next events of one bouquet with the given list; an empty list changes
     * nothing.
     */
    public void saveNowEvents(final List<Program> nowEvents, ServiceList pBouquet, String serviceReference,
							  boolean deletePauseEvents) {

        // With no events the old rows of the bouquet stay.
        if (nowEvents.size() > 0) {

            AppSettings.log("saveEventsNowToDatabase " + nowEvents.size() +
					" for bq " + pBouquet.groupName, false, false, false);

			// Rows are matched by the cleaned bouquet name.
			String sqlConditionPream =  "bouquet=\"" + DatabaseHelper.cleanBouquetRef(pBouquet.groupName) + "\"";

			String moviesCriterium = "Movie";

			// The "Movie" bouquet uses a condition built from pBouquet itself instead of its
			// cleaned name.
			String sqlConditionDel = moviesCriterium.equalsIgnoreCase(pBouquet.groupName)
					? ("bouquet = '" + pBouquet + "'")
					: sqlConditionPream;

			// deletePauseEvents deletes only pid 999 rows and marks the new rows pid 999.
			if (deletePauseEvents) {
				sqlConditionDel = sqlConditionDel + " AND pid = 999";
			}

			String message;

			database.beginTransactionNonExclusive(); //lock the database while updating

			try {
				// A failed delete is logged and the inserts still run.
				int deletedEvents = database.delete(TABLE_EVENTS, sqlConditionDel, null);
				message = "saveEventsNowToDatabase deleted " + deletedEvents;
				AppSettings.log(message, false, false, false);
			}
			catch (Exception pE) {
				message = pE.getMessage();
				AppSettings.log(message, false, false, false);
			}

            Date now = new Date();
            ArrayList<ContentValues> valueSets = new ArrayList<>();

			for (int i = 0; i < nowEvents.size(); i++) {

				Program event = nowEvents.get(i);

                ContentValues values = new ContentValues();

				// Other rows carry no pid.
				if (deletePauseEvents) {
					values.put(LOCATIONS_COLUMN_PID, 999);
				}

				values.put(EPG_COLUMN_TIMESTAMP, getDateTimeFormat().format(now));
				values.put(EPG_COLUMN_EVENT_ID, event.title);
                if (event.startTime != null) {
                    values.put(EPG_COLUMN_START, getDateTimeFormat().format(event.startTime));
                }
                if (event.endTime != null) {
                    values.put("end", getDateTimeFormat().format(event.endTime));
                }
                values.put(EPG_COLUMN_DURATION, event.durationSeconds / 60);
                values.put(EPG_COLUMN_CURRENT_TIME, event.channelId);
				// A title of "none" is replaced by serviceReference.
				if ("none".equalsIgnoreCase(event.getChannelName())) {
					values.put(EPG_COLUMN_TITLE, serviceReference);
				}
				else {
					values.put(EPG_COLUMN_TITLE, event.getChannelName());
				}

                values.put(EPG_COLUMN_DESCRIPTION, event.description1);
				values.put(EPG_COLUMN_DESCRIPTION_EXTENDED, event.description2);
				values.put(EPG_COLUMN_SERVICE_REFERENCE, event.getServiceRef());
				values.put("servicename", event.getServiceName());
				values.put("bouquet", pBouquet.groupName);
				values.put("servicename", event.getServiceName());

				if (event.sortIndex != null) {
					values.put("genre", event.sortIndex);
				}

				// A linked program named "none" also stores serviceReference as the next-event
				// title.
				if (event.linkedProgram != null) {
					boolean isNone = "none".equalsIgnoreCase(event.linkedProgram.getChannelName());
					if (isNone) {
						values.put("nextevent_title", serviceReference);
					}
					else {
						values.put("nextevent_title", event.linkedProgram.getChannelName());
					}

				}

				// Rows for "<n/a>" services are not stored.
				String serviceName = event.getServiceName();
				if (! "<n/a>".equals(serviceName)) {
					valueSets.add(values);
				}

            }
            // Inserted in the transaction opened before the delete.
            for (ContentValues valuePair : valueSets) {
				database.insert(TABLE_EVENTS, null, valuePair);
            }
            try {
				AppSettings.log("saveEventsNowToDatabase before transaction ", false, false, false);
                database.setTransactionSuccessful();
                database.endTransaction();
				AppSettings.log("Written " + valueSets.size() + " entries to " + pBouquet.groupName, false, false, false);
            } catch (Exception pE) {
                message = "ERROR inserting now and next: " + pE.getMessage();
				AppSettings.log(message, false, false, false);
            }
        }
    }

	/**
	 * Deletes every location of every profile.
	 */
	public void clearLocations() {
        database.beginTransactionNonExclusive();
        database.delete(TABLE_LOCATIONS, null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

	/**
	 * Highest value of a column; 0 when no row exists. Callers add 1 to get the next free id.
	 */
	public int getMaxValue(String column, String table) {
		String string = "SELECT MAX(" + column + ") FROM " + table;
		Cursor cursor = database.rawQuery(string, null);
		try {
			cursor.moveToFirst();
			// An aggregate always returns one row, so this branch is only a guard.
			if (cursor.isAfterLast()) {
				return 0;
			}
			// MAX over an empty table is NULL, and getInt reads NULL as 0.
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

  /**
   * Replaces IPTV channels of the groups in the list, or all channels. New channels without an id
   * get the next free channel_id, which is also written back into channel.step.
   */
  public void replaceChannels(List<Config> channels, boolean handleSingleGroup) {
    int listSize = channels.size();

    this.database.beginTransactionNonExclusive();

    String whereClause = "";
    int i;
    // Only groups present in the list are cleared; with no group ids nothing is deleted.
    if (handleSingleGroup) {
      Set<Integer> groups = new HashSet();
      for (Config channel : channels) {
        Integer g = channel.maxValue;
        if (g != null) {
          groups.add(g);
        }
      }
      // Example: groups {3, 5} give "group_id IN (3,5)".
      whereClause = whereClause + "group_id IN (" + joinIds(new ArrayList(groups), false) + ")";

      if (groups.size() > 0)
        this.database.delete("iptv_channels", whereClause, null);
    }
    else {
      this.database.delete("iptv_channels", null, null);
    }

    // The delete is committed before the inserts, which insertAll writes in batches.
    this.database.setTransactionSuccessful();
    this.database.endTransaction();

    List<ContentValues> cvs = new ArrayList<ContentValues>();
    i = 0;
    // Channels without an id are numbered from the highest stored channel_id plus 1.
    int dbChannelId = getMaxValue("channel_id", "iptv_channels") + 1;
    for (Config channel : channels) {
      ContentValues cv = new ContentValues();
      // Text goes through escapeSql, so stored double quotes are doubled and null becomes "".
      cv.put("name", escapeSql(channel.key));
      cv.put("tvg_name", escapeSql(channel.value));
      cv.put("tvg_id", escapeSql(channel.label));
      // Booleans are stored as 1 or 0, which readers compare with == 1.
      cv.put("enabled", Boolean.valueOf(channel.required));
      cv.put("url", escapeSql(channel.hint));
      cv.put("piconurl", escapeSql(channel.note));
      cv.put("group_id", channel.maxValue);
      cv.put("pos", channel.minValue);
      cv.put("fav_link", channel.defaultValue);
      // channels without an id get the next free one
      Integer channelId;
      // An existing id is kept.
      if (channel.step != null) {
        channelId = Integer.valueOf(channel.step.intValue());
      }
      else {
        channelId = Integer.valueOf(dbChannelId);
        dbChannelId++;
      }
      cv.put("channel_id", channelId);
      // The assigned id is written back so the caller's channels match the rows.
      channel.step = channelId;
      cvs.add(cv);

      // Every 100 rows fires IPTV_CHANNEL_PROGRESS with the running total and inserts the batch.
      if (cvs.size() >= 100) {
        i += 100;
        AppSettings.getInstanceWithContext(this.context).firePropertyChange("IPTV_CHANNEL_PROGRESS", i);

        insertAll("iptv_channels", cvs);
        cvs.clear();
      }
    }

    insertAll("iptv_channels", cvs);
  }

  /**
   * Deletes locations of every profile whose title equals the name, with or without one trailing
   * backslash.
   */
  public void deleteLocationsByTitle(List<String> names) {
    this.database.beginTransactionNonExclusive();
    for (String name : names) {
      String whereClause = "title=?";
      whereClause = whereClause + " OR " + "title" + "=?";

      // Both placeholders are bound to the name and to the name with "\" appended.
      this.database.delete("locations", whereClause, new String[] { name, name + "\\" });
    }
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  /**
   * Of the given services, returns reference → description for those without a non-null picon in
   * the cursor. The cursor must have "serviceid" and "picon" columns; it is left after its last
   * row and not closed.
   */
  public final Map<String, String> findServicesWithoutPicon(Cursor result, List<EpgItem> servicesWithDescription)
  {
    Map retServicesWithoutPicon = new HashMap();

    List servicesWithPicon = new ArrayList();

    List<String> listServices = new ArrayList<String>();
    for (EpgItem epgItem : servicesWithDescription) {

      listServices.add(epgItem.getServiceRef());
    }

    // Column indexes come from the caller's cursor.
    int indexServiceRef = result.getColumnIndex("serviceid");
    int indexPicon = result.getColumnIndex("picon");

    result.moveToFirst();
    while (!result.isAfterLast()) {
      String serviceRef = result.getString(indexServiceRef);

      // Rows for other services or with a null blob are passed over.
      if ((listServices.indexOf(serviceRef) < 0) || (result.getBlob(indexPicon) == null)) {
        result.moveToNext();
      }
      else
      {
        servicesWithPicon.add(serviceRef);

        result.moveToNext();
      }
    }
    // Each service without a picon is looked up again for its description.
    for (String service : listServices)
      if (!servicesWithPicon.contains(service)) {
        String serviceName = null;
        for (EpgItem epgItem : servicesWithDescription)
          if (service.equals(epgItem.getServiceRef())) {
            serviceName = epgItem.description;
            break;
          }
        retServicesWithoutPicon.put(service, serviceName);
      }
    return retServicesWithoutPicon;
  }

  /**
   * Replaces all IPTV EPG sources, dropping entries with a repeated URL. The caller's list is
   * shortened in place.
   */
  public void replaceEpgSources(List<RadioProgram> sources) {
    this.database.beginTransactionNonExclusive();

    // The delete and the inserts share one transaction.
    this.database.delete("iptv_epg", null, null);

    String url = "";
    Set urls = new HashSet();

    // Scanning backwards keeps the last entry of each URL. Example: [A(u1), B(u2), C(u1)] becomes
    // [B, C].
    for (int j = sources.size(); --j >= 0; ) {
      url = ((RadioProgram)sources.get(j)).streamUrl;
      if (urls.contains(url)) {
        AppSettings.log("Removed duplicate EPG url: " + url, false, false, false);
        sources.remove(j);
      }
      else {
        urls.add(url);
      }
    }
    // Name and URL go through escapeSql; bitrate goes to channelid.
    List<ContentValues> cvs = new ArrayList<ContentValues>();

    for (RadioProgram source : sources) {
      ContentValues cv = new ContentValues();
      cv.put("name", escapeSql(source.stationName));
      cv.put("enabled", Integer.valueOf(source.streaming ? 1 : 0));
      cv.put("url", escapeSql(source.streamUrl));
      cv.put("channelid", source.bitrate);
      // The time zone column is written as NULL.
      cv.put("timezone", (String)null);
      cvs.add(cv);
    }

    for (ContentValues cv1 : cvs) {
      this.database.insert("iptv_epg", null, cv1);
    }

    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  /**
   * Empties the picon table; errors are ignored. The in-memory caches are left as they are.
   */
  public void clearPicons()
  {
    try {
      this.database.delete("picons", null, null);
    }
    catch (Exception e) {
    }
  }

  /**
   * Title match with no time window.
   */
  public Program getMovieByTitle(String title) {
    return getMovieByTitleAndTime(title, null);
  }

  /**
   * Replaces IPTV groups by groupid, or all groups, in one transaction.
   */
  public void replaceGroups(List<Profile> groups, boolean handleSingleList) {
    int listSize = groups.size();

    this.database.beginTransactionNonExclusive();

    String whereClause = "";
    // Only groupids present in the list are deleted; with none nothing is deleted.
    if (handleSingleList) {
      List listIds = new ArrayList();
      for (Profile group : groups) {
        Integer id = group.port;
        if (id != null) {
          listIds.add(id);
        }
      }
      // Example: ports [4, 9] give "groupid IN (4,9)".
      whereClause = whereClause + "groupid IN (" + joinIds(listIds, false) + ")";

      if (listIds.size() > 0)
        this.database.delete("iptv_groups", whereClause, null);
    }
    else {
      this.database.delete("iptv_groups", null, null);
    }

    List<ContentValues> cvs = new ArrayList<ContentValues>();

    for (Profile group : groups) {
      ContentValues cv = new ContentValues();
      cv.put("name", escapeSql(group.name));
      cv.put("enabled", Boolean.valueOf(group.locked));
      cv.put("groupid", group.port);
      // Position falls back to the group id when codec is null.
      cv.put("pos", (group.codec != null ? group.codec : group.port));
      cv.put("listid", group.timeout);
      cvs.add(cv);
    }

    for (ContentValues cv1 : cvs) {
      this.database.insert("iptv_groups", null, cv1);
    }
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  /**
   * Deletes saved searches of every profile with exactly this title.
   */
  public void deleteSearchRequest(String title) {
    AppSettings.log("Deleting search request: " + title, false, false, false);
    this.database.beginTransactionNonExclusive();

    String filter = "title = ?";

    this.database.delete("searchrequests", filter, new String[] { title });

    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  /**
   * First recording, by title and then time, with this title and, when startTime holds epoch
   * milliseconds, a stored time within one minute of it. With no match it returns a Program that
   * carries only the title.
   */
  public Program getMovieByTitleAndTime(String title, String startTime)
  {
    String selection = "title = ?";

    // A blank startTime means any time.
    if ((startTime != null) && (startTime.trim().length() > 0)) {
      // Window [t − 60 s, t + 60 s): a recording stored at 20:15:30 matches t from just after
      // 20:14:30 up to 20:16:30.
      selection = selection + " AND time >= \"" + getDateTimeFormatLocal().format(Long.valueOf(startTime).longValue() - 60000L) + "\"";
      selection = selection + " AND " + "time" + " < \"" + getDateTimeFormatLocal().format(Long.valueOf(startTime).longValue() + 60000L) + "\"";
    }

    // Title is bound; the window bounds are formatted in storage layout.
    Cursor c = this.database.query("movies", null, selection, new String[] { title }, null, null, "title,time");
    try
    {
      // Only the first matching row is used.
      if (c.getCount() > 0) {
        c.moveToFirst();

        Program result = new Program();

        int columnIndex = c.getColumnIndexOrThrow("time");
        try {
          String date = c.getString(columnIndex);
          result.setStartTime(parseDate(date));
        }
        catch (ParseException ex) {
        }
        result.setChannelName(c.getString(c.getColumnIndexOrThrow("title")));
        result.setDescription1(c.getString(c.getColumnIndexOrThrow("description")));
        result.setDescription2(c.getString(c.getColumnIndexOrThrow("descriptionext")));
        result.linkedProgram = null;

        result.setServiceName(c.getString(c.getColumnIndexOrThrow("servicename")));
        result.setServiceRef(c.getString(c.getColumnIndexOrThrow("serviceref")));
        // length holds seconds, as saveMovies writes it, and the end time is derived from it.
        result.durationSeconds = c.getInt(c.getColumnIndexOrThrow("length"));
        result.updateEndTime();
        result.setBaseUrl(c.getString(c.getColumnIndexOrThrow("location")));
        result.extra = c.getString(c.getColumnIndexOrThrow("file"));
        result.extraInfo = c.getString(c.getColumnIndexOrThrow("servicereffile"));

        // The file size goes into timestamp and the seen flag into priority.
        result.timestamp = c.getLong(c.getColumnIndexOrThrow("size"));

        result.setPriority(c.getInt(c.getColumnIndexOrThrow("seen")));

        return result;
      }

      // The placeholder carries only the title, with null service reference and name.
      Program result = new Program();
      result.setServiceRef(null);
      result.setServiceName(null);
      result.setChannelName(title);
      return result;
    } finally {
      if (c != null)
        c.close();
    }
  }

  /**
   * Set while a backup is restored: its IPTV list passwords are stored encrypted already.
   */
  public void setImportMode(boolean importMode) {
    this.importMode = importMode;
  }

  /**
   * Replaces one IPTV list (matched by the first entry's listid) or all lists. New lists without a
   * listid get max + 1 onwards, written back into list.port.
   */
  public void replaceLists(List<Account> lists, boolean handleSingleList)
  {
    int listSize = lists.size();

    this.database.beginTransactionNonExclusive();

    // handleSingleList expects a non-empty list and uses only the first entry's id.
    if (handleSingleList)
      this.database.delete("iptv_list", "listid = " + ((Account)lists.get(0)).port, null);
    else
      this.database.delete("iptv_list", null, null);
    List<ContentValues> cvs = new ArrayList<ContentValues>();
    // New list ids continue after the highest stored one.
    int nextListId = getMaxValue("listid", "iptv_list") + 1;

    for (Account list : lists) {
      ContentValues cv = new ContentValues();
      // The assignment writes the chosen id back into the caller's Account.
      cv.put("listid", list.port = (list.port != null ? list.port : Integer.valueOf(nextListId++)));
      cv.put("name", escapeSql(list.name));
      cv.put("url", escapeSql(list.host));
      cv.put("update_interval", Integer.valueOf(list.retries));
      cv.put("split_groups", Boolean.valueOf(list.secure));
      cv.put("user", list.user);
      cv.put("combine", Boolean.valueOf(list.verified));
      try
      {
        // Passwords are encrypted unless importMode is set; if encryption fails the column is left
        // out and stored as NULL.
        cv.put("pass", importMode ? list.password : BackupManager.encrypt(list.password));
      }
      catch (Exception ex) {
      }
      cvs.add(cv);
    }

    for (ContentValues cv1 : cvs) {
      this.database.insert("iptv_list", null, cv1);
    }
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  /**
   * Deletes the active profile's timer with this title, start and service name.
   */
  public void deleteTimer(Program program) {
    String deletePrograms = "title IN(?) AND " + "start" + " IN (\"" + getDateTimeFormat().format(program.startTime) + "\") AND " + "servicename" + " = ?" + buildSettingsFilter(true, false);

    this.database.beginTransactionNonExclusive();

    try {
      this.database.delete("timer", deletePrograms, new String[] { program.getChannelName(), program.getServiceName() });
    }
    catch (Exception ex)
    {
      AppSettings.log(ex.getMessage(), false, false, false);
    }
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  /**
   * Event running now on one service, skipping events without a title or whose title equals
   * channelNameOld. With no such event it returns a placeholder Program carrying the service and
   * the no_details text; any exception gives null.
   */
  public Program getNowPlayingServiceEvent(String bouquetRef, String bouquetName, String channelNameOld)
  {
    Program result = null;

    try {
      FastDateFormat formatter = getDateTimeFormatLocal();
      Date startDate = new Date();
      String timeString = formatter.format(startDate);

      // Running now, or with no start, and not the '*****' placeholder rows.
      String selection = "serviceref IN (?) AND ((start <= \"" + timeString + "\" AND " + "end" + " > \"" + timeString + "\") " + "OR " + "start" + " IS NULL) AND " + "title" + " !=\"*****\" ";

      // Grouped by eventid so an event saved for several bouquets appears once, in insertion
      // order.
      Cursor c = this.database.query("events", null, selection, new String[] { cleanBouquetRef(bouquetRef) }, "eventid", null, "_id");
      try
      {
        AppSettings.log("SQL Count: " + c.getCount(), false, false, false);
        if (c.getCount() > 0) {
          c.moveToFirst();
          // Steps past rows with no title or the previously shown title.
          String title = c.getString(c.getColumnIndexOrThrow("title"));
          // skip events without a title or with the previously shown title
          while (((title == null) || (title.equals(channelNameOld))) && !c.isAfterLast()) {
            c.moveToNext();

            if (!c.isAfterLast())
              title = c.getString(c.getColumnIndexOrThrow("title"));
          }
          // Every row was skipped when the cursor has run past its end.
          if (!c.isAfterLast())
          {
            result = new Program();

            result.channelId = c.getString(c.getColumnIndexOrThrow("currenttime"));

            result.setChannelName(c.getString(c.getColumnIndexOrThrow("title")));
            result.setDescription1(c.getString(c.getColumnIndexOrThrow("description")));
            result.setDescription2(c.getString(c.getColumnIndexOrThrow("description_extended")));

            result.title = c.getString(c.getColumnIndexOrThrow("eventid"));

            Program linkedProgram = new Program();
            linkedProgram.setChannelName(c.getString(c.getColumnIndexOrThrow("nextevent_title")));
            result.linkedProgram = linkedProgram;

            result.setServiceName(c.getString(c.getColumnIndexOrThrow("servicename")));
            result.setServiceRef(c.getString(c.getColumnIndexOrThrow("serviceref")));
            result.bouquetName = c.getString(c.getColumnIndexOrThrow("bouquet"));

            int columnIndex = c.getColumnIndexOrThrow("start");
            try {
              String startTime = c.getString(columnIndex);
              result.setStartTime(parseDate(startTime));
            }
            catch (ParseException ex) {
            }
            result.setDurationMinutes(c.getString(c.getColumnIndexOrThrow("duration")));
            return result;
          }
        }
        // Reached both when nothing matches and when every row was skipped.
        AppSettings.log("No event found for query: " + selection, false, false, false);
        result = new Program();
        result.serviceRef = bouquetRef;
        result.radio = Program.isSeparator(bouquetRef, result.serviceName);
        result.setServiceName(bouquetName);
        // The shown title comes from a string resource, so the context must be set.
        result.setChannelName(context.getString(R.string.no_details));
      }
      finally {
        if (c != null)
          c.close();
      }
    }
    catch (Exception ex)
    {
      // Errors give null rather than a placeholder.
      AppSettings.logError("Exception in getNowPlayingServiceEvent", ex);
      result = null;
    }

    return (result);
  }

  /**
   * Adds the history's paths to a profile's locations, enabled, skipping paths already stored.
   * Nothing happens without a database or paths.
   */
  public void saveLocations(PathHistory history, int priority) {
    // An empty history returns before anything is read.
    if ((this.database == null) || (history.pathHistory.size() <= 0))
    {
      return;
    }

    // Existing titles already end with "/", so they compare with the normalized paths below.
    PathHistory oldHistory = getLocations(false, priority);

    List saveLocations = oldHistory.pathHistory;

    List<String> savedLocations = new ArrayList<String>();
    // Paths get a trailing slash to match stored titles.
    for (String saveLocation : history.pathHistory) {
      if (!saveLocation.endsWith("/")) {
        saveLocation = saveLocation + "/";
      }
      savedLocations.add(saveLocation);
    }

    // Example: stored "/media/hdd/movie/" and history "/media/hdd/movie", "/media/usb" insert only
    // "/media/usb/". Repeats inside the history itself are all inserted.
    for (int i = savedLocations.size() - 1; i >= 0; --i) {
      if (saveLocations.contains(savedLocations.get(i))) {
        savedLocations.remove(i);
      }
    }

    this.database.beginTransactionNonExclusive();

    List<ContentValues> cvs = new ArrayList<ContentValues>();
    int i = 0;

    for (String saveLocation : savedLocations) {
      ContentValues cv = new ContentValues();
      if ((saveLocation != null) && (!saveLocation.endsWith("/"))) {
        saveLocation = saveLocation + "/";
      }
      cv.put("title", saveLocation);

      cv.put("name", "");
      // New locations start enabled.
      cv.put("enabled", Integer.valueOf(1));
      if (priority != 0)
        cv.put("pid", Integer.valueOf(priority));
      cvs.add(cv);
    }

    for (ContentValues cv1 : cvs) {
      this.database.insert("locations", null, cv1);
    }

    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  /** Replaces the stored locations of profile pid (0: no profile) with those of history. */
  public void updateLocations(PathHistory history, int pid) {
    // Deletes outside a transaction, so saveLocations afterwards finds nothing stored and inserts
    // every path. An empty history leaves the profile with no locations.
    if (pid != 0) {
      this.database.delete(TABLE_LOCATIONS, LOCATIONS_COLUMN_PID + " = ?", new String[] { String.valueOf(pid) });
    } else {
      this.database.delete(TABLE_LOCATIONS, LOCATIONS_COLUMN_PID + " IS NULL", null);
    }
    // saveLocations runs its own transaction.
    saveLocations(history, pid);
  }

  /**
   * Empties the timer table for every profile.
   */
  public void deleteAllTimers() {
    AppSettings.log("Database delete timer data", false, false, false);
    this.database.beginTransactionNonExclusive();
    this.database.delete("timer", null, null);
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
    AppSettings.log("Database delete timer data finished", false, false, false);
  }

  /**
   * Decoded picon for a service, or null. The "_DARK" variant is preferred when asked for, with
   * the plain picon as fallback. Results are cached: bitmaps in bitmapCache and misses in
   * knownNames, so repeated calls run no query.
   */
  public Bitmap getPicon(String serviceRef, boolean addIconPrefix)
  {
    String cachedName = serviceRef;
    // The dark variant is cached under its own key.
    if (addIconPrefix) cachedName = cachedName + "_DARK";

    // A recorded miss answers null without touching the database.
    if (this.knownNames.contains(cachedName)) {
      return null;
    }

    // Hits do not change the eviction order, so the cache drops entries in insertion order.
    if (this.bitmapCache.containsKey(cachedName)) {
      return (Bitmap)this.bitmapCache.get(cachedName);
    }

    Cursor c = null;
    try {
      String[] cols = { "serviceid", "picon" };

      String selection = "serviceid = ?";
      String[] selectionArgs = { cleanBouquetRef(cachedName) };
      // Both variants are requested; "ref_DARK" sorts above "ref" in descending order, so the dark
      // one comes first when it exists.
      if (addIconPrefix) {
        selection = selection + " OR serviceid = ?";
        selectionArgs = new String[] { cleanBouquetRef(cachedName), cleanBouquetRef(serviceRef) };
      }

      // Only the first row is used.
      c = this.database.query("picons", cols, selection, selectionArgs, null, null, "serviceid DESC");

      c.moveToFirst();
      if (!c.isAfterLast()) {
        int index = c.getColumnIndex("picon");
        byte[] raw = c.getBlob(index);
        if (raw != null) {
          // When the cache holds defaultLimit bitmaps, the oldest one is dropped first.
          if ((this.nameList.size() > 0) && (this.bitmapCache.size() >= defaultLimit))
          {
            this.bitmapCache.remove(this.nameList.get(0));
            this.nameList.remove(0);
          }

          // The bytes are the PNG data that storePicon wrote.
          this.bitmapCache.put(cachedName, BitmapFactory.decodeStream(new ByteArrayInputStream(raw)));

          this.nameList.add(cachedName);

          return (Bitmap)this.bitmapCache.get(cachedName);
        }
      }
    } catch (Exception ex) {
    } finally {
      if (c != null)
        c.close();
    }
    // remember services without a picon so they are not looked up again
    this.knownNames.add(cachedName);
    return null;
  }

  /**
   * Stores the picon and recycles the bitmap afterwards; returns its width.
   */
  public int savePicon(String serviceRef, Bitmap picon)
  {
    return storePicon(serviceRef, picon, true);
  }

  /**
   * Deletes enabled timers of every profile whose end has passed.
   */
  public void deleteExpiredTimers() {
    FastDateFormat sdf = getDateTimeFormat();

    Date startDate = new Date();
    // end < now selects timers that have already run.
    String selection = "disabled = 0  AND " + "end" + " < \"" + sdf.format(startDate) + "\"";

    this.database.beginTransactionNonExclusive();
    this.database.delete("timer", selection, null);
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  /** Rebuilds the database file without the space that deleted rows left. */
  public void optimize() {
    // SQLite refuses VACUUM inside a transaction, so this must not run while one is open on this
    // connection.
    this.database.execSQL("VACUUM");
  }

  /** Forgets the stored tag list; updateTags reads it again from the receiver. */
  public void clearTagCache() {
    this.database.delete("tags", null, null);
  }

  /** Adds the movie directory to the active profile's locations unless it is stored already. */
  public void saveMovieDirs(String movieDir) {
    // Goes through saveLocations, so a trailing slash is added and a path already stored is
    // skipped.
    PathHistory dirs = new PathHistory();
    dirs.pathHistory.add(movieDir);
    saveLocations(dirs, ProfilePreferences.initialize(this.context).getActiveProfileIfOther());
  }

  /** Removes a service from the stored bouquet whose reference is bouquetRef, in profile pid. */
  public void removeServices(String bouquetRef, String serviceRef, int pid) {
    // The subquery turns the bouquet reference into its _id, which services store as bqid; both
    // use the same profile condition.
    String pidWhere = pid != 0 ? "pid = " + pid : "pid IS NULL";
    this.database.delete("services", pidWhere + " AND serviceref = ? AND bqid IN (SELECT _id FROM bouquets WHERE bouquetid = ? AND "
        + pidWhere + ")", new String[] { serviceRef, bouquetRef });
  }

  /** Replaces the stored services of one bouquet (bqid is its position) in profile pid. */
  public void saveBouquetServices(ServiceList bouquet, int pid) {
    // Unlike writeBouquetsAndServices, every shown item is written, including those without a
    // name.
    List<ContentValues> rows = new ArrayList<ContentValues>();
    int pos = 0;
    for (EpgItem item : bouquet.getShownItems()) {
      ContentValues cv = new ContentValues();
      cv.put("bqid", bouquet.position);
      cv.put("pos", pos++);
      cv.put("bouquet", bouquet.groupName);
      cv.put("servicename", item.description);
      cv.put("serviceref", item.getServiceRef());
      cv.put("altserviceref", item.altServiceRef != null ? item.altServiceRef.replace("\"", "'") : null);
      cv.put("epgurl", item.epgUrl);
      cv.put("svcid", item.svcId);
      cv.put("piconurl", item.piconUrl);
      if (pid != 0) {
        cv.put("pid", pid);
      }
      rows.add(cv);
    }
    // The delete runs on its own before insertAll opens its transaction; bqid is the bouquet's
    // position.
    this.database.delete("services", (pid != 0 ? "pid = " + pid : "pid IS NULL") + " AND bqid = ?", new String[] { String.valueOf(bouquet.position) });
    insertAll("services", rows);
  }

  /**
   * Replaces the stored recordings of folder location in profile pid (column pid2) with movies, as
   * the receiver's movie list describes them.
   */
  public void saveMovies(List<app.data.EpgEvent> movies, String location, int pid) {
    // One timestamp for the whole folder.
    String now = getDateTimeFormat().format(new Date());
    List<ContentValues> rows = new ArrayList<ContentValues>();
    for (app.data.EpgEvent movie : movies) {
      ContentValues cv = new ContentValues();
      cv.put("timestamp", now);
      cv.put("title", movie.title);
      cv.put("serviceref", movie.serviceRef);
      // File reference fallback order: service reference, then file path, then file name.
      cv.put("servicereffile", movie.serviceRef != null ? movie.serviceRef : movie.filePath != null ? movie.filePath : movie.fileName);
      cv.put("servicename", movie.subtitle);
      // The parsers keep the short description in endTime and the long one in description.
      cv.put("description", movie.endTime);
      cv.put("descriptionext", movie.description);
      cv.put("tags", movie.tags);
      cv.put("time", getDateTimeFormat().format(movie.getStartTime()));
      // Length is stored in seconds (minutes × 60), as getMovieByTitleAndTime reads it.
      cv.put("length", movie.getDurationMinutes() * 60);
      cv.put("file", movie.fileName);
      cv.put("location", movie.location != null ? movie.location : location);
      try {
        // An unparseable size is stored as 0.
        cv.put("size", Long.parseLong(movie.fileSize));
      } catch (Exception e) {
        cv.put("size", 0);
      }
      cv.put("seen", 0);
      if (pid != 0) {
        cv.put("pid2", pid);
      }
      rows.add(cv);
    }
    // Matches the folder with or without its trailing slash: "/media/hdd/movie/" also removes rows
    // stored as "/media/hdd/movie".
    this.database.delete("movies", (pid != 0 ? "pid2 = " + pid : "pid2 IS NULL") + " AND (location = ? OR location = ?)", new String[] { location, location.replaceAll("/$", "") });
    insertAll("movies", rows);
  }

  public final String buildSettingsFilter(boolean b, boolean addAnd) {
    // Restricts queries to the active profile, via getProfileWhereClause.
    int filterProfile = ProfilePreferences.initialize(this.context).getActiveProfileIfOther();
    // Every shown caller passes (true, false), giving " AND pid IS NULL " or " AND pid = N " for
    // the active profile.
    return getProfileWhereClause(b, addAnd, filterProfile);
  }

  /**
   * Inserts a new PNG row for the service reference and returns the picon's width, 0 for null.
   * With updateCache the bitmap is recycled afterwards.
   */
  public int storePicon(String serviceRef, Bitmap picon, boolean updateCache)
  {
    this.database.beginTransaction();
    ContentValues cv = new ContentValues();
    byte[] byteArray = null;
    int iconWidth = 0;
    // A null picon stores a NULL blob, which getPicon treats as a miss.
    if (picon != null) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      if (!picon.isRecycled())
        picon.compress(Bitmap.CompressFormat.PNG, 100, bos);
      byteArray = bos.toByteArray();
      iconWidth = picon.getWidth();
    }

    FastDateFormat sdf = getDateTimeFormat();

    Date startDate = new Date();
    cv.put("timestamp", sdf.format(startDate));

    cv.put("picon", byteArray);
    cv.put("serviceid", serviceRef);

    // Each call adds a row; earlier rows for the same reference stay in the table.
    this.database.insert("picons", null, cv);
    this.database.setTransactionSuccessful();
    this.database.endTransaction();

    // Recycling happens after the PNG was written, so the stored bytes are unaffected.
    if ((picon != null) && 
      (!picon.isRecycled()) && (updateCache)) {
      picon.recycle();
    }

    // Removing the plain reference lets the next getPicon query again. The "_DARK" key and
    // bitmapCache are left as they are.
    this.knownNames.remove(serviceRef);return iconWidth;
  }
}

package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import app.billing.ProfilePreferences;
import app.autotimer.edit.SearchCriteria;
import app.data.EpgItem;
import app.data.Program;
import app.data.ServiceList;
import app.enigma2.AppSettings;
import app.epg.search.EpgSearchQuery;

import h.a.a.a.d.b;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "database.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs when the
     * database is next opened.
     */
    private static final int DATABASE_VERSION = 159;
    public SQLiteDatabase database;
    public ArrayList<ServiceList> bouquets = null;
    public Map<String, Bitmap> bitmapCache = new HashMap<>();

    public static b shortDateFormat = null;
    public static b longDateFormat = null;

    public Set<String> loadedNames;

    public static b cachedHelperK = null;
    public static b cachedHelperL = null;
    public static b cachedHelperM = null;
    public static b cachedHelperN = null;
    public static b cachedHelperO = null;

    public static final Locale DEFAULT_LOCALE = new Locale("de");
    public static b endTimeFormat = null;
    public static b cachedHelperQ = null;
    public static b cachedHelperR = null;
    public static b cachedHelperS = null;
    public static b cachedHelperT = null;
    public static b cachedHelperU = null;
    public static b cachedHelperV = null;
    public static b cachedHelperW = null;
    public static b cachedHelperX = null;
    public static b cachedHelperY = null;
    public static b cachedHelperZ = null;
    public static b formatCacheA = null;
    public static b dateFormatB = null;

    public Set<String> knownNames;
    public List<String> nameList;
    public final Context context;

    public static Integer cachedDays = null;
    public static List<String> cachedChannelNames = null;
    public static int defaultLimit = 20;

    private static final String MOVIES_TABLE = "movies";
    private static final String TIMER_TABLE = "timer";
    private static final String SEARCHREQUESTS_TABLE = "searchrequests";


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        knownNames = new HashSet<>();
        nameList = new ArrayList<>();
        // A null context is only logged and still stored. getBouquets and getActiveTimers use
        // context and need it to be non-null.
        if(context == null) {
            AppSettings.logError("!!!!!!!!!! Context for database is NULL !!!!!!!");
        }
        // The constructor does not assign database; it must be set before any method here that
        // uses it.
        this.context = context;
    }

    /**
     * Before "FROM BOUQUET", only the leading part is kept and its square brackets are removed.
     * Double quotes are removed in every case, and null gives "". For example, a:b:FROM BOUQUET
     * "x" becomes a:b:.
     */
    public static String cleanBouquetRef(String ref) {

        if(ref != null) {
            if(ref.contains("FROM BOUQUET")) {
                ref = ref.substring(0, ref.indexOf("FROM BOUQUET"));
                ref = ref.replace("[", "");
                ref = ref.replace("]", "");
            }
            return ref.replace("\"", "");
        }
        return "";
    }

    /**
     * Double quotes are doubled for use inside a double-quoted SQL literal; for example, say "hi"
     * becomes say ""hi"". Anything that is not a String, including null, gives "".
     */
    public static String escapeSql(Object st) {

        if(st != null && st instanceof String){
            return ((String)st).replace("\"", "\"\"");
        }
        return "";
    }

    // Two-letter weekday names for the coming week, followed by day numbers for the next 13 days
    public static List<String> getWeekdayNames(final int weekDay) {

        // The list is built once and cached for the process. Later calls return it unchanged
        // whatever weekDay they pass, and the day count from the first build never moves on.
        if(cachedChannelNames == null) {
            cachedChannelNames = new ArrayList<>();
            Calendar fixedCalendar = GregorianCalendar.getInstance();
            // weekDay must be a Calendar day constant from SUNDAY to SATURDAY; any other value
            // never matches and this loop does not end. For example, today Wednesday and weekDay =
            // Calendar.MONDAY moves five days ahead to the next Monday.
            while(fixedCalendar.get(Calendar.DAY_OF_WEEK) != weekDay) {
                fixedCalendar.add(Calendar.DAY_OF_WEEK, 1);
            }
            for(int i = 0; i < 7; i++) {
                // substring(0, 2) requires at least two characters in the helper's output.
                cachedChannelNames.add(DatabaseHelper.getWeekdayFormat().a_4.e(fixedCalendar).substring(0, 2));
                fixedCalendar.add(Calendar.DAY_OF_WEEK, 1);
            }
            // The day numbers continue from where the names stopped. Starting on a Monday, they
            // cover the second Monday and the twelve days after it.
            for(int i = 0; i < 13; i++) {
                if(cachedHelperY == null) {
                    cachedHelperY = b.e(getTimePattern(0), getLocale());
                }
                cachedChannelNames.add(cachedHelperY.a_4.e(fixedCalendar));
                fixedCalendar.add(Calendar.DAY_OF_WEEK, 1);
            }
        }
        return cachedChannelNames;
    }

    public static b getDateTimeFormat() {

        if(shortDateFormat == null) {
            shortDateFormat = b.f("yyyy-MM-dd HH:mm:ss", AppSettings.getTimeZone(), DEFAULT_LOCALE);
        }
        return shortDateFormat;
    }

    public static b getDateTimeFormatLocal() {

        if(longDateFormat == null) {
            longDateFormat = b.f("yyyy-MM-dd HH:mm:ss", AppSettings.getTimeZone(), DEFAULT_LOCALE);
        }
        return longDateFormat;
    }

    /**
     * Unlike getDateTimeFormat, no time zone is passed here.
     */
    public static b getIsoDateTimeFormat() {

        if(cachedHelperL == null) {
            cachedHelperL = b.e("yyyy-MM-dd HH:mm:ss", DEFAULT_LOCALE);
        }
        return cachedHelperL;
    }

    /**
     * Each helper below is built once from the preference-driven pattern and locale and then kept
     * in a static field. Changes to time_format or language_id take effect only after that field
     * is reset to null.
     */
    public static b getDateFormatDotted() {

        if(cachedHelperO == null) {
            cachedHelperO = b.e(getTimePattern(2), getLocale());
        }
        return cachedHelperO;
    }

    public static b getDayMonthTimeFormat() {

        if(cachedHelperR == null) {
            cachedHelperR = b.e(getTimePattern(6), getLocale());
        }
        return cachedHelperR;
    }

    public static b getWeekdayDateTimeFormat() {

        if(cachedHelperS == null) {
            cachedHelperS = b.e(getTimePattern(5), getLocale());
        }
        return cachedHelperS;
    }

    public static b getWeekdayDateFormat() {

        if(endTimeFormat == null) {
            endTimeFormat = b.e(getTimePattern(3), getLocale());
        }
        return endTimeFormat;
    }

    public static b getLongWeekdayDateFormat() {

        if(cachedHelperQ == null) {
            cachedHelperQ = b.e(getTimePattern(4), getLocale());
        }
        return cachedHelperQ;
    }

    public static b getShortWeekdayDateFormat() {

        if(cachedHelperU == null) {
            cachedHelperU = b.e(getTimePattern(7), getLocale());
        }
        return cachedHelperU;
    }

    public static b getWeekdayFormat() {

        if(cachedHelperW == null) {
            cachedHelperW = b.e(getTimePattern(10), getLocale());
        }
        return cachedHelperW;
    }

    public static b getDayMonthFormat() {

        if(cachedHelperX == null) {
            cachedHelperX = b.e(getTimePattern(11), getLocale());
        }
        return cachedHelperX;
    }

    public static b getTimeFormat() {

        if(cachedHelperN == null) {
            cachedHelperN = b.e(getTimePattern(1), getLocale());
        }
        return cachedHelperN;
    }

    /**
     * This is fixed at HH:mm and ignores the time_format preference, unlike getTimeFormat.
     */
    public static b getClockFormat() {

        if(cachedHelperM == null) {
            cachedHelperM = b.e("HH:mm", DEFAULT_LOCALE);
        }
        return cachedHelperM;
    }

    /**
     * This uses the same pattern as getTimeFormat (pType 1) but is given the AppSettings time
     * zone.
     */
    public static b getTimeParseFormat() {

        if(formatCacheA == null) {
            formatCacheA = b.f(getTimePattern(1), AppSettings.getTimeZone(), getLocale());
        }
        return formatCacheA;
    }

    /**
     * pType 0 always returns "dd", whatever the preference. Any other pType takes its pattern from
     * the time_format preference, which defaults to "0". For example, format "1" with pType 5
     * gives "EEE MM/dd/yyyy hh:mm a".
     */
    public static String getTimePattern(int pType) {

        if(pType == 0) {
            return "dd";
        }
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
        // An unknown preference value or a pType outside 1..11 is logged and returns null.
        AppSettings.log("!!!!!!! Unknown time pattern type: " + pType, false, false, false);

        return null;
    }

    public static Locale getLocale() {

        // A new Locale is made on every call from language_id, which defaults to "de".
        return new Locale(ProfilePreferences.getInstance().getStringPref("language_id", "de"));
    }

    public void resetMoviePid(String serviceRef) {

        // A null ref changes nothing. Otherwise every movie whose servicereffile equals the ref
        // gets pid 1.
        if(serviceRef != null) {
            serviceRef = escapeSql(serviceRef);
            ContentValues values = new ContentValues();
            values.put("pid", 1);
            StringBuilder where = new StringBuilder();
            where.append("servicereffile IN(\"");
            where.append(escapeSql(serviceRef));
            where.append("\")");
            database.beginTransactionNonExclusive();
            database.update(MOVIES_TABLE, values, where.toString(), null);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    // Builds the profile condition on "pid" or "pid2"; id 0 means no profile
    public final String buildPidWhere(boolean named, boolean plural, int ids) {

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

    public void saveProviders(List<EpgItem> pChannels, int ids) {

        // An empty list returns at once and keeps the existing rows.
        if(pChannels.size() > 0) {
            HashMap<String, Integer> provMap = new HashMap<>();
            database.beginTransactionNonExclusive();
            String where;
            if(ids != 0) {
                where = "pid = " + ids;
            } else {
                where = "pid IS NULL";
            }
            // The old rows of this profile are deleted and committed in their own transaction,
            // before any insert. If inserting fails later, the profile keeps only what was written
            // up to that point.
            database.delete("provider", where, null);
            database.delete("provider_services", where, null);
            database.setTransactionSuccessful();
            database.endTransaction();
            ArrayList<ContentValues> valuesList = new ArrayList<>();
            int count = 0;
            int index = 0;
            // Providers must be written first, because the service pass reads their _id values
            // from provMap. The same ref always gets the same _id, numbered from 0 in order of
            // first appearance.
            for(EpgItem entry : pChannels) {
                if(!entry.isProvider) {
                    continue;
                }
                ContentValues provValues = new ContentValues();
                // Provider titles are trimmed; service titles below are stored as given.
                provValues.put("title", entry.title.trim());
                provValues.put("ref", entry.getRef());
                boolean radio = entry.radio;
                provValues.put("radio", radio ? 1 : 0);
                if(ids != 0) {
                    provValues.put("pid", ids);
                }
                Integer internalId = provMap.get(entry.getRef());
                if(internalId == null) {
                    internalId = index;
                    provMap.put(entry.getRef(), internalId);
                    index++;
                }
                provValues.put("_id", internalId);
                valuesList.add(provValues);
                // A batch is flushed when count reaches 101, so full batches hold 101 rows.
                if(++count > 100) {
                    insertAll("provider", valuesList);
                    valuesList.clear();
                    count = 0;
                }
            }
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
                provValues.put("ref", entry.getRef());
                boolean radio = entry.radio;
                provValues.put("radio", radio ? 1 : 0);
                if(ids != 0) {
                    provValues.put("pid", ids);
                }
                // A service whose providerRef is not among the providers gets a null prov_id.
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

    public void fillTimerValues(final SearchCriteria searchCriteria, ContentValues timerValues, final int accounts) {

        b df = DatabaseHelper.getDateTimeFormat();
        Date now = new Date();
        timerValues.put("timestamp", df.a_4.f(now));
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
        timerValues.put("tags", searchCriteria.getTags());
        timerValues.put("exclude", searchCriteria.formatIncludeFilters());
        timerValues.put("include", searchCriteria.formatExcludeFilters());
        timerValues.put("servicerefs", searchCriteria.joinChannelIds());
        // With no account, pid is left unset so the row stays NULL and matches the "IS NULL"
        // profile conditions.
        if(accounts != 0) {
            timerValues.put("pid", accounts);
        }
        // Flags are stored as 1 or 0, never as NULL.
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

    public void insertSearchHistory(final String historyTerm) {

        database.beginTransactionNonExclusive();
        ContentValues values = new ContentValues();
        // History titles are stored with their quotes doubled, so lookups must compare against
        // that form.
        values.put("title", escapeSql(historyTerm));
        database.insert("searchhistory", null, values);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public List<Program> getActiveTimers() {

        ArrayList<Program> result = new ArrayList<>();
        b df = DatabaseHelper.getDateTimeFormatLocal();
        Date now = new Date();
        String time2 = df.a_4.f(now);
        // Text comparison is valid only because the yyyy-MM-dd HH:mm:ss pattern sorts in time
        // order. Stored start and end values must use the same pattern and time zone. A timer is
        // active when start <= now < end.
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
        if(ProfilePreferences.initialize(context).getActiveProfileIfOther() == 0) {
            whereText = whereText + " AND " + "pid" + " IS NULL";
        } else {
            whereText += " AND pid = " + ProfilePreferences.initialize(context).getActiveProfileIfOther();
        }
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
                    try {
                        prog.setStartTime(parseDate(dbCursor.getString(dbCursor.getColumnIndexOrThrow("start"))));
                    } catch(ParseException parseException) {}
                    prog.setDurationMinutes(dbCursor.getString(dbCursor.getColumnIndexOrThrow("duration")));
                    prog.setBaseUrl(dbCursor.getString(dbCursor.getColumnIndexOrThrow("location")));
                    prog.details = dbCursor.getString(dbCursor.getColumnIndexOrThrow("tags"));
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

    public void saveSearchRequests(List<EpgSearchQuery> pData, final boolean multipleSubs, final int accounts) {

        database.beginTransactionNonExclusive();
        // Without multipleSubs every row of the table is deleted, whatever its pid, and not only
        // this profile's. The delete and the inserts commit together, so an empty pData leaves the
        // table empty.
        if(!multipleSubs) {
            database.delete(SEARCHREQUESTS_TABLE, null, null);
        }
        ArrayList<ContentValues> valueList = new ArrayList<>();
        for(EpgSearchQuery entry : pData) {
            ContentValues values = new ContentValues();
            b df = DatabaseHelper.getDateTimeFormat();
            Date now = new Date();
            values.put("timestamp", df.a_4.f(now));
            // Title and match are stored with their double quotes doubled; other text fields are
            // stored as given.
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
        for(ContentValues values : valueList) {
            database.insert(SEARCHREQUESTS_TABLE, null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    // Bouquets

    public synchronized List<ServiceList> getBouquets(final int ids, final boolean force, final boolean fromLoader) {

        ArrayList<ServiceList> tmpList = new ArrayList<>();
        List<ServiceList> bouquetList = bouquets;
        // The list is rebuilt only when nothing is cached yet, the cache is empty, or force is
        // set. An empty bouquets table therefore causes a rebuild on every call.
        if(bouquetList == null || bouquetList.size() == 0 || force) {
            AppSettings.log("Recreating bouquet list", false, false, false);
            try {
                // The same order column is used for the bouquets and, through
                // getServicesForBouquet, for their services, so both follow one ordering.
                final String orderField = AppSettings.getInstanceWithContext(context).isBusy() ? "pos" : "_id";
                if(database != null) {
                    String where = null;
                    // A forced load has no pid condition, so it reads the bouquets of every
                    // profile.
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
                            ServiceList listItem = new ServiceList(AppSettings.getInstanceWithContext(context).getMaxServices());
                            listItem.bouquetId = dbCursor.getString(dbCursor.getColumnIndex("bouquetid"));
                            listItem.count = dbCursor.getInt(dbCursor.getColumnIndex("pos"));
                            // The rows already built are passed in, so each name is resolved
                            // against the bouquets read before it.
                            listItem.setChannelName(uniqueBouquetName(dbCursor.getString(dbCursor.getColumnIndex("title")), tmpList));
                            listItem.position = dbCursor.getInt(dbCursor.getColumnIndex("_id"));
                            // Loader callers get bouquets without services and with loaded =
                            // false; the items must be filled in later.
                            if(!fromLoader) {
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
                // On a failure the rows built so far are returned. Nothing is cached and
                // BOUQUETS_LOADED is not fired.
                return tmpList;
            }
            ArrayList<ServiceList> copy = new ArrayList<>(tmpList);

            // Only a normal, unforced, non-loader load replaces the cache. Forced lists and lists
            // with unloaded items are returned but never kept.
            if(!force && !fromLoader) {
                bouquets = new ArrayList<>();
                bouquets.addAll(tmpList);
            }
            AppSettings.getInstanceWithContext(context).firePropertyChange("BOUQUETS_LOADED", null);
            // A rebuild returns a separate copy, while the cached path below returns the shared
            // field itself. A caller that modifies the cached list changes what later calls see.
            return copy;
        }
        return bouquets;
    }

    public EpgSearchQuery findSearchRequest(final String s) {

        ArrayList<EpgSearchQuery> haystack = (ArrayList<EpgSearchQuery>)getAutoTimers();
        for(EpgSearchQuery request : haystack) {
            // The match is exact and case-sensitive, and the first matching request wins. With no
            // match the result is null.
            if(request.title3.equals(s)) {
                return request;
            }
        }
        return null;
    }

}

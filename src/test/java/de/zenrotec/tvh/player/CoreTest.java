/*
 * Checks pieces that run without a screen: the XML and JSON parsers fed by the receiver rule's
 * answers, the database schema after a fresh install and after upgrading an old one, per-profile
 * preference keys, and a backup followed by a restore. Each test works on the singletons
 * AppSettings, ProfilePreferences and Enigma2Client.
 */
package de.zenrotec.tvh.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.JsonReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.api.json.handlers.StationListHandler;
import app.api.json.handlers.StorageHandler;
import app.autotimer.edit.SearchCriteria;
import app.backup.BackupManager;
import app.billing.ProfilePreferences;
import app.data.EpgEvent;
import app.data.Program;
import app.data.ServiceList;
import app.database.DatabaseHelper;
import app.dialog.BackupRestoreDialogFragment;
import app.enigma.parser.EpgHandler;
import app.enigma.parser.TimerHandler;
import app.enigma.parser.TimerHandler2;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.enigma2.TvheadendProvider;
import app.epg.search.EpgSearchQuery;
import app.timer.edit.TimerModel;
import f.a.a.h3.json.MovieListParser;
import f.a.a.h3.json.TimerListParser;

/** Parsers, database schema, profile preferences and backup. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * The service reference the parsed events, timers and autotimers must carry.
     */
    private static final String ARD = "1:0:19:283D:3FB:1:C00000:0:0:0:";

    @Rule
    public ReceiverRule rule = new ReceiverRule(true);

    @Test
    public void parsersReadTheReceiversAnswers() throws Exception {
        // The same client fetches every format here; the handler or parser passed in decides how
        // the answer is read.
        Enigma2Client client = Enigma2Client.getInstance();
        // Enigma2 XML
        List<?> events = client.requestWithParser("/web/epgservice?sRef=" + Enigma2Client.urlEncode(ARD), new EpgHandler("e2event", false));
        assertEquals(3, events.size());
        Program first = (Program) events.get(0);
        assertEquals("Tagesschau extra", first.getChannelName());
        assertEquals(ARD, first.getServiceRef());
        assertEquals(3600, first.getDurationSeconds());
        // sortIndex is an Integer, so the expected value is boxed for equals.
        assertEquals(Integer.valueOf(32), first.sortIndex);
        TimerModel timer = (TimerModel) client.requestWithParser("/web/timerlist", new TimerHandler2("e2timer")).get(0);
        assertEquals("Tatort", timer.title);
        assertEquals(ARD, timer.channelKey);
        SearchCriteria autotimer = (SearchCriteria) client.requestWithParser("/autotimer", new TimerHandler("timer")).get(0);
        assertEquals("Tatort", autotimer.title);
        assertTrue(autotimer.enabled);
        assertEquals(Collections.singletonList(ARD), autotimer.getChannelIds());
        // OpenWebif JSON
        TimerListParser timers = new TimerListParser();
        assertEquals(2, client.requestBouquets("/api/timerlist", timers).size());
        assertTrue(timers.hasVpsPlugin);
        List<?> movies = client.requestBouquets("/api/movielist?dirname=/media/hdd/movie/", new MovieListParser());
        EpgEvent movie = (EpgEvent) movies.get(0);
        assertEquals(1, movies.size());
        assertEquals("Tatort", movie.title);
        assertEquals("Movie", movie.tags);
        assertEquals("/media/hdd/movie/", movie.location);
        // Tvheadend JSON grid
        assertEquals(List.of("/media/hdd/movie", "/media/hdd/movie/series"),
                ((TvheadendProvider) client).getPagedData("/api/dvr/config/grid", new StorageHandler(), false));
        // A station's tag that is not a string is passed over, not waited on for ever
        ServiceList tag = new ServiceList(10);
        tag.setUuid("t1");
        // Parsed on another thread with a 10 s limit, so a hang fails the test with a timeout
        // instead of blocking it.
        CompletableFuture.supplyAsync(() -> new StationListHandler(List.of(tag)).parse(new JsonReader(new StringReader(
                "{\"entries\":[{\"uuid\":\"s1\",\"tags\":[null,\"t1\"]}]}")))).get(10, TimeUnit.SECONDS);
        assertEquals("s1", tag.allItems.get(0).getServiceRef());
    }

    @Test
    public void schemaOnFreshInstallAndUpgradeFromAnOldVersion() {
        // The app's own database, built by the current schema, is the reference for the upgrade
        // below.
        SQLiteDatabase fresh = AppSettings.getInstance().database.database;
        assertTrue(columns(fresh, "iptv_list").contains("combine"));
        try (Cursor c = fresh.rawQuery("SELECT count(*) FROM sqlite_master WHERE name = ?", new String[] {"iptv_channel_grp_idx"})) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }

        // The tables of version 62, with the columns that later versions add left out
        SQLiteDatabase old = SQLiteDatabase.create(null);
        old.execSQL("create table picons(_id integer primary key autoincrement, timestamp text, serviceid text, picon blob)");
        old.execSQL("create table services(_id integer primary key autoincrement, serviceref text, servicename text, bqid integer, bouquet text)");
        old.execSQL("create table bouquets(_id integer, bouquetid text, title text, pid integer)");
        old.execSQL("create table events(_id integer primary key autoincrement, timestamp text, start text, end text, duration integer, currenttime text, title text, description text, serviceref text, eventid text, servicename text, bouquet text, nextevent_title text, description_extended text, nextevent integer, sortorder integer, pid integer)");
        old.execSQL("create table timer(_id integer primary key autoincrement, timestamp text, start text, startprepare text, end text, duration integer, eit text, title text, description text, description_extended text, serviceref text, servicename text, location text, tags text, logentries text, filename text, nextactivation text, firsttryprepare text, cancelled text, toggledisabledimg text, disabled integer, justplay integer, afterevent integer, backoff integer, state integer, repeated integer, dontsave integer, toggledisabled integer, pid integer)");
        old.execSQL("create table movies(_id integer primary key autoincrement, timestamp text, title text, serviceref text, servicereffile text, servicename text, description text, descriptionext text, time text, length integer, file text, location text, size integer, pid integer, cover blob)");
        old.execSQL("create table search(_id integer primary key autoincrement, timestamp text, start text, end text, duration integer, currenttime text, title text, description text, serviceref text, eventid text, servicename text, nextevent_title text, description_extended text, nextevent integer)");
        // An upgrade failure would be recorded under upgrade_error, so its absence is checked as
        // well as the tables.
        AppSettings.getInstance().database.onUpgrade(old, 62, 159);
        assertNull(ProfilePreferences.getInstance().getStringPref("upgrade_error", null));
        // Each table of the fresh database must have the same column set in the upgraded one, with
        // the table name as message; a table the upgrade never creates reads as an empty set and
        // fails.
        try (Cursor c = fresh.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null)) {
            while (c.moveToNext()) assertEquals(c.getString(0), columns(fresh, c.getString(0)), columns(old, c.getString(0)));
        }
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new TreeSet<>();
        // Column 1 of the table_info rows is the column name; the TreeSet makes the comparison
        // ignore column order.
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }

    @Test
    public void preferenceOfOneProfileIsNotReadUnderAnother() {
        ProfilePreferences prefs = ProfilePreferences.getInstance();
        prefs.setActiveProfile(2);
        // A profile other than 0 reads and writes under the key with its number appended.
        assertEquals("edittext_host_internal_2", prefs.resolveKey("edittext_host_internal"));
        // Nothing is stored yet under the profile-2 key, so the default comes back.
        assertEquals("", prefs.getStringPref("edittext_host_internal", ""));
        prefs.setStringPref("edittext_host_internal", "receiver2");
        prefs.setActiveProfile(0);
        // Profile 0 still sees its own host; the write under profile 2 went to the suffixed key
        // only.
        assertEquals("127.0.0.1", prefs.getStringPref("edittext_host_internal", ""));
        // Reads another profile's value without switching the active profile.
        assertEquals("receiver2", prefs.getStringForProfile("edittext_host_internal", "", 2));
        // A value set for all profiles is read under the default profile 0 too
        prefs.setStringForAllProfiles("edittext_host_internal", "receiver3");
        assertEquals("receiver3", prefs.getStringPref("edittext_host_internal", ""));
    }

    @Test
    public void backupRestoresPreferencesAndSearchRequests() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The backup file is written to storage, which needs this permission on the application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProfilePreferences prefs = ProfilePreferences.getInstance();
        DatabaseHelper database = AppSettings.getInstance().database;
        prefs.setStringPref("edittext_movie_dir", "/media/hdd/movie/");
        prefs.setBooleanPref("check_show_genre", false);
        EpgSearchQuery query = new EpgSearchQuery();
        query.title3 = "Crime";
        query.channel2 = "Tatort";
        query.genres.add("16");
        query.channelRefs.add(ARD);
        // One search request with a title, channel, genre and channel reference is stored before
        // the backup.
        database.saveSearchRequests(Collections.singletonList(query), false, 0);
        backupOrRestore(activity, true);

        // Changed after the backup, so the asserts can only pass if the restore brings the old
        // values back.
        prefs.setStringPref("edittext_movie_dir", "/media/usb/");
        prefs.setBooleanPref("check_show_genre", true);
        database.saveSearchRequests(Collections.<EpgSearchQuery>emptyList(), false, 0);
        backupOrRestore(activity, false);

        assertEquals("/media/hdd/movie/", prefs.getStringPref("edittext_movie_dir", ""));
        assertEquals(false, prefs.getBooleanPref("check_show_genre", true));
        // The search requests come back through getAutoTimers, with genres and channel references
        // intact.
        List<EpgSearchQuery> restored = database.getAutoTimers();
        assertEquals(1, restored.size());
        assertEquals("Crime", restored.get(0).title3);
        assertEquals("Tatort", restored.get(0).channel2);
        assertEquals(Collections.singletonList("16"), restored.get(0).genres);
        assertEquals(Collections.singletonList(ARD), restored.get(0).getChannelIds());
    }

    /** As the backup screen runs it, with settings and search requests chosen. */
    private static void backupOrRestore(Activity activity, boolean backup) {
        // Builds the task as the backup screen does and runs doInBackground on the test thread, so
        // the file work is done when it returns; success reports the outcome.
        BackupRestoreDialogFragment screen = new BackupRestoreDialogFragment();
        screen.setActivity(activity);
        screen.isBackup = backup;
        BackupManager options = new BackupManager("dreamEPGBackup.bkp");
        // Both flags are set for backup and restore alike, so the same parts are written and read.
        options.restorePrefs = true;
        options.searchRequestsEnabled = true;
        // An inner class, so it is created through the screen instance.
        BackupRestoreDialogFragment.BackupRestoreTask task = screen.new BackupRestoreTask(screen, options, options.fileName);
        task.doInBackground();
        assertTrue(task.success);
    }
}

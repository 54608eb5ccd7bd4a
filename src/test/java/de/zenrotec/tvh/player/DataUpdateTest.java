/*
 * Runs the background data update the way the app starts it and checks what it leaves behind.
 * runDataUpdate builds BackgroundService with every update step switched on, records each property
 * event AppSettings fires, and drives the main looper until DATA_UPDATE_FINISHED has arrived and
 * TaskManager's background runner has stopped. The tests check the order of the step events and
 * the rows written, the profile extras the alarm receiver passes to the service, and which events
 * saveEvents drops. The other test classes call runDataUpdate and count to start from a filled
 * database.
 */
package de.zenrotec.tvh.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.billing.ProfilePreferences;
import app.data.EpgItem;
import app.data.Program;
import app.enigma2.AppSettings;
import app.task.TaskManager;
import de.zenrotec.dreamepg.AlarmReceiver;
import de.zenrotec.dreamepg.BackgroundService;

/** The data update, started as the update dialog starts it, runs its steps against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataUpdateTest {
    /**
     * JUnit applies this rule around every test, so each one runs with its own ReceiverRule set up
     * before and taken down after.
     */
    @Rule
    public ReceiverRule receiver = new ReceiverRule(true);

    @Test
    public void updateRunsItsStepsInOrderAndFillsTheDatabase() throws Exception {
        List<String> events = runDataUpdate();
        // indexOf gives -1 for an event that never arrived.
        int bouquets = events.indexOf("BOUQUET_DATA_AVAILABLE"), epg = events.indexOf("EPG_SINGLE_DATA_AVAILABLE");
        int timers = events.indexOf("TIMER_DATA_AVAILABLE"), movies = events.indexOf("MOVIE_DATA_AVAILABLE");
        // The chain requires the bouquet event to exist and each later step to come strictly after
        // the one before it. A missing later event gives -1, which is below the earlier index, so
        // the chain fails. The whole event list is the message, so a failure shows the order
        // actually received.
        assertTrue(events.toString(), 0 <= bouquets && bouquets < epg && epg < timers && timers < movies
                && movies < events.indexOf("DATA_UPDATE_FINISHED"));
        // The runDataUpdate listener adds this entry when DATA_UPDATE_FINISHED fires, so the check
        // is on the notification's progress at that moment.
        assertTrue(events.contains("progress 100"));

        // Reads through the same AppSettings instance the update wrote to, so the counts see its
        // rows.
        SQLiteDatabase db = AppSettings.getInstanceWithContext(RuntimeEnvironment.getApplication()).database.getReadableDatabase();
        assertEquals(3, count(db, "select * from bouquets"));
        assertEquals(3, count(db, "select * from services where bouquet = 'Favourites'"));
        assertTrue(count(db, "select * from events where title = 'Sportstudio' and servicename = 'ZDF HD'") > 0);
        assertEquals(1, count(db, "select * from timer where title = 'heute journal'"));
        assertEquals(1, count(db, "select * from movies where title = 'Tatort'"));
    }

    @Test
    public void scheduledUpdateRunsUnderProfile0AndNamesTheProfileToSwitchBackTo() {
        Context context = RuntimeEnvironment.getApplication();
        // Profile 2 is active when the alarm fires, so the extras can show that the update uses a
        // different profile from the one that was active.
        ProfilePreferences.initialize(context).setActiveProfile(2);
        new AlarmReceiver().onReceive(context, new Intent());
        // Robolectric records each service start on the application's shadow, and this reads back
        // the intent the receiver started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("0", started.getStringExtra("PROFILE_USED"));
        assertEquals("2", started.getStringExtra("PROFILE_BEFORE"));
    }

    @Test
    public void eventsOfAServiceAreSavedWithoutAStartAndWithoutOneThatEndsInsideAnother() {
        AppSettings settings = AppSettings.getInstanceWithContext(RuntimeEnvironment.getApplication());
        // Loads the bouquets first, so the first bouquet has a service to attach the events to.
        settings.saveBouquets(0, false, false, null);
        EpgItem service = settings.getBouquets().get(0).getShownItems().get(0);
        // One hour in milliseconds.
        long hour = 3600000, now = System.currentTimeMillis();
        List<Program> events = new ArrayList<>();
        // First pass, while the list is empty: no start and an end at now + 3 h. Second pass:
        // start at now + 1 h and end at now + 2 h, so the second event ends within the first one's
        // time.
        for (String title : new String[] {"Without start", "Inside"}) {
            Program event = new Program();
            // The queries below match this value in the title column, so it is the value saved as
            // the title.
            event.setChannelName(title);
            event.startTime = events.isEmpty() ? null : new Date(now + hour);
            event.endTime = new Date(now + (events.isEmpty() ? 3 : 2) * hour);
            events.add(event);
        }
        settings.database.saveEvents(events, service, 0, false, false, false);
        SQLiteDatabase db = settings.database.database;
        // The save must not leave a transaction open on the shared database.
        assertFalse(db.inTransaction());
        assertTrue(count(db, "select * from events where title = 'Without start'") > 0);
        // Besides the dropped "Inside" event, no row may be saved without a title.
        assertEquals(0, count(db, "select * from events where title is null or title = 'Inside'"));
    }

    /**
     * Starts the update as the update dialog does, after the bouquets were loaded as the wizard's
     * connection step loads them, and waits for DATA_UPDATE_FINISHED and then for the task runner
     * that ran the update to end, so the finish step's rescheduling of the alarms is over too.
     * Returns the property events in order, with the update notification's progress when the
     * update finished.
     */
    static List<String> runDataUpdate() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // A copy-on-write list lets the polling loop read the list while the listener adds to it.
        List<String> events = new CopyOnWriteArrayList<>();
        Intent intent = new Intent(context, BackgroundService.class).putExtra("UPDATE_BOUQUETS", true)
                .putExtra("UPDATE_EPG", true).putExtra("UPDATE_TIMER", true).putExtra("UPDATE_MOVIES", true)
                .putExtra("Favourites", true).putExtra("Culture", true);
        // buildService only creates the controller; onCreate runs later through create().
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, intent);
        // The listener is registered before the service starts, so no step event is missed. Its
        // lambda reads service.get() only once the update has finished.
        AppSettings.getInstanceWithContext(context).addPropertyListener(e -> {
            events.add(e.getPropertyName());
            if ("DATA_UPDATE_FINISHED".equals(e.getPropertyName())) {
                events.add("progress " + service.get().notificationBuilder.build().extras.getInt(Notification.EXTRA_PROGRESS));
            }
        });
        // Loads the bouquets before starting the service, as the wizard's connection step does.
        AppSettings.getInstanceWithContext(context).saveBouquets(0, false, false, null);
        service.create().startCommand(0, 1);
        // At most 600 passes, each running pending main-looper tasks and sleeping 50 ms, so the
        // wait is about 30 s plus the work itself. The loop ends early once the finish event is in
        // and the background runner is idle.
        for (int i = 0; i < 600 && (!events.contains("DATA_UPDATE_FINISHED") || TaskManager.instance.backgroundRunning); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // A timeout fails the test here instead of returning a partial event list.
        assertTrue(events.contains("DATA_UPDATE_FINISHED") && !TaskManager.instance.backgroundRunning);
        // A last idle runs whatever the final step posted to the main thread.
        ShadowLooper.idleMainLooper();
        return events;
    }

    /**
     * Returns the number of rows the query yields; try-with-resources closes the cursor even when
     * getCount throws.
     */
    static int count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.getCount();
        }
    }
}

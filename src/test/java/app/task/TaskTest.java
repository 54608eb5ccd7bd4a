/*
 * Drives real task classes through TaskManager against the receiver that ReceiverRule serves, and
 * observes them only as the app does: through AppSettings property events collected in events,
 * through the local database, and through the receiver's own HTTP answers. run queues a task and
 * blocks, pumping the main looper, until TASK_COMPLETED_DO_AFTER carries that task; tests whose
 * task queues a follow-up task wait on that one by name instead.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.data.EpgItem;
import app.data.Program;
import app.data.Reminder;
import app.data.ServiceList;
import app.enigma2.AppSettings;
import app.timer.edit.TimerModel;
import de.zenrotec.tvh.player.ReceiverRule;

/** Tasks queued through TaskManager as the screens queue them, against the stand-in receiver. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    @Rule
    public ReceiverRule rule = new ReceiverRule(false);

    /**
     * Events arrive from the task manager while the test thread iterates the list in fired and
     * completed; copy-on-write iteration never throws a concurrent modification error.
     */
    final List<PropertyChangeEvent> events = new CopyOnWriteArrayList<>();
    Activity screen;
    AppSettings settings;

    @Before
    public void setUp() {
        screen = Robolectric.setupActivity(Activity.class);
        settings = AppSettings.getInstanceWithContext(screen);
        // after the task manager's own listener, so a result seen here has been handed to the screen
        TaskManager.getInstance(screen);
        settings.addPropertyListener(events::add);
    }

    /**
     * Polls up to 300 times with 50 ms sleeps, about 15 s, idling the main looper each round so
     * results posted to it get delivered; the last idle and the assertion make a timeout fail the
     * test.
     */
    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    boolean fired(String name, Object value) {
        for (PropertyChangeEvent e : events) {
            // A null value matches any event of that name; otherwise the new value must be equal
            // to it.
            if (name.equals(e.getPropertyName()) && (value == null || value.equals(e.getNewValue()))) return true;
        }
        return false;
    }

    boolean completed(String taskName) {
        for (PropertyChangeEvent e : events) {
            // Matches by task name; the new value of this event is cast to Task.
            if ("TASK_COMPLETED_DO_AFTER".equals(e.getPropertyName()) && ((Task) e.getNewValue()).getName().equals(taskName)) return true;
        }
        return false;
    }

    /** Queues the task as a screen does and waits until its result reached the listener. */
    Task run(Task task) throws InterruptedException {
        TaskManager.getInstance(screen).addTask(task);
        await(() -> fired("TASK_COMPLETED_DO_AFTER", task));
        return task;
    }

    String get(String path) throws Exception {
        // Reads the receiver's answer directly, to check state the app should have changed there.
        return new String(new URL("http://127.0.0.1:" + rule.receiver.getHttpPort() + path).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    ServiceList loadBouquets() throws InterruptedException {
        run(new BouquetChangeAction("Bouquet Update", Task.Priority.BACKGROUND, false));
        // Only the first bouquet after the update is returned.
        return settings.getBouquets().get(0);
    }

    Program instantRecord(int minutes) {
        Program event = new Program();
        event.setChannelName("Instant record");
        event.setStartTime(new Date());
        // A negative minutes value puts the end before the start: -30 ends 1,800,000 ms before
        // now.
        event.setEndTime(new Date(System.currentTimeMillis() + minutes * 60000L));
        event.setServiceName("ZDF HD");
        event.setServiceRef("ch2");
        return event;
    }

    @Test
    public void dataUpdateOfOneBouquetFillsTheEventsTable() throws Exception {
        ServiceList bouquet = loadBouquets();
        run(new NotificationTask("EPG Update " + bouquet.getChannelName(), Task.Priority.BACKGROUND, bouquet, false, false, false, null, 3, -1));
        run(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED", Task.Priority.BACKGROUND, false, -1));
        assertTrue(fired("DATA_UPDATE_FINISHED", null));
        try (Cursor c = settings.database.database.rawQuery("SELECT title FROM events WHERE bouquet = ? AND eventid IS NOT NULL",
                new String[] {"Favourites"})) {
            // Seven rows with an event id must have been stored for that bouquet.
            assertEquals(7, c.getCount());
        }
    }

    @Test
    public void timerIsAddedThenDeleted() throws Exception {
        Program event = instantRecord(30);
        assertTrue(run(new TimerAddTask("Add timer", Task.Priority.NORMAL_BEFORE, event, false, true)).isSuccessful());
        assertTrue(get("/api/dvr/entry/grid_upcoming").contains("Instant record"));
        // The app's own timer list catches up after the task reports, so this waits rather than
        // asserts.
        await(() -> settings.findMatchingTimer(event) != null);

        TimerModel timer = settings.findMatchingTimer(event);
        // Deletion is fed the timer's recording form, and TIMER_REMOVED must carry that same
        // object.
        Program entry = timer.toRecording();
        assertTrue(run(new TimerDeleteTask("Delete timer", Task.Priority.NORMAL_BEFORE, entry, false)).isSuccessful());
        assertFalse(get("/api/dvr/entry/grid_upcoming").contains("Instant record"));
        assertTrue(fired("TIMER_REMOVED", entry));
        assertNull(settings.findMatchingTimer(event));
    }

    @Test
    public void refusedTimerIsReportedToTheUser() throws Exception {
        Program event = instantRecord(-30);
        // Ending before it starts, the timer is refused: the task fails, a dialog is left showing,
        // and no timer is listed.
        assertFalse(run(new TimerAddTask("Add timer", Task.Priority.NORMAL_BEFORE, event, false)).isSuccessful());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(settings.findMatchingTimer(event));
    }

    @Test
    public void zapAnnouncesTheService() throws Exception {
        EpgItem service = loadBouquets().getShownItems().get(1);
        // Index 1 is the bouquet's second shown service; ACTIVE_SERVICE_INFORMATION must carry
        // that item.
        assertTrue(run(new ZapAction("Zap", Task.Priority.NORMAL, service, false)).isSuccessful());
        assertTrue(fired("ACTIVE_SERVICE_INFORMATION", service));
    }

    @Test
    public void remoteKeyReachesTheReceiver() throws Exception {
        assertTrue(run(new RemoteButtonTask("Remotekey Power", Task.Priority.NORMAL, new Reminder("Power", "116"), null)).isSuccessful());
        assertTrue(fired("CONTROL_REMOTE_FINISHED", null));
        // The key is checked on the receiver: its power state page must report standby.
        assertTrue(get("/web/powerstate").contains("<e2instandby>true"));
    }

    @Test
    public void bouquetIsRenamed() throws Exception {
        ServiceList bouquet = loadBouquets();
        // Not run(), because the completion that matters is the bouquet update the rename queues.
        TaskManager.getInstance(screen).addTask(new PlaylistEditAction("Rename", Task.Priority.HIGH, "Lieblinge", null, 0, bouquet.getServiceRef(), null, true));
        // the rename queues a bouquet update, whose result comes back through the listener
        await(() -> completed("Bouquet update"));
        assertEquals("Lieblinge", settings.getBouquets().get(0).getChannelName());
        assertTrue(get("/api/channeltag/grid").contains("\"Lieblinge\""));
    }

    @Test
    public void recordingIsRenamed() throws Exception {
        run(new RecordingsUpdateTask("Movie update", Task.Priority.NORMAL, "/media/hdd/movie/series/", false));
        Program movie = settings.database.getMovieByTitleAndTime("heute", null);
        TaskManager.getInstance(screen).addTask(new MovieRenameAction("Rename movie", Task.Priority.HIGH, movie.getExtraInfo(), movie.getExtra(),
                movie.getChannelName(), "heute journal"));
        // Both the rename event and the follow-up movie update must have arrived before the file
        // is read.
        await(() -> fired("MOVIE_RENAMED", "heute journal") && completed("Movie update source"));
        String meta = new String(Files.readAllBytes(rule.receiver.getRoot().resolve("media/hdd/movie/series/20240102 1900 - ZDF HD - heute.ts.meta")),
                StandardCharsets.UTF_8);
        // The new title must stand on a line of its own in the recording's .meta file.
        assertTrue(meta.contains("\nheute journal\n"));
    }
}

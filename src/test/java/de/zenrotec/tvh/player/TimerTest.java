/*
 * Robolectric tests that drive timers through MainActivityPlayer's screens and then check what the
 * receiver holds. Each test first runs DataUpdateTest.runDataUpdate and then launch, which builds
 * the activity and records every AppSettings property change into events; the other helpers need
 * the activity field that launch sets. The helpers open drawer entries, long-press list rows,
 * press menu items and confirm dialogs, running the main looper after each step. Results are read
 * back over HTTP from the receiver's grid_upcoming list through timers(). Because background tasks
 * finish on their own threads, await polls a condition for up to about ten seconds.
 */
package de.zenrotec.tvh.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.billing.MainActivity;
import app.data.Program;
import app.enigma2.AppSettings;
import app.epg.single.EpgSingleFragment;
import app.task.Task;
import app.task.TaskManager;
import app.task.TimerEditTask;
import app.timer.edit.TimerEditFragment;
import app.timer.edit.TimerFragment;
import app.timer.edit.TimerTabsFragment;
import de.zenrotec.dreamepg.MainActivityPlayer;
import de.zenrotec.dreamepg.NotificationAlarmReceiver;

/** Timers from the launcher's screens after a data update, against the stand-in receiver. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    /**
     * Supplies the receiver whose HTTP port timers() reads.
     */
    @Rule
    public ReceiverRule receiver = new ReceiverRule(true);

    private MainActivityPlayer activity;
    /**
     * Entries read "propertyName=newValue". The listener can add to the list from task threads
     * while the test loops stream or print it, and a copy-on-write list lets both run without a
     * ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /** The device speaks English while the app writes its dates in German, its default language. */
    @Test
    @Config(qualifiers = "en")
    public void editorSavesTheTimesChosenWhateverTheDeviceLocale() throws Exception {
        DataUpdateTest.runDataUpdate();
        launch(null);
        open(R.id.drawer_single, EpgSingleFragment.class);
        select(screen(), "Tagesthemen");
        menu(R.id.menu_record);
        awaitEditor();
        // An offset field left empty keeps the offset it had
        Integer after = TimerEditFragment.cachedTimer.endPadding;
        editor().getView().findViewById(R.id.textViewOffsetAfter).performClick();
        AlertDialog offset = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) Screens.find(offset.getWindow().getDecorView(), view -> view instanceof EditText)).setText("");
        offset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // after was read before the dialog opened, so equality shows that pressing OK on a blank
        // field left endPadding as it was.
        assertEquals(after, TimerEditFragment.cachedTimer.endPadding);
        Date start = editor().getTimer().getStartTime();
        // The end chosen in the pickers, half an hour after the one the editor proposes.
        Date end = new Date(editor().getTimer().getEndTime().getTime() + 30 * 60000L);
        // Both callbacks get the same Date, the proposed end plus 30 × 60000 ms = 1,800,000 ms
        // (half an hour), as the date and the time picker would each report it.
        editor().onDateSelected(end, R.id.textViewEndDate);
        editor().onTimeChosen(end, R.id.textViewEndTime);
        menu(R.id.menu_timer_save);
        // The data update leaves one timer at the receiver, so the saved one makes two, and the
        // next line expects it at index 1.
        await(() -> timers().size() == 2);
        JsonObject timer = timers().get(1);
        // The receiver keys titles by language, and this one is read under "ger".
        assertEquals("Tagesthemen", timer.getAsJsonObject("title").get("ger").getAsString());
        // The receiver stores whole seconds, so the milliseconds are divided by 1000; for example
        // 1,700,000,000,500 ms becomes 1,700,000,000.
        assertEquals(start.getTime() / 1000, timer.get("start").getAsLong());
        assertEquals(end.getTime() / 1000, timer.get("stop").getAsLong());
    }

    @Test
    public void confirmDialogsShowTitlesAndDeletedTimersLeaveTheListAtOnce() throws Exception {
        DataUpdateTest.runDataUpdate();
        launch(null);
        open(R.id.drawer_single, EpgSingleFragment.class);
        select(screen(), "Tagesthemen");
        select(screen(), "Tagesschau extra");
        menu(R.id.menu_record);
        // Two rows were selected, so the dialog lists both titles, numbered in selection order.
        confirm("1. Tagesthemen (", "2. Tagesschau extra (");
        // Three timers: the one from the data update plus the two recorded here.
        await(() -> timers().size() == 3);

        open(R.id.drawer_timer, TimerFragment.class);
        await(() -> texts().contains("|Tagesschau extra|"));
        menu(R.id.menu_select_all);
        menu(R.id.menu_timer_delete);
        // The receiver answers the three removals before the screen takes them in, and the list's
        // reload for the first one reads the timers before the other two reach the screen.
        await(() -> !TaskManager.getInstance(activity).backgroundRunning);
        // All three selected timers must be listed in the delete dialog before OK is pressed.
        confirm("Tatort (", "Tagesthemen (", "Tagesschau extra (");
        // Runs main-looper tasks one at a time, and only until the confirmed deletions reach
        // TaskManager as background tasks, so that no later main-thread work runs yet.
        while (TaskManager.getInstance(activity).backgroundTasks.isEmpty()) {
            shadowMainLooper().runOneTask();
        }
        // Sleeps without running the main looper until three TimerDeleteTask completions are
        // reported, so all three removals finish at the receiver before the screen reacts to any
        // of them.
        while (events.stream().filter(e -> e.startsWith("TASK_COMPLETED_DO_AFTER=app.task.TimerDeleteTask")).count() < 3) {
            Thread.sleep(10);
        }
        // Only now does the main looper run, one task at a time, until the screen reports
        // TIMER_REMOVED.
        while (!events.toString().contains("TIMER_REMOVED")) {
            shadowMainLooper().runOneTask();
        }
        // events.toString() gives "[a, b, ...]", so the pattern requires TIMER_COUNT_TIMER to come
        // after TIMER_REMOVED in the order the events arrived.
        while (!events.toString().matches(".*TIMER_REMOVED.*TIMER_COUNT_TIMER.*")) {
            Thread.sleep(10);
        }
        // Tatort's timer shows its description, Crime; the finished recording of Tatort stays.
        await(() -> timers().isEmpty() && !texts().contains("|Tagesthemen|") && !texts().contains("|Tagesschau extra|")
                && !texts().contains("|Crime|"));
    }

    /** A change in the editor, Disable and Enable each leave one timer at the receiver, the changed one. */
    @Test
    public void changedTimerReplacesTheOneItChanges() throws Exception {
        DataUpdateTest.runDataUpdate();
        launch(null);
        open(R.id.drawer_timer, TimerFragment.class);
        // Tatort's timer row shows its description, Crime, so this selects that timer.
        select(screen(), "Crime");
        menu(R.id.menu_timer_edit);
        awaitEditor();
        ((EditText) activity.findViewById(R.id.editTextTitleToolbar)).setText("Tatort Spezial");
        Date end = new Date(editor().getTimer().getEndTime().getTime() + 30 * 60000L);
        editor().onDateSelected(end, R.id.textViewEndDate);
        editor().onTimeChosen(end, R.id.textViewEndTime);
        menu(R.id.menu_timer_save);
        // Still only one timer, now with the new title, shows that the edit replaced the timer
        // instead of adding a second one.
        await(() -> timers().size() == 1 && "Tatort Spezial".equals(timers().get(0).getAsJsonObject("title").get("ger").getAsString()));
        assertEquals(end.getTime() / 1000, timers().get(0).get("stop").getAsLong());

        select(screen(), "Tatort Spezial");
        menu(R.id.menu_timer_disable);
        confirm("Tatort Spezial (");
        // The timer stays at the receiver with enabled false, so disabling changes it instead of
        // deleting it.
        await(() -> timers().size() == 1 && !timers().get(0).get("enabled").getAsBoolean());
        TimerFragment timerScreen = (TimerFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The disabled timer is listed on the disabled tab, so the pager is switched there and the
        // row is then looked up in that tab's own list view rather than in screen().
        timerScreen.pager.setCurrentItem(TimerTabsFragment.tabIndex(TimerTabsFragment.TimerTab.TIMER_DISABLED));
        select(timerScreen.pagerAdapter2.getCurrent().getListView(), "Tatort Spezial");
        menu(R.id.menu_timer_enable);
        confirm("Tatort Spezial (");
        await(() -> timers().size() == 1 && timers().get(0).get("enabled").getAsBoolean());
    }

    /** A change the receiver refuses leaves the timer it would change. */
    @Test
    public void refusedChangeKeepsTheTimer() throws Exception {
        DataUpdateTest.runDataUpdate();
        launch(null);
        // Takes the Tatort timer from the app's settings as a Program so it can serve as the
        // original of the change.
        Program original = AppSettings.getInstanceWithContext(activity).getTimers().stream()
                .filter(t -> "Tatort".equals(t.title)).findFirst().get().toRecording();
        Program refused = new Program(original);
        // Setting the end equal to the start gives a zero-length timer, the change this test
        // expects the receiver to refuse.
        refused.setEndTime(refused.getStartTime());
        Task change = new TimerEditTask("Change timer", Task.Priority.NORMAL_BEFORE, refused, original, false, false);
        TaskManager.getInstance(activity).addTask(change);
        // Completion is reported with the task itself as the new value, so the expected event text
        // is built from the task's string form.
        await(() -> events.contains("TASK_COMPLETED_DO_AFTER=" + change));
        assertFalse(change.isSuccessful());
        assertEquals(1, timers().size());
        // The receiver still holds the timer with uuid "t1", the one the refused change would have
        // replaced.
        assertEquals("t1", timers().get(0).get("uuid").getAsString());
    }

    @Test
    public void recordingNotificationOpensTheTimer() throws Exception {
        DataUpdateTest.runDataUpdate();
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The timer's own alarm, the first one for NotificationAlarmReceiver, whatever else is scheduled before it.
        Intent timerAlarm = shadowOf(alarms).getScheduledAlarms().stream().sorted()
                .map(alarm -> shadowOf(alarm.operation).getSavedIntent())
                .filter(intent -> new ComponentName(context, NotificationAlarmReceiver.class).equals(intent.getComponent()))
                .findFirst().get();
        // Delivers the alarm by calling the receiver directly with the saved intent, instead of
        // advancing the clock to its trigger time.
        new NotificationAlarmReceiver().onReceive(context, timerAlarm);
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // Starts the activity with the notification's content intent, as tapping the notification
        // would.
        launch(shadowOf(shown.contentIntent).getSavedIntent());
        awaitEditor();
        assertEquals("Tatort", ((EditText) activity.findViewById(R.id.editTextTitleToolbar)).getText().toString());
    }

    /** Starts the launcher activity, after a data update, as the launcher or a notification starts it. */
    private void launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivityPlayer.class, intent).setup().get();
        // The listener is added after setup(), so property changes made while the activity was
        // being created are not recorded in events.
        AppSettings.getInstanceWithContext(activity).addPropertyListener(e -> events.add(e.getPropertyName() + "=" + e.getNewValue()));
    }

    /** Waits until the timer editor is shown. */
    private void awaitEditor() throws InterruptedException {
        // The view check is part of the wait because callers go on to find views in
        // editor().getView().
        await(() -> MainActivity.currentFragment instanceof TimerEditFragment && editor().getView() != null);
    }

    private TimerEditFragment editor() {
        return (TimerEditFragment) MainActivity.currentFragment;
    }

    private void open(int drawerItem, Class<?> screen) throws InterruptedException {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        // Waits until the fragment container holds an instance of the requested class.
        await(() -> screen.isInstance(activity.getFragmentManager().findFragmentById(R.id.fragmentContainer)));
    }

    private View screen() {
        return activity.findViewById(R.id.fragmentContainer);
    }

    /** Long-presses the list row that shows the title, as a user selects it. */
    private void select(View list, String title) throws InterruptedException {
        // Screens.find gives null until a view showing the title exists, which can be after a
        // background load.
        await(() -> Screens.find(list, title) != null);
        View row = Screens.find(list, title);
        // Climbs from the text view to its first long-clickable ancestor, the list row that takes
        // the long press.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        // Runs the main looper so the selection the long press starts is in place before the next
        // step.
        ShadowLooper.idleMainLooper();
    }

    /** Taps an action bar item; the action modes hand their items to the activity the same way. */
    private void menu(int item) {
        // The RoboMenuItem carries only the id, which is all the activity's handler is given.
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        ShadowLooper.idleMainLooper();
    }

    /** Checks the shown confirm dialog lists the texts, then presses OK. */
    private void confirm(String... texts) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        for (String text : texts) {
            // Passing the whole message as the assertion message shows the dialog's actual text
            // when a title is missing.
            assertTrue(message, message.contains(text));
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The timers the stand-in holds, as its upcoming grid lists them. */
    private List<JsonObject> timers() {
        List<JsonObject> timers = new ArrayList<>();
        try {
            // Reads the upcoming timers over plain HTTP from the local receiver on the port the
            // rule opened.
            URL grid = new URL("http://127.0.0.1:" + receiver.receiver.getHttpPort() + "/api/dvr/entry/grid_upcoming");
            JsonParser.parseString(new String(grid.openStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("entries").forEach(e -> timers.add(e.getAsJsonObject()));
        } catch (Exception e) {
            // Any read or parse failure becomes an AssertionError, an unchecked error, so the
            // BooleanSupplier lambdas passed to await can call timers().
            throw new AssertionError(e);
        }
        return timers;
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds; each round first runs the main looper so
        // posted UI work keeps moving while background tasks finish.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The condition is checked once more, so a timeout fails here with an assertion error.
        assertTrue(done.getAsBoolean());
    }

    private String texts() {
        return Screens.texts(screen());
    }
}

/*
 * Opens screens of the app after runDataUpdate has filled the database and checks the event detail
 * each one leads to. The tests open Live TV, the movie list, the Single view and the bouquet
 * editor, then tap rows into EventDetailFragment and check its menu, the player it starts and the
 * stream requests it sends. openSection performs a drawer item and waits for a text. openDetail
 * taps a row and waits for the detail's title and a toolbar item. streamToTv chooses the Android
 * TV menu item and takes the first request the AndroidTvStub received. Screens.await, find and tap
 * do the polling and the view search.
 */
package de.zenrotec.tvh.player;

import static de.zenrotec.tvh.player.Screens.await;
import static de.zenrotec.tvh.player.Screens.find;
import static de.zenrotec.tvh.player.Screens.tap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.billing.MainActivity;
import app.billing.ProfilePreferences;
import app.bouquet.BouquetListFragment;
import app.livetv.LiveTvFragment;
import app.ui.detail.EventDetailFragment;
import de.zenrotec.dreamepg.MainActivityPlayer;
import de.zenrotec.dreamepg.PlayerVideoActivity;
import stubs.receiver.AndroidTvStub;

/** Lists that reload through their refresh tasks, and the event detail opened from a row. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    /**
     * Every test runs inside a fresh ReceiverRule.
     */
    @Rule
    public ReceiverRule receiver = new ReceiverRule(true);

    @Test
    public void liveTvListStaysUpPastARefreshAndARowOpensItsDetailWithItsMenu() throws Exception {
        DataUpdateTest.runDataUpdate();
        MainActivityPlayer activity = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        View container = activity.findViewById(R.id.fragmentContainer);
        // The Live TV list must show the event before its refresh is tested.
        assertTrue(await(activity, () -> find(container, "Tagesschau extra") != null));

        // A page more than a minute old is reloaded when the screen refreshes.
        LiveTvFragment.lastUpdateTimes.replaceAll((page, time) -> time - 61000);
        ((LiveTvFragment) activity.getCurrentFragment()).refreshData();
        // Advances the main looper by one second, so delayed tasks posted by the refresh run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The condition never holds, so await runs its full wait and lets the reload end. Its
        // result is ignored.
        await(activity, () -> false);
        assertNotNull(find(container, "Tagesschau extra"));

        // An event's detail carries the record item.
        openDetail(activity, "Tagesschau extra", R.id.menu_record);

        // The detail's stream opens the player, whose channel list lists the bouquet's channels.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_stream));
        // Waits until the activity has recorded a started activity, the player's intent.
        assertTrue(await(activity, () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null));
        // getNextStartedActivity consumes the recorded intent, and the player is built from it.
        ActivityController<PlayerVideoActivity> controller = Robolectric.buildActivity(PlayerVideoActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup();
        PlayerVideoActivity player = controller.get();
        player.findViewById(R.id.imageChannelUp).performClick();
        // The channels are checked once the channel-up button has been clicked.
        ListView channels = player.findViewById(R.id.ListViewChannels);
        assertTrue(await(player, () -> find(channels, "Das Erste HD") != null && find(channels, "ZDF HD") != null));
        // Leaving the player ends its clock timer.
        controller.close();
    }

    @Test
    public void aRecordingOpensItsDetailWithItsMenuAndLeavesItselfOutOfItsRecordings() throws Exception {
        DataUpdateTest.runDataUpdate();
        MainActivityPlayer activity = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        // The recording's description is what shows that the movie list has loaded.
        openSection(activity, R.id.drawer_movie, "A case in Cologne.");
        // A recording's detail carries the download item instead of the record item.
        openDetail(activity, "Tatort", R.id.menu_movie_download);
        // Its recordings tab leaves the recording itself out.
        assertTrue(await(activity, () -> find(activity.findViewById(R.id.fragmentContainer), activity.getString(R.string.no_movies_found)) != null));
    }

    @Test
    public void anEventsDetailListsTheRecordingsOfItsTitle() throws Exception {
        DataUpdateTest.runDataUpdate();
        MainActivityPlayer activity = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        // The Single view lists Tatort as an event.
        openSection(activity, R.id.drawer_single, "Tatort");
        openDetail(activity, "Tatort", R.id.menu_record);
        // The event's detail lists the recording with the same title, found by its description.
        assertTrue(await(activity, () -> find(activity.findViewById(R.id.fragmentContainer), "A case in Cologne.") != null));
    }

    @Test
    public void theDetailsOfAnEventAndOfARecordingStreamToTheSetUpAndroidTv() throws Exception {
        // The app is pointed at the port the stub listens on, read back with getPort.
        AndroidTvStub tv = AndroidTvStub.start(0);
        try {
            // What the Android TV setup stores at its end.
            ProfilePreferences prefs = ProfilePreferences.initialize(RuntimeEnvironment.getApplication());
            prefs.setStringPref("androidtv_port", String.valueOf(tv.getPort()));
            prefs.setStringPref("DEVICES_INSTALLED", "127.0.0.1");
            prefs.setStringPref("DEVICES_INSTALLED_NAMES", "Living room");
            DataUpdateTest.runDataUpdate();
            MainActivityPlayer activity = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
            assertTrue(await(activity, () -> find(activity.findViewById(R.id.fragmentContainer), "Tagesschau extra") != null));
            openDetail(activity, "Tagesschau extra", R.id.menu_record);
            // The request names the service by its reference and encodes the title's space as %20.
            assertEquals("/stream?ref=ch1&title=Tagesschau%20extra", streamToTv(activity, tv));

            openSection(activity, R.id.drawer_movie, "A case in Cologne.");
            openDetail(activity, "Tatort", R.id.menu_movie_download);
            // A Tvheadend receiver names the recording by its id.
            String file = activity.getCurrentFragment().getCurrentEvent().getExtra();
            // The recording's id is read from the current detail's event, so the expected path
            // follows whatever id the update stored.
            assertEquals("/stream?file=" + file + "&title=Tatort", streamToTv(activity, tv));
        } finally {
            // Stops the stub even when an assertion has failed.
            tv.stop();
        }
    }

    /** Chooses the detail's "Streaming to Living room" and returns the TV's request to play the stream. */
    private static String streamToTv(MainActivity activity, AndroidTvStub tv) throws InterruptedException {
        // The item with id 4000 must carry the name stored in DEVICES_INSTALLED_NAMES.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(4000);
        assertEquals("Streaming to Living room", String.valueOf(item.getTitle()));
        activity.onOptionsItemSelected(item);
        // await's result is ignored. When no request arrives, null is returned and the caller's
        // assertEquals fails and shows the expected path.
        await(activity, () -> !tv.requests.isEmpty());
        // Removing the request leaves the list empty, so the next call sees only its own request.
        return tv.requests.isEmpty() ? null : tv.requests.remove(0);
    }

    @Test
    public void theBouquetEditorListsTheBouquets() throws Exception {
        DataUpdateTest.runDataUpdate();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Navigates by the position the activity looks up for the editor's class name, not through
        // the drawer.
        activity.navigateTo(activity.getPositionForClassName(BouquetListFragment.class.getName()), false, false);
        // Both bouquets loaded by the update must be listed.
        assertTrue(await(activity, () -> find(activity.findViewById(R.id.fragmentContainer), "Culture") != null
                && find(activity.findViewById(R.id.fragmentContainer), "Favourites") != null));
        assertTrue(activity.getCurrentFragment() instanceof BouquetListFragment);

        // A bouquet opens its channels.
        tap(activity, "Culture");
        // The Culture bouquet's channel shows once the bouquet is opened.
        assertTrue(await(activity, () -> find(activity.findViewById(R.id.fragmentContainer), "arte HD") != null));
    }

    /** Opens the drawer's section and waits until it shows the text. */
    private static void openSection(MainActivity activity, int drawerItem, String shown) throws InterruptedException {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        // The expected text is the message, so a failure names the section's missing text.
        assertTrue(shown, await(activity, () -> find(activity.findViewById(R.id.fragmentContainer), shown) != null));
    }

    /** Taps the row that shows the title and checks the detail's title and the toolbar's menu. */
    private static void openDetail(MainActivity activity, String title, int menuItem) throws InterruptedException {
        // Opening the detail happens after this; everything else waits in await.
        tap(activity, title);
        // The toolbar's Menu object is taken once and checked inside the condition as the detail
        // fills it.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // All four parts must hold together. The title view is checked for null before its text is
        // read, and contentEquals compares the shown CharSequence without turning it into a String
        // first.
        assertTrue(title, await(activity, () -> activity.getCurrentFragment() instanceof EventDetailFragment
                && activity.findViewById(R.id.textViewEventTitle) != null
                && title.contentEquals(((TextView) activity.findViewById(R.id.textViewEventTitle)).getText())
                && menu.findItem(menuItem) != null));
    }
}

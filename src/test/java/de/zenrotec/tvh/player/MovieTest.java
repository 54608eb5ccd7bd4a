/*
 * Drives the player's Movies screen end to end under Robolectric. Each test runs a data update
 * against the receiver that ReceiverRule starts, builds MainActivityPlayer, opens Movies from the
 * drawer, and waits for a known text to appear. The tests then poll the UI through Screens.await,
 * which idles the main looper and draws the window between checks, so background loads can post
 * their results. The static MovieFragment.currentPage is shared across tests and is reset after
 * each one. The download test reads the receiver's file back from its root directory to compare
 * the bytes.
 */
package de.zenrotec.tvh.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;

import app.movie.adapter.MovieFragment;
import app.ui.detail.EventDetailFragment;
import de.zenrotec.dreamepg.DownloadServicePlayer;
import de.zenrotec.dreamepg.MainActivityPlayer;

/** Movies from the drawer after a data update: the receiver's locations, the sort menu and the download. */
@RunWith(RobolectricTestRunner.class)
public class MovieTest {
    /**
     * Built with setupComplete true, so the app skips the wizard and already knows the receiver's
     * movie folder. The rule also waits for the app's threads and fails the test if any outlive
     * it.
     */
    @Rule
    public ReceiverRule receiver = new ReceiverRule(true);

    /**
     * Set by openMovies, so each test must call that before it touches the activity.
     */
    private MainActivityPlayer activity;

    @Test
    public void eachLocationOfTheReceiverHasAPageWithItsRecordings() throws Exception {
        openMovies();
        ViewPager pager = activity.findViewById(R.id.viewpager_movie);
        // Waits until both location pages show their headings, so the adapter count checked below
        // reflects the loaded locations.
        assertTrue(Screens.await(activity, () -> Screens.find(pager, "Location: Default location") != null
                && Screens.find(pager, "Location: series") != null));
        // Three pages with indices 0 to 2, and the series location is the last one, at index 2.
        assertTrue(pager.getAdapter().getCount() == 3 && "series".contentEquals(pager.getAdapter().getPageTitle(2)));

        // The page reloads its location when it is shown, and keeps showing its recording.
        pager.setCurrentItem(2);
        // A condition that never holds makes await run all 200 rounds of about 50 ms each, roughly
        // ten seconds, which gives the page time to reload. The result is ignored.
        Screens.await(activity, () -> false);
        // The lookup relies on the page's list having the page index as its view id.
        ListView series = pager.findViewById(2);
        // heute is in series and Tatort is not, so the page shows only its own location's
        // recordings.
        assertTrue(Screens.find(series, "heute") != null && Screens.find(series, "Tatort") == null);

        // The folder icon's tree and the Locations dialog list them.
        activity.findViewById(R.id.icon_folder).performClick();
        // The tree container is looked up again on each poll, so it may be built after the click.
        assertTrue(Screens.await(activity, () -> Screens.find(activity.findViewById(R.id.treecontainer), "series") != null));
        activity.findViewById(R.id.icon_manage).performClick();
        // ShadowDialog's latest dialog is null until some dialog has shown, so it is checked
        // before its tree is searched.
        assertTrue(Screens.await(activity, () -> ShadowDialog.getLatestDialog() != null
                && Screens.find(ShadowDialog.getLatestDialog().findViewById(R.id.treecontainer), "Default location") != null
                && Screens.find(ShadowDialog.getLatestDialog().findViewById(R.id.treecontainer), "series") != null));
    }

    @Test
    public void eachSortEntryOrdersAsItSays() throws Exception {
        openMovies();
        // Page 0 lists both recordings. The list is captured once and reused for every sort entry.
        ListView all = ((ViewPager) activity.findViewById(R.id.viewpager_movie)).findViewById(0);
        assertTrue(Screens.await(activity, () -> Screens.find(all, "heute") != null));
        // Tatort is the older recording, and sorts first by title (upper case first).
        for (String[] entry : new String[][] {{"Oldest first", "Tatort"}, {"Title Z-A", "heute"}, {"Title A-Z", "Tatort"}, {"Newest first", "heute"}}) {
            // Each entry pairs a sort menu title with the recording expected in the top row. The
            // expected top row alternates between entries, so each selection must really reorder
            // the list. Selecting the sort item shows a PopupMenu that ShadowPopupMenu records as
            // the latest one.
            activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_sort_movie));
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // The entry is matched by title rather than by position. If no title matches, nothing
            // is clicked and the wait below fails.
            for (int i = 0; i < popup.getMenu().size(); i++) {
                MenuItem item = popup.getMenu().getItem(i);
                if (entry[0].contentEquals(item.getTitle())) {
                    // Calls the popup's click listener directly with the matching item, the same
                    // path a tap on that row takes.
                    Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                }
            }
            // The entry title is the assertion message, so a failure names the sort that did not
            // apply. A child count of two means both recordings are laid out.
            assertTrue(entry[0], Screens.await(activity, () -> all.getChildCount() == 2
                    && Screens.find(all.getChildAt(0), entry[1]) != null));
        }
    }

    @Test
    public void downloadFromTheDetailWritesTheRecordingToTheAppFolder() throws Exception {
        // The storage permission is granted up front so the download is not held at a permission
        // request.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openMovies();
        // Tapping the Tatort row opens its detail fragment.
        Screens.tap(activity, "Tatort");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The download item appears in the toolbar menu together with the detail, so the test
        // waits for it before using it.
        assertTrue(Screens.await(activity, () -> activity.getCurrentFragment() instanceof EventDetailFragment
                && toolbar.getMenu().findItem(R.id.menu_movie_download) != null));
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_movie_download));

        // The destination dialog: the app's folder, then OK.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 of the destination list is taken as the app's folder. Its text is a path, which
        // is used later to read the written file.
        String folder = (String) dialog.getListView().getAdapter().getItem(2);
        // Selects that row before OK, so the positive button applies this choice.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(2), 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The system starts the download service that the task asks for.
        assertTrue(Screens.await(activity, () -> Shadows.shadowOf(activity).peekNextStartedService() != null));
        // getNextStartedService removes the intent from the shadow's queue, after
        // peekNextStartedService has shown that one is there.
        Intent service = Shadows.shadowOf(activity).getNextStartedService();
        // Robolectric records started services without running them, so the service is built from
        // that intent and given one command with start id 1.
        Robolectric.buildService(DownloadServicePlayer.class, service).create().startCommand(0, 1);
        // The receiver's copy of the recording, read from its root directory, is the expected
        // content.
        byte[] recording = Files.readAllBytes(receiver.receiver.getRoot().resolve("media/hdd/movie/20240101 2015 - Das Erste HD - Tatort.ts"));
        // Waits for exactly one file of the full length, because the download writes in the
        // background. Checking the length first avoids comparing a file that is only partly
        // written.
        assertTrue(Screens.await(activity, () -> new File(folder).listFiles().length == 1 && new File(folder).listFiles()[0].length() == recording.length));
        // Byte-for-byte equality shows the transfer copied the recording unchanged.
        assertArrayEquals(recording, Files.readAllBytes(new File(folder).listFiles()[0].toPath()));
    }

    /** The shown page is static, as it is for the whole process: the next screen starts on All again. */
    @After
    public void backToAll() {
        MovieFragment.currentPage = 0;
    }

    /** Starts the program as the launcher does after a data update and opens Movies from the drawer. */
    private void openMovies() throws InterruptedException {
        // Runs the data update first, so the activity starts on data already fetched from the
        // receiver.
        DataUpdateTest.runDataUpdate();
        activity = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_movie, 0);
        // This text appears only once the Movies fragment has loaded, so when this returns the
        // screen is ready for the test.
        assertTrue(Screens.await(activity, () -> Screens.find(activity.findViewById(R.id.fragmentContainer), "A case in Cologne.") != null));
    }
}

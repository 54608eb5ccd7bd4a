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
    @Rule
    public ReceiverRule receiver = new ReceiverRule(true);

    private MainActivityPlayer activity;

    @Test
    public void eachLocationOfTheReceiverHasAPageWithItsRecordings() throws Exception {
        openMovies();
        ViewPager pager = activity.findViewById(R.id.viewpager_movie);
        assertTrue(Screens.await(activity, () -> Screens.find(pager, "Location: Default location") != null
                && Screens.find(pager, "Location: series") != null));
        assertTrue(pager.getAdapter().getCount() == 3 && "series".contentEquals(pager.getAdapter().getPageTitle(2)));

        // The page reloads its location when it is shown, and keeps showing its recording.
        pager.setCurrentItem(2);
        Screens.await(activity, () -> false);
        ListView series = pager.findViewById(2);
        assertTrue(Screens.find(series, "heute") != null && Screens.find(series, "Tatort") == null);

        // The folder icon's tree and the Locations dialog list them.
        activity.findViewById(R.id.icon_folder).performClick();
        assertTrue(Screens.await(activity, () -> Screens.find(activity.findViewById(R.id.treecontainer), "series") != null));
        activity.findViewById(R.id.icon_manage).performClick();
        assertTrue(Screens.await(activity, () -> ShadowDialog.getLatestDialog() != null
                && Screens.find(ShadowDialog.getLatestDialog().findViewById(R.id.treecontainer), "Default location") != null
                && Screens.find(ShadowDialog.getLatestDialog().findViewById(R.id.treecontainer), "series") != null));
    }

    /** The shown page is static, as it is for the whole process: the next screen starts on All again. */
    @After
    public void backToAll() {
        MovieFragment.currentPage = 0;
    }

    /** Starts the program as the launcher does after a data update and opens Movies from the drawer. */
    private void openMovies() throws InterruptedException {
        DataUpdateTest.runDataUpdate();
        activity = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_movie, 0);
        assertTrue(Screens.await(activity, () -> Screens.find(activity.findViewById(R.id.fragmentContainer), "A case in Cologne.") != null));
    }
}

package de.zenrotec.tvh.player;

import static de.zenrotec.tvh.player.Screens.await;
import static de.zenrotec.tvh.player.Screens.find;
import static de.zenrotec.tvh.player.Screens.tap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.billing.MainActivity;
import app.bouquet.BouquetListFragment;
import app.livetv.LiveTvFragment;
import app.ui.detail.EventDetailFragment;
import de.zenrotec.dreamepg.MainActivityPlayer;
import de.zenrotec.dreamepg.PlayerVideoActivity;

/** Lists that reload through their refresh tasks, and the event detail opened from a row. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    @Rule
    public ReceiverRule receiver = new ReceiverRule(true);

    @Test
    public void liveTvListStaysUpPastARefreshAndARowOpensItsDetailWithItsMenu() throws Exception {
        DataUpdateTest.runDataUpdate();
        MainActivityPlayer activity = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        View container = activity.findViewById(R.id.fragmentContainer);
        assertTrue(await(activity, () -> find(container, "Tagesschau extra") != null));

        // A page more than a minute old is reloaded when the screen refreshes.
        LiveTvFragment.lastUpdateTimes.replaceAll((page, time) -> time - 61000);
        ((LiveTvFragment) activity.getCurrentFragment()).refreshData();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        await(activity, () -> false);
        assertNotNull(find(container, "Tagesschau extra"));

        openDetail(activity, "Tagesschau extra", R.id.menu_record);

        // The detail's stream opens the player, whose channel list lists the bouquet's channels.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_stream));
        assertTrue(await(activity, () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null));
        PlayerVideoActivity player = Robolectric.buildActivity(PlayerVideoActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        player.findViewById(R.id.imageChannelUp).performClick();
        ListView channels = player.findViewById(R.id.ListViewChannels);
        assertTrue(await(player, () -> find(channels, "Das Erste HD") != null && find(channels, "ZDF HD") != null));
    }

    @Test
    public void aRecordingOpensItsDetailWithItsMenu() throws Exception {
        DataUpdateTest.runDataUpdate();
        MainActivityPlayer activity = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_movie, 0);
        assertTrue(await(activity, () -> find(activity.findViewById(R.id.fragmentContainer), "A case in Cologne.") != null));
        openDetail(activity, "Tatort", R.id.menu_movie_download);
    }

    @Test
    public void theBouquetEditorListsTheBouquets() throws Exception {
        DataUpdateTest.runDataUpdate();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.navigateTo(activity.getPositionForClassName(BouquetListFragment.class.getName()), false, false);
        assertTrue(await(activity, () -> find(activity.findViewById(R.id.fragmentContainer), "Culture") != null
                && find(activity.findViewById(R.id.fragmentContainer), "Favourites") != null));
        assertTrue(activity.getCurrentFragment() instanceof BouquetListFragment);

        // A bouquet opens its channels.
        tap(activity, "Culture");
        assertTrue(await(activity, () -> find(activity.findViewById(R.id.fragmentContainer), "arte HD") != null));
    }

    /** Taps the row that shows the title and checks the detail's title and the toolbar's menu. */
    private static void openDetail(MainActivity activity, String title, int menuItem) throws InterruptedException {
        tap(activity, title);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(title, await(activity, () -> activity.getCurrentFragment() instanceof EventDetailFragment
                && activity.findViewById(R.id.textViewEventTitle) != null
                && title.contentEquals(((TextView) activity.findViewById(R.id.textViewEventTitle)).getText())
                && menu.findItem(menuItem) != null));
    }
}

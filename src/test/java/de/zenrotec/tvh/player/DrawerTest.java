/*
 * Runs a data update, starts the main player activity and taps through the navigation drawer,
 * checking for each item that the expected fragment fills the fragment container and shows known
 * programme, movie or timer texts. Each check goes through open, which taps the menu item, then
 * repeatedly idles the main looper and draws the decor view into a bitmap until its condition
 * holds or 200 rounds have passed. texts supplies the shown texts of the container, each between
 * bars. Settings, Feedback and Help start no fragment, so their results are checked afterwards on
 * the started intent or the latest dialog.
 */
package de.zenrotec.tvh.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Supplier;

import app.enigma2.AppSettings;
import app.epg.magazine.EpgMagazineFragment;
import app.epg.now.EpgNowFragment;
import app.epg.search.SearchRequestFragment;
import app.epg.single.EpgSingleFragment;
import app.epg.timeline.EpgTimelineFragment;
import app.livetv.LiveTvFragment;
import app.movie.adapter.MovieFragment;
import app.timer.edit.TimerFragment;
import de.zenrotec.dreamepg.MainActivityPlayer;
import de.zenrotec.dreamepg.PlayerSettingsActivity;
import de.zenrotec.dreamepg.epgmagazine.DreamMagazineView;
import de.zenrotec.dreamepg.epgtimeline.DreamTimelineView;

/** After a data update, each drawer item of the main screen opens its screen with the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Rule
    public ReceiverRule receiver = new ReceiverRule(true);

    /**
     * Set once the data update has run, and read by open and texts, which both need it non-null.
     */
    private MainActivityPlayer activity;

    @Test
    public void eachDrawerItemOpensItsScreenWithDataFromTheStandIn() throws Exception {
        // The data update must come before the activity is built, so the screens opened below have
        // the data their checks look for.
        DataUpdateTest.runDataUpdate();
        // setup() runs the activity through create, start and resume, so its drawer and fragment
        // container exist before the first tap.
        activity = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();

        // As texts() puts each shown text between bars, "|Tagesschau extra|" matches only that
        // whole text, not a part of a longer one.
        open(R.id.drawer_livetv, LiveTvFragment.class, () -> texts().contains("|Tagesschau extra|"));
        open(R.id.drawer_overview, EpgNowFragment.class, () -> texts().contains("|heute|") || texts().contains("|Sportstudio|"));
        open(R.id.drawer_single, EpgSingleFragment.class, () -> texts().contains("|Tagesthemen|"));
        // The timeline is checked through the static DreamTimelineView.channelList rather than
        // shown text; a row passes only when its bouquetTitle is arte HD and one of its events
        // gives Metropolis from getChannelName.
        open(R.id.drawer_timeline, EpgTimelineFragment.class, () -> DreamTimelineView.channelList.stream()
                .anyMatch(row -> "arte HD".equals(row.bouquetTitle) && row.events.stream().anyMatch(e -> "Metropolis".equals(e.getChannelName()))));
        // Likewise the magazine grid is read from the static DreamMagazineView.columns, and any
        // column with a Tatort classic event passes.
        open(R.id.drawer_magazine, EpgMagazineFragment.class, () -> DreamMagazineView.columns.stream()
                .anyMatch(column -> column.events.stream().anyMatch(e -> "Tatort classic".equals(e.getChannelName()))));
        // Both parts must hold: the description and a text ending in "(90 min)" right before its
        // closing bar.
        open(R.id.drawer_movie, MovieFragment.class, () -> texts().contains("|A case in Cologne.|") && texts().contains("(90 min)|"));
        open(R.id.drawer_timer, TimerFragment.class, () -> texts().contains("|Tatort|") && texts().contains("|Crime|") && texts().contains("|Das Erste HD|"));
        // Movies, left for Timers, no longer gets the settings' events.
        assertTrue(AppSettings.getInstance().listeners.stream().noneMatch(listener -> listener instanceof MovieFragment));
        // The empty-list message is read from the resources, so the check follows the locale the
        // test runs in.
        open(R.id.drawer_searchrequest, SearchRequestFragment.class, () -> texts().contains(activity.getString(R.string.sr_no_searchrequests)));

        // With a null screen no fragment is checked, and the condition true ends the loop after
        // its first round; the started intent is checked just below.
        open(R.id.drawer_settings, null, () -> true);
        // getNextStartedActivity takes the intent off the shadow's queue, so each started activity
        // is read only once.
        assertEquals(PlayerSettingsActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Waits until the latest dialog holds the support text field, as the dialog appears only
        // once the looper has run.
        open(R.id.drawer_feedback, null, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.editTextSupportText) != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        open(R.id.drawer_help, null, () -> true);
        Intent help = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(activity.getString(R.string.help_link_player), help.getDataString());
    }

    /** Taps the drawer item, lets the screen load and draw, and checks what it shows. */
    private void open(int itemId, Class<?> screen, Supplier<Boolean> shown) throws InterruptedException {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // performIdentifierAction runs the item's action as a tap on it would, with 0 as flags.
        navigation.getMenu().performIdentifierAction(itemId, 0);
        View window = activity.getWindow().getDecorView();
        boolean ok = false;
        // At most 200 rounds with a 50 ms sleep each, about ten seconds, before the assertion at
        // the end fails; the loop stops early once shown holds.
        for (int i = 0; i < 200 && !ok; i++) {
            ShadowLooper.idleMainLooper();
            // A frame, as the screen would draw one: the grids load their events from onDraw.
            window.draw(new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888)));
            ok = shown.get();
            // The sleep gives threads other than the main looper time to run between rounds.
            Thread.sleep(50);
        }
        // The resource entry name of the item, for example drawer_livetv, labels each failure
        // message.
        String item = activity.getResources().getResourceEntryName(itemId);
        if (screen != null) {
            // Looked up in the platform FragmentManager by the container id, so the check passes
            // only if the screen was placed into fragmentContainer.
            Object fragment = activity.getFragmentManager().findFragmentById(R.id.fragmentContainer);
            assertNotNull(item, fragment);
            assertEquals(item, screen, fragment.getClass());
        }
        // On failure the message lists the texts shown instead.
        assertTrue(item + " shows " + texts(), ok);
    }

    /** The shown texts of the screen, each between bars. */
    private String texts() {
        return Screens.texts(activity.findViewById(R.id.fragmentContainer));
    }
}

/*
 * Tests the EPG screens after runDataUpdate: the bouquet sheet in each EPG view, the event
 * detail's menu intents, creating, editing and deleting search requests, the EPG search, Live TV's
 * timed refresh, and a receiver switch while no bouquet is loaded. All helpers work on the
 * activity field that launch, or a test itself, sets. open and menu act and then settle. choose
 * opens the BouquetSelectionSheet, checks its rows and clicks one. waitFor and settle poll through
 * Screens.await, and settle always waits a fixed number of polls.
 */
package de.zenrotec.tvh.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import app.billing.ProfilePreferences;
import app.dialog2.BouquetSelectionSheet;
import app.dialog2.ServiceSelectionSheet;
import app.enigma2.AppSettings;
import app.epg.search.EpgSearchAdapter;
import app.epg.search.SearchRequestDetailFragment;
import app.epg.search.SearchRequestEditFragment;
import de.zenrotec.dreamepg.MainActivityPlayer;
import de.zenrotec.dreamepg.epgmagazine.DreamMagazineView;
import de.zenrotec.dreamepg.epgtimeline.DreamTimelineView;

/** After a data update, the EPG views, their look-ups, search requests and the EPG search, from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class EpgTest {
    /**
     * Every test runs inside a fresh ReceiverRule.
     */
    @Rule
    public ReceiverRule receiver = new ReceiverRule(true);

    private MainActivityPlayer activity;

    @Test
    public void eachEpgViewListsTheBouquetsAndSwitchesToTheChosenOne() throws Exception {
        launch();
        open(R.id.drawer_overview);
        ((ViewPager) activity.findViewById(R.id.viewpager_epg_now)).setCurrentItem(0);
        // The bouquet's name comes first in the view, the Culture event is shown, and the
        // Favourites event is gone.
        choose(R.id.textview_bouquet, "Culture", () -> texts().startsWith("|Culture|")
                && texts().contains("|Tatort classic|") && !texts().contains("|Sportstudio|"));
        open(R.id.drawer_single);
        choose(R.id.textview_bouquet, "Favourites", () -> texts().startsWith("|Favourites|Das Erste HD|"));
        open(R.id.drawer_timeline);
        // After the switch the timeline holds exactly one row, arte HD.
        choose(R.id.imageButtonBqs, "Culture", () -> DreamTimelineView.channelList.size() == 1
                && "arte HD".equals(DreamTimelineView.channelList.get(0).bouquetTitle));
        open(R.id.drawer_magazine);
        choose(R.id.imageButtonBqs, "Favourites", () -> DreamMagazineView.columns.stream()
                .anyMatch(column -> column.events.stream().anyMatch(e -> "Sportstudio".equals(e.getChannelName()))));
    }

    @Test
    public void googleShareCalendarAndEventSearchCarryTheEventsTitle() throws Exception {
        openTatort();
        menu(R.id.menu_searchgoogle);
        // The Google search carries the title as its query.
        assertEquals("https://www.google.de/search?q=Tatort", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
        menu(R.id.menu_share);
        // The share intent is started inside a chooser, which holds the real intent in
        // EXTRA_INTENT.
        Intent share = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Tatort", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text begins with the title and then the channel, each on its own line.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Tatort\nDas Erste HD\n"));
        menu(R.id.menu_calendar);
        assertEquals("Tatort", Shadows.shadowOf(activity).getNextStartedActivity().getStringExtra(CalendarContract.Events.TITLE));
        // The event search names the title at the end of the action bar's title.
        menu(R.id.menu_searchevent);
        assertTrue(String.valueOf(activity.getSupportActionBar().getTitle()), String.valueOf(activity.getSupportActionBar().getTitle()).endsWith(": Tatort"));
    }

    @Test
    public void newSearchRequestAndTheSearchRequestIntentReachTheSearchRequestSection() throws Exception {
        openTatort();
        // The editor opens with the event's title already entered as the match.
        menu(R.id.menu_new_searchrequest);
        assertTrue(activity.getCurrentFragment() instanceof SearchRequestEditFragment);
        assertEquals("Tatort", ((TextView) activity.findViewById(R.id.editTextMatch)).getText().toString());
        save();

        // An INTENT_SEARCHREQUEST intent with a title extra goes straight to that request's
        // matches.
        activity.onNewIntent(new Intent("INTENT_SEARCHREQUEST").putExtra("title", "Tatort"));
        waitFor(() -> texts().contains("|Tatort classic|"));
        assertTrue(activity.getCurrentFragment() instanceof SearchRequestDetailFragment);
    }

    @Test
    public void savedSearchRequestOpensItsMatchesAnEditChangesItAndDeleteRemovesIt() throws Exception {
        launch();
        open(R.id.drawer_searchrequest);
        // The button opens an empty search request editor.
        activity.findViewById(R.id.fab).performClick();
        waitFor(() -> activity.findViewById(R.id.editTextMatch) != null);
        ((TextView) activity.findViewById(R.id.editTextTitleToolbar)).setText("Krimi");
        ((TextView) activity.findViewById(R.id.editTextMatch)).setText("Tatort");
        save();

        // The saved request's row shows this text.
        tap("Search:Tatort");
        waitFor(() -> texts().contains("|Tatort classic|"));
        // The matches list both Tatort events, the one in each bouquet.
        assertTrue(texts(), activity.getCurrentFragment() instanceof SearchRequestDetailFragment && texts().contains("|Tatort|"));

        menu(R.id.menu_searchrequest_edit);
        ((TextView) activity.findViewById(R.id.editTextMatch)).setText("heute");
        save();
        SQLiteDatabase db = AppSettings.getInstance().database.database;
        // The edit changed the saved row instead of adding a second one.
        assertEquals(1, DataUpdateTest.count(db, "select * from searchrequests"));
        assertEquals(1, DataUpdateTest.count(db, "select * from searchrequests where title = 'Krimi' and match = 'heute'"));

        menu(R.id.menu_searchrequest_delete);
        // The delete dialog names the request before it is confirmed.
        assertTrue(StartProgram.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Krimi"));
        confirm();
        assertEquals(0, DataUpdateTest.count(db, "select * from searchrequests"));
    }

    @Test
    public void eachSearchListsEveryMatchingEventAndOnlyThose() throws Exception {
        launch();
        search("Tatort");
        // Each result row reads channel, then title.
        waitFor(() -> epgTab().contains("|Das Erste HD|Tatort|") && epgTab().contains("|arte HD|Tatort classic|"));
        // Asserted again after the wait, so a timeout fails with the tab's texts.
        assertTrue(epgTab(), epgTab().contains("|Das Erste HD|Tatort|") && epgTab().contains("|arte HD|Tatort classic|"));
        search("Polizeiruf");
        // With no match, the tab shows only the message, and no row besides it.
        String none = "|" + activity.getString(R.string.no_search_data_found) + "|";
        waitFor(() -> epgTab().equals(none));
        assertEquals(none, epgTab());
    }

    @Test
    public void liveTvsRefreshKeepsTheGuideOfItsBouquet() throws Exception {
        launch();
        waitFor(() -> texts().contains("|Tagesschau extra|"));
        // About a second after the start, Live TV refreshes the events of its bouquet.
        List<String> refreshed = new CopyOnWriteArrayList<>();
        AppSettings.getInstance().addPropertyListener(e -> refreshed.add(e.getPropertyName()));
        // Each pass advances the main looper's clock by 500 ms, up to 100 passes or 50 s of looper
        // time. The loop stops once the now/next event has arrived and AppSettings is no longer
        // busy.
        for (int i = 0; i < 100 && (!refreshed.contains("EVENTLIST_NOW_NEXT") || AppSettings.getInstance().isBusy()); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertTrue(refreshed.contains("EVENTLIST_NOW_NEXT"));
        settle();
        // The row shows the following event with an "After:" label.
        assertTrue(texts(), texts().contains("|After: Tatort|"));

        open(R.id.drawer_single);
        waitFor(() -> texts().contains("|Tagesthemen|"));
        // The Single view still lists the whole day of its service after Live TV's refresh.
        assertTrue(texts(), texts().contains("|Tagesschau extra|") && texts().contains("|Tatort|") && texts().contains("|Tagesthemen|"));
        // The search still finds both Tatort events after the refresh.
        search("Tatort");
        waitFor(() -> epgTab().contains("|Das Erste HD|Tatort|") && epgTab().contains("|arte HD|Tatort classic|"));
        assertTrue(epgTab(), epgTab().contains("|Das Erste HD|Tatort|") && epgTab().contains("|arte HD|Tatort classic|"));
    }

    @Test
    public void singleViewOfAServicePickedInAnotherBouquetListsThatServicesEvents() throws Exception {
        launch();
        open(R.id.drawer_single);
        // The Single view is first set to Culture, so the service picked later comes from a
        // different bouquet.
        choose(R.id.textview_bouquet, "Culture", () -> texts().contains("|Metropolis|"));
        open(R.id.drawer_overview);
        choose(R.id.textview_bouquet, "Favourites", () -> texts().contains("|ZDF HD|"));
        activity.findViewById(R.id.textview_services).performClick();
        // Service rows show a number and the name.
        waitFor(() -> sheet(ServiceSelectionSheet.class) != null && Screens.find(sheet(ServiceSelectionSheet.class).getView(), "1 - Das Erste HD") != null);
        Screens.tap(sheet(ServiceSelectionSheet.class).getView(), "1 - Das Erste HD");
        // The Overview's prime time page lists Tagesthemen too, from 17:40 to 18:25.
        waitFor(() -> texts().startsWith("|Favourites|Das Erste HD|") && texts().contains("|Tagesthemen|"));
        assertTrue(texts(), texts().startsWith("|Favourites|Das Erste HD|") && texts().contains("|Tagesschau extra|")
                && texts().contains("|Tatort|") && !texts().contains("|Metropolis|"));
        tap("Tatort");
        waitFor(() -> texts().contains("A case in Munich."));
        // The detail shows the picked channel's Tatort, identified by its description.
        assertTrue(texts(), texts().startsWith("|Tatort|") && texts().contains("A case in Munich."));
    }

    @Test
    public void receiverSwitchWhileTheSingleViewHasNoBouquetLeavesItUp() throws Exception {
        // A receiver that does not answer gives the app no bouquet
        try (ServerSocket closed = new ServerSocket(0)) {
            ProfilePreferences.getInstance().setStringPref("edittext_port_internal", String.valueOf(closed.getLocalPort()));
        }
        // No data update runs here, so the app starts without bouquets.
        activity = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        open(R.id.drawer_single);
        // Fires the switch event directly, with a null value.
        AppSettings.getInstance().firePropertyChange("PROFILE_CHANGED_RECEIVERSWITCH", null);
        settle();
        // The Single view must still be the current screen after the switch.
        assertEquals("EpgSingleFragment", activity.getCurrentFragment().getClass().getSimpleName());
    }

    private void launch() throws Exception {
        DataUpdateTest.runDataUpdate();
        activity = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
    }

    /** Opens Tatort's detail from the Single view. */
    private void openTatort() throws Exception {
        launch();
        open(R.id.drawer_single);
        waitFor(() -> texts().contains("|Tatort|"));
        tap("Tatort");
        waitFor(() -> texts().startsWith("|Tatort|"));
    }

    /** Taps the view's bouquet control, checks the sheet's rows, picks one and waits until the view shows it. */
    private void choose(int control, String bouquet, Supplier<Boolean> switched) throws Exception {
        // The screen's name labels the assertions below.
        String screen = activity.getCurrentFragment().getClass().getSimpleName();
        activity.findViewById(R.id.fragmentContainer).findViewById(control).performClick();
        waitFor(() -> sheet(BouquetSelectionSheet.class) != null);
        RecyclerView rows = sheet(BouquetSelectionSheet.class).getView().findViewById(R.id.ListViewBouquets);
        // Waits until the sheet has laid out all three rows before reading them.
        waitFor(() -> rows.getChildCount() == 3);
        // The rows must list the bouquets in this order.
        assertEquals(screen, "|Favourites|Culture|Radio|", Screens.texts(rows));
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Only a row whose one text is the bouquet's name is clicked.
            if (Screens.texts(rows.getChildAt(i)).equals("|" + bouquet + "|")) {
                rows.getChildAt(i).performClick();
            }
        }
        waitFor(switched);
        assertTrue(bouquet + " in " + screen + ": " + texts(), switched.get());
    }

    /**
     * Returns the first fragment of the given type that has a view, or null while the sheet is not
     * shown, which waitFor relies on.
     */
    private Fragment sheet(Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return fragment;
            }
        }
        return null;
    }

    private void open(int drawerItem) throws Exception {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        settle();
    }

    private void menu(int item) throws Exception {
        // Clicks the item as if chosen from the activity's options menu.
        Shadows.shadowOf(activity).clickMenuItem(item);
        settle();
    }

    /** Saves the request in the editor and confirms the preview. */
    private void save() throws Exception {
        menu(R.id.menu_searchrequest_save);
        confirm();
    }

    private void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void search(String query) {
        // Delivers the query as a search intent. It does not wait; callers wait for the results
        // themselves.
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    /** The shown texts of the search screen's EPG tab: its results, or its message. */
    private String epgTab() {
        // Finds the list by its EpgSearchAdapter and reads its parent, so the message shown beside
        // the list is included. Before the list exists, the result is "".
        View list = Screens.find(activity.findViewById(R.id.fragmentContainer), view -> view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof EpgSearchAdapter);
        return list == null ? "" : Screens.texts((View) list.getParent());
    }

    /** Taps the row that shows the text. */
    private void tap(String text) {
        Screens.tap(activity, text);
        // Runs the work the tap posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    private void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        Screens.await(activity, condition);
    }

    private void settle() throws InterruptedException {
        int[] frames = {0};
        // The counter is compared before it is increased, so the condition first holds on the 21st
        // poll and settle always waits that many polls.
        waitFor(() -> frames[0]++ == 20);
    }

    private String texts() {
        // Each shown text of the current screen is wrapped in bars.
        return Screens.texts(activity.findViewById(R.id.fragmentContainer));
    }
}

/*
 * Drives the settings screens, the choice of start screen, the offline switch of the profile
 * spinner, the picon update, the Android TV setup wizard, the VPS check, the home screen widgets
 * and the About, Feedback and Debug dialogs, starting from StartProgram.launch() or a freshly
 * built PlayerSettingsActivity. openHeaders taps preference headers and returns the shown
 * PreferenceFragment, whose preferences the tests then click; menuItem finds toolbar entries by
 * title; await polls a condition while advancing the main looper. Several tests end on
 * AppSettings.getInstance().listeners, checking that dialogs and fragments are gone from that list
 * once they are closed or made again.
 */
package de.zenrotec.tvh.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.provider.OpenableColumns;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import app.billing.InappPurchase;
import app.billing.ProfilePreferences;
import app.dialog2.ScanProgressDialog;
import app.dialog2.VpsDialog;
import app.enigma2.AppSettings;
import f.a.a.g3.wizard.DeviceSearchFragment;
import app.widget.prime.PrimeWidgetPrefs;
import app.widget.prime.PrimeWidgetProvider;
import app.widget.prime.PrimeWidgetService;
import de.zenrotec.dreamepg.MainActivityPlayer;
import de.zenrotec.dreamepg.PlayerSettingsActivity;
import de.zenrotec.dreamepg.SettingsActivity;
import de.zenrotec.dreamepg.WizardActivityTV;
import de.zenrotec.dreamepg.widget.stream.StreamButtonsWidgetConfigurePlayer;
import de.zenrotec.dreamepg.widget.stream.StreamButtonsWidgetFullProviderPlayer;

/** Settings, start screen, offline mode, picons, widgets and About, from the launcher with the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public ReceiverRule receiver = new ReceiverRule(true);

    @Test
    public void toolbarSettingsOpensThePlayerSettingsAndBothSettingsScreensOpenEachHeader() throws Exception {
        Activity main = StartProgram.launch();
        // The toolbar entry is found by its title and passed straight to onOptionsItemSelected, as
        // a tap on it would be.
        main.onOptionsItemSelected(menuItem(main, R.string.menu_settings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is passed on, so the settings activity is built as it was started.
        PreferenceActivity player = Robolectric.buildActivity(PlayerSettingsActivity.class, intent).setup().get();

        // Up from a header starts the base settings screen, which lists the same headers.
        openHeaders(player, null).onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        intent = shadowOf(player).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Null again, so each header of the base settings must also open the fragment it names.
        openHeaders(Robolectric.buildActivity(SettingsActivity.class, intent).setup().get(), null);
    }

    @Test
    public void eachStartScreenEntryOpensTheScreenItNames() throws Exception {
        PreferenceActivity settings = Robolectric.buildActivity(PlayerSettingsActivity.class).setup().get();
        // Only the misc header is opened, and its starttab list preference holds the start screen
        // entries.
        ListPreference start = (ListPreference) openHeaders(settings, PlayerSettingsActivity.PlayerMiscPreferenceFragment.class).findPreference("starttab");
        // For each entry i, its value is stored, a new main activity is launched and the drawer's
        // checked item must carry the title of entry i, so the entries and the drawer titles must
        // match word for word.
        for (int i = 0; i < start.getEntries().length; i++) {
            // setValue persists the value to the shared preferences, where the next launch finds
            // it.
            start.setValue(start.getEntryValues()[i].toString());
            Activity main = StartProgram.launch();
            assertEquals(start.getEntries()[i], ((NavigationView) main.findViewById(R.id.nav_view)).getCheckedItem().getTitle());
        }
    }

    @Test
    public void offlineModeFromTheDrawerHeaderIsLeftByChoosingAProfile() throws Exception {
        // A spinner tells its listener of a changed selection only, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            ProfilePreferences profiles = ProfilePreferences.initialize(RuntimeEnvironment.getApplication());
            // The second profile gives the spinner a profile entry besides the default one.
            profiles.addProfile(profiles.createProfileId(), "Second");
            // A CopyOnWriteArrayList, as the listener may add names on another thread while await
            // reads the list on the test thread.
            List<String> events = new CopyOnWriteArrayList<>();
            // Each property name fired is recorded, so await can wait for PROFILE_SEARCHING_DONE.
            AppSettings.getInstanceWithContext(RuntimeEnvironment.getApplication()).addPropertyListener(e -> events.add(e.getPropertyName()));
            MainActivityPlayer main = (MainActivityPlayer) StartProgram.launch();
            Spinner spinner = main.findViewById(R.id.spinner_profile);
            // The receiver check that the main screen starts has ended, and the profile is online.
            await(() -> events.contains("PROFILE_SEARCHING_DONE") && spinner.getAdapter() != null
                    && main.getSupportActionBar().getSubtitle() == null);
            // The subtitle expected in offline mode: the offline string followed by the default
            // profile's name in parentheses.
            String offline = main.getString(R.string.offline) + " (" + main.getString(R.string.profile_default) + ")";

            // The last spinner entry switches to offline mode, as the subtitle awaited next shows.
            spinner.setSelection(spinner.getCount() - 1);
            await(() -> offline.equals(main.getSupportActionBar().getSubtitle()));
            // shownActive checks that the drop-down marks that last entry in bold.
            assertTrue(shownActive(spinner, spinner.getCount() - 1));

            // Choosing position 0 goes back online, which clears the subtitle.
            spinner.setSelection(0);
            await(() -> main.getSupportActionBar().getSubtitle() == null);
            assertTrue(shownActive(spinner, 0));
        } finally {
            // Cleared in finally, so later tests get the default spinner behaviour even when an
            // assertion here fails.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void updatePiconsFromTheSettingsStoresThePiconsOfTheReceiver() throws Exception {
        DataUpdateTest.runDataUpdate();
        PreferenceActivity settings = Robolectric.buildActivity(PlayerSettingsActivity.class).setup().get();
        Preference update = openHeaders(settings, SettingsActivity.PiconPreferenceFragment.class).findPreference("button_updatepicons");
        // The click listener is called directly rather than by tapping the preference in the list.
        update.getOnPreferenceClickListener().onPreferenceClick(update);
        // Idling lets the confirmation dialog show before its positive button is pressed.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SQLiteDatabase db = AppSettings.getInstanceWithContext(settings).database.getReadableDatabase();
        // Waits until the picons table holds exactly 4 rows, counted by DataUpdateTest.count.
        await(() -> DataUpdateTest.count(db, "select * from picons") == 4);
        // The progress dialog, closed at the end, no longer gets the settings' events.
        await(() -> AppSettings.getInstance().listeners.stream().noneMatch(listener -> listener instanceof ScanProgressDialog));
    }

    @Test
    public void androidTvSetupPagesListenOnceWhenTheWizardIsMadeAgain() throws Exception {
        PreferenceActivity settings = Robolectric.buildActivity(PlayerSettingsActivity.class).setup().get();
        Preference setup = openHeaders(settings, PlayerSettingsActivity.PlayerAdminPreferenceFragment.class).findPreference("button_androidtv");
        // The click starts the wizard activity; its intent, taken from the settings' shadow, is
        // used to build WizardActivityTV.
        setup.getOnPreferenceClickListener().onPreferenceClick(setup);
        ActivityController<WizardActivityTV> wizard = Robolectric.buildActivity(WizardActivityTV.class, shadowOf(settings).getNextStartedActivity()).setup();
        // Next leaves the first page, after which a DeviceSearchFragment is awaited in the
        // settings' listeners.
        wizard.get().findViewById(R.id.mi_button_next).performClick();
        await(() -> AppSettings.getInstance().listeners.stream().anyMatch(listener -> listener instanceof DeviceSearchFragment));
        // The first search page found is kept, so it can be told apart from the page made after
        // recreation.
        Object search = AppSettings.getInstance().listeners.stream().filter(listener -> listener instanceof DeviceSearchFragment).findFirst().get();

        // Turned, the wizard makes its pages again, and the old search page no longer listens.
        wizard.recreate();
        await(() -> AppSettings.getInstance().listeners.stream().anyMatch(listener -> listener instanceof DeviceSearchFragment && listener != search));
        // Besides the new page being there, the old one must be gone, so a page left behind by the
        // recreation fails here.
        assertFalse(AppSettings.getInstance().listeners.contains(search));
    }

    @Test
    public void vpsServicesShowsTheCheckAndItsDialogLetsGoOfTheSettingsOnOk() throws Exception {
        PreferenceActivity settings = Robolectric.buildActivity(PlayerSettingsActivity.class).setup().get();
        Preference vps = openHeaders(settings, SettingsActivity.TimerPreferenceFragment.class).findPreference("button_vps_services");
        // Idling lets the dialog fragment be added under the tag fragment_vps_dialog before it is
        // looked up.
        vps.getOnPreferenceClickListener().onPreferenceClick(vps);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((VpsDialog) settings.getFragmentManager().findFragmentByTag("fragment_vps_dialog")).getDialog();
        // The check's outcome replaces the waiting text.
        TextView outcome = dialog.findViewById(R.id.textViewDesc);
        // contentEquals compares the waiting string with the shown CharSequence, which need not be
        // a String.
        await(() -> !settings.getString(R.string.vps_setup_wait).contentEquals(outcome.getText()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After OK and an idle, no VpsDialog may remain in the listeners list.
        assertTrue(AppSettings.getInstance().listeners.stream().noneMatch(listener -> listener instanceof VpsDialog));
    }

    @Test
    public void widgetsShowThePrimeTimeRowsAndEachStreamButtonStartsItsChannel() throws Exception {
        DataUpdateTest.runDataUpdate();
        Activity main = StartProgram.launch();
        // Marks the purchase of this entitlement as complete before any widget is created.
        InappPurchase.getInstance(main, "de.zenrotec.tvh.player.premium.entitlement").onBuyComplete();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(main));

        // Prime time, set to now in the settings: the configure screen saves the bouquet, then
        // the stack builds its rows.
        ProfilePreferences.getInstance().setLongPref("prime_time", System.currentTimeMillis());
        // createWidget returns the new widget id, which both the configure activity and the
        // service are given as EXTRA_APPWIDGET_ID.
        int prime = widgets.createWidget(PrimeWidgetProvider.class, R.layout.widget_prime_layout);
        Activity configure = Robolectric.buildActivity(PrimeWidgetPrefs.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, prime)).setup().get();
        configure.findViewById(R.id.buttonSave).performClick();
        // setupService creates the service, and onGetViewFactory returns the factory that builds
        // this widget's rows.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(PrimeWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, prime));
        // onCreate must run before getCount; 3 rows are then expected for the saved bouquet at
        // prime time.
        rows.onCreate();
        assertEquals(3, rows.getCount());

        // Stream buttons: the second button starts the second channel of the bouquet.
        int buttons = widgets.createWidget(StreamButtonsWidgetFullProviderPlayer.class, R.layout.widget_zap_layout_1);
        configure = Robolectric.buildActivity(StreamButtonsWidgetConfigurePlayer.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, buttons)).setup().get();
        configure.findViewById(R.id.buttonSave).performClick();
        ShadowLooper.idleMainLooper();
        // getViewFor gives the widget's current views, and clicking the second picon button sends
        // the intent the widget bound to it.
        widgets.getViewFor(buttons).findViewById(R.id.imageButtonPicon2).performClick();
        ShadowLooper.idleMainLooper();
        // The started activity is read from the application, not an activity, as the widget starts
        // it outside any activity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The extra carries the channel's service reference, and ch2 must belong to the second
        // button.
        assertEquals("ch2", started.getStringExtra("de.zenrotec.dreamepg.widget.stream.ITEM_SVCREF"));
    }

    @Test
    public void aboutShowsTheVersionAndFeedbackAsksForTheMissingText() throws Exception {
        Activity main = StartProgram.launch();
        main.onOptionsItemSelected(menuItem(main, R.string.menu_about));
        ShadowLooper.idleMainLooper();
        assertEquals("1.0 (1)", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewVersion)).getText().toString());

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_feedback, 0);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.editTextSupportText) != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(StartProgram.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Please describe the problem before sending."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Pressing the positive button of that message leads back to the feedback dialog, awaited
        // here.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.editTextSupportText) != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextSupportText)).setText("No picture");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject must start with the app name, its version and the server type; on failure
        // the message shows the actual subject.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("TVH Player 1.0 (Tvheadend)"));

        // Debug from the Timers' menu, with the log written to a file: the mail app reads the
        // attached log through a content URI, as a file: URI may not leave the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device, Downloads lies in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_timer, 0);
        // The Debug entry is taken from the toolbar menu that the Timers screen, opened just
        // above, shows.
        main.onOptionsItemSelected(menuItem(main, R.string.menu_debug));
        ShadowLooper.idleMainLooper();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkBoxLogToFile)).setChecked(true);
        // Logged from now on, so the file exists.
        AppSettings.log("Picture lost", false, false, false);
        // buttondebug1 leads to the same feedback dialog, this time with the log file to attach.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttondebug1).performClick();
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.editTextSupportText) != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextSupportText)).setText("No picture");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The log arrives as EXTRA_STREAM on the mail intent.
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", log.getScheme());
        // Without the read grant flag, the receiving app could not open the content URI.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the URI through the resolver yields its OpenableColumns; try-with-resources
        // closes the cursor even if the assertion fails.
        try (Cursor file = main.getContentResolver().query(log, null, null, null, null)) {
            assertTrue(file.moveToFirst() && "dreamEPG.log".equals(file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME))));
        }
    }

    /** The drop-down list shows the active entry in bold. */
    private static boolean shownActive(Spinner spinner, int position) {
        // With a null convertView the adapter builds a fresh row, so its typeface reflects only
        // what the adapter sets for that position.
        Typeface typeface = ((TextView) spinner.getAdapter().getDropDownView(position, null, spinner)).getTypeface();
        // A null typeface is the default style, so it counts as not active.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    /** Taps each header, or only the one of the given fragment, and checks the fragment shown; returns the last. */
    private static PreferenceFragment openHeaders(PreferenceActivity activity, Class<?> only) {
        // Stays null when no header names only, and null is then returned.
        PreferenceFragment shown = null;
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) activity.getListAdapter().getItem(i);
            // Header.fragment holds the class name, so the match compares names.
            if (only == null || only.getName().equals(header.fragment)) {
                activity.onHeaderClick(header, i);
                ShadowLooper.idleMainLooper();
                // The platform's prefs id is not in android.R and is looked up by name at run
                // time; the fragment found there is the one the header opened.
                shown = (PreferenceFragment) activity.getFragmentManager().findFragmentById(Resources.getSystem().getIdentifier("prefs", "id", "android"));
                assertEquals(header.fragment, shown.getClass().getName());
            }
        }
        return shown;
    }

    private static MenuItem menuItem(Activity activity, int title) {
        // Idles first, so the toolbar menu is filled before it is searched.
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Matched on the title text, so the menu entries must use the very string resources
            // given.
            if (activity.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        // A missing entry fails the test with its title, rather than with a NullPointerException
        // later.
        throw new AssertionError(activity.getString(title) + " not in the toolbar menu");
    }

    private static void await(Supplier<Boolean> shown) throws InterruptedException {
        // Up to 200 rounds, each moving the main looper clock 50 ms ahead and sleeping 50 ms, so
        // about ten seconds of both looper and real time.
        for (int i = 0; i < 200 && !shown.get(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Checked once more, so a condition that never held fails the test here.
        assertTrue(shown.get());
    }
}

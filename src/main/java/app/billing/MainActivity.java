/*
 * Drives the main screen of the app. A numeric position picks the fragment class, the fragment tag
 * and the drawer item, and showTabFragment or navigateTo swaps that fragment into a single content
 * container. A static list of DreamFragments records what the back action returns to: handleBack
 * pops it, clears the one-shot restore flags of the screen fragments, and re-syncs the drawer
 * check, the toolbar title and the options menu. onCreate migrates preference flags, picks the
 * start tab and shows the startup dialogs, while onResume and onNewIntent feed incoming intents to
 * handleWidgetIntent or to the search screen. Menu items, keys and property events mostly end as
 * TaskManager tasks or as confirmation dialogs that queue tasks.
 */
package app.billing;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.navigation.NavigationView;
import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.tvh.player.R;

import app.util.MessageUtils;
import app.autotimer.edit.PendingState;
import app.bouquet.BouquetBaseFragment;
import app.enigma2.AppSettings;
import app.data.EpgItem;
import app.data.Program;
import app.database.DatabaseHelper;
import app.ui.detail.EventDetailFragment;
import app.epg.magazine.EpgMagazineFragment;
import app.listeners.MovieListAdapter;
import app.listeners.MoviesFragment;
import app.epg.now.EpgNowFragment;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.search.EpgSearchQuery;
import app.epg.search.SearchFragment;
import app.epg.search.SearchRequestDetailFragment;
import app.epg.search.SearchRequestEditFragment;
import app.epg.search.SearchRequestFragment;
import app.dialog2.BouquetSelectionSheet;
import app.epg.single.EpgSingleFragment;
import app.task.TaskManager;
import app.epg.timeline.EpgTimelineFragment;
import app.timer.edit.TimerCallback;
import app.timer.edit.TimerEditFragment;
import app.timer.edit.TimerFragment;
import app.timer.edit.TimerModel;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.CalendarContract;
import android.text.Html;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import app.autotimer.edit.SearchCriteria;
import app.bouquet.BouquetDetailFragment;
import app.bouquet.BouquetListFragment;
import app.bouquet.ProviderFragment;
import app.data.Label;
import app.data.Reminder;
import app.data.ServiceList;
import app.data.SnackbarMessage;
import app.dialog.DreamFragment;
import app.dialog.TagSelectionDialog;
import app.dialog2.AboutDialog;
import app.dialog2.AutoTimerPreviewDialog;
import app.dialog2.CopyFileDialog;
import app.dialog2.CreateFolderDialog;
import app.dialog2.CustomSearchDialog;
import app.dialog2.DataUpdateDialog;
import app.dialog2.DebugDialogFragment;
import app.dialog2.LocationsDialog;
import app.dialog2.MoveFileDialog;
import app.dialog2.MovieRenameDialog;
import app.dialog2.PiconUpdateDialog;
import app.dialog2.PremiumDialog;
import app.dialog2.PreviewSearchDialog;
import app.dialog2.RateDialog;
import app.dialog2.RenameBouquetDialog;
import app.dialog2.TagEditorDialog;
import app.dialog2.ViewSettingsDialog;
import app.dialogs.ChangelogDialog;
import app.enigma2.Enigma2Client;
import app.enigma2.TvheadendProvider;
import app.epg.list.EpgCursorAdapter;
import app.epg.list.PageController;
import app.epg.now.EpgNowPagerAdapter;
import app.epg.search.EpgSearchAdapter;
import app.epg.search.MultiSearchPager;
import app.epg.search.SearchRequestPagerAdapter;
import app.epg.single.EpgSinglePagerAdapter;
import app.listeners.MoviePagerAdapter;
import app.messages.MessagesFragment;
import app.nowplaying.NowPlayingFragment;
import app.remote.RemoteControlFragment;
import app.screenshot.ScreenshotFragment;
import app.signal.SignalFragment;
import app.spinner.OfflineSpinnerAdapter;
import app.spinner.PowerStateSpinnerAdapter;
import app.task.AndroidTvStreamTask;
import app.task.AutoTimerDeleteTask;
import app.task.BouquetChangeAction;
import app.task.ContactTask;
import app.task.FreeSpaceAction;
import app.task.GenericTask;
import app.task.SnackbarTask;
import app.task.LicenseCheckTask;
import app.task.LocalDownloadTask;
import app.task.LocalPlayTask;
import app.task.MovieDeleteAction;
import app.task.MovieMoveFileTask;
import app.task.ParseAutoTimerTask;
import app.task.PassiveAction;
import app.task.PiconDownloadTask;
import app.task.PlainAction;
import app.task.PowerTask;
import app.task.ProviderAction;
import app.task.RefreshNotifyAction;
import app.task.RemoteButtonTask;
import app.task.ServiceEditAction;
import app.task.SimpleAction;
import app.task.SnackDeletedAction;
import app.task.Task;
import app.task.TimerAddTask;
import app.task.TimerCleanupTask;
import app.task.TimerDeleteTask;
import app.task.TimerEditTask;
import app.timer.edit.TimerDetailPager;
import app.timer.edit.TimerListAdapter;
import app.timer.edit.TimerTabsFragment;
import app.ui.detail.DetailPager;
import app.zapper.ZapperChannelFragment;
import app.zapper.ZapperFragment;
import com.github.johnkil.print.PrintView;
import de.zenrotec.dreamepg.AlarmManagerReceiver;
import de.zenrotec.dreamepg.MainActivityPlayer;
import de.zenrotec.dreamepg.SettingsActivity;
import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.dreamepg.WizardActivityTV;
import de.zenrotec.dreamepg.epgmagazine.DreamMagazineView;
import de.zenrotec.dreamepg.epgtimeline.DreamTimelineView;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import f.a.a.deviceinfo.DeviceInfoFragment;
import f.a.a.stream.StreamControlFragment;
import f.a.a.stream.StreamFragment;
import java.beans.PropertyChangeEvent;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * This is the main activity, using a navigation drawer; the fragments shown in the content area
 * are swapped based on it.
 * <p>
 * The static fields are shared by every instance and outlive activity recreation within the
 * process. Navigation and search state lives there.
 * <p>
 * This activity hosts the drawer header with timers, profiles, power state and now-playing, plus
 * the startup dialogs, downloads and search.
 * <p>
 * The options menu is chosen from the static currentFragment and currentTab,
 * and hardware keys are turned into remote button tasks while a RemoteControlFragment is shown.
 * <p>
 * It is also the listener for app-wide property change events. It also keeps the position
 * numbering (0 to 15 for screens, 16 to 18 for drawer-only items) that ties fragment classes,
 * fragment tags and drawer ids together.
 */
public class MainActivity extends AppCompatActivity implements PropertyChangeListener {

    /**
     * Back stack of fragments pushed over the tab fragment, with the top at the end of the list.
     * handleBack, popFragment, popSearchFragment and getTopPanel all read and remove entries from
     * the end, and the code shown only appends entries with add. showTabFragment clears the list
     * when clearBackStack is set and the current fragment is not a TimerCallback. onResume also
     * clears it when the theme changes.
     */
    public static List<DreamFragment> fragmentStack = new ArrayList<DreamFragment>();

    /**
     * Busy spinner.
     */
    public static ProgressDialog progressDialog = null;

    /**
     * Position requested by the latest navigateTo call, or the start tab chosen in onCreate.
     * Before navigateTo overwrites it, the old value is copied into pendingIndex, so pendingIndex
     * holds the position that was active before the latest switch.
     */
    public static int lastRequestCode = 0;

    /**
     * Receiver for screen-on and screen-off broadcasts. It is registered in onCreate and
     * unregistered in onDestroy, and both calls are wrapped so that a failure is ignored.
     */
    public ScreenStateReceiver controller;
    public String currentTag;
    public DrawerLayout drawerLayout;
    /**
     * Fragment last committed by showTabFragment, either a new instance of the tab class or the
     * reused one. Its title is copied to the toolbar after the commit.
     */
    public Fragment contentFragment = null;
    public ActionBarDrawerToggle drawerToggle;
    public NavigationView navigationView;
    // Selected navigation entry
    public static int currentTab;
    /**
     * Drawer-header spinner for profiles. updateDrawerHeader assigns it only when more than one
     * profile exists, so it stays null on single-profile setups and syncProfileSpinner then does
     * nothing.
     */
    public Spinner profileSpinner;
    /**
     * Refresh item stored when menu_load is pressed, after its icon has been swapped to the stop
     * icon.
     */
    public MenuItem refreshMenuItem = null;
    /**
     * Set back to false when a PROFILE_CHANGED event is handled for a profile that is not the
     * offline marker.
     */
    public boolean busy = false;
    /**
     * Guards onKeyUp: typed keys reach the receiver as remote buttons only while this is true. The
     * SNACKBAR_ACTION_OFFLINE event sets it to false before opening the profile dialog.
     */
    public boolean actionBarReady = false;
    /**
     * timer1Active and licenseChecked record whether updateDrawerHeader found a first and a second
     * upcoming timer, and updateHeaderHeight sizes the header from them. headerReady is true while
     * the now-playing row is shown (updateNowPlaying) and is also set by action_keyboard.
     * searchIntentPending makes the next onResume skip intent handling once.
     */
    public boolean licenseChecked, searchIntentPending, headerReady, isResumed, timer1Active;
    /**
     * Menu last built by onCreateOptionsMenu. closeSearch and showSearchFragment collapse its
     * search action views through this reference.
     */
    public Menu optionsMenu;
    /**
     * Bouquet picker opened by action_bq. The EPG_STREAMZAP_BOUQUET_SELECTED handler in
     * propertyChange dismisses it once a bouquet is chosen.
     */
    public BouquetSelectionSheet bottomSheet;

    /**
     * Process-wide flag, set once the free-version offer or the free-installed note has been
     * handled. It stops showStartupDialogs from repeating that pair on a later onCreate in the
     * same process.
     */
    public static boolean dialogOpen = false;

    /**
     * Index of the streaming target last chosen in the action_airplay popup; the next popup
     * pre-checks this index. It is reset to 0 when the setup entry is picked without any devices.
     */
    public static int drawerItemIndex = 0;
    /**
     * Profile name that showProfileDialog compares against the profile list to find the index of
     * the active profile.
     */
    public static String profileTitle = "";
    /**
     * Spinner index of the profile selected in the drawer. syncProfileSpinner keeps it equal to
     * the spinner selection, so onItemSelected can ignore a selection of the profile that is
     * already active.
     */
    public static int drawerState = 0;
    /**
     * Fragment shown above or instead of the tab fragment. Null means the tab fragment itself is
     * showing, and most methods then fall back to findFragmentByTag(getCurrentTag()).
     */
    public static DreamFragment currentFragment;
    /**
     * downloadName, downloadPath and downloadSize are static so that handleDocumentResult can
     * still build the LocalDownloadTask when the result of the destination picker arrives later.
     */
    public static String downloadName = "";
    public static String downloadPath;
    public static long downloadSize = 0L;
    /**
     * Choice index in the download destination dialog, reset to 0 to match the first item, which
     * is preselected. handleBack also writes the position of the restored fragment here.
     */
    public int selectedIndex;
    /**
     * True while the multi-pane detail frame is expanded. Every place that collapses the frame to
     * zero size sets it back to false, and onCreateOptionsMenu uses it to show the add-services
     * item.
     */
    public static boolean detailVisible = false;

    public static int pendingPosition = -1;
    public static int pendingIndex = -1;
    public static int savedPosition = 0;
    /**
     * Theme id seen at the last onResume. When auto_theme is on and the current theme id differs
     * from it, the activity clears its caches and recreates itself.
     */
    public String currentQuery;
    public String currentText;
    public static String storedText = "";
    public static DreamFragment cachedFragment;

    public boolean started;
    public boolean offlineSnackbarShown;
    public boolean restoring;
    public String titleText;
    public boolean menuReady = false;

    public boolean checked = false;
    public Spinner spinner;
    public boolean active;
    public String label;

    /**
     * Handle back
     */
    public boolean handleBack() {
        // Returns true when the back action was consumed: a virtual folder closed or another
        // fragment restored. It returns false when nothing was restored, and onBackPressed may
        // then finish the activity. An exception is reported and also yields false.
        try {
            // Close an open virtual folder in the movie list first
            if (getCurrentFragment() != null && getCurrentFragment().getClass().getName().equals(MoviesFragment.class.getName())
                    && ((MovieListAdapter) ((BaseEpgPagerAdapter) ((MoviesFragment) getCurrentFragment()).pagerAdapter).getCurrent()).folderFilter != null) {
                ((MovieListAdapter) ((BaseEpgPagerAdapter) ((MoviesFragment) getCurrentFragment()).pagerAdapter).getCurrent()).closeVirtualFolder();

                return true;
            }

            // closeDetail marks a back action that only closes the multi-pane event detail. Only
            // the stack top is popped, the tab's tagged fragment is shown again, and the drawer
            // resync at the end is skipped.
            boolean closeDetail = false;
            // With nothing pushed and no current fragment, only the menu is rebuilt and the method
            // falls through to return false.
            if (currentFragment == null && fragmentStack.size() == 0) {
                this.invalidateOptionsMenu();
            } else {
                // Reset toolbar
                if (currentFragment instanceof TimerCallback && getSupportActionBar() != null) {
                    // Leaving a timer editor clears the toolbar title and re-enables the up arrow.
                    // The title of the restored fragment is set further down.
                    getSupportActionBar().setTitle(null);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                }
                // In a multi-pane layout the open event detail is closed by shrinking its frame to
                // zero size and hiding the separator, not by removing the fragment.
                if (currentFragment instanceof EventDetailFragment) {
                    FrameLayout detailFrame = (FrameLayout) findViewById(R.id.fragmentDetail);
                    if (detailFrame != null) {
                        detailFrame.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                        if (findViewById(R.id.separatorview) != null) {
                            findViewById(R.id.separatorview).setVisibility(View.GONE);
                        }
                        detailVisible = false;
                        closeDetail = true;
                    }
                }

                // When the popped entry is the fragment already on screen, one more pop is made,
                // so back always moves to a different fragment.
                DreamFragment previousFragment = popFragment(closeDetail);
                if (previousFragment != null && previousFragment.equals(currentFragment)) {
                    previousFragment = popFragment(closeDetail);
                }
                // Leaving search results also drops every SearchFragment stacked directly beneath,
                // so back does not step through earlier searches one at a time.
                if (currentFragment instanceof SearchFragment) {
                    while (previousFragment != null && previousFragment instanceof SearchFragment) {
                        previousFragment = popFragment(closeDetail);
                    }
                }

                // Every back action clears the one-shot restore flags that onSaveInstanceState
                // sets, so the next fragment shown does not replay a stale detail, timer, folder
                // or bouquet. navigateTo resets a similar set, but not hasPendingTimer or
                // reloadPending.
                EpgNowFragment.showSingleEpgPending = false;
                EpgNowFragment.showDetailPending = false;
                boolean timelineFlag = EpgTimelineFragment.pendingEventFlag;
                EpgTimelineFragment.pendingEventFlag = false;
                boolean magazineFlag = EpgMagazineFragment.pendingDetail;
                EpgMagazineFragment.pendingDetail = false;
                SearchRequestFragment.skipNextRefresh = false;
                TimerFragment.hasPendingTimer = false;
                int bouquetMode = BouquetBaseFragment.DEFAULT_MODE;
                EpgSingleFragment.pendingBouquetRestore = false;
                MoviesFragment.reloadPending = false;
                TimerEditFragment.unusedFlag = false;
                PendingState.pending = false;
                EpgSingleFragment.pendingBouquetRestore = false;
                SearchRequestEditFragment.isActive = false;

                // When only the detail closed, the fragment to show is looked up by tag below
                // instead of being taken from the stack, and a SearchFragment left on top of the
                // stack is removed.
                if (closeDetail) {
                    previousFragment = null;
                    if (getTopPanel() != null) {
                        popSearchFragment();
                    }
                }

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Nothing to restore from the stack: fall back to the tab's tagged fragment. A
                // search screen whose tab has no tagged fragment gets a new instance of the tab's
                // class, named by getCurrentFragmentName.
                if (previousFragment == null) {
                    previousFragment = (DreamFragment) getFragmentManager().findFragmentByTag(getCurrentTag());
                    if (previousFragment == null && (currentFragment != null && currentFragment instanceof SearchFragment)) {
                        previousFragment = (DreamFragment) Fragment.instantiate(MainActivity.this, getCurrentFragmentName());
                    }

                    // Back would only show the fragment that is already on screen, so nothing
                    // changes and false is returned.
                    if (currentFragment != null && currentFragment.equals(previousFragment)) {
                        return false;
                    }
                }
                if (previousFragment != null) {

                    // The restored fragment is committed without a tag and becomes
                    // currentFragment, which is how later lookups recognise it as the shown
                    // fragment.
                    transaction.replace(R.id.fragmentContainer, previousFragment);
                    currentFragment = previousFragment;
                    transaction.commit();

                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        if (currentFragment instanceof DreamFragment) {
                            getSupportActionBar().setTitle(currentFragment.getTitle());
                        }
                    }
                    // Returning to the EpgNowFragment screen re-runs navigateTo for
                    // getActionBarMenuId() with fromSelection set, so showTabFragment may clear
                    // the stack and re-commit the current fragment. This call is skipped when only
                    // the detail closed.
                    if (currentFragment instanceof EpgNowFragment && !closeDetail) {
                        navigateTo(getActionBarMenuId(), true, false);
                    }

                    if (currentFragment instanceof EventDetailFragment || currentFragment instanceof SearchFragment) {
                        // Don't enable the drawer indicator on the details or search page.
                    } else {
                        drawerToggle.setDrawerIndicatorEnabled(true);
                        drawerToggle.syncState();
                    }

                    this.invalidateOptionsMenu();

                    if (currentFragment instanceof DreamFragment && getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(currentFragment.getTitle());
                    }

                    // A restored fragment other than the tab's tagged one may belong to another
                    // tab. Its class is mapped to a position so that the drawer check and
                    // currentTab follow it. Classes without a position (-1) leave the drawer as it
                    // is.
                    if (currentFragment != null && !currentFragment.equals(getFragmentManager().findFragmentByTag(getCurrentTag())) && !closeDetail) {

                        int index = getPositionForClassName(currentFragment.getClass().getName());

                        if (index >= 0) {
                            selectedIndex = index;
                            navigationView.setCheckedItem(getDrawerIdForPosition(index));
                            navigateTo(selectedIndex, false, false);
                        }
                    }

                    return true;
                }
                // Nothing was restored: the empty transaction is committed, the menu is rebuilt,
                // and false lets the caller decide whether to finish.
                transaction.commit();
                invalidateOptionsMenu();
            }
        } catch (Exception e) {
            MessageUtils.appendExceptionAndReport(e, MessageUtils.startBuilder("ERROR in handleback:"), false, false, false);
        }
        return false;
    }

    /**
     * Runs the action carried by a widget, notification or shortcut intent. Each branch sets the
     * "Handled" extra, and wasHandled is checked first, so the same intent
     * delivered again runs nothing.
     */
    public void handleWidgetIntent(Intent intent) {

        // The log records whether the intent was already processed before the same check guards
        // the branches below.
        AppSettings.log(MessageUtils.startBuilder("handleWidgetIntent ").append(wasHandled(intent)).toString(), false, false, false);
        if (intent != null && !wasHandled(intent)) {
            // Each action is tested on its own rather than in an else chain, so an intent runs
            // only the branch whose action string matches it.
            if ("INTENT_SALE".equals(intent.getAction())) {
                intent.putExtra("Handled", true);
                this.openPremiumStore();
            }

            // Widget event: the extras carry a service reference and a start value, which together
            // select one row of the events table.
            if ("de.zenrotec.dreamepg.widget.EVENT_ID".equals(intent.getAction())) {
                if (intent.getExtras() != null) {
                    intent.putExtra("Handled", true);

                    // The EVENT_START extra is stored in eventTitle and is used as the start value
                    // in the query and in the log text; it is not the event title.
                    String eventId = (String) intent.getExtras().get("de.zenrotec.dreamepg.widget.EVENT_SERVICEREF");
                    String eventTitle = (String) intent.getExtras().get("de.zenrotec.dreamepg.widget.EVENT_START");

                    if (eventId != null) {
                        DreamFragment fragmentToUse = currentFragment;
                        if (fragmentToUse == null) {
                            fragmentToUse = (DreamFragment) getFragmentManager().findFragmentByTag(getCurrentTag());
                        }

                        Program selectedProgram = null;

                        DatabaseHelper database = AppSettings.getInstanceWithContext(MainActivity.this).database;
                        String selectionName = "serviceref = ? AND start = ?";
                        // The service reference goes through cleanBouquetRef before the query, and
                        // both arguments are passed as strings to match the text selection.
                        String[] selectionArgs = new String[]{String.valueOf(DatabaseHelper.cleanBouquetRef(eventId)), String.valueOf(eventTitle)};

                        // Only the first matching row is read. The cursor is closed in finally,
                        // even when reading a column throws.
                        Cursor cursor = database.database.query("events", null, selectionName, selectionArgs, null, null, null);
                        try {
                            cursor.moveToFirst();
                            if (!cursor.isAfterLast()) {
                                selectedProgram = new Program();
                                // Columns map onto Program fields as written here: currenttime
                                // fills channelId, title fills the channel name, and _id fills
                                // title. Any change to the events columns must keep this mapping.
                                selectedProgram.channelId = cursor.getString(cursor.getColumnIndex("currenttime"));
                                selectedProgram.setChannelName(cursor.getString(cursor.getColumnIndex("title")));
                                selectedProgram.setDescription1(cursor.getString(cursor.getColumnIndex("description")));
                                selectedProgram.setDescription2(cursor.getString(cursor.getColumnIndex("description_extended")));
                                selectedProgram.title = cursor.getString(cursor.getColumnIndex("_id"));
                                selectedProgram.linkedProgram = null;

                                selectedProgram.setServiceName(cursor.getString(cursor.getColumnIndex("servicename")));
                                selectedProgram.setServiceRef(cursor.getString(cursor.getColumnIndex("serviceref")));
                                // A start that cannot be parsed leaves the start time unset
                                // instead of dropping the event.
                                try {
                                    selectedProgram.setStartTime(database.parseDate(cursor.getString(cursor.getColumnIndex("start"))));
                                } catch (ParseException ex) {
                                }
                                selectedProgram.setDurationMinutes(cursor.getString(cursor.getColumnIndex("duration")));
                            }
                        } finally {
                            cursor.close();
                        }

                        // The detail view opens through the shown fragment, or through the tab's
                        // tagged fragment when none is shown. A missing row is only reported, with
                        // the start value.
                        if (selectedProgram != null) {
                            AppSettings.log(MessageUtils.startBuilder("MainActivity.handleWidgetIntent Show event: ").append(selectedProgram.getTitle())
                                    .append(" for date: ").append(eventTitle).toString(), false, false, false);
                            fragmentToUse.showDetailView(MainActivity.this, selectedProgram, null, null, false, false);
                        } else {
                            MessageUtils.reportText("MainActivity.handleWidgetIntent No Event found for ", eventTitle, false, false, false);
                        }
                    }
                }
            }

            // Widget stream: the value CURRENT starts the default stream check with no service.
            // Any other value is first looked up as a service reference in the bouquets, and the
            // service found is passed on.
            if ("de.zenrotec.dreamepg.widget.STREAM_SERVICE".equals(intent.getAction())) {
                if (intent.getExtras() != null) {
                    intent.putExtra("Handled", true);

                    AppSettings.log("MainActivity.handleWidgetIntent Stream", false, false, false);
                    String eventId = (String) intent.getExtras().get("de.zenrotec.dreamepg.widget.stream.ITEM_SVCREF");

                    if (eventId != null) {
                        if ("CURRENT".equals(eventId)) {
                            AppSettings.getInstanceWithContext(MainActivity.this).startDefaultStreamCheck(null, MainActivity.this);
                            ProfilePreferences prefs = ProfilePreferences.initialize(MainActivity.this);
                            String transcodingKey = prefs.resolveKey("transcoding_enabled");
                            // The activity finishes after starting the stream unless
                            // transcoding_enabled is on and transcoding_behaviour equals 1. Only
                            // in that case does it stay open.
                            if (!prefs.getPrefs().getBoolean(transcodingKey, false) || 1 != ProfilePreferences.initialize(MainActivity.this).getIntPref("transcoding_behaviour", 0)) {
                                finish();
                            }
                        } else {
                            EpgItem selectedService = AppSettings.getInstanceWithContext(MainActivity.this).findServiceInBouquet(null, eventId);

                            AppSettings.getInstanceWithContext(MainActivity.this).startDefaultStreamCheck(selectedService, MainActivity.this);

                            ProfilePreferences prefs = ProfilePreferences.initialize(MainActivity.this);
                            String transcodingKey = prefs.resolveKey("transcoding_enabled");
                            if (!prefs.getPrefs().getBoolean(transcodingKey, false) || 1 != ProfilePreferences.initialize(MainActivity.this).getIntPref("transcoding_behaviour", 0)) {
                                finish();
                            }
                        }
                    }
                }
            }

            // Tap on a download notification: after Yes, all download work is stopped; No leaves
            // it running.
            if ("DOWNLOAD".equals(intent.getAction())) {
                if (intent.getExtras() != null) {
                    intent.putExtra("Handled", true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(MainActivity.this).getAlertDialogTheme());

                    builder.setTitle(R.string.cancel_download_title);
                    builder.setMessage(R.string.cancel_download_msg);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The notification named by the ID extra is cancelled first. Then
                            // downloadCancelled is set, the running move task is marked stopped
                            // and cancelled, the queue is emptied and the download service is
                            // stopped. The steps that can throw are wrapped so that the later
                            // steps still run.
                            TaskManager.cancelNotification(intent.getExtras().getInt("ID"));
                            TaskManager taskManager = TaskManager.getInstance(MainActivity.this);
                            AppSettings.log("Taskmanager: Cancelling downloads", false, false, false);
                            try {
                                AppSettings.downloadCancelled = true;
                                AsyncTask downloadTask = taskManager.moveRunner;
                                if (downloadTask != null) {
                                    taskManager.moveRunning = false;
                                    downloadTask.cancel(true);
                                }
                            } catch (Exception ex) {
                            }
                            taskManager.moveTasks.clear();
                            try {
                                stopService(new Intent(MainActivity.this,
                                        getDownloadClass()));
                            } catch (Exception ex) {
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.no, null);

                    AlertDialog alert = builder.create();
                    try {
                        alert.show();
                    } catch (Exception ex) {

                    }
                }
            }

            // Tap on a finished download: a view intent with the FILENAME extra is built and
            // passed to startStream, together with the movie found by the title extra. A movie
            // without a service reference passes empty service strings.
            if ("DOWNLOAD_OPEN".equals(intent.getAction())) {
                if (intent.getExtras() != null) {
                    intent.putExtra("Handled", true);

                    try {
                        Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                        videoIntent.setDataAndType(Uri.parse(intent.getExtras().getString("FILENAME")), "video/*");

                        String seriesTitle = intent.getStringExtra("title");
                        String movieFile = intent.getStringExtra("file");

                        Program selectedProgram = AppSettings.getInstanceWithContext(this).database.getMovieByTitle(seriesTitle);

                        String actualService;
                        String actualServiceName;
                        if (selectedProgram.getServiceRef() != null) {
                            actualService = selectedProgram.getServiceRef();
                            actualServiceName = selectedProgram.serviceName;
                        } else {
                            actualService = "";
                            actualServiceName = "";
                        }

                        Enigma2Client.getInstance().startStream(videoIntent, this, seriesTitle, movieFile, actualService, movieFile, selectedProgram, false, null, actualServiceName, null, false);

                    } catch (Exception ex) {
                        AppSettings.log(ex.getMessage(), false, false, false);
                    }
                }
            }

            // Tap on a data update notification: the cancel dialog appears only while
            // BackgroundService reports an update running. The intent is marked handled either
            // way, unless building the dialog throws.
            if ("DATAUPDATE".equals(intent.getAction())) {
                try {
                    // Offer to cancel a running data update
                    if (BackgroundService.dataUpdateRunning) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AppSettings.getInstanceWithContext(MainActivity.this).getAlertDialogTheme());

                        builder.setTitle(R.string.cancel_update);
                        builder.setMessage(R.string.cancel_update2);
                        builder.setPositiveButton(R.string.yes, new StopUpdateClickListener(this));
                        builder.setNegativeButton(R.string.no, new NoOpClickListener(this));

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    intent.putExtra("Handled", true);
                } catch (Exception ex) {
                    AppSettings.log(ex.getMessage(), false, false, false);
                }
            }
            // Opens the search-request screen. navigateTo returns whatever that tab shows: a
            // detail fragment gets the request named by the title extra set and refreshed, and the
            // list fragment opens the detail for it.
            if ("INTENT_SEARCHREQUEST".equals(intent.getAction())) {
                try {
                    DreamFragment fragmentToUse = navigateTo(getPositionForClassName(SearchRequestFragment.class.getName()), false, false);
                    if (fragmentToUse instanceof SearchRequestDetailFragment) {
                        EpgSearchQuery q = AppSettings.getInstanceWithContext(MainActivity.this).database.findSearchRequest(intent.getStringExtra("title"));
                        ((SearchRequestDetailFragment) fragmentToUse).setEvent(q);
                        ((SearchRequestDetailFragment) fragmentToUse).refreshView();
                    } else if (fragmentToUse instanceof SearchRequestFragment) {
                        AppSettings.log("Search request intent title: " + intent.getStringExtra("title"), false, false, false);
                        AppSettings.log("Search request intent title2: " + intent.getStringExtra("title2"), false, false, false);
                        EpgSearchQuery q = AppSettings.getInstanceWithContext(MainActivity.this).database.findSearchRequest(intent.getStringExtra("title"));
                        if (q != null) {
                            AppSettings.log("Search request found " + q.title, false, false, false);
                        }
                        fragmentToUse.showDetailView(MainActivity.this, q, null, null, true, false);
                    }
                    intent.putExtra("Handled", true);
                } catch (Exception ex) {
                    AppSettings.log(ex.getMessage(), false, false, false);
                }
            }

            // Timer notification: the int timerid extra becomes a string and is looked up in
            // timerMap. When that fails, each timer's keyHash is compared as a string, so timerid
            // 1234 matches a timer whose keyHash() is 1234. The editor opens with the timer
            // converted to a recording.
            if ("INTENT_TIMER".equals(intent.getAction())) {
                AppSettings.log("Timer intent", false, false, false);
                if (intent.getExtras() != null) {

                    try {
                        DreamFragment fragmentToUse = navigateTo(getPositionForClassName(TimerFragment.class.getName()), false, false);
                        if (fragmentToUse instanceof TimerFragment) {
                            String toFind = "" + intent.getExtras().getInt("timerid");
                            AppSettings.log("Timer intent ID: " + toFind, false, false, false);
                            TimerModel event = AppSettings.timerMap.get(Integer.valueOf(toFind));
                            if (event == null) {
                                for (TimerModel s : AppSettings.getInstanceWithContext(MainActivity.this).getTimers()) {
                                    if (String.valueOf(s.keyHash()).equals(toFind)) {
                                        AppSettings.log("Timer fallback found", false, false, false);
                                        event = s;
                                        break;
                                    }
                                }
                            }

                            if (event != null) {
                                Program p = event.toRecording();
                                AppSettings.log("Timer event: " + p, false, false, false);
                                fragmentToUse.showTimerEditor(MainActivity.this, false, p);
                            }
                        }
                        intent.putExtra("Handled", true);
                    } catch (Exception ex) {
                        AppSettings.log(ex.getMessage(), false, false, false);
                    }
                }
            }

            // Hide action on a timer notification: the matched timer's keyHash joins
            // excludedTimerIds, the notification with that id is cancelled, alarms are
            // rescheduled, one back step is taken and the activity finishes.
            if ("INTENT_TIMER_HIDE".equals(intent.getAction())) {
                AppSettings.log("Timer hide intent", false, false, false);
                try {
                    String toFind = "" + intent.getExtras().getInt("timerid");
                    AppSettings.log("Timer hide id " + toFind, false, false, false);
                    TimerModel event = AppSettings.timerMap.get(Integer.valueOf(toFind));
                    if (event == null) {
                        AppSettings.log("Timer null, searching fallback: " + AppSettings.getInstanceWithContext(MainActivity.this).getTimers().size() + "/" + toFind, false, false, false);
                        for (TimerModel s : AppSettings.getInstanceWithContext(MainActivity.this).getTimers()) {
                            if (String.valueOf(s.keyHash()).equals(toFind)) {
                                AppSettings.log("Timer fallback found", false, false, false);
                                event = s;
                                break;
                            }
                        }
                    }

                    AppSettings.getInstanceWithContext(MainActivity.this);
                    if (event != null) {
                        AppSettings.excludedTimerIds.add(Integer.valueOf(event.keyHash()));
                    }

                    // toFind is built from an empty string plus an int, so it is never null and
                    // the notification cancel always runs.
                    if (toFind != null) {
                        AppSettings.log("Timer hide intent ID: " + toFind, false, false, false);
                        NotificationManager mNotificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancel(Integer.parseInt(toFind));
                    }

                    // rescheduleAlarms receives the raw timerid, even when the timer was found
                    // through the keyHash fallback.
                    AppSettings.getInstanceWithContext(MainActivity.this).rescheduleAlarms(Integer.parseInt(toFind));
                    handleBack();
                    intent.putExtra("Handled", true);
                    this.finish();
                } catch (Exception ex) {
                    AppSettings.log(ex.getMessage(), false, false, false);
                }
            }
        }
    }

    /**
     * @return whether the current activity is busy
     */
    public boolean isBusy() {
        // Returns the inverse of isVersionOne. showStartupDialogs passes this value to isValidated
        // as skipPremiumCheck, and showAboutDialog computes the same inverse for its premium flag.
        return !(AppSettings.getInstanceWithContext(this).isVersionOne());
    }

    /**
     * The setup flag in the no-backup preferences may be missing while the regular preferences mark the
     * setup as complete. If any events exist, the setup is marked as complete again.
     *
     * @return Whether or not the setup is complete
     */
    public boolean checkSetupComplete() {
        // initialize loads backupPrefs before it is read. If backupPrefs is still null, setup
        // counts as incomplete at this point.
        ProfilePreferences.initialize(MainActivity.this);
        boolean config;
        if (ProfilePreferences.backupPrefs != null) {
            ProfilePreferences.initialize(MainActivity.this);
            config = ProfilePreferences.backupPrefs.getBoolean("setup_complete", false);
        } else {
            config = false;
        }

        // Recovery is tried only when auto backup is off and the regular profile preferences still
        // mark setup_complete.
        if (!config) {
            ProfilePreferences backupPrefs = ProfilePreferences.getInstance();
            String autoBackupKey = backupPrefs.resolveKey("autoBackup");
            if (!backupPrefs.getPrefs().getBoolean(autoBackupKey, false)) {
                ProfilePreferences prefs = ProfilePreferences.getInstance();
                String setupKey = prefs.resolveKey("setup_complete");
                if (prefs.getPrefs().getBoolean(setupKey, false)) {
                    // The whole events table is queried only to count its rows. A count that
                    // throws counts as non-empty, so setup is then treated as complete.
                    Cursor cursor = AppSettings.getInstanceWithContext(MainActivity.this).database.database.query("events", null, null, null, null, null, null);
                    boolean noEvents;
                    try {
                        noEvents = cursor.getCount() == 0;
                    } catch (Exception ex) {
                        noEvents = false;
                    } finally {
                        cursor.close();
                    }

                    // No events: setup counts as incomplete, logToFileNew is switched off, and the
                    // callers start the wizard.
                    if (noEvents) {
                        ProfilePreferences.getInstance().setBooleanPref("logToFileNew", false);
                        return false;
                    }
                    // Events exist, so setup_complete is copied into the no-backup preferences and
                    // committed synchronously before returning true. The next call then returns
                    // from the first check.
                    AppSettings.log("Setup migration noBackupPrefs is complete", false, false, false);
                    ProfilePreferences.initialize(MainActivity.this);
                    SharedPreferences.Editor editor = ProfilePreferences.backupPrefs.edit();
                    editor.putBoolean("setup_complete", true);
                    editor.commit();
                    return true;
                }
            }
        }
        return config;
    }

    /**
     * Check for timeline fragment in stack
     *
     * @return true if exists
     */
    public final boolean hasFragmentInStack() {
        // The scan is null-safe and covers the whole stack, so an EpgTimelineFragment at any depth
        // counts, not just at the top.
        List<DreamFragment> stack = fragmentStack;
        if (stack != null) {
            for (DreamFragment dr : stack) {
                if (dr instanceof EpgTimelineFragment) {
                    return true;
                }
            }
        }

        return false;
    }

	/**
	 * Removes the top stack entry only when it is a SearchFragment. It always returns null, so
	 * callers use it only for that removal.
	 */
	public final SearchFragment popSearchFragment()
	{
		if (fragmentStack != null && fragmentStack.size() > 0)
		{
			DreamFragment fragment = fragmentStack.get(fragmentStack.size() - 1);
			if (fragment instanceof SearchFragment)
			{
				fragmentStack.remove(fragmentStack.size() - 1);
			}
		}

		return null;
	}

	/**
	 * Shows the fragment for requestedTab in the content container and returns it, or null when
	 * the commit throws. Staying on the same tab reuses the shown fragment, or the tagged one,
	 * unless search results are showing. Switching tabs resets currentFragment, re-centres the
	 * timeline or magazine start time and may clear saved list positions. It is called by
	 * navigateTo and once from onCreate.
	 */
	public DreamFragment showTabFragment(int requestedTab, boolean clearBackStack)
    {
        ActionBar actionBar;
        FragmentTransaction transaction;
        String tag;

        DreamFragment prevFrag = null;

        // Every call enables the up arrow and the home display. The drawer toggle's indicator
        // state is handled separately by its callers.
        actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The detail pane is collapsed to zero size instead of being removed. It stays open only
        // while detailVisible is set.
        if (findViewById(R.id.fragmentDetail) != null && !MainActivity.detailVisible)
        {
            FrameLayout fragmentDetail = (FrameLayout) findViewById(R.id.fragmentDetail);
            if (fragmentDetail != null)
            {
                fragmentDetail.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

                if (findViewById(R.id.separatorview) != null)
                    findViewById(R.id.separatorview).setVisibility(View.GONE);
            }
        }

        // The stack is kept when a TimerCallback is current, even if clearBackStack is requested.
        // Otherwise a drawer selection empties it.
        if ((MainActivity.currentFragment == null || !(MainActivity.currentFragment instanceof TimerCallback)) && clearBackStack)
        {
            MainActivity.fragmentStack.clear();
        }

        try
        {
            prevFrag = MainActivity.currentFragment;
            // Same tab and not on search results: reuse. A set currentFragment is re-committed as
            // it is; otherwise the tab's tagged fragment is looked up, and a null result creates a
            // new instance below.
            if (MainActivity.currentTab == requestedTab && (MainActivity.currentFragment == null || !(MainActivity.currentFragment instanceof SearchFragment)))
            {
                if (MainActivity.currentFragment == null)
                    prevFrag = (DreamFragment) getFragmentManager().findFragmentByTag(getCurrentTag());
            }
                else
            {

                // Switching tabs closes an open multi-pane detail before the new fragment is
                // shown.
                if (MainActivity.currentFragment instanceof EventDetailFragment)
                {
                    FrameLayout fragmentDetail = (FrameLayout) findViewById(R.id.fragmentDetail);
                    if (fragmentDetail != null)
                    {
                        fragmentDetail.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

                        if (findViewById(R.id.separatorview) != null)
                            findViewById(R.id.separatorview).setVisibility(View.GONE);

                        MainActivity.detailVisible = false;
                    }
                }

                // currentTab must change before getCurrentTag, which derives the tag from it, and
                // before getCurrentFragmentName, which picks the class from it.
                MainActivity.currentFragment = null;
                MainActivity.currentTab = requestedTab;

                prevFrag = (DreamFragment) getFragmentManager().findFragmentByTag(getCurrentTag());

                // The timeline is moved so that the current time sits mid-screen: ((screenWidth -
                // channelColumnWidth) / 2) / 12 minutes are subtracted from now in the stored time
                // zone. Example: width 1080 and column 120 give (960 / 2) / 12 = 40, so the grid
                // opens 40 minutes before now.
                if (MainActivity.currentTab == 2) // Timeline
                {
                    DreamTimelineView.shiftY = 0;

                    DreamTimelineView.currentDate = GregorianCalendar.getInstance(AppSettings.loadTimeZone());
                    DreamTimelineView.currentDate.setTime(new Date());
                    DreamTimelineView.currentDate.add(Calendar.MINUTE, -((AppSettings.getInstanceWithContext(this).getScreenWidth() - DreamTimelineView.channelColumnWidth) / 2) / 12);

                }

                // The magazine start is now minus getTimezoneOffset, applied as milliseconds,
                // minus gridTop / pixelsPerMinute + 60 minutes. Unlike the timeline, it starts
                // from the default calendar. Example: gridTop 300 at 5 pixels per minute moves it
                // 60 + 60 = 120 minutes back.
                if (MainActivity.currentTab == 3) // Magazine
                {
                    DreamMagazineView.shiftY = 0;

                    DreamMagazineView.currentDate = GregorianCalendar.getInstance();
                    DreamMagazineView.currentDate.setTime(new Date());
                    DreamMagazineView.currentDate.add(Calendar.MILLISECOND, AppSettings.getTimezoneOffset() * -1);
                    DreamMagazineView.currentDate.add(Calendar.MINUTE, -(DreamMagazineView.gridTop / DreamMagazineView.pixelsPerMinute) - 60);
                }

                // Saved list positions are cleared when the new tab is not getActionBarMenuId(),
                // which returns 0 here.
                if (MainActivity.currentTab != getActionBarMenuId() && DreamFragment.listPositions != null)
                    DreamFragment.listPositions.clear();
            }

            invalidateOptionsMenu();

            transaction = getFragmentManager().beginTransaction();
            // No fragment to reuse: a new instance of the tab class is added under the tab tag,
            // which is how later findFragmentByTag lookups find it. A reused fragment is committed
            // without a tag.
            if (prevFrag == null)
            {
                DreamFragment tmpFragment = (DreamFragment) Fragment.instantiate(this, getCurrentFragmentName());

                tag = getCurrentTag();

                transaction.replace(R.id.fragmentContainer, tmpFragment, tag);

                contentFragment = tmpFragment;
            }
            else
            {
                transaction.replace(R.id.fragmentContainer, prevFrag);
                contentFragment = prevFrag;
            }

            transaction.commit();

            // The toolbar title comes from the fragment just committed. A fragment that is not a
            // DreamFragment falls through to return null.
            if (contentFragment instanceof DreamFragment)
            {
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(((DreamFragment) contentFragment).getTitle());

                return (DreamFragment) contentFragment;
            }
            
        }
        catch (Exception e)
        {
        	AppSettings.log("ERROR: In onNavigationItemSelected", false, false, false);
        }


        return null;
    }

    /**
     * Receives the picked destination for a download. The result's data URI gets a persistable
     * grant limited to the read and write bits present in the result flags. Then a background
     * LocalDownloadTask copies the file named by the static download fields into it. Only
     * RESULT_OK with data is acted on, and failures are only logged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void handleDocumentResult(int resultCode, @NonNull Intent data)
    {
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            try
            {
                Uri treeUri = data.getData();
                int takeFlags = data.getFlags();
                // Only the read and write grant bits are kept, since takePersistableUriPermission
                // accepts only those.
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                // The task name, file name, server path and size all come from the statics set
                // before the destination dialog opened. The URI is passed both as text and as a
                // Uri.
                LocalDownloadTask downloadTask = new LocalDownloadTask("Download " + MainActivity.downloadName,   Task.Priority.BACKGROUND, MainActivity.downloadName, treeUri.toString(), MainActivity.downloadPath, MainActivity.downloadSize, treeUri);
                TaskManager.getInstance(this).addTask(downloadTask);
            }
            catch (Exception e2)
            {
                AppSettings.logError("Error in onActivityResultLollipop", e2);
            }
        }


    }

    /**
     * Opens the store page of the premium package as a view intent. A missing handler for the
     * intent is ignored.
     */
    public void openPremiumStore()
    {
        try
        {
            final String appPackageName = "com.example.epgapp.premium";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            startActivity(intent);
        }
        catch (Exception e)
        {
        }

    }

    /**
     * Asks before running a power action. Only the Yes button queues a high-priority PowerTask
     * with the given action code. The message is appended after the power_really_msg text, for
     * example the label of the chosen spinner entry.
     */
    public void confirmPowerChange(String message, int action)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());

        alertDialogBuilder.setTitle(R.string.power_really_title);
        alertDialogBuilder.setMessage(getResources().getString(R.string.power_really_msg) + " " + message);
        final int powerAction = action;
        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                PowerTask powerTask = new PowerTask("Change power", Task.Priority.HIGH, powerAction);
                TaskManager.getInstance(MainActivity.this).addTask(powerTask);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });

        AlertDialog alert = alertDialogBuilder.create();

        try
        {
            alert.show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * With several profiles, a list asks which profile's receiver to wake. With a single profile,
     * the first profile key is woken directly.
     */
    public void showWakeOnLanDialog()
    {
        final List<String> profileNames = ProfilePreferences.initialize(this).getProfileNames();
        final List<String> profileValues = ProfilePreferences.initialize(this).getProfileKeys();
        if (profileNames.size() > 1)
        {

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());

            alertDialogBuilder.setTitle(getResources().getString(R.string.wol_title));
            alertDialogBuilder.setItems(profileNames.toArray(new CharSequence[profileNames.size()]), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // The clicked index selects the key at the same position, so getProfileNames
                    // and getProfileKeys must list the profiles in the same order. Keys are
                    // numeric strings parsed to the id that wakeDevice expects.
                    Integer i = Integer.parseInt(profileValues.get(id));

                    wakeDevice(i);
                }
            });

            AlertDialog alert = alertDialogBuilder.create();
            try
            {
                alert.show();
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            Integer i = Integer.parseInt(profileValues.get(0));

            wakeDevice(i);

        }
    }

    /**
     * Moves the drawer spinner to the active profile and stores that index in drawerState, so the
     * selection listener sees an unchanged index and requests no profile change. In offline mode
     * (activeMarkerEnabled) the last entry is selected instead. A profile name not found in the
     * spinner leaves both the selection and drawerState unchanged.
     */
    public void syncProfileSpinner() {
        try {
            if (profileSpinner != null) {
                if (!ProfilePreferences.initialize(this).activeMarkerEnabled) {
                    for (int index = 0; index < profileSpinner.getCount(); index++) {
                        if (profileSpinner.getItemAtPosition(index).equals(ProfilePreferences.getInstance().getActiveProfileName()))
                        {
                            profileSpinner.setSelection(index);
                            drawerState = index;
                            return;
                        }
                    }
                } else {
                    profileSpinner.setSelection(profileSpinner.getCount() - 1);

                    drawerState = profileSpinner.getCount() - 1;
                }
            }

        } catch (Exception e) {
            AppSettings.logError("Exception", e);
        }
    }

    /**
     * The premium flag is the inverse of isVersionOne, as in isBusy. A failure to show the dialog
     * is ignored.
     */
    public void showAboutDialog(FragmentManager support) {
        AboutDialog aboutDialog = new AboutDialog();
        aboutDialog.hostActivity = this;
        aboutDialog.premium = !AppSettings.getInstanceWithContext(this).isVersionOne();

        try {
            aboutDialog.show(support, "fragment_about_dialog");
        } catch (Exception e) {
        }
    }

    /**
     * Applies the one-time preference migrations chosen by the boolean flags, queues their
     * follow-up tasks, and then shows either the pre-300 dialog or the HTML changelog. onCreate
     * passes 800, so the ChangelogDialog branch runs. The picon, theme and movie-grouping blocks
     * each store their own done flag before acting, so each runs once per preference store.
     */
    public void showChangelog(int oldVersion, boolean setPlaceholder, boolean checkMarshMallow , boolean migrateMac, boolean invalidateWebif, boolean fullSync, boolean bouquetUpdate, boolean migratePicon) {
        AppSettings.log("SHOW CHANGELOG: " + oldVersion, false, false, false);

        /* Changelog will be displayed from html-template */
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());

        // An empty timezone preference is filled, for every profile, with the id of the device's
        // default time zone.
        if (ProfilePreferences.initialize(this).getStringPref("timezone", "").length() == 0)
            ProfilePreferences.getInstance().setStringForAllProfiles("timezone", TimeZone.getDefault().getID());

        if (checkMarshMallow) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppSettings.getInstanceWithContext(this);
            }
        }

        // setPlaceholder renumbers a stored start tab above 10: 11 and 12 move up by 2, 13 and
        // above by 3. Example: 13 becomes 16 and 11 becomes 13. Values up to 10 stay as they are.
        if (setPlaceholder) {
            int startTabInt = Integer.parseInt(ProfilePreferences.initialize(this).getStringPref("starttab", "0"));
            if (startTabInt > 10) {
                if (startTabInt > 12)
                    ProfilePreferences.initialize(this).setStringPref("starttab", String.valueOf(startTabInt + 3));
                else
                    ProfilePreferences.initialize(this).setStringPref("starttab", String.valueOf(startTabInt + 2));
            }
        }

        // The MAC and IP read from the shared preferences are copied into every profile only when
        // both are non-empty. A DeviceInfo refresh is queued either way.
        if (migrateMac) {
            String MAC = null;
            String IP = null;

            MAC = ProfilePreferences.initialize(this).getPrefs().getString("MAC", "");
            IP = ProfilePreferences.initialize(this).getPrefs().getString("IP", "");

            if (MAC != null && MAC.length() > 0 && IP != null && IP.length() > 0) {
                ProfilePreferences.initialize(this).setStringForAllProfiles("MAC", MAC);
                ProfilePreferences.initialize(this).setStringForAllProfiles("IP", IP);
            }

            GenericTask getDeviceInfo = new GenericTask("DeviceInfo", Task.Priority.NORMAL);
            TaskManager.getInstance(this).addTask(getDeviceInfo);
        }

        // Removes the stored webif value and the timeline and magazine font and size settings, and
        // queues a DeviceInfo refresh.
        if (invalidateWebif) {
            ProfilePreferences.getInstance().removePref("webif");
            // Trigger DeviceInfo update
            GenericTask getDeviceInfo = new GenericTask("DeviceInfo", Task.Priority.NORMAL);
            TaskManager.getInstance(this).addTask(getDeviceInfo);

            ProfilePreferences.initialize(this).removePref("timeline_font");
            ProfilePreferences.initialize(this).removePref("magazine_font");
            ProfilePreferences.initialize(this).removePref("magazine_height");
            ProfilePreferences.initialize(this).removePref("magazine_width");
            ProfilePreferences.initialize(this).removePref("timeline_height");
        }

        // The same flag also queues the PassiveAction named for removing duplicate movies.
        if (invalidateWebif) {
            PassiveAction passiveAction = new PassiveAction("Remove duplicate movies", Task.Priority.NORMAL);
            TaskManager.getInstance(this).addTask(passiveAction);
        }

        // Queues a bouquet update at NORMAL_BEFORE priority.
        if (bouquetUpdate) {
            BouquetChangeAction fullBouquetUpdate = new BouquetChangeAction("Bouquet update", Task.Priority.NORMAL_BEFORE, false);
            TaskManager.getInstance(this).addTask(fullBouquetUpdate);
        }

        // use_receiver becomes true only when picons are used and ftp is not disabled. Then the
        // movie directory (passed through getMoviePath), the trash and picon paths, and the ftp
        // user, password, host and port are written to all profiles. The ftp host is copied from
        // the internal host.
        if (migratePicon) {
            boolean newReceiver = ProfilePreferences.initialize(this).getPrefs().getBoolean(ProfilePreferences.initialize(this).resolveKey("check_usepicons"), false);
            newReceiver = newReceiver && !ProfilePreferences.initialize(this).getPrefs().getBoolean(ProfilePreferences.initialize(this).resolveKey("ftp_disabled"), false);
            ProfilePreferences.initialize(this).setBooleanPref("use_receiver", newReceiver);

            String paths = AppSettings.getInstanceWithContext(this).getMoviePath(ProfilePreferences.initialize(this).getStringPref("edittext_movie_dir", "/hdd/movie"));
            ProfilePreferences.initialize(this).setStringForAllProfiles("edittext_movie_dir", paths);
            ProfilePreferences.initialize(this).setStringForAllProfiles("edittext_trash_dir", ProfilePreferences.initialize(this).getStringPref("edittext_trash_dir", "/media/hdd/movie/.Trash"));

            ProfilePreferences.initialize(this).setStringForAllProfiles("edittext_picon_dir", "/usr/share/enigma2/picon");
            ProfilePreferences.initialize(this).setStringForAllProfiles("edittext_user_ftp", "root");
            ProfilePreferences.initialize(this).setStringForAllProfiles("edittext_password_ftp", "");
            ProfilePreferences.initialize(this).setStringForAllProfiles("edittext_host_ftp", ProfilePreferences.initialize(this).getStringPref("edittext_host_internal", ""));
            ProfilePreferences.initialize(this).setStringForAllProfiles("edittext_portftp", "21");

            // Trigger picon update
            boolean hideInfo = ProfilePreferences.initialize(this).getPrefs().getBoolean(ProfilePreferences.initialize(this).resolveKey("check_usepicons"), false);

            // The picon update prompt appears only when check_usepicons is false. Yes hands over
            // to PiconUpdateListener.
            if (!hideInfo) {
                alertDialogBuilder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());

                alertDialogBuilder.setTitle(R.string.picon_update_title);
                alertDialogBuilder.setMessage(R.string.picon_update_msg);
                alertDialogBuilder.setPositiveButton(R.string.yes, new PiconUpdateListener(this));
                alertDialogBuilder.setNegativeButton(R.string.no, null);

                AlertDialog alert = alertDialogBuilder.create();

                try {
                    alert.show();
                } catch (Exception e) {
                }
            }
        }

        // One-time picon download: it runs only when picons are used, downloads are wanted and
        // use_receiver is off; the defaults are true, true and false for missing keys. After a
        // bouquet refresh, one PiconDownloadTask is queued per bouquet.
        boolean hideInfo = ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("picon_update_themes_done"), false);

        if (!hideInfo) {
            ProfilePreferences.getInstance().setBooleanPref("picon_update_themes_done", true);

            // Trigger picon update
            hideInfo = ProfilePreferences.initialize(MainActivity.this).getPrefs().getBoolean(ProfilePreferences.initialize(this).resolveKey("check_usepicons"), true);

            // Additionally check if we want to download any:
            hideInfo = hideInfo && ProfilePreferences.initialize(MainActivity.this).getPrefs().getBoolean(ProfilePreferences.initialize(this).resolveKey("download_picons"), true);
            hideInfo = hideInfo && !ProfilePreferences.initialize(MainActivity.this).getPrefs().getBoolean(ProfilePreferences.initialize(this).resolveKey("use_receiver"), false);

            if (hideInfo) {
                AppSettings.getInstanceWithContext(this).refreshBouquets(false);
                for (ServiceList bouquet : AppSettings.getInstanceWithContext(this).getBouquets()) {
                    PiconDownloadTask piconTask = new PiconDownloadTask("Picon Download bouquet " + bouquet.groupName, Task.Priority.NORMAL, bouquet, true);
                    TaskManager.getInstance(this).addTask(piconTask);
                }
            }
        }

        // One-time theme defaults: a non-dark theme switches to the auto theme type, and a text
        // size of 0 or 1 is raised by one step. The default of -2 leaves a missing text size
        // untouched.
        hideInfo = ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("theme_auto_default"), false);

        if (!hideInfo) {
            ProfilePreferences.getInstance().setBooleanPref("theme_auto_default", true);

            boolean hideIconInfo = AppSettings.getInstanceWithContext(this).isDarkTheme();

            if (!hideIconInfo) {
                ProfilePreferences.initialize(this).setStringPref("theme_id_type", "auto");
            }

            // Increase text-size by one step
            if (ProfilePreferences.initialize(this).getIntegerPref("textsize", -2) == 0)
                ProfilePreferences.initialize(this).setIntPref("textsize", 1);
            else if (ProfilePreferences.initialize(this).getIntegerPref("textsize", -2) == 1)
                ProfilePreferences.initialize(this).setIntPref("textsize", 2);
        }

        // One-time movie regrouping, queued as a PlainAction after its flag is stored.
        hideInfo = ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("movies_grouped"), false);

        if (!hideInfo) {
            ProfilePreferences.getInstance().setBooleanPref("movies_grouped", true);

            PlainAction updateMovieGrouping = new PlainAction("Update movie groups", Task.Priority.NORMAL);
            TaskManager.getInstance(MainActivity.this).addTask(updateMovieGrouping);

        }

        // Versions below 300 skip the changelog. Only version 25 with large picon widths is also
        // asked whether to open the picon update dialog.
        if (oldVersion < 300) {
            alertDialogBuilder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            if (oldVersion == 25 && AppSettings.getInstanceWithContext(this).isLargePiconWidth()) {

                AlertDialog.Builder alertDialogBuilder3 = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());

                alertDialogBuilder3.setTitle(R.string.xpicons_title);
                alertDialogBuilder3.setMessage(R.string.xpicons_msg);
                alertDialogBuilder3.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FragmentManager support = MainActivity.this.getFragmentManager();
                        PiconUpdateDialog piconUpdateDialog = new PiconUpdateDialog();
                        piconUpdateDialog.hostActivity = MainActivity.this;
                        piconUpdateDialog.show(support, "fragment_piconupdate_dialog");
                    }
                });
                alertDialogBuilder3.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog alert3 = alertDialogBuilder3.create();

                try {
                    alert3.show();
                } catch (Exception e) {
                }
            }
        } else {
            // Version 300 and later show the HTML changelog. A failure to build or show it is
            // ignored.
            ChangelogDialog changelogDialog = new ChangelogDialog(this);
            try {
                changelogDialog.createDialog(this, true).show();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Lists every profile plus a final offline entry. Before the dialog shows, the profile named
     * profileTitle is made active, its key is stored as active_profile and PROFILE_CHANGED is
     * fired. Picking the last entry switches to offline mode; any other entry activates that index
     * and fires PROFILE_CHANGE_REQUESTED with its name.
     */
    public void showProfileDialog()
    {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());

        alertDialogBuilder.setTitle(R.string.change_profile_title);

        final List<String> profileNames = ProfilePreferences.initialize(this).getProfileNamesMarked(true);
        profileNames.add(getString(R.string.offline_title));

        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(null);

        ProfilePreferences.initialize(this).activeMarkerEnabled = false;
        // Set initial position
        int selection = 0;
        // selection counts the entries before the match. When profileTitle is not found it ends
        // equal to the list size, and the size check below skips the update. Example: names [Home,
        // Office] with profileTitle Office give selection 1.
        for (String profileEntry : ProfilePreferences.initialize(this).getProfileNames())
        {
            if (profileTitle.equals(profileEntry))
            {
                AppSettings.log("Profile active: " + profileTitle, false, false, false);
                break;
            }

            selection++;
        }
        if (ProfilePreferences.initialize(this).getProfileKeys().size() > selection)
        {
            // The key at that index is parsed and committed synchronously, so active_profile is
            // stored before PROFILE_CHANGED fires.
            ProfilePreferences.initialize(this).activeProfile = Integer.valueOf(ProfilePreferences.initialize(this).getProfileKeys().get(selection));
            final SharedPreferences.Editor editor = ProfilePreferences.getInstance().getEditor();
            editor.putInt("active_profile", ProfilePreferences.initialize(this).activeProfile);
            editor.commit();
        }
        AppSettings.getInstanceWithContext(this).firePropertyChange("PROFILE_CHANGED", profileTitle);


        final CharSequence[] items = profileNames.toArray(new CharSequence[profileNames.size()]);

        alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The offline entry was appended last, so its index is items.length - 1. Choosing
                // it shows the offline subtitle and resyncs the drawer spinner.
                if (which == items.length - 1) {
                    ProfilePreferences.initialize(MainActivity.this).activeMarkerEnabled = true;
                    if (MainActivity.this.getSupportActionBar() != null)
                    {
                        MainActivity.this.getSupportActionBar().setSubtitle(MainActivity.this.getString(R.string.offline));
                        syncProfileSpinner();
                    }
                    AppSettings.getInstanceWithContext(MainActivity.this).firePropertyChange("PROFILE_CHANGED", MainActivity.this.getString(R.string.offline));
                } else {
                    if (MainActivity.this.getSupportActionBar() != null) {
                        MainActivity.this.getSupportActionBar().setSubtitle(null);
                        syncProfileSpinner();
                    }
                    ProfilePreferences.initialize(MainActivity.this).activeMarkerEnabled = false;
                    ProfilePreferences.initialize(MainActivity.this).setActiveProfileByIndex(which);
                    AppSettings.getInstanceWithContext(MainActivity.this).firePropertyChange("PROFILE_CHANGE_REQUESTED", profileNames.get(which));
                }
            }
        });

        AlertDialog alert = alertDialogBuilder.create();

        try {
            alert.show();
        } catch (Exception e) {
        }
    }

    /**
     * Pushes a new SearchFragment for query onto the stack and shows it under the SEARCH tag, with
     * a platform back-stack entry. queryPage selects the result tab; -1 becomes 0 when AppSettings
     * reports busy. Failures are only logged.
     */
    public void showSearchFragment(String query, int queryPage) {
        if (AppSettings.getInstanceWithContext(this).isBusy() && queryPage == -1)
            queryPage = 0;

        MultiSearchPager.selectedTab = queryPage;
        // A new query: the cached tab adapters hold the previous one's results.
        MultiSearchPager.forceReload = true;
        try {
            // An open multi-pane event detail is collapsed first so that the results fill the
            // content area.
            if (detailVisible && currentFragment != null && currentFragment instanceof EventDetailFragment) {
                FrameLayout fragmentDetail = (FrameLayout) findViewById(R.id.fragmentDetail);
                if (fragmentDetail != null) {
                    fragmentDetail.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                    if (findViewById(R.id.separatorview) != null)
                        findViewById(R.id.separatorview).setVisibility(View.GONE);

                    detailVisible = false;
                }
            }

            drawerLayout.closeDrawers();

            // The search options are static on the adapter and are reset for every query. Only
            // full-text search follows its preference.
            EpgSearchAdapter.exactMatch = false;
            EpgSearchAdapter.detectDuplicates = false;
            EpgSearchAdapter.groupByDescription = false;
            EpgSearchAdapter.fullText = ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_fulltext_search"), false);;
            // queryPosition reads SearchFragment.currentPage before the new fragment exists.
            int queryPosition = SearchFragment.currentPage;

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            SearchFragment tmpFragment = (SearchFragment) Fragment.instantiate(this, SearchFragment.class.getName());
            // The search itself uses the trimmed query, while the toolbar title shows the query as
            // given.
            tmpFragment.query = query.trim();
            currentFragment = tmpFragment;
            fragmentStack.add(tmpFragment);

            transaction.replace(R.id.fragmentContainer, tmpFragment, "SEARCH");
            transaction.addToBackStack(null);
            transaction.commit();

            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(tmpFragment.getTitle() + ": " + query);

            if (optionsMenu != null && optionsMenu.findItem(R.id.menu_search_result) != null)
                optionsMenu.findItem(R.id.menu_search_result).collapseActionView();

            // The drawer icon is turned off on search results. handleBack turns it back on when it
            // shows a fragment that is neither a search nor an event detail.
            drawerToggle.setDrawerIndicatorEnabled(false);

            invalidateOptionsMenu();
        } catch (Exception e) {

            AppSettings.log("ERROR: Exception in showSearchFragment: " + e.getMessage(), false, false, false);
        }
    }

    /**
     * The base context is wrapped by applyLanguage before super receives it. A failure is only
     * logged.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        try {
            super.attachBaseContext(AppSettings.applyLanguage(newBase));
        } catch (Exception localException) {
            AppSettings.logError("Exception in attachBaseContext", localException);
        }
    }

    /**
     * Runs after onCreate has counted the launch. In order it can show a non-cancelable premium
     * dialog for installs that fail validation, a one-time rating dialog for paid builds, and
     * either the free-version offer or a note that the free package is also installed. Every
     * failure is swallowed.
     */
    public void showStartupDialogs() {
        try
        {
            // isValidated receives isBusy(), the inverse of isVersionOne, as skipPremiumCheck.
            if (!isValidated(isBusy()))
            {
                AppSettings.getInstance(this);
                if (!AppSettings.isPremium && !AppSettings.getInstance(this).purchaseVerified)
                {
                    Date newDate;
                    try
                    {
                        // lastUpdateTime is the install or update time reported by the package
                        // manager. When it cannot be read, the current time is used, which never
                        // passes the three-day check below.
                        newDate = new Date(getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime);
                    }
                    catch (Exception localException5)
                    {
                        newDate = new Date();
                    }
                    // installed or updated more than three days ago
                    if (newDate.getTime() < new Date().getTime() - 259200000L)
                    {
                        // A fixed cutoff, parsed with the same day format, must also have passed
                        // before the dialog shows.
                        Date limitDate = new SimpleDateFormat("dd.MM.yyyy").parse("15.01.2017");
                        if (new Date().after(limitDate))
                        {
                            PremiumDialog buyDialog = new PremiumDialog();
                            buyDialog.hostActivity = this;
                            buyDialog.refreshInstallState();
                            try {
                                buyDialog.setCancelable(false);
                                buyDialog.show(getFragmentManager(), "fragment_buy_dialog");
                            } catch (Exception localException1) {
                            }
                        }
                    }
                }
            }

            if (!AppSettings.getInstance(this).isFreeVersion()
                    && !AppSettings.getInstance(this).isBetaVersion()
                    && !AppSettings.getInstance(this).isDemoVersion())
            {
                try
                {
                    // count is raised once per onCreate before this runs, so the rating dialog
                    // first appears on the tenth creation. rated is stored before the dialog
                    // shows, so it appears only once.
                    if (ProfilePreferences.initialize(this).getIntPref("count", 0) >= 10)
                    {
                        ProfilePreferences ratedPrefs = ProfilePreferences.initialize(this);
                        String ratedKey = ratedPrefs.resolveKey("rated");
                        if (!ratedPrefs.getPrefs().getBoolean(ratedKey, false))
                        {
                            ProfilePreferences.initialize(this).setBooleanPref("rated", true);
                            RateDialog rateDialog = new RateDialog();
                            rateDialog.hostActivity = this;
                            rateDialog.show(getFragmentManager(), "fragment_rate_dialog");
                        }
                    }
                } catch (Exception localException2) {
                }
            }

            ProfilePreferences freePrefs = ProfilePreferences.initialize(this);
            String freeKey = freePrefs.resolveKey("free_asked");
            boolean freeAsked = freePrefs.getPrefs().getBoolean(freeKey, false);
            // Free builds get the offer once per preference store (free_asked) and once per
            // process (dialogOpen).
            if (AppSettings.getInstance(this).isFreeVersion() && !freeAsked && !dialogOpen)
            {
                PremiumDialog buyDialog2 = new PremiumDialog();
                buyDialog2.hostActivity = this;
                try {
                    buyDialog2.show(getFragmentManager(), "fragment_buy_dialog");
                } catch (Exception localException3) {
                }
                dialogOpen = true;
                ProfilePreferences.initialize(this).setBooleanPref("free_asked", true);
            }
            else if (!AppSettings.getInstance(this).isFreeVersion() && !dialogOpen)
            {
                // Paid builds check whether the free package is also installed. dialogOpen is set
                // even when it is not, so this check runs once per process.
                if (AppSettings.getInstance(this).isPackageInstalled("de.zenrotec.dreamepg.free"))
                {
                    AlertDialog.Builder dialogFreeInstalled = new AlertDialog.Builder(this, AppSettings.getInstance(this).getAlertDialogTheme());
                    dialogFreeInstalled.setTitle(R.string.free_version_installed_title);
                    dialogFreeInstalled.setMessage(R.string.free_version_installed_msg);
                    dialogFreeInstalled.setPositiveButton(R.string.close, null);
                    dialogFreeInstalled.create().show();
                }
                dialogOpen = true;
            }
        }
        catch (Exception localException8)
        {
        }
    }

    /**
     * Marks the listed version flags as already seen, since the version checks in onCreate read
     * them. Then it turns on offline mode and replaces this activity with the setup wizard.
     */
    public void startWizard() {
        ProfilePreferences.getInstance().setBooleanPref("v2", true);
        ProfilePreferences.getInstance().setBooleanPref("v21", true);
        ProfilePreferences.getInstance().setBooleanPref("v22", true);
        ProfilePreferences.getInstance().setBooleanPref("v23", true);
        ProfilePreferences.getInstance().setBooleanPref("v231", true);
        ProfilePreferences.getInstance().setBooleanPref("v240", true);
        ProfilePreferences.getInstance().setBooleanPref("v250", true);
        ProfilePreferences.getInstance().setBooleanPref("v252", true);
        ProfilePreferences.getInstance().setBooleanPref("v300", true);
        ProfilePreferences.getInstance().setBooleanPref("v301", true);
        ProfilePreferences.getInstance().setBooleanPref("v302", true);
        ProfilePreferences.getInstance().setBooleanPref("v303", true);
        ProfilePreferences.getInstance().setBooleanPref("v304", true);
        ProfilePreferences.getInstance().setBooleanPref("v305", true);
        ProfilePreferences.getInstance().setBooleanPref("v310", true);
        ProfilePreferences.getInstance().setBooleanPref("v350", true);
        ProfilePreferences.getInstance().setBooleanPref("v353", true);

        ProfilePreferences.initialize(this).activeMarkerEnabled = true;
        startActivity(new Intent(this, WizardActivityMaterial.class));
        finish();
    }

    /**
     * Prepares the download of a movie from the current event. timestamp serves as the size (0
     * when null) and extra as the file path, and without a path nothing happens. It builds the
     * server path, requires storage permission, then lets the user pick a destination from the
     * list that DownloadUtil returns.
     */
    public void showDownloadDialog(final DreamFragment dreamFragment) {
        Long eventSize = dreamFragment.getCurrentEvent().timestamp;
        Long serviceId = eventSize == null ? Long.valueOf(0L) : eventSize;
        String startTime = dreamFragment.getCurrentEvent().extra;
        long size = serviceId;
        if (startTime != null) {
            Dialog dialog;
            try
            {
                // The server path depends on the backend. A TvheadendProvider client gets
                // /dvrfile/ plus the raw path, other clients get a download query with the
                // URL-encoded path, and local mode gets an empty path.
                if (!AppSettings.getInstance(this).isLocalMode)
                    downloadPath = Enigma2Client.getInstance() instanceof TvheadendProvider ? "/dvrfile/" + startTime : "/file?action=download&file=" + Enigma2Client.urlEncode(startTime);
                else
                    downloadPath = "";
                selectedIndex = 0;

                // Without storage permission the method returns before the dialog is built, and
                // downloadPath keeps the value set above.
                if (!AppSettings.getInstance(this).checkStoragePermission(this))
                    return;

                final String[] destinations = DownloadUtil.getDestinations(getApplication().getPackageName(), getString(R.string.custom_download),
                        getString(R.string.custom_downloadmanager));

                AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.getInstance(this).getAlertDialogTheme());
                builder.setTitle(getString(R.string.select_destination));
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.ok, new DownloadFolderClickListener(this, destinations, startTime, size));
                // The first destination is preselected, matching selectedIndex, which was reset to
                // 0 above. OK hands the destinations, file path and size to
                // DownloadFolderClickListener.
                builder.setSingleChoiceItems(destinations, 0, new SelectedIndexListener(this));
                dialog = builder.create();
            }
            catch (Exception localException)
            {
                MessageUtils.appendExceptionAndReport(localException, MessageUtils.startBuilder("Download exception: "), false, false, false);
                return;
            }
            try
            {
                dialog.show();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Refreshes the drawer header: up to two upcoming timers, the profile spinner (shown only with
     * more than one profile) and the power spinner. The timer rows are filled only when
     * check_timer_drawer is on, which defaults to on everywhere except on TV.
     */
    public void updateDrawerHeader()
    {
        try
        {
            boolean multiprofile = ProfilePreferences.initialize(this).getProfileKeys().size() > 1;

            if ((this.navigationView != null) && (this.navigationView.findViewById(R.id.layout_navheader_top) != null))
            {
                ProfilePreferences localProfilePreferences = ProfilePreferences.initialize(this);
                AppSettings.getInstance(this);
                boolean isSet = localProfilePreferences.getPrefs().getBoolean(localProfilePreferences.resolveKey("check_timer_drawer"), !AppSettings.isTv);

                Object timer1Item = null;
                Object timer2Item = null;

                // Timers are walked in getTimers order, keeping the first two whose stop time is
                // still ahead; the loop breaks once the second is found. Example: timers ended,
                // running, future, future give timer1 = running and timer2 = the first future one.
                if (isSet) {
                    // first and second timer that have not ended yet
                    Iterator localIterator = AppSettings.getInstance(this).getTimers().iterator();
                    for (;;)
                    {
                        if (localIterator.hasNext())
                        {
                            TimerModel localTimer = (TimerModel)localIterator.next();
                            Date now = new Date();
                            if (now.before(localTimer.stop))
                            {
                                timer2Item = localTimer;
                                if (timer1Item == null)
                                {
                                    timer2Item = null;
                                    timer1Item = localTimer;
                                }
                                else
                                {
                                    break;
                                }
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                updateTimerRow((TimerModel)timer1Item, R.id.textview_timer, R.id.icon_timer1, R.id.layout_timer);
                updateTimerRow((TimerModel)timer2Item, R.id.textview_timer2, R.id.icon_timer2, R.id.layout_timer2);

                // These two flags drive updateHeaderHeight, so they must be set before it runs.
                // With check_timer_drawer off both end false and both rows are hidden.
                this.timer1Active = (timer1Item != null);
                this.licenseChecked = (timer2Item != null);

                updateHeaderHeight();

                if (!multiprofile)
                {
                    // The value 8 is View.GONE and 0 is View.VISIBLE.
                    this.navigationView.findViewById(R.id.layout_profiles).setVisibility(8);
                }
                else
                {
                    this.navigationView.findViewById(R.id.layout_profiles).setVisibility(0);

                    profileSpinner = ((Spinner) this.navigationView.findViewById(R.id.spinner_profile));

                    if (profileSpinner != null)
                    {
                        // A new adapter is installed on every refresh. syncProfileSpinner selects
                        // the active profile and records drawerState before the listener is
                        // attached.
                        profileSpinner.setAdapter(new OfflineSpinnerAdapter(profileSpinner, this, R.layout.custom_spinner));

                        syncProfileSpinner();

                    }

                    profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }

                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int state, long arg3) {

                            // Choosing the offline entry switches to offline mode at once. Another
                            // profile fires a change request, and then a DRAWER_PROFILE_CLICKED
                            // event that closes the drawer, only when its index differs from
                            // drawerState.
                            if (profileSpinner.getAdapter().getItem(state).equals(getString(R.string.offline_title)))
                            {
                                ProfilePreferences.getInstance().activeMarkerEnabled = true;
                                AppSettings.getInstance(MainActivity.this).firePropertyChange("PROFILE_CHANGED",
                                        MainActivity.this.profileSpinner.getAdapter().getItem(state));
                            }
                            else if (state != drawerState) {
                                AppSettings.getInstance(MainActivity.this).firePropertyChange("PROFILE_CHANGE_REQUESTED",
                                        profileSpinner.getAdapter().getItem(state));

                                AppSettings.getInstance(MainActivity.this).firePropertyChange("DRAWER_PROFILE_CLICKED", state);
                            }

                        }

                    });
                }
            }

            setupPowerSpinner();
        }
        catch (Exception localException)
        {
            AppSettings.logError("Exception in updateDrawerHeader", localException);
        }
    }

    /**
     * Sets the header height in dp from the base getDefaultPosition(), 0 here, plus a fixed amount
     * per state: 105 for one timer, 130 for two, 55 for none, each 30 more with several profiles,
     * and 20 more with no timers while now-playing shows. Example: two timers and several profiles
     * give dpToPx(160). Exceptions are swallowed.
     */
    public void updateHeaderHeight()
    {
        try
        {
            int height = getDefaultPosition();
            if (this.navigationView != null)
            {
                boolean multiprofile = ProfilePreferences.initialize(this).getProfileKeys().size() > 1;

                if ((this.timer1Active) || (this.licenseChecked))
                {
                    if ((this.timer1Active) && (!this.licenseChecked))
                    {
                        // The timer title stays as it is while now-playing is shown, since
                        // updateNowPlaying hid it.
                        if (!this.headerReady) {
                            this.navigationView.findViewById(R.id.layout_timer_title).setVisibility(0);
                        }
                        this.navigationView.findViewById(R.id.layout_timer2).setVisibility(8);
                        ViewGroup.LayoutParams headerLP1 = this.navigationView.findViewById(R.id.layout_navheader_top).getLayoutParams();
                        if (multiprofile)
                            height += 135;
                        else
                            height += 105;
                        headerLP1.height = AppSettings.dpToPx(height);

                        LinearLayout.LayoutParams profilesLP1 = (LinearLayout.LayoutParams) ((RelativeLayout) this.navigationView.findViewById(R.id.layout_profiles)).getLayoutParams();
                        profilesLP1.setMargins(0, AppSettings.dpToPx(8), 0, 0);
                    }
                    else
                    {
                        if (!this.headerReady) {
                            this.navigationView.findViewById(R.id.layout_timer_title).setVisibility(0);
                        }
                        this.navigationView.findViewById(R.id.layout_timer2).setVisibility(0);
                        ViewGroup.LayoutParams headerLP2 = this.navigationView.findViewById(R.id.layout_navheader_top).getLayoutParams();
                        if (multiprofile)
                            height += 160;
                        else
                            height += 130;
                        headerLP2.height = AppSettings.dpToPx(height);

                        LinearLayout.LayoutParams profilesLP2 = (LinearLayout.LayoutParams) ((RelativeLayout) this.navigationView.findViewById(R.id.layout_profiles)).getLayoutParams();
                        profilesLP2.setMargins(0, AppSettings.dpToPx(8), 0, 0);
                    }
                }
                else
                {
                    this.navigationView.findViewById(R.id.layout_timer_title).setVisibility(8);

                    if (this.headerReady)
                        height += 20;

                    ViewGroup.LayoutParams headerLP = this.navigationView.findViewById(R.id.layout_navheader_top).getLayoutParams();
                    if (multiprofile)
                        height += 85;
                    else
                        height += 55;
                    headerLP.height = AppSettings.dpToPx(height);

                    LinearLayout.LayoutParams profilesLP = (LinearLayout.LayoutParams) ((RelativeLayout) this.navigationView.findViewById(R.id.layout_profiles)).getLayoutParams();
                    // The profiles row loses its top margin only when no timer is shown and
                    // now-playing is.
                    profilesLP.setMargins(0, this.headerReady ? 0 : AppSettings.dpToPx(8), 0, 0);
                }
            }
        }
        catch (Exception localException)
        {
        }
    }

    /**
     * State 1 with a non-blank current label shows the now-playing row and hides the timer title.
     * Any other state hides the row and gives the timer title the visibility of the first timer
     * row. Both paths set headerReady before recomputing the height.
     */
    public void updateNowPlaying(Integer state)
    {
        try
        {
            if ((this.navigationView != null) && (state != null))
            {
                if ((state.intValue() == 1) && (PowerStateSpinnerAdapter.currentLabel != null) && (PowerStateSpinnerAdapter.currentLabel.trim().length() > 0))
                {
                    if (this.navigationView.findViewById(R.id.textview_now) != null)
                    {
                        ((TextView)this.navigationView.findViewById(R.id.textview_now)).setText(PowerStateSpinnerAdapter.currentLabel);
                        this.navigationView.findViewById(R.id.layout_timer_title).setVisibility(8);
                        this.navigationView.findViewById(R.id.layout_now).setVisibility(0);
                    }
                    this.headerReady = true;
                    updateHeaderHeight();
                }
                else
                {
                    if (this.navigationView.findViewById(R.id.layout_now) != null)
                    {
                        this.headerReady = false;
                        this.navigationView.findViewById(R.id.layout_now).setVisibility(8);
                        this.navigationView.findViewById(R.id.layout_timer_title).setVisibility(this.navigationView.findViewById(R.id.layout_timer).getVisibility());
                        updateHeaderHeight();
                    }
                }
            }
        }
        catch (Exception localException)
        {
            AppSettings.logError("Exception", localException);
        }
    }

    /**
     * Installs a new PowerStateSpinnerAdapter and maps picks to power actions according to the
     * adapter's powerState. Position 0 is the resting entry: any pick of a higher position is
     * handled and the spinner goes back to 0.
     */
    public void setupPowerSpinner()
    {
        try
        {
            final Spinner powerSpinner = ((Spinner)this.navigationView.findViewById(R.id.spinner_power));
            if (powerSpinner != null)
            {
                PowerStateSpinnerAdapter adapter = new PowerStateSpinnerAdapter(powerSpinner, this, R.layout.custom_spinner, this);
                int state = adapter.powerState;
                powerSpinner.setAdapter(adapter);

                powerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id)
                    {
                        Task.Priority normalBefore = Task.Priority.HIGH;

                        // In states 0 and 1, position 1 queues a PowerTask directly with action 0
                        // or 1 respectively, and positions 2 to 5 ask first with actions 3, 4, 2
                        // and 5. In states -1 and 2, position 1 opens wake-on-LAN and position 2
                        // asks with action 5. Any other state does nothing.
                        if ((position > 0) && (((PowerStateSpinnerAdapter) powerSpinner.getAdapter()).powerState == 0))
                        {
                            if (position == 1)
                                TaskManager.getInstance(MainActivity.this).addTask(new PowerTask("Change power", normalBefore, 0));
                            else if (position == 2)
                                MainActivity.this.confirmPowerChange(powerSpinner.getSelectedItem().toString(), 3);
                            else if (position == 3)
                                MainActivity.this.confirmPowerChange(powerSpinner.getSelectedItem().toString(), 4);
                            else if (position == 4)
                                MainActivity.this.confirmPowerChange(powerSpinner.getSelectedItem().toString(), 2);
                            else if (position == 5)
                                MainActivity.this.confirmPowerChange(powerSpinner.getSelectedItem().toString(), 5);
                        }
                        else if ((position > 0) && (((PowerStateSpinnerAdapter) powerSpinner.getAdapter()).powerState == 1))
                        {
                            if (position == 1)
                                TaskManager.getInstance(MainActivity.this).addTask(new PowerTask("Change power", normalBefore, 1));
                            else if (position == 2)
                                MainActivity.this.confirmPowerChange(powerSpinner.getSelectedItem().toString(), 3);
                            else if (position == 3)
                                MainActivity.this.confirmPowerChange(powerSpinner.getSelectedItem().toString(), 4);
                            else if (position == 4)
                                MainActivity.this.confirmPowerChange(powerSpinner.getSelectedItem().toString(), 2);
                            else if (position == 5)
                                MainActivity.this.confirmPowerChange(powerSpinner.getSelectedItem().toString(), 5);
                        }
                        else if ((position > 0) && ((((PowerStateSpinnerAdapter) powerSpinner.getAdapter()).powerState == -1) || (((PowerStateSpinnerAdapter) powerSpinner.getAdapter()).powerState == 2)))
                        {
                            if (position == 1)
                                MainActivity.this.showWakeOnLanDialog();
                            else if (position == 2) {
                                MainActivity.this.confirmPowerChange(powerSpinner.getSelectedItem().toString(), 5);
                            }
                        }
                        if (position > 0)
                            powerSpinner.setSelection(0);
                    }
                });
                // The power state read when the adapter was created also decides whether the
                // now-playing row shows.
                updateNowPlaying(Integer.valueOf(state));
            }
        }
        catch (Exception localException)
        {
            AppSettings.logError("Exception", localException);
        }
    }

    /**
     * Delegated to AppSettings; onCreate and every handled configuration change call it.
     */
    public void reconnect()
    {
        AppSettings.getInstance(this).reconnect(this);
    }

    /**
     * Fills one drawer timer row, or hides the row when timer is null. The text is the formatted
     * start, then " - ", then the title; without a start only the title shows. The icon is -65536
     * (Color.RED) once the start has passed and -1 (Color.WHITE) before that.
     */
    public void updateTimerRow(TimerModel timer, int timerRowValueId, int timerRowIconId, int timerRowId)
    {
        if ((this.navigationView == null) || (this.navigationView.findViewById(timerRowId) == null)) {
            return;
        }
        if (timer != null)
        {
            this.navigationView.findViewById(timerRowId).setVisibility(0);

            String start = "";
            if (timer.start != null)
            {
                // today's timers show only the time, others the date too
                if (DatabaseHelper.getDateFormatDotted().format(new Date()).equals(DatabaseHelper.getDateFormatDotted().format(timer.start)))
                    start = DatabaseHelper.getTimeFormat().format(timer.start) + " - ";
                else {
                    start = DatabaseHelper.getDateTimeFormat().format(timer.start) + " - ";
                }
            }
            String displayName = MessageUtils.startBuilder(start).append(timer.title).toString();

            ((TextView)this.navigationView.findViewById(timerRowValueId)).setText(displayName);
            if (new Date().after(timer.start)) {
                ((PrintView)this.navigationView.findViewById(timerRowIconId)).setIconColor(-65536);
            } else {
                ((PrintView)this.navigationView.findViewById(timerRowIconId)).setIconColor(-1);
            }
        }
        else
        {
            this.navigationView.findViewById(timerRowId).setVisibility(8);
        }
    }

    /**
     * Returns false when TRUSTED is explicitly false. While validated is unset, verifyInstallation
     * runs: with skipPremiumCheck false the flag is stored and true is returned whatever the
     * result; with true the flag is stored only on success, and failure returns false. With the
     * flag stored, or after any exception, the result is true.
     */
    public boolean isValidated(boolean skipPremiumCheck)
    {
        try
        {
            if (!ProfilePreferences.initialize(this).getPrefs().getBoolean(ProfilePreferences.initialize(this).resolveKey("TRUSTED"), true)) {
                return false;
            }
            if (!ProfilePreferences.initialize(this).getPrefs().getBoolean(ProfilePreferences.initialize(this).resolveKey("validated"), false))
            {
                AppSettings.getInstance(this);
                boolean validated = AppSettings.verifyInstallation(getApplication());
                if (!skipPremiumCheck) {
                    ProfilePreferences.initialize(this).setBooleanPref("validated", true);
                }
                if ((validated) && (skipPremiumCheck))
                    ProfilePreferences.initialize(this).setBooleanPref("validated", true);
                else if ((!validated) && (skipPremiumCheck)) {
                    return false;
                }
            }
        }
        catch (Exception localException)
        {
        }
        return true;
    }

    /**
     * True only for an intent whose extras hold Handled=true. A null intent or null extras count
     * as not handled.
     */
    public boolean wasHandled(Intent intent)
    {
        return (intent != null) && (intent.getExtras() != null) && (intent.getExtras().getBoolean("Handled"));
    }

    /**
     * Connects a toolbar SearchView to this activity's searchable configuration, starts it
     * collapsed with a white hint, and makes closing it behave like back. It also moves the
     * suggestion dropdown on every layout and sets a white text cursor. Each part fails on its
     * own, and failures are logged or ignored.
     */
    public void setupSearchView(SearchView searchView)
    {
        SearchManager searchManager = (SearchManager)getSystemService("search");
        if (searchView == null)
            AppSettings.log("ERROR: searchVIEW is null", false, false, false);
        else if (searchManager == null)
            AppSettings.log("ERROR: searchManager is null", false, false, false);
        else
        {
            try
            {
                try {
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                }
                catch (Exception localException1) {
                    AppSettings.logError("Searchview error 1", localException1);
                }

                searchView.setIconified(true);
                searchView.setIconifiedByDefault(true);
                searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + getString(R.string.search_hint) + "</font>"));

                // Every call resets the multi-search tab to 1. showSearchFragment later sets it
                // from its own queryPage argument.
                MultiSearchPager.selectedTab = 1;
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        MainActivity.this.handleBack();
                        return true;
                    }
                });
            }
            catch (Exception localException2) {
                AppSettings.logError("Searchview error 2", localException2);
            }

            final SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete)searchView.findViewById(com.unnamed.b.atv.R.id.search_src_text);
            Field mCursorDrawableRes;
            if (searchAutoComplete != null)
            {
                try
                {
                    searchView.findViewById(searchAutoComplete.getDropDownAnchor()).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                        @Override
                        public void onLayoutChange(View arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {

                            // On each layout change of the anchor, the dropdown is shifted 200
                            // pixels left and given the width from getDropDownWidth.
                            searchAutoComplete.setDropDownHorizontalOffset(-200);
                            searchAutoComplete.setDropDownWidth(AppSettings.getInstance(MainActivity.this).getDropDownWidth());
                        }

                    });

                    // white text cursor, set through the hidden TextView field
                    mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                    // setAccessible is needed because the field is not public. A
                    // NoSuchFieldException from the lookup lands in the empty catch, and the
                    // default cursor stays.
                    mCursorDrawableRes.setAccessible(true);
                    mCursorDrawableRes.set(searchAutoComplete, R.drawable.cursor_white);
                } catch (Exception localException4) {
                }
            }
        }
    }

    /**
     * Collapses the search field of the toolbar.
     */
    public void closeSearch() {
        if (optionsMenu != null && optionsMenu.findItem(R.id.menu_search) != null) {
            optionsMenu.findItem(R.id.menu_search).collapseActionView();
        }
    }

    /**
     * Queues a ContactTask at NORMAL_BEFORE priority. Drawer position 17 reaches this through
     * navigateTo.
     */
    public void openContact()
    {
        TaskManager.getInstance(this).addTask(new ContactTask("Contact", Task.Priority.NORMAL_BEFORE, null, null, this));
    }

    /**
     * Sends wake-on-LAN for one profile, using its MAC and host, only when that profile has both a
     * MAC and an IP. Otherwise a DeviceInfo refresh is queued and the wol_no_mac message is shown.
     */
    public void wakeDevice(Integer profileId)
    {
        String mac = ProfilePreferences.initialize(this).getStringForProfile("MAC", "", profileId);
        String ip2 = ProfilePreferences.initialize(this).getStringForProfile("edittext_host_internal", "", profileId);
        String ip = ProfilePreferences.initialize(this).getStringForProfile("IP", "", profileId);
        if (ip.length() > 0) {
            ip2 = ProfilePreferences.initialize(this).getStringForProfile("IP", "", profileId);
        }
        if ((mac != null) && (mac.length() != 0) && (ProfilePreferences.initialize(this).getStringForProfile("IP", "", profileId.intValue()).length() != 0))
            TaskManager.getInstance(this).addTask(new PowerTask("Change power", Task.Priority.HIGH, mac, ip2));
        else
        {
            TaskManager.getInstance(this).addTask(new GenericTask("DeviceInfo", Task.Priority.NORMAL));
            AlertDialog.Builder energySaverMissing = new AlertDialog.Builder(this, AppSettings.getInstance(this).getAlertDialogTheme());
            energySaverMissing.setMessage(getResources().getText(R.string.wol_no_mac));
            energySaverMissing.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dlg, int lang)
                {
                    dlg.dismiss();
                }
            });
            try {
                energySaverMissing.show();
            } catch (Exception localException) {
            }
        }
    }

	/**
	 * Switches to a screen position and returns the fragment shown, or null. Positions 16, 17 and
	 * 18 only run an action and leave the screen as it is: settings, contact, and the help page
	 * (the player link when playerOnly). Other positions update the drawer check, clear one-shot
	 * restore flags and show the tab.
	 */
	public DreamFragment navigateTo(int position, boolean fromSelection, boolean fromNavigation) {
		if (position == 16) {
			Intent i = new Intent(MainActivity.this, getSettingsClass2());
			startActivity(i);
			drawerLayout.closeDrawers();
			return null;
		}
		else if (position == 17) {
			try {
				openContact();
			}
			catch (Exception e) {
			}
			drawerLayout.closeDrawers();
			return null;
		}
		else if (position == 18) {
			try {
				String url = getResources()
						.getString(R.string.help_link);

				if (AppSettings.getInstanceWithContext(this).playerOnly) {
					url = getResources().getString(
							R.string.help_link_player);
				}

				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);

			}
			catch (Exception e) {
			}
			drawerLayout.closeDrawers();
			return null;


		}

		// pendingIndex keeps the previous position and lastRequestCode takes the new one.
		// showTabFragment receives lastRequestCode.
		pendingIndex = lastRequestCode;
		lastRequestCode = position;
		navigationView.setCheckedItem(getDrawerIdForPosition(position));


		EpgNowFragment.showSingleEpgPending = false;
		EpgNowFragment.showDetailPending = false;
		boolean timelinePending = EpgTimelineFragment.pendingEventFlag;
		EpgTimelineFragment.pendingEventFlag = false;
		boolean magazinePending = EpgMagazineFragment.pendingDetail;
		EpgMagazineFragment.pendingDetail = false;
		SearchRequestFragment.skipNextRefresh = false;
		TimerEditFragment.unusedFlag = false;
		int bouquetMode = BouquetBaseFragment.DEFAULT_MODE;
		PendingState.pending = false;
		EpgSingleFragment.pendingBouquetRestore = false;
		SearchRequestEditFragment.isActive = false;
		drawerToggle.setDrawerIndicatorEnabled(true);

		drawerLayout.closeDrawers();

		// With fromNavigation false the tab is shown through showTabFragment, with fromSelection
		// as clearBackStack, and its fragment is returned. With true, only currentTab is set,
		// currentFragment is cleared and a search on top of the stack is dropped, and no fragment
		// is committed here. Callers that need the fragment, such as intents and menu items, pass
		// false.
		if (!fromNavigation) {
			DreamFragment df = showTabFragment(lastRequestCode, fromSelection);
			return df;
		}
		else {
			currentTab = lastRequestCode;

			currentFragment = null;

			SearchFragment searchFragment = getTopPanel();
			if (searchFragment != null) {
				popSearchFragment();
			}

			invalidateOptionsMenu();
		}

		return null;
	}

	/**
	 * Initialises settings, the receiver, the toolbar and the drawer, then chooses between the
	 * setup wizard and a normal start. After that it runs the version migrations, shows the start
	 * tab, schedules the data update and shows one-time dialogs. applyTheme runs before
	 * super.onCreate so that a theme set there applies to the inflated layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		applyTheme();
		super.onCreate(savedInstanceState);

		ProfilePreferences p = ProfilePreferences.initialize(this);

		String key = p.resolveKey("check_crash_report");
		boolean vUpdate = p.getPrefs().getBoolean(key, false);

		AppSettings.getInstanceWithContext(this);
		AppSettings.setStatusBarTranslucent(this);

		// Notification channels exist only from Android O (API 26), so they are created only
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AppSettings.getInstanceWithContext(this).initNotificationChannels(this);
		}

		// currentFragment is static and may still point at a fragment of an earlier instance, so a
		// new activity starts without one.
		MainActivity.currentFragment = null;

		// Fragments reach the activity through this static, so it is reassigned on every creation.
		DreamFragment.mainActivity = this;

		reconnect();

		try {
			IntentFilter screenStateFilter = new IntentFilter(
					Intent.ACTION_SCREEN_ON);
			screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
			controller = new ScreenStateReceiver();
			// Screen-on and screen-off can only be received by a receiver registered at runtime. A
			// failure here is ignored, and onDestroy's unregister is wrapped as well.
			registerReceiver(controller, screenStateFilter);
		}
		catch (Exception e) {
		}

		Enigma2Client.getInstance().resources = getResources();

		// Events fired through AppSettings arrive in propertyChange from this point on.
		AppSettings.getInstanceWithContext(this).addPropertyListener(this);

		setContentView(getLayoutResource());

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setTitle(null);
		}

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		// The drawer check first reflects the static currentTab from before and is set again once
		// the start tab is chosen below.
		navigationView.setCheckedItem(getDrawerIdForPosition(MainActivity.currentTab));
		NavigationListener navigationListener = new NavigationListener(this);
		navigationView.setNavigationItemSelectedListener(navigationListener);
		// The toggle is both the drawer listener and the first handler of toolbar items in
		// onOptionsItemSelected.
		drawerToggle = new DrawerToggleListener(this, this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerListener(drawerToggle);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		AppSettings.getInstanceWithContext(this);

		try {
			Calendar today = GregorianCalendar.getInstance();
			Random rand = new Random();
			int day = rand.nextInt(25);

			Calendar d2019 = GregorianCalendar.getInstance();
			d2019.set(Calendar.YEAR, 2016);
			d2019.set(Calendar.MONTH, 3);
			d2019.set(Calendar.DAY_OF_MONTH, 5 + day);
		}
		catch (Exception e) {

		}

		// First startup means checkSetupComplete reports setup as incomplete. It leads to the
		// wizard and skips the drawer header, the license check, the data policy and the startup
		// dialogs.
		boolean firstStartup = !checkSetupComplete();

		ProfilePreferences p901 = ProfilePreferences.getInstance();
		key = p901.resolveKey("v901");
		// v901 is true while the v901 flag is unset, that is, before the migration and changelog
		// below have run.
		boolean v901 = !p901.getPrefs().getBoolean(key, false);

		// true if the changelog of any of these older versions was already shown
		boolean fResume = true;

		ProfilePreferences p350 = ProfilePreferences.getInstance();
		key = p350.resolveKey("v350");
		// The nested checks stop at the first flag that is set. fResume becomes false only when
		// none of v350, v353, v400, v402, v405, v410b, v420, v421 and v440 is set.
		if (!p350.getPrefs().getBoolean(key, false)) {
			p350 = ProfilePreferences.getInstance();
			key = p350.resolveKey("v353");
			if (!p350.getPrefs().getBoolean(key, false)) {
				p350 = ProfilePreferences.getInstance();
				key = p350.resolveKey("v400");
				if (!p350.getPrefs().getBoolean(key, false)) {
					p350 = ProfilePreferences.getInstance();
					key = p350.resolveKey("v402");
					if (!p350.getPrefs().getBoolean(key, false)) {
						p350 = ProfilePreferences.getInstance();
						key = p350.resolveKey("v405");
						if (!p350.getPrefs().getBoolean(key, false)) {
							p350 = ProfilePreferences.getInstance();
							key = p350.resolveKey("v410b");
							if (!p350.getPrefs().getBoolean(key, false)) {
								p350 = ProfilePreferences.getInstance();
								key = p350.resolveKey("v420");
								if (!p350.getPrefs().getBoolean(key, false)) {
									p350 = ProfilePreferences.getInstance();
									key = p350.resolveKey("v421");
									if (!p350.getPrefs().getBoolean(key, false)) {
										p350 = ProfilePreferences.getInstance();
										key = p350.resolveKey("v440");
										if (!p350.getPrefs().getBoolean(key, false)) {


											fResume = false;

										}
									}
								}
							}
						}
					}

				}
			}
		}

		// fCleanUp is true when fResume is, and otherwise only when v500 is set and v901 is
		// pending. Example: only v500 set and v901 unset give fResume false and fCleanUp true.
		boolean fCleanUp = fResume;
		if (!fCleanUp) {
			ProfilePreferences p500 = ProfilePreferences.getInstance();
			key = p500.resolveKey("v500");
			fCleanUp = p500.getPrefs().getBoolean(key, false) && v901;
		}

		// Each later flag inherits true from an earlier one, otherwise reads its own key (f530
		// reads v530 or v532), and is then ANDed with v901. fCleanUp itself is not ANDed with v901
		// when it came from fResume.
		boolean f510 = fCleanUp;
		if (!fCleanUp) {
			ProfilePreferences p510 = ProfilePreferences.getInstance();
			key = p510.resolveKey("v510c");
			f510 = p510.getPrefs().getBoolean(key, false);
		}
		f510 = f510 && v901;

		boolean f520 = fCleanUp || f510;
		if (!fCleanUp && !f510) {
			ProfilePreferences p520 = ProfilePreferences.getInstance();
			key = p520.resolveKey("v520");
			f520 = p520.getPrefs().getBoolean(key, false);
		}
		f520 = f520 && v901;

		boolean f530 = fCleanUp || f510 || f520;
		if (!fCleanUp && !f510 && !f520) {

			ProfilePreferences p530 = ProfilePreferences.getInstance();
			key = p530.resolveKey("v530");
			f530 = p530.getPrefs().getBoolean(key, false);

			if (!f530) {
				ProfilePreferences p532 = ProfilePreferences.getInstance();
				key = p532.resolveKey("v532");
				f530 = p532.getPrefs().getBoolean(key, false);
			}

		}
		f530 = f530 && v901;

		boolean f540 = fCleanUp || f510 || f520 || f530;
		if (!fCleanUp && !f510 && !f520 && !f530) {
			ProfilePreferences p540 = ProfilePreferences.getInstance();
			key = p540.resolveKey("v540");
			f540 = p540.getPrefs().getBoolean(key, false);
		}
		f540 = f540 && v901;

		p350 = ProfilePreferences.getInstance();
		key = p350.resolveKey("v600");
		// f600, f700 and f740 are true while their flags are unset, and fLocale likewise for v8e.
		boolean f600 = !p350.getPrefs().getBoolean(key, false);

		p350 = ProfilePreferences.getInstance();
		key = p350.resolveKey("v700");
		boolean f700 = !p350.getPrefs().getBoolean(key, false);

		p350 = ProfilePreferences.getInstance();
		key = p350.resolveKey("v740");
		boolean f740 = !p350.getPrefs().getBoolean(key, false);


		p350 = ProfilePreferences.getInstance();
		key = p350.resolveKey("v8e");
		boolean fLocale = !p350.getPrefs().getBoolean(key, false);

		// fNewProfiles needs all three flags unset, and fLargeIcons needs v700 and v740 unset. The
		// Resume variants also need fCleanUp or f540.
		boolean fNewProfiles = (f600 && f740 && f700);

		boolean fLargeIcons = (f700 && f740);

		boolean fCleanUpResume = (fCleanUp && fNewProfiles);
		boolean f540Resume = f540 && fNewProfiles;

		if (!firstStartup) {
			updateDrawerHeader();

			if (!AppSettings.getInstanceWithContext(this).skipsLicenseCheck()) {
				if (AppSettings.getInstanceWithContext(this).hasPurchase()
						|| AppSettings.getInstanceWithContext(this).hasLicense()
						|| AppSettings.getInstanceWithContext(this).licenseCheckRequired) {
					SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
					try {
						// License recheck: the first run only stores today's date, and later runs
						// queue a LicenseCheckTask once more than 604800000 ms (7 x 24 x 3600 x
						// 1000) have passed, then store the new date. Only the day is stored, so
						// the age is measured from that day's midnight. It runs only when the
						// license check is not skipped and a purchase, a license or a required
						// check exists.
						if (ProfilePreferences.initialize(this).getStringPref("lastLicenseCheck", "").equals("")) {
							ProfilePreferences.initialize(this).setStringPref("lastLicenseCheck", format.format(new Date()));
						}
						// check again at most once a week
						else if (new Date().getTime()
								- format.parse(ProfilePreferences.initialize(this).getStringPref("lastLicenseCheck", format.format(new Date()))).getTime()
								> 604800000L) {
							ProfilePreferences.initialize(this).setStringPref("lastLicenseCheck", format.format(new Date()));
							TaskManager.getInstance(this).addTask(new LicenseCheckTask("Check", Task.Priority.NORMAL, true));
						}
					}
					catch (Exception e) {
					}
				}
			}
		}

		// The wizard path marks v901, picon_update_themes_done and movies_grouped as done, so
		// those showChangelog steps do not run after setup.
		if (firstStartup) {
			ProfilePreferences.getInstance().setBooleanPref("v901", true);
			ProfilePreferences.getInstance().setBooleanPref("picon_update_themes_done", true);
			ProfilePreferences.getInstance().setBooleanPref("movies_grouped", true);

			startWizard();
		}
		else if (v901 && !AppSettings.getInstanceWithContext(this).isLegacyVersion()) {
			ProfilePreferences.getInstance().setBooleanPref("v620", true);
			ProfilePreferences.getInstance().setBooleanPref("v901", true);
			ProfilePreferences.getInstance().setBooleanPref("autoBackup", true);

			// Show changelog dialog
			showChangelog(800, fResume, fCleanUpResume, f540Resume, fNewProfiles, fLargeIcons, f740, fLocale);
		}


		// The data policy dialog is shown after setup until the policy is accepted.
		if (!firstStartup && !AppSettings.getInstanceWithContext(this).isDataPolicyAccepted(this)) {
			AppSettings.getInstanceWithContext(this).showDataDialog(this, isNavigationEnabled());
		}



		// A recreated activity takes its tab from the saved bundle. A fresh start parses the
		// starttab preference, stored as a numeric string.
		if (savedInstanceState != null) {
			MainActivity.currentTab = savedInstanceState.getInt("tabIndex");
		}
		else {
			ProfilePreferences p2 = ProfilePreferences.initialize(this);
			String indexStr = p2.getStringPref("starttab", "0");
			MainActivity.currentTab = Integer.parseInt(indexStr);
		}

		lastRequestCode = currentTab;

		navigationView.setCheckedItem(getDrawerIdForPosition(currentTab));
		// clearBackStack is false, so stack entries still held in the static list are kept.
		showTabFragment(lastRequestCode, false);

		ProfilePreferences p2 = ProfilePreferences.getInstance();
		key = p2.resolveKey("check_dataupdate");
		vUpdate = p2.getPrefs().getBoolean(key, false);

		String setting = ProfilePreferences.getInstance().getStringPref("update_interval", "0");

		p2 = ProfilePreferences.getInstance();
		key = p2.resolveKey("update_time");

		long updateTime = p2.getPrefs().getLong(key, 0l);
		// The data-update alarm is rescheduled on every creation from check_dataupdate,
		// update_interval and update_time.
		AlarmManagerReceiver.setupAlarmDefault(this, vUpdate, setting,
				updateTime, false);

		Integer c = ProfilePreferences.initialize(this).getIntegerPref("count", 0);

		String tag = "MainActivity.onCreate " + this;

		// Launch counter, read by the rating dialog in showStartupDialogs, which runs right after
		// this.
		ProfilePreferences.initialize(this).setIntPref("count", c + 1);

		// Expiry, rate and offer dialogs, once setup is complete.
		if (!firstStartup) {
			showStartupDialogs();
		}

		// Debug builds, except player-only ones, acquire a bright screen wake lock that also turns
		// the screen on.
		if (AppSettings.getInstanceWithContext(this).isDebugBuild && !AppSettings.getInstanceWithContext(this).playerOnly) {
			AppSettings debugSettings = AppSettings.getInstanceWithContext(this);
			AppSettings.log("DEBUG: Turn on screen", false, false, false);
			((PowerManager) debugSettings.context.getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "debug_tag")
					.acquire();
		}

		// A crash text stored by the previous run is logged and cleared, so it is handled once.
		// Crashes mentioning Context.startForegroundService() are only logged. Others open a
		// dialog whose Yes passes the text to ContactCrashClickListener.
		if (ProfilePreferences.initialize(getApplicationContext()).getStringPref("LAST_CRASH", "").length() > 0) {
			String crash = ProfilePreferences.initialize(getApplicationContext()).getStringPref("LAST_CRASH", "");

			AppSettings.log(crash, false, false, false);

			ProfilePreferences.initialize(getApplicationContext()).setStringPref("LAST_CRASH", "");


			if (!crash.contains("Context.startForegroundService()")) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());

				// set title
				alertDialogBuilder.setTitle(R.string.app_crash_title);

				// set dialog message
				alertDialogBuilder.setMessage(R.string.app_crash_msg);

				alertDialogBuilder.setPositiveButton(R.string.yes,
						new ContactCrashClickListener(this, crash));

				alertDialogBuilder.setNegativeButton(R.string.cancel, null);

				Dialog alertDialog = alertDialogBuilder.create();

				try {
					alertDialog.show();
				}
				catch (Exception e) {
				}
			}
		}

		// Skipped in player-only and standalone mode, which also skip handleRetry. A stored HTTP
		// error is shown once and cleared, and the neutral button sets ignore_http_error. While
		// errors are ignored, the stored value is left as it is.
		if (!AppSettings.getInstanceWithContext(this).playerOnly && !AppSettings.getInstanceWithContext(this).standaloneMode) {
			AlarmManagerReceiver.handleRetry(this);

			if (ProfilePreferences.initialize(this).getStringPref("HTTP_ERROR", null) != null) {
				p2 = ProfilePreferences.initialize(this);
				key = p2.resolveKey("ignore_http_error");
				boolean ignoreHttpError = p2.getPrefs().getBoolean(key, false);


				if (!ignoreHttpError) {

					String error = ProfilePreferences.initialize(this).getStringPref("HTTP_ERROR", null);

					ProfilePreferences.initialize(this).setStringPref("HTTP_ERROR", null);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());

					// set title
					alertDialogBuilder.setTitle(R.string.http_error_title);

					// set dialog message
					alertDialogBuilder.setMessage(getString(R.string.http_error_msg) + "\n" + error);

					alertDialogBuilder.setPositiveButton(R.string.ok, null);

					alertDialogBuilder.setNeutralButton(
							R.string.dont_show_again, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ProfilePreferences.initialize(
											MainActivity.this).setBooleanPref(
													"ignore_http_error", true);
								}
							});

					try {
						alertDialogBuilder.create().show();
					}
					catch (Exception e) {
					}

				}
			}
		}


		p2 = ProfilePreferences.initialize(this);
		key = p2.resolveKey("dreamplayer_app_set");
		boolean isDreamPlayerApp = p2.getPrefs().getBoolean(key, false);

		// When the player package named here is installed and not yet chosen, it becomes the
		// streaming app once. dreamplayer_app_set stops this step from running again.
		if (!isDreamPlayerApp && !"de.zenrotec.dreamepg.player".equals(ProfilePreferences.initialize(this).getStringPref("streaming_app", "")) && AppSettings.getInstanceWithContext(this).isPackageInstalled("de.zenrotec.dreamepg.player")) {
			ProfilePreferences.initialize(this).setBooleanPref("dreamplayer_app_set", true);
			ProfilePreferences.initialize(this).setStringPref("streaming_app", "de.zenrotec.dreamepg.player");
		}
	}

	public Class getActivityClass() {
		return MainActivity.class;
	}

	/**
	 * The service that runs movie downloads for this activity.
	 */
	public Class<?> getDownloadClass() {
		return DownloadService.class;
	}

	/**
	 * Sets the theme before the layout is inflated. The manifest theme is kept here.
	 */
	public void applyTheme() {
	}

	/**
	 * Buying opens the premium offer in the store.
	 */
	public void startPremiumPurchase() {
		AppSettings.getInstanceWithContext(this).openPremiumLink(this);
	}

	/**
	 * Features need no purchase here.
	 */
	public void showPremiumFeature(DreamFragment fragment) {
	}

	/**
	 * Maps currentTab to the fragment class that showTabFragment and handleBack instantiate.
	 * Positions 0 to 15 are covered and any other value gives null. It must stay in step with
	 * getCurrentTag, getPositionForClassName and getDrawerIdForPosition.
	 */
	public String getCurrentFragmentName() {
		if (MainActivity.currentTab == 0) {
			return EpgNowFragment.class.getName();
		}
		else if (MainActivity.currentTab == 1) {
			return EpgSingleFragment.class.getName();
		}
		else if (MainActivity.currentTab == 2) {
			return EpgTimelineFragment.class.getName();
		}
		else if (MainActivity.currentTab == 4) {
			return MoviesFragment.class.getName();
		}
		else if (MainActivity.currentTab == 5) {
			return TimerFragment.class.getName();
		}
		else if (MainActivity.currentTab == 6) {
			return RemoteControlFragment.class.getName();
		}
		else if (MainActivity.currentTab == 8) {
			return ZapperFragment.class.getName();
		}
		else if (MainActivity.currentTab == 9) {
			return StreamControlFragment.class.getName();
		}
		else if (MainActivity.currentTab == 12) {
			return ScreenshotFragment.class.getName();
		}
		else if (MainActivity.currentTab == 13) {
			return MessagesFragment.class.getName();
		}
		else if (MainActivity.currentTab == 15) {
			return DeviceInfoFragment.class.getName();
		}
		else if (MainActivity.currentTab == 7) {
			return NowPlayingFragment.class.getName();
		}
		else if (MainActivity.currentTab == 3) {
			return EpgMagazineFragment.class.getName();
		}
		else if (MainActivity.currentTab == 10) {
			return SearchRequestFragment.class.getName();
		}
		else if (MainActivity.currentTab == 11) {
			return BouquetListFragment.class.getName();
		}
		else if (MainActivity.currentTab == 14) {
			return SignalFragment.class.getName();
		}
		return null;
	}

	/**
	 * getTopFragment with useStack true, so a detail is replaced by the stack top only when that
	 * top has selected events.
	 */
	public DreamFragment getCurrentFragment() {
		return getTopFragment(true);
	}

	/**
	 * Starts from currentFragment, or from the tab's tagged fragment when none is set, and lets
	 * resolveFragmentOrStack swap a visible event detail for the stack top. searchSearchFragments
	 * is passed on as useStack.
	 */
	public DreamFragment getTopFragment(boolean searchSearchFragments) {
		if (MainActivity.currentFragment != null) {

			DreamFragment df = MainActivity.currentFragment;
			DreamFragment dsf = resolveFragmentOrStack(df, searchSearchFragments);

			return dsf;

		}

		DreamFragment df = (DreamFragment) getFragmentManager().findFragmentByTag(getCurrentTag());
		DreamFragment dsf = resolveFragmentOrStack(df, searchSearchFragments);

		return dsf;
	}

	/**
	 * navigateTo and onOptionsItemSelected open getSettingsClass2, not this class.
	 */
	public Class<?> getSettingsClass() {
		return SettingsActivity2.class;
	}

	/**
	 * On API 21 and later, every result, whatever its request code, goes to handleDocumentResult,
	 * which acts only on RESULT_OK with data.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			handleDocumentResult(resultCode, resultData);
		}
	}

	/**
	 * Back is ignored while AppSettings reports an open dialog. Otherwise handleBack runs. When it
	 * restores nothing, the activity finishes only if check_close_app (default true) allows, so
	 * with it off a back press on the root screen does nothing.
	 */
	@Override
	public void onBackPressed() {
		if (AppSettings.dialogVisible) {
			AppSettings.log("Ignoring back on dialog open", false, false, false);
			return;
		}

		try {

			boolean ret = this.handleBack();

			if (!ret) {
				AppSettings.log("super.onBackPressed: finishing", false, false, false);

				ProfilePreferences p2 = ProfilePreferences.initialize(this);
				String key = p2.resolveKey("check_close_app");
				boolean close = p2.getPrefs().getBoolean(key, true);
				if (close) {

					finish();
				}
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * reconnect runs on every configuration change the activity handles itself, after the toggle
	 * has been updated.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}

		reconnect();
	}

    /**
     * Builds the toolbar menu from the static screen state, and the first matching case wins.
     * Editors come first (autotimer, search request, timer, provider), then normal screens by
     * currentTab, where an event detail overrides the tab menu, and finally search results.
     * Afterwards shared items are shown or hidden from preferences and both search views are
     * wired. Returns true so the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (currentFragment != null && currentFragment instanceof PendingState) {
            getMenuInflater().inflate(R.menu.menu_actionbar_autotimer_edit, menu);
            
            MenuItem deleteItem = menu.findItem(R.id.menu_autotimer_delete);


            if (deleteItem != null) {
                boolean found = false;
                // Delete is offered only when the criteria of the edited autotimer have a
                // non-empty title2.
                if (PendingState.criteria != null) {
                    if (PendingState.criteria.title2 != null) {
                        if (PendingState.criteria.title2.length() > 0) {
                            deleteItem.setVisible(true);
                            found = true;
                        }
                    }
                }
                
                if (!found)
                    deleteItem.setVisible(false);
            }


        } else if (currentFragment != null && currentFragment instanceof SearchRequestEditFragment) {
            getMenuInflater().inflate(R.menu.menu_actionbar_searchrequest_edit, menu);
        }
        else if (currentFragment != null && currentFragment instanceof TimerCallback) {
            getMenuInflater().inflate(R.menu.menu_actionbar_timer_edit, menu);

        } else if (currentFragment != null && currentFragment instanceof ProviderFragment && !(currentFragment instanceof StreamFragment) && !(currentFragment instanceof ZapperChannelFragment)) {
            // Provider editors get their save and cancel menu. Stream and zapper channel fragments
            // are excluded here and fall through to the later cases.
            getMenuInflater().inflate(R.menu.menu_provider_edit, menu);

        } else if ((currentFragment == null || !(currentFragment instanceof SearchFragment))
                && (getTopPanel() == null || (currentFragment != null && currentFragment instanceof EpgSingleFragment))) {
            // An event detail picks its menu from the event: extra info gives the movie menu, a
            // reminder the timer menu, then the search-request menu, the bouquet menu, and
            // otherwise the base EPG menu. updateMenu then adjusts the items for that event.
            if (currentFragment != null && currentFragment instanceof EventDetailFragment && currentFragment.getCurrentEvent() != null) {
                if (currentFragment.getCurrentEvent().hasExtraInfo()) {
                    getMenuInflater().inflate(R.menu.menu_actionbar_movie, menu);

                } else if (currentFragment.getCurrentEvent().hasReminder) {
                    getMenuInflater().inflate(R.menu.menu_actionbar_timer, menu);

                } else if (currentFragment.getCurrentEvent() instanceof EpgSearchQuery) {
                    getMenuInflater().inflate(R.menu.menu_actionbar_searchrequest, menu);

                } else if (currentFragment.getCurrentEvent() instanceof ServiceList) {
                    getMenuInflater().inflate(R.menu.menu_bouquet_detail, menu);
                    MenuItem addServicesItem = menu.findItem(R.id.menu_add_services);
                    if (addServicesItem != null) {
                        // Adding services is offered only while the detail pane is expanded.
                        addServicesItem.setVisible(detailVisible);
                    }

                } else {
                    getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
                }

                EpgCursorAdapter.updateMenu(currentFragment, currentFragment.getCurrentEvent(), menu, this, null);
            } else if (currentTab == 5 && currentFragment != null && currentFragment instanceof EventDetailFragment) {
                getMenuInflater().inflate(R.menu.menu_actionbar_timer, menu);
                EpgCursorAdapter.updateMenu(currentFragment, currentFragment.getCurrentEvent(), menu, this, null);
            } else if (currentTab == 5) {
                getMenuInflater().inflate(R.menu.menu_timer, menu);
            } else if (currentTab == 14) {
                getMenuInflater().inflate(R.menu.menu_signal, menu);
            } else if (currentTab == 8) {
                getMenuInflater().inflate(R.menu.menu_zap, menu);
            } else if (currentTab == 9) {
                getMenuInflater().inflate(R.menu.menu_stream, menu);
            } else if (currentTab == 7) {
                if (currentFragment != null && currentFragment instanceof EventDetailFragment) {
                    getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
                    EpgCursorAdapter.updateMenu(currentFragment, currentFragment.getCurrentEvent(), menu, this, null);
                } else {
                    getMenuInflater().inflate(R.menu.menu_nowplaying, menu);
                }
            }  else if (currentTab == 15) {
                getMenuInflater().inflate(R.menu.menu_info, menu);
            } else if (currentTab == 12) {
                getMenuInflater().inflate(R.menu.menu_screenshot, menu);
            } else if (currentTab == 13) {
                getMenuInflater().inflate(R.menu.menu_message, menu);
            } else if (currentTab == getActionBarMenuId()) {
                if (currentFragment != null && currentFragment instanceof EventDetailFragment) {
                    getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
                    EpgCursorAdapter.updateMenu(currentFragment, currentFragment.getCurrentEvent(), menu, this, null);
                } else {
                    getMenuInflater().inflate(R.menu.menu_epg, menu);
                }
            } else if (currentTab == 1) {
                if (currentFragment != null && currentFragment instanceof EventDetailFragment) {
                    getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
                    EpgCursorAdapter.updateMenu(currentFragment, currentFragment.getCurrentEvent(), menu, this, null);
                } else {
                    getMenuInflater().inflate(R.menu.menu_epg_single, menu);

                    if (menu != null) {
                        MenuItem item = menu.findItem(R.id.menu_sort);
                        if (item != null) {
                            item.setVisible(true);
                        }
                    }
                }
            } else if (currentTab == 2) {
                if (currentFragment != null && currentFragment instanceof EventDetailFragment) {
                    getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
                    EpgCursorAdapter.updateMenu(currentFragment, currentFragment.getCurrentEvent(), menu, this, null);
                } else {
                    getMenuInflater().inflate(R.menu.menu_epg_timeline, menu);
                }
            } else if (currentTab == 3) {
                if (currentFragment != null && currentFragment instanceof EventDetailFragment) {
                    getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
                    EpgCursorAdapter.updateMenu(currentFragment, currentFragment.getCurrentEvent(), menu, this, null);
                } else {
                    getMenuInflater().inflate(R.menu.menu_epg_magazine, menu);
                }
            } else if (currentTab == 4) {
                if (currentFragment != null && currentFragment instanceof EventDetailFragment) {
                    getMenuInflater().inflate(R.menu.menu_actionbar_movie, menu);
                    EpgCursorAdapter.updateMenu(currentFragment, currentFragment.getCurrentEvent(), menu, this, null);
                } else {
                    getMenuInflater().inflate(R.menu.menu_movie, menu);


                    if (menu != null) {
                        MenuItem item = menu.findItem(R.id.menu_sort_movie);
                        if (item != null) {
                            item.setVisible(true);
                        }
                    }
                }
            } else if (currentTab == 6) {
                if (currentFragment != null && currentFragment instanceof EventDetailFragment) {
                    getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
                    EpgCursorAdapter.updateMenu(currentFragment, currentFragment.getCurrentEvent(), menu, this, null);
                } else {
                    getMenuInflater().inflate(R.menu.menu_control, menu);
                }
            } else if (currentTab == 10) {
                if (currentFragment != null && currentFragment instanceof SearchRequestDetailFragment) {
                    getMenuInflater().inflate(R.menu.menu_actionbar_searchrequest, menu);
                    EpgCursorAdapter.updateMenu(currentFragment, currentFragment.getCurrentEvent(), menu, this, null);
                } else {
                    getMenuInflater().inflate(R.menu.menu_search_requests, menu);

                    DreamFragment el = (DreamFragment) getFragmentManager().findFragmentByTag(getCurrentTag());
                    if (el instanceof SearchRequestFragment) {
                        MenuItem item = menu.findItem(R.id.menu_sort_sr);
                        if (item != null) {
                            if (((DreamFragment) el).pagerAdapter != null) {
                                // Sorting is offered only past the first tab of the search-request
                                // pager.
                                item.setVisible(((SearchRequestPagerAdapter) ((DreamFragment) el).pagerAdapter).currentTabIndex > 0);
                            }
                        }
                    }
                }
            } else if (currentTab == 11) {
                if (currentFragment != null && currentFragment instanceof BouquetDetailFragment) {
                    getMenuInflater().inflate(R.menu.menu_bouquet_detail, menu);
                    EpgCursorAdapter.updateMenu(currentFragment, currentFragment.getCurrentEvent(), menu, this, null);
                } else {
                    getMenuInflater().inflate(R.menu.menu_bouquet, menu);
                }
            } else if (currentTab == 5) {
                getMenuInflater().inflate(R.menu.menu_timer, menu);
            }

        } else {
            // Search results with an event detail: the adapter of the current result tab chooses
            // between the movie, timer and base EPG menus.
            if (getTopPanel() != null && currentFragment != null && currentFragment instanceof EventDetailFragment) {
                BaseEpgPagerAdapter adapter = (BaseEpgPagerAdapter) getTopPanel().pagerAdapter;
                if (adapter != null && adapter instanceof PageController) {
                    BaseEpgPagerAdapter pager = (MultiSearchPager) adapter;
                    if (pager.getCurrent() != null && pager.getCurrent() instanceof MovieListAdapter) {
                        getMenuInflater().inflate(R.menu.menu_actionbar_movie, menu);
                        EpgCursorAdapter.updateMenu(currentFragment, currentFragment.getCurrentEvent(), menu, this, null);
                    } else if (pager.getCurrent() != null && pager.getCurrent() instanceof TimerListAdapter) {
                        getMenuInflater().inflate(R.menu.menu_actionbar_timer, menu);
                        EpgCursorAdapter.updateMenu(currentFragment, currentFragment.getCurrentEvent(), menu, this, null);
                    } else {
                        getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
                        EpgCursorAdapter.updateMenu(currentFragment, currentFragment.getCurrentEvent(), menu, this, null);
                    }
                } else {
                    getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
                    EpgCursorAdapter.updateMenu(currentFragment, currentFragment.getCurrentEvent(), menu, this, null);
                }
            } else {
                // Plain search results without a detail get the search menu.
                getMenuInflater().inflate(R.menu.menu_search, menu);
            }
        }

        MenuItem menuBuy = menu.findItem(R.id.menu_buy);
        if (menuBuy != null) {
            // Buy is visible only when isVersionOne is true.
            if (AppSettings.getInstanceWithContext(this).isVersionOne()) {
                menuBuy.setVisible(true);
            } else {
                menuBuy.setVisible(false);
            }
        }

        MenuItem menuLoad = menu.findItem(R.id.menu_load);
        if (menuLoad != null) {

            // On the zapper tab the refresh item is hidden when check_showpreview_zap is off. On
            // the remote tab it follows check_showpreview_remote. Everywhere else it is shown.
            boolean checkShowPreviewZap = true;
            if (currentTab == 8) {
                ProfilePreferences prefs = ProfilePreferences.getInstance();

                String prefsKey = prefs.resolveKey("check_showpreview_zap");
                checkShowPreviewZap = prefs.getPrefs().getBoolean(prefsKey, true);

                if (!checkShowPreviewZap)
                    menuLoad.setVisible(false);
            }

            if (currentTab == 6) {
                ProfilePreferences prefs = ProfilePreferences.getInstance();

                String prefsKey = prefs.resolveKey("check_showpreview_remote");
                checkShowPreviewZap = prefs.getPrefs().getBoolean(prefsKey, true);

                if (!checkShowPreviewZap)
                    menuLoad.setVisible(false);
                else
                    menuLoad.setVisible(true);
            } else if (checkShowPreviewZap)
                menuLoad.setVisible(true);

        }

        MenuItem menuDebug = menu.findItem(R.id.menu_debug);
        if (menuDebug != null) {
            if (AppSettings.isLoggingEnabled())
                menuDebug.setVisible(true);
            else
                menuDebug.setVisible(false);
        }

        // The bouquet and time buttons appear only while the day selection bar is off, decided
        // separately for timeline and magazine. The defaults of true keep them hidden.
        MenuItem menuTimebs = menu.findItem(R.id.menu_timeline_bqs);
        if (menuTimebs != null) {

            ProfilePreferences prefs = ProfilePreferences.getInstance();
            String prefsKey = prefs.resolveKey("check_show_dayselection_timeline");
            boolean checkShowDayselectionTimeline = prefs.getPrefs().getBoolean(prefsKey, true);

            menuTimebs.setVisible(!checkShowDayselectionTimeline);
        }
        MenuItem menuTimet = menu.findItem(R.id.menu_timeline_time);
        if (menuTimet != null) {
            ProfilePreferences prefs = ProfilePreferences.getInstance();
            String prefsKey = prefs.resolveKey("check_show_dayselection_timeline");
            boolean checkShowDayselectionTimeline = prefs.getPrefs().getBoolean(prefsKey, true);

            menuTimet.setVisible(!checkShowDayselectionTimeline);
        }
        MenuItem menuMagbs = menu.findItem(R.id.menu_magazine_bqs);
        if (menuMagbs != null) {
            ProfilePreferences prefs = ProfilePreferences.getInstance();
            String prefsKey = prefs.resolveKey("check_show_dayselection_magazine");
            boolean checkShowDayselectionTimeline = prefs.getPrefs().getBoolean(prefsKey, true);
            menuMagbs.setVisible(!checkShowDayselectionTimeline);
        }
        MenuItem menuMagt = menu.findItem(R.id.menu_magazine_time);
        if (menuMagt != null) {
            ProfilePreferences prefs = ProfilePreferences.getInstance();
            String prefsKey = prefs.resolveKey("check_show_dayselection_magazine");
            boolean checkShowDayselectionTimeline = prefs.getPrefs().getBoolean(prefsKey, true);
            menuMagt.setVisible(!checkShowDayselectionTimeline);
        }

        // Both autotimer items follow check_autotimer, which defaults to shown.
        MenuItem menuNewAutotimer = menu.findItem(R.id.menu_newautotimer);
        if (menuNewAutotimer != null) {
            ProfilePreferences prefs = ProfilePreferences.initialize(this);
            String prefsKey = prefs.resolveKey("check_autotimer");
            boolean checkAutotimerAvailable = prefs.getPrefs().getBoolean(prefsKey, true);
            if (checkAutotimerAvailable)
                menuNewAutotimer.setVisible(true);
            else
                menuNewAutotimer.setVisible(false);
        }

        MenuItem menuParseAutotimer = menu.findItem(R.id.menu_parse_autotimer);
        if (menuParseAutotimer != null) {
            ProfilePreferences prefs = ProfilePreferences.initialize(this);
            String prefsKey = prefs.resolveKey("check_autotimer");
            boolean checkAutotimerAvailable = prefs.getPrefs().getBoolean(prefsKey, true);
            if (checkAutotimerAvailable)
                menuParseAutotimer.setVisible(true);
            else
                menuParseAutotimer.setVisible(false);
        }

        // Each rebuild configures both search actions when they are present, which also resets the
        // multi-search tab to 1.
        if (menu.findItem(R.id.menu_search) != null) {
            setupSearchView((SearchView) menu.findItem(R.id.menu_search).getActionView());
        }

        if (menu.findItem(R.id.menu_search_result) != null) {
            setupSearchView((SearchView) menu.findItem(R.id.menu_search_result).getActionView());
        }

        // The menu is stored last, so closeSearch and showSearchFragment act on the menu currently
        // shown.
        optionsMenu = menu;

        return true;
    }


    /**
     * Unregistering throws when the receiver was never registered. That and any other failure is
     * ignored before super runs.
     */
    @Override
    public void onDestroy() {
        try {
            String text = "MainActivity.onDestroy " + this;
            unregisterReceiver(controller);
        } catch (Exception e) {
        }
        super.onDestroy();
    }


    /**
     * On the remote screen, Enter is consumed on key down so that only onKeyUp sends it. When
     * use_volumekeys is 1, 2 or 3, the volume keys send a pair of remote codes chosen by that
     * setting and are consumed. Everything else goes to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Task.Priority PRIO = Task.Priority.NORMAL;

        int action = event.getAction();

        DreamFragment fragment = currentFragment;
        if (fragment == null) {
            fragment = (DreamFragment) getFragmentManager().findFragmentByTag(
                    getCurrentTag());
        }

        DreamFragment el = fragment;

        if (el != null && el instanceof RemoteControlFragment) {
            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                    && KeyEvent.KEYCODE_ENTER == keyCode) {
                AppSettings.log("Keydown ENTER", false, false, false);
                return true;
            }
        }

        if (ProfilePreferences.getInstance().getIntegerPref("use_volumekeys", 0) > 0) {

            Reminder valueup = null;
            Reminder valuedown = null;

            int value = ProfilePreferences.getInstance().getIntegerPref("use_volumekeys", 0);
            if (value == 1) {
                valueup = new Reminder("Vol+", "115");
                valuedown = new Reminder("Vol-", "114");
            } else if (value == 2) {
                valueup = new Reminder("Up", "103");
                valuedown = new Reminder("Down", "108");
            } else if (value == 3) {
                valueup = new Reminder("Up", "402");
                valuedown = new Reminder("Down", "403");
            }

            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {

                StringBuilder command = MessageUtils.startBuilder("RC key up ");
                TaskManager am = TaskManager.getInstance(this);
                // Each task name gets a random UUID, so every press has its own task name.
                Task task = new RemoteButtonTask(MessageUtils.appendRandomUuid(command), PRIO,
                        valueup, null);
                am.addTask(task);
                return true;
            }
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {

                StringBuilder command = MessageUtils.startBuilder("RC key down ");
                TaskManager am = TaskManager.getInstance(this);
                Task task = new RemoteButtonTask(MessageUtils.appendRandomUuid(command), PRIO,
                        valuedown, null);
                am.addTask(task);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * While the remote screen shows and actionBarReady is set, key releases (action 1, ACTION_UP)
     * are forwarded: Delete sends a back code, Enter sends a down code and consumes the event,
     * Space sends a space, and any other key sends its Unicode character. Except for Enter, the
     * event still reaches super.onKeyUp.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        Task.Priority PRIO = Task.Priority.NORMAL;

        try {
            if (actionBarReady) {
                DreamFragment fragment = currentFragment;
                if (fragment == null) {
                    fragment = (DreamFragment) getFragmentManager()
                            .findFragmentByTag(getCurrentTag());
                }

                DreamFragment el = fragment;

                if (el != null && el instanceof RemoteControlFragment) {
                    int action = event.getAction();
                    if (1 == action) {
                        String s = event.toString();

                        if (KeyEvent.KEYCODE_DEL == keyCode) {
                            Reminder reminder = new Reminder("Back",
                                    "412");
                            TaskManager am = TaskManager
                                    .getInstance(this);
                            Task task = new RemoteButtonTask(
                                    "Remotekey Back"
                                            + UUID.randomUUID()
                                            .toString(), PRIO,
                                    reminder, null);
                            am.addTask(task);
                        } else if (KeyEvent.KEYCODE_ENTER == keyCode) {
                            Reminder reminder = new Reminder("Down",
                                    "108");
                            TaskManager am = TaskManager
                                    .getInstance(this);
                            Task task = new RemoteButtonTask(
                                    "Remotekey Down"
                                            + UUID.randomUUID()
                                            .toString(), PRIO,
                                    reminder, null);
                            am.addTask(task);
                            return true;
                        } else if (KeyEvent.KEYCODE_SPACE == keyCode) {
                            TaskManager am = TaskManager
                                    .getInstance(this);
                            Task task = new RemoteButtonTask(
                                    "Remotekey Space_"
                                            + UUID.randomUUID()
                                            .toString(), PRIO,
                                    " ");
                            am.addTask(task);
                        } else {

                            TaskManager am = TaskManager
                                    .getInstance(this);
                            // A key without a printable mapping yields character 0, which is still
                            // sent.
                            char ch = (char) event.getUnicodeChar();

                            Task task = new RemoteButtonTask("Remotekey "
                                    + String.valueOf(ch) + "_"
                                    + UUID.randomUUID().toString(), PRIO,
                                    String.valueOf(ch));
                            am.addTask(task);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppSettings.logError("Exception in onKeyUp", e);
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Search intents open results at once and set searchIntentPending, so the next onResume skips
     * widget handling. View intents search for the last path segment of the URI. All others go to
     * handleWidgetIntent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppSettings.log("MainActivity.onNewIntent", false, false, false);

        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchIntentPending = true;
            String query = intent.getStringExtra(SearchManager.QUERY);
            showSearchFragment(query, -1);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                String suggestionId = uri.getLastPathSegment();
                showSearchFragment(suggestionId, -1);
            }
        } else {
            handleWidgetIntent(intent);
        }
    }

	/**
	 * Routes a menu click to the shown fragment, either currentFragment or the tab's tagged
	 * fragment. onBeforeFragmentChange can take over any item first. Most branches call the
	 * fragment, open a dialog, or queue TaskManager tasks behind a confirmation. It returns true
	 * for every item except settings, which is also passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		// Settings is matched by its title text, not by its id.
		if (this.getString(R.string.menu_settings).equals(item.getTitle())) {
			this.startActivity(new Intent(this, this.getSettingsClass2()));
			return super.onOptionsItemSelected(item);
		}
		else {
			DreamFragment frag;
			if (currentFragment == null) {
				FragmentManager fm = getFragmentManager();
				frag = (DreamFragment) fm.findFragmentByTag(this.getCurrentTag());
			} else
				frag = currentFragment;
			// With no fragment at all, the click is consumed and ignored.
			if (frag == null)
				return true;

			final int id = item.getItemId();

			if (onBeforeFragmentChange(id, frag))
				return true;

			if (id == android.R.id.home) {
				handleBack();
				return true;
			} else if (id == R.id.menu_load) {
				// The refresh icon is swapped to the stop icon, the fragment shows its refreshing
				// state, and confirmBouquetUpdate receives true on the EpgNowFragment, timeline
				// and magazine screens. The action bar is refreshed in every case.
				AppSettings.getInstanceWithContext(this).showHelpOnce(0, R.string.help_refresh, this);
				refreshMenuItem = item;
				if (!item.getIcon().equals(R.drawable.ic_remove_circle_outline_white_24dp)) {
					refreshMenuItem.setIcon(R.drawable.ic_remove_circle_outline_white_24dp);
					frag.showRefreshing();
					frag.confirmBouquetUpdate(frag instanceof EpgNowFragment || frag instanceof EpgTimelineFragment || frag instanceof EpgMagazineFragment);
				}
				frag.refreshActionBar();
			} else if (id == R.id.menu_zap_svc || id == R.id.menu_zap) {
				frag.zapTo();
			} else if (id == R.id.menu_new_autotimer) {
				Program sender = frag.getCurrentEvent();

				// From search results with nothing selected, the query fills both the channel name
				// and the genre field of the new autotimer.
				if (frag instanceof SearchFragment && sender == null) {
					String queryTerm = ((SearchFragment) frag).getQuery();
					SearchCriteria cr = new SearchCriteria();
					cr.setChannelName(queryTerm);
					cr.setGenre(queryTerm);
					frag.showAutoTimerEditor(this, cr, false, true);
				} else if (sender != null) {
					SearchCriteria cr = new SearchCriteria();
					cr.setChannelName(sender.getChannelName());
					cr.setGenre(sender.getChannelName());
					// With a start time, the window spans three hours on either side of the start
					// hour: minutes are zeroed, then 3 hours are subtracted and added. Example: a
					// start of 20:45 gives 17:00 and 23:00, stored through setDescription and
					// setCategory.
					if (sender.getStartTime() != null) {
						Calendar start = GregorianCalendar.getInstance();
						start.setTime(sender.getStartTime());
						start.set(Calendar.MINUTE, 0);
						start.add(Calendar.HOUR_OF_DAY, -3);

						Calendar end = GregorianCalendar.getInstance();
						end.setTime(sender.getStartTime());
						end.set(Calendar.MINUTE, 0);
						end.add(Calendar.HOUR_OF_DAY, 3);

						cr.setDescription(DatabaseHelper.getClockFormat().format(start));
						cr.setCategory(DatabaseHelper.getClockFormat().format(end));
					}

					cr.parseChannelIds(sender.getServiceRef());

					frag.showAutoTimerEditor(this, cr, false, true);
				}
			} else if (id == R.id.menu_searchgoogle) {
				// Each web search opens a URL template containing <title>, together with the
				// current event, through openSearchUrl.
				AppSettings.getInstanceWithContext(this).openSearchUrl("https://www.google.de/search?q=<title>", frag.getCurrentEvent(), this);
			} else if (id == R.id.menu_searchmoviepilot) {
				AppSettings.getInstanceWithContext(this).openSearchUrl("http://www.moviepilot.de/suche?q=<title>", frag.getCurrentEvent(), this);
			} else if (id == R.id.menu_searchfilmstarts) {
				AppSettings.getInstanceWithContext(this).openSearchUrl("http://www.filmstarts.de/suche?q=<title>", frag.getCurrentEvent(), this);
			} else if (id == R.id.menu_searchcsfd) {
				AppSettings.getInstanceWithContext(this).openSearchUrl("http://www.csfd.cz/hledat?q=<title>", frag.getCurrentEvent(), this);
			} else if (id == R.id.menu_searchserienjunkies) {
				AppSettings.getInstanceWithContext(this).openSearchUrl("http://www.serienjunkies.de/suchen.php?s=<title>", frag.getCurrentEvent(), this);
			} else if (id == R.id.menu_searchcustom) {
				// A saved custom search template is used directly. Otherwise a dialog asks for
				// one, preset with the current event.
				if (ProfilePreferences.initialize(this).getStringPref("customsearch", "").length() > 0) {
					AppSettings.getInstanceWithContext(this).openSearchUrl(ProfilePreferences.initialize(this).getStringPref("customsearch", ""), frag.getCurrentEvent(), this);
				} else {
					FragmentManager fm2 = this.getFragmentManager();
					CustomSearchDialog csDialog = new CustomSearchDialog();
					try {
						csDialog.setFilter(frag.getCurrentEvent());
						csDialog.show(fm2, "fragment_search_dialog");
					} catch (Exception ex) {
					}
					frag.refreshActionBar();
				}
			} else if (id == R.id.menu_new_searchrequest) {
				// The new request is named after the search query, or after the selected event's
				// channel name (empty when neither exists). The search-request tab is shown and
				// its editor opened.
				Program sender = frag.getCurrentEvent();
				String queryName = "";
				if (frag instanceof SearchFragment)
					queryName = ((SearchFragment) frag).getQuery();
				else {
					if (sender != null)
						queryName = sender.getChannelName();
				}

				if (queryName != null) {
					try {
						DreamFragment newFrame = navigateTo(getPositionForClassName(SearchRequestFragment.class.getName()), false, false);
						if (newFrame instanceof SearchRequestFragment) {
							SearchRequestFragment localRef = (SearchRequestFragment) newFrame;
							EpgSearchQuery localQuery = new EpgSearchQuery();
							localQuery.setChannelName(queryName);
							localQuery.setGenre(queryName);
							localRef.showEditor(localQuery, true);
						}
					} catch (Exception e) {
						AppSettings.logMessage(e.getMessage());
					}
				}
				frag.refreshActionBar();
			} else if (id == R.id.menu_record) {
				// Recording: with more than one selected event a confirmation lists them,
				// otherwise the timer editor opens for the resolved fragment's event.
				DreamFragment currentFrag = resolveFragment(frag);

				// If we have multiple entries, show the confirmation dialog
				if (currentFrag.getEvents().size() > 1) {
					final List<Program> selected = currentFrag.getEvents();
					final DreamFragment f = currentFrag;

					AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());
					builder.setTitle(R.string.menu_record);
					if (selected.size() == 1) {

						StringBuilder sb = new StringBuilder();

						sb.append(selected.get(0).getTitle());
						if (selected.get(0).getStartTime() != null) {
							sb.append(" (");
							sb.append(DatabaseHelper.getWeekdayDateTimeFormat().format(selected.get(0).getStartTime()));
							sb.append(")");
						}
						builder.setMessage(sb.toString());
					} else {
						StringBuilder sb = new StringBuilder();
						int i = 1;
						// A default movie location, when set, becomes each entry's base URL while
						// the list is built, before OK is pressed.
						String loc = ProfilePreferences.getInstance().getStringPref("default_movie_location", "");
						for (Program entry : selected) {
							sb.append(i);
							sb.append(". ");

							sb.append(entry.getChannelName());
							if (entry.getStartTime() != null) {
								sb.append(" (");
								sb.append(DatabaseHelper.getWeekdayDateTimeFormat().format(entry.getStartTime()));
								sb.append(")");
							}
							if (loc != null && loc.length() > 0)
								entry.setBaseUrl(loc);
							sb.append("\n");
							i++;
						}
						builder.setMessage(sb.toString());
					}
					builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ArrayList<String> vps = (ArrayList<String>) AppSettings.getInstanceWithContext(MainActivity.this).getVpsServices();
							// Schedule timer for event
							for (Program entry : selected) {
								// Each timer is a copy moved timer_before minutes earlier and
								// timer_after minutes later, with defaults 2 and 7. Example: 20:15
								// to 21:00 becomes 20:13 to 21:07. Events without a start or an
								// end are skipped.
								Program timer = new Program(entry);
								if (timer.startTime != null && timer.endTime != null) {
									Calendar cal = GregorianCalendar.getInstance();
									cal.setTime(timer.startTime);
									Calendar cal2 = GregorianCalendar.getInstance();
									cal2.setTime(timer.endTime);
									cal.add(Calendar.MINUTE, ProfilePreferences.initialize(MainActivity.this).getIntPref("timer_before", 2) * -1);
									cal2.add(Calendar.MINUTE, ProfilePreferences.initialize(MainActivity.this).getIntPref("timer_after", 7));
									timer.setStartTime(cal.getTime());
									timer.setEndTime(cal2.getTime());

									String ref = timer.getServiceRef();
									// A service found in the VPS list gets watched set on its
									// timer.
									if (vps.contains(ref)) {
										timer.watched = true;
									}
									TaskManager.getInstance(MainActivity.this).addTask(new TimerAddTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Add timer ")), Task.Priority.NORMAL_BEFORE, timer, selected.size() > 1));
								}
							}
							// Each TimerAddTask is told whether it belongs to a batch, and a batch
							// ends with one RefreshNotifyAction.
							if (selected.size() > 1)
								TaskManager.getInstance(MainActivity.this).addTask(new RefreshNotifyAction("Movie Link", Task.Priority.NORMAL, true, false, null, null));

							f.refreshActionBar();
						}
					});
					builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Canceled.
							f.refreshActionBar();
						}
					});

					try {
						AlertDialog recConfirmationDialog = builder.create();
						recConfirmationDialog.show();
					} catch (Exception sv) {
					}

				} else {
					currentFrag.showTimerEditorFor(this, true);
				}
			} else if (id == R.id.menu_imdb) {
				frag.openImdb();
			} else if (id == R.id.menu_moviemate) {
				frag.openMovieMate();
			} else if (id == R.id.menu_seriesmate) {
				frag.openSeriesMate();
			} else if (id == R.id.menu_timeline_bqs && frag instanceof EpgTimelineFragment) {
				((EpgTimelineFragment) frag).showBouquetDialog();
			} else if (id == R.id.menu_timeline_time && frag instanceof EpgTimelineFragment) {
				((EpgTimelineFragment) frag).showTimeDialog();
			} else if (id == R.id.menu_magazine_bqs && frag instanceof EpgMagazineFragment) {
				((EpgMagazineFragment) frag).showBouquetDialog();
			} else if (id == R.id.menu_magazine_time && frag instanceof EpgMagazineFragment) {
				((EpgMagazineFragment) frag).showTimeDialog();
			} else if (id == R.id.menu_stream_androidtv) {
				String androidTVDevices = ProfilePreferences.getInstance().getStringPref("DEVICES_INSTALLED", "");
				String[] values = androidTVDevices.split(";");
				boolean devicesFound = false;

				// DEVICES_INSTALLED is a semicolon-separated list. An empty string splits into one
				// blank entry, which counts as no devices, and then the TV wizard opens.
				if (values != null && values.length != 0 && (values.length != 1 || values[0].trim().length() != 0))
					devicesFound = true;

				if (!devicesFound) {
					Intent openWizard = new Intent(this, WizardActivityTV.class);
					startActivity(openWizard);
				}
			} else if (id >= 4000 && id < 4010) {
				String androidTVDevices = ProfilePreferences.getInstance().getStringPref("DEVICES_INSTALLED", "");
				String[] values = androidTVDevices.split(";");
				boolean devicesFound = false;
				if (values != null && values.length != 0 && (values.length != 1 || values[0].trim().length() != 0))
					devicesFound = true;

				if (!devicesFound) {
					Intent openWizard = new Intent(this, WizardActivityTV.class);
					startActivity(openWizard);
				} else {
					EpgItem sender = null;
					String streamName = "";
					String pBouquet = null;
					if (frag.getCurrentEvent() != null) {
						streamName = frag.getCurrentEvent().getExtra();
						pBouquet = streamName;
					}
					String chosenTVName = values[(id - 4000)];

					// Fall back to the service when no movie is selected
					if (pBouquet == null && frag.getCurrentEvent() != null) {
						sender = frag.getCurrentEvent().toServiceEntry();
						streamName = sender.getServiceName();
					}

					// An event with an extra value sends it as pBouquet with no service. Otherwise
					// the event's service entry and its name are sent.
					TaskManager.getInstance(this).addTask(new AndroidTvStreamTask(MessageUtils.concatStrings("Stream Android TV ", streamName), Task.Priority.HIGH, sender, true, chosenTVName, pBouquet, frag.getCurrentEvent()));
				}
			} else if (id == R.id.menu_sort_sr || id == R.id.menu_sort_timer) {
				final View v2;
				// Sort menu
				try {
					// The sort popup anchors at the sort button, or at the search button for the
					// timer sort. The fragment's tab index is pre-checked.
					v2 = findViewById(R.id.menu_sort_sr);
					View v3 = v2;
					if (id == R.id.menu_sort_timer)
						v3 = findViewById(R.id.menu_search);
					PopupMenu popup = new PopupMenu(this, v3);
					String[] sortValues = this.getResources().getStringArray(R.array.spinner_search_sort);
					for (String val : sortValues)
						popup.getMenu().add(val);
					popup.setOnMenuItemClickListener(new ListSelectionMenuListener(sortValues, frag));

					popup.show();
					popup.getMenu().setGroupCheckable(0, true, true);
					popup.getMenu().getItem(frag.getTabIndex()).setChecked(true);
				} catch (Exception sv) {
				}
			} else if (id == R.id.action_bq) {
				// The sheet reports its choice through the EPG_STREAMZAP_BOUQUET_SELECTED event,
				// which propertyChange handles.
				bottomSheet = new BouquetSelectionSheet();
				bottomSheet.setProfile(frag);
				bottomSheet.setFilter("EPG_STREAMZAP_BOUQUET_SELECTED");
				bottomSheet.setMultiSelect(true);
				bottomSheet.show(this.getSupportFragmentManager(), bottomSheet.getTag());
			} else if (id == R.id.action_airplay) {
				final ArrayList<String> mItems;
				// Add devices to popup menu
				try {
					mItems = new ArrayList<String>();
					View v2 = findViewById(R.id.menu_search);
					PopupMenu popup = new PopupMenu(this, v2);
					mItems.add(this.getString(R.string.stream_to_app));
					mItems.add(this.getString(R.string.stream_to_app_choose));
					boolean devicesFound = false;
					String androidTVDevices = ProfilePreferences.getInstance().getStringPref("DEVICES_INSTALLED_NAMES", "");
					String[] values = androidTVDevices.split(";");
					if (values != null && values.length != 0 && (values.length != 1 || values[0].trim().length() != 0))
						devicesFound = true;
					final boolean hasDevices = devicesFound;
					if (!devicesFound)
						mItems.add(this.getString(R.string.setup_androidtv));
					else
						for (int i = 0; i < values.length; i++) {
							mItems.add(values[i]);
						}

					for (String mItem : mItems)
						popup.getMenu().add(mItem);

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {

							// The popup lists two app entries, then either a setup entry or one
							// entry per name in DEVICES_INSTALLED_NAMES. Index 0 or 1 fires
							// STREAMING_PLAYER_CHOSEN with null. A higher index fires it with the
							// device name, or opens the wizard when no device exists.
							drawerItemIndex = mItems.indexOf(item.getTitle());
							if (drawerItemIndex > 1) {
								if (!hasDevices) {
									drawerItemIndex = 0;
									Intent openWizard = new Intent(MainActivity.this, WizardActivityTV.class);
									startActivity(openWizard);
								}
								else AppSettings.getInstanceWithContext(MainActivity.this).firePropertyChange("STREAMING_PLAYER_CHOSEN", item.getTitle());
							} else {
								AppSettings.getInstanceWithContext(MainActivity.this).firePropertyChange("STREAMING_PLAYER_CHOSEN", null);
							}

							return false;
						}
					});

					popup.show();
					popup.getMenu().setGroupCheckable(0, true, true);
					// The index stored in drawerItemIndex is pre-checked in the new popup.
					if (popup.getMenu().getItem(drawerItemIndex) != null)
						popup.getMenu().getItem(drawerItemIndex).setChecked(true);
				} catch (Exception sv) {
				}
			} else if (id == R.id.action_keyboard) {
				View v2 = findViewById(R.id.menu_search);
				if (v2 != null) {
					AppSettings.getInstanceWithContext(this).showHelpOnce(1, R.string.help_keyboard, this);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Forces the soft keyboard open against the window of the search button and
					// sets headerReady.
					imm.toggleSoftInputFromWindow(v2.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
					headerReady = true;
				}
			} else if (id == R.id.action_standby) {
				final String[] powerValues;
				try {
					// Anchor the popup at the load button while the player is active
					View v2 = findViewById(R.id.menu_search);
					// While the player is active, the popup anchors at the load button instead.
					if (AppSettings.getInstanceWithContext(this).dvbPlayerActive)
						v2 = findViewById(R.id.menu_load);

					PopupMenu popup = new PopupMenu(this, v2);
					// Add all power options to popup menu
					powerValues = this.getResources().getStringArray(R.array.spinner_values_power);
					for (String powerValue : powerValues)
						popup.getMenu().add(powerValue);

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {

							// The entry's index in spinner_values_power picks the action. 5 opens
							// wake-on-LAN, 2 to 4 ask first with the same code, and 6 asks with
							// code 5. Any other index (0, 1, or an unmatched title) is queued
							// directly with the index as the code.
							int selectedID = 0;
							for (String checkValue : powerValues) {
								if (!checkValue.equals(item.getTitle()))
									selectedID++;
								else
									break;
							}
							if (selectedID == 5) {
								MainActivity.this.showWakeOnLanDialog();
							} else if (selectedID == 2)
								confirmPowerChange(item.getTitle().toString(), 2);
							else if (selectedID == 3)
								confirmPowerChange(item.getTitle().toString(), 3);
							else if (selectedID == 4)
								confirmPowerChange(item.getTitle().toString(), 4);
							else if (selectedID == 6)
								confirmPowerChange(item.getTitle().toString(), 5);
							else
								TaskManager.getInstance(MainActivity.this).addTask(new PowerTask("Change power", Task.Priority.HIGH, selectedID));
							return false;
						}
					});

					popup.show();
				} catch (Exception sv) {
				}
			} else if (id == R.id.menu_deletetimerfinished) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());
				builder.setTitle(R.string.deletetimerfinished);
				builder.setMessage(R.string.deletetimerfinished_msg);

				builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Finished timers are cleaned up only after OK.
						TaskManager.getInstance(MainActivity.this).addTask(new TimerCleanupTask("Time cleanup", Task.Priority.NORMAL));
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				Dialog deleteConfirmationDialog = builder.create();
				try {
					deleteConfirmationDialog.show();
				} catch (Exception sv) {
				}
			} else if (id == R.id.menu_trailer) {
				frag.openYoutube();
			} else if (id == R.id.menu_sort) {
				final String[] sortValues;
				// Sort items menu
				try {
					View v2 = findViewById(R.id.menu_search);
					PopupMenu popup = new PopupMenu(this, v2);
					// Add all sort options to popup menu
					sortValues = this.getResources().getStringArray(R.array.singleepg_values_sort);
					int counter = 0;
					for (String sortValue : sortValues) {
						// Sort entries use their index as id and order in group 0. The card view
						// toggle follows in group 1 with id counter, so its check is independent
						// of the sort radio group.
						popup.getMenu().add(0, counter, counter, sortValue);
						counter++;
					}

					popup.getMenu().add(1, counter, counter, getString(R.string.cardview_title));

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {

							// The card view item toggles use_cardview and fires
							// VIEWSETTINGS_CHANGED. A sort choice passes its index to
							// onPageChanged, reloads the page and scrolls to the top.
							if (item.getTitle().equals(MainActivity.this.getString(R.string.cardview_title))) {
									ProfilePreferences.initialize(MainActivity.this).setBooleanPref("use_cardview", !item.isChecked());
									AppSettings.getInstanceWithContext(MainActivity.this).firePropertyChange("VIEWSETTINGS_CHANGED", null);
							}
							else {
								int selectedID = 0;
								for (String checkValue : sortValues) {
									if (!checkValue.equals(item.getTitle()))
										selectedID++;
									else
										break;
								}
								frag.onPageChanged(selectedID);

								BaseEpgPagerAdapter pA = (BaseEpgPagerAdapter) frag.pagerAdapter;
								if (pA != null) {
									pA.refreshPage(null);
									pA.showPage(true, true);
									if (pA.getCurrent() != null && pA.getCurrent().getListView() != null) {
										// Scroll back to the top
										View listView = pA.getCurrent().getListView();
										if (listView instanceof ListView)
												((ListView) listView).setSelectionFromTop(0, 0);
										else if (listView instanceof RecyclerView) {
											RecyclerView recyclerView = (RecyclerView) listView;
											if (recyclerView.getLayoutManager() != null)
												((StatefulLayoutManager) recyclerView.getLayoutManager()).scrollToPosition(0);
										}
									}
									// Swipe refresh stays enabled only when the fragment has a
									// pager adapter.
									frag.setSwipeRefreshEnabled(true);
								} else
									frag.setSwipeRefreshEnabled(false);
							}
							return true;
						}
					});

					popup.show();
					popup.getMenu().setGroupCheckable(0, true, true);
					// The checked sort entry is the fragment's tab index, and the card view item
					// mirrors use_cardview.
					popup.getMenu().getItem(frag.getTabIndex()).setChecked(true);
					popup.getMenu().setGroupCheckable(1, true, false);
					popup.getMenu().getItem(counter).setChecked(ProfilePreferences.initialize(MainActivity.this).getBooleanPref("use_cardview", false));
				} catch (Exception sv) {
				}
			} else if (id == R.id.menu_sort_movie) {
				try {
					View v2 = findViewById(R.id.menu_search);
					if (v2 == null)
						v2 = findViewById(R.id.menu_sort_movie);
					PopupMenu popup = new PopupMenu(this, v2);
					final String[] sortValues = getResources().getStringArray(R.array.spinner_values_sort);
					for (String val : sortValues)
						popup.getMenu().add(val);
					final DreamFragment sortFrag = frag;
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							int selectedID = 0;
							for (String checkValue : sortValues) {
								if (!checkValue.equals(item.getTitle()))
									selectedID++;
								else
									break;
							}
							// As with the EPG sort, the picked index goes through onPageChanged
							// and the page is reloaded, but the list is not scrolled back.
							sortFrag.onPageChanged(selectedID);
							BaseEpgPagerAdapter pA = (BaseEpgPagerAdapter) sortFrag.pagerAdapter;
							if (pA != null) {
								pA.refreshPage(null);
								pA.showPage(true, true);
							}
							return true;
						}
					});

					popup.show();
					popup.getMenu().setGroupCheckable(0, true, true);
					popup.getMenu().getItem(frag.getTabIndex()).setChecked(true);
				} catch (Exception sv) {
					AppSettings.logError("Exception", sv);
				}
			} else if (id == R.id.menu_stream_svc || id == R.id.menu_stream) {
				frag.zapCurrent();
			} else if (id == R.id.menu_movie_download) {
				showDownloadDialog(frag);
				frag.refreshActionBar();
			} else if (id == R.id.menu_newtimer) {
				// A blank timer that starts and ends at the current time opens in the editor.
				Program sender = new Program();
				sender.setStartTime(new Date());
				sender.setEndTime(new Date());
				frag.showTimerEditor(this, true, sender);
			} else if (id == R.id.menu_newautotimer) {
				frag.showAutoTimerEditor(this, null, true, false);
			} else if (id == R.id.menu_parse_autotimer)
				TaskManager.getInstance(this).addTask(new ParseAutoTimerTask("Parse autotimer", Task.Priority.NORMAL, true));
			else if (id == R.id.menu_freespace) {
				TaskManager.getInstance(this).addTask(new FreeSpaceAction("Show free space", Task.Priority.NORMAL));
				TaskManager.getInstance(this).addTask(new SimpleAction("FreeSpaceCheck", Task.Priority.NORMAL));
			} else if (id == R.id.menu_delete_trash) {
				if (frag instanceof MoviesFragment) {
					TaskManager.getInstance(this).addTask(new ProviderAction("Delete trashcan", Task.Priority.NORMAL_BEFORE, (MoviesFragment) frag));
				}
			} else if (id == R.id.menu_select_all) {
				frag.refreshActionBar();
				if (frag.getPagerAdapter() != null && ((BaseEpgPagerAdapter) frag.getPagerAdapter()).getCurrent() != null)
					((BaseEpgPagerAdapter) frag.getPagerAdapter()).getCurrent().reload();
			} else if (id == R.id.menu_buy) {
				AppSettings.getInstanceWithContext(this).openPremiumLink(this);
			} else if (id == R.id.menu_list || id == R.id.menu_list_svc) {
				frag.showSingleEpg();
			} else if (id == R.id.menu_autotimer_save) { // save autotimer
				// Saving an autotimer queues a DeviceInfo refresh and shows a preview only when
				// the edited criteria are consistent. Otherwise a dialog lists the consistency
				// errors.
				TaskManager.getInstance(this).addTask(new GenericTask("DeviceInfo", Task.Priority.NORMAL));
				FragmentManager fm = getFragmentManager();
				AutoTimerPreviewDialog autotimerDialog = new AutoTimerPreviewDialog();
				autotimerDialog.setHostActivity(this);
				if (frag instanceof PendingState) {
					PendingState pending = ((PendingState) frag);

					if (pending.isConsistent()) {
						autotimerDialog.setTimer(pending.getTimerForSave());
						autotimerDialog.setOriginalTimer(PendingState.defaultTimer);
						// The preview adds a new autotimer when the editor is dirty or pending,
						// and is given the original criteria from defaultTimer.
						autotimerDialog.setAdding(pending.isDirty() || pending.isPending());
						autotimerDialog.setSearchEvent(frag);
						try {
							autotimerDialog.show(fm, "fragment_autotimerpreview_dialog");
						} catch (Exception exR) {
						}
					} else {
						// alert
						AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());
						builder.setTitle(R.string.autotimer_consistency);
						StringBuilder msg = new StringBuilder();
						msg.append(getResources().getString(R.string.autotimer_consistency_msg));
						msg.append("\n\n");

						for (String val : pending.getConsistencyErrors()) {
							msg.append(val);
							msg.append("\n");
						}

						builder.setMessage(msg.toString());
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						Dialog addTimerRemoteDialog = builder.create();
						try {
							addTimerRemoteDialog.show();
						} catch (Exception sv) {
						}
					}
				}
				frag.refreshActionBar();
			} else if (id == R.id.menu_searchrequest_save) { // save search request
				FragmentManager fm = getFragmentManager();
				PreviewSearchDialog searchRequestDialog = new PreviewSearchDialog();
				searchRequestDialog.setHostActivity(this);
				if (frag instanceof SearchRequestEditFragment) {
					SearchRequestEditFragment pending = ((SearchRequestEditFragment) frag);

					// Search requests are validated the same way. setExisting is true unless the
					// editor was opened for a new request.
					if (pending.validateInput()) {
						searchRequestDialog.setSearchRequest(pending.collectRequest());
						searchRequestDialog.setExisting(!SearchRequestEditFragment.isNew);
						searchRequestDialog.setSearchEvents(frag);
						try {
							searchRequestDialog.show(fm, "fragment_searchrequestpreview_dialog");
						} catch (Exception exR) {
						}
					} else {
						// alert
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.autotimer_consistency);
						StringBuilder msg = new StringBuilder();
						msg.append(getResources().getString(R.string.autotimer_consistency_msg));
						msg.append("\n\n");

						for (String val : pending.getErrors()) {
							msg.append(val);
							msg.append("\n");
						}

						builder.setMessage(msg.toString());
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						Dialog addTimerRemoteDialog = builder.create();
						try {
							addTimerRemoteDialog.show();
						} catch (Exception sv) {
						}
					}
				}
				frag.refreshActionBar();
			} else if (id == R.id.menu_details) { // details on event
				frag.openDetail(null);
			} else if (id == R.id.menu_searchevent) { // search on event
				if (frag.getCurrentEvent() != null) {
					// Episode information is stripped from the event's channel name before that
					// text becomes the search query.
					String query = AppSettings.stripEpisodeInfo(frag.getCurrentEvent().getChannelName());

					frag.refreshActionBar();
					showSearchFragment(query, -1);

					this.invalidateOptionsMenu();
				}
			} else if (id == R.id.menu_provider_cancel) { // cancel provider edit
				// Cancel clears the title, leaves the editor through handleBack and rebuilds the
				// menu.
				if (this.getSupportActionBar() != null) {
					final ActionBar actionBar = this.getSupportActionBar();
					// Remove title from action bar
					actionBar.setTitle(null);
					frag.refreshActionBar();
					actionBar.setDisplayShowHomeEnabled(true);
				}
				this.handleBack();
				this.invalidateOptionsMenu();
			} else if (id == R.id.menu_timer_cancel) { // cancel timer edit
				if (this.getSupportActionBar() != null) {
					final ActionBar actionBar = this.getSupportActionBar();
					actionBar.setTitle(null);
					frag.refreshActionBar();
					actionBar.setDisplayShowHomeEnabled(true);
				}
				this.handleBack();
				this.invalidateOptionsMenu();
			} else if (id == R.id.menu_searchrequest_createautotimer) { // creates an autotimer
				// from searchrequest
				EpgSearchQuery sender = null;
				// Only search-request list and detail screens turn their current request into
				// autotimer criteria. The fields are copied one by one, with the include and
				// exclude filters in their text form.
				if (frag.getCurrentEvent() != null && frag.getCurrentEvent() instanceof EpgSearchQuery && frag instanceof SearchRequestFragment) {
					sender = (EpgSearchQuery) frag.getCurrentEvent();
				} else if (frag.getCurrentEvent() != null && frag.getCurrentEvent() instanceof EpgSearchQuery && frag instanceof SearchRequestDetailFragment) {
					sender = (EpgSearchQuery) frag.getCurrentEvent();
				}
				if (sender != null) {
					SearchCriteria cr = new SearchCriteria(sender);
					cr.setChannelName(sender.getTitle());
					cr.setGenre(sender.channel2);
					cr.setDescription(sender.genre3);
					cr.setCategory(sender.getCategory());
					cr.setBeginTime(sender.getBeginTime());
					cr.setEndTimeString(sender.getEndTimeString());
					cr.setChannelIds(sender.getChannelIds());
					cr.setWeekdays(sender.getWeekdays());
					cr.parseIncludeFilters(sender.formatIncludeFilters());
					cr.parseExcludeFilters(sender.formatExcludeFilters());
					frag.showAutoTimerEditor(this, cr, true, true);
				}
			} else if (id == R.id.menu_timer_save) { // save timer
				if (this.getSupportActionBar() != null) {
					final ActionBar actionBar = this.getSupportActionBar();
					actionBar.setTitle(null);
					actionBar.setDisplayShowHomeEnabled(true);
				}

				if (frag instanceof TimerEditFragment) {
					TimerEditFragment timerFrag = (TimerEditFragment) frag;
					// The timer is saved, and the editor closed, only when validation passes and
					// checkConflicts returns true. A false from checkConflicts keeps the editor
					// open.
					if (timerFrag.validateInput()) {
						if (timerFrag.checkConflicts()) {
							timerFrag.saveTimer();
							this.handleBack();
							this.invalidateOptionsMenu();
						}
					} else {
						// alert
						AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());
						builder.setTitle(R.string.autotimer_consistency);
						StringBuilder msg = new StringBuilder();
						msg.append(getResources().getString(R.string.autotimer_consistency_msg));
						msg.append("\n\n");

						for (String val : timerFrag.getValidationErrors()) {
							msg.append(val);
							msg.append("\n");
						}

						builder.setMessage(msg.toString());
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						Dialog timerErrorDialog = builder.create();
						try {
							timerErrorDialog.show();
						} catch (Exception sv) {
						}
					}
				}
			} else if (id == R.id.menu_provider_save) { // save provider
				if (this.getSupportActionBar() != null) {
					final ActionBar actionBar = this.getSupportActionBar();
					// Remove title from action bar
					actionBar.setTitle(null);
					actionBar.setDisplayShowHomeEnabled(true);
				}

				// Provider save adds the chosen services, then leaves the editor.
				if (frag instanceof ProviderFragment) {
					((ProviderFragment) frag).addSelectedServices();
					this.handleBack();
					this.invalidateOptionsMenu();
				}
			} else if (id == R.id.menu_timer_edit) { // edit timer
				frag.showTimerEditorFor(this, false);
			} else if (id == R.id.menu_autotimer_edit) { // edit autotimer
				if (frag.getCurrentEvent() != null && frag.getCurrentEvent() instanceof SearchCriteria) {
					frag.showAutoTimerEditor(this, (SearchCriteria) frag.getCurrentEvent(), false, false);
				}
			} else if (id == R.id.menu_searchrequest_edit) { // edit searchrequest
				if (frag.getCurrentEvent() != null && frag.getCurrentEvent() instanceof EpgSearchQuery && frag instanceof SearchRequestFragment)
					((SearchRequestFragment) frag).showEditor((EpgSearchQuery) frag.getCurrentEvent(), false);
				else if (frag.getCurrentEvent() != null && frag.getCurrentEvent() instanceof EpgSearchQuery && frag instanceof SearchRequestDetailFragment)
					((SearchRequestDetailFragment) frag).showEditor((EpgSearchQuery) frag.getCurrentEvent(), false);
			} else if (id == R.id.menu_autotimer_delete) { // delete autotimer
				// Inside an autotimer editor the criteria come from PendingState.defaultTimer.
				// Elsewhere the current event must itself be SearchCriteria.
				DreamFragment currentFragment = resolveFragment(frag);
				Program currentEvent = frag.getCurrentEvent();
				boolean pendingDetails = false;
				if (currentFragment instanceof PendingState) {
					currentEvent = PendingState.defaultTimer;
					pendingDetails = true;
				}
				if (currentEvent != null && currentEvent instanceof SearchCriteria) {
					final SearchCriteria cr = pendingDetails ? PendingState.defaultTimer : (SearchCriteria) frag.getCurrentEvent();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.delete_autotimer);
					StringBuilder msg = new StringBuilder();
					final List<Program> selected = frag.getEvents();
					if (frag.getEvents().size() > 1) {
						int i = 1;
						for (Program entry : selected) {
							msg.append(i);
							msg.append(". ");
							msg.append(entry.getTitle());
							if (entry.getStartTime() != null) {
								msg.append(" (");
								msg.append(DatabaseHelper.getWeekdayDateTimeFormat().format(entry.getStartTime()));
								msg.append(")");
							}
							msg.append("\n");
							i++;
						}
					} else
						msg.append(cr.getTitle());

					builder.setMessage(msg.toString());

					final DreamFragment sender2 = currentFragment;
					builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Each selected entry is cast to SearchCriteria and deleted. From the
							// editor, the edited autotimer is deleted as well and the editor
							// closes.
							for (Program entry : selected) {
								TaskManager.getInstance(MainActivity.this).addTask(new AutoTimerDeleteTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Delete autotimer ")), Task.Priority.NORMAL_BEFORE, (SearchCriteria) entry));
							}

							if (sender2 instanceof PendingState) {
								TaskManager.getInstance(MainActivity.this).addTask(new AutoTimerDeleteTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Delete autotimer ")), Task.Priority.NORMAL_BEFORE, PendingState.defaultTimer));
								MainActivity.this.handleBack();

							}

							sender2.refreshActionBar();
						}
					});

					final DreamFragment f2 = currentFragment;
					builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Canceled.
							f2.refreshActionBar();
						}
					});
					Dialog deleteConfirmationDialog = builder.create();
					try {
						deleteConfirmationDialog.show();
					} catch (Exception ex) {
					}
				}
			} else if (id == R.id.menu_searchrequest_delete) { // delete searchrequest
				DreamFragment currentFragment = resolveFragment(frag);

				if (frag.getCurrentEvent() != null && frag.getCurrentEvent() instanceof EpgSearchQuery) {
					final EpgSearchQuery cr = (EpgSearchQuery) frag.getCurrentEvent();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.sr_delete);
					StringBuilder msg = new StringBuilder();
					final List<Program> selected = frag.getEvents();
					if (frag.getEvents().size() > 1) {
						int i = 1;
						for (Program entry : selected) {
							msg.append(i);
							msg.append(". ");
							msg.append(entry.getChannelName());
							if (entry.getStartTime() != null) {
								msg.append(" (");
								msg.append(DatabaseHelper.getWeekdayDateTimeFormat().format(entry.getStartTime()));
								msg.append(")");
							}
							msg.append("\n");
							i++;
						}
					} else
						msg.append(cr.getChannelName());

					builder.setMessage(msg.toString());

					final DreamFragment sender2 = currentFragment;
					builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Search requests are deleted from the database by name, then
							// SEARCHREQUEST_CHANGED is fired. A detail screen closes afterwards.
							for (Program program : selected) {
								AppSettings.getInstanceWithContext(MainActivity.this).database.deleteSearchRequest(program.getChannelName());
							}

							sender2.refreshActionBar();
							AppSettings.getInstanceWithContext(MainActivity.this).firePropertyChange("SEARCHREQUEST_CHANGED", null);

							if (frag instanceof SearchRequestDetailFragment) {
								MainActivity.this.handleBack();
							}
						}
					});

					final DreamFragment f2 = currentFragment;
					builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Canceled.
							f2.refreshActionBar();
						}
					});
					Dialog deleteConfirmationDialog = builder.create();
					try {
						deleteConfirmationDialog.show();
					} catch (Exception ex) {
					}
				}
			} else if (id == R.id.menu_add_services) {
				resolveFragment(frag);
				if (frag instanceof BouquetDetailFragment) {
					((BouquetDetailFragment) frag).showEditor();
				}
			} else if (id == R.id.menu_add_marker) {
				resolveFragment(frag);
				if (frag instanceof BouquetDetailFragment) {
					((BouquetDetailFragment) frag).showAddMarkerDialog();
				}
				frag.refreshActionBar();
			} else if (id == R.id.menu_bouquet_delete) {
				DreamFragment currentFragment = resolveFragment(frag);

				if (frag.getCurrentEvent() != null && frag.getCurrentEvent() instanceof ServiceList) {
					final ServiceList bq = (ServiceList) frag.getCurrentEvent();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.bq_delete);
					StringBuilder msg = new StringBuilder();
					final List<Program> selected = currentFragment.getEvents();
					if (currentFragment.getEvents().size() > 1) {
						int i = 1;
						for (Program entry : selected) {
							msg.append(i);
							msg.append(". ");
							msg.append(entry.getTitle());
							msg.append("\n");
							i++;
						}
					} else
						msg.append(bq.getTitle());

					builder.setMessage(msg.toString());

					final DreamFragment sender2 = currentFragment;
					builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// One SnackDeletedAction is queued per bouquet, flagged as a batch
							// when more than one is selected.
							for (Program entry : selected) {
								// Schedule deletion action for bouquet
								TaskManager.getInstance(MainActivity.this).addTask(new SnackDeletedAction("Delete bouquet", Task.Priority.HIGH, entry.getServiceRef(), entry.getTitle(), selected.size() > 1));
							}

							if (frag instanceof BouquetDetailFragment) {
								MainActivity.this.handleBack();
							}

							sender2.refreshActionBar();
						}
					});

					final DreamFragment f2 = currentFragment;
					builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Canceled.
							f2.refreshActionBar();
						}
					});
					Dialog deleteConfirmationDialog = builder.create();
					try {
						deleteConfirmationDialog.show();
					} catch (Exception ex) {
					}
				}
			} else if (id == R.id.menu_service_delete) {
				DreamFragment currentFragment = resolveFragment(frag);

				if (frag.getCurrentEvent() != null && frag.getCurrentEvent() instanceof EpgItem && frag instanceof BouquetDetailFragment) {
					final EpgItem service = (EpgItem) frag.getCurrentEvent();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.bq_removeservice_from_bq);
					StringBuilder msg = new StringBuilder();
					final List<Program> selected = currentFragment.getEvents();
					if (selected.size() > 1) {
						int i = 1;
						for (Program entry : selected) {
							msg.append(i);
							msg.append(". ");
							msg.append(entry.getTitle());
							msg.append("\n");
							i++;
						}
					} else
						msg.append(service.getTitle());

					builder.setMessage(msg.toString());

					final DreamFragment sender2 = currentFragment;
					builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The bouquet is read from the fragment when OK is pressed. The
							// bouquet id (bqid) of the single selected service is passed for every entry
							// in the batch.
							final Program bouquet = ((BouquetDetailFragment) frag).bouquet2;
							for (Program entry : selected) {
								// Schedule deletion action for service
								TaskManager.getInstance(MainActivity.this).addTask(new ServiceEditAction(MessageUtils.startBuilder("Delete service ").append(entry.getServiceRef()).toString(), Task.Priority.NORMAL, bouquet.getServiceRef(), entry.getServiceRef(), entry.getTitle(), service.bqid, selected.size() > 1));
							}
							sender2.refreshActionBar();

						}
					});

					final DreamFragment f2 = currentFragment;
					builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Canceled.
							f2.refreshActionBar();
						}
					});
					Dialog deleteConfirmationDialog = builder.create();
					try {
						deleteConfirmationDialog.show();
					} catch (Exception ex) {
					}
				}
			} else if (id == R.id.menu_timer_delete) { // delete timer
				DreamFragment currentFragment = resolveFragment(frag);
				// Each selected event is replaced by its matching timer. An empty selection still
				// shows the dialog, with an empty message, and confirming then queues nothing.
				final List<Program> selected = currentFragment.resolveTimerEvents(currentFragment.getEvents());

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.delete_timer);
				if (selected.size() == 1) {

					StringBuilder sb = new StringBuilder();

					sb.append(selected.get(0).getChannelName());
					if (selected.get(0).getStartTime() != null) {
						sb.append(" (");
						sb.append(DatabaseHelper.getWeekdayDateTimeFormat().format(selected.get(0).getStartTime()));
						sb.append(")");
					}
					builder.setMessage(sb.toString());
				} else {
					StringBuilder sb = new StringBuilder();
					int i = 1;
					for (Program entry : selected) {
						sb.append(i);
						sb.append(". ");

						sb.append(entry.getChannelName());
						if (entry.getStartTime() != null) {
							sb.append(" (");
							sb.append(DatabaseHelper.getWeekdayDateTimeFormat().format(entry.getStartTime()));
							sb.append(")");
						}
						sb.append("\n");
						i++;
					}
					builder.setMessage(sb.toString());
				}

				final DreamFragment f = currentFragment;
				builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (Program entry : selected) {
							// Timers are deleted only after OK, and every task is flagged as a
							// batch when more than one timer is selected.
							TaskManager.getInstance(MainActivity.this).addTask(new TimerDeleteTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Delete timer ")), Task.Priority.NORMAL_BEFORE, entry, selected.size() > 1));
						}

						f.refreshActionBar();
					}
				});
				builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Canceled.
						f.refreshActionBar();
					}
				});

				Dialog deleteConfirmationDialog = builder.create();
				try {
					deleteConfirmationDialog.show();
				} catch (Exception sv) {
				}
				f.refreshActionBar();
			} else if (id == R.id.menu_timer_enable) { // enable timer
				DreamFragment currentFragment = resolveFragment(frag);
				final List<Program> selected = currentFragment.resolveTimerEvents(currentFragment.getEvents());

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.timer_enable);
				if (selected.size() == 1) {

					StringBuilder sb = new StringBuilder();

					sb.append(selected.get(0).getChannelName());
					if (selected.get(0).getStartTime() != null) {
						sb.append(" (");
						sb.append(DatabaseHelper.getWeekdayDateTimeFormat().format(selected.get(0).getStartTime()));
						sb.append(")");
					}
					builder.setMessage(sb.toString());
				} else {
					StringBuilder sb = new StringBuilder();
					int i = 1;
					for (Program entry : selected) {
						sb.append(i);
						sb.append(". ");

						sb.append(entry.getChannelName());
						if (entry.getStartTime() != null) {
							sb.append(" (");
							sb.append(DatabaseHelper.getWeekdayDateTimeFormat().format(entry.getStartTime()));
							sb.append(")");
						}
						sb.append("\n");
						i++;
					}
					builder.setMessage(sb.toString());
				}

				final DreamFragment f2 = currentFragment;
				builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (Program entry : selected) {
							// Enable writes flagged "0" (disable writes "1") and sends the entry
							// as both the old and the new value of the TimerEditTask.
							entry.flagged = "0";
							TaskManager.getInstance(MainActivity.this).addTask(new TimerEditTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Enable timer ")), Task.Priority.NORMAL_BEFORE, entry, entry, true, selected.size() > 1));
						}

						f2.refreshActionBar();
					}
				});
				builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Canceled.
						f2.refreshActionBar();
					}
				});

				Dialog deleteConfirmationDialog = builder.create();
				try {
					deleteConfirmationDialog.show();
				} catch (Exception sv) {
				}
				f2.refreshActionBar();
			} else if (id == R.id.menu_timer_disable) { // disable timer
				DreamFragment currentFragment = resolveFragment(frag);
				final List<Program> selected = currentFragment.resolveTimerEvents(currentFragment.getEvents());

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.timer_disable);
				if (selected.size() == 1) {

					StringBuilder sb = new StringBuilder();

					sb.append(selected.get(0).getChannelName());
					if (selected.get(0).getStartTime() != null) {
						sb.append(" (");
						sb.append(DatabaseHelper.getWeekdayDateTimeFormat().format(selected.get(0).getStartTime()));
						sb.append(")");
					}
					builder.setMessage(sb.toString());
				} else {
					StringBuilder sb = new StringBuilder();
					int i = 1;
					for (Program entry : selected) {
						sb.append(i);
						sb.append(". ");

						sb.append(entry.getChannelName());
						if (entry.getStartTime() != null) {
							sb.append(" (");
							sb.append(DatabaseHelper.getWeekdayDateTimeFormat().format(entry.getStartTime()));
							sb.append(")");
						}
						sb.append("\n");
						i++;
					}
					builder.setMessage(sb.toString());
				}

				final DreamFragment f2 = currentFragment;
				builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Disable refreshes the action bar before queuing, enable after. Both
						// queue one task per entry.
						f2.refreshActionBar();

						for (Program entry : selected) {
							entry.flagged = "1";
							TaskManager.getInstance(MainActivity.this).addTask(new TimerEditTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Disable timer ")), Task.Priority.NORMAL_BEFORE, entry, entry, true, selected.size() > 1));
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Canceled.
					}
				});

				Dialog deleteConfirmationDialog = builder.create();
				try {
					deleteConfirmationDialog.show();
				} catch (Exception sv) {
				}
				f2.refreshActionBar();
			} else if (id == R.id.menu_view_settings) { // Change view settings
				FragmentManager fm = this.getFragmentManager();
				ViewSettingsDialog ecd = new ViewSettingsDialog();
				ecd.setHostActivity(this);
				// The dialog gets the current fragment as the screen whose view settings it edits.
				ecd.setScreen(frag);
				frag.refreshActionBar();
				frag.refreshActionBar();

				try {
					ecd.show(fm, "fragment_view_dialog");
				} catch (Exception ex) {
				}
			} else if (id == R.id.menu_bouquet_rename) { // Rename bouquet
				FragmentManager fm = this.getFragmentManager();
				RenameBouquetDialog bqDialog = new RenameBouquetDialog();
				if (frag.getCurrentEvent() != null && frag.getCurrentEvent() instanceof ServiceList) {
					ServiceList bq = (ServiceList) frag.getCurrentEvent();

					try {
						// Radio bouquets open the rename dialog as not sortable.
						bqDialog.setSortable(!bq.isRadio());
						bqDialog.clearSourceRef(null);
						bqDialog.setParentRef(bq.getServiceRef());
						bqDialog.setBouquetName(bq.getTitle());
						bqDialog.show(fm, "fragment_rename_bq_dialog");
					} catch (Exception ex) {
					}
				}
				frag.refreshActionBar();
			} else if (id == R.id.menu_movie_move) { // Move movie
				FragmentManager fm = getFragmentManager();
				MoveFileDialog mpDialog = new MoveFileDialog();
				mpDialog.setHostActivity(this);
				DreamFragment currentFragment = resolveFragment(frag);
				// Several selected movies are moved as a list. A single movie passes its
				// directory, size, id and target from the event's fields.
				if (currentFragment.getEvents().size() > 1) {
					mpDialog.setFiles(new ArrayList<Program>(currentFragment.getEvents()));
					currentFragment.refreshActionBar();
					try {
						mpDialog.show(fm, "fragment_move_dialog");
					} catch (Exception sv) {
					}
				} else if (currentFragment.getCurrentEvent() != null) {
					mpDialog.setFile(currentFragment.getCurrentEvent());
					mpDialog.setSourceDir(currentFragment.getCurrentEvent().getExtra());
					mpDialog.setFileSize(currentFragment.getCurrentEvent().getTimestamp());
					mpDialog.setFileName(currentFragment.getCurrentEvent().getExtraInfo());
					mpDialog.setTargetDir(currentFragment.getCurrentEvent().getChannelName());
					currentFragment.refreshActionBar();
					try {
						mpDialog.show(fm, "fragment_move_dialog");
					} catch (Exception sv) {
					}
				}
			} else if (id == R.id.menu_movie_copy) { // Copy movie
				FragmentManager fm = getFragmentManager();
				boolean show = false;
				CopyFileDialog cpDialog = new CopyFileDialog();
				cpDialog.setHostActivity(this);
				DreamFragment currentFragment = resolveFragment(frag);
				if (currentFragment.getEvents().size() > 1) {
					cpDialog.setFiles(new ArrayList<Program>(currentFragment.getEvents()));
					currentFragment.refreshActionBar();
					show = true;
				} else if (currentFragment.getCurrentEvent() != null) {
					cpDialog.setFile(currentFragment.getCurrentEvent());
					cpDialog.setFileName(currentFragment.getCurrentEvent().getExtra());
					cpDialog.setDestination(currentFragment.getCurrentEvent().getChannelName());
					cpDialog.setSize(currentFragment.getCurrentEvent().getTimestamp());
					currentFragment.getCurrentEvent().getTitle();
					currentFragment.refreshActionBar();
					show = true;
				}
				if (show) {
					try {
						cpDialog.show(fm, "fragment_copy_dialog");
					} catch (Exception sv) {
					}
				}
			} else if (id == R.id.menu_debug) { // Open debug dialog
				FragmentManager fm = getFragmentManager();
				DebugDialogFragment mType = new DebugDialogFragment();
				mType.setHostActivity(this);
				try {
					mType.show(fm, "fragment_debug_dialog");
				} catch (Exception sv) {
				}
			} else if (id == R.id.menu_movie_delete) { // delete movie
				DreamFragment currentFragment = resolveFragment(frag);
				final List<Program> selected = currentFragment.getEvents();
				final DreamFragment f = currentFragment;

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				int title = R.string.delete_movie;
				TimerModel model = null;

				// A single movie with a matching timer also gets that timer deleted, and the
				// dialog title says so. Batches do not look up timers.
				if (selected.size() == 1) {
					model = AppSettings.getInstanceWithContext(this).findMatchingTimer(selected.get(0));
					if (model != null)
						title = R.string.delete_movie_timer;
					builder.setTitle(title);
					builder.setMessage(selected.get(0).getTitle());
				} else {
					title = R.string.delete_movies;
					builder.setTitle(title);
					StringBuilder sb = new StringBuilder();
					int i = 1;
					for (Program entry : selected) {
						sb.append(i);
						sb.append(". ");

						sb.append(entry.getTitle());
						sb.append("\n");
						i++;
					}
					builder.setMessage(sb.toString());
				}
				final TimerModel timerCopy = model;
				builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (Program entry : selected) {
							// Delete timer
							if (timerCopy != null) {
								Program timer = new Program();
								timer.setServiceRef(timerCopy.getChannelKey());
								timer.setStartTime(timerCopy.start);
								timer.setEndTime(timerCopy.stop);
								timer.setChannelName(timerCopy.title);
								TaskManager.getInstance(MainActivity.this).addTask(new TimerDeleteTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Delete timer ")), Task.Priority.NORMAL_BEFORE, timer, false));
							}
							// The file reference comes from extra when autoUpdateEnabled is set,
							// and from extraInfo otherwise.
							if (AppSettings.autoUpdateEnabled)
								TaskManager.getInstance(MainActivity.this).addTask(new MovieDeleteAction(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Delete movie ")), Task.Priority.NORMAL_BEFORE, entry.extra, entry.getChannelName(), selected.size() > 1));
							else
								TaskManager.getInstance(MainActivity.this).addTask(new MovieDeleteAction(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Delete movie ")), Task.Priority.NORMAL_BEFORE, entry.extraInfo, entry.getChannelName(), selected.size() > 1));
						}
						f.refreshActionBar();
					}
				});
				builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Canceled.
						f.refreshActionBar();
					}
				});

				Dialog deleteConfirmationDialog = builder.create();
				try {
					deleteConfirmationDialog.show();
				} catch (Exception sv) {
				}
			} else if (id == R.id.menu_movie_trash) { // move movie to trash
				DreamFragment currentFragment = resolveFragment(frag);
				final List<Program> selected = currentFragment.getEvents();
				final DreamFragment f = currentFragment;

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.move_to_trash);
				TimerModel model = null;
				if (selected.size() == 1) {
					model = AppSettings.getInstanceWithContext(this).findMatchingTimer(selected.get(0));
					if (model != null)
						builder.setTitle(R.string.move_to_trash_timer);
					builder.setMessage(selected.get(0).getTitle());
				} else {
					StringBuilder sb = new StringBuilder();
					int i = 1;
					for (Program entry : selected) {
						sb.append(i);
						sb.append(". ");

						sb.append(entry.getTitle());
						sb.append("\n");
						i++;
					}
					builder.setMessage(sb.toString());
				}
				final TimerModel timerCopy = model;
				builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (Program entry : selected) {
							// Delete timer
							if (timerCopy != null) {
								Program timer = new Program();
								timer.setServiceRef(timerCopy.getChannelKey());
								timer.setStartTime(timerCopy.start);
								timer.setEndTime(timerCopy.stop);
								timer.setChannelName(timerCopy.title);
								TaskManager.getInstance(MainActivity.this).addTask(new TimerDeleteTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Delete timer ")), Task.Priority.NORMAL_BEFORE, timer, false));
							}
							// Each file moves to the directory from getTrashDir(true), after a
							// matching timer, if any, is deleted.
							TaskManager.getInstance(MainActivity.this).addTask(new MovieMoveFileTask(MessageUtils.startBuilder("Move file to trash ").append(entry.extra).toString(), Task.Priority.NORMAL_BEFORE, entry.extra, AppSettings.getInstanceWithContext(MainActivity.this).getTrashDir(true), entry.getChannelName(), null, null, entry));
						}
						f.refreshActionBar();
					}
				});
				builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Canceled.
						f.refreshActionBar();
					}
				});

				Dialog deleteConfirmationDialog = builder.create();
				try {
					deleteConfirmationDialog.show();
				} catch (Exception sv) {
				}
			} else if (id == R.id.menu_movie_stream) {
				frag.streamCurrent();
			} else if (id == R.id.menu_movie_play) { // Play locally
				if (frag.getCurrentEvent() != null) {
					// Local playback is queued at high priority with the event itself.
					TaskManager.getInstance(this).addTask(new LocalPlayTask(MessageUtils.startBuilder("play ").append(frag.getCurrentEvent().getChannelName()).toString(), Task.Priority.HIGH, frag.getCurrentEvent()));
				}
				frag.refreshActionBar();
			} else if (id == R.id.menu_createdir) {
				FragmentManager fm = getFragmentManager();
				DialogFragment cfdialog = new CreateFolderDialog();
				try {
					cfdialog.show(fm, "fragment_create_dialog");
				} catch (Exception sv) {
				}
				frag.refreshActionBar();
			} else if (id == R.id.menu_movie_rename) {
				FragmentManager fm = getFragmentManager();
				if (frag.getCurrentEvent() != null) {
					MovieRenameDialog cfdialog = new MovieRenameDialog();
					cfdialog.setMovieId(frag.getCurrentEvent().getExtraInfo());
					cfdialog.setNewName(frag.getCurrentEvent().getChannelName());
					cfdialog.setFolder(frag.getCurrentEvent().getExtra());
					try {
						cfdialog.show(fm, "fragment_create_dialog");
					} catch (Exception sv) {
					}
				}
				frag.refreshActionBar();
			} else if (id == R.id.menu_save_screenshot) {
				if (frag instanceof ScreenshotFragment) {
					((ScreenshotFragment) frag).saveScreenshot();
				}
			} else if (id == R.id.menu_tageditor) {
				TagEditorDialog tagDialog = new TagEditorDialog();
				tagDialog.setHostActivity(this);
				try {
					tagDialog.show(getFragmentManager(), "fragment_tag_editor");
				} catch (Exception sv) {
				}
			} else if (id == R.id.menu_movie_tags || id == R.id.menu_movie_tags_add || id == R.id.menu_movie_tags_delete || id == R.id.menu_movie_tags_edit) {
				TagSelectionDialog tagSelectionDialog = new TagSelectionDialog();
				DreamFragment currentFragment = resolveFragment(frag);
				String tags = null;
				List<Program> selected = currentFragment.getEvents();
				// A single movie's tags are its space-separated details string. Several movies
				// pass their extra values as target ids and their extraInfo values as target
				// names.
				if (selected.size() == 1) {
					tags = frag.getCurrentEvent().getDetails();
					ArrayList<String> selTags = new ArrayList<String>();
					if (tags != null && tags.length() > 0) {
						String[] movieTags = tags.split(" ");
						Collections.addAll(selTags, movieTags);
					}
					tagSelectionDialog.setSelectedItems(selTags, true);
					tagSelectionDialog.setItemName(frag.getCurrentEvent().getExtra());
					tagSelectionDialog.setItemId(frag.getCurrentEvent().getExtraInfo());
				} else {
					ArrayList<String> selTags = new ArrayList<String>();
					ArrayList<String> selNames = new ArrayList<String>();
					for (Program entry : selected) {
						selNames.add(entry.getExtra());
						selTags.add(entry.getExtraInfo());
					}
					tagSelectionDialog.setTargetIds(selNames);
					tagSelectionDialog.setTargetNames(selTags);
				}
				List<Label> allTags = AppSettings.getInstanceWithContext(this).loadTagsFromDb();
				ArrayList<String> allTagNames = new ArrayList<>();
				for (Label lab : allTags)
					allTagNames.add(lab.getText());
				tagSelectionDialog.setListener(frag);
				tagSelectionDialog.setDirectMode(true);
				tagSelectionDialog.setAddMode(id == R.id.menu_movie_tags_add);
				tagSelectionDialog.setDeleteMode(id == R.id.menu_movie_tags_delete);
				tagSelectionDialog.setRequestId(0);
				// Every tag name from the database is offered, and the add and delete items preset
				// the dialog's mode.
				tagSelectionDialog.setOptions(allTagNames);
				tagSelectionDialog.setTagEditorEnabled(true);
				try {
					tagSelectionDialog.show(getFragmentManager(), "fragment_edit_tags");
				} catch (Exception sv) {
				}
				frag.refreshActionBar();
			} else if (id == R.id.menu_datapolicy) {
				AppSettings.getInstanceWithContext(this).showDataDialog(this, isNavigationEnabled());
			} else if (id == R.id.menu_about) {
				this.showAboutDialog(this.getFragmentManager());
				frag.refreshActionBar();
			} else if (id == R.id.menu_share) {
				Program sender = frag.getCurrentEvent();
				if (sender != null) {
					// The shared text is the title, the service, an optional time range and the
					// description, one per line.
					StringBuilder sb = new StringBuilder();
					sb.append(sender.getChannelName());
					sb.append("\n");
					sb.append(sender.getServiceName());
					sb.append("\n");
					if (sender.getStartTime() != null && sender.getEndTime() != null) {
						sb.append(DatabaseHelper.getDayMonthTimeFormat().format(sender.getStartTime()));
						sb.append(" - ");
						sb.append(DatabaseHelper.getDayMonthTimeFormat().format(sender.getEndTime()));
						sb.append("\n");
					}
					sb.append(sender.getDescription());

					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, sender.getChannelName());
					sharingIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
					this.startActivity(Intent.createChooser(sharingIntent, this.getString(R.string.menu_share)));
				}
				frag.refreshActionBar();
			} else if (id == R.id.menu_calendar) {
				try {
					Program sender = frag.getCurrentEvent();

					if (sender != null) {
						String title = sender.getChannelName();
						String description = sender.getDescription();

						// The calendar insert carries begin and end times in epoch milliseconds.
						// If no activity handles it, the exception shows the not-supported dialog.
						startActivity(new Intent(Intent.ACTION_INSERT)
								.setData(CalendarContract.Events.CONTENT_URI)
								.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, sender.getStartTime().getTime())
								.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, sender.getEndTime().getTime())
								.putExtra(CalendarContract.Events.TITLE, title)
								.putExtra(CalendarContract.Events.DESCRIPTION, title + "\n" + description));
					}
					frag.refreshActionBar();
				} catch (Exception ex) {
					// Calendar is not supported, show a hint to the user
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.calendar_not_supported_title);
					builder.setMessage(R.string.calendar_not_supported_msg);
					builder.setPositiveButton(R.string.close, null);
					Dialog nonFreeDialog = builder.create();
					try {
						nonFreeDialog.show();
					} catch (Exception sv) {
					}
				}

			} else if (id == R.id.menu_updatedata) {
				FragmentManager fm = this.getFragmentManager();
				DataUpdateDialog mType = new DataUpdateDialog();
				mType.setHostActivity(this);
				try {
					mType.show(fm, "fragment_dataupdate_dialog");
				} catch (Exception sv) {
				}
				frag.refreshActionBar();
			} else if (id == R.id.menu_managepaths) {
				FragmentManager fm = this.getFragmentManager();
				LocationsDialog mType = new LocationsDialog();
				mType.setHostActivity(this);
				try {
					mType.show(fm, "fragment_recordingpath_dialog");
				} catch (Exception sv) {
				}
				frag.refreshActionBar();
			} else if (id == R.id.menu_tag_select) { // click on tag
				try {
					String tag = "";
					// The movie list's current tag filter decides which popup entry is checked.
					if (frag.getPagerAdapter() != null && frag.getPagerAdapter() instanceof MoviePagerAdapter && (((BaseEpgPagerAdapter) frag.getPagerAdapter()).getCurrent() instanceof MovieListAdapter)) {
						tag = ((MovieListAdapter) ((BaseEpgPagerAdapter) frag.getPagerAdapter()).getCurrent()).getFilterText();
					}
					View v2 = findViewById(R.id.menu_search);
					PopupMenu popup = new PopupMenu(this, v2);
					// Add all tags to popup menu
					ArrayList<Label> tagsList = (ArrayList<Label>) AppSettings.getInstanceWithContext(this).loadTagsFromDb();
					int selectedID = 0;
					boolean fixed = false;
					int i = 1;

					// The first menu entry is the title, so tag positions start at 1
					for (Label entry : tagsList) {
						if (entry.getText().equalsIgnoreCase(tag)) {
							selectedID = i;
						}

						if ("AutoTimer".equalsIgnoreCase(entry.getText()))
							fixed = true;

						i++;
					}

					// An AutoTimer label is appended when the database has none, so it is always
					// offered.
					if (!fixed) {
						Label lab = new Label();
						lab.setText("AutoTimer");
						tagsList.add(lab);
					}

					final Label[] labels = tagsList.toArray(new Label[0]);
					// The title entry comes first, so tag positions start at 1 and match
					// selectedID.
					popup.getMenu().add(this.getString(R.string.tag_title));
					for (Label label : labels) {
						popup.getMenu().add(label.getText());
					}

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							boolean found = false;
							for (Label label : labels) {
								if (label.text.equals(item.getTitle())) {
									found = true;
									break;
								}
							}

							// Clicking the title entry, which matches no label, clears the filter
							// by firing null.
							if (!found) {
								AppSettings.getInstanceWithContext(MainActivity.this).firePropertyChange("MOVIE_FILTER_TAG", null);
							} else {
								AppSettings.getInstanceWithContext(MainActivity.this).firePropertyChange("MOVIE_FILTER_TAG", item.getTitle());
							}
							return true;
						}
					});

					popup.show();
					popup.getMenu().setGroupCheckable(0, true, true);
					// selectedID stays 0, the title entry, when no label matches the filter.
					popup.getMenu().getItem(selectedID).setChecked(true);
				} catch (Exception sv) {
				}
			}
		}
		return true;
	}

    @Override
    public void onPause() {
        super.onPause();
        // isResumed controls whether PROFILE_CHANGED shows a toast.
        isResumed = false;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toggle indicator is synced after restore so that it matches the drawer's state.
        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Listeners receive only the request code through PERMISSION_REQUEST_FINISHED; the grant
        // results are not passed on.
        AppSettings.getInstanceWithContext(this).firePropertyChange("PERMISSION_REQUEST_FINISHED", requestCode);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    	AppSettings.log("MainActivity.onRestoreInstance " + this, false, false, false);
        super.onRestoreInstanceState(savedInstanceState);

        // A layout without the detail frame is single-pane, so the separator is hidden and
        // detailVisible is cleared.
        boolean multiPane = false;
        if (findViewById(R.id.fragmentDetail) != null)
            multiPane = true;

        if (!multiPane) {
            // single-pane layout: hide the separator
            if (findViewById(R.id.separatorview) != null)
                ((View)findViewById(R.id.separatorview)).setVisibility(View.GONE);
            detailVisible = false;
        }

    	AppSettings.log("MainActivity.AfterOnRestoreInstance " + this, false, false, false);
    }

    /**
     * Unless a search intent has just arrived, it clears the subtitle, schedules a profile check
     * after 1000 ms, handles the launch intent and starts the wizard when setup is incomplete. It
     * then reacts to changes of time zone and theme.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        isResumed = true;
        
        if (!searchIntentPending) {
            try {
                if (getSupportActionBar() != null)
                    getSupportActionBar().setSubtitle(null);

                ProfileSwitcher.checkRunning = false;
                navigationView.setCheckedItem(getDrawerIdForPosition(currentTab));
                ProfileSwitcher.getInstance(this).scheduleDelayedCheck(1000);


                // getIntent returns the intent that launched the activity, and wasHandled inside
                // stops its action from repeating on every resume.
                handleWidgetIntent(getIntent());
                // With autoZap set, the setup check is skipped.
                if (!AppSettings.autoZap && !checkSetupComplete())
                    startWizard();
            } catch (Exception e) {
                AppSettings.log("onResume() Exception", false, false, false);
            }
        }
        else
            this.searchIntentPending = false;

        // remember the current time zone and reload it on the database when it has changed
        AppSettings settings = AppSettings.getInstanceWithContext(this);
        // The first resume records the zone id. A later change of the default zone clears the
        // database caches.
        String timeZoneId = AppSettings.currentTimeZoneId;
        if (timeZoneId == null)
            AppSettings.currentTimeZoneId = TimeZone.getDefault().getID();
        else if (!timeZoneId.equals(TimeZone.getDefault().getID())) {
            AppSettings.currentTimeZoneId = TimeZone.getDefault().getID();
            settings.database.clearCaches();
        }

        if (currentQuery == null)
            currentQuery = AppSettings.getInstanceWithContext(this).getThemeId(this);

        ProfilePreferences prefs = ProfilePreferences.initialize(this);
        String autoThemeKey = prefs.resolveKey("auto_theme");
        // With auto_theme on, the default, a changed theme id clears the caches and the stack,
        // fires the cache events and recreates the activity.
        if (prefs.getPrefs().getBoolean(autoThemeKey, true) && !currentQuery.equals(AppSettings.getInstanceWithContext(this).getThemeId(this))) {
            AppSettings.log("UI: Theme changed", false, false, false);

            currentQuery = AppSettings.getInstanceWithContext(this).getThemeId(this);
            
            AppSettings.getInstanceWithContext(this).clearCaches();
            fragmentStack.clear();
            AppSettings.getInstanceWithContext(this).firePropertyChange("CLEAR_LIST_CACHE", null);
            AppSettings.getInstanceWithContext(this).firePropertyChange("VIEWSETTINGS_CHANGED", null);
            recreate();
        }
        
    }

    /**
     * Saves the tab and records, in static one-shot flags, which detail or editor the screens
     * restore after recreation. The flag chosen depends on the current fragment and on the screen
     * types in the stack. handleBack and navigateTo clear the same flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String logMessage = "MainActivity.onSaveInstanceState " + this;
        
        EpgNowFragment.showSingleEpgPending = false;
        
        boolean b = EpgTimelineFragment.pendingEventFlag;
        boolean c = EpgMagazineFragment.pendingDetail;
        
        // outState is tested only after super has already used it.
        if (outState == null) return;
        outState.putInt("tabIndex", currentTab);
        
        if (currentFragment != null) {
        	// The current fragment's list position is saved before any flag is chosen.
        	currentFragment.saveListPosition();
        
        	// the single EPG is either shown or stacked below the current fragment
        	boolean stashed = currentFragment instanceof EpgSingleFragment;
        	// stashed first means that a single EPG is current or somewhere in the stack.
        	if (!stashed && fragmentStack != null) {
	            for (DreamFragment fragment : fragmentStack) {
	            	if (fragment instanceof EpgSingleFragment) {
	            		stashed = true;
	            		break;
	            	}
	            }
        	}

        	if (stashed == false) {
	            	// Editors set their own flags: the timer editor copies its views into its
	            	// model, bouquet screens reload, autotimer editors mark pending, and
	            	// search-request editors mark active.
	            	if (currentFragment instanceof TimerEditFragment) {
	            		TimerEditFragment.unusedFlag = true;
	            		((TimerEditFragment)currentFragment).syncTimerFromViews();
	            	}
	            	else if (currentFragment instanceof BouquetBaseFragment) {
	            		int scopeByTimer = BouquetBaseFragment.DEFAULT_MODE;
                                ((BouquetBaseFragment)currentFragment).loadBouquets();
	            	}
	            	else if (currentFragment instanceof PendingState) {
	                    PendingState.pending = true;
	                    ((PendingState)currentFragment).updateUi();
	                }
	            	else if (currentFragment instanceof SearchRequestEditFragment) {
	                    SearchRequestEditFragment.isActive = true;
	                }
	            	else {
                        stashed = false;
                        
                        // With an EpgNowFragment in the stack, only a shown detail is remembered,
                        // and the method returns before the checks below.
                        if (fragmentStack != null)
                            for (DreamFragment fragment : fragmentStack)
                                if (fragment instanceof EpgNowFragment) {
                                    stashed = true;
                                    break;
                                }
                        if (stashed == true) {
                            if (currentFragment instanceof EventDetailFragment) {
                                EpgNowFragment.showDetailPending = true;
                                EpgNowFragment.pendingDetailEvent = currentFragment.getCurrentEvent();
                            }
                            return;
                        }

                        // The checks go on in order: timeline, magazine, timer list, movies,
                        // search requests. The first screen type found decides where a shown
                        // detail is parked.
                        if (hasFragmentInStack() == true || currentFragment instanceof EpgTimelineFragment) {
                            if (currentFragment instanceof EventDetailFragment) {
                                EpgTimelineFragment.pendingEventFlag = true;
                                EpgTimelineFragment.pendingEvent = currentFragment.getCurrentEvent();
                            } else {
                                boolean v =  currentFragment instanceof EpgTimelineFragment;
                            }
                        }
                        else
                        if (hasFragmentInStack() == true || currentFragment instanceof EpgMagazineFragment) {
                            if (currentFragment instanceof EventDetailFragment) {
                                EpgMagazineFragment.pendingDetail = true;
                                EpgMagazineFragment.pendingEvent = currentFragment.getCurrentEvent();
                            } else {
                                boolean v =  currentFragment instanceof EpgTimelineFragment;
                            }
                        }
                        else {
                            stashed = false;
                            if (fragmentStack != null)
                                for (DreamFragment fragment : fragmentStack)
                                    if (fragment instanceof TimerFragment) {
                                        stashed = true;
                                        break;
                                    }

                            if (stashed == true) {
                                if (currentFragment instanceof EventDetailFragment) {
                                    TimerFragment.hasPendingTimer = true;
                                    TimerFragment.pendingTimer = currentFragment.getCurrentEvent();
                                }
                            } else {
                                stashed = false;
                                if (fragmentStack != null)
                                    for (DreamFragment fragment : fragmentStack)
                                        if (fragment instanceof MoviesFragment) {
                                            stashed = true;
                                            break;
                                        }

                                if (stashed == true) {
                                    if (currentFragment instanceof EventDetailFragment) {
                                        MoviesFragment.reloadPending = true;
                                        MoviesFragment.pendingFolder = currentFragment.getCurrentEvent();
                                    }
                                } else {
                                    stashed = false;
                                    if (fragmentStack != null)
                                        for (DreamFragment fragment : fragmentStack)
                                            if (fragment instanceof SearchRequestFragment) {
                                                stashed = true;
                                                break;
                                            }

                                    if (stashed == true) {

                                        if (currentFragment instanceof SearchRequestFragment)
                                            SearchRequestFragment.skipNextRefresh = true;

                                    }

                                }
                            }
                        }
                    }
        	}
        	else {
	            	// A single EPG in the stack or current is shown again, and a shown detail is
	            	// parked as the bouquet to restore.
	            	EpgNowFragment.showSingleEpgPending = true;

                    b = EpgTimelineFragment.pendingEventFlag;
                    c = EpgMagazineFragment.pendingDetail;
	            	if (currentFragment instanceof EventDetailFragment) {
	            		EpgSingleFragment.pendingBouquetRestore = true;
	            		EpgSingleFragment.pendingBouquet = currentFragment.getCurrentEvent();
	            	}
        	}
        }
        else {
    		// Without a current fragment, the tab's tagged fragment becomes currentFragment, a
    		// static that outlives this instance.
    		currentFragment = (DreamFragment) this.getFragmentManager().findFragmentByTag(getCurrentTag());
    		boolean v = currentFragment instanceof EpgTimelineFragment;
        }
    }

    /**
     * Removes and returns the last fragment of the stack. In a multi-pane layout the
     * fragment below it is removed and returned as well, unless applyToDetail is set.
     * 
     * @return the removed fragment, or null if the stack is empty
     */
    public final DreamFragment popFragment(boolean applyToDetail) {
        DreamFragment popFragment = null;
        boolean hasDetailView = false;
        
        if (fragmentStack.size() > 0) {
            popFragment = fragmentStack.get(fragmentStack.size() - 1);
            fragmentStack.remove(fragmentStack.size() - 1);
            
            if (applyToDetail == false) {
                // check if we have a multi-pane layout
                View detail = findViewById(R.id.fragmentDetail);
                if (detail != null) {
                    hasDetailView = true;
                }
                
                // Multi-pane example: stack [A, B, C] loses C and then B, and B is returned,
                // leaving [A]. With applyToDetail true only C is removed and C is returned.
                if (hasDetailView && fragmentStack.size() > 0) {
                    // we need to pop the event fragment
                    popFragment = fragmentStack.get(fragmentStack.size() - 1);
                    fragmentStack.remove(fragmentStack.size() - 1);
                }
            }
            if (popFragment != null)
                popFragment.toString();
        }
        
        return popFragment;
    }

    /**
     * Dispatches app-wide events by name. UI work is wrapped in runOnUiThread, which runs it at
     * once on the main thread or posts it there from another thread. Alarm rescheduling, cache
     * clearing and several other cases run directly on the calling thread.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Update progress bars
        if ("ERROR_OCCURED".equals(event.getPropertyName()) ||
                "REFRESH_FINISHED".equals(event.getPropertyName()) ||
                "DATA_UPDATE_FINISHED".equals(event.getPropertyName()) ||
                "DATA_UPDATE_FINISH_OTHER".equals(event.getPropertyName())) {
            // The end of any refresh or update, or an error, hides the progress bars.
            runOnUiThread(new HideProgressRunnable(this));
        }

        if ("ALARM_CHANGED_TIME".equals(event.getPropertyName())) {
            // Alarm changes reschedule the data update with the new value. Time, interval and
            // check each replace one argument, and the other two are read from preferences.
            long value = (long) event.getNewValue();
            boolean checkDataUpdate = ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_dataupdate"), false);
            String checkDataUpdateInterval = ProfilePreferences.getInstance().getStringPref("update_interval", "0");
            AlarmManagerReceiver.setupAlarmDefault(this, checkDataUpdate, checkDataUpdateInterval, value, false);
        } else if ("SHOW_PROFILE_SWITCH_DIALOG".equals(event.getPropertyName())) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showProfileDialog();
                }
            });
        } else if ("EPG_STREAMZAP_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (bottomSheet != null) {
                        bottomSheet.dismiss();
                    }

                    // The chosen bouquet is set on the shown fragment. ALL_RADIO and ALL_TV titles
                    // become a null bouquet plus a radio flag, which the zapper, stream, timeline
                    // and magazine screens receive.
                    final DreamFragment currentFragment = (DreamFragment) (MainActivity.currentFragment != null ? MainActivity.currentFragment : getFragmentManager().findFragmentByTag(getCurrentTag()));
                    ServiceList serviceList = (ServiceList) event.getNewValue();
                    currentFragment.setBouquet(serviceList);

                    final boolean radio = "ALL_RADIO".equals(serviceList.title);
                    final ServiceList serviceList2 = "ALL_RADIO".equals(serviceList.title) || "ALL_TV".equals(serviceList.title) ? null : serviceList;

                    if (currentFragment instanceof ZapperFragment)
                        ((ZapperFragment) currentFragment).selectBouquetEntry(serviceList2, radio);
                    else if (currentFragment instanceof StreamControlFragment)
                        ((StreamControlFragment) currentFragment).showStreamFragment(serviceList2, radio);
                    else if (currentFragment instanceof StreamFragment)
                        ((StreamFragment) currentFragment).showFragment(serviceList2, radio);
                    else if (currentFragment instanceof ZapperChannelFragment)
                        ((ZapperChannelFragment) currentFragment).showFragment(serviceList2, radio);
                    else if (currentFragment instanceof EpgTimelineFragment)
                        ((EpgTimelineFragment) currentFragment).setBouquet3(serviceList2);
                    else if (currentFragment instanceof EpgMagazineFragment)
                        ((EpgMagazineFragment) currentFragment).setBouquet2(serviceList2);
                }
            });
        } else if ("TIME_FORMAT_CHANGED".equals(event.getPropertyName())) {
            AppSettings.getInstanceWithContext(MainActivity.this).database.clearCaches();
        } else if ("ALARM_CHANGED_INTERVAL".equals(event.getPropertyName())) {
            String value = (String) event.getNewValue();
            boolean checkDataUpdate = ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_dataupdate"), false);
            long updateTime = ProfilePreferences.getInstance().getPrefs().getLong(ProfilePreferences.getInstance().resolveKey("update_time"), 0);
            AlarmManagerReceiver.setupAlarmDefault(this, checkDataUpdate, value, updateTime, false);
        } else if ("ALARM_CHANGED_CHECK".equals(event.getPropertyName())) {
            boolean value = (Boolean) event.getNewValue();
            String checkDataUpdateInterval = ProfilePreferences.getInstance().getStringPref("update_interval", "0");
            long updateTime = ProfilePreferences.getInstance().getPrefs().getLong(ProfilePreferences.getInstance().resolveKey("update_time"), 0);
            AlarmManagerReceiver.setupAlarmDefault(this, value, checkDataUpdateInterval, updateTime, false);
        } else if ("SHOW_MOVIE_PROGRESS_DIALOG".equals(event.getPropertyName())) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The dialog is stored in the static progressDialog, so LOCATIONS_CHANGED and
                    // ReloadDataTask can dismiss it.
                    progressDialog = AppSettings.getInstanceWithContext(MainActivity.this).showProgressDialog(R.string.please_wait, R.string.adding_directories_content, MainActivity.this);
                }
            });
        } else if ("LOCATIONS_CHANGED".equals(event.getPropertyName())) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        } else if ("DRAWER_PROFILE_CLICKED".equals(event.getPropertyName())) {
            runOnUiThread(new Runnable() {
                public void run() {
                    drawerLayout.closeDrawers();
                }
            });
        } else if ("POWERSTATE_AVAILABLE".equals(event.getPropertyName())) {
            // A new power state rebuilds the drawer header and installs the power spinner again.
            updateDrawerHeader();
            setupPowerSpinner();
        } else if ("POWER_TASK_FINISHED".equals(event.getPropertyName())) {
            ProfileSwitcher.getInstance(this).checkAndAutoSwitchProfile();
        } else if ("RESTART_ACTIVITY".equals(event.getPropertyName())) {
            AppSettings.getInstanceWithContext(this);
            AppSettings.restartApp(this);
        } else if ("RECREATE_ACTIVITY".equals(event.getPropertyName())) {
            AppSettings.getInstanceWithContext(this).clearCaches();
            AppSettings.getInstanceWithContext(this).firePropertyChange("CLEAR_LIST_CACHE", null);
            AppSettings.getInstanceWithContext(this).firePropertyChange("VIEWSETTINGS_CHANGED", null);
            recreate();
        } else if ("VIEWSETTINGS_CHANGED".equals(event.getPropertyName())) {
            // Every static pager adapter cache is emptied.
            DetailPager.adapterCache.clear();
            TimerDetailPager.adapterCache.clear();
            EpgNowPagerAdapter.adapterCache.clear();
            EpgSinglePagerAdapter.adapterCache.clear();
            MoviePagerAdapter.adapterCache.clear();
            MultiSearchPager.adapterCache.clear();
            TimerTabsFragment.adapterCache.clear();
        } else if ("SHOW_SNACKBAR".equals(event.getPropertyName())) {
            // Snackbars are shown by a task against the view of the resolved current fragment.
            // Without such a fragment the message is dropped.
            if (getCurrentFragment() != null) {
                SnackbarMessage msg = (SnackbarMessage) event.getNewValue();

                TaskManager.getInstance(this).addTask(new SnackbarTask
                        (
                                MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Snackbar")),
                                Task.Priority.NORMAL,
                                msg.message,
                                getCurrentFragment().getView(),
                                msg.label,
                                msg.value
                        ));
            }

        } else if ("SNACKBAR_ACTION_TIMER".equals(event.getPropertyName())) {
            // The snackbar timer action opens the timer tab and shows its fragment.
            navigateTo(getPositionForClassName(TimerFragment.class.getName()), false, false);
        } else if ("SNACKBAR_ACTION_OFFLINE".equals(event.getPropertyName())) {
            actionBarReady = false;
            showProfileDialog();
        } else if ("PROFILE_CHANGE_REQUESTED".equals(event.getPropertyName())) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(R.string.switching_profile);
            }
        } else if ("DRAWER_ITEM_CLICKED".equals(event.getPropertyName())) {
            // Drawer clicks take the fromNavigation path of navigateTo, which sets currentTab
            // without committing a fragment.
            navigateTo((int) event.getNewValue(), true, true);
        } else if ("PROFILE_SEARCHING".equals(event.getPropertyName())) {
            runOnUiThread(new CheckProfileToastRunnable(this));
        } else if ("PROFILE_CHANGED".equals(event.getPropertyName())) {
            // Show a Toast with the new profile name
            if (AppSettings.profileToastsEnabled && isResumed) {
                String profileName = (event.getNewValue() != null)
                        ? MessageUtils.startBuilder("Profile changed: ").append(event.getNewValue()).toString()
                        : "Profile activated";
                try {
                    Toast.makeText(this, profileName, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // ignore
                }
            }

            // The subtitle then reflects offline mode, the profile with id 0 (cleared), or another
            // profile.
            if (ProfilePreferences.initialize(this).activeMarkerEnabled) {
                runOnUiThread(new OfflineStatusRunnable(this, event));
            } else if (ProfilePreferences.initialize(this).activeProfile == 0) {
                busy = false;
                runOnUiThread(new ClearSubtitleRunnable(this));
            } else {
                busy = false;
                runOnUiThread(new ProfileSubtitleRunnable(this));
            }
        } else if ("SHOW_NAG_SCREEN_AUTOTIMER".equals(event.getPropertyName())) {
            // The autotimer nag dialog runs only when autoUpdateEnabled is off.
            if (!AppSettings.getInstanceWithContext(this).autoUpdateEnabled) {
                runOnUiThread(new app.billing.PremiumDialog(this));
            }
        } else if ("SHOW_NAG_SCREEN_AUTOTIMER_OPENWEBIF".equals(event.getPropertyName())) {
            runOnUiThread(new OpenWebifDialogRunnable(this));
        } else if ("INVALIDATE_OPTIONS_MENU".equals(event.getPropertyName())) {
            invalidateOptionsMenu();
        } else if ("START_DATA_UPDATE".equals(event.getPropertyName())) {
            runOnUiThread(new ProgressMaxRunnable(this, event));
        } else if ("SHOW_BOTTOM_CHIP".equals(event.getPropertyName())) {
            runOnUiThread(new BottomChipUpdater(this, event));
        } else if ("CLOSE_BOTTOM_CHIP".equals(event.getPropertyName())) {
            runOnUiThread(new HideChipRunnable(this));
        } else if ("DATA_UPDATE_START_OTHER".equals(event.getPropertyName())) {
            runOnUiThread(new ShowIndeterminateProgressRunnable(this));
        } else if ("DATA_UPDATE_START_SERVICE".equals(event.getPropertyName())) {
            runOnUiThread(new ProgressUpdater(this));
        } else if ("PROGRESS_MOVIE_START".equals(event.getPropertyName())) {
            runOnUiThread(new BottomProgressUpdater(this, event));
        } else if ("PROGRESS_MOVIE_COUNT".equals(event.getPropertyName())) {
            runOnUiThread(new ProgressUpdateRunnable(this, event));
        } else if ("PROGRESS_COVER_START".equals(event.getPropertyName())) {
            runOnUiThread(new ProgressMaxRunnable2(this, event));
        } else if ("PROGRESS_COVER_COUNT".equals(event.getPropertyName())) {
            runOnUiThread(new ProgressUpdateRunnable(this, event));
        }
    }

    /**
     * Deletes and reloads all picons off the main thread. It then dismisses the given dialog and,
     * if one is open, the static progress dialog. VIEWSETTINGS_CHANGED is fired only in that
     * second case.
     */
    public class ReloadDataTask extends AsyncTask<String, Void, Boolean> {
        public final MainActivity mainActivity;
        public final Activity activity;
        public final DialogInterface dialog;

        public ReloadDataTask(Activity activity, MainActivity mainActivity, DialogInterface dialog) {
            this.mainActivity = mainActivity;
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            AppSettings.getInstanceWithContext(activity).deleteAllPicons();
            AppSettings.getInstanceWithContext(activity).clearCaches();
            AppSettings.getInstanceWithContext(activity).loadPicons(true);

            // The result is always null, and onPostExecute does not read it.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }

            if (mainActivity.progressDialog != null) {
                try {
                    mainActivity.progressDialog.dismiss();
                } catch (Exception e) {
                }
                AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("VIEWSETTINGS_CHANGED", null);
            }
        }
    }

    /**
     * Shortcut for resolveFragmentOrStack with useStack true, used by menu actions that act on the
     * selected events.
     */
    public DreamFragment resolveFragment(DreamFragment fragment) {
        return resolveFragmentOrStack(fragment, true);
    }

    /**
     * Only an EventDetailFragment, while detailVisible is set and the stack is not empty, can
     * be replaced by the top of the stack. A SearchRequestDetailFragment on top keeps the new
     * fragment. A top fragment with a non-null event list is returned. With useStack true that
     * list must also be non-empty, while with false an empty list is accepted.
     */
    public final DreamFragment resolveFragmentOrStack(DreamFragment fragment, boolean useStack) {
        // A detail fragment may be replaced by the last fragment on the stack
        if (fragment instanceof EventDetailFragment && detailVisible && fragmentStack.size() > 0) {
            // Example: a visible detail over a movie list with two movies selected resolves to the
            // list, so batch actions see both movies.
            DreamFragment topFragment = fragmentStack.get(fragmentStack.size() - 1);

            if (topFragment != null && topFragment instanceof SearchRequestDetailFragment) {
                return fragment;
            }

            // If the last visited fragment has events, use it
            if (topFragment != null && topFragment.getEvents() != null && (!useStack || topFragment.getEvents().size() > 0)) {
                return topFragment;
            }
        }

        // Default: return the new fragment
        return fragment;
    }


    /**
     * Titles go to the support toolbar instead of the window title, and are dropped when there is
     * no toolbar.
     */
    @Override
    public void setTitle(CharSequence text) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(text);
        }
    }

    // Return the top fragment of the stack if it is a SearchFragment, else null
    public final SearchFragment getTopPanel() {
        if (fragmentStack != null && fragmentStack.size() > 0) {
            DreamFragment top = fragmentStack.get(fragmentStack.size() - 1);
            if (top instanceof SearchFragment) return (SearchFragment) top;
        }
        return null;
    }

    public Class<?> getSettingsClass2() {
        return SettingsActivity.class;
    }

    /**
     * Inverse of getCurrentFragmentName for positions 0 to 15. Unknown classes give -1, which
     * handleBack treats as no drawer change.
     */
    public int getPositionForClassName(String name) {
        if (EpgNowFragment.class.getName().equals(name)) {
            return 0;
        }
        if (EpgSingleFragment.class.getName().equals(name)) {
            return 1;
        }
        if (EpgTimelineFragment.class.getName().equals(name)) {
            return 2;
        }
        if (MoviesFragment.class.getName().equals(name)) {
            return 4;
        }
        if (RemoteControlFragment.class.getName().equals(name)) {
            return 6;
        }
        if (ZapperFragment.class.getName().equals(name)) {
            return 8;
        }
        if (StreamControlFragment.class.getName().equals(name)) {
            return 9;
        }
        if (ScreenshotFragment.class.getName().equals(name)) {
            return 12;
        }
        if (MessagesFragment.class.getName().equals(name)) {
            return 13;
        }
        if (DeviceInfoFragment.class.getName().equals(name)) {
            return 15;
        }
        if (NowPlayingFragment.class.getName().equals(name)) {
            return 7;
        }
        if (TimerFragment.class.getName().equals(name)) {
            return 5;
        }
        if (EpgMagazineFragment.class.getName().equals(name)) {
            return 3;
        }
        if (SearchRequestFragment.class.getName().equals(name)) {
            return 10;
        }
        if (BouquetListFragment.class.getName().equals(name)) {
            return 11;
        }
        if (SignalFragment.class.getName().equals(name)) {
            return 14;
        }
        return -1;
    }

    /**
     * Base height in dp that updateHeaderHeight adds to; 0 here.
     */
    public int getDefaultPosition() {
        return 0;
    }

    /**
     * Position of the EpgNowFragment screen as used by handleBack, showTabFragment and
     * onCreateOptionsMenu; 0 here.
     */
    public int getActionBarMenuId() {
        return 0;
    }

    /**
     * Fragment tag for currentTab, used both when a tab fragment is added and when it is looked
     * up. Positions outside 0 to 15 give null.
     */
    public String getCurrentTag() {
        if (currentTab == 0) {
            return "EPG";
        } else if (currentTab == 1) {
            return "EPG_SINGLE";
        } else if (currentTab == 2) {
            return "EPG_TIMELINE";
        } else if (currentTab == 4) {
            return "MOVIES";
        } else if (currentTab == 5) {
            return "TIMER";
        } else if (currentTab == 6) {
            return "CONTROL";
        } else if (currentTab == 9) {
            return "STREAM";
        } else if (currentTab == 8) {
            return "ZAPPER";
        } else if (currentTab == 12) {
            return "SCREENSHOT";
        } else if (currentTab == 13) {
            return "MESSAGE";
        } else if (currentTab == 7) {
            return "NOWPLAYING";
        } else if (currentTab == 15) {
            return "INFO";
        } else if (currentTab == 3) {
            return "EPG_MAGAZINE";
        } else if (currentTab == 10) {
            return "SEARCHREQUEST";
        } else if (currentTab == 11) {
            return "BOUQUET";
        } else if (currentTab == 14) {
            return "SIGNAL";
        }
        return null;
    }

    /**
     * Like getTopFragment, but without replacing a visible detail with the stack top.
     */
    public DreamFragment getCurrentFragment2() {
        return currentFragment != null ? currentFragment : (DreamFragment) getFragmentManager().findFragmentByTag(getCurrentTag());
    }

    /**
     * Layout inflated in onCreate. drawer_layout, nav_view and fragmentContainer are used without
     * a null check; toolbar, fragmentDetail and separatorview are checked, and fragmentDetail
     * marks a multi-pane layout.
     */
    public int getLayoutResource() {
        return R.layout.activity_main;
    }

    /**
     * Hook that receives the menu item id and the fragment before handling. Returning true
     * consumes the item; it is always false here.
     */
    public boolean onBeforeFragmentChange(int position, DreamFragment nextFragment) {
        return false;
    }

    /**
     * Passed to showDataDialog; always true here.
     */
    public boolean isNavigationEnabled() {
        return true;
    }

    /**
     * Drawer item for a screen position. Positions 16 to 18 and unknown ones give 0, which is
     * passed to setCheckedItem as it is.
     */
    public int getDrawerIdForPosition(int position) {
        switch (position) {
            case 0:
                return R.id.drawer_overview;
            case 1:
                return R.id.drawer_single;
            case 2:
                return R.id.drawer_timeline;
            case 5:
                return R.id.drawer_timer;
            case 8:
                return R.id.drawer_zap;
            case 6:
                return R.id.drawer_control;
            case 15:
                return R.id.drawer_info;
            case 9:
                return R.id.drawer_stream;
            case 13:
                return R.id.drawer_message;
            case 7:
                return R.id.drawer_nowplaying;
            case 3:
                return R.id.drawer_magazine;
            case 10:
                return R.id.drawer_searchrequest;
            case 12:
                return R.id.drawer_screenshot;
            case 11:
                return R.id.drawer_bouquet;
            case 4:
                return R.id.drawer_movie;
            case 14:
                return R.id.drawer_signal;
            default:
                return 0;
        }
    }

    /**
     * Inverse mapping that also covers the action items: settings 16, feedback 17, help 18.
     * Unknown ids fall back to 0, the EpgNowFragment screen.
     */
    public int getPositionForDrawerId(int id) {
        if (id == R.id.drawer_overview) {
            return 0;
        }
        if (id == R.id.drawer_single) {
            return 1;
        }
        if (id == R.id.drawer_timeline) {
            return 2;
        }
        if (id == R.id.drawer_timer) {
            return 5;
        }
        if (id == R.id.drawer_control) {
            return 6;
        }
        if (id == R.id.drawer_zap) {
            return 8;
        }
        if (id == R.id.drawer_info) {
            return 15;
        }
        if (id == R.id.drawer_stream) {
            return 9;
        }
        if (id == R.id.drawer_message) {
            return 13;
        }
        if (id == R.id.drawer_nowplaying) {
            return 7;
        }
        if (id == R.id.drawer_magazine) {
            return 3;
        }
        if (id == R.id.drawer_searchrequest) {
            return 10;
        }
        if (id == R.id.drawer_screenshot) {
            return 12;
        }
        if (id == R.id.drawer_bouquet) {
            return 11;
        }
        if (id == R.id.drawer_movie) {
            return 4;
        }
        if (id == R.id.drawer_signal) {
            return 14;
        }
        if (id == R.id.drawer_settings) {
            return 16;
        }
        if (id == R.id.drawer_feedback) {
            return 17;
        }
        if (id == R.id.drawer_help) {
            return 18;
        }
        return 0;
    }
}

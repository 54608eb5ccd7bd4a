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
import app.tv.main.core.StreamController;
import app.data.EpgItem;
import app.data.Program;
import app.database.DatabaseHelper;
import app.ui.detail.EventDetailFragment;
import app.tv.main.fragment.BaseFragment;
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

/**
 * This is the main activity, using a navigation drawer; the fragments shown in the content area
 * are swapped based on it.
 */
public class MainActivity extends AppCompatActivity implements PropertyChangeListener {

    /**
     * Static, so the back stack is shared by every instance of this activity and outlives a
     * recreated one.
     */
    public static List<BaseFragment> fragmentStack = new ArrayList<BaseFragment>();

    /**
     * Busy spinner.
     */
    public static ProgressDialog progressDialog = null;

    public static int lastRequestCode = 0;

    public ScreenStateReceiver controller;
    public String currentTag;
    public DrawerLayout drawerLayout;
    public Fragment contentFragment = null;
    public ActionBarDrawerToggle drawerToggle;
    public NavigationView navigationView;
    public int currentTab;
    public Spinner profileSpinner;
    public MenuItem pendingMenuItem = null;
    public boolean busy = false;
    public boolean actionBarReady = false;
    public boolean licenseChecked, searchIntentPending, headerReady, isResumed, timer1Active;
    public Menu optionsMenu;
    public BouquetSelectionSheet bottomSheet;

    public static boolean dialogOpen = false;

    public static int drawerItemIndex = 0;
    public static String currentProfile = "";
    public static int drawerState = 0;
    public static BaseFragment currentFragment;
    public static String downloadName = "";
    public static String downloadPath;
    public static long downloadSize = 0L;
    public static int selectedIndex;
    public static boolean addServicesVisible = false;

    public static int pendingPosition = -1;

    /**
     * Handle back
     */
    public boolean handleBack() {
        // Any exception thrown while going back is reported, and the back press then counts as not
        // handled (false).
        try {
            // Close an open virtual folder in the movie list first
            if (getCurrentFragment() != null && getCurrentFragment().getClass().getName().equals(MoviesFragment.class.getName())
                    && ((MovieListAdapter) ((BaseEpgPagerAdapter) ((MoviesFragment) getCurrentFragment()).pagerAdapter).getCurrent()).folderFilter != null) {
                ((MovieListAdapter) ((BaseEpgPagerAdapter) ((MoviesFragment) getCurrentFragment()).pagerAdapter).getCurrent()).closeVirtualFolder();

                // Closing the open virtual folder consumes the back press; the fragment stack is
                // not touched.
                return true;
            }

            boolean closeDetail = false;
            // With no current fragment and an empty stack, only the options menu is refreshed and
            // the press is reported as not handled.
            if (currentFragment == null && fragmentStack.size() == 0) {
                this.invalidateOptionsMenu();
            } else {
                // Reset toolbar
                if (currentFragment instanceof TimerCallback && getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(null);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                }
                if (currentFragment instanceof EventDetailFragment) {
                    FrameLayout detailFrame = (FrameLayout) findViewById(R.id.fragmentDetail);
                    if (detailFrame != null) {
                        detailFrame.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                        if (findViewById(R.id.separatorview) != null) {
                            findViewById(R.id.separatorview).setVisibility(View.GONE);
                        }
                        addServicesVisible = false;
                        closeDetail = true;
                    }
                }

                // popFragment can return the page already on screen. In that case it is popped
                // once more, so one back press never shows the same page again.
                BaseFragment previousFragment = popFragment(closeDetail);
                if (previousFragment != null && previousFragment.equals(currentFragment)) {
                    previousFragment = popFragment(closeDetail);
                }
                // When leaving a search page, every search fragment directly below it is popped as
                // well, so a single back press leaves the whole chain of searches. The loop stops
                // at the first other fragment or when the stack is empty.
                if (currentFragment instanceof SearchFragment) {
                    while (previousFragment != null && previousFragment instanceof SearchFragment) {
                        previousFragment = popFragment(closeDetail);
                    }
                }

                // These static reload and pending flags are cleared on every back step, whichever
                // fragment is shown next, so the restored page starts without them.
                EpgNowFragment.needsBouquetReload = false;
                EpgNowFragment.needsServiceReload = false;
                boolean timelineFlag = EpgTimelineFragment.pendingEventFlag;
                EpgTimelineFragment.pendingEventFlag = false;
                boolean magazineFlag = EpgMagazineFragment.needsReload;
                EpgMagazineFragment.needsReload = false;
                SearchRequestFragment.skipNextRefresh = false;
                TimerFragment.hasPendingTimer = false;
                int bouquetMode = BouquetBaseFragment.DEFAULT_MODE;
                EpgSingleFragment.pendingBouquetRestore = false;
                MoviesFragment.reloadPending = false;
                TimerEditFragment.needsRefresh = false;
                PendingState.pendingReset = false;
                EpgSingleFragment.pendingBouquetRestore = false;
                SearchRequestEditFragment.isActive = false;

                // Closing the detail pane discards any popped fragment, so the main page stays in
                // place. The search fragment is popped only while a top panel exists.
                if (closeDetail) {
                    previousFragment = null;
                    if (getTopPanel() != null) {
                        popSearchFragment();
                    }
                }

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                if (previousFragment == null) {
                    // Once the stack is exhausted, the fragment registered under the current tag
                    // is reused. If none is registered and a search page is being left, a new
                    // instance of the current fragment class is created instead.
                    previousFragment = (BaseFragment) getFragmentManager().findFragmentByTag(getCurrentTag());
                    if (previousFragment == null && (currentFragment != null && currentFragment instanceof SearchFragment)) {
                        previousFragment = (BaseFragment) Fragment.instantiate(MainActivity.this, getCurrentFragmentName());
                    }

                    // The fallback is the page already shown, so there is nowhere to go back to
                    // and the press is reported as not handled.
                    if (currentFragment != null && currentFragment.equals(previousFragment)) {
                        return false;
                    }
                }
                if (previousFragment != null) {

                    // currentFragment is switched before the commit, so the toolbar and drawer
                    // code below reads the restored page.
                    transaction.replace(R.id.fragmentContainer, previousFragment);
                    currentFragment = previousFragment;
                    transaction.commit();

                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        if (currentFragment instanceof BaseFragment) {
                            getSupportActionBar().setTitle(currentFragment.getTitle());
                        }
                    }
                    // Returning to the now-playing page re-runs navigation for the action bar's
                    // menu entry. This is skipped when only the detail pane was closed.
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

                    if (currentFragment instanceof BaseFragment && getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(currentFragment.getTitle());
                    }

                    // The drawer selection follows the restored page only when that page is not
                    // the one registered under the current tag. An index below zero means its
                    // class has no drawer entry, and the selection is left untouched.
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
                // Nothing could be restored. The empty transaction is still committed, the menu is
                // refreshed and false is returned.
                transaction.commit();
                invalidateOptionsMenu();
            }
        } catch (Exception e) {
            MessageUtils.appendExceptionAndReport(e, MessageUtils.newBuilder("ERROR in handleback:"), false, false, false);
        }
        return false;
    }

    /**
     * Runs the action carried by a widget, notification or shortcut intent. Each branch except
     * INTENT_SALE sets the "Handled" extra, and wasHandled is checked first, so the same intent
     * delivered again runs nothing.
     */
    public void handleWidgetIntent(Intent intent) {

        AppSettings.log(MessageUtils.newBuilder("handleWidgetIntent ").append(wasHandled(intent)).toString(), false, false, false);
        if (intent != null && !wasHandled(intent)) {
            if ("INTENT_SALE".equals(intent.getAction())) {
                this.openPremiumStore();
            }

            if ("de.zenrotec.dreamepg.widget.EVENT_ID".equals(intent.getAction())) {
                if (intent.getExtras() != null) {
                    intent.putExtra("Handled", true);

                    String eventId = (String) intent.getExtras().get("de.zenrotec.dreamepg.widget.EVENT_SERVICEREF");
                    // eventTitle holds the EVENT_START extra. It is matched against the start
                    // column, not a title.
                    String eventTitle = (String) intent.getExtras().get("de.zenrotec.dreamepg.widget.EVENT_START");

                    if (eventId != null) {
                        BaseFragment fragmentToUse = currentFragment;
                        if (fragmentToUse == null) {
                            fragmentToUse = (BaseFragment) getFragmentManager().findFragmentByTag(getCurrentTag());
                        }

                        Program selectedProgram = null;

                        DatabaseHelper database = AppSettings.getInstanceWithContext(MainActivity.this).database;
                        String selectionName = "serviceref = ? AND start = ?";
                        // The event is looked up by cleaned service reference plus start value,
                        // and only the first matching row is used.
                        String[] selectionArgs = new String[]{String.valueOf(DatabaseHelper.cleanBouquetRef(eventId)), String.valueOf(eventTitle)};

                        Cursor cursor = database.database.query("events", null, selectionName, selectionArgs, null, null, null);
                        try {
                            cursor.moveToFirst();
                            if (!cursor.isAfterLast()) {
                                selectedProgram = new Program();
                                selectedProgram.currentTime = cursor.getString(cursor.getColumnIndex("currenttime"));
                                selectedProgram.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                                selectedProgram.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                                selectedProgram.setDescriptionExtended(cursor.getString(cursor.getColumnIndex("description_extended")));
                                selectedProgram.id = cursor.getString(cursor.getColumnIndex("_id"));
                                selectedProgram.linkedProgram = null;

                                selectedProgram.setServiceName(cursor.getString(cursor.getColumnIndex("servicename")));
                                selectedProgram.setServiceRef(cursor.getString(cursor.getColumnIndex("serviceref")));
                                // A start value that cannot be parsed leaves the start time unset;
                                // the other fields are still shown.
                                try {
                                    selectedProgram.setStartTime(database.parseDate(cursor.getString(cursor.getColumnIndex("start"))));
                                } catch (ParseException ex) {
                                }
                                selectedProgram.setDurationMinutes(cursor.getString(cursor.getColumnIndex("duration")));
                            }
                        } finally {
                            cursor.close();
                        }

                        if (selectedProgram != null) {
                            AppSettings.log(MessageUtils.newBuilder("MainActivity.handleWidgetIntent Show event: ").append(selectedProgram.getTitle())
                                    .append(" for date: ").append(eventTitle).toString(), false, false, false);
                            fragmentToUse.showDetailView(MainActivity.this, selectedProgram, null, null, false, false);
                        } else {
                            MessageUtils.warnWithValue("MainActivity.handleWidgetIntent No Event found for ", eventTitle, false, false, false);
                        }
                    }
                }
            }

            if ("de.zenrotec.dreamepg.widget.STREAM_SERVICE".equals(intent.getAction())) {
                if (intent.getExtras() != null) {
                    intent.putExtra("Handled", true);

                    AppSettings.log("MainActivity.handleWidgetIntent Stream", false, false, false);
                    String eventId = (String) intent.getExtras().get("de.zenrotec.dreamepg.widget.stream.ITEM_SVCREF");

                    if (eventId != null) {
                        // "CURRENT" starts the default stream check with no service. For every
                        // stream request the activity finishes afterwards, unless transcoding is
                        // enabled and transcoding_behaviour is 1.
                        if ("CURRENT".equals(eventId)) {
                            AppSettings.getInstanceWithContext(MainActivity.this).startDefaultStreamCheck(null, MainActivity.this);
                            ProfilePreferences prefs = ProfilePreferences.initialize(MainActivity.this);
                            String transcodingKey = prefs.resolveKey("transcoding_enabled");
                            if (!prefs.getPrefs().getBoolean(transcodingKey, false) || 1 != ProfilePreferences.initialize(MainActivity.this).getIntPref("transcoding_behaviour", 0)) {
                                finish();
                            }
                        } else {
                            // The service is looked up across bouquets by its reference (null
                            // bouquet argument), then passed to the same stream check.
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

            if ("DOWNLOAD".equals(intent.getAction())) {
                if (intent.getExtras() != null) {
                    intent.putExtra("Handled", true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(MainActivity.this).getAlertDialogTheme());

                    builder.setTitle(R.string.cancel_download_title);
                    builder.setMessage(R.string.cancel_download_msg);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The notification to cancel is identified by the "ID" extra of the
                            // intent that opened this dialog.
                            TaskManager.cancelNotification(intent.getExtras().getInt("ID"));
                            TaskManager taskManager = TaskManager.getInstance(MainActivity.this);
                            AppSettings.log("Taskmanager: Cancelling downloads", false, false, false);
                            try {
                                // The cancelled flag is set before the task is cancelled. Failures
                                // here are ignored, so the queue is still cleared and the service
                                // still stopped.
                                AppSettings.downloadsCancelled = true;
                                AsyncTask downloadTask = taskManager.downloadTask;
                                if (downloadTask != null) {
                                    taskManager.running = false;
                                    downloadTask.cancel(true);
                                }
                            } catch (Exception ex) {
                            }
                            taskManager.queue.clear();
                            try {
                                stopService(new Intent(MainActivity.this,
                                        getSettingsClass()));
                            } catch (Exception ex) {
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.no, null);

                    AlertDialog alert = builder.create();
                    try {
                        // A failure to show the dialog is swallowed; the intent stays marked as
                        // handled.
                        alert.show();
                    } catch (Exception ex) {

                    }
                }
            }

            if ("DOWNLOAD_OPEN".equals(intent.getAction())) {
                if (intent.getExtras() != null) {
                    intent.putExtra("Handled", true);

                    try {
                        Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                        // The video URI comes from the FILENAME extra, while the movie record is
                        // looked up by the "title" extra.
                        videoIntent.setDataAndType(Uri.parse(intent.getExtras().getString("FILENAME")), "video/*");

                        String seriesTitle = intent.getStringExtra("title");
                        String movieFile = intent.getStringExtra("file");

                        Program selectedProgram = AppSettings.getInstanceWithContext(this).database.getMovieByTitle(seriesTitle);

                        String actualService;
                        String actualServiceName;
                        // Without a service reference, empty strings are passed for the service
                        // and its name. Any failure while resolving or starting playback is only
                        // logged.
                        if (selectedProgram.getServiceRef() != null) {
                            actualService = selectedProgram.getServiceRef();
                            actualServiceName = selectedProgram.serviceName;
                        } else {
                            actualService = "";
                            actualServiceName = "";
                        }

                        StreamController.getInstance().startStream(videoIntent, this, seriesTitle, movieFile, actualService, movieFile, selectedProgram, false, null, actualServiceName, null, false);

                    } catch (Exception ex) {
                        AppSettings.log(ex.getMessage(), false, false, false);
                    }
                }
            }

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
            if ("INTENT_SEARCHREQUEST".equals(intent.getAction())) {
                try {
                    // navigateTo returns the fragment now shown. The request is applied only when
                    // that is a search request detail or list fragment.
                    BaseFragment fragmentToUse = navigateTo(10, false, false);
                    if (fragmentToUse instanceof SearchRequestDetailFragment) {
                        EpgSearchQuery q = AppSettings.getInstanceWithContext(MainActivity.this).database.findSearchRequest(intent.getStringExtra("title"));
                        ((SearchRequestDetailFragment) fragmentToUse).setSearchQuery(q);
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

            if ("INTENT_TIMER".equals(intent.getAction())) {
                AppSettings.log("Timer intent", false, false, false);
                if (intent.getExtras() != null) {

                    try {
                        BaseFragment fragmentToUse = navigateTo(5, false, false);
                        if (fragmentToUse instanceof TimerFragment) {
                            // The timer id is read as an int, which is 0 when the extra is absent,
                            // and then compared as text. The timer map is checked first, then each
                            // timer's key hash.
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
                        // The matched timer's key hash goes into excludedTimerIds; nothing is
                        // excluded when no timer matched.
                        AppSettings.excludedTimerIds.add(Integer.valueOf(event.keyHash()));
                    }

                    if (toFind != null) {
                        AppSettings.log("Timer hide intent ID: " + toFind, false, false, false);
                        NotificationManager mNotificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // The notification is cancelled with the timerid value itself, so it must
                        // have been posted under that same number.
                        mNotificationManager.cancel(Integer.parseInt(toFind));
                    }

                    // Alarms are rescheduled even when no matching timer was found.
                    AppSettings.getInstanceWithContext(MainActivity.this).rescheduleAlarms(Integer.parseInt(toFind));
                    handleBack();
                    intent.putExtra("Handled", true);
                    // Hiding a timer notification closes the activity after one back step.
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
        // Reports busy whenever the settings are not in version-one mode.
        return !(AppSettings.getInstanceWithContext(this).isVersionOne());
    }

    /**
     * The setup flag in the no-backup preferences may be missing while the regular preferences mark the
     * setup as complete. If any events exist, the setup is marked as complete again.
     *
     * @return Whether or not the setup is complete
     */
    public boolean checkSetupComplete() {
        // A missing no-backup store counts as setup not complete.
        ProfilePreferences.initialize(MainActivity.this);
        boolean config;
        if (ProfilePreferences.noBackupPrefs != null) {
            ProfilePreferences.initialize(MainActivity.this);
            config = ProfilePreferences.noBackupPrefs.getBoolean("setup_complete", false);
        } else {
            config = false;
        }

        // The flag is migrated only when automatic backup is off and the regular preferences
        // already mark setup complete.
        if (!config) {
            ProfilePreferences backupPrefs = ProfilePreferences.getInstance();
            String autoBackupKey = backupPrefs.resolveKey("autoBackup");
            if (!backupPrefs.getPrefs().getBoolean(autoBackupKey, false)) {
                ProfilePreferences prefs = ProfilePreferences.getInstance();
                String setupKey = prefs.resolveKey("setup_complete");
                if (prefs.getPrefs().getBoolean(setupKey, false)) {
                    Cursor cursor = AppSettings.getInstanceWithContext(MainActivity.this).database.database.query("events", null, null, null, null, null, null);
                    boolean noEvents;
                    try {
                        noEvents = cursor.getCount() == 0;
                    } catch (Exception ex) {
                        noEvents = false;
                    } finally {
                        cursor.close();
                    }

                    // With no stored events the regular flag is not trusted: logToFileNew is
                    // switched off and setup is reported incomplete.
                    if (noEvents) {
                        ProfilePreferences.getInstance().setPref("logToFileNew", false);
                        return false;
                    }
                    AppSettings.log("Setup migration noBackupPrefs is complete", false, false, false);
                    ProfilePreferences.initialize(MainActivity.this);
                    SharedPreferences.Editor editor = ProfilePreferences.noBackupPrefs.edit();
                    editor.putBoolean("setup_complete", true);
                    // commit writes synchronously, so the flag is stored before true is returned.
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
        // Only EpgTimelineFragment instances count; other fragment types in the stack are ignored.
        List<BaseFragment> stack = fragmentStack;
        if (stack != null) {
            for (BaseFragment dr : stack) {
                if (dr instanceof EpgTimelineFragment) {
                    return true;
                }
            }
        }

        return false;
    }
}

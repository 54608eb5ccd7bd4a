package app.billing;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Menu;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.navigation.NavigationView;

import de.zenrotec.dreamepg.AlarmManagerReceiver;
import de.zenrotec.dreamepg.SettingsActivity;
import de.zenrotec.tvh.player.R;
import app.task.KeyViewAction;
import app.task.Task;
import app.task.TaskManager;
import app.util.MessageUtils;
import app.dialog.DreamFragment;
import app.dialog2.BouquetSelectionSheet;
import app.enigma2.AppSettings;
import app.data.ServiceList;
import app.data.SnackbarMessage;
import app.timer.edit.TimerFragment;
import app.timer.edit.TimerDetailPager;
import app.timer.edit.TimerTabsFragment;
import app.ui.detail.DetailPager;
import app.ui.detail.EventDetailFragment;
import app.bouquet.BouquetListFragment;
import app.epg.magazine.EpgMagazineFragment;
import app.epg.now.EpgNowFragment;
import app.epg.now.EpgNowPagerAdapter;
import app.epg.single.EpgSingleFragment;
import app.epg.single.EpgSinglePagerAdapter;
import app.epg.timeline.EpgTimelineFragment;
import app.epg.search.MultiSearchPager;
import app.epg.search.SearchFragment;
import app.epg.search.SearchRequestDetailFragment;
import app.epg.search.SearchRequestFragment;
import app.listeners.MoviePagerAdapter;
import app.listeners.MoviesFragment;
import app.messages.MessagesFragment;
import app.nowplaying.NowPlayingFragment;
import app.remote.RemoteControlFragment;
import app.screenshot.ScreenshotFragment;
import app.signal.SignalFragment;
import app.zapper.ZapperFragment;
import app.zapper.ZapperChannelFragment;
import f.a.a.stream.StreamControlFragment;
import f.a.a.stream.StreamFragment;
import f.a.a.deviceinfo.DeviceInfoFragment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Main activity and listener for app-wide property change events. It also keeps the position
 * numbering (0 to 15 for screens, 16 to 18 for drawer-only items) that ties fragment classes,
 * fragment tags and drawer ids together.
 */
public class MainActivity extends AppCompatActivity implements PropertyChangeListener {
    public NavigationView navigationView;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public Fragment contentFragment = null;
    public Spinner profileSpinner;
    public boolean headerReady;
    public BouquetSelectionSheet bottomSheet;
    public boolean busy = false;
    public boolean actionBarReady = false;
    public boolean isResumed;
    public String currentText;
    public static boolean addServicesVisible = false;

    /**
     * Static, so the stack, tab and cached fragment are shared by all instances and survive
     * recreate().
     */
    public static List<DreamFragment> fragmentStack = new ArrayList<>();
    public static int currentTab = 0;
    public static DreamFragment cachedFragment;

    public static String currentProfile = "";
    public static String storedText = "";
    public static ProgressDialog progressDialog = null;

    public ScreenStateReceiver controller;
    public Menu optionsMenu;

    public static int drawerItemIndex = 0;

    public static int lastRequestCode = 0;
    public static int pendingIndex = -1;

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Update progress bars
        if ("ERROR_OCCURED".equals(event.getPropertyName()) ||
                "REFRESH_FINISHED".equals(event.getPropertyName()) ||
                "DATA_UPDATE_FINISHED".equals(event.getPropertyName()) ||
                "DATA_UPDATE_FINISH_OTHER".equals(event.getPropertyName())) {
            // This check is separate from the else-if chain below, so these four events hide the
            // progress bars and are still tested against the other branches.
            runOnUiThread(new HideProgressRunnable(this));
        }

        if ("ALARM_CHANGED_TIME".equals(event.getPropertyName())) {
            // The new value must be a boxed Long: another type throws ClassCastException, and null
            // throws NullPointerException on unboxing.
            long value = (long) event.getNewValue();
            // The alarm takes three settings. Each ALARM_CHANGED_* branch takes the changed one
            // from the event and reads the other two from the profile preferences, with defaults
            // of false, "0" and 0.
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

                    // A cached fragment takes precedence over the tag lookup. There is no null
                    // check, so one of the two must give a DreamFragment.
                    final DreamFragment currentFragment = (DreamFragment) (cachedFragment != null ? cachedFragment : getFragmentManager().findFragmentByTag(getCurrentTag()));
                    ServiceList serviceList = (ServiceList) event.getNewValue();
                    currentFragment.setBouquet(serviceList);

                    // ALL_RADIO and ALL_TV are passed on as a null bouquet plus the radio flag.
                    // ALL_RADIO gives (null, true), ALL_TV gives (null, false), and any other list
                    // gives (list, false).
                    final boolean radio = "ALL_RADIO".equals(serviceList.name);
                    final ServiceList serviceList2 = "ALL_RADIO".equals(serviceList.name) || "ALL_TV".equals(serviceList.name) ? null : serviceList;

                    // Only these six fragment types react further. Any other fragment only gets
                    // setBouquet above.
                    if (currentFragment instanceof ZapperFragment)
                        ((ZapperFragment) currentFragment).selectBouquetEntry(serviceList2, radio);
                    else if (currentFragment instanceof StreamControlFragment)
                        ((StreamControlFragment) currentFragment).showStreamFragment(serviceList2, radio);
                    else if (currentFragment instanceof StreamFragment)
                        ((StreamFragment) currentFragment).selectBouquetChannel(serviceList2, radio);
                    else if (currentFragment instanceof ZapperChannelFragment)
                        ((ZapperChannelFragment) currentFragment).selectBouquetChannel(serviceList2, radio);
                    else if (currentFragment instanceof EpgTimelineFragment)
                        ((EpgTimelineFragment) currentFragment).setBouquet3(serviceList2);
                    else if (currentFragment instanceof EpgMagazineFragment)
                        ((EpgMagazineFragment) currentFragment).setBouquet2(serviceList2);
                }
            });
        } else if ("TIME_FORMAT_CHANGED".equals(event.getPropertyName())) {
            AppSettings.getInstanceWithContext(MainActivity.this).database.loadTimeZone();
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
                    progressDialog = AppSettings.getInstanceWithContext(MainActivity.this).showProgressDialog(R.string.please_wait, R.string.adding_directories_content, MainActivity.this);
                }
            });
        } else if ("LOCATIONS_CHANGED".equals(event.getPropertyName())) {
            // The progress dialog is static and may already be gone, so exceptions from dismiss
            // are swallowed.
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
            updateDrawerHeader();
            setupPowerSpinner();
        } else if ("POWER_TASK_FINISHED".equals(event.getPropertyName())) {
            ProfileSwitcher.getInstance(this).checkAndAutoSwitchProfile();
        } else if ("RESTART_ACTIVITY".equals(event.getPropertyName())) {
            AppSettings.getInstanceWithContext(this);
            AppSettings.restartApp(this);
        } else if ("RECREATE_ACTIVITY".equals(event.getPropertyName())) {
            // Caches are cleared and the change events fired before recreate(), so the new
            // instance does not start from the old cached data.
            AppSettings.getInstanceWithContext(this).clearCaches2();
            AppSettings.getInstanceWithContext(this).firePropertyChange("CLEAR_LIST_CACHE", null);
            AppSettings.getInstanceWithContext(this).firePropertyChange("VIEWSETTINGS_CHANGED", null);
            recreate();
        } else if ("VIEWSETTINGS_CHANGED".equals(event.getPropertyName())) {
            // Static pager adapter caches. Clearing them makes each pager build new adapters on
            // next use.
            DetailPager.adapterCache.clear();
            TimerDetailPager.adapterCache.clear();
            EpgNowPagerAdapter.adapterCache.clear();
            EpgSinglePagerAdapter.adapterCache.clear();
            MoviePagerAdapter.adapterCache.clear();
            MultiSearchPager.adapterCache.clear();
            TimerTabsFragment.adapterCache.clear();
        } else if ("SHOW_SNACKBAR".equals(event.getPropertyName())) {
            // The snackbar needs a view, so nothing is queued when there is no current fragment.
            if (getCurrentFragment() != null) {
                SnackbarMessage msg = (SnackbarMessage) event.getNewValue();

                // The task key starts with "Snackbar" and gets a random UUID appended, so repeated
                // messages become separate tasks.
                TaskManager.getInstance(this).addTask(new KeyViewAction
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
            // Resolves to position 5, the timer screen.
            navigateTo(getPositionForClassName(TimerFragment.class.getName()), false, false);
        } else if ("SNACKBAR_ACTION_OFFLINE".equals(event.getPropertyName())) {
            // Reset before showing the profile dialog.
            actionBarReady = false;
            showProfileDialog();
        } else if ("PROFILE_CHANGE_REQUESTED".equals(event.getPropertyName())) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(R.string.switching_profile);
            }
        } else if ("DRAWER_ITEM_CLICKED".equals(event.getPropertyName())) {
            // The new value must be a boxed Integer holding a screen position.
            navigateTo((int) event.getNewValue(), true, true);
        } else if ("PROFILE_SEARCHING".equals(event.getPropertyName())) {
            runOnUiThread(new CheckProfileToastRunnable(this));
        } else if ("PROFILE_CHANGED".equals(event.getPropertyName())) {
            // Show a Toast with the new profile name
            if (AppSettings.profileToastsEnabled && isResumed) {
                // A null new value gives the generic text instead of a name.
                String profileName = (event.getNewValue() != null)
                        ? MessageUtils.startBuilder("Profile changed: ").append(event.getNewValue()).toString()
                        : "Profile activated";
                // A failing toast must not stop the subtitle and busy-flag updates below.
                try {
                    Toast.makeText(this, profileName, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // ignore
                }
            }

            // The active marker check comes first. Only the other two branches clear the busy
            // flag.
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
            if (!AppSettings.getInstanceWithContext(this).autoUpdateEnabled) {
                runOnUiThread(new PremiumDialogRunnable(this));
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
            runOnUiThread(new ProgressUpdater2(this, event));
        }
    }

    /**
     * Inner (non-static) task that reloads picons after clearing caches, then closes the dialog it
     * was given.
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
            // Order matters: old picons and caches are removed before the forced reload, so the
            // reload does not reuse stale entries.
            AppSettings.getInstanceWithContext(activity).deleteAllPicons();
            AppSettings.getInstanceWithContext(activity).clearCaches();
            AppSettings.getInstanceWithContext(activity).loadPicons(true);

            // Always returns null, and onPostExecute does not read the result.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }

            // progressDialog is the static field, reached through the instance.
            if (mainActivity.progressDialog != null) {
                try {
                    mainActivity.progressDialog.dismiss();
                } catch (Exception e) {
                }
                // View settings are refreshed only when the static progress dialog was set.
                AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("VIEWSETTINGS_CHANGED", null);
            }
        }
    }

    public DreamFragment resolveFragment(DreamFragment fragment) {
        return resolveFragmentOrStack(fragment, true);
    }

    /**
     * Only an EventDetailFragment, while addServicesVisible is set and the stack is not empty, can
     * be replaced by the top of the stack. A SearchRequestDetailFragment on top keeps the new
     * fragment. A top fragment with a non-null event list is returned. With useStack true that
     * list must also be non-empty, while with false an empty list is accepted.
     */
    public final DreamFragment resolveFragmentOrStack(DreamFragment fragment, boolean useStack) {
        // A detail fragment may be replaced by the last fragment on the stack
        if (fragment instanceof EventDetailFragment && addServicesVisible && fragmentStack.size() > 0) {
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


    @Override
    public void setTitle(CharSequence text) {
        // Without an action bar the title is dropped, and super.setTitle is never called.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(text);
        }
    }

    // Return the top fragment of the stack if it is a SearchFragment, else null
    public final SearchFragment getTopPanel() {
        // Returns null when the stack is empty or its top is not a SearchFragment.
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
     * Positions must match getCurrentTag and getDrawerIdForPosition. For example, TimerFragment
     * gives 5, tab 5 gives "TIMER", and 5 gives drawer_timer. Unknown names give -1.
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

    public int getDefaultPosition() {
        return 0;
    }

    public int getActionBarMenuId() {
        return 0;
    }

    public String getCurrentTag() {
        // Tab numbers use the same positions as getPositionForClassName. Any other value, such as
        // 16 to 18 or -1, returns null, and the tag lookup then finds nothing.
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

    public DreamFragment getCurrentFragment2() {
        // Same lookup as in the bouquet branch of propertyChange: the cached fragment first, then
        // the fragment found by the current tag.
        return cachedFragment != null ? cachedFragment : (DreamFragment) getFragmentManager().findFragmentByTag(getCurrentTag());
    }

    public int getLayoutResource() {
        return R.layout.activity_main;
    }

    public boolean onBeforeFragmentChange(int position, DreamFragment nextFragment) {
        return false;
    }

    public boolean isNavigationEnabled() {
        return true;
    }

    public int getDrawerIdForPosition(int position) {
        // Positions without a drawer entry return 0, which is not a resource id.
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

    public int getPositionForDrawerId(int id) {
        // Settings, feedback and help map to 16, 17 and 18, which have no fragment tag. Unknown
        // ids return 0, the overview position, not -1 as getPositionForClassName does.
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

package app.billing;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Spinner;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import app.autotimer.edit.PendingState;
import app.bouquet.BouquetDetailFragment;
import app.bouquet.ProviderFragment;
import app.data.Reminder;
import app.data.ServiceList;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EpgCursorAdapter;
import app.epg.list.PageController;
import app.epg.search.EpgSearchQuery;
import app.epg.search.MultiSearchPager;
import app.epg.search.SearchFragment;
import app.epg.search.SearchRequestDetailFragment;
import app.epg.search.SearchRequestEditFragment;
import app.epg.search.SearchRequestFragment;
import app.epg.search.SearchRequestPagerAdapter;
import app.epg.single.EpgSingleFragment;
import app.listeners.MovieListAdapter;
import app.remote.RemoteControlFragment;
import f.a.a.stream.StreamFragment;
import app.task.RemoteButtonTask;
import app.task.Task;
import app.task.TaskManager;
import app.timer.edit.TimerCallback;
import app.timer.edit.TimerListAdapter;
import app.ui.detail.EventDetailFragment;
import app.util.MessageUtils;
import app.zapper.ZapperChannelFragment;
import de.zenrotec.tvh.player.R;
import java.beans.PropertyChangeListener;
import java.util.UUID;

/**
 * Main screen activity. The options menu is chosen from the static currentFragment and currentTab,
 * and hardware keys are turned into remote button tasks while a RemoteControlFragment is shown.
 */
public class MainActivity extends AppCompatActivity implements PropertyChangeListener {

    // Selected navigation entry
    public static int currentTab;

    /**
     * Static and may be null. Key handling then falls back to the fragment found under
     * getCurrentTag().
     */
    public static DreamFragment currentFragment;

    public Menu optionsMenu;
    /**
     * Read when the bouquet detail menu is built, to show or hide the add services entry.
     */
    public static boolean addServicesVisible = false;

    public boolean licenseChecked = false;

    public boolean checked = false;

    public static String currentProfile = "";

    public static int lastRequestCode = 0;

    public boolean searchIntentPending;

    public static int pendingIndex = -1;

    public ActionBarDrawerToggle drawerToggle;

    public static boolean dialogOpen = false;

    public static int drawerState = 0;

    public MainReceiver controller;

    public boolean actionBarReady;

    public Spinner spinner;

    public boolean active;

    public String label;


    /**
     * Branch order decides the menu: the first matching fragment type wins, and only after those
     * does the tab number count. The visibility fixes after the chain apply to whatever menu was
     * inflated. findItem returns null for items that menu lacks, so every fix is guarded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Checked before the other edit fragments, so a fragment that is also a TimerCallback or
        // ProviderFragment still gets the autotimer edit menu.
        if (currentFragment != null && currentFragment instanceof PendingState) {
            getMenuInflater().inflate(R.menu.menu_actionbar_autotimer_edit, menu);
            
            MenuItem deleteItem = menu.findItem(R.id.menu_autotimer_delete);


            // Delete is offered only when PendingState.criteria.title2 is non-null and non-empty.
            // A null criteria, null title2 or "" all hide it.
            if (deleteItem != null) {
                boolean found = false;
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
            getMenuInflater().inflate(R.menu.menu_provider_edit, menu);

        } else if ((currentFragment == null || !(currentFragment instanceof SearchFragment))
                && (getTopPanel() == null || (currentFragment != null && currentFragment instanceof EpgSingleFragment))) {
            // The event type picks the detail menu. Movie is tested before timer, so an event that
            // is both gets the movie menu.
            if (currentFragment != null && currentFragment instanceof EventDetailFragment && currentFragment.getCurrentEvent() != null) {
                if (currentFragment.getCurrentEvent().isMovie()) {
                    getMenuInflater().inflate(R.menu.menu_actionbar_movie, menu);

                } else if (currentFragment.getCurrentEvent().isTimer) {
                    getMenuInflater().inflate(R.menu.menu_actionbar_timer, menu);

                } else if (currentFragment.getCurrentEvent() instanceof EpgSearchQuery) {
                    getMenuInflater().inflate(R.menu.menu_actionbar_searchrequest, menu);

                } else if (currentFragment.getCurrentEvent() instanceof ServiceList) {
                    getMenuInflater().inflate(R.menu.menu_bouquet_detail, menu);
                    MenuItem addServicesItem = menu.findItem(R.id.menu_add_services);
                    if (addServicesItem != null) {
                        addServicesItem.setVisible(addServicesVisible);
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
            } else if (currentTab == getBaseEpgTab()) {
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

                    // Looked up by tag rather than taken from currentFragment. The sort entry is
                    // shown only when the pager is past its first page (currentTabIndex > 0). With
                    // no pager adapter it keeps its inflated visibility.
                    DreamFragment el = (DreamFragment) getFragmentManager().findFragmentByTag(getCurrentTag());
                    if (el instanceof SearchRequestFragment) {
                        MenuItem item = menu.findItem(R.id.menu_sort_sr);
                        if (item != null) {
                            if (((DreamFragment) el).pagerAdapter != null) {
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
            // Reached with a top panel present. The kind of list on the panel's current page picks
            // the detail menu.
            if (getTopPanel() != null && currentFragment != null && currentFragment instanceof EventDetailFragment) {
                BaseEpgPagerAdapter adapter = getTopPanel().pagerAdapter;
                if (adapter != null && adapter instanceof PageController) {
                    PageController pager = (MultiSearchPager) adapter;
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
                getMenuInflater().inflate(R.menu.menu_search, menu);
            }
        }

        MenuItem menuBuy = menu.findItem(R.id.menu_buy);
        if (menuBuy != null) {
            if (AppSettings.getInstanceWithContext(this).isVersionOne()) {
                menuBuy.setVisible(true);
            } else {
                menuBuy.setVisible(false);
            }
        }

        // The default stays true when the tab is neither 8 nor 6, so the item is then shown. On
        // tab 8 it follows check_showpreview_zap. On tab 6 the same variable is reloaded from
        // check_showpreview_remote and alone decides visibility.
        MenuItem menuLoad = menu.findItem(R.id.menu_load);
        if (menuLoad != null) {

            boolean checkShowPreviewZap = true;
            if (currentTab == 8) {
                Prefs prefs = Prefs.getInstance();

                String prefsKey = prefs.resolveKey("check_showpreview_zap");
                checkShowPreviewZap = prefs.getPrefs().getBoolean(prefsKey, true);

                if (!checkShowPreviewZap)
                    menuLoad.setVisible(false);
            }

            if (currentTab == 6) {
                Prefs prefs = Prefs.getInstance();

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

        // These shortcut entries are the reverse of the day selection preference. With the default
        // true they stay hidden; they appear only once day selection is turned off. Timeline and
        // magazine each have their own key.
        MenuItem menuTimebs = menu.findItem(R.id.menu_timeline_bqs);
        if (menuTimebs != null) {

            Prefs prefs = Prefs.getInstance();
            String prefsKey = prefs.resolveKey("check_show_dayselection_timeline");
            boolean checkShowDayselectionTimeline = prefs.getPrefs().getBoolean(prefsKey, true);

            menuTimebs.setVisible(!checkShowDayselectionTimeline);
        }
        MenuItem menuTimet = menu.findItem(R.id.menu_timeline_time);
        if (menuTimet != null) {
            Prefs prefs = Prefs.getInstance();
            String prefsKey = prefs.resolveKey("check_show_dayselection_timeline");
            boolean checkShowDayselectionTimeline = prefs.getPrefs().getBoolean(prefsKey, true);

            menuTimet.setVisible(!checkShowDayselectionTimeline);
        }
        MenuItem menuMagbs = menu.findItem(R.id.menu_magazine_bqs);
        if (menuMagbs != null) {
            Prefs prefs = Prefs.getInstance();
            String prefsKey = prefs.resolveKey("check_show_dayselection_magazine");
            boolean checkShowDayselectionTimeline = prefs.getPrefs().getBoolean(prefsKey, true);
            menuMagbs.setVisible(!checkShowDayselectionTimeline);
        }
        MenuItem menuMagt = menu.findItem(R.id.menu_magazine_time);
        if (menuMagt != null) {
            Prefs prefs = Prefs.getInstance();
            String prefsKey = prefs.resolveKey("check_show_dayselection_magazine");
            boolean checkShowDayselectionTimeline = prefs.getPrefs().getBoolean(prefsKey, true);
            menuMagt.setVisible(!checkShowDayselectionTimeline);
        }

        // A missing preference counts as true, so both autotimer entries are shown unless
        // check_autotimer is stored as false.
        MenuItem menuNewAutotimer = menu.findItem(R.id.menu_newautotimer);
        if (menuNewAutotimer != null) {
            Prefs prefs = Prefs.initialize(this);
            String prefsKey = prefs.resolveKey("check_autotimer");
            boolean checkAutotimerAvailable = prefs.getPrefs().getBoolean(prefsKey, true);
            if (checkAutotimerAvailable)
                menuNewAutotimer.setVisible(true);
            else
                menuNewAutotimer.setVisible(false);
        }

        MenuItem menuParseAutotimer = menu.findItem(R.id.menu_parse_autotimer);
        if (menuParseAutotimer != null) {
            Prefs prefs = Prefs.initialize(this);
            String prefsKey = prefs.resolveKey("check_autotimer");
            boolean checkAutotimerAvailable = prefs.getPrefs().getBoolean(prefsKey, true);
            if (checkAutotimerAvailable)
                menuParseAutotimer.setVisible(true);
            else
                menuParseAutotimer.setVisible(false);
        }

        // Runs on every rebuild because inflating creates new action views, which have to be set
        // up again.
        if (menu.findItem(R.id.menu_search) != null) {
            setupSearchView((SearchView) menu.findItem(R.id.menu_search).getActionView());
        }

        if (menu.findItem(R.id.menu_search_result) != null) {
            setupSearchView((SearchView) menu.findItem(R.id.menu_search_result).getActionView());
        }

        // Kept so later code can reach the menu from the most recent build.
        optionsMenu = menu;

        return true;
    }


    @Override
    public void onDestroy() {
        // unregisterReceiver throws when the receiver was never registered or is null. The
        // exception is dropped so that super.onDestroy() always runs.
        try {
            String text = "MainActivity.onDestroy " + this;
            unregisterReceiver(controller);
        } catch (Exception e) {
        }
        super.onDestroy();
    }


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

        // ENTER down is consumed here for the remote screen so default handling does not act on
        // it. The command for it is sent from onKeyUp.
        if (el != null && el instanceof RemoteControlFragment) {
            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                    && KeyEvent.KEYCODE_ENTER == keyCode) {
                AppSettings.log("Keydown ENTER", false, false, false);
                return true;
            }
        }

        // 0 leaves the volume keys to the system. Values 1 to 3 choose which pair of button codes
        // the keys send.
        if (Prefs.getInstance().getIntegerPref("use_volumekeys", 0) > 0) {

            Reminder valueup = null;
            Reminder valuedown = null;

            int value = Prefs.getInstance().getIntegerPref("use_volumekeys", 0);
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

            // Returning true consumes the key, so the device volume does not change while the keys
            // are remapped.
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {

                StringBuilder command = MessageUtils.startBuilder("RC key up ");
                TaskManager am = TaskManager.getInstance(this);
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

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        Task.Priority PRIO = Task.Priority.NORMAL;

        // Any exception is logged and swallowed, so super.onKeyUp is still called.
        try {
            // Keys are forwarded only after actionBarReady is set and only for the remote control
            // fragment.
            if (actionBarReady) {
                DreamFragment fragment = currentFragment;
                if (fragment == null) {
                    fragment = (DreamFragment) getFragmentManager()
                            .findFragmentByTag(getCurrentTag());
                }

                DreamFragment el = fragment;

                if (el != null && el instanceof RemoteControlFragment) {
                    int action = event.getAction();
                    // 1 is KeyEvent.ACTION_UP, so only key releases are forwarded.
                    if (1 == action) {
                        String s = event.toString();

                        // Each task name ends in a random UUID, so every press gets a distinct
                        // name.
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
                            // getUnicodeChar() returns 0 for keys that have no character, so such
                            // keys send the character '\0'.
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

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppSettings.log("MainActivity.onNewIntent", false, false, false);

        // searchIntentPending is set before the query is handled. -1 is passed for both search
        // paths.
        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchIntentPending = true;
            String query = intent.getStringExtra(SearchManager.QUERY);
            handleSearchQuery(query, -1);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                String suggestionId = uri.getLastPathSegment();
                handleSearchQuery(suggestionId, -1);
            }
        } else {
            // Every intent that is neither a search nor a view is handed to widget handling.
            handleWidgetIntent(intent);
        }
    }

}

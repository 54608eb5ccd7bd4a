/*
 * Shared base for the app's EPG and detail screens, built on the platform Fragment. Subclasses
 * supply the content view, current event, event list, title and refresh logic, while this class
 * handles swipe-to-refresh gating, list scroll memory, navigation and launching outside apps. Each
 * navigation helper builds a fragment transaction that replaces the main or detail container,
 * pushes the outgoing fragment onto MainActivity.fragmentStack through rememberFragment, sets
 * MainActivity.currentFragment and then adjusts the action bar. The active bouquet and service are
 * kept in fields, persisted to ProfilePreferences and reloaded lazily by getBouquet and
 * getService. Static fields are shared by every instance, and most methods use the static
 * mainActivity, so it has to be set before they run.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.autotimer.edit.PendingState;
import app.autotimer.edit.SearchCriteria;
import app.billing.MainActivity;
import app.billing.ProfilePreferences;
import app.bouquet.BouquetDetailFragment;
import app.data.EpgItem;
import app.data.Program;
import app.data.ServiceList;
import app.dialog2.TranscodingDialog;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EpgView;
import app.epg.list.PageController;
import app.epg.magazine.EpgMagazineFragment;
import app.epg.now.EpgNowFragment;
import app.epg.search.SearchRequestDetailFragment;
import app.epg.single.EpgSingleFragment;
import app.epg.single.EpgSinglePagerAdapter;
import app.epg.timeline.EpgTimelineFragment;
import app.task.StreamFailedTask;
import app.task.Task;
import app.task.TaskManager;
import app.task.ZapAction;
import app.timer.edit.TimerEditFragment;
import app.timer.edit.TimerEditFragment2;
import app.timer.edit.TimerModel;
import app.ui.detail.EventDetailFragment;
import app.util.MessageUtils;

import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import de.zenrotec.tvh.player.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Subclasses implement the six abstract methods at the end. getCurrentEvent drives the IMDb,
 * trailer, stream, zap and detail actions, and refreshActionBar is called after each of them.
 */
public abstract class DreamFragment extends Fragment {
    /**
     * Shared across all instances. getBouquet rereads the stored bouquet when this is true and
     * then clears it, so only the first instance to call getBouquet after it is set reloads; other
     * instances keep their cached bouquet.
     */
    public static boolean bouquetChanged = false;
    /**
     * Static activity reference used for preferences, dialogs, starting intents and the task
     * manager; most methods dereference it without a null check.
     */
    public static MainActivity mainActivity;
    /**
     * Scroll positions keyed "listId_channelId", for example list id 42 and channel "abc" give
     * "42_abc". The map is static, so positions outlive a recreated fragment.
     */
    public static final Map<String, Integer> listPositions;
    /**
     * Last page adapter seen by getListAdapter, returned when no current page is available; it
     * stays null until some instance has seen a page.
     */
    public static EpgView fallbackListAdapter;

    static {
        listPositions = new HashMap<>();
    }

    /**
     * Declared as PageController but cast to BaseEpgPagerAdapter throughout, so any adapter
     * assigned here has to be that subclass.
     */
    public PageController pagerAdapter;
    public CustomTitlePageIndicator titleIndicator;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    public FloatingActionButton fab;
    public ServiceList bouquet;
    /**
     * Null means the preference has not been read yet; isSwipeRefreshAllowed fills it once and
     * this instance keeps that value afterwards.
     */
    public Boolean swipeEnabled = null;
    public EpgItem service;

    /**
     * Reads "check_swiperefresh" through the profile key resolver, defaulting to true, and caches
     * it, so a later change to the preference is not seen by an existing instance.
     */
    public boolean isSwipeRefreshAllowed() {
        if (this.swipeEnabled == null) {
            ProfilePreferences prefs = ProfilePreferences.initialize(mainActivity);
            String key = prefs.resolveKey("check_swiperefresh");
            this.swipeEnabled = Boolean.valueOf(prefs.getPrefs().getBoolean(key, true));
        }
        return this.swipeEnabled.booleanValue();
    }

    /**
     * Called from the scroll listeners. It enables pull-to-refresh and shows the title wrapper
     * only when the scrolled list is the pager's current page and sits at the very top; otherwise
     * it disables refresh and hides the wrapper.
     */
    public void updateSwipeForScroll(int firstVisibleItem, int visibleItemCount, View listView, View titleWrapper) {
        // Zero visible items, as with an empty list or one not yet laid out, leave the current
        // swipe and title state untouched.
        if (visibleItemCount == 0 || pagerAdapter == null) {
            return;
        }
        View currentView = ((BaseEpgPagerAdapter) pagerAdapter).getCurrentView();
        // Pages are matched by view id, so scroll events from an off-screen page of the pager are
        // ignored.
        if (currentView == null || listView.getId() != currentView.getId()) {
            return;
        }
        // Both tests are needed: the first item can be visible while partly scrolled off, and
        // canScrollVertically(-1) is false only when nothing is left above.
        if (firstVisibleItem == 0 && !listView.canScrollVertically(-1)) {
            setSwipeRefreshEnabled(true);
            if (titleWrapper != null) {
                titleWrapper.setVisibility(View.VISIBLE);
                return;
            }
            return;
        }
        setSwipeRefreshEnabled(false);
        if (titleWrapper != null) {
            titleWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Preference "imdb_app" selects the target: "0" tries the IMDb app, "1" the desktop web
     * search, and any other value the mobile web search. Legacy versions are forced to "1".
     */
    public void openImdb() {
        if (getCurrentEvent() != null) {
            String app_name = ProfilePreferences.getInstance().getStringPref("imdb_app", "0");
            if (AppSettings.getInstanceWithContext(mainActivity).isLegacyVersion()) {
                app_name = "1";
            }
            // Event name without episode info, falling back to the service name when empty; in the
            // app branch it is only used by the web fallback.
            String title = AppSettings.stripEpisodeInfo(getCurrentEvent().getChannelName());
            if (title == null || title.trim().length() == 0) {
                title = AppSettings.stripEpisodeInfo(getCurrentEvent().getServiceName());
            }
            // The app query is built from the cleaned raw event name, not from the fallback title,
            // so an event with an empty name sends an empty query to the app.
            if ("0".equals(app_name)) {
                if (AppSettings.getInstanceWithContext(mainActivity).isPackageInstalled("com.imdb.mobile")) {
                    try {
                        // If the activity cannot be started, the exception is logged and the
                        // mobile web search is opened instead.
                        mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("imdb:///find?s=tt&q=" + cleanTitle(getCurrentEvent().getChannelName()))));
                    } catch (Exception e) {
                        AppSettings.logError("IMDb", e);
                        openImdbWeb(false, title);
                    }
                } else if (AppSettings.getInstanceWithContext(mainActivity).isPackageInstalled("com.imdb.mobile.kindle")) {
                    try {
                        mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("imdb:///find?s=tt&q=" + cleanTitle(getCurrentEvent().getChannelName()))));
                    } catch (Exception e2) {
                        openImdbWeb(false, title);
                    }
                } else {
                    // Neither IMDb package is installed, so only an informational dialog with a
                    // close button is shown; failures to show it are ignored.
                    Dialog dialog = MessageUtils.buildConfirmDialog(new AlertDialog.Builder(mainActivity, AppSettings.getInstanceWithContext(mainActivity).getAlertDialogTheme()), R.string.app_not_installed_title, R.string.app_not_installed_imdb, R.string.close, null);
                    try {
                        dialog.show();
                    } catch (Exception e3) {
                    }
                }
            } else {
                openImdbWeb("1".equals(app_name), title);
            }
        }
        refreshActionBar();
    }

    /**
     * Builds the search URL from the URL-encoded title. www picks the desktop host, otherwise the
     * mobile one. A failure to start a browser is swallowed without feedback.
     */
    public void openImdbWeb(boolean www, String title) {
        String baseUrl = "http://m.imdb.com/find?q=";
        if (www) {
            baseUrl = "http://www.imdb.com/find?q=";
        }
        try {
            mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(baseUrl + Enigma2Client.urlEncode(title))));
        } catch (Exception e) {
        }
    }

    /**
     * Sends the cleaned title to a MovieMate search action when either variant is installed. The
     * intent is started only if some activity resolves it, so an unresolvable action does nothing
     * visible.
     */
    public void openMovieMate() {
        if (getCurrentEvent() != null) {
            String title = AppSettings.stripEpisodeInfo(getCurrentEvent().getChannelName());
            if (title == null || title.trim().length() == 0) {
                title = AppSettings.stripEpisodeInfo(getCurrentEvent().getServiceName());
            }
            if (AppSettings.getInstanceWithContext(mainActivity).isPackageInstalled("com.moviematepro") || AppSettings.getInstanceWithContext(mainActivity).isPackageInstalled("com.moviematelite")) {
                Intent intent = new Intent("com.moviemate.action.SEARCH");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("query", cleanTitle(title));
                if (mainActivity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    mainActivity.startActivity(intent);
                }
            } else {
                // When the app is not installed, the dialog offers a close button and a neutral
                // button that opens the store page of the lite variant.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity, AppSettings.getInstanceWithContext(mainActivity).getAlertDialogTheme());
                alertDialog.setTitle(R.string.app_not_installed_title);
                alertDialog.setMessage(R.string.app_not_installed_moviemate);
                alertDialog.setPositiveButton(R.string.close, null);
                alertDialog.setNeutralButton("Google Play", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.moviematelite")));
                        } catch (Exception e) {
                        }
                    }
                });
                Dialog dialog = alertDialog.create();
                try {
                    dialog.show();
                } catch (Exception e2) {
                }
            }
        }
        refreshActionBar();
    }

    /**
     * Same flow as openMovieMate for SeriesMate: an installed package with a resolving search
     * activity gets the cleaned title, otherwise a dialog with a store link is shown.
     */
    public void openSeriesMate() {
        if (getCurrentEvent() != null) {
            String title = AppSettings.stripEpisodeInfo(getCurrentEvent().getChannelName());
            if (title == null || title.trim().length() == 0) {
                title = AppSettings.stripEpisodeInfo(getCurrentEvent().getServiceName());
            }
            if (AppSettings.getInstanceWithContext(mainActivity).isPackageInstalled("com.tgomews.seriesmate")) {
                Intent intent2 = new Intent("com.seriesmate.action.SEARCH");
                intent2.addCategory("android.intent.category.DEFAULT");
                intent2.putExtra("query", cleanTitle(title));
                if (mainActivity.getPackageManager().queryIntentActivities(intent2, 0).size() > 0) {
                    mainActivity.startActivity(intent2);
                }
            } else {
                AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(mainActivity, AppSettings.getInstanceWithContext(mainActivity).getAlertDialogTheme());
                alertDialog2.setTitle(R.string.app_not_installed_title);
                alertDialog2.setMessage(R.string.app_not_installed_seriesmate);
                alertDialog2.setPositiveButton(R.string.close, null);
                alertDialog2.setNeutralButton("Google Play", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.tgomews.seriesmate")));
                        } catch (Exception e) {
                        }
                    }
                });
                Dialog dialog2 = alertDialog2.create();
                try {
                    dialog2.show();
                } catch (Exception e2) {
                }
            }
        }
        refreshActionBar();
    }

    /**
     * Searches for a trailer. The cleaned title gets " Trailer" appended, so "The Wall" becomes
     * "The Wall Trailer". Preference "youtube_app" works like imdb_app: "0" tries the app, "1" the
     * desktop site, other values the mobile site.
     */
    public void openYoutube() {
        if (getCurrentEvent() != null) {
            String taskUrl;
            String app_name = ProfilePreferences.getInstance().getStringPref("youtube_app", "0");
            if (AppSettings.getInstanceWithContext(mainActivity).isLegacyVersion()) {
                app_name = "1";
            }
            String title = AppSettings.stripEpisodeInfo(getCurrentEvent().getChannelName());
            if (title == null || title.trim().length() == 0) {
                title = AppSettings.stripEpisodeInfo(getCurrentEvent().getServiceName());
            }
            // Both the event name and the service name can resolve to null, and then nothing is
            // opened.
            if (title != null) {
                title = cleanTitle(title) + " Trailer";
                taskUrl = "http://m.youtube.com/results?q=";
                if ("0".equals(app_name)) {
                    try {
                        // Either package counts as installed, but the search intent is addressed
                        // to the Google YouTube package.
                        if (AppSettings.getInstanceWithContext(mainActivity).isPackageInstalled("com.google.android.youtube") || AppSettings.getInstanceWithContext(mainActivity).isPackageInstalled("com.amazon.youtube_apk")) {
                            Intent intent3 = new Intent("android.intent.action.SEARCH");
                            intent3.setPackage("com.google.android.youtube");
                            intent3.putExtra("query", title);
                            intent3.setFlags(268435456);
                            mainActivity.startActivity(intent3);
                        } else {
                            AlertDialog.Builder alertDialog3 = new AlertDialog.Builder(mainActivity, AppSettings.getInstanceWithContext(mainActivity).getAlertDialogTheme());
                            alertDialog3.setTitle(R.string.app_not_installed_title);
                            alertDialog3.setMessage(R.string.app_not_installed_youtube);
                            alertDialog3.setPositiveButton(R.string.close, null);
                            Dialog dialog3 = alertDialog3.create();
                            try {
                                dialog3.show();
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e2) {
                        // app search failed: fall back to the mobile web search
                        try {
                            mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://m.youtube.com/results?q=" + Enigma2Client.urlEncode(title))));
                        } catch (Exception e3) {
                        }
                    }
                } else {
                    // Any value other than "0" and "1" keeps the mobile URL set above.
                    if ("1".equals(app_name)) {
                        taskUrl = "http://www.youtube.com/results?q=";
                    }
                    try {
                        mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(taskUrl + Enigma2Client.urlEncode(title))));
                    } catch (Exception e4) {
                    }
                }
            }
        }
        refreshActionBar();
    }

    /**
     * With forced set, a yes/no dialog is shown for the active bouquet: yes goes to the service
     * restart listener, no to the refresh listener, and dismissal to the owner listener. Without
     * forced it simply calls refreshData. When forced but no bouquet is found, nothing is called
     * and a running spinner stays as it is.
     */
    public void confirmBouquetUpdate(boolean forced) {
        if (forced) {
            final ServiceList currentBouquet = getBouquet();
            if (currentBouquet != null) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity, AppSettings.getInstanceWithContext(mainActivity).getAlertDialogTheme());
                alertDialog.setTitle(R.string.update_bq_title);
                // The bouquet's group name fills placeholder {0} of the localized message through
                // MessageFormat.
                alertDialog.setMessage(MessageFormat.format(getString(R.string.update_bq_msg), currentBouquet.groupName));
                alertDialog.setPositiveButton(R.string.yes, new ServiceRestartListener(this, currentBouquet));
                alertDialog.setNegativeButton(R.string.no, new RefreshClickListener(this));
                alertDialog.setOnDismissListener(new OwnerDismissListener(this));
                try {
                    alertDialog.create().show();
                } catch (Exception e) {
                }
            }
        } else {
            refreshData();
        }
    }

    /**
     * False when no pager adapter has been attached yet.
     */
    public boolean hasPageContent() {
        if (pagerAdapter != null) {
            return pagerAdapter.hasData();
        }
        return false;
    }

    /**
     * Posted to the UI thread so callers on other threads can use it. The field is read when the
     * runnable runs, not when it is posted.
     */
    public void redrawTitleIndicator() {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                View titleIndicator = DreamFragment.this.titleIndicator;
                if (titleIndicator != null) {
                    titleIndicator.invalidate();
                }
            }
        });
    }

    /**
     * Removes every saved position of one list across all channels. The trailing underscore keeps
     * ids apart: clearing list 4 removes "4_abc" but leaves "42_abc".
     */
    public void removeListPosition(int listId) {
        Iterator<String> it = listPositions.keySet().iterator();
        while (it.hasNext()) {
            if (it.next().startsWith(listId + "_")) {
                it.remove();
            }
        }
    }

    /**
     * Clears the cached bouquet and service so the next getBouquet and getService calls reread
     * them from preferences.
     */
    public void resetState() {
        getClass().getSimpleName();
        this.bouquet = null;
        this.service = null;
    }

    public void stopRefreshing() {
        if (this.mSwipeRefreshLayout != null) {
            this.mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Saves the scroll position of the current pager page, using the page header as the channel
     * part of the key.
     */
    public void saveListPosition() {
        if (!(pagerAdapter == null || ((BaseEpgPagerAdapter) pagerAdapter).getCurrent() == null || ((BaseEpgPagerAdapter) pagerAdapter).getCurrent().getListView() == null)) {
            savePositionFor(((BaseEpgPagerAdapter) pagerAdapter).getCurrent().getListView(), ((BaseEpgPagerAdapter) pagerAdapter).getCurrent().getHeader());
        }
    }

    /**
     * Overwrites any earlier position stored for the same list and channel.
     */
    public void putListPosition(int listId, int position, String channelId) {
        listPositions.put(listId + "_" + channelId, Integer.valueOf(position));
    }

    /**
     * Views with a negative id are skipped because the id forms the key. A ListView stores its
     * first visible row. A RecyclerView stores its first completely visible row, which is -1 when
     * no row is fully shown, and it must use a LinearLayoutManager.
     */
    @SuppressLint({"ResourceType"})
    public void savePositionFor(View content, String curChannelId) {
        if (content != null && content.getId() >= 0 && (content instanceof ListView)) {
            putListPosition(content.getId(), ((ListView) content).getFirstVisiblePosition(), curChannelId);
        } else if (content != null && content.getId() >= 0 && (content instanceof RecyclerView)) {
            putListPosition(content.getId(), ((LinearLayoutManager) ((RecyclerView) content).getLayoutManager()).findFirstCompletelyVisibleItemPosition(), curChannelId);
        }
    }

    /**
     * Stores the name under "active_bq", which getBouquet reads on reload. bouquet2 must not be
     * null.
     */
    public void setBouquet(ServiceList bouquet2) {
        this.bouquet = bouquet2;
        String groupName = bouquet2.groupName;
        ProfilePreferences.initialize(mainActivity).setStringPref("active_bq", bouquet2.groupName);
    }

    /**
     * Persists the service under "<bouquetName>_active_svc", for example "R_active_svc" for name
     * "R". Null removes that key.
     */
    public void setService(EpgItem service2) {
        this.service = service2;
        if (service2 == null) {
            ProfilePreferences.initialize(mainActivity).removePref(getBouquet().groupName + "_active_svc");
            return;
        }
        service2.getServiceRef();
        ProfilePreferences.initialize(mainActivity).setStringPref(MessageUtils.appendTwoStrings(new StringBuilder(), getBouquet().groupName, "_active_svc"), service2.getServiceRef());
    }

    /**
     * The layout ends up enabled only when the caller asks for it and the preference allows swipe
     * refresh.
     */
    public void setSwipeRefreshEnabled(boolean enabled) {
        if (this.mSwipeRefreshLayout != null) {
            // When refresh is turned back on, a spinner that is still running is stopped before
            // the layout is enabled.
            if (enabled && isSwipeRefreshAllowed() && this.mSwipeRefreshLayout != null && this.mSwipeRefreshLayout.isRefreshing()) {
                stopRefreshing();
            }
            this.mSwipeRefreshLayout.setEnabled(enabled && isSwipeRefreshAllowed());
        }
    }

    public void setTitleIndicator(CustomTitlePageIndicator mTitleIndicator2) {
        this.titleIndicator = mTitleIndicator2;
        // A screen diagonal of 7 inches or more counts as a tablet, so a 6.5-inch phone does not.
        // The argument must not be null.
        this.titleIndicator.setTablet(AppSettings.getInstanceWithContext(mainActivity).getScreenSizeInch(mainActivity) >= 7.0d);
    }

    /**
     * Opens the AutoTimer editor in the main container. The editor's state lives in static
     * PendingState fields, so they are filled before the transaction: criteria is the working copy
     * and defaultTimer an untouched baseline, both copied from timer.
     */
    public void showAutoTimerEditor(Activity activity, SearchCriteria timer, boolean newTimer, boolean copy) {
        try {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            // A null timer starts the editor from empty criteria.
            if (timer == null) {
                timer = new SearchCriteria();
            }
            PendingState fragment = new PendingState();
            PendingState.criteria = new SearchCriteria(timer);
            PendingState.defaultTimer = new SearchCriteria(timer);
            PendingState.pendingNew = newTimer;
            // copy is set on the fragment instance, while the other editor state is static.
            fragment.copy = copy;
            try {
                refreshActionBar();
            } catch (Exception e) {
            }
            // Pushes the outgoing fragment onto the history before currentFragment is replaced;
            // swapping these two lines would push the editor itself.
            rememberFragment(MainActivity.currentFragment, this);
            MainActivity.currentFragment = fragment;
            AppSettings.logDebug("Fragment replace with: " + fragment.toString(), false, false, false);
            ft.replace(R.id.fragmentContainer, fragment, "FRAGMENT_AUTOTIMER_EDIT");
            ft.addToBackStack(null);
            ft.commit();
            if (activity instanceof AppCompatActivity) {
                ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowHomeEnabled(false);
                // New timers and copies share the create title; only editing an existing AutoTimer
                // shows the edit title.
                if (newTimer || copy) {
                    ((AppCompatActivity) activity).getSupportActionBar().setTitle(R.string.create_autotimer);
                } else {
                    ((AppCompatActivity) activity).getSupportActionBar().setTitle(R.string.autotimer_edit);
                }
                ((AppCompatActivity) activity).getSupportActionBar().setNavigationMode(0);
                activity.invalidateOptionsMenu();
                // In a split layout the detail pane is collapsed to zero size and the separator
                // hidden, and MainActivity.detailVisible records that the pane is closed.
                if (activity.findViewById(R.id.fragmentDetail) != null) {
                    FrameLayout detailWrapper = (FrameLayout) activity.findViewById(R.id.fragmentDetail);
                    if (detailWrapper != null) {
                        detailWrapper.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                        if (activity.findViewById(R.id.separatorview) != null) {
                            activity.findViewById(R.id.separatorview).setVisibility(View.GONE);
                        }
                        MainActivity.detailVisible = false;
                    }
                }
            }
        } catch (Exception e2) {
            // Any failure, including a missing support action bar, only logs a debug line, and by
            // then the transaction may already be committed.
            AppSettings.logDebug("ERROR: DreamFragment.showAutoTimerEditor", false, false, false);
        }
    }

    /**
     * Shows an event's details. The sender list's position is saved first. With a detail pane the
     * details go beside the list, and an EventDetailFragment that is already current is reused;
     * without a pane they replace the list in the main container. ignoreFullscreen selects the
     * search-result detail type, showAddToBouquet the bouquet detail type, and otherwise a plain
     * event detail is used.
     */
    @SuppressLint({"ResourceType"})
    public void showDetailView(Activity parent, Program item, View sender, String channelId, boolean ignoreFullscreen, boolean showAddToBouquet) {
        EventDetailFragment fragment2;
        try {
            // parent must be a MainActivity, because the cast on the next line otherwise fails
            // into the catch below.
            EpgNowFragment.lastScrollPosition = -1;
            ((MainActivity) parent).drawerToggle.setDrawerIndicatorEnabled(false);
            // Same position rules as savePositionFor: negative ids are skipped, and RecyclerViews
            // need a LinearLayoutManager.
            if (sender != null && sender.getId() >= 0 && (sender instanceof ListView)) {
                putListPosition(sender.getId(), ((ListView) sender).getFirstVisiblePosition(), channelId);
            } else if (sender != null && sender.getId() >= 0 && (sender instanceof RecyclerView)) {
                putListPosition(sender.getId(), ((LinearLayoutManager) ((RecyclerView) sender).getLayoutManager()).findFirstCompletelyVisibleItemPosition(), channelId);
            }
            // a search result detail in the main container is replaced by the list first
            if (parent.findViewById(R.id.fragmentDetail) != null && MainActivity.currentFragment instanceof SearchRequestDetailFragment) {
                FragmentTransaction ft3 = parent.getFragmentManager().beginTransaction();
                EventDetailFragment fragment3 = new EventDetailFragment();
                rememberFragment(MainActivity.currentFragment, this);
                MainActivity.currentFragment = fragment3;
                AppSettings.logDebug("Fragment replace with: " + fragment3.toString(), false, false, false);
                ft3.replace(R.id.fragmentContainer, fragment3, "LIST_DETAIL");
                ft3.addToBackStack(null);
                ft3.commit();
                if (parent instanceof AppCompatActivity) {
                    ((AppCompatActivity) parent).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    ((AppCompatActivity) parent).getSupportActionBar().setTitle(fragment3.getTitle());
                }
                parent.invalidateOptionsMenu();
            }
            if (parent.findViewById(R.id.fragmentDetail) != null) {
                // split layout: show the detail next to the list
                refreshActionBar();
                // In split layouts the separator view is dereferenced without a null check, so it
                // has to exist.
                parent.findViewById(R.id.separatorview).setVisibility(View.VISIBLE);
                // The selected item is broadcast under "EVENT_SELECTED" before the pane itself is
                // updated.
                AppSettings.getInstanceWithContext(parent).firePropertyChange("EVENT_SELECTED", item);
                DreamFragment current = MainActivity.currentFragment;
                // A detail fragment that is already current is updated in place rather than
                // replaced, so no new history entry is pushed.
                if (current instanceof EventDetailFragment) {
                    ((EventDetailFragment) current).refreshView();
                    ((EventDetailFragment) MainActivity.currentFragment).setCoverVisible(item != null && item.hasExtraInfo());
                    ((EventDetailFragment) MainActivity.currentFragment).setEvent(item);
                    // The second setListAdapter argument is true only when this screen is a
                    // timeline or magazine EPG.
                    DreamFragment detailFragment = MainActivity.currentFragment;
                    ((EventDetailFragment) detailFragment).inDetailPane = true;
                    ((EventDetailFragment) detailFragment).setListAdapter(getListAdapter(item), (this instanceof EpgTimelineFragment) || (this instanceof EpgMagazineFragment));
                    ((EventDetailFragment) MainActivity.currentFragment).refreshView();
                } else {
                    FragmentTransaction ft2 = parent.getFragmentManager().beginTransaction();
                    // A fragment still registered under tag "DETAIL" is reused; otherwise the two
                    // flags pick the type as described above.
                    fragment2 = (EventDetailFragment) parent.getFragmentManager().findFragmentByTag("DETAIL");
                    if (fragment2 == null) {
                        if (ignoreFullscreen) {
                            fragment2 = new SearchRequestDetailFragment();
                        } else if (showAddToBouquet) {
                            fragment2 = new BouquetDetailFragment();
                        } else {
                            fragment2 = new EventDetailFragment();
                        }
                    }
                    fragment2.setCoverVisible(item != null && item.hasExtraInfo());
                    fragment2.inDetailPane = true;
                    fragment2.setEvent(item);
                    fragment2.setListAdapter(getListAdapter(item), (this instanceof EpgTimelineFragment) || (this instanceof EpgMagazineFragment));
                    rememberFragment(MainActivity.currentFragment, this);
                    MainActivity.currentFragment = fragment2;
                    AppSettings.logDebug("Fragment replace with: " + fragment2.toString(), false, false, false);
                    ft2.replace(R.id.fragmentDetail, fragment2, "LIST_DETAIL");
                    // The detail pane gets half the display width and the full height, so a
                    // 1920x1200 display gives a 960x1200 pane.
                    Point point = AppSettings.getInstanceWithContext(parent).getDisplaySize(parent);
                    ((FrameLayout) parent.findViewById(R.id.fragmentDetail)).setLayoutParams(new LinearLayout.LayoutParams(point.x / 2, point.y));
                    MainActivity.detailVisible = true;
                    ft2.addToBackStack(null);
                    ft2.commit();
                    if (parent instanceof AppCompatActivity) {
                        ((AppCompatActivity) parent).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        ((AppCompatActivity) parent).getSupportActionBar().setTitle(fragment2.getTitle());
                    }
                }
                parent.invalidateOptionsMenu();
            } else {
                // Phone layout: the details replace the list in the main container, and
                // inDetailPane is false.
                refreshActionBar();
                String debug = "DreamFragment.showDetailView MainActivity. " + parent;
                FragmentTransaction ft = parent.getFragmentManager().beginTransaction();
                if (ignoreFullscreen) {
                    fragment2 = new SearchRequestDetailFragment();
                } else if (showAddToBouquet) {
                    fragment2 = new BouquetDetailFragment();
                } else {
                    fragment2 = new EventDetailFragment();
                }
                fragment2.inDetailPane = false;
                fragment2.setEvent(item);
                fragment2.setListAdapter(getListAdapter(item), (this instanceof EpgTimelineFragment) || (this instanceof EpgMagazineFragment));
                fragment2.setCoverVisible(item != null && item.hasExtraInfo());
                rememberFragment(MainActivity.currentFragment, this);
                MainActivity.currentFragment = fragment2;
                AppSettings.logDebug("Fragment replace with: " + fragment2.toString(), false, false, false);
                ft.replace(R.id.fragmentContainer, fragment2, "LIST_DETAIL");
                ft.addToBackStack(null);
                ft.commit();
                if (parent instanceof AppCompatActivity) {
                    ((AppCompatActivity) parent).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    ((AppCompatActivity) parent).getSupportActionBar().setTitle(fragment2.getTitle());
                }
                parent.invalidateOptionsMenu();
            }
            // The multi-select help is shown once, and only when the detail was opened from a list
            // and help is not disabled.
            if (sender != null) {
                AppSettings.getInstanceWithContext(mainActivity).getClass();
                if (!AppSettings.hideHelp) {
                    AppSettings.getInstanceWithContext(mainActivity).showHelpOnce(4, R.string.help_multi_select, mainActivity);
                }
            }
        } catch (Exception e) {
            // All errors, including a parent that is not a MainActivity, are reported instead of
            // thrown.
            MessageUtils.appendExceptionAndReport(e, MessageUtils.startBuilder("ERROR: DreamFragment.showDetailEPGView "), false, false, false);
        }
    }

    /**
     * Ignores serviceRef and opens the detail for the current event with no sender, so no list
     * position is saved.
     */
    public void openDetail(String serviceRef) {
        showDetailView(mainActivity, getCurrentEvent(), null, null, false, false);
    }

    /**
     * Looks up the swipe layout in the content view on each call instead of using
     * mSwipeRefreshLayout.
     */
    public void showRefreshing() {
        if (getContentView() != null) {
            SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getContentView().findViewById(R.id.swiperefresh);
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(true);
            }
        }
    }

    /**
     * Opens the single-channel EPG for the current event's service inside the active bouquet.
     */
    public void showSingleEpg() {
        if (getCurrentEvent() != null) {
            showSingleEpgView(mainActivity, getBouquet(), getCurrentEvent().toServiceEntry(), null, null);
        }
    }

    /**
     * Opens the single-channel EPG for a service. When the app is busy, the single-EPG adapter
     * cache is cleared first. Then the tab is recorded, the selected page reset to 0 and the
     * sender's position saved, and finally the new fragment replaces the main container.
     */
    @SuppressLint({"ResourceType"})
    public void showSingleEpgView(Activity parent, ServiceList bouquet2, EpgItem service2, View sender, String channelId) {
        EpgSingleFragment fragment;
        try {
            if (AppSettings.getInstanceWithContext(parent).isBusy()) {
                EpgSinglePagerAdapter.adapterCache.clear();
            }
            new StringBuilder().append("showSingleEPGView Service: ").append(service2).append(" Bouquet: ").append(bouquet2 != null ? bouquet2.groupName : "").toString();
            MainActivity.fragmentStack.add(this);
            // This local shadows the static mainActivity, so from here on mainActivity means
            // parent cast to MainActivity; a parent of any other type ends in the catch.
            MainActivity mainActivity = (MainActivity) parent;
            AppSettings.getInstanceWithContext(mainActivity).getClass();
            // records the tab only; the single EPG fragment is shown below
            mainActivity.navigateTo(AppSettings.autoUpdateEnabled ? 2 : 1, false, true);
            EpgSingleFragment.selectedPosition = 0;
            // Unlike showDetailView, any view type with a non-negative id is saved, with
            // AppSettings finding its first visible row.
            if (sender != null && sender.getId() >= 0) {
                putListPosition(sender.getId(), AppSettings.getInstanceWithContext(parent).getFirstVisiblePosition2(sender), channelId);
            }
            refreshActionBar();
            FragmentTransaction ft = parent.getFragmentManager().beginTransaction();
            fragment = new EpgSingleFragment();
            fragment.setBouquet(bouquet2);
            fragment.setService(service2);
            rememberFragment(MainActivity.currentFragment, this);
            MainActivity.currentFragment = fragment;
            AppSettings.logDebug("Fragment replace with: " + fragment.toString(), false, false, false);
            ft.replace(R.id.fragmentContainer, fragment, "EPG_SINGLE");
            ft.addToBackStack(null);
            ft.commit();
            // Uses the static mainActivity rather than parent, so it must already be set.
            mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mainActivity.getSupportActionBar().setTitle(fragment.getTitle());
        } catch (Exception e) {
            MessageUtils.appendExceptionAndReport(e, MessageUtils.startBuilder("ERROR: DreamFragment.showSingleEPGView: "), false, false, false);
        }
    }

    /**
     * Opens the timer editor for the current event; create chooses a new timer over editing an
     * existing one.
     */
    public void showTimerEditorFor(Activity parent, boolean create) {
        showTimerEditor(parent, create, getCurrentEvent());
    }

    /**
     * Pushes the fragment being left onto MainActivity.fragmentStack. When nothing is current yet
     * the caller itself is pushed, so each call adds exactly one entry.
     */
    public void rememberFragment(DreamFragment currentFragment, DreamFragment fragment) {
        if (currentFragment == null) {
            MainActivity.fragmentStack.add(fragment);
        } else {
            MainActivity.fragmentStack.add(currentFragment);
        }
    }

    /**
     * value true creates a timer and false edits one; a null program does nothing. The event is
     * first matched to an existing timer, and two copies go into static fields: cachedTimer is the
     * one edited, while originalTimer keeps the starting state.
     */
    public void showTimerEditor(Activity activity, boolean value, Program program) {
        AppSettings.getInstanceWithContext(activity).getClass();
        if (AppSettings.autoUpdateEnabled && program != null) {
            program.getClass();
        }
        if (program != null) {
            try {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                AppSettings.getInstanceWithContext(mainActivity).getClass();
                // autoUpdateEnabled selects the TimerEditFragment2 variant.
                TimerEditFragment fragment = AppSettings.autoUpdateEnabled ? new TimerEditFragment2() : new TimerEditFragment();
                Program resolved = resolveTimerEvent(program);
                TimerEditFragment.cachedTimer = new Program(resolved);
                TimerEditFragment.originalTimer = new Program(resolved);
                TimerEditFragment.isNewTimer = value;
                try {
                    refreshActionBar();
                } catch (Exception e) {
                }
                rememberFragment(MainActivity.currentFragment, this);
                MainActivity.currentFragment = fragment;
                AppSettings.logDebug("Fragment replace with: " + fragment.toString(), false, false, false);
                ft.replace(R.id.fragmentContainer, fragment, "FRAGMENT_TIMER_EDIT");
                ft.addToBackStack(null);
                ft.commit();
                if (activity instanceof AppCompatActivity) {
                    ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowHomeEnabled(false);
                    if (value) {
                        ((AppCompatActivity) activity).getSupportActionBar().setTitle(R.string.create_timer);
                        // For new timers a non-empty "default_movie_location" preference becomes
                        // the base URL of the edited copy. This step is only reached when the
                        // activity is an AppCompatActivity.
                        String movieLocation = ProfilePreferences.getInstance().getStringPref("default_movie_location", "");
                        if (movieLocation != null && movieLocation.length() > 0) {
                            TimerEditFragment.cachedTimer.setBaseUrl(movieLocation);
                        }
                    } else {
                        ((AppCompatActivity) activity).getSupportActionBar().setTitle(R.string.edit_timer);
                    }
                    activity.invalidateOptionsMenu();
                    // Same detail-pane collapse as in showAutoTimerEditor.
                    if (activity.findViewById(R.id.fragmentDetail) != null) {
                        FrameLayout detailWrapper = (FrameLayout) activity.findViewById(R.id.fragmentDetail);
                        if (detailWrapper != null) {
                            detailWrapper.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                            if (activity.findViewById(R.id.separatorview) != null) {
                                activity.findViewById(R.id.separatorview).setVisibility(View.GONE);
                            }
                            MainActivity.detailVisible = false;
                        }
                    }
                }
            } catch (Exception e2) {
                AppSettings.logError("ERROR: DreamFragment.showTimerEditor", e2);
            }
        }
    }

    /**
     * Wires the swipe layout found in view to the list and the pager. A pull calls
     * confirmBouquetUpdate, forced for now, timeline and magazine screens. List scrolls
     * re-evaluate whether refresh is allowed, and paging disables it until the pager settles.
     * mSwipeRefreshLayout is overwritten even when the lookup returns null, and without a layout
     * no listeners are added.
     */
    public void attachScrollListeners(final View view, final View listView, ViewPager pager, final View titleWrapper) {
        if (view != null) {
            this.mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
            if (this.mSwipeRefreshLayout != null) {
                this.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    public void onRefresh() {
                        // The spinner is switched on before confirmBouquetUpdate, which may show a
                        // dialog or call refreshData.
                        DreamFragment.this.mSwipeRefreshLayout.setRefreshing(true);
                        DreamFragment.this.confirmBouquetUpdate(DreamFragment.this instanceof EpgNowFragment || (DreamFragment.this instanceof EpgTimelineFragment) || (DreamFragment.this instanceof EpgMagazineFragment));
                    }
                });
            }
            if (this.mSwipeRefreshLayout != null && listView instanceof RecyclerView) {
                ((RecyclerView) listView).addOnScrollListener(new RecyclerView.OnScrollListener() {
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        // Passes the total item count as the visible-count argument, so an empty
                        // adapter is ignored by updateSwipeForScroll; the layout manager must be a
                        // StatefulLayoutManager.
                        DreamFragment.this.updateSwipeForScroll(((StatefulLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition(), ((StatefulLayoutManager) recyclerView.getLayoutManager()).getItemCount(), listView, titleWrapper);
                    }
                });
            }
            if (this.mSwipeRefreshLayout != null && listView instanceof ListView) {
                ((ListView) listView).setOnScrollListener(new AbsListView.OnScrollListener() {
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        DreamFragment.this.updateSwipeForScroll(firstVisibleItem, visibleItemCount, listView, titleWrapper);
                    }
                });
            }
            if (pager != null && this.mSwipeRefreshLayout != null) {
                pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    public void onPageSelected(int position) {
                    }

                    public void onPageScrollStateChanged(int state) {
                        // 0 is ViewPager's idle state. Once a page swipe settles, refresh is
                        // re-evaluated for this list; while dragging or settling it stays off, so
                        // a horizontal swipe cannot start a refresh.
                        if (state == 0) {
                            DreamFragment.this.updateSwipeForView(listView);
                        } else {
                            DreamFragment.this.setSwipeRefreshEnabled(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Streams the current event, with the file taken from its extra field. With
     * "transcoding_enabled" on and "transcoding_behaviour" set to 1, the user picks options in a
     * dialog. With transcoding on and any other behaviour, a stream task is queued with its
     * transcoding flag set; with transcoding off, the flag is cleared.
     */
    public void streamCurrent() {
        if (getCurrentEvent() != null) {
            String fileName = getCurrentEvent().extra;
            String sr = getCurrentEvent().getChannelName();
            getCurrentEvent().getServiceRef();
            ProfilePreferences prefs = ProfilePreferences.initialize(mainActivity);
            String key = prefs.resolveKey("transcoding_enabled");
            boolean transcodingEnabled = prefs.getPrefs().getBoolean(key, false);
            // Behaviour is an int preference defaulting to 0, so only an explicit 1 opens the
            // dialog.
            if (transcodingEnabled && 1 == ProfilePreferences.initialize(mainActivity).getIntPref("transcoding_behaviour", 0)) {
                // let the user pick the transcoding options
                TranscodingDialog dialog = new TranscodingDialog();
                dialog.hostActivity = mainActivity;
                dialog.fileName = fileName;
                dialog.ownerName = sr;
                dialog.streamOptions = getCurrentEvent();
                try {
                    dialog.show(mainActivity.getFragmentManager(), "fragment_transcoding_dialog");
                } catch (Exception e) {
                }
            } else if (transcodingEnabled) {
                TaskManager.getInstance(mainActivity).addTask(new StreamFailedTask("Stream file", Task.Priority.HIGH, fileName, true, sr, getCurrentEvent()));
            } else {
                TaskManager.getInstance(mainActivity).addTask(new StreamFailedTask("Stream file", Task.Priority.HIGH, fileName, false, sr, getCurrentEvent()));
            }
        }
        refreshActionBar();
    }

    /**
     * Single-EPG screens zap to their own service; other screens use the current event's service
     * entry. Outside single EPG, nothing happens when there is no current event.
     */
    public void zapCurrent() {
        if (this instanceof EpgSingleFragment) {
            AppSettings.getInstanceWithContext(mainActivity).startDefaultStreamCheck(getService(), mainActivity);
        } else if (getCurrentEvent() != null) {
            AppSettings.getInstanceWithContext(mainActivity).startDefaultStreamCheck(getCurrentEvent().toServiceEntry(), mainActivity);
        }
        refreshActionBar();
    }

    /**
     * Runs after a page swipe settles. Refresh is enabled only when this list is the current page
     * and sits at its top, judged by both scroll ability and a first visible position of 0 or
     * less.
     */
    public void updateSwipeForView(View listView) {
        if (this.mSwipeRefreshLayout != null && listView != null && this.pagerAdapter != null) {
            View currentView = ((BaseEpgPagerAdapter) this.pagerAdapter).getCurrentView();
            if (currentView != null && listView.getId() == currentView.getId()) {
                setSwipeRefreshEnabled(!listView.canScrollVertically(-1) && AppSettings.getInstance().getFirstVisiblePosition2(listView) <= 0);
            }
        }
    }

    /**
     * Queues a high-priority zap task. Single-EPG screens zap to their service and others to the
     * current event's service, but in both cases the label uses getService()'s description, or an
     * empty one when there is no service.
     */
    public void zapTo() {
        if (this instanceof EpgSingleFragment) {
            TaskManager.getInstance(mainActivity).addTask(new ZapAction("Zap to " + (getService() != null ? getService().description : ""), Task.Priority.HIGH, getService()));
        } else if (getCurrentEvent() != null) {
            TaskManager.getInstance(mainActivity).addTask(new ZapAction("Zap to " + (getService() != null ? getService().description : ""), Task.Priority.HIGH, getCurrentEvent().toServiceEntry()));
        }
        refreshActionBar();
    }

    public PageController getPagerAdapter() {
        return this.pagerAdapter;
    }

    /**
     * Prefers the static activity's resources and falls back to the fragment's own when
     * mainActivity is null or its call throws.
     */
    public Resources getActivityResources() {
        try {
            if (mainActivity != null) {
                return mainActivity.getResources();
            }
            return getResources();
        } catch (Exception e) {
            return getResources();
        }
    }

    /**
     * Returns -1 when nothing is saved for this list and channel, for example a channel whose list
     * was never scrolled.
     */
    public int getListPosition(int listId, String channelId) {
        if (listPositions.containsKey(listId + "_" + channelId)) {
            return listPositions.get(listId + "_" + channelId).intValue();
        }
        return -1;
    }

    /**
     * Saves the current page's position and cancels pending page loads before the view is torn
     * down; super is called last.
     */
    @Override
    public void onDestroyView() {
        if (!(pagerAdapter == null || ((BaseEpgPagerAdapter) pagerAdapter).getCurrentView() == null || ((BaseEpgPagerAdapter) pagerAdapter).getCurrent() == null)) {
            savePositionFor(((BaseEpgPagerAdapter) pagerAdapter).getCurrentView(), ((BaseEpgPagerAdapter) pagerAdapter).getCurrent().getHeader());
        }
        if (pagerAdapter != null) {
            ((BaseEpgPagerAdapter) pagerAdapter).cancelLoads();
        }
        super.onDestroyView();
    }

    /**
     * Strips file-name and edition noise before a search. Matches are removed anywhere in the
     * text, not only as extensions, so "The_Wall (Extended Cut).mp4" becomes "The Wall " with a
     * trailing space. Null stays null.
     */
    public final String cleanTitle(String title) {
        if (title != null) {
            return title.replaceAll("(?i)Extended Cut", "").replace("(", "").replace(")", "").replace("_", " ").replaceAll("(?i)mp4", "").replaceAll("(?i)mkv", "").replaceAll("(?i)mov", "").replaceAll("(?i)avi", "").replace(".", "");
        }
        return null;
    }

    public abstract View getContentView();

    public abstract Program getCurrentEvent();

    public abstract List<Program> getEvents();

    public abstract void refreshActionBar();

    public abstract void refreshData();

    public abstract String getTitle();

    public int getTabIndex() {
        return 0;
    }

    public void onPageChanged(int i) {
    }

    public void onItemsChanged(List<String> list, List<String> list2, int lastPos) {
    }

    /**
     * Returns the cached bouquet unless none is cached or bouquetChanged is set. A reload forgets
     * the cached service, whose key belongs to the bouquet. It then looks up the name stored under
     * "active_bq" (empty when unset) and takes the default bouquet when no bouquet has that name.
     */
    public ServiceList getBouquet() {
        if (this.bouquet != null && !bouquetChanged) {
            return this.bouquet;
        }
        this.service = null;
        bouquetChanged = false;
        ServiceList found = AppSettings.getInstanceWithContext(mainActivity).findBouquetByName(ProfilePreferences.initialize(mainActivity).getStringPref("active_bq", ""));
        this.bouquet = found == null ? AppSettings.getInstanceWithContext(mainActivity).getDefaultBouquet() : found;
        return this.bouquet;
    }

    /**
     * Replaces an EPG event with the recording form of a matching existing timer, so editing
     * starts from the timer's values. Without a match it reports a fallback message and returns
     * the event unchanged.
     */
    public Program resolveTimerEvent(Program event) {
        TimerModel timer = AppSettings.getInstanceWithContext(mainActivity).findMatchingTimer(event);
        if (timer != null) {
            return timer.toRecording();
        }
        MessageUtils.appendAndReport(MessageUtils.startBuilder("Fallback because no timer event was found for: "), getBouquet().groupName, false, false, false);
        return event;
    }

    /**
     * Resolves each event in order, so the result has the same size and order as the input.
     */
    public List<Program> resolveTimerEvents(List<Program> tempEvents) {
        List<Program> events = new ArrayList<>();
        for (Program event : tempEvents) {
            events.add(resolveTimerEvent(event));
        }
        return events;
    }

    /**
     * Loaded once and cached. The service reference stored for the active bouquet is looked up,
     * and the bouquet's first shown item is used when none is found. resetState or a bouquet
     * reload clears the cache.
     */
    public EpgItem getService() {
        if (this.service == null) {
            // The preference key is "<bouquetName>_active_svc". Without a bouquet the key becomes
            // "X_active_svc".
            EpgItem service_tmp = AppSettings.getInstanceWithContext(mainActivity).findServiceInBouquet(getBouquet(), ProfilePreferences.initialize(mainActivity).getStringPref((getBouquet() != null ? getBouquet().groupName : "X") + "_active_svc", ""));
            // no stored service: fall back to the first shown service of the bouquet
            if (service_tmp == null && getBouquet() != null && getBouquet().getShownItems() != null && getBouquet().getShownItems().size() > 0) {
                ServiceList currentBouquet = getBouquet();
                currentBouquet.getShownItems();
                if (currentBouquet.shownItems.size() > 0) {
                    ServiceList firstBouquet = getBouquet();
                    firstBouquet.getShownItems();
                    service_tmp = firstBouquet.shownItems.get(0);
                }
            }
            this.service = service_tmp;
        }
        return this.service;
    }

    /**
     * Returns the current pager page and remembers it in fallbackListAdapter. With no pager or no
     * current page, it returns the page last remembered by any instance, which may be null. Both
     * paths log a debug line.
     */
    public EpgView getListAdapter(Program program) {
        if (pagerAdapter == null || ((BaseEpgPagerAdapter) pagerAdapter).getCurrent() == null) {
            AppSettings.logDebug(MessageUtils.startBuilder("!!! getUsedListAdapter fallbackListAdapter ").append((fallbackListAdapter == null || fallbackListAdapter.getListView() == null) ? "null" : Integer.valueOf(fallbackListAdapter.getListView().getId())).append(" ").append(pagerAdapter != null ? Integer.valueOf(pagerAdapter.getPosition()) : "").toString(), false, false, false);
            return fallbackListAdapter;
        }
        AppSettings.logDebug(MessageUtils.startBuilder("getUsedListAdapter for pageIndex ").append(pagerAdapter.getPosition()).toString(), false, false, false);
        fallbackListAdapter = ((BaseEpgPagerAdapter) pagerAdapter).getCurrent();
        return ((BaseEpgPagerAdapter) pagerAdapter).getCurrent();
    }

    /**
     * Stops the spinner on the top fragment's content when the activity has one, and otherwise on
     * this fragment's own content, so a refresh finished by a fragment that is no longer on top
     * still clears the visible indicator.
     */
    public void hideRefreshIndicator() {
        View content = getContentView();
        if (!(mainActivity == null || mainActivity.getTopFragment(false) == null)) {
            content = mainActivity.getTopFragment(false).getContentView();
        }
        if (content != null) {
            SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) content.findViewById(R.id.swiperefresh);
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(false);
            }
        }
    }

    /**
     * True unless the activity's top fragment is of a different class and this is not an event
     * detail. It is also true when there is no activity or no top fragment.
     */
    public boolean isSameFragmentType() {
        boolean checkName = true;
        if (mainActivity != null && mainActivity instanceof MainActivity) {
            DreamFragment topFragment = mainActivity.getTopFragment(false);
            if (topFragment != null && topFragment.getClass() != null) {
                topFragment.getClass().getName();
                if (!topFragment.getClass().getName().equals(getClass().getName()) && !(this instanceof EventDetailFragment)) {
                    checkName = false;
                }
            }
        }
        return checkName;
    }
}

/*
 * Shows the results of one search query in a tabbed pager: timers at 0, EPG events at 1, movies at
 * 2 and services at 3, or just two tabs when the DVB player is active or the app is busy. It
 * registers with AppSettings as a property listener, and per-tab result counts arrive as events.
 * Each count event updates static counters, redraws the tab titles and advances pendingState, and
 * then checkSearchCompletion decides whether to fire completion events or switch tabs. bindPage
 * reuses or builds one adapter per position, using a static cache chosen by the runtime class;
 * refreshPage evicts entries from that same cache.
 */
package app.epg.search;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import de.zenrotec.dreamepg.ui.StatefulRecyclerView;
import de.zenrotec.tvh.player.R;

import app.data.Program;
import app.data.Score;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.EpgActivityBase;
import app.epg.list.EpgView;
import app.listeners.MoviePagerAdapter;
import app.timer.edit.TimerDetailPager;
import app.timer.edit.TimerTabsFragment;
import app.ui.detail.DetailPager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

public class MultiSearchPager extends EpgActivityBase implements PropertyChangeListener {

    /**
     * Static, so adapters survive across pager instances; DetailPager and TimerDetailPager
     * instances use their own caches instead of this one.
     */
    public final static Map<Integer, RecyclerView.Adapter> adapterCache = new HashMap<>();
    /**
     * pendingState counts the count events received since the last reset, and
     * checkSearchCompletion tests it against 1, 3 and 4. maxCount is the largest timer, EPG or
     * movie count seen. selectedCount is the count for the shown tab, raised to 1 when it is zero
     * but maxCount is positive.
     */
    public int pendingState = 0, maxCount = 0, selectedCount = 0;
    public final DreamFragment fragment;
    public final boolean busy, dvbPlayerActive;
    /**
     * Static, so every pager instance shares them. selectedTab of -1 means unset, and
     * getSelectedTab then falls back to defaultTab, which starts at the EPG tab and is overwritten
     * by setCurrentIndex.
     */
    public static int epgSearchCount = 0, defaultTab = 1,
            timerSearchCount = 0, servicesSearchCount = 0, selectedTab = -1, movieSearchCount = 0;
    /**
     * When set, the next bindPage clears the cache, rebuilds the page and resets the flag.
     */
    public static boolean forceReload = false;
    public final String query;

    public MultiSearchPager(Activity activity, DreamFragment frag, String query) {
        // Instance fields cannot be read before super returns, so the starting tab comes from the
        // static getSelectedTab.
        super(activity, frag, getSelectedTab());
        this.fragment = frag;
        this.dvbPlayerActive = AppSettings.getInstanceWithContext(this.activity).dvbPlayerActive;
        this.busy = AppSettings.getInstanceWithContext(this.activity).isBusy();
        this.query = query;

        // count is inherited; it starts from whatever the base class set, so it is synced to the
        // mode-dependent tab count, for example 2 when dvbPlayerActive is true.
        int countNow = getTabCount();
        if (countNow != count) {
            count = countNow;
            notifyDataSetChanged();
        }

        // Registration makes propertyChange receive every AppSettings event, including those fired
        // by this pager itself.
        AppSettings.getInstanceWithContext(activity).addPropertyListener(this);
    }

    /**
     * For example, with selectedTab still -1 and defaultTab at 1, this returns 1.
     */
    public static int getSelectedTab() {
        if (selectedTab != -1)
            return selectedTab;
        else
            return defaultTab;
    }

    @Override
    public void setCurrentIndex(int pos) {
        // getPosition reads selectedTab or defaultTab, not currentIndex, so this read must come
        // before defaultTab is overwritten below.
        int previousTab = getPosition();
        currentIndex = pos;

        defaultTab = pos;
        // Fired on every call, even when pos equals the previous tab.
        AppSettings.getInstanceWithContext(activity).firePropertyChange("DETAIL_CLICKED", pos);

        // On a real tab change, selectedCount takes the new tab's count, lifted to 1 when that tab
        // has none but maxCount is positive. For example, timers 0 and EPG 5 give maxCount 5, and
        // switching to tab 0 sets selectedCount to 1. Position 3 matches no branch, so
        // selectedCount stays as it was and nothing is fired.
        if (previousTab != pos) {
            if (pos == 0) {
                selectedCount = timerSearchCount;
                if (selectedCount == 0 && maxCount > 0)
                    selectedCount = 1;
                AppSettings.getInstanceWithContext(activity).firePropertyChange("SEARCH_COMPLETED", maxCount);
            } else if (pos == getEpgTabIndex()) {
                selectedCount = epgSearchCount;
                if (selectedCount == 0 && maxCount > 0)
                    selectedCount = 1;
                AppSettings.getInstanceWithContext(activity).firePropertyChange("SEARCH_COMPLETED", maxCount);
            } else if (pos == 2) {
                selectedCount = movieSearchCount;
                if (selectedCount == 0 && maxCount > 0)
                    selectedCount = 1;
                AppSettings.getInstanceWithContext(activity).firePropertyChange("SEARCH_COMPLETED", maxCount);
            }
        }
    }

    public void checkSearchCompletion() {
        // After the first count event, a reported timer result fires TIMER_SEARCH_COMPLETED and
        // resets the state.
        if (pendingState == 1 && hasTimerSearchResult()) {
            AppSettings.getInstanceWithContext(activity).firePropertyChange("TIMER_SEARCH_COMPLETED", maxCount);
            pendingState = 0;
        } else if (pendingState == 3 && isSearchable() || (pendingState == 1 && isSearchable() && (dvbPlayerActive || busy))) {

            if (selectedCount == 0 && maxCount > 0)
                selectedCount = 1;

            AppSettings.getInstanceWithContext(activity).firePropertyChange("SEARCH_COMPLETED", maxCount);

            pendingState = 0;
        } else if (pendingState == 4 && !isSearchable()) {
            pendingState = 0;

            if (epgSearchCount == 0) {
                if (movieSearchCount > 0)
                    pager.setCurrentItem(2);
                else if (timerSearchCount > 0)
                    pager.setCurrentItem(0);
                else if (servicesSearchCount > 0)
                    pager.setCurrentItem(3);
            }
        }
    }

    /**
     * Positions are checked in the order EPG, services, timer, movies. In two-tab mode the
     * services index is 0, the same as the timer index, so position 0 gets a services adapter.
     * Unmatched positions return null.
     */
    public RecyclerView.Adapter createAdapter(RecyclerView view, int position) {

        if (position == getEpgTabIndex()) {
            // DIFF UTIL CALLBACK ---
            final DiffUtil.ItemCallback<Program> eventDiffCallback = new DiffUtil.ItemCallback<Program>() {
                @Override
                public boolean areItemsTheSame(@NonNull Program oldItem, @NonNull Program newItem) {
                    // Events count as the same item when service reference and start second match.
                    // An old item with a null reference never matches.
                    return oldItem.getServiceRef() != null && oldItem.getServiceRef().equals(newItem.getServiceRef())
                            && oldItem.getStartTimeSeconds() == newItem.getStartTimeSeconds();
                }

                @Override
                public boolean areContentsTheSame(@NonNull Program oldItem, @NonNull Program newItem) {
                    // Contents count as equal when the channel names match; a null old name never
                    // does.
                    return oldItem.getChannelName() != null && oldItem.getChannelName().equals(newItem.getChannelName());
                }
            };

            return new EpgSearchAdapter(activity,
                    R.layout.listitem_event_search, activity, fragment, view, query,
                    getReferenceEvent(), true,
                    isChannelNameVisible(),
                    hasHeader(), hasFooter(),
                    isSearchable(),
                    "SearchEPG" + getPagerName(),
                    this, eventDiffCallback, false, this, position, isSwipeEnabled());

        } else  if (position == getServicesTabIndex()) {
            // DIFF UTIL CALLBACK ---
            final DiffUtil.ItemCallback<Program> serviceDiffCallback = new DiffUtil.ItemCallback<Program>() {
                @Override
                public boolean areItemsTheSame(@NonNull Program oldItem, @NonNull Program newItem) {
                    // Identity includes the bouquet name, so one service listed in two bouquets
                    // gives two distinct rows.
                    return oldItem.getServiceRef() != null && oldItem.getServiceRef().equals(newItem.getServiceRef())
                            && oldItem.bouquetName != null && oldItem.bouquetName.equals(newItem.bouquetName);
                }

                @Override
                public boolean areContentsTheSame(@NonNull Program oldItem, @NonNull Program newItem) {
                    return oldItem.getServiceRef() != null && oldItem.getServiceRef().equals(newItem.getServiceRef());
                }
            };

            getReferenceEvent();
            isChannelNameVisible();
            hasFooter();
            return new ServiceSearchAdapter(activity,
                    R.layout.listitem_event_search, activity, fragment, view, query,
                    true,
                    hasHeader(), isSearchable(),
                    "Services" + getPagerName(),
                    serviceDiffCallback, false, this, position);
        } else if (position == getTimerTabIndex()) {
            getReferenceEvent();
            return TimerTabsFragment.createAdapter(view, position, R.layout.listitem_event_search, false, activity, fragment, query,
                    0, "SearchTimer" + getPagerName(), isSearchable(), this, null, getCurrentEvent());

        } else if (position == getMoviesTabIndex()) {
            return MoviePagerAdapter.createAdapter(view, position, getLayoutResource(),false, activity, fragment, query, "SearchMovies" + getPagerName(),
                    true, isSearchable(), getReferenceEvent(), this);
        }

        return null;
    }

    /**
     * Returns null here; overrides can supply a reference event to the adapters built in
     * createAdapter.
     */
    public Program getReferenceEvent() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_search_view;
    }

    @Override
    public int getTitleId() {
        return R.id.textViewSearchEmpty;
    }

    @Override
    public int getPageViewId() {
        return R.id.ListViewSearch;
    }

    /**
     * The tab indices are fixed except for services, which moves to 0 in two-tab mode.
     */
    public int getMoviesTabIndex() {
        return 2;
    }

    public int getTimerTabIndex() {
        return 0;
    }

    public int getEpgTabIndex() {
        return 1;
    }

    public int getServicesTabIndex() {
        if (!dvbPlayerActive && !busy)
            return 3;
        else
            return 0;
    }

    public int getLayoutResource() {
        return R.layout.listitem_movie_search;
    }

    /**
     * Two-tab mode leaves positions 0 and 1, which createAdapter and getPageTitle resolve to
     * services and EPG.
     */
    public int getTabCount() {
        if (!dvbPlayerActive && !busy)
            return 4;
        else
            return 2;
    }

    public boolean hasHeader() {
        return false;
    }

    public boolean hasFooter() {
        return false;
    }

    @NonNull
    public RecyclerView.ItemDecoration createItemDecoration(RecyclerView view) {
        return new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
    }

    public String getPagerName() {
        return "SearchPager";
    }

    @Override
    public boolean isPreloadEnabled() {
        return false;
    }

    /**
     * Returns null here; it is passed to the timer adapter as its current event.
     */
    public Program getCurrentEvent() {
        return null;
    }

    @Override
    public int getPosition() {
        // Reports the static selection rather than currentIndex, so getPreviousIndex and
        // getNextIndex follow it too.
        return getSelectedTab();
    }

    /**
     * The tab left of the current one, or -1 on the first tab.
     */
    public int getPreviousIndex() {
        return getPosition() > 0 ? getPosition() - 1 : -1;
    }

    /**
     * The tab right of the current one, or -1 on the last tab.
     */
    public int getNextIndex() {
        return getPosition() + 1 < getCount() ? getPosition() + 1 : -1;
    }

    public boolean isChannelNameVisible() {
        return true;
    }

    public boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public void refreshPage(Integer position) {
        // Eviction runs after the base refresh. A null position clears the whole cache, and any
        // other value removes just that entry, so the next bind builds a fresh adapter.
        super.refreshPage(position);

        Map<Integer, RecyclerView.Adapter> cache = adapterCache;

        if (this instanceof DetailPager)
            cache = DetailPager.adapterCache;
        else if (this instanceof TimerDetailPager)
            cache = TimerDetailPager.adapterCache;

        if (position != null) {
            cache.remove(position);
        } else {
            cache.clear();
        }
    }

    public int getTimerTabTitleRes() {
        return R.string.tab_timer;
    }

    public boolean isSearchable() {
        return false;
    }

    public boolean hasTimerSearchResult() {
        return false;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        // A space separates name and count when searchable, otherwise a newline. For example, 5
        // EPG hits give the tab_epg text, a newline, then "(5)".
        String separ = " ";

        if (!isSearchable())
            separ = "\n";

        if (position == getEpgTabIndex())
            title = getTitle() + separ + "(" + epgSearchCount + ")";
        else if (position == getServicesTabIndex())
            title = activity.getString(R.string.tab_services) + separ + "(" + servicesSearchCount + ")";
        else if (position == getTimerTabIndex() && !dvbPlayerActive && !busy)
            title = activity.getString(getTimerTabTitleRes()) + separ + "(" + timerSearchCount + ")";
        else if (position == getMoviesTabIndex() && !dvbPlayerActive && !busy)
            title = activity.getString(R.string.tab_movies) + separ + "(" + movieSearchCount + ")";
        else
            title = "";

        return title;
    }

    public String getTitle() {
        return activity.getString(R.string.tab_epg);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        // Events are ignored when there is no fragment or it is not the same fragment type.
        if (fragment == null || !fragment.isSameFragmentType())
            return;

        // Each count event stores its count, redraws the titles, bumps pendingState, may raise
        // maxCount, updates selectedCount if its tab is shown, then checks completion.
        if ("TIMER_COUNT_SEARCH".equals(evt.getPropertyName())) {
            timerSearchCount = (Integer) evt.getNewValue();
            fragment.redrawTitleIndicator();
            pendingState++;
            if (timerSearchCount > maxCount)
                maxCount = timerSearchCount;

            if (getPosition() == 0)
                selectedCount = timerSearchCount;

            checkSearchCompletion();
        } else if ("EPG_SEARCH_COUNT".equals(evt.getPropertyName())) {
            epgSearchCount = (Integer) evt.getNewValue();
            fragment.redrawTitleIndicator();
            pendingState++;
            if (epgSearchCount > maxCount)
                maxCount = epgSearchCount;

            if (getPosition() == getEpgTabIndex())
                selectedCount = epgSearchCount;

            checkSearchCompletion();
        } else if ("CLEAR_LIST_CACHE".equals(evt.getPropertyName())) {
            // Detail pagers drop their whole cache. Other pagers act only on values starting with
            // "Search", and the text after the first underscore is parsed as the page index, so
            // "Search_2" refreshes page 2.
            if (this instanceof DetailPager || this instanceof TimerDetailPager)
                refreshPage(null);
            else if (evt.getNewValue() != null && ((String) evt.getNewValue()).startsWith("Search")) {
                // the page index follows the first underscore
                int pagerPos = Integer.valueOf(((String) evt.getNewValue()).substring(((String) evt.getNewValue()).indexOf("_") + 1));
                refreshPage(pagerPos);
            }
        } else if ("MOVIE_SEARCH_COUNT".equals(evt.getPropertyName())) {
            // The movie count arrives as the rank field of a Score, not as an Integer.
            movieSearchCount = ((Score) evt.getNewValue()).rank;
            fragment.redrawTitleIndicator();
            pendingState++;
            if (movieSearchCount > maxCount)
                maxCount = movieSearchCount;

            if (getPosition() == 2)
                selectedCount = movieSearchCount;

            checkSearchCompletion();
        } else if ("SERVICES_SEARCH_COUNT".equals(evt.getPropertyName())) {
            // The services count feeds only the title and pendingState; it never raises maxCount
            // or selectedCount.
            servicesSearchCount = (Integer) evt.getNewValue();
            fragment.redrawTitleIndicator();
            pendingState++;

            checkSearchCompletion();
        } else if ("FILTER_SEARCH_CHANGED".equals(evt.getPropertyName())) {
            // runOnUiThread runs loadPages at once when already on the UI thread and posts it
            // otherwise.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadPages(true);
                }
            });
        } else if ("TIMER_DATA_AVAILABLE".equals(evt.getPropertyName()) || "TIMER_REMOVED".equals(evt.getPropertyName()) || "TIMER_STATE_CHANGED".equals(evt.getPropertyName()) || "TIMER_CONTENT_CHANGED".equals(evt.getPropertyName()) || ("MOVIE_DELETED".equals(evt.getPropertyName()) && activity != null)) {
            // Timer and movie changes re-scroll the current page, if any, to getPosition().
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getCurrent() != null)
                        getCurrent().scrollTo(getPosition());
                }
            });
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void prepareData() {

        // Same sync as in the constructor, repeated before each data load.
        int countNow = getTabCount();
        if (countNow != count) {
            count = countNow;
            notifyDataSetChanged();
        }
    }

    @Override
    public void bindPage(View view, boolean isRecreated, int position, boolean locked) {

        RecyclerView listView = (RecyclerView) view;

        RecyclerView.Adapter adapter = listView.getAdapter();

        // Detail pagers take this path on every bind, so they clear their cache and always build a
        // new adapter.
        if (forceReload || this instanceof DetailPager || this instanceof TimerDetailPager) {
            refreshPage(null);
            isRecreated = true;
            forceReload = false;
        }

        if (this instanceof DetailPager) {
            // A cached adapter is reused only when the view has none yet and the page is not being
            // recreated.
            if (adapter == null && DetailPager.adapterCache.containsKey(position) && !isRecreated) {
                adapter = DetailPager.adapterCache.get(position);
                TextView title = titleViews.get(position);
            }

            // The reuse path saves list state and refreshes the adapter's view before applying the
            // lock.
            if (adapter != null && !isRecreated) {
                ((StatefulRecyclerView) listView).onSaveInstanceState();

                EpgView adapterView = (EpgView) adapter;
                adapterView.refreshView();
                adapterView.setLocked(locked);

            } else {

                adapter = createAdapter(listView, position);
                DetailPager.adapterCache.put(position, adapter);
            }
        } else if (this instanceof TimerDetailPager) {
            if (adapter == null && TimerDetailPager.adapterCache.containsKey(position) && !isRecreated) {
                adapter = TimerDetailPager.adapterCache.get(position);
                TextView title = titleViews.get(position);
            }

            if (adapter != null && !isRecreated) {
                ((StatefulRecyclerView) listView).onSaveInstanceState();

                EpgView adapterView = (EpgView) adapter;
                adapterView.refreshView();
                adapterView.setLocked(locked);

            } else {

                adapter = createAdapter(listView, position);
                TimerDetailPager.adapterCache.put(position, adapter);
            }
        } else {
            // For this class, a reused page also hides its title view, if one is registered.
            if (adapter == null && adapterCache.containsKey(position) && !isRecreated) {
                adapter = adapterCache.get(position);

                TextView title = titleViews.get(position);

                if (title != null)
                    title.setVisibility(View.GONE);
            }

            // This branch reuses without calling refreshView, unlike the detail pagers; otherwise
            // a new adapter is built and cached.
            if (adapter != null && !isRecreated) {
                ((StatefulRecyclerView) listView).onSaveInstanceState();
                ((EpgView) adapter).setLocked(locked);
            } else {

                adapter = createAdapter(listView, position);
                adapterCache.put(position, adapter);
            }
        }

        ((EpgView) adapter).setFilter(query);

        // Records the adapter for this position in the inherited fragments map.
        fragments.put(position, (EpgView) adapter);

        // A new layout manager is set on every bind, whether or not the adapter was reused.
        StatefulLayoutManager mLayoutManager = new StatefulLayoutManager(activity);
        listView.setLayoutManager(mLayoutManager);
        listView.setAdapter(adapter);
        listView.setHasFixedSize(false);
        // A null item animator turns off RecyclerView change animations for these lists.
        listView.setItemAnimator(null);
        bindFab(view, pager);

        // Added only when none exists, so rebinding the same view does not stack dividers.
        if (listView.getItemDecorationCount() == 0) {
            RecyclerView.ItemDecoration itemDecoration = createItemDecoration(listView);
            listView.addItemDecoration(itemDecoration);
        }
    }
}

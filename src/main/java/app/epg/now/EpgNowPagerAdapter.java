/*
 * Drives the EPG now pager, where each page lists programs for the fragment's bouquet and the page
 * count and titles come from the timer event list. Bound pages keep their list adapters in a
 * static cache keyed by position, shared by all instances and cleared when the activity, bouquet
 * or view settings change. The settings listener registered in the constructor posts an
 * EpgUpdateTask to the UI thread for data and timer events. The static pageIndex is written by
 * setCurrentIndex and read by the constructor, getPosition, bindPage and EpgUpdateTask.
 */
package app.epg.now;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import de.zenrotec.dreamepg.ui.StatefulRecyclerView;
import de.zenrotec.tvh.player.R;

import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.data.DatedText;
import app.data.ServiceList;
import app.epg.list.EpgActivityBase;
import app.epg.list.ListDividerDecoration;
import app.epg.single.EpgSingleFragment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpgNowPagerAdapter extends EpgActivityBase implements PropertyChangeListener {
    /**
     * Adapters by page position, reused by bindPage only when clearIds is false.
     */
    public static final Map<Integer, RecyclerView.Adapter> adapterCache = new HashMap<>();
    /**
     * The activity the cache belongs to, held weakly, so a collected activity reads as null and
     * also clears the cache.
     */
    private static WeakReference<Activity> cacheActivity;
    /**
     * Bouquet of the last bound page; when a bouquet with another name is bound, every cached
     * adapter is dropped.
     */
    public static ServiceList currentBouquet = null;
    public static int pageIndex = 2;
    /**
     * Set on every bindPage; once it is more than ten minutes old, hasData drops all cached
     * adapters.
     */
    public Date lastRefresh;
    public final EpgNowFragment fragment;

    public EpgNowPagerAdapter(Activity activity, EpgNowFragment fragment) {
        super(activity, fragment, pageIndex);
        this.fragment = fragment;
        // Identity check: a different activity, or none seen yet, drops the adapters built for the
        // old one.
        if (cacheActivity == null || cacheActivity.get() != activity) {
            adapterCache.clear();
            cacheActivity = new WeakReference<>(activity);
        }
        prepareData();
        AppSettings.getInstanceWithContext(activity).addPropertyListener(this);
    }

    public void setCurrentIndex(int i) {
        // Keeps the static pageIndex in step, so the next adapter instance and EpgUpdateTask use
        // this page.
        this.currentIndex = i;
        pageIndex = i;
    }

    /**
     * Returns true when a reload is due: data past its age limit, an empty current list, or a last
     * run that is not exactly the next full hour; otherwise it defers to the base class.
     */
    public boolean hasData() {
        // Data older than ten minutes is dropped and reloaded
        if (this.lastRefresh != null && new Date().getTime() - this.lastRefresh.getTime() > 600000) {
            refreshPage(null);
            return true;
        } else if (getCurrent() != null && getCurrent().getCount() == 0) {
            return true;
        } else {
            if (this.activity != null) {
                Date lastRun = AppSettings.getInstanceWithContext(this.activity).lastRun;
                if (lastRun != null) {
                    // Start of the next full hour
                    GregorianCalendar currentHour = new GregorianCalendar();
                    // Calendar fields 12, 13, 14 and 11 are MINUTE, SECOND, MILLISECOND and
                    // HOUR_OF_DAY, so at 14:37:22.5 this gives 15:00:00.000.
                    currentHour.set(12, 0);
                    currentHour.set(13, 0);
                    currentHour.set(14, 0);
                    currentHour.add(11, 1);
                    if (!currentHour.getTime().equals(lastRun)) {
                        AppSettings.log("Refresh for DrawerListviewAdapter needed", false, false, false);
                    }
                    return !currentHour.getTime().equals(lastRun);
                }
            }
            return super.hasData();
        }
    }

    public int getTitleId() {
        return R.id.textViewEPGNowLoading;
    }

    public int getPosition() {
        return pageIndex;
    }

    public int getPageViewId() {
        return R.id.ListViewEPGNow;
    }

    public boolean isPreloadEnabled() {
        return false;
    }

    public void onPageSelected(int position) {
    }

    public int getLayoutId() {
        return R.layout.fragment_epg_now_view;
    }

    /**
     * Rebuilds the shown page, then fires REFRESH_FINISHED with the EpgSingleFragment class string
     * as its value.
     */
    public void refresh(boolean clearIds) {
        showPage(clearIds, true);
        AppSettings.getInstanceWithContext(this.activity).firePropertyChange("REFRESH_FINISHED", EpgSingleFragment.class.toString());
    }

    /**
     * After the base class refresh, a page index drops just that cached adapter and null drops all
     * of them.
     */
    public void refreshPage(Integer pageIndex) {
        super.refreshPage(pageIndex);
        if (pageIndex != null) {
            adapterCache.remove(pageIndex);
        } else {
            adapterCache.clear();
        }
    }

    /**
     * Uses the same event list as prepareData, so titles line up with the page count; positions
     * past its end get an empty title.
     */
    public CharSequence getPageTitle(int position) {
        this.fragment.getClass();
        List<DatedText> eventList = AppSettings.getInstanceWithContext(DreamFragment.mainActivity).getTimerEvents(true, true, 0);
        return eventList.size() > position ? ((DatedText) eventList.get(position)).label : "";
    }

    public void propertyChange(PropertyChangeEvent event) {
        if (this.fragment != null && this.fragment.isSameFragmentType()) {
            if ("EPG_SINGLE_DATA_AVAILABLE".equals(event.getPropertyName()) || "TIMER_DATA_AVAILABLE".equals(event.getPropertyName()) || "TIMER_REMOVED".equals(event.getPropertyName()) || "TIMER_STATE_CHANGED".equals(event.getPropertyName()) || "TIMER_CONTENT_CHANGED".equals(event.getPropertyName())) {
                // The list work is handed to the UI thread only when this fragment's class is the
                // current one.
                if (isCurrentClass(EpgNowFragment.class.getName())) {
                    AppSettings.log("DEBUG: EPGNowPager: Update received", false, false, false);
                    this.activity.runOnUiThread(new EpgUpdateTask(this, event));
                }
            } else if ("CLEAR_LIST_CACHE".equals(event.getPropertyName())) {
                // The page number follows the first underscore of the cache key
                if (event.getNewValue() != null && ((String) event.getNewValue()).startsWith("EPGNow")) {
                    // For example, EPGNow_3 refreshes page 3 and removes only its cached adapter.
                    refreshPage(Integer.valueOf(Integer.parseInt(((String) event.getNewValue()).substring(((String) event.getNewValue()).indexOf("_") + 1))));
                }
            } else if ("VIEWSETTINGS_CHANGED".equals(event.getPropertyName())) {
                // Drops all cached adapters and detaches the adapters of the current view and of
                // the views with ids pageIndex - 1 and pageIndex + 1. It then rebuilds with
                // cleared ids.
                refreshPage(null);
                if (this.pager != null) {
                    if (this.pager.findViewById(pageIndex - 1) != null) {
                        ((RecyclerView) this.pager.findViewById(pageIndex - 1)).setAdapter(null);
                    }
                    if (getCurrentView() != null) {
                        ((RecyclerView) getCurrentView()).setAdapter(null);
                    }
                    if (this.pager.findViewById(pageIndex + 1) != null) {
                        ((RecyclerView) this.pager.findViewById(pageIndex + 1)).setAdapter(null);
                    }
                    showPage(true, true);
                }
            }
        }
    }

    /**
     * The page count is the size of the timer event list, and notifyDataSetChanged runs only when
     * that size changes.
     */
    public void prepareData() {
        if (this.fragment != null) {
            int newCount = AppSettings.getInstanceWithContext(this.fragment.getActivity()).getTimerEvents(true, true, 0).size();
            if (newCount != this.count) {
                this.count = newCount;
                notifyDataSetChanged();
            }
        }
    }

    public void bindPage(View page, boolean clearIds, int position, boolean isSelectedPage) {
        this.lastRefresh = new Date();
        ServiceList bouquet = this.fragment.getBouquet();
        if (bouquet != null) {
            // The first bouquet seen keeps the cache.
            if (!(currentBouquet == null || currentBouquet.name.equals(bouquet.name))) {
                refreshPage(null);
            }
            currentBouquet = bouquet;
            RecyclerView listView = (RecyclerView) page;
            RecyclerView.Adapter adapter = listView.getAdapter();
            // A cached adapter is reused only for a view that has none while ids are kept, and
            // then the loading title is hidden (8 is View.GONE).
            if (adapter == null && adapterCache.containsKey(Integer.valueOf(position)) && !clearIds) {
                adapter = adapterCache.get(Integer.valueOf(position));
                if (((TextView) this.titleViews.get(Integer.valueOf(position))) != null) {
                    ((TextView) this.titleViews.get(Integer.valueOf(position))).setVisibility(8);
                }
            }
            // A fresh adapter replaces the cache entry; otherwise the existing one is refreshed
            // and reloads its first visible page.
            if (adapter == null || clearIds) {
                adapter = new EpgListAdapter(this.activity, R.layout.listitem_event, this.fragment, listView, bouquet, true, "EPGNow", new EventDiffCallback(this), isSelectedPage, this, position);
                adapterCache.put(Integer.valueOf(position), adapter);
            } else {
                ((StatefulRecyclerView) listView).onSaveInstanceState();
                EpgListAdapter cachedAdapter = (EpgListAdapter) adapter;
                cachedAdapter.lastUpdate = new Date();
                cachedAdapter.refreshView();
                cachedAdapter.loadFirstVisiblePage(bouquet, null, isSelectedPage);
            }
            EpgListAdapter listAdapter = (EpgListAdapter) adapter;
            this.fragments.put(Integer.valueOf(position), listAdapter);
            // A new layout manager on each bind restores EpgNowFragment.lastScrollPosition when
            // that is not negative and pageIndex is above zero.
            StatefulLayoutManager llm = new StatefulLayoutManager(this.activity);
            int selectedPosition = EpgNowFragment.lastScrollPosition;
            if (selectedPosition >= 0 && pageIndex > 0) {
                llm.pendingPosition = selectedPosition;
                llm.pendingOffset = 0;
            }
            listView.setLayoutManager(llm);
            listView.setAdapter(listAdapter);
            listView.setHasFixedSize(false);
            listView.setItemAnimator(null);
            bindFab(listView, this.pager);
            // Added only once, so rebinding does not stack dividers.
            if (listView.getItemDecorationCount() == 0) {
                listView.addItemDecoration(new ListDividerDecoration(listView.getContext(), 1));
            }
        }
    }
}

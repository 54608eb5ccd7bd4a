/*
 * Pages through the channels of the host fragment's bouquet, one RecyclerView page per channel,
 * each bound to a SingleEpgAdapter. bindPage picks the channel from the page view's id, reuses or
 * creates an adapter through the static adapterCache, and registers it in fragments so
 * findServiceIndex and getCurrent can see it. The current page is kept in the static
 * currentPosition, which a new pager passes to its superclass so it reopens on the same page.
 * AppSettings property events drive the rest. A page selection is fired as
 * EPG_SINGLE_SERVICE_SELECTED and returns through propertyChange to set the host's service; cache,
 * filter, data and view-setting events clear, reload or refresh pages.
 */
package app.epg.single;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import de.zenrotec.dreamepg.ui.StatefulRecyclerView;
import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.EpgItem;
import app.data.ServiceList;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.EpgActivityBase;
import app.epg.list.EpgView;
import app.epg.list.EventListAdapter;
import app.task.DataUpdateFinishedTask;
import app.task.DataUpdateTask;
import app.task.Task;
import app.task.TaskManager;
import app.util.MessageUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class EpgSinglePagerAdapter extends EpgActivityBase implements PropertyChangeListener {
    /**
     * Shared by all instances; setCurrentIndex updates it, and getPosition, the constructor and
     * the scroll runnable read it.
     */
    public static int currentPosition;
    public final EpgSingleFragment host;
    /**
     * Static, like the cache, so a new pager of another bouquet drops the cached pages.
     */
    public static ServiceList lastBouquet;
    /**
     * Static and keyed by page position, so adapters outlive this pager. It is cleared by
     * refreshPage(null), whenever the bouquet name changes and when a pager is created for
     * another activity.
     */
    public static final Map<Integer, RecyclerView.Adapter> adapterCache = new HashMap<>();
    /**
     * Activity the cache was filled for. It is held weakly and compared by identity, so a new
     * activity starts with an empty cache.
     */
    private static WeakReference<Activity> cacheActivity;

    public class ScrollToCurrentRunnable implements Runnable {
        public ScrollToCurrentRunnable() {
        }

        @Override
        public void run() {
            // Asks the current page, if there is one, to scroll. propertyChange posts this to the
            // UI thread after a service selection.
            if (EpgSinglePagerAdapter.this.getCurrent() != null) {
                EpgView current = EpgSinglePagerAdapter.this.getCurrent();
                current.scrollTo(EpgSinglePagerAdapter.currentPosition);
            }
        }
    }

    public class ReloadPagesRunnable implements Runnable {
        public ReloadPagesRunnable() {
        }

        @Override
        public void run() {
            // Reloads the pages with true; posted when the single EPG filter changes.
            EpgSinglePagerAdapter.this.loadPages(true);
        }
    }

    public EpgSinglePagerAdapter(Activity activity, EpgSingleFragment epgSingleFragment) {
        super(activity, epgSingleFragment, currentPosition);
        this.host = epgSingleFragment;
        // A different or already collected activity clears the cached adapters before any page is
        // bound.
        if (cacheActivity == null || cacheActivity.get() != activity) {
            adapterCache.clear();
            cacheActivity = new WeakReference<>(activity);
        }
        prepareData();
        // Registers for the AppSettings property events handled in propertyChange.
        AppSettings.getInstance(activity).addPropertyListener(this);
    }

    @Override
    public void setCurrentIndex(int index) {
        this.currentIndex = index;
        // The static copy lets a pager created later reopen at this page.
        currentPosition = index;
    }

    /**
     * Returns the count of entries visited before the match, not the map key. That equals the page
     * position only if fragments iterates in page order. A null service or null refs give null.
     */
    public final Integer findServiceIndex(EpgItem service) {
        int index = 0;
        for (Map.Entry<Integer, EpgView> entry : this.fragments.entrySet()) {
            EpgItem otherService = ((SingleEpgAdapter) entry.getValue()).channel;
            if (service != null && service.getServiceRef() != null && otherService != null && otherService.getServiceRef() != null && service.getServiceRef().equals(otherService.getServiceRef())) {
                return index;
            }
            index++;
        }
        return null;
    }

    @Override
    public int getPosition() {
        return currentPosition;
    }

    @Override
    public void refresh(boolean update) {
        Task.Priority priority = Task.Priority.NORMAL;
        if (update) {
            // The data update is skipped while AppSettings reports busy, but the finished task
            // below is still queued on every call with update true. With update false the method
            // does nothing.
            if (!AppSettings.getInstance(this.activity).isBusy()) {
                TaskManager taskManager = TaskManager.getInstance(this.activity);
                StringBuilder name = MessageUtils.startBuilder("EPG Update ");
                name.append(this.host.getService() != null ? this.host.getService().description : "");
                DataUpdateTask task = new DataUpdateTask(name.toString(), priority, this.host.getService(), false, false, false, true, true);
                taskManager.addTask(task);
            }
            TaskManager.getInstance(this.activity).addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED", priority, false, -1));
        }
    }

    @Override
    public void refreshPage(Integer page) {
        super.refreshPage(page);
        if (page != null) {
            // The superclass refresh runs first. Removing the cached adapter then makes the next
            // bindPage for that position build a new adapter instead of reusing the old one.
            adapterCache.remove(page);
        } else {
            adapterCache.clear();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        ServiceList bouquet = this.host.getBouquet();
        if (bouquet != null) {
            bouquet.getShownItems();
            if (bouquet.plainItems != null) {
                bouquet.getShownItems();
                if (bouquet.plainItems.get(position) != null) {
                    bouquet.getShownItems();
                    return bouquet.plainItems.get(position).description;
                }
            }
        }
        return "";
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        DreamFragment fragment = this.host;
        // Events are handled only when a host exists and isSameFragmentType holds. Work that
        // touches views is posted to the UI thread.
        if (fragment != null && fragment.isSameFragmentType()) {
            if ("EPG_SINGLE_SERVICE_SELECTED".equals(propertyChangeEvent.getPropertyName())) {
                EpgItem service = (EpgItem) propertyChangeEvent.getNewValue();
                this.host.setService(service);
                this.activity.runOnUiThread(new ScrollToCurrentRunnable());
            } else if ("CLEAR_LIST_CACHE".equals(propertyChangeEvent.getPropertyName())) {
                // The value names a page as "EPGSingle_" plus its position, the tag each page
                // adapter is built with; for example, "EPGSingle_3" drops page 3. A suffix after
                // the first underscore that is not an integer throws NumberFormatException.
                if (propertyChangeEvent.getNewValue() != null && ((String) propertyChangeEvent.getNewValue()).startsWith("EPGSingle")) {
                    refreshPage(Integer.valueOf(((String) propertyChangeEvent.getNewValue()).substring(((String) propertyChangeEvent.getNewValue()).indexOf("_") + 1)));
                }
            } else if ("FILTER_SINGLEEPG_CHANGED".equals(propertyChangeEvent.getPropertyName())) {
                this.activity.runOnUiThread(new ReloadPagesRunnable());
            } else if ("EPG_SINGLE_DATA_AVAILABLE".equals(propertyChangeEvent.getPropertyName()) || "TIMER_DATA_AVAILABLE".equals(propertyChangeEvent.getPropertyName()) || "TIMER_REMOVED".equals(propertyChangeEvent.getPropertyName()) || "TIMER_STATE_CHANGED".equals(propertyChangeEvent.getPropertyName()) || "TIMER_CONTENT_CHANGED".equals(propertyChangeEvent.getPropertyName())) {
                // Data and timer changes are applied only while the single EPG fragment is the
                // current class.
                if (this.isCurrentClass(EpgSingleFragment.class.getName())) {
                    this.activity.runOnUiThread(new PropertyUpdateTask(this, propertyChangeEvent));
                }
            } else if ("VIEWSETTINGS_CHANGED".equals(propertyChangeEvent.getPropertyName())) {
                // View settings change the row layout, so every cached adapter is dropped. The
                // adapters of the previous, current and next pages (found by a view id equal to
                // the position) are detached, and showPage then rebinds them with new adapters.
                refreshPage(null);
                if (this.pager != null) {
                    if (!(this.pager == null || this.pager.findViewById(currentPosition - 1) == null)) {
                        ((RecyclerView) this.pager.findViewById(currentPosition - 1)).setAdapter(null);
                    }
                    if (getCurrentView() != null) {
                        ((RecyclerView) getCurrentView()).setAdapter(null);
                    }
                    if (!(this.pager == null || this.pager.findViewById(currentPosition + 1) == null)) {
                        ((RecyclerView) this.pager.findViewById(currentPosition + 1)).setAdapter(null);
                    }
                    showPage(true, true);
                }
            }
        }
    }

    @Override
    public int getLayoutId() {
        ProfilePreferences preferences = ProfilePreferences.initialize(this.activity);
        String key = preferences.resolveKey("use_cardview");
        // The use_cardview preference picks the card or the plain page layout; bindPage reads the
        // same preference to choose the row layout.
        if (preferences.getPrefs().getBoolean(key, false)) {
            return R.layout.fragment_epg_single_view_cards;
        } else {
            return R.layout.fragment_epg_single_view;
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The event comes back through propertyChange of every registered pager, which sets the
        // host's service and scrolls.
        AppSettings.getInstance(this.activity).firePropertyChange("EPG_SINGLE_SERVICE_SELECTED", this.host.getBouquet().getItem(position));
    }

    @Override
    public void prepareData() {
        ServiceList bouquet = this.host.getBouquet();
        bouquet.getShownItems();
        int size = bouquet.plainItems.size();
        // notifyDataSetChanged runs only when the number of shown channels changes.
        if (size != this.count) {
            this.count = size;
            notifyDataSetChanged();
        }
    }

    @Override
    @SuppressLint("ResourceType")
    public void bindPage(View view, boolean forceNew, int position, boolean initialLoad) {
        EpgItem channel;

        view.getId();

        ServiceList bouquet = this.host.getBouquet();
        bouquet.getShownItems();
        // The view id is the channel index. An id past the end falls back to the first channel, so
        // id 7 with 5 channels gives channel 0, and an empty bouquet gives null.
        if (bouquet.plainItems.size() > view.getId()) {
            ServiceList current = this.host.getBouquet();
            current.getShownItems();
            channel = current.plainItems.get(view.getId());
        } else {
            ServiceList current = this.host.getBouquet();
            current.getShownItems();
            if (current.plainItems.size() > 0) {
                ServiceList first = this.host.getBouquet();
                first.getShownItems();
                channel = first.plainItems.get(0);
            } else {
                channel = null;
            }
        }

        ProfilePreferences preferences = ProfilePreferences.initialize(this.activity);
        String key = preferences.resolveKey("use_cardview");

        int layoutId;
        if (preferences.getPrefs().getBoolean(key, false)) {
            layoutId = R.layout.listitem_event_single_cards;
        } else {
            layoutId = R.layout.listitem_event_single;
        }

        RecyclerView recyclerView = (RecyclerView) view;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        ServiceList handledBouquet = this.host.getBouquet();
        // A bouquet with a different name from the previous bind empties the cache, so adapters of
        // the old channels are not reused by position.
        if (lastBouquet != null && !lastBouquet.name.equals(handledBouquet.name)) {
            refreshPage(null);
        }

        lastBouquet = handledBouquet;

        // A cached adapter is reused only when the view has none and no new one is forced; that
        // page's title view is then hidden.
        if (adapter == null && adapterCache.containsKey(position) && !forceNew) {
            adapter = adapterCache.get(position);

            if (this.titleViews.get(position) != null) {
                this.titleViews.get(position).setVisibility(8);
            }
        }

        // New adapters carry the EPGSingle tag that CLEAR_LIST_CACHE events refer to and are
        // cached by position. Reused adapters are refreshed and load the first visible page for
        // the current channel.
        if (adapter == null || forceNew) {
            SingleEpgAdapter newAdapter = new SingleEpgAdapter(this.activity, layoutId, this.activity, channel, this.host.getBouquet(), this.host, recyclerView, true, "EPGSingle", new EventDiffCallback(), initialLoad, this, position);
            adapterCache.put(position, newAdapter);
            adapter = newAdapter;
        } else {
            StatefulRecyclerView statefulRecyclerView = (StatefulRecyclerView) recyclerView;
            statefulRecyclerView.onSaveInstanceState();
            EventListAdapter listAdapter = (SingleEpgAdapter) adapter;
            listAdapter.refreshView();
            listAdapter.loadFirstVisiblePage(this.host.getBouquet(), channel, initialLoad);
        }

        // Registered under the page position; findServiceIndex and page lookups iterate this map.
        this.fragments.put(position, (SingleEpgAdapter) adapter);
        // A new layout manager is set on every bind.
        recyclerView.setLayoutManager(new StatefulLayoutManager(this.activity));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemAnimator(null);

        bindFab(recyclerView, this.pager);

        ProfilePreferences preferences2 = ProfilePreferences.initialize(this.activity);
        String key2 = preferences2.resolveKey("use_cardview");
        // Card rows use no dividers, so item decorations are removed here. Plain rows get a
        // vertical divider, added only if none exists so that rebinding does not stack them.
        if (preferences2.getPrefs().getBoolean(key2, false)) {
            for (int decorationCount = 0; decorationCount < recyclerView.getItemDecorationCount(); decorationCount++) {
                recyclerView.removeItemDecorationAt(decorationCount);
            }
        } else if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), 1));
        }

    }

    @Override
    public int getTitleId() {
        return R.id.textViewEPGSingleEmpty;
    }

    @Override
    public int getPageViewId() {
        return R.id.ListViewEPGSingle;
    }

    @Override
    public boolean isPreloadEnabled() {
        return false;
    }
}

/*
 * Drives a pager of movie recording lists where page 0 is the trash, page 1 lists all recordings,
 * and each page from 2 on shows entry page − 2 of the loaded location history. The constructor
 * subscribes to settings property events and loads the locations, and prepareData then sets the
 * page count; a later LOCATIONS_DATA_AVAILABLE event resizes the pager. bindPage takes a list
 * adapter from the static adapterCache, keyed by page position, or builds one with createAdapter,
 * and records it in fragments so getCurrent and getFragment can reach it. propertyChange stores
 * counts, drops cache entries and reloads pages in response to settings events, while refresh
 * queues update tasks for the current page on the TaskManager.
 */
package app.listeners;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import de.zenrotec.dreamepg.ui.StatefulRecyclerView;
import de.zenrotec.tvh.player.R;

import app.task.RefreshNotifyAction;
import app.task.RecordingsUpdateTask;
import app.task.Task;
import app.task.TaskManager;
import app.data.PathHistory;
import app.data.Program;
import app.data.Score;
import app.billing.ProfilePreferences;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EpgActivityBase;
import app.epg.list.EpgView;
import app.epg.single.EpgSingleFragment;
import app.enigma2.AppSettings;
import app.dialog.DreamFragment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MoviePagerAdapter extends EpgActivityBase implements PropertyChangeListener {

    /**
     * Static, so the selected page carries over to new instances; it is also the start page handed
     * to the base constructor.
     */
    public static int currentPage = 2;
    public final MoviesFragment dataSource;
    /**
     * The count fields stay null until the matching MOVIES_COUNT_* event arrives, and while null
     * the label getters return an empty string.
     */
    public Score allCount = null;
    public Score trashCount = null;
    public Score defaultCount = null;
    public PathHistory locations = null;
    /**
     * Filled by MOVIES_COUNT_OTHER events under the Score's count field, while the label getters
     * look up key item - 2.
     */
    public final Map<Integer, Score> otherCounts = new HashMap<>();
    /**
     * Shared by all instances and emptied in the constructor when the activity changes, so
     * adapters built for an earlier activity are not reused.
     */
    public static final Map<Integer, RecyclerView.Adapter> adapterCache = new HashMap<>();
    /**
     * A weak reference, so holding it does not keep a finished activity from being collected.
     */
    private static WeakReference<Activity> cacheActivity;

    public MoviePagerAdapter(Activity activity, MoviesFragment dataSource) {
        super(activity, dataSource, currentPage);
        this.dataSource = dataSource;
        // Also true when the earlier activity was collected, because get() then returns null.
        if (cacheActivity == null || cacheActivity.get() != activity) {
            adapterCache.clear();
            cacheActivity = new WeakReference<>(activity);
        }
        AppSettings.getInstanceWithContext(activity).addPropertyListener(this);
        // Loaded here so prepareData can size the pager at once, with pathHistory.size() + 2
        // pages.
        locations = AppSettings.getInstanceWithContext(activity).loadFiles(true, false, null);
        prepareData();
    }

    public static @NonNull RecyclerView.Adapter createAdapter(
            RecyclerView pageView, int position, int resId, boolean isPicons,
            Activity activity, DreamFragment dataSource, String filter,
            String tabName, boolean useDateHeaders, boolean showMissing,
            Program highlight, BaseEpgPagerAdapter pagerAdapter) {
        // Two items count as the same when their extra values are equal. Their contents count as
        // the same when channel names, timestamps and durations in whole minutes match, so 3599 s
        // and 3540 s both give 59. A null extra or channel name never matches, so that row is
        // always treated as changed.
        DiffUtil.ItemCallback diffCallback = new DiffUtil.ItemCallback() {
            @Override
            public boolean areContentsTheSame(Object oldItem, @NonNull Object newItem) {
                Program oItem = (Program) oldItem;
                Program nItem = (Program) newItem;
                return oItem.getChannelName() != null && oItem.getChannelName().equals(nItem.getChannelName()) && oItem.durationSeconds / 60 == nItem.durationSeconds / 60 && oItem.timestamp == nItem.timestamp;
            }

            @Override
            public boolean areItemsTheSame(Object oldItem, @NonNull Object newItem) {
                Program oItem = (Program) oldItem;
                Program nItem = (Program) newItem;
                return oItem.extra != null && oItem.extra.equals(nItem.extra);
            }
        };

        return new MovieListAdapter(activity, resId, activity, dataSource, pageView, filter, highlight, true, false,
                tabName, useDateHeaders, diffCallback, isPicons, showMissing, pagerAdapter, position);
    }

    /**
     * Page 4 reads key 2, for example, and returns its label followed by " GB", or an empty string
     * when no count is stored.
     */
    public String getOtherSizeLabel(int item) {
        if (otherCounts.get(item - 2) != null) {
            return otherCounts.get(item - 2).getLabel() + " GB";
        }
        return "";
    }

    /**
     * The rank field serves as the recording count: a rank of 1 gives "1 " plus the singular
     * title, and a rank of 5 gives "5 " plus the plural title.
     */
    public String getAllLabel(String titleRecording, String titleRecordings) {
        if (allCount != null) {
            if (allCount.rank == 1) {
                return allCount.rank + " " + titleRecording;
            }
            return allCount.rank + " " + titleRecordings;
        }
        return "";
    }

    /**
     * Same singular or plural choice as getAllLabel, taken from the count stored for item - 2.
     */
    public String getOtherLabel(int item, String titleRecording, String titleRecordings) {
        if (otherCounts.get(item - 2) != null) {
            if (otherCounts.get(item - 2).rank == 1) {
                return otherCounts.get(item - 2).rank + " " + titleRecording;
            }
            return otherCounts.get(item - 2).rank + " " + titleRecordings;
        }
        return "";
    }

    public String getDefaultLabel(String titleRecording, String titleRecordings) {
        if (defaultCount != null) {
            if (defaultCount.rank == 1) {
                return defaultCount.rank + " " + titleRecording;
            }
            return defaultCount.rank + " " + titleRecordings;
        }
        return "";
    }

    public String getTrashLabel(String titleRecording, String titleRecordings) {
        if (trashCount != null) {
            if (trashCount.rank == 1) {
                return trashCount.rank + " " + titleRecording;
            }
            return trashCount.rank + " " + titleRecordings;
        }
        return "";
    }

    /**
     * Writes both the instance index and the static page, so refresh, getPageTitle and later
     * instances all see the new selection.
     */
    @Override
    public void setCurrentIndex(int position) {
        this.currentIndex = position;
        currentPage = position;
    }

    @Override
    public int getPosition() {
        return currentPage;
    }

    @Override
    public void refresh(boolean manual) {
        // Only a manual refresh queues tasks; any other call does nothing.
        if (manual) {

            Task.Priority priority = Task.Priority.NORMAL;

            if (currentPage == 0) { // 0 based index position: 0 = trash
                String trashDir = AppSettings.getInstanceWithContext(DreamFragment.mainActivity).getTrashDir(true);
                TaskManager.getInstance(activity).addTask(new RecordingsUpdateTask("Movie Update Trash", priority, trashDir, false));
            } else if (currentPage == 1) { // 1 = all
                TaskManager.getInstance(activity).addTask(new RecordingsUpdateTask("Movie Update All", priority, null, true));
            } else if (currentPage == 2) { // 2 = default
                String recDir = AppSettings.getInstanceWithContext(DreamFragment.mainActivity).getMovieDir(true);
                TaskManager.getInstance(activity).addTask(new RecordingsUpdateTask("Movie Update " + recDir, priority, recDir, false));
            } else { // 3+ = other locations
                // Reads the locations again instead of using the field, and the size check skips
                // the update task when the page lies beyond the list.
                PathHistory locations = AppSettings.getInstanceWithContext(DreamFragment.mainActivity).loadFiles(true, false, null);
                if (locations.pathHistory.size() > (currentPage - 2)) {
                    String location = locations.pathHistory.get(currentPage - 2);
                    TaskManager.getInstance(activity).addTask(new RecordingsUpdateTask("Movie Update " + location, priority, location, false));
                }
            }

            // Queued in every manual branch, including when no update task was added for an
            // out-of-range location page.
            TaskManager.getInstance(activity).addTask(new RefreshNotifyAction("Movie Link", priority, true, true, false));
        }
    }

    /**
     * Calls the base class first, then drops the cached adapter so the next bindPage builds a new
     * one; a null id empties the whole cache.
     */
    @Override
    public void refreshPage(Integer id) {
        super.refreshPage(id);
        if (id != null) {
            adapterCache.remove(id);
        } else {
            adapterCache.clear();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String suffix = "";
        try {
            // The filter suffix is added only to the title of the page that is currently selected.
            if (position == currentPage && getCurrent() instanceof MovieListAdapter) {
                String filter = ((MovieListAdapter) getCurrent()).filterText;
                if (filter != null && !filter.isEmpty()) {
                    suffix = " (" + filter + ")";
                }
            }
            if (position == 0) {
                return activity.getString(R.string.trash) + suffix;
            }
            if (position == 1) {
                return activity.getString(R.string.all) + suffix;
            }
            // Positions from 2 map to pathHistory[position − 2]; a position past the list falls
            // through and returns an empty string.
            if (locations != null && locations.pathHistory.size() > (position - 2)) {
                ProfilePreferences settings = ProfilePreferences.initialize(activity);
                String resolvedKey = settings.resolveKey("check_shortpath");
                boolean showShortLocations = settings.getPrefs().getBoolean(resolvedKey, true);

                // Long form: strip the default movie directory and the first path segment
                String folder;
                // With the movie dir "/media/hdd/movie", the path "/media/hdd/movie/series/a/"
                // becomes "/series/a/" after replace, then "/series/a" after the trailing slash
                // goes, then "series/a" after the first "/".
                if (!showShortLocations) {
                    String dir = AppSettings.getInstanceWithContext(activity).getMovieDir(false);
                    folder = locations.pathHistory.get(position - 2);
                    folder = folder.replace(dir, "").replace(dir + "/", "");
                    if (folder.endsWith("/")) {
                        folder = folder.substring(0, folder.length() - 1);
                    }
                    if (folder.contains("/")) {
                        folder = folder.substring(folder.indexOf("/") + 1);
                    }
                }
                // Short form (last segment or default)
                else {
                    // Only the text after the last "/" of the stripped path is kept, so "series/a"
                    // would show as "a".
                    folder = PathHistory.stripPrefix(PathHistory.withTrailingSlash(locations.pathHistory.get(position - 2), false), AppSettings.getInstanceWithContext(activity).getMovieDir(false), "");
                    if (folder.contains("/")) {
                        folder = folder.substring(folder.lastIndexOf("/") + 1);
                    }
                }

                // An empty result, such as the movie directory itself in long form, shows the
                // default-location string.
                if (folder == null || folder.trim().isEmpty()) {
                    return activity.getString(R.string.location_default) + suffix;
                }

                return folder + suffix;
            }
        } catch (Exception e) {
            // Any exception while building the title gives the page an empty title.
            return "";
        }
        return "";
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {

        // Check and discard outdated property change listeners
        if (dataSource == null || !dataSource.isSameFragmentType())
            return;

        // REFRESH_FINISHED is fired first, and then the current page and its existing neighbours
        // each reload via scrollTo with their own position.
        if ("MOVIE_DATA_AVAILABLE".equals(event.getPropertyName())) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppSettings.getInstanceWithContext(activity).firePropertyChange("REFRESH_FINISHED", EpgSingleFragment.class.toString());
                    BaseEpgPagerAdapter pagerAdapter = MoviePagerAdapter.this;
                    if (getCurrent() != null) {
                        // Update the current page and its neighbours
                        if (currentPage - 1 >= 0 && pagerAdapter.getFragment(currentPage - 1) != null) {
                            pagerAdapter.getFragment(currentPage - 1).scrollTo(currentPage - 1);
                        }
                        getCurrent().scrollTo(currentPage);
                        // The upper neighbour is reloaded only when it is a real page, below
                        // count.
                        if ((currentPage + 1) < pagerAdapter.count && pagerAdapter.getFragment(currentPage + 1) != null) {
                            pagerAdapter.getFragment(currentPage + 1).scrollTo(currentPage + 1);
                        }
                    }
                }
            });
        }
        else if ("MOVIES_COUNT_ALL".equals(event.getPropertyName())) {
            // Each count event stores its Score and fires MOVIES_COUNT_REFRESHED so the labels can
            // be rebuilt.
            allCount = (Score) event.getNewValue();
            AppSettings.getInstanceWithContext(activity).firePropertyChange("MOVIES_COUNT_REFRESHED", null);
        } else if ("CLEAR_LIST_CACHE".equals(event.getPropertyName())) {
            // A value such as "Movies_3" gives the text after the first "_", here 3, and
            // refreshPage(3). A non-numeric tail makes Integer.valueOf throw.
            if (event.getNewValue() != null && ((String) event.getNewValue()).startsWith("Movies")) {
                refreshPage(Integer.valueOf(((String) event.getNewValue()).substring(((String) event.getNewValue()).indexOf("_") + 1)));
            }
        }
        else if ("MOVIES_COUNT_DEFAULT".equals(event.getPropertyName())) {
            defaultCount = (Score) event.getNewValue();
            AppSettings.getInstanceWithContext(activity).firePropertyChange("MOVIES_COUNT_REFRESHED", null);
        }
        else if ("MOVIES_COUNT_TRASH".equals(event.getPropertyName())) {
            trashCount = (Score) event.getNewValue();
            AppSettings.getInstanceWithContext(activity).firePropertyChange("MOVIES_COUNT_REFRESHED", null);
        }
        else if ("MOVIES_COUNT_OTHER".equals(event.getPropertyName())) {
            // Keyed by the Score's own count field, which is the key the label getters read as
            // item - 2.
            otherCounts.put(((Score) event.getNewValue()).count, (Score) event.getNewValue());
            AppSettings.getInstanceWithContext(activity).firePropertyChange("MOVIES_COUNT_REFRESHED", null);
        }
        // Refresh the view pager after the location data is available
        else if ("LOCATIONS_DATA_AVAILABLE".equals(event.getPropertyName())) {
            // The field is set at once, but resizing and notifying the pager run on the UI thread.
            locations = (PathHistory) event.getNewValue();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prepareData();
                    notifyDataSetChanged();
                }
            });
        }
        // In case of a text filter we filter the current list
        else if ("MOVIE_FILTER_TAG".equals(event.getPropertyName())) {
            String newFilter = (String) event.getNewValue();
            if (getCurrent() != null && getCurrent() instanceof MovieListAdapter) {
                String oldFilter = ((MovieListAdapter) getCurrent()).filterText;
                // Acts only when the filter really changes, including a change to or from null,
                // and then reloads the current page with the new text.
                if ((oldFilter == null && newFilter != null) || (oldFilter != null && newFilter == null) || (oldFilter != null && newFilter != null && !oldFilter.equals(newFilter))) {
                    ((MovieListAdapter) getCurrent()).filterText = newFilter;
                    getCurrent().scrollTo(currentPage);
                }
            }
        }
        // In case the selected item was deleted
        else if ("MOVIE_DELETED".equals(event.getPropertyName())) {

            // Reloads the current page and also page 1, since the "All" page lists every
            // recording.
            if (getCurrent() != null) {
                getCurrent().scrollTo(currentPage);
                if (getFragment(1) != null) {
                    getFragment(1).scrollTo(1);
                }
            }
        }
        else if ("MOVIE_LOCATION_CURSOR_REFRESH".equals(event.getPropertyName())) {

            if (getCurrent() != null) {
                getCurrent().scrollTo(currentPage);
            }
        }
        // Change the design of the cards, content, etc.
        else if ("VIEWSETTINGS_CHANGED".equals(event.getPropertyName())) {
            // All cached adapters are dropped, and the current page and the views with ids
            // currentPage ± 1 are detached from their adapters. showPage then rebinds them, so new
            // adapters are built with the new view settings.
            refreshPage(null);
            if (pager != null) {
                if (pager.findViewById(currentPage - 1) != null) {
                    ((RecyclerView) pager.findViewById(currentPage - 1)).setAdapter(null);
                }
                if (getCurrentView() != null) {
                    ((RecyclerView) getCurrentView()).setAdapter(null);
                }
                if (pager.findViewById(currentPage + 1) != null) {
                    ((RecyclerView) pager.findViewById(currentPage + 1)).setAdapter(null);
                }

                // Rebind adapters
                showPage(true, true);
            }
        }
        // Re-initialize (profile was just switched)
        else if ("PROFILE_CHANGED_RECEIVERSWITCH".equals(event.getPropertyName())) {
            // The cache is emptied at once, but the rebind is posted to the UI thread.
            refreshPage(null);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPage(true, true);
                }
            });
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_movie_view;
    }

    @Override
    public boolean isPreloadEnabled() {
        return false;
    }

    @Override
    public int getPageViewId() {
        return R.id.ListViewMovies;
    }

    @Override
    public int getTitleId() {
        return R.id.textViewMovieEmpty;
    }

    @Override
    public void bindPage(View view, boolean isPicons, int position, boolean current) {
        RecyclerView pageView;
        RecyclerView.Adapter adapter;

        // Different layout for the "All" page
        int resId = R.layout.listitem_movie;
        // The "All" page at position 1 uses the search item layout; every other page uses the
        // plain movie row.
        if (position == 1) {
            resId = R.layout.listitem_movie_search;
        }

        // Get the adapter and show the page
        pageView = (RecyclerView) view;
        adapter = pageView.getAdapter();

        // Reuse a cached adapter if the view has none
        if (adapter == null && adapterCache.containsKey(position) && !isPicons) {
            adapter = adapterCache.get(position);
            if (titleViews.get(position) != null) {
                titleViews.get(position).setVisibility(View.GONE);
            }
        }

        // Adapter already existing - just reload the data
        if (adapter != null && !isPicons) {
            // Save scroll position
            ((StatefulRecyclerView) pageView).onSaveInstanceState();

            // Refresh list data
            ((MovieListAdapter) adapter).refreshView();

            ((MovieListAdapter) adapter).loadFirstVisiblePage(null, null, current);
        } else { // Adapter not existing: create a new one and cache it
            // The new adapter replaces any cache entry for this position.
            adapter = createAdapter(pageView, position, resId, current, activity, dataSource, null, "Movies", true, false, null, this);

            adapterCache.put(position, adapter);
        }
        // Must point at the adapter now bound, because getCurrent and getFragment read this map.
        fragments.put(position, (EpgView) adapter);
        // Each bind installs a new layout manager before the adapter is attached.
        pageView.setLayoutManager(new StatefulLayoutManager(activity));
        pageView.setAdapter(adapter);

        // Fixed size is off and the item animator is removed for every bound page.
        pageView.setHasFixedSize(false);
        pageView.setItemAnimator(null);

        bindFab(view, pager);
        // The guard keeps repeated binds from stacking divider decorations.
        if (pageView.getItemDecorationCount() == 0) {
            pageView.addItemDecoration(
                    new DividerItemDecoration(pageView.getContext(), DividerItemDecoration.VERTICAL));
        }
        if (getCurrent() != null) {
            // When the current list is inside a virtual folder, a bottom chip is requested for
            // closing it.
            if (((MovieListAdapter) getCurrent()).folderFilter != null && activity != null) {
                AppSettings.getInstanceWithContext(activity).firePropertyChange("SHOW_BOTTOM_CHIP", activity.getString(R.string.close_virtual_folder));
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // do nothing
    }

    @Override
    public void prepareData() {
        // Falls back to 3 pages while no locations are loaded; 4 locations give 6 pages (trash,
        // all and four locations), and the pager is notified only when the count changes.
        int newCount = 3;
        if (locations != null) {
            newCount = locations.pathHistory.size() + 2;
        }
        if (newCount != count) {
            count = newCount;
            notifyDataSetChanged();
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // An open virtual folder on the page being left is closed before the switch.
        if (getCurrent() != null && getCurrent() instanceof MovieListAdapter) {
            if (((MovieListAdapter) getCurrent()).folderFilter != null) {
                ((MovieListAdapter) getCurrent()).closeVirtualFolder();
            }
        }
        super.setCurrentItem(item, smoothScroll);
        // After the switch, a page with no items is loaded through scrollTo with the new index.
        if (getCurrent() != null && getCurrent().getCount() == 0) {
            getCurrent().scrollTo(item);
        }
    }
}

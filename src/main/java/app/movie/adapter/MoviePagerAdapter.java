/*
 * Pager adapter for the movie screen. Page 0 lists all movies, and each later page n lists the
 * location at index n-1 of the loaded path history. The static selectedPage carries the selected
 * page across adapter instances, and refresh, title lookup and event handling all read it.
 * Settings property events update the movie counts, the location list and the filter, or make
 * pages reload their lists through scrollTo. The constructor loads the locations, then sizes the
 * pager through prepareData, and only then registers for events.
 */
package app.movie.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.PathHistory;
import app.data.Score;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.single.EpgSingleFragment;
import app.task.PathFlagAction;
import app.task.RecordingsUpdateTask;
import app.task.Task;
import app.task.TaskManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

public class MoviePagerAdapter extends BaseEpgPagerAdapter implements PropertyChangeListener {


    /**
     * Set from MOVIES_COUNT_ALL events; its rank field is used as the movie total in
     * getCountLabel.
     */
    public Score allMoviesCount = null;

    /**
     * Page n (n >= 1) shows pathHistory.get(n-1); the field is replaced wholesale on
     * LOCATIONS_DATA_AVAILABLE.
     */
    public PathHistory locationList = null;

    /**
     * Static, so the selection survives a new adapter: it is passed to the base constructor as the
     * start position and kept in step by setCurrentIndex.
     */
    public static int selectedPage = 0;

    /**
     * Keyed by the Score's own count field from MOVIES_COUNT_OTHER events, while the label helpers
     * look up position-1, so a page's entry is expected under its location index.
     */
    public final Map<Integer, Score> moviesCountByPage = new HashMap<>();

    public final MovieFragment movieFragment;


    public MoviePagerAdapter(Activity activity, MovieFragment host) {
        super(activity, host, selectedPage);
        this.movieFragment = host;
        // Loaded before prepareData so that the first page count already reflects the locations.
        locationList = AppSettings.getInstanceWithContext(activity).loadFiles(true, false, null);
        prepareData();

        // Registers only after locationList and the page count are set up, so the handlers start
        // from a loaded state.
        AppSettings.getInstanceWithContext(activity).addPropertyListener(this);
    }


    @Override
    public int getLayoutId() {
        return R.layout.fragment_player_movie_view;
    }

    @Override
    public int getPageViewId() {
        return R.id.ListViewMovies;
    }

    @Override
    public boolean isPreloadEnabled() {
        return false;
    }


    @Override
    public int getTitleId() {
        return R.id.textViewMovieEmpty;
    }


    /**
     * Acts only when db is true. It queues a location update first and then a movie update scoped
     * to the selected page: everything for page 0, otherwise the single matching location.
     */
    @Override
    public void refresh(boolean db) {
        if (!db)
            return;

        TaskManager.getInstance(activity).addTask(new PathFlagAction("Location Update", Task.Priority.NORMAL, false, null, true));
        if (selectedPage == 0)
            TaskManager.getInstance(activity).addTask(new RecordingsUpdateTask("Movie Update All", Task.Priority.NORMAL, null, true));
        else {
            // Reloads the path history rather than trusting the field, so the location matches
            // what is currently stored.
            PathHistory locationList = AppSettings.getInstanceWithContext(DreamFragment.mainActivity).loadFiles(true, false, null);

            // Guards index selectedPage-1; for example, selectedPage 3 needs at least 3 paths and
            // updates pathHistory.get(2), otherwise no movie task is queued.
            if ((locationList != null) && (locationList.pathHistory != null) && (locationList.pathHistory.size() > selectedPage - 1)) {
                String location = locationList.pathHistory.get(selectedPage - 1);
                TaskManager.getInstance(activity).addTask(new RecordingsUpdateTask("Movie Update " + location, Task.Priority.NORMAL, location, false));
            }
        }
    }


    @Override
    public CharSequence getPageTitle(int position) {

        // Positions past the location list, and any exception while building the title, leave an
        // empty title.
        String ret = "";
        try {
            String titleAdd = "";

            // Only the selected page shows its list adapter's non-empty filter, appended as "
            // (filter)".
            if (position == selectedPage) {
                if ((getCurrent() != null) && (((MovieListViewAdapter) getCurrent()).filter != null) && (((MovieListViewAdapter) getCurrent()).filter.length() > 0)) {
                    titleAdd = " (" + ((MovieListViewAdapter) getCurrent()).filter + ")";
                }
            }

            if (position == 0) {
                ret = activity.getString(R.string.all) + titleAdd;
            }
            else if ((locationList != null) && (locationList.pathHistory.size() > position - 1)) {
                ProfilePreferences prefs = ProfilePreferences.initialize(activity);
                String prefKey = prefs.resolveKey("check_shortpath");
                // The preference defaults to true (the last-segment form). When it is off, the
                // path is shown relative to the movie directory: with topDir "/hdd/movie" and path
                // "/hdd/movie/series/a/", the steps give "/series/a/", then "/series/a", then
                // "series/a".
                if (!prefs.getPrefs().getBoolean(prefKey, true)) {
                    // Show the path relative to the movie directory
                    String topDir = AppSettings.getInstanceWithContext(activity).getMovieDir(false);
                    ret = locationList.pathHistory.get(position - 1).replace(topDir, "").replace(topDir + "/", "");
                    if (ret.endsWith("/"))
                        ret = ret.substring(0, ret.length() - 1);
                    if (ret.contains("/"))
                        ret = ret.substring(ret.indexOf("/") + 1);
                } else {
                    // Show only the last path segment
                    ret = PathHistory.stripPrefix(PathHistory.withTrailingSlash(locationList.pathHistory.get(position - 1), false), AppSettings.getInstanceWithContext(activity).getMovieDir(false), "");
                    // Keeps only the text after the last slash, so "series/a" becomes "a".
                    if (ret.contains("/")) {
                        ret = ret.substring(ret.lastIndexOf("/") + 1);
                    }
                }

                // An empty result, such as a path equal to the movie directory in the relative
                // branch, falls back to the default location label.
                if ((ret == null) || (ret.trim().length() == 0))
                    ret = activity.getString(R.string.location_default) + titleAdd;
                else
                    ret += titleAdd;
            }
        } catch (Exception e) {
            AppSettings.logError("Exception", e);
            ret = "";
        }

        return ret;
    }

    @Override
    public int getPosition() {
        return selectedPage;
    }


    /**
     * Keeps the instance index and the static selection in step; getPosition and the event
     * handlers read selectedPage.
     */
    @Override
    public void setCurrentIndex(int index) {
        this.currentIndex = index;
        selectedPage = index;
    }


    /**
     * Looks up key position-1, so page 0 reads key -1. It appends " GB" to the Score label, or
     * returns "" when no count has arrived for that page.
     */
    public String getSizeLabel(int position) {

        if (moviesCountByPage.get(position - 1) != null) {
            return moviesCountByPage.get(position - 1).getLabel() + " GB";
        }
        return "";
    }


    /**
     * Uses rank as the count, and the singular form only for exactly 1, so a rank of 0 gives "0 "
     * plus the plural.
     */
    public String getCountLabel(String singular, String plural) {
        if (allMoviesCount != null) {
            if (allMoviesCount.rank == 1)
                return allMoviesCount.rank + " " + singular;
            else
                return allMoviesCount.rank + " " + plural;
        }
        return "";
    }

    public String getCountLabelForPage(int position, String singular, String plural) {

        // Same rule as getCountLabel, but for the page's entry under key position-1.
        if (moviesCountByPage.get(position - 1) != null) {

            if (moviesCountByPage.get(position - 1).rank == 1)
                return moviesCountByPage.get(position - 1).rank + " " + singular;
            else
                return moviesCountByPage.get(position - 1).rank + " " + plural;

        }
        return "";
    }


    @Override
    public void onPageSelected(int position) {
    }


    /**
     * Builds a fresh list adapter on every bind, using the item layout with search for page 0.
     * convertView must be a ListView, which is the view named by getPageViewId.
     */
    @Override
    public void bindPage(View convertView, boolean reload, final int position, boolean initilize) {
        MovieListViewAdapter adapter = null;
        int layout = 0;

        if (position == 0)
            layout = R.layout.listitem_movie_search_player;
        else
            layout = R.layout.listitem_movie_player;

        adapter = new MovieListViewAdapter(activity, layout, null,
                new String[]{}, new int[]{}, 0, activity, movieFragment, convertView, null, null, titleViews.get(position), true, false, "MovieList");

        // Registers the adapter, or replaces an earlier one, under its position so that getCurrent
        // and getFragment find it for later reloads.
        fragments.put(position, adapter);
        ListView listView = (ListView) convertView;
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });

        bindFab(convertView, pager);
    }


    @Override
    public void prepareData() {
        // With no location list the pager still shows two pages; otherwise it shows one page per
        // location plus the all page, so 3 locations give 4 pages.
        int count = 2;
        if ((locationList != null) && (locationList.pathHistory != null))
            count = locationList.pathHistory.size() + 1;

        // Notifies the pager only when the count actually changes.
        if (count != this.count) {
            this.count = count;
            notifyDataSetChanged();
        }
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        if ("MOVIE_DATA_AVAILABLE".equals(event.getPropertyName())) {
            // Runs on the UI thread because it touches the lists. It reloads the selected page and
            // also its neighbours within 0..count-1, so adjacent pages the pager keeps alive show
            // the new data.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AppSettings.getInstanceWithContext(activity).firePropertyChange("REFRESH_FINISHED",
                            EpgSingleFragment.class.toString());
                    if ((getCurrent() != null)) {
                        if ((selectedPage - 1 >= 0) && (getFragment(selectedPage - 1) != null))
                            getFragment(selectedPage - 1).scrollTo(selectedPage - 1);
                        getCurrent().scrollTo(selectedPage);
                        if ((selectedPage + 1 < count) && (getFragment(selectedPage + 1) != null))
                            getFragment(selectedPage + 1).scrollTo(selectedPage + 1);
                    }
                }
            });
        } else if ("MOVIES_COUNT_ALL".equals(event.getPropertyName())) {
            allMoviesCount = (Score) event.getNewValue();
            // Every count event is followed by MOVIES_COUNT_REFRESHED so listeners can redraw
            // their count labels.
            AppSettings.getInstanceWithContext(activity).firePropertyChange("MOVIES_COUNT_REFRESHED",
                    null);
        } else if ("MOVIES_COUNT_DEFAULT".equals(event.getPropertyName())) {
            Score defaultMoviesCount = (Score) event.getNewValue();
            AppSettings.getInstanceWithContext(activity).firePropertyChange("MOVIES_COUNT_REFRESHED",
                    null);
        } else if ("MOVIES_COUNT_TRASH".equals(event.getPropertyName())) {
            Score trashMoviesCount = (Score) event.getNewValue();
            AppSettings.getInstanceWithContext(activity).firePropertyChange("MOVIES_COUNT_REFRESHED",
                    null);
        } else if ("MOVIES_COUNT_OTHER".equals(event.getPropertyName())) {
            // The Score's count field is the map key; its rank is the movie number the labels
            // read.
            moviesCountByPage.put(((Score) (event.getNewValue())).count, (Score) event.getNewValue());
            AppSettings.getInstanceWithContext(activity).firePropertyChange("MOVIES_COUNT_REFRESHED",
                    null);
        } else if ("LOCATIONS_DATA_AVAILABLE".equals(event.getPropertyName())) {
            // The field is set on the calling thread, while the page count is recomputed and the
            // pager notified on the UI thread.
            locationList = (PathHistory) event.getNewValue();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    prepareData();
                    notifyDataSetChanged();
                }
            });
        } else if ("MOVIE_FILTER_TAG".equals(event.getPropertyName())) {

            String filter = (String) event.getNewValue();

            if (((getCurrent() != null) && (getCurrent() instanceof MovieListViewAdapter))) {

                String currentFilter = ((MovieListViewAdapter) getCurrent()).filter;

                boolean differentFilter = false;

                // Null-aware comparison: the filter is reapplied and the page reloaded only when
                // the value really changes, including a change to or from null.
                if ((currentFilter == null) && (filter != null))
                    differentFilter = true;
                else if ((currentFilter != null) && (filter == null))
                    differentFilter = true;
                else if ((currentFilter != null) && (filter != null) && (!currentFilter.equals(filter)))
                    differentFilter = true;

                if (differentFilter) {
                    ((MovieListViewAdapter) getCurrent()).filter = filter;
                    getCurrent().scrollTo(selectedPage);
                }
            }

        } else if ("MOVIE_DELETED".equals(event.getPropertyName())) {
            // Reloads both the current page and the all-movies page, which also lists the deleted
            // movie.
            if (getCurrent() != null) {
                getCurrent().scrollTo(selectedPage);
                if ((getFragment(0) != null)) {
                    getFragment(0).scrollTo(0);
                }
            }
        } else if ("MOVIE_LOCATION_CURSOR_REFRESH".equals(event.getPropertyName())) {
            if (getCurrent() != null) {
                getCurrent().scrollTo(selectedPage);
            }
        } else if ("VIEWSETTINGS_CHANGED".equals(event.getPropertyName())) {
            // Reloads pages only while the movie fragment is the active screen.
            if (isCurrentClass(MovieFragment.class.getName())) {
                // Reload pages
                showPage(true, true);
            }
        }
    }

}

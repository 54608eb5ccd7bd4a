/*
 * Shows the movie list as a ViewPager whose page 0 holds all movies and whose page n holds the
 * location at position n - 1, with a folder tree and a breadcrumb bar for moving between pages.
 * The static currentPage is the shared cursor: tree clicks, breadcrumb clicks, the "all" buttons
 * and pager swipes all write it, then move both the ViewPager and pagerAdapter7 to it.
 * onCreateView must run first, because it sets rootView, viewPager, pagerAdapter7 and
 * folderLocations, which every other method reads. Property events from AppSettings refresh the
 * title, toggle tree nodes, or rebuild the adapter when locations change.
 */
package app.movie.adapter;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.github.johnkil.print.PrintConfig;
import com.github.johnkil.print.PrintView;
import com.google.android.gms.ads.AdView;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import de.zenrotec.dreamepg.treeview.IconTreeItemHolder;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.tvh.player.R;

import app.task.RecordingsUpdateTask;
import app.task.Task;
import app.task.TaskManager;
import app.dialog.DreamFragment;
import app.data.Folder;
import app.billing.ProfilePreferences;
import app.dialog2.LocationsDialog;
import app.epg.list.BaseEpgPagerAdapter;
import app.billing.AdManager;
import app.spinner.LocationTreeManager;
import app.data.Program;
import app.enigma2.AppSettings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MovieFragment extends DreamFragment implements PropertyChangeListener {
    /**
     * Static, so the selected page outlives the fragment instance and is restored in onCreateView.
     * Both showTree and updateTitle read location position currentPage - 1.
     */
    public static int currentPage;
    /**
     * -1 means not yet loaded; onCreateView then reads it from the "movie_sort" preference.
     * onPageChanged overwrites it and getTabIndex reports it.
     */
    public static int sortOrder = -1;
    /**
     * Only ever reset to false, in onViewCreated.
     */
    public static boolean treeExpandedMode;

    public ViewPager viewPager;

    public View rootView;
    public View treeContainerView;
    /**
     * Recreated on every showTree call; rootNode is the new root, or null when there are no
     * locations.
     */
    public AndroidTreeView treeView;
    public TreeNode rootNode;
    /**
     * Set by addTreeNode to the node whose depth matches the target depth, so showTree can expand
     * down to it.
     */
    public TreeNode selectedNode;
    /**
     * Guards hideTree, showTree, adjustTreeHeight and tree clicks, so each of them acts only in
     * the matching state.
     */
    public boolean treeVisible = false;

    public LocationTreeManager folderLocations;

    /**
     * Replaced with a new adapter on LOCATIONS_CHANGED, so code must not keep an old reference to
     * it.
     */
    public MoviePagerAdapter pagerAdapter7 = null;

    /**
     * Returning true consumes the long press and does nothing else.
     */
    public TreeNode.TreeNodeLongClickListener treeLongClickListener = new TreeNode.TreeNodeLongClickListener() {
        @Override
        public boolean onLongClick(TreeNode node, Object value) {
            return true;
        }
    };

    public TreeNode.TreeNodeClickListener treeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            final IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) value;

            // Clicks are ignored while the tree is hidden. Disabled items act as groups and toggle
            // their whole subtree. Other items navigate to page badge + 1, offset by one because
            // page 0 is the all-movies page.
            if (treeVisible)
                if (item.disabled) {
                    // Expand recursive
                    if (item.node.isExpanded()) {
                        treeView.collapseNode(item.node);
                    } else {
                        folderLocations.expandRecursive(treeView, item.node, false);
                    }
                } else {
                    int newPage = item.badge + 1;
                    // Navigation is skipped when that page is already shown, but the tree is
                    // hidden in both cases.
                    if (viewPager.getCurrentItem() != newPage) {
                        currentPage = newPage;
                        viewPager.setCurrentItem(currentPage);
                        pagerAdapter7.setCurrentItem(currentPage, false);
                    }
                    hideTree();
                }
        }
    };
	public AdView adView;

    /**
     * Last refresh time in milliseconds for each page index. It is an instance field, so a new
     * fragment instance starts empty and refreshes again.
     */
    public Map<Integer, Long> refreshTimestamps = new HashMap<Integer, Long>();


    @Override
    public void refreshData() {
        // Forces a reload through the adapter.
        pagerAdapter7.refresh(true);
    }

    @Override
    public void onPageChanged(int index) {
        // The index is stored even when no reload follows. A reload happens only when the adapter
        // has a current page and the list adapter's static sortOrder differs from the index.
        sortOrder = index;

        BaseEpgPagerAdapter b = pagerAdapter7;
        if (b.getCurrent() != null && MovieListViewAdapter.sortOrder != index) {
            b.getCurrent().setDay(index);
            b.loadPages(false);
        }
    }

    @Override
    public void refreshActionBar() {
        // Pauses the adapter's current page.
        pagerAdapter7.pauseCurrent();
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.movies);
    }

    /**
     * Recursively adds childLocation under newNode. The label is the default-location text for the
     * default movie directory, the full path on the top level (resolveParent), and the short name
     * deeper down. Here the currentPage parameter shadows the static field and holds a target
     * depth, not a page index.
     */
    public final void addTreeNode(final Folder childLocation, TreeNode newNode, View container, String defaultValue, String defaultValueHdd, boolean resolveParent, int currentPage) {
        final String label = defaultValue.equals(childLocation.path) ? defaultValueHdd : resolveParent ? childLocation.path : childLocation.getName();

        // Last child that contains the selected folder
        Folder deepChild = null;
        // Finds the last child whose subtree holds the target depth, so it can be inserted first.
        // Example: with children A, B, C where only B leads to the target, the order becomes B, A,
        // C.
        for (Folder newChild : childLocation.children) {
            if (containsFolder(newChild, currentPage)) {
                deepChild = newChild;
            }
        }

        int icon = R.string.ic_folder;

        if (childLocation.depth == currentPage)
            icon = R.string.ic_folder_sel;

        // The folder flag is checked last, so its icon overrides the selected-folder icon.
        if (childLocation.folder)
            icon = R.string.ic_support_folder;

        IconTreeItemHolder.IconTreeItem tree = new IconTreeItemHolder.IconTreeItem(icon, childLocation.path, label, childLocation.depth, container, childLocation.folder);
        TreeNode parentNode = new TreeNode(tree);

        // Back-reference used by the click listener and the TREE_ARROW_CLICK handler to expand or
        // collapse this node.
        tree.node = parentNode;

        newNode.addChildren(parentNode);

        if (deepChild != null) {
            addTreeNode(deepChild, parentNode, container, defaultValue, defaultValueHdd, false, currentPage);
        }

        // When deepChild is null, equals(null) is false under the equals contract, so every child
        // is added here.
        for (Folder newChild : childLocation.children) {
            if (!newChild.equals(deepChild))
                addTreeNode(newChild, parentNode, container, defaultValue, defaultValueHdd, false, currentPage);
        }

        // Set after the children are added, so an ancestor with the matching depth overwrites any
        // match found below it.
        if (childLocation.depth == currentPage)
            selectedNode = parentNode;
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    /**
     * Shrinks the container back to one 40dp row before hiding it and brings back the top bar.
     */
    public final void hideTree() {
        if (treeVisible) {
            int height = AppSettings.dpToPx(40);
            rootView.findViewById(R.id.treecontainer).getLayoutParams().height = height;

            rootView.findViewById(R.id.topcontainer).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.treenavigation).setVisibility(View.GONE);
            rootView.findViewById(R.id.treecontainer).setVisibility(View.GONE);

            treeVisible = false;
        }
    }

    /**
     * Static, and takes the fragment explicitly. Page 0 targets depth 0; any other page targets
     * the depth of the location at position currentPage - 1, or 0 if that lookup gives null. The
     * old tree is removed and rebuilt from scratch each time.
     */
    public static void showTree(MovieFragment f) {
        if (!f.treeVisible) {
            Folder parent = null;
            if (currentPage != 0) {
                parent = f.folderLocations.findLocation(f.folderLocations.getLocationAtPosition(currentPage - 1));
            }
            int currentLocation = 0;

            if (parent != null)
                currentLocation = parent.depth;

            if (f.folderLocations.locations != null) {
                if (f.treeView != null) {
                    f.treeView.removeNode(f.rootNode);
                    ((RelativeLayout) f.rootView.findViewById(R.id.treecontainer)).removeAllViews();
                }

                final View container = f.rootView.findViewById(R.id.treecontainer);
                f.rootNode = TreeNode.root();

                // Movie directory path compared against each location so the default one gets a
                // friendly label.
                String defaultValue = AppSettings.getInstanceWithContext(f.mainActivity).getMovieDir(true);
                String defaultValueHdd = f.mainActivity.getString(R.string.location_default);

                for (Folder childLocation : f.folderLocations.locations) {
                    f.addTreeNode(childLocation, f.rootNode, container, defaultValue, defaultValueHdd, true, currentLocation);
                }

                f.treeView = new AndroidTreeView(f.getActivity(), f.rootNode);
                f.treeView.setDefaultAnimation(false);
                f.treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
                f.treeView.setDefaultViewHolder(IconTreeItemHolder.class);
                f.treeView.setDefaultNodeClickListener(f.treeClickListener);
                f.treeView.setDefaultNodeLongClickListener(f.treeLongClickListener);
                // Auto-toggle is off because treeClickListener decides between expanding a group
                // and navigating.
                f.treeView.setUseAutoToggle(false);

                f.treeContainerView = f.treeView.getView();
                ((RelativeLayout) f.rootView.findViewById(R.id.treecontainer)).addView(f.treeContainerView);
            } else {
                f.rootNode = null;
            }

            // With no locations, rootNode is null and the tree stays hidden.
            if (f.rootNode != null) {
                if (f.selectedNode != null)
                    f.folderLocations.expandToNode(f.treeView, f.selectedNode);

                // Must be set before adjustTreeHeight, which returns early while the tree is not
                // visible.
                f.treeVisible = true;

                f.adjustTreeHeight();

                f.rootView.findViewById(R.id.topcontainer).setVisibility(View.GONE);
                f.rootView.findViewById(R.id.treenavigation).setVisibility(View.VISIBLE);
                f.rootView.findViewById(R.id.treecontainer).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Depth-first search that returns true if location or any descendant has the given depth.
     * Example: A(depth 1) holding B(depth 4) gives true for 4 and for 1.
     */
    public final boolean containsFolder(Folder location, int depth) {
        for (Folder folder : location.children) {
            if (folder.depth == depth)
                return true;

            if (containsFolder(folder, depth))
                return true;
        }

        return location.depth == depth;
    }

    /**
     * Counts rows on screen: every node in the list, plus, recursively, the children of each
     * expanded node. Example: 3 roots, one of them expanded with 2 collapsed children, gives 5.
     */
    public final int countExpandedNodes(List<TreeNode> treeNodes) {
        int count = treeNodes.size();
        for (TreeNode node : treeNodes) {
            if (node.isExpanded()) {
                count += countExpandedNodes(node.getChildren());
            }
        }

        return count;
    }

    /**
     * Rebuilds the breadcrumb bar from sub, split on ">", with an arrow icon between segments. The
     * last segment opens the tree and is bold only when there are several segments. Earlier
     * segments navigate up. On page 0 location is null, but there is a single segment, so only the
     * tree-opening branch is used.
     */
    public void updateBreadcrumbs(String sub, final String location) {
        HorizontalScrollView scrollView = null;
        String[] folders = sub.split(">");

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.folderContainer);
        final int count = folders.length;
        int i = 0;

        layout.removeAllViews();

        for (String current : folders) {
            if (i > 0) {
                int padding = AppSettings.dpToPx(4);

                PrintView arrow = new PrintView(mainActivity);
                arrow.setPadding(padding, 4, padding, 0);
                arrow.setIconFont("fonts/material-icon-font.ttf");
                arrow.setIconTextRes(R.string.ic_arrow_right);
                arrow.setIconColor(getResources().getColor(R.color.white));
                arrow.setIconSizeDp(20);
                layout.addView(arrow);
            }

            TextView locationButton = new TextView(mainActivity);
            locationButton.setText(current);
            locationButton.setTextColor(getResources().getColor(R.color.white));
            locationButton.setMaxLines(1);
            locationButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

            if (i == count - 1) {
                if (count > 1)
                    locationButton.setTypeface(null, Typeface.BOLD);

                locationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTree(MovieFragment.this);
                    }
                });
            } else {
                // Create click listener
                final int level = i;
                locationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Walks up the parent chain from the current location. A segment at level
                        // i takes count - i - 2 further steps after the first lookup. For example,
                        // with 3 segments, tapping the first one does 1 + 1 lookups. A broken
                        // chain falls back to opening the tree.
                        Folder parent = folderLocations.findParent(location);
                        for (int i = count - level - 2; i > 0; i--) {
                            if (parent != null)
                                parent = folderLocations.findParent(parent.path);
                        }
                        if (parent != null) {
                            // Same depth + 1 page mapping as the tree click uses.
                            currentPage = parent.depth + 1;
                            viewPager.setCurrentItem(currentPage);
                            pagerAdapter7.setCurrentItem(currentPage, false);
                        } else
                            showTree(MovieFragment.this);
                    }
                });
            }

            layout.addView(locationButton);
            i++;
        }

        scrollView = (HorizontalScrollView) rootView.findViewById(R.id.horizontalScrollViewButtons);

        final HorizontalScrollView finalScrollView = scrollView;

        // Posted, so the scroll runs after the new children are laid out and fullScroll can reach
        // the right end.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                finalScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset because a recreated view starts with the tree hidden.
        treeVisible = false;
        rootView = inflater.inflate(R.layout.fragment_player_movie, container, false);

        boolean refresh = false;

        try {
            // A font setup failure is logged and is not fatal.
            PrintConfig.initDefault(mainActivity.getAssets(), "fonts/material-icon-font.ttf");
        } catch (Exception ex) {
            AppSettings.logError("Exception", ex);
        }

        AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);
        setTitleIndicator((CustomTitlePageIndicator) rootView.findViewById(R.id.titles_movie));

        if (sortOrder == -1) {
            try {
                // The preference is stored as a string; a missing or non-numeric value falls back
                // to 3.
                sortOrder = Integer.valueOf(ProfilePreferences.initialize(mainActivity).getStringPref("movie_sort", "3"));
            } catch (Exception ex) {
                sortOrder = 3;
            }
        }

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_movie);
        pagerAdapter7 = new MoviePagerAdapter(mainActivity, this);

        // The adapter gets the page before it is attached, so its first load targets the restored
        // page.
        pagerAdapter7.setCurrentItem(currentPage, false);

        viewPager.setAdapter(pagerAdapter7);

        viewPager.setCurrentItem(currentPage);

        titleIndicator.setViewPager(viewPager);

        final PrintView folderIconView = (PrintView) rootView.findViewById(R.id.icon_folder);
        folderIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTree(MovieFragment.this);
            }
        });

        // A swipe or tap on the indicator updates the shared page, the title, and the adapter,
        // which gets true here while programmatic jumps pass false.
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPage = position;

                updateTitle();

                pagerAdapter7.setCurrentItem(position, true);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        rootView.findViewById(R.id.icon_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideTree();
            }
        });

        rootView.findViewById(R.id.icon_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentPage = 0;

                viewPager.setCurrentItem(0);
                pagerAdapter7.setCurrentItem(0, false);

                hideTree();
            }
        });

        rootView.findViewById(R.id.textview_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentPage = 0;

                viewPager.setCurrentItem(0);
                pagerAdapter7.setCurrentItem(0, false);

                hideTree();
            }
        });

        // Trash entries are always hidden in this view.
        rootView.findViewById(R.id.icon_trash).setVisibility(View.GONE);
        rootView.findViewById(R.id.textview_trash).setVisibility(View.GONE);

        rootView.findViewById(R.id.icon_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideTree();

                // Closes the tree and opens the locations dialog. Failures from show are
                // swallowed, so the click just does nothing.
                LocationsDialog locationsDialog = new LocationsDialog();
                locationsDialog.hostActivity = mainActivity;
                try {
                    locationsDialog.show(getFragmentManager(), "fragment_recordingpath_dialog");
                } catch (Exception ex) {
                }
            }
        });

        rootView.findViewById(R.id.textview_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideTree();

                LocationsDialog locationsDialog = new LocationsDialog();
                locationsDialog.hostActivity = mainActivity;
                try {
                    locationsDialog.show(getFragmentManager(), "fragment_recordingpath_dialog");
                } catch (Exception ex) {
                }
            }
        });		
		
		// Fills the ad layout with a banner and keeps the returned AdView.
		adView = AdManager.getInstance().showBanner("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", (LinearLayout) rootView.findViewById(R.id.adViewLayout), mainActivity);
		
        folderLocations = new LocationTreeManager(mainActivity, false);

        AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);

		updateTitle();

        // Page 0 never triggers a refresh. Any other page refreshes on its first visit, then only
        // when more than 5 minutes (300000 ms) have passed since it was recorded. Example:
        // recorded at t, a revisit at t+4 minutes does not refresh and one at t+6 minutes does.
        int tab = currentPage;

        long lastRefresh = new Date().getTime();

        long minutes = 5;

        if (tab != 0) {
            if (!refreshTimestamps.containsKey(tab)) {
                refreshTimestamps.put(tab, lastRefresh);
                AppSettings.log("REFRESH NEEDED", false, false, false);
                refresh = true;
            } else {
                long delta = lastRefresh - refreshTimestamps.get(tab);

                if (delta > 1000 * 60 * minutes) {
                    refreshTimestamps.put(tab, lastRefresh);
                    AppSettings.log("REFRESH NEEDED", false, false, false);
                    refresh = true;
                }
            }
        }

		if (refresh)
			pagerAdapter7.refresh(true);

        // Every view creation queues a background update of all recordings with normal priority.
        RecordingsUpdateTask task = new RecordingsUpdateTask("Movie Update All", Task.Priority.NORMAL, null, true);
        TaskManager.getInstance(getActivity()).addTask(task);


        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with addPropertyListener in onCreateView, so a fragment without a view stops
        // getting events.
        AppSettings.getInstanceWithContext(mainActivity).listeners.remove(this);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Swipe on the indicator stays off after start and after state restore.
        if (titleIndicator != null)
            titleIndicator.swipeEnabled = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (treeExpandedMode) {
            treeExpandedMode = false;
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (titleIndicator != null)
            titleIndicator.swipeEnabled = false;
    }

    /**
     * Strings are resolved on the calling thread, then the views are updated on the UI thread.
     * Page 0 shows the total size in GB and the count, and the "all" breadcrumb. Other pages show
     * that page's labels and the path of location currentPage - 1. Exceptions inside the runnable
     * are swallowed.
     */
    public void updateTitle() {
        try {
            final String plural = mainActivity.getString(R.string.files);
            final String singular = mainActivity.getString(R.string.file);

            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        TextView textviewSize = (TextView) rootView.findViewById(R.id.textview_size);

                        TextView textviewFiles = (TextView) rootView.findViewById(R.id.textview_files);

                        MoviePagerAdapter adapter = null;

                        if (pagerAdapter != null && pagerAdapter instanceof MoviePagerAdapter)
                            adapter = (MoviePagerAdapter) pagerAdapter;

                        if (currentPage == 0) {
                            if (adapter != null) {
                                // Size is left blank until the adapter has a total count.
                                textviewSize.setText(adapter.allMoviesCount != null ? "" + adapter.allMoviesCount.getLabel() + " GB" : "");
                                textviewFiles.setText(adapter.getCountLabel(singular, plural));
                            }

                            updateBreadcrumbs(mainActivity.getString(R.string.all), null);
                        } else {
                            if (adapter != null) {
                                textviewSize.setText(adapter.getSizeLabel(currentPage));
                                textviewFiles.setText(adapter.getCountLabelForPage(currentPage, singular, plural));
                            }

                            updateBreadcrumbs(folderLocations.getLocationPath(mainActivity.getString(R.string.location_default), AppSettings.getInstanceWithContext(mainActivity).getMovieDir(false), currentPage - 1), folderLocations.getLocationAtPosition(currentPage - 1));
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception ex) {
            AppSettings.logError("Exception in updateTitlePageTitle", ex);
        }
    }


    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Events are dispatched by property name. LOCATIONS_TREE_DATA_AVAILABLE is accepted and
        // ignored.
        if ("MOVIES_COUNT_REFRESHED".equals(event.getPropertyName())) {
            updateTitle();
        } else if ("LOCATIONS_TREE_DATA_AVAILABLE".equals(event.getPropertyName())) {

        } else if ("TREE_ARROW_CLICK".equals(event.getPropertyName())) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // The new value is the item whose arrow was tapped. Only that node toggles,
                    // not its subtree, and the height is then recomputed for the new row count.
                    final IconTreeItemHolder.IconTreeItem value = (IconTreeItemHolder.IconTreeItem) event.getNewValue();

                    if (value.node.isExpanded()) {
                        treeView.collapseNode(value.node);
                    } else {
                        treeView.expandNode(value.node);
                    }

                    adjustTreeHeight();
                }
            });
        } else if ("LOCATIONS_ADDED".equals(event.getPropertyName())) {
            // The manager is replaced on the calling thread; the refresh and the page reload run
            // on the UI thread.
            folderLocations = new LocationTreeManager(mainActivity, false);

            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppSettings.getInstanceWithContext(mainActivity).refreshLocations(false);
                        pagerAdapter7.showPage(false, true);
                    }
                });
            }
        } else if ("LOCATIONS_CHANGED".equals(event.getPropertyName())) {
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // A full rebuild: the tree is hidden, new location and adapter objects are
                        // made, the pager is reattached at the stored page, and the title and
                        // indicator are redrawn.
                        AppSettings.getInstanceWithContext(mainActivity).refreshLocations(false);

                        hideTree();

                        pagerAdapter7.showPage(false, true);

                        folderLocations = new LocationTreeManager(mainActivity, false);

                        pagerAdapter7 = new MoviePagerAdapter(mainActivity, MovieFragment.this);
                        pagerAdapter7.setCurrentItem(currentPage, false);

                        viewPager.setAdapter(pagerAdapter7);
                        viewPager.setCurrentItem(currentPage);

                        titleIndicator.setViewPager(viewPager);

                        updateTitle();
                        redrawTitleIndicator();
                    }
                });
            }
        }
    }

    /**
     * Grows the tree container to one 40dp row per visible node. The height is capped at two
     * thirds of the content height, with a floor of 100 px, and the cap is rounded down to whole
     * rows. Example: with a 120 px row and 1900 px of content, the cap is 1266; 12 rows need 1440
     * px, and 1266 / 120 = 10 rows, so the height becomes 1200.
     */
    public void adjustTreeHeight() {
        if (treeVisible) {
            int height = (int) (AppSettings.getInstanceWithContext(mainActivity).getContentHeight() / 1.5);

            if (height < 100)
                height = 100;

            int visibleNodes = countExpandedNodes(rootNode.getChildren());
            int finalHeight = AppSettings.dpToPx(40) * visibleNodes;

            if (finalHeight >= height) {
                finalHeight = height / AppSettings.dpToPx(40);
                finalHeight = AppSettings.dpToPx(40) * finalHeight;
            }

            rootView.findViewById(R.id.treecontainer).getLayoutParams().height = finalHeight;
        }
    }

    @Override
    public Program getCurrentEvent() {
        // The current and all events both come from pagerAdapter7, so they follow an adapter
        // replacement.
        return pagerAdapter7.getCurrentChannel();
    }

    @Override
    public List<Program> getEvents() {
        return pagerAdapter7.getChannels();
    }

    @Override
    public int getTabIndex() {
        // The tab index reported is the sort order, not currentPage.
        return sortOrder;
    }
}

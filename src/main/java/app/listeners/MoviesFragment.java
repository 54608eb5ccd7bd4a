/*
 * Shows the recorded-movie browser: a ViewPager of movie lists, one page per tab, plus a
 * breadcrumb bar and a collapsible folder tree for picking a recording location. Tab 0 is the
 * trash, tab 1 is all movies, and tab 2 onward maps to location index selectedTab - 2, with tab 2
 * being the default movie directory. Tree clicks, breadcrumb clicks and the header buttons all set
 * the static selectedTab and then move both viewPager and mPagerAdapter6 to it. AppSettings
 * property events drive count refreshes, tree arrow toggles and full pager rebuilds when locations
 * change. onCreateView must run before any of these, because rootView, viewPager and
 * mPagerAdapter6 are created there.
 */
package app.listeners;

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
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import de.zenrotec.dreamepg.treeview.IconTreeItemHolder;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.autotimer.edit.PendingState;
import app.data.Program;
import app.data.Folder;
import app.dialog.DreamFragment;
import app.dialog2.LocationsDialog;
import app.enigma2.AppSettings;
import app.spinner.LocationTreeManager;
import app.timer.edit.TimerEditFragment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoviesFragment extends DreamFragment implements PropertyChangeListener {

	/**
	 * Static, so the chosen tab survives re-creation of the fragment; 2 opens the default location
	 * tab the first time.
	 */
	public static int selectedTab = 2;
	/**
	 * Set elsewhere to ask for pendingFolder's detail view; onViewCreated consumes it once and
	 * clears it.
	 */
	public static boolean reloadPending = false;
	public static Program pendingFolder = null;

    public View rootView;
    public ViewPager viewPager;
    public String filesLabel;
    public String fileLabel;
    public AndroidTreeView tView;
    public TreeNode rootNode;
    public LocationTreeManager mLocationManager;
    /**
     * Guards openLocationTree against building a second tree and lets hideTreeView and
     * adjustTreeHeight act only while the tree is on screen.
     */
    public boolean treeVisible = false;
    public View treeContainerView;
    /**
     * Filled by addTreeNodes with the node whose depth matches the current location, so
     * openLocationTree can expand the tree down to it.
     */
    public TreeNode selectedNode;
    /**
     * Maps a tab index to the time in milliseconds of its last automatic refresh; it lives on the
     * instance, so a new fragment starts with an empty map.
     */
    public Map<Integer, Long> lastRefreshTimes = new HashMap<Integer, Long>();

    /**
     * Replaced by a fresh adapter when LOCATIONS_CHANGED arrives, so listeners must read the field
     * each time and not keep an older reference.
     */
    public MoviePagerAdapter mPagerAdapter6 = null;

    /**
     * Rebuilds the location tree from scratch on each call, marks the current location, expands
     * down to it and swaps the top bar for the tree panel; it returns early if the tree is already
     * showing.
     */
    public static void openLocationTree(MoviesFragment mF) {
        if (mF.treeVisible)
            return;

        Folder currentLocation = null;
        // Only location tabs (2 and up) have a folder; for trash and all, selMax stays 0, so the
        // node with depth 0 is the one marked.
        if (mF.selectedTab != 0 && mF.selectedTab != 1)
            currentLocation = mF.mLocationManager.findLocation(mF.mLocationManager.getLocationAtPosition(mF.selectedTab - 2));

        int selMax = 0;
        if (currentLocation != null)
            selMax = currentLocation.depth;

        if (mF.mLocationManager.locations != null) {
            View container = null;
            // The old nodes and views are removed before rebuilding, otherwise a second tree view
            // would be stacked in the same container.
            if (mF.tView != null) {
                mF.tView.removeNode(mF.rootNode);
                container = mF.rootView.findViewById(R.id.treecontainer);
                ((RelativeLayout) container).removeAllViews();
            }
            container = mF.rootView.findViewById(R.id.treecontainer);

            mF.rootNode = TreeNode.root();

            String dir = AppSettings.getInstanceWithContext(mainActivity).getMovieDir(true);
            String locDefault = mainActivity.getString(R.string.location_default);
            for (Folder l : mF.mLocationManager.locations) {
                mF.addTreeNodes(l, mF.rootNode, container, dir, locDefault, true, selMax);
            }

            // The tree is given the fragment's own click listeners and auto-toggle is turned off,
            // so expanding and collapsing happens only through nodeClickListener and the
            // TREE_ARROW_CLICK event.
            mF.tView = new AndroidTreeView(mF.getActivity(), mF.rootNode);
            mF.tView.setDefaultAnimation(false);
            mF.tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
            mF.tView.setDefaultViewHolder(IconTreeItemHolder.class);
            mF.tView.setDefaultNodeClickListener(mF.nodeClickListener);
            mF.tView.setDefaultNodeLongClickListener(mF.nodeLongClickListener);
            mF.tView.setUseAutoToggle(false);

            mF.treeContainerView = mF.tView.getView();
            ((RelativeLayout) mF.rootView.findViewById(R.id.treecontainer)).addView(mF.treeContainerView);
        } else {
            // Without location data there is no tree, and the null root makes the method return
            // without showing the panel.
            mF.rootNode = null;
        }

        if (mF.rootNode == null)
            return;

        if (mF.selectedNode != null)
            mF.mLocationManager.expandToNode(mF.tView, mF.selectedNode);

        mF.treeVisible = true;

        // Must come after treeVisible is set, because adjustTreeHeight does nothing while the tree
        // is hidden.
        mF.adjustTreeHeight();

        mF.rootView.findViewById(R.id.topcontainer).setVisibility(View.GONE);
        mF.rootView.findViewById(R.id.treenavigation).setVisibility(View.VISIBLE);
        mF.rootView.findViewById(R.id.treecontainer).setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshData() {


        mPagerAdapter6.refresh(true);
    }

    @Override
    public void onPageChanged(int page) {
        // The page index is stored as the shared sort order, which getTabIndex reports back.
        sortOrder = page;

        // Pages reload only when the current page is a MovieListAdapter whose sort order differs
        // from the new one, so choosing the same order again does not reload.
        if (mPagerAdapter6.getCurrent() != null
                && mPagerAdapter6.getCurrent() instanceof MovieListAdapter
                && MovieListAdapter.sortOrder != page) {
            mPagerAdapter6.getCurrent().setDay(page);
            mPagerAdapter6.loadPages(false);
        }
    }

    /**
     * Acts only while the tree is visible: folder entries marked disabled toggle open or closed,
     * and any other entry switches to tab badge + 2 and closes the tree.
     */
    public TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {

            IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) value;
            if (treeVisible) {
                if (item.disabled) {
                    if (item.node.isExpanded())
                        tView.collapseNode(item.node);
                    else {

                        // Expands the whole subtree under the node, not just one level.
                        mLocationManager.expandRecursive(tView, item.node, false);
                    }

                } else {
                    int position = item.badge + 2;

                    // The pager is moved only when the target tab differs, but the tree is hidden
                    // in either case.
                    if (viewPager.getCurrentItem() != position) {
                        selectedTab = position;

                        viewPager.setCurrentItem(selectedTab);
                        mPagerAdapter6.setCurrentItem(selectedTab, false);
                    }

                    hideTreeView();
                }
            }
        }
    };

    @Override
    public void refreshActionBar() {

        mPagerAdapter6.pauseCurrent();
    }

    /**
     * Returns true so a long press is consumed and does nothing further.
     */
    public TreeNode.TreeNodeLongClickListener nodeLongClickListener = new TreeNode.TreeNodeLongClickListener() {
        @Override
        public boolean onLongClick(TreeNode node, Object value) {

            return true;
        }
    };

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.movies);
    }

    /**
     * Adds one tree node for location and then, depth first, nodes for all its descendants,
     * recording as selectedNode the node whose depth equals selMax.
     */
    public final void addTreeNodes(Folder location, TreeNode root, View container, String dir, String locDefault, boolean first, int selMax) {
        String locString;

        // Label choice: the default movie directory shows locDefault, a top-level entry (first ==
        // true) shows its full path, and a nested entry shows only its name.
        if (dir.equals(location.path))
            locString = locDefault;
        else {
            if (first)
                locString = location.path;
            else
                locString = location.getName();
        }

        TreeNode nodeDefault;

        Folder childToNotIterate = null;

        int icon = R.string.ic_folder;
        // If several children contain the selected depth, the last one found wins, because each
        // match overwrites the previous one.
        for (Folder child : location.children) {
            if (containsFolder(child, selMax)) {
                childToNotIterate = child;
            }
        }

        if (selMax == location.depth)
            icon = R.string.ic_folder_sel;

        // A location flagged as folder always gets the support-folder icon, even when it is the
        // selected one.
        if (location.folder)
            icon = R.string.ic_support_folder;

        IconTreeItemHolder.IconTreeItem treeItem = new IconTreeItemHolder.IconTreeItem(icon, location.path, locString, location.depth, container, location.folder);
        nodeDefault = new TreeNode(treeItem);
        treeItem.node = nodeDefault;
        root.addChildren(nodeDefault);

        // The branch holding the selected location is added first
        if (childToNotIterate != null)
            addTreeNodes(childToNotIterate, nodeDefault, container, dir, locDefault, false, selMax);

        for (Folder child : location.children) {
            // Skips the child that was already added first, so each child appears exactly once.
            if (childToNotIterate == null || !child.equals(childToNotIterate))
                addTreeNodes(child, nodeDefault, container, dir, locDefault, false, selMax);
        }

        if (location.depth == selMax)
            selectedNode = nodeDefault;
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    /**
     * Resets the container height to one 40 dp row before hiding it, then restores the top bar;
     * calling it while the tree is hidden does nothing.
     */
    public final void hideTreeView() {
        if (treeVisible) {
            View container = rootView.findViewById(R.id.treecontainer);
            container.getLayoutParams().height = AppSettings.dpToPx(40);

            rootView.findViewById(R.id.topcontainer).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.treenavigation).setVisibility(View.GONE);
            rootView.findViewById(R.id.treecontainer).setVisibility(View.GONE);

            treeVisible = false;
        }
    }

    /**
     * Depth-first check that returns true as soon as folder itself or any descendant has depth
     * equal to expandStar.
     */
    public final boolean containsFolder(Folder folder, int expandStar) {
        for (Folder child : folder.children) {
            if (child.depth == expandStar)
                return true;

            if (containsFolder(child, expandStar))
                return true;
        }

        if (folder.depth == expandStar)
            return true;

        return false;
    }

    /**
     * Counts visible rows: every node in the list, plus the rows under each expanded node. Three
     * top-level nodes with one expanded holding two children give 3 + 2 = 5.
     */
    public final int countExpandedNodes(List<TreeNode> children) {
        int total = children.size();
        for (TreeNode node : children) {
            if (node.isExpanded()) {
                total += countExpandedNodes(node.getChildren());
            }
        }

        return total;
    }

    /**
     * Draws one TextView per ">"-separated segment of location, with arrow icons between them, and
     * wires each segment to navigate upward or to open the tree.
     */
    public void buildBreadcrumb(String location, final String locAtPos) {

        String[] breadcrumbs;
        breadcrumbs = location.split(">");

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.folderContainer);

        final int count = breadcrumbs.length;
        linearLayout.removeAllViews();

        int i = 0;

        for (final String breadcrumb : breadcrumbs) {

            // The arrow goes before every segment except the first, so n segments get n - 1
            // arrows.
            if (i > 0) {
                int padding = AppSettings.dpToPx(4);
                PrintView icon = new PrintView(mainActivity);
                icon.setPadding(padding,4,padding,0);
                icon.setIconFont("fonts/material-icon-font.ttf");
                icon.setIconTextRes(R.string.ic_arrow_right);
                icon.setIconColor(getResources().getColor(R.color.white));
                icon.setIconSizeDp(20);
                linearLayout.addView(icon);
            }

            TextView button = new TextView(mainActivity);
            button.setText(breadcrumb);

            int color = getResources().getColor(R.color.white);
            button.setTextColor(color);
            button.setMaxLines(1);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

            // Last item
            if (i == count-1) {
                // The last segment is bold only when there is more than one; a single-segment
                // trail such as Trash stays plain.
                if (count > 1)
                    button.setTypeface(null, Typeface.BOLD);

                // Tapping the last segment, which is the current location, opens the tree instead
                // of navigating.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLocationTree(MoviesFragment.this);
                    }
                });
            } else {
                final int finalI = i;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Climbs from locAtPos with one findParent call and then count - finalI -
                        // 2 more. In "Default>A>B" (count 3), tapping "A" (finalI 1) climbs once
                        // and tapping "Default" climbs twice.
                        Folder nextFolder = mLocationManager.findParent(locAtPos);
                        for ( int poz = count-finalI-2; poz > 0 ; poz--) {

                            if (nextFolder != null)
                                nextFolder = mLocationManager.findParent(nextFolder.path);
                        }

                        if (nextFolder != null) {
                            // The folder's depth is used as its tab offset, so a folder of depth d
                            // opens tab d + 2.
                            selectedTab = nextFolder.depth + 2;

                            viewPager.setCurrentItem(selectedTab);
                            mPagerAdapter6.setCurrentItem(selectedTab, false);
                        } else {
                            // If the climb ran out of parents, the tree is opened so the user can
                            // pick a location.
                            openLocationTree(MoviesFragment.this);
                        }
                    }
                });
            }

            linearLayout.addView(button);
            i++;
        }

        final HorizontalScrollView view = (HorizontalScrollView) rootView.findViewById(R.id.horizontalScrollViewButtons);
        // Posted so the scroll runs after layout has measured the new buttons, leaving the last
        // segment in view.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle instance) {
        super.onActivityCreated(instance);
    }

    /**
     * Inflates the layout, builds the pager on selectedTab, wires the header and tree-panel
     * buttons, registers for AppSettings events and may start an automatic refresh.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // A newly built view never shows the tree, so the flag is reset to match.
        treeVisible = false;

        rootView = inflater.inflate(R.layout.fragment_movie, container, false);

        filesLabel = mainActivity.getString(R.string.files);
        fileLabel = mainActivity.getString(R.string.file);

        try {
            // The material icon font is used by PrintView icons, including the breadcrumb arrows;
            // if loading fails, the error is only logged.
            PrintConfig.initDefault(mainActivity.getAssets(), "fonts/material-icon-font.ttf");
        } catch (Exception ex) {
            AppSettings.logError("Exception", ex);
        }

        setTitleIndicator((CustomTitlePageIndicator) rootView.findViewById(R.id.titles_movie));

        // Load the saved sort order once
        if (MoviesFragment.sortOrder == -1) {
            try {
                // A stored value that is missing or not a number falls back to 3.
                MoviesFragment.sortOrder = Integer.valueOf(ProfilePreferences.initialize(MoviesFragment.mainActivity).getStringPref("movie_sort", "3"));
            } catch (Exception ex) {
                MoviesFragment.sortOrder = 3;
            }
        }

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_movie);

        mPagerAdapter6 = new MoviePagerAdapter(mainActivity, this);
        // Both the adapter and the pager are set to selectedTab, so the shown page and the
        // adapter's idea of the current page agree.
        mPagerAdapter6.setCurrentItem(selectedTab, false);
        viewPager.setAdapter(mPagerAdapter6);
        viewPager.setCurrentItem(selectedTab);
        titleIndicator.setViewPager(viewPager);

        ((PrintView) rootView.findViewById(R.id.icon_folder)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocationTree(MoviesFragment.this);
            }
        });

        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping records the new tab first, because updateCounts reads selectedTab to
                // choose which counts and breadcrumb to show.
                selectedTab = position;

                updateCounts();

                mPagerAdapter6.setCurrentItem(position, true);
            }
        });

        rootView.findViewById(R.id.icon_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTreeView();
            }
        });

        rootView.findViewById(R.id.icon_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tab 1 is the all-movies list.
                selectedTab = 1;
                viewPager.setCurrentItem(1);
                mPagerAdapter6.setCurrentItem(1, false);

                hideTreeView();
            }
        });

        rootView.findViewById(R.id.textview_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedTab = 1;
                viewPager.setCurrentItem(1);
                mPagerAdapter6.setCurrentItem(1, false);

                hideTreeView();
            }
        });

        rootView.findViewById(R.id.icon_trash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tab 0 is the trash.
                selectedTab = 0;
                viewPager.setCurrentItem(selectedTab);
                mPagerAdapter6.setCurrentItem(selectedTab, false);

                hideTreeView();
            }
        });

        rootView.findViewById(R.id.textview_trash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedTab = 0;
                viewPager.setCurrentItem(selectedTab);
                mPagerAdapter6.setCurrentItem(selectedTab, false);

                hideTreeView();
            }
        });

        rootView.findViewById(R.id.icon_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTreeView();

                // The tree is hidden before the locations dialog opens; if show throws, the
                // exception is discarded and no dialog appears.
                LocationsDialog recordingPathDialog = new LocationsDialog();
                recordingPathDialog.hostActivity = mainActivity;
                try {
                    recordingPathDialog.show(getFragmentManager(), "fragment_recordingpath_dialog");
                } catch (Exception ex) {
                }
            }
        });

        rootView.findViewById(R.id.textview_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTreeView();

                LocationsDialog recordingPathDialog = new LocationsDialog();
                recordingPathDialog.hostActivity = mainActivity;
                try {
                    recordingPathDialog.show(getFragmentManager(), "fragment_recordingpath_dialog");
                } catch (Exception ex) {
                }
            }
        });

        AppSettings.getInstanceWithContext(mainActivity).showHelpOnce(3, R.string.help_movie_locations, mainActivity);

        // Built here because openLocationTree, updateCounts and the breadcrumbs use it; the
        // property events later replace it.
        mLocationManager = new LocationTreeManager(mainActivity, false);

        // Registered on each onCreateView call; onDestroyView removes it again.
        AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);

        updateCounts();

        ProfilePreferences prefs = ProfilePreferences.initialize(MoviesFragment.mainActivity);
        String masterKey = prefs.resolveKey("movie_update");
        boolean automaticRefresh = prefs.getPrefs().getBoolean(masterKey, false);

        // Automatic refresh runs only when the movie_update preference is on.
        if (automaticRefresh) {

            int selPos = selectedTab;

            // The all-movies tab (1) is never refreshed here; any other tab is refreshed unless it
            // was refreshed within the last 5 * 60 * 1000 = 300000 ms.
            boolean doRefresh = selPos != 1;
            long currentTs = (new Date()).getTime();

            if (selPos != 1 && lastRefreshTimes.containsKey(Integer.valueOf(selPos)) && currentTs - lastRefreshTimes.get(Integer.valueOf(selPos)) <= 5 * 60 * 1000)
                doRefresh = false;

            if (doRefresh) {
                // The timestamp is stored before refreshing, so a view rebuilt within five minutes
                // skips the repeat.
                lastRefreshTimes.put(Integer.valueOf(selPos), currentTs);

                AppSettings.log("REFRESH NEEDED", false, false, false);
                mPagerAdapter6.refresh(true);
            }
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Fires CLOSE_BOTTOM_CHIP with a null value to every AppSettings listener when the
        // fragment pauses.
        AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("CLOSE_BOTTOM_CHIP", null);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Removes this fragment from the AppSettings listeners that onCreateView added it to, so
     * events stop reaching a fragment whose views are gone.
     */
    @Override
    public void onDestroyView() {
        // Pairs with addPropertyListener in onActivityCreated, which runs each time the view is
        // built.
        AppSettings.getInstanceWithContext(mainActivity).listeners.remove(this);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Swiping on the title indicator is turned off here and again after view state restore, so
        // it stays off in both paths.
        if (titleIndicator != null)
            titleIndicator.swipeEnabled = false;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only one pending action runs per view creation, in this priority: a movie detail view,
        // then a timer editor, then an auto-timer editor. Each flag is cleared before its action
        // runs, so it is not replayed on the next rebuild.
        if (reloadPending) {
            reloadPending = false;

            if (pendingFolder != null)
                showDetailView(mainActivity, pendingFolder, null, null, false, false);

        } else if (TimerEditFragment.unusedFlag) {
            TimerEditFragment.unusedFlag = false;

            showTimerEditor(mainActivity, TimerEditFragment.isNewTimer, TimerEditFragment.cachedTimer);

        } else if (PendingState.pending) {
            PendingState.pending = false;

            showAutoTimerEditor(mainActivity, PendingState.criteria, PendingState.pendingNew, false);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (titleIndicator != null)
            titleIndicator.swipeEnabled = false;
    }

    /**
     * Posts to the UI thread the update of the size and file-count labels and the breadcrumb for
     * the current tab, so it can be called from event threads. If anything throws, the update is
     * dropped.
     */
    public void updateCounts() {

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {


                    TextView textView = (TextView) rootView.findViewById(R.id.textview_size);
                    TextView textViewFiles = (TextView) rootView.findViewById(R.id.textview_files);

                    MoviePagerAdapter ad = null;

                    // Reads the inherited pagerAdapter field; if it is not a MoviePagerAdapter,
                    // the labels stay unchanged but the breadcrumb is still rebuilt.
                    if (pagerAdapter != null && pagerAdapter instanceof MoviePagerAdapter)
                        ad = (MoviePagerAdapter) pagerAdapter;

                    if (selectedTab == 0) {
                        if (ad != null) {
                            // A missing count object shows an empty size label instead of " GB".
                            textView.setText(ad.trashCount != null ? ad.trashCount.getLabel() + " GB" : "");
                            textViewFiles.setText(ad.getTrashLabel(fileLabel, filesLabel));
                        }
                        buildBreadcrumb(mainActivity.getString(R.string.trash), null);
                    } else if (selectedTab == 1) {
                        if (ad != null) {
                            textView.setText(ad.allCount != null ? ad.allCount.getLabel() + " GB" : "");
                            textViewFiles.setText(ad.getAllLabel(fileLabel, filesLabel));
                        }
                        buildBreadcrumb(mainActivity.getString(R.string.all), null);
                    } else if (selectedTab == 2) {
                        if (ad != null) {
                            textView.setText(ad.defaultCount != null ? ad.defaultCount.getLabel() + " GB" : "");
                            textViewFiles.setText(ad.getDefaultLabel(fileLabel, filesLabel));
                        }
                        buildBreadcrumb(mainActivity.getString(R.string.location_default), null);
                    } else {
                        if (ad != null) {
                            textView.setText(ad.getOtherSizeLabel(selectedTab));
                            textViewFiles.setText(ad.getOtherLabel(selectedTab, fileLabel, filesLabel));
                        }
                        // For location tabs, the breadcrumb comes from the location's path
                        // starting at the default directory, and its position string is passed so
                        // that non-last segments can climb parents from it.
                        buildBreadcrumb(mLocationManager.getLocationPath(mainActivity.getString(R.string.location_default), AppSettings.getInstanceWithContext(mainActivity).getMovieDir(false), selectedTab - 2), mLocationManager.getLocationAtPosition(selectedTab - 2));
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public void propertyChange(final PropertyChangeEvent pvtPropertyChangeEvent) {
        // The events are told apart by property name; LOCATIONS_TREE_DATA_AVAILABLE is matched but
        // triggers nothing.
        if ("MOVIES_COUNT_REFRESHED".equals(pvtPropertyChangeEvent.getPropertyName())) {
            updateCounts();
        } else if ("LOCATIONS_TREE_DATA_AVAILABLE".equals(pvtPropertyChangeEvent.getPropertyName())) {

        } else if ("TREE_ARROW_CLICK".equals(pvtPropertyChangeEvent.getPropertyName())) {

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    // The event's new value must be the tree item whose arrow was tapped; the
                    // height is recomputed after the toggle because the number of visible rows
                    // changed.
                    IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) pvtPropertyChangeEvent.getNewValue();
                    if (item.node.isExpanded())
                        tView.collapseNode(item.node);
                    else
                        tView.expandNode(item.node);

                    adjustTreeHeight();
                }
            });

        } else if ("LOCATIONS_ADDED".equals(pvtPropertyChangeEvent.getPropertyName())) {

            // The manager is replaced right away on the event thread; the location reload and the
            // page refresh run on the UI thread.
            mLocationManager = new LocationTreeManager(mainActivity, false);

            if (mainActivity != null)
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AppSettings.getInstanceWithContext(mainActivity).refreshLocations(false);
                        mPagerAdapter6.showPage(false, true);
                    }
                });

        } else if ("LOCATIONS_CHANGED".equals(pvtPropertyChangeEvent.getPropertyName())) {
            if (mainActivity != null)
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A change to locations can change the tab count, so the tree is closed
                        // and the manager, adapter and pager binding are rebuilt before the counts
                        // and titles are redrawn.
                        AppSettings.getInstanceWithContext(mainActivity).refreshLocations(false);

                        hideTreeView();

                        mPagerAdapter6.showPage(false, true);

                        mLocationManager = new LocationTreeManager(mainActivity, false);

                        int selectPos = MoviePagerAdapter.currentPage;

                        mPagerAdapter6 = new MoviePagerAdapter(mainActivity, MoviesFragment.this);
                        mPagerAdapter6.setCurrentItem(MoviesFragment.selectedTab, false);
                        viewPager.setAdapter(mPagerAdapter6);
                        viewPager.setCurrentItem(selectedTab);
                        titleIndicator.setViewPager(viewPager);

                        updateCounts();

                        redrawTitleIndicator();
                    }
                });
        }
    }

    /**
     * Sizes the tree container to 40 dp per visible row, capped at a whole number of rows within
     * two thirds of the content height (at least 100 px).
     */
    public void adjustTreeHeight() {

        if (treeVisible) {
            int height;
            int availHeight = (int) (AppSettings.getInstanceWithContext(mainActivity).getContentHeight() / 1.5);
            if (availHeight < 100)
                availHeight = 100;

            int count = countExpandedNodes(rootNode.getChildren());
            height = AppSettings.dpToPx(40) * count;
            // Example: with a content height of 1200 px, availHeight is 800. If 40 dp is 120 px,
            // then 10 rows need 1200 px, so the height becomes 120 * (800 / 120) = 120 * 6 = 720
            // px.
            if (height >= availHeight)
                height = AppSettings.dpToPx(40) * (availHeight / AppSettings.dpToPx(40));

            View container = rootView.findViewById(R.id.treecontainer);
            container.getLayoutParams().height = height;
        }
    }

    @Override
    public Program getCurrentEvent() {
        return mPagerAdapter6.getCurrentChannel();
    }

    @Override
    public List<Program> getEvents() {
        return mPagerAdapter6.getChannels();
    }

    @Override
    public int getTabIndex() {
        return sortOrder;
    }

    /**
     * -1 means the stored sort order has not been read yet; onCreateView loads it only in that
     * case.
     */
    public static int sortOrder = -1;
}

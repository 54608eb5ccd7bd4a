/*
 * Shows saved search requests in a view pager under a custom title indicator; the floating button
 * opens the request editor. onViewCreated reopens an editor that was still pending, and showEditor
 * swaps this screen for SearchRequestEditFragment, loading the request into that class's static
 * fields first. Page state lives partly in static fields (currentTabIndex, currentPage,
 * skipNextRefresh), which outlive any single fragment instance.
 */
package app.epg.search;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.tvh.player.R;

import app.autotimer.edit.PendingState;
import app.billing.MainActivity;
import app.data.Program;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.timer.edit.TimerEditFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchRequestFragment extends DreamFragment {


    public SearchRequestPagerAdapter requestPagerAdapter = null;

    public View rootView = null;

    public ViewPager viewPager;

    /**
     * One-shot flag: when set, the next onViewCreated clears it and skips reopening any pending
     * editor.
     */
    public static boolean skipNextRefresh = false;

    public static int currentPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_searchrequest, container, false);

        fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new SearchRequestFabListener(this));

        setTitleIndicator((CustomTitlePageIndicator) rootView.findViewById(R.id.titles_searchrequest));

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_searchrequest);

        requestPagerAdapter = new SearchRequestPagerAdapter(mainActivity, this);

        // Also stored as the inherited pagerAdapter, so shared DreamFragment code works on this
        // same adapter.
        this.pagerAdapter = requestPagerAdapter;


        // The listener is set on the title indicator rather than the pager; it tells the adapter
        // which page is current.
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                requestPagerAdapter.setCurrentItem(position, true);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        // The adapter's position is restored without the flag before the pager gets the adapter,
        // then the pager jumps to the same tab.
        requestPagerAdapter.setCurrentItem(SearchRequestPagerAdapter.currentTabIndex, false);


        viewPager.setAdapter(requestPagerAdapter);
        viewPager.setCurrentItem(SearchRequestPagerAdapter.currentTabIndex);

        // The indicator is bound only after the pager has its adapter and starting page.
        titleIndicator.setViewPager(viewPager);

        return rootView;
    }

    @Override
    public void refreshData() {


        // Unlike the other overrides, this one has no null check, so it must not be called before
        // onCreateView.
        requestPagerAdapter.showPage(true, false);

    }


    @Override
    public void refreshActionBar() {
        if (requestPagerAdapter != null) {
            requestPagerAdapter.pauseCurrent();
        }
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.sr_title);
    }


    @Override
    public View getContentView() {
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // At most one pending editor is reopened, checked in a fixed order: timer, auto-timer,
        // then search request. Each flag is cleared before its editor opens, so the reopen happens
        // once.
        if (skipNextRefresh) {
            skipNextRefresh = false;
        } else {
            if (TimerEditFragment.unusedFlag) {
                TimerEditFragment.unusedFlag = false;
                showTimerEditor(mainActivity, TimerEditFragment.isNewTimer, TimerEditFragment.cachedTimer);
            } else {
                if (PendingState.pending) {
                    PendingState.pending = false;
                    showAutoTimerEditor(mainActivity, PendingState.criteria, PendingState.pendingNew, false);
                } else {
                    if (SearchRequestEditFragment.isActive) {
                        SearchRequestEditFragment.isActive = false;
                        showEditor(SearchRequestEditFragment.editedRequest, SearchRequestEditFragment.isNew);
                    }

                }

            }
        }
    }

    public void showEditor(EpgSearchQuery editedRequest, boolean isNew) {
        FragmentTransaction ft = null;

        try {
            // A null request becomes a fresh empty query, so the editor always receives an object.
            if (editedRequest == null) {
                editedRequest = new EpgSearchQuery();
            }

            ft = mainActivity.getFragmentManager().beginTransaction();
            SearchRequestEditFragment priorFragment = (SearchRequestEditFragment) mainActivity.getFragmentManager().findFragmentByTag("FRAGMENT_SEARCHREQUEST_EDIT");
            SearchRequestEditFragment mFragment = new SearchRequestEditFragment();


            // Two separate instances are built from the request: one for the editor to change and
            // one holding the starting values.
            SearchRequestEditFragment.editedRequest = new EpgSearchQuery(editedRequest);
            SearchRequestEditFragment.originalRequest = new EpgSearchQuery(editedRequest);
            SearchRequestEditFragment.isNew = isNew;

            // The current page is paused, and this fragment is recorded as the one to come back
            // to, before the editor takes over.
            refreshActionBar();

            rememberFragment(MainActivity.currentFragment, this);

            MainActivity.currentFragment = mFragment;

            AppSettings.log("Fragment replace with: " + mFragment.toString(), false, false, false);
            ft.replace(R.id.fragmentContainer, mFragment, "FRAGMENT_SEARCHREQUEST_EDIT");
            // Added to the back stack, so Back returns to this screen.
            ft.addToBackStack(null);
            ft.commit();

            if (mainActivity instanceof AppCompatActivity) {
                mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                mainActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);

                if (isNew) {
                    mainActivity.getSupportActionBar().setTitle(R.string.sr_new);
                } else {
                    mainActivity.getSupportActionBar().setTitle(R.string.sr_edit);
                }


                mainActivity.invalidateOptionsMenu();

                // On layouts with a detail pane, the pane is shrunk to zero size, its separator is
                // hidden and detailVisible is set to false, giving the editor the full width.
                if (mainActivity.findViewById(R.id.fragmentDetail) != null) {

                    FrameLayout fragmentDetail = (FrameLayout) mainActivity.findViewById(R.id.fragmentDetail);

                    if (fragmentDetail != null) {

                        fragmentDetail.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

                        if (mainActivity.findViewById(R.id.separatorview) != null) {
                            mainActivity.findViewById(R.id.separatorview).setVisibility(View.GONE);
                        }


                        MainActivity.detailVisible = false;
                    }

                }

            }


        } catch (Exception e) {
            AppSettings.log("ERROR: FragmentSearch.showEditor", false, false, false);
        }


    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {


        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Pages that already have content are refreshed in place; otherwise the adapter loads
        // them, and it does nothing if the adapter does not exist.
        if (hasPageContent()) {

            refreshData();

        } else {
            if (requestPagerAdapter != null) {
                requestPagerAdapter.loadPages(false);
            }

        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Swiping is turned off on the indicator here and again after state restore, so page
        // changes come only from taps or code.
        if (titleIndicator != null) {
            titleIndicator.swipeEnabled = false;
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);


        if (titleIndicator != null) {
            titleIndicator.swipeEnabled = false;
            // Re-selects the adapter's stored tab after the view state has been restored.
            titleIndicator.setCurrentItem(requestPagerAdapter.currentTabIndex);
        }


    }

    @Override
    public Program getCurrentEvent() {

        if (requestPagerAdapter != null) {
            return requestPagerAdapter.getCurrentChannel();
        }

        return null;
    }

    @Override
    public List<Program> getEvents() {

        if (requestPagerAdapter != null) {
            return requestPagerAdapter.getChannels();
        }

        // Returns an empty list rather than null when there is no adapter.
        return new ArrayList<Program>();
    }


    @Override
    public int getTabIndex() {
        return currentPage;
    }

    @Override
    public void onPageChanged(int pos) {

        currentPage = pos;

        if (requestPagerAdapter.getCurrent() != null) {

            // Only an EventSearchAdapter page reacts: it takes the position as its day and the
            // pages are reloaded. Other page types only update currentPage.
            if (requestPagerAdapter.getCurrent() instanceof EventSearchAdapter) {
                requestPagerAdapter.getCurrent().setDay(pos);
                requestPagerAdapter.loadPages(false);
            }
        }
    }
}

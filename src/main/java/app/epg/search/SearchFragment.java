/*
 * Hosts the program search screen: a tab strip over a view pager whose pages come from a
 * MultiSearchPager built with the current query, plus a row of three option checkboxes.
 * onCreateView wires tabs, pager and adapter so that a selection in any one of them reaches the
 * other two. The checkboxes write static EpgSearchAdapter flags and then refresh the pager
 * adapter. The other overrides pass the host's refresh, title, event and page-change calls to the
 * adapter, and each one checks for null first because it may run before the view is created.
 */
package app.epg.search;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TableRow;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.zenrotec.tvh.player.R;

import app.data.Program;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;

import java.util.List;

public class SearchFragment extends DreamFragment {

    /**
     * Created in onCreateView, so it is null before the view exists.
     */
    public ViewPager viewPager;

    public MultiSearchPager searchPagerAdapter;

    /**
     * Returned by getContentView, and null until onCreateView has run.
     */
    public View rootView = null;

    public TabLayout tabLayout = null;

    /**
     * Static, so the last selected page survives a new instance of this fragment and is what
     * getTabIndex reports.
     */
    public static int currentPage = 0;


    /**
     * Search text handed to the adapter when the view is built; it must be set before onCreateView
     * for the adapter to receive it.
     */
    public String query = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, because the caller adds the returned view to the container.
        rootView = inflater.inflate(R.layout.fragment_search, container, false);

        tabLayout = rootView.findViewById(R.id.tabLayout);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_search);

        searchPagerAdapter = new MultiSearchPager(mainActivity, this, query);

        // Tabs are created from the adapter's page count and titles before the pager gets its
        // adapter.
        tabLayout.setTabsFromPagerAdapter(searchPagerAdapter);

        // Tells the adapter which page became current, with the flag set to true for a user-driven
        // change.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                searchPagerAdapter.setCurrentItem(position, true);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });


        // These two listeners link pager and tabs both ways: a swipe moves the tab indicator and a
        // tab tap moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        // The adapter's own position is set without the flag before the pager is attached, so the
        // page it reports matches what the pager will show.
        searchPagerAdapter.setCurrentItem(searchPagerAdapter.getPosition(), false);

        // Keeps up to two pages on each side of the current one alive, so nearby search pages are
        // not rebuilt when they come back into view.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(searchPagerAdapter);
        // Moves the pager to the page the adapter remembered, for example the tab that was open
        // the last time this screen was shown.
        viewPager.setCurrentItem(searchPagerAdapter.getPosition());

        TableRow tableRowSearchTitle = rootView.findViewById(R.id.tableRowSearchTitle);

        // Each checkbox gets its initial state inside createOptionCheckBox before its listener is
        // attached, so that setChecked call does not trigger a refresh.
        final AppCompatCheckBox fullTextCheckBox = createOptionCheckBox(R.string.toolbar_fulltext, EpgSearchAdapter.fullText);
        fullTextCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is static, so the choice applies to every EpgSearchAdapter and is kept
                // when the screen is rebuilt.
                EpgSearchAdapter.fullText = isChecked;
                pagerAdapter.refresh(true);
                // The style is applied again because it may depend on the new checked state.
                AppSettings.getInstanceWithContext(mainActivity).applyCheckBoxStyle(fullTextCheckBox, mainActivity);
            }
        });

        fullTextCheckBox.setPadding(0, 0, AppSettings.dpToPx(8), 0);

        tableRowSearchTitle.addView(fullTextCheckBox);

        // Inverted meaning: a checked box means detectDuplicates is false, so duplicates are
        // shown. The listener below keeps the same inversion.
        final AppCompatCheckBox duplicatesCheckBox = createOptionCheckBox(R.string.toolbar_duplicates, !EpgSearchAdapter.detectDuplicates);
        duplicatesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EpgSearchAdapter.detectDuplicates = !isChecked;
                pagerAdapter.refresh(true);
                AppSettings.getInstanceWithContext(mainActivity).applyCheckBoxStyle(duplicatesCheckBox, mainActivity);
            }
        });

        duplicatesCheckBox.setPadding(0, 0, AppSettings.dpToPx(8), 0);

        tableRowSearchTitle.addView(duplicatesCheckBox);


        // Checked sets includeExpired to true; unlike the two boxes before it, this one gets no
        // right padding.
        final AppCompatCheckBox historyCheckBox = createOptionCheckBox(R.string.toolbar_history, EpgSearchAdapter.includeExpired);
        historyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EpgSearchAdapter.includeExpired = isChecked;
                pagerAdapter.refresh(true);
                AppSettings.getInstanceWithContext(mainActivity).applyCheckBoxStyle(historyCheckBox, mainActivity);
            }
        });



        tableRowSearchTitle.addView(historyCheckBox);

        return rootView;
    }


    /**
     * Builds a white-text checkbox themed with the wizard checkbox style and already set to the
     * given state. It attaches no listener, so the caller decides what a change does.
     */
    @NonNull
    public AppCompatCheckBox createOptionCheckBox(int textId, boolean isChecked) {
        final AppCompatCheckBox fullTextCheckBox = new AppCompatCheckBox(new ContextThemeWrapper(mainActivity, R.style.WizardFormLabelCheckboxWizard));

        // Below API 21 the box tint is forced to white for both the enabled and the disabled
        // state.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{android.R.attr.state_enabled}
            };

            int[] colors = new int[]{
                    Color.WHITE,
                    Color.WHITE
            };

            ColorStateList checkBoxtint = new ColorStateList(states, colors);


            fullTextCheckBox.setSupportButtonTintList(checkBoxtint);
        }

        fullTextCheckBox.setText(textId);
        fullTextCheckBox.setTextColor(Color.WHITE);
        fullTextCheckBox.setChecked(isChecked);

        // The style is applied after setChecked, so it sees the initial state.
        AppSettings.getInstanceWithContext(mainActivity).applyCheckBoxStyle(fullTextCheckBox, mainActivity);

        return fullTextCheckBox;
    }

    @Override
    public void refreshData() {

        // Re-shows the current page; the first flag is true and the second is false.
        if (searchPagerAdapter != null) {
            searchPagerAdapter.showPage(true, false);
        }

    }


    @Override
    public void refreshActionBar() {
        // Pauses whatever the current page is running before the action bar changes.
        if (searchPagerAdapter != null) {
            searchPagerAdapter.pauseCurrent();
        }
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.search);
    }


    @Override
    public View getContentView() {
        return rootView;
    }


    public String getQuery() {
        return query;
    }

    @Override
    public void redrawTitleIndicator() {
        if (searchPagerAdapter != null) {
            // Tab texts are changed on the UI thread, because this may be called from a background
            // thread.
            mainActivity.runOnUiThread(new Runnable() {
                                           @Override
                                           public void run() {
                                               // Loops over the tabs that already exist; the
                                               // adapter's page count is not checked here, so its
                                               // titles must cover every tab index.
                                               for (int i = 0; i < tabLayout.getTabCount(); i++) {

                                                   TabLayout.Tab tab = tabLayout.getTabAt(i);

                                                   tab.setText(searchPagerAdapter.getPageTitle(i));
                                               }
                                           }
                                       }
            );
        }

    }


    @Override
    public List<Program> getEvents() {

        if (searchPagerAdapter != null) {
            return searchPagerAdapter.getChannels();
        }

        // Returns null rather than an empty list when the view has not been built yet.
        return null;
    }

    @Override
    public Program getCurrentEvent() {

        if (searchPagerAdapter != null) {
            return searchPagerAdapter.getCurrentChannel();
        }

        return null;
    }

    @Override
    public int getTabIndex() {
        return currentPage;
    }

    @Override
    public void onPageChanged(int pos) {

        // Recorded even when the adapter is missing, so getTabIndex always reports the last
        // position it was given.
        currentPage = pos;

        if (searchPagerAdapter != null && searchPagerAdapter.getCurrent() != null) {

            // Day value given to the page after the current one: positions 0 to 5 map to 2, 3, 0,
            // 1, 6 and 7, so position 1 gives 3. Any other position leaves it at 0.
            int previousDay = 0;
            switch (pos) {
                case 0:
                    previousDay = 2;
                    break;
                case 1:
                    previousDay = 3;
                    break;
                case 2:
                    previousDay = 0;
                    break;
                case 3:
                    previousDay = 1;
                    break;
                case 4:
                    previousDay = 6;
                    break;
                case 5:
                    previousDay = 7;
                    break;
            }


            // The current page gets the new position as its day and scrolls to the adapter's
            // current position.
            if (searchPagerAdapter.getFragment(searchPagerAdapter.getPosition()) != null) {
                searchPagerAdapter.getFragment(searchPagerAdapter.getPosition()).setDay(pos);
                searchPagerAdapter.getFragment(searchPagerAdapter.getPosition()).scrollTo(searchPagerAdapter.getPosition());
            }


            // An index of -1 means there is no neighbor on that side. The previous page gets the
            // same day and scrolls back to the top.
            if (searchPagerAdapter.getPreviousIndex() != -1 && searchPagerAdapter.getFragment(searchPagerAdapter.getPreviousIndex()) != null) {
                searchPagerAdapter.getFragment(searchPagerAdapter.getPreviousIndex()).setDay(pos);
                searchPagerAdapter.getFragment(searchPagerAdapter.getPreviousIndex()).scrollTo(0);
            }

            // The next page gets the day from the switch above, for example 3 when pos is 1, and
            // scrolls to its own index.
            if (searchPagerAdapter.getNextIndex() != -1 && searchPagerAdapter.getFragment(searchPagerAdapter.getNextIndex()) != null) {
                searchPagerAdapter.getFragment(searchPagerAdapter.getNextIndex()).setDay(previousDay);
                searchPagerAdapter.getFragment(searchPagerAdapter.getNextIndex()).scrollTo(searchPagerAdapter.getNextIndex());
            }
        }
    }
}

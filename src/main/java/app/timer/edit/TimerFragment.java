/*
 * Shows the timer screen: a ViewPager driven by TimerTabsFragment with a title indicator, buttons
 * to add a timer or an autotimer, and a delayed autotimer refresh task. The selected tab lives in
 * the static TimerTabsFragment.tabMode; onPageChanged writes it, and onCreateView and
 * onViewStateRestored read it back, so the tab survives a recreated fragment. Static pending
 * fields here, in TimerEditFragment and in PendingState let a timer detail or editor reopen;
 * onViewCreated clears and acts on the first one set. Most methods use pagerAdapter2, which exists
 * only after onCreateView.
 */
package app.timer.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionMenu;

import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.autotimer.edit.PendingState;
import app.data.Program;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.task.AutoTimerRefreshAction;
import app.task.Task;
import app.task.TaskManager;

import java.util.Date;
import java.util.List;

public class TimerFragment extends DreamFragment {

    /**
     * Read and cleared by onViewCreated, which opens pendingTimer in the detail view when
     * hasPendingTimer is true; a null pendingTimer only clears the flag.
     */
    public static Program pendingTimer = null;
    public static boolean hasPendingTimer = false;
    /**
     * Keeps the autotimer refresh from being scheduled twice when onCreateView runs again on the
     * same instance.
     */
    public boolean autoUpdateChecked;
    public View rootView;

    public TimerTabsFragment pagerAdapter2 = null;
    public ViewPager pager;

    @Override
    public void refreshData() {
        pagerAdapter2.refresh(true);
    }

    @Override
    public void onPageChanged(int pageNum) {
        // The page is stored before reloading so a recreated view reopens on it, and a
        // TimerListAdapter page also receives it as ruleId.
        TimerTabsFragment.tabMode = pageNum;

        BaseEpgPagerAdapter adapter = pagerAdapter2;
        if (adapter.getCurrent() != null) {
            if (adapter.getCurrent() instanceof TimerListAdapter) {
                ((TimerListAdapter) adapter.getCurrent()).ruleId = pageNum;
            }
            // Pages reload only when a current page adapter exists.
            adapter.loadPages(false);
        }
    }

    @Override
    public void refreshActionBar() {
        pagerAdapter2.pauseCurrent();
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.tab_timer);
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_timer, container, false);

        // Must run before the page change listener is set on titleIndicator below.
        setTitleIndicator((CustomTitlePageIndicator) rootView.findViewById(R.id.titles_timer));

        pager = rootView.findViewById(R.id.viewpager_timer);
        pagerAdapter2 = new TimerTabsFragment(mainActivity, this);
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(final int arg0) {
            }

            @Override
            public void onPageSelected(final int arg0) {
                pagerAdapter2.setCurrentItem(arg0, true);
            }
        });
        // The adapter's current item is set before the adapter is attached, then the pager moves
        // to the same tab, so both start on tabMode.
        pagerAdapter2.setCurrentItem(TimerTabsFragment.tabMode, false);
        pager.setAdapter(pagerAdapter2);
        pager.setCurrentItem(TimerTabsFragment.tabMode);
        FloatingActionMenu fabMenu = rootView.findViewById(R.id.fab_menu);

        View fabeventDetailAction1 = rootView.findViewById(R.id.fab_timer_add);
        fabeventDetailAction1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new timer gets the current time as both start and end, with startMinute taken
                // from floorToMinute, leaving the length to the editor.
                Program selectedEvent = new Program();
                selectedEvent.startTime = new Date();
                selectedEvent.startMinute = selectedEvent.floorToMinute(selectedEvent.startTime);
                selectedEvent.setEndTime(new Date());
                showTimerEditor(mainActivity, true, selectedEvent);
            }
        });

        ProfilePreferences prefs = ProfilePreferences.initialize(mainActivity);
        String autoTimerKey = prefs.resolveKey("check_autotimer");
        // check_autotimer defaults to true; when it is off, the add-autotimer button is hidden.
        if (prefs.getPrefs().getBoolean(autoTimerKey, true)) {
            View fabeventDetailAction2 = rootView.findViewById(R.id.fab_autotimer_add);
            fabeventDetailAction2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAutoTimerEditor(mainActivity, null, true, false);
                }
            });
        } else {
            View actionBtn2 = rootView.findViewById(R.id.fab_autotimer_add);
            actionBtn2.setVisibility(View.GONE);
        }

        titleIndicator.setViewPager(pager);

        ProfilePreferences prefs2 = ProfilePreferences.initialize(mainActivity);
        String timerUpdateKey = prefs2.resolveKey("check_timer_autoupdate");
        // The delayed refresh needs check_timer_autoupdate (default true), dreamPlayerAlt and
        // alarmsDisabled both false, and check_autotimer on. It then runs 5000 ms, that is 5
        // seconds, after the view is made.
        if (prefs2.getPrefs().getBoolean(timerUpdateKey, true)
                && !AppSettings.getInstanceWithContext(mainActivity).dreamPlayerAlt
                && !AppSettings.getInstanceWithContext(mainActivity).alarmsDisabled) {

            if (!autoUpdateChecked) {
                autoUpdateChecked = true;

                ProfilePreferences prefs3 = ProfilePreferences.initialize(mainActivity);
                String autoTimerKey2 = prefs3.resolveKey("check_autotimer");
                if (prefs3.getPrefs().getBoolean(autoTimerKey2, true)) {
                    TaskManager.getInstance(mainActivity).addTaskDelayed(new AutoTimerRefreshAction("AutoTimer", Task.Priority.NORMAL, false), 5000);
                }
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With content already loaded the pages refresh, otherwise they load; only the load branch
        // checks pagerAdapter2 for null.
        if (hasPageContent()) {
            refreshData();
        } else if (pagerAdapter2 != null) {
            pagerAdapter2.loadPages(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (titleIndicator != null) {
            // Swiping on the indicator is switched off here and again after state restore.
            titleIndicator.swipeEnabled = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only one pending request is handled per view creation, in this order: a pending timer
        // detail, then a cached timer editor, then a pending autotimer editor. Each flag is
        // cleared before its screen is shown, so it is shown once.
        if (hasPendingTimer) {
            hasPendingTimer = false;

            if (pendingTimer != null) {
                showDetailView(mainActivity, pendingTimer, null, null, false, false);
            }
            return;
        }

        if (TimerEditFragment.unusedFlag) {
            TimerEditFragment.unusedFlag = false;
            showTimerEditor(mainActivity, TimerEditFragment.isNewTimer, TimerEditFragment.cachedTimer);
            return;
        }

        if (PendingState.pending) {
            PendingState.pending = false;
            showAutoTimerEditor(mainActivity, PendingState.criteria, PendingState.pendingNew, false);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (titleIndicator != null) {
            titleIndicator.swipeEnabled = false;
            titleIndicator.setCurrentItem(TimerTabsFragment.tabMode);
        }
    }

    @Override
    public Program getCurrentEvent() {
        // Both getters delegate to pagerAdapter2, so they need onCreateView to have run.
        return pagerAdapter2.getCurrentChannel();
    }

    @Override
    public List<Program> getEvents() {
        return pagerAdapter2.getChannels();
    }

    @Override
    public int getTabIndex() {
        return TimerTabsFragment.tabMode;
    }
}

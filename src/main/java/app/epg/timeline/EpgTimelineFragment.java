/*
 * Drives the EPG timeline screen around the shared timeline view held by AppSettings. It builds a
 * row of twenty day buttons that jump to a set time on a given day, and floating buttons that jump
 * to now or to entries of a time-slot list. It registers as a property listener in onCreateView
 * and unregisters in onDestroyView. In between, propertyChange turns named events into rebuilds,
 * redraws or dialogs, mostly posted to the UI thread. An optional one-minute timer scrolls back to
 * now unless the user touched the timeline since the last tick. onResume reloads on a bouquet
 * change and re-centres on now when needed.
 */
package app.epg.timeline;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableRow;

import com.github.clans.fab.FloatingActionMenu;

import de.zenrotec.dreamepg.epgtimeline.DreamTimelineView;
import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.billing.ScreenStateReceiver;
import app.autotimer.edit.PendingState;
import app.data.DatedText;
import app.data.EpgItem;
import app.data.Program;
import app.data.ServiceList;
import app.database.DatabaseHelper;
import app.dialog.DreamFragment;
import app.dialog2.BouquetSelectionSheet;
import app.dialog2.TimeSelectionSheet;
import app.enigma2.AppSettings;
import app.epg.list.EpgView;
import app.epg.single.EpgSingleFragment;
import app.epg.single.EpgSingleListView;
import app.timer.edit.TimerEditFragment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves both as a DreamFragment screen and as a listener on the AppSettings property bus; most
 * drawing state lives in the shared timeline view and its static fields, so this fragment mainly
 * forwards events to it.
 */
public class EpgTimelineFragment extends DreamFragment implements PropertyChangeListener {
    /**
     * Set elsewhere before this screen is shown; onViewCreated reads it together with
     * pendingEventFlag and clears the flag, so the detail view opens only once.
     */
    public static Program pendingEvent = null;
    public static boolean pendingEventFlag = false;

    public DreamTimelineView timelineView;
    public View rootView;
    public ServiceList lastBouquet;
    /**
     * Replaced with the current time by refreshData and by the auto-refresh tick, but
     * updateSelectedDayButton sets this same object to midnight in place; day-button clicks set
     * hour and minute themselves, so only seconds differ between the two cases.
     */
    public Calendar todayCalendar = GregorianCalendar.getInstance(AppSettings.loadTimeZone());
    public List<Button> dayButtons = new ArrayList<Button>();
    /**
     * False until the first onResume that has a timeline view, which then forces the day-button
     * setup and a scroll to now.
     */
    public boolean initialized = false;
    public boolean autoRefreshEnabled;
    /**
     * Created in onCreateView only when auto-refresh is enabled, and cancelled in onDestroyView.
     */
    public Timer autoRefreshTimer;

    public TimeSelectionSheet timeDialog;
    public BouquetSelectionSheet bouquetDialog;

    /**
     * Re-reads the current time and redraws the now position, then fires REFRESH_FINISHED with
     * EpgSingleFragment's class string as its value, so listeners keyed on that string see the
     * refresh as finished.
     */
    @Override
    public void refreshData() {
        todayCalendar = GregorianCalendar.getInstance(AppSettings.loadTimeZone());

        if (timelineView != null)
            timelineView.resetNow();

        AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("REFRESH_FINISHED", EpgSingleFragment.class.toString());

    }

    @Override
    public void showDetailView(Activity context, Program event, View view, String heading, boolean playbackPossible, boolean isRecording) {
        super.showDetailView(context, event, view, heading, playbackPossible, isRecording);

        // Scrolling happens only when the activity layout has a detail pane; otherwise only the
        // base class's detail handling runs.
        if (context.findViewById(R.id.fragmentDetail) != null)
            if (event != null) {
                // scroll the timeline to the start of the event
                timelineView.selectedEvent = event;
                Date start = event.startTime;
                if (start != null && timelineView.baseDate != null) {
                    // The scroll is 12 units per minute, negated so that later events scroll left:
                    // an event 90 minutes after baseDate gives 90 * -1 * 12 = -1080. Minutes are
                    // truncated by long division before rounding.
                    timelineView.scrollX = Math.round((start.getTime() - timelineView.baseDate.getTimeInMillis()) / 1000L / 60L) * -1 * 12;
                    timelineView.invalidate();
                }
            }

    }

    /**
     * Clearing the timeline selection is all this screen does when the action bar refreshes.
     */
    @Override
    public void refreshActionBar() {
        if (timelineView != null)
            timelineView.clearSelection();
    }

    /**
     * selectedBouquet and shiftY are static, so this affects every timeline view, not just
     * this fragment's.
     */
    public void setBouquet3(ServiceList bq) {
        // here we set the new bouquet in the timeline and load a fresh view

        if (timelineView != null) {
            // get new events
            DreamTimelineView.selectedBouquet = bq;
            // The shared vertical shift is cleared before rebuilding, so the new bouquet does not
            // inherit the old one's offset.
            DreamTimelineView.shiftY = 0.0F;
            // Rebuilds at the current baseDate, so the visible time span stays the same; baseDate
            // must already be set.
            timelineView.initializeView(timelineView.baseDate.getTime(), bq);


        }
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.timeline);
    }

    public void showTimeDialog() {
        // A fresh sheet is made on each call. Its selectedTime key is the property name that
        // propertyChange hands to TimelineDateTask, so the two strings must stay equal.
        timeDialog = new TimeSelectionSheet();
        timeDialog.timeOptions = this;
        timeDialog.selectedTime = "EPG_TIMELINE_TIME_SELECTED";
        timeDialog.label = "";
        timeDialog.singleSelect = true;
        timeDialog.show(mainActivity.getSupportFragmentManager(), timeDialog.getTag());
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    /**
     * Returns zero or one element: the event selected in the shared timeline view.
     */
    @Override
    public List<Program> getEvents() {
        List<Program> result = new ArrayList<Program>();

        if (getCurrentEvent() != null)
            result.add(getCurrentEvent());

        return result;
    }

    @Override
    public EpgView getListAdapter(Program event) {
        // Builds a single-service EPG list for the event's own service within the current bouquet;
        // event must not be null.
        return new EpgSingleListView(getActivity(), R.layout.listitem_event_single, null, new String[]{}, new int[]{}, 0, getActivity(), event.toServiceEntry(), getBouquet(), this, null, null, false, "EPGSingleForTimeline");
    }

    public void showBouquetDialog() {
        // As with the time sheet, this filter string must match the property name that
        // propertyChange passes to BouquetSelectTask.
        bouquetDialog = new BouquetSelectionSheet();
        bouquetDialog.profile = this;
        bouquetDialog.filter = "EPG_TIMELINE_BOUQUET_SELECTED";
        bouquetDialog.show(mainActivity.getSupportFragmentManager(), bouquetDialog.getTag());
    }

    /**
     * Needs rootView inflated. It runs from both onCreateView and onResume, so dayButtons is
     * cleared before refilling and every click listener is replaced each time.
     */
    private void setupDayButtons() {
        if (timelineView != null) {
            ImageButton quickChange = (ImageButton) rootView.findViewById(R.id.imageButtonBqs);
            quickChange.setOnClickListener(new BouquetsClickListener(this));

            ImageButton calChange = (ImageButton) rootView.findViewById(R.id.imageButtonCalendar);
            calChange.setOnClickListener(new CalendarClickListener(this));

            // Titles start from today's weekday; the loop below reads indexes 0 to 19, so this
            // list must hold at least twenty names.
            List<String> buttonTitles = DatabaseHelper.getWeekdayNames(todayCalendar.get(GregorianCalendar.DAY_OF_WEEK));

            Button b = (Button) rootView.findViewById(R.id.buttonDay1);
            Button b2 = (Button) rootView.findViewById(R.id.buttonDay2);
            Button b3 = (Button) rootView.findViewById(R.id.buttonDay3);
            Button b4 = (Button) rootView.findViewById(R.id.buttonDay4);
            Button b5 = (Button) rootView.findViewById(R.id.buttonDay5);

            Button b6 = (Button) rootView.findViewById(R.id.buttonDay6);
            Button b7 = (Button) rootView.findViewById(R.id.buttonDay7);

            Button b8 = (Button) rootView.findViewById(R.id.buttonDay8);
            Button b9 = (Button) rootView.findViewById(R.id.buttonDay9);
            Button b10 = (Button) rootView.findViewById(R.id.buttonDay10);
            Button b11 = (Button) rootView.findViewById(R.id.buttonDay11);
            Button b12 = (Button) rootView.findViewById(R.id.buttonDay12);

            Button b13 = (Button) rootView.findViewById(R.id.buttonDay13);
            Button b14 = (Button) rootView.findViewById(R.id.buttonDay14);
            Button b15 = (Button) rootView.findViewById(R.id.buttonDay15);
            Button b16 = (Button) rootView.findViewById(R.id.buttonDay16);
            Button b17 = (Button) rootView.findViewById(R.id.buttonDay17);
            Button b18 = (Button) rootView.findViewById(R.id.buttonDay18);
            Button b19 = (Button) rootView.findViewById(R.id.buttonDay19);
            Button b20 = (Button) rootView.findViewById(R.id.buttonDay20);

            // List order defines the day offset: the button at index i jumps i days ahead, and it
            // is highlighted when the current date is i days after today.
            dayButtons.clear();
            dayButtons.add(b);
            dayButtons.add(b2);
            dayButtons.add(b3);
            dayButtons.add(b4);
            dayButtons.add(b5);
            dayButtons.add(b6);
            dayButtons.add(b7);
            dayButtons.add(b8);
            dayButtons.add(b9);
            dayButtons.add(b10);
            dayButtons.add(b11);
            dayButtons.add(b12);
            dayButtons.add(b13);
            dayButtons.add(b14);
            dayButtons.add(b15);
            dayButtons.add(b16);
            dayButtons.add(b17);
            dayButtons.add(b18);
            dayButtons.add(b19);
            dayButtons.add(b20);

            int i = 0;
            for (Button bc : dayButtons) {
                bc.setText(buttonTitles.get(i));

                // Copied per iteration so each listener keeps its own day offset.
                final int counter = i;
                View.OnClickListener listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Calendar start = GregorianCalendar.getInstance(AppSettings.loadTimeZone());

                        // Starts from todayCalendar rather than the clock, so offsets count from
                        // the stored today.
                        start.setTimeInMillis(todayCalendar.getTimeInMillis());

                        // prime time from the settings, 20:15 if none is set
                        ProfilePreferences prefs = ProfilePreferences.initialize(mainActivity);
                        String key = prefs.resolveKey("prime_time");
                        // The stored preference is an epoch time and only its hour and minute are
                        // used: a value at 21:45 local time gives hours 21 and minutes 45, while 0
                        // or a missing value keeps 20:15.
                        long primeTime = prefs.getPrefs().getLong(key, 0L);
                        int hours = 20;
                        int minutes = 15;
                        if (primeTime > 0L) {
                            GregorianCalendar primeCalendar = new GregorianCalendar(AppSettings.loadTimeZone());
                            primeCalendar.setTimeInMillis(primeTime);
                            hours = primeCalendar.get(Calendar.HOUR_OF_DAY);
                            minutes = primeCalendar.get(Calendar.MINUTE);
                        }

                        start.set(Calendar.HOUR_OF_DAY, hours);
                        start.set(Calendar.MINUTE, minutes);

                        // move to the selected day
                        start.add(Calendar.DAY_OF_YEAR, counter);

                        timelineView.setCurrentDate(start);
                    }
                };

                bc.setOnClickListener(listener);
                i++;
            }


            int width = AppSettings.getInstanceWithContext(mainActivity).getScreenWidth();
            // Each button gets one twenty-second of the screen width, but only when 22 buttons of
            // 48dp would fit. For example, at width 2400 with 48dp as 96px, 2112 < 2400 and each
            // button becomes 109px wide; narrower screens keep the layout widths.
            int buttonwidth = width / 22;

            if (AppSettings.dpToPx(48) * 22 < width)
                for (Button bc : dayButtons) {
                    bc.getLayoutParams().width = buttonwidth;
                }

        }

        // Runs even without a timeline view, because the method checks for one itself.
        updateSelectedDayButton();
    }

    /**
     * Reads the FAB preference for the active profile, defaulting to shown.
     */
    private void updateFabVisibility() {

        ProfilePreferences prefs = ProfilePreferences.getInstance();
        String key = prefs.resolveKey("check_show_fab");
        boolean show = prefs.getPrefs().getBoolean(key, true);

        if (show)
            rootView.findViewById(R.id.fab_menu).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.fab_menu).setVisibility(View.GONE);
    }

    /**
     * Highlights the button whose index equals the number of whole days between today and the
     * view's current date. No button is lit when that number is negative or 20 or more.
     */
    private void updateSelectedDayButton() {
        if (timelineView != null) {
            Calendar d = timelineView.getCurrentDate();

            AppSettings.log("Update selected button: " + d.getTime(), false, false, false);

            // d2 is the same object as todayCalendar, so the steps below leave todayCalendar set
            // to midnight.
            Calendar d2 = todayCalendar;

            d2.set(Calendar.HOUR_OF_DAY, 0);
            d2.set(Calendar.MINUTE, 0);
            d2.set(Calendar.SECOND, 0);
            d2.set(Calendar.MILLISECOND, 0);

            // The view's date is set to midnight the same way, so only whole days are compared.
            d.set(Calendar.HOUR_OF_DAY, 0);
            d.set(Calendar.MINUTE, 0);
            d.set(Calendar.SECOND, 0);
            d.set(Calendar.MILLISECOND, 0);

            AppSettings.log("todayDate " + d2.getTime() + " currentDate " + d.getTime(), false, false, false);

            // One hour is added before dividing so that a day shortened by a clock change still
            // counts. Midnights 23 hours apart give (23h + 1h) / 24h = 1, and two normal days give
            // (48h + 1h) / 24h = 2.
            int distance = (int) ((d.getTimeInMillis() + (60 * 60 * 1000) - d2.getTimeInMillis()) / (24 * 60 * 60 * 1000));

            // A positive gap of less than one counted day still selects the next button rather
            // than today's.
            if (distance == 0 && d.getTimeInMillis() - d2.getTimeInMillis() > 0)
                distance = 1;

            int count = 0;
            for (Button bc : dayButtons) {
                if (count == distance)
                    bc.setTextColor(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.colorTimelineMenuActive));
                else
                    bc.setTextColor(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.colorTimelineMenu));

                count++;
            }
        }
    }

    /**
     * Returning false while the timeline exists lets the item go on to other handlers.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // the timeline itself handles no context items
        if (timelineView != null) {
            return false;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Paired with the listener removal in onDestroyView.
        AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);

        // update selected bouquet
        DreamTimelineView.selectedBouquet = getBouquet();

        rootView = inflater.inflate(R.layout.fragment_epg_timeline, container, false);

        // The timeline view is the shared one held by AppSettings, not a view from the inflated
        // layout; getCurrentEvent reads the same shared field.
        timelineView = AppSettings.getInstanceWithContext(mainActivity).timelineView;

        // Needs both rootView and timelineView, hence it comes after both assignments.
        setupDayButtons();
        updateDaySelectionVisibility();

        ProfilePreferences prefs = ProfilePreferences.getInstance();
        String key = prefs.resolveKey("timeline_autorefresh");
        autoRefreshEnabled = prefs.getPrefs().getBoolean(key, false);

        if (autoRefreshEnabled) {
            try {
                // Cancels a timer left over from an earlier onCreateView, so only one timer keeps
                // ticking.
                if (autoRefreshTimer != null)
                    autoRefreshTimer.cancel();

                autoRefreshTimer = new Timer();

                TimerTask refreshTask = new TimerTask() {

                    @Override
                    public void run() {
                        // have to run it at UI Thread since it produces UI updates
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A touch since the last tick skips one refresh and clears the
                                // flag, so auto-scroll resumes only after a full minute without
                                // touches. The refresh is also skipped when isSameFragmentType is
                                // false.
                                if (!DreamTimelineView.touched && isSameFragmentType()) {
                                    AppSettings.log("Timeline Autorefresh triggered", false, false, false);
                                    // keep Calendar updated first
                                    todayCalendar = GregorianCalendar.getInstance(AppSettings.loadTimeZone());

                                    if (timelineView != null) {
                                        // scroll to now
                                        timelineView.scrollToNow();
                                    }
                                } else {
                                    // reset touch status
                                    DreamTimelineView.touched = false;
                                }
                            }
                        });
                    }
                };

                // The first run comes after 60 seconds, then every 60 seconds on the Timer's own
                // thread, which is why the body is posted with runOnUiThread.
                autoRefreshTimer.schedule(refreshTask, 60000, 60000);
            } catch (Exception e) {
                AppSettings.log("Timer exception: " + e.getMessage(), false, false, false);
            }
        }


        rootView.findViewById(R.id.fab_cal_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar start = GregorianCalendar.getInstance(AppSettings.loadTimeZone());
                // Moves back half the visible span so that now sits in the middle: with 180
                // visible minutes, the view starts 90 minutes ago.
                start.add(Calendar.MINUTE, -(timelineView.getVisibleMinutes() / 2));

                timelineView.setCurrentDate(start);

                FloatingActionMenu fam = rootView.findViewById(R.id.fab_menu);
                fam.close(true);
            }
        });

        rootView.findViewById(R.id.fab_cal_prime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar start = GregorianCalendar.getInstance(AppSettings.loadTimeZone());
                // Takes the date of the second slot; this handler and the next need the list to
                // hold at least two and three entries.
                List<DatedText> times = AppSettings.getInstanceWithContext(mainActivity).buildTimeSlots(false, true, 2, true, true);
                start.setTime(times.get(1).date);

                timelineView.setCurrentDate(start);

                FloatingActionMenu fam = rootView.findViewById(R.id.fab_menu);
                fam.close(true);
            }
        });

        rootView.findViewById(R.id.fab_cal_prime_tomorrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar start = GregorianCalendar.getInstance(AppSettings.loadTimeZone());
                List<DatedText> times = AppSettings.getInstanceWithContext(mainActivity).buildTimeSlots(false, true, 2, true, true);
                // Same slot list, third entry.
                start.setTime(times.get(2).date);

                timelineView.setCurrentDate(start);

                FloatingActionMenu fam = rootView.findViewById(R.id.fab_menu);
                fam.close(true);
            }
        });

        updateFabVisibility();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops property events from reaching this fragment while its views
        // are torn down.
        AppSettings.getInstanceWithContext(mainActivity).listeners.remove(this);

        if (timelineView != null) {
            // stop a running load of the timeline
            try {
                // Cancels any unfinished load. Exceptions are swallowed so teardown always reaches
                // super.onDestroyView.
                AsyncTask task = timelineView.loadTask;
                if (task != null && !task.isCancelled())
                    timelineView.loadTask.cancel(true);
            } catch (Exception e) {

            }
        }

        try {
            // Stops the auto-refresh ticks, which otherwise keep posting work to mainActivity.
            if (autoRefreshTimer != null)
                autoRefreshTimer.cancel();
        } catch (Exception e) {

        }

        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();

        // here we update the view in case a selection in another bouquet list was made

        if (timelineView != null) {
            ServiceList bq = getBouquet();
            // Reloads only when the bouquet's groupName differs. The first resume, with
            // lastBouquet null, always reloads.
            if (lastBouquet == null || !lastBouquet.groupName.equals(bq.groupName))
                setBouquet3(getBouquet());

            lastBouquet = getBouquet();

            // scroll to now if the screen was off or the now line is older than a minute
            boolean forceScrollNow = false;
            // Forces a jump to now when the screen was off or the now line lags the clock by more
            // than 60000 ms, one minute.
            if (!ScreenStateReceiver.screenOn || (timelineView.getNowDate() != null && (new Date().getTime() - timelineView.getNowDate().getTimeInMillis()> 60000)))
                forceScrollNow = true;

            // The first resume and the forced cases rebuild the day buttons and their highlight,
            // then scroll to now; otherwise only the now position is redrawn.
            if (forceScrollNow || !initialized) {
                // do initial update to center the now line
                initialized = true;
                setupDayButtons();

                timelineView.scrollToNow();
            } else {
                // just reset drawing position
                timelineView.resetNow();
            }
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // At most one pending request is served per view creation, in this priority: detail event,
        // timer editor, auto-timer editor. Each flag is cleared before use so it fires once.
        if (pendingEventFlag) {
            pendingEventFlag = false;
            if (pendingEvent != null)
                showDetailView(mainActivity, pendingEvent, null, null, false, false);
        } else if (TimerEditFragment.unusedFlag) {
            TimerEditFragment.unusedFlag = false;
            showTimerEditor(mainActivity, TimerEditFragment.isNewTimer, TimerEditFragment.cachedTimer);
        } else if (PendingState.pending) {
            PendingState.pending = false;
            showAutoTimerEditor(mainActivity, PendingState.criteria, PendingState.pendingNew, false);
        }

    }

    /**
     * Shows or hides the day row from the profile preference, default shown. The change is posted
     * to the UI thread because propertyChange also calls this method.
     */
    public void updateDaySelectionVisibility() {
        final TableRow tableRow = (TableRow) rootView.findViewById(R.id.tableRowTitle);
        if (tableRow != null) {
            mainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    ProfilePreferences prefs = ProfilePreferences.getInstance();
                    String key = prefs.resolveKey("check_show_dayselection_timeline");
                    boolean show = prefs.getPrefs().getBoolean(key, true);

                    if (show)
                        tableRow.setVisibility(View.VISIBLE);
                    else
                        tableRow.setVisibility(View.GONE);
                }
            });

        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Events arriving while no activity is attached are dropped.
        if (mainActivity == null)
            return;

        // Only the first branch whose name and conditions match runs. Most branches also require
        // timelineView and hand UI work to runOnUiThread, since the firing thread is not known
        // here.
        if ("SHOW_DETAILVIEW".equals(event.getPropertyName()) && timelineView != null) {
            openDetail(null);

        } else if ("PROFILE_CHANGED_RECEIVERSWITCH".equals(event.getPropertyName())) {

            getActivity().runOnUiThread(new TimelineResetTask(this));
        } else if ("PICON_DOWNLOADED".equals(event.getPropertyName())) {

            getActivity().runOnUiThread(new TimelineUpdateTask(this));
        } else if ("SHOW_SINGLE_VIEW_SERVICE".equals(event.getPropertyName()) && timelineView != null) {

            EpgItem service = (EpgItem) event.getNewValue();
            showSingleEpgView(mainActivity, getBouquet(), service, null, null);

        } else if ("EVENT_SELECTED".equals(event.getPropertyName()) && timelineView != null) {
            // Clears the selection and redraws the now position.
            timelineView.setSelectedEvent(null);
            timelineView.resetNow();

        } else if ("TIMELINE_CURRENTDATE_CHANGED".equals(event.getPropertyName()) && timelineView != null && isSameFragmentType()) {

            // Keeps the highlighted day button in step when the view's date moves.
            updateSelectedDayButton();

        } else if ("EPG_TIMELINE_TIME_SELECTED".equals(event.getPropertyName()) && timelineView != null) {

            mainActivity.runOnUiThread(new TimelineDateTask(this, event));
        } else if ("EPG_TIMELINE_BOUQUET_SELECTED".equals(event.getPropertyName()) && timelineView != null) {

            mainActivity.runOnUiThread(new BouquetSelectTask(this, event));

        } else if ("EPG_SINGLE_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            resetState();
        } else if ("EPG_NOW_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            resetState();
        } else if ("EPG_MAGAZINE_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            resetState();
        } else if ("EPG_STREAMZAP_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            resetState();
        } else if ("CONTROL_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            resetState();
        } else if (timelineView != null && "EPG_SINGLE_DATA_AVAILABLE".equals(event.getPropertyName())) {
            mainActivity.runOnUiThread(new TimelineReloadTask(this));
        } else if (timelineView != null && ("TIMER_DATA_AVAILABLE".equals(event.getPropertyName()) || "TIMER_REMOVED".equals(event.getPropertyName()) || "TIMER_STATE_CHANGED".equals(event.getPropertyName())
                || "TIMER_CONTENT_CHANGED".equals(event.getPropertyName()))) {

            // Timer changes trigger a redraw only when isSameFragmentType holds.
            if (isSameFragmentType()) {
                mainActivity.runOnUiThread(new TimelineInvalidateTask(this));
            }
        } else if (timelineView != null && "TIMELINE_FONT_CHANGED".equals(event.getPropertyName())) {

            // The value is captured before posting. Each of the three settings branches stores its
            // value on the view, then rebuilds at the current baseDate with the shared bouquet.
            final Integer value = (Integer) event.getNewValue();
            mainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    timelineView.fontSizeSetting = value;

                    timelineView.initializeView(timelineView.baseDate.getTime(), DreamTimelineView.selectedBouquet);
                }
            });
        } else if (timelineView != null && "TIMELINE_HEIGHT_CHANGED".equals(event.getPropertyName())) {

            final Integer value = (Integer) event.getNewValue();
            mainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    timelineView.heightMode = value;

                    timelineView.initializeView(timelineView.baseDate.getTime(), DreamTimelineView.selectedBouquet);
                }
            });
        } else if (timelineView != null && "TIMELINE_SETTINGS_CHANGED".equals(event.getPropertyName())) {

            final Boolean value = (Boolean) event.getNewValue();
            mainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    timelineView.showDescriptions = value;
                    timelineView.initializeView(timelineView.baseDate.getTime(), DreamTimelineView.selectedBouquet);
                }
            });
        } else if ("TIMELINE_CAL_CLICKED".equals(event.getPropertyName())) {

            // Opens the sheets whose choices come back as the EPG_TIMELINE_* events handled above.
            showTimeDialog();
        } else if ("TIMELINE_BQS_CLICKED".equals(event.getPropertyName())) {

            showBouquetDialog();
        } else if ("VIEWSETTINGS_CHANGED".equals(event.getPropertyName())) {

            // Reapplies day-row and FAB visibility, refreshes the options menu, then rebuilds and
            // redraws the view.
            if (timelineView != null) {

                updateDaySelectionVisibility();
                updateFabVisibility();
                mainActivity.invalidateOptionsMenu();

                timelineView.initializeView(timelineView.baseDate.getTime(), DreamTimelineView.selectedBouquet);
                timelineView.invalidate();
            }
        } else if ("BOUQUET_DATA_CHANGED".equals(event.getPropertyName()) && isSameFragmentType() && timelineView != null) {

            // Reloads the current bouquet on the UI thread.
            mainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setBouquet3(getBouquet());
                }
            });
        }
    }

    @Override
    public Program getCurrentEvent() {
        // Reads the shared view from AppSettings rather than the timelineView field; the two match
        // as long as AppSettings still holds the view assigned in onCreateView.
        return AppSettings.getInstanceWithContext(mainActivity).timelineView.getSelectedEvent();
    }

    @Override
    public void saveListPosition() {

    }
}

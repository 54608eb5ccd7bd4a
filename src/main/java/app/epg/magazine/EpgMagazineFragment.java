/*
 * Shows the EPG magazine grid in a fragment by driving a DreamMagazineView shared through the
 * AppSettings singleton, with a row of 20 day buttons and a floating menu of three time shortcuts.
 * onCreateView registers the fragment as a property listener, takes the shared view and wires the
 * buttons. onDestroyView unregisters it and cancels the view's load task. User clicks and outside
 * changes arrive as named property-change events that propertyChange dispatches, posting most view
 * updates to the UI thread. State is also shared through static fields: the pending detail request
 * here, and the bouquet and scroll offsets on DreamMagazineView.
 */
package app.epg.magazine;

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

import de.zenrotec.dreamepg.epgmagazine.DreamMagazineView;
import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.billing.ScreenStateReceiver;
import app.autotimer.edit.PendingState;
import app.timer.edit.TimerEditFragment;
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

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Most reactions are guarded by a non-null magazineView, so events that come before the view is
 * taken, or when AppSettings holds none, are ignored or only partly handled.
 */
public class EpgMagazineFragment extends DreamFragment implements PropertyChangeListener {

    /**
     * Not created by this fragment: onCreateView assigns the instance held by AppSettings.
     */
    public DreamMagazineView magazineView;
    /**
     * Reference date for the day buttons. refreshData resets it to the current moment,
     * updateDayButtonColors truncates it to midnight, and each day button adds its own index in
     * days to it.
     */
    public Calendar calendar = GregorianCalendar.getInstance();
    public View view;
    public TimeSelectionSheet timeDialog;
    public BouquetSelectionSheet bouquetDialog;
    /**
     * Index i is the button for i days after calendar. setupDayButtons and updateDayButtonColors
     * both depend on this order.
     */
    public List<Button> dayButtons = new ArrayList<Button>();

    /**
     * Static, so it is set from outside before this fragment's view exists. onViewCreated uses it
     * once and then clears pendingDetail.
     */
    public static Program pendingEvent;
    public static boolean pendingDetail;

    @Override
    public Program getCurrentEvent() {
        // Reads the selection from the view held by AppSettings, not from the magazineView field.
        return AppSettings.getInstanceWithContext(mainActivity).magazineView.getSelectedEvent();
    }

    @Override
    public List<Program> getEvents() {
        // Holds at most one element, the selected event, and stays empty when nothing is selected.
        List<Program> events = new ArrayList<Program>();

        if (getCurrentEvent() != null) {
            events.add(getCurrentEvent());
        }

        return events;
    }

    @Override
    public EpgView getListAdapter(Program rowItem) {
        EpgSingleListView arrayAdapter = null;
        // rowItem must not be null, because its service entry picks the single service that the
        // list shows within the current bouquet.
        arrayAdapter = new EpgSingleListView(getActivity(), R.layout.listitem_event_single, null, new String[0], new int[0], 0, getActivity(), rowItem.toServiceEntry(), getBouquet(), this, null, null, false, "EPGSingleForTimeline");
        return arrayAdapter;

    }

    @Override
    public void refreshData() {
        // The reference date is reset before the redraw. REFRESH_FINISHED is fired even when no
        // view exists.
        calendar = GregorianCalendar.getInstance();

        if (magazineView != null) {
            magazineView.refreshNow();
        }

        AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("REFRESH_FINISHED", EpgSingleFragment.class.toString());
    }

    @Override
    public void saveListPosition() {

    }

    @Override
    public void showDetailView(Activity activity, Program event, View view, String title, boolean addToStack, boolean setSelection) {
        super.showDetailView(activity, event, view, title, addToStack, setSelection);

        // Selection and scrolling happen only when the layout has a detail pane and an event is
        // given; otherwise only the superclass behaviour runs.
        if (activity.findViewById(R.id.fragmentDetail) != null) {
            if (event != null) {
                // The scroll offset is the negated number of whole minutes from viewDate to the
                // event start, multiplied by pixelsPerMinute. Division truncates first, so 90.7 minutes
                // becomes 90 and the offset is -90 * pixelsPerMinute.
                magazineView.selectedEvent = event;
                // Scroll the view to the start of the selected event
                DreamMagazineView.shiftY = Math.round((event.startTime.getTime() - magazineView.viewDate.getTimeInMillis()) / 1000L / 60L) * -1
                        * DreamMagazineView.pixelsPerMinute;
                // Redraws with the new selection and shiftY. Example: an event two hours after
                // viewDate with pixelsPerMinute 3 gives shiftY of -120 * 3 = -360.
                magazineView.invalidate();
            }
        }
    }

    @Override
    public void refreshActionBar() {
        if (magazineView != null) {
            // Refreshing the action bar here only clears the view's selection.
            magazineView.clearSelection();
        }
    }

    /**
     * Sets the static bouquet shared by magazine views, then rebuilds at the date currently shown,
     * so a bouquet change keeps the time position. Without a view, the static bouquet is left
     * unchanged.
     */
    public void setBouquet2(ServiceList value) {
        if (magazineView != null) {
            DreamMagazineView.selectedBouquet = value;
            magazineView.initView(magazineView.viewDate.getTime(), value);
        }
    }

    @Override
    public String getTitle() {
        String title = mainActivity.getString(R.string.magazine);
        return title;
    }

    public void showBouquetDialog() {
        // The sheet reports the chosen bouquet as EPG_MAGAZINE_BOUQUET_SELECTED. propertyChange
        // applies it and then dismisses the sheet through this field.
        bouquetDialog = new BouquetSelectionSheet();
        bouquetDialog.profile = this;
        bouquetDialog.filter = "EPG_MAGAZINE_BOUQUET_SELECTED";
        bouquetDialog.show(mainActivity.getSupportFragmentManager(), bouquetDialog.getTag());
    }

    @Override
    public View getContentView() {
        return view;
    }

    /**
     * Single-select sheet. Its result arrives as "EPG_MAGAZINE_TIME_SELECTED", and propertyChange
     * hands the new value, a Program, to ScrollToDateRunnable.
     */
    public void showTimeDialog() {
        timeDialog = new TimeSelectionSheet();
        timeDialog.timeOptions = this;
        timeDialog.selectedTime = "EPG_MAGAZINE_TIME_SELECTED";
        timeDialog.label = "";
        timeDialog.singleSelect = true;
        timeDialog.show(mainActivity.getSupportFragmentManager(), timeDialog.getTag());
    }

    public final void setupDayButtons() {
        // Without a view, only the colours are updated, and updateDayButtonColors does nothing in
        // that case either. The buttons get no text or listeners until a view exists.
        if (magazineView == null) {
            updateDayButtonColors();
            return;
        }

        ((ImageButton) view.findViewById(R.id.imageButtonBqs)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click goes through AppSettings as an event instead of opening the sheet
                // directly; propertyChange answers MAGAZINE_BQS_CLICKED by calling
                // showBouquetDialog.
                AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("MAGAZINE_BQS_CLICKED", null);
            }
        });

        ((ImageButton) view.findViewById(R.id.imageButtonCalendar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handled in propertyChange, where MAGAZINE_CAL_CLICKED opens the time sheet.
                AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("MAGAZINE_CAL_CLICKED", null);
            }
        });

        // Needs at least 20 names, one per button, starting from the weekday of calendar;
        // dates.get(i) below throws on a shorter list.
        List<String> dates = DatabaseHelper.getWeekdayNames(calendar.get(Calendar.DAY_OF_WEEK));

        Button b1 = view.findViewById(R.id.buttonDay1);
        Button b2 = view.findViewById(R.id.buttonDay2);
        Button b3 = view.findViewById(R.id.buttonDay3);
        Button b4 = view.findViewById(R.id.buttonDay4);
        Button b5 = view.findViewById(R.id.buttonDay5);
        Button b6 = view.findViewById(R.id.buttonDay6);
        Button b7 = view.findViewById(R.id.buttonDay7);
        Button b8 = view.findViewById(R.id.buttonDay8);
        Button b9 = view.findViewById(R.id.buttonDay9);
        Button b10 = view.findViewById(R.id.buttonDay10);
        Button b11 = view.findViewById(R.id.buttonDay11);
        Button b12 = view.findViewById(R.id.buttonDay12);
        Button b13 = view.findViewById(R.id.buttonDay13);
        Button b14 = view.findViewById(R.id.buttonDay14);
        Button b15 = view.findViewById(R.id.buttonDay15);
        Button b16 = view.findViewById(R.id.buttonDay16);
        Button b17 = view.findViewById(R.id.buttonDay17);
        Button b18 = view.findViewById(R.id.buttonDay18);
        Button b19 = view.findViewById(R.id.buttonDay19);
        Button b20 = view.findViewById(R.id.buttonDay20);

        // Cleared first, so a repeated call, as from onResume, replaces the 20 buttons instead of
        // appending a second set.
        dayButtons.clear();
        dayButtons.add(b1);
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
        for (Button b : dayButtons) {
            b.setText(dates.get(i));
            // Captures the loop index for the listener: button 0 is the reference day, and button
            // 3 is three days later.
            final int dayOffset = i;
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar cl = GregorianCalendar.getInstance();
                    // Copies calendar at click time, not at setup, so later changes to calendar
                    // change which day a button opens.
                    cl.setTimeInMillis(calendar.getTimeInMillis());

                    // Use prime time if available
                    ProfilePreferences prefs = ProfilePreferences.initialize(mainActivity);
                    String key = prefs.resolveKey("prime_time");
                    // A stored value of 0 or less means no prime time is set. Only the hour and
                    // minute of the stored moment are used; its date is ignored.
                    long primeTimeMillis = prefs.getPrefs().getLong(key, 0);

                    // Fallback time of 20:15, used when no prime time is stored.
                    int hour = 20;
                    int minute = 15;

                    if (primeTimeMillis > 0) {
                        java.util.GregorianCalendar gc = new java.util.GregorianCalendar();
                        gc.setTimeInMillis(primeTimeMillis);
                        hour = gc.get(java.util.Calendar.HOUR_OF_DAY);
                        minute = gc.get(java.util.Calendar.MINUTE);
                    }

                    cl.set(Calendar.HOUR_OF_DAY, hour);
                    cl.set(Calendar.MINUTE, minute);
                    // Hour and minute are set first, then the days are added. Example: calendar
                    // Monday 00:00, no stored prime time, button 2 gives Wednesday 20:15.
                    cl.add(Calendar.DAY_OF_YEAR, dayOffset);

                    magazineView.setCurrentDate(cl);
                }
            });
            i++;
        }

        // On wide screens spread the day buttons over the screen width
        int screenWidthCompress = AppSettings.getInstanceWithContext(mainActivity).getScreenWidth();
        int minBtnPx = AppSettings.dpToPx(48);
        // Widths change only when 22 buttons at the minimum width fit on the screen. Example: if
        // dpToPx(48) is 100 px, a 2400 px screen passes (2200 < 2400) and each button gets 2400 /
        // 22 = 109 px; an 1800 px screen keeps the layout widths.
        if (minBtnPx * 22 < screenWidthCompress) {
            int btnW = screenWidthCompress / 22;
            for (Button b : dayButtons) {
                b.getLayoutParams().width = btnW;
            }
        }

        // Run last, so the button matching the shown date is highlighted once the texts and
        // listeners are in place.
        updateDayButtonColors();
    }

    @SuppressWarnings("deprecation")
    public final void updateFabVisibility() {
        ProfilePreferences prefs = ProfilePreferences.getInstance();
        String key = prefs.resolveKey("check_show_fab");
        // Shows the floating menu when the profile has no value for the key.
        boolean show = prefs.getPrefs().getBoolean(key, true);

        view.findViewById(R.id.fab_menu).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @SuppressWarnings("deprecation")
    public final void updateDayButtonColors() {

        // Also truncates the calendar field to midnight in place. Later day clicks are unaffected
        // because they set the hour and minute themselves. The view's date is truncated on a copy,
        // so the view goes on loading the hours it shows.
        if (magazineView != null) {
            Calendar current = (Calendar) magazineView.getCurrentDate().clone();

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            current.set(Calendar.HOUR_OF_DAY, 0);
            current.set(Calendar.MINUTE, 0);
            current.set(Calendar.SECOND, 0);
            current.set(Calendar.MILLISECOND, 0);

            // Whole days between the shown date and the reference date, both at midnight. Example:
            // reference Monday, shown Wednesday gives 2, which colours the third button. A
            // negative result, or one above 19, highlights no button.
            int daysAfterNow = (int) ((current.getTimeInMillis() - calendar.getTimeInMillis()) / (24 * 60 * 60 * 1000));

            // A positive gap shorter than 24 hours between two midnights, as across a day
            // shortened by a clock change, divides to 0; it is counted as the next day instead.
            if (daysAfterNow == 0) {
                if (current.getTimeInMillis() - calendar.getTimeInMillis() > 0) {
                    daysAfterNow = 1;
                }
            }

            int i = 0;
            for (Button b : dayButtons) {
                if (i == daysAfterNow) {
                    b.setTextColor(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.colorTimelineMenuActive));
                } else {
                    b.setTextColor(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.colorTimelineMenu));
                }
                i++;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // While a view exists, context menu items are reported as unhandled. The superclass
        // handles them only when there is no view.
        if (magazineView != null) {
            return false;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered before anything else; onDestroyView removes the listener again, so events
        // reach the fragment only while its view exists.
        AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);

        // Sets the static bouquet shared by magazine views to this fragment's bouquet.
        DreamMagazineView.selectedBouquet = this.getBouquet();
        view = inflater.inflate(R.layout.fragment_epg_magazine, container, false);

        magazineView = AppSettings.getInstanceWithContext(mainActivity).magazineView;

        // setupDayButtons needs both view and magazineView, so it runs only after the inflate and
        // the assignment.
        setupDayButtons();
        updateTitleRowVisibility();
        updateFabVisibility();

        // FAB actions
        view.findViewById(R.id.fab_cal_now).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cl = GregorianCalendar.getInstance();
                // Jump to now
                cl.setTime(((DatedText) AppSettings.getInstanceWithContext(mainActivity).buildTimeSlots(false, true, 2, true, false).get(0)).date);
                magazineView.setCurrentDate(cl);
                ((FloatingActionMenu) view.findViewById(R.id.fab_menu)).close(true);
            }
        });

        view.findViewById(R.id.fab_cal_prime).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cl = GregorianCalendar.getInstance();
                // Jump to Prime Time today
                cl.setTime(((DatedText) AppSettings.getInstanceWithContext(mainActivity).buildTimeSlots(false, true, 2, true, true).get(1)).date);
                magazineView.setCurrentDate(cl);
                ((FloatingActionMenu) view.findViewById(R.id.fab_menu)).close(true);
            }
        });

        view.findViewById(R.id.fab_cal_prime_tomorrow).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cl = GregorianCalendar.getInstance();
                // Jump to Prime Time tomorrow
                cl.setTime(((DatedText) AppSettings.getInstanceWithContext(mainActivity).buildTimeSlots(false, true, 2, true, true).get(2)).date);
                magazineView.setCurrentDate(cl);
                ((FloatingActionMenu) view.findViewById(R.id.fab_menu)).close(true);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes the listener straight from the collection, undoing addPropertyListener from
        // onCreateView.
        AppSettings.getInstanceWithContext(mainActivity).listeners.remove(this);

        // Cancel any running load task before the view is detached
        if (magazineView != null) {
            try {
                // Cancels with interruption, and any exception is ignored, so super.onDestroyView
                // always runs.
                AsyncTask loadTask = magazineView.loadTask;
                if (loadTask != null && !loadTask.isCancelled()) {
                    magazineView.loadTask.cancel(true);
                }
            } catch (Exception e) {
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (magazineView != null) {
            // Only a light refresh when the screen is on and the view's now-date is missing or at
            // most one minute old. Example: returning after five minutes takes the else branch,
            // which rebuilds the day buttons and moves the view to the current moment.
            if (ScreenStateReceiver.screenOn && !(magazineView.getNowDate() != null && new Date().getTime() - magazineView.getNowDate().getTimeInMillis() > 60 * 1000)) {
                magazineView.refreshNow();
            } else {
                setupDayButtons();
                // nowDate is replaced first, and the same instance is then shown, so the view's
                // current moment and shown date match.
                magazineView.nowDate = GregorianCalendar.getInstance();
                magazineView.setCurrentDate(magazineView.nowDate);
            }
        }
    }

    @Override
    public void onViewCreated(View arg0, Bundle arg1) {
        super.onViewCreated(arg0, arg1);

        // At most one pending action runs per view creation, in the order detail view, timer
        // editor, auto-timer editor. Each flag is cleared before its action, so the action does
        // not fire again on the next creation.
        if (pendingDetail) {
            pendingDetail = false;
            if (pendingEvent != null) {
                showDetailView(mainActivity, pendingEvent, null, null, false, false);
            }
        } else if (TimerEditFragment.unusedFlag) {
            TimerEditFragment.unusedFlag = false;
            showTimerEditor(mainActivity, TimerEditFragment.isNewTimer, TimerEditFragment.cachedTimer);
        } else if (PendingState.pending) {
            PendingState.pending = false;
            showAutoTimerEditor(mainActivity, PendingState.criteria, PendingState.pendingNew, false);
        }
    }

    public void updateTitleRowVisibility() {
        final TableRow row = view.findViewById(R.id.tableRowTitle);
        if (row != null) {
            // Posted to the UI thread, and the preference is read only when the runnable runs; the
            // row is visible when no value is stored.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProfilePreferences prefs = ProfilePreferences.getInstance();
                    String key = prefs.resolveKey("check_show_dayselection_magazine");
                    boolean visible = prefs.getPrefs().getBoolean(key, true);

                    if (visible) {
                        row.setVisibility(View.VISIBLE);
                    } else {
                        row.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Events that arrive while the fragment has no activity are dropped.
        if (mainActivity == null) {
            return;
        }

        if ("SHOW_DETAILVIEW".equals(event.getPropertyName()) && magazineView != null) {
            openDetail(null);
        } else if ("PROFILE_CHANGED_RECEIVERSWITCH".equals(event.getPropertyName())) {
            // View work is posted to the UI thread, and magazineView is checked again inside the
            // runnable because the field can change before it runs.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (magazineView != null) {
                        magazineView.refreshNow();
                    }
                }
            });
        } else if ("PICON_DOWNLOADED".equals(event.getPropertyName())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (magazineView != null) {
                        magazineView.loadData();
                    }
                }
            });
        } else if ("SHOW_SINGLE_VIEW_SERVICE".equals(event.getPropertyName())
                && magazineView != null) {
            // The new value must be an EpgItem; any other type throws ClassCastException.
            EpgItem item = (EpgItem) event.getNewValue();

            showSingleEpgView(mainActivity, getBouquet(), item, null, null);
        } else if ("EVENT_SELECTED".equals(event.getPropertyName())
                && magazineView != null) {
            magazineView.setSelectedEvent(null);
            magazineView.refreshNow();
        } else if ("MAGAZINE_CURRENTDATE_CHANGED".equals(event.getPropertyName())) {
            if (magazineView != null) {
                // The button colours follow date changes only when isSameFragmentType holds.
                if (isSameFragmentType()) {
                    updateDayButtonColors();
                }
            }
        } else if ("EPG_MAGAZINE_TIME_SELECTED".equals(event.getPropertyName())) {
            if (magazineView != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolls first, then reloads data and recolours the day buttons for the
                        // newly shown date.
                        new ScrollToDateRunnable(EpgMagazineFragment.this, event).run();
                        magazineView.loadData();
                        updateDayButtonColors();
                    }
                });
            }
        } else if ("EPG_MAGAZINE_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            if (magazineView != null) {
                // Order matters here. The fragment's bouquet is stored first, the view scrolls back to
                // the first column, and then setBouquet2 reads the stored value back.
                setBouquet((ServiceList) event.getNewValue());
                DreamMagazineView.shiftX = 0;
                setBouquet2(getBouquet());
                // Null when no bouquet sheet was opened from this fragment; the sheet is dismissed
                // only after the bouquet has been applied.
                if (bouquetDialog != null) {
                    bouquetDialog.dismiss();
                }
            }
        } else if ("EPG_SINGLE_BOUQUET_SELECTED".equals(event.getPropertyName())) {

            // A bouquet chosen in another EPG screen resets this fragment through resetState; the
            // four branches below do the same.
            resetState();
        } else if ("EPG_TIMELINE_BOUQUET_SELECTED".equals(event.getPropertyName())) {

            resetState();
        } else if ("EPG_NOW_BOUQUET_SELECTED".equals(event.getPropertyName())) {

            resetState();
        } else if ("EPG_STREAMZAP_BOUQUET_SELECTED".equals(event.getPropertyName())) {

            resetState();
        } else if ("CONTROL_BOUQUET_SELECTED".equals(event.getPropertyName())) {

            resetState();
        } else if (magazineView != null && "EPG_SINGLE_DATA_AVAILABLE".equals(event.getPropertyName())) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    magazineView.loadData();
                }
            });
        } else if (magazineView != null && ("TIMER_DATA_AVAILABLE".equals(event
                .getPropertyName()) || "TIMER_REMOVED".equals(event
                .getPropertyName())|| "TIMER_STATE_CHANGED".equals(event
                .getPropertyName() )|| "TIMER_CONTENT_CHANGED".equals(event
                .getPropertyName()) )) {
            // Timer changes only redraw the view with forceRedraw set. They do not reload EPG
            // data, and happen only when isSameFragmentType holds.
            if (isSameFragmentType()) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        magazineView.forceRedraw = true;
                        magazineView.invalidate();
                    }
                });
            }
        } else if (magazineView != null
                && "MAGAZINE_FONT_CHANGED".equals(event.getPropertyName())) {
            // Must be an Integer. It is read on the calling thread and captured for the runnable,
            // and the rebuild at viewDate keeps the shown time.
            final Integer value = (Integer) event.getNewValue();
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    magazineView.fontSetting = value;
                    magazineView.initView(magazineView.viewDate.getTime(), DreamMagazineView.selectedBouquet);
                }
            });

        } else if (magazineView != null
                && "MAGAZINE_HEIGHT_CHANGED".equals(event.getPropertyName())) {
            // Same pattern as the font change, applied to the row height setting.
            final Integer value = (Integer) event.getNewValue();
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    magazineView.heightSetting = value;
                    magazineView.initView(magazineView.viewDate.getTime(), DreamMagazineView.selectedBouquet);
                }
            });
        } else if (magazineView != null
                && "MAGAZINE_SETTINGS_CHANGED".equals(event.getPropertyName())) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Retrigger UI
                    magazineView.initView(magazineView.viewDate.getTime(), DreamMagazineView.selectedBouquet);
                }
            });
        } else if ("MAGAZINE_CAL_CLICKED".equals(event.getPropertyName())) {
            // Reached through the calendar button listener set in setupDayButtons.
            showTimeDialog();
        } else if ("MAGAZINE_BQS_CLICKED".equals(event.getPropertyName())) {
            showBouquetDialog();
        } else if ("VIEWSETTINGS_CHANGED".equals(event.getPropertyName())) {
            if (magazineView != null) {
                updateTitleRowVisibility();
                updateFabVisibility();
                // Refresh action bar icons
                mainActivity.invalidateOptionsMenu();
                // Re-init view with the changed settings
                magazineView.initView(magazineView.viewDate.getTime(), DreamMagazineView.selectedBouquet);
                magazineView.invalidate();
            }
        } else if ("BOUQUET_DATA_CHANGED".equals(event.getPropertyName())) {
            // Reapplies the fragment's bouquet, which rebuilds the view at the date it currently
            // shows.
            if (isSameFragmentType() && magazineView != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setBouquet2(getBouquet());
                    }
                });
            }
        }

    }

}

/*
 * Edits a single recording timer: it fills a form from a shared static timer, writes the user's
 * changes back into it, and either queues an add or edit task or rewrites the local database row.
 * The view is inflated in onCreateView, then onViewCreated calls populateFields, which fills each
 * section, wires its click listeners and builds the bottom-sheet pager of matching events. Picker
 * and selection dialogs call back into onTimeChosen, onDateSelected, onItemsChanged and
 * onServiceSelected, and each of these updates the form. The host is expected to call
 * validateInput and checkConflicts before saveTimer, and saveTimer first copies every view into
 * the timer through syncTimerFromViews.
 */
package app.timer.edit;

import android.app.FragmentManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.billing.ProfilePreferences;
import app.data.EpgItem;
import app.data.Program;
import app.data.ProgramPair;
import app.database.DatabaseHelper;
import app.dialog.DateDialogCallback;
import app.dialog.DatePickerFragment;
import app.dialog.TagSelectionDialog;
import app.dialog.TimeCallback;
import app.dialog.TimePickerFragment;
import app.dialog2.TagEditorDialog;
import app.dialog2.TimerConflictDialog;
import app.enigma2.AppSettings;
import app.epg.search.MultiSearchPager;
import app.task.Task;
import app.task.TaskManager;
import app.task.TimerAddTask;
import app.task.TimerEditTask;

import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import vpbs.ViewPagerBottomSheetBehavior;

import static app.dialog.DreamFragment.mainActivity;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Timer edit fragment - also displays epg details for the selected timer
 */
public class TimerEditFragment extends BasePathDialog
        implements DateDialogCallback,
        TimeCallback,
        TimerCallback,
        PropertyChangeListener {

    public static boolean unusedFlag;
    /**
     * The timer being edited, held in a static so every instance of this fragment works on the
     * same object. getTimer creates an empty Program when this is null, so callers should assign
     * it before the view is created.
     */
    public static Program cachedTimer;
    /**
     * Timer as it was before editing. saveTimer uses it to find the stored record and passes it to
     * TimerEditTask, and syncTimerFromViews reads its padded start time, so it must be set
     * whenever the VPS switch exists in the layout.
     */
    public static Program originalTimer;
    /**
     * Chooses between adding and changing a timer. It also turns on the default start and end
     * padding in setupTimes, the VPS auto-enable, the conflict check, and whether the description
     * falls back to the matching event's text.
     */
    public static boolean isNewTimer = false;

    public View rootView = null;

    public TimerDetailPager pagerAdapter3;

    /**
     * Refilled by each validateInput call and read by the host through getValidationErrors.
     */
    public List<String> validationErrors = new ArrayList<String>();

    /**
     * Shows the text that getChannelName returns as the editable title in the toolbar.
     * syncTimerFromViews writes it back through setChannelName.
     */
    public void setupTitle() {
        EditText textViewTitle = rootView.findViewById(R.id.editTextTitleToolbar);

        if (getTimer() != null) {
            textViewTitle.setText(getTimer().getChannelName());
        }
    }

    /**
     * Order matters: loadEventDetails and setupTimes read the timer before the listeners are
     * attached, and setupViewPager runs last so the pager is built from the fully prepared timer.
     * Every view lookup assumes rootView has already been inflated.
     */
    public void populateFields() {
        setupTitle();
        loadEventDetails();

        // Record state
        setupTimerState();

        // Times
        setupTimes();

        // Service
        setupService();

        // Location
        setupLocation();

        // Afterevent dialog

        final TextView textViewAfter = findTextView(
                R.id.textViewAfter);

        // The quality code selects an entry from the after-event array in a non-linear order: "0"
        // gives index 3, "1" gives 1, "2" gives 2 and "3" gives 0. Any other value, null included,
        // leaves the label as the layout set it.
        final String[] after = getActivityResources().getStringArray(R.array.spinner_values_afterevent);

        if ("0".equals(getTimer().getQuality())) {
            textViewAfter.setText(after[3]);
        }
        else if ("1".equals(getTimer().getQuality())) {
            textViewAfter.setText(after[1]);
        }
        else if ("2".equals(getTimer().getQuality())) {
            textViewAfter.setText(after[2]);
        }
        else if ("3".equals(getTimer().getQuality())) {
            textViewAfter.setText(after[0]);
        }

        textViewAfter.setOnClickListener(new AfterEventClickListener(this, after, textViewAfter));

        // Record type dialog
        final TextView textViewType = findTextView(R.id.textViewType);
        // videoType "1" takes precedence over recordState "1", so a timer with both shows
        // types[2]. Every other combination shows types[0].
        final String[] types = getActivityResources().getStringArray(R.array.spinner_values_recordtype);

        if ("1".equals(getTimer().videoType)) {
            textViewType.setText(types[2]);
        }
        else if ("1".equals(getTimer().getRecordState())) {
            textViewType.setText(types[1]);
        }
        else {
            textViewType.setText(types[0]);
        }

        textViewType.setOnClickListener(new RecordTypeClickListener(this, types, textViewType));

        // Repeat days dialog
        final List<String> weekdays = new ArrayList<>();
        weekdays.add(getActivityResources().getString(R.string.monday));
        weekdays.add(getActivityResources().getString(R.string.tuesday));
        weekdays.add(getActivityResources().getString(R.string.wednesday));
        weekdays.add(getActivityResources().getString(R.string.thursday));
        weekdays.add(getActivityResources().getString(R.string.friday));
        weekdays.add(getActivityResources().getString(R.string.saturday));
        weekdays.add(getActivityResources().getString(R.string.sunday));

        final TextView textViewRepeat = findTextView(R.id.textViewRepeat);

        // Setup repeat info from the weekday bit mask
        List<String> selected = new ArrayList<>();
        // Each weekday is one bit, Monday 1 up to Sunday 64. For example, 5 selects Monday and
        // Wednesday, and 65 selects Monday and Sunday. Zero or a negative value means the timer
        // does not repeat.
        int bitMask = getTimer().getEpisodeNum();
        if (bitMask > 0) {
            if ((bitMask & 1) == 1) {
                selected.add(getActivityResources().getString(R.string.monday));
            }
            if ((bitMask & 2) == 2) {
                selected.add(getActivityResources().getString(R.string.tuesday));
            }
            if ((bitMask & 4) == 4) {
                selected.add(getActivityResources().getString(R.string.wednesday));
            }
            if ((bitMask & 8) == 8) {
                selected.add(getActivityResources().getString(R.string.thursday));
            }
            if ((bitMask & 16) == 16) {
                selected.add(getActivityResources().getString(R.string.friday));
            }
            if ((bitMask & 32) == 32) {
                selected.add(getActivityResources().getString(R.string.saturday));
            }
            if ((bitMask & 64) == 64) {
                selected.add(getActivityResources().getString(R.string.sunday));
            }

            // Bits above 64 alone, such as 128, pass the bitMask > 0 test but select no day, so
            // they also fall back to the no-repeat label.
            if (selected.size() > 0) {
                textViewRepeat.setText(AppSettings.joinWithSpace(selected));
            }
            else {
                textViewRepeat.setText(R.string.no_repeating_timer);
            }
        }
        else {
            textViewRepeat.setText(R.string.no_repeating_timer);
        }

        // The listener gets the full weekday list and the current selection. The dialog result
        // comes back through onItemsChanged with requestId 1.
        textViewRepeat.setOnClickListener(new RepeatClickListener(this, weekdays, selected));

        final TextView textViewTags = findTextView(R.id.textViewTags);

        // A details string that is blank after trimming counts as having no tags. Otherwise the
        // raw string is shown without the trim.
        if (getTimer().getDetails().trim().length() == 0) {
            textViewTags.setText(mainActivity.getString(R.string.no_tags_selected));
        }
        else {
            textViewTags.setText(getTimer().getDetails());
        }

        textViewTags.setOnClickListener(new TagsClickListener(this));

        // VPS
        ProfilePreferences prefUtil = ProfilePreferences.initialize(mainActivity);
        // The preference key is resolved per profile before it is read, and it defaults to off.
        // When it is off the VPS rows are hidden, but the switches below are still initialized
        // from the timer.
        String check_timer_vps = prefUtil.resolveKey("check_timer_vps");

        if (prefUtil.getPrefs().getBoolean(check_timer_vps, false)) {
            AppSettings settings = AppSettings.getInstanceWithContext(mainActivity);
            List<String> serviceRefs = settings.getVpsServices();

            String serviceRef = getTimer().getServiceRef();

            // Only new timers on a service listed as VPS-capable are switched on automatically.
            // Existing timers keep their stored watched value.
            if (serviceRefs.contains(serviceRef) && isNewTimer) {
                getTimer().watched = true;
            }

            // Show
            rootView.findViewById(R.id.vpsSeparator).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.linearLayoutVPS).setVisibility(View.VISIBLE);
        }
        else {
            // Hide
            rootView.findViewById(R.id.vpsSeparator).setVisibility(View.GONE);
            rootView.findViewById(R.id.linearLayoutVPS).setVisibility(View.GONE);
        }

        Switch switchVPS = rootView.findViewById(R.id.switchVPS);
        switchVPS.setChecked(getTimer().isWatched());

        final Switch switchVPSSecureMode = rootView.findViewById(R.id.switchVPSSecureMode);
        // The secure-mode switch shows the inverse of repeat, and only while VPS is on.
        // syncTimerFromViews stores repeat as the negation of this switch, so an unchanged form
        // keeps the same value.
        switchVPSSecureMode.setChecked(getTimer().isWatched() && !getTimer().repeat);
        switchVPS.setOnCheckedChangeListener(new VpsCheckListener(this, switchVPSSecureMode));

        setupViewPager();
    }

    /**
     * Handles results from both selection dialogs. requestId 0 comes from the tags dialog and
     * requestId 1 from the repeat-days dialog; other ids are ignored.
     */
    @Override
    public void onItemsChanged(List<String> resultList, List<String> selectedItems, int requestId) {
        if (requestId == 0) {
            if (selectedItems != null && selectedItems.size() != 0
                    && AppSettings.joinWithSpace(selectedItems).length() != 0) {
                findTextView(R.id.textViewTags).setText(
                        AppSettings.joinWithSpace(selectedItems));
            }
            else {
                findTextView(R.id.textViewTags).setText(
                        mainActivity.getString(R.string.no_tags_selected));
            }

            // The joined tags are stored even when the selection is empty, which clears the
            // timer's details.
            getTimer().details = AppSettings.joinWithSpace(selectedItems);
        }
        else if (requestId == 1) {
            // Assumes the repeat dialog never returns a null list for requestId 1, unlike the tag
            // branch, which checks for null.
            if (selectedItems.size() > 0) {
                findTextView(R.id.textViewRepeat).setText(AppSettings.joinWithSpace(selectedItems));
            }
            else {
                findTextView(R.id.textViewRepeat).setText(R.string.no_repeating_timer);
            }

            // Rebuilds the bitmask by matching the localized day names, using the same bit values
            // populateFields decodes. For example, Tuesday plus Friday gives 2 + 16 = 18, stored
            // as the string "18".
            int bitMask = 0;
            if (selectedItems.contains(getActivityResources().getString(R.string.monday))) {
                bitMask = bitMask + 1;
            }
            if (selectedItems.contains(getActivityResources().getString(R.string.tuesday))) {
                bitMask = bitMask + 2;
            }
            if (selectedItems.contains(getActivityResources().getString(R.string.wednesday))) {
                bitMask = bitMask + 4;
            }
            if (selectedItems.contains(getActivityResources().getString(R.string.thursday))) {
                bitMask = bitMask + 8;
            }
            if (selectedItems.contains(getActivityResources().getString(R.string.friday))) {
                bitMask = bitMask + 16;
            }
            if (selectedItems.contains(getActivityResources().getString(R.string.saturday))) {
                bitMask = bitMask + 32;
            }
            if (selectedItems.contains(getActivityResources().getString(R.string.sunday))) {
                bitMask = bitMask + 64;
            }

            getTimer().episodeNum = bitMask + "";
        }
    }

    /**
     * Copies every editable view into the timer. It does nothing when the view does not exist yet,
     * so it is safe to call before onCreateView. saveTimer, validateInput and both picker
     * callbacks call it, so the timer always reflects what is on screen.
     */
    public void syncTimerFromViews() {
        if (rootView == null) {
            return;
        }

        // Flag
        Switch switchTimerState = rootView.findViewById(R.id.switchTimerState);

        // The state switch is on when the timer is not flagged: on stores "0" and off stores "1".
        // This mirrors setupTimerState.
        if (switchTimerState.isChecked()) {
            getTimer().flagged = "0";
        }
        else {
            getTimer().flagged = "1";
        }

        // Title
        EditText editTextTitleToolbar = rootView.findViewById(R.id.editTextTitleToolbar);
        getTimer().setChannelName(editTextTitleToolbar.getText().toString());

        EditText editTextDescription = rootView.findViewById(R.id.editTextDescription);
        String newDescription = editTextDescription.getText().toString();
        // The whole description goes into the first description field, and the second is cleared
        // so no earlier extended text stays behind.
        getTimer().setDescription1(newDescription);
        getTimer().setDescription2("");

        // Start/end time
        Calendar startDate = new GregorianCalendar();
        Calendar startTime = new GregorianCalendar();
        try {
            startDate.setTime(
                    DateUtils.parseDate(
                            ((TextView) this.rootView.findViewById(R.id.textViewStartDate)).getText()
                                    .toString(), DatabaseHelper.getLocale(), DatabaseHelper.getLongWeekdayDateFormat().getPattern()));

            startTime.setTime(DateUtils
                    .parseDate(((TextView) this.rootView.findViewById(R.id.textViewStartTime)).getText().toString(), DatabaseHelper.getLocale(), DatabaseHelper.getTimeFormat().getPattern()));

            // The date comes from the date field and the hour and minute from the time field.
            // Seconds and milliseconds are zeroed, so a start of 20:13 is stored as 20:13:00.000.
            startDate.set(Calendar.HOUR_OF_DAY, startTime.get(Calendar.HOUR_OF_DAY));
            startDate.set(Calendar.MINUTE, startTime.get(Calendar.MINUTE));
            startDate.set(Calendar.SECOND, 0);
            startDate.set(Calendar.MILLISECOND, 0);

        }
        catch (ParseException e) {
            AppSettings.logError("Error converting start date", e);
        }

        Calendar endDate = new GregorianCalendar();
        Calendar endTime = new GregorianCalendar();
        try {
            endDate.setTime(DateUtils
                    .parseDate(((TextView) this.rootView.findViewById(R.id.textViewEndDate)).getText()
                            .toString(), DatabaseHelper.getLocale(), DatabaseHelper.getLongWeekdayDateFormat().getPattern()));
            endTime.setTime(DateUtils.parseDate(((TextView) this.rootView.findViewById(R.id.textViewEndTime)).getText().toString(), DatabaseHelper.getLocale(), DatabaseHelper.getTimeFormat().getPattern()));

            endDate.set(Calendar.HOUR_OF_DAY, endTime.get(Calendar.HOUR_OF_DAY));
            endDate.set(Calendar.MINUTE, endTime.get(Calendar.MINUTE));
            endDate.set(Calendar.SECOND, 0);
            endDate.set(Calendar.MILLISECOND, 0);

        }
        catch (ParseException e) {
            AppSettings.logError("Error converting end date", e);
        }

        // Store times in timer
        getTimer().setStartTime(startDate.getTime());
        getTimer().setEndTime(endDate.getTime());

        // VPS
        if (this.rootView.findViewById(R.id.switchVPS) != null) {
            getTimer().watched = ((Switch) this.rootView.findViewById(R.id.switchVPS)).isChecked();
            getTimer().repeat = !((Switch) this.rootView.findViewById(R.id.switchVPSSecureMode)).isChecked();
            // The repeat date is always taken from the original timer's padded start, not from the
            // edited start time.
            getTimer().repeatDate = originalTimer.getPaddedStartTime();
        }
    }

    /**
     * Syncs the form first and then takes one of three paths: queue an add task for a new timer,
     * rewrite the local database row directly, or queue an edit task. validateInput and
     * checkConflicts are not called here, so the caller has to run them first.
     */
    public void saveTimer() {
        syncTimerFromViews();

        // Adapt Timer
        if (isNewTimer) {
            // Add timer
            TimerAddTask task = new TimerAddTask("Add timer", Task.Priority.HIGH, (getTimer()), false);
            TaskManager.getInstance(mainActivity).addTask(task);
        }
        else {
            // Try to find existing timer
            TimerModel recording = AppSettings.getInstanceWithContext(mainActivity).findMatchingTimer(originalTimer);
            // A matching record whose priority is unset is changed only in the local database. It
            // is deleted, saved again as a copy of the edited timer with priority "-100", timers
            // are reloaded, and TIMER_STATE_CHANGED is fired with the new timer and no old one.
            if (recording != null && recording.isPriorityUnset()) {
                // Update recording in db
                ArrayList<TimerModel> modList = new ArrayList<TimerModel>();
                TimerModel modRecording = new TimerModel(getTimer());
                modRecording.setPriority("-100");
                modList.add(modRecording);

                AppSettings.getInstanceWithContext(mainActivity).database.deleteTimer(recording.toRecording());
                AppSettings.getInstanceWithContext(mainActivity).database.saveTimers(modList, true, false, ProfilePreferences.initialize(mainActivity).getActiveProfileIfOther());
                AppSettings.getInstanceWithContext(mainActivity).refreshTimers();

                AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("TIMER_STATE_CHANGED", new ProgramPair(null, getTimer()));
            }
            else {
                // Modify timer
                TimerEditTask task = new TimerEditTask("Change timer", Task.Priority.HIGH, (getTimer()),
                        originalTimer, false, false);
                TaskManager.getInstance(mainActivity).addTask(task);

                // Collect the service refs of the changed and the original timer
                List<String> serviceRefs = new ArrayList<>();
                if (getTimer() != null) {
                    serviceRefs.add(getTimer().getServiceRef());
                }
                if (originalTimer != null && !serviceRefs.contains(originalTimer.getServiceRef())) {
                    serviceRefs.add(originalTimer.getServiceRef());
                }
            }
        }

        // Restores the home icon and clears the title once the save is queued or written.
        mainActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mainActivity.getSupportActionBar().setTitle("");
    }

    /**
     * The view id becomes the fragment tag. onDateSelected looks up the view by the id it
     * receives, so the id must be a TextView in rootView.
     */
    public void showDatePicker(String date, final int id) {
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.callback = this;
        newFragment.setDateFromString(date);
        try {
            // Exceptions raised while showing the dialog are caught and ignored, so the picker
            // simply does not appear.
            newFragment.show(getFragmentManager(), Integer.valueOf(id).toString());
        } catch (Exception ex) {
            // Ignore in lifecycle exceptions
        }
    }

    /**
     * Opens tag selection for requestId 0 or the repeat-days list for requestId 1. It does nothing
     * when resultList is null.
     */
    public void showTagsDialog(final int id, final List<String> resultList, final List<String> selectedItems, final int requestId) {
        if (resultList != null) {
            try {
                // Create the fragment and show it as a dialog.
                TagSelectionDialog filterDialogFragment = new TagSelectionDialog();
                filterDialogFragment.listener = this;
                filterDialogFragment.requestId = requestId;
                filterDialogFragment.options = resultList;
                filterDialogFragment.setSelectedItems(selectedItems, true);

                // Only the tag dialog offers the tag editor. The weekday list for requestId 1 is
                // fixed.
                if (requestId == 0) {
                    filterDialogFragment.setTagEditorEnabled(true);
                }

                // If there are no tags yet, open new tag editor dialog
                if (requestId == 0 && resultList.size() == 0) {
                    TagEditorDialog tagEditorDialog = new TagEditorDialog();
                    tagEditorDialog.hostActivity = mainActivity;
                    tagEditorDialog.show(getFragmentManager(), "fragment_tag_editor");
                }
                else {
                    filterDialogFragment.show(getFragmentManager(), Integer.valueOf(id).toString());
                }
            } catch (Exception ex) {
                // Ignore in lifecycle exceptions
            }
        }
    }

    /**
     * Same tagging and error handling as showDatePicker. The chosen time comes back through
     * onTimeChosen with this id.
     */
    public void showTimePicker(String time, final int id) {
        TimePickerFragment tpf = new TimePickerFragment();
        tpf.callback = this;
        tpf.parseTime(time);
        try {
            tpf.show(getFragmentManager(), Integer.valueOf(id).toString());
        } catch (Exception ex) {
            // Ignore in lifecycle exceptions
        }
    }

    /**
     * Rebuilds the bottom-sheet pager from the current timer each time it runs. The picker
     * callbacks call it again after every start or end change, so the events shown follow the new
     * times.
     */
    public void setupViewPager() {
        AppSettings.log("Updating viewpager", false, false, false);

        LinearLayout persistentBottomSheet = rootView.findViewById(R.id.bottom_sheet_timer);

        // Set up bottom sheet
        ViewPagerBottomSheetBehavior behaviorBottomSheet = ViewPagerBottomSheetBehavior.a(persistentBottomSheet);
        final CustomTitlePageIndicator indicator = (CustomTitlePageIndicator) rootView.findViewById(R.id.titlepager_timer_sheet);

        ViewPager viewpagerEpg = (ViewPager) rootView.findViewById(R.id.viewpager_timer_sheet);

        setTitleIndicator(indicator);
        indicator.setAdditionalHeight(30);
        indicator.setDetailMode(true);
        indicator.setOnCenterItemClickListener(new SheetPageListener(this));
        rootView.findViewById(R.id.handle).setOnClickListener(new TimerSheetClickListener(this));

        // Legacy builds hide the sheet completely, while the pager below is still set up.
        if (AppSettings.getInstanceWithContext(mainActivity).isLegacyBuild) {
            persistentBottomSheet.setVisibility(View.GONE);
        } else {
            behaviorBottomSheet.setState(4);
        }

        // Selected color in indicator
        int c = AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.color_titlepageindicator_selected_details);
        indicator.setCustomSelectedColor(c);
        app.pager.PagerUtils.setupViewPager(viewpagerEpg);

        // Resets the static tab selection shared with the search pager before a new adapter is
        // created.
        MultiSearchPager.selectedTab = -1;
        pagerAdapter3 = new TimerDetailPager(mainActivity, this, null, getTimer());

        indicator
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    // Forwards indicator page changes to the adapter so it tracks the visible
                    // page. refreshActionBar and getCurrentEvent rely on the adapter's current
                    // page.
                    @Override
                    public void onPageSelected(final int arg0) {
                        // Update secondary pager
                        pagerAdapter3.setCurrentItem(arg0, false);
                    }

                    @Override
                    public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
                    }

                    @Override
                    public void onPageScrollStateChanged(final int arg0) {
                    }
                });

        // The adapter is attached before the indicator is bound to the pager, and page 0 is
        // selected in both.
        viewpagerEpg.setAdapter(pagerAdapter3);
        viewpagerEpg.setCurrentItem(0);
        pagerAdapter3.setCurrentItem(0, false);

        indicator.setViewPager(viewpagerEpg);
    }

    /**
     * A null time leaves the text unchanged, but the end time is still adjusted and the timer
     * re-synced.
     */
    @Override
    public void onTimeChosen(final Date time, final int id) {
        TextView textView = rootView.findViewById(id);
        if (time != null) {
            textView.setText(DatabaseHelper.getTimeFormat().format(time));
        }

        // The first argument is true only for the start-time field. timeChanged is true here,
        // which picks the time branch in adjustEndTime when the end time was edited.
        adjustEndTime(R.id.textViewStartTime == id, true);

        syncTimerFromViews();
        setupViewPager();
    }

    @Override
    public void onDateSelected(final Date date, final int id) {
        TextView textView = rootView.findViewById(id);
        if (date != null) {
            textView.setText(DatabaseHelper.getLongWeekdayDateFormat().format(date));
        }

        adjustEndTime(R.id.textViewStartDate == id, false);

        syncTimerFromViews();
        setupViewPager();
    }

    @Override
    public void onRemoveClicked(int id) {
    }

    @Override
    public void refreshData() {
    }

    @Override
    public void onClearClicked(int id) {
    }

    /**
     * Pauses whatever the current pager page is running. It does nothing if the pager has not been
     * built yet.
     */
    @Override
    public void refreshActionBar() {
        if (pagerAdapter3 != null) {
            pagerAdapter3.pauseCurrent();
        }
    }

    @Override
    public String getPath() {
        return getTimer().baseUrl;
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.timer_edit);
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public TextView findTextView(final int id) {
        return (TextView) rootView.findViewById(id);
    }

    /**
     * Called with the chosen recording path. A null or empty path, or one that normalizes to
     * empty, shows the default-location label, and the raw string is stored in every case.
     */
    @Override
    public void setPath(String string) {
        // Update UI
        TextView tv = findTextView(R.id.textViewLocation);

        if (string == null || string.length() == 0 || normalizePath(string).length() == 0) {
            tv.setText(R.string.location_default_long);
        } else {
            tv.setText(normalizePath(string));
        }

        getTimer().setBaseUrl(string);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and removed in onDestroyView, so property events only reach this
        // fragment while its view exists.
        AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);

        View root = inflater.inflate(R.layout.fragment_timer_edit, container, false);

        this.rootView = root;
        return root;
    }

    @Override
    public void onDestroyView() {
        AppSettings.getInstanceWithContext(mainActivity).listeners.remove(this);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        populateFields();
    }

    @Override
    public void onServiceSelected(EpgItem selectedItem) {
        // The service name and reference are both updated so validateInput sees a non-empty
        // reference.
        getTimer().setServiceName(selectedItem.description);
        getTimer().setServiceRef(selectedItem.getServiceRef());
        findTextView(R.id.textViewService).setText(selectedItem.description);
    }

    /**
     * Only TIMER_SEARCH_COMPLETED is handled. The work is posted to the UI thread because the
     * event may arrive on another thread, and any exception is logged rather than thrown.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        try {
            if ("TIMER_SEARCH_COMPLETED".equals(event.getPropertyName())) {
                Runnable runnable = new SearchRowsResizer(this, event);

                mainActivity.runOnUiThread(runnable);

            }
        } catch (Exception e) {
            AppSettings.logError("Error in propertyChange", e);
        }
    }

    /**
     * Re-reads all four date and time fields and repairs them only when the end is before the
     * start. isStartTime means a start field was edited, and timeChanged tells an end-time edit
     * from an end-date edit. Any parse or other exception leaves the fields untouched.
     */
    public final void adjustEndTime(boolean isStartTime, boolean timeChanged) {
        try {
            Calendar startDate = new GregorianCalendar();
            Calendar startTime = new GregorianCalendar();
            Calendar endDate = new GregorianCalendar();
            Calendar endTime = new GregorianCalendar();

            startDate.setTime(DateUtils
                    .parseDate(((TextView) rootView.findViewById(R.id.textViewStartDate)).getText().toString(), DatabaseHelper.getLocale(), DatabaseHelper.getLongWeekdayDateFormat().getPattern()));
            startTime.setTime(DateUtils.parseDate(((TextView) rootView.findViewById(R.id.textViewStartTime)).getText().toString(), DatabaseHelper.getLocale(), DatabaseHelper.getTimeFormat().getPattern()));

            // Only the hour and minute are merged here, with no second or millisecond reset as in
            // syncTimerFromViews, since the result is only compared.
            startDate.set(Calendar.HOUR_OF_DAY, startTime.get(Calendar.HOUR_OF_DAY));
            startDate.set(Calendar.MINUTE, startTime.get(Calendar.MINUTE));

            endDate.setTime(DateUtils.parseDate(((TextView) rootView.findViewById(R.id.textViewEndDate)).getText().toString(), DatabaseHelper.getLocale(), DatabaseHelper.getLongWeekdayDateFormat().getPattern()));
            endTime.setTime(DateUtils.parseDate(((TextView) rootView.findViewById(R.id.textViewEndTime)).getText().toString(), DatabaseHelper.getLocale(), DatabaseHelper.getTimeFormat().getPattern()));

            endDate.set(Calendar.HOUR_OF_DAY, endTime.get(Calendar.HOUR_OF_DAY));
            endDate.set(Calendar.MINUTE, endTime.get(Calendar.MINUTE));

            // Fix up
            if (endDate.before(startDate)) {
                // Update end date by +1
                if (isStartTime) {
                    // A start edit sets the end to start plus two hours. From 23:30 on day D, the
                    // hour is at least 22, so the date becomes D+1 and the time 01:30. From 20:00
                    // on day D the end becomes D at 22:00.
                    if (startTime.get(Calendar.HOUR_OF_DAY) >= 22) {
                        startDate.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    startTime.add(Calendar.HOUR_OF_DAY, 2);

                    ((TextView) rootView.findViewById(R.id.textViewEndDate)).setText(DatabaseHelper.getLongWeekdayDateFormat().format(startDate));
                    ((TextView) rootView.findViewById(R.id.textViewEndTime)).setText(DatabaseHelper.getTimeFormat().format(startTime));
                }
                else if (timeChanged) {
                    // An end time before the start is taken to mean the next day. With a start of
                    // D 22:00 and a chosen end of 01:00, the end date becomes D+1 and the end time
                    // stays 01:00.
                    startDate.add(Calendar.DAY_OF_YEAR, 1);
                    ((TextView) rootView.findViewById(R.id.textViewEndDate)).setText(DatabaseHelper.getLongWeekdayDateFormat().format(startDate));

                    // Update start date -1
                }
                else {
                    // An end date moved before the start sets the start to two hours before the
                    // end. An end of 01:30 on day D has an hour of at most 2, so the start becomes
                    // D-1 at 23:30.
                    if (endTime.get(Calendar.HOUR_OF_DAY) <= 2) {
                        endDate.add(Calendar.DAY_OF_YEAR, -1);
                    }
                    endTime.add(Calendar.HOUR_OF_DAY, -2);

                    ((TextView) rootView.findViewById(R.id.textViewStartDate)).setText(DatabaseHelper.getLongWeekdayDateFormat().format(endDate));
                    ((TextView) rootView.findViewById(R.id.textViewStartTime)).setText(DatabaseHelper.getTimeFormat().format(endTime));
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public Program getCurrentEvent() {
        Program epgItem = null;

        if (pagerAdapter3 != null && pagerAdapter3.getCurrent() != null && pagerAdapter3.getCurrent().getEvents().size() > 0) {
            AppSettings.log("Selected event for pageIdx: " + pagerAdapter3.currentPage + " -> " + (pagerAdapter3.getCurrent().getListView() != null ? pagerAdapter3.getCurrent().getListView().getId() : "") + pagerAdapter3.getCurrent().getEvents().get(0), false, false, false);
            epgItem = pagerAdapter3.getCurrent().getEvents().get(0);
        } else {
            epgItem = getTimer();
        }
        return epgItem;
    }

    /**
     * Returns false only when it has shown the conflict dialog. When the check is off, the timer
     * is not new, no tuner count is known, or showing the dialog fails, it returns true so the
     * save can go on.
     */
    public boolean checkConflicts() {
        ProfilePreferences prefUtil = ProfilePreferences.initialize(mainActivity);
        String check_timer_conflict = prefUtil.resolveKey("check_timer_conflict");

        if (prefUtil.getPrefs().getBoolean(check_timer_conflict, true) && isNewTimer) {
            // The detected tuner count is replaced by the user-defined count whenever that count
            // is positive. A result of 0 skips the check.
            int tuners = ProfilePreferences.getInstance().getIntPref("tuner_count", 0);

            // Check user defined count
            if (ProfilePreferences.initialize(mainActivity).getIntPref("number_tuners", 0) > 0) {
                tuners = ProfilePreferences.initialize(mainActivity).getIntPref("number_tuners", 0);
            }

            if (tuners > 0) {
                Cursor cursor = AppSettings.getInstanceWithContext(mainActivity).database.queryConflictingTimers(getTimer());
                try {
                    if (cursor != null) {
                        int count = cursor.getCount();
                        // A conflict needs at least as many overlapping timers as tuners and,
                        // counting the new timer's own service once, more distinct services than
                        // tuners. With 2 tuners and rows on services A and B, a new timer on C
                        // gives {C, A, B}, which is 3 and more than 2, so the dialog opens. With
                        // rows on A and C the set is {C, A}, so no dialog opens.
                        if (count >= tuners) {
                            ArrayList<String> serviceRefs = new ArrayList<String>();
                            serviceRefs.add(getTimer().getServiceRef());

                            cursor.moveToFirst();

                            while (!cursor.isAfterLast()) {
                                String serviceRef = cursor.getString(cursor.getColumnIndex("serviceref"));
                                if (!serviceRefs.contains(serviceRef)) {
                                    serviceRefs.add(serviceRef);
                                }

                                cursor.moveToNext();
                            }

                            if (serviceRefs.size() > tuners) {
                                FragmentManager fm = mainActivity.getFragmentManager();
                                try {
                                    TimerConflictDialog timerDialog = new TimerConflictDialog();
                                    timerDialog.hostActivity = mainActivity;
                                    timerDialog.hasIgnoreOption = true;
                                    timerDialog.prg = getTimer();
                                    timerDialog.show(fm, "fragment_conflict_dialog");
                                    return false;
                                } catch (Exception ex) {
                                    // Ignore in lifecycle exceptions
                                }
                            }
                        }
                    }
                }
                finally {
                    // The cursor is closed on every path, including the early return false after
                    // the dialog is shown.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return true;
    }

    public List<String> getValidationErrors() {
        return validationErrors;
    }


    /**
     * Syncs the views before checking, so the service check sees a service picked since the last
     * sync. It returns true only when neither the title nor the service reference is empty.
     */
    public boolean validateInput() {
        syncTimerFromViews();
        validationErrors.clear();

        if (rootView != null) {
            if (rootView.findViewById(R.id.editTextTitleToolbar) != null) {
                // Validate name

                String title = ((EditText) rootView.findViewById(R.id.editTextTitleToolbar)).getText().toString();

                if (title == null || title.trim().length() == 0) {
                    // The message strips any colon from the field label and appends the shared
                    // empty-field text.
                    validationErrors.add(getActivityResources().getString(R.string.title).replace(":", "") + " " + getActivityResources().getString(R.string.autotimer_consistency_empty));
                }
            }
        }

        if (getTimer().getServiceRef() == null || getTimer().getServiceRef().length() == 0) {
            validationErrors.add(getActivityResources().getString(R.string.choose_service_title).replace(":", "") + " " + getActivityResources().getString(R.string.choose_service_msg));
        }

        return validationErrors.size() == 0;
    }

    /**
     * Returns every event on the current pager page. Otherwise it returns a one-element list
     * holding getCurrentEvent's fallback, which is the timer, so the list is never empty.
     */
    @Override
    public List<Program> getEvents() {
        List<Program> events = new ArrayList<Program>();

        if (pagerAdapter3 != null && pagerAdapter3.getCurrent() != null && pagerAdapter3.getCurrent().getEvents().size() > 0) {
            events = pagerAdapter3.getCurrent().getEvents();
        } else {
            if (getCurrentEvent() != null) {
                events.add(getCurrentEvent());
            }
        }

        return events;
    }

    /**
     * Creates an empty timer on first access so callers never get null. Because cachedTimer is
     * static, the next editor reuses this object until someone assigns a new one.
     */
    public Program getTimer() {
        if (cachedTimer == null) {
            cachedTimer = new Program();
        }

        return cachedTimer;
    }

    /**
     * Looks up a stored event with the same title that has not ended yet. When the timer has a
     * start, the event must also start strictly within ten minutes either side of it: a start of
     * 20:15 matches events starting after 20:05 and before 20:25. Only the first row is used.
     */
    public void loadEventDetails() {
        // Execute search
        String query = "title LIKE \"" + DatabaseHelper.escapeSql(getTimer().getChannelName()) + "\" AND end >= \"" + DatabaseHelper.getDateTimeFormat().format(new Date()) +
                "\"";
        Calendar calendar = GregorianCalendar.getInstance();

        if (getTimer().startTime != null) {
            calendar.setTime(getTimer().startTime);
            calendar.add(Calendar.MINUTE, -10);

            query += " AND (start > \"" + DatabaseHelper.getDateTimeFormat().format(calendar.getTime()) +
                    "\"";
            calendar.add(Calendar.MINUTE, 20);
            query += " AND start < \"" + DatabaseHelper.getDateTimeFormat().format(calendar.getTime()) +
                    "\")";
        }

        // Queries the events table directly with the built string, and the title goes through
        // escapeSql first.
        Cursor cursor = AppSettings.getInstanceWithContext(mainActivity).database.database.query("events", null, query, null, null, null, null);

        Program current = null;

        try {
            if (cursor != null && cursor.getCount() > 0) {
                current = new Program();

                // Get first item
                cursor.moveToFirst();

                current.channelId = cursor.getString(cursor.getColumnIndex("currenttime"));
                current.setChannelName(cursor.getString(cursor.getColumnIndex("title")));
                current.setDescription1(cursor.getString(cursor.getColumnIndex("description")));
                current.setDescription2(cursor.getString(cursor.getColumnIndex("description_extended")));
                current.title = cursor.getString(cursor.getColumnIndex("eventid"));
                current.ageRating = cursor.getString(cursor.getColumnIndex("eventid"));
                current.linkedProgram = null;
                current.setServiceName(cursor.getString(cursor.getColumnIndex("servicename")));
                current.setServiceRef(cursor.getString(cursor.getColumnIndex("serviceref")));
                try {
                    // A start value that cannot be parsed leaves the event's start unset instead
                    // of skipping the whole event.
                    current.setStartTime(AppSettings.getInstanceWithContext(mainActivity).database.parseDate(cursor.getString(cursor.getColumnIndex("start"))));
                } catch (ParseException e) {
                }
                current.setDurationMinutes(cursor.getString(cursor.getColumnIndex("duration")));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Setup current event
        final EditText editTextDescription = rootView.findViewById(R.id.editTextDescription);

        String descr = getTimer().getDescription();

        // Only existing timers whose description is empty or "N/A" are filled from the matching
        // event. New timers keep their own text, even when it is empty.
        if (!isNewTimer) {
            if (current != null && (descr.length() == 0 || "N/A".equals(descr))) {
                descr = current.getDescription();
            }
        }

        editTextDescription.setText(descr);

        // Add listener
        ImageView imageButtonDescription = rootView.findViewById(R.id.imageButtonDescription);
        if (imageButtonDescription != null) {
            final Program finalCurrent = current;
            // The button restores the matching event's description. It does nothing when no event
            // was found.
            imageButtonDescription.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (finalCurrent != null) {
                        editTextDescription.setText(finalCurrent.getDescription());
                    }
                }
            });
        }
    }

    /**
     * Same display rules as setPath, except that the stored value "None", in any letter case, also
     * shows the default-location label.
     */
    public void setupLocation() {
        TextView textViewLocation = findTextView(R.id.textViewLocation);
        String path = getTimer().baseUrl;
        if (path == null || path.length() == 0 || path.equalsIgnoreCase("None") || normalizePath(path).length() == 0) {
            textViewLocation.setText(R.string.location_default_long);
        } else {
            textViewLocation.setText(normalizePath(path));
        }

        textViewLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showRecordingPathDialog();
            }
        });
    }

    public void setupService() {
        final TextView textViewService = findTextView(R.id.textViewService);
        getTimer().toServiceEntry();
        // toServiceEntry is called again for each check. Its description decides whether the
        // service name or the choose-service hint is shown.
        if (getTimer().toServiceEntry().description == null || getTimer().toServiceEntry().description.length() <= 0) {
            textViewService.setText(mainActivity.getString(R.string.hint_choose_service));
        }
        else {
            textViewService.setText(getTimer().toServiceEntry().description);
        }

        textViewService.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The service chooser opens on the default bouquet, and the choice comes back
                // through onServiceSelected.
                showBouquetDialog(AppSettings.getInstanceWithContext(mainActivity).getDefaultBouquet());
            }
        });
    }

    /**
     * For new timers this pads the times before they are shown. It then formats the padded times
     * into the four fields and attaches the picker listeners.
     */
    public void setupTimes() {
        Calendar localField = GregorianCalendar.getInstance();

        // Set initial times on timer creation
        if (isNewTimer) {
            Calendar cal1 = GregorianCalendar.getInstance();
            // A missing padded start or end leaves that calendar at the current time.
            if (getTimer().getPaddedStartTime() != null) {
                cal1.setTime(getTimer().getPaddedStartTime());
            }

            Calendar cal2 = GregorianCalendar.getInstance();
            if (getTimer().getPaddedEndTime() != null) {
                cal2.setTime(getTimer().getPaddedEndTime());
            }

            localField.setTime(cal1.getTime());

            try {
                // Padding is applied only when automatic updating is off. With the defaults of 2
                // minutes before and 7 after, 20:15 to 21:00 becomes 20:13 to 21:07.
                if (!AppSettings.getInstanceWithContext(mainActivity).autoUpdateEnabled) {
                    cal1.add(Calendar.MINUTE, ProfilePreferences.initialize(mainActivity).getIntPref("timer_before", 2) * -1);
                    cal2.add(Calendar.MINUTE, ProfilePreferences.initialize(mainActivity).getIntPref("timer_after", 7));
                }
            } catch (Exception ex) {
                AppSettings.log(ex.getMessage(), false, false, false);
            }

            getTimer().setStartTime(cal1.getTime());
            getTimer().setEndTime(cal2.getTime());
        }

        final TextView textViewStartTime = findTextView(R.id.textViewStartTime);
        final TextView textViewEndTime = findTextView(R.id.textViewEndTime);

        final TextView textViewStartDate = findTextView(R.id.textViewStartDate);
        final TextView textViewEndDate = findTextView(R.id.textViewEndDate);

        // The fields show the padded times, so after padding they read from the timer as just
        // updated. If a padded time is null, that pair of fields keeps the layout's text.
        if (getTimer() != null && getTimer().getPaddedStartTime() != null) {
            textViewStartTime.setText(DatabaseHelper.getTimeFormat().format(getTimer().getPaddedStartTime()));
            textViewStartDate.setText(DatabaseHelper.getLongWeekdayDateFormat().format(getTimer().getPaddedStartTime()));
        }
        textViewStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(textViewStartTime.getText().toString(), R.id.textViewStartTime);
            }
        });

        if (getTimer() != null && getTimer().getPaddedEndTime() != null) {
            textViewEndTime.setText(DatabaseHelper.getTimeFormat().format(getTimer().getPaddedEndTime()));
            textViewEndDate.setText(DatabaseHelper.getLongWeekdayDateFormat().format(getTimer().getPaddedEndTime()));
        }
        textViewEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(textViewEndTime.getText().toString(), R.id.textViewEndTime);
            }
        });

        textViewStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(textViewStartDate.getText().toString(), R.id.textViewStartDate);
            }
        });
        textViewEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(textViewEndDate.getText().toString(), R.id.textViewEndDate);
            }
        });
    }

    /**
     * Sets the state switch to on when the timer is not flagged. syncTimerFromViews maps it back,
     * storing "0" when on and "1" when off.
     */
    public void setupTimerState() {
        Switch switchTimerState = rootView.findViewById(R.id.switchTimerState);
        switchTimerState.setChecked(!getTimer().isFlagged());
    }
}

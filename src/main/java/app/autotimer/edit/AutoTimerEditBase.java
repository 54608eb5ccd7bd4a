/*
 * Holds the shared editing behaviour for an autotimer form, working on the SearchCriteria that
 * subclasses return from getAutoTimer(). Each setup method fills one field from the criteria and
 * attaches a listener that opens a picker; the callback methods write the picked values back and
 * refresh the field text. The content view with these field ids must exist before any setup method
 * runs. Time and date spans take two steps: request code 1 picks the start and opens a second
 * picker whose result arrives as code 2. Between the steps the start is held only in the text
 * fields. Exceptions from showing dialogs are swallowed throughout.
 */
package app.autotimer.edit;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.timer.edit.BasePathDialog;
import app.timer.edit.TimerCallback;
import app.dialog.DateDialogCallback;
import app.dialog.TimeCallback;
import app.dialog.DatePickerFragment;
import app.dialog.TimePickerFragment;
import app.dialog.TagSelectionDialog;
import app.dialog.DreamFragment;
import app.dialog2.FilterEditDialogFragment;
import app.dialog2.SelectionListener;
import app.dialog2.TagEditorDialog;
import app.data.EpgItem;
import app.data.ServiceList;
import app.enigma2.AppSettings;
import app.database.DatabaseHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang3.time.DateUtils;

public abstract class AutoTimerEditBase extends BasePathDialog implements TimeCallback, DateDialogCallback, TimerCallback, SelectionListener {

    /**
     * Guards the end-time picker: set when the start step opens it, cleared when the end time
     * arrives or the span field is clicked again, so a repeated start callback cannot open a
     * second end picker.
     */
    public boolean dialogShown;

    /**
     * Span start and end in the clock format, carried between the two picker steps; clearTimeSpan
     * sets both to empty.
     */
    public String timeSpanStartText;
    public String timeSpanEndText;
    /**
     * Date span ends in the weekday date format, used to preset the pickers and parsed back when
     * saving; an empty string means unset.
     */
    public String dateSpanStartText;
    public String dateSpanEndText;

    /**
     * Maps stored IDs to their display labels for the given value list.
     * Returns the label when the value matches an ID, otherwise returns the value itself.
     *
     * @param labels   display labels for the given IDs.
     * @param ids      stored IDs (e.g. channel IDs, bouquet refs).
     * @param values   the list of values to map.
     * @return list of display labels.
     */
    public List<String> mapToLabels(List<String> labels, List<String> ids, List<String> values) {
        ArrayList<String> result = new ArrayList<>();
        for (String v : values) {
            // Expects labels and ids in the same order. Only the first matching id counts, e.g.
            // ids [a, b], labels [One, Two], values [b, x] gives [Two, x].
            if (ids.contains(v)) {
                v = labels.get(ids.indexOf(v));
            }
            result.add(v);
        }
        return result;
    }

    /**
     * requestCode returns through onItemsSelected to choose which list the result replaces, and it
     * is also the fragment tag.
     */
    public void showFilterDialog(List<SearchFilter> filters, int requestCode, String title) {
        try {
            FilterEditDialogFragment filterEditDialogFragment = new FilterEditDialogFragment();
            filterEditDialogFragment.filterIndex = requestCode;
            filterEditDialogFragment.listener = this;
            filterEditDialogFragment.title = title;
            filterEditDialogFragment.existingFilters = filters;

            filterEditDialogFragment.show(getFragmentManager(), String.valueOf(requestCode));
        } catch (Exception ignored) {
        }
    }

    /**
     * Results from showSelectionDialog: request code 0 is tags, 1 is services and 2 is bouquets,
     * matching the codes that the setup methods and TagsClickListener pass.
     */
    @Override
    public void onItemsChanged(List<String> labels, List<String> values, int requestCode) {
        if (requestCode == 0) {
            // Values that join to an empty string, such as a list holding one empty entry, count
            // as no tags.
            if (values == null || values.size() == 0 || AppSettings.joinWithSpace(values).length() == 0)
                findTextView(R.id.textViewTags).setText(DreamFragment.mainActivity.getString(R.string.no_tags_selected));
            else
                findTextView(R.id.textViewTags).setText(AppSettings.joinWithSpace(values));
            // Stored space-separated, the form TagsClickListener splits on when it reopens the
            // picker.
            getAutoTimer().tag = AppSettings.joinWithSpace(values);
        } else if (requestCode == 1) {
            // The shown text is built from the display labels, while the criteria get the values
            // (the refs).
            String text = AppSettings.joinWithSlash(labels);
            if (text == null || text.length() == 0)
                findTextView(R.id.textViewService).setText(R.string.autotimer_no_services);
            else
                findTextView(R.id.textViewService).setText(text);
            getAutoTimer().setChannelIds(values);

        } else if (requestCode == 2) {
            String text = AppSettings.joinWithSlash(labels);
            if (text == null || text.length() == 0)
                findTextView(R.id.textViewBouquets).setText(R.string.autotimer_no_bouquets);
            else
                findTextView(R.id.textViewBouquets).setText(text);

            // Chosen bouquet refs are kept in the weekdays list, which setupBouquetsField reads
            // back to preselect and label them.
            getAutoTimer().setWeekdays(values);
        }
    }

    /**
     * scanItems are the selectable values, allItems their labels in the same order, and
     * filterItems the preselection. A null scanItems makes the call do nothing.
     */
    public void showSelectionDialog(int viewId, List<String> allItems, List<String> scanItems,
                                      List<String> filterItems, int requestCode, int titleResId) {
        if (scanItems == null)
            return;

        try {
            TagSelectionDialog tagSelectionDialog = new TagSelectionDialog();
            tagSelectionDialog.titleRes = titleResId;
            tagSelectionDialog.listener = this;
            tagSelectionDialog.requestId = requestCode;

            // New lists, so the dialog can change its own lists without changing the caller's.
            tagSelectionDialog.allItems = new ArrayList<String>(allItems);
            tagSelectionDialog.options = new ArrayList<String>(scanItems);
            tagSelectionDialog.setSelectedItems(new ArrayList<String>(filterItems), true);

            // 0 = tags, 1 = services, 2 = bouquets
            if (requestCode == 0)
                tagSelectionDialog.setTagEditorEnabled(true);
            else if (requestCode == 1 || requestCode == 2) {
                tagSelectionDialog.showSelectNone = true;
                tagSelectionDialog.tagEditorEnabled = false;
            }

            // With no known tags there is nothing to pick, so the tag editor opens instead of the
            // selection dialog.
            if (requestCode == 0 && scanItems.size() == 0) {
                TagEditorDialog tagEditorDialog = new TagEditorDialog();
                tagEditorDialog.hostActivity = DreamFragment.mainActivity;
                tagEditorDialog.show(getFragmentManager(), "fragment_tag_editor");
            } else {
                tagSelectionDialog.show(getFragmentManager(), Integer.valueOf(viewId).toString());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Updates the date span display text in the view based on current autotimer date span data.
     */
    public final void updateDateText() {
        TextView tvDate = findTextView(R.id.textViewDate);
        // A begin time marks an active date span. Without an end date the one-date text (details2)
        // is shown, e.g. a start-only span shows one formatted date.
        if (getAutoTimer().hasBeginTime()) {
            String startDate = DatabaseHelper.getDateFormatDotted().format(getAutoTimer().getBeginDate());
            if (getAutoTimer().getEndDate() != null) {
                String endDate = DatabaseHelper.getDateFormatDotted().format(getAutoTimer().getEndDate());
                tvDate.setText(String.format(getString(R.string.autotimer_datespan_details), startDate, endDate));
            } else {
                tvDate.setText(String.format(getString(R.string.autotimer_datespan_details2), startDate));
            }
            // The remove button appears only when a span is set, and it gets a new
            // OptionTwoClickListener on each refresh.
            getContentView().findViewById(R.id.imageButtonRemoveDatespan).setVisibility(View.VISIBLE);
            getContentView().findViewById(R.id.imageButtonRemoveDatespan).setOnClickListener(new OptionTwoClickListener(this));
        } else {
            tvDate.setText(R.string.autotimer_no_datespan);
            getContentView().findViewById(R.id.imageButtonRemoveDatespan).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds both filter summaries. Each describe call takes the text for one filter, for
     * several, and for none. Called by setupFilterFields and after each filter edit.
     */
    public void updateFilterText() {
        TextView tvFilterInclude = findTextView(R.id.textViewFilterInclude);
        TextView tvFilterExclude = findTextView(R.id.textViewFilterExclude);

        tvFilterInclude.setText(getAutoTimer().describeExcludeFilters(
                getString(R.string.autotimer_active_filter_include),
                getString(R.string.autotimer_active_filters_include),
                getString(R.string.autotimer_no_filter_include)));
        tvFilterExclude.setText(getAutoTimer().describeIncludeFilters(
                getString(R.string.autotimer_active_filter_exclude),
                getString(R.string.autotimer_active_filters_exclude),
                getString(R.string.autotimer_no_filter_exclude)));
    }

    /**
     * Updates the time span display text in the view based on current autotimer time span data.
     */
    public final void updateTimeSpanText() {
        TextView tvTimeSpan = findTextView(R.id.textViewTimeSpan);
        // The stored times are parsed with the clock pattern and formatted again. If parsing fails
        // the text stays as it was, but the remove button is still shown.
        if (getAutoTimer().hasDescription()) {
            try {
                tvTimeSpan.setText(String.format(getString(R.string.autotimer_timespan_details),
                        DatabaseHelper.getClockFormat().format(DateUtils.parseDate(getAutoTimer().getDescription2(), DatabaseHelper.getClockFormat().getPattern())),
                        DatabaseHelper.getClockFormat().format(DateUtils.parseDate(getAutoTimer().getCategory(), DatabaseHelper.getClockFormat().getPattern()))));

            } catch (ParseException e1) {
            }
            getContentView().findViewById(R.id.imageButtonRemoveTimeSpan).setVisibility(View.VISIBLE);
            getContentView().findViewById(R.id.imageButtonRemoveTimeSpan).setOnClickListener(new OptionOneClickListener(this));
        } else {
            tvTimeSpan.setText(R.string.autotimer_no_timespan);
            getContentView().findViewById(R.id.imageButtonRemoveTimeSpan).setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the contents of the lists, not the lists themselves, so showFilterDialog keeps getting
     * the same list objects. Code 0 fills the exclude list and code 1 the include list, as
     * setupFilterFields passes them.
     */
    @Override
    public void onItemsSelected(List<SearchFilter> filters, int requestCode) {
        if (requestCode == 0) {
            getAutoTimer().getExcludeFilters().clear();
            getAutoTimer().getExcludeFilters().addAll(filters);
            updateFilterText();

        } else if (requestCode == 1) {
            getAutoTimer().getIncludeFilters().clear();
            getAutoTimer().getIncludeFilters().addAll(filters);
            updateFilterText();
        }
    }

    /**
     * For request code 2 the span loses its end and keeps its start, parsed again from
     * dateSpanStartText. If that parse fails, e.g. on an empty start text, the criteria keep their
     * end date but dateSpanEndText is already empty.
     */
    @Override
    public void onRemoveClicked(int requestCode) {
        if (requestCode == 2) {
            dateSpanEndText = "";
            try {
                getAutoTimer().setBeginDate(DatabaseHelper.getWeekdayDateFormat().parse(dateSpanStartText));
                getAutoTimer().setEndTimeString(null);
            } catch (ParseException e) {
            }
            updateDateText();
        }
    }

    /**
     * Step 1 (start) stores the time text and opens the end picker preset from timeSpanEndText.
     * Step 2 (end) writes both times and refreshes the field. The criteria change only at step 2,
     * so closing the end picker without a time keeps the old span.
     */
    @Override
    public void onTimeChosen(Date date, int requestCode) {
        if (requestCode == 1) {
            timeSpanStartText = DatabaseHelper.getClockFormat().format(date);

            TimePickerFragment timePickerFragment = new TimePickerFragment();
            timePickerFragment.callback = this;
            timePickerFragment.title = getString(R.string.autotimer_timespan_end);
            timePickerFragment.positiveText = getString(R.string.ok);

            timePickerFragment.parseTime(timeSpanEndText);

            try {
                // Shows at most one end picker until step 2 or a new click on the span field
                // clears the flag.
                if (!dialogShown) {
                    dialogShown = true;
                    timePickerFragment.show(getFragmentManager(), "2");
                }
            } catch (Exception ignored) {
            }
        } else if (requestCode == 2) {
            timeSpanEndText = DatabaseHelper.getClockFormat().format(date);

            getAutoTimer().setDescription(timeSpanStartText);
            getAutoTimer().setCategory(timeSpanEndText);
            updateTimeSpanText();
            dialogShown = false;
        }
    }

    @Override
    public void onDateSelected(Date date, int requestCode) {
        // The start date is kept only as text until the end date arrives; step 2 parses both back
        // and writes the end first.
        if (requestCode == 1) {
            // step 2: select end date
            dateSpanStartText = DatabaseHelper.getWeekdayDateFormat().format(date);

            try {
                DatePickerFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.callback = this;
                datePickerFragment.label = getString(R.string.autotimer_timespan_end);
                datePickerFragment.positiveText = getString(R.string.ok);
                // Subclasses can override shouldShowUnlimited to leave out the unlimited button.
                if (shouldShowUnlimited()){
                    datePickerFragment.removeButtonText = getString(R.string.unlimited);
                }

                if (dateSpanEndText != null && dateSpanEndText.length() > 0)
                    datePickerFragment.setDateFromString(dateSpanEndText);

                datePickerFragment.show(getFragmentManager(), "2");
            } catch (Exception ignored) {
            }
        } else if (requestCode == 2) {
            dateSpanEndText = DatabaseHelper.getWeekdayDateFormat().format(date);

            try {
                getAutoTimer().setEndDate(DatabaseHelper.getWeekdayDateFormat().parse(dateSpanEndText));
                getAutoTimer().setBeginDate(DatabaseHelper.getWeekdayDateFormat().parse(dateSpanStartText));
            } catch (ParseException e) {
            }
            updateDateText();
        }
    }

    @Override
    public void onClearClicked(int requestCode) {
        // Request code 1 clears the whole date span: both texts and both stored times.
        if (requestCode == 1) {
            dateSpanEndText = "";
            dateSpanStartText = "";
            getAutoTimer().setEndTimeString(null);
            getAutoTimer().setBeginTime(null);
            updateDateText();
        }
    }

    public void setupBouquetsField() {
        final TextView tvBouquets = findTextView(R.id.textViewBouquets);
        // Names and refs are built in the same order so mapToLabels can turn stored refs into
        // names; refs not found in the bouquet list are shown as they are.
        final List<ServiceList> bouquets = AppSettings.getInstanceWithContext(DreamFragment.mainActivity).getBouquets();
        final List<String> bouquetNames = new ArrayList<>();
        final List<String> bouquetRefs = new ArrayList<>();
        for (ServiceList bouquet : bouquets) {
            bouquetNames.add(bouquet.groupName);
            bouquetRefs.add(bouquet.getServiceRef());
        }

        tvBouquets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current weekdays list is read at click time, so the preselection includes
                // earlier picks.
                showSelectionDialog(R.id.textViewBouquets, bouquetNames, bouquetRefs, getAutoTimer().getWeekdays(), 2, R.string.bouquets);
            }
        });

        String bouquetNamesStr = AppSettings.joinWithSlash(mapToLabels(bouquetNames, bouquetRefs, getAutoTimer().getWeekdays()));
        if (bouquetNamesStr == null || bouquetNamesStr.length() == 0)
            tvBouquets.setText(R.string.autotimer_no_bouquets);
        else
            tvBouquets.setText(bouquetNamesStr);
    }

    /**
     * Sets up the date span field with current values and a click listener
     * to open a date picker dialog for selecting the autotimer date span.
     */
    public void setupDateField() {
        final TextView tvDate = findTextView(R.id.textViewDate);
        // Texts are preset from the criteria so the pickers and onRemoveClicked can parse them; a
        // missing date becomes an empty string, which the click handler treats as no preset.
        if (getAutoTimer().getEndDate() != null)
            dateSpanEndText = DatabaseHelper.getWeekdayDateFormat().format(getAutoTimer().getEndDate());
        else
            dateSpanEndText = "";
        if (getAutoTimer().getBeginDate() != null)
            dateSpanStartText = DatabaseHelper.getWeekdayDateFormat().format(getAutoTimer().getBeginDate());
        else
            dateSpanStartText = "";
        
        updateDateText();

        tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DatePickerFragment datePickerFragment = new DatePickerFragment();
                    datePickerFragment.callback = AutoTimerEditBase.this;
                    datePickerFragment.label = getString(R.string.autotimer_timespan_start);
                    datePickerFragment.clearButtonText = getString(R.string.remove_entry);
                    datePickerFragment.positiveText = getString(R.string.next);

                    if (dateSpanStartText != null && dateSpanStartText.length() > 0)
                        datePickerFragment.setDateFromString(dateSpanStartText);

                    datePickerFragment.show(getFragmentManager(), "1");
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void setupFilterFields() {
        TextView tvFilterInclude = findTextView(R.id.textViewFilterInclude);
        TextView tvFilterExclude = findTextView(R.id.textViewFilterExclude);

        updateFilterText();

        tvFilterInclude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog(getAutoTimer().getExcludeFilters(), 0, getString(R.string.autotimer_edit_filter_include));
            }
        });
        tvFilterExclude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog(getAutoTimer().getIncludeFilters(), 1, getString(R.string.autotimer_edit_filter_exclude));
            }
        });
    }

    /**
     * Sets up the match field with the current autotimer match value
     * and a touch listener that pre-fills the title from the toolbar if the field is empty.
     */
    public void setupMatchField()
    {
        final EditText editTextTitleToolbar = (EditText) getContentView().findViewById(R.id.editTextMatch);
        // In edit mode an empty match (genre) falls back to the title. Otherwise a non-null genre
        // is shown; a new autotimer with no genre keeps the layout's text.
        if ((getAutoTimer().getGenre() == null || getAutoTimer().getGenre().length() == 0) && isEditMode())
            editTextTitleToolbar.setText(getAutoTimer().getTitle());
        else if (getAutoTimer().getGenre() != null)
            editTextTitleToolbar.setText(getAutoTimer().getGenre());
        
        editTextTitleToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    // Only a blank field is filled, so touching never replaces typed text;
                    // returning false leaves the touch to the EditText's own handling.
                    if (editTextTitleToolbar.getText().toString().trim().length() == 0) {
                        final EditText editTextTitle = (EditText) getContentView().findViewById(R.id.editTextTitleToolbar);
                        editTextTitleToolbar.setText(editTextTitle.getText().toString());
                    }
                } catch (Exception ignored) {
                }

                return false;
            }
        });
    }

    public void setupServicesField() {
        final TextView tvServices = findTextView(R.id.textViewService);
        // Same pattern as setupBouquetsField: service descriptions are the labels and service refs
        // are the stored channel ids.
        final List<EpgItem> services = AppSettings.getInstanceWithContext(DreamFragment.mainActivity).getAllServices();

        final List<String> serviceNames = new ArrayList<>();
        final List<String> serviceRefs = new ArrayList<>();
        for (EpgItem service : services) {
            serviceNames.add(service.description);
            serviceRefs.add(service.getServiceRef());
        }

        tvServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectionDialog(R.id.editTextServices, serviceNames, serviceRefs, getAutoTimer().getChannelIds(), 1, R.string.autotimer_services);
            }
        });

        String serviceNamesStr = AppSettings.joinWithSlash(mapToLabels(serviceNames, serviceRefs, getAutoTimer().getChannelIds()));
        if (serviceNamesStr == null || serviceNamesStr.length() == 0)
            tvServices.setText(R.string.autotimer_no_services);
        else
            tvServices.setText(serviceNamesStr);
    }

    /**
     * Sets up the time span field with current values and a click listener
     * to open a time picker dialog for selecting the autotimer time span.
     */
    public void setupTimeSpanField() {
        final TextView tvTimeSpan = findTextView(R.id.textViewTimeSpan);

        try {
            // Parses the stored start and end with the clock pattern and formats them again. If
            // one fails, including a null value, that text and any after it keep their earlier
            // values and both raw values are logged.
            timeSpanStartText = DatabaseHelper.getClockFormat().format(DateUtils.parseDate(getAutoTimer().getDescription2(), DatabaseHelper.getClockFormat().getPattern()));
            timeSpanEndText = DatabaseHelper.getClockFormat().format(DateUtils.parseDate(getAutoTimer().getCategory(), DatabaseHelper.getClockFormat().getPattern()));
        } catch (Exception ignored) {
            AppSettings.log("Parseexeption: " + getAutoTimer().getDescription2(), false, false, false);
            AppSettings.log("Parseexeption: " + getAutoTimer().getCategory(), false, false, false);
        }

        updateTimeSpanText();

        tvTimeSpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset so the start step can open the end picker again even after an earlier end
                // picker was closed without a time.
                dialogShown = false;
                TimePickerFragment timePickerFragment = new TimePickerFragment();
                timePickerFragment.callback = AutoTimerEditBase.this;
                timePickerFragment.title = getString(R.string.autotimer_timespan_start);
                timePickerFragment.positiveText = getString(R.string.next);

                timePickerFragment.parseTime(timeSpanStartText);

                try {
                    timePickerFragment.show(getFragmentManager(), "1");
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * requestCode is not read. Clears both texts and both stored times, so the field shows the
     * no-timespan text.
     */
    public void clearTimeSpan(int requestCode) {
        timeSpanEndText = "";
        timeSpanStartText = "";
        getAutoTimer().setDescription(null);
        getAutoTimer().setCategory(null);

        updateTimeSpanText();
    }

    /**
     * Every setup method and callback reads and writes the autotimer through this object.
     */
    public abstract SearchCriteria getAutoTimer();

    /**
     * Read by setupMatchField to choose whether an empty match falls back to the title.
     */
    public abstract boolean isEditMode();

    /**
     * Whether the date span end dialog offers the unlimited option.
     */
    public boolean shouldShowUnlimited(){
        return true;
    }
}

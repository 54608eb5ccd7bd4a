/*
 * Date-only picker dialog that reports its result through a DateDialogCallback and identifies
 * itself by its fragment tag parsed as an integer. Callers set callback, the starting date and any
 * button texts before showing it. The positive button reads the picker fields itself, since
 * onDateSet does nothing. A neutral button for clearing or removing is added when its text is set;
 * clearing takes precedence when both are set.
 */
package app.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import app.database.DatabaseHelper;
import app.dialog2.ActivityDialogFragment;
import app.enigma2.AppSettings;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import org.apache.commons.lang3.time.DateUtils;

public class DatePickerFragment extends ActivityDialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Starting date shown by the picker; null means today.
     */
    public Calendar calendar;

    public String positiveText = "OK";

    public DateDialogCallback callback;

    public String label;

    public String clearButtonText;

    public String removeButtonText;

    /**
     * Parses the text with the pattern of the weekday date format. Text that does not parse leaves
     * calendar at the current date and time.
     */
    public void setDateFromString(String stDate) {
        Date date1 = null;
        try {
            date1 = DateUtils.parseDate(stDate, DatabaseHelper.getWeekdayDateFormat().getPattern());
            Calendar calendar2 = new GregorianCalendar();
            calendar2.setTime(date1);
            calendar = Calendar.getInstance();
            calendar.setTime(date1);
        } catch (ParseException e) {
            calendar = Calendar.getInstance();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (calendar == null)
            calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        ContextThemeWrapper c = getActivity();

        // True only for Samsung devices on API 21 and 22.
        boolean useWorkaround = (Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 22);

        if (useWorkaround) {
            AppSettings.log("Broken Samsung device workaround", false, false, false);

            // Workaround for broken Samsung devices
            c = AppSettings.getInstanceWithContext(getActivity()).isDarkTheme() ? new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog) : new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);

        }

        // Create a new DatePickerDialog instance and return it
        final DatePickerDialog picker = new DatePickerDialog(c, this, year, month, day);
        AppSettings.fixDialogBackground(picker);

        // Builds the date from the picker's year, month and day, while the time of day comes from
        // the moment of the click. The fragment tag must be an integer string, or parseInt throws.
        picker.setButton(DatePickerDialog.BUTTON_POSITIVE, positiveText, new DatePickerDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (picker != null) {
                    DatePicker datePicker = picker.getDatePicker();

                    Calendar c = GregorianCalendar.getInstance();
                    c.set(GregorianCalendar.YEAR, datePicker.getYear());
                    c.set(GregorianCalendar.MONTH, datePicker.getMonth());
                    c.set(GregorianCalendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                    callback.onDateSelected(c.getTime(), Integer.parseInt(getTag()));
                }
            }
        });

        // Only one neutral button is set, so clear wins when both texts are given.
        if (clearButtonText != null) {
            picker.setButton(DatePickerDialog.BUTTON_NEUTRAL, clearButtonText, new DatePickerDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onClearClicked(Integer.parseInt(getTag()));
                }
            });
        } else if (removeButtonText != null) {
            picker.setButton(DatePickerDialog.BUTTON_NEUTRAL, removeButtonText, new DatePickerDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onRemoveClicked(Integer.parseInt(getTag()));
                }
            });
        }

        return picker;
    }

    /**
     * Left empty on purpose: the result is sent only from the positive button handler.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}

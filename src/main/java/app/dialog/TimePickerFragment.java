/*
 * Shows a time picker preset from hour and minute, which parseTime can fill in from text. When the
 * user confirms, onTimeSet stores the picked values and notifyCallback passes them to callback as
 * a Date for today. The request id comes from the fragment's tag.
 */
package app.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;

import app.dialog2.ActivityDialogFragment;
import app.database.DatabaseHelper;
import app.enigma2.AppSettings;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import org.apache.commons.lang3.time.DateUtils;

public class TimePickerFragment extends ActivityDialogFragment implements TimePickerDialog.OnTimeSetListener {

	public TimeCallback callback;
	public String positiveText = "OK";
	public String title = null;
	public int hour;
	public int minute;

	/**
	 * First tries the time format, then the clock format, and a null string counts as "00:00". If
	 * both parses fail, it falls back to the current hour and minute.
	 */
	public void parseTime(String string) {
		try {
			Date date = null;
			if (string != null)
				date = DateUtils.parseDate(string, DatabaseHelper.getTimeFormat().getPattern());
			else
				date = DateUtils.parseDate("00:00", DatabaseHelper.getTimeFormat().getPattern());

			Calendar cal = new GregorianCalendar();
			cal.setTime(date);
			hour = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
		} catch (ParseException e) {
			try {
				Date date = null;
				if (string != null)
					date = DateUtils.parseDate(string, DatabaseHelper.getClockFormat().getPattern());
				else
					date = DateUtils.parseDate("00:00", DatabaseHelper.getTimeFormat().getPattern());

				Calendar cal = new GregorianCalendar();
				cal.setTime(date);
				hour = cal.get(Calendar.HOUR_OF_DAY);
				minute = cal.get(Calendar.MINUTE);
			} catch (Exception e1) {
				Calendar cal = new GregorianCalendar();
				hour = cal.get(Calendar.HOUR_OF_DAY);
				minute = cal.get(Calendar.MINUTE);
			}
		}
	}

	public void notifyCallback() {
		// The calendar starts at the current moment, so the result keeps today's date and the
		// current seconds and milliseconds.
		Calendar cal = new GregorianCalendar();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		if (callback != null) {
			// The fragment must be shown with a numeric tag, or parseInt throws
			// NumberFormatException.
			this.callback.onTimeChosen(cal.getTime(), Integer.parseInt(getTag()));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		AppSettings.fixDialogBackground(dialog);
		if (title != null)
			dialog.setTitle(title);
		if (positiveText != null)
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface btDialog, int which) {
					try {
						dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					} catch (Exception e) {
					}
				}
			});

		return dialog;
	}

	@Override
	public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
		this.hour = hourOfDay;
		this.minute = minute;

		notifyCallback();
	}
}

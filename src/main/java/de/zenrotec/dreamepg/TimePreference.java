/*
 * Lets the user pick a time of day in a TimePicker dialog and stores it as a long millisecond
 * timestamp. The calendar field holds the current value: onSetInitialValue fills it from the
 * persisted long, the current time, or a default string parsed with DatabaseHelper's time format.
 * The dialog shows it when bound. On OK, the picked hour and minute are written into it, and the
 * value is saved if the change listener accepts it.
 */
package de.zenrotec.dreamepg;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import de.zenrotec.tvh.player.R;

import app.database.DatabaseHelper;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import org.apache.commons.lang3.time.DateUtils;

public class TimePreference extends DialogPreference
{
	
	/**
	 * The picker is created in onCreateDialogView before onBindDialogView fills it, so it is null
	 * until the dialog is first opened.
	 */
	public TimePicker		picker	= null;
	/**
	 * The dialog changes only the hour and minute. The date and the smaller fields kept here are
	 * saved along with them.
	 */
	public final Calendar	calendar;
	
	public TimePreference(Context ctxt)
	{
		this(ctxt, null);
	}
	
	public TimePreference(Context ctxt, AttributeSet attrs)
	{
		this(ctxt, attrs, 0);
	}
	
	public TimePreference(Context ctxt, AttributeSet attrs, int defStyle)
	{
		super(ctxt, attrs);
		
		setPositiveButtonText(R.string.ok);
		setNegativeButtonText(R.string.cancel);
		
		calendar = new GregorianCalendar();
	}
	
	@Override
	public void onBindDialogView(View v)
	{
		super.onBindDialogView(v);
		picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}
	
	@Override
	public View onCreateDialogView()
	{
		picker = new TimePicker(getContext());
		// The 12- or 24-hour display follows the device's time format setting.
		picker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		return (picker);
	}
	
	@Override
	public void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		
		if (positiveResult)
		{
			picker.clearFocus();
			calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
			calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
			
			setSummary(getSummary());
			// The change listener receives the timestamp as a Long. The value is only persisted,
			// and the view refreshed, if the listener accepts it.
			if (callChangeListener(calendar.getTimeInMillis()))
			{
				persistLong(calendar.getTimeInMillis());
				notifyChanged();
			}
		}
	}
	
	@Override
	public Object onGetDefaultValue(TypedArray a, int index)
	{
		// The default is returned as a raw string and parsed later in onSetInitialValue.
		return (a.getString(index));
	}
	
	@Override
	public void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// When a stored value exists, it is used. If there is none, the fallback is now when there
		// is no default, and otherwise the calendar's current time, which is the time the
		// preference was constructed.
		if (restoreValue)
		{
			if (defaultValue == null)
			{
				calendar.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));
			}
			else
			{
				calendar.setTimeInMillis(getPersistedLong(calendar.getTimeInMillis()));
			}
		}
		else
		{
			if (defaultValue == null)
			{
				calendar.setTimeInMillis(System.currentTimeMillis());
			}
			else
			{
				try
				{
					// If parsing fails, the exception is swallowed and the calendar keeps the time
					// from construction.
					Date time = DateUtils.parseDate((String) defaultValue, DatabaseHelper.getTimeFormat().getPattern());
					calendar.setTimeInMillis(time.getTime());
					
				} catch (ParseException e) 
				{

				}
			}
		}
		
		setSummary(getSummary());
	}
}

/*
 * Edits a list of search filters as rows of controls: an operator spinner, a text field or, for
 * operator position 3, a weekday spinner, and a remove button. onCreateDialog builds one row per
 * existing filter plus a trailing blank row, and filterRows keeps each row's views so
 * collectFilters can turn them back into SearchFilter objects. Callers set existingFilters, title,
 * listener and filterIndex before showing; OK hands the collected list and filterIndex to the
 * listener.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.autotimer.edit.AutoTimerFormViews;
import app.autotimer.edit.SearchFilter;
import app.enigma2.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class FilterEditDialogFragment extends ActivityDialogFragment
{

	public List<SearchFilter> existingFilters;

	public String title;

	public int filterIndex = 0;

	public View dialogView;

	public SelectionListener listener;

	/**
	 * One entry per visible row, in display order; each entry's index is the row identifier the
	 * remove button searches for.
	 */
	public List<AutoTimerFormViews> filterRows = new ArrayList<AutoTimerFormViews>();

	/**
	 * The id parameter is the operator position for the new row, not its identifier; the
	 * identifier is one more than the largest index in filterRows, so rows indexed 1 and 3 give 4.
	 * The caller must add the returned views to filterRows before the next call, or two rows would
	 * share an identifier.
	 */
	public final AutoTimerFormViews addFilterRow(final int id, String value)
	{
		int maxId = 0;
		for (AutoTimerFormViews f : filterRows)
		{
			if (f.index > maxId)
				maxId = f.index;
		}

		final int newId = maxId + 1;

		final LinearLayout container = dialogView.findViewById(R.id.linearLayoutInner);

		final LinearLayout l = new LinearLayout(getHostActivity());
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 7);
		// Child weights add up to 7: operator 3, text field or weekday spinner 3 (only one is
		// visible at a time), remove button 1.
		l.setWeightSum(7);
		l.setLayoutParams(lParams);
		l.setPadding(AppSettings.dpToPx(16), AppSettings.dpToPx(8), AppSettings.dpToPx(8), 0);

		final Spinner operatorSpinner = new Spinner(getHostActivity());

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getHostActivity(), R.array.spinner_values_filter, android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		operatorSpinner.setAdapter(adapter);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 3;
		operatorSpinner.setLayoutParams(lp);
		operatorSpinner.setPadding(operatorSpinner.getPaddingLeft(), AppSettings.dpToPx(8), operatorSpinner.getPaddingRight(), operatorSpinner.getPaddingBottom());

		operatorSpinner.setSelection(id);

		l.addView(operatorSpinner);

		final EditText valueEdit = new EditText(getHostActivity());
		LinearLayout.LayoutParams lParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		lParams2.weight = 3;
		valueEdit.setLayoutParams(lParams2);

		valueEdit.setText(value);
		l.addView(valueEdit);

		if (id != 3)
		{
			valueEdit.setVisibility(View.VISIBLE);
		}
		else
		{
			valueEdit.setVisibility(View.GONE);
		}

		final Spinner unitSpinner = new Spinner(getHostActivity());

		ArrayAdapter<CharSequence> adapterUnit = ArrayAdapter.createFromResource(getHostActivity(), R.array.spinner_values_weekdays, android.R.layout.simple_spinner_item);

		adapterUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		unitSpinner.setAdapter(adapterUnit);

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.weight = 3;
		unitSpinner.setLayoutParams(lp2);
		operatorSpinner.setPadding(operatorSpinner.getPaddingLeft(), AppSettings.dpToPx(8), operatorSpinner.getPaddingRight(), operatorSpinner.getPaddingBottom());

		unitSpinner.setSelection(0);
		if (id == 3)
		{
			unitSpinner.setVisibility(View.VISIBLE);

			// "weekend" maps to position 7, "weekday" to 8, and any other text is parsed as the
			// position itself; a non-numeric value throws, is caught, and leaves position 0.
			try
			{
				if ("weekend".equals(value))
				{
					unitSpinner.setSelection(7);
				}
				else if ("weekday".equals(value))
				{
					unitSpinner.setSelection(8);
				}
				else
				{
					unitSpinner.setSelection(Integer.parseInt(value));
				}
			}
			catch (Exception e)
			{
			}

		}
		else
		{
			unitSpinner.setVisibility(View.GONE);
		}

		l.addView(unitSpinner);

		// Keeps the row in step with later operator changes, using the same rule as the initial
		// setup: position 3 shows the weekday spinner and hides the text field.
		operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				if (arg2 == 3)
				{
					unitSpinner.setVisibility(View.VISIBLE);
					valueEdit.setVisibility(View.GONE);
				}
				else
				{
					unitSpinner.setVisibility(View.GONE);
					valueEdit.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		ImageButton b = new ImageButton(getHostActivity());
		b.setImageDrawable(AppSettings.getInstanceWithContext(AppSettings.getInstanceWithContext(getHostActivity()).activity).getThemeDrawable(R.attr.icon_autotimer_remove));
		b.setBackgroundColor(0x00000000);
		LinearLayout.LayoutParams lParamsButton = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		lParamsButton.weight = 1;
		b.setLayoutParams(lParamsButton);

		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// at least one row always remains
				if (filterRows.size() != 1)
				{
					// The match uses this row's captured newId, and the loop stops right after the
					// removal so the changed list is not iterated further.
					container.removeView(l);
					for (AutoTimerFormViews f : filterRows)
					{
						if (f.index == newId)
						{
							filterRows.remove(f);
							break;
						}
					}
				} 
				else
				{
					// With a single row left it is cleared instead; resetting the operator to 0
					// lets its selection listener show the text field again.
					AutoTimerFormViews f = filterRows.get(0);
					f.valueEdit.setText("");
					f.operatorSpinner.setSelection(0);
				}
			}
		});

		l.addView(b);

		container.addView(l, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		AutoTimerFormViews f = new AutoTimerFormViews();
		f.index = newId;
		f.operatorSpinner = operatorSpinner;
		f.unitSpinner = unitSpinner;
		f.valueEdit = valueEdit;

		return f;

	}

	/**
	 * Example: rows (0, "news"), (3, weekday position 7) and (1, "  ") give two filters, key codes
	 * "0" and "3" with values "news" and "weekend"; the blank-text row is dropped. Other weekday
	 * positions become their number as text.
	 */
	public List<SearchFilter> collectFilters()
	{
		List<SearchFilter> listFilters = new ArrayList<SearchFilter>();
		for (AutoTimerFormViews f : filterRows)
		{

			SearchFilter filter = new SearchFilter();

			filter.setKeyFromCode(f.operatorSpinner.getSelectedItemPosition() + "");

			boolean addFilter = true;

			if (f.operatorSpinner.getSelectedItemPosition() == 3)
			{
				// weekend / weekday
				if (f.unitSpinner.getSelectedItemPosition() == 7)
				{
					filter.value = "weekend";
				}
				else
				{
					if (f.unitSpinner.getSelectedItemPosition() == 8)
					{
						filter.value = "weekday";
					}
					else
					{
						filter.value = f.unitSpinner.getSelectedItemPosition() + "";
					}
				}
			}
			else
			{
				String s = f.valueEdit.getText().toString();
				if (s == null || s.trim().length() <= 0)
				{
					addFilter = false;
				}
				else
				{
					filter.value = s;
				}
			}

			if (addFilter)
			{
				listFilters.add(filter);
			}
		}

		return listFilters;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater li = LayoutInflater.from(getHostActivity());
		dialogView = li.inflate(R.layout.fragment_dialog_filteredit, null);

		// existingFilters must not be null. A non-empty list gets a blank row after its filters,
		// so two saved filters show three rows.
		if (existingFilters.size() == 0)
		{
			filterRows.add(addFilterRow(0, ""));
		}
		else
		{
			for (SearchFilter f : existingFilters)
			{

				filterRows.add(addFilterRow(f.getKeyCode(), f.getValue()));

			}
			filterRows.add(addFilterRow(0, ""));
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme());

		alert.setTitle(title).setView(dialogView).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				listener.onItemsSelected(collectFilters(), filterIndex);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		}).setNeutralButton(R.string.add_filter_line, new DialogInterface.OnClickListener()
		{
			// Pressing this button closes the current dialog, so a new instance is built from the
			// filters collected so far; blank rows are dropped and the new dialog appends one
			// empty row for the next entry.
			public void onClick(DialogInterface dialog, int id)
			{

				FilterEditDialogFragment f = new FilterEditDialogFragment();
				f.filterIndex = filterIndex;
				f.listener = listener;
				f.title = title;

				List<SearchFilter> list = collectFilters();
				f.existingFilters = list;

				f.show(getFragmentManager(), String.valueOf(filterIndex));

			}
		});

		return alert.create();
	}

}

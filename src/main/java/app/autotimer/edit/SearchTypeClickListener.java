/*
 * Shows a themed list dialog of search types. The tapped label goes into valueView and the row
 * position picks the matchMode value on the static PendingState.criteria, which is read at tap
 * time. The cancel button only closes the dialog.
 */
package app.autotimer.edit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.dialog.DreamFragment;
import app.enigma2.AppSettings;

/**
 * Offers the search type choices and writes the pick into PendingState.criteria.
 */
public class SearchTypeClickListener implements View.OnClickListener
{
    /**
     * Kept for the caller; the row listener writes through the static PendingState.criteria
     * instead.
     */
    public final PendingState editor;
    public final String[] choices;
    public final TextView valueView;

    public SearchTypeClickListener(final PendingState editor, final String[] choices, final TextView valueView)
    {
        this.editor = editor;
        this.choices = choices;
        this.valueView = valueView;
    }

    @Override
    public void onClick(final View v)
    {
        int alertDialogTheme = AppSettings.getInstanceWithContext(DreamFragment.mainActivity).getAlertDialogTheme();
        AlertDialog.Builder builder = new AlertDialog.Builder(DreamFragment.mainActivity, alertDialogTheme);
        builder.setTitle(R.string.autotimer_searchtype);

        // Rows keep the order of choices, so which is a position in that array.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(DreamFragment.mainActivity, R.layout.dialog_select_item);
        adapter.addAll(choices);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                valueView.setText(adapter.getItem(which));
                // Row 0 stores an empty matchMode, not a keyword. Rows 1 and 2 store "exact" and
                // "description", and any further row leaves the mode as it was.
                if (which == 0)
                    PendingState.criteria.matchMode = "";
                else if (which == 1)
                    PendingState.criteria.matchMode = "exact";
                else if (which == 2)
                    PendingState.criteria.matchMode = "description";
            }
        });

        builder.setPositiveButton(R.string.cancel, null);
        Dialog dialog = builder.create();
        // An exception from show() is swallowed, so the click then opens no dialog.
        try
        {
            dialog.show();
        }
        catch (Exception ignored)
        {
        }
    }
}

/*
 * Shows a themed list dialog of after-event labels when its view is clicked. Tapping a row puts
 * that label in valueView and turns the row position into a fixed keyword on the static
 * PendingState.criteria. That object is read when the row is tapped, so it must be set before
 * then. Rows past the fifth change only the shown text.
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
 * Offers the after-event choices and writes the pick into PendingState.criteria, where
 * saveAutotimer reads it as the title filter, not into editor.
 */
public class AfterEventClickListener implements View.OnClickListener
{
    /**
     * Kept for the caller; the row listener writes through the static PendingState.criteria, not
     * through this field.
     */
    public final PendingState editor;
    public final String[] choices;
    public final TextView valueView;

    public AfterEventClickListener(final PendingState editor, final String[] choices, final TextView valueView)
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
        builder.setTitle(R.string.autotimer_afterevent);

        // Rows keep the order of choices, so the row listener's which is a position in that array.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(DreamFragment.mainActivity, R.layout.dialog_select_item);
        adapter.addAll(choices);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                valueView.setText(adapter.getItem(which));
                // Row position picks the keyword, e.g. the third row (which == 2) stores
                // "shutdown"; positions 5 and up leave the filter as it was.
                if (which == 0)
                    PendingState.criteria.setTitleFilter("default");
                else if (which == 1)
                    PendingState.criteria.setTitleFilter("standby");
                else if (which == 2)
                    PendingState.criteria.setTitleFilter("shutdown");
                else if (which == 3)
                    PendingState.criteria.setTitleFilter("none");
                else if (which == 4)
                    PendingState.criteria.setTitleFilter("auto");
            }
        });

        // This button has no listener, so it only closes the dialog and leaves criteria unchanged.
        builder.setPositiveButton(R.string.cancel, null);
        Dialog dialog = builder.create();
        // Any exception from show() is swallowed, so the click ends with no dialog instead of an
        // error.
        try
        {
            dialog.show();
        }
        catch (Exception ignored)
        {
        }
    }
}

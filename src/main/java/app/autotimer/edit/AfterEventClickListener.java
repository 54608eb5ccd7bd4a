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
 * Offers the after-event choices and writes the pick into AutoTimerEditor.currentAutoTimer, not
 * into editor.
 */
public class AfterEventClickListener implements View.OnClickListener
{
    public final AutoTimerEditor editor;
    public final String[] choices;
    public final TextView valueView;

    public AfterEventClickListener(final AutoTimerEditor editor, final String[] choices, final TextView valueView)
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

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(DreamFragment.mainActivity, R.layout.dialog_select_item);
        adapter.addAll(choices);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                valueView.setText(adapter.getItem(which));
                // Values map by position, so choices must be ordered default, standby, shutdown,
                // none, auto. Any further entry changes only the shown text.
                if (which == 0)
                    AutoTimerEditor.currentAutoTimer.setAfterEvent("default");
                else if (which == 1)
                    AutoTimerEditor.currentAutoTimer.setAfterEvent("standby");
                else if (which == 2)
                    AutoTimerEditor.currentAutoTimer.setAfterEvent("shutdown");
                else if (which == 3)
                    AutoTimerEditor.currentAutoTimer.setAfterEvent("none");
                else if (which == 4)
                    AutoTimerEditor.currentAutoTimer.setAfterEvent("auto");
            }
        });

        // The positive button is labelled cancel and only dismisses. Tapping an item is what
        // applies the choice.
        builder.setPositiveButton(R.string.cancel, null);
        Dialog dialog = builder.create();
        try
        {
            dialog.show();
        }
        catch (Exception ignored)
        {
        }
    }
}

package app.timer.edit;

import android.app.Dialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.dialog.DreamFragment;
import app.enigma2.AppSettings;

/**
 * Lets the user pick the after-event action for the timer; the chosen label is shown in textView
 * and the matching after-event code is stored in the owner's timer quality.
 */
public class AfterEventClickListener implements View.OnClickListener {
    public final TimerEditFragment owner;
    public final String[] items;
    public final TextView textView;

    public AfterEventClickListener(TimerEditFragment owner, String[] items, TextView textView) {
        this.owner = owner;
        this.items = items;
        this.textView = textView;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DreamFragment.mainActivity, AppSettings.getInstanceWithContext(DreamFragment.mainActivity).getAlertDialogTheme());
        builder.setTitle(R.string.autotimer_afterevent);
        final ArrayAdapter<String> adapter2 = new ArrayAdapter<>(owner.mainActivity, R.layout.dialog_select_item);
        adapter2.addAll(items);
        builder.setAdapter(adapter2, (dialog, which) -> {
            textView.setText(adapter2.getItem(which));
            // List position to the after-event code that saveTimer sends from quality, the
            // reverse of populateFields: 0 stores "3", 1 stores "1", 2 stores "2", 3 stores "0";
            // any later position leaves it unchanged.
            if (which == 0) {
                owner.getTimer().quality = "3";
            } else if (which == 1) {
                owner.getTimer().quality = "1";
            } else if (which == 2) {
                owner.getTimer().quality = "2";
            } else if (which == 3) {
                owner.getTimer().quality = "0";
            }
        });
        builder.setPositiveButton(R.string.cancel, null);
        Dialog dg = builder.create();

        // Any exception from show() is swallowed, so the click never crashes the screen.
        try {
            dg.show();
        } catch (Exception ignored) {

        }
    }
}

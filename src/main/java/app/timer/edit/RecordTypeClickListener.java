/*
 * Shows a themed list dialog of the given labels for the owner's timer. Tapping a row copies that
 * row's text into textView and writes a matching recordState/videoType pair to the owner's timer.
 * The adapter's row order must follow the position mapping in the click handler, or labels and
 * stored values drift apart.
 */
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
 * Lets the user pick a record type. Each choice sets recordState and videoType as a pair on the
 * owner's timer.
 */
public class RecordTypeClickListener implements View.OnClickListener {
    public final TimerEditFragment owner;
    public final String[] items;
    public final TextView textView;

    public RecordTypeClickListener(TimerEditFragment owner, String[] items, TextView textView) {
        this.owner = owner;
        this.items = items;
        this.textView = textView;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DreamFragment.mainActivity, AppSettings.getInstanceWithContext(DreamFragment.mainActivity).getAlertDialogTheme());
        builder.setTitle(R.string.record_type);
        // The adapter holds the labels in items order, so position which in the handler is the
        // index into items.
        final ArrayAdapter<String> adapter2 = new ArrayAdapter<>(owner.mainActivity, R.layout.dialog_select_item);
        adapter2.addAll(items);
        builder.setAdapter(adapter2, (dialog, which) -> {
            // The visible label is read back from the adapter at the tapped position, so textView
            // always shows the text of the row whose values are stored.
            textView.setText(adapter2.getItem(which));
            // (recordState, videoType) are sent as justplay and always_zap. Position 0 gives
            // ("0","0"), position 2 gives ("0","1"), and every other position, including 1, gives
            // ("1","0").
            if (which == 0) {
                owner.getTimer().recordState = "0";
                owner.getTimer().videoType = "0";
            } else if (which == 2) {
                owner.getTimer().recordState = "0";
                owner.getTimer().videoType = "1";
            } else {
                owner.getTimer().recordState = "1";
                owner.getTimer().videoType = "0";
            }
        });
        // Cancel sits on the positive button with a null listener, so it only closes the dialog
        // and leaves the timer unchanged.
        builder.setPositiveButton(R.string.cancel, null);
        Dialog dg = builder.create();

        // Exceptions from show() are ignored; the timer then keeps its current record type.
        try {
            dg.show();
        } catch (Exception ignored) {

        }
    }
}

/*
 * Opens a themed numeric-entry dialog for the before-offset, reading and writing the static
 * TimerEditFragment.cachedTimer.startPadding. OK stores the parsed number, and Remove stores null.
 * Either one then makes the fragment redraw both offset labels through updateOffsetLabels.
 */
package app.timer.edit;

import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.dialog.DreamFragment;
import app.enigma2.AppSettings;

/**
 * Edits the before-offset, which is kept in cachedTimer.startPadding; null there means no
 * before-offset.
 */
public class BeforeOffsetClickListener implements View.OnClickListener {
    public final TimerEditFragment2 fragment;

    public BeforeOffsetClickListener(TimerEditFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder offsetBuilder = new AlertDialog.Builder(DreamFragment.mainActivity, AppSettings.getInstanceWithContext(DreamFragment.mainActivity).getAlertDialogTheme());
        offsetBuilder.setTitle(R.string.autotimer_offset_before);
        final EditText input = new EditText(fragment.mainActivity);

        // When no before-offset is set, the field still starts at "0", so confirming unchanged
        // stores 0 rather than keeping null.
        Integer retempty = TimerEditFragment.cachedTimer.startPadding;
        if (retempty != null) {
            input.setText(String.valueOf(retempty));
        } else {
            input.setText("0");
        }
        input.setPadding(AppSettings.dpToPx(16), AppSettings.dpToPx(16), AppSettings.dpToPx(16), AppSettings.dpToPx(16));
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        offsetBuilder.setView(input);
        offsetBuilder.setPositiveButton(R.string.ok, (dialog1, whichButton) -> {
            String value = input.getText().toString();
            try {
                // Integer.valueOf fails on "" or on values past Integer.MAX_VALUE. The early
                // return in the catch skips updateOffsetLabels and leaves startPadding untouched.
                TimerEditFragment.cachedTimer.startPadding = Integer.valueOf(value);
            } catch (NumberFormatException e) {
                return;
            }
            fragment.updateOffsetLabels();
        });
        // Remove entry is the only path that sets the padding back to null, which the label shows
        // as the "no offset" text.
        offsetBuilder.setNeutralButton(R.string.remove_entry, (dialog1, which) -> {
            TimerEditFragment.cachedTimer.startPadding = null;
            fragment.updateOffsetLabels();
        });
        Dialog dg1 = offsetBuilder.create();

        try {
            // A failure to show the dialog is swallowed, so no offset is changed.
            dg1.show();
        } catch (Exception ignored) {

        }
    }
}

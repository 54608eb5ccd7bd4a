/*
 * Shows a dialog with a name field and a TV radio button. OK queues a high-priority
 * SnackCreatedAction with the typed name and the radio button's checked state, and the task
 * manager handles the rest. Cancel cancels the dialog without queuing anything.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.task.TaskManager;
import app.task.SnackCreatedAction;
import app.enigma2.AppSettings;

public class AddBouquetDialog extends ActivityDialogFragment {

	public AddBouquetDialog() {
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final LayoutInflater inflater = LayoutInflater.from(getHostActivity());
		// A null root is fine because the view goes into the AlertDialog builder.
		final View view = inflater.inflate(R.layout.fragment_dialog_addbouquet,
				null);

		final EditText editTextBouquet = (EditText) view
				.findViewById(R.id.editTextBouquet);
		final RadioButton radioButtonTV = (RadioButton) view
				.findViewById(R.id.radioButtonTV);

		return new AlertDialog.Builder(getHostActivity(),
				AppSettings.getInstance(getHostActivity()).getAlertDialogTheme())
				.setTitle(R.string.create_bq)
				.setView(view)
				.setCancelable(true)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
                                // The text is passed exactly as typed, without trimming and
                                // without a length check.
                                final String name = editTextBouquet.getText()
                                        .toString();
                                final TaskManager taskManager = TaskManager
                                        .getInstance(getHostActivity());
                                // The last argument is only whether the TV radio button is
                                // checked, read at the moment OK is pressed.
                                taskManager.addTask(new SnackCreatedAction(
                                        "Add bouquet",
                                        app.task.Task.Priority.HIGH, name,
                                        radioButtonTV.isChecked()));

                            }
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								// cancel() rather than dismiss() also triggers any cancel listener
								// of the dialog.
								dialog.cancel();
							}
						}).create();
	}

}

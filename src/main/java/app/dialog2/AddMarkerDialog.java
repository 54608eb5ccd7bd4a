/*
 * Reuses the bouquet layout to ask for a marker name, with the hint changed and the radio group
 * hidden. OK queues a high-priority BouquetRenameAction built from the name and the public
 * serviceRef and parentBouquet fields.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.task.TaskManager;
import app.task.BouquetRenameAction;
import app.data.ServiceList;
import app.enigma2.AppSettings;

public class AddMarkerDialog extends ActivityDialogFragment {

	/**
	 * Public and never assigned here, so it must be set before the dialog is shown; it is passed
	 * straight into the queued action.
	 */
	public String parentBouquet;
	public ServiceList serviceRef;

	public AddMarkerDialog() {
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final LayoutInflater inflater = LayoutInflater.from(getHostActivity());
		final View view = inflater.inflate(R.layout.fragment_dialog_addbouquet,
				null);

		final EditText editTextBouquet = (EditText) view
				.findViewById(R.id.editTextBouquet);
		editTextBouquet.setHint(getHostActivity().getString(R.string.marker_name));

		// The radio group in the shared layout is hidden because a marker needs no TV choice.
		view.findViewById(R.id.radioGroup).setVisibility(View.GONE);

		return new AlertDialog.Builder(getHostActivity(),
				AppSettings.getInstance(getHostActivity()).getAlertDialogTheme())
				.setTitle(R.string.bq_add_marker)
				.setView(view)
				.setCancelable(true)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								final String name = editTextBouquet.getText()
										.toString();
								
								// An empty name queues nothing, yet the dialog still closes,
								// because the OK button always dismisses it.
								if (name!=null && name.length()>0) {
									// Create a marker
									final BouquetRenameAction action = new BouquetRenameAction(
											"Add marker",
											app.task.Task.Priority.HIGH, serviceRef,
											parentBouquet, name);
									TaskManager.getInstance(getHostActivity()).addTask(action);
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						}).create();
	}

}

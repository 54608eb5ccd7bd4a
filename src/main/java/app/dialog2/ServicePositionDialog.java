/*
 * Asks for a new 1-based position and queues a move task. When bouquetMode is set it queues
 * BouquetOrderAction for the bouquet itself; otherwise it queues BouquetServiceAction for service
 * inside bouquet. Callers set service, bouquet, position, positionOffset and bouquetMode
 * beforehand. The input is prefilled from position, shifted by positionOffset for radio2 bouquets.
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

import app.data.EpgItem;
import app.data.ServiceList;
import app.enigma2.AppSettings;
import app.task.BouquetOrderAction;
import app.task.BouquetServiceAction;
import app.task.Task;
import app.task.TaskManager;

public class ServicePositionDialog extends ActivityDialogFragment {

	public EpgItem service;
	public int position;

	public ServiceList bouquet;

	public boolean bouquetMode;

	public int positionOffset;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getHostActivity());
		View contentView = inflater.inflate(R.layout.fragment_dialog_position, null);

		final EditText positionInput = (EditText) contentView.findViewById(R.id.editTextPosition);

		AlertDialog dialog = (AlertDialog) new AlertDialog.Builder(getHostActivity(),
				AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme()).setTitle(R.string.svc_change_pos)
				.setView(contentView)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Task.Priority priority = Task.Priority.NORMAL;

						String pos = positionInput.getText().toString();
						if (pos != null && pos.length() > 0) {
							Integer newPos;
							try {
								// The input is made zero-based, so typing 1 gives 0. Non-numeric
								// text, or a number outside int range, returns without queuing
								// anything.
								newPos = Integer.valueOf(positionInput.getText().toString()) - 1;
							} catch (NumberFormatException e) {
								return;
							}

							// For radio2 bouquets the offset is added and the result kept at or
							// above positionOffset; for other bouquets the result is capped at
							// positionOffset - 1. For example, with offset 10, radio2 input 3
							// gives 2 + 10 = 12, and non-radio2 input 15 gives 14, which is capped
							// to 9.
							if (bouquetMode) {
								if (bouquet.radio2) {
									newPos += positionOffset;
								}
								if (bouquet.radio2 && newPos < positionOffset) {
									newPos = positionOffset;
								} else if (!bouquet.radio2 && newPos >= positionOffset) {
									newPos = positionOffset - 1;
								}
								TaskManager.getInstance(getHostActivity()).addTask(new BouquetOrderAction("Move bq " + bouquet.getServiceRef() + " to " + newPos,
										priority, bouquet, bouquet.groupName, bouquet.getServiceRef(), newPos, !bouquet.radio2));
							} else {
								// Service moves use the zero-based input without any offset; both
								// task kinds get !bouquet.radio2 as their last argument.
								TaskManager.getInstance(getHostActivity()).addTask(new BouquetServiceAction("Move svc " + service.getServiceRef() + " to " + newPos, priority,
										service, service.serviceRef, bouquet, newPos, !bouquet.radio2));
							}
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).create();


		// For radio2 bouquets the shown number is relative to the offset, so position 12 with
		// offset 10 is shown as 2.
		if (bouquet != null && bouquet.radio2) {
			positionInput.setText("" + (position - positionOffset));
		} else {
			positionInput.setText("" + position);
		}

		return dialog;

	}

}

/*
 * Asks for a new movie name, prefilled with the name given to setNewName, and queues a
 * high-priority rename task carrying movieId, folder, the old name and the typed name. Callers set
 * the three values through the setters before the dialog is created.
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

import app.enigma2.AppSettings;
import app.task.MovieRenameAction;
import app.task.Task;
import app.task.TaskManager;

public class MovieRenameDialog extends ActivityDialogFragment {

	public String movieId;
	public String folder;
	public String newName;
	public String oldName;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getHostActivity());
		View contentView = inflater.inflate(R.layout.fragment_dialog_rename, null);

		final EditText newNameInput = (EditText) contentView.findViewById(R.id.editTextNewName);
		// The preset name is copied into oldName here, so the task later receives both the name
		// before editing and the typed one.
		oldName = newName;
		newNameInput.setText(oldName);

		AlertDialog dialog = (AlertDialog) new AlertDialog.Builder(getHostActivity(),
				AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme()).
				setTitle(R.string.movie_rename_title)
				.setView(contentView)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						newName = newNameInput.getText().toString();
						// Empty input queues nothing; the dialog still closes, as any AlertDialog
						// button does. The text is not trimmed, so a name made only of spaces
						// still passes.
						if (newName.length() > 0) {

							TaskManager.getInstance(getHostActivity()).addTask(new MovieRenameAction("Rename movie", Task.Priority.HIGH, movieId, folder, oldName, newName));

						}

					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).create();
		return dialog;
	}

	public void setMovieId(String movieId) {
		this.movieId = movieId;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

}

/*
 * Destination picker that, once a folder is chosen, queues background MovieRenameTask copies and
 * shows a toast for each. A list set through setFiles takes precedence; otherwise the single-file
 * fields from setFileName, setSize and setFile are used.
 */
package app.dialog2;

import android.widget.Toast;

import de.zenrotec.dreamepg.treeview.IconTreeItemHolderDialog;
import de.zenrotec.tvh.player.R;

import app.data.Program;
import app.task.MovieRenameTask;
import app.task.Task;
import app.task.TaskManager;

import java.util.List;

public class CopyFileDialog extends RecordingPathDialog {


	public String fileName;
	public List<Program> files;
	public Program file;
	public Long size;
	public String destination;

	@Override
	public void selectPath(IconTreeItemHolderDialog.IconTreeItemDialog item) {
		Task.Priority p = Task.Priority.BACKGROUND_MOVE;

		// The chosen node's label is used as the destination path.
		String path = item.label;

		// For list items, extra serves as the name and timestamp as the size argument; in the
		// single-file branch file must be non-null because its channel name goes into the toast.
		if (files != null) {
			for (Program f : files) {
				TaskManager.getInstance(this.getHostActivity()).addTask(new MovieRenameTask("Copy file " + f.extra, p, f.extra, path, f.timestamp, f));
				String toast = this.getHostActivity().getString(R.string.copy_file_background);
				toast += " " + f.getChannelName();
				// A failing toast is ignored so the remaining copies are still queued.
				try {
					Toast.makeText(this.getHostActivity(), toast, Toast.LENGTH_LONG).show();
				} catch (Exception e) {

				}
			}
		} else {
			TaskManager.getInstance(this.getHostActivity()).addTask(new MovieRenameTask("Copy file " + fileName, p, fileName, path, size, file));
			String toast = this.getHostActivity().getString(R.string.copy_file_background);
			toast += " " + file.getChannelName();
			try {
				Toast.makeText(this.getHostActivity(), toast, Toast.LENGTH_LONG).show();
			} catch (Exception e) {

			}

		}
	}

	@Override
	public int getTitleRes() {
		return R.string.copy_movie;
	}


	@Override
	public int getCloseLabelRes() {
		return R.string.cancel;
	}

	public void setFile(Program file) {
		this.file = file;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public void setFiles(List<Program> files) {
		this.files = files;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}

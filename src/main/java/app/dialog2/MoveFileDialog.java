/*
 * A path-picker dialog that, when the user selects a tree item, queues one background
 * MovieMoveFileTask per file, with the item's label as the destination argument. When a files list
 * is set, each Program supplies its own move details and the single file field is ignored.
 * Otherwise the single file uses the values given through the setters. With neither set, selecting
 * a path queues nothing.
 */
package app.dialog2;

import de.zenrotec.dreamepg.treeview.IconTreeItemHolderDialog;
import de.zenrotec.tvh.player.R;

import app.data.Program;
import app.task.MovieMoveFileTask;
import app.task.Task;
import app.task.TaskManager;

import java.util.List;

public class MoveFileDialog extends RecordingPathDialog
{
	public Program file;
	public String  sourceDir;
	public String  targetDir;
	public String  fileName;
	public Long    fileSize;
	public List<Program> files;


	@Override
	public int getCloseLabelRes()
	{
		return R.string.cancel;
	}


	@Override
	public int getTitleRes()
	{
		return R.string.move_movie;
	}


	@Override
	public void selectPath(IconTreeItemHolderDialog.IconTreeItemDialog treeItem)
	{
		final Task.Priority priority = Task.Priority.BACKGROUND;

		String              label    = treeItem.label;
		List<Program>       fileList = files;

		// A non-null list wins even when it is empty; an empty list queues no task and does not
		// fall back to the single file.
		if (fileList != null)
		{
			for (Program file : fileList)
			{
				// In list mode, each Program's extra, channel name, timestamp and extraInfo fill
				// the argument slots that sourceDir, targetDir, fileSize and fileName fill in the
				// single-file branch.
				final MovieMoveFileTask task = new MovieMoveFileTask(new StringBuilder("Move file ").append(file.extra).toString(),
						priority, file.extra, label, file.getChannelName(), file.timestamp, file.extraInfo, file);

				// The tasks are only handed to the TaskManager; this method returns without
				// waiting for any move.
				TaskManager.getInstance(getHostActivity()).addTask(task);
			}
		}
		else if (file != null)
		{
			// This local copy shadows the field, so the task is built from the file that was set
			// when the path was picked.
			final Program                file = this.file;
			final MovieMoveFileTask task = new MovieMoveFileTask(new StringBuilder("Move file ").append(file.extra).toString(),
					priority, sourceDir, label, targetDir, fileSize, fileName, file);

			TaskManager.getInstance(getHostActivity()).addTask(task);
		}
	}


	public void setFile(Program file)
	{
		this.file = file;
	}


	public void setTargetDir(String targetDir)
	{
		this.targetDir = targetDir;
	}


	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}


	public void setFileSize(Long fileSize)
	{
		this.fileSize = fileSize;
	}


	public void setFiles(List<Program> files)
	{
		this.files = files;
	}


	public void setSourceDir(String sourceDir)
	{
		this.sourceDir = sourceDir;
	}
}

/*
 * Dialog that takes a new folder name and a parent path and queues a FolderCreateTask for them.
 * The parent field starts with the movie directory preference and is replaced when a node in the
 * location tree is tapped. That tree is built only when AppSettings fires
 * LOCATIONS_TREE_DATA_AVAILABLE, which the dialog listens for from onCreate until onDestroy; the
 * handler uses dialogView and locations, so onCreateDialog must have run first.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import de.zenrotec.dreamepg.treeview.IconTreeItemHolderDialog;
import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.Folder;
import app.enigma2.AppSettings;
import app.spinner.LocationTreeManager;
import app.task.FolderCreateTask;
import app.task.Task;
import app.task.TaskManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class CreateFolderDialog extends ActivityDialogFragment implements PropertyChangeListener {

	public View dialogView;
	public AndroidTreeView treeView;
	public LocationTreeManager locations;
	public TreeNode rootNode;
	/**
	 * Set by addLocationNode to the last node whose depth equals maxDepth.
	 */
	public TreeNode selectedNode = null;

	public CreateFolderDialog() {
	}

	/**
	 * Tapping a node writes its item's label into the parent field, which is what OK later reads.
	 */
	public TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
		@Override
		public void onClick(TreeNode node, Object value) {
			TextView parentText = (TextView) dialogView.findViewById(R.id.editTextParent);
			IconTreeItemHolderDialog.IconTreeItemDialog item = (IconTreeItemHolderDialog.IconTreeItemDialog) value;

			String path = item.label;

			parentText.setText(path);
		}
	};

	/**
	 * Adds a node for folder under parent and recurses into its children. The label is the
	 * defaultLocation text when the path equals selectedFolder, the full path for a root node, and
	 * the folder name otherwise.
	 */
	public final void addLocationNode(Folder folder, TreeNode parent, View dialogView, String selectedFolder, String defaultLocation, boolean root, int maxDepth) {

		String label = folder.getName();

		if (selectedFolder.equals(folder.path))
			label = defaultLocation;
		else if (root)
			label = folder.path;

		int icon;

		// A depth equal to maxDepth gets the selected icon; with maxDepth 0, as passed from
		// propertyChange, only depth-0 folders match.
		if (folder.depth == maxDepth) {
			icon = R.string.ic_folder_sel;
		} else {
			icon = R.string.ic_folder;
		}

		IconTreeItemHolderDialog.IconTreeItemDialog iconModel = new IconTreeItemHolderDialog.IconTreeItemDialog(icon, folder.path, label, folder.depth, dialogView, folder.folder);

		TreeNode current = new TreeNode(iconModel);
		// The model keeps a back-reference to its own node.
		iconModel.node = current;

		parent.addChildren(current);
		for (Folder child : folder.children)
			if (!child.equals(null))
				addLocationNode(child, current, dialogView, selectedFolder, defaultLocation, false, maxDepth);

		// This runs after the children are added, so a matching parent overwrites any matching
		// descendant, and the last match overall wins.
		if (folder.depth == maxDepth)
			selectedNode = current;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers for property events; onDestroy removes the listener from the same settings
		// instance.
		AppSettings.getInstanceWithContext(getHostActivity()).addPropertyListener(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(this.getHostActivity());
		dialogView = inflater.inflate(R.layout.fragment_dialog_createfolder, null);

		final EditText editText = (EditText) dialogView.findViewById(R.id.editTextNewFolder);

		TextView parentText = (TextView) dialogView.findViewById(R.id.editTextParent);

		ProfilePreferences pref = ProfilePreferences.initialize(getHostActivity());

		// Falls back to /hdd/movie when the preference is unset.
		String defaultPath = pref.getStringPref("edittext_movie_dir", "/hdd/movie");

		parentText.setText(defaultPath);

		locations = new LocationTreeManager(this.getHostActivity(), false);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme()).setTitle(R.string.create_folder).setView(dialogView)
				.setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						TextView parentText = (TextView) dialogView.findViewById(R.id.editTextParent);
						String parentPath = parentText.getText().toString();
						// Adds a trailing slash so the name can be appended, e.g. "/hdd/movie"
						// becomes "/hdd/movie/"; a path already ending in "/" is left as is.
						if (parentPath != null && !parentPath.endsWith("/")) {
							parentPath = parentPath + "/";
						}
						String newName = editText.getText().toString();
						// The name is queued as typed, even when empty.
						TaskManager.getInstance(CreateFolderDialog.this.getHostActivity()).addTask(new FolderCreateTask("Create folder", Task.Priority.HIGH, parentPath, newName));

					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Cancel was clicked
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();

		return alert;
	}

	@Override
	public void onDestroy() {

		AppSettings.getInstanceWithContext(getHostActivity()).listeners.remove(this);
		super.onDestroy();
	}

	@Override
	public void propertyChange(PropertyChangeEvent arg0) {
		// Other property names are ignored.
		if ("LOCATIONS_TREE_DATA_AVAILABLE".equals(arg0.getPropertyName())) {

			// Building the tree touches views, so it is posted to the UI thread whatever thread
			// fired the event.
			getHostActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {


					View v = dialogView.findViewById(R.id.treecontainer);
					rootNode = TreeNode.root();
					String selectedFolder = AppSettings.getInstanceWithContext(getHostActivity()).getMovieDir(true);
					String defaultLocation = getHostActivity().getString(R.string.location_default);

					// Each top-level location becomes a root node labelled by its full path unless
					// it is the selected folder.
					for (Folder l : locations.locations)
						addLocationNode(l, rootNode, v, selectedFolder, defaultLocation, true, 0);

					treeView = new AndroidTreeView(getActivity(), rootNode);
					treeView.setDefaultAnimation(false);
					treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
					treeView.setDefaultViewHolder(IconTreeItemHolderDialog.class);
					treeView.setDefaultNodeClickListener(nodeClickListener);

					RelativeLayout container = (RelativeLayout) dialogView.findViewById(R.id.treecontainer);
					container.addView(treeView.getView());

				}
			});
		}
	}

}

/*
 * Lets the user pick a recording location from a tree and passes the label of the chosen entry to
 * dirSelector. onCreateDialog builds the dialog and sizes the tree container, but the tree itself
 * is only built when a LOCATIONS_TREE_DATA_AVAILABLE property event arrives. That event walks
 * locationManager.locations recursively through addLocationNodes and attaches an AndroidTreeView.
 * Clicking a node calls selectPath and dismisses the dialog, so dirSelector must be set
 * beforehand, and selectedPath too, since its depth picks the level that is marked and expanded.
 * The listener is removed from AppSettings in onDestroy.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import de.zenrotec.dreamepg.treeview.IconTreeItemHolderDialog;
import de.zenrotec.tvh.player.R;

import app.data.Folder;
import app.enigma2.AppSettings;
import app.spinner.LocationTreeManager;
import app.timer.edit.BasePathDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class RecordingPathDialog extends ActivityDialogFragment implements PropertyChangeListener {

	public String selectedPath;
	/**
	 * Set by addLocationNodes to the last node built at the marked depth; each assignment happens
	 * after that node's children are added. The tree is later expanded to this node.
	 */
	public TreeNode selectedNode;

	public LocationTreeManager locationManager;

	public AndroidTreeView treeView;
	public TreeNode rootNode;
	public AlertDialog dialog;
	public View contentView;

	public BasePathDialog dirSelector;

	/**
	 * Any exception thrown by dismiss is swallowed after the path has already been handed to
	 * dirSelector.
	 */
	public TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
		public void onClick(TreeNode node, Object value) {
			IconTreeItemHolderDialog.IconTreeItemDialog item = (IconTreeItemHolderDialog.IconTreeItemDialog) value;
			selectPath(item);
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
	};

	public RecordingPathDialog() {
		AppSettings.getInstanceWithContext(getHostActivity()).addPropertyListener(this);
	}

	/**
	 * Adds one TreeNode for location under root, then recurses into its children with topLevel
	 * false. An entry whose path equals the selectedPath argument is labelled topLevelName; other
	 * top-level entries show their full path, and deeper ones show getName(). Every node whose
	 * depth equals markInTreeLevel gets the selected-folder icon.
	 */
	public final void addLocationNodes(Folder location, TreeNode root, View treeContainer, String selectedPath, String topLevelName, boolean topLevel, int markInTreeLevel) {

		String label = location.getName();
		if (selectedPath.equals(location.path)) {
			label = topLevelName;
		} else if (topLevel) {
			label = location.path;
		}

		int icon = R.string.ic_folder;
		if (location.depth == markInTreeLevel) {
			icon = R.string.ic_folder_sel;
		}

		IconTreeItemHolderDialog.IconTreeItemDialog iconItem = new IconTreeItemHolderDialog.IconTreeItemDialog(icon,
				location.path, label, location.depth, treeContainer, location.folder);
		TreeNode locationNode = new TreeNode(iconItem);
		// Back-reference so the item holder can reach its own tree node.
		iconItem.node = locationNode;
		root.addChildren(locationNode);

		for (Folder child : location.children) {
			if (!child.equals(null)) {
				addLocationNodes(child, locationNode, treeContainer, selectedPath, topLevelName, false, markInTreeLevel);
			}
		}

		if (location.depth == markInTreeLevel) {
			selectedNode = locationNode;
		}

	}

	/**
	 * Passes the displayed label, not the stored path, so an entry labelled topLevelName hands
	 * that text on.
	 */
	public void selectPath(IconTreeItemHolderDialog.IconTreeItemDialog item) {

		this.dirSelector.setPath(item.label);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = LayoutInflater.from(getHostActivity());
		contentView = inflater.inflate(R.layout.fragment_dialog_recordingpath_select, null);

		// A new manager is made on each creation; its locations list is only read when the
		// data-available event arrives.
		locationManager = new LocationTreeManager(getHostActivity(), false);

		dialog = (AlertDialog) new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).
				getAlertDialogTheme())
				.setTitle(getTitleRes())
				.setView(contentView)
				.setCancelable(true)
				.setPositiveButton(getCloseLabelRes(), new DialogInterface.OnClickListener() {
					// Empty handler; the button only closes the dialog, as AlertDialog buttons do
					// by default.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();


		// The tree height is two thirds of the content height, at least 100, and rounded down to
		// whole 40dp rows. For example, with content height 900 and 40dp equal to 100 px: 900 /
		// 1.5 = 600, 6 rows, 600 px.
		double height = AppSettings.getInstanceWithContext(getHostActivity()).getContentHeight();

		height = (int) (height / 1.5);

		if (height < 100) {
			height = 100;
		}

		int rows = ((int) height) / AppSettings.dpToPx(40);
		height = rows * AppSettings.dpToPx(40);

		View layout = contentView.findViewById(R.id.treecontainer);
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		params.height = (int) height;

		return dialog;
	}

	@Override
	public void onDestroy() {
		// Unregisters so later tree events no longer reach this fragment.
		AppSettings.getInstanceWithContext(getHostActivity()).listeners.remove(this);
		super.onDestroy();
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		if ("LOCATIONS_TREE_DATA_AVAILABLE".equals(event.getPropertyName())) {

			// The tree views are built and attached on the UI thread; any exception during the
			// build is swallowed and leaves the container empty.
			getHostActivity().runOnUiThread(new Runnable() {
				public void run() {

					try {
						if (contentView != null) {
							View treeContainer = contentView.findViewById(de.zenrotec.tvh.player.R.id.treecontainer);
							rootNode = TreeNode.root();

							// The movie directory is passed as the selectedPath argument of
							// addLocationNodes, so it decides which entry gets the default label.
							String topLevel = AppSettings.getInstanceWithContext(getHostActivity()).getMovieDir(true);

							String topLevelName = getHostActivity().getString(R.string.location_default);

							// The marked depth is that of the location matching selectedPath, or 0
							// if none matches.
							Folder currentLocation = locationManager.findLocation(selectedPath);
							int markInTree = 0;
							if (currentLocation != null) {
								markInTree = currentLocation.depth;
							}

							for (Folder location : locationManager.locations) {
								addLocationNodes(location, rootNode, treeContainer, topLevel, topLevelName, true, markInTree);
							}

							treeView = new AndroidTreeView(getHostActivity(), rootNode);
							treeView.setDefaultAnimation(false);
							treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
							treeView.setDefaultViewHolder(IconTreeItemHolderDialog.class);
							treeView.setDefaultNodeClickListener(nodeClickListener);
							treeView.setUseAutoToggle(true);

							RelativeLayout layout = (RelativeLayout) contentView.findViewById(R.id.treecontainer);
							layout.addView(treeView.getView());

							// Only expands when addLocationNodes found a node at the marked depth.
							if (selectedNode != null) {
								locationManager.expandToNode(treeView, selectedNode);
							}
						}
					} catch (Exception e) {
					}

				}
			});

		}

	}

	/**
	 * Overriding this and getTitleRes changes the button and title texts.
	 */
	public int getCloseLabelRes() {
		return R.string.close;
	}

	public int getTitleRes() {
		return R.string.recording_dir_title;
	}

}

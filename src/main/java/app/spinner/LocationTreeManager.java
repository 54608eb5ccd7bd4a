/*
 * Loads the folder tree on a one-thread runner pool as soon as the object is built, stores the
 * Folder roots and a flat list of location names, then fires "LOCATIONS_TREE_DATA_AVAILABLE".
 * Until that happens, locations is null and locationNames is empty, so lookups return null or an
 * empty string. The other methods search the Folder tree by exact path, turn a list position into
 * a ">"-separated path, and expand nodes in an AndroidTreeView.
 */
package app.spinner;

import android.content.Context;
import android.os.AsyncTask;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import app.data.Folder;
import app.data.PathHistory;
import app.enigma2.AppSettings;
import app.task.TaskManager;

import java.util.ArrayList;
import java.util.List;

public class LocationTreeManager {
	public final Context context;
	/**
	 * Replaced as a whole by the load task; getLocationAtPosition indexes into it.
	 */
	public List<String> locationNames = new ArrayList<String>();

	/**
	 * Null until the load task finishes, so findLocation and findParent return null until then.
	 */
	public List<Folder> locations;

	/**
	 * The external flag is passed to buildFileTree as the task's includeAll argument.
	 */
	public LocationTreeManager(final Context context, final boolean external) {
		super();
		this.context = context;
		(new LocationTreeLoadTask(this, context, external)).executeOnExecutor(TaskManager.newRunnerPool(1, 1));

	}

	public static class LocationTreeLoadTask extends AsyncTask<Void, Void, Void> {
		public final LocationTreeManager manager;
		public final Context context;
		/**
		 * The casts in onPostExecute expect result[0] to hold the Folder roots and result[1] the
		 * location names.
		 */
		public Object[] result;
		public final boolean includeAll;

		public LocationTreeLoadTask(final LocationTreeManager manager, final Context context,
				final boolean includeAll) {
			this.manager = manager;
			this.context = context;
			this.includeAll = includeAll;
		}

		@Override
		public void onPreExecute() {

		}

		@Override
		public Void doInBackground(final Void... arg0) {
			this.result = AppSettings.getInstanceWithContext(context).buildFileTree(includeAll);
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onPostExecute(final Void result) {

			// Both fields are set on the UI thread before the event fires, so listeners see them
			// already filled.
			manager.locations = (List<Folder>) this.result[0];
			manager.locationNames = (List<String>) this.result[1];
			AppSettings.getInstanceWithContext(manager.context).firePropertyChange(
					"LOCATIONS_TREE_DATA_AVAILABLE", null);

		}

	}

	/**
	 * Recurses to the root first, so ancestors are expanded from the top down before tn itself.
	 */
	public void expandToNode(final AndroidTreeView tView, final TreeNode tn) {
		if (tn.getParent() != null) {
			expandToNode(tView, tn.getParent());
			tView.expandNode(tn.getParent());
		}

		tView.expandNode(tn);
	}

	/**
	 * Walks the whole subtree depth-first; with onlySelected, only selected nodes expand, but the
	 * children of unselected nodes are still visited.
	 */
	public void expandRecursive(final AndroidTreeView tView, final TreeNode tn, final boolean onlySelected) {
		if (!onlySelected || tn.isSelected()) {
			tView.expandNode(tn);
		}

		if (tn.getChildren() != null) {
			for (final TreeNode tnc : tn.getChildren()) {
				expandRecursive(tView, tnc, onlySelected);
			}
		}
	}

	public String getLocationAtPosition(final int clickItem) {
		// A negative or too-large position is logged and returns an empty string, which
		// getLocationPath turns into an empty result.
		if (locationNames.size() > clickItem && clickItem >= 0) {
			return locationNames.get(clickItem);
		}
		AppSettings.log("getLocationAtPosition was empty for pos " + clickItem, false, false, false);
		return "";
	}

	public Folder findLocation(final String name) {
		return findLocationIn(name, locations);
	}

	/**
	 * Depth-first search where each node is checked before its children, and the first exact path
	 * match wins.
	 */
	public final Folder findLocationIn(final String name, final List<Folder> nodes) {
		// Search the nodes and their children recursively
		if (nodes == null) {
			return null;
		}

		for (final Folder f1 : nodes) {
			if (f1.path.equals(name)) {
				return f1;
			}
			final Folder f2 = findLocationIn(name, f1.children);
			if (f2 != null) {
				return f2;
			}
		}

		return null;
	}

	/**
	 * Trace: with rootPath "/media/", basePath "" and location "/media/hdd/movie/", the replace
	 * step gives "hdd/movie/". Dropping the last character gives "hdd/movie", and swapping slashes
	 * for ">" returns "hdd>movie". A location equal to rootPath, ignoring slashes, returns
	 * basePath unchanged.
	 */
	public String getLocationPath(final String basePath, final String rootPath, final int index) {

		String locationStr = getLocationAtPosition(index);

		if (PathHistory.samePathIgnoreSlash(rootPath, locationStr)) {
			return basePath;
		} else {
			if (locationStr.length() > 0) {
				// Auf den Basis-Location-Path umrechnen
				if (locationStr.startsWith(rootPath)) {
					locationStr = locationStr.replace(rootPath, basePath).trim();
				}
				// Drops the final character, then turns the remaining slashes into ">" separators.
				if (locationStr.length() > 1) {
					locationStr = locationStr.substring(0, locationStr.length() - 1).replace("/", ">").trim();

					// A leading separator is removed, first as "> " and then as a bare ">".
					if (locationStr.startsWith("> ")) {
						locationStr = locationStr.substring(2);
					}

					if (locationStr.startsWith(">")) {
						locationStr = locationStr.substring(1);
					}

					locationStr = locationStr.trim();
					return locationStr;
				}
			}
			// An empty, unknown or one-character location yields an empty string.
			return "";
		}
	}

	public Folder findParent(final String name) {
		return findParentIn(name, null, locations);
	}

	/**
	 * Returns the Folder whose children contain the match. A top-level match also returns null,
	 * because the top-level call passes null as the parent.
	 */
	public final Folder findParentIn(final String name, final Folder parent, final List<Folder> nodes) {
		if (nodes == null) {
			return null;
		}

		for (final Folder f1 : nodes) {
			if (f1.path.equals(name)) {
				return parent;
			}

			final Folder f2 = findParentIn(name, f1, f1.children);
			if (f2 != null) {
				return f2;
			}
		}

		return null;
	}
}

/*
 * Lets the user choose which recording locations are enabled, shown as a checkable folder tree.
 * onCreateDialog shows a spinner and creates a LocationTreeManager; when the settings fire
 * LOCATIONS_TREE_DATA_AVAILABLE, propertyChange builds the tree on the UI thread and snapshots the
 * initial and unselected location keys. Pressing OK writes every node's selection to the database,
 * then compares it with those snapshots to queue movie updates for newly enabled locations and
 * delete movie rows of dropped or newly disabled ones. The add and remove links open follow-up
 * dialogs whose finish events return through propertyChange as result alerts, and the listener
 * registered in the constructor is removed in onDestroy.
 */
package app.dialog2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import de.zenrotec.dreamepg.treeview.IconTreeItemHolderSelectable;
import de.zenrotec.tvh.player.R;

import app.data.Folder;
import app.database.DatabaseHelper;
import app.enigma2.AppSettings;
import app.spinner.LocationTreeManager;
import app.task.LocationsChangedTask;
import app.task.PassiveAction;
import app.task.RecordingsUpdateTask;
import app.task.Task;
import app.task.TaskManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class LocationsDialog extends ActivityDialogFragment implements PropertyChangeListener {

    /**
     * Created by each tree build; when non-null, the old tree must be taken out of the container
     * before a new one is added.
     */
    public AndroidTreeView treeView;
    public View dialogView;
    public ProgressDialog progressDialog;

    /**
     * Location names copied from the loader on the first tree build only; OK deletes movies of any
     * of these that the current loader no longer lists, and treats selected keys missing from it
     * as new.
     */
    public List<String> initialLocations = new ArrayList<>();
    /**
     * Keys left unselected at the last tree build; OK counts a selected key found here as newly
     * enabled and an unselected key missing here as newly disabled.
     */
    public List<String> unselectedLocations = new ArrayList<>();

    /**
     * Root of the current tree, replaced on each rebuild; the save and OK paths walk it with
     * collectLocations.
     */
    public TreeNode rootNode;

    /**
     * Last node built whose depth equals the selected_position passed to addLocationNode; after a
     * build the tree is expanded to it.
     */
    public TreeNode selectedNode;

    /**
     * Supplies the folders and location names for the tree; null until onCreateDialog, and
     * replaced after a folder add or delete finishes.
     */
    public LocationTreeManager locationLoader;

    /**
     * Registers for settings events as soon as the fragment is constructed; onDestroy removes this
     * listener again.
     */
    public LocationsDialog() {
        AppSettings.getInstanceWithContext(getHostActivity()).addPropertyListener(this);
    }

    /**
     * Adds a node for folder under parent, then recurses into its children with collapse off, so
     * only top-level calls can label a node with its full path. The label is the defaultLocation
     * text when the folder path equals location, else the full path when collapse is set, else the
     * folder name.
     */
    public final void addLocationNode(Folder folder, TreeNode parent, View v, String location, String defaultLocation, boolean collapse, int selected_position) {

        String text = folder.getName();

        if (location.equals(folder.path)) {
            text = defaultLocation;
        } else if (collapse) {
            text = folder.path;
        }

        // The support-folder icon wins over the selected icon, which wins over the plain one; for
        // example a folder flagged as folder at depth 0 with selected_position 0 gets
        // ic_support_folder.
        int icon = R.string.ic_folder;

        if (folder.depth == selected_position) {
            icon = R.string.ic_folder_sel;
        }

        if (folder.folder) {
            icon = R.string.ic_support_folder;
        }

        IconTreeItemHolderSelectable.IconTreeItemSelectable treeItem = new IconTreeItemHolderSelectable.IconTreeItemSelectable(icon, folder.path, text, folder.depth, v, folder.folder);
        TreeNode tmpNode = new TreeNode(treeItem);

        // Node selection mirrors the folder's expanded flag, and collectLocations later reads that
        // selection as the enabled state.
        tmpNode.setSelected(folder.expanded);

        parent.addChildren(tmpNode);

        for (Folder f : folder.children) {
            if (!f.equals(null)) {
                addLocationNode(f, tmpNode, v, location, defaultLocation, false, selected_position);
            }
        }

        // Set after the children are added, so a matching parent overrides any matching
        // descendant; with top-level folders A then B at depth 0 and selected_position 0,
        // selectedNode ends as B's node.
        if (folder.depth == selected_position) {
            selectedNode = tmpNode;
        }
    }

    /**
     * Walks the subtree children first and returns the setting keys of nodes whose selection
     * equals location and whose holder is an enabled IconTreeItemHolderSelectable; a null node
     * gives an empty list. For a selected parent P with a selected child C, passing true yields
     * [C, P].
     */
    public final List<String> collectLocations(TreeNode node, boolean location) {
        ArrayList<String> locations = new ArrayList<>();
        List<TreeNode> children = node != null ? node.getChildren() : null;

        if (node != null && children != null) {
            // Recursively add all locations of children to the current list
            for (TreeNode child : children) {
                locations.addAll(collectLocations(child, location));
            }

            if (node.isSelected() == location) {
                // A node without a view holder, or with a disabled item, is left out whatever its
                // selection.
                if (node.getViewHolder() != null && node.getViewHolder() instanceof IconTreeItemHolderSelectable && !((IconTreeItemHolderSelectable) node.getViewHolder()).treeItem.disabled) {
                    locations.add(((IconTreeItemHolderSelectable) node.getViewHolder()).treeItem.settingKey);
                }
            }
        }
        return locations;
    }

    /**
     * Writes enabled true for every selected key and false for every unselected key, then returns
     * the selected keys, which the OK handler compares against the snapshots.
     */
    @NonNull
    public List<String> saveSelectedLocations() {
        List<String> localLocations = collectLocations(rootNode, true);
        AppSettings.getInstanceWithContext(getHostActivity()).database.setLocationsEnabled(collectLocations(rootNode, true), true);
        AppSettings.getInstanceWithContext(getHostActivity()).database.setLocationsEnabled(collectLocations(rootNode, false), false);
        return localLocations;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(getHostActivity());
        dialogView = inflater.inflate(R.layout.fragment_dialog_recordingpath, null);

        TextView textViewAdd = (TextView) dialogView.findViewById(R.id.textViewAddLocation);
        // Stores the current selection before opening UpdateRecordingPathsDialog with this
        // dialog's host activity; returning false leaves the touch unconsumed.
        textViewAdd.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                saveSelectedLocations();

                UpdateRecordingPathsDialog d = new UpdateRecordingPathsDialog();
                d.setHostActivity(getHostActivity());
                d.show(getFragmentManager(), "fragment_recordingpath_additional_dialog");

                return false;
            }
        });

        TextView textViewRemove = (TextView) dialogView.findViewById(R.id.textViewRemoveLocation);
        // Stores the current selection, then offers automatic removal, reset or cancel; a failure
        // creating or showing the alert is swallowed.
        textViewRemove.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                saveSelectedLocations();

                AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme());
                builder.setTitle(R.string.delete_recording_paths);
                builder.setMessage(R.string.delete_recording_paths_msg);

                builder.setPositiveButton(R.string.delete_recording_paths_auto, new LocationRemoveListener(LocationsDialog.this));
                builder.setNeutralButton(R.string.delete_recording_paths_reset, new LocationReinitListener(LocationsDialog.this));
                builder.setNegativeButton(R.string.cancel, new DoNothingClickListener(LocationsDialog.this));

                AlertDialog dialog = null;

                try {
                    dialog = builder.create();
                    dialog.show();
                } catch (Exception e) {
                }
                return false;
            }
        });


        // The tree stays hidden behind a spinner until the tree-data event builds it and swaps the
        // two.
        dialogView.findViewById(R.id.treecontainer).setVisibility(View.GONE);
        dialogView.findViewById(R.id.progressBarLoading).setVisibility(View.VISIBLE);

        // Its locations and locationNames are read when LOCATIONS_TREE_DATA_AVAILABLE arrives;
        // tree-data events before this point are skipped by the null check in propertyChange.
        locationLoader = new LocationTreeManager(getHostActivity(), true);

        // Use the Builder class for convenient dialog construction
        final AlertDialog dialog = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme()).setTitle(R.string.menu_managepaths).setView(dialogView).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                // Saving first stores the selection and returns the selected keys compared below.
                List<String> locations = saveSelectedLocations();

                List<String> localUnselectedLocations = unselectedLocations;
                List<String> localInitialLocations = initialLocations;

                List<String> newLocations = new ArrayList<>();
                for (String l : locations) {
                    // A selected key is new if it was not in the first snapshot or was unselected
                    // at the last build. Example: initial [A, B, D], unselected at build [B], now
                    // selected [A, B, C] gives new [B, C].
                    if (!localInitialLocations.contains(l) || localUnselectedLocations.contains(l)) {
                        newLocations.add(l);
                    }
                }

                // Calculate locations to delete
                List<String> allUnselectedLocations = collectLocations(rootNode, false);

                List<String> locationsToDelete = new ArrayList<>();

                // Initial locations the current loader no longer names are dropped; the loader is
                // replaced after folder add or delete events.
                for (String l : initialLocations) {
                    if (!locationLoader.locationNames.contains(l)) {
                        locationsToDelete.add(l);
                        AppSettings.log("Deleted location: " + l, false, false, false);
                    }
                }

                // Keys unselected now but selected at the last build are newly disabled; in the
                // example above, unselected [D] puts D in the delete list.
                for (String l : allUnselectedLocations) {
                    if (!localUnselectedLocations.contains(l)) {
                        locationsToDelete.add(l);
                        AppSettings.log("Disabled location: " + l, false, false, false);
                    }
                }

                // Refreshes locations after the save, before any events are fired or tasks queued.
                AppSettings.getInstanceWithContext(getHostActivity()).refreshLocations(true);

                // Trigger new location events
                if (newLocations.size() > 0) {
                    AppSettings.log("New locations: " + newLocations.size(), false, false, false);

                    // Movie update tasks, one per new location, and the progress-dialog event are
                    // issued only when alarms are not disabled; the locations-changed task and
                    // LOCATIONS_ADDED fire either way.
                    if (!AppSettings.getInstanceWithContext(getHostActivity()).alarmsDisabled) {
                        AppSettings.getInstanceWithContext(getHostActivity()).firePropertyChange("SHOW_MOVIE_PROGRESS_DIALOG", null);

                        for (String l : newLocations) {
                            TaskManager.getInstance(getActivity()).addTask(new RecordingsUpdateTask("Movie Update " + l, Task.Priority.BACKGROUND, l, false, false));
                        }
                    }
                    TaskManager.getInstance(getActivity()).addTask(new LocationsChangedTask("Locations changed", Task.Priority.BACKGROUND));
                    AppSettings.getInstanceWithContext(getHostActivity()).firePropertyChange("LOCATIONS_ADDED", null);
                }

                // Remove deleted locations
                if (locationsToDelete.size() > 0) {
                    AppSettings.log("Deleted locations: " + locationsToDelete.size(), false, false, false);
                    DatabaseHelper databaseHelper = AppSettings.getInstanceWithContext(getHostActivity()).database;
                    // All deletes share one non-exclusive transaction; a failing delete is logged
                    // and skipped, and the transaction is still marked successful so the other
                    // deletes are kept.
                    databaseHelper.database.beginTransactionNonExclusive();

                    for (String l : locationsToDelete) {
                        final String where = "location = ?";

                        try {
                            databaseHelper.database.delete("movies", where, new String[]{l});
                        } catch (Exception e) {
                            AppSettings.log(e.getMessage(), false, false, false);
                        }
                    }

                    databaseHelper.database.setTransactionSuccessful();
                    databaseHelper.database.endTransaction();

                    // Refreshes locations again after the deletes and notifies listeners with
                    // LOCATIONS_ADDED.
                    AppSettings.getInstanceWithContext(getHostActivity()).refreshLocations(true);
                    AppSettings.getInstanceWithContext(getHostActivity()).firePropertyChange("LOCATIONS_ADDED", null);
                }


                // Refresh duplication information
                TaskManager.getInstance(getActivity()).addTask(new PassiveAction("Duplication locations", Task.Priority.BACKGROUND));
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel still fires LOCATIONS_ADDED; the add and remove links may already have
                // stored the selection before this.
                AppSettings.getInstanceWithContext(getHostActivity()).firePropertyChange("LOCATIONS_ADDED", null);
                dialog.cancel();
            }
        }).create();


        // With auto update on, the add and remove links and their separators are hidden, leaving
        // the tree and the OK and cancel buttons.
        if (AppSettings.getInstanceWithContext(getHostActivity()).autoUpdateEnabled) {
            dialogView.findViewById(R.id.lineSeparator1).setVisibility(View.GONE);
            dialogView.findViewById(R.id.lineSeparator2).setVisibility(View.GONE);
            dialogView.findViewById(R.id.linearLayoutAddDirectories).setVisibility(View.GONE);
            dialogView.findViewById(R.id.linearLayoutRemoveDirectories).setVisibility(View.GONE);
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        // Unregisters from the settings listener list so later events no longer reach this
        // fragment.
        AppSettings.getInstanceWithContext(getHostActivity()).listeners.remove(this);
        super.onDestroy();
    }

    /**
     * Tree data rebuilds the tree, search start shows a progress dialog, and folder add or delete
     * completion dismisses it and reports the result; work touching views is posted to the host
     * activity's UI thread.
     */
    public void propertyChange(PropertyChangeEvent event) {

        if ("LOCATIONS_TREE_DATA_AVAILABLE".equals(event.getPropertyName())) {

            // Skipped until onCreateDialog has created the loader.
            if (locationLoader != null) {
                getHostActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Filled only while empty, so a rebuild after a folder add or delete keeps
                        // the first snapshot.
                        if (initialLocations.size() == 0) {
                            initialLocations.addAll(locationLoader.locationNames);
                        }

                        // Drops the previous tree and its views so the container holds a single
                        // tree after a rebuild.
                        if (treeView != null) {
                            treeView.removeNode(rootNode);
                            ((RelativeLayout) dialogView.findViewById(R.id.treecontainer)).removeAllViews();
                        }

                        View v = dialogView.findViewById(R.id.treecontainer);
                        rootNode = TreeNode.root();

                        // The current movie directory is passed as location, so its folder is
                        // labelled with the default-location text.
                        String currentMovieDir = AppSettings.getInstanceWithContext(getHostActivity()).getMovieDir(true);
                        String defaultLocation = getHostActivity().getString(R.string.location_default);
                        if (locationLoader != null) {
                            if (locationLoader.locations != null) {
                                for (Folder f : locationLoader.locations) {
                                    // Top-level folders get collapse true, showing their full
                                    // path, and selected_position 0, so selectedNode is a depth-0
                                    // node.
                                    addLocationNode(f, rootNode, v, currentMovieDir, defaultLocation, true, 0);
                                }
                            }
                        }

                        treeView = new AndroidTreeView(getActivity(), rootNode);
                        treeView.setDefaultAnimation(false);
                        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
                        treeView.setDefaultViewHolder(IconTreeItemHolderSelectable.class);
                        treeView.setUseAutoToggle(true);
                        treeView.setSelectionModeEnabled(true);

                        ((RelativeLayout) dialogView.findViewById(R.id.treecontainer)).addView(treeView.getView());

                        if (selectedNode != null) {
                            locationLoader.expandRecursive(treeView, selectedNode, true);
                        }

                        dialogView.findViewById(R.id.treecontainer).setVisibility(View.VISIBLE);
                        dialogView.findViewById(R.id.progressBarLoading).setVisibility(View.GONE);

                        // Taken again on every build, unlike initialLocations, so OK compares
                        // against the tree as last built.
                        LocationsDialog.this.unselectedLocations = collectLocations(rootNode, false);

                        if (selectedNode != null) {
                            locationLoader.expandToNode(treeView, selectedNode);
                        }
                    }
                });
            }

        } else if ("LOCATIONS_DATA_SEARCH_STARTED".equals(event.getPropertyName())) {
            getHostActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Kept in progressDialog so a later folder-finished event can dismiss it.
                    progressDialog = AppSettings.getInstanceWithContext(getHostActivity()).showProgressDialog(R.string.please_wait, R.string.adding_directories, getHostActivity());
                }
            });
        } else if ("LOCATIONS_FOLDER_FINISHED".equals(event.getPropertyName()) || "LOCATIONS_FOLDER_DELETE_FINISHED".equals(event.getPropertyName())) {

            // Both finish events close the progress dialog first; a dismiss failure is ignored and
            // the field is cleared either way.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
                progressDialog = null;
            }

            // With a null value there is no count to report: a pending
            // UpdateRecordingPathsDialog.recordingPath is added as a directory and locations
            // refreshed, then an FTP-recommended alert is shown and the handler returns.
            if (event.getNewValue() == null) {

                if (UpdateRecordingPathsDialog.recordingPath != null) {
                    AppSettings.getInstanceWithContext(getHostActivity()).addDirectory(UpdateRecordingPathsDialog.recordingPath);
                    AppSettings.getInstanceWithContext(getHostActivity()).refreshLocations(false);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme());
                builder.setTitle(R.string.ftp_recommended);
                builder.setMessage(getResources().getText(R.string.folder_ftp_disabled));
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                try {
                    getHostActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Dialog d = builder.create();
                            try {
                                d.show();
                            } catch (Exception e) {

                            }
                        }
                    });
                } catch (Exception e) {
                    AppSettings.logError("Exception", e);
                }
                return;
            }

            // The new value is the folder count; the loader is replaced so the next tree build and
            // the OK handler read the new loader's data.
            Integer foldersAdded = (Integer) event.getNewValue();

            locationLoader = new LocationTreeManager(getHostActivity(), true);

            AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme());

            // Both events use the added_dir title and differ in message: 1 gives the singular
            // text, 0 the up-to-date text, and any other count is formatted in, for example 3 into
            // new_locations_added.
            if ("LOCATIONS_FOLDER_DELETE_FINISHED".equals(event.getPropertyName())) {
                builder.setTitle(R.string.added_dir);
                if (foldersAdded == 1) {
                    builder.setMessage(R.string.new_location_deleted);
                } else if (foldersAdded == 0) {
                    builder.setMessage(R.string.dirs_uptodate);
                } else {
                    builder.setMessage(MessageFormat.format(getHostActivity().getString(R.string.new_locations_deleted), foldersAdded));
                }
            } else {
                builder.setTitle(R.string.added_dir);
                if (foldersAdded == 1) {
                    builder.setMessage(R.string.new_location_added);
                } else if (foldersAdded == 0) {
                    builder.setMessage(R.string.dirs_uptodate);
                } else {
                    builder.setMessage(MessageFormat.format(getHostActivity().getString(R.string.new_locations_added), foldersAdded));
                }
            }

            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            try {
                // The builder is filled on the event's thread and only create and show run on the
                // UI thread; a show failure is ignored.
                getHostActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Dialog d = builder.create();
                        try {
                            d.show();
                        } catch (Exception e) {

                        }
                    }
                });
            } catch (Exception e) {
                AppSettings.logError("Exception", e);
            }
        }
    }
}

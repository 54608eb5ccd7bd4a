/*
 * Edits the list of tags. It queues a TagsUpdateTask on open, listens for TAGS_DATA_AVAILABLE,
 * then adds one editable row per tag loaded from the database. Users add rows through the add
 * field and remove them with each row's button, and tagRows tracks those rows. On OK, every row's
 * current text plus any unsubmitted text in the add field becomes a Label list saved by a
 * TagsTask, and an attached TagSelectionDialog is refilled with those names and shown again. The
 * dialog registers as an AppSettings property listener on create and removes itself in onDestroy.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.autotimer.edit.AutoTimerFormViews;
import app.data.Label;
import app.dialog.TagSelectionDialog;
import app.enigma2.AppSettings;
import app.task.TagsTask;
import app.task.TagsUpdateTask;
import app.task.Task;
import app.task.TaskManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class TagEditorDialog extends ActivityDialogFragment implements PropertyChangeListener {

    /**
     * One entry per tag row in the order added; TagRemoveListener removes entries and OK reads
     * them.
     */
    public List<AutoTimerFormViews> tagRows = new ArrayList<AutoTimerFormViews>();
    /**
     * When set, OK pushes the new tag names into this dialog and shows it again.
     */
    public TagSelectionDialog editTagsFragment;
    /**
     * Kept in a field so addTagRow can find the container for new rows.
     */
    public View dialogView;
    /**
     * Makes sure tags from the database are added only once, even if the event fires again.
     */
    public boolean tagsLoaded = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppSettings.getInstanceWithContext(getHostActivity()).addPropertyListener(this);

        final LayoutInflater factory = LayoutInflater.from(getHostActivity());

        dialogView = factory.inflate(R.layout.fragment_tag_editor, null);

        TaskManager tm = TaskManager.getInstance(getHostActivity());
        // The refresh starts before any rows exist; its results arrive later through
        // propertyChange.
        tm.addTask(new TagsUpdateTask("Update tags", Task.Priority.NORMAL));

        ImageButton imageButtonAdd = dialogView.findViewById(R.id.imageButtonAdd);
        final EditText editTextAdd = dialogView.findViewById(R.id.editTextAdd);

        imageButtonAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // All spaces are stripped, so "my tag" becomes "mytag"; input made only of spaces
                // adds nothing.
                String newTag = editTextAdd.getText().toString().replace(" ", "");

                if (newTag.length() > 0) {
                    tagRows.add(addTagRow(TagEditorDialog.this, newTag));
                    editTextAdd.setText("");
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme()).setTitle(R.string.tag_editor_title)
                .setView(dialogView).setCancelable(true)
                .setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ArrayList<Label> newTags = new ArrayList<Label>();

                        // Handle the temp tag
                        String newTag = editTextAdd.getText().toString().replace(" ", "");
                        // Text typed but not yet added with the button is still saved, and it
                        // comes first in the list.
                        if (newTag != null && newTag.length() > 0) {
                            Label lTemp = new Label();
                            lTemp.text = newTag;
                            newTags.add(lTemp);
                        }

                        // Row texts are taken as currently edited, with no space stripping, no
                        // skipping of empty rows and no removal of duplicates.
                        for (AutoTimerFormViews lr : tagRows) {
                            Label l = new Label();
                            l.text = lr.valueEdit.getText().toString();
                            newTags.add(l);
                        }

                        // Save and update
                        TaskManager tm = TaskManager.getInstance(getHostActivity());
                        // The save is queued at HIGH priority, above the NORMAL refresh queued on
                        // open.
                        tm.addTask(new TagsTask("Save tags", Task.Priority.HIGH, newTags));

                        // Update open tag selection
                        if (editTagsFragment != null && editTagsFragment instanceof TagSelectionDialog) {
                            // Names keep the order of newTags, and the same list becomes both
                            // options and allItems.
                            ArrayList<String> newOptions = new ArrayList<String>();

                            for (Label l : newTags) {
                                newOptions.add(l.text);
                            }

                            editTagsFragment.options = newOptions;
                            editTagsFragment.allItems = newOptions;

                            try {
                                // Any exception while showing the selection dialog again is
                                // ignored.
                                editTagsFragment.show(getFragmentManager(), "fragment_edit_tags2");
                            } catch (Exception e) {

                            }
                        }

                    }
                }).setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();

        return alert;
    }

    /**
     * Builds one row: a horizontal LinearLayout with weight sum 5 holding an EditText with weight
     * 4 and a remove button with weight 1, so the field takes four fifths of the width. The row is
     * appended to linearLayoutInner, and the returned AutoTimerFormViews holds the field and the
     * original tag as label. dialogView must already be inflated, and the caller adds the result
     * to tagRows.
     */
    public static AutoTimerFormViews addTagRow(TagEditorDialog tef, String tag) {
        LinearLayout linearLayoutInner = (LinearLayout) tef.dialogView.findViewById(R.id.linearLayoutInner);

        LinearLayout linearLayoutInner2 = new LinearLayout(tef.getHostActivity());
        LinearLayout.LayoutParams blockLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 7);

        linearLayoutInner2.setWeightSum(5.0f);
        linearLayoutInner2.setLayoutParams(blockLayoutParams);

        final AutoTimerFormViews alv = new AutoTimerFormViews();

        alv.valueEdit = new EditText(tef.getHostActivity());
        alv.valueEdit.setText(tag);
        LinearLayout.LayoutParams aFieldLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        aFieldLayoutParams.weight = 4f;
        alv.valueEdit.setLayoutParams(aFieldLayoutParams);
        linearLayoutInner2.addView(alv.valueEdit);

        ImageButton ibRemove = new ImageButton(tef.getHostActivity());
        ibRemove.setImageDrawable(AppSettings.getInstanceWithContext(AppSettings.getInstanceWithContext(tef.getHostActivity()).context).getThemeDrawable(R.attr.icon_autotimer_remove));
        ibRemove.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams ertLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        ertLayoutParams.weight = 1f;
        ibRemove.setLayoutParams(ertLayoutParams);

        // The label keeps the text the row was created with, which TagRemoveListener matches on
        // even after the field is edited.
        alv.label = tag;
        ibRemove.setOnClickListener(new TagRemoveListener(tef, linearLayoutInner, linearLayoutInner2, tag));
        linearLayoutInner2.addView(ibRemove);

        linearLayoutInner.addView(linearLayoutInner2);

        return alv;
    }

    @Override
    public void onDestroy() {
        // Removing this fragment from the listeners stops further events from reaching it after
        // destruction.
        AppSettings.getInstanceWithContext(getHostActivity()).listeners.remove(this);
        super.onDestroy();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only the first TAGS_DATA_AVAILABLE event loads rows; tagsLoaded blocks any later ones.
        if ("TAGS_DATA_AVAILABLE".equals(event.getPropertyName())) {
            if (!tagsLoaded) {
                tagsLoaded = true;
                // Rows are built inside runOnUiThread because building them creates views and adds
                // them to the layout.
                getHostActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Loaded tags are appended after any rows the user added before the event
                        // arrived.
                        List<Label> labels = AppSettings.getInstanceWithContext(getHostActivity()).loadTagsFromDb();
                        for (Label l : labels) {
                            tagRows.add(addTagRow(TagEditorDialog.this, l.text));
                        }
                    }
                });

            }

        }
    }

}

/*
 * Opens the tag picker for the autotimer being edited. It loads the known tags from the app
 * database and splits the stored tags of PendingState.criteria into the preselection. Both go to
 * the editor's showSelectionDialog under request code 0, and the result returns through
 * onItemsChanged.
 */
package app.autotimer.edit;

import android.view.View;

import de.zenrotec.tvh.player.R;

import app.data.Label;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagsClickListener implements View.OnClickListener
{
    public final PendingState editor;

    public TagsClickListener(final PendingState editor)
    {
        this.editor = editor;
    }

    @Override
    public void onClick(final View v)
    {
        // Known tag texts serve as both the labels and the selectable values.
        List<String> scanItemsTags = new ArrayList<>();
        List<String> filterItemsTags = new ArrayList<>();
        for (Label label : AppSettings.getInstanceWithContext(DreamFragment.mainActivity).loadTagsFromDb())
            scanItemsTags.add(label.text);

        // Stored tags are space-separated. An empty tags string splits into one empty entry.
        Collections.addAll(filterItemsTags, PendingState.criteria.getTags().split(" "));
        // With no known tags the editor opens the tag editor instead; request code 0 sends the
        // result to the tags branch of onItemsChanged.
        editor.showSelectionDialog(R.id.textViewTags, scanItemsTags, scanItemsTags, filterItemsTags, 0, R.string.timer_tags);
    }
}

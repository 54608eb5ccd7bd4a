/*
 * Opens the owner's tags dialog with mode 0, offering every tag stored in the database and
 * preselecting the current timer's tags.
 */
package app.timer.edit;

import android.view.View;

import de.zenrotec.tvh.player.R;

import app.data.Label;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;

import java.util.ArrayList;
import java.util.Collections;

public class TagsClickListener implements View.OnClickListener {
    public final TimerEditFragment owner;

    public TagsClickListener(TimerEditFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        ArrayList<String> list = new ArrayList<>();
        ArrayList<String> tagList = new ArrayList<>();

        ArrayList<Label> labels = AppSettings.getInstanceWithContext(DreamFragment.mainActivity).loadTagsFromDb();
        for (Label label : labels) {
            list.add(label.text);
        }
        // The preselected tags come from getDetails as space-separated words, so "news film"
        // preselects "news" and "film", while an empty string yields one empty entry.
        Collections.addAll(tagList, owner.getTimer().getDetails().split(" "));

        owner.showTagsDialog(R.id.textViewTags, list, tagList, 0);
    }
}

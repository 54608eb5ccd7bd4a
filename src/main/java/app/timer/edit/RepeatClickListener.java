/*
 * On click, opens the owner's tag-style dialog for the repeat field with mode 1, passing the item
 * and selection lists given at construction. The lists are kept as references, so later changes to
 * them show up in the dialog.
 */
package app.timer.edit;

import android.view.View;

import de.zenrotec.tvh.player.R;

import java.util.List;

public class RepeatClickListener implements View.OnClickListener {
    public final TimerEditFragment owner;
    public final List items;
    public final List selected;

    public RepeatClickListener(TimerEditFragment owner, List items, List selected) {
        this.owner = owner;
        this.items = items;
        this.selected = selected;
    }

    @Override
    public void onClick(View v) {
        owner.showTagsDialog(R.id.textViewRepeat, items, selected, 1);
    }
}

/*
 * Toggles the selection of an autotimer row through the adapter on a long press.
 */
package app.timer.edit;

import android.view.View;

import app.autotimer.edit.SearchCriteria;

// Autotimer リストアイテムのロングクリックリスナー
public class ItemLongClickListener implements View.OnLongClickListener {
    public final AutotimerAdapter adapter;
    public final SearchCriteria item;

    public ItemLongClickListener(AutotimerAdapter adapter, SearchCriteria item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public boolean onLongClick(View v) {
        adapter.toggleSelection(v, item);
        // Returning true marks the long press as handled, so Android does not also deliver a
        // click.
        return true;
    }
}

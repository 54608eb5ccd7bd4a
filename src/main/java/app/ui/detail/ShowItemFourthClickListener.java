/*
 * Click listener holding one program that calls the fragment's selectNext with that program on
 * each click, ignoring the clicked view.
 */
package app.ui.detail;

import android.view.View;

import app.data.Program;

public final class ShowItemFourthClickListener implements View.OnClickListener {
    public final EventDetailFragment fragment;
    public final Program item;

    @Override
    public final void onClick(View view) {
        this.fragment.selectNext(this.item);
    }

    public ShowItemFourthClickListener(EventDetailFragment eventDetailFragment, Program obj) {
        this.fragment = eventDetailFragment;
        this.item = obj;
    }
}

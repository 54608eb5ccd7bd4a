/*
 * Click listener holding one program that hands it to the fragment's selectPrevious on each click,
 * ignoring the view that was clicked.
 */
package app.ui.detail;

import android.view.View;

import app.data.Program;

public final class ShowItemThirdClickListener implements View.OnClickListener {
    public final EventDetailFragment fragment;
    public final Program item;

    @Override
    public final void onClick(View view) {
        this.fragment.selectPrevious(this.item);
    }

    public ShowItemThirdClickListener(EventDetailFragment eventDetailFragment, Program obj) {
        this.fragment = eventDetailFragment;
        this.item = obj;
    }
}

/*
 * Forwards every click to the owner's onClearClicked with the argument 1; the clicked view itself
 * is never read.
 */
package app.autotimer.edit;

import android.view.View;

public final class OptionTwoClickListener implements View.OnClickListener {
    public final AutoTimerEditBase owner;

    public OptionTwoClickListener(AutoTimerEditBase ownerVal) {
        this.owner = ownerVal;
    }

    @Override
    public final void onClick(View view) {
        owner.onClearClicked(1);
    }
}

/*
 * Forwards every click to the owner's clearTimeSpan with the argument 1 and ignores which view was
 * clicked.
 */
package app.autotimer.edit;

import android.view.View;

public final class OptionOneClickListener implements View.OnClickListener {
    public final AutoTimerEditBase owner;

    public OptionOneClickListener(AutoTimerEditBase autoTimerEditBase) {
        this.owner = autoTimerEditBase;
    }

    @Override
    public final void onClick(View view) {
        this.owner.clearTimeSpan(1);
    }
}

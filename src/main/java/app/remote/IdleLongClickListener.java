/*
 * Long-click handler that returns false, so the long press is not consumed.
 */
package app.remote;

import android.view.View;

public final class IdleLongClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
        return false;
    }
}

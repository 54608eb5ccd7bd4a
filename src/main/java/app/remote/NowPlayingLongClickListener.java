/*
 * Long-click handler that ignores the press and returns false, leaving it unconsumed.
 */
package app.remote;

import android.view.View;

public final class NowPlayingLongClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
        return false;
    }
}

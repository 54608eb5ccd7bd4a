/*
 * Click listener that does nothing, used to absorb taps; it ignores the owner passed to it.
 */
package app.epg.list;

import android.view.View;

public class NoOpClickListener implements View.OnClickListener {

    public NoOpClickListener(final EpgCursorAdapter owner) {
    }

    @Override
    public void onClick(View v) {
        // Explicitly doing nothing
    }
}

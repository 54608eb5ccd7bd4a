/*
 * Click handler whose onClick does nothing, so the view ignores taps.
 */
package app.remote;

import android.view.View;

public final class IdleClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
    }
}

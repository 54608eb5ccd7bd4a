/*
 * Click listener whose onClick does nothing, so a view it is set on is clickable but a tap has no
 * effect.
 */
package app.epg.search;

import android.view.View;

public class NoOpClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {

    }
}

/*
 * Click handler that opens the detail view for one program, using the fragment, activity and event
 * fixed at construction.
 */
package app.remote;

import android.app.Activity;
import android.view.View;

import app.dialog.DreamFragment;
import app.data.Program;

public final class NowPlayingClickListener implements View.OnClickListener {
    public final Activity activity;
    public final Program event;
    public final DreamFragment fragment;

    public NowPlayingClickListener(DreamFragment fragment, Activity activity, Program event) {
        this.fragment = fragment;
        this.activity = activity;
        this.event = event;
    }

    @Override
    public void onClick(View v) {
        // The event is the one captured when the row was last bound; the two middle arguments are
        // null and both flags false.
        fragment.showDetailView(activity, event, null, null, false, false);
    }
}

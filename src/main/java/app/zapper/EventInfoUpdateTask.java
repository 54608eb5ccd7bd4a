/*
 * Applies an active-event update on the UI thread. It always hides the loading spinner; when the
 * profile's zap preview setting is on, it also shows the now-playing row and binds the event's
 * Program into it.
 */
package app.zapper;

import android.view.View;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.remote.RemoteControlFragment;

import app.data.Program;
import app.dialog.DreamFragment;

import java.beans.PropertyChangeEvent;

class EventInfoUpdateTask implements Runnable{
    private final ZapperFragment fragment;
    private final PropertyChangeEvent event;

    @Override
    public final void run() {
        View progressBar = fragment.rootView.findViewById(R.id.progressBarLoading);
        progressBar.setVisibility(View.GONE);
        ProfilePreferences prefs = ProfilePreferences.initialize(DreamFragment.mainActivity);
        String key = prefs.resolveKey("check_showpreview_zap");
        // The preview flag defaults to true, so a missing setting still shows the row. When the
        // flag is off, only the spinner is hidden.
        if (prefs.getPrefs().getBoolean(key, true)) {
            fragment.rootView.findViewById(R.id.tableRowNowPlaying).setVisibility(View.VISIBLE);
            RemoteControlFragment.bindNowPlaying((Program)this.event.getNewValue(), fragment.rootView, DreamFragment.mainActivity, this.fragment, true, true);
        }

    }

    EventInfoUpdateTask(ZapperFragment fragment, PropertyChangeEvent event) {
        this.fragment = fragment;
        this.event = event;
    }
}

/*
 * Shows scan progress driven by settings events: START events set the bar's maximum and COUNT
 * events its position, for picon, cover and movie scans. It registers with the settings when built
 * and again in onStart, and unregisters in onStop. Message text is updated on the host activity's
 * UI thread, and only when the dialog was created with an Activity context.
 */
package app.dialog2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;

public class ScanProgressDialog extends ProgressDialog implements PropertyChangeListener {

    public Activity hostActivity;

    /**
     * hostActivity is set only for an Activity context; otherwise max and progress still change
     * but the message is never rewritten.
     */
    public ScanProgressDialog(Context context, int theme) {
        super(context, theme);
        if (context instanceof Activity) {
            hostActivity = (Activity) context;
        }
        AppSettings.getInstanceWithContext(context).addPropertyListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens again when a dismissed dialog is shown once more.
        AppSettings.getInstanceWithContext(getContext()).addPropertyListener(this);
    }

    @Override
    protected void onStop() {
        // A dismissed dialog stops listening, so the settings no longer hold it and its activity.
        AppSettings.getInstanceWithContext(getContext()).listeners.remove(this);
        super.onStop();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {

        if ("PROGRESS_PICON_START".equals(event.getPropertyName())) {

            // Max and progress are set on the event's own thread; only setMessage is posted to the
            // UI thread. The new value must be an Integer or the cast fails.
            setMax((Integer) event.getNewValue());

            if (hostActivity != null) {
                hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Enigma2Client.currentDir and requestCount are read when the runnable
                        // runs, not when the event fired, so the text shows their values at that
                        // moment.
                        setMessage(getContext().getResources().getString(R.string.updating_picons) + "\n" + Enigma2Client.currentDir + "\n" + getContext().getResources().getString(R.string.picons_found) + " " + Enigma2Client.requestCount);
                    }
                });
            }
        } else if ("PROGRESS_COVER_START".equals(event.getPropertyName())) {

            setMax((Integer) event.getNewValue());
            if (hostActivity != null) {
                hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        setMessage(getContext().getResources().getString(R.string.updating_cover));
                    }
                });
            }
        } else if ("PROGRESS_PICON_COUNT".equals(event.getPropertyName())) {
            setProgress((Integer) event.getNewValue());
            if (hostActivity != null) {
                hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        setMessage(getContext().getResources().getString(R.string.updating_picons) + "\n" + Enigma2Client.currentDir + "\n" + getContext().getResources().getString(R.string.picons_found) + " " + Enigma2Client.requestCount);
                    }
                });
            }
        } else if ("PROGRESS_COVER_COUNT".equals(event.getPropertyName())) {
            // Cover counts move the bar only; the message set by the cover start event stays.
            setProgress((Integer) event.getNewValue());
        } else if ("PROGRESS_MOVIE_START".equals(event.getPropertyName())) {
            // Movie start sets the maximum without touching the message; the first movie count
            // switches it to the locations text.
            setMax((Integer) event.getNewValue());
        } else if ("PROGRESS_MOVIE_COUNT".equals(event.getPropertyName())) {
            setProgress((Integer) event.getNewValue());
            if (hostActivity != null) {
                hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        setMessage(getContext().getResources().getString(R.string.updating_locations));
                    }
                });
            }
        }
    }
}

/*
 * Flips the visibility of the video window's service button bar on each touch event and, when the
 * bar becomes visible, starts the window's hide-bar timer.
 */
package app.billing;

import android.view.MotionEvent;
import android.view.View;

import de.zenrotec.dreamepg.VideoWindow;
import de.zenrotec.tvh.player.R;

/**
 * Toggles the service button bar of the video window on touch
 */
public final class VideoWindowTouchListener implements View.OnTouchListener {
    public final VideoWindow videoWindow;

    public VideoWindowTouchListener(VideoWindow videoWindow) {
        this.videoWindow = videoWindow;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        videoWindow.barVisible = !videoWindow.barVisible;

        int visibility = videoWindow.barVisible ? View.VISIBLE : View.GONE;
        final View layout = videoWindow.rootView.findViewById(R.id.buttonBarLayoutServices);
        layout.setVisibility(visibility);

        if (videoWindow.barVisible) {
            videoWindow.startHideBarTimer();
        }

        // false leaves the event unconsumed, so the view still handles it normally.
        return false;
    }
}

/*
 * View click handler that tells the given VideoWindow to switch to the previous service; the
 * clicked view itself is not used.
 */
package app.billing;

import android.view.View;

import de.zenrotec.dreamepg.VideoWindow;

public class VideoWindowActionListener implements View.OnClickListener {

    public final VideoWindow window;

    public VideoWindowActionListener(VideoWindow window) {
        this.window = window;
    }

    @Override
    public void onClick(View v) {
        window.playPreviousService();
    }
}

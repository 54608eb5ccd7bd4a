/*
 * View click handler that tells the given VideoWindow to switch to the next service; the clicked
 * view itself is not used.
 */
package app.billing;

import android.view.View;

import de.zenrotec.dreamepg.VideoWindow;

public class VideoWindowSecondActionListener implements View.OnClickListener {

    public final VideoWindow window;

    public VideoWindowSecondActionListener(VideoWindow window) {
        this.window = window;
    }

    @Override
    public void onClick(View v) {
        window.playNextService();
    }
}

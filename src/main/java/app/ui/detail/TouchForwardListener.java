/*
 * Touch listener that hands every motion event to the fragment's gestureDetector and returns its
 * result, so the event is consumed only when the detector handles it.
 */
package app.ui.detail;

import android.view.MotionEvent;
import android.view.View;

public final class TouchForwardListener implements View.OnTouchListener {
    public final EventDetailFragment fragment;

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return this.fragment.gestureDetector.onTouchEvent(motionEvent);
    }

    public TouchForwardListener(EventDetailFragment eventDetailFragment) {
        this.fragment = eventDetailFragment;
    }
}

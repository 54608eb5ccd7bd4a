/*
 * Keeps a scroll target (an adapter position plus a pixel offset) that other code can set, and
 * applies it on the next layout pass in which the adapter has items. The target is then cleared,
 * so it takes effect once. Restoring saved instance state throws away any waiting target, so the
 * saved state decides the scroll position. Exceptions during layout are logged, not thrown, and
 * predictive item animations are turned off.
 */
package de.zenrotec.dreamepg.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.enigma2.AppSettings;

public class StatefulLayoutManager extends LinearLayoutManager {

    /**
     * Adapter position to scroll to on the next layout; NO_POSITION means no target is waiting,
     * and it pairs with pendingOffset.
     */
    public int pendingPosition = RecyclerView.NO_POSITION;
    public int pendingOffset = -1;

    public StatefulLayoutManager(Context context) {
        super(context);
    }

    public StatefulLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

        try
        {
        // Requiring a non-zero item count keeps the target waiting through layouts of an empty
        // adapter, so it is not used up on a list with nothing to scroll to.
        if (pendingPosition != RecyclerView.NO_POSITION && state.getItemCount() > 0) {
            scrollToPositionWithOffset(pendingPosition, pendingOffset);

            // Reset as soon as the scroll is scheduled, so later layout passes do not keep
            // snapping back to the same row.
            pendingPosition = RecyclerView.NO_POSITION;
            pendingOffset = -1;
        }

        super.onLayoutChildren(recycler, state);
    }
    catch (Exception e) {
        AppSettings.logError("Exception in onLayoutChildren", e);
    }

    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Cleared before the restore so that the restored state, not an older target, sets the
        // scroll position.
        pendingPosition = RecyclerView.NO_POSITION;
        pendingOffset = -1;

        super.onRestoreInstanceState(state);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}

// Stand-in for material-intro's FadeableViewPager, which no registry here serves: a ViewPager
// whose swipes can be turned off per direction. Pages still change through setCurrentItem.
package com.heinrichreimersoftware.materialintro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Unlike material-intro's FadeableViewPager, no fading page follows the last slide here, so
 * swiping past the end never finishes the intro.
 */
public class FadeableViewPager extends ViewPager {
    private boolean swipeLeftEnabled = true;
    private boolean swipeRightEnabled = true;
    private float downX;

    public FadeableViewPager(Context context) {
        super(context);
    }

    public FadeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Swiping left moves to the next page. */
    public void setSwipeLeftEnabled(boolean enabled) {
        swipeLeftEnabled = enabled;
    }

    /** Swiping right moves to the previous page. */
    public void setSwipeRightEnabled(boolean enabled) {
        swipeRightEnabled = enabled;
    }

    // Moves in a turned-off direction never reach the pager; down, up and cancel always do.
    private boolean allowed(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        if (action != MotionEvent.ACTION_MOVE) {
            return true;
        }
        float dx = event.getX() - downX;
        return dx < 0 ? swipeLeftEnabled : dx == 0 || swipeRightEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return allowed(event) && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return allowed(event) && super.onTouchEvent(event);
    }
}

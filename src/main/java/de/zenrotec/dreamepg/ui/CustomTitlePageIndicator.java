/*
 * Adds public settings that screens set after construction: setTablet scales the text once per
 * change, setAdditionalHeight adds pixels in onMeasure, and one stored listener hears centre
 * clicks and, in detail mode, every onPageSelected.
 */
package de.zenrotec.dreamepg.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.viewpagerindicator.TitlePageIndicator;

/**
 * TitlePageIndicator with the settings the screens use: larger titles on tablets, extra height,
 * and a detail mode in which selecting a page also notifies the listener.
 */
public class CustomTitlePageIndicator extends TitlePageIndicator {

    /** Callback for a click on the centre title and, in detail mode, for every page selected. */
    public interface OnPageSelectedListener {
        void onPageSelected(int position);
    }

    /** While false, dragging on the titles does not move the pager; taps still switch pages. */
    public boolean swipeEnabled = true;
    public boolean tablet;
    public boolean detailMode;
    public int additionalHeight;
    public OnPageSelectedListener pageSelectedListener;

    public CustomTitlePageIndicator(Context context) {
        super(context);
    }

    public CustomTitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTablet(boolean tablet) {
        // Scaling only on a change keeps repeated calls from compounding: 16 px becomes 20 px on
        // true, 16 again on false, and a second true leaves 20.
        if (tablet != this.tablet) {
            setTextSize(tablet ? getTextSize() * 1.25f : getTextSize() / 1.25f);
        }
        this.tablet = tablet;
    }

    public void setAdditionalHeight(int dp) {
        // dp to pixels, truncated: 10 dp at density 1.5 is 15 px.
        this.additionalHeight = (int) (dp * getResources().getDisplayMetrics().density);
        requestLayout();
    }

    public void setDetailMode(boolean detailMode) {
        this.detailMode = detailMode;
    }

    /** Colours the selected title and the footer line under it. */
    public void setCustomSelectedColor(int color) {
        setSelectedColor(color);
        setFooterColor(color);
    }

    public void setOnCenterItemClickListener(final OnPageSelectedListener listener) {
        // Kept so onPageSelected can reach the same listener; null clears both paths.
        this.pageSelectedListener = listener;
        setOnCenterItemClickListener(listener == null ? null : new OnCenterItemClickListener() {
            @Override
            public void onCenterItemClick(int position) {
                listener.onPageSelected(position);
            }
        });
    }

    @Override
    public void onPageSelected(int position) {
        // super runs first so the indicator shows the new page before the listener hears of it.
        super.onPageSelected(position);
        if (detailMode && pageSelectedListener != null) {
            pageSelectedListener.onPageSelected(position);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ACTION_MASK strips the pointer index; consuming the move keeps super from dragging,
        // while down and up still reach it.
        if (!swipeEnabled && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A height the parent fixes exactly is kept; only wrap or at-most heights grow.
        if (additionalHeight > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + additionalHeight);
        }
    }
}

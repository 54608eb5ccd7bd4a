/*
 * Draws a row of rectangular step tabs for a paged wizard and colours each one by whether it comes
 * before, at, or after the current page. A touch or drag on a tab reports that tab's zero-based
 * index to a listener. The gravity attribute decides where the row sits: horizontal gravity places
 * it or stretches it across the width, and vertical gravity places it within the height. onDraw
 * and onTouchEvent compute the same start x and tab width, so touch hits line up with the drawn
 * tabs.
 */
package de.zenrotec.dreamepg.wizardpager.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;

public class StepPagerStrip extends View {
    /**
     * Index 0 of the TypedArray read in the constructor corresponds to this single gravity
     * attribute.
     */
    public static final int[] gravityAttrs = new int[]{android.R.attr.gravity};
    public int gravity = Gravity.TOP | Gravity.LEFT;
    /**
     * Reused on every draw so that no rectangle is allocated per frame.
     */
    public RectF tabRect = new RectF();
    public Paint previousTabPaint;
    public Paint selectedTabPaint;
    /**
     * Used instead of the plain selected paint when the current page is the last one.
     */
    public Paint selectedLastTabPaint;
    public Paint nextTabPaint;
    public int pageCount;
    public int currentPage;
    public float tabWidth;
    public float tabHeight;
    public float tabSpacing;
    public PageSelectedListener listener;

    public StepPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, gravityAttrs);
        // Falls back to top-left when the layout gives no gravity.
        gravity = ta.getInteger(0, gravity);
        // A TypedArray must be recycled once it has been read.
        ta.recycle();

        Resources res = getResources();

        tabWidth = res.getDimensionPixelSize(R.dimen.step_pager_tab_width);
        tabHeight = res.getDimensionPixelSize(R.dimen.step_pager_tab_height);
        tabSpacing = res.getDimensionPixelSize(R.dimen.step_pager_tab_spacing);

        previousTabPaint = new Paint();
        // Each tab colour is looked up by theme attribute through AppSettings, using the activity
        // it holds rather than this view's own context.
        previousTabPaint.setColor(AppSettings.getInstanceWithContext(AppSettings.getInstanceWithContext(getContext()).activity).getColor2(R.attr.step_pager_previous_tab_color));

        selectedTabPaint = new Paint();
        selectedTabPaint.setColor(AppSettings.getInstanceWithContext(AppSettings.getInstanceWithContext(getContext()).activity).getColor2(R.attr.step_pager_selected_tab_color));

        selectedLastTabPaint = new Paint();
        selectedLastTabPaint.setColor(AppSettings.getInstanceWithContext(AppSettings.getInstanceWithContext(getContext()).activity).getColor2(R.attr.step_pager_selected_last_tab_color));

        nextTabPaint = new Paint();
        nextTabPaint.setColor(AppSettings.getInstanceWithContext(AppSettings.getInstanceWithContext(getContext()).activity).getColor2(R.attr.step_pager_next_tab_color));

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With zero pages nothing is drawn, which also avoids dividing by pageCount in the
        // justified width below.
        if (pageCount == 0) {
            return;
        }

        float tabWidth = this.tabWidth;
        boolean didJustify = false;
        float x = 0;

        // The row has no trailing gap; for example a 40px width, 4px spacing and 5 pages give
        // 44*5-4 = 216.
        float totalWidth = (tabWidth + tabSpacing) * pageCount - tabSpacing;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                // Centring uses the full view width and ignores padding.
                x = (getWidth() - totalWidth) / 2;
                break;
            case Gravity.RIGHT:
                x = getWidth() - getPaddingRight() - totalWidth;
                break;
            // Sets the flag and falls through, so a stretched row also starts at the left padding.
            case Gravity.FILL_HORIZONTAL:
                didJustify = true;
            case Gravity.LEFT:
            case Gravity.NO_GRAVITY:
            default:
                x = getPaddingLeft();
                break;
        }

        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                // The difference is truncated to an int before halving; for example, a height of
                // 25 and a tab height of 8 give 17/2 = 8.
                tabRect.top = (int) (getHeight() - tabHeight) / 2;
                break;
            case Gravity.BOTTOM:
                tabRect.top = getHeight() - getPaddingBottom() - tabHeight;
                break;
            case Gravity.TOP:
            default:
                tabRect.top = getPaddingTop();
                break;
        }
        tabRect.bottom = tabRect.top + tabHeight;

        tabWidth = this.tabWidth;
        if (didJustify) {
            // Splits the padded width evenly after removing the gaps; for example a width of 300,
            // padding 10+10, spacing 4 and 5 pages give (280-16)/5 = 52.8.
            tabWidth = (getWidth() - getPaddingRight() - getPaddingLeft() - tabSpacing *
                    (pageCount - 1)) / pageCount;
        }

        Paint tabPaint;
        for (int i = 0; i < pageCount; i++) {
            tabRect.left = x + i * (tabWidth + tabSpacing);
            tabRect.right = tabRect.left + tabWidth;
            // A currentPage below 0 paints every tab as next, and one at or above pageCount paints
            // every tab as previous.
            tabPaint = (i < currentPage ? previousTabPaint : (i > currentPage ? nextTabPaint :
                    (i == pageCount - 1 ? selectedLastTabPaint : selectedTabPaint)));
            canvas.drawRect(tabRect, tabPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for exactly the row width plus padding; resolveSize then clamps it to the parent's
        // spec.
        int desiredWidth = getPaddingLeft() + (int) ((tabWidth + tabSpacing) * pageCount
                - tabSpacing) + getPaddingRight();
        int desiredHeight = getPaddingTop() + (int) tabHeight + getPaddingBottom();

        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener the strip falls back to default touch handling and does not consume
        // events.
        if (listener == null) {
            return super.onTouchEvent(event);
        }

        // Only down and move select a page; returning true on down keeps the following moves
        // coming here, while up and cancel go to the default handler.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float touchX = event.getX();
                int page = -1;
                if (pageCount != 0) {
                    float tabWidth = this.tabWidth;
                    boolean didJustify = false;
                    float x = 0;

                    float totalWidth = (tabWidth + tabSpacing) * pageCount - tabSpacing;
                    switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                        case Gravity.CENTER_HORIZONTAL:
                            x = (getWidth() - totalWidth) / 2;
                            break;
                        case Gravity.RIGHT:
                            x = getWidth() - getPaddingRight() - totalWidth;
                            break;
                        case Gravity.FILL_HORIZONTAL:
                            didJustify = true;
                        case Gravity.LEFT:
                        case Gravity.NO_GRAVITY:
                        default:
                            x = getPaddingLeft();
                            break;
                    }
                    tabWidth = this.tabWidth;
                    if (didJustify) {
                        tabWidth = (getWidth() - getPaddingRight() - getPaddingLeft() -
                                tabSpacing * (pageCount - 1)) / pageCount;
                    }

                    // The span includes one trailing gap, so each page owns an equal slice made of
                    // its tab and the gap after it.
                    float right = x + pageCount * (tabWidth + tabSpacing);
                    // The right > x check rejects a zero or negative span, which a too-narrow
                    // justified layout can produce.
                    if (touchX >= x && touchX <= right && right > x) {
                        float segmentWidth = right - x;
                        // Example: with x=10, a tab width of 40, spacing 4 and 5 pages, right is
                        // 230, and a touch at 100 gives (90/220)*5 = 2.04, which is page 2.
                        page = (int) (((touchX - x) / segmentWidth) * pageCount);
                    }
                }
                if (page >= 0) {
                    listener.onPageSelected(page);
                }
                return true;
        }

        return super.onTouchEvent(event);
    }

    public void setOnPageSelectedListener(PageSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Only schedules a redraw; the measured size is not recomputed here.
     */
    public void setPageCount(int count) {
        pageCount = count;
        invalidate();
    }

    public void setCurrentPage(int page) {
        currentPage = page;
        invalidate();
    }

    /**
     * Receives the zero-based index of the tab under the finger.
     */
    public interface PageSelectedListener {
        void onPageSelected(int page);
    }
}

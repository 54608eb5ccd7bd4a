/*
 * RecyclerView decoration that draws the theme's listDivider drawable between items in one
 * orientation. getItemOffsets reserves the divider's intrinsic height below each item, or its
 * intrinsic width to the right, and onDraw paints the drawable into those gaps. When the theme
 * provides no divider, no space is reserved and nothing is drawn.
 */
package app.ui.detail;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    public static final int[] DIVIDER_ATTRS = new int[]{
            android.R.attr.listDivider
    };

    public Drawable divider;

    public int orientation;

    /**
     * Reused for each child on every draw pass, so no Rect is allocated per item.
     */
    public final Rect bounds = new Rect();

    /**
     * Reads the drawable first, then rejects any orientation other than LinearLayout.HORIZONTAL or
     * VERTICAL with an IllegalArgumentException.
     */
    public DividerDecoration(Context aContext, int aOrientation) {
        final TypedArray list = aContext.obtainStyledAttributes(DIVIDER_ATTRS);
        divider = list.getDrawable(0);
        list.recycle();

        if(aOrientation != LinearLayout.HORIZONTAL && aOrientation != LinearLayout.VERTICAL) {
            throw new IllegalArgumentException("Invalid orientation. It should be either HORIZONTAL or VERTICAL");
        }

        orientation = aOrientation;
    }

    @Override
    public void getItemOffsets(Rect aOutRect, View aView, RecyclerView aParent, RecyclerView.State aState) {
        if(divider == null) {
            aOutRect.set(0, 0, 0, 0);
            return;
        }
        
        if(orientation == LinearLayout.VERTICAL) {
            // The gap goes only below each item, so the first item gets no space above it.
            aOutRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            aOutRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas aCanvas, RecyclerView aParent, RecyclerView.State aState) {
        if(aParent.getLayoutManager() == null || divider == null) {
            return;
        }

        if(orientation == LinearLayout.VERTICAL) {
            drawVertical(aCanvas, aParent);
        } else {
            drawHorizontal(aCanvas, aParent);
        }
    }

    private void drawVertical(Canvas aCanvas, RecyclerView aParent) {
        aCanvas.save();
        final int left;
        final int right;

        // With clipToPadding, dividers span only the padded width and the canvas is clipped to the
        // padded area; otherwise they span the full width.
        if(aParent.getClipToPadding()) {
            left = aParent.getPaddingLeft();
            right = aParent.getWidth() - aParent.getPaddingRight();
            aCanvas.clipRect(left, aParent.getPaddingTop(), right, aParent.getHeight() - aParent.getPaddingBottom());
        } else {
            left = 0;
            right = aParent.getWidth();
        }

        // No divider below the last child
        final int childCount = aParent.getChildCount();
        for(int i = 0; i < childCount - 1; i++) {
            final View child = aParent.getChildAt(i);
            aParent.getDecoratedBoundsWithMargins(child, bounds);
            // Adding translationY keeps the divider attached to an animating child, and top is
            // bottom minus the intrinsic height so the divider fills the reserved gap; for
            // example, bounds.bottom 200, translation 0 and height 2 give top 198.
            final int bottom = bounds.bottom + Math.round(child.getTranslationY());
            final int top = bottom - divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(aCanvas);
        }
        aCanvas.restore();
    }

    private void drawHorizontal(Canvas aCanvas, RecyclerView aParent) {
        aCanvas.save();
        final int top;
        final int bottom;

        if(aParent.getClipToPadding()) {
            top = aParent.getPaddingTop();
            bottom = aParent.getHeight() - aParent.getPaddingBottom();
            aCanvas.clipRect(aParent.getPaddingLeft(), top, aParent.getWidth() - aParent.getPaddingRight(), bottom);
        } else {
            top = 0;
            bottom = aParent.getHeight();
        }

        final int childCount = aParent.getChildCount();
        // Unlike drawVertical, this loop also draws after the last child.
        for(int i = 0; i < childCount; i++) {
            final View child = aParent.getChildAt(i);
            aParent.getLayoutManager().getDecoratedBoundsWithMargins(child, bounds);

            final int right = bounds.right + Math.round(child.getTranslationX());
            final int left = right - divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(aCanvas);
        }
        aCanvas.restore();
    }
}

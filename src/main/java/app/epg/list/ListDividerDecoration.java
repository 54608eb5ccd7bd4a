/*
 * RecyclerView decoration that draws the theme's list divider after each child, either below it in
 * vertical lists or to its right in horizontal lists. getItemOffsets reserves room for the
 * divider, and onDraw paints it into that room, using each child's decorated bounds plus its
 * translation. Both steps do nothing when the theme supplies no divider drawable.
 */
package app.epg.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    public Drawable divider;
    /**
     * Attribute set holding only the list divider, so index 0 of the styled array is the divider
     * drawable.
     */
    public static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    public int orientation;
    /**
     * Reused for every child in onDraw so no Rect is allocated per frame.
     */
    public final Rect bounds = new Rect();

    /**
     * The drawable is read before the orientation is checked, and the styled array is recycled
     * straight away. Any orientation other than the two LinearLayoutManager constants throws.
     */
    public ListDividerDecoration(final Context context, final int orientation) {
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("Invalid orientation. It should be either HORIZONTAL or VERTICAL");
        }
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        // With no divider, no space is reserved, which matches onDraw drawing nothing.
        if (divider == null) {
            outRect.set(0, 0, 0, 0);
            return;
        }

        // Vertical lists reserve the divider's height below each item; horizontal lists reserve
        // its width on the right.
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        if (parent.getLayoutManager() == null || divider == null) {
            return;
        }
        if (orientation == LinearLayoutManager.VERTICAL) {
            c.save();
            final int left;
            final int right;
            // When the list clips to its padding, the divider is clipped to the padded area as
            // well so it does not draw into the padding.
            if (parent.getClipToPadding()) {
                left = parent.getPaddingLeft();
                right = parent.getWidth() - parent.getPaddingRight();
                c.clipRect(left, parent.getPaddingTop(), right, parent.getHeight() - parent.getPaddingBottom());
            } else {
                left = 0;
                right = parent.getWidth();
            }

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                // Vertical lists skip children tagged "MARKER" (no divider is drawn for them),
                // although getItemOffsets still reserves space for them.
                if (!"MARKER".equals(child.getTag())) {
                    parent.getDecoratedBoundsWithMargins(child, bounds);
                    // Adds the child's translation so the divider follows animated items. Example:
                    // bounds.bottom 200, translationY 10.4 and a 2-pixel divider give bottom 210
                    // and top 208.
                    final int bottom = bounds.bottom + Math.round(child.getTranslationY());
                    final int top = bottom - divider.getIntrinsicHeight();
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
            c.restore();
        } else {
            c.save();
            final int top;
            final int bottom;
            if (parent.getClipToPadding()) {
                top = parent.getPaddingTop();
                bottom = parent.getHeight() - parent.getPaddingBottom();
                c.clipRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), bottom);
            } else {
                top = 0;
                bottom = parent.getHeight();
            }

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                // Horizontal mode draws a divider for every child, with no tag check, ending at
                // the right edge plus the rounded X translation.
                parent.getLayoutManager().getDecoratedBoundsWithMargins(child, bounds);
                final int right = bounds.right + Math.round(child.getTranslationX());
                final int left = right - divider.getIntrinsicWidth();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            c.restore();
        }
    }
}

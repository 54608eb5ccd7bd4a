/*
 * Holds subtitle style and geometry fields that callers set directly, then draws either a prepared
 * StaticLayout or a bitmap. The constructor reads the theme's line spacing and sizes the outline,
 * shadow radius and shadow offset at 2dp each. In text mode, draw first paints an optional
 * background, then any edge effect, then a final fill pass. It resets the shared paint's style,
 * color and shadow afterwards.
 */
package app.media.source.text;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

/**
 * Paints subtitle text layouts and bitmaps.
 */
public final class SubtitlePainter {

    /**
     * Destination rectangle for bitmap subtitles.
     */
    public Rect bitmapRect;
    public int backgroundColor;
    public int windowColor;
    public int textColor;
    public int edgeColor;
    public int edgeType;

    public float textSize;
    public boolean bold;
    public boolean italic;

    public CharSequence text;
    public Bitmap bitmap;

    /**
     * When this is null, text-mode draw returns without drawing.
     */
    public StaticLayout layout;

    public final float spacingMultiplier;
    public final float spacingExtra;
    public final float outlineWidth;
    public final float shadowRadius;
    public final float shadowOffset;
    /**
     * Shared paint that draw mutates. Its settings only affect output if the layout was built with
     * this paint.
     */
    public final TextPaint textPaint;

    public int width;
    public int height;
    public int maxLines;
    public int parentLeft;
    public int parentTop;
    public int parentRight;
    public int parentBottom;

    public final Paint backgroundPaint;
    public float marginTop;
    public Layout.Alignment alignment;
    public int backgroundPadding;
    public int offsetX;
    public int offsetY;
    public float spacingScale;
    public float spacingAdd;
    public float descent;
    public float ascent;
    public float bottomPaddingFraction;

    public SubtitlePainter(Context context) {
        final int[] ATTRS = {
                android.R.attr.lineSpacingExtra,
                android.R.attr.lineSpacingMultiplier
        };
        // Indices 0 and 1 below follow the order of ATTRS. The defaults give no extra spacing and
        // a multiplier of 1.
        TypedArray a = context.obtainStyledAttributes(null, ATTRS, 0, 0);
        spacingExtra = a.getDimensionPixelSize(0, 0);
        spacingMultiplier = a.getFloat(1, 1);
        // Returns the TypedArray to the system once both values are read.
        a.recycle();

        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Converts 2dp to pixels. For example, densityDpi 480 gives 2*480/160 = 6 px.
        final int twoDpInPx = Math.round((2 * displayMetrics.densityDpi) / 160f);
        outlineWidth = twoDpInPx;
        shadowRadius = twoDpInPx;
        shadowOffset = twoDpInPx;

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws either the prepared text layout or the bitmap into a canvas.
     *
     * @param canvas    The canvas into which to draw.
     * @param forceType True to draw the text layout, false to draw the bitmap.
     */
    public final void draw(final Canvas canvas,
                           final boolean forceType) {
        if (forceType) {
            final StaticLayout layout = this.layout;
            if (layout == null) {
                return;
            }

            // The save and later restoreToCount keep the translation from leaking into the
            // caller's canvas.
            final int saveCount = canvas.save();
            canvas.translate(this.offsetX, this.offsetY);

            // The background is skipped when fully transparent. It extends backgroundPadding
            // pixels past each side of the layout.
            if (Color.alpha(this.backgroundColor) > 0) {
                backgroundPaint.setColor(this.backgroundColor);
                canvas.drawRect(-this.backgroundPadding, 0, layout.getWidth() + this.backgroundPadding,
                        layout.getHeight(), backgroundPaint);
            }

            // Edge types: 1 outline, 2 drop shadow, 3 raised, 4 depressed
            if (this.edgeType == 1) {
                // The outline pass strokes the text in the edge color. The fill pass at the end
                // then draws the text color on top of it.
                textPaint.setStrokeJoin(Paint.Join.ROUND);
                textPaint.setStrokeWidth(outlineWidth);
                textPaint.setColor(edgeColor);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                layout.draw(canvas);
            } else if (this.edgeType == 2) {
                // Only sets the shadow. The shared final pass draws the text with it.
                textPaint.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, edgeColor);
            } else if (this.edgeType == 3
                    || this.edgeType == 4) {
                // For raised text, the up-left shadow is white and the down-right shadow is the
                // edge color. Depressed text swaps them.
                boolean raised = this.edgeType == 3;
                int colorUp = raised ? Color.WHITE : edgeColor;
                int colorDown = raised ? edgeColor : Color.WHITE;
                // The shadow offset is half the radius. For example, a 6 px radius gives shadows 3
                // px up-left and 3 px down-right.
                float offset = shadowRadius / 2f;
                textPaint.setColor(textColor);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setShadowLayer(shadowRadius, -offset, -offset, colorUp);
                layout.draw(canvas);
                // This second shadow is applied by the final fill pass below.
                textPaint.setShadowLayer(shadowRadius, offset, offset, colorDown);
            }

            textPaint.setColor(textColor);
            textPaint.setStyle(Paint.Style.FILL);
            layout.draw(canvas);
            // Clears the shadow so the next draw does not inherit it.
            textPaint.setShadowLayer(0, 0, 0, 0);
            canvas.restoreToCount(saveCount);
        } else {
            // A null source rectangle scales the whole bitmap into bitmapRect.
            canvas.drawBitmap(bitmap, null, bitmapRect, null);
        }
    }
}

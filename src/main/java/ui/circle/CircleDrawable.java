/*
 * Draws a filled circle centred in its bounds, with a radius of half the smaller side. When a
 * border width is set, it adds a contrasting outline: white on dark fills (luminance below 0.5),
 * black otherwise. onBoundsChange keeps the radius current, and the setters update the paints and
 * request a redraw.
 */
package ui.circle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;

import androidx.core.graphics.ColorUtils;

/**
 * A custom drawable allowing other views to display a colored circle
 */
public class CircleDrawable extends Drawable {
    public final Paint fillPaint;
    public final Paint strokePaint;
    public int radius = 0;
    public int strokeWidth = 0;

    public CircleDrawable(@ColorInt int circleColor) {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(circleColor);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // For example, pure blue has a luminance of about 0.07 and gets a white border, while
        // yellow, at about 0.93, gets black.
        strokePaint.setColor(ColorUtils.calculateLuminance(circleColor) < 0.5 ? Color.WHITE : Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public void setCircleColor(@ColorInt int color) {
        fillPaint.setColor(color);
        strokePaint.setColor(ColorUtils.calculateLuminance(color) < 0.5 ? Color.WHITE : Color.BLACK);
        invalidateSelf();
    }

    public void setBorderWidth(int width) {
        // Negative widths are clamped to 0, which draws no border.
        if (width < 0) {
            width = 0;
        }
        strokeWidth = width;
        strokePaint.setStrokeWidth(width);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        if(strokeWidth != 0) {
            // The stroke is centred on the circle's edge. With radius 50 and width 4, the circle
            // has radius 46 and the stroke spans 44 to 48, staying inside the bounds.
            canvas.drawCircle(rect.centerX(), rect.centerY(), radius - strokeWidth, fillPaint);
            canvas.drawCircle(rect.centerX(), rect.centerY(), radius - strokeWidth, strokePaint);
        } else {
            canvas.drawCircle(rect.centerX(), rect.centerY(), radius, fillPaint);
        }
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Integer division: bounds of 101 by 61 give a radius of 30.
        radius = (Math.min(bounds.width(), bounds.height())) / 2;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the colour filter change only the fill; the border paint keeps its own.
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

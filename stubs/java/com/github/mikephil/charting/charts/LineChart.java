// Stand-in for MPAndroidChart's LineChart (v2 API), which no registry here serves: a view that
// draws the lines of its LineData against a left value axis, with x labels, a legend below and a
// description in the lower right corner. It shows visibleXRange x values from the one given to
// moveViewToX. The touch settings are kept but no gestures are handled.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private LineData data;
    private String description = "";
    private float descriptionTextSize = 8f;
    private int descriptionColor = Color.BLACK;
    /**
     * Empty by default, so a chart with no entries shows no message until setNoDataText is called;
     * MPAndroidChart shows "No chart data available." by default.
     */
    private String noDataText = "";
    private boolean drawGridBackground = true;
    private boolean touchEnabled = true, dragEnabled = true, scaleEnabled = true, pinchZoom, highlightEnabled = true;
    private float minVisibleX, maxVisibleX;
    private float lowestVisibleX;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    /** Text size in dp. */
    public void setDescriptionTextSize(float size) {
        // Stored as given; MPAndroidChart clamps the description text size to between 6 and 16 dp.
        descriptionTextSize = size;
    }

    public void setDescriptionColor(int color) {
        descriptionColor = color;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setDrawGridBackground(boolean draw) {
        drawGridBackground = draw;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    /** The number of x values shown across the chart stays between min and max. */
    public void setVisibleXRange(float min, float max) {
        minVisibleX = min;
        maxVisibleX = max;
        invalidate();
    }

    /** Shows the x values from x on. */
    public void moveViewToX(float x) {
        lowestVisibleX = x;
        invalidate();
    }

    public void notifyDataSetChanged() {
        // Only schedules a redraw; onDraw recomputes the value range and the visible x values from
        // the data on every call, so nothing cached needs refreshing.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = 8 * dp;
        paint.setTextSize(10 * dp);
        boolean empty = true;
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        if (data != null) {
            for (LineDataSet set : data.dataSets) {
                for (Entry e : set.entries) {
                    min = Math.min(min, e.val);
                    max = Math.max(max, e.val);
                    empty = false;
                }
            }
        }
        if (empty) {
            paint.setColor(Color.GRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        if (axisLeft.axisMinValue != null) {
            min = axisLeft.axisMinValue;
        } else if (axisLeft.startAtZero) {
            min = Math.min(0, min);
        }
        if (axisLeft.axisMaxValue != null) {
            max = axisLeft.axisMaxValue;
        }
        if (max <= min) {
            max = min + 1;
        }

        float textHeight = paint.getFontSpacing();
        float left = pad, top = pad, right = getWidth() - pad;
        float bottom = getHeight() - pad - (legend.enabled ? textHeight + pad : 0) - (xAxis.enabled ? textHeight : 0);
        String[] yLabels = new String[6];
        for (int i = 0; i < yLabels.length; i++) {
            float value = min + (max - min) * i / (yLabels.length - 1);
            yLabels[i] = value == (int) value ? String.valueOf((int) value) : String.format("%.1f", value);
        }
        float labelWidth = Math.max(paint.measureText(yLabels[0]), paint.measureText(yLabels[yLabels.length - 1])) + pad / 2;
        left += axisLeft.enabled ? labelWidth : 0;
        right -= axisRight.enabled ? labelWidth : 0;
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, paint);
        }

        // Value axes with horizontal grid lines
        paint.setStrokeWidth(dp);
        for (int i = 0; i < yLabels.length; i++) {
            float y = bottom - (bottom - top) * i / (yLabels.length - 1);
            if (axisLeft.drawGridLines) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(left, y, right, y, paint);
            }
            drawYLabel(canvas, axisLeft, yLabels[i], left - pad / 4, y, Paint.Align.RIGHT);
            // When enabled, the right axis repeats the left axis's labels; MPAndroidChart computes
            // the right axis range from the data sets that depend on it.
            drawYLabel(canvas, axisRight, yLabels[i], right + pad / 4, y, Paint.Align.LEFT);
        }

        // Visible x values
        int count = Math.max(data.getXValCount(), 1);
        float span = maxVisibleX > 0 ? Math.max(minVisibleX, Math.min(maxVisibleX, count - 1)) : count - 1;
        span = Math.max(span, 1);
        float low = Math.max(0, Math.min(lowestVisibleX, count - 1 - span));
        float xScale = (right - left) / span, yScale = (bottom - top) / (max - min);

        if (xAxis.enabled) {
            paint.setTypeface(xAxis.typeface);
            int step = xAxis.spaceBetweenLabels + 1;
            for (int i = (int) Math.ceil(low / step) * step; i <= low + span && i < data.getXValCount(); i += step) {
                float x = left + (i - low) * xScale;
                if (xAxis.drawGridLines) {
                    paint.setColor(Color.LTGRAY);
                    canvas.drawLine(x, top, x, bottom, paint);
                }
                String label = data.xVals.get(i);
                float half = paint.measureText(label) / 2;
                if (xAxis.avoidFirstLastClipping) {
                    x = Math.max(left + half, Math.min(right - half, x));
                }
                paint.setColor(xAxis.textColor);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label, x, bottom + textHeight, paint);
            }
        }

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (LineDataSet set : data.dataSets) {
            drawSet(canvas, set, left, bottom, low, min, xScale, yScale);
        }
        canvas.restore();

        paint.setTypeface(null);
        paint.setTextSize(descriptionTextSize * dp);
        paint.setColor(descriptionColor);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description, right - pad / 2, bottom - pad / 2, paint);

        if (legend.enabled) {
            drawLegend(canvas, getHeight() - pad);
        }
    }

    private void drawYLabel(Canvas canvas, YAxis axis, String label, float x, float y, Paint.Align align) {
        if (axis.enabled) {
            paint.setTypeface(axis.typeface);
            paint.setColor(axis.textColor);
            paint.setTextAlign(align);
            canvas.drawText(label, x, y + paint.getTextSize() / 3, paint);
        }
    }

    private void drawSet(Canvas canvas, LineDataSet set, float left, float bottom, float low, float min,
                         float xScale, float yScale) {
        int n = set.entries.size();
        if (n == 0) {
            return;
        }
        float[] xs = new float[n], ys = new float[n];
        for (int i = 0; i < n; i++) {
            xs[i] = left + (set.entries.get(i).xIndex - low) * xScale;
            ys[i] = bottom - (set.entries.get(i).val - min) * yScale;
        }
        Path path = new Path();
        path.moveTo(xs[0], ys[0]);
        for (int i = 1; i < n; i++) {
            if (set.drawCubic) {
                // Control points follow the slope through the neighbouring points.
                int before = Math.max(i - 2, 0), after = Math.min(i + 1, n - 1);
                float k = set.cubicIntensity;
                path.cubicTo(xs[i - 1] + (xs[i] - xs[before]) * k, ys[i - 1] + (ys[i] - ys[before]) * k,
                        xs[i] - (xs[after] - xs[i - 1]) * k, ys[i] - (ys[after] - ys[i - 1]) * k, xs[i], ys[i]);
            } else {
                path.lineTo(xs[i], ys[i]);
            }
        }
        if (set.drawFilled) {
            Path fill = new Path(path);
            fill.lineTo(xs[n - 1], bottom);
            fill.lineTo(xs[0], bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.fillColor);
            paint.setAlpha(set.fillAlpha);
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.color);
        paint.setStrokeWidth(set.lineWidth * dp);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(dp);
        for (int i = 0; i < n; i++) {
            if (set.drawCircles) {
                canvas.drawCircle(xs[i], ys[i], set.circleSize * dp, paint);
            }
            if (set.drawValues) {
                paint.setColor(set.valueTextColor);
                paint.setTextSize(set.valueTextSize * dp);
                paint.setTextAlign(Paint.Align.CENTER);
                // Values are printed with String.valueOf; MPAndroidChart formats them through the
                // data set's value formatter.
                canvas.drawText(String.valueOf(set.entries.get(i).val), xs[i], ys[i] - 4 * dp, paint);
                paint.setTextSize(10 * dp);
                paint.setColor(set.color);
            }
        }
    }

    private void drawLegend(Canvas canvas, float baseline) {
        paint.setTypeface(legend.typeface);
        paint.setTextSize(10 * dp);
        paint.setTextAlign(Paint.Align.LEFT);
        float form = 12 * dp, gap = 6 * dp, width = 0;
        for (LineDataSet set : data.dataSets) {
            width += form + gap + paint.measureText(set.label) + 2 * gap;
        }
        float x = (getWidth() - width) / 2;
        for (LineDataSet set : data.dataSets) {
            paint.setColor(set.color);
            paint.setStrokeWidth(3 * dp);
            canvas.drawLine(x, baseline - paint.getTextSize() / 3, x + form, baseline - paint.getTextSize() / 3, paint);
            x += form + gap;
            paint.setColor(legend.textColor);
            canvas.drawText(set.label, x, baseline, paint);
            x += paint.measureText(set.label) + 2 * gap;
        }
        paint.setStrokeWidth(dp);
    }
}

// Stand-in for the Croller knob, which no registry here serves: a round knob whose progress runs
// from min to max over a 270 degree arc. Touching or dragging around it sets the progress and
// tells the listener (a). The arc is drawn solid when continuous, else as one dot per step; the
// label shows below the knob.
package com.sdsmdg.harjot.crollerTest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Croller extends View {
    /** Told the new progress after each change by touch. */
    public interface a {
        void a(int progress);
    }

    private static final float START = 135, SWEEP = 270;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private int min = 0, max = 10, progress;
    private String label = "";
    private boolean continuous;
    private a listener;

    public Croller(Context context) {
        this(context, null);
    }

    /**
     * Only View reads these attributes, so no knob setting comes from XML here, unlike Croller,
     * whose own XML attributes set the label, range, colours and style.
     */
    public Croller(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
    }

    public void setMin(int min) {
        this.min = min;
        setProgress(progress);
    }

    public void setMax(int max) {
        this.max = max;
        setProgress(progress);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(min, Math.min(max, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void setIsContinuous(boolean continuous) {
        this.continuous = continuous;
        invalidate();
    }

    public void setOnProgressChangedListener(a listener) {
        this.listener = listener;
    }

    private float labelHeight() {
        paint.setTextSize(14 * dp);
        return paint.getFontSpacing();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = (getHeight() - labelHeight()) / 2f;
        float radius = Math.min(cx, cy) - 8 * dp;
        if (radius <= 0) {
            return;
        }
        float fraction = max > min ? (progress - min) / (float) (max - min) : 0;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, radius * 0.7f, paint);

        paint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
        if (continuous) {
            RectF arc = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4 * dp);
            paint.setColor(Color.GRAY);
            canvas.drawArc(arc, START, SWEEP, false, paint);
            paint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
            canvas.drawArc(arc, START, SWEEP * fraction, false, paint);
        } else {
            for (int step = min; step <= max; step++) {
                double angle = Math.toRadians(START + SWEEP * (max > min ? (step - min) / (float) (max - min) : 0));
                paint.setColor(step <= progress ? Color.rgb(0x33, 0xb5, 0xe5) : Color.GRAY);
                canvas.drawCircle(cx + (float) Math.cos(angle) * radius, cy + (float) Math.sin(angle) * radius, 3 * dp, paint);
            }
        }

        // Pointer on the knob
        double angle = Math.toRadians(START + SWEEP * fraction);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * dp);
        paint.setColor(Color.WHITE);
        canvas.drawLine(cx + (float) Math.cos(angle) * radius * 0.3f, cy + (float) Math.sin(angle) * radius * 0.3f,
                cx + (float) Math.cos(angle) * radius * 0.65f, cy + (float) Math.sin(angle) * radius * 0.65f, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.LTGRAY);
        canvas.drawText(label, cx, getHeight() - paint.descent(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (!isEnabled()) {
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return true;
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        float cx = getWidth() / 2f, cy = (getHeight() - labelHeight()) / 2f;
        float angle = (float) Math.toDegrees(Math.atan2(event.getY() - cy, event.getX() - cx));
        float along = ((angle - START) % 360 + 360) % 360;
        if (along > SWEEP) {
            // In the gap below the knob: the nearer end.
            along = along > SWEEP + (360 - SWEEP) / 2 ? 0 : SWEEP;
        }
        int value = min + Math.round(along / SWEEP * (max - min));
        if (value != progress) {
            setProgress(value);
            if (listener != null) {
                listener.a(progress);
            }
        }
        return true;
    }
}

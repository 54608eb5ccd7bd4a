// Stand-in for StandOut's window view, which no registry here serves: the frame that the window
// service adds to the WindowManager. It holds an optional title bar and the body that the service
// fills, and it moves and resizes itself on touch as its flags allow.
package j.a.a.d;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import j.a.a.c.a;
import wei.mark.standout.StandOutWindow;

@SuppressLint("ViewConstructor")
public class b extends LinearLayout {
    public final int id;
    public final int flags;
    public final FrameLayout body;
    public final TextView title;
    private final StandOutWindow service;
    private final int touchSlop;
    private final int corner;
    private float downX, downY;
    private int startX, startY, startWidth, startHeight;
    private boolean moving, resizing;
    private MotionEvent resizeEvent;

    public b(StandOutWindow service, int id, int flags) {
        super(service);
        this.service = service;
        this.id = id;
        this.flags = flags;
        touchSlop = ViewConfiguration.get(service).getScaledTouchSlop();
        corner = (int) (32 * service.getResources().getDisplayMetrics().density);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.BLACK);
        title = new TextView(service);
        if ((flags & a.i) != 0) {
            LinearLayout bar = new LinearLayout(service);
            title.setTextColor(Color.WHITE);
            bar.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            if ((flags & a.f) != 0) {
                Button close = new Button(service);
                close.setText("\u00d7");
                close.setOnClickListener(v -> StandOutWindow.d(service, service.getClass(), id));
                bar.addView(close);
            }
            addView(bar);
        }
        body = new FrameLayout(service);
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) getLayoutParams();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            start(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && (flags & a.b) != 0) {
            moving = Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > touchSlop;
        }
        return moving || resizing;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start(event);
                moving = !resizing && (flags & a.b) != 0;
                return moving || resizing;
            case MotionEvent.ACTION_MOVE:
                WindowManager.LayoutParams p = params();
                int dx = (int) (event.getRawX() - downX);
                int dy = (int) (event.getRawY() - downY);
                if (resizing) {
                    p.width = Math.max(corner * 2, startWidth + dx);
                    p.height = Math.max(corner * 2, startHeight + dy);
                    if (resizeEvent != null) {
                        resizeEvent.recycle();
                    }
                    resizeEvent = MotionEvent.obtain(event);
                } else if (moving) {
                    p.x = startX + dx;
                    p.y = startY + dy;
                } else {
                    return false;
                }
                if ((flags & a.g) != 0) {
                    DisplayMetrics screen = getResources().getDisplayMetrics();
                    p.width = Math.min(p.width, screen.widthPixels);
                    p.height = Math.min(p.height, screen.heightPixels);
                    p.x = Math.max(0, Math.min(p.x, screen.widthPixels - p.width));
                    p.y = Math.max(0, Math.min(p.y, screen.heightPixels - p.height));
                }
                service.updateWindow(this);
                return true;
            default:
                moving = false;
                resizing = false;
                return true;
        }
    }

    private void start(MotionEvent event) {
        WindowManager.LayoutParams p = params();
        downX = event.getRawX();
        downY = event.getRawY();
        startX = p.x;
        startY = p.y;
        startWidth = getWidth();
        startHeight = getHeight();
        moving = false;
        resizing = (flags & a.j) != 0 && event.getX() > getWidth() - corner && event.getY() > getHeight() - corner;
    }

    // The service hears of a resize once the frame has its new size.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (resizeEvent != null) {
            service.t(id, this, this, resizeEvent);
        }
    }
}

// Stand-in for StandOut's StandOutWindow, which no registry here serves: a service that shows
// floating windows over other apps (it needs the overlay permission). Each window is a frame
// (j.a.a.d.b) added to the WindowManager; createAndAttachView fills its body, m(id) gives its
// flags (j.a.a.c.a), getPreferredWidth/Height its first size. o/C build the intent that shows a
// window, d/f the one that closes it; the service stops with its last window.
package wei.mark.standout;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import j.a.a.c.a;
import j.a.a.d.b;

public class StandOutWindow extends Service {
    private static final String ACTION_SHOW = "wei.mark.standout.SHOW";
    private static final String ACTION_CLOSE = "wei.mark.standout.CLOSE";
    private final SparseArray<b> windows = new SparseArray<>();

    /** The intent that shows window id of the given service and hands it the stream to play. */
    public static Intent o(Context context, Class<? extends StandOutWindow> cls, int id, String url, String title,
                           boolean invisible, float moviePosition, int moviePositionEvent, boolean isMovie,
                           String audioTrack, String serviceRef, String bouquetRef, int duration) {
        return new Intent(context, cls).setAction(ACTION_SHOW).putExtra("id", id)
                .putExtra("url", url).putExtra("svc", title).putExtra("invisible", invisible)
                .putExtra("movieposition", moviePosition).putExtra("moviepositionevent", moviePositionEvent)
                .putExtra("ismovie", isMovie).putExtra("audiotrack", audioTrack).putExtra("sRef", serviceRef)
                .putExtra("bq", bouquetRef).putExtra("duration", duration);
    }

    public static Intent C(Context context, Class<? extends StandOutWindow> cls, int id, String url, String title,
                           boolean invisible, float moviePosition, int moviePositionEvent, boolean isMovie,
                           String audioTrack, String serviceRef, String bouquetRef, int duration) {
        return o(context, cls, id, url, title, invisible, moviePosition, moviePositionEvent, isMovie,
                audioTrack, serviceRef, bouquetRef, duration);
    }

    /** Closes window id of the given service. */
    public static void d(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(new Intent(context, cls).setAction(ACTION_CLOSE).putExtra("id", id));
    }

    public static void f(Context context, Class<? extends StandOutWindow> cls, int id) {
        d(context, cls, id);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_SHOW.equals(intent.getAction())) {
            show(intent.getIntExtra("id", 0), intent.getStringExtra("svc"));
        } else if (intent != null && ACTION_CLOSE.equals(intent.getAction())) {
            close(intent.getIntExtra("id", 0));
        }
        return START_NOT_STICKY;
    }

    /** Flags of window id, an OR of j.a.a.c.a's. */
    public int m(int id) {
        return 0;
    }

    /** Puts the window's content into its body. */
    public void createAndAttachView(int id, FrameLayout frame) {
    }

    public int getPreferredWidth() {
        return getResources().getDisplayMetrics().widthPixels / 2;
    }

    public int getPreferredHeight() {
        return getPreferredWidth() * 9 / 16;
    }

    /** Called after window id was resized by the touch event on view. */
    public void t(int id, b window, View view, MotionEvent event) {
    }

    /** Sets the title of window id. */
    public void y(int id, String title) {
        b window = windows.get(id);
        if (window != null) {
            window.title.setText(title);
            window.setContentDescription(title);
        }
    }

    public void updateWindow(b window) {
        ((WindowManager) getSystemService(WINDOW_SERVICE)).updateViewLayout(window, window.params());
    }

    private void show(int id, String title) {
        if (windows.get(id) == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                stopIfEmpty();
                return;
            }
            int flags = m(id);
            boolean hidden = (flags & a.r) != 0;
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            int windowFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | ((flags & a.l) != 0 ? 0 : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                    | ((flags & a.k) != 0 ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0)
                    | (hidden ? WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE : 0);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    hidden ? 1 : getPreferredWidth(), hidden ? 1 : getPreferredHeight(), type, windowFlags,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START;
            b window = new b(this, id, flags);
            if (hidden) {
                window.setAlpha(0);
            }
            createAndAttachView(id, window.body);
            windows.put(id, window);
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(window, params);
        }
        y(id, title);
    }

    private void close(int id) {
        b window = windows.get(id);
        if (window != null) {
            windows.remove(id);
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(window);
        }
        stopIfEmpty();
    }

    private void stopIfEmpty() {
        if (windows.size() == 0) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        while (windows.size() > 0) {
            close(windows.keyAt(0));
        }
        super.onDestroy();
    }
}

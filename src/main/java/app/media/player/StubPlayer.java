package app.media.player;

import d.e.b.b.k0;
import d.e.b.b.m0;
import d.e.b.b.w0;

/**
 * Reports fixed playback values and turns play, pause and seek requests into PlayerEvent
 * notifications.
 */
public abstract class StubPlayer extends PlayerBase implements m0 {

    /**
     * Starts in the playing state, so j() reports true until u(false) is called.
     */
    public boolean playing = true;

    public StubPlayer(BasePlayerActivity player) {
        super(player);
    }

    public boolean j() {
        return playing;
    }

    /**
     * Every call notifies, even when the state does not change.
     */
    public void u(boolean play) {
        playing = play;

        if (play)
            notifyEvent(PlayerEvent.ACTION_PLAY);
        else
            notifyEvent(PlayerEvent.ACTION_PAUSE);
    }

    public void k(boolean playWhenReady) {

    }

    public k0 getPlaybackParameters() {

        return null;
    }

    public void r(m0.a listener) {

    }

    public int getPlaybackState() {
        return 3;
    }

    public int s() {
        return 1;
    }

    public boolean d() {
        return false;
    }

    public int p() {
        return 0;
    }

    /**
     * Both always return true, whatever the current entry is.
     */
    @Override
    public boolean hasNext() {
        return true;
    }

    @Override
    public boolean hasPrevious() {
        return true;
    }

    public int B() {
        return 0;
    }

    public long h() {
        return 0;
    }

    public long w() {
        return -1L;
    }

    public w0 F() {
        // A fresh timeline is created on each call. It reports one window, and n sets g on the
        // window passed in, or on a new one when that is null.
        return new w0() {
            @Override
            public w0.c_2 n(int windowIndex, w0.c_2 window, long defaultPositionProjectionUs) {
                if (window == null)
                    window = new w0.c_2();
                window.g = true;
                return window;
            }

            @Override
            public int o() {
                return 1;
            }

            @Override
            public w0.b g(int periodIndex, w0.b period, boolean setIds) {
                return null;
            }

            @Override
            public int i() {
                return 0;
            }

            @Override
            public int b(Object uid) {
                return 0;
            }

            @Override
            public Object l(int periodIndex) {
                return null;
            }
        };
    }

    public boolean n() {
        return false;
    }

    @Override
    public long getCurrentPosition() {
        return -1L;
    }

    @Override
    public long getDuration() {
        return -1L;
    }

    @Override
    public boolean q() {
        return true;
    }

    public int C() {
        return 2;
    }

    public int x() {
        return 0;
    }

    /**
     * Window index 2 maps to ACTION_NEXT and 0 to ACTION_PREV; any other index is only logged and
     * positionMs is ignored.
     */
    public void i(int windowIndex, long positionMs) {
        onInfo("seekTo: " + windowIndex + " / " + positionMs);
        if (windowIndex == 2)
            notifyEvent(PlayerEvent.ACTION_NEXT);
        else if (windowIndex == 0)
            notifyEvent(PlayerEvent.ACTION_PREV);
    }
}

// Stand-in for StandOut's window flags, which no registry here serves. StandOutWindow.m(id) returns
// an OR of these for each window.
package j.a.a.c;

public final class a {
    /** Dragging the window moves it. */
    public static final int b = 1;
    /** Moving and resizing keep the window inside the screen. */
    public static final int g = 1 << 1;
    /** The window is hidden: one pixel, transparent, untouchable (playback goes on). */
    public static final int r = 1 << 2;
    /** A title bar shows the window's title. */
    public static final int i = 1 << 3;
    /** The title bar has a close button. */
    public static final int f = 1 << 4;
    /** Dragging the bottom-right corner resizes the window. */
    public static final int j = 1 << 5;
    /** The window takes key input. */
    public static final int l = 1 << 6;
    /** The screen stays on while the window shows. */
    public static final int k = 1 << 7;

    private a() {
    }
}

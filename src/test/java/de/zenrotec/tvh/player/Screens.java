/*
 * Helpers for polling and inspecting the view tree. await repeats a check while it idles the main
 * looper and draws the window. find walks the tree depth first, tap climbs from a text to its
 * clickable row, and texts flattens the shown texts into one string.
 */
package de.zenrotec.tvh.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.Predicate;
import java.util.function.Supplier;

/** What the tests share to look at a screen as its user sees it. */
final class Screens {
    private Screens() {
    }

    /** Lets the screen load and draw, frame by frame, until it shows what is asked or ten seconds passed. */
    static boolean await(Activity activity, Supplier<Boolean> shown) throws InterruptedException {
        // The decor view is drawn every round, so loads started from onDraw run without real
        // frames.
        View window = activity.getWindow().getDecorView();
        // 200 rounds of 50 ms give about ten seconds. The check runs before the first round, so a
        // state that is already shown returns at once.
        for (int i = 0; i < 200 && !shown.get(); i++) {
            ShadowLooper.idleMainLooper();
            // The grids load their events from onDraw.
            window.draw(new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888)));
            Thread.sleep(50);
        }
        // One last check, so a state reached during the final sleep still counts.
        return shown.get();
    }

    /** The first view under the view, itself included, that matches. */
    static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        // The instanceof test in the loop condition ends the loop at once for plain views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown text under the view that reads the text. */
    static View find(View view, String text) {
        return find(view, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    /** Taps the row of the activity's screen that shows the text. */
    static void tap(Activity activity, String text) {
        tap(activity.findViewById(R.id.fragmentContainer), text);
    }

    /** Taps the row under the view that shows the text. */
    static void tap(View view, String text) {
        View row = find(view, text);
        // Climbs to the nearest ancestor that has a click listener and is not a TextView. If the
        // text is missing, find returns null and this line throws.
        while (!row.hasOnClickListeners() || row instanceof TextView) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /** The shown texts under the view, each between bars. */
    static String texts(View view) {
        // Starting with a bar encloses each text, so the texts A and B give |A|B|.
        StringBuilder text = new StringBuilder("|");
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A shown TextView adds its text and a hidden one adds nothing. Groups are walked in child
        // order.
        if (view instanceof TextView && view.isShown()) {
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}

/*
 * Launches the app as the home screen launcher would and checks the main screen it shows. It also
 * gives other tests launch, drawerItems and shows. The single test waits up to ten seconds for a
 * channel name and prints the activity and toolbar title. It then draws the window with native
 * graphics into a PNG under target, and checks the activity class, the drawer titles, the first
 * fragment and the channel.
 */
package de.zenrotec.tvh.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.billing.MainActivity;
import app.livetv.LiveTvFragment;
import de.zenrotec.dreamepg.MainActivityPlayer;

/**
 * The README's start command: starts the launcher activity as the launcher would, with the setup
 * marked complete and the profile pointing at the stand-in receiver, prints the activity shown and
 * writes its window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Rule
    public ReceiverRule receiver = new ReceiverRule(true);

    /** Resolves the manifest's MAIN/LAUNCHER activity through the PackageManager and starts it. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage picks the MAIN/LAUNCHER entry, and the class is loaded from
        // its component name, so the test follows whatever the manifest declares.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Returns the drawer menu's top-level titles, in menu order.
     */
    static List<String> drawerItems(Activity activity) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * Uses the same match as Screens.find with a text, but returns a boolean. Hidden TextViews do
     * not count.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void afterSetupTheMainScreenShowsTheDrawerWithChannelsFromTheStandIn() throws Exception {
        Activity activity = launch();
        View window = activity.getWindow().getDecorView();
        // Ends on the channel name or after ten seconds by wall clock. A timeout only ends the
        // wait, and the assertion at the end reports it.
        for (long end = System.currentTimeMillis() + 10000; !shows(window, "Das Erste HD") && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Printed before the assertions, so the output shows the screen even when they fail.
        System.out.println("Shown: " + activity.getClass().getName() + ", " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

        // Needs a laid-out window, because createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target folder must exist, since FileOutputStream does not create directories.
        File png = new File("target", "start.png");
        // try-with-resources closes the stream even if compress throws. PNG is lossless, so the
        // quality value 100 has no effect.
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());

        assertEquals(MainActivityPlayer.class, activity.getClass());
        // The drawer titles must match exactly and in this order.
        assertEquals(Arrays.asList("Live TV", "Overview", "Single", "Timeline", "Magazine", "Movies", "Timers",
                "Search requests", "Settings", "Feedback", "Help"), drawerItems(activity));
        assertTrue(((MainActivity) activity).getCurrentFragment() instanceof LiveTvFragment);
        assertTrue(shows(window, "Das Erste HD"));
    }
}

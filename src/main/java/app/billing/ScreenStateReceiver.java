/*
 * Tracks the display from screen-on and screen-off broadcasts in two static flags that any code in
 * the process reads directly. Other actions change nothing, and screenOn starts true, so the
 * screen counts as on until a screen-off arrives.
 */
package app.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the screen state. While the screen is off, screenOn is false and screenOffPending is
 * set; both are reset when the screen is switched on again.
 */
public class ScreenStateReceiver extends BroadcastReceiver {
    public static boolean screenOn = true;
    public static boolean screenOffPending = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenOn = false;
            screenOffPending = true;
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            screenOn = true;
            screenOffPending = false;
        }
    }
}

/*
 * Dialog fragment whose host activity can be set from outside: getHostActivity returns the set
 * activity, or the attached one while none is set, and getSafeResources falls back to the
 * fragment's resources when no host exists or the lookup throws.
 */
package app.dialog2;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.res.Resources;

public class ActivityDialogFragment extends DialogFragment {

    public Activity hostActivity;

    public Activity getHostActivity() {

        if (hostActivity == null && getActivity() != null) {
            return getActivity();
        } else {
            return hostActivity;
        }
    }

    public Resources getSafeResources() {
        try {
            if (getHostActivity() != null) {
                return getHostActivity().getResources();
            }
        } catch (Exception e) {

        }

        return getResources();
    }

    public void setHostActivity(Activity hostActivity) {
        this.hostActivity = hostActivity;
    }

    @Override
    public void onStart() {
        // Exceptions from the base start are swallowed and not rethrown.
        try {
            super.onStart();
        } catch (Exception e) {

        }
    }
}

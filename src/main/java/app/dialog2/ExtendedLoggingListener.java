/*
 * Keeps extended logging in step with its switch: each toggle sets the static
 * AppSettings.extendedLogging flag for the running process and stores it under "extended_logging"
 * in profile preferences.
 */
package app.dialog2;

import android.widget.CompoundButton;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;

public final class ExtendedLoggingListener
  implements CompoundButton.OnCheckedChangeListener
{
   public final DebugDialogFragment owner;

   public ExtendedLoggingListener( DebugDialogFragment o )
   {
      owner = o;
   }

   @Override
   public final void onCheckedChanged( CompoundButton v, boolean isChecked )
   {
      DebugDialogFragment dialog = owner;
      AppSettings.extendedLogging = isChecked;
      ProfilePreferences.initialize( dialog.getHostActivity() ).setBooleanPref( "extended_logging", isChecked );
   }
}

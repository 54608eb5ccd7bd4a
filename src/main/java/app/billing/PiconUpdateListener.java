/*
 * Handles a dialog button click that starts a picon update: it builds a progress dialog, keeps it
 * in MainActivity's static progressDialog field, turns on the picon preference and starts a reload
 * task. The same dialog object is handed to that task, so the task can report progress on the
 * dialog the user sees.
 */
package app.billing;

import android.content.DialogInterface;

import app.dialog2.ScanProgressDialog;
import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

public final class PiconUpdateListener implements DialogInterface.OnClickListener
{
    public final MainActivity owner;

    public PiconUpdateListener(MainActivity mainActivity)
    {
        owner = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        MainActivity mainactivity = owner;
        MainActivity.progressDialog = new ScanProgressDialog(mainactivity, AppSettings.getInstanceWithContext(mainactivity).getAlertDialogTheme());
        MainActivity.progressDialog.setTitle(mainactivity.getString(R.string.please_wait));
        MainActivity.progressDialog.setMessage(mainactivity.getString(R.string.update_picons_title));
        MainActivity.progressDialog.setIndeterminate(false);
        MainActivity.progressDialog.setProgressStyle(1);
        // If show() throws, the error is swallowed, so the preference is still written and the
        // reload still starts, just without a visible dialog.
        try
        {
            MainActivity.progressDialog.show();
        }
        catch(Exception exception) { }
        // This is written before the task is created, so the task finds picons enabled if it reads
        // this preference.
        ProfilePreferences.initialize(mainactivity).setBooleanPref("check_usepicons", true);
        (mainactivity.new ReloadDataTask(mainactivity, mainactivity, MainActivity.progressDialog)).execute(new String[0]);
    }
}

/*
 * Handles a dialog button for StreamingWizardPage. In profile mode with AppSettings.alarmsDisabled
 * set, it finishes the wizard activity; in every other case it calls navigateNext on the page.
 */
package f.a.a.g3.wizard;

import android.content.DialogInterface;

import app.enigma2.AppSettings;

/**
 * Closes the wizard in profile mode or moves on to the next step
 */
public class FinishWizardListener implements DialogInterface.OnClickListener{
    public final StreamingWizardPage wizard;

    public FinishWizardListener(StreamingWizardPage wizard) {
        this.wizard = wizard;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (wizard.getWizardActivityOrNew().isProfileMode()) {
            AppSettings.getInstanceWithContext(wizard.getWizardActivity());
            if (AppSettings.alarmsDisabled) {
                wizard.getWizardActivityOrNew().finish();
                return;
            }
        }
        wizard.navigateNext();
    }
}

/*
 * Wizard whose step list holds a single LanguageStep titled "FTP", marked not visible; createSteps
 * builds a new step each time it is called.
 */
package epg.wizard;

import android.content.Context;

import app.wizard.core.StepList;
import app.wizard.core.WizardManager;
import app.wizard.core.WizardStep;
import app.wizard.pages.LanguageStep;

public class FtpWizardPages extends WizardManager {

    public FtpWizardPages(Context context) {
        super(context);
    }

    @Override
    public StepList createSteps() {
        WizardStep step1 = new LanguageStep(this, "FTP");
        step1.visible = false;
        return new StepList(new WizardStep[]{step1});
    }
}

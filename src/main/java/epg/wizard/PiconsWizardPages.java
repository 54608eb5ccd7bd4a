/*
 * Wizard with one step, a PolicyStep titled "Picons" and marked not visible, created fresh each
 * time createSteps is called.
 */
package epg.wizard;

import android.content.Context;

import app.wizard.core.StepList;
import app.wizard.core.WizardManager;
import app.wizard.core.WizardStep;
import app.wizard.pages.PolicyStep;

public class PiconsWizardPages extends WizardManager {

    public PiconsWizardPages(Context context) {
        super(context);
    }

    @Override
    public StepList createSteps() {
        WizardStep step1 = new PolicyStep(this, "Picons");
        step1.visible = false;
        return new StepList(new WizardStep[]{step1});
    }
}

/*
 * Profile wizard: createSteps returns five steps, in which only the ScanFactory step titled
 * "Webinterface" is not marked hidden; the AboutStep titled "Profile" and the three later steps
 * are all marked not visible.
 */
package epg.wizard;

import android.content.Context;

import de.zenrotec.tvh.player.R;

import app.wizard.core.StepList;
import app.wizard.core.WizardManager;
import app.wizard.core.WizardStep;
import f.a.a.g3.factories.LogFactory;
import f.a.a.g3.factories.ScanFactory;
import app.wizard.pages.AboutStep;
import app.wizard.pages.DeviceListStep;
import app.wizard.pages.PolicyStep;

public class ProfileWizardPages extends WizardManager {

    public ProfileWizardPages(Context context) {
        super(context);
    }

    @Override
    public StepList createSteps() {
        WizardStep step0 = new AboutStep(this, "Profile");
        step0.visible = false;

        WizardStep step1 = new ScanFactory(this, "Webinterface");
        // The main wizard configures the same scan step with false; here it gets true.
        step1.configure(true, R.string.autodetect);

        WizardStep step2 = new LogFactory(this, "Streaming");
        step2.visible = false;

        WizardStep step3 = new DeviceListStep(this, "Channel tags");
        step3.visible = false;

        WizardStep step4 = new PolicyStep(this, "FTP");
        step4.visible = false;

        return new StepList(new WizardStep[]{step0, step1, step2, step3, step4});
    }
}

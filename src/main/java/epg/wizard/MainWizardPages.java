/*
 * Main setup wizard: createSteps returns six steps, the last three marked not visible. The first
 * step is configured with true, the second with whether the user is not premium and the third with
 * false, each with its own string resource.
 */
package epg.wizard;

import android.content.Context;

import de.zenrotec.tvh.player.R;

import app.billing.AdManager;
import app.wizard.core.StepList;
import app.wizard.core.WizardManager;
import app.wizard.core.WizardStep;
import f.a.a.g3.factories.LogFactory;
import f.a.a.g3.factories.ScanFactory;
import f.a.a.g3.factories.SetupFactory;
import app.wizard.pages.DeviceListStep;
import app.wizard.pages.PolicyStep;
import app.wizard.pages.ProfileStep;

public class MainWizardPages extends WizardManager {

    public MainWizardPages(Context context) {
        super(context);
    }

    @Override
    public StepList createSteps() {
        WizardStep step0 = new ProfileStep(this, "Welcome");
        step0.configure(true, R.string.import_settings);

        WizardStep step1 = new SetupFactory(this, "DataPolicy");
        // Uses AdManager's premium state at the moment the list is built.
        step1.configure(!AdManager.getInstance().isPremium(), R.string.buy_adfree);

        WizardStep step2 = new ScanFactory(this, "Webinterface");
        step2.configure(false, R.string.autodetect);

        WizardStep step3 = new LogFactory(this, "Streaming");
        step3.visible = false;

        WizardStep step4 = new DeviceListStep(this, "Channel tags");
        step4.visible = false;

        WizardStep step5 = new PolicyStep(this, "FTP");
        step5.visible = false;

        return new StepList(new WizardStep[]{step0, step1, step2, step3, step4, step5});
    }
}

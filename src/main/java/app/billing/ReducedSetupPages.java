/*
 * Builds the four-step list for the short setup wizard: Welcome, Webinterface, FTP and Misc, in
 * that order.
 */
package app.billing;

import android.content.Context;

import app.wizard.core.StepList;
import app.wizard.core.WizardManager;
import app.wizard.core.WizardStep;
import f.a.a.g3.factories.EpgFactory;
import f.a.a.g3.factories.GuideFactory;
import f.a.a.g3.factories.ScanFactory;
import f.a.a.g3.factories.ServerFactory;

/**
 * Configuration for the abbreviated setup wizard.
 */
public class ReducedSetupPages extends WizardManager {

    public ReducedSetupPages(Context context) {
        super(context);
    }

    @Override
    public StepList createSteps() {
        WizardStep[] steps = new WizardStep[4];

        WizardStep welcome = new ServerFactory(this, "Welcome");
        // Every step here is marked not visible and none gets a configure call, unlike the full
        // wizard, where Welcome and Webinterface are configured.
        welcome.visible = false;
        steps[0] = welcome;
        WizardStep webinterface = new ScanFactory(this, "Webinterface");
        webinterface.visible = false;
        steps[1] = webinterface;
        WizardStep ftp = new GuideFactory(this, "FTP");
        ftp.visible = false;
        steps[2] = ftp;
        WizardStep misc = new EpgFactory(this, "Misc");
        misc.visible = false;
        steps[3] = misc;

        return new StepList(steps);
    }
}

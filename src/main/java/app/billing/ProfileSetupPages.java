/*
 * Builds the five-step list for the profile setup wizard, in which only the Webinterface step is
 * visible.
 */
package app.billing;

import android.content.Context;

import de.zenrotec.tvh.player.R;

import app.wizard.core.StepList;
import app.wizard.core.WizardManager;
import app.wizard.core.WizardStep;
import f.a.a.g3.factories.EpgFactory;
import f.a.a.g3.factories.GuideFactory;
import f.a.a.g3.factories.LogFactory;
import f.a.a.g3.factories.WelcomeFactory;
import f.a.a.g3.factories.ScanFactory;

/**
 * Configuration for the profile setup wizard.
 */
public class ProfileSetupPages extends WizardManager {

    public ProfileSetupPages(Context context) {
        super(context);
    }

    @Override
    public StepList createSteps() {
        WizardStep[] steps = new WizardStep[5];

        WizardStep profile = new WelcomeFactory(this, "Profile");
        profile.visible = false;
        steps[0] = profile;
        WizardStep webinterface = new ScanFactory(this, "Webinterface");
        // The only configured step, with true and the autodetect string; all others are created
        // hidden and unconfigured.
        webinterface.configure(true, R.string.autodetect);
        steps[1] = webinterface;
        WizardStep ftp = new GuideFactory(this, "FTP");
        ftp.visible = false;
        steps[2] = ftp;
        WizardStep streaming = new LogFactory(this, "Streaming");
        streaming.visible = false;
        steps[3] = streaming;
        WizardStep misc = new EpgFactory(this, "FTP");
        misc.visible = false;
        steps[4] = misc;

        // Order handed over: Profile, Webinterface, FTP, Streaming, then the step built by
        // EpgFactory.
        return new StepList(steps);
    }
}

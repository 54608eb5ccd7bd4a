/*
 * Builds the eight-step list for the full setup wizard; each step's array position sets its place
 * in the StepList handed to the WizardManager base class.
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
import f.a.a.g3.factories.MenuFactory;
import f.a.a.g3.factories.PlayerFactory;
import f.a.a.g3.factories.ScanFactory;
import f.a.a.g3.factories.ServerFactory;
import f.a.a.g3.factories.SetupFactory;

/**
 * Configuration for the full setup wizard with detailed settings.
 */
public class FullSetupPages extends WizardManager {

    public FullSetupPages(Context context) {
        super(context);
    }

    @Override
    public StepList createSteps() {
        // The array size must match the steps filled in below; an unfilled slot would reach
        // StepList as null.
        WizardStep[] steps = new WizardStep[8];

        WizardStep welcome = new ServerFactory(this, "Welcome");
        // Only Welcome and Webinterface get configure(true, ...) with a string resource; the later
        // steps pass false and 0.
        welcome.configure(true, R.string.import_settings);
        steps[0] = welcome;
        WizardStep dataPolicy = new SetupFactory(this, "DataPolicy");
        // DataPolicy is built but marked not visible and, unlike every other step here, gets no
        // configure call.
        dataPolicy.visible = false;
        steps[1] = dataPolicy;
        WizardStep webinterface = new ScanFactory(this, "Webinterface");
        webinterface.configure(true, R.string.autodetect);
        steps[2] = webinterface;
        WizardStep ftp = new GuideFactory(this, "FTP");
        ftp.configure(false, 0);
        steps[3] = ftp;
        WizardStep streaming = new LogFactory(this, "Streaming");
        streaming.configure(false, 0);
        steps[4] = streaming;
        WizardStep dataUpdate = new MenuFactory(this, "Dataupdate");
        dataUpdate.configure(false, 0);
        steps[5] = dataUpdate;
        WizardStep dataUpdateDetail = new PlayerFactory(this, "Dataupdate detail");
        dataUpdateDetail.configure(false, 0);
        steps[6] = dataUpdateDetail;
        WizardStep misc = new EpgFactory(this, "Misc");
        misc.configure(false, 0);
        steps[7] = misc;

        // Steps are handed over in array order: Welcome, DataPolicy, Webinterface, FTP, Streaming,
        // Dataupdate, Dataupdate detail, Misc.
        return new StepList(steps);
    }
}

/*
 * Supplies the wizard with a fixed sequence of three steps in order: welcome, setup and
 * connection. Each step is built by a factory bound to this wizard and adjusted before being
 * wrapped in a StepList.
 */
package app.billing;

import android.content.Context;

import app.wizard.core.StepList;
import app.wizard.core.WizardManager;
import app.wizard.core.WizardStep;
import f.a.a.g3.factories.ChannelFactory;
import f.a.a.g3.factories.ConnectionFactory;
import f.a.a.g3.factories.RecordingFactory;
import de.zenrotec.tvh.player.R;

public class SetupWizard extends WizardManager {
    public SetupWizard(Context context) {
        super(context);
    }

    @Override
    public StepList createSteps() {
        WizardStep[] steps = new WizardStep[3];
        WizardStep welcomeStep = new RecordingFactory(this, "Welcome");
        // The first step is created with visible set to false, unlike the two that follow.
        welcomeStep.visible = false;
        steps[0] = welcomeStep;

        WizardStep setupStep = new ChannelFactory(this, "Setup");
        // Setup and connection steps receive the same flag but different string resources through
        // configure.
        setupStep.configure(true, R.string.enterip);
        steps[1] = setupStep;

        WizardStep connectionStep = new ConnectionFactory(this, "Connection");
        connectionStep.configure(true, R.string.refresh);
        steps[2] = connectionStep;

        return new StepList(steps);
    }
}

/*
 * Builds a wizard list holding a single Streaming step from LogFactory, marked not visible and
 * left unconfigured, so StepList gets an array of length one.
 */
package app.billing;

import android.content.Context;

import app.wizard.core.StepList;
import app.wizard.core.WizardManager;
import app.wizard.core.WizardStep;
import f.a.a.g3.factories.LogFactory;

/**
 * Configuration for the streaming setup wizard.
 */
public class StreamingSetupPages extends WizardManager {

    public StreamingSetupPages(Context context) {
        super(context);
    }

    @Override
    public StepList createSteps() {
        WizardStep[] steps = new WizardStep[1];

        WizardStep streaming = new LogFactory(this, "Streaming");
        streaming.visible = false;
        steps[0] = streaming;

        return new StepList(steps);
    }
}

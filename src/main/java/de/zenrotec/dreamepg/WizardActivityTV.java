/*
 * A TV variant: isProfileMode always returns true, and both the first-run and the profile branch
 * build SetupWizard pages.
 */
package de.zenrotec.dreamepg;

import app.billing.SetupWizard;
import app.wizard.core.WizardManager;

public class WizardActivityTV extends WizardActivityMaterial {

    @Override
    public WizardManager createDefaultModel() {
        return new SetupWizard(this);
    }

    @Override
    public WizardManager createSettingsModel() {
        return new SetupWizard(this);
    }

    @Override
    public boolean isProfileMode() {
        return true;
    }
}

/*
 * Builds this wizard step's page as a new WelcomeWizardStep fragment, with the step's key in its
 * arguments under "key". Each time the step is entered, onEnter calls clearState on the fragment
 * already created, if there is one.
 */
package f.a.a.g3.factories;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.wizard.core.StepListener;
import app.wizard.core.WizardStep;
import f.a.a.g3.wizard.WelcomeWizardStep;

import app.util.MessageUtils;

public class ServerFactory extends WizardStep {

    public ServerFactory(StepListener listener, String key) {
        super(listener, key);
    }

    @Override
    public void onEnter() {
        if (getFragment() != null) {
            getFragment().clearState();
        }
    }

    @Override
    public Fragment createFragment() {
        Bundle bundle = MessageUtils.makeStringBundle("key", this.key);
        Fragment fragment = new WelcomeWizardStep();
        fragment.setArguments(bundle);
        return fragment;
    }

}

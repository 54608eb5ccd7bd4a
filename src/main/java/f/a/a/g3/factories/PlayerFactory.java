/*
 * Builds this wizard step's page as a new DataUpdateStep fragment. It passes the step's key
 * through the fragment's arguments bundle, stored under the string "key".
 */
package f.a.a.g3.factories;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.wizard.core.StepListener;
import app.wizard.core.WizardStep;
import f.a.a.g3.wizard.DataUpdateStep;

import app.util.MessageUtils;

public class PlayerFactory extends WizardStep {

    public PlayerFactory(StepListener listener, String key) {
        super(listener, key);
    }

    @Override
    public Fragment createFragment() {
        Bundle bundle = MessageUtils.makeStringBundle("key", this.key);
        Fragment fragment = new DataUpdateStep();
        fragment.setArguments(bundle);
        return fragment;
    }

}

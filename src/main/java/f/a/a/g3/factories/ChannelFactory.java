/*
 * Builds this wizard step's page as a new DeviceSearchFragment. It passes the step's key to the
 * fragment through the arguments bundle, stored under the string "key".
 */
package f.a.a.g3.factories;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.wizard.core.StepListener;
import app.wizard.core.WizardStep;
import f.a.a.g3.wizard.DeviceSearchFragment;

import app.util.MessageUtils;

public class ChannelFactory extends WizardStep {

    public ChannelFactory(StepListener listener, String key) {
        super(listener, key);
    }

    @Override
    public Fragment createFragment() {
        Bundle bundle = MessageUtils.makeStringBundle("key", this.key);
        Fragment fragment = new DeviceSearchFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

}

/*
 * Wizard step that builds a BouquetsWizardStep fragment and hands it this step's key as a string
 * argument named "key", linking the page to its step.
 */
package app.wizard.pages;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.util.MessageUtils;
import app.wizard.core.StepListener;
import app.wizard.core.WizardStep;
import app.wizard.steps.BouquetsWizardStep;

public class DeviceListStep extends WizardStep
{
	public DeviceListStep(StepListener listener, String key)
	{
		super(listener, key);
	}

	@Override
	public Fragment createFragment()
	{
		Bundle b = null;
		b = MessageUtils.makeStringBundle("key", key);
		BouquetsWizardStep frag = new BouquetsWizardStep();
		frag.setArguments(b);
		return frag;
	}
}

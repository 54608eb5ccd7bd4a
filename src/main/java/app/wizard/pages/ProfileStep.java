/*
 * Wizard step that builds a WelcomeWizardPage carrying the step key under "key"; its onEnter
 * override does what the base does, clearing the cached fragment's state and creating the fragment
 * first if needed.
 */
package app.wizard.pages;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.util.MessageUtils;
import app.wizard.core.StepListener;
import app.wizard.core.WizardStep;
import app.wizard.steps.WelcomeWizardPage;

public class ProfileStep extends WizardStep
{
	public ProfileStep(StepListener listener, String key)
	{
		super(listener, key);
	}

	@Override
	public void onEnter()
	{
		if (getFragment() != null)
			getFragment().clearState();
	}

	@Override
	public Fragment createFragment()
	{
		Bundle b = null;
		b = MessageUtils.makeStringBundle("key", key);
		WelcomeWizardPage frag = new WelcomeWizardPage();
		frag.setArguments(b);
		return frag;
	}
}

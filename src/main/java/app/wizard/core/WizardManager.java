/*
 * Holds the wizard's steps and relays step-change events to each registered listener. createSteps
 * runs as a field initializer, so it runs before this constructor's body and before any subclass
 * field is initialized.
 */
package app.wizard.core;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class WizardManager implements StepListener
{

	public List<StepListener> listeners = new ArrayList<StepListener>();
	public StepList stepList = createSteps();

	public WizardManager(Context context)
	{
	}

	public abstract StepList createSteps();

	@Override
	public void onStepChanged(WizardStep step)
	{
		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i).onStepChanged(step);

	}

	public List<WizardStep> getSteps()
	{
		// A new list, empty when stepList is null, so callers can change it without touching
		// stepList; the step objects are shared.
		ArrayList<WizardStep> copy = new ArrayList<WizardStep>();
		if (stepList != null)
		{
			for (WizardStep singleStep : stepList)
			{
				copy.add(singleStep);
			}
		}
		return copy;
	}

	public void restoreState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null && stepList != null)
		{
			Set<String> keySet = savedInstanceState.keySet();
			for (String key : keySet)
			{
				WizardStep toUse = null;
				// Each saved key picks the first step with an equal key; unmatched keys are
				// skipped, and a matched step notifies its own listener.
				for (WizardStep step : stepList)
				{
					if (step.key.equals(key))
					{
						toUse = step;
						break;
					}
				}

				if (toUse != null)
				{
					savedInstanceState.getBundle(key);
					toUse.listener.onStepChanged(toUse);
				}
			}
		}
	}
}

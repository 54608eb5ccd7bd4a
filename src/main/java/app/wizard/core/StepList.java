/*
 * Ordered list of wizard steps, filled in argument order.
 */
package app.wizard.core;

import java.util.ArrayList;

public class StepList extends ArrayList<WizardStep>
{
	public StepList(WizardStep... steps)
	{
		for (WizardStep step : steps)
			add(step);
	}
}

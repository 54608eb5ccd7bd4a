/*
 * Callback through which a wizard step reports that it changed.
 */
package app.wizard.core;

public interface StepListener
{
	void onStepChanged(WizardStep step);
}

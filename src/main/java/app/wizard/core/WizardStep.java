/*
 * Base for one wizard page, holding its key, listener, visibility and title resource. getFragment
 * builds the fragment once through createFragment and caches it, and onEnter clears that cached
 * fragment's state.
 */
package app.wizard.core;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.ui.base.BaseFragment;

public abstract class WizardStep
{
	public boolean visible;
	public int titleRes;
	public String key;
	public StepListener listener;
	public BaseFragment cachedFragment;

	public abstract Fragment createFragment();

	public WizardStep(StepListener listener, String key)
	{
		new Bundle();
		this.listener = listener;
		this.key = key;
	}

	public void onEnter()
	{
		if (getFragment() != null)
			getFragment().clearState();
	}

	public BaseFragment getFragment()
	{
		if (cachedFragment == null)
			cachedFragment = (BaseFragment) createFragment();
		return cachedFragment;
	}

	public WizardStep configure(boolean visible, int titleRes)
	{
		this.visible = visible;
		// A titleRes of 0 keeps the title set earlier.
		if (titleRes != 0)
			this.titleRes = titleRes;
		return this;
	}
}

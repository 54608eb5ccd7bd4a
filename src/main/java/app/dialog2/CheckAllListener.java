/*
 * Mirrors one master checkbox onto every checkbox in the owning DataUpdateDialog's checkBoxes map,
 * checking all of them when it turns on and unchecking all when it turns off.
 */
package app.dialog2;

import android.widget.CompoundButton;

import app.data.ServiceList;

public class CheckAllListener implements CompoundButton.OnCheckedChangeListener {

	public final DataUpdateDialog owner;

	public CheckAllListener(DataUpdateDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked)
			for (ServiceList b : owner.checkBoxes.keySet())
				owner.checkBoxes.get(b).setChecked(true);
		else
			for (ServiceList b : owner.checkBoxes.keySet())
				owner.checkBoxes.get(b).setChecked(false);
	}

}

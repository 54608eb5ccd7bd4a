/*
 * Mirrors the EPG checkbox of DataUpdateDialog2 onto every bouquet checkbox in serviceBoxes. The
 * dialog detaches this listener while it sets the EPG box itself, so a single bouquet click does
 * not cascade to all bouquets.
 */
package app.dialog2;

import android.widget.CompoundButton;

import app.data.ServiceList;

public class DataUpdateCheckAllListener implements CompoundButton.OnCheckedChangeListener {

	public final DataUpdateDialog2 owner;

	public DataUpdateCheckAllListener(DataUpdateDialog2 owner) {
		this.owner = owner;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked)
			for (ServiceList b : owner.serviceBoxes.keySet())
				owner.serviceBoxes.get(b).setChecked(true);
		else
			for (ServiceList b : owner.serviceBoxes.keySet())
				owner.serviceBoxes.get(b).setChecked(false);
	}

}

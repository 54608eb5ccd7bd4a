/*
 * Dialog for adding a device by hand: the user enters an address and a name, and on confirm the
 * entry goes to the top of the shared device list in DeviceSearchFragment. The name is made unique
 * against names already listed, entries with the same value are dropped, the list adapter is
 * rebuilt over the updated list, and a WizardActivityMaterial host moves to its next slide.
 * Confirming does nothing beyond closing unless registry is set.
 */
package f.a.a.g3.wizard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.billing.ProfilePreferences;
import app.data.Preference2;
import app.dialog2.ActivityDialogFragment;
import app.spinner.DeviceListAdapter;
import app.ui.base.BaseFragment;
import app.util.MessageUtils;

import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.tvh.player.R;

import java.util.ArrayList;
import java.util.List;

public class ManualSetupDialog extends ActivityDialogFragment
{
	/**
	 * Must be set by whoever shows the dialog; while null the OK button only closes it.
	 */
	public DeviceSearchFragment registry = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater inflater = LayoutInflater.from(getHostActivity());
		View textEntryView = inflater.inflate(R.layout.fragment_manualsetup, null);
		final EditText editTextIP = (EditText) textEntryView.findViewById(R.id.editTextIP);
		final EditText editTextDeviceName = (EditText) textEntryView.findViewById(R.id.editTextDeviceName);
		editTextDeviceName.setText("Android/Fire TV");

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getHostActivity());
		alertBuilder.setTitle(R.string.enterip)
				.setView(textEntryView)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						String ip = editTextIP.getText().toString();
						final String name = editTextDeviceName.getText().toString();

						if (ManualSetupDialog.this.registry != null)
						{
							final BaseFragment deviceListFragment = ManualSetupDialog.this.registry;
							// The typed address, even when empty, is written to the DEVICES
							// preference.
							ProfilePreferences.initialize(deviceListFragment.getWizardActivity()).setStringPref("DEVICES", ip);

							// append numbers to the name until no known device uses it
							int version = 2;
							String tempName = name;

							boolean finished = false;
							// Names are compared ignoring case against each device's type field.
							// Each clash feeds the last result back to concatWithInt, so a name A
							// that clashes becomes concatWithInt(A, 2), and if that clashes too,
							// concatWithInt of that result with 3.
							while (finished == false)
							{
								boolean containName = false;
								for (Preference2 device : DeviceSearchFragment.devices)
								{
									if (tempName.equalsIgnoreCase(device.type))
										containName = true;
								}

								if (containName == false)
									finished = true;
								else
									tempName = MessageUtils.concatWithInt(tempName, version++);
							}

							Preference2 tempDevice = new Preference2("", ip, tempName);
							List<Preference2> toDelete = new ArrayList<Preference2>();
							// Matches are collected here and removed in a second loop rather than
							// while this loop iterates over the same list.
							for (Preference2 device : DeviceSearchFragment.devices)
							{
								if (device.value.equals(tempDevice.value))
									toDelete.add(device);
							}

							for (Preference2 device : toDelete)
							{
								DeviceSearchFragment.devices.remove(device);
							}

							// Index 0 puts the manually added device first in the list.
							DeviceSearchFragment.devices.add(0, tempDevice);

							// The adapter is rebuilt over the changed list and stored in the
							// shared static field.
							DeviceSearchFragment.deviceAdapter = new DeviceListAdapter(deviceListFragment.getWizardActivity(), R.layout.listitem_devices,
									DeviceSearchFragment.devices);

							// Only this activity type is advanced; with any other host the dialog
							// simply closes.
							if (deviceListFragment.getWizardActivity() instanceof WizardActivityMaterial)
							{
								((WizardActivityMaterial) deviceListFragment.getWizardActivity()).showNextSlide();
							}
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
		AlertDialog dialog = alertBuilder.create();
		return dialog;
	}
}

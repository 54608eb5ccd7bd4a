/*
 * Shows the VPS check dialog and lets the user pick VPS services. Building the dialog queues a
 * NoopAction named VPS check. Results arrive as VPS_CHECK property changes from AppSettings, which
 * this fragment listens to from construction until onDestroy; they set vpsEnabled and reveal the
 * services rows. The services field opens a TagSelectionDialog with this fragment as its save
 * listener, and saveServices stores the chosen refs in the VPS_SERVICES preference. OK writes
 * vpsEnabled to check_timer_vps and, when a TimerEditFragment is set, to its VPS switch as well.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.billing.ProfilePreferences;
import app.data.EpgItem;
import app.dialog.DreamFragment;
import app.dialog.TagSelectionDialog;
import app.enigma2.AppSettings;
import app.task.NoopAction;
import app.task.Task;
import app.task.TaskManager;
import app.timer.edit.TimerEditFragment;
import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class VpsDialog extends ActivityDialogFragment implements PropertyChangeListener {

	/**
	 * False until a VPS_CHECK event reports true; OK writes whatever value it holds, even if no
	 * event has arrived.
	 */
	public boolean vpsEnabled = false;
	/**
	 * Set by the caller when the dialog is opened from the timer editor. When it is null, OK only
	 * writes the preference.
	 */
	public TimerEditFragment timerFragment;

	public View dialogView;

	public VpsDialog() {
		// Registration happens before the dialog view exists, so events that arrive early are
		// dropped by the dialogView null check in propertyChange.
		AppSettings.getInstanceWithContext(this.getHostActivity()).addPropertyListener(this);
	}

	public void saveServices(List<String> names, List<String> refs) {
		// Joins the refs with commas and writes each comma inside a ref as #31#. For example, refs
		// "a,b" and "c" give "a#31#b,c". No comma is added while the buffer is still empty, so a
		// leading empty ref leaves no separator.
		StringBuilder selectedServicesRef = new StringBuilder();
		for (int i = 0; i < refs.size(); i++) {
			if (i > 0 && selectedServicesRef.toString().length() > 0)
				selectedServicesRef.append(",");
			selectedServicesRef.append(refs.get(i).replace(",", "#31#"));
		}

		ProfilePreferences.initialize(this.getHostActivity()).setStringPref("VPS_SERVICES", selectedServicesRef.toString());

		((EditText) dialogView.findViewById(R.id.editTextServices)).setText(AppSettings.joinWithSlash(names));
	}

	/**
	 * Does nothing when allRefs is null, and any exception while building or showing the picker is
	 * swallowed. Names serve as the labels and refs as the options, the given refs are
	 * preselected, and id becomes the fragment tag.
	 */
	public void openServicePicker(int id, final List<String> allNames, final List<String> allRefs, List<String> selectedRef, int requestId) {
		if (allRefs != null) {
			try {
				TagSelectionDialog filterPicker = new TagSelectionDialog();
				filterPicker.saveListener = this;
				filterPicker.requestId = requestId;
				filterPicker.allItems = new ArrayList<String>(allNames);
				filterPicker.options = new ArrayList<String>(allRefs);
				filterPicker.setSelectedItems(new ArrayList<String>(selectedRef), true);
				filterPicker.showSelectNone = false;
				filterPicker.tagEditorEnabled = false;
				filterPicker.showDefaultButton = true;
				filterPicker.show(getFragmentManager(), Integer.valueOf(id).toString());
			} catch (Exception e) {

			}
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(this.getHostActivity());
		dialogView = inflater.inflate(R.layout.fragment_dialog_vps, null);

		// A new task is queued each time the dialog is built.
		TaskManager.getInstance(this.getHostActivity()).addTask(new NoopAction("VPS check", Task.Priority.NORMAL_BEFORE));

		final EditText servicesEdit = (EditText) dialogView.findViewById(R.id.editTextServices);

		// These are parallel lists: namesList at index i is the channel name for refsList at index
		// i. Both are captured by the listeners below.
		final List<EpgItem> items = AppSettings.getInstanceWithContext(this.getHostActivity()).getAllServices();
		final List<String> namesList = new ArrayList<String>();
		final List<String> refsList = new ArrayList<String>();

		for (EpgItem i : items) {
			namesList.add(i.channelName);
			refsList.add(i.getServiceRef());
		}

		// Focus and click both open the picker, preselecting the saved VPS refs. The click handler
		// acts only when the field already has focus, so the first tap goes through the focus
		// listener and later taps through the click listener.
		servicesEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					servicesEdit.getText().toString();
					VpsDialog.this.openServicePicker(R.id.editTextServices, namesList, refsList, AppSettings.getInstanceWithContext(getHostActivity()).getVpsServices(), 1);
				}
			}
		});

		servicesEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v.hasFocus()) {
					servicesEdit.getText().toString();
					VpsDialog.this.openServicePicker(R.id.editTextServices, namesList, refsList, AppSettings.getInstanceWithContext(getHostActivity()).getVpsServices(), 1);
				}
			}
		});

		// Setting the input type to TYPE_NULL on touch stops the soft keyboard from editing the
		// field. Returning false lets the focus and click handling still run.
		servicesEdit.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				servicesEdit.setInputType(InputType.TYPE_NULL);
				return false;
			}
		});

		List<String> vpsRefs = AppSettings.getInstanceWithContext(this.getHostActivity()).getVpsServices();

		List<String> serviceNames = new ArrayList<String>();
		// Each saved ref is shown by its channel name when it is found in refsList. Otherwise the
		// raw ref is shown, for example for a service that is no longer listed.
		for (String vps : vpsRefs) {
			if (refsList.contains(vps))
				vps = namesList.get(refsList.indexOf(vps));

			serviceNames.add(vps);
		}

		servicesEdit.setText(AppSettings.joinWithSlash(serviceNames));

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getHostActivity(),
				AppSettings.getInstanceWithContext(this.getHostActivity()).getAlertDialogTheme());
		builder.setTitle(R.string.vps_check).setView(dialogView).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				// Set vps to timer
				if (timerFragment != null) {
					// From the timer editor, the preference is written and the editor's VPS switch
					// is set to the same value.
					ProfilePreferences.initialize(DreamFragment.mainActivity).setBooleanPref("check_timer_vps", vpsEnabled);
					Switch switchVPS = (Switch) timerFragment.rootView.findViewById(R.id.switchVPS);
					switchVPS.setChecked(vpsEnabled);
				} else
					ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_timer_vps", vpsEnabled);

			}
		});

		return builder.create();
	}

	@Override
	public void onDestroy() {
		// Pairs with addPropertyListener in the constructor.
		AppSettings.getInstanceWithContext(getHostActivity()).listeners.remove(this);
		super.onDestroy();
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		if ("VPS_CHECK".equals(evt.getPropertyName())) {
			// UI changes are posted to the host activity's UI thread, so the event can be
			// delivered from any thread.
			getHostActivity().runOnUiThread(new Runnable() {
				public void run() {

					// Skips events that arrive before onCreateDialog has inflated the view.
					if (dialogView == null)
						return;

					TextView textViewDesc = (TextView) dialogView.findViewById(R.id.textViewDesc);
					TableRow tableRowWait = (TableRow) dialogView.findViewById(R.id.tableRowWait);
					TableRow tableRowProgessbar = (TableRow) dialogView.findViewById(R.id.tableRowProgessbar);
					TableRow tableRowServices = (TableRow) dialogView.findViewById(R.id.tableRowServices);
					TableRow tableRowServicesEdit = (TableRow) dialogView.findViewById(R.id.tableRowServicesEdit);

					// The new value must be a Boolean, and a null value would throw on unboxing.
					// True shows the services rows and enables VPS; false shows the error text. In
					// both cases the wait and progress rows are hidden.
					if ((Boolean) evt.getNewValue()) {
						textViewDesc.setText(R.string.vps_setup_desc);
						vpsEnabled = true;
						tableRowServices.setVisibility(View.VISIBLE);
						tableRowServicesEdit.setVisibility(View.VISIBLE);
					} else {
						textViewDesc.setText(R.string.vps_setup_error);
						vpsEnabled = false;
					}

					tableRowWait.setVisibility(View.GONE);
					tableRowProgessbar.setVisibility(View.GONE);

				}
			});

		}
	}

}

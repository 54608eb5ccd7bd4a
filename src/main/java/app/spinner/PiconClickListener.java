/*
 * Handles a tap on a picon button. When the adapter loads picons, it starts a stream check, either
 * against a device chosen from the drawer position or through the default check. Otherwise it
 * queues a high-priority ZapAction. Both paths record the channel as selected and redraw the grid
 * so the highlight moves.
 */
package app.spinner;

import android.view.View;

import app.billing.MainActivity;
import app.billing.ProfilePreferences;
import app.data.EpgItem;
import app.enigma2.AppSettings;
import app.task.Task;
import app.task.TaskManager;
import app.task.ZapAction;
import app.util.MessageUtils;

public class PiconClickListener implements View.OnClickListener {

	public final PiconAdapter adapter;

	public final EpgItem channel;

	public PiconClickListener(final PiconAdapter adapter, final EpgItem channel) {
		this.adapter = adapter;
		this.channel = channel;
	}

	@Override
	public void onClick(final View view) {
		if (adapter.loadPicons) {
			// Drawer index 2 maps to the first device listed in "DEVICES_INSTALLED", 3 to the
			// second, and so on. With "a;b", index 3 picks "b", while index 4 falls back to
			// "Unknown".
			if (MainActivity.drawerItemIndex > 1) {
				final AppSettings settings = AppSettings.getInstanceWithContext(adapter.activity);
				final AppSettings deviceSettings = AppSettings.getInstanceWithContext(adapter.activity);
				// Drawer entries after the first two are the installed devices
				final int deviceIndex = MainActivity.drawerItemIndex - 2;
				final String[] devices = ProfilePreferences.initialize(deviceSettings.activity)
						.getStringPref("DEVICES_INSTALLED", "").split(";");
				settings.startStreamCheck(channel, adapter.activity, false,
						devices.length > deviceIndex ? devices[deviceIndex] : "Unknown", null, true);
			} else {
				AppSettings.getInstanceWithContext(adapter.activity).startDefaultStreamCheck(channel, adapter.activity);
			}
			// The selection is recorded after the check starts; redrawing the grid moves the
			// active background to this channel.
			PiconAdapter.selectedId = channel.getServiceRef();
			adapter.gridView.invalidateViews();
		} else {
			PiconAdapter.selectedId = channel.getServiceRef();
			adapter.gridView.invalidateViews();
			// The task label is "Zap to " followed by the channel description.
			TaskManager.getInstance(adapter.activity).addTask(
					new ZapAction(MessageUtils.startBuilder("Zap to ").append(channel.description).toString(), Task.Priority.HIGH, channel));
		}
	}

}

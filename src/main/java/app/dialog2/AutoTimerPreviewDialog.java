/*
 * Shows a preview list of the events an auto-timer search would match and, on save, queues a task
 * that adds or changes that auto-timer. The caller fills timer, originalTimer, adding and
 * searchEvent through the setters before the dialog is created, because onCreateDialog hands them
 * to the list adapter and to the save handler. The dialog registers as a property listener on the
 * shared AppSettings when it is created and unregisters in onDestroyView. While it is registered,
 * AUTOTIMER_PREVIEW_COUNT events rewrite the title with the match count.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.billing.MainActivity;
import app.billing.ProfilePreferences;
import app.autotimer.edit.AutoTimerPreviewAdapter;
import app.autotimer.edit.PendingState;
import app.autotimer.edit.SearchCriteria;
import app.data.ServerInfo;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.task.AutoTimerChangeTask;
import app.task.AutoTimerTask;
import app.task.Task;
import app.task.TaskManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class AutoTimerPreviewDialog extends ActivityDialogFragment implements PropertyChangeListener {

	/**
	 * Criteria being previewed; the adapter and either queued task receive it.
	 */
	public SearchCriteria timer;
	/**
	 * Criteria as they were before editing; only the change task uses them, when adding is false.
	 */
	public SearchCriteria originalTimer;
	public boolean adding = false;

	public PendingState searchEvent;

	/**
	 * Kept in a field so that propertyChange can retitle the dialog after it is shown.
	 */
	public AlertDialog previewDialog;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Registered before the dialog exists, so previewDialog must be assigned below before any
		// count event is handled.
		AppSettings.getInstanceWithContext(getHostActivity()).addPropertyListener(this);
		LayoutInflater inflater = LayoutInflater.from(getHostActivity());
		final View contentView = inflater.inflate(de.zenrotec.tvh.player.R.layout.fragment_preview, null);

		final ListView listView = (ListView) contentView.findViewById(R.id.ListViewSearch);
		String[] permanentlyDeletedTimerToSearchFor = {};

		TextView empty = (TextView) contentView.findViewById(R.id.textViewSearchEmpty);

		AutoTimerPreviewAdapter timeradapter;
		// Data flows in through the two contexts, the row layout, searchEvent, the list view,
		// timer and the empty view; the remaining arguments are empty, null or zero.
		listView.setAdapter(timeradapter = new AutoTimerPreviewAdapter(getHostActivity(), R.layout.listitem_event_search,
				null, permanentlyDeletedTimerToSearchFor,
				new int[]{}, 0, getHostActivity(), searchEvent, listView, timer, empty,
				"AutoTimerPreview", null, 0));

		// The loading text stays visible as the empty view until the list has rows.
		if (empty != null) {
			empty.setText(getHostActivity().getString(R.string.loading_data));
			listView.setEmptyView(empty);
		}

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		previewDialog = (AlertDialog) new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme())
				.setTitle(getString(de.zenrotec.tvh.player.R.string.autotimer_preview_title))
				.setView(contentView)
				.setCancelable(true)
				.setPositiveButton(de.zenrotec.tvh.player.R.string.autotimer_preview_save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Task.Priority priority = Task.Priority.NORMAL;
						// Saving only goes ahead when isVersionOne is false; otherwise the user is
						// sent back, the dialog is cancelled and a nag-screen event is fired
						// instead.
						if (!AppSettings.getInstanceWithContext(getHostActivity()).isVersionOne()) {
							// When licenseCheckEnabled is set, a stored boolean under the resolved
							// key must be true; if it is false, the same back, cancel and nag path
							// runs and no task is queued.
							if (AppSettings.licenseCheckEnabled) {
								ProfilePreferences profileManager = ProfilePreferences.initialize(AutoTimerPreviewDialog.this.getHostActivity());

								String prefKey = "564E6916225CB52D17A77B9D2C58AF65CC773271B44BB895A3F286FADD8A40611F60EB6278802A19880BBD421E440BB9";
								prefKey = profileManager.resolveKey(prefKey);

								if (!profileManager.getPrefs().getBoolean(prefKey, false)) {
									((MainActivity) AutoTimerPreviewDialog.this.getHostActivity()).handleBack();
									dialog.cancel();
									AppSettings.getInstanceWithContext(getHostActivity()).firePropertyChange("SHOW_NAG_SCREEN_AUTOTIMER", null);
									return;
								}
							}
							// Rejects a server whose ip text contains OWIF with a version starting
							// 0.1. or 0.2., except 0.2.9. For example, "OWIF 0.2.5" trims to 0.2.5
							// and fires the _OPENWEBIF nag without queuing anything, while "OWIF
							// 0.2.9" goes on to queue.
							boolean isVu = false;
							if (Enigma2Client.getInstance().settings != null) {
								ServerInfo info = Enigma2Client.getInstance().settings;
								if (info.ip != null && info.ip.toUpperCase().contains("OWIF")) {
									String versionText = info.ip.replace("OWIF", "").trim();
									if (!versionText.equals("0.2.9") && (versionText.startsWith("0.2.") || versionText.startsWith("0.1."))) {
										isVu = true;
									}
								}
								if (isVu) {
									AppSettings.getInstanceWithContext(getHostActivity()).firePropertyChange("SHOW_NAG_SCREEN_AUTOTIMER_OPENWEBIF", null);
									return;
								}
							}
							// adding decides between creating a new auto-timer and changing the
							// one described by originalTimer.
							if (adding) {
								TaskManager.getInstance(getHostActivity()).addTask(new AutoTimerTask("Add autotimer", priority,
										timer));
							} else {
								TaskManager.getInstance(getHostActivity()).addTask(new AutoTimerChangeTask("Change autotimer", priority,
										timer, originalTimer));
							}
							((MainActivity) AutoTimerPreviewDialog.this.getHostActivity()).handleBack();
							dialog.cancel();
						} else {
							((MainActivity) AutoTimerPreviewDialog.this.getHostActivity()).handleBack();
							dialog.cancel();
							AppSettings.getInstanceWithContext(getHostActivity()).firePropertyChange("SHOW_NAG_SCREEN_AUTOTIMER", null);
						}
					}
				})
				.setNegativeButton(de.zenrotec.tvh.player.R.string.autotimer_preview_back, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).create();

		return previewDialog;
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onCreateDialog, so count events stop reaching a dialog
		// whose view is gone.
		AppSettings.getInstanceWithContext(getHostActivity()).listeners.remove(this);
		super.onDestroyView();
	}

	public void setTimer(SearchCriteria timer) {
		this.timer = timer;
	}

	/**
	 * The argument must really be a PendingState, otherwise the cast throws ClassCastException.
	 */
	public void setSearchEvent(DreamFragment searchEvent) {
		this.searchEvent = (PendingState) searchEvent;
	}

	public void setAdding(boolean adding) {
		this.adding = adding;
	}

	public void setOriginalTimer(SearchCriteria originalTimer) {
		this.originalTimer = originalTimer;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		// Property events may come from a non-UI thread, so the title change is posted with
		// runOnUiThread; a new value of 12 gives "<preview title> (12)".
		if ("AUTOTIMER_PREVIEW_COUNT".equals(event.getPropertyName())) {

			getHostActivity().runOnUiThread(new Runnable() {
				public void run() {
					previewDialog.setTitle(getHostActivity().getString(de.zenrotec.tvh.player.R.string.autotimer_preview_title) + " (" + event.getNewValue() + ")");
				}
			});

		}

	}

}

/*
 * Builds a popup dialog for one Program: its channel name is the title and its description is the
 * body. A toolbar carries a close icon, and both that icon and a tap on the toolbar itself dismiss
 * the dialog. The toolbar menu is inflated and then adjusted for this event by
 * EpgCursorAdapter.updateMenu. The event field must be set before the dialog is created, because
 * it is dereferenced without a null check.
 */
package app.dialog2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.data.Program;
import app.epg.list.EpgCursorAdapter;
import de.zenrotec.tvh.player.R;

public class EventPopupDialog extends ActivityDialogFragment
{
	public Program event;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The view is inflated with no parent because it goes into the AlertDialog through
		// setView, not into an existing container.
		View v = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_eventpopup, null);

		// Use the Builder class for convenient dialog construction

		AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Event).setView(v).setCancelable(true);

		// Create the AlertDialog object and return it
		AlertDialog alertDialog = builder.create();

		TextView textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);

		// A null channel name falls back to an empty title instead of being passed to the
		// TextView.
		if (event.getChannelName() != null)
		{
			textViewTitle.setText(event.getChannelName());
		}
		else
		{
			textViewTitle.setText("");
		}

		TextView textViewDesc = (TextView) v.findViewById(R.id.textViewDesc);
		textViewDesc.setText(event.getDescription());

		Toolbar toolbar = v.findViewById(R.id.toolbar);

		toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
		toolbar.setNavigationOnClickListener(new DismissClickListener(this));

		// Menu item taps are passed to a MenuItemClickRelay built around this dialog; the listener
		// is in place before any menu exists.
		toolbar.setOnMenuItemClickListener(new MenuItemClickRelay(this));
		toolbar.inflateMenu(R.menu.menu_actionbar_baseepg_popup);

		// Taps on the toolbar body, not only on its close icon, also dismiss the dialog.
		toolbar.setOnClickListener(new DismissClickListener(this));

		// This runs after inflateMenu, because updateMenu works on the items already present in
		// toolbar.getMenu().
		EpgCursorAdapter.updateMenu(this, event, toolbar.getMenu(), getHostActivity(), null);

		return alertDialog;
	}
}

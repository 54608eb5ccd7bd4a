/*
 * Shows the timers that conflict with the program in prg as a RecyclerView list, with Try again
 * and Cancel buttons. When hasIgnoreOption is set it also shows a hint text and an ignore button.
 * The adapter comes from TimerTabsFragment.createAdapter, tagged "TimerConflict" and given prg.
 * While open, the dialog listens on AppSettings and rebuilds the adapter on each
 * TIMER_STATE_CHANGED, so the list follows timer changes; it unregisters in onDismiss. prg and
 * hasIgnoreOption must be set before the dialog is created.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import de.zenrotec.tvh.player.R;

import app.data.Program;
import app.enigma2.AppSettings;
import app.epg.list.ListDividerDecoration;
import app.timer.edit.TimerTabsFragment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

@SuppressWarnings("deprecation")
public class TimerConflictDialog extends ActivityDialogFragment implements PropertyChangeListener {

    /**
     * Passed as the second createAdapter argument in both onCreateDialog and propertyChange.
     */
    public static final int DEFAULT_VALUE = 0;

    public View view;

    public RecyclerView listView;

    public RecyclerView.Adapter adapter;

    public Program prg;

    /**
     * When true, the dialog shows the conflict hint text and a neutral ignore button.
     */
    public boolean hasIgnoreOption = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppSettings.getInstanceWithContext(getHostActivity()).addPropertyListener(this);

        final LayoutInflater factory = LayoutInflater.from(getHostActivity());

        view = factory.inflate(R.layout.fragment_timerconflict_view, null);

        if (hasIgnoreOption) {
            TextView tvConflictHint = view.findViewById(R.id.textViewTimerConflict);
            tvConflictHint.setText(R.string.timer_conflict_hint);
        }

        listView = view.findViewById(R.id.ListViewTimerConflict);
        adapter = TimerTabsFragment.createAdapter(listView, DEFAULT_VALUE, R.layout.listitem_timerconflict, false, getActivity(), null, null, 0, "TimerConflict", true, null, prg, null);

        if (listView != null) {
            listView.setAdapter(adapter);

            // setAdapter runs both before and after the layout manager is set, each time with the
            // same adapter.
            StatefulLayoutManager llm = new StatefulLayoutManager(getActivity());
            listView.setLayoutManager(llm);
            listView.setAdapter(adapter);
            listView.setHasFixedSize(false);
            listView.setItemAnimator(null);

            // A divider decoration is added only if the list has none yet.
            if (listView.getItemDecorationCount() == 0) {
                listView.addItemDecoration(new ListDividerDecoration(listView.getContext(), 1));
            }
        }

        // Try again goes to AddTimerConfirmListener with this dialog; Cancel uses the shared
        // DismissListener.INSTANCE.
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme()).setTitle(R.string.timer_conflict_detected).setView(
                view).setCancelable(true).setPositiveButton(R.string.try_again, new AddTimerConfirmListener(this)).setNegativeButton(R.string.cancel,
                        DismissListener.INSTANCE);

        if (hasIgnoreOption) {
            builder.setNeutralButton(R.string.conflict_ignore, new AddTimerClickListener(this));
        }

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unregistering before super.onDismiss stops timer events from rebuilding the list once
        // the dialog is closing.
        AppSettings.getInstanceWithContext(getHostActivity()).listeners.remove(this);

        super.onDismiss(dialog);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if ("TIMER_STATE_CHANGED".equals(event.getPropertyName())) {
            // The adapter is rebuilt only if one already exists, which means onCreateDialog has
            // run.
            if (adapter != null) {

                adapter = TimerTabsFragment.createAdapter(listView, DEFAULT_VALUE, R.layout.listitem_timerconflict, false, getActivity(), null, null, 0, "TimerConflict", true, null,
                        prg, null);

                // The list is looked up again from view and stays null when view is null, in which
                // case the new adapter is not attached.
                listView = null;
                if (view != null) {
                    listView = view.findViewById(R.id.ListViewTimerConflict);
                }

                if (listView != null) {
                    listView.setAdapter(adapter);
                }
            }
        }
    }
}

/*
 * Bottom sheet listing time options in a RecyclerView; the caller sets the four public fields
 * before showing it, and onCreateView passes them to a TimeSelectionAdapter.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import de.zenrotec.tvh.player.R;

import app.dialog.DreamFragment;

public class TimeSelectionSheet extends BottomSheetDialogFragment {

    /**
     * Read only in onCreateView, so changes made after the view is built do not reach the list.
     */
    public boolean singleSelect;
    public CharSequence label;
    public String selectedTime;
    public DreamFragment timeOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bottom_sheet_time, container, false /* attachToRoot */);

        final RecyclerView mListView = v.findViewById(R.id.ListViewTime);

        // The adapter receives the list itself along with the options, current selection, label
        // and single-select flag.
        TimeSelectionAdapter adapter = new TimeSelectionAdapter(getActivity(), R.layout.listitem_time_selection, mListView, null, null, 0, timeOptions, selectedTime, label, singleSelect);

        mListView.setLayoutManager(new StatefulLayoutManager(getActivity()));
        mListView.setAdapter(adapter);

        // The guard keeps the list at a single vertical divider decoration.
        if (mListView.getItemDecorationCount() == 0) {
            mListView.addItemDecoration(new DividerItemDecoration(
                    mListView.getContext(), DividerItemDecoration.VERTICAL));
        }

        return v;
    }
}

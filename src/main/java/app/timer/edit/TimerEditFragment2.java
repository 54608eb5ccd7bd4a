/*
 * Timer editor variant with offset labels and a recording-profile picker. populateFields runs the
 * inherited setup steps in order, seeds the shared cachedTimer paddings for new timers only, draws
 * the offset labels, and then attaches the offset dialogs. setupLocation shows the DVR config
 * matching the timer's extra and opens a single-choice list. Taps on that list go to
 * ProfileSelectListener, which writes selectedPosition; ProfileConfirmListener reads it on OK, so
 * selectedPosition is the state shared between the two.
 */
package app.timer.edit;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.api.json.handlers.NameValue;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class TimerEditFragment2 extends TimerEditFragment {

    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public void populateFields() {
        setupTitle();
        loadEventDetails();
        setupTimerState();
        setupTimes();
        setupService();
        setupLocation();
        // Only a new timer takes the profile preferences timer_before and timer_after, defaulting
        // to 2 and 7 when unset. An existing timer keeps its cached paddings, including null ones.
        if (isNewTimer) {
            cachedTimer.startPadding = ProfilePreferences.initialize(mainActivity).getIntPref("timer_before", 2);
            cachedTimer.endPadding = ProfilePreferences.initialize(mainActivity).getIntPref("timer_after", 7);
        }
        // This must run after the paddings are seeded, or the labels would show the values from
        // before seeding.
        updateOffsetLabels();
        // Set click listeners
        findTextView(R.id.textViewOffsetBefore).setOnClickListener(new BeforeOffsetClickListener(this));
        findTextView(R.id.textViewOffsetAfter).setOnClickListener(new AfterOffsetClickListener(this));
        setupViewPager();
    }

    /**
     * Called from populateFields and from both offset listeners after every change. A null padding
     * shows the matching "no offset" string; otherwise the number follows the offset label after a
     * space, so startPadding 2 gives the before label plus " 2".
     */
    public final void updateOffsetLabels() {
        if (cachedTimer.startPadding == null) {
            findTextView(R.id.textViewOffsetBefore).setText(R.string.autotimer_no_offset_before);
        } else {
            findTextView(R.id.textViewOffsetBefore).setText(getString(R.string.autotimer_offset_before) + " " + cachedTimer.startPadding);
        }
        if (cachedTimer.endPadding == null) {
            findTextView(R.id.textViewOffsetAfter).setText(R.string.autotimer_no_offset_after);
        } else {
            findTextView(R.id.textViewOffsetAfter).setText(getString(R.string.autotimer_offset_after) + " " + cachedTimer.endPadding);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is stored in rootView as well as returned.
        rootView = inflater.inflate(R.layout.fragment_timer_edit_tvh, container, false);
        return rootView;
    }

    @Override
    public void setupLocation() {
        // Shows the DVR config name for the timer's extra (config_name), or the default label when no config
        // matches.
        TextView textDirectory = findTextView(R.id.textViewLocation);
        String srcUri = getTimer().extra;
        textDirectory.setText(R.string.location_default_long);
        // Slashes are stripped before matching, so "/abc/" is compared as "abc"; a null extra
        // matches nothing.
        String dvrSource = srcUri != null ? srcUri.replace("/", "") : null;

        // In each DVRCONFIG entry, name is the key compared with the stripped extra, and value is
        // the display text shown to the user.
        List<NameValue> listDVR = AppSettings.getInstanceWithContext(DreamFragment.mainActivity).database.getKeyValues("DVRCONFIG");

        for (NameValue m : listDVR) {
            if (m.name.equals(dvrSource)) {
                textDirectory.setText(m.value);
                break;
            }
        }
        // The stripped extra is copied into a final local so the click lambda can read it when the
        // dialog opens later.
        final String currentlocation = dvrSource;

        // Set recording profile
        textDirectory.setOnClickListener(v -> {
            // The config list is reread on every tap, so entries changed since the fragment opened
            // are offered.
            List<NameValue> listDVR1 = AppSettings.getInstanceWithContext(DreamFragment.mainActivity).database.getKeyValues("DVRCONFIG");
            final List<String> values = new ArrayList<>();
            final List<String> names = new ArrayList<>();
            // names and values are filled in parallel, so index i in one list belongs to index i
            // in the other; ProfileConfirmListener depends on this.
            int i = 0;

            // Preselects the entry whose name equals the current location; with no match
            // selectedPosition keeps its earlier value.
            for (NameValue m : listDVR1) {
                names.add(m.value);
                values.add(m.name);
                if (m.name.equals(currentlocation))
                    selectedPosition = i;
                i++;
            }

            String[] namesArray = names.toArray(new String[0]);
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());
            builderSingle.setTitle(getString(R.string.recording_profile));

            // Cancel applies nothing, but taps made before it have already moved selectedPosition
            // through ProfileSelectListener.
            builderSingle.setNegativeButton(R.string.cancel, null);
            // Confirm choice
            builderSingle.setPositiveButton(R.string.ok, new ProfileConfirmListener(this, values, names));

            // The preselected row is selectedPosition as set by the loop above, or as left from an
            // earlier dialog when nothing matched.
            builderSingle.setSingleChoiceItems(namesArray, selectedPosition,
                    new ProfileSelectListener(this));

            Dialog dg1 = builderSingle.create();

            // If showing fails, the exception is dropped and the location stays as shown.
            try {
                dg1.show();
            } catch (Exception ignored) {

            }

        });

    }

}

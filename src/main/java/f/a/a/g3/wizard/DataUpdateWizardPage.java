/*
 * Wizard page that edits the automatic data-update settings: an on/off checkbox, a daily update
 * time and two spinners whose positions map to the pref_zapbefore_value and
 * pref_updateinterval_value arrays. onViewReady fills the controls from ProfilePreferences and
 * stores the view in the static rootView, which allowsBack and allowsSwipe read later, so they can
 * only run after onViewReady. allowsBack saves all four values and then either moves on or, when
 * updates are off, asks first through a dialog. The time field opens a TimePickerFragment, and the
 * chosen time comes back through onTimeChosen.
 */
package f.a.a.g3.wizard;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.heinrichreimersoftware.materialintro.view.FadeableViewPager;

import app.billing.ProfilePreferences;
import app.database.DatabaseHelper;
import app.dialog.TimeCallback;
import app.dialog.TimePickerFragment;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.ui.base.BaseFragment;

import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import org.apache.commons.lang3.time.DateUtils;

public class DataUpdateWizardPage extends BaseFragment implements PropertyChangeListener, TimeCallback {
    /**
     * Static, so it holds the view of the most recently created page and is shared by every
     * instance.
     */
    public static View rootView;

    @Override
    public void onTimeChosen(Date selectedTime, int dialogID) {
        // dialogID is the EditText's view id passed to showTimePicker, so the chosen time is
        // written back into that field, formatted with the same pattern that allowsBack parses.
        EditText eText = (EditText) rootView.findViewById(dialogID);

        eText.setText(DatabaseHelper.getTimeFormat().format(selectedTime));
    }

    @Override
    public boolean allowsBack() {
        // Always returns false; moving to another slide is done here, through showNextSlide or the
        // dialog's yes button.
        String[] zapBeforeValues = this.getResourcesSafe().getStringArray(R.array.pref_zapbefore_value);
        String[] updateIntervalValues = this.getResourcesSafe().getStringArray(R.array.pref_updateinterval_value);
        final EditText editTextWizardTime = (EditText) rootView.findViewById(R.id.editTextWizardTime);
        Spinner spinnerWizardInterval = (Spinner) rootView.findViewById(R.id.spinner_wizard_interval);
        Spinner spinnerWizardZapBefore = (Spinner) rootView.findViewById(R.id.spinner_wizard_zapbefore);
        CheckBox checkBoxWizardDataUpdate = (CheckBox) rootView.findViewById(R.id.checkBoxWizardDataUpdate);

        ProfilePreferences.initialize(this.getWizardActivity()).setBooleanPref("check_dataupdate", checkBoxWizardDataUpdate.isChecked());
        // Spinner positions index the value arrays, so each spinner must list exactly as many
        // entries as its value array; position 2 saves the third value.
        ProfilePreferences.initialize(this.getWizardActivity()).setStringPref("zap_before", zapBeforeValues[spinnerWizardZapBefore.getSelectedItemPosition()]);
        ProfilePreferences.initialize(this.getWizardActivity()).setStringPref("update_interval", updateIntervalValues[spinnerWizardInterval.getSelectedItemPosition()]);

        try {
            // If the text does not match the time format, the ParseException is ignored and
            // update_time keeps its previous value.
            Date date = DateUtils.parseDate(editTextWizardTime.getText().toString(), DatabaseHelper.getTimeFormat().getPattern());

            long v = date.getTime();
            ProfilePreferences.initialize(this.getWizardActivity()).setLongPref("update_time", v);
        } catch (ParseException pe) {
        }

        // With updates off the user is asked first; answering no leaves the page where it is.
        if (!checkBoxWizardDataUpdate.isChecked()) {
            // Building an Alert Dialog
            AppSettings.getInstanceWithContext(this.getWizardActivity());
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);

            alertDialogBuilder.setTitle(R.string.update_recommended);
            // Setting Dialog Message
            alertDialogBuilder.setMessage(R.string.update_recommended_msg);

            // Setting OK/yes Button
            alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    editTextWizardTime.setOnFocusChangeListener(null);
                    editTextWizardTime.setOnClickListener(null);
                    FadeableViewPager viewPager = (FadeableViewPager) getWizardActivityOrNew().findViewById(R.id.mi_pager);

                    if (viewPager != null) {
                        // Adds two to the shared slideIndex and shows that slide, jumping past the
                        // next one: from index 4 the pager goes to 6. Swiping right is then turned
                        // off on the pager.
                        viewPager.setCurrentItem(WizardActivityMaterial.slideIndex = WizardActivityMaterial.slideIndex + 2);
                        viewPager.setSwipeRightEnabled(false);
                    }
                }
            });

            // Setting cancel button
            alertDialogBuilder.setNegativeButton(R.string.no, null);

            // Showing Alert Message
            final AlertDialog dialog = alertDialogBuilder.create();
            try {
                dialog.show();
            } catch (Exception e) {
            }
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppSettings.getInstanceWithContext(this.getWizardActivity());
                this.getWizardActivity();
            }

            // With updates on, the next slide is shown at once.
            this.getWizardActivityOrNew().showNextSlide();
        }

        // The time field's listeners are cleared when the page is left; with updates off that
        // happens only on "yes" in the dialog. Only onViewReady sets them again.
        if (checkBoxWizardDataUpdate.isChecked()) {
            editTextWizardTime.setOnFocusChangeListener(null);
            editTextWizardTime.setOnClickListener(null);
        }

        return false;
    }

    @Override
    public boolean allowsSwipe() {
        // Swiping away also clears the time field's listeners, and the swipe is always allowed.
        EditText editTextWizardTime = (EditText) rootView.findViewById(R.id.editTextWizardTime);
        editTextWizardTime.setOnFocusChangeListener(null);
        editTextWizardTime.setOnClickListener(null);

        return true;
    }

    /**
     * Opens a time picker preset from dateString; dialogID serves both as the fragment tag and as
     * the field id handed back to onTimeChosen.
     */
    public void showTimePicker(String dateString, int dialogID) {
        TimePickerFragment newFragment = new TimePickerFragment();
        AppSettings.getInstanceWithContext(this.getWizardActivity());
        newFragment.setStyle(TimePickerFragment.STYLE_NO_TITLE, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
        newFragment.callback = this;
        newFragment.parseTime(dateString);
        newFragment.show(this.getWizardActivity().getFragmentManager(), Integer.valueOf(dialogID).toString());
    }

    @Override
    public void onViewReady(View view) {
        // This registration is undone in onDestroyView; propertyChange itself does nothing.
        AppSettings.getInstanceWithContext(this.getWizardActivity()).addPropertyListener(this);
        Enigma2Client.getInstance().resources = this.getResourcesSafe();

        rootView = view;

        final EditText editTextWizardTime = (EditText) view.findViewById(R.id.editTextWizardTime);
        final Spinner spinnerWizardInterval = (Spinner) view.findViewById(R.id.spinner_wizard_interval);
        final Spinner spinnerWizardZapBefore = (Spinner) view.findViewById(R.id.spinner_wizard_zapbefore);
        final CheckBox checkBoxWizardDataUpdate = (CheckBox) view.findViewById(R.id.checkBoxWizardDataUpdate);

        String[] zapBeforeValues = this.getResourcesSafe().getStringArray(R.array.pref_zapbefore_value);
        String[] updateIntervalValues = this.getResourcesSafe().getStringArray(R.array.pref_updateinterval_value);

        ProfilePreferences timePrefs = ProfilePreferences.initialize(this.getWizardActivity());
        String timeKey = timePrefs.resolveKey("update_time");
        // A stored 0, which is also the default when no time was saved, means there is no time
        // yet.
        long v = timePrefs.getPrefs().getLong(timeKey, 0L);

        // Without a saved time, the field shows midnight in 24-hour locales and 11:00 PM
        // otherwise.
        if (v == 0) {
            if (DateFormat.is24HourFormat(this.getWizardActivity()))
                editTextWizardTime.setText("00:00");
            else
                editTextWizardTime.setText("11:00 PM");
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(v);
            editTextWizardTime.setText(DatabaseHelper.getTimeFormat().format(cal.getTime()));
        }

        String zapBefore = ProfilePreferences.initialize(this.getWizardActivity()).getStringPref("zap_before", "");
        boolean zapBeforEnabled = false;
        int zapBeforeIndex = 0;
        // Finds the position of the saved value in the value array; an unsaved value (empty
        // default) or one not in the array leaves position 0. With values {"0","5","10"} and "10"
        // saved, the spinner selects position 2.
        for (int i = 0; i < zapBeforeValues.length; i++) {
            if (zapBeforeValues[i].equals(zapBefore)) {
                zapBeforEnabled = true;
                zapBeforeIndex = i;
                break;
            }
        }
        if (!zapBeforEnabled)
            spinnerWizardZapBefore.setSelection(0);
        else
            spinnerWizardZapBefore.setSelection(zapBeforeIndex);

        String updateIntervalValue = ProfilePreferences.initialize(this.getWizardActivity()).getStringPref("update_interval", "");
        boolean updateIntervalEnabled = false;
        int updateIntervalIndex = 0;
        // Same lookup for the update interval; no match selects the first entry.
        for (int i = 0; i < updateIntervalValues.length; i++) {
            if (updateIntervalValues[i].equals(updateIntervalValue)) {
                updateIntervalEnabled = true;
                updateIntervalIndex = i;
                break;
            }
        }
        if (!updateIntervalEnabled)
            spinnerWizardInterval.setSelection(0);
        else
            spinnerWizardInterval.setSelection(updateIntervalIndex);

        ProfilePreferences prefs = ProfilePreferences.initialize(this.getWizardActivity());
        String key = prefs.resolveKey("check_dataupdate");
        SharedPreferences value = prefs.getPrefs();
        // Data updates default to on when nothing is stored.
        checkBoxWizardDataUpdate.setChecked(value.getBoolean(key, true));

        editTextWizardTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus opens the picker, and the click listener below acts only on a
                // field that is already focused. The tap that first focuses the field therefore
                // opens one picker, not two.
                if (hasFocus)
                    showTimePicker(editTextWizardTime.getText().toString().trim(), R.id.editTextWizardTime);
            }
        });

        editTextWizardTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.hasFocus())
                    showTimePicker(editTextWizardTime.getText().toString().trim(), R.id.editTextWizardTime);
            }
        });

        // Starts focus on the checkbox so that the time field, whose focus listener opens the
        // picker, is not focused when the page appears.
        checkBoxWizardDataUpdate.requestFocus();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }

    @Override
    public void onDestroyView() {
        // Removes the listener added in onViewReady, so AppSettings no longer lists this destroyed
        // page.
        AppSettings.getInstanceWithContext(this.getWizardActivity()).listeners.remove(this);
        super.onDestroyView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.wizard_05_dataupdate;
    }
}

/*
 * Asks whether to play a service or recorded file directly or to transcode it. Custom transcoding
 * parameters can be edited in the same dialog. The two radio buttons show or hide the settings
 * panel, and the spinners are preselected from profile preferences. The Stream button passes a
 * false transcode flag. The Transcode button first saves the parameters and then passes true. If
 * fileName is set, the work is queued as a StreamFailedTask through TaskManager; otherwise
 * AppSettings.startStream is called for serviceRef in bouquetIndex.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.EpgItem;
import app.data.Program;
import app.enigma2.AppSettings;
import app.task.StreamFailedTask;
import app.task.Task;
import app.task.TaskManager;

public class TranscodingDialog extends ActivityDialogFragment {

    /**
     * Used only for the live-stream path, that is, when fileName is null.
     */
    public EpgItem serviceRef;
    public int bouquetIndex;
    public boolean ignoreCache;
    public boolean playNow;
    /**
     * Null selects the live-service path; non-null selects the file task path for both buttons.
     */
    public String fileName = null;
    public String ownerName;
    public Program streamOptions;

    /**
     * The panel is shown or hidden entirely; GONE also removes its space from the layout.
     */
    public final void setTranscodingVisible(boolean visible, View dialogView) {
        if (visible) {
            dialogView.findViewById(R.id.transcoding_settings).setVisibility(View.VISIBLE);
        } else {
            dialogView.findViewById(R.id.transcoding_settings).setVisibility(View.GONE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme());
        LayoutInflater inflater = LayoutInflater.from(getHostActivity());
        View dialogView = inflater.inflate(R.layout.fragment_dialog_transcoding, null);

        final RadioButton settingCustom = dialogView.findViewById(R.id.radioButtonCustom);
        final Spinner mSpinnerFramerate = dialogView.findViewById(R.id.spinner_wizard_transcode_framerate);
        final Spinner mSpinnerBitrate = dialogView.findViewById(R.id.spinner_wizard_transcode_bitrate);
        final Spinner mSpinnerResolution = dialogView.findViewById(R.id.spinner_wizard_transcode_resolution);
        final Spinner mSpinnerCodec = dialogView.findViewById(R.id.spinner_wizard_transcode_codec);
        // When saving, the code uses a spinner's selected position as an index into these arrays.
        // The spinner entries must therefore be in the same order as these arrays.
        final String[] framerateValues = getSafeResources().getStringArray(R.array.pref_transcoding_framerate_value);
        final String[] bitrateValues = getSafeResources().getStringArray(R.array.pref_transcoding_bitrate_value);
        final String[] resolutions = getSafeResources().getStringArray(R.array.pref_transcoding_resolution);
        final String[] codecs = getSafeResources().getStringArray(R.array.pref_transcoding_codec);

        // The two radio buttons each drive the panel's visibility: custom shows it, and default
        // hides it when checked.
        settingCustom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTranscodingVisible(isChecked, dialogView);
            }
        });

        ((RadioButton) dialogView.findViewById(R.id.radioButtonDefault)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Inverted so that selecting the default hides the custom parameters.
                setTranscodingVisible(!isChecked, dialogView);

            }
        });


        // The radio state is restored from the stored flag, which defaults to off. The visibility
        // call is explicit, so the panel is correct even if the listener does not fire.
        if (ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("transcoding_params_enabled"), false)) {
            settingCustom.setChecked(true);
            setTranscodingVisible(true, dialogView);
        } else {
            settingCustom.setChecked(false);
            setTranscodingVisible(false, dialogView);
        }

        // The spinners are preselected only in custom mode. Otherwise they keep their layout
        // defaults until the user switches to custom.
        if (settingCustom.isChecked()) {
            // Load values from settings
            int frValue = ProfilePreferences.initialize(getHostActivity()).getIntPref("transcoding_framerate", 29970);   // NOSONAR
            boolean foundFramerate = false;
            int i;
            int frI = 0;
            for (i = 0; i < framerateValues.length; i++) {
                // The Integer is unboxed for ==, so this compares values, not references. A
                // non-numeric entry would throw NumberFormatException.
                if (Integer.valueOf(framerateValues[i]) == frValue) {
                    foundFramerate = true;
                    break;
                }
                frI++;
            }
            // If the stored value is not in the array, index 3 is selected, which requires at
            // least four entries.
            if (foundFramerate)
                mSpinnerFramerate.setSelection(frI);
            else
                mSpinnerFramerate.setSelection(3);


            // Resolution and codec are compared as exact, case-sensitive strings; an unmatched
            // value falls back to the first entry.
            String resValue = ProfilePreferences.initialize(getHostActivity()).getStringPref("transcoding_resolution", "1280x720");   // NOSONAR
            boolean foundRes = false;
            int resI = 0;
            for (i = 0; i < resolutions.length; i++) {
                if (resolutions[i].equals(resValue)) {
                    foundRes = true;
                    break;
                }
                resI++;
            }
            if (foundRes)
                mSpinnerResolution.setSelection(resI);
            else
                mSpinnerResolution.setSelection(0);

            String codecValue = ProfilePreferences.initialize(getHostActivity()).getStringPref("transcoding_codec", "Auto");   // NOSONAR
            boolean foundCodec = false;
            int codecI = 0;
            for (i = 0; i < codecs.length; i++) {
                if (codecs[i].equals(codecValue)) {
                    foundCodec = true;
                    break;
                }
                codecI++;
            }
            if (foundCodec)
                mSpinnerCodec.setSelection(codecI);
            else
                mSpinnerCodec.setSelection(0);

            // Bitrate uses the same lookup as framerate; an unmatched value falls back to index 5,
            // which requires at least six entries.
            int brValue = ProfilePreferences.initialize(getHostActivity()).getIntPref("transcoding_bitrate", 500000);   // NOSONAR
            boolean foundBitrate = false;
            int brI = 0;
            for (i = 0; i < bitrateValues.length; i++) {
                if (Integer.valueOf(bitrateValues[i]) == brValue) {
                    foundBitrate = true;
                    break;
                }
                brI++;
            }
            if (foundBitrate)
                mSpinnerBitrate.setSelection(brI);
            else
                mSpinnerBitrate.setSelection(5);
        }

        // Add action buttons
        builder.setTitle(R.string.stream_or_transcode).setView(dialogView).setCancelable(true).setPositiveButton(R.string.stream_or_transcode_stream,
                new DialogInterface.OnClickListener() {
                    // Streams without transcoding; the fourth argument, or the boolean task
                    // argument, is false here.
                    public void onClick(DialogInterface dialog, int whichButton) { // NOSONAR
                        if (fileName != null) {
                            TaskManager.getInstance(getHostActivity()).addTask(new StreamFailedTask("Stream file", Task.Priority.HIGH, fileName, false, ownerName, streamOptions));
                        } else {
                            AppSettings.getInstanceWithContext(getHostActivity()).startStream(
                                    getHostActivity(), bouquetIndex,
                                    serviceRef, false,
                                    ignoreCache, playNow,
                                    null, streamOptions);
                        }
                    }
                }).setNeutralButton(R.string.stream_or_transcode_transcode,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // The custom flag is always saved, but the four parameters are written
                        // only in custom mode. Switching back to the default keeps the last custom
                        // values stored.
                        ProfilePreferences.initialize(getHostActivity()).setBooleanPref("transcoding_params_enabled", settingCustom.isChecked());

                        if (settingCustom.isChecked()) {
                            // Framerate and bitrate are written with setStringPref, while loading
                            // above reads them with getIntPref.
                            ProfilePreferences.initialize(getHostActivity()).setStringPref("transcoding_framerate", framerateValues[mSpinnerFramerate.getSelectedItemPosition()]);
                            ProfilePreferences.initialize(getHostActivity()).setStringPref("transcoding_bitrate", bitrateValues[mSpinnerBitrate.getSelectedItemPosition()]);
                            ProfilePreferences.initialize(getHostActivity()).setStringPref("transcoding_resolution", resolutions[mSpinnerResolution.getSelectedItemPosition()]);
                            ProfilePreferences.initialize(getHostActivity()).setStringPref("transcoding_codec", codecs[mSpinnerCodec.getSelectedItemPosition()]);
                        }

                        // Same branching as the Stream button, but with the transcode flag set to
                        // true.
                        if (fileName != null) {
                            // Transcode streamed file
                            TaskManager.getInstance(getHostActivity()).addTask(new StreamFailedTask("Transcode file", Task.Priority.HIGH, fileName, true, ownerName, streamOptions));

                        } else {
                            // Transcode stream
                            AppSettings.getInstanceWithContext(getHostActivity()).startStream(
                                    getHostActivity(), bouquetIndex,
                                    serviceRef, true,
                                    ignoreCache, playNow,
                                    null, streamOptions);
                        }

                        // Closes the dialog explicitly after starting the transcode.
                        dialog.cancel();
                    }
                });

        return builder.create();
    }
}

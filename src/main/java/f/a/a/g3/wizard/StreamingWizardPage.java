/*
 * Loads a profile's streaming and transcoding settings from ProfilePreferences into a wizard form,
 * keeps the dependent rows shown or hidden in step with their checkboxes, and writes the form back
 * when allowsBack is called. On leaving, it cleans the host text, saves every field and starts
 * ConnectionCheckTask, which probes the service, movie and optional transcoding ports in the
 * background and then advances, finishes or stays with an error dialog. onViewReady must run
 * first, because it stores the static rootView that allowsBack and propertyChange read their
 * widgets from. The page listens to AppSettings property events and removes itself in
 * onDestroyView.
 */
package f.a.a.g3.wizard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.billing.ProfilePreferences;
import app.spinner.StreamingProfileSpinnerAdapter;
import app.api.json.handlers.NameValue;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.ui.base.BaseFragment;
import app.util.MessageUtils;

import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Wizard fragment for the streaming step; it implements PropertyChangeListener so AppSettings can
 * tell it when the profile list for the profile spinner has arrived.
 */
public class StreamingWizardPage extends BaseFragment implements PropertyChangeListener {

    /**
     * Set in onViewReady and read by allowsBack and propertyChange; being static, it holds the
     * view of whichever instance was created last.
     */
    public static View rootView;
    /**
     * Assigned only when alarmsDisabled and autoUpdateEnabled are both true; propertyChange
     * dereferences it, so that event relies on this branch having run.
     */
    public StreamingProfileSpinnerAdapter profileAdapter;
    /**
     * Never changed in this class, so it stays true; it gates the transcoding type row and the
     * HTTPS checkbox.
     */
    public boolean profileWizard = true;

    /**
     * Limits the HTTPS dialog to one showing per page instance, whether it is triggered by the
     * checkbox or by allowsBack.
     */
    public boolean httpsWarningShown = false;

    @Override
    public int getLayoutId() {
        return R.layout.wizard_04_streaming;
    }

    @Override
    public void onViewReady(View view) {
        rootView = view;
        // Hands the fragment's resources to the shared client instance before anything else on the
        // page uses it.
        Enigma2Client.getInstance().resources = getResourcesSafe();
        AppSettings.getInstanceWithContext(getWizardActivity()).addPropertyListener(this);

        // Display width that the port fields and transcoding spinners are sized from, at 40
        // percent each.
        final int wdth = getDisplayWidth();

        final EditText editText = view.findViewById(R.id.editTextWizardServer);
        EditText textView = view.findViewById(R.id.editTextWizardPortMovie);
        EditText textView2 = view.findViewById(R.id.editTextWizardPortService);

        CheckBox checkBox = view.findViewById(R.id.checkBoxWizardDisableForProfile);
        CheckBox checkBoxTranscoding = view.findViewById(R.id.checkBoxWizardTranscoding);
        final CheckBox checkBoxTranscodingParams = view.findViewById(R.id.checkBoxWizardTranscodingParams);
        final CheckBox checkBoxHttps = view.findViewById(R.id.checkBoxWizardHTTPS);
        final CheckBox checkBoxHttpsTranscoding = view.findViewById(R.id.checkBoxWizardHTTPSTranscoding);
        final CheckBox checkBoxStreamLogin = view.findViewById(R.id.checkBoxWizardStreamLogin);
        final CheckBox checkBoxTranscodeLogin = view.findViewById(R.id.checkBoxWizardTranscodeLogin);

        final EditText editTextTranscodingPort = view.findViewById(R.id.editTextWizardTranscodingPort);

        final TextView labelTranscodingBehaviour = view.findViewById(R.id.textViewTranscodingBehaviour);
        final TextView labelTranscodingPort = view.findViewById(R.id.textViewTranscodingPort);
        final TextView labelTranscodingType = view.findViewById(R.id.textViewTranscodingType);
        final TextView labelTranscodingFramerate = view.findViewById(R.id.textViewTranscodingFrames);
        final TextView labelTranscodingResolution = view.findViewById(R.id.textViewTranscodingResolution);
        final TextView labelTranscodingBitrate = view.findViewById(R.id.textViewTranscodingBitrate);
        final TextView labelTranscodingCodec = view.findViewById(R.id.textViewTranscodingCodec);

        final EditText edittextTranscodeUser = view.findViewById(R.id.editTextWizardTranscodeUser);
        final EditText edittextTranscodePassword = view.findViewById(R.id.editTextWizardTranscodePassword);

        final TextView textTranscodeUser = view.findViewById(R.id.textViewUsernameTranscode);
        final TextView textTranscodePassword = view.findViewById(R.id.textViewTranscodePassword);

        // This checkbox is always hidden here; the null check lets a layout that lacks the view
        // still load.
        if (checkBoxHttpsTranscoding != null) {
            checkBoxHttpsTranscoding.setVisibility(View.GONE);
        }

        AppSettings.getInstanceWithContext(getWizardActivity()).addPropertyListener(this);
        final Spinner streamingSpinner = view.findViewById(R.id.spinner_wizard_streamingapp);

        // build transcoding spinners
        final Spinner transcodingBehaviourSpinner = view.findViewById(R.id.spinner_wizard_transcode_options);
        final Spinner transcodingFramerateSpinner = view.findViewById(R.id.spinner_wizard_transcode_framerate);
        final Spinner transcodingBitrateSpinner = view.findViewById(R.id.spinner_wizard_transcode_bitrate);
        final Spinner transcodingResolutionSpinner = view.findViewById(R.id.spinner_wizard_transcode_resolution);
        final Spinner transcodingCodecSpinner = view.findViewById(R.id.spinner_wizard_transcode_codec);
        final Spinner transcodingTypeSpinner = view.findViewById(R.id.spinner_wizard_transcode_type);

        Spinner profileSpinner = view.findViewById(R.id.spinner_profile);

        // Get all defined values
        String[] streamingAppValues = getResourcesSafe().getStringArray(R.array.pref_streaming_value);
        String[] transcodingFramerateValues = getResourcesSafe().getStringArray(R.array.pref_transcoding_framerate_value);
        String[] transcodingBitrateValues = getResourcesSafe().getStringArray(R.array.pref_transcoding_bitrate_value);
        String[] transcodingResolutionValues = getResourcesSafe().getStringArray(R.array.pref_transcoding_resolution);
        String[] transcodingCodecValues = getResourcesSafe().getStringArray(R.array.pref_transcoding_codec);

        // Set width of spinners
        textView.getLayoutParams().width = Double.valueOf(0.4 * wdth).intValue();
        // Same 40 percent rule as the movie port: a width of 1080 gives 0.4 * 1080 = 432.
        textView2.getLayoutParams().width = Double.valueOf(0.4 * wdth).intValue();
        transcodingFramerateSpinner.getLayoutParams().width = Double.valueOf(0.4 * wdth).intValue();
        transcodingBitrateSpinner.getLayoutParams().width = Double.valueOf(0.4 * wdth).intValue();
        transcodingResolutionSpinner.getLayoutParams().width = Double.valueOf(0.4 * wdth).intValue();
        transcodingCodecSpinner.getLayoutParams().width = Double.valueOf(0.4 * wdth).intValue();

        // Shows or hides everything that depends on the transcoding checkbox. The port, options
        // checkbox, behaviour row and login checkbox follow it alone, the parameter spinners also
        // need the options checkbox, the type row also needs profileWizard, and the user and
        // password rows also need the transcode login checkbox.
        CheckBox.OnCheckedChangeListener changeListener = new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton ch, boolean isChecked) {
                editTextTranscodingPort.setVisibility(visibilityOf(isChecked));
                checkBoxTranscodingParams.setVisibility(visibilityOf(isChecked));
                transcodingFramerateSpinner.setVisibility(visibilityOf(isChecked && checkBoxTranscodingParams.isChecked()));
                transcodingBitrateSpinner.setVisibility(visibilityOf(isChecked && checkBoxTranscodingParams.isChecked()));
                transcodingResolutionSpinner.setVisibility(visibilityOf(isChecked && checkBoxTranscodingParams.isChecked()));
                transcodingCodecSpinner.setVisibility(visibilityOf(isChecked && checkBoxTranscodingParams.isChecked()));
                labelTranscodingBehaviour.setVisibility(visibilityOf(isChecked));
                labelTranscodingType.setVisibility(visibilityOf(isChecked && profileWizard));
                labelTranscodingPort.setVisibility(visibilityOf(isChecked));
                transcodingBehaviourSpinner.setVisibility(visibilityOf(isChecked));
                transcodingTypeSpinner.setVisibility(visibilityOf(isChecked && profileWizard));
                labelTranscodingFramerate.setVisibility(visibilityOf(isChecked && checkBoxTranscodingParams.isChecked()));
                labelTranscodingResolution.setVisibility(visibilityOf(isChecked && checkBoxTranscodingParams.isChecked()));
                labelTranscodingBitrate.setVisibility(visibilityOf(isChecked && checkBoxTranscodingParams.isChecked()));
                labelTranscodingCodec.setVisibility(visibilityOf(isChecked && checkBoxTranscodingParams.isChecked()));
                textTranscodeUser.setVisibility(visibilityOf(isChecked && checkBoxTranscodeLogin.isChecked()));
                textTranscodePassword.setVisibility(visibilityOf(isChecked && checkBoxTranscodeLogin.isChecked()));
                edittextTranscodeUser.setVisibility(visibilityOf(isChecked && checkBoxTranscodeLogin.isChecked()));
                edittextTranscodePassword.setVisibility(visibilityOf(isChecked && checkBoxTranscodeLogin.isChecked()));
                checkBoxTranscodeLogin.setVisibility(visibilityOf(isChecked));

                // Moves focus to the transcoding port, the first field the user is likely to edit
                // once transcoding is turned on.
                editTextTranscodingPort.requestFocus();

                // The transcoding hint is shown at most once per resolved key: the flag is stored
                // before show is called, so a show that throws still counts as shown.
                if (isChecked) {
                    ProfilePreferences settings = ProfilePreferences.initialize(getContext());
                    boolean alreadyShown = settings.getPrefs().getBoolean(settings.resolveKey("transcoding_hint"), false);

                    if (!alreadyShown) {
                        ProfilePreferences.initialize(getContext()).setBooleanPref("transcoding_hint", true);
                        AppSettings.getInstanceWithContext(getWizardActivity());
                        Dialog dialogAbout = MessageUtils.buildConfirmDialog(new AlertDialog.Builder(getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light), R.string.transcoding_warning_title, R.string.transcoding_warning_msg, R.string.ok, null);
                        try {
                            // Any exception from show is swallowed so that a failed dialog does
                            // not break the checkbox handling.
                            dialogAbout.show();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };

        // register on checkbox
        checkBoxTranscoding.setOnCheckedChangeListener(changeListener);

        // Restored after the listener is registered, so restoring a checked state that differs
        // from the layout's also runs the listener, including the one-time hint.
        ProfilePreferences profilePrefs_transcoding = ProfilePreferences.initialize(getWizardActivity());
        String key_transcoding = profilePrefs_transcoding.resolveKey("transcoding_enabled");
        checkBoxTranscoding.setChecked(profilePrefs_transcoding.getPrefs().getBoolean(key_transcoding, false));

        // Shows the transcode credential rows only while both the transcode login and the
        // transcoding checkboxes are ticked.
        final CheckBox.OnCheckedChangeListener changeListenerTranscodeLogin = new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                textTranscodeUser.setVisibility(visibilityOf(checkBoxTranscodeLogin.isChecked() && checkBoxTranscoding.isChecked()));
                textTranscodePassword.setVisibility(visibilityOf(checkBoxTranscodeLogin.isChecked() && checkBoxTranscoding.isChecked()));
                edittextTranscodeUser.setVisibility(visibilityOf(checkBoxTranscodeLogin.isChecked() && checkBoxTranscoding.isChecked()));
                edittextTranscodePassword.setVisibility(visibilityOf(checkBoxTranscodeLogin.isChecked() && checkBoxTranscoding.isChecked()));
            }
        };

        // register on checkbox
        checkBoxTranscodeLogin.setOnCheckedChangeListener(changeListenerTranscodeLogin);

        // The stream HTTPS flag falls back to the internal HTTPS flag when no stream value has
        // been saved yet.
        ProfilePreferences profilePrefs = ProfilePreferences.initialize(getWizardActivity());
        ProfilePreferences profilePrefsInternal = ProfilePreferences.initialize(getWizardActivity());
        boolean https_default = profilePrefsInternal.getPrefs().getBoolean(profilePrefsInternal.resolveKey("check_https_internal"), false);
        boolean https = profilePrefs.getPrefs().getBoolean(profilePrefs.resolveKey("check_https_stream"), https_default);
        // Set before the HTTPS listener is registered further down, so restoring the state neither
        // rewrites the movie port nor shows the HTTPS warning.
        checkBoxHttps.setChecked(https);

        // Toggles the rows for framerate, bitrate, resolution and codec together with their
        // labels, then scrolls the page down.
        CheckBox.OnCheckedChangeListener changeListenerParams = new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton ch, boolean isChecked) {
                transcodingFramerateSpinner.setVisibility(visibilityOf(isChecked && checkBoxTranscodingParams.isChecked()));
                transcodingBitrateSpinner.setVisibility(visibilityOf(isChecked));
                transcodingResolutionSpinner.setVisibility(visibilityOf(isChecked));
                transcodingCodecSpinner.setVisibility(visibilityOf(isChecked));
                labelTranscodingBitrate.setVisibility(visibilityOf(isChecked));
                labelTranscodingResolution.setVisibility(visibilityOf(isChecked));
                labelTranscodingCodec.setVisibility(visibilityOf(isChecked));
                labelTranscodingFramerate.setVisibility(visibilityOf(isChecked));

                // The page's scroll view, scrolled to show the rows just made visible.
                final ScrollView sc = view.findViewById(R.id.scrollView);
                // Posting lets the scroll run after the next layout pass, so fullScroll measures
                // the rows that were just made visible.
                sc.post(new Runnable() {
                    public void run() {
                        sc.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        };

        // Registered before the state is restored, so restoring a changed state also runs the
        // scroll.
        checkBoxTranscodingParams.setOnCheckedChangeListener(changeListenerParams);
        ProfilePreferences profilePrefs_transcoding_params = ProfilePreferences.initialize(getWizardActivity());
        String key_transcoding_params = profilePrefs_transcoding_params.resolveKey("transcoding_params_enabled");
        checkBoxTranscodingParams.setChecked(profilePrefs_transcoding_params.getPrefs().getBoolean(key_transcoding_params, false));

        // The per-profile disable checkbox is offered only in profile mode, for a profile other
        // than 0, and only while alarmsDisabled is false; in every other case it is hidden.
        if (getWizardActivityOrNew().isProfileMode() && (ProfilePreferences.initialize(getWizardActivity()).activeProfile != 0) && !AppSettings.getInstanceWithContext(getWizardActivity()).alarmsDisabled) {
            checkBox.setVisibility(View.VISIBLE);

            // While the box is ticked, the host, both ports, the app spinner, HTTPS and
            // transcoding cannot be edited; unticking enables them again.
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    editText.setEnabled(!b);
                    textView.setEnabled(!b);
                    textView2.setEnabled(!b);
                    streamingSpinner.setEnabled(!b);
                    checkBoxHttps.setEnabled(!b);
                    checkBoxTranscoding.setEnabled(!b);
                }
            });

            // Restored after the listener is set, so a saved true value also disables the fields.
            ProfilePreferences profilePrefs2 = ProfilePreferences.initialize(getWizardActivity());
            String key = profilePrefs2.resolveKey("streaming_disabled");
            checkBox.setChecked(profilePrefs2.getPrefs().getBoolean(key, false));
        } else {
            checkBox.setVisibility(View.GONE);
        }

        // Host falls back first to the internal host and then to an empty string.
        String value = ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_host_streaming", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_host_internal", ""));
        editText.setText(value);

        // With no saved service port, getDefaultServerPort supplies one that depends on
        // autoUpdateEnabled.
        value = ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_port_streaming_service", getDefaultServerPort());
        textView2.setText(value);

        // The movie port falls back to the internal port, then to "80".
        value = ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_port_streaming_movie", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_port_internal", "80"));
        textView.setText(value);

        value = ProfilePreferences.initialize(getWizardActivity()).getStringPref("port_transcoding", "8002");
        editTextTranscodingPort.setText(value);

        // The profile row starts hidden and is shown again only in the branch where alarmsDisabled
        // and autoUpdateEnabled are both true.
        view.findViewById(R.id.gridlayout_profile).setVisibility(View.GONE);
        // With alarmsDisabled, the app selection is hidden; with autoUpdateEnabled as well,
        // transcoding is hidden and the profile spinner is shown, backed by a new adapter.
        if (AppSettings.getInstanceWithContext(getWizardActivity()).alarmsDisabled) {
            streamingSpinner.setVisibility(View.GONE);
            view.findViewById(R.id.text_streamingapp).setVisibility(View.GONE);
            view.findViewById(R.id.gridlayout_streamingapp).setVisibility(View.GONE);

            if (AppSettings.getInstanceWithContext(getWizardActivity()).autoUpdateEnabled) {
                checkBoxTranscoding.setVisibility(View.GONE);

                view.findViewById(R.id.textviewProfile).setVisibility(View.VISIBLE);
                view.findViewById(R.id.gridlayout_profile).setVisibility(View.VISIBLE);
                profileAdapter = new StreamingProfileSpinnerAdapter(profileSpinner, getWizardActivity(), R.layout.custom_spinner, true);
                profileSpinner.setAdapter(profileAdapter);
            }
        } else {
            // A legacy version gets neither app selection nor transcoding.
            if (AppSettings.getInstanceWithContext(getWizardActivity()).isLegacyVersion()) {
                streamingSpinner.setVisibility(View.GONE);
                view.findViewById(R.id.text_streamingapp).setVisibility(View.GONE);
                checkBoxTranscoding.setVisibility(View.GONE);
                view.findViewById(R.id.gridlayout_streamingapp).setVisibility(View.GONE);
            } else {
                // Retrieve last saved stream player setting for default selection
                String streamingApp = ProfilePreferences.initialize(getWizardActivity()).getStringPref("streaming_app", "");
                // Finds the saved app by its index in pref_streaming_value, which relies on the
                // spinner entries being in the same order as that array.
                int w = 0;
                boolean foundmyapp = false;
                for (String s : streamingAppValues) {
                    if (s.equals(streamingApp)) {
                        streamingSpinner.setSelection(w);
                        foundmyapp = true;
                        break;
                    }
                    w++;
                }
                // When no saved app matches, installed packages decide the default: index 2 if the
                // first package is found, otherwise index 3 if the second is found, otherwise
                // index 1.
                if (foundmyapp) {
                    // Do nothing, value already selected
                } else if (AppSettings.getInstanceWithContext(getWizardActivity()).isPackageInstalled("de.zenrotec.dreamepg.player")) {
                    streamingSpinner.setSelection(2);
                } else if (AppSettings.getInstanceWithContext(getWizardActivity()).isPackageInstalled("de.zenrotec.dreamepg.player.amazon")) {
                    streamingSpinner.setSelection(3);
                } else {
                    streamingSpinner.setSelection(1);
                }

                streamingSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Builds the display name by finding the first value equal to the selected
                        // one and taking the label at the same index of the parallel label array.
                        String[] streamingAppValues = getResourcesSafe().getStringArray(R.array.pref_streaming_value);
                        String[] streamingAppLabels = getResourcesSafe().getStringArray(R.array.pref_streaming_label);

                        int w = 0;
                        String currentStreaming = streamingAppValues[position];
                        String name = "";

                        for (String s : streamingAppValues) {

                            if (s.equals(currentStreaming)) {
                                name = streamingAppLabels[w];
                                break;
                            }
                            w++;
                        }

                        // Positions above 1 are handled as separate apps whose value is a package
                        // name; if that package is not installed, a dialog names the app and the
                        // selection drops back to index 1.
                        if (position > 1) {
                            if (!AppSettings.getInstanceWithContext(getWizardActivity()).isPackageInstalled(currentStreaming)) {
                                AppSettings.showPlayerMissingDialog(getWizardActivity(), name, position);
                                streamingSpinner.setSelection(1);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        }

        TextView descr = view.findViewById(R.id.textViewDesciption);
        // Same profile test as for the disable checkbox, without the alarmsDisabled condition; it
        // only picks which description text is shown.
        if (getWizardActivityOrNew().isProfileMode() && (ProfilePreferences.initialize(getWizardActivity()).activeProfile != 0)) {
            descr.setText(getResourcesSafe().getString(R.string.wizard_streaming_external));
        } else {
            descr.setText(getResourcesSafe().getString(R.string.wizard_streaming));
        }

        // Behaviour is stored as a spinner position; with nothing saved, position 1 is selected.
        transcodingBehaviourSpinner.setSelection(ProfilePreferences.initialize(getWizardActivity()).getIntPref("transcoding_behaviour", 1));

        // Framerate is matched numerically: each array entry is parsed, and the == compares int
        // values once the Integer is unboxed. A stored value with no match falls back to index 3,
        // and an entry that is not a number would make Integer.valueOf throw.
        int transcodingFramerate = ProfilePreferences.initialize(getWizardActivity()).getIntPref("transcoding_framerate", 29970);
        int w = 0;
        boolean foundSpinner = false;
        for (String s : transcodingFramerateValues) {
            if (Integer.valueOf(s) == transcodingFramerate) {
                transcodingFramerateSpinner.setSelection(w);
                foundSpinner = true;
                break;
            }
            w++;
        }
        if (!foundSpinner) {
            transcodingFramerateSpinner.setSelection(3);
        }

        // Resolution is matched as text, with "1280x720" as the default value and index 0 when
        // nothing matches.
        String transcodingResolution = ProfilePreferences.initialize(getWizardActivity()).getStringPref("transcoding_resolution", "1280x720");
        w = 0;
        foundSpinner = false;
        for (String s : transcodingResolutionValues) {
            if (s.equals(transcodingResolution)) {
                transcodingResolutionSpinner.setSelection(w);
                foundSpinner = true;
                break;
            }
            w++;
        }
        if (!foundSpinner) {
            transcodingResolutionSpinner.setSelection(0);
        }

        // Codec uses the same text match, with "Auto" as the default and index 0 as the fallback.
        String transcodingCodec = ProfilePreferences.initialize(getWizardActivity()).getStringPref("transcoding_codec", "Auto");
        w = 0;
        foundSpinner = false;
        for (String s : transcodingCodecValues) {
            if (s.equals(transcodingCodec)) {
                transcodingCodecSpinner.setSelection(w);
                foundSpinner = true;
                break;
            }
            w++;
        }
        if (!foundSpinner) {
            transcodingCodecSpinner.setSelection(0);
        }

        // Bitrate is matched numerically like framerate; a stored value that is not in the list
        // selects index 5.
        int transcodingBitrate = ProfilePreferences.initialize(getWizardActivity()).getIntPref("transcoding_bitrate", 500000);
        w = 0;
        foundSpinner = false;
        for (String s : transcodingBitrateValues) {
            if (Integer.valueOf(s) == transcodingBitrate) {
                transcodingBitrateSpinner.setSelection(w);
                foundSpinner = true;
                break;
            }
            w++;
        }
        if (!foundSpinner) {
            transcodingBitrateSpinner.setSelection(5);
        }

        // Sets the first visibility directly, because the listeners above run only when setChecked
        // actually changes state, and an unchanged state would leave the layout's defaults in
        // place.
        editTextTranscodingPort.setVisibility(visibilityOf(checkBoxTranscoding.isChecked()));
        checkBoxTranscodingParams.setVisibility(visibilityOf(checkBoxTranscoding.isChecked()));

        // The HTTPS checkbox is shown when profileWizard or autoUpdateEnabled is true.
        checkBoxHttps.setVisibility(visibilityOf(profileWizard || (AppSettings.getInstanceWithContext(getWizardActivity()).autoUpdateEnabled)));

        transcodingFramerateSpinner.setVisibility(visibilityOf(checkBoxTranscoding.isChecked() && checkBoxTranscodingParams.isChecked()));
        transcodingBitrateSpinner.setVisibility(visibilityOf(checkBoxTranscoding.isChecked() && checkBoxTranscodingParams.isChecked()));
        transcodingResolutionSpinner.setVisibility(visibilityOf(checkBoxTranscoding.isChecked() && checkBoxTranscodingParams.isChecked()));
        transcodingCodecSpinner.setVisibility(visibilityOf(checkBoxTranscoding.isChecked() && checkBoxTranscodingParams.isChecked()));
        labelTranscodingBehaviour.setVisibility(visibilityOf(checkBoxTranscoding.isChecked()));

        labelTranscodingType.setVisibility(visibilityOf(checkBoxTranscoding.isChecked() && profileWizard));
        labelTranscodingPort.setVisibility(visibilityOf(checkBoxTranscoding.isChecked()));
        transcodingBehaviourSpinner.setVisibility(visibilityOf(checkBoxTranscoding.isChecked()));
        transcodingTypeSpinner.setVisibility(visibilityOf(checkBoxTranscoding.isChecked() && profileWizard));
        labelTranscodingFramerate.setVisibility(visibilityOf(checkBoxTranscoding.isChecked() && checkBoxTranscodingParams.isChecked()));
        labelTranscodingResolution.setVisibility(visibilityOf(checkBoxTranscoding.isChecked() && checkBoxTranscodingParams.isChecked()));
        labelTranscodingBitrate.setVisibility(visibilityOf(checkBoxTranscoding.isChecked() && checkBoxTranscodingParams.isChecked()));
        labelTranscodingCodec.setVisibility(visibilityOf(checkBoxTranscoding.isChecked() && checkBoxTranscodingParams.isChecked()));
        // These labels follow transcoding only; the setTranscodeAuthVisible call further down then
        // decides their final visibility from the login state too.
        textTranscodeUser.setVisibility(visibilityOf(checkBoxTranscoding.isChecked()));
        textTranscodePassword.setVisibility(visibilityOf(checkBoxTranscoding.isChecked()));
        checkBoxTranscodeLogin.setVisibility(visibilityOf(checkBoxTranscoding.isChecked()));

        // Ticking HTTPS changes the movie port to 443 only when it is exactly "80", so a custom
        // port is kept. Unticking always sets it to "80", and ticking also shows the one-time
        // HTTPS warning.
        checkBoxHttps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if ("80".equals(textView.getText().toString())) {
                        textView.setText("443");
                    }

                    showHttpsWarning();
                } else {
                    textView.setText("80");
                }
            }
        });
        // Restores the saved type position without animating, before the item listener is
        // attached.
        transcodingTypeSpinner.setSelection(ProfilePreferences.initialize(getWizardActivity()).getIntPref("transcoding_type", 0), false);
        // While the spinner is enabled, choosing type 0 or 3 fills port 8002, type 1 fills 554,
        // and type 2 fills the default server port (9981 or 8001, depending on autoUpdateEnabled);
        // any other position leaves the port as it is.
        transcodingTypeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (transcodingTypeSpinner.isEnabled()) {
                    if (position == 0) {
                        editTextTranscodingPort.setText("8002");
                    } else if (position == 1) {
                        editTextTranscodingPort.setText("554");
                    } else if (position == 2) {
                        editTextTranscodingPort.setText(getDefaultServerPort());
                    } else if (position == 3) {
                        editTextTranscodingPort.setText("8002");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        EditText edittextStreamUser = (EditText) view.findViewById(R.id.editTextWizardStreamUser);
        EditText edittextStreamPassword = (EditText) view.findViewById(R.id.editTextWizardStreamPassword);

        // Stream user falls back to the internal user, then to "root"; the password falls back to
        // the internal password, then to an empty string.
        String defaultUsername = ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_user_stream", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_user_internal", "root"));
        edittextStreamUser.setText(defaultUsername);

        String defaultPassword = ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_password_stream", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_password_internal", ""));
        edittextStreamPassword.setText(defaultPassword);

        // Focus goes to the password field, on the assumption that the user name is already filled
        // with a default.
        checkBoxStreamLogin.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton ch, boolean isChecked) {
                setStreamAuthVisible(view, isChecked);
                edittextStreamPassword.requestFocus();
            }
        });

        ProfilePreferences profilePrefs3 = ProfilePreferences.initialize(getWizardActivity());
        ProfilePreferences profilePrefs3Internal = ProfilePreferences.initialize(getWizardActivity());
        // The stream authentication flag defaults to the internal authentication flag when none
        // has been saved for the stream.
        boolean defaultValue = profilePrefs3Internal.getPrefs().getBoolean(profilePrefs3Internal.resolveKey("check_useauthentication_internal"), false);
        String key2 = profilePrefs3.resolveKey("check_useauthentication_stream");
        boolean enabled = profilePrefs3.getPrefs().getBoolean(key2, defaultValue);
        edittextStreamUser.setEnabled(enabled);
        edittextStreamPassword.setEnabled(enabled);

        // setStreamAuthVisible is also called directly, because setChecked does not run the
        // listener when the state is unchanged.
        checkBoxStreamLogin.setChecked(enabled);
        setStreamAuthVisible(view, enabled);

        // Transcode credentials use the same fallbacks as the stream credentials: the internal
        // user or "root", and the internal password or an empty string.
        defaultUsername = ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_user_transcode", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_user_internal", "root"));
        edittextTranscodeUser.setText(defaultUsername);

        defaultPassword = ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_password_transcode", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_password_internal", ""));
        edittextTranscodePassword.setText(defaultPassword);

        // A checkbox holds one change listener, so this one replaces changeListenerTranscodeLogin,
        // which was set on the same checkbox earlier.
        checkBoxTranscodeLogin.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton ch, boolean isChecked) {
                setTranscodeAuthVisible(view, isChecked);
                edittextTranscodePassword.requestFocus();
            }
        });

        ProfilePreferences profilePrefs4 = ProfilePreferences.initialize(getWizardActivity());
        ProfilePreferences profilePrefs4Internal = ProfilePreferences.initialize(getWizardActivity());
        // The transcode authentication flag also defaults to the internal authentication flag.
        boolean defaultValue2 = profilePrefs4Internal.getPrefs().getBoolean(profilePrefs4Internal.resolveKey("check_useauthentication_internal"), false);
        key2 = profilePrefs4.resolveKey("check_useauthentication_transcode");
        boolean enabled2 = profilePrefs4.getPrefs().getBoolean(key2, defaultValue2);
        edittextTranscodeUser.setEnabled(enabled2);
        edittextTranscodePassword.setEnabled(enabled2);

        checkBoxTranscodeLogin.setChecked(enabled2);
        // setTranscodeAuthVisible also checks the transcoding checkbox, so the credential rows
        // appear only when both boxes are ticked.
        setTranscodeAuthVisible(view, enabled2);

        // With autoUpdateEnabled, the movie port field and its label are hidden, while its saved
        // value is still read and written.
        if (AppSettings.getInstanceWithContext(getWizardActivity()).autoUpdateEnabled) {
            textView.setVisibility(View.GONE);
            view.findViewById(R.id.textViewWizardPortMovie).setVisibility(View.GONE);
        }

        editText.requestFocus();
    }

    /**
     * Service port default: "9981" when autoUpdateEnabled, otherwise "8001".
     */
    public String getDefaultServerPort() {
        return AppSettings.getInstanceWithContext(getWizardActivity()).autoUpdateEnabled ? "9981" : "8001";
    }

    @Override
    public void onDestroyView() {
        // Removes this page from the listener collection that onViewReady added it to, before the
        // view goes away.
        AppSettings.getInstanceWithContext(getWizardActivity()).listeners.remove(this);
        super.onDestroyView();
    }

    @Override
    public boolean allowsBack() {
        EditText editText = rootView.findViewById(R.id.editTextWizardServer);
        EditText textViewMovie = rootView.findViewById(R.id.editTextWizardPortMovie);
        EditText textViewService = rootView.findViewById(R.id.editTextWizardPortService);

        CheckBox checkBox = rootView.findViewById(R.id.checkBoxWizardDisableForProfile);
        CheckBox checkBoxTranscoding = rootView.findViewById(R.id.checkBoxWizardTranscoding);
        CheckBox checkBoxTranscodingParams = rootView.findViewById(R.id.checkBoxWizardTranscodingParams);
        CheckBox checkBoxHttps = rootView.findViewById(R.id.checkBoxWizardHTTPS);
        CheckBox checkBoxStreamLogin = rootView.findViewById(R.id.checkBoxWizardStreamLogin);
        CheckBox checkBoxTranscodeLogin = rootView.findViewById(R.id.checkBoxWizardTranscodeLogin);

        EditText editTextTranscodingPort = rootView.findViewById(R.id.editTextWizardTranscodingPort);

        String[] transcodingFramerateValues = getResourcesSafe().getStringArray(R.array.pref_transcoding_framerate_value);
        String[] transcodingBitrateValues = getResourcesSafe().getStringArray(R.array.pref_transcoding_bitrate_value);
        String[] transcodingResolutionValues = getResourcesSafe().getStringArray(R.array.pref_transcoding_resolution);
        String[] transcodingCodecValues = getResourcesSafe().getStringArray(R.array.pref_transcoding_codec);
        String[] streamingAppValues = getResourcesSafe().getStringArray(R.array.pref_streaming_value);

        Spinner streamingSpinner = rootView.findViewById(R.id.spinner_wizard_streamingapp);
        // The app is saved as its value string, taken at the selected position of
        // pref_streaming_value.
        ProfilePreferences.initialize(getWizardActivity()).setStringPref("streaming_app", streamingAppValues[streamingSpinner.getSelectedItemPosition()]);

        final Spinner transcodingBehaviourSpinner = rootView.findViewById(R.id.spinner_wizard_transcode_options);
        final Spinner transcodingTypeSpinner = rootView.findViewById(R.id.spinner_wizard_transcode_type);
        final Spinner transcodingFramerateSpinner = rootView.findViewById(R.id.spinner_wizard_transcode_framerate);
        final Spinner transcodingBitrateSpinner = rootView.findViewById(R.id.spinner_wizard_transcode_bitrate);
        final Spinner transcodingResolutionSpinner = rootView.findViewById(R.id.spinner_wizard_transcode_resolution);
        final Spinner transcodingCodecSpinner = rootView.findViewById(R.id.spinner_wizard_transcode_codec);

        // Behaviour and type are saved as their position turned into a string; the other four are
        // saved as the array value at the selected position.
        ProfilePreferences.initialize(getWizardActivity()).setStringPref("transcoding_behaviour", transcodingBehaviourSpinner.getSelectedItemPosition() + "");
        ProfilePreferences.initialize(getWizardActivity()).setStringPref("transcoding_type", transcodingTypeSpinner.getSelectedItemPosition() + "");
        ProfilePreferences.initialize(getWizardActivity()).setStringPref("transcoding_framerate", transcodingFramerateValues[transcodingFramerateSpinner.getSelectedItemPosition()]);
        ProfilePreferences.initialize(getWizardActivity()).setStringPref("transcoding_bitrate", transcodingBitrateValues[transcodingBitrateSpinner.getSelectedItemPosition()]);
        ProfilePreferences.initialize(getWizardActivity()).setStringPref("transcoding_resolution", transcodingResolutionValues[transcodingResolutionSpinner.getSelectedItemPosition()]);
        ProfilePreferences.initialize(getWizardActivity()).setStringPref("transcoding_codec", transcodingCodecValues[transcodingCodecSpinner.getSelectedItemPosition()]);

        ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("transcoding_enabled", checkBoxTranscoding.isChecked());
        ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("transcoding_params_enabled", checkBoxTranscodingParams.isChecked());
        ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("check_https_stream", checkBoxHttps.isChecked());

        // Outside profile mode, a ticked HTTPS box brings the warning up here as well;
        // httpsWarningShown still limits it to once.
        if (checkBoxHttps.isChecked() && !getWizardActivityOrNew().isProfileMode()) {
            showHttpsWarning();
        }

        // The transcoding port is saved as typed, without trimming.
        ProfilePreferences.initialize(getWizardActivity()).setStringPref("port_transcoding", editTextTranscodingPort.getText().toString());

        // Credentials are written only while their login box is ticked, so earlier stored values
        // stay when it is not; the flag itself is always written.
        if (checkBoxStreamLogin.isChecked()) {
            EditText edittextStreamUser = (EditText) rootView.findViewById(R.id.editTextWizardStreamUser);
            EditText edittextStreamPassword = (EditText) rootView.findViewById(R.id.editTextWizardStreamPassword);

            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_user_stream", edittextStreamUser.getText().toString().trim());
            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_password_stream", edittextStreamPassword.getText().toString());
        }
        ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("check_useauthentication_stream", checkBoxStreamLogin.isChecked());

        if (checkBoxTranscodeLogin.isChecked()) {
            EditText edittextTranscodeUser = (EditText) rootView.findViewById(R.id.editTextWizardTranscodeUser);
            EditText edittextTranscodePassword = (EditText) rootView.findViewById(R.id.editTextWizardTranscodePassword);

            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_user_transcode", edittextTranscodeUser.getText().toString().trim());
            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_password_transcode", edittextTranscodePassword.getText().toString());
        }
        ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("check_useauthentication_transcode", checkBoxTranscodeLogin.isChecked());

        // When streaming is disabled for the profile, only the flag is stored, and the host and
        // ports keep their earlier values.
        if (getWizardActivityOrNew().isProfileMode() && checkBox.isChecked()) {
            ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("streaming_disabled", true);
        } else {
            // sanity check
            if (editText.getText().toString().contains("http://") || editText.getText().toString().contains("https://") || editText.getText().toString().contains("ftp://")) {
                editText.setText(editText.getText().toString().replace("http://", "").replace("https://", "").replace("ftp://", "").trim());
            }

            if (!(editText.getText().toString().contains("[") && editText.getText().toString().contains("]"))) {
                if (editText.getText().toString().contains(":")) {
                    editText.setText(editText.getText().toString().substring(0, editText.getText().toString().indexOf(":")));
                }
            }

            ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("streaming_disabled", false);
            // The stored host is trimmed again with spaces removed, and the ports are saved
            // without spaces.
            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_host_streaming", editText.getText().toString().trim().replace("http://", "").replace("https://", "").replace(" ", ""));
            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_port_streaming_service", textViewService.getText().toString().replace(" ", "").trim());
            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_port_streaming_movie", textViewMovie.getText().toString().replace(" ", "").trim());
        }

        // Validate connection
        if (!checkBox.isChecked()) {
            // ConnectionCheckTask reads host and ports back from ProfilePreferences, so every
            // write above has to happen before it is started.
            ProgressDialog progressDialog = AppSettings.getInstanceWithContext(getWizardActivity()).showProgressDialog(R.string.please_wait, R.string.check_connection, getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
            new ConnectionCheckTask(StreamingWizardPage.this, progressDialog).execute();
        } else {
            // With the disable box ticked, no connection check is run: in profile mode with
            // alarmsDisabled the wizard finishes, otherwise it moves on.
            if (getWizardActivityOrNew().isProfileMode() && AppSettings.getInstanceWithContext(getWizardActivity()).alarmsDisabled) {
                getWizardActivityOrNew().finish();
            } else {
                navigateNext();
            }
        }

        // The profile choice is stored after the check has been started. Position 0 or no
        // selection stores an empty string; any other position stores the item's text.
        if (AppSettings.getInstanceWithContext(getWizardActivity()).autoUpdateEnabled) {
            Spinner sp = (Spinner) rootView.findViewById(R.id.spinner_profile);

            String value;

            if (sp.getSelectedItem() == null) {
                ProfilePreferences.initialize(getWizardActivity()).setStringPref("tvhprofile", "");
            } else {
                value = sp.getSelectedItem().toString();

                if (sp.getSelectedItemPosition() == 0) {
                    ProfilePreferences.initialize(getWizardActivity()).setStringPref("tvhprofile", "");
                } else {
                    ProfilePreferences.initialize(getWizardActivity()).setStringPref("tvhprofile", value);
                }
            }
        }

        return false;
    }

    /**
     * Stream mode calls finish, and the checks below still run after that. Other profile-mode
     * wizards finish, a new profile finishes when its type is "External" and shows the next slide
     * otherwise, and outside profile mode the next slide is always shown.
     */
    public final void navigateNext() {
        if (getWizardActivityOrNew().isStreamMode()) {
            getWizardActivityOrNew().finish();
        }
        if (getWizardActivityOrNew().isProfileMode() && !WizardActivityMaterial.newProfileMode) {
            getWizardActivityOrNew().finish();
        } else if (getWizardActivityOrNew().isProfileMode()) {
            String type = ProfilePreferences.initialize(getWizardActivity()).getStringPref("profile_type", "");

            if ("External".equals(type)) {
                getWizardActivityOrNew().finish();
            } else {
                getWizardActivityOrNew().showNextSlide();
            }
        } else {
            getWizardActivityOrNew().showNextSlide();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if ("SPINNER_STREAMINGPROFILES_AVAILABLE".equals(event.getPropertyName())) {
            Spinner sp = (Spinner) rootView.findViewById(R.id.spinner_profile);

            String profile = ProfilePreferences.initialize(getWizardActivity()).getStringPref("tvhprofile", "");

            if (profile.length() > 0) {
                int w = 1;
                for (NameValue nameValue : profileAdapter.profiles) {
                    if (nameValue.value.equals(profile)) {
                        sp.setSelection(w);
                    }

                    w++;
                }
            }
        }
    }

    /**
     * Shows the HTTPS notice at most once per page instance; any exception from show is swallowed.
     */
    public void showHttpsWarning() {
        if (!httpsWarningShown) {
            httpsWarningShown = true;

            AppSettings.getInstanceWithContext(getWizardActivity());
            Dialog dialogAbout = MessageUtils.buildConfirmDialog(new AlertDialog.Builder(getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light), R.string.https_title, R.string.https_msg, R.string.ok, null);
            try {
                dialogAbout.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stream credential rows are enabled and shown together, or disabled and removed from the
     * layout together.
     */
    public void setStreamAuthVisible(View wizardElement, boolean value) {
        EditText edittextStreamUser =  wizardElement.findViewById(R.id.editTextWizardStreamUser);
        EditText edittextStreamPassword =  wizardElement.findViewById(R.id.editTextWizardStreamPassword);
        TextView textviewStreamUser =  wizardElement.findViewById(R.id.textViewUsername);
        TextView textviewStreamPassword =  wizardElement.findViewById(R.id.textViewPassword);

        if (value) {
            edittextStreamUser.setEnabled(true);
            edittextStreamPassword.setEnabled(true);

            edittextStreamUser.setVisibility(View.VISIBLE);
            edittextStreamPassword.setVisibility(View.VISIBLE);
            textviewStreamUser.setVisibility(View.VISIBLE);
            textviewStreamPassword.setVisibility(View.VISIBLE);
        } else {
            edittextStreamUser.setEnabled(false);
            edittextStreamPassword.setEnabled(false);
            edittextStreamUser.setVisibility(View.GONE);
            edittextStreamPassword.setVisibility(View.GONE);
            textviewStreamUser.setVisibility(View.GONE);
            textviewStreamPassword.setVisibility(View.GONE);
        }
    }

    /**
     * Enabling follows value alone, while showing also requires the transcoding checkbox, so
     * ticked login with transcoding off gives fields that are enabled but hidden.
     */
    public void setTranscodeAuthVisible(View wizardElement, boolean value) {
        EditText edittextTranscodeUser =  wizardElement.findViewById(R.id.editTextWizardTranscodeUser);
        EditText edittextTranscodePassword =  wizardElement.findViewById(R.id.editTextWizardTranscodePassword);
        TextView textviewTranscodeUser =  wizardElement.findViewById(R.id.textViewUsernameTranscode);
        TextView textviewTranscodePassword =  wizardElement.findViewById(R.id.textViewTranscodePassword);
        CheckBox checkBoxTranscoding = wizardElement.findViewById(R.id.checkBoxWizardTranscoding);

        if (value) {
            edittextTranscodeUser.setEnabled(true);
            edittextTranscodePassword.setEnabled(true);

            edittextTranscodeUser.setVisibility(visibilityOf(checkBoxTranscoding.isChecked()));
            edittextTranscodePassword.setVisibility(visibilityOf(checkBoxTranscoding.isChecked()));
            textviewTranscodeUser.setVisibility(visibilityOf(checkBoxTranscoding.isChecked()));
            textviewTranscodePassword.setVisibility(visibilityOf(checkBoxTranscoding.isChecked()));
        } else {
            edittextTranscodeUser.setEnabled(false);
            edittextTranscodePassword.setEnabled(false);
            edittextTranscodeUser.setVisibility(View.GONE);
            edittextTranscodePassword.setVisibility(View.GONE);
            textviewTranscodeUser.setVisibility(View.GONE);
            textviewTranscodePassword.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the reachability checks off the main thread and decides in onPostExecute where the
     * wizard goes. It is an inner class, so it can call the page's getWizardActivity, and it also
     * keeps the page in context.
     */
    public class ConnectionCheckTask extends AsyncTask<String, String, Boolean> {
        public final DialogInterface progressDialog;
        public final StreamingWizardPage context;
        public boolean hostReached = false;
        public boolean portReached = false;
        /**
         * Starts as true, so when transcoding is disabled and its port is never checked, the task
         * treats it as reached.
         */
        public boolean transcodingPortReached = true;
        public String hostError = "";
        public String portError = "";


        /**
         * The progress dialog is dismissed when the task completes; null is allowed.
         */
        public ConnectionCheckTask(StreamingWizardPage anchor, DialogInterface progressDialog) {
            this.context = anchor;
            this.progressDialog = progressDialog;
        }

        @Override
        public Boolean doInBackground(String... params) {
            // Reads back the values that allowsBack just saved, using the same fallbacks as the
            // form, except that the movie port falls back straight to "80".
            String host = ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_host_streaming", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_host_internal", ""));
            String portService = ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_port_streaming_service", getDefaultServerPort());
            String portMovie = ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_port_streaming_movie", "80");

            hostReached = Enigma2Client.getInstance().isReachableFast(host, portService, false);
            if (!hostReached) {
                hostError = MessageUtils.concatThree(host, ":", portService);
            }

            // The movie port is checked even when the service port failed, so both errors can be
            // recorded.
            portReached = Enigma2Client.getInstance().isReachableFast(host, portMovie, false);
            if (!portReached) {
                portError = MessageUtils.concatThree(host, ":", portMovie);
            }

            ProfilePreferences profilePrefs = ProfilePreferences.initialize(getWizardActivity());
            String key = profilePrefs.resolveKey("transcoding_enabled");
            boolean enabled = profilePrefs.getPrefs().getBoolean(key, false);

            // The transcoding port is probed only when transcoding is enabled in the saved
            // preferences.
            if (enabled) {
                String transcodingMovie = ProfilePreferences.initialize(getWizardActivity()).getStringPref("port_transcoding", "8002");
                transcodingPortReached = Enigma2Client.getInstance().isReachableFast(host, transcodingMovie, false);
            }

            // onPostExecute reads the outcome from the fields above, not from this return value.
            return null;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Dismissal is wrapped in a try, so a dialog whose window has already gone does not
            // break the result handling.
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }

            // A streaming failure is reported only when transcoding is off or its saved behaviour
            // is not 0; with behaviour 0 the code moves on to the transcoding check.
            if (!hostReached || !portReached) {
                ProfilePreferences profilePrefs = ProfilePreferences.initialize(context.getWizardActivity());
                String key = profilePrefs.resolveKey("transcoding_enabled");
                boolean transcodingEnabled = profilePrefs.getPrefs().getBoolean(key, false);

                // Only a streaming check is reported unless transcoding is always used
                if ((!transcodingEnabled) || (ProfilePreferences.initialize(context.getWizardActivity()).getIntPref("transcoding_behaviour", 1) != 0)) {
                    // A host failure takes priority over a port failure. Yes on the host dialog
                    // goes to FinishWizardListener, yes on the port dialog goes to
                    // WizardNextListener, and no just closes the dialog and leaves the page open.
                    if (!hostReached) {
                        AppSettings.getInstanceWithContext(context.getWizardActivity());
                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context.getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                        builderSingle.setTitle(R.string.connection_error);
                        // The "%s" placeholder in the message is replaced with the recorded
                        // "host:port" text.
                        builderSingle.setMessage(context.getWizardActivity().getString(R.string.streaming_connection_failed).replace("%s", hostError));

                        builderSingle.setPositiveButton(R.string.yes, new FinishWizardListener(context));

                        builderSingle.setNegativeButton(R.string.no, null);

                        Dialog dialogAbout = builderSingle.create();
                        try {
                            dialogAbout.show();
                        } catch (Exception e) {
                        }
                    } else if (!portReached) {
                        AppSettings.getInstanceWithContext(context.getWizardActivity());
                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context.getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                        builderSingle.setTitle(R.string.connection_error);
                        builderSingle.setMessage(context.getWizardActivity().getString(R.string.streaming_connection_failed).replace("%s", portError));
                        builderSingle.setPositiveButton(R.string.yes, new WizardNextListener(context));

                        builderSingle.setNegativeButton(R.string.no, null);
                        Dialog dialogAbout = builderSingle.create();
                        try {
                            dialogAbout.show();
                        } catch (Exception e) {
                        }
                    }
                    // Returning here keeps the wizard on this page until the user answers the
                    // dialog.
                    return;
                }
            }

            // A transcoding failure can only be closed, so the user stays on the page to correct
            // the port.
            if (!transcodingPortReached) {
                AppSettings.getInstanceWithContext(context.getWizardActivity());
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(context.getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                builderSingle.setTitle(R.string.connection_error);
                builderSingle.setMessage(R.string.transcoding_connection_failed);
                builderSingle.setNegativeButton(R.string.close, null);

                Dialog dialogAbout = builderSingle.create();
                try {
                    dialogAbout.show();
                } catch (Exception e) {
                }
            } else {
                // The profile type defaults to "Other" and is compared ignoring case.
                boolean adjustCategories = false;
                String type = ProfilePreferences.initialize(context.getActivity()).getStringPref("profile_type", "Other");

                if ("Other".equalsIgnoreCase(type)) {
                    adjustCategories = true;
                }

                // The wizard moves on unless it is in profile mode with alarmsDisabled; even then,
                // a new profile of type "Other" moves on, and any other profile finishes.
                if ((!(context.getWizardActivityOrNew().isProfileMode() && AppSettings.getInstanceWithContext(context.getWizardActivity()).alarmsDisabled)) || (adjustCategories && WizardActivityMaterial.newProfileMode)) {
                    context.navigateNext();
                } else {
                    context.getWizardActivityOrNew().finish();
                }
            }
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden row takes up no space in the layout.
     */
    public int visibilityOf(boolean show) {
        return show ? View.VISIBLE : View.GONE;
    }
}

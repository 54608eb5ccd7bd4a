/*
 * Drives a setup wizard whose pages come from one WizardManager, chosen in onCreate from intent
 * extras and wrapped step by step into IntroSlide objects. The static slideIndex links steps and
 * slides: m and o move it only when the current step fragment permits, and the page-change
 * listener overwrites it before showSlideView hands the slide's view to the step fragment. Pages
 * reach back through AppSettings property events that retitle, enable or hide the call-to-action
 * button. runSetupTask ends the wizard: a background task writes completion prefs and reloads
 * picons and movie data, then startUpdateAndFinish starts the service and the main activity.
 */
package de.zenrotec.dreamepg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextSwitcher;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.heinrichreimersoftware.materialintro.view.FadeableViewPager;

import d.f.a.c.a;

import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;
import app.ui.base.BaseFragment;
import app.epg.core.wizard.pages.IntroSlide;
import app.wizard.core.WizardManager;
import app.wizard.core.WizardStep;
import app.billing.FullSetupPages;
import app.billing.MainActivity;
import app.billing.ProfilePreferences;
import app.billing.ProfileSetupPages;
import app.billing.ReducedSetupPages;
import app.billing.StreamingSetupPages;
import app.dialog2.ScanProgressDialog;
import epg.wizard.FtpWizardPages;
import epg.wizard.PiconsWizardPages;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class WizardActivityMaterial extends a implements PropertyChangeListener {

    /**
     * Static so that pages and listeners reach the current model; onCreate replaces it each time,
     * and slideIndex must stay inside its steps list or the lookups in getCurrentStep, m, o and
     * onResume throw.
     */
    public static WizardManager wizardModel;
    /**
     * Set in onCreate to the most recently created wizard activity.
     */
    public static WizardActivityMaterial instance;
    /**
     * Index of the current step in wizardModel.getSteps() and of its slide: reset to 0 in
     * onCreate, raised by m, lowered by o but not below 0, and overwritten by the page-change
     * listener.
     */
    public static int slideIndex = 0;
    /**
     * Read from the ProfileID extra and -1 when that key is absent; when the intent carries no
     * extras at all, the earlier value is kept.
     */
    public static int profileId = -1;
    public static boolean profileMode = false;
    /**
     * Both this and newProfileFlag are copied from the NewProfile extra and reset to false when
     * the intent has no extras.
     */
    public static boolean newProfileMode = false;
    public static boolean newProfileFlag = false;
    /**
     * Null until runSetupTask creates the task.
     */
    public SetupTask setupTask;

    /**
     * Pages for a plain first run: the reduced set when AppSettings reports a legacy version,
     * otherwise the full set; subclasses replace this and the other create methods to change the
     * pages of each mode.
     */
    public WizardManager createDefaultModel() {
        if (AppSettings.getInstanceWithContext(this).isLegacyVersion()) {
            return new ReducedSetupPages(this);
        } else {
            return new FullSetupPages(this);
        }
    }

    public WizardManager createFtpModel() {
        return new FtpWizardPages(this);
    }

    /**
     * Hooks that let subclasses pick the service and activity that startUpdateAndFinish launches.
     */
    public Class<?> getBackgroundServiceClass() {
        return BackgroundService.class;
    }

    public Class<?> getMainActivityClass() {
        return MainActivity.class;
    }

    public WizardManager createPiconModel() {
        return new PiconsWizardPages(this);
    }

    public WizardManager createSettingsModel() {
        return new ProfileSetupPages(this);
    }

    public WizardManager createStreamModel() {
        return new StreamingSetupPages(this);
    }

    /**
     * Fragment of the step at slideIndex; throws when wizardModel is null or slideIndex lies
     * outside its steps.
     */
    public BaseFragment getCurrentStep() {

        return wizardModel.getSteps().get(slideIndex).getFragment();
    }

    public void hideKeyboard() {

        // Any failure is swallowed, so hiding the keyboard never stops the navigation that calls
        // it.
        try {
            View view = this.getCurrentFocus();
            // With no focused view there is no window token to hide from, so nothing happens.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(),
                        0);
            }
        } catch (Exception e) {
        }

    }

    /**
     * False when the intent or its extras are missing; onCreate stores the result in profileMode
     * before the mode checks, and subclasses may override it.
     */
    public boolean isProfileMode() {
        boolean newProfile = false;
        if (getIntent() != null && getIntent().getExtras() != null) {
            newProfile = getIntent().getExtras().getBoolean("ProfileMode", false);
        }

        return newProfile;

    }

    /**
     * Checked first in onCreate, so a StreamMode intent wins over the FTP, picon and profile
     * modes.
     */
    public boolean isStreamMode() {
        boolean streamMode = false;
        if (getIntent() != null && getIntent().getExtras() != null) {
            streamMode = getIntent().getExtras().getBoolean("StreamMode", false);
        }

        return streamMode;

    }

    /**
     * Flags the current slide visible and calls the base m directly, skipping this class's step
     * check and leaving slideIndex unchanged; slideIndex then changes only through the page-change
     * listener.
     */
    public void showNextSlide() {
        ((IntroSlide) k(slideIndex)).visible = true;
        super.m();
        ((IntroSlide) k(slideIndex)).hidden = false;
    }

    /**
     * Called from SetupTask.onPostExecute on the UI thread once the setup prefs are written.
     */
    public void startUpdateAndFinish() {
        AppSettings.log("Start data update", false, false, false);

        // Start DataUpdate
        Intent svcIntent = new Intent(getApplicationContext(), getBackgroundServiceClass());
        // AUTO_UPDATE is passed as a string, the other flags as booleans, as the service reads them.
        svcIntent.putExtra("AUTO_UPDATE", "true");
        svcIntent.putExtra("NO_MOVIES_UPDATE", true);
        svcIntent.putExtra("UPDATE_PICONS_FIRSTBQ", false);

        // From Android O, a background app may not start a plain service, so
        // startForegroundService is used; the service must then call startForeground soon or the
        // system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(svcIntent);
        } else
            startService(svcIntent);

        // Start main activity
        final Intent intent = new Intent(this,  getMainActivityClass());
        startActivity(intent);

        // finish follows startActivity so the wizard leaves the back stack and Back from the main
        // activity does not return to it.
        finish();
    }

    /**
     * Mirror of showNextSlide: flags the current slide hidden and calls the base o without the
     * allowsSwipe check or any change to slideIndex.
     */
    public void showPreviousSlide() {
        ((IntroSlide) k(slideIndex)).hidden = true;
        super.o();
        ((IntroSlide) k(slideIndex)).visible = false;
    }

    /**
     * Brings the chrome in line with the step at slideIndex: hands the step fragment its view,
     * copies the step's titleRes and visible flag into base fields, and installs fresh navigation
     * callbacks.
     */
    public final void showSlideView(View view) {
        WizardStep step = wizardModel.getSteps().get(slideIndex);

        // A null view, as when the slide fragment has no view yet, falls back to the view cached
        // in SlideFragment.fragmentCache under the class name of the current step fragment.
        if (view == null && IntroSlide.SlideFragment.fragmentCache.get(getCurrentStep().getClass().toString()) != null) {
            view = IntroSlide.SlideFragment.fragmentCache.get(getCurrentStep().getClass().toString());
        }

        // onViewReady can run repeatedly for one step: from here on each page selection and
        // fragment-created event, and again from onResume.
        if (view != null && step.getFragment() != null) {
            step.getFragment().onViewReady(view);
        }

        s = step.titleRes;
        t();
        p = 2;
        m = step.visible;
        t();
        g.setVisibility(View.VISIBLE);
        o = 1;
        g.setOnLongClickListener(new d.f.a.e.b(R.string.mi_content_description_back));
        r();
        s();
        // Forward once the step's checks have passed (visible), back once allowed (hidden)
        q = new d.f.a.c.d_2() {
            @Override
            public boolean a(int position) {
                return ((IntroSlide) k(position)).visible;
            }

            @Override
            public boolean b(int position) {
                return ((IntroSlide) k(position)).hidden;
            }
        };
        // A new no-op listener is added on every call.
        d.f.a.c.e_2 scrollListener = new d.f.a.c.e_2() {
            @Override
            public void a(int first, int second) {

            }
        };
        r.add(scrollListener);
    }

    @Override
    public void attachBaseContext(Context base) {
        // attachBaseContext is the earliest point where the base context can be swapped, so the
        // context returned by AppSettings.applyLanguage serves all later resource lookups.
        super.attachBaseContext(AppSettings.applyLanguage(base));
    }

    // Slide at the given position, the first one for negative positions
    @Override
    public d.f.a.d.c_2 k(int position) {
        if (position >= 0)
            return h.a.get(position);
        else
            return super.k(0);
    }

    // Swiping between the slides is turned off
    @Override
    public void l() {
        // A null lookup is skipped, so the call does nothing harmful before the layout holds
        // mi_pager.
        FadeableViewPager c = this.findViewById(R.id.mi_pager);

        if (c != null) {
            c.setSwipeLeftEnabled(false);
            c.setSwipeRightEnabled(false);
        }
    }

    // Moves to the next slide if the current step allows it
    @Override
    public void m() {
        try {
            // Hidden first so a keyboard opened on this step does not stay over the next page.
            hideKeyboard();

            WizardStep step = wizardModel.getSteps().get(slideIndex);
            ImageButton ib = (ImageButton) this.findViewById(R.id.mi_button_next);

            boolean allowNext;
            // A step without a fragment never blocks; otherwise the fragment's allowsBack answer
            // decides.
            if (step.getFragment() != null)
                allowNext = step.getFragment().allowsBack();
            else
                allowNext = true;
            // The post-increment flags the slide being left and advances the index before the base
            // runs; for example, at index 2, slide 2 becomes visible, slideIndex becomes 3, then
            // super.m is called.
            if (allowNext) {
                ((IntroSlide) k(slideIndex++)).visible = true;
                super.m();
            }

            ((IntroSlide) k(slideIndex)).hidden = false;
        } catch (Exception e) {
            // Any failure, such as an index past the last step, is logged and the button press has
            // no further effect.
            AppSettings.logError("Exception in nextSlide", e);
        }
    }

    // Moves back to the previous slide
    @Override
    public void o() {
        // The slide is flagged hidden before the allowsSwipe check, so the flag is set even when
        // the step refuses to go back.
        try {
            ((IntroSlide) k(slideIndex)).hidden = true;
            hideKeyboard();

            WizardStep step = wizardModel.getSteps().get(slideIndex);
            // A fragment whose allowsSwipe is false keeps the wizard on this step; a step without
            // a fragment never blocks.
            if (step.getFragment() != null && !step.getFragment().allowsSwipe()) {
                return;
            }
            // Clamped so the first slide stays put: at index 0, slideIndex goes to -1 and back to
            // 0 before super.o.
            slideIndex--;
            if (slideIndex < 0)
                slideIndex = 0;
            super.o();

            ((IntroSlide) k(slideIndex)).visible = false;
        } catch (Exception e) {
            AppSettings.logError("Exception in previousSlide", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // slideIndex is static, so without this reset a new activity would start at the position
        // left by an earlier one.
        slideIndex = 0;

        instance = WizardActivityMaterial.this;
        instance = this;

        l = false;

        super.onCreate(savedInstanceState);

        int navigationBarColor = AppSettings.getInstanceWithContext(this).getColor2(R.attr.color_background_main);
        // Navigation bar colour needs API 21; any failure is ignored and the default colour stays.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(navigationBarColor);
            }
        } catch (Exception e) {
        }
        // Lets propertyChange receive the WIZARD_* events; onDestroy removes this activity from
        // the listeners again.
        AppSettings.getInstanceWithContext(this).addPropertyListener(this);

        // Notification channels exist only from Android O and must be in place before the
        // foreground service posts its notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppSettings.getInstanceWithContext(this).initNotificationChannels(this);
        }

        // Stream, FTP and picon modes below overwrite this with true.
        profileMode = isProfileMode();

        if (getIntent() != null && getIntent().getExtras() != null) {
            boolean settingsMode = getIntent().getExtras().getBoolean("Settings", false);
            newProfileFlag = getIntent().getExtras().getBoolean("NewProfile", false);
            newProfileMode = newProfileFlag;
            profileId = getIntent().getExtras().getInt("ProfileID", -1);
        } else {
            newProfileFlag = false;
            newProfileMode = false;
        }

        // The pages of the model that the new one replaces stop listening, as no view shows them
        // again.
        if (wizardModel != null) {
            for (WizardStep step : wizardModel.getSteps()) {
                AppSettings.getInstanceWithContext(this).listeners.remove(step.getFragment());
            }
        }

        // Pick the wizard pages for the requested mode
        if (isStreamMode()) {
            wizardModel = createStreamModel();

            profileMode = true;
        } else {

            boolean ftpMode = false;
            if (getIntent() != null && getIntent().getExtras() != null) {
                ftpMode = getIntent().getExtras().getBoolean("FTPMode", false);
            }
            if (ftpMode) {
                wizardModel = createFtpModel();
                profileMode = true;
            } else {

                boolean piconMode = false;
                if (getIntent() != null && getIntent().getExtras() != null) {
                    piconMode = getIntent().getExtras().getBoolean("PiconMode", false);
                }

                if (piconMode) {
                    // Turns off DATAUPDATE_CONTENT_MOVIES, which SetupTask reads later, so a
                    // picon-only run skips the movie location update.
                    ProfilePreferences.initialize(this).setBooleanPref("DATAUPDATE_CONTENT_MOVIES", false);
                    wizardModel = createPiconModel();
                    profileMode = true;
                } else {

                    // Reached only when no special mode extra is set; profileMode then picks the
                    // profile pages over the first-run pages.
                    if (profileMode) {
                        wizardModel = createSettingsModel();
                    } else {
                        wizardModel = createDefaultModel();
                    }
                }
            }
        }

        // On recreation the model state is read from the bundle under "model"; any failure leaves
        // the model just built.
        if (savedInstanceState != null) {
            try {
                wizardModel.restoreState(savedInstanceState.getBundle("model"));
            } catch (Exception e) {
            }
        }

        // Keeps slideIndex equal to the pager's selected page, so page changes not made through m
        // or o still update it and the chrome.
        ViewPager.OnPageChangeListener l = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                slideIndex = position;
                if (slideIndex < 0)
                    slideIndex = 0;
                showSlideView(k(position).b().getView());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        c
                .addOnPageChangeListener(l);

        // Cleared before the loop builds one IntroSlide per step, in step order.
        if (!h.a.isEmpty()) {
            h.a.clear();
        }

        // Each step's slide gets a SlideFragment that carries the step's layout id, the dark
        // wizard theme and the class name of the step fragment; that name is also the key used for
        // fragmentCache.
        for (int i = 0; i < wizardModel.getSteps().size(); i++) {

            final WizardStep step = wizardModel.getSteps().get(i);

            IntroSlide.Builder intro = new IntroSlide.Builder();
            intro.backgroundRes = R.color.colorPrimaryCustomGrey;
            intro.backgroundDarkRes = R.color.colorPrimaryDarkCustomGrey;
            intro.titleRes = step.titleRes;
            intro.hasPrevious = false;
            intro.initiallyVisible = false;
            // step is final so the anonymous listener can capture it; clicking the slide's button
            // runs that step's onEnter.
            intro.buttonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    step.onEnter();
                }
            };
            // Every step needs a non-null fragment here, since it is dereferenced without a check.
            intro.fragmentName = step.getFragment().getClass().toString();

            BaseFragment stepFragment = step.getFragment();
            int fragmentLayout = step.getFragment().getLayoutId();
            String fragmentName = stepFragment.getClass().toString();
            Fragment f = new IntroSlide.SlideFragment();
            Bundle args = new Bundle();
            // These keys are the argument names that the material-intro SimpleFragment reads for
            // its layout and theme.
            args.putInt("com.heinrichreimersoftware.materialintro.SimpleFragment.ARGUMENT_LAYOUT_RES", fragmentLayout);
            args.putInt("com.heinrichreimersoftware.materialintro.SimpleFragment.ARGUMENT_THEME_RES", R.style.Theme_ZenroTec_Material_Wizard_Dark_V6);
            args.putString("name", fragmentName);
            f.setArguments(args);

            intro.fragment = f;

            if (intro.backgroundRes == 0) {
                throw new IllegalArgumentException("You must set at least a fragment and background.");
            }
            IntroSlide slide = new IntroSlide(intro);
            h.f(slide);

            // The visible and hidden flags that navigation reads live on this slide, which is
            // given to the step fragment.
            step.getFragment().dataHolder = slide;
        }
    }

    @Override
    public void onDestroy() {
        // Balances the addPropertyListener call in onCreate.
        AppSettings.getInstanceWithContext(this).listeners.remove(this);
        AppSettings.autoZap = false;
        super.onDestroy();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the activity comes back, the step fragment gets its slide view again; if getView is
        // still null, nothing is done.
        WizardStep step = wizardModel.getSteps().get(slideIndex);
        View view = k(slideIndex).b().getView();

        if (view != null && step.getFragment() != null) {
            step.getFragment().onViewReady(view);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {

        // The new value must be an IntroSlide.SlideFragment, or the cast in the loop throws; the
        // first slide is refreshed at once, and the current one when matched directly or through
        // its slide reference, so at index 0 showSlideView may run several times for one event.
        if ("WIZARD_FRAGMENT_CREATED".equals(event.getPropertyName())) {
            int i = 0;

            if (slideIndex == 0) {
                showSlideView(k(0).b()
                        .getView());
            }

            if (event.getNewValue().equals(k(slideIndex).b())) {
                showSlideView(k(slideIndex).b()
                        .getView());
            }

            // i counts slides so that only the one at slideIndex is compared with the slide held
            // by the event's fragment.
            for (d.f.a.d.c_2 f : h.a) {
                if (i == slideIndex) {
                    if (((IntroSlide) f).fragment.equals(((IntroSlide.SlideFragment) event.getNewValue()).slide))
                        showSlideView(f.b().getView());
                }
                i++;
            }
        } else if ("WIZARD_CHANGE_BUTTON_TITLE".equals(event.getPropertyName())) {
            // runOnUiThread keeps the view change on the UI thread whatever thread fired the
            // event; the value is a String here and a Boolean in the two cases below.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextSwitcher ts = findViewById(R.id.mi_button_cta);
                    // Every Button child of the TextSwitcher is changed, so the value holds
                    // whichever child the switcher shows next.
                    for (int i = 0; i < ts.getChildCount(); i++) {
                        View v = ts.getChildAt(i);
                        if (v instanceof Button)
                            ((Button) v).setText((String) event.getNewValue());
                    }
                }
            });
        } else if ("WIZARD_CHANGE_BUTTON_STATE".equals(event.getPropertyName())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextSwitcher ts = findViewById(R.id.mi_button_cta);
                    for (int i = 0; i < ts.getChildCount(); i++) {
                        View v = ts.getChildAt(i);
                        if (v instanceof Button)
                            ((Button) v).setEnabled((Boolean) event.getNewValue());
                    }
                }
            });
        } else if ("WIZARD_CHANGE_BUTTON_VISIBILITY".equals(event.getPropertyName())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // GONE rather than INVISIBLE so the button takes no space; failures, such as a
                    // missing mi_button_cta, are ignored.
                    try {
                        TextSwitcher ts = findViewById(R.id.mi_button_cta);
                        for (int i = 0; i < ts.getChildCount(); i++) {
                            View v = ts.getChildAt(i);
                            if (v instanceof Button) {
                                if ((Boolean) event.getNewValue())
                                    ((Button) v).setVisibility(View.VISIBLE);
                                else
                                    ((Button) v).setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * If building the dialog or task fails, nothing more happens except that autoZap is still
     * cleared.
     */
    public void runSetupTask() {
        try {
            ProgressDialog progressDialog = new ScanProgressDialog(this, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
            progressDialog.setTitle(getString(R.string.please_wait));
            progressDialog.setMessage(getString(R.string.starting_dataupdate));
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Neither a touch outside nor Back closes the dialog, so it stays until onPostExecute
            // dismisses it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);

            progressDialog.show();

            // This activity serves both as the Activity for preferences and as the wizard that is
            // finished at the end.
            setupTask = new SetupTask(this, this, progressDialog);
            setupTask.execute();

        } catch (Exception e) {
        }

        AppSettings.autoZap = false;

    }

    /**
     * It is an inner class and so keeps a reference to the activity; no params or progress are
     * passed, and the Boolean result is not used.
     */
    public class SetupTask extends AsyncTask<String, Long, Boolean> {

        public final WizardActivityMaterial wizardActivity;
        public final Activity activity;
        public final DialogInterface dialog;

        public SetupTask(Activity activity, WizardActivityMaterial wizardActivity, DialogInterface dialog) {
            this.wizardActivity = wizardActivity;
            this.activity = activity;

            this.dialog = dialog;
        }

        /**
         * Runs on a worker thread: picons are deleted and caches cleared before loadPicons(true)
         * loads them again.
         */
        @Override
        public Boolean doInBackground(String... params) {
            // Set "setup complete" to true
            ProfilePreferences.initialize(activity).setBooleanPref("setup_complete", true);
            // The completion flag also goes to the backup prefs when they exist; commit writes
            // synchronously, which does not block the UI on this thread.
            if (ProfilePreferences.backupPrefs != null) {
                SharedPreferences.Editor e = ProfilePreferences.backupPrefs.edit();
                e.putBoolean("setup_complete", true);
                e.commit();
            }

            ProfilePreferences.initialize(activity).setBooleanPref("picon_fix", true);

            ProfilePreferences.initialize(activity).setBooleanPref("v350", true);

            AppSettings.getInstanceWithContext(activity).deleteAllPicons();
            AppSettings.getInstanceWithContext(activity).clearCaches();
            AppSettings.getInstanceWithContext(activity).loadPicons(true);


            String movieDir = ProfilePreferences.getInstance().getStringPref("edittext_movie_dir", "");
            // Only an empty stored value is replaced, with the path getMoviePath returns (fallback
            // "/media/hdd/movie"), saved for every profile; a non-empty value is kept.
            if (movieDir.length() == 0) {
                movieDir = AppSettings.getInstanceWithContext(activity).getMoviePath("/media/hdd/movie");
                ProfilePreferences.getInstance().setStringForAllProfiles("edittext_movie_dir", movieDir);
            }
            // Movie locations are updated when DATAUPDATE_CONTENT_MOVIES, read under the key
            // resolveKey returns, is true or unset; picon mode sets it to false in onCreate.
            if (ProfilePreferences.initialize(activity).getPrefs().getBoolean(ProfilePreferences.initialize(activity).resolveKey("DATAUPDATE_CONTENT_MOVIES"), true)) {
                AppSettings.getInstanceWithContext(activity).updateAllMovieLocations(false);
            }

            return null;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // A failed dismiss is ignored so that startUpdateAndFinish still runs.
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }

            wizardActivity.startUpdateAndFinish();

        }
    }

}

package app.billing;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.johnkil.print.PrintView;
import com.google.android.material.navigation.NavigationView;
import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.tvh.player.R;

import app.dialog.DreamFragment;
import app.dialog2.PremiumDialog;
import app.dialog2.RateDialog;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.database.DatabaseHelper;
import app.task.ContactTask;
import app.task.GenericTask;
import app.task.PowerTask;
import app.task.Task;
import app.task.TaskManager;
import app.timer.edit.TimerModel;
import app.spinner.OfflineSpinnerAdapter;
import app.spinner.PowerStateSpinnerAdapter;
import app.epg.search.MultiSearchPager;
import app.util.MessageUtils;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

/**
 * This activity hosts the drawer header with timers, profiles, power state and now-playing, plus
 * the startup dialogs, downloads and search. The static fields are shared by every instance in the
 * process.
 */
public class MainActivity extends AppCompatActivity implements PropertyChangeListener {

    public static String downloadPath;
    public static boolean dialogOpen = false;
    /**
     * drawerState is the spinner position of the current profile. Selecting that position again
     * sends no change request.
     */
    public static int drawerState = 0;
    public static long downloadSize = 0L;
    public static int currentTab;
    public static int savedPosition = 0;
    public ScreenStateReceiver controller;
    public Spinner profileSpinner;
    public boolean actionBarReady;
    public int selectedIndex;
    public NavigationView navigationView;
    public ActionBarDrawerToggle drawerToggle;
    public DrawerLayout drawerLayout;
    public Menu optionsMenu;
    public boolean timer1Active;
    public boolean licenseChecked;
    public boolean headerReady = false;
    @Override
    public void attachBaseContext(Context newBase) {
        try {
            super.attachBaseContext(AppSettings.wrapContext(newBase));
        } catch (Exception localException) {
            AppSettings.logException("Exception in attachBaseContext", localException);
        }
    }

    public void showStartupDialogs() {
        try
        {
            // The expiry check runs only when isValidated returns false for the flag from
            // isBusy().
            if (!isValidated(isBusy()))
            {
                AppSettings.getInstance(this);
                if (!AppSettings.isPremium && !AppSettings.getInstance(this).purchaseVerified)
                {
                    Date newDate;
                    try
                    {
                        newDate = new Date(getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime);
                    }
                    catch (Exception localException5)
                    {
                        newDate = new Date();
                    }
                    // installed or updated more than three days ago
                    if (newDate.getTime() < new Date().getTime() - 259200000L)
                    {
                        Date limitDate = new SimpleDateFormat("dd.MM.yyyy").parse("15.01.2017");
                        if (new Date().after(limitDate))
                        {
                            PremiumDialog buyDialog = new PremiumDialog();
                            buyDialog.activity = this;
                            buyDialog.setExpiredMode();
                            try {
                                // The expiry dialog can't be dismissed by back or by touching
                                // outside it.
                                buyDialog.setCancelable(false);
                                buyDialog.show(getFragmentManager(), "fragment_buy_dialog");
                            } catch (Exception localException1) {
                            }
                        }
                    }
                }
            }

            if (!AppSettings.getInstance(this).isFreeVersion()
                    && !AppSettings.getInstance(this).isBetaVersion()
                    && !AppSettings.getInstance(this).isDemoVersion())
            {
                try
                {
                    // The rate prompt needs a count of at least 10 and comes only once per
                    // profile. rated is stored before the dialog shows, so a failed show is not
                    // retried.
                    if (ProfilePreferences.getInstance(this).getInt("count", 0) >= 10)
                    {
                        ProfilePreferences ratedPrefs = ProfilePreferences.getInstance(this);
                        String ratedKey = ratedPrefs.profileKey("rated");
                        if (!ratedPrefs.getPreferences().getBoolean(ratedKey, false))
                        {
                            ProfilePreferences.getInstance(this).setBoolean("rated", true);
                            RateDialog rateDialog = new RateDialog();
                            rateDialog.activity = this;
                            rateDialog.show(getFragmentManager(), "fragment_rate_dialog");
                        }
                    }
                } catch (Exception localException2) {
                }
            }

            ProfilePreferences freePrefs = ProfilePreferences.getInstance(this);
            String freeKey = freePrefs.profileKey("free_asked");
            boolean freeAsked = freePrefs.getPreferences().getBoolean(freeKey, false);
            // dialogOpen is static, so in this process these prompts appear at most once, even
            // after the activity is recreated. It is set even when showing the dialog threw.
            if (AppSettings.getInstance(this).isFreeVersion() && !freeAsked && !dialogOpen)
            {
                PremiumDialog buyDialog2 = new PremiumDialog();
                buyDialog2.activity = this;
                try {
                    buyDialog2.show(getFragmentManager(), "fragment_buy_dialog");
                } catch (Exception localException3) {
                }
                dialogOpen = true;
                ProfilePreferences.getInstance(this).setBoolean("free_asked", true);
            }
            else if (!AppSettings.getInstance(this).isFreeVersion() && !dialogOpen)
            {
                // In a non-free build, a note is shown if the separate free package is also
                // installed.
                if (AppSettings.getInstance(this).isPackageInstalled("de.zenrotec.dreamepg.free"))
                {
                    AlertDialog.Builder dialogFreeInstalled = new AlertDialog.Builder(this, AppSettings.getInstance(this).getDialogTheme());
                    dialogFreeInstalled.setTitle(R.string.free_version_installed_title);
                    dialogFreeInstalled.setMessage(R.string.free_version_installed_msg);
                    dialogFreeInstalled.setPositiveButton(R.string.close, null);
                    dialogFreeInstalled.create().show();
                }
                dialogOpen = true;
            }
        }
        catch (Exception localException8)
        {
        }
    }

    public void startWizard() {
        // All these profile keys are set to true before the wizard opens.
        ProfilePreferences.get().setBoolean("v2", true);
        ProfilePreferences.get().setBoolean("v21", true);
        ProfilePreferences.get().setBoolean("v22", true);
        ProfilePreferences.get().setBoolean("v23", true);
        ProfilePreferences.get().setBoolean("v231", true);
        ProfilePreferences.get().setBoolean("v240", true);
        ProfilePreferences.get().setBoolean("v250", true);
        ProfilePreferences.get().setBoolean("v252", true);
        ProfilePreferences.get().setBoolean("v300", true);
        ProfilePreferences.get().setBoolean("v301", true);
        ProfilePreferences.get().setBoolean("v302", true);
        ProfilePreferences.get().setBoolean("v303", true);
        ProfilePreferences.get().setBoolean("v304", true);
        ProfilePreferences.get().setBoolean("v305", true);
        ProfilePreferences.get().setBoolean("v310", true);
        ProfilePreferences.get().setBoolean("v350", true);
        ProfilePreferences.get().setBoolean("v353", true);

        ProfilePreferences.getInstance(this).activeMarkerEnabled = true;
        startActivity(new Intent(this, WizardActivityMaterial.class));
        // finish() removes this activity, so leaving the wizard doesn't come back here.
        finish();
    }

    public void showDownloadDialog(final DreamFragment dreamFragment) {
        Long eventSize = dreamFragment.getCurrentEvent().fileSize;
        Long serviceId = eventSize == null ? Long.valueOf(0L) : eventSize;
        // Without a file path nothing happens. A null file size becomes 0.
        String startTime = dreamFragment.getCurrentEvent().filePath;
        long size = serviceId;
        if (startTime != null) {
            Dialog dialog;
            try
            {
                // In local mode there is no receiver URL, so the download path is empty.
                if (!AppSettings.getInstance(this).isLocalMode)
                    downloadPath = "/file?action=download&file=" + Enigma2Client.urlEncode(startTime);
                else
                    downloadPath = "";
                // This matches the preselected item 0 of setSingleChoiceItems.
                // DestinationChoiceListener updates it when another destination is picked.
                selectedIndex = 0;

                // Without storage permission the method returns and no dialog is built.
                if (!AppSettings.getInstance(this).checkStoragePermission(this))
                    return;

                final String[] destinations = DownloadUtil.getDestinations(getApplication().getPackageName(), getString(R.string.custom_download),
                        getString(R.string.custom_downloadmanager));

                AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.getInstance(this).getDialogTheme());
                builder.setTitle(getString(R.string.select_destination));
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.ok, new DownloadClickListener(this, destinations, startTime, size));
                builder.setSingleChoiceItems(destinations, 0, new DestinationChoiceListener(this));
                dialog = builder.create();
            }
            catch (Exception localException)
            {
                // A failure while building the dialog is reported and nothing is shown. A failure
                // in show() is ignored.
                MessageUtils.appendExceptionAndReport(localException, MessageUtils.startBuilder("Download exception: "), false, false, false);
                return;
            }
            try
            {
                dialog.show();
            }
            catch (Exception e) {
            }
        }
    }

    public void updateDrawerHeader()
    {
        try
        {
            // The profile spinner is shown only when more than one profile exists.
            boolean multiprofile = ProfilePreferences.getInstance(this).getProfiles().size() > 1;

            if ((this.navigationView != null) && (this.navigationView.findViewById(R.id.layout_navheader_top) != null))
            {
                ProfilePreferences localProfilePreferences = ProfilePreferences.getInstance(this);
                AppSettings.getInstance(this);
                // The timer rows default to shown on phones and hidden on TV unless the profile
                // setting says otherwise.
                boolean isSet = localProfilePreferences.getPreferences().getBoolean(localProfilePreferences.profileKey("check_timer_drawer"), !AppSettings.isTv);

                Object timer1Item = null;
                Object timer2Item = null;

                if (isSet) {
                    // first and second timer that have not ended yet
                    Iterator localIterator = AppSettings.getInstance(this).getTimers().iterator();
                    // This keeps the first two timers, in list order, whose end time is still
                    // ahead. timer2Item is cleared while the first slot fills, so a single running
                    // timer leaves it null.
                    for (;;)
                    {
                        if (localIterator.hasNext())
                        {
                            TimerModel localTimer = (TimerModel)localIterator.next();
                            Date now = new Date();
                            if (now.before(localTimer.endTime))
                            {
                                timer2Item = localTimer;
                                if (timer1Item == null)
                                {
                                    timer2Item = null;
                                    timer1Item = localTimer;
                                }
                                else
                                {
                                    break;
                                }
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                updateTimerRow((TimerModel)timer1Item, R.id.textview_timer, R.id.icon_timer1, R.id.layout_timer);
                updateTimerRow((TimerModel)timer2Item, R.id.textview_timer2, R.id.icon_timer2, R.id.layout_timer2);

                // These two flags drive updateHeaderHeight, so they must be set before it is
                // called. licenseChecked holds whether a second timer row is shown.
                this.timer1Active = (timer1Item != null);
                this.licenseChecked = (timer2Item != null);

                updateHeaderHeight();

                if (!multiprofile)
                {
                    // 8 is View.GONE and 0 is View.VISIBLE, as throughout this class.
                    this.navigationView.findViewById(R.id.layout_profiles).setVisibility(8);
                }
                else
                {
                    this.navigationView.findViewById(R.id.layout_profiles).setVisibility(0);

                    profileSpinner = ((Spinner) this.navigationView.findViewById(R.id.spinner_profile));

                    if (profileSpinner != null)
                    {
                        profileSpinner.setAdapter(new OfflineSpinnerAdapter(profileSpinner, this, R.layout.custom_spinner));

                        syncProfileSpinner();

                    }

                    profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }

                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int state, long arg3) {

                            // The offline entry always re-notifies, even if already selected.
                            // Other entries request a change only when the position differs from
                            // drawerState.
                            if (profileSpinner.getAdapter().getItem(state).equals(getString(R.string.offline)))
                            {
                                ProfilePreferences.get().activeMarkerEnabled = true;
                                AppSettings.getInstance(MainActivity.this).notifyListeners("PROFILE_CHANGED",
                                        MainActivity.this.profileSpinner.getAdapter().getItem(state));
                            }
                            else if (state != drawerState) {
                                AppSettings.getInstance(MainActivity.this).notifyListeners("PROFILE_CHANGE_REQUESTED",
                                        profileSpinner.getAdapter().getItem(state));

                                AppSettings.getInstance(MainActivity.this).notifyListeners("DRAWER_PROFILE_CLICKED", state);
                            }

                        }

                    });
                }
            }

            setupPowerSpinner();
        }
        catch (Exception localException)
        {
            AppSettings.logException("Exception in updateDrawerHeader", localException);
        }
    }

    public void updateHeaderHeight()
    {
        try
        {
            // Heights are in dp, added to the default and converted once at the end. Each profile
            // row adds 30 dp: one timer gives +105 or +135, two timers +130 or +160, none +55 or
            // +85. A shown now-playing row adds 20 more when there is no timer.
            int height = getDefaultPosition();
            if (this.navigationView != null)
            {
                boolean multiprofile = ProfilePreferences.getInstance(this).getProfiles().size() > 1;

                if ((this.timer1Active) || (this.licenseChecked))
                {
                    if ((this.timer1Active) && (!this.licenseChecked))
                    {
                        if (!this.headerReady) {
                            this.navigationView.findViewById(R.id.layout_timer_title).setVisibility(0);
                        }
                        this.navigationView.findViewById(R.id.layout_timer2).setVisibility(8);
                        ViewGroup.LayoutParams headerLP1 = this.navigationView.findViewById(R.id.layout_navheader_top).getLayoutParams();
                        if (multiprofile)
                            height += 135;
                        else
                            height += 105;
                        headerLP1.height = AppSettings.dpToPx(height);

                        LinearLayout.LayoutParams profilesLP1 = (LinearLayout.LayoutParams) ((RelativeLayout) this.navigationView.findViewById(R.id.layout_profiles)).getLayoutParams();
                        profilesLP1.setMargins(0, AppSettings.dpToPx(8), 0, 0);
                    }
                    else
                    {
                        if (!this.headerReady) {
                            this.navigationView.findViewById(R.id.layout_timer_title).setVisibility(0);
                        }
                        this.navigationView.findViewById(R.id.layout_timer2).setVisibility(0);
                        ViewGroup.LayoutParams headerLP2 = this.navigationView.findViewById(R.id.layout_navheader_top).getLayoutParams();
                        if (multiprofile)
                            height += 160;
                        else
                            height += 130;
                        headerLP2.height = AppSettings.dpToPx(height);

                        LinearLayout.LayoutParams profilesLP2 = (LinearLayout.LayoutParams) ((RelativeLayout) this.navigationView.findViewById(R.id.layout_profiles)).getLayoutParams();
                        profilesLP2.setMargins(0, AppSettings.dpToPx(8), 0, 0);
                    }
                }
                else
                {
                    this.navigationView.findViewById(R.id.layout_timer_title).setVisibility(8);

                    if (this.headerReady)
                        height += 20;

                    ViewGroup.LayoutParams headerLP = this.navigationView.findViewById(R.id.layout_navheader_top).getLayoutParams();
                    if (multiprofile)
                        height += 85;
                    else
                        height += 55;
                    headerLP.height = AppSettings.dpToPx(height);

                    LinearLayout.LayoutParams profilesLP = (LinearLayout.LayoutParams) ((RelativeLayout) this.navigationView.findViewById(R.id.layout_profiles)).getLayoutParams();
                    // With no timer and the now-playing row shown, the profiles row sits flush. In
                    // every other case it keeps an 8 dp top margin.
                    profilesLP.setMargins(0, this.headerReady ? 0 : AppSettings.dpToPx(8), 0, 0);
                }
            }
        }
        catch (Exception localException)
        {
        }
    }

    public void updateNowPlaying(Integer state)
    {
        try
        {
            if ((this.navigationView != null) && (state != null))
            {
                // The now-playing row is shown only for state 1 with a non-blank label. Any other
                // state hides it.
                if ((state.intValue() == 1) && (PowerStateSpinnerAdapter.currentLabel != null) && (PowerStateSpinnerAdapter.currentLabel.trim().length() > 0))
                {
                    if (this.navigationView.findViewById(R.id.textview_now) != null)
                    {
                        ((TextView)this.navigationView.findViewById(R.id.textview_now)).setText(PowerStateSpinnerAdapter.currentLabel);
                        this.navigationView.findViewById(R.id.layout_timer_title).setVisibility(8);
                        this.navigationView.findViewById(R.id.layout_now).setVisibility(0);
                    }
                    // headerReady has to be set before updateHeaderHeight, which reads it for the
                    // extra height and the margin.
                    this.headerReady = true;
                    updateHeaderHeight();
                }
                else
                {
                    if (this.navigationView.findViewById(R.id.layout_now) != null)
                    {
                        this.headerReady = false;
                        this.navigationView.findViewById(R.id.layout_now).setVisibility(8);
                        // The timer title returns with the same visibility as the first timer row,
                        // so it stays hidden when no timer is shown.
                        this.navigationView.findViewById(R.id.layout_timer_title).setVisibility(this.navigationView.findViewById(R.id.layout_timer).getVisibility());
                        updateHeaderHeight();
                    }
                }
            }
        }
        catch (Exception localException)
        {
            AppSettings.logException("Exception", localException);
        }
    }

    public void setupPowerSpinner()
    {
        try
        {
            final Spinner powerSpinner = ((Spinner)this.navigationView.findViewById(R.id.spinner_power));
            if (powerSpinner != null)
            {
                PowerStateSpinnerAdapter adapter = new PowerStateSpinnerAdapter(powerSpinner, this, R.layout.custom_spinner, this);
                // The power state is read from the adapter before it is attached, and it is passed
                // to updateNowPlaying so the header matches the spinner.
                int state = adapter.powerState;
                powerSpinner.setAdapter(adapter);

                powerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id)
                    {
                        Task.Priority normalBefore = Task.Priority.HIGH;

                        // Positions map to action codes by the current power state. In states 0
                        // and 1, position 1 queues a PowerTask with that state, and positions 2 to
                        // 5 ask for confirmation with codes 3, 4, 2 and 5 in that order.
                        if ((position > 0) && (((PowerStateSpinnerAdapter) powerSpinner.getAdapter()).powerState == 0))
                        {
                            if (position == 1)
                                TaskManager.getInstance(MainActivity.this).add(new PowerTask("Change power", normalBefore, 0));
                            else if (position == 2)
                                MainActivity.this.confirmPowerChange(powerSpinner.getSelectedItem().toString(), 3);
                            else if (position == 3)
                                MainActivity.this.confirmPowerChange(powerSpinner.getSelectedItem().toString(), 4);
                            else if (position == 4)
                                MainActivity.this.confirmPowerChange(powerSpinner.getSelectedItem().toString(), 2);
                            else if (position == 5)
                                MainActivity.this.confirmPowerChange(powerSpinner.getSelectedItem().toString(), 5);
                        }
                        else if ((position > 0) && (((PowerStateSpinnerAdapter) powerSpinner.getAdapter()).powerState == 1))
                        {
                            if (position == 1)
                                TaskManager.getInstance(MainActivity.this).add(new PowerTask("Change power", normalBefore, 1));
                            else if (position == 2)
                                MainActivity.this.confirmPowerChange(powerSpinner.getSelectedItem().toString(), 3);
                            else if (position == 3)
                                MainActivity.this.confirmPowerChange(powerSpinner.getSelectedItem().toString(), 4);
                            else if (position == 4)
                                MainActivity.this.confirmPowerChange(powerSpinner.getSelectedItem().toString(), 2);
                            else if (position == 5)
                                MainActivity.this.confirmPowerChange(powerSpinner.getSelectedItem().toString(), 5);
                        }
                        else if ((position > 0) && ((((PowerStateSpinnerAdapter) powerSpinner.getAdapter()).powerState == -1) || (((PowerStateSpinnerAdapter) powerSpinner.getAdapter()).powerState == 2)))
                        {
                            if (position == 1)
                                MainActivity.this.showWakeOnLanDialog();
                            else if (position == 2) {
                                MainActivity.this.confirmPowerChange(powerSpinner.getSelectedItem().toString(), 5);
                            }
                        }
                        // Every choice is reset to the placeholder at position 0, so picking the
                        // same action again still fires onItemSelected and the listener ignores
                        // position 0.
                        powerSpinner.setSelection(0);
                    }
                });
                updateNowPlaying(Integer.valueOf(state));
            }
        }
        catch (Exception localException)
        {
            AppSettings.logException("Exception", localException);
        }
    }

    public void reconnect()
    {
        AppSettings.getInstance(this).reconnect(this);
    }

    public void updateTimerRow(TimerModel timer, int timerRowValueId, int timerRowIconId, int timerRowId)
    {
        // The method does nothing when the row isn't in the drawer. A null timer hides the row.
        if ((this.navigationView == null) || (this.navigationView.findViewById(timerRowId) == null)) {
            return;
        }
        if (timer != null)
        {
            this.navigationView.findViewById(timerRowId).setVisibility(0);

            String start = "";
            if (timer.startTime != null)
            {
                // today's timers show only the time, others the date too
                if (DatabaseHelper.getDayFormat().a_4.f(new Date()).equals(DatabaseHelper.getDayFormat().c(timer.startTime)))
                    start = DatabaseHelper.getTimeFormat().c(timer.startTime) + " - ";
                else {
                    start = DatabaseHelper.getDateTimeFormat().c(timer.startTime) + " - ";
                }
            }
            String displayName = MessageUtils.startBuilder(start).append(timer.name).toString();

            ((TextView)this.navigationView.findViewById(timerRowValueId)).setText(displayName);
            // -65536 is opaque red and -1 is white as ARGB ints: red once the timer has started,
            // white while it is pending.
            if (new Date().after(timer.startTime)) {
                ((PrintView)this.navigationView.findViewById(timerRowIconId)).setIconColor(-65536);
            } else {
                ((PrintView)this.navigationView.findViewById(timerRowIconId)).setIconColor(-1);
            }
        }
        else
        {
            this.navigationView.findViewById(timerRowId).setVisibility(8);
        }
    }

    public boolean isValidated(boolean skipPremiumCheck)
    {
        try
        {
            // A missing TRUSTED key counts as true, so only an explicit false fails here.
            if (!ProfilePreferences.getInstance(this).getPreferences().getBoolean(ProfilePreferences.getInstance(this).profileKey("TRUSTED"), true)) {
                return false;
            }
            // Once validated is stored, verification isn't repeated. Without skipPremiumCheck the
            // flag is stored whatever verification returns. With it, a failed verification returns
            // false and stores nothing.
            if (!ProfilePreferences.getInstance(this).getPreferences().getBoolean(ProfilePreferences.getInstance(this).profileKey("validated"), false))
            {
                AppSettings.getInstance(this);
                boolean validated = AppSettings.verifyInstallation(getApplication());
                if (!skipPremiumCheck) {
                    ProfilePreferences.getInstance(this).setBoolean("validated", true);
                }
                if ((validated) && (skipPremiumCheck))
                    ProfilePreferences.getInstance(this).setBoolean("validated", true);
                else if ((!validated) && (skipPremiumCheck)) {
                    return false;
                }
            }
        }
        catch (Exception localException)
        {
        }
        // Any exception while reading or verifying also ends up here and counts as validated.
        return true;
    }

    public boolean wasHandled(Intent intent)
    {
        // True only when the intent carries the extra Handled set to true. A null intent or
        // missing extras give false.
        return (intent != null) && (intent.getExtras() != null) && (intent.getExtras().getBoolean("Handled"));
    }

    public void setupSearchView(SearchView searchView)
    {
        SearchManager searchManager = (SearchManager)getSystemService("search");
        if (searchView == null)
            AppSettings.log("ERROR: searchVIEW is null", false, false, false);
        else if (searchManager == null)
            AppSettings.log("ERROR: searchManager is null", false, false, false);
        else
        {
            try
            {
                try {
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                }
                catch (Exception localException1) {
                    AppSettings.logException("Searchview error 1", localException1);
                }

                searchView.setIconified(true);
                searchView.setIconifiedByDefault(true);
                // Html.fromHtml colours the hint white.
                searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + getString(R.string.search_hint) + "</font>"));

                MultiSearchPager.searchMode = 1;
                // Returning true consumes the close event, so SearchView skips its default close
                // handling and handleBack runs instead.
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        MainActivity.this.handleBack();
                        return true;
                    }
                });
            }
            catch (Exception localException2) {
                AppSettings.logException("Searchview error 2", localException2);
            }

            final SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete)searchView.findViewById(com.unnamed.b.atv.R.id.search_src_text);
            Field mCursorDrawableRes;
            if (searchAutoComplete != null)
            {
                try
                {
                    // The drop-down offset and width are applied again on every layout of the
                    // anchor, so each relayout keeps them.
                    searchView.findViewById(searchAutoComplete.getDropDownAnchor()).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                        @Override
                        public void onLayoutChange(View arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {

                            searchAutoComplete.setDropDownHorizontalOffset(-200);
                            searchAutoComplete.setDropDownWidth(AppSettings.getInstance(MainActivity.this).getDropDownWidth());
                        }

                    });

                    // white text cursor, set through the hidden TextView field
                    mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                    mCursorDrawableRes.setAccessible(true);
                    mCursorDrawableRes.set(searchAutoComplete, R.drawable.cursor_white);
                } catch (Exception localException4) {
                }
            }
        }
    }

    public void openContact()
    {
        TaskManager.getInstance(this).add(new ContactTask("Contact", Task.Priority.NORMAL_BEFORE, null, null, this));
    }

    public void wakeDevice(Integer profileId)
    {
        String mac = ProfilePreferences.getInstance(this).getProfileString("MAC", "", profileId);
        String ip2 = ProfilePreferences.getInstance(this).getProfileString("edittext_host_internal", "", profileId);
        String ip = ProfilePreferences.getInstance(this).getProfileString("IP", "", profileId);
        // A non-empty IP replaces the internal host as the wake target.
        if (ip.length() > 0) {
            ip2 = ProfilePreferences.getInstance(this).getProfileString("IP", "", profileId);
        }
        // Wake-on-LAN is queued only when both the MAC and the profile IP are non-empty. Otherwise
        // device info is requested and the missing-MAC message is shown.
        if ((mac != null) && (mac.length() != 0) && (ProfilePreferences.getInstance(this).getProfileStringForId("IP", "", profileId.intValue()).length() != 0))
            TaskManager.getInstance(this).add(new PowerTask("Change power", Task.Priority.HIGH, mac, ip2));
        else
        {
            TaskManager.getInstance(this).add(new GenericTask("DeviceInfo", Task.Priority.NORMAL));
            AlertDialog.Builder energySaverMissing = new AlertDialog.Builder(this, AppSettings.getInstance(this).getDialogTheme());
            energySaverMissing.setMessage(getResources().getText(R.string.wol_no_mac));
            energySaverMissing.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dlg, int lang)
                {
                    dlg.dismiss();
                }
            });
            try {
                energySaverMissing.show();
            } catch (Exception localException) {
            }
        }
    }
}

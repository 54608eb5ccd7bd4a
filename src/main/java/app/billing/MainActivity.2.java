package app.billing;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.navigation.NavigationView;
import de.zenrotec.dreamepg.epgmagazine.DreamMagazineView;
import de.zenrotec.dreamepg.epgtimeline.DreamTimelineView;
import de.zenrotec.tvh.player.R;

import app.data.ServiceList;
import app.ui.detail.EventDetailFragment;
import app.dialog.DreamFragment;
import app.dialog2.AboutDialog;
import app.dialog2.PiconUpdateDialog;
import app.dialogs.ChangelogDialog;
import app.enigma2.AppSettings;
import app.epg.search.EpgSearchAdapter;
import app.epg.search.MultiSearchPager;
import app.epg.search.SearchFragment;
import app.task.BouquetChangeAction;
import app.task.GenericTask;
import app.task.LocalDownloadTask;
import app.task.PassiveAction;
import app.task.PiconDownloadTask;
import app.task.PlainAction;
import app.task.PowerTask;
import app.task.Task;
import app.task.TaskManager;
import app.timer.edit.TimerCallback;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The static fields are shared by every instance and outlive activity recreation within the
 * process. Navigation and search state lives there.
 */
public class MainActivity extends AppCompatActivity implements PropertyChangeListener 
{
	public static List<DreamFragment> fragmentStack = new ArrayList<>();
    public static ProgressDialog progressDialog = null;
    public static boolean addServicesVisible = false;
    public static String currentProfile = "";
    public static int lastRequestCode = 0;
    public static int pendingIndex = -1;
    public static int drawerItemIndex = 0;
    public static int drawerState = 0;
    public static int currentTab;
    public static DreamFragment currentFragment;
    public static String downloadName = "";
    public static long downloadSize = 0;
    public static String downloadPath;
    public ScreenStateReceiver controller;
    public boolean busy = false;
    public boolean actionBarReady = false;
    public boolean headerReady;
    public String currentQuery;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public Menu optionsMenu;
    public Spinner profileSpinner;
    public NavigationView navigationView;
    public Fragment contentFragment = null;

	public final SearchFragment popSearchFragment()
	{
		if (fragmentStack != null && fragmentStack.size() > 0)
		{
			// Only a search fragment on top of the stack is removed. Any other top entry stays.
			DreamFragment fragment = fragmentStack.get(fragmentStack.size() - 1);
			if (fragment instanceof SearchFragment)
			{
				fragmentStack.remove(fragmentStack.size() - 1);
			}
		}

		return null;
	}

	public DreamFragment showTabFragment(int requestedTab, boolean clearBackStack)
    {
        ActionBar actionBar;
        FragmentTransaction transaction;
        String tag;

        DreamFragment prevFrag = null;

        actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The detail pane is collapsed to zero size instead of being removed. It stays open only
        // while addServicesVisible is set.
        if (findViewById(R.id.fragmentDetail) != null && !MainActivity.addServicesVisible)
        {
            FrameLayout fragmentDetail = (FrameLayout) findViewById(R.id.fragmentDetail);
            if (fragmentDetail != null)
            {
                fragmentDetail.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

                if (findViewById(R.id.separatorview) != null)
                    findViewById(R.id.separatorview).setVisibility(View.GONE);
            }
        }

        // When the current fragment is a TimerCallback, the stack is kept even if clearing was
        // requested.
        if ((MainActivity.currentFragment == null || !(MainActivity.currentFragment instanceof TimerCallback)) && clearBackStack)
        {
            MainActivity.fragmentStack.clear();
        }

        try
        {
            prevFrag = MainActivity.currentFragment;
            // Same tab and no open search: the current fragment is reused. Only when nothing is
            // current is the fragment looked up again by tag.
            if (MainActivity.currentTab == requestedTab && (MainActivity.currentFragment == null || !(MainActivity.currentFragment instanceof SearchFragment)))
            {
                if (MainActivity.currentFragment == null)
                    prevFrag = (DreamFragment) getFragmentManager().findFragmentByTag(getCurrentTag());
            }
                else
            {

                if (MainActivity.currentFragment instanceof EventDetailFragment)
                {
                    FrameLayout fragmentDetail = (FrameLayout) findViewById(R.id.fragmentDetail);
                    if (fragmentDetail != null)
                    {
                        fragmentDetail.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

                        if (findViewById(R.id.separatorview) != null)
                            findViewById(R.id.separatorview).setVisibility(View.GONE);

                        MainActivity.addServicesVisible = false;
                    }
                }

                // currentTab is switched before getCurrentTag is called, so the lookup and the new
                // tag follow the requested tab.
                MainActivity.currentFragment = null;
                MainActivity.currentTab = requestedTab;

                prevFrag = (DreamFragment) getFragmentManager().findFragmentByTag(getCurrentTag());

                if (MainActivity.currentTab == 2) // Timeline
                {
                    DreamTimelineView.shiftY = 0;

                    DreamTimelineView.currentDate = GregorianCalendar.getInstance(AppSettings.loadTimeZone());
                    DreamTimelineView.currentDate.setTime(new Date());
                    // Starts the timeline before now by half the width right of the channel
                    // column, divided by 12, in whole minutes. With a screen 1080 wide and a
                    // column of 120, that is (960 / 2) / 12 = 40 minutes back.
                    DreamTimelineView.currentDate.add(Calendar.MINUTE, -((AppSettings.getInstanceWithContext(this).getScreenWidth() - DreamTimelineView.channelColumnWidth) / 2) / 12);

                }

                if (MainActivity.currentTab == 3) // Magazine
                {
                    DreamMagazineView.shiftY = 0;

                    DreamMagazineView.currentDate = GregorianCalendar.getInstance();
                    DreamMagazineView.currentDate.setTime(new Date());
                    // This calendar is created in the default zone, so the stored offset in
                    // milliseconds is subtracted here. The timeline instead uses the zone from
                    // loadTimeZone.
                    DreamMagazineView.currentDate.add(Calendar.MILLISECOND, AppSettings.getTimezoneOffset() * -1);
                    // Moves back by the minutes the grid top covers, plus one hour. With gridTop
                    // 120 and 4 pixels per minute, the start is 30 + 60 = 90 minutes earlier. Both
                    // divisions are integer divisions.
                    DreamMagazineView.currentDate.add(Calendar.MINUTE, -(DreamMagazineView.gridTop / DreamMagazineView.pixelsPerMinute) - 60);
                }

                // Saved list positions are dropped when the new tab differs from the menu id, so
                // the new list does not scroll to an old position.
                if (MainActivity.currentTab != getActionBarMenuId() && DreamFragment.listPositions != null)
                    DreamFragment.listPositions.clear();
            }

            invalidateOptionsMenu();

            transaction = getFragmentManager().beginTransaction();
            // With no fragment to reuse, a new one is created by class name and tagged, so a later
            // findFragmentByTag for this tab finds it.
            if (prevFrag == null)
            {
                DreamFragment tmpFragment = (DreamFragment) Fragment.instantiate(this, getCurrentFragmentName());

                tag = getCurrentTag();

                transaction.replace(R.id.fragmentContainer, tmpFragment, tag);

                contentFragment = tmpFragment;
            }
            else
            {
                transaction.replace(R.id.fragmentContainer, prevFrag);
                contentFragment = prevFrag;
            }

            transaction.commit();

            // Only a DreamFragment is returned and given the action bar title. Any exception is
            // logged, and the caller then gets null.
            if (contentFragment instanceof DreamFragment)
            {
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(((DreamFragment) contentFragment).getTitle());

                return (DreamFragment) contentFragment;
            }
            
        }
        catch (Exception e)
        {
        	AppSettings.log("ERROR: In onNavigationItemSelected", false, false, false);
        }


        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void handleDocumentResult(int resultCode, @NonNull Intent data)
    {
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            try
            {
                Uri treeUri = data.getData();
                int takeFlags = data.getFlags();
                // takePersistableUriPermission accepts only the read and write grant flags, so
                // every other bit in the result intent's flags is masked off before the call.
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Persisting the grant lets the queued download keep writing into the chosen tree
                // after this result has been handled.
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                // The name, path and size come from static fields, so they must already describe
                // the pending download when the picker result arrives.
                LocalDownloadTask downloadTask = new LocalDownloadTask("Download " + MainActivity.downloadName,   Task.Priority.BACKGROUND, MainActivity.downloadName, treeUri.toString(), MainActivity.downloadPath, MainActivity.downloadSize, treeUri);
                TaskManager.getInstance(this).addTask(downloadTask);
            }
            catch (Exception e2)
            {
                AppSettings.logError("Error in onActivityResultLollipop", e2);
            }
        }


    }

    public void openPremiumStore()
    {
        try
        {
            // Any failure to open the store page, such as no app handling ACTION_VIEW, is silently
            // ignored.
            final String appPackageName = "com.example.epgapp.premium";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            startActivity(intent);
        }
        catch (Exception e)
        {
        }

    }

    public void confirmPowerChange(String message, int action)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());

        alertDialogBuilder.setTitle(R.string.power_really_title);
        alertDialogBuilder.setMessage(getResources().getString(R.string.power_really_msg) + " " + message);
        // A final copy, so the click listener can capture the action.
        final int powerAction = action;
        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                PowerTask powerTask = new PowerTask("Change power", Task.Priority.HIGH, powerAction);
                TaskManager.getInstance(MainActivity.this).addTask(powerTask);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });

        AlertDialog alert = alertDialogBuilder.create();

        try
        {
            // show() can throw when the activity window is no longer valid. Such a failure is
            // dropped, and no power task is queued.
            alert.show();
        }
        catch (Exception e)
        {
        }
    }

    public void showWakeOnLanDialog()
    {
        final List<String> profileNames = ProfilePreferences.initialize(this).getProfileNames();
        final List<String> profileValues = ProfilePreferences.initialize(this).getProfileKeys();
        // The names and keys lists are matched by index. With one profile there is no chooser, and
        // the first key is woken directly, so at least one profile must exist.
        if (profileNames.size() > 1)
        {

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());

            alertDialogBuilder.setTitle(getResources().getString(R.string.wol_title));
            alertDialogBuilder.setItems(profileNames.toArray(new CharSequence[profileNames.size()]), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Profile keys are stored as strings and must parse as integers, or parseInt
                    // throws NumberFormatException.
                    Integer i = Integer.parseInt(profileValues.get(id));

                    wakeDevice(i);
                }
            });

            AlertDialog alert = alertDialogBuilder.create();
            try
            {
                alert.show();
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            Integer i = Integer.parseInt(profileValues.get(0));

            wakeDevice(i);

        }
    }

    public void syncProfileSpinner() {
        try {
            if (profileSpinner != null) {
                if (!ProfilePreferences.initialize(this).activeMarkerEnabled) {
                    // The spinner item is matched to the active profile by name. If no item
                    // matches, the selection and drawerState stay unchanged.
                    for (int index = 0; index < profileSpinner.getCount(); index++) {
                        if (profileSpinner.getItemAtPosition(index).equals(ProfilePreferences.getInstance().getActiveProfileName()))
                        {
                            profileSpinner.setSelection(index);
                            drawerState = index;
                            return;
                        }
                    }
                } else {
                    // In offline mode the last spinner entry is selected, and drawerState mirrors
                    // that position.
                    profileSpinner.setSelection(profileSpinner.getCount() - 1);

                    drawerState = profileSpinner.getCount() - 1;
                }
            }

        } catch (Exception e) {
            AppSettings.logError("Exception", e);
        }
    }

    public void showAboutDialog(FragmentManager support) {
        AboutDialog aboutDialog = new AboutDialog();
        aboutDialog.hostActivity = this;
        // The dialog is in premium mode whenever isVersionOne is false.
        aboutDialog.premium = !AppSettings.getInstanceWithContext(this).isVersionOne();

        try {
            aboutDialog.show(support, "fragment_about_dialog");
        } catch (Exception e) {
        }
    }

    public void showChangelog(int oldVersion, boolean setPlaceholder, boolean checkMarshMallow , boolean migrateMac, boolean invalidateWebif, boolean fullSync, boolean bouquetUpdate, boolean migratePicon) {
        AppSettings.log("SHOW CHANGELOG: " + oldVersion, false, false, false);

        /* Changelog will be displayed from html-template */
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());

        // An empty timezone preference is filled with the device zone ID for every profile, so
        // later reads of the zone always find a value.
        if (ProfilePreferences.initialize(this).getStringPref("timezone", "").length() == 0)
            ProfilePreferences.getInstance().setStringForAllProfiles("timezone", TimeZone.getDefault().getID());

        if (checkMarshMallow) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppSettings.getInstanceWithContext(this);
            }
        }

        if (setPlaceholder) {
            // Stored start tabs above 10 are shifted: 11 and 12 move up by 2, and values above 12
            // move up by 3, so 13 becomes 16. A value that is not numeric throws
            // NumberFormatException.
            int startTabInt = Integer.parseInt(ProfilePreferences.initialize(this).getStringPref("starttab", "0"));
            if (startTabInt > 10) {
                if (startTabInt > 12)
                    ProfilePreferences.initialize(this).setStringPref("starttab", String.valueOf(startTabInt + 3));
                else
                    ProfilePreferences.initialize(this).setStringPref("starttab", String.valueOf(startTabInt + 2));
            }
        }

        if (migrateMac) {
            String MAC = null;
            String IP = null;

            MAC = ProfilePreferences.initialize(this).getPrefs().getString("MAC", "");
            IP = ProfilePreferences.initialize(this).getPrefs().getString("IP", "");

            // The MAC and IP are copied to all profiles only when both are non-empty. The device
            // info task is queued either way.
            if (MAC != null && MAC.length() > 0 && IP != null && IP.length() > 0) {
                ProfilePreferences.initialize(this).setStringForAllProfiles("MAC", MAC);
                ProfilePreferences.initialize(this).setStringForAllProfiles("IP", IP);
            }

            GenericTask getDeviceInfo = new GenericTask("DeviceInfo", Task.Priority.NORMAL);
            TaskManager.getInstance(this).addTask(getDeviceInfo);
        }

        if (invalidateWebif) {
            ProfilePreferences.getInstance().removePref("webif");
            // Trigger DeviceInfo update
            GenericTask getDeviceInfo = new GenericTask("DeviceInfo", Task.Priority.NORMAL);
            TaskManager.getInstance(this).addTask(getDeviceInfo);

            ProfilePreferences.initialize(this).removePref("timeline_font");
            ProfilePreferences.initialize(this).removePref("magazine_font");
            ProfilePreferences.initialize(this).removePref("magazine_height");
            ProfilePreferences.initialize(this).removePref("magazine_width");
            ProfilePreferences.initialize(this).removePref("timeline_height");
        }

        if (invalidateWebif) {
            PassiveAction passiveAction = new PassiveAction("Remove duplicate movies", Task.Priority.NORMAL);
            TaskManager.getInstance(this).addTask(passiveAction);
        }

        if (bouquetUpdate) {
            BouquetChangeAction fullBouquetUpdate = new BouquetChangeAction("Bouquet update", Task.Priority.NORMAL_BEFORE, false);
            TaskManager.getInstance(this).addTask(fullBouquetUpdate);
        }

        if (migratePicon) {
            boolean newReceiver = ProfilePreferences.initialize(this).getPrefs().getBoolean(ProfilePreferences.initialize(this).resolveKey("check_usepicons"), false);
            newReceiver = newReceiver && !ProfilePreferences.initialize(this).getPrefs().getBoolean(ProfilePreferences.initialize(this).resolveKey("ftp_disabled"), false);
            ProfilePreferences.initialize(this).setBooleanPref("use_receiver", newReceiver);

            String paths = AppSettings.getInstanceWithContext(this).getMoviePath(ProfilePreferences.initialize(this).getStringPref("edittext_movie_dir", "/hdd/movie"));
            ProfilePreferences.initialize(this).setStringForAllProfiles("edittext_movie_dir", paths);
            ProfilePreferences.initialize(this).setStringForAllProfiles("edittext_trash_dir", ProfilePreferences.initialize(this).getStringPref("edittext_trash_dir", "/media/hdd/movie/.Trash"));

            ProfilePreferences.initialize(this).setStringForAllProfiles("edittext_picon_dir", "/usr/share/enigma2/picon");
            ProfilePreferences.initialize(this).setStringForAllProfiles("edittext_user_ftp", "root");
            ProfilePreferences.initialize(this).setStringForAllProfiles("edittext_password_ftp", "");
            ProfilePreferences.initialize(this).setStringForAllProfiles("edittext_host_ftp", ProfilePreferences.initialize(this).getStringPref("edittext_host_internal", ""));
            ProfilePreferences.initialize(this).setStringForAllProfiles("edittext_portftp", "21");

            // Trigger picon update
            boolean hideInfo = ProfilePreferences.initialize(this).getPrefs().getBoolean(ProfilePreferences.initialize(this).resolveKey("check_usepicons"), false);

            if (!hideInfo) {
                alertDialogBuilder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());

                alertDialogBuilder.setTitle(R.string.picon_update_title);
                alertDialogBuilder.setMessage(R.string.picon_update_msg);
                alertDialogBuilder.setPositiveButton(R.string.yes, new PiconUpdateListener(this));
                alertDialogBuilder.setNegativeButton(R.string.no, null);

                AlertDialog alert = alertDialogBuilder.create();

                try {
                    alert.show();
                } catch (Exception e) {
                }
            }
        }

        // Each of the following blocks is guarded by a preference flag that it sets to true before
        // doing its work, so it runs only once.
        boolean hideInfo = ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("picon_update_themes_done"), false);

        if (!hideInfo) {
            ProfilePreferences.getInstance().setBooleanPref("picon_update_themes_done", true);

            // Trigger picon update
            hideInfo = ProfilePreferences.initialize(MainActivity.this).getPrefs().getBoolean(ProfilePreferences.initialize(this).resolveKey("check_usepicons"), true);

            // Additionally check if we want to download any:
            hideInfo = hideInfo && ProfilePreferences.initialize(MainActivity.this).getPrefs().getBoolean(ProfilePreferences.initialize(this).resolveKey("download_picons"), true);
            hideInfo = hideInfo && !ProfilePreferences.initialize(MainActivity.this).getPrefs().getBoolean(ProfilePreferences.initialize(this).resolveKey("use_receiver"), false);

            if (hideInfo) {
                AppSettings.getInstanceWithContext(this).loadBouquets();
                // One download task is queued per bouquet. With no bouquets loaded, nothing is
                // queued.
                for (ServiceList bouquet : AppSettings.getInstanceWithContext(this).getBouquets()) {
                    PiconDownloadTask piconTask = new PiconDownloadTask("Picon Download bouquet " + bouquet.groupName, Task.Priority.NORMAL, bouquet, true);
                    TaskManager.getInstance(this).addTask(piconTask);
                }
            }
        }

        hideInfo = ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("theme_auto_default"), false);

        if (!hideInfo) {
            ProfilePreferences.getInstance().setBooleanPref("theme_auto_default", true);

            boolean hideIconInfo = AppSettings.getInstanceWithContext(this).isDarkTheme();

            if (!hideIconInfo) {
                ProfilePreferences.initialize(this).setStringPref("theme_id_type", "auto");
            }

            // Increase text-size by one step
            if (ProfilePreferences.initialize(this).getIntegerPref("textsize", -2) == 0)
                ProfilePreferences.initialize(this).setIntPref("textsize", 1);
            else if (ProfilePreferences.initialize(this).getIntegerPref("textsize", -2) == 1)
                ProfilePreferences.initialize(this).setIntPref("textsize", 2);
        }

        hideInfo = ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("movies_grouped"), false);

        if (!hideInfo) {
            ProfilePreferences.getInstance().setBooleanPref("movies_grouped", true);

            PlainAction updateMovieGrouping = new PlainAction("Update movie groups", Task.Priority.NORMAL);
            TaskManager.getInstance(MainActivity.this).addTask(updateMovieGrouping);

        }

        if (oldVersion < 300) {
            alertDialogBuilder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            if (oldVersion == 25 && AppSettings.getInstanceWithContext(this).shouldShowHdIcon()) {

                AlertDialog.Builder alertDialogBuilder3 = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());

                alertDialogBuilder3.setTitle(R.string.xpicons_title);
                alertDialogBuilder3.setMessage(R.string.xpicons_msg);
                alertDialogBuilder3.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FragmentManager support = MainActivity.this.getFragmentManager();
                        PiconUpdateDialog piconUpdateDialog = new PiconUpdateDialog();
                        piconUpdateDialog.hostActivity = MainActivity.this;
                        piconUpdateDialog.show(support, "fragment_piconupdate_dialog");
                    }
                });
                alertDialogBuilder3.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog alert3 = alertDialogBuilder3.create();

                try {
                    alert3.show();
                } catch (Exception e) {
                }
            }
        } else {
            ChangelogDialog changelogDialog = new ChangelogDialog(this);
            try {
                changelogDialog.buildDialog(this, true).show();
            } catch (Exception e) {
            }
        }

    }

    public void showProfileDialog()
    {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());

        alertDialogBuilder.setTitle(R.string.change_profile_title);

        final List<String> profileNames = ProfilePreferences.initialize(this).getProfileNamesMarked(true);
        // The offline entry is always appended last. The click handler relies on this and treats
        // the final index as offline.
        profileNames.add(getString(R.string.offline_title));

        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(null);

        ProfilePreferences.initialize(this).activeMarkerEnabled = false;
        // Set initial position
        int selection = 0;
        // Counts entries until the current profile is found. If no name matches, selection equals
        // the list size and the check below skips saving.
        for (String profileEntry : ProfilePreferences.initialize(this).getProfileNames())
        {
            if (currentProfile.equals(profileEntry))
            {
                AppSettings.log("Profile active: " + currentProfile, false, false, false);
                break;
            }

            selection++;
        }
        if (ProfilePreferences.initialize(this).getProfileKeys().size() > selection)
        {
            ProfilePreferences.initialize(this).activeProfile = Integer.valueOf(ProfilePreferences.initialize(this).getProfileKeys().get(selection));
            final SharedPreferences.Editor editor = ProfilePreferences.getInstance().getEditor();
            editor.putInt("active_profile", ProfilePreferences.initialize(this).activeProfile);
            // commit writes synchronously, so the stored active profile is in place before the
            // change event below is fired.
            editor.commit();
        }
        AppSettings.getInstanceWithContext(this).firePropertyChange("PROFILE_CHANGED", currentProfile);


        final CharSequence[] items = profileNames.toArray(new CharSequence[profileNames.size()]);

        alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The last item switches to offline mode. Any other index selects the profile at
                // that position.
                if (which == items.length - 1) {
                    ProfilePreferences.initialize(MainActivity.this).activeMarkerEnabled = true;
                    if (MainActivity.this.getSupportActionBar() != null)
                    {
                        MainActivity.this.getSupportActionBar().setSubtitle(MainActivity.this.getString(R.string.offline));
                        syncProfileSpinner();
                    }
                    AppSettings.getInstanceWithContext(MainActivity.this).firePropertyChange("PROFILE_CHANGED", MainActivity.this.getString(R.string.offline));
                } else {
                    if (MainActivity.this.getSupportActionBar() != null) {
                        MainActivity.this.getSupportActionBar().setSubtitle(null);
                        syncProfileSpinner();
                    }
                    ProfilePreferences.initialize(MainActivity.this).activeMarkerEnabled = false;
                    ProfilePreferences.initialize(MainActivity.this).setActiveProfileByIndex(which);
                    AppSettings.getInstanceWithContext(MainActivity.this).firePropertyChange("PROFILE_CHANGE_REQUESTED", profileNames.get(which));
                }
            }
        });

        AlertDialog alert = alertDialogBuilder.create();

        try {
            alert.show();
        } catch (Exception e) {
        }
    }

    public void showSearchFragment(String query, int queryPage) {
        MultiSearchPager.searchOpen = true;
        // While busy, a request for page -1 becomes page 0.
        if (AppSettings.getInstanceWithContext(this).isBusy() && queryPage == -1)
            queryPage = 0;

        MultiSearchPager.startPosition = queryPage;
        try {
            if (addServicesVisible && currentFragment != null && currentFragment instanceof EventDetailFragment) {
                FrameLayout fragmentDetail = (FrameLayout) findViewById(R.id.fragmentDetail);
                if (fragmentDetail != null) {
                    fragmentDetail.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                    if (findViewById(R.id.separatorview) != null)
                        findViewById(R.id.separatorview).setVisibility(View.GONE);

                    addServicesVisible = false;
                }
            }

            drawerLayout.closeDrawers();

            EpgSearchAdapter.exactMatch = false;
            EpgSearchAdapter.detectDuplicates = false;
            EpgSearchAdapter.groupByDescription = false;
            EpgSearchAdapter.fullText = ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_fulltext_search"), false);;
            int queryPosition = SearchFragment.currentPage;

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            SearchFragment tmpFragment = (SearchFragment) Fragment.instantiate(this, SearchFragment.class.getName());
            // The query is trimmed for the search itself, but the title below shows the query as
            // passed. A null query throws and is caught by the handler at the end.
            tmpFragment.searchQuery = query.trim();
            currentFragment = tmpFragment;
            // The search fragment is pushed on fragmentStack as well as the framework back stack,
            // and popSearchFragment removes it from fragmentStack again.
            fragmentStack.add(tmpFragment);

            transaction.replace(R.id.fragmentContainer, tmpFragment, "SEARCH");
            transaction.addToBackStack(null);
            transaction.commit();

            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(tmpFragment.getTitle() + ": " + query);

            if (optionsMenu != null && optionsMenu.findItem(R.id.menu_search_result) != null)
                optionsMenu.findItem(R.id.menu_search_result).collapseActionView();

            // Turning off the drawer indicator lets the toggle show the up arrow while the search
            // is open.
            drawerToggle.setDrawerIndicatorEnabled(false);

            invalidateOptionsMenu();
        } catch (Exception e) {

            AppSettings.log("ERROR: Exception in showSearchFragment: " + e.getMessage(), false, false, false);
        }
    }

}

package app.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.widget.Spinner;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.navigation.NavigationView;

import app.autotimer.edit.PendingState;
import app.bouquet.BouquetBaseFragment;
import app.bouquet.BouquetListFragment;
import f.a.a.deviceinfo.DeviceInfoFragment;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.epg.magazine.EpgMagazineFragment;
import app.epg.now.EpgNowFragment;
import app.epg.search.SearchFragment;
import app.epg.search.SearchRequestEditFragment;
import app.epg.search.SearchRequestFragment;
import app.epg.single.EpgSingleFragment;
import app.epg.timeline.EpgTimelineFragment;
import app.listeners.MoviesFragment;
import app.messages.MessagesFragment;
import app.nowplaying.NowPlayingFragment;
import app.remote.RemoteControlFragment;
import app.screenshot.ScreenshotFragment;
import app.signal.SignalFragment;
import f.a.a.stream.StreamControlFragment;
import app.task.LicenseCheckTask;
import app.task.Task;
import app.task.TaskManager;
import app.timer.edit.TimerEditFragment;
import app.timer.edit.TimerFragment;
import app.zapper.ZapperFragment;
import de.zenrotec.dreamepg.AlarmManagerReceiver;
import de.zenrotec.tvh.player.R;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

public class MainActivity extends AppCompatActivity implements
		PropertyChangeListener
		{
	public static String downloadName;

	public static int currentTab;

	public static DreamFragment currentFragment = null;

	public static int lastRequestCode = 0;

	public static int pendingIndex = -1;

	public static boolean dialogOpen = false;

	public static int drawerItemIndex = 0;

	public static int drawerState = 0;

	public static String downloadPath = "";

	public Menu optionsMenu;
	public DrawerLayout drawerLayout;
	public ActionBarDrawerToggle drawerToggle;

	public ScreenStateReceiver controller;

	public boolean started;
	public NavigationView navigationView;
	public Spinner profileSpinner;
	public boolean restoring;
	public String titleText;

	public boolean headerReady = false;

	public boolean menuReady = false;

	public DreamFragment navigateTo(int position, boolean fromSelection, boolean fromNavigation) {
		// Positions 16 to 18 are actions, not tabs. They leave lastRequestCode, pendingIndex and
		// the checked item as they were and return null.
		if (position == 16) {
			Intent i = new Intent(MainActivity.this, getSettingsClass2());
			startActivity(i);
			drawerLayout.closeDrawers();
			return null;
		}
		else if (position == 17) {
			// Failures are ignored, so the drawer still closes.
			try {
				openContact();
			}
			catch (Exception e) {
			}
			drawerLayout.closeDrawers();
			return null;
		}
		else if (position == 18) {
			try {
				String url = getResources()
						.getString(R.string.help_link);

				if (AppSettings.getInstanceWithContext(this).playerOnly) {
					url = getResources().getString(
							R.string.help_link_player);
				}

				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);

			}
			catch (Exception e) {
			}
			drawerLayout.closeDrawers();
			return null;


		}

		// pendingIndex keeps the previous position before lastRequestCode takes the new one.
		pendingIndex = lastRequestCode;
		lastRequestCode = position;
		navigationView.setCheckedItem(getDrawerIdForPosition(position));


		// Pending state held in other fragments' statics is reset on every tab change. Only the
		// timeline and magazine values are read first.
		EpgNowFragment.needsBouquetReload = false;
		EpgNowFragment.needsServiceReload = false;
		boolean timelinePending = EpgTimelineFragment.pendingEventFlag;
		EpgTimelineFragment.pendingEventFlag = false;
		boolean magazinePending = EpgMagazineFragment.pendingDetail;
		EpgMagazineFragment.pendingDetail = false;
		SearchRequestFragment.skipNextRefresh = false;
		TimerEditFragment.unusedFlag = false;
		int bouquetMode = BouquetBaseFragment.DEFAULT_MODE;
		PendingState.pendingFlag = false;
		EpgSingleFragment.pendingBouquetRestore = false;
		SearchRequestEditFragment.isActive = false;
		drawerToggle.setDrawerIndicatorEnabled(true);

		drawerLayout.closeDrawers();

		// Without fromNavigation the fragment is shown and returned. With it, only the tab is
		// recorded and the cached fragment cleared. The search panel is popped and the menu
		// rebuilt, and null is returned.
		if (!fromNavigation) {
			DreamFragment df = showTabFragment(lastRequestCode, fromSelection);
			return df;
		}
		else {
			currentTab = lastRequestCode;

			currentFragment = null;

			SearchFragment searchFragment = getTopPanel();
			if (searchFragment != null) {
				popSearchFragment();
			}

			invalidateOptionsMenu();
		}

		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Prefs p = Prefs.initialize(this);

		String key = p.resolveKey("check_crash_report");
		boolean vUpdate = p.getPrefs().getBoolean(key, false);

		AppSettings.getInstanceWithContext(this);
		AppSettings.setStatusBarTranslucent(this);

		// Notification channels exist only from API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AppSettings.getInstanceWithContext(this).initNotificationChannels(this);
		}

		// Static state from an earlier instance is dropped, and fragments are pointed at this
		// activity before anything else uses them.
		MainActivity.currentFragment = null;

		DreamFragment.mainActivity = this;

		reconnect();

		try {
			IntentFilter screenStateFilter = new IntentFilter(
					Intent.ACTION_SCREEN_ON);
			screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
			controller = new ScreenStateReceiver();
			registerReceiver(controller, screenStateFilter);
		}
		catch (Exception e) {
		}

		Enigma2Client.getInstance().resources = getResources();

		AppSettings.getInstanceWithContext(this).addPropertyListener(this);

		// The layout must be set before the findViewById calls below.
		setContentView(getLayoutResource());

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setTitle(null);
		}

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setCheckedItem(getDrawerIdForPosition(MainActivity.currentTab));
		NavigationListener navigationListener = new NavigationListener(this);
		navigationView.setNavigationItemSelectedListener(navigationListener);
		drawerToggle = new DrawerToggleListener(this, this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerListener(drawerToggle);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		AppSettings.getInstanceWithContext(this);

		try {
			Calendar today = GregorianCalendar.getInstance();
			Random rand = new Random();
			int day = rand.nextInt(25);

			Calendar d2019 = GregorianCalendar.getInstance();
			d2019.set(Calendar.YEAR, 2016);
			d2019.set(Calendar.MONTH, 3);
			d2019.set(Calendar.DAY_OF_MONTH, 5 + day);
		}
		catch (Exception e) {

		}

		boolean firstStartup = !checkSetupComplete();

		Prefs p901 = Prefs.getInstance();
		key = p901.resolveKey("v901");
		boolean v901 = !p901.getPrefs().getBoolean(key, false);

		// true if the changelog of any of these older versions was already shown
		boolean fResume = true;

		// fResume stays true if any of v350, v353, v400, v402, v405, v410b, v420, v421 or v440 is
		// set. It becomes false only when none of them is.
		Prefs p350 = Prefs.getInstance();
		key = p350.resolveKey("v350");
		if (!p350.getPrefs().getBoolean(key, false)) {
			p350 = Prefs.getInstance();
			key = p350.resolveKey("v353");
			if (!p350.getPrefs().getBoolean(key, false)) {
				p350 = Prefs.getInstance();
				key = p350.resolveKey("v400");
				if (!p350.getPrefs().getBoolean(key, false)) {
					p350 = Prefs.getInstance();
					key = p350.resolveKey("v402");
					if (!p350.getPrefs().getBoolean(key, false)) {
						p350 = Prefs.getInstance();
						key = p350.resolveKey("v405");
						if (!p350.getPrefs().getBoolean(key, false)) {
							p350 = Prefs.getInstance();
							key = p350.resolveKey("v410b");
							if (!p350.getPrefs().getBoolean(key, false)) {
								p350 = Prefs.getInstance();
								key = p350.resolveKey("v420");
								if (!p350.getPrefs().getBoolean(key, false)) {
									p350 = Prefs.getInstance();
									key = p350.resolveKey("v421");
									if (!p350.getPrefs().getBoolean(key, false)) {
										p350 = Prefs.getInstance();
										key = p350.resolveKey("v440");
										if (!p350.getPrefs().getBoolean(key, false)) {


											fResume = false;

										}
									}
								}
							}
						}
					}

				}
			}
		}

		// Each later flag is true if any earlier flag is true or its own key is set. All but
		// fCleanUp are then gated by v901. When fResume is true, fCleanUp skips the v901 test.
		boolean fCleanUp = fResume;
		if (!fCleanUp) {
			Prefs p500 = Prefs.getInstance();
			key = p500.resolveKey("v500");
			fCleanUp = p500.getPrefs().getBoolean(key, false) && v901;
		}

		boolean f510 = fCleanUp;
		if (!fCleanUp) {
			Prefs p510 = Prefs.getInstance();
			key = p510.resolveKey("v510c");
			f510 = p510.getPrefs().getBoolean(key, false);
		}
		f510 = f510 && v901;

		boolean f520 = fCleanUp || f510;
		if (!fCleanUp && !f510) {
			Prefs p520 = Prefs.getInstance();
			key = p520.resolveKey("v520");
			f520 = p520.getPrefs().getBoolean(key, false);
		}
		f520 = f520 && v901;

		boolean f530 = fCleanUp || f510 || f520;
		if (!fCleanUp && !f510 && !f520) {

			Prefs p530 = Prefs.getInstance();
			key = p530.resolveKey("v530");
			f530 = p530.getPrefs().getBoolean(key, false);

			// v532 counts the same as v530, so either key sets f530.
			if (!f530) {
				Prefs p532 = Prefs.getInstance();
				key = p532.resolveKey("v532");
				f530 = p532.getPrefs().getBoolean(key, false);
			}

		}
		f530 = f530 && v901;

		boolean f540 = fCleanUp || f510 || f520 || f530;
		if (!fCleanUp && !f510 && !f520 && !f530) {
			Prefs p540 = Prefs.getInstance();
			key = p540.resolveKey("v540");
			f540 = p540.getPrefs().getBoolean(key, false);
		}
		f540 = f540 && v901;

		p350 = Prefs.getInstance();
		key = p350.resolveKey("v600");
		// These flags are true while their key is not yet stored, the reverse of the flags above.
		boolean f600 = !p350.getPrefs().getBoolean(key, false);

		p350 = Prefs.getInstance();
		key = p350.resolveKey("v700");
		boolean f700 = !p350.getPrefs().getBoolean(key, false);

		p350 = Prefs.getInstance();
		key = p350.resolveKey("v740");
		boolean f740 = !p350.getPrefs().getBoolean(key, false);


		p350 = Prefs.getInstance();
		key = p350.resolveKey("v8e");
		boolean fLocale = !p350.getPrefs().getBoolean(key, false);

		// New profiles apply only when v600, v700 and v740 are all unset.
		boolean fNewProfiles = (f600 && f740 && f700);

		boolean fLargeIcons = (f700 && f740);

		// The resume flags passed to the changelog also need fNewProfiles.
		boolean fCleanUpResume = (fCleanUp && fNewProfiles);
		boolean f540Resume = f540 && fNewProfiles;

		if (!firstStartup) {
			initAfterSetup();

			if (!AppSettings.getInstanceWithContext(this).skipsLicenseCheck()) {
				if (AppSettings.getInstanceWithContext(this).hasPurchase()
						|| AppSettings.getInstanceWithContext(this).hasLicense()
						|| AppSettings.getInstanceWithContext(this).licenseCheckRequired) {
					SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
					try {
						// The first time, only today's date is stored and no check is queued, so
						// the first check comes a week later.
						if (Prefs.initialize(this).getStringPref("lastLicenseCheck", "").equals("")) {
							Prefs.initialize(this).setStringPref("lastLicenseCheck", format.format(new Date()));
						}
						// check again at most once a week
						else if (new Date().getTime()
								- format.parse(Prefs.initialize(this).getStringPref("lastLicenseCheck", format.format(new Date()))).getTime()
								> 604800000L) {
							Prefs.initialize(this).setStringPref("lastLicenseCheck", format.format(new Date()));
							TaskManager.getInstance(this).addTask(new LicenseCheckTask("Check", Task.Priority.NORMAL, true));
						}
					}
					catch (Exception e) {
					}
				}
			}
		}

		if (firstStartup) {
			// A fresh install stores v901 here, so the changelog below is never shown after the
			// wizard.
			Prefs.getInstance().setBooleanPref("v901", true);
			Prefs.getInstance().setBooleanPref("picon_update_themes_done", true);
			Prefs.getInstance().setBooleanPref("movies_grouped", true);

			startWizard();
		}
		else if (v901 && !AppSettings.getInstanceWithContext(this).isLegacyVersion()) {
			Prefs.getInstance().setBooleanPref("v620", true);
			Prefs.getInstance().setBooleanPref("v901", true);
			Prefs.getInstance().setBooleanPref("autoBackup", true);

			// Show changelog dialog
			showChangelog(800, fResume, fCleanUpResume, f540Resume, fNewProfiles, fLargeIcons, f740, fLocale);
		}


		// The data policy dialog waits until setup is complete, so it never stacks on the wizard.
		if (!firstStartup && !AppSettings.getInstanceWithContext(this).isDataPolicyAccepted(this)) {
			AppSettings.getInstanceWithContext(this).showDataDialog(this, isNavigationEnabled());
		}



		// A recreated activity keeps its tab. Otherwise the "starttab" string pref is parsed, and
		// a non-numeric value throws here uncaught.
		if (savedInstanceState != null) {
			MainActivity.currentTab = savedInstanceState.getInt("tabIndex");
		}
		else {
			Prefs p2 = Prefs.initialize(this);
			String indexStr = p2.getStringPref("starttab", "0");
			MainActivity.currentTab = Integer.parseInt(indexStr);
		}

		lastRequestCode = currentTab;

		// The checked item set earlier used the old static currentTab. It is set again now that
		// the tab is resolved.
		navigationView.setCheckedItem(getDrawerIdForPosition(currentTab));
		showTabFragment(lastRequestCode, false);

		Prefs p2 = Prefs.getInstance();
		key = p2.resolveKey("check_dataupdate");
		vUpdate = p2.getPrefs().getBoolean(key, false);

		String setting = Prefs.getInstance().getStringPref("update_interval", "0");

		p2 = Prefs.getInstance();
		key = p2.resolveKey("update_time");

		long updateTime = p2.getPrefs().getLong(key, 0l);
		AlarmManagerReceiver.setupAlarmDefault(this, vUpdate, setting,
				updateTime, false);

		// The count rises on every onCreate, recreations included.
		Integer c = Prefs.initialize(this).getIntegerPref("count", 0);

		String tag = "MainActivity.onCreate " + this;

		Prefs.initialize(this).setIntPref("count", c + 1);

		if (AppSettings.getInstanceWithContext(this).isDebugBuild && !AppSettings.getInstanceWithContext(this).playerOnly) {
			AppSettings debugSettings = AppSettings.getInstanceWithContext(this);
			AppSettings.log("DEBUG: Turn on screen", false, false, false);
			((PowerManager) debugSettings.context.getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "debug_tag")
					.acquire();
		}

		if (Prefs.initialize(getApplicationContext()).getStringPref("LAST_CRASH", "").length() > 0) {
			String crash = Prefs.initialize(getApplicationContext()).getStringPref("LAST_CRASH", "");

			AppSettings.log(crash, false, false, false);

			// LAST_CRASH is cleared before the dialog, so each crash is offered once even if
			// showing fails. Crashes that mention startForegroundService are logged but get no
			// dialog.
			Prefs.initialize(getApplicationContext()).setStringPref("LAST_CRASH", "");


			if (!crash.contains("Context.startForegroundService()")) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());

				// set title
				alertDialogBuilder.setTitle(R.string.app_crash_title);

				// set dialog message
				alertDialogBuilder.setMessage(R.string.app_crash_msg);

				alertDialogBuilder.setPositiveButton(R.string.yes,
						new CrashReportListener(this, crash));

				alertDialogBuilder.setNegativeButton(R.string.cancel, null);

				Dialog alertDialog = alertDialogBuilder.create();

				try {
					alertDialog.show();
				}
				catch (Exception e) {
				}
			}
		}

		if (!AppSettings.getInstanceWithContext(this).playerOnly && !AppSettings.getInstanceWithContext(this).standaloneMode) {
			AlarmManagerReceiver.handleRetry(this);

			// HTTP_ERROR is cleared only when the dialog is shown. With ignore_http_error set, the
			// stored error stays untouched.
			if (Prefs.initialize(this).getStringPref("HTTP_ERROR", null) != null) {
				p2 = Prefs.initialize(this);
				key = p2.resolveKey("ignore_http_error");
				boolean ignoreHttpError = p2.getPrefs().getBoolean(key, false);


				if (!ignoreHttpError) {

					String error = Prefs.initialize(this).getStringPref("HTTP_ERROR", null);

					Prefs.initialize(this).setStringPref("HTTP_ERROR", null);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());

					// set title
					alertDialogBuilder.setTitle(R.string.http_error_title);

					// set dialog message
					alertDialogBuilder.setMessage(getString(R.string.http_error_msg) + "\n" + error);

					alertDialogBuilder.setPositiveButton(R.string.ok, null);

					alertDialogBuilder.setNeutralButton(
							R.string.dont_show_again, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Prefs.initialize(
											MainActivity.this).setBooleanPref(
													"ignore_http_error", true);
								}
							});

					try {
						alertDialogBuilder.create().show();
					}
					catch (Exception e) {
					}

				}
			}
		}


		p2 = Prefs.initialize(this);
		key = p2.resolveKey("dreamplayer_app_set");
		boolean isDreamPlayerApp = p2.getPrefs().getBoolean(key, false);

		// The player app becomes the streaming app once, when it is installed. dreamplayer_app_set
		// keeps a later choice by the user from being overwritten.
		if (!isDreamPlayerApp && !"de.zenrotec.dreamepg.player".equals(Prefs.initialize(this).getStringPref("streaming_app", "")) && AppSettings.getInstanceWithContext(this).isPackageInstalled("de.zenrotec.dreamepg.player")) {
			Prefs.initialize(this).setBooleanPref("dreamplayer_app_set", true);
			Prefs.initialize(this).setStringPref("streaming_app", "de.zenrotec.dreamepg.player");
		}
	}

	/**
	 * Returns the class used to refer to this activity.
	 */
	public Class getActivityClass() {
		return MainActivity.class;
	}

	/**
	 * Tabs 0 to 15 map to one fragment class each. Any other value, including the action positions
	 * 16 to 18, gives null.
	 */
	public String getCurrentFragmentName() {
		if (MainActivity.currentTab == 0) {
			return EpgNowFragment.class.getName();
		}
		else if (MainActivity.currentTab == 1) {
			return EpgSingleFragment.class.getName();
		}
		else if (MainActivity.currentTab == 2) {
			return EpgTimelineFragment.class.getName();
		}
		else if (MainActivity.currentTab == 4) {
			return MoviesFragment.class.getName();
		}
		else if (MainActivity.currentTab == 5) {
			return TimerFragment.class.getName();
		}
		else if (MainActivity.currentTab == 6) {
			return RemoteControlFragment.class.getName();
		}
		else if (MainActivity.currentTab == 8) {
			return ZapperFragment.class.getName();
		}
		else if (MainActivity.currentTab == 9) {
			return StreamControlFragment.class.getName();
		}
		else if (MainActivity.currentTab == 12) {
			return ScreenshotFragment.class.getName();
		}
		else if (MainActivity.currentTab == 13) {
			return MessagesFragment.class.getName();
		}
		else if (MainActivity.currentTab == 15) {
			return DeviceInfoFragment.class.getName();
		}
		else if (MainActivity.currentTab == 7) {
			return NowPlayingFragment.class.getName();
		}
		else if (MainActivity.currentTab == 3) {
			return EpgMagazineFragment.class.getName();
		}
		else if (MainActivity.currentTab == 10) {
			return SearchRequestFragment.class.getName();
		}
		else if (MainActivity.currentTab == 11) {
			return BouquetListFragment.class.getName();
		}
		else if (MainActivity.currentTab == 14) {
			return SignalFragment.class.getName();
		}
		return null;
	}

	public DreamFragment getCurrentFragment() {
		return findCurrentFragment(true);
	}

	/**
	 * A cached currentFragment wins over the fragment manager lookup by tag.
	 */
	public DreamFragment findCurrentFragment(boolean searchSearchFragments) {
		if (MainActivity.currentFragment != null) {

			DreamFragment df = MainActivity.currentFragment;
			DreamFragment dsf = resolveFragmentOrStack(df, searchSearchFragments);

			return dsf;

		}

		DreamFragment df = (DreamFragment) getFragmentManager().findFragmentByTag(getCurrentTag());
		DreamFragment dsf = resolveFragmentOrStack(df, searchSearchFragments);

		return dsf;
	}

	public Class<?> getSettingsClass() {
		return SettingsActivity2.class;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);

		// Document results are handled only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			handleDocumentResult(resultCode, resultData);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed while a dialog is visible.
		if (AppSettings.dialogVisible) {
			AppSettings.log("Ignoring back on dialog open", false, false, false);
			return;
		}

		try {

			boolean ret = this.handleBack();

			// When handleBack does not consume back, the activity finishes only if check_close_app
			// is on (default true). Otherwise back does nothing.
			if (!ret) {
				AppSettings.log("super.onBackPressed: finishing", false, false, false);

				Prefs p2 = Prefs.initialize(this);
				String key = p2.resolveKey("check_close_app");
				boolean close = p2.getPrefs().getBoolean(key, true);
				if (close) {

					finish();
				}
			}
		}
		catch (Exception e) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}

		// A configuration change leaves this instance alive, so the connection is set up again
		// here as in onCreate.
		reconnect();
	}
}

/*
 * Hosts the app's eight main sections as fragments and keeps four tables in step: section number
 * to fragment class, tag, drawer entry and action-bar menu. Drawer extras open settings, contact
 * and help. onCreate runs one-time preference migrations keyed by stored boolean flags, queues
 * bouquet, EPG and picon tasks on TaskManager, and shows one-shot dialogs. showStartupDialogs adds
 * TV, old-Android, rating, purchase and interstitial prompts. Premium state from AdManager decides
 * ads, purchase menu items and dialogs, and purchase results arrive as named events in
 * propertyChange. The static flags launchingStream, restartingForConfig and autoStartHandled link
 * onResume's automatic playback to onPause's cast release and onStop's configuration changes.
 */
package de.zenrotec.dreamepg;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;


import de.zenrotec.tvh.player.R;

import app.autotimer.edit.PendingState;
import app.task.BouquetChangeAction;
import app.task.ContactTask;
import app.task.EpgUpdateTask;
import app.task.PiconDownloadTask;
import app.task.ProviderAction;
import app.task.Task;
import app.task.TaskManager;
import app.dialogs.ChangelogDialog;
import app.timer.edit.TimerCallback;
import app.timer.edit.TimerFragment;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.enigma2.TvheadendProvider;
import app.data.EpgItem;
import app.data.PathHistory;
import app.data.Program;
import app.data.ServiceList;
import app.ui.detail.EventDetailFragment;
import app.billing.AdManager;
import app.billing.ContactCrashClickListener;
import app.billing.InappPurchase;
import app.billing.MainActivity;
import app.billing.PremiumDialog;
import app.billing.ProfilePreferences;
import app.billing.ScreenStateReceiver;
import app.billing.ThemeManager;
import app.dialog2.AboutDialog;
import app.dialog2.DataUpdateDialog2;
import app.dialog2.RateDialog;
import app.epg.list.EpgCursorAdapter;
import app.epg.magazine.EpgMagazineFragment;
import app.epg.now.EpgNowFragment;
import app.epg.search.SearchRequestEditFragment;
import app.epg.search.SearchRequestFragment;
import app.epg.single.EpgSingleFragment;
import app.epg.timeline.EpgTimelineFragment;
import app.livetv.LiveTvFragment;
import app.movie.adapter.MovieFragment;
import app.media.player.CastDiscoveryManager;
import app.media.player.CastStateObserver;
import app.decoder.HwDecoderDetector;
import app.util.MessageUtils;

import java.beans.PropertyChangeEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adds this app's section table, menus and premium handling to the shared MainActivity, and
 * receives cast state changes as a CastStateObserver.
 */
public class MainActivityPlayer extends MainActivity implements CastStateObserver {
	/**
	 * Number of startup checks still to pass before another interstitial may be shown.
	 * showStartupDialogs sets it to 5 after showing one and counts it down by one per call.
	 */
	public static int adCooldown;
	/**
	 * Set just before a stream starts, from the stream menu items or from autostart in onResume.
	 * While set, onPause keeps cast discovery alive and onResume skips autostart. It is cleared
	 * only at the end of an onResume that does not take the autostart return.
	 */
	public static boolean launchingStream;
	/**
	 * Set by onStop when the activity stops for a configuration change, so the recreated
	 * activity's onResume does not autostart playback. Static so it outlives the stopped instance;
	 * the next ordinary onResume clears it.
	 */
	public static boolean restartingForConfig;
	/**
	 * Set once autostart has fired, so later resumes do not start playback again. onBackPressed
	 * and onUserLeaveHint clear it, which lets the next return to the app autostart once more.
	 */
	public static boolean autoStartHandled;
	/**
	 * Holds the cast item that CastButtonFactory set up for the live TV or movie menu. Building
	 * any other menu leaves the last value in place.
	 */
	public MenuItem castButtonItem;

	@Override
	public void applyTheme() {
		ThemeManager.getInstance(this).applyTheme(this);
	}

	@Override
	public void onInfo(String message) {
		AppSettings.log(message, false, false, false);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// The base class sees every event first; the branches below only add this app's handling.
		super.propertyChange(event);

		// The new value must be a List<String> with at least 13 entries, in the order of the
		// extras below (title, url, type, service ref, and so on up to progress). A shorter list
		// throws IndexOutOfBoundsException.
		if ("STREAM_PLAYER".equals(event.getPropertyName())) {

			Intent intent = new Intent(this, PlayerVideoActivity.class);
			intent.setAction("android.intent.action.VIEW");

			intent.putExtra("title", (String) ((List<String>) event.getNewValue()).get(0));
			intent.putExtra("url", (String) ((List<String>) event.getNewValue()).get(1));
			intent.putExtra("type", (String) ((List<String>) event.getNewValue()).get(2));
			intent.putExtra("svcRef", (String) ((List<String>) event.getNewValue()).get(3));
			intent.putExtra("svcName", (String) ((List<String>) event.getNewValue()).get(4));
			intent.putExtra("duration", (String) ((List<String>) event.getNewValue()).get(5));
			intent.putExtra("start", (String) ((List<String>) event.getNewValue()).get(6));
			intent.putExtra("end", (String) ((List<String>) event.getNewValue()).get(7));
			intent.putExtra("title_next", (String) ((List<String>) event.getNewValue()).get(8));
			intent.putExtra("bq", (String) ((List<String>) event.getNewValue()).get(9));
			intent.putExtra("transcode", (String) ((List<String>) event.getNewValue()).get(10));
			intent.putExtra("initialurl", (String) ((List<String>) event.getNewValue()).get(11));
			intent.putExtra("progress", (String) ((List<String>) event.getNewValue()).get(12));

			intent.setDataAndType(Uri.parse((String) ((List<String>) event.getNewValue()).get(1)), "video/*");

			startActivity(intent);

		} else if ("SHOW_NAG_SCREEN_AUTOTIMER".equals(event.getPropertyName())) {
			// PremiumDialog is a Runnable here, so the purchase prompt is posted to the UI thread.
			runOnUiThread(new PremiumDialog(this));
		} else if ("BUY_COMPLETE".equals(event.getPropertyName())) {
			// This event may arrive off the main thread, so the ad and dialog work is posted to
			// the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Ad views are removed only once AdManager reports premium; a completed
					// purchase that is not yet reflected there leaves them in place.
					if (AdManager.getInstance().isPremium()) {
						destroyAdViews();
					}

					// The thank-you dialog shows once per profile. The flag is written before the
					// dialog is built, so a failed show is not retried.
					if (!ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("premium_dialog_shown"), false)) {
						ProfilePreferences.getInstance().setBooleanPref("premium_dialog_shown", true);

						final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityPlayer.this,
								AppSettings.getInstanceWithContext(MainActivityPlayer.this).getAlertDialogTheme());
						final Dialog alert = MessageUtils.buildConfirmDialog(builder, R.string.buy_complete_title, R.string.buy_complete_msg, R.string.ok, null);
						try {
							alert.show();
						} catch (Exception e) {
							// Ignore
						}
					}
				}
			});
		} else if ("PURCHASE_CANCELLED".equals(event.getPropertyName())) {
			// A cancelled purchase reopens the data dialog, passing the premium state that
			// isNavigationEnabled returns.
			AppSettings.getInstanceWithContext(this).showDataDialog(this, isNavigationEnabled());
		} else if ("PURCHASE_REQUESTED".equals(event.getPropertyName())) {
			startPremiumPurchase();
		} else if ("CONSENT_ACCEPTED".equals(event.getPropertyName())) {
		}
	}

	@Override
	public Class<?> getSettingsClass2() {
		return PlayerSettingsActivity.class;
	}

	/**
	 * Section numbers are not in declaration order. They must stay in step with getCurrentTag,
	 * getDrawerIdForPosition, getPositionForDrawerId, getCurrentFragmentName and the section checks
	 * in onCreateOptionsMenu. An unknown class name gives -1.
	 */
	@Override
	public int getPositionForClassName(String className) {
		// Example: MovieFragment is the fourth class tested but maps to 5, and getCurrentTag turns
		// 5 into "MOVIE".
		if (LiveTvFragment.class.getName().equals(className)) {
			return 0;
		}
		if (EpgNowFragment.class.getName().equals(className)) {
			return 1;
		}
		if (EpgSingleFragment.class.getName().equals(className)) {
			return 2;
		}
		if (MovieFragment.class.getName().equals(className)) {
			return 5;
		}
		if (EpgTimelineFragment.class.getName().equals(className)) {
			return 3;
		}
		if (EpgMagazineFragment.class.getName().equals(className)) {
			return 4;
		}
		if (TimerFragment.class.getName().equals(className)) {
			return 6;
		}
		if (SearchRequestFragment.class.getName().equals(className)) {
			return 7;
		}
		return -1;
	}

	@Override
	public String getCurrentTag() {
		// Gives the fragment tag for MainActivity.currentTab; destroyAdViews and
		// onOptionsItemSelected look fragments up with it. Tabs outside 0..7 give null.
		if (MainActivity.currentTab == 0) {
			return "STREAM";
		} else if (MainActivity.currentTab == 2) {
			return "SINGLE";
		} else if (MainActivity.currentTab == 5) {
			return "MOVIE";
		} else if (MainActivity.currentTab == 3) {
			return "TIMELINE";
		} else if (MainActivity.currentTab == 4) {
			return "MAGAZINE";
		} else if (MainActivity.currentTab == 6) {
			return "TIMER";
		} else if (MainActivity.currentTab == 7) {
			return "SEARCHREQUEST";
		} else if (MainActivity.currentTab == 1) {
			return "OVERVIEW";
		}
		return null;
	}

	@Override
	public boolean onBeforeFragmentChange(int id, DreamFragment currentFragment) {
		// Both stream menu ids set launchingStream before zapping, so the onPause caused by
		// starting the player keeps cast discovery running. Only these two ids return true.
		if (id == R.id.menu_stream || id == R.id.menu_stream_svc) {
			launchingStream = true;
			currentFragment.zapCurrent();
			return true;
		}
		return false;
	}

	public int getRequestCode() {
		return 72;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_main_player;
	}

	@Override
	public int getActionBarMenuId() {
		return 1;
	}

	public void setupChrome(int currentSection, boolean isStandalone,
	        boolean isLandscape16To9, boolean isLandscapeWide,
	        boolean isPortrait, boolean isXLarge, boolean useToolbar,
	        boolean useTabs) {
		// No Toolbar/Tabs reconfiguration here
	}

	/**
	 * Sections without a drawer entry map to 0.
	 */
	@Override
	public int getDrawerIdForPosition(int section) {
		switch (section) {
			case 0:
				return de.zenrotec.tvh.player.R.id.drawer_livetv;
			case 1:
				return de.zenrotec.tvh.player.R.id.drawer_overview;
			case 2:
				return de.zenrotec.tvh.player.R.id.drawer_single;
			case 3:
				return de.zenrotec.tvh.player.R.id.drawer_timeline;
			case 4:
				return de.zenrotec.tvh.player.R.id.drawer_magazine;
			case 5:
				return de.zenrotec.tvh.player.R.id.drawer_movie;
			case 6:
				return de.zenrotec.tvh.player.R.id.drawer_timer;
			case 7:
				return de.zenrotec.tvh.player.R.id.drawer_searchrequest;
			default:
				return 0;
		}
	}

	/**
	 * The values 8, 9 and 10 are not fragment sections. navigateTo turns them into settings,
	 * contact and help actions. An unknown id falls back to section 0.
	 */
	@Override
	public int getPositionForDrawerId(int drawerItemId) {
		switch (drawerItemId) {
			case de.zenrotec.tvh.player.R.id.drawer_livetv:
				return 0;
			case de.zenrotec.tvh.player.R.id.drawer_overview:
				return 1;
			case de.zenrotec.tvh.player.R.id.drawer_single:
				return 2;
			case de.zenrotec.tvh.player.R.id.drawer_timeline:
				return 3;
			case de.zenrotec.tvh.player.R.id.drawer_magazine:
				return 4;
			case de.zenrotec.tvh.player.R.id.drawer_movie:
				return 5;
			case de.zenrotec.tvh.player.R.id.drawer_timer:
				return 6;
			case de.zenrotec.tvh.player.R.id.drawer_searchrequest:
				return 7;
			case de.zenrotec.tvh.player.R.id.drawer_feedback:
				return 9;
			case de.zenrotec.tvh.player.R.id.drawer_help:
				return 10;
			case de.zenrotec.tvh.player.R.id.drawer_settings:
				return 8;
			default:
				return 0;
		}
	}
	@Override
	public Class<?> getDownloadClass() {
		return DownloadServicePlayer.class;
	}

	/**
	 * Called from onCreate with the launch intent and from onNewIntent with each new one. A null
	 * intent is ignored.
	 */
	public final void handleIntent(Intent intent) {
		if (intent != null) {
			// The Handled extra is put on the intent before the store opens, so onResume's check
			// of the same intent does not open it a second time.
			if ("INTENT_SALE".equals(intent.getAction()) && !wasHandled(intent)) {
				intent.putExtra("Handled", true);
				openPremiumStore();
			} else if ("BUY".equals(intent.getAction())) {
				// BUY starts the premium purchase on every call; unlike INTENT_SALE, it puts no
				// Handled extra on the intent.
				InappPurchase.getInstance(this, "de.zenrotec.tvh.player.premium.entitlement").buyPremium();
			}
		}
	}

	@Override
	public void showStartupDialogs() {
		// Reused for each profile-resolved key that is read below.
		String settingsKey = null;
		boolean premium;
		try {
			String model = Build.MODEL;
			// First TV test: Build.MODEL, upper-cased, starts with the prefix. A null model counts
			// as not a TV.
			boolean showTvNote = model != null && model.toUpperCase().startsWith("AFT");

			if (!showTvNote) {
				try {
					// Otherwise a device counts as a TV if it has the leanback feature or runs in
					// the television UI mode. Any exception while checking counts as not a TV.
					showTvNote = getPackageManager().hasSystemFeature("android.software.leanback")
							|| ((UiModeManager) getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
				} catch (Exception e) {
					showTvNote = false;
				}
			}

			if (showTvNote) {
				// The TV note shows once per profile. The flag is set before the dialog is built,
				// so a failed show is never retried.
				settingsKey = ProfilePreferences.initialize(this).resolveKey("tv_note");
				if (!ProfilePreferences.initialize(this).getPrefs().getBoolean(settingsKey, false)) {
					ProfilePreferences.initialize(this).setBooleanPref("tv_note", true);

					final AlertDialog.Builder builder = new AlertDialog.Builder(this,
							AppSettings.getInstanceWithContext(this).getAlertDialogTheme());
					builder.setTitle(R.string.tvmode_title);
					builder.setMessage(R.string.tvmode_msg);

					builder.setPositiveButton(R.string.ok, null);

					// Not cancelable, so the note can only be closed with OK.
					builder.setCancelable(false);
					final Dialog alert = builder.create();
					try {
						alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
							}
						});

						alert.show();
					} catch (Exception e) {
						// Ignore
					}
				}
			}

			// The same show-once pattern for devices below API 21 (Lollipop).
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				settingsKey = ProfilePreferences.initialize(this).resolveKey("kitkat_note");
				if (!ProfilePreferences.initialize(this).getPrefs().getBoolean(settingsKey, false)) {
					ProfilePreferences.initialize(this).setBooleanPref("kitkat_note", true);

					final AlertDialog.Builder builder = new AlertDialog.Builder(this,
							AppSettings.getInstanceWithContext(this).getAlertDialogTheme());
					builder.setTitle(R.string.kitkat_title);
					builder.setMessage(R.string.kitkat_msg);

					builder.setPositiveButton(R.string.ok, null);

					final Dialog alert = builder.create();
					try {
						alert.show();
					} catch (Exception e) {
						// Ignore
					}
				}
			}

			// Premium is read inside the outer try. Any exception in this first block returns from
			// the method, so no rating, purchase or ad step runs.
			premium = AdManager.getInstance().isPremium();
		} catch (Exception e) {
			return;
		}

		if (premium) {
			try {
				// Premium users get the rating dialog once, after the stored "count" reaches 10.
				if (ProfilePreferences.initialize(this).getIntPref("count", 0) >= 10) {
					settingsKey = ProfilePreferences.initialize(this).resolveKey("rated");
					if (!ProfilePreferences.initialize(this).getPrefs().getBoolean(settingsKey, false)) {
						ProfilePreferences.initialize(this).setBooleanPref("rated", true);

						final RateDialog rateDialog = new RateDialog();
						rateDialog.hostActivity = this;
						rateDialog.show(getFragmentManager(), "fragment_rate_dialog");
					}
				}
			} catch (Exception e) {
				// Ignore
			}
		}

		try {
			settingsKey = ProfilePreferences.initialize(this).resolveKey("nagdialog");
			boolean nagScreenShownOnce = ProfilePreferences.initialize(this).getPrefs().getBoolean(settingsKey, false);
			// The purchase prompt needs four things at once: count at least 5, not premium, not
			// yet shown, and the data policy accepted. Its flag is written before showing, so it
			// appears at most once.
			if (ProfilePreferences.initialize(this).getIntPref("count", 0) >= 5 && !AdManager.getInstance().isPremium() && !nagScreenShownOnce
			        && AppSettings.getInstanceWithContext(this).isDataPolicyAccepted(this)) {
				ProfilePreferences.initialize(this).setBooleanPref("nagdialog", true);

				final app.dialog2.PremiumDialog buyDialog = new app.dialog2.PremiumDialog();
				buyDialog.hostActivity = this;
				try {
					buyDialog.show(getFragmentManager(), "fragment_buy_dialog");
				} catch (Exception e1) {
					// Ignore
				}
			}

			// Example with count 20 or more and not premium: a call with adCooldown 0 shows an
			// interstitial and sets 5. The next five calls count down 5→4→3→2→1→0. The seventh
			// call shows the next one. Premium or a lower count only counts down an existing
			// cooldown.
			if (!AdManager.getInstance().isPremium() && ProfilePreferences.initialize(this).getIntPref("count", 0) >= 20 && adCooldown == 0) {
				AdManager.getInstance().showInterstitial(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				adCooldown = 5;
			} else if (adCooldown > 0) {
				adCooldown--;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean isNavigationEnabled() {
		// Returns AdManager's premium flag, so it is false for every non-premium user.
		return AdManager.getInstance().isPremium();
	}

	@Override
	public boolean isBusy() {
		// Also returns the premium flag, not any task or loading state.
		return AdManager.getInstance().isPremium();
	}

	@Override
	public void showAboutDialog(FragmentManager fragmentManager) {
		final AboutDialog aboutDialog = new AboutDialog();
		aboutDialog.hostActivity = this;
		// The dialog gets the premium state as it stands when the dialog is created.
		aboutDialog.premium = AdManager.getInstance().isPremium();
		try {
			aboutDialog.show(fragmentManager, "fragment_about_dialog");
		} catch (Exception e) {
			// Ignore
		}
	}

	@Override
	public void startWizard() {
		// Flags the wizard request and writes the same two fixed preferences that onCreate writes.
		// finish() then removes this activity, so the wizard does not return here on back.
		ProfilePreferences.initialize(this).wizardRequested = true;
		ProfilePreferences.initialize(this).setBooleanPref("check_radio_bq", true);
		ProfilePreferences.initialize(this).setBooleanPref("check_showtags", false);

		startActivity(new Intent(this, WizardActivityPlayer.class));
		finish();
	}

	@Override
	public void showPremiumFeature(DreamFragment fragment) {
		// Non-premium users get the purchase dialog instead of the feature; premium users go on to
		// the base implementation.
		if (!AdManager.getInstance().isPremium()) {
			final app.dialog2.PremiumDialog buyDialog = new app.dialog2.PremiumDialog();
			buyDialog.hostActivity = this;
			try {
				buyDialog.show(getFragmentManager(), "fragment_buy_dialog");
			} catch (Exception e) {
				// Ignore
			}
		} else {
			super.showPremiumFeature(fragment);
		}
	}

	public void destroyAdViews() {
		try {
			// Uses the static current fragment, or failing that looks the fragment up by the
			// current tag. Only LiveTvFragment and MovieFragment have ad views here. Any
			// exception, such as one from a null adView, is ignored.
			DreamFragment currentFragment = MainActivity.currentFragment;
			if (currentFragment == null) {
				currentFragment = (DreamFragment) getFragmentManager().findFragmentByTag(getCurrentTag());
			}
			if (currentFragment != null && currentFragment instanceof LiveTvFragment) {
				((LiveTvFragment) currentFragment).adView.setVisibility(View.GONE);
				((LiveTvFragment) currentFragment).adView.destroy();
			}
			if (currentFragment != null && currentFragment instanceof MovieFragment) {
				((MovieFragment) currentFragment).adView.setVisibility(View.GONE);
				((MovieFragment) currentFragment).adView.destroy();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void openContact() {
		String premiumStr = null;
		// premiumStr stays null for non-premium users; premium users pass " Premium", with its
		// leading space, to ContactTask.
		if (AdManager.getInstance().isPremium()) {
			premiumStr = " Premium";
		}
		// The contact request runs as a HIGH priority task on TaskManager rather than on the
		// calling thread.
		TaskManager.getInstance(this).addTask(new ContactTask("Contact", Task.Priority.HIGH, premiumStr, null, null));
	}

	@Override
	public DreamFragment navigateTo(int id, boolean restored, boolean firstLaunch) {
		// These ids come from getPositionForDrawerId. Returning null means no fragment replaces the
		// current one.
		if (id == 8) {
			// All three extra drawer actions start something outside the fragment stack, close the
			// drawer and return null.
			startActivity(new Intent(this, PlayerSettingsActivity.class));

			drawerLayout.closeDrawers();
			return null;
		} else if (id == 9) {
			try {
				// Errors from openContact are ignored; the drawer closes either way.
				openContact();
			} catch (Exception e) {
			}
			drawerLayout.closeDrawers();
			return null;
		} else if (id == 10) {
			try {
				// The help URL comes from a string resource and opens with ACTION_VIEW. A failure,
				// such as no app able to handle the URL, is ignored.
				String url = getResources().getString(R.string.help_link_player);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			} catch (Exception e) {
			}
			drawerLayout.closeDrawers();
			return null;
		}
		// Every other id, including sections 0..7, goes to the base implementation.
		return super.navigateTo(id, restored, firstLaunch);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clearing this lets the next onResume start automatic playback again.
		autoStartHandled = false;
	}
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		// The same reset when the user leaves the app, for example with the home button.
		autoStartHandled = false;
	}

	/**
	 * Order matters. Premium forces the data policy flag before showStartupDialogs tests it, and the
	 * v-flags are read before v9 is written.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These singletons are created with this activity before the rest of onCreate reads them.
		TvheadendProvider.getInstance(this);
		AppSettings.getInstanceWithContext(this);
		ThemeManager.getInstance(this);
		AppSettings.log("MainActivityPlayer.onCreate()", false, false, false);

		// Ensure Premium = Data accepted
		if (AdManager.getInstance().isPremium()) {
			AppSettings.getInstanceWithContext(this).setDataPolicyAccepted(this, true);
		}

		// Captured before super.onCreate; the firstRun41 block below uses this value, not a fresh
		// check.
		final boolean castAvailable = isCastAvailable();
		if (!AdManager.getInstance().isPremium()) {
			// Non-premium users get the purchase helper created before the base onCreate runs.
			InappPurchase.getInstance(this, "de.zenrotec.tvh.player.premium.entitlement");
		}

		super.onCreate(savedInstanceState);

		// Cast discovery starts only when cast is available and use_chromecast is on; the
		// preference defaults to true.
		if (isCastAvailable()
				&& ProfilePreferences.initialize(null).getPrefs().getBoolean(ProfilePreferences.initialize(null).resolveKey("use_chromecast"), true)) {
			CastDiscoveryManager.getInstance(this, this);
		}

		// Fixed settings
		ProfilePreferences.initialize(this).setBooleanPref("check_radio_bq", true);
		// Rewritten on every launch, so the service limit is always "1000" whatever the stored
		// value was.
		ProfilePreferences.initialize(this).setStringPref("max_services", "1000");
		ProfilePreferences.initialize(this).setBooleanPref("check_showtags", false);
		
		// These two are forced off on every launch. getInstance relies on the initialize calls
		// above having run.
		ProfilePreferences.getInstance().setBooleanPref("check_autotimer", false);
		ProfilePreferences.getInstance().setBooleanPref("check_always_zap", false);
		
		if (AdManager.getInstance().isPremium()) {
			// Runs after super.onCreate, so a premium user's restored fragment loses its ad view
			// at once.
			destroyAdViews();
		}
		handleIntent(getIntent());

		// Priority for the bouquet update tasks queued below.
		Task.Priority prio = Task.Priority.NORMAL_BEFORE;

		// All three flags are read before v9 is written, so firstRunV9 reflects this profile's
		// state before this launch.
		boolean firstRun200 = !ProfilePreferences.initialize(this).getPrefs().getBoolean(ProfilePreferences.initialize(this).resolveKey("v200"), false);
		boolean firstRunV9 = !ProfilePreferences.initialize(this).getPrefs().getBoolean(ProfilePreferences.initialize(this).resolveKey("v9"), false);
		boolean firstRun41 = !ProfilePreferences.initialize(this).getPrefs().getBoolean(ProfilePreferences.initialize(this).resolveKey("v41"), false);

		ProfilePreferences.initialize(this).setBooleanPref("v9", true);

		// Runs once per profile; the v41 flag is set first, so a crash further down does not
		// repeat the block.
		if (firstRun41) {
			ProfilePreferences.getInstance().setBooleanPref("v41", true);

			if (castAvailable) {
				// The initial bouquet and EPG update needs upd200 unset, v200 unset and v6 unset.
				// v6 is read here before the hardware reset below can set it. The EPG task uses
				// only the first bouquet, and none is queued when the list is empty.
				if (!ProfilePreferences.initialize(this).getPrefs().getBoolean(ProfilePreferences.initialize(this).resolveKey("upd200"), false)
						&& firstRun200 && !ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("v6"), false)) {

					ProfilePreferences.initialize(this).setBooleanPref("upd200", true);

					TaskManager.getInstance(this).addTask(new BouquetChangeAction("Bouquet update", prio, false));
					if (AppSettings.getInstanceWithContext(this).getBouquets().size() > 0) {
						TaskManager.getInstance(this).addTask(
						        new EpgUpdateTask("Event update bq", Task.Priority.NORMAL, AppSettings.getInstanceWithContext(this).getBouquets().get(0)));
					}
				}

				// The changelog shows only in the cast-available branch.
				final ChangelogDialog changelogDialog = new ChangelogDialog(this);
				try {
					changelogDialog.createDialog(this, true).show();
				} catch (Exception e) {
					// Ignore
				}
			} else {
				// Without cast, upd200 is marked done and no update is queued.
				ProfilePreferences.getInstance().setBooleanPref("upd200", true);

			}

			// Reset hardware
			if (!ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("v6"), false)) {
				// The hardware reset runs only when v6, v75 and v80 are all unset, and it sets v6.
				// It reads v75 before the next block sets it, so reordering these two blocks would
				// stop the reset.
				if (!ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("v75"), false) && !ProfilePreferences
				        .getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("v80"), false)) {
					AppSettings.log("Resetting hardware setting", false, false, false);
					ProfilePreferences.getInstance().setBooleanPref("v6", true);

					// Removing these keys makes later reads fall back to their defaults.
					ProfilePreferences.initialize(this).removePref("settings_hardware");
					ProfilePreferences.initialize(this).removePref("settings_deblocking");
					ProfilePreferences.initialize(this).removePref("settings_chroma");
					ProfilePreferences.initialize(this).removePref("resampler");
					ProfilePreferences.initialize(this).removePref("deinterlacing");
					ProfilePreferences.initialize(this).removePref("audio_stretch");
				}
			}

			// Update main bouquet
			if (!ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("v75"), false)) {
				// v75 is set before the bouquet update is queued, so the task is queued once per
				// profile.
				ProfilePreferences.initialize(this).setBooleanPref("v75", true);

				TaskManager.getInstance(this)
				        .addTask(new BouquetChangeAction("Bouquet update", prio, false));
			}

			if (firstRunV9) {
				// settings_buffer is forced to "1000". Each other key is written back with its
				// current value, so only missing keys get a stored default. Example: a missing
				// m2hwnew is stored as "0", while a stored "3" stays "3".
				ProfilePreferences.initialize(this).setStringPref("settings_buffer", "1000");
				ProfilePreferences.initialize(this).setStringPref("m2hwnew",
				        ProfilePreferences.initialize(this).getStringPref("m2hwnew", "0"));
				ProfilePreferences.initialize(this).setStringPref("settings_chroma",
				        ProfilePreferences.initialize(this).getStringPref("settings_chroma", "2"));
				ProfilePreferences.initialize(this).setStringPref("settings_deblocking",
				        ProfilePreferences.initialize(this).getStringPref("settings_deblocking", "0"));
				ProfilePreferences.initialize(this).setStringPref("opengl",
				        ProfilePreferences.initialize(this).getStringPref("opengl", "-1"));
				ProfilePreferences.initialize(this).setStringPref("cast_quality",
				        ProfilePreferences.initialize(this).getStringPref("cast_quality", "2"));
			}
		}

		// "-1", the default, follows the full sensor; "S" follows the user's rotation setting. Any
		// other value leaves the activity's orientation as it is.
		String orientationSetting = ProfilePreferences.initialize(getApplicationContext()).getStringPref("orientation", "-1");
		if ("-1".equals(orientationSetting)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		} else if ("S".equals(orientationSetting)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}

		// The dd.MM.yyyy format compares whole days, so the branch below runs at most once per
		// calendar day.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		String date = sdf.format(new Date());

		// Check if previous bouquet is today
		String lastUpdate = ProfilePreferences.initialize(getApplicationContext()).getStringPref("lastbouquetupdate", "");
		if (!date.equals(lastUpdate)) {
			AppSettings.log("Daily bouquet update started", false, false, false);

			// Stores today's date, so the branch stays skipped until the date changes.
			ProfilePreferences.initialize(getApplicationContext()).setStringPref("lastbouquetupdate", sdf.format(new Date()));
		}

		// LAST_CRASH
		if (ProfilePreferences.initialize(getApplicationContext()).getStringPref("LAST_CRASH", "").length() > 0) {
			// The crash text is logged and then cleared before the dialog is built, so the dialog
			// appears once per crash even if it fails to show.
			final String ex = ProfilePreferences.initialize(getApplicationContext()).getStringPref("LAST_CRASH", "");
			AppSettings.log(ex, false, false, false);
			ProfilePreferences.initialize(getApplicationContext()).setStringPref("LAST_CRASH", "");

			final AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());

			builder.setTitle(R.string.app_crash_title);
			builder.setMessage(R.string.app_crash_msg);

			// Yes hands the crash text to ContactCrashClickListener; Cancel does nothing.
			builder.setPositiveButton(R.string.yes, new ContactCrashClickListener(this, ex));
			builder.setNegativeButton(R.string.cancel, null);

			final Dialog alert = builder.create();
			try {

				alert.show();
			} catch (Exception e) {
				// Ignore
			}
		}

		// A one-time migration per profile, marked done before any of its steps.
		if (!ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("theme_auto_default"), false)) {
			ProfilePreferences.getInstance().setBooleanPref("theme_auto_default", true);
			// Light-theme users are moved to the automatic theme; dark-theme users keep theirs.
			if (!AppSettings.getInstanceWithContext(this).isDarkTheme()) {
				ProfilePreferences.initialize(this).setStringPref("theme_id_type", "auto");
			}

			// Text size steps up one level: 0 becomes 1 and 1 becomes 2. A missing value reads as
			// -2, and any other value stays as it is.
			if (ProfilePreferences.initialize(this).getIntegerPref("textsize", -2) == 0) {
				ProfilePreferences.initialize(this).setIntPref("textsize", 1);
			} else if (ProfilePreferences.initialize(this).getIntegerPref("textsize", -2) == 1) {
				ProfilePreferences.initialize(this).setIntPref("textsize", 2);
			}

			// The "SOFTWARE" player choice is rewritten as "Internal" with settings_hardware "3".
			if ("SOFTWARE".equals(ProfilePreferences.initialize(this).getStringPref("global_player", "Internal"))) {
				ProfilePreferences.initialize(this).setStringPref("global_player", "Internal");
				ProfilePreferences.initialize(this).setStringPref("settings_hardware", "3");
			}

		}

		// Runs once per profile. If the system brand property matches the listed brand, ignoring
		// case, the software decoder option is turned on.
		if (!ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("pixel_option_set"), false)) {
			ProfilePreferences.getInstance().setBooleanPref("pixel_option_set", true);

			String property = HwDecoderDetector.getSystemProperty("ro.product.brand");
			if (property != null && "GOOGLE".equalsIgnoreCase(property)) {
				ProfilePreferences.getInstance().setBooleanPref("use_exo_software", true);
			}
		}

		// Runs once per profile: use_all_channels is turned off, picon downloads are queued and an
		// information dialog is shown.
		if (!ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("all_channels_setup"), false)) {
			ProfilePreferences.getInstance().setBooleanPref("all_channels_setup", true);

			final AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());
			builder.setTitle(R.string.all_channels_title);
			builder.setMessage(R.string.all_channels_msg);

			builder.setPositiveButton(R.string.ok, null);

			ProfilePreferences.getInstance().setBooleanPref("use_all_channels", false);

			// One picon task per bouquet. With no bouquets nothing is queued, but the dialog still
			// shows.
			for (ServiceList sl : AppSettings.getInstanceWithContext(this).getBouquets()) {
				TaskManager.getInstance(MainActivityPlayer.this).addTask(
				        new PiconDownloadTask("Picon Download bouquet " + sl.groupName, Task.Priority.NORMAL, sl, true));
			}

			final Dialog alert = builder.create();
			try {
				alert.show();
			} catch (Exception e) {
				// Ignore
			}
		}

		// Runs once per profile. The locations, read back normalized, replace the stored ones.
		if (!ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("locations_fixed"), false)) {
			ProfilePreferences.getInstance().setBooleanPref("locations_fixed", true);
			PathHistory path = AppSettings.getInstanceWithContext(this).loadFiles(false, false, null);
			AppSettings.getInstanceWithContext(this).database.updateLocations(path, ProfilePreferences.initialize(this).getActiveProfileIfOther());
		}

	}

	@Override
	public void onDestroy() {
		// Ad views are destroyed while the fragments are still attached, before the base teardown.
		destroyAdViews();

		// Cast discovery is released only if a manager exists; this activity is also removed from
		// its observer list.
		if (CastDiscoveryManager.instance != null) {
			CastDiscoveryManager castManager = CastDiscoveryManager.getInstance(this, this);
			castManager.notifyObservers("Chromecast: release()");
			CastDiscoveryManager.instance = null;
			castManager.releaseDiscoverers();
			CastDiscoveryManager listenerManager = CastDiscoveryManager.getInstance(this, this);
			if (listenerManager.observers.contains(this)) {
				listenerManager.observers.remove(this);
			}
		}

		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// The base class runs first, then the new intent's sale or purchase action is handled.
		super.onNewIntent(intent);

		handleIntent(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (MainActivity.currentFragment != null && MainActivity.currentFragment instanceof LiveTvFragment && MainActivity.currentFragment.getCurrentEvent() != null) {
			getMenuInflater().inflate(R.menu.menu_actionbar_livetv, menu);
			EpgCursorAdapter.updateMenu(MainActivity.currentFragment, MainActivity.currentFragment.getCurrentEvent(), menu, this, null);
		} else if (MainActivity.currentFragment != null && MainActivity.currentFragment instanceof PendingState) {
			getMenuInflater().inflate(R.menu.menu_actionbar_autotimer_edit, menu);

			MenuItem item = menu.findItem(R.id.menu_autotimer_delete);
			if (item != null) {
				// Delete is visible only when PendingState.criteria has a non-empty title2.
				item.setVisible(PendingState.criteria != null && PendingState.criteria.title2 != null && PendingState.criteria.title2.length() > 0);
			}
		} else if (MainActivity.currentFragment != null && MainActivity.currentFragment instanceof SearchRequestEditFragment) {
			getMenuInflater().inflate(R.menu.menu_actionbar_searchrequest_edit, menu);
		} else if (MainActivity.currentFragment != null && MainActivity.currentFragment instanceof TimerCallback) {
			getMenuInflater().inflate(R.menu.menu_actionbar_timer_edit, menu);
		} else if (MainActivity.currentFragment != null && MainActivity.currentFragment instanceof EventDetailFragment
		        && MainActivity.currentFragment.getCurrentEvent() != null) {
			boolean movieOpen = false;

			// An event detail opened while a MovieFragment is on the fragment stack gets the movie
			// menu. Otherwise an event with a reminder gets the timer menu, and any other event
			// the live TV menu.
			if (fragmentStack != null) {
				for (DreamFragment f : fragmentStack) {
					if (f instanceof MovieFragment) {
						movieOpen = true;
						break;
					}
				}
			}

			if (movieOpen) {
				getMenuInflater().inflate(R.menu.menu_actionbar_player_movie, menu);
			} else {
				if (MainActivity.currentFragment.getCurrentEvent().hasReminder) {
					getMenuInflater().inflate(R.menu.menu_actionbar_timer, menu);
				} else {
					getMenuInflater().inflate(R.menu.menu_actionbar_livetv, menu);
				}
			}
			EpgCursorAdapter.updateMenu(MainActivity.currentFragment, MainActivity.currentFragment.getCurrentEvent(), menu, this, null);
		} else if (MainActivity.currentTab == 0) {
			getMenuInflater().inflate(R.menu.menu_livetv, menu);
			// Cast
			if (isCastAvailable()) {
				if (ProfilePreferences.initialize(null).getPrefs().getBoolean(ProfilePreferences.initialize(null).resolveKey("use_chromecast"), true)) {
					castButtonItem = CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.menu_cast);
				} else {
					menu.findItem(R.id.menu_cast).setVisible(false);
				}
			} else {
				MenuItem mi = menu.findItem(R.id.menu_cast);
				mi.setVisible(false);
			}
		} else if (MainActivity.currentTab == 3) {
			getMenuInflater().inflate(R.menu.menu_player_timeline, menu);
		} else if (MainActivity.currentTab == 4) {
			getMenuInflater().inflate(R.menu.menu_player_magazine, menu);
		} else if (MainActivity.currentTab == 1) {
			// Overview tab: an open event detail gets the EPG event menu, and the plain overview
			// gets the EPG list menu.
			if (MainActivity.currentFragment != null && MainActivity.currentFragment instanceof EventDetailFragment) {
				getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
				EpgCursorAdapter.updateMenu(MainActivity.currentFragment, MainActivity.currentFragment.getCurrentEvent(), menu, this, null);
			} else {
				getMenuInflater().inflate(R.menu.menu_epg_player, menu);
			}
		} else if (MainActivity.currentTab == 2) {
			getMenuInflater().inflate(R.menu.menu_player_single, menu);
		} else if (MainActivity.currentTab == 6) {
			getMenuInflater().inflate(R.menu.menu_player_timer, menu);
		} else if (MainActivity.currentTab == 7) {
			getMenuInflater().inflate(R.menu.menu_player_search_requests, menu);
		} else if (MainActivity.currentTab == 5) {
			// Movie tab: an open detail gets the movie event menu; the list gets the movie menu
			// with the same cast button rule as live TV.
			if (MainActivity.currentFragment != null && MainActivity.currentFragment instanceof EventDetailFragment) {
				getMenuInflater().inflate(R.menu.menu_actionbar_player_movie, menu);
				EpgCursorAdapter.updateMenu(MainActivity.currentFragment, MainActivity.currentFragment.getCurrentEvent(), menu, this, null);
			} else {
				getMenuInflater().inflate(R.menu.menu_player_movie, menu);
				// Cast
				if (isCastAvailable()) {
					if (ProfilePreferences.initialize(null).getPrefs().getBoolean(ProfilePreferences.initialize(null).resolveKey("use_chromecast"), true)) {
						castButtonItem = CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.menu_cast);
					} else {
						menu.findItem(R.id.menu_cast).setVisible(false);
					}
				} else {
					MenuItem mi = menu.findItem(R.id.menu_cast);
					mi.setVisible(false);
				}
			}
		}

		// These checks run after whichever menu was inflated, and each one skips a menu that lacks
		// the item.
		MenuItem item = menu.findItem(R.id.menu_debug);
		if (item != null) {
			item.setVisible(AppSettings.isLoggingEnabled());
		}

		item = menu.findItem(R.id.menu_buy);
		if (item != null) {
			// Buy and restore purchases are both hidden for premium users and shown to everyone
			// else.
			if (AdManager.getInstance().isPremium()) {
				item.setVisible(false);
			} else {
				item.setVisible(true);
			}
		}

		item = menu.findItem(R.id.menu_restore_purchases);
		if (item != null) {
			if (AdManager.getInstance().isPremium()) {
				item.setVisible(false);
			} else {
				item.setVisible(true);
			}
		}

		// Any search item in the inflated menu gets its SearchView set up through the base class.
		if (menu.findItem(R.id.menu_search) != null) {
			SearchView mSearchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
			setupSearchView(mSearchView);
		}

		if (menu.findItem(R.id.menu_search_result) != null) {
			SearchView mSearchView = (SearchView) menu.findItem(R.id.menu_search_result).getActionView();
			setupSearchView(mSearchView);
		}

		// Returning true tells Android to display the menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Uses the static current fragment, or finds it by the current tag when that is null.
		DreamFragment currentFragment = MainActivity.currentFragment;
		if (currentFragment == null) {
			currentFragment = (DreamFragment) getFragmentManager().findFragmentByTag(getCurrentTag());
		}

		if (R.id.menu_buy == item.getItemId()) {
			InappPurchase.getInstance(this, "de.zenrotec.tvh.player.premium.entitlement").buyPremium();

			return true;
		} else if (R.id.menu_restore_purchases == item.getItemId()) {
			InappPurchase inappPurchase = InappPurchase.getInstance(this, "de.zenrotec.tvh.player.premium.entitlement");
			AppSettings.log("BILLING: RESTORE PURCHASES DIALOG", false, false, false);
			BillingClient billingClient = inappPurchase.billingClient;
			// Restore runs only when billingClient is non-null, ready and no restoreTask
			// exists. Otherwise error 4 is shown.
			if (billingClient != null && billingClient.isReady() && inappPurchase.restoreTask == null) {
				// Synchronous query of owned in-app purchases. A result with a list is processed.
				// A null result shows "5 - Response code: 0", and a result with a null list shows
				// "5 - Response code: 1".
				Purchase.PurchasesResult purchasesResult = inappPurchase.billingClient.queryPurchases("inapp");
				List<Purchase> purchases;
				if (purchasesResult != null && (purchases = purchasesResult.getPurchasesList()) != null) {
					inappPurchase.processPurchases(purchases);
				} else if (purchasesResult == null) {
					inappPurchase.showError("5 - Response code: 0", "");
				} else {
					inappPurchase.showError("5 - Response code: 1", "");
				}
				// Additional asynchronous query, only with logging enabled
				if (AppSettings.isLoggingEnabled()) {
					// With logging enabled, purchase history is also queried asynchronously, with
					// the purchase helper as listener.
					inappPurchase.billingClient.queryPurchaseHistoryAsync("inapp", inappPurchase);
				}
			} else {
				// Error 4 covers all three causes: no client, client not ready, or a restore
				// already running.
				inappPurchase.showError("4 - Response code: 0", "");
			}

			return true;
		} else if (item.getItemId() == R.id.menu_load) {
			AppSettings.getInstanceWithContext(this).showHelpOnce(0, de.zenrotec.tvh.player.R.string.help_refresh, this);
			// Kept in the base class field so the refresh icon can be changed later.
			refreshMenuItem = item;
			if (!refreshMenuItem.getIcon().equals(de.zenrotec.tvh.player.R.drawable.ic_remove_circle_outline_white_24dp)) {
				refreshMenuItem.setIcon(de.zenrotec.tvh.player.R.drawable.ic_remove_circle_outline_white_24dp);
				currentFragment.showRefreshing();
				currentFragment.confirmBouquetUpdate(false);
			}
			// The action bar is refreshed whether or not a refresh was started.
			currentFragment.refreshActionBar();

			return true;
		} else if (item.getItemId() == R.id.menu_delete_trash) {
			// Trash deletion runs only from the movie list; from any other fragment this item
			// falls through to the base handling.
			if (getCurrentFragment() != null && getCurrentFragment() instanceof MovieFragment) {
				TaskManager.getInstance(this).addTask(new ProviderAction("Delete trashcan", Task.Priority.NORMAL_BEFORE, getCurrentFragment()));
				return true;
			}
		} else if (item.getItemId() == de.zenrotec.tvh.player.R.id.menu_updatedata_player) {

			// The data update dialog has no return, so after it the item also goes to the base
			// handling.
			final DataUpdateDialog2 dataUpdateDialog = new DataUpdateDialog2();
			dataUpdateDialog.hostActivity = this;
			try {
				dataUpdateDialog.show(getFragmentManager(), "fragment_dataupdate_dialog");
			} catch (Exception e1) {
				// Ignore
			}
			currentFragment.refreshActionBar();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public Class getActivityClass() {
		return MainActivityPlayer.class;
	}

	/**
	 * Returns null for sections with no fragment. The mapping mirrors getPositionForClassName.
	 */
	@Override
	public String getCurrentFragmentName() {
		// Example: tab 5 gives MovieFragment's class name, and getPositionForClassName maps that
		// name back to 5.
		if (MainActivity.currentTab == 0) {
			return LiveTvFragment.class.getName();
		}
		if (MainActivity.currentTab == 1) {
			return EpgNowFragment.class.getName();
		}
		if (MainActivity.currentTab == 2) {
			return EpgSingleFragment.class.getName();
		}
		if (MainActivity.currentTab == 3) {
			return EpgTimelineFragment.class.getName();
		}
		if (MainActivity.currentTab == 4) {
			return EpgMagazineFragment.class.getName();
		}
		if (MainActivity.currentTab == 5) {
			return MovieFragment.class.getName();
		}
		if (MainActivity.currentTab == 6) {
			return TimerFragment.class.getName();
		}
		if (MainActivity.currentTab == 7) {
			return SearchRequestFragment.class.getName();
		}
		return null;
	}


	public void startPremiumPurchase() {
		// The same purchase start that the BUY intent and the buy menu item use.
		InappPurchase.getInstance(this, "de.zenrotec.tvh.player.premium.entitlement").buyPremium();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cast discovery is kept while a stream is being launched; any other pause releases it and
		// unregisters this activity.
		if (CastDiscoveryManager.instance != null && !launchingStream) {
			CastDiscoveryManager castManager = CastDiscoveryManager.getInstance(this, this);
			castManager.notifyObservers("Chromecast: release()");
			CastDiscoveryManager.instance = null;
			castManager.releaseDiscoverers();
			CastDiscoveryManager listenerManager = CastDiscoveryManager.getInstance(this, this);
			if (listenerManager.observers.contains(this)) {
				listenerManager.observers.remove(this);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// An intent that was already handled is skipped, so the offer shows once.
		if (getIntent() != null && "INTENT_SALE".equals(getIntent().getAction()) && !wasHandled(getIntent())) {
			getIntent().putExtra("Handled", true);
			openPremiumStore();
		}

		// Recreates cast discovery that onPause released, under the same conditions as onCreate.
		if (isCastAvailable() &&
				ProfilePreferences.initialize(null).getPrefs().getBoolean(ProfilePreferences.initialize(null).resolveKey("use_chromecast"), true)) {
			CastDiscoveryManager.getInstance(this, this);
		}

		if (!AdManager.getInstance().isPremium()) {
			// Non-premium users get the purchase helper again when the activity resumes.
			InappPurchase.getInstance(this, "de.zenrotec.tvh.player.premium.entitlement");
		}

		if (isCastAvailable()) {
			boolean isAutoStart = ProfilePreferences.initialize(this).getPrefs()
					.getBoolean(ProfilePreferences.initialize(this).resolveKey("autostart_playback"), false);

			// Autostart needs the preference on and none of these blocking states: already
			// handled, a stream launching, a configuration restart, settings in the foreground, or
			// the screen turning off.
			if (isAutoStart && !autoStartHandled && !launchingStream && !restartingForConfig && !SettingsActivity.isResumed && !ScreenStateReceiver.screenOffPending) {
				autoStartHandled = true;

				// Only the first bouquet is searched; with no bouquets nothing starts, but
				// autoStartHandled is already true.
				List<ServiceList> bouquetList = AppSettings.getInstanceWithContext(this).getBouquets();

				if (bouquetList.size() > 0) {
					ServiceList sl = bouquetList.get(0);
					String channel_id = ProfilePreferences.initialize(this).getStringPref("autoplay_channel", "");
					if (channel_id.length() > 0) {
						// loadItems must run before allItems is scanned.
						sl.loadItems();
						for (EpgItem ei : sl.allItems) {
							// The configured channel is matched by service reference; the first
							// match is played.
							if (channel_id.equals(ei.getServiceRef())) {
								Program current = new Program();
								current.setServiceRef(ei.getServiceRef());
								current.setServiceName(ei.description);
								current.setChannelName("");
								// Set before starting the stream, so the pause that follows keeps
								// cast discovery and later resumes skip autostart.
								launchingStream = true;
								AppSettings.getInstanceWithContext(this).startStreamCheck(ei, this, false, null, current, true);
								// Returning here also skips the flag reset at the end of the
								// method.
								return;
							}

						}
					}

					// No configured or matching channel: start the first one
					Program current = new Program();
					// Used when no channel is configured or none matches: the first item of the
					// bouquet plays. An empty bouquet starts nothing.
					sl.loadItems();
					if (sl.allItems.size() > 0) {
						EpgItem ei = sl.allItems.get(0);
						current.setServiceRef(ei.getServiceRef());
						current.setServiceName(ei.description);
						current.setChannelName("");
						launchingStream = true;
						AppSettings.getInstanceWithContext(this).startStreamCheck(ei, this, false, null, current, true);
					}
				}
				// Once autostart was attempted, launchingStream and restartingForConfig are not
				// cleared on this pass.
				return;
			}
		}
		// An ordinary resume clears both flags, so the next pause releases cast discovery and a
		// later resume may autostart.
		launchingStream = false;
		restartingForConfig = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only a stop caused by a configuration change, such as rotation, sets the flag that
		// blocks autostart in the recreated activity.
		if (isChangingConfigurations()) {
			restartingForConfig = true;
		}
	}

	/**
	 * Cast counts as available while use_chromecast is on and the cast framework finds devices.
	 */
	public boolean isCastAvailable() {
		ProfilePreferences preferences = ProfilePreferences.initialize(this);
		if (preferences.getPrefs().getBoolean(preferences.resolveKey("use_chromecast"), true)) {
			// getInstance is called with this activity as both arguments, as in onCreate and
			// onResume; a null cast context counts as no cast.
			CastContext castContext = CastDiscoveryManager.getInstance(this, this).castContext;
			return castContext != null && castContext.getCastState() != CastState.NO_DEVICES_AVAILABLE;
		}
		return false;
	}

	@Override
	public void onCastStateChanged(int newState) {
		// On the first connection per profile, while this window has focus, a cast hint is shown.
		// The flag is written before showing, so the hint is never retried.
		if (newState == CastState.CONNECTED) {
			if (!ProfilePreferences.initialize(null).getPrefs().getBoolean(ProfilePreferences.initialize(null).resolveKey("chromecast_hint_displayed"), false)
			        && hasWindowFocus()) {
				ProfilePreferences.initialize(null).setBooleanPref("chromecast_hint_displayed", true);

				final AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());
				final Dialog alert = MessageUtils.buildConfirmDialog(builder, R.string.cast_hint_title, R.string.cast_hint_msg, R.string.ok, null);
				try {
					alert.show();
				} catch (Exception e) {
					// Ignore
				}
			}
		}
	}

}

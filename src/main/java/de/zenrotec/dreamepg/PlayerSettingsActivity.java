/*
 * Builds the player's settings screens: it names the setup wizard to open, accepts only known
 * fragment class names, applies the theme, and defines the preference fragments for misc, admin,
 * profile, audio, Chromecast and decoder options. Its listeners store values through the
 * ProfilePreferences and AppSettings singletons, queue work such as bouquet updates and picon
 * downloads on the TaskManager, and start the wizard activity with Intent extras that pick its
 * mode and profile. The decoder screen chooses its XML from the stored player and reopens this
 * activity when the player changes.
 */
package de.zenrotec.dreamepg;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.task.BouquetChangeAction;
import app.task.PiconDownloadTask;
import app.task.Task;
import app.task.TaskManager;
import app.data.EpgItem;
import app.data.ServiceList;
import app.billing.AdManager;
import app.billing.ProfilePreferences;
import app.billing.ThemeManager;
import app.dialog.BackupRestoreDialogFragment;
import app.enigma2.AppSettings;
import app.enigma2.TvheadendProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PlayerSettingsActivity extends SettingsActivity
{
	/**
	 * The provider instance is obtained before the base onCreate runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Called only for its effect, once the context exists. The returned instance is not kept.
		TvheadendProvider.getInstance(this);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * The profile and decoder fragments cast their activity to SettingsActivity and call this to
	 * choose the wizard they open.
	 */
	public Class<?> getWizardActivity()
	{
		return WizardActivityPlayer.class;
	}
	
	/**
	 * The fragment host calls this before it creates a fragment by class name. A name is accepted
	 * if the base class accepts it or if it is the fully qualified name of one of the player
	 * fragments below. Any other name returns false.
	 */
	public boolean isValidFragment(String fragmentName)
	{		
		//** Check valid fragments **//
		boolean result = super.isValidFragment(fragmentName) || AudioPreferenceFragment.class.getName().equals(fragmentName) || DecoderPreferenceFragment.class.getName().equals(fragmentName)
				|| PlayerProfilePreferenceFragment.class.getName().equals(fragmentName) || PlayerAdminPreferenceFragment.class.getName().equals(fragmentName)
				|| PlayerProfilePreferenceFragment.class.getName().equals(fragmentName);
		result = result || PlayerMiscPreferenceFragment.class.getName().equals(fragmentName) || ChromecastPreferenceFragment.class.getName().equals(fragmentName);
		return result;
	}
	
	/**
	 * Applies the ThemeManager theme first and then the theme stored in AppSettings, in that
	 * order.
	 */
	public void registerListeners()
	{
		ThemeManager tm = ThemeManager.getInstance(getApplicationContext());
		tm.applyTheme(this);

		AppSettings.getInstanceWithContext(getApplicationContext()).applyStoredTheme(this);
	}
	
	/**
	 * This fragment shows a preference for miscellaneous options.
	 */
	
	public static class PlayerMiscPreferenceFragment extends ThemePreferenceFragment
	{
		
		/**
		 * Before the base onCreate runs, the profile-specific excluded_bouquets set is copied into
		 * the plain key excluded_bouquets_profile. commit() writes it synchronously, so the copy
		 * is stored before the screen is built. A missing set is passed on as null.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			AppSettings.log("Profile set to: " + ProfilePreferences.getInstance().getPrefs().getStringSet(ProfilePreferences.getInstance().resolveKey("excluded_bouquets"), null), false, false, false);
			Set<String> excludedBouquets = ProfilePreferences.getInstance().getPrefs().getStringSet(ProfilePreferences.getInstance().resolveKey("excluded_bouquets"), null);
			SharedPreferences.Editor editor = ProfilePreferences.getInstance().getEditor();
			editor.putStringSet("excluded_bouquets_profile", excludedBouquets);
			editor.commit();
			super.onCreate(savedInstanceState);
			currentTitle = getString(R.string.misc_prefs);
			
			final Preference maxMenus = findPreference("max_services");
			if (maxMenus != null)
			{
				// This listener runs before the new value is saved, so the stored max_services
				// value read below is still the old one.
				maxMenus.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
					{
						public boolean onPreferenceChange(Preference preference, Object value)
						{
							boolean valid = true;
							try
							{
								// A value that is not a number throws and is caught below. Any
								// value below 1 is rejected, and the stored value is reset to
								// "1000".
								int maxMenu = Integer.valueOf((String) value);
								if (maxMenu < 1)
								{
									valid = false;
									ProfilePreferences.getInstance().setStringPref("max_services", "1000");
								}
								
								String maxMenusPref = ProfilePreferences.getInstance().getStringPref("max_services", "1000");
								
								// A bouquet update is queued at HIGH priority only when the
								// entered text differs from the stored text. For example, with
								// "1000" stored, entering "500" queues the task, and entering
								// "1000" again queues nothing.
								if ((value != null) && (!value.equals(maxMenusPref)))
								{
									BouquetChangeAction changeBqTask = new BouquetChangeAction("Bouquet update", Task.Priority.HIGH, false);
									TaskManager.getInstance(getActivity()).addTask(changeBqTask);
								}
								
							}
							catch (Exception e)
							{
								valid = false;
								ProfilePreferences.getInstance().setStringPref("max_services", "1000");
							}
							
							return valid;
						}
					});
			}
			
			final Preference useAllChannels = findPreference("use_all_channels");
			if (useAllChannels != null)
			{
				// Every toggle queues a bouquet update at NORMAL_BEFORE. When the box is switched
				// on, one PiconDownloadTask per bouquet is also queued at NORMAL priority. The
				// change is always accepted.
				useAllChannels.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
					{
						public boolean onPreferenceChange(Preference preference, Object value)
						{
							BouquetChangeAction changeBqTask = new BouquetChangeAction("Bouquet update", Task.Priority.NORMAL_BEFORE, false);
							TaskManager.getInstance(getActivity()).addTask(changeBqTask);
							
							if ((Boolean) value == true)
							{
								for (ServiceList bouquet : AppSettings.getInstanceWithContext(getActivity()).getBouquets())
									TaskManager.getInstance(getActivity()).addTask(new PiconDownloadTask("Picon Update " + bouquet.groupName, Task.Priority.NORMAL, bouquet));
							}
							
							return true;
						}
					});
			}
			
			final Preference profileSelect = findPreference("excluded_bouquets_profile");
			if (profileSelect != null)
			{
				// The chosen set is also written to the profile-resolved excluded_bouquets key,
				// which is the key read at the top of onCreate. Errors are logged, and the change
				// is still accepted, so the plain key keeps the new set either way.
				profileSelect.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
					{
						public boolean onPreferenceChange(Preference preference, Object value)
						{
							try
							{
								AppSettings.log("Profile changed to: " + value, false, false, false);
								ProfilePreferences.getInstance().setStringSetPref("excluded_bouquets", (Set<String>) value);
								
							}
							catch (Exception e)
							{
								AppSettings.logError("Exception saving excluded bqs", e);
							}
							return true;
						}
					});
			}
			
			// The choices come only from the first bouquet: each item's description becomes a
			// label and its service reference becomes the value at the same index. With no
			// bouquets, the entries are left as they are.
			CustomListPreferenceCompat autoplay = (CustomListPreferenceCompat) findPreference("autoplay_channel");
			
			final List<String> entries = new ArrayList<String>();
			final List<String> entryValues = new ArrayList<String>();
			
			List<ServiceList> bouquets = AppSettings.getInstanceWithContext(getActivity()).getBouquets();
			if (bouquets.size() > 0)
			{
				for (EpgItem curItem : bouquets.get(0).getPlainItems())
				{
					entries.add(curItem.description);
					entryValues.add(curItem.getServiceRef());
				}
				
				autoplay.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
				autoplay.setEntries(entries.toArray(new CharSequence[entries.size()]));
			}
			// The summary shows the stored channel name only when that name is non-empty.
			if (ProfilePreferences.initialize(getActivity()).getStringPref("autoplay_channel_name", "").length() > 0)
			{
				autoplay.setSummary(ProfilePreferences.initialize(getActivity()).getStringPref("autoplay_channel_name", ""));
			}
			
			autoplay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					public boolean onPreferenceChange(Preference preference, Object value)
					{
						try
						{
							// The label is found at the index of the chosen value in entryValues.
							// If the value is not in the list, indexOf gives -1 and get throws.
							// The exception is swallowed, so the name and summary stay unchanged,
							// but the change is still accepted.
							ProfilePreferences.initialize(getActivity()).setStringPref("autoplay_channel_name", entries.get(entryValues.indexOf(value)));
							autoplay.setSummary(ProfilePreferences.initialize(getActivity()).getStringPref("autoplay_channel_name", ""));
						}
						catch (Exception e)
						{
						}
						return true;
					}
				});
			
			// Each attached preference keeps its summary in line with its value.
			SettingsActivity.attachSummaryListener(findPreference("number_tuners"));
			SettingsActivity.attachSummaryListener(findPreference("max_services"));
		}
		
		/**
		 * Home starts a fresh SettingsActivity instead of going back in the stack. The other
		 * fragments below handle home the same way.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			int id = item.getItemId();
			if (id == android.R.id.home)
			{
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
		
	}
	
	/**
	 * This fragment shows administrative actions such as bouquet update, backup and restore.
	 */
	public static class PlayerAdminPreferenceFragment extends AdminPreferenceFragment
	{
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			// The bouquet update clears the AppSettings state first, so the queued
			// BouquetChangeAction works from a reset state.
			Preference bquButton = (Preference) findPreference("button_bqupdate");
			bquButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						
						AppSettings.getInstanceWithContext(getActivity()).reset();
						
						BouquetChangeAction changeBqTask = new BouquetChangeAction("Bouquet update", Task.Priority.NORMAL_BEFORE, false);
						TaskManager.getInstance(getActivity()).addTask(changeBqTask);
						
						try
						{
							// This pauses the calling thread for one second before the dialog is
							// shown. An interruption only ends the pause early.
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{
						}
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());
						
						// Any failure to build or show the dialog is ignored, and the click still
						// counts as handled.
						try
						{
							builder.setTitle(de.zenrotec.tvh.player.R.string.bq_update_title);
							builder.setMessage(de.zenrotec.tvh.player.R.string.bq_update_msg);
							builder.setPositiveButton(de.zenrotec.tvh.player.R.string.close, null);
							builder.create().show();
						}
						catch (Exception e)
						{
						}
						
						return true;
					}
				});
			
			final Preference androidtvButton = (Preference) findPreference("button_androidtv");
			if (androidtvButton != null)
			{
				// Opens the TV wizard. The Settings extra marks it as started from the settings
				// screen.
				androidtvButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
					{
						@TargetApi(11)
						@Override
						public boolean onPreferenceClick(Preference preference)
						{
							Intent wizardIntent = new Intent(getActivity(), WizardActivityTV.class);
							wizardIntent.putExtra("Settings", true);
							startActivity(wizardIntent);
							return true;
						}
					});
			}
			
			final Preference restoreButton = (Preference) findPreference("button_restore");
			if (restoreButton != null)
			{
				restoreButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
					{
						@TargetApi(11)
						@Override
						public boolean onPreferenceClick(Preference preference)
						{
							// Returning false means the click is not marked as handled, so the
							// preference's default click handling still runs after the import
							// prompt.
							AppSettings.getInstanceWithContext(getActivity()).confirmImport(getActivity(), true);
							return false;
						}
					});
			}
			
			final Preference backupButton = (Preference) findPreference("button_backup");
			if (backupButton != null)
			{
				backupButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
					{
						@TargetApi(11)
						@Override
						public boolean onPreferenceClick(Preference preference)
						{
							// The dialog is set to backup mode with no result dialog. It is shown
							// through the framework FragmentManager, and any error while showing
							// it is ignored.
							BackupRestoreDialogFragment bkr = new BackupRestoreDialogFragment();
							bkr.isBackup = true;
							bkr.showResultDialog = false;
							bkr.setActivity(getActivity());
							try
							{
								bkr.show(getActivity().getFragmentManager(), "fragment_import_export");
							}
							catch (Exception e)
							{
								
							}
							
							return false;
						}
					});
			}
		}
	}
	
	/**
	 * This fragment shows profile preferences.
	 */
	public static class PlayerProfilePreferenceFragment extends ConnectionProfilesPreferenceFragment
	{
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			final Preference profileNew = (Preference) findPreference("button_profile_new");
			profileNew.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						// Users without premium only see a notice and no wizard is opened.
						// Returning true marks the click as handled.
						if (!AdManager.getInstance().isPremium())
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());
							
							try
							{
								builder.setTitle(de.zenrotec.tvh.player.R.string.only_premium_title);
								builder.setMessage(de.zenrotec.tvh.player.R.string.only_premium_msg);
								builder.setPositiveButton(de.zenrotec.tvh.player.R.string.close, null);
								builder.create().show();
							}
							catch (Exception e)
							{
							}
							return true;
						}
						
						// As in the base screen, queued work of the current profile stops first.
						TaskManager.getInstance(getActivity()).cancelAll();
						
						// The extras Settings, ProfileMode and NewProfile tell the wizard to
						// create a new profile from within the settings screen.
						Intent wizardIntent = new Intent(getActivity(), (((SettingsActivity) getActivity()).getWizardActivity()));
						wizardIntent.putExtra("Settings", true);
						wizardIntent.putExtra("ProfileMode", true);
						wizardIntent.putExtra("NewProfile", true);
						// A new profile gets one more than the highest existing profile key as its
						// ID. With keys 0,1 the new ID is 2. Editing an existing profile passes
						// getProfileKeyAt instead.
						int newProfileId = 0;
						// With no keys, the ID stays 0. trim() allows spaces around a key, but a
						// key that is not numeric makes parseInt throw out of this click handler.
						for (String profileKey : ProfilePreferences.initialize(getActivity()).getProfileKeys())
							newProfileId = Math.max(newProfileId, Integer.parseInt(profileKey.trim()) + 1);
						wizardIntent.putExtra("ProfileID", newProfileId);
						startActivity(wizardIntent);
						return true;
					}
				});
			
			final Preference ftpButton = (Preference) findPreference("button_ftp");
			if (ftpButton != null)
			{
				ftpButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
					{
						// Opens the wizard in FTP mode for an existing profile. The list position
						// from getProfileNames is turned into a key with getProfileKeyAt.
						public final void openProfileEditor(int selectedIndex)
						{
							Intent wizardIntent = new Intent(getActivity(), (((SettingsActivity) getActivity()).getWizardActivity()));
							wizardIntent.putExtra("Settings", true);
							wizardIntent.putExtra("NewProfile", false);
							wizardIntent.putExtra("ProfileMode", true);
							wizardIntent.putExtra("FTPMode", true);
							wizardIntent.putExtra("StreamMode", false);
							wizardIntent.putExtra("ProfileID", ProfilePreferences.initialize(getActivity()).getProfileKeyAt(selectedIndex));
							
							startActivity(wizardIntent);
						}
						
						@Override
						public boolean onPreferenceClick(Preference preference)
						{
							List<String> profiles = ProfilePreferences.initialize(getActivity()).getProfileNames();
							
							android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());
							builder.setTitle(de.zenrotec.tvh.player.R.string.choose_profile_edit);
							// With exactly one profile, its editor opens at once and the builder
							// is never shown. Otherwise the user picks a profile from the list,
							// and with an empty list the dialog offers only Cancel.
							if (profiles.size() == 1)
							{
								openProfileEditor(0);
							}
							else
							{
								
								builder.setItems(profiles.toArray(new CharSequence[profiles.size()]), new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											openProfileEditor(which);
										}
										
									});
								builder.setPositiveButton(de.zenrotec.tvh.player.R.string.cancel, null);
								builder.create().show();
							}
							return true;
						}
					});
			}
			
		}
		
	}
	
	/**
	 * This fragment shows audio preferences.
	 */
	public static class AudioPreferenceFragment extends PreferenceFragment
	{
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			// Migrate an integer resampler value to its string form
			try
			{
				// The lookup uses -999 as a "no int stored" sentinel. An int stored as exactly
				// -999 is therefore left unmigrated. Any exception from the lookup is ignored and
				// the value stays as is.
				Integer resampler = ProfilePreferences.getInstance().getIntPref("resampler", -999);
				if (resampler != -999)
				{
					// The key is removed before the string is written, so only the string form is
					// stored, for example the int 2 becomes "2". This runs before the XML is
					// loaded.
					ProfilePreferences.getInstance().removePref("resampler");
					ProfilePreferences.getInstance().setStringPref("resampler", String.valueOf(resampler));
				}
			}
			catch (Exception e)
			{
			}
			
			addPreferencesFromResource(R.xml.pref_audio);
			setHasOptionsMenu(true);
			currentTitle = getString(R.string.tab_audio);
			
			final Preference audioDelay = findPreference("audio_delay_global");
			
			if (audioDelay != null)
			{
				CustomListPreferenceCompat audioDelayList = (CustomListPreferenceCompat) audioDelay;
				AppSettings.getInstanceWithContext(getActivity());
				
				List<String> stringItemList = new ArrayList<String>();
				// This makes 241 labels, from "-3000 ms" up to "3000 ms" in steps of 25 ms.
				for (int num = -3000; num <= 3000; num = num + 25)
				{
					stringItemList.add(num + " ms");
				}
				List<String> newList = new ArrayList<String>();
				newList.addAll(stringItemList);
				audioDelayList.setEntries(newList.toArray(new CharSequence[newList.size()]));
				
				List<String> newList2 = new ArrayList<String>();
				// Each label is paired by position with the value at the same index from
				// getAudioDelays.
				List<Integer> audioValues = AppSettings.getInstanceWithContext(getActivity()).getAudioDelays();
				for (Integer curValue : audioValues)
				{
					newList2.add(String.valueOf(curValue));
				}
				audioDelayList.setEntryValues(newList2.toArray(new CharSequence[newList2.size()]));
			}
			
			// Bind the summaries of EditText/List/Dialog/Ringtone preferences to
			// their values. When their values change, their summaries are
			// updated to reflect the new value, per the Android Design
			// guidelines.
			
			SettingsActivity.attachSummaryListener(findPreference("default_vol"));
			SettingsActivity.attachSummaryListener(findPreference("default_audio"));
			SettingsActivity.attachSummaryListener(findPreference("subtitle_color"));
			SettingsActivity.attachSummaryListener(findPreference("subtitle_size"));
			SettingsActivity.attachSummaryListener(findPreference("audio_device"));
			SettingsActivity.attachSummaryListener(findPreference("resampler"));
			SettingsActivity.attachSummaryListener(findPreference("audio_delay_global"));
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			int id = item.getItemId();
			if (id == android.R.id.home)
			{
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
		
	}
	
	/**
	 * This fragment shows Chromecast preferences.
	 */
	public static class ChromecastPreferenceFragment extends PreferenceFragment
	{
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_chromecast);
			setHasOptionsMenu(true);
			currentTitle = getString(R.string.tab_chromecast);
			
			// A click sends the INVALIDATE_OPTIONS_MENU event to the AppSettings listeners. The
			// click is marked as handled.
			findPreference("use_chromecast").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					public boolean onPreferenceClick(Preference preference)
					{
						
						AppSettings.getInstanceWithContext(getActivity()).firePropertyChange("INVALIDATE_OPTIONS_MENU", null);
						
						return true;
					}
					
				});
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			int id = item.getItemId();
			if (id == android.R.id.home)
			{
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
		
	}
	
	/**
	 * This fragment shows decoder preferences.
	 */
	public static class DecoderPreferenceFragment extends PreferenceFragment
	{
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			// The screen layout is fixed here: "EXO" loads the ExoPlayer decoder XML, and any
			// other value, including the default "Internal", loads the VLC one.
			String currentPlayer = ProfilePreferences.initialize(getActivity()).getStringPref("global_player", "Internal");
			
			if ("EXO".equals(currentPlayer))
			{
				addPreferencesFromResource(R.xml.pref_decoder_exo);
			}
			else
			{
				addPreferencesFromResource(R.xml.pref_decoder_vlc);
			}
			setHasOptionsMenu(true);
			currentTitle = getString(R.string.tab_decoder);
			
			Preference globalPlayer = findPreference("global_player");
			if (globalPlayer != null)
			{
				globalPlayer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
					{
						// The stored value is still the old player here. If the choice differs,
						// this activity is started again and the current one finished, so the XML
						// matching the new player gets loaded.
						public boolean onPreferenceChange(Preference preference, Object value)
						{
							String currentPlayer = ProfilePreferences.initialize(getActivity()).getStringPref("global_player", "Internal");
							if (!currentPlayer.equals(value))
							{
								// Restart the settings screen so the matching decoder preferences are loaded
								String text = "Changed player from " + currentPlayer + " to " + value;
								Intent i = new Intent(getActivity(), PlayerSettingsActivity.class);
								startActivity(i);
								getActivity().finish();
							}
							
							// The summary is refreshed after every change and once during setup
							// below. The change is always accepted.
							loadPreferenceSummary(preference);
							
							return true;
						}
					});
				loadPreferenceSummary(globalPlayer);
			}
			
			final Preference streamButton = (Preference) findPreference("button_stream");
			if (streamButton != null)
			{
				streamButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
					{
						// Same as the FTP editor in the profile screen, except that StreamMode is
						// true and no FTPMode extra is set.
						public final void openStreamProfile(int selectedIndex)
						{
							Intent wizardIntent = new Intent(getActivity(), (((SettingsActivity) getActivity()).getWizardActivity()));
							wizardIntent.putExtra("Settings", true);
							wizardIntent.putExtra("NewProfile", false);
							wizardIntent.putExtra("ProfileMode", true);
							wizardIntent.putExtra("StreamMode", true);
							wizardIntent.putExtra("ProfileID", ProfilePreferences.initialize(getActivity()).getProfileKeyAt(selectedIndex));
							
							startActivity(wizardIntent);
						}
						
						@Override
						public boolean onPreferenceClick(Preference preference)
						{
							List<String> profiles = ProfilePreferences.initialize(getActivity()).getProfileNames();
							
							android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());
							builder.setTitle(de.zenrotec.tvh.player.R.string.choose_profile_edit);
							// One profile opens directly. With more than one, the user picks a
							// profile from a list, and an empty list leaves only Cancel.
							if (profiles.size() == 1)
							{
								openStreamProfile(0);
							}
							else
							{
								
								builder.setItems(profiles.toArray(new CharSequence[profiles.size()]), new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											openStreamProfile(which);
										}
										
									});
								builder.setPositiveButton(de.zenrotec.tvh.player.R.string.cancel, null);
								builder.create().show();
							}
							return true;
						}
					});
			}
			
			// The keys come from both decoder layouts, so some of them may not be present on the
			// loaded screen.
			SettingsActivity.attachSummaryListener(findPreference("settings_chroma"));
			SettingsActivity.attachSummaryListener(findPreference("settings_deblocking"));
			SettingsActivity.attachSummaryListener(findPreference("opengl"));
			SettingsActivity.attachSummaryListener(findPreference("settings_mpeg2quality"));
			SettingsActivity.attachSummaryListener(findPreference("deinterlacing_mode"));
			SettingsActivity.attachSummaryListener(findPreference("settings_buffer"));
			SettingsActivity.attachSummaryListener(findPreference("settings_hardware"));
			SettingsActivity.attachSummaryListener(findPreference("autohide_time"));
			SettingsActivity.attachSummaryListener(findPreference("default_bright"));
			SettingsActivity.attachSummaryListener(findPreference("orientation"));
			SettingsActivity.attachSummaryListener(findPreference("aspect_ratio"));
			SettingsActivity.attachSummaryListener(findPreference("cast_quality"));
			SettingsActivity.attachSummaryListener(findPreference("m2hwnew"));
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			int id = item.getItemId();
			if (id == android.R.id.home)
			{
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
		
	}
	
}

package app.billing;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import de.zenrotec.dreamepg.WizardActivityTV;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import de.zenrotec.tvh.player.R;

import app.autotimer.edit.PendingState;
import app.autotimer.edit.SearchCriteria;
import app.bouquet.BouquetDetailFragment;
import app.bouquet.ProviderFragment;
import app.data.EpgItem;
import app.data.Label;
import app.data.Program;
import app.data.ServiceList;
import app.database.DatabaseHelper;
import app.dialog.DreamFragment;
import app.dialog.TagSelectionDialog;
import app.dialog2.AutoTimerPreviewDialog;
import app.dialog2.BouquetSelectionSheet;
import app.dialog2.CopyFileDialog;
import app.dialog2.CreateFolderDialog;
import app.dialog2.CustomSearchDialog;
import app.dialog2.DataUpdateDialog;
import app.dialog2.DebugDialogFragment;
import app.dialog2.LocationsDialog;
import app.dialog2.MoveFileDialog;
import app.dialog2.MovieRenameDialog;
import app.dialog2.PreviewSearchDialog;
import app.dialog2.RenameBouquetDialog;
import app.dialog2.TagEditorDialog;
import app.dialog2.ViewSettingsDialog;
import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.magazine.EpgMagazineFragment;
import app.epg.now.EpgNowFragment;
import app.epg.search.EpgSearchQuery;
import app.epg.search.SearchFragment;
import app.epg.search.SearchRequestDetailFragment;
import app.epg.search.SearchRequestEditFragment;
import app.epg.search.SearchRequestFragment;
import app.epg.timeline.EpgTimelineFragment;
import app.listeners.MovieListAdapter;
import app.listeners.MoviePagerAdapter;
import app.listeners.MoviesFragment;
import app.screenshot.ScreenshotFragment;
import app.task.AndroidTvStreamTask;
import app.task.AutoTimerDeleteTask;
import app.task.FreeSpaceAction;
import app.task.GenericTask;
import app.task.LocalPlayTask;
import app.task.MovieDeleteAction;
import app.task.MovieMoveFileTask;
import app.task.ParseAutoTimerTask;
import app.task.PowerTask;
import app.task.ProviderAction;
import app.task.RefreshNotifyAction;
import app.task.ServiceEditAction;
import app.task.SimpleAction;
import app.task.SnackDeletedAction;
import app.task.Task;
import app.task.TaskManager;
import app.task.TimerAddTask;
import app.task.TimerCleanupTask;
import app.task.TimerDeleteTask;
import app.task.TimerEditTask;
import app.timer.edit.TimerEditFragment;
import app.timer.edit.TimerModel;
import app.util.MessageUtils;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class MainActivity extends AppCompatActivity implements PropertyChangeListener {
	public static String downloadPath;
	public static int drawerState;
	public DrawerLayout drawerLayout;
	public NavigationView navigationView;
	public Menu optionsMenu;
	public String currentQuery;

	public static DreamFragment currentFragment;
	public static String currentProfile = "";
	public static int pendingIndex = -1;
	public static boolean dialogOpen = false;
	public static int drawerItemIndex = 0;

	public ScreenStateReceiver controller;
	public boolean busy = false;
	public boolean licenseChecked;
	public ActionBarDrawerToggle drawerToggle;
	public boolean actionBarReady = false;

	public Spinner profileSpinner;
	public boolean headerReady;

	public BouquetSelectionSheet bottomSheet;

	public static String downloadName = "";
	public static long downloadSize = 0L;

	public MenuItem pendingMenuItem = null;
	public static int currentTab = 0;
	public static int lastRequestCode = 0;

	/**
	 * Handles every options and action-mode item for the hosted fragments. Drawer and settings
	 * come first. Everything else needs a resolved DreamFragment. The method returns true even for
	 * ids it does not know, so no other handler sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		// Settings is matched by title, not by id, and works even when no fragment is present.
		if (this.getString(R.string.menu_settings).equals(item.getTitle())) {
			this.startActivity(new Intent(this, this.getSettingsClass()));
			return super.onOptionsItemSelected(item);
		}
		else {
			DreamFragment frag;
			// The static currentFragment wins. Only when it is null is the fragment looked up by
			// the current tag.
			if (currentFragment == null) {
				FragmentManager fm = getFragmentManager();
				frag = (DreamFragment) fm.findFragmentByTag(this.getCurrentTag());
			} else
				frag = currentFragment;
			// Without a fragment, the item is consumed and nothing happens.
			if (frag == null)
				return true;

			final int id = item.getItemId();

			// The fragment may claim any item before the shared handling. A true result ends the
			// call.
			if (onBeforeFragmentChange(id, frag))
				return true;

			// The home id only reaches this branch when the drawer toggle did not consume it.
			if (id == android.R.id.home) {
				handleBack();
				return true;
			} else if (id == R.id.menu_load) {
				AppSettings.getInstanceWithContext(this).showHelpOnce(0, R.string.help_refresh, this);
				pendingMenuItem = item;
				if (!item.getIcon().equals(R.drawable.ic_remove_circle_outline_white_24dp)) {
					pendingMenuItem.setIcon(R.drawable.ic_remove_circle_outline_white_24dp);
					frag.showLoadingIndicator();
					// Only the now, timeline and magazine EPG screens reload with the flag set.
					frag.reloadData(frag instanceof EpgNowFragment || frag instanceof EpgTimelineFragment || frag instanceof EpgMagazineFragment);
				}
				// Action mode ends whether or not a reload started.
				frag.finishActionMode();
			} else if (id == R.id.menu_zap_svc || id == R.id.menu_zap) {
				frag.zapToService();
			} else if (id == R.id.menu_new_autotimer) {
				Program sender = frag.getSelectedItem();

				// A search screen with nothing selected seeds the autotimer from its query, using
				// the same text for both fields.
				if (frag instanceof SearchFragment && sender == null) {
					String queryTerm = ((SearchFragment) frag).getQuery();
					SearchCriteria cr = new SearchCriteria();
					cr.setChannelName(queryTerm);
					cr.setGenre(queryTerm);
					frag.openAutoTimerEditor(this, cr, false, true);
				} else if (sender != null) {
					SearchCriteria cr = new SearchCriteria();
					cr.setChannelName(sender.getTitle());
					cr.setGenre(sender.getTitle());
					// The autotimer window is the event's start hour, with minutes zeroed, plus or
					// minus three hours. Example: a start of 20:45 gives 17:00 to 23:00. A start
					// of 01:30 gives 22:00 on the previous day to 04:00, because Calendar rolls
					// the date.
					if (sender.getStartTime() != null) {
						Calendar start = GregorianCalendar.getInstance();
						start.setTime(sender.getStartTime());
						start.set(Calendar.MINUTE, 0);
						start.add(Calendar.HOUR_OF_DAY, -3);

						Calendar end = GregorianCalendar.getInstance();
						end.setTime(sender.getStartTime());
						end.set(Calendar.MINUTE, 0);
						end.add(Calendar.HOUR_OF_DAY, 3);

						// The window's start goes into the description field and its end into the
						// category field, as SearchCriteria holds them.
						cr.setDescription(DatabaseHelper.getClockFormat().formatCalendar(start));
						cr.setCategory(DatabaseHelper.getClockFormat().formatCalendar(end));
					}

					cr.parseChannelIds(sender.getServiceRef());

					frag.openAutoTimerEditor(this, cr, false, true);
				}
			} else if (id == R.id.menu_searchgoogle) {
				// Each template carries a <title> placeholder and is passed together with the
				// selected item.
				AppSettings.getInstanceWithContext(this).openSearchUrl("https://www.google.de/search?q=<title>", frag.getSelectedItem(), this);
			} else if (id == R.id.menu_searchmoviepilot) {
				AppSettings.getInstanceWithContext(this).openSearchUrl("http://www.moviepilot.de/suche?q=<title>", frag.getSelectedItem(), this);
			} else if (id == R.id.menu_searchfilmstarts) {
				AppSettings.getInstanceWithContext(this).openSearchUrl("http://www.filmstarts.de/suche?q=<title>", frag.getSelectedItem(), this);
			} else if (id == R.id.menu_searchcsfd) {
				AppSettings.getInstanceWithContext(this).openSearchUrl("http://www.csfd.cz/hledat?q=<title>", frag.getSelectedItem(), this);
			} else if (id == R.id.menu_searchserienjunkies) {
				AppSettings.getInstanceWithContext(this).openSearchUrl("http://www.serienjunkies.de/suchen.php?s=<title>", frag.getSelectedItem(), this);
			} else if (id == R.id.menu_searchcustom) {
				// A stored custom search template is used directly. If it is empty, the dialog to
				// define one opens instead.
				if (ProfilePreferences.initialize(this).getStringPref("customsearch", "").length() > 0) {
					AppSettings.getInstanceWithContext(this).openSearchUrl(ProfilePreferences.initialize(this).getStringPref("customsearch", ""), frag.getSelectedItem(), this);
				} else {
					FragmentManager fm2 = this.getFragmentManager();
					CustomSearchDialog csDialog = new CustomSearchDialog();
					try {
						csDialog.setFilter(frag.getSelectedItem());
						csDialog.show(fm2, "fragment_search_dialog");
					} catch (Exception ex) {
					}
					frag.finishActionMode();
				}
			} else if (id == R.id.menu_new_searchrequest) {
				Program sender = frag.getSelectedItem();
				String queryName = "";
				// Search screens use their query, and other screens use the selected title. With
				// nothing selected, an empty name still opens a search request. Only a null query
				// skips it.
				if (frag instanceof SearchFragment)
					queryName = ((SearchFragment) frag).getQuery();
				else {
					if (sender != null)
						queryName = sender.getTitle();
				}

				if (queryName != null) {
					try {
						DreamFragment newFrame = navigateTo(10, false, false);
						// The screen returned by navigateTo gets the new request only if it is a
						// SearchRequestFragment.
						if (newFrame instanceof SearchRequestFragment) {
							SearchRequestFragment localRef = (SearchRequestFragment) newFrame;
							EpgSearchQuery localQuery = new EpgSearchQuery();
							localQuery.setChannelName(queryName);
							localQuery.setGenre(queryName);
							localRef.editSearchRequest(localQuery, true);
						}
					} catch (Exception e) {
						AppSettings.logMessage(e.getMessage());
					}
				}
				frag.finishActionMode();
			} else if (id == R.id.menu_record) {
				DreamFragment currentFrag = resolveFragment(frag);

				// If we have multiple entries, show the confirmation dialog
				if (currentFrag.getSelectedItems().size() > 1) {
					final List<Program> selected = currentFrag.getSelectedItems();
					final DreamFragment f = currentFrag;

					AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());
					builder.setTitle(R.string.menu_record);
					if (selected.size() == 1) {

						StringBuilder sb = new StringBuilder();

						sb.append(selected.get(0).getTitle());
						if (selected.get(0).getStartTime() != null) {
							sb.append(" (");
							sb.append(DatabaseHelper.getWeekdayDateTimeFormat().formatDate(selected.get(0).getStartTime()));
							sb.append(")");
						}
						builder.setMessage(sb.toString());
					} else {
						StringBuilder sb = new StringBuilder();
						int i = 1;
						// The default movie location is written into each selected entry while the
						// message is built, before the user answers the dialog.
						String loc = ProfilePreferences.getInstance().getStringPref("default_movie_location", "");
						for (Program entry : selected) {
							sb.append(i);
							sb.append(". ");

							sb.append(entry.getTitle());
							if (entry.getStartTime() != null) {
								sb.append(" (");
								sb.append(DatabaseHelper.getWeekdayDateTimeFormat().formatDate(entry.getStartTime()));
								sb.append(")");
							}
							if (loc != null && loc.length() > 0)
								entry.setLocation(loc);
							sb.append("\n");
							i++;
						}
						builder.setMessage(sb.toString());
					}
					builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ArrayList<String> vps = (ArrayList<String>) AppSettings.getInstanceWithContext(MainActivity.this).getVpsServices();
							// Schedule timer for event
							for (Program entry : selected) {
								Program timer = new Program(entry);
								// Only entries with both a start and an end time are scheduled.
								// Others are skipped without notice. The window is padded by the
								// timer_before and timer_after preferences, defaulting to 2 and 7
								// minutes. Example: an event from 20:15 to 21:00 becomes a timer
								// from 20:13 to 21:07.
								if (timer.startTime != null && timer.endTime != null) {
									Calendar cal = GregorianCalendar.getInstance();
									cal.setTime(timer.startTime);
									Calendar cal2 = GregorianCalendar.getInstance();
									cal2.setTime(timer.endTime);
									cal.add(Calendar.MINUTE, ProfilePreferences.initialize(MainActivity.this).getIntPref("timer_before", 2) * -1);
									cal2.add(Calendar.MINUTE, ProfilePreferences.initialize(MainActivity.this).getIntPref("timer_after", 7));
									timer.setStartTime(cal.getTime());
									timer.setEndTime(cal2.getTime());

									String ref = timer.getServiceRef();
									// Entries on a service listed in the VPS services are marked
									// as watched before scheduling.
									if (vps.contains(ref)) {
										timer.watched = true;
									}
									// The random UUID keeps every task name distinct, even for
									// identical titles. The last argument tells the task it is
									// part of a batch.
									TaskManager.getInstance(MainActivity.this).addTask(new TimerAddTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Add timer ")), Task.Priority.NORMAL_BEFORE, timer, selected.size() > 1));
								}
							}
							// For a batch, one refresh notification is queued after all timer
							// additions rather than one per timer.
							if (selected.size() > 1)
								TaskManager.getInstance(MainActivity.this).addTask(new RefreshNotifyAction("Movie Link", Task.Priority.NORMAL, true, false, null, null));

							f.finishActionMode();
						}
					});
					builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Canceled.
							f.finishActionMode();
						}
					});

					try {
						AlertDialog recConfirmationDialog = builder.create();
						recConfirmationDialog.show();
					} catch (Exception sv) {
					}

				} else {
					currentFrag.openTimerEditor(this, true);
				}
			} else if (id == R.id.menu_imdb) {
				frag.openImdb();
			} else if (id == R.id.menu_moviemate) {
				frag.openMovieMate();
			} else if (id == R.id.menu_seriesmate) {
				frag.openSeriesMate();
			} else if (id == R.id.menu_timeline_bqs && frag instanceof EpgTimelineFragment) {
				((EpgTimelineFragment) frag).showBouquetSelection();
			} else if (id == R.id.menu_timeline_time && frag instanceof EpgTimelineFragment) {
				((EpgTimelineFragment) frag).showTimeSelection();
			} else if (id == R.id.menu_magazine_bqs && frag instanceof EpgMagazineFragment) {
				((EpgMagazineFragment) frag).showBouquetSelection();
			} else if (id == R.id.menu_magazine_time && frag instanceof EpgMagazineFragment) {
				((EpgMagazineFragment) frag).showTimeSelection();
			} else if (id == R.id.menu_stream_androidtv) {
				String androidTVDevices = ProfilePreferences.getInstance().getStringPref("DEVICES_INSTALLED", "");
				String[] values = androidTVDevices.split(";");
				boolean devicesFound = false;

				// String.split(";") on an empty preference returns one empty element, so a single
				// blank element counts as no devices. "a;b" gives two devices. Trailing empty
				// parts are dropped, so "a;" gives one.
				if (values != null && values.length != 0 && (values.length != 1 || values[0].trim().length() != 0))
					devicesFound = true;

				if (!devicesFound) {
					Intent openWizard = new Intent(this, WizardActivityTV.class);
					startActivity(openWizard);
				}
			} else if (id >= 4000 && id < 4010) {
				String androidTVDevices = ProfilePreferences.getInstance().getStringPref("DEVICES_INSTALLED", "");
				String[] values = androidTVDevices.split(";");
				boolean devicesFound = false;
				if (values != null && values.length != 0 && (values.length != 1 || values[0].trim().length() != 0))
					devicesFound = true;

				if (!devicesFound) {
					Intent openWizard = new Intent(this, WizardActivityTV.class);
					startActivity(openWizard);
				} else {
					EpgItem sender = null;
					String streamName = "";
					String pBouquet = null;
					// The movie path is preferred as the stream target. Only when the selection
					// has no movie path does the selected item's service become the sender, and
					// its name becomes the label. With nothing selected, both sender and path stay
					// null and the label is empty.
					if (frag.getSelectedItem() != null) {
						streamName = frag.getSelectedItem().getMoviePath();
						pBouquet = streamName;
					}
					String chosenTVName = values[(id - 4000)];

					// Fall back to the service when no movie is selected
					if (pBouquet == null && frag.getSelectedItem() != null) {
						sender = frag.getSelectedItem().getService();
						streamName = sender.getServiceName();
					}

					TaskManager.getInstance(this).addTask(new AndroidTvStreamTask(MessageUtils.concatStrings("Stream Android TV ", streamName), Task.Priority.HIGH, sender, true, chosenTVName, pBouquet, frag.getSelectedItem()));
				}
			} else if (id == R.id.menu_sort_sr || id == R.id.menu_sort_timer) {
				final View v2;
				// Sort menu
				try {
					// For timer sorting the popup is anchored at the search view. A missing
					// anchor, or a sort index outside the array, ends in the empty catch.
					v2 = findViewById(R.id.menu_sort_sr);
					View v3 = v2;
					if (id == R.id.menu_sort_timer)
						v3 = findViewById(R.id.menu_search);
					PopupMenu popup = new PopupMenu(this, v3);
					String[] sortValues = this.getResources().getStringArray(R.array.spinner_search_sort);
					for (String val : sortValues)
						popup.getMenu().add(val);
					popup.setOnMenuItemClickListener(new ListSelectionMenuListener(sortValues, frag));

					popup.show();
					popup.getMenu().setGroupCheckable(0, true, true);
					popup.getMenu().getItem(frag.getSortIndex()).setChecked(true);
				} catch (Exception sv) {
				}
			} else if (id == R.id.action_bq) {
				bottomSheet = new BouquetSelectionSheet();
				bottomSheet.setProfile(frag);
				bottomSheet.setFilter("EPG_STREAMZAP_BOUQUET_SELECTED");
				bottomSheet.setMultiSelect(true);
				bottomSheet.show(this.getSupportFragmentManager(), bottomSheet.getTag());
			} else if (id == R.id.action_airplay) {
				final ArrayList<String> mItems;
				// Add devices to popup menu
				try {
					mItems = new ArrayList<String>();
					View v2 = findViewById(R.id.menu_search);
					PopupMenu popup = new PopupMenu(this, v2);
					// The first two entries are fixed. Device names, or the setup entry when there
					// are none, start at position 2. Picking position 0 or 1 fires a null player.
					// Picking a higher position fires that device's title, or opens the setup
					// wizard and resets the stored choice to 0. The static drawerItemIndex keeps
					// the last pick and checks it the next time the popup opens.
					mItems.add(this.getString(R.string.stream_to_app));
					mItems.add(this.getString(R.string.stream_to_app_choose));
					boolean devicesFound = false;
					String androidTVDevices = ProfilePreferences.getInstance().getStringPref("DEVICES_INSTALLED_NAMES", "");
					String[] values = androidTVDevices.split(";");
					if (values != null && values.length != 0 && (values.length != 1 || values[0].trim().length() != 0))
						devicesFound = true;
					final boolean hasDevices = devicesFound;
					if (!devicesFound)
						mItems.add(this.getString(R.string.setup_androidtv));
					else
						for (int i = 0; i < values.length; i++) {
							mItems.add(values[i]);
						}

					for (String mItem : mItems)
						popup.getMenu().add(mItem);

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {

							// indexOf finds the first equal title. If two devices share a name,
							// the earlier one is stored as the choice.
							drawerItemIndex = mItems.indexOf(item.getTitle());
							if (drawerItemIndex > 1) {
								if (!hasDevices) {
									drawerItemIndex = 0;
									Intent openWizard = new Intent(MainActivity.this, WizardActivityTV.class);
									startActivity(openWizard);
								}
								else AppSettings.getInstanceWithContext(MainActivity.this).firePropertyChange("STREAMING_PLAYER_CHOSEN", item.getTitle());
							} else {
								AppSettings.getInstanceWithContext(MainActivity.this).firePropertyChange("STREAMING_PLAYER_CHOSEN", null);
							}

							return false;
						}
					});

					popup.show();
					popup.getMenu().setGroupCheckable(0, true, true);
					// drawerItemIndex is static, so a stale value from another list size can land
					// in the catch.
					if (popup.getMenu().getItem(drawerItemIndex) != null)
						popup.getMenu().getItem(drawerItemIndex).setChecked(true);
				} catch (Exception sv) {
				}
			} else if (id == R.id.action_keyboard) {
				View v2 = findViewById(R.id.menu_search);
				if (v2 != null) {
					AppSettings.getInstanceWithContext(this).showHelpOnce(1, R.string.help_keyboard, this);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInputFromWindow(v2.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
					headerReady = true;
				}
			} else if (id == R.id.action_standby) {
				final String[] powerValues;
				try {
					// Anchor the popup at the load button while the player is active
					View v2 = findViewById(R.id.menu_search);
					// While the player is active, the popup anchors at the load button instead of
					// the search view.
					if (AppSettings.getInstanceWithContext(this).isDreamPlayerActive())
						v2 = findViewById(R.id.menu_load);

					PopupMenu popup = new PopupMenu(this, v2);
					// Add all power options to popup menu
					powerValues = this.getResources().getStringArray(R.array.spinner_values_power);
					for (String powerValue : powerValues)
						popup.getMenu().add(powerValue);

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {

							// Each power option maps to its position in the string array. A title
							// not found yields the array length. Position 5 opens the wake-on-LAN
							// dialog. Positions 2, 3 and 4 ask for confirmation with the same
							// number, and position 6 asks for confirmation with 5. Every other
							// position, such as 0 or 1, is queued straight away as a PowerTask
							// with its position, without confirmation.
							int selectedID = 0;
							for (String checkValue : powerValues) {
								if (!checkValue.equals(item.getTitle()))
									selectedID++;
								else
									break;
							}
							if (selectedID == 5) {
								MainActivity.this.showWakeOnLanDialog();
							} else if (selectedID == 2)
								confirmPowerChange(item.getTitle().toString(), 2);
							else if (selectedID == 3)
								confirmPowerChange(item.getTitle().toString(), 3);
							else if (selectedID == 4)
								confirmPowerChange(item.getTitle().toString(), 4);
							else if (selectedID == 6)
								confirmPowerChange(item.getTitle().toString(), 5);
							else
								TaskManager.getInstance(MainActivity.this).addTask(new PowerTask("Change power", Task.Priority.HIGH, selectedID));
							return false;
						}
					});

					popup.show();
				} catch (Exception sv) {
				}
			} else if (id == R.id.menu_deletetimerfinished) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());
				builder.setTitle(R.string.deletetimerfinished);
				builder.setMessage(R.string.deletetimerfinished_msg);

				builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						TaskManager.getInstance(MainActivity.this).addTask(new TimerCleanupTask("Time cleanup", Task.Priority.NORMAL));
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				Dialog deleteConfirmationDialog = builder.create();
				try {
					deleteConfirmationDialog.show();
				} catch (Exception sv) {
				}
			} else if (id == R.id.menu_trailer) {
				frag.openTrailer();
			} else if (id == R.id.menu_sort) {
				final String[] sortValues;
				// Sort items menu
				try {
					View v2 = findViewById(R.id.menu_search);
					PopupMenu popup = new PopupMenu(this, v2);
					// Add all sort options to popup menu
					sortValues = this.getResources().getStringArray(R.array.singleepg_values_sort);
					int counter = 0;
					for (String sortValue : sortValues) {
						// Sort entries get item ids and orders equal to their position. The card
						// view toggle goes last into group 1 with id counter. This lets
						// getItem(counter) below address the toggle and getItem(sortIndex) address
						// a sort entry. Example: three sort values take positions 0 to 2, and the
						// toggle takes 3.
						popup.getMenu().add(0, counter, counter, sortValue);
						counter++;
					}

					popup.getMenu().add(1, counter, counter, getString(R.string.cardview_title));

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {

							if (item.getTitle().equals(MainActivity.this.getString(R.string.cardview_title))) {
									// The toggle stores the opposite of its displayed checked
									// state. It then fires VIEWSETTINGS_CHANGED so open lists
									// redraw.
									ProfilePreferences.initialize(MainActivity.this).setBooleanPref("use_cardview", !item.isChecked());
									AppSettings.getInstanceWithContext(MainActivity.this).firePropertyChange("VIEWSETTINGS_CHANGED", null);
							}
							else {
								int selectedID = 0;
								for (String checkValue : sortValues) {
									if (!checkValue.equals(item.getTitle()))
										selectedID++;
									else
										break;
								}
								frag.setSortIndex(selectedID);

								// pagerAdapter is cast to BaseEpgPagerAdapter. Any other adapter
								// type ends up in the surrounding catch. After the refresh the
								// list returns to the top for both ListView and RecyclerView
								// layouts. onSortChanged is told whether that refresh happened.
								BaseEpgPagerAdapter pA = (BaseEpgPagerAdapter) frag.pagerAdapter;
								if (pA != null) {
									pA.setSelectedItem(null);
									pA.refresh(true, true);
									if (pA.getListView() != null) {
										// Scroll back to the top
										View listView = pA.getListView();
										if (listView instanceof ListView)
												((ListView) listView).setSelectionFromTop(0, 0);
										else if (listView instanceof RecyclerView) {
											RecyclerView recyclerView = (RecyclerView) listView;
											if (recyclerView.getLayoutManager() != null)
												((StatefulLayoutManager) recyclerView.getLayoutManager()).scrollToPosition(0);
										}
									}
									frag.onSortChanged(true);
								} else
									frag.onSortChanged(false);
							}
							return true;
						}
					});

					popup.show();
					// Group 0 is single-choice and group 1 is a plain checkbox. Both must be set
					// after show() so the checks below take effect. getSortIndex() must stay below
					// the number of sort values.
					popup.getMenu().setGroupCheckable(0, true, true);
					popup.getMenu().getItem(frag.getSortIndex()).setChecked(true);
					popup.getMenu().setGroupCheckable(1, true, false);
					popup.getMenu().getItem(counter).setChecked(ProfilePreferences.initialize(MainActivity.this).getBooleanPref("use_cardview", false));
				} catch (Exception sv) {
				}
			} else if (id == R.id.menu_sort_movie) {
				try {
					View v2 = findViewById(R.id.menu_search);
					// Screens without a search view anchor the popup at the sort button itself.
					if (v2 == null)
						v2 = findViewById(R.id.menu_sort_movie);
					PopupMenu popup = new PopupMenu(this, v2);
					final String[] sortValues = getResources().getStringArray(R.array.spinner_values_sort);
					for (String val : sortValues)
						popup.getMenu().add(val);
					final DreamFragment sortFrag = frag;
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							int selectedID = 0;
							for (String checkValue : sortValues) {
								if (!checkValue.equals(item.getTitle()))
									selectedID++;
								else
									break;
							}
							// The sort index is the title's position in the array. An unknown
							// title gives the array length.
							sortFrag.setSortIndex(selectedID);
							BaseEpgPagerAdapter pA = (BaseEpgPagerAdapter) sortFrag.pagerAdapter;
							if (pA != null) {
								pA.setSelectedItem(null);
								pA.refresh(true, true);
							}
							return true;
						}
					});

					popup.show();
					popup.getMenu().setGroupCheckable(0, true, true);
					popup.getMenu().getItem(frag.getSortIndex()).setChecked(true);
				} catch (Exception sv) {
					AppSettings.logError("Exception", sv);
				}
			} else if (id == R.id.menu_stream_svc || id == R.id.menu_stream) {
				frag.streamService();
			} else if (id == R.id.menu_movie_download) {
				showDownloadDialog(frag);
				frag.finishActionMode();
			} else if (id == R.id.menu_newtimer) {
				// A new timer starts with both start and end set to now, and the editor fills in
				// real values.
				Program sender = new Program();
				sender.setStartTime(new Date());
				sender.setEndTime(new Date());
				frag.openNewTimerEditor(this, true, sender);
			} else if (id == R.id.menu_newautotimer) {
				frag.openAutoTimerEditor(this, null, true, false);
			} else if (id == R.id.menu_parse_autotimer)
				TaskManager.getInstance(this).addTask(new ParseAutoTimerTask("Parse autotimer", Task.Priority.NORMAL, true));
			else if (id == R.id.menu_freespace) {
				// Both tasks are queued in this order with the same priority.
				TaskManager.getInstance(this).addTask(new FreeSpaceAction("Show free space", Task.Priority.NORMAL));
				TaskManager.getInstance(this).addTask(new SimpleAction("FreeSpaceCheck", Task.Priority.NORMAL));
			} else if (id == R.id.menu_delete_trash) {
				if (frag instanceof MoviesFragment) {
					TaskManager.getInstance(this).addTask(new ProviderAction("Delete trashcan", Task.Priority.NORMAL_BEFORE, (MoviesFragment) frag));
				}
			} else if (id == R.id.menu_select_all) {
				// Action mode ends before all items of the current list are selected.
				frag.finishActionMode();
				if (frag.getPagerAdapter() != null && ((BaseEpgPagerAdapter) frag.getPagerAdapter()).getCurrentListAdapter() != null)
					((BaseEpgPagerAdapter) frag.getPagerAdapter()).getCurrentListAdapter().selectAll();
			} else if (id == R.id.menu_buy) {
				AppSettings.getInstanceWithContext(this).openPremiumLink(this);
			} else if (id == R.id.menu_list || id == R.id.menu_list_svc) {
				frag.showList();
			} else if (id == R.id.menu_autotimer_save) { // save autotimer
				// The GenericTask is queued before the preview dialog, whatever the consistency
				// result.
				TaskManager.getInstance(this).addTask(new GenericTask("DeviceInfo", Task.Priority.NORMAL));
				FragmentManager fm = getFragmentManager();
				AutoTimerPreviewDialog autotimerDialog = new AutoTimerPreviewDialog();
				autotimerDialog.setHostActivity(this);
				// Fragments that are not a PendingState show nothing here, but action mode still
				// ends.
				if (frag instanceof PendingState) {
					PendingState pending = ((PendingState) frag);

					if (pending.isConsistent()) {
						autotimerDialog.setTimer(pending.getTimerForSave());
						autotimerDialog.setOriginalTimer(PendingState.sourceTimer);
						// The preview treats the save as an add when the editor is dirty or
						// pending.
						autotimerDialog.setAdding(pending.isDirty() || pending.isPending());
						autotimerDialog.setSearchEvent(frag);
						try {
							autotimerDialog.show(fm, "fragment_autotimerpreview_dialog");
						} catch (Exception exR) {
						}
					} else {
						// alert
						AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());
						builder.setTitle(R.string.autotimer_consistency);
						StringBuilder msg = new StringBuilder();
						msg.append(getResources().getString(R.string.autotimer_consistency_msg));
						msg.append("\n\n");

						for (String val : pending.getConsistencyErrors()) {
							msg.append(val);
							msg.append("\n");
						}

						builder.setMessage(msg.toString());
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						Dialog addTimerRemoteDialog = builder.create();
						try {
							addTimerRemoteDialog.show();
						} catch (Exception sv) {
						}
					}
				}
				frag.finishActionMode();
			} else if (id == R.id.menu_searchrequest_save) { // save search request
				FragmentManager fm = getFragmentManager();
				PreviewSearchDialog searchRequestDialog = new PreviewSearchDialog();
				searchRequestDialog.setHostActivity(this);
				if (frag instanceof SearchRequestEditFragment) {
					SearchRequestEditFragment pending = ((SearchRequestEditFragment) frag);

					if (pending.isConsistent()) {
						searchRequestDialog.setSearchRequest(pending.getSearchRequest());
						// Whether an existing request is being edited comes from a static flag on
						// the edit fragment.
						searchRequestDialog.setExisting(SearchRequestEditFragment.editExisting);
						searchRequestDialog.setSearchEvents(frag);
						try {
							searchRequestDialog.show(fm, "fragment_searchrequestpreview_dialog");
						} catch (Exception exR) {
						}
					} else {
						// alert
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.autotimer_consistency);
						StringBuilder msg = new StringBuilder();
						msg.append(getResources().getString(R.string.autotimer_consistency_msg));
						msg.append("\n\n");

						for (String val : pending.getConsistencyErrors()) {
							msg.append(val);
							msg.append("\n");
						}

						builder.setMessage(msg.toString());
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						Dialog addTimerRemoteDialog = builder.create();
						try {
							addTimerRemoteDialog.show();
						} catch (Exception sv) {
						}
					}
				}
				frag.finishActionMode();
			} else if (id == R.id.menu_details) { // details on event
				frag.showDetails(null);
			} else if (id == R.id.menu_searchevent) { // search on event
				if (frag.getSelectedItem() != null) {
					// The title is normalized before searching. Invalidating the menu lets the
					// search screen show its own items.
					String query = AppSettings.normalizeSearchTitle(frag.getSelectedItem().getTitle());

					frag.finishActionMode();
					searchEvents(query, -1);

					this.invalidateOptionsMenu();
				}
			} else if (id == R.id.menu_provider_cancel) { // cancel provider edit
				if (this.getSupportActionBar() != null) {
					final ActionBar actionBar = this.getSupportActionBar();
					// Remove title from action bar
					actionBar.setTitle(null);
					frag.finishActionMode();
					actionBar.setDisplayShowHomeEnabled(true);
				}
				this.handleBack();
				this.invalidateOptionsMenu();
			} else if (id == R.id.menu_timer_cancel) { // cancel timer edit
				if (this.getSupportActionBar() != null) {
					final ActionBar actionBar = this.getSupportActionBar();
					actionBar.setTitle(null);
					frag.finishActionMode();
					actionBar.setDisplayShowHomeEnabled(true);
				}
				this.handleBack();
				this.invalidateOptionsMenu();
			} else if (id == R.id.menu_searchrequest_createautotimer) { // creates an autotimer
				// from searchrequest
				EpgSearchQuery sender = null;
				// Only the search request list and detail screens provide a query here. Other
				// screens leave sender null and nothing opens.
				if (frag.getSelectedItem() != null && frag.getSelectedItem() instanceof EpgSearchQuery && frag instanceof SearchRequestFragment) {
					sender = (EpgSearchQuery) frag.getSelectedItem();
				} else if (frag.getSelectedItem() != null && frag.getSelectedItem() instanceof EpgSearchQuery && frag instanceof SearchRequestDetailFragment) {
					sender = (EpgSearchQuery) frag.getSelectedItem();
				}
				if (sender != null) {
					SearchCriteria cr = new SearchCriteria(sender);
					cr.setChannelName(sender.getTitle());
					cr.setGenre(sender.getMatchText());
					cr.setDescription(sender.getFromTime());
					cr.setCategory(sender.getToTime());
					cr.setBeginTime(sender.getBeginTime());
					cr.setEndTimeString(sender.getEndTimeString());
					cr.setChannelIds(sender.getChannelIds());
					cr.setWeekdays(sender.getWeekdays());
					cr.parseIncludeFilters(sender.getIncludeFilters());
					cr.parseExcludeFilters(sender.getExcludeFilters());
					frag.openAutoTimerEditor(this, cr, true, true);
				}
			} else if (id == R.id.menu_timer_save) { // save timer
				if (this.getSupportActionBar() != null) {
					final ActionBar actionBar = this.getSupportActionBar();
					actionBar.setTitle(null);
					actionBar.setDisplayShowHomeEnabled(true);
				}

				if (frag instanceof TimerEditFragment) {
					TimerEditFragment timerFrag = (TimerEditFragment) frag;
					if (timerFrag.isConsistent()) {
						// A consistent timer that cannot be saved leaves the editor open, without
						// any message.
						if (timerFrag.canSave()) {
							timerFrag.saveTimer();
							this.handleBack();
							this.invalidateOptionsMenu();
						}
					} else {
						// alert
						AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.getInstanceWithContext(this).getAlertDialogTheme());
						builder.setTitle(R.string.autotimer_consistency);
						StringBuilder msg = new StringBuilder();
						msg.append(getResources().getString(R.string.autotimer_consistency_msg));
						msg.append("\n\n");

						for (String val : timerFrag.getConsistencyErrors()) {
							msg.append(val);
							msg.append("\n");
						}

						builder.setMessage(msg.toString());
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						Dialog timerErrorDialog = builder.create();
						try {
							timerErrorDialog.show();
						} catch (Exception sv) {
						}
					}
				}
			} else if (id == R.id.menu_provider_save) { // save provider
				if (this.getSupportActionBar() != null) {
					final ActionBar actionBar = this.getSupportActionBar();
					// Remove title from action bar
					actionBar.setTitle(null);
					actionBar.setDisplayShowHomeEnabled(true);
				}

				// The provider is saved and the editor closed only in a ProviderFragment.
				// Otherwise the action bar is still reset.
				if (frag instanceof ProviderFragment) {
					((ProviderFragment) frag).saveProvider();
					this.handleBack();
					this.invalidateOptionsMenu();
				}
			} else if (id == R.id.menu_timer_edit) { // edit timer
				frag.openTimerEditor(this, false);
			} else if (id == R.id.menu_autotimer_edit) { // edit autotimer
				if (frag.getSelectedItem() != null && frag.getSelectedItem() instanceof SearchCriteria) {
					frag.openAutoTimerEditor(this, (SearchCriteria) frag.getSelectedItem(), false, false);
				}
			} else if (id == R.id.menu_searchrequest_edit) { // edit searchrequest
				if (frag.getSelectedItem() != null && frag.getSelectedItem() instanceof EpgSearchQuery && frag instanceof SearchRequestFragment)
					((SearchRequestFragment) frag).editSearchRequest((EpgSearchQuery) frag.getSelectedItem(), false);
				else if (frag.getSelectedItem() != null && frag.getSelectedItem() instanceof EpgSearchQuery && frag instanceof SearchRequestDetailFragment)
					((SearchRequestDetailFragment) frag).editSearchRequest((EpgSearchQuery) frag.getSelectedItem(), false);
			} else if (id == R.id.menu_autotimer_delete) { // delete autotimer
				// This local variable shadows the static currentFragment field. In a PendingState
				// screen, the static defaultTimer is the item to delete, not the list selection.
				DreamFragment currentFragment = resolveFragment(frag);
				Program currentEvent = frag.getSelectedItem();
				boolean pendingDetails = false;
				if (currentFragment instanceof PendingState) {
					currentEvent = PendingState.defaultTimer;
					pendingDetails = true;
				}
				if (currentEvent != null && currentEvent instanceof SearchCriteria) {
					final SearchCriteria cr = pendingDetails ? PendingState.defaultTimer : (SearchCriteria) frag.getSelectedItem();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.delete_autotimer);
					StringBuilder msg = new StringBuilder();
					final List<Program> selected = frag.getSelectedItems();
					if (frag.getSelectedItems().size() > 1) {
						int i = 1;
						for (Program entry : selected) {
							msg.append(i);
							msg.append(". ");
							msg.append(entry.getTitle());
							if (entry.getStartTime() != null) {
								msg.append(" (");
								msg.append(DatabaseHelper.getWeekdayDateTimeFormat().formatDate(entry.getStartTime()));
								msg.append(")");
							}
							msg.append("\n");
							i++;
						}
					} else
						msg.append(cr.getTitle());

					builder.setMessage(msg.toString());

					final DreamFragment sender2 = currentFragment;
					builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Every selected entry is cast to SearchCriteria, so the selection
							// must hold only autotimers. In a PendingState screen, defaultTimer is
							// deleted as well and the editor is closed with handleBack.
							for (Program entry : selected) {
								TaskManager.getInstance(MainActivity.this).addTask(new AutoTimerDeleteTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Delete autotimer ")), Task.Priority.NORMAL_BEFORE, (SearchCriteria) entry));
							}

							if (sender2 instanceof PendingState) {
								TaskManager.getInstance(MainActivity.this).addTask(new AutoTimerDeleteTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Delete autotimer ")), Task.Priority.NORMAL_BEFORE, PendingState.defaultTimer));
								MainActivity.this.handleBack();

							}

							sender2.finishActionMode();
						}
					});

					final DreamFragment f2 = currentFragment;
					builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Canceled.
							f2.finishActionMode();
						}
					});
					Dialog deleteConfirmationDialog = builder.create();
					try {
						deleteConfirmationDialog.show();
					} catch (Exception ex) {
					}
				}
			} else if (id == R.id.menu_searchrequest_delete) { // delete searchrequest
				DreamFragment currentFragment = resolveFragment(frag);

				if (frag.getSelectedItem() != null && frag.getSelectedItem() instanceof EpgSearchQuery) {
					final EpgSearchQuery cr = (EpgSearchQuery) frag.getSelectedItem();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.sr_delete);
					StringBuilder msg = new StringBuilder();
					final List<Program> selected = frag.getSelectedItems();
					if (frag.getSelectedItems().size() > 1) {
						int i = 1;
						for (Program entry : selected) {
							msg.append(i);
							msg.append(". ");
							msg.append(entry.getTitle());
							if (entry.getStartTime() != null) {
								msg.append(" (");
								msg.append(DatabaseHelper.getWeekdayDateTimeFormat().formatDate(entry.getStartTime()));
								msg.append(")");
							}
							msg.append("\n");
							i++;
						}
					} else
						msg.append(cr.getTitle());

					builder.setMessage(msg.toString());

					final DreamFragment sender2 = currentFragment;
					builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Search requests are removed synchronously by title, not through the
							// task queue. The SEARCHREQUEST_CHANGED event then lets listening
							// screens reload.
							for (Program program : selected) {
								AppSettings.getInstanceWithContext(MainActivity.this).database.deleteSearchRequest(program.getTitle());
							}

							sender2.finishActionMode();
							AppSettings.getInstanceWithContext(MainActivity.this).firePropertyChange("SEARCHREQUEST_CHANGED", null);

							if (frag instanceof SearchRequestDetailFragment) {
								MainActivity.this.handleBack();
							}
						}
					});

					final DreamFragment f2 = currentFragment;
					builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Canceled.
							f2.finishActionMode();
						}
					});
					Dialog deleteConfirmationDialog = builder.create();
					try {
						deleteConfirmationDialog.show();
					} catch (Exception ex) {
					}
				}
			} else if (id == R.id.menu_add_services) {
				// The resolved fragment is not used. Only frag itself decides whether services are
				// added.
				resolveFragment(frag);
				if (frag instanceof BouquetDetailFragment) {
					((BouquetDetailFragment) frag).addServices();
				}
			} else if (id == R.id.menu_add_marker) {
				resolveFragment(frag);
				if (frag instanceof BouquetDetailFragment) {
					((BouquetDetailFragment) frag).addMarker();
				}
				frag.finishActionMode();
			} else if (id == R.id.menu_bouquet_delete) {
				DreamFragment currentFragment = resolveFragment(frag);

				if (frag.getSelectedItem() != null && frag.getSelectedItem() instanceof ServiceList) {
					final ServiceList bq = (ServiceList) frag.getSelectedItem();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.bq_delete);
					StringBuilder msg = new StringBuilder();
					// The list and count come from the resolved fragment. The null and type check
					// above looks at frag's own selected item.
					final List<Program> selected = currentFragment.getSelectedItems();
					if (currentFragment.getSelectedItems().size() > 1) {
						int i = 1;
						for (Program entry : selected) {
							msg.append(i);
							msg.append(". ");
							msg.append(entry.getTitle());
							msg.append("\n");
							i++;
						}
					} else
						msg.append(bq.getTitle());

					builder.setMessage(msg.toString());

					final DreamFragment sender2 = currentFragment;
					builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							for (Program entry : selected) {
								// Schedule deletion action for bouquet
								TaskManager.getInstance(MainActivity.this).addTask(new SnackDeletedAction("Delete bouquet", Task.Priority.HIGH, entry.getServiceRef(), entry.getTitle(), selected.size() > 1));
							}

							if (frag instanceof BouquetDetailFragment) {
								MainActivity.this.handleBack();
							}

							sender2.finishActionMode();
						}
					});

					final DreamFragment f2 = currentFragment;
					builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Canceled.
							f2.finishActionMode();
						}
					});
					Dialog deleteConfirmationDialog = builder.create();
					try {
						deleteConfirmationDialog.show();
					} catch (Exception ex) {
					}
				}
			} else if (id == R.id.menu_service_delete) {
				DreamFragment currentFragment = resolveFragment(frag);

				if (frag.getSelectedItem() != null && frag.getSelectedItem() instanceof EpgItem && frag instanceof BouquetDetailFragment) {
					final EpgItem service = (EpgItem) frag.getSelectedItem();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.bq_removeservice_from_bq);
					StringBuilder msg = new StringBuilder();
					final List<Program> selected = currentFragment.getSelectedItems();
					if (selected.size() > 1) {
						int i = 1;
						for (Program entry : selected) {
							msg.append(i);
							msg.append(". ");
							msg.append(entry.getTitle());
							msg.append("\n");
							i++;
						}
					} else
						msg.append(service.getTitle());

					builder.setMessage(msg.toString());

					final DreamFragment sender2 = currentFragment;
					builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The bouquet is read from the fragment when OK is pressed. The
							// extraFlag of the single selected service is passed for every entry
							// in the batch.
							final Program bouquet = ((BouquetDetailFragment) frag).bouquet2;
							for (Program entry : selected) {
								// Schedule deletion action for service
								TaskManager.getInstance(MainActivity.this).addTask(new ServiceEditAction(MessageUtils.startBuilder("Delete service ").append(entry.getServiceRef()).toString(), Task.Priority.NORMAL, bouquet.getServiceRef(), entry.getServiceRef(), entry.getTitle(), service.extraFlag, selected.size() > 1));
							}
							sender2.finishActionMode();

						}
					});

					final DreamFragment f2 = currentFragment;
					builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Canceled.
							f2.finishActionMode();
						}
					});
					Dialog deleteConfirmationDialog = builder.create();
					try {
						deleteConfirmationDialog.show();
					} catch (Exception ex) {
					}
				}
			} else if (id == R.id.menu_timer_delete) { // delete timer
				DreamFragment currentFragment = resolveFragment(frag);
				// Only timers among the selection are kept. An empty result still shows the
				// dialog, with an empty message, and confirming then queues nothing.
				final List<Program> selected = currentFragment.filterTimers(currentFragment.getSelectedItems());

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.delete_timer);
				if (selected.size() == 1) {

					StringBuilder sb = new StringBuilder();

					sb.append(selected.get(0).getTitle());
					if (selected.get(0).getStartTime() != null) {
						sb.append(" (");
						sb.append(DatabaseHelper.getWeekdayDateTimeFormat().formatDate(selected.get(0).getStartTime()));
						sb.append(")");
					}
					builder.setMessage(sb.toString());
				} else {
					StringBuilder sb = new StringBuilder();
					int i = 1;
					for (Program entry : selected) {
						sb.append(i);
						sb.append(". ");

						sb.append(entry.getTitle());
						if (entry.getStartTime() != null) {
							sb.append(" (");
							sb.append(DatabaseHelper.getWeekdayDateTimeFormat().formatDate(entry.getStartTime()));
							sb.append(")");
						}
						sb.append("\n");
						i++;
					}
					builder.setMessage(sb.toString());
				}

				final DreamFragment f = currentFragment;
				builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (Program entry : selected) {
							TaskManager.getInstance(MainActivity.this).addTask(new TimerDeleteTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Delete timer ")), Task.Priority.NORMAL_BEFORE, entry, selected.size() > 1));
						}

						f.finishActionMode();
					}
				});
				builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Canceled.
						f.finishActionMode();
					}
				});

				Dialog deleteConfirmationDialog = builder.create();
				try {
					deleteConfirmationDialog.show();
				} catch (Exception sv) {
				}
				// Action mode ends as soon as the dialog is shown. The selection list captured
				// above is what the OK button later acts on. The buttons end action mode again.
				f.finishActionMode();
			} else if (id == R.id.menu_timer_enable) { // enable timer
				DreamFragment currentFragment = resolveFragment(frag);
				final List<Program> selected = currentFragment.filterTimers(currentFragment.getSelectedItems());

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.timer_enable);
				if (selected.size() == 1) {

					StringBuilder sb = new StringBuilder();

					sb.append(selected.get(0).getTitle());
					if (selected.get(0).getStartTime() != null) {
						sb.append(" (");
						sb.append(DatabaseHelper.getWeekdayDateTimeFormat().formatDate(selected.get(0).getStartTime()));
						sb.append(")");
					}
					builder.setMessage(sb.toString());
				} else {
					StringBuilder sb = new StringBuilder();
					int i = 1;
					for (Program entry : selected) {
						sb.append(i);
						sb.append(". ");

						sb.append(entry.getTitle());
						if (entry.getStartTime() != null) {
							sb.append(" (");
							sb.append(DatabaseHelper.getWeekdayDateTimeFormat().formatDate(entry.getStartTime()));
							sb.append(")");
						}
						sb.append("\n");
						i++;
					}
					builder.setMessage(sb.toString());
				}

				final DreamFragment f2 = currentFragment;
				builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (Program entry : selected) {
							// Enabling writes "0" into flagged and disabling writes "1". The same
							// mutated entry is passed as both arguments of TimerEditTask.
							entry.flagged = "0";
							TaskManager.getInstance(MainActivity.this).addTask(new TimerEditTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Enable timer ")), Task.Priority.NORMAL_BEFORE, entry, entry, true, selected.size() > 1));
						}

						f2.finishActionMode();
					}
				});
				builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Canceled.
						f2.finishActionMode();
					}
				});

				Dialog deleteConfirmationDialog = builder.create();
				try {
					deleteConfirmationDialog.show();
				} catch (Exception sv) {
				}
				f2.finishActionMode();
			} else if (id == R.id.menu_timer_disable) { // disable timer
				DreamFragment currentFragment = resolveFragment(frag);
				final List<Program> selected = currentFragment.filterTimers(currentFragment.getSelectedItems());

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.timer_disable);
				if (selected.size() == 1) {

					StringBuilder sb = new StringBuilder();

					sb.append(selected.get(0).getTitle());
					if (selected.get(0).getStartTime() != null) {
						sb.append(" (");
						sb.append(DatabaseHelper.getWeekdayDateTimeFormat().formatDate(selected.get(0).getStartTime()));
						sb.append(")");
					}
					builder.setMessage(sb.toString());
				} else {
					StringBuilder sb = new StringBuilder();
					int i = 1;
					for (Program entry : selected) {
						sb.append(i);
						sb.append(". ");

						sb.append(entry.getTitle());
						if (entry.getStartTime() != null) {
							sb.append(" (");
							sb.append(DatabaseHelper.getWeekdayDateTimeFormat().formatDate(entry.getStartTime()));
							sb.append(")");
						}
						sb.append("\n");
						i++;
					}
					builder.setMessage(sb.toString());
				}

				final DreamFragment f2 = currentFragment;
				builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Disabling clears the fragment's selection before queuing the edits.
						// Cancel leaves it as it is.
						f2.clearSelection();

						for (Program entry : selected) {
							entry.flagged = "1";
							TaskManager.getInstance(MainActivity.this).addTask(new TimerEditTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Disable timer ")), Task.Priority.NORMAL_BEFORE, entry, entry, true, selected.size() > 1));
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Canceled.
					}
				});

				Dialog deleteConfirmationDialog = builder.create();
				try {
					deleteConfirmationDialog.show();
				} catch (Exception sv) {
				}
				f2.finishActionMode();
			} else if (id == R.id.menu_view_settings) { // Change view settings
				FragmentManager fm = this.getFragmentManager();
				ViewSettingsDialog ecd = new ViewSettingsDialog();
				ecd.setHostActivity(this);
				ecd.setScreen(frag);
				frag.finishActionMode();
				frag.clearSelection();

				try {
					ecd.show(fm, "fragment_view_dialog");
				} catch (Exception ex) {
				}
			} else if (id == R.id.menu_bouquet_rename) { // Rename bouquet
				FragmentManager fm = this.getFragmentManager();
				RenameBouquetDialog bqDialog = new RenameBouquetDialog();
				if (frag.getSelectedItem() != null && frag.getSelectedItem() instanceof ServiceList) {
					ServiceList bq = (ServiceList) frag.getSelectedItem();

					try {
						// Radio bouquets are passed as not sortable.
						bqDialog.setSortable(!bq.isRadio());
						bqDialog.clearSourceRef(null);
						bqDialog.setParentRef(bq.getGroupName());
						bqDialog.setBouquetName(bq.getTitle());
						bqDialog.show(fm, "fragment_rename_bq_dialog");
					} catch (Exception ex) {
					}
				}
				frag.finishActionMode();
			} else if (id == R.id.menu_movie_move) { // Move movie
				FragmentManager fm = getFragmentManager();
				MoveFileDialog mpDialog = new MoveFileDialog();
				mpDialog.setHostActivity(this);
				DreamFragment currentFragment = resolveFragment(frag);
				if (currentFragment.getSelectedItems().size() > 1) {
					// A new list is handed to the dialog, so later changes to the fragment's
					// selection list do not reach it.
					mpDialog.setFiles(new ArrayList<Program>(currentFragment.getSelectedItems()));
					currentFragment.finishActionMode();
					try {
						mpDialog.show(fm, "fragment_move_dialog");
					} catch (Exception sv) {
					}
				} else if (currentFragment.getSelectedItem() != null) {
					mpDialog.setFile(currentFragment.getSelectedItem());
					mpDialog.setSourceDir(currentFragment.getSelectedItem().getMoviePath());
					mpDialog.setFileSize(currentFragment.getSelectedItem().getMovieName());
					mpDialog.setFileName(currentFragment.getSelectedItem().getMovieDir());
					mpDialog.setTargetDir(currentFragment.getSelectedItem().getTitle());
					currentFragment.finishActionMode();
					try {
						mpDialog.show(fm, "fragment_move_dialog");
					} catch (Exception sv) {
					}
				}
			} else if (id == R.id.menu_movie_copy) { // Copy movie
				FragmentManager fm = getFragmentManager();
				boolean show = false;
				CopyFileDialog cpDialog = new CopyFileDialog();
				cpDialog.setHostActivity(this);
				DreamFragment currentFragment = resolveFragment(frag);
				if (currentFragment.getSelectedItems().size() > 1) {
					cpDialog.setFiles(new ArrayList<Program>(currentFragment.getSelectedItems()));
					currentFragment.finishActionMode();
					show = true;
				} else if (currentFragment.getSelectedItem() != null) {
					cpDialog.setFile(currentFragment.getSelectedItem());
					cpDialog.setFileName(currentFragment.getSelectedItem().getMoviePath());
					cpDialog.setDestination(currentFragment.getSelectedItem().getMovieName());
					cpDialog.setSize(currentFragment.getSelectedItem().getMovieDir());
					currentFragment.getSelectedItem().getTitle();
					currentFragment.finishActionMode();
					show = true;
				}
				if (show) {
					try {
						cpDialog.show(fm, "fragment_copy_dialog");
					} catch (Exception sv) {
					}
				}
			} else if (id == R.id.menu_debug) { // Open debug dialog
				FragmentManager fm = getFragmentManager();
				DebugDialogFragment mType = new DebugDialogFragment();
				mType.setHostActivity(this);
				try {
					mType.show(fm, "fragment_debug_dialog");
				} catch (Exception sv) {
				}
			} else if (id == R.id.menu_movie_delete) { // delete movie
				DreamFragment currentFragment = resolveFragment(frag);
				final List<Program> selected = currentFragment.getSelectedItems();
				final DreamFragment f = currentFragment;

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				int title = R.string.delete_movie;
				TimerModel model = null;

				if (selected.size() == 1) {
					// A matching timer is looked up only for a single movie. If one exists, the
					// dialog title says so, and OK queues that timer's deletion before the
					// movie's. For several movies, no timer is touched.
					model = AppSettings.getInstanceWithContext(this).findMatchingTimer(selected.get(0));
					if (model != null)
						title = R.string.delete_movie_timer;
					builder.setTitle(title);
					builder.setMessage(selected.get(0).getTitle());
				} else {
					title = R.string.delete_movies;
					builder.setTitle(title);
					StringBuilder sb = new StringBuilder();
					int i = 1;
					for (Program entry : selected) {
						sb.append(i);
						sb.append(". ");

						sb.append(entry.getTitle());
						sb.append("\n");
						i++;
					}
					builder.setMessage(sb.toString());
				}
				final TimerModel timerCopy = model;
				builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (Program entry : selected) {
							// Delete timer
							if (timerCopy != null) {
								Program timer = new Program();
								timer.setServiceRef(timerCopy.getChannelKey());
								timer.setStartTime(timerCopy.start);
								timer.setEndTime(timerCopy.stop);
								timer.setChannelName(timerCopy.title);
								TaskManager.getInstance(MainActivity.this).addTask(new TimerDeleteTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Delete timer ")), Task.Priority.NORMAL_BEFORE, timer, false));
							}
							// The flag is read when OK is pressed. It decides whether the movie is
							// addressed by file name or by movie reference.
							if (AppSettings.autoUpdateEnabled)
								TaskManager.getInstance(MainActivity.this).addTask(new MovieDeleteAction(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Delete movie ")), Task.Priority.NORMAL_BEFORE, entry.fileName, entry.getTitle(), selected.size() > 1));
							else
								TaskManager.getInstance(MainActivity.this).addTask(new MovieDeleteAction(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Delete movie ")), Task.Priority.NORMAL_BEFORE, entry.movieRef, entry.getTitle(), selected.size() > 1));
						}
						f.finishActionMode();
					}
				});
				builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Canceled.
						f.finishActionMode();
					}
				});

				Dialog deleteConfirmationDialog = builder.create();
				try {
					deleteConfirmationDialog.show();
				} catch (Exception sv) {
				}
			} else if (id == R.id.menu_movie_trash) { // move movie to trash
				DreamFragment currentFragment = resolveFragment(frag);
				final List<Program> selected = currentFragment.getSelectedItems();
				final DreamFragment f = currentFragment;

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.move_to_trash);
				TimerModel model = null;
				if (selected.size() == 1) {
					model = AppSettings.getInstanceWithContext(this).findMatchingTimer(selected.get(0));
					if (model != null)
						builder.setTitle(R.string.move_to_trash_timer);
					builder.setMessage(selected.get(0).getTitle());
				} else {
					StringBuilder sb = new StringBuilder();
					int i = 1;
					for (Program entry : selected) {
						sb.append(i);
						sb.append(". ");

						sb.append(entry.getTitle());
						sb.append("\n");
						i++;
					}
					builder.setMessage(sb.toString());
				}
				final TimerModel timerCopy = model;
				builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (Program entry : selected) {
							// Delete timer
							if (timerCopy != null) {
								Program timer = new Program();
								timer.setServiceRef(timerCopy.getChannelKey());
								timer.setStartTime(timerCopy.start);
								timer.setEndTime(timerCopy.stop);
								timer.setChannelName(timerCopy.title);
								TaskManager.getInstance(MainActivity.this).addTask(new TimerDeleteTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Delete timer ")), Task.Priority.NORMAL_BEFORE, timer, false));
							}
							// Trashing moves the file into the directory returned by
							// getTrashDir(true) instead of deleting it.
							TaskManager.getInstance(MainActivity.this).addTask(new MovieMoveFileTask(MessageUtils.startBuilder("Move file to trash ").append(entry.fileName).toString(), Task.Priority.NORMAL_BEFORE, entry.fileName, AppSettings.getInstanceWithContext(MainActivity.this).getTrashDir(true), entry.getTitle(), null, null, entry));
						}
						f.finishActionMode();
					}
				});
				builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Canceled.
						f.finishActionMode();
					}
				});

				Dialog deleteConfirmationDialog = builder.create();
				try {
					deleteConfirmationDialog.show();
				} catch (Exception sv) {
				}
			} else if (id == R.id.menu_movie_stream) {
				frag.streamMovie();
			} else if (id == R.id.menu_movie_play) { // Play locally
				if (frag.getSelectedItem() != null) {
					TaskManager.getInstance(this).addTask(new LocalPlayTask(MessageUtils.startBuilder("play ").append(frag.getSelectedItem().getMovieName()).toString(), Task.Priority.HIGH, frag.getSelectedItem()));
				}
				frag.finishActionMode();
			} else if (id == R.id.menu_createdir) {
				FragmentManager fm = getFragmentManager();
				DialogFragment cfdialog = new CreateFolderDialog();
				try {
					cfdialog.show(fm, "fragment_create_dialog");
				} catch (Exception sv) {
				}
				frag.finishActionMode();
			} else if (id == R.id.menu_movie_rename) {
				FragmentManager fm = getFragmentManager();
				if (frag.getSelectedItem() != null) {
					MovieRenameDialog cfdialog = new MovieRenameDialog();
					cfdialog.setMovieId(frag.getSelectedItem().getTitle());
					cfdialog.setNewName(frag.getSelectedItem().getMovieName());
					cfdialog.setFolder(frag.getSelectedItem().getMoviePath());
					try {
						cfdialog.show(fm, "fragment_create_dialog");
					} catch (Exception sv) {
					}
				}
				frag.finishActionMode();
			} else if (id == R.id.menu_save_screenshot) {
				if (frag instanceof ScreenshotFragment) {
					((ScreenshotFragment) frag).saveScreenshot();
				}
			} else if (id == R.id.menu_tageditor) {
				TagEditorDialog tagDialog = new TagEditorDialog();
				tagDialog.setHostActivity(this);
				try {
					tagDialog.show(getFragmentManager(), "fragment_tag_editor");
				} catch (Exception sv) {
				}
			} else if (id == R.id.menu_movie_tags || id == R.id.menu_movie_tags_add || id == R.id.menu_movie_tags_delete || id == R.id.menu_movie_tags_edit) {
				TagSelectionDialog tagSelectionDialog = new TagSelectionDialog();
				DreamFragment currentFragment = resolveFragment(frag);
				String tags = null;
				List<Program> selected = currentFragment.getSelectedItems();
				if (selected.size() == 1) {
					// For one movie, the existing tags are split on single spaces, and a null or
					// empty tag string gives no preselection. For several movies, only paths and
					// names are passed, so nothing is preselected.
					tags = frag.getSelectedItem().getTags();
					ArrayList<String> selTags = new ArrayList<String>();
					if (tags != null && tags.length() > 0) {
						String[] movieTags = tags.split(" ");
						Collections.addAll(selTags, movieTags);
					}
					tagSelectionDialog.setSelectedItems(selTags, true);
					tagSelectionDialog.setItemName(frag.getSelectedItem().getMoviePath());
					tagSelectionDialog.setItemId(frag.getSelectedItem().getMovieName());
				} else {
					ArrayList<String> selTags = new ArrayList<String>();
					ArrayList<String> selNames = new ArrayList<String>();
					for (Program entry : selected) {
						selNames.add(entry.getMoviePath());
						selTags.add(entry.getMovieName());
					}
					tagSelectionDialog.setTargetIds(selNames);
					tagSelectionDialog.setTargetNames(selTags);
				}
				List<Label> allTags = AppSettings.getInstanceWithContext(this).loadTagsFromDb();
				ArrayList<String> allTagNames = new ArrayList<>();
				for (Label lab : allTags)
					allTagNames.add(lab.getName());
				tagSelectionDialog.setListener(frag);
				tagSelectionDialog.setDirectMode(true);
				// Plain tags and edit open the dialog with both add and delete mode off. Request
				// id 0 identifies this dialog to the fragment listener.
				tagSelectionDialog.setAddMode(id == R.id.menu_movie_tags_add);
				tagSelectionDialog.setDeleteMode(id == R.id.menu_movie_tags_delete);
				tagSelectionDialog.setRequestId(0);
				tagSelectionDialog.setOptions(allTagNames);
				tagSelectionDialog.setTagEditorEnabled(true);
				try {
					tagSelectionDialog.show(getFragmentManager(), "fragment_edit_tags");
				} catch (Exception sv) {
				}
				frag.finishActionMode();
			} else if (id == R.id.menu_datapolicy) {
				// The data dialog is told whether navigation is enabled.
				AppSettings.getInstanceWithContext(this).showDataDialog(this, isNavigationEnabled());
			} else if (id == R.id.menu_about) {
				this.showAboutDialog(this.getFragmentManager());
				frag.finishActionMode();
			} else if (id == R.id.menu_share) {
				Program sender = frag.getSelectedItem();
				if (sender != null) {
					StringBuilder sb = new StringBuilder();
					sb.append(sender.getTitle());
					sb.append("\n");
					sb.append(sender.getServiceName());
					sb.append("\n");
					// The time range line is written only when both times are known. The
					// description is always appended.
					if (sender.getStartTime() != null && sender.getEndTime() != null) {
						sb.append(DatabaseHelper.getDayMonthTimeFormat().formatDate(sender.getStartTime()));
						sb.append(" - ");
						sb.append(DatabaseHelper.getDayMonthTimeFormat().formatDate(sender.getEndTime()));
						sb.append("\n");
					}
					sb.append(sender.getDescription());

					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, sender.getTitle());
					sharingIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
					this.startActivity(Intent.createChooser(sharingIntent, this.getString(R.string.menu_share)));
				}
				frag.finishActionMode();
			} else if (id == R.id.menu_calendar) {
				try {
					Program sender = frag.getSelectedItem();

					if (sender != null) {
						String title = sender.getTitle();
						String description = sender.getDescription();

						// A missing start or end time throws here. Any exception, including a
						// missing calendar app, ends in the catch and shows the not-supported hint
						// instead.
						startActivity(new Intent(Intent.ACTION_INSERT)
								.setData(CalendarContract.Events.CONTENT_URI)
								.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, sender.getStartTime().getTime())
								.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, sender.getEndTime().getTime())
								.putExtra(CalendarContract.Events.TITLE, sender.getTitle())
								.putExtra(CalendarContract.Events.DESCRIPTION, title + "\n" + description));
					}
					frag.finishActionMode();
				} catch (Exception ex) {
					// Calendar is not supported, show a hint to the user
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.calendar_not_supported_title);
					builder.setMessage(R.string.calendar_not_supported_msg);
					builder.setPositiveButton(R.string.close, null);
					Dialog nonFreeDialog = builder.create();
					try {
						nonFreeDialog.show();
					} catch (Exception sv) {
					}
				}

			} else if (id == R.id.menu_updatedata) {
				FragmentManager fm = this.getFragmentManager();
				DataUpdateDialog mType = new DataUpdateDialog();
				mType.setHostActivity(this);
				try {
					mType.show(fm, "fragment_dataupdate_dialog");
				} catch (Exception sv) {
				}
				frag.finishActionMode();
			} else if (id == R.id.menu_managepaths) {
				FragmentManager fm = this.getFragmentManager();
				LocationsDialog mType = new LocationsDialog();
				mType.setHostActivity(this);
				try {
					mType.show(fm, "fragment_recordingpath_dialog");
				} catch (Exception sv) {
				}
				frag.finishActionMode();
			} else if (id == R.id.menu_tag_select) { // click on tag
				try {
					String tag = "";
					// The current tag is read only from a movie list adapter. Every other screen
					// passes an empty tag, which matches no label.
					if (frag.getPagerAdapter() != null && frag.getPagerAdapter() instanceof MoviePagerAdapter && (((BaseEpgPagerAdapter) frag.getPagerAdapter()).getCurrentListAdapter() instanceof MovieListAdapter)) {
						tag = ((MovieListAdapter) ((BaseEpgPagerAdapter) frag.getPagerAdapter()).getCurrentListAdapter()).getSelectedTag();
					}
					View v2 = findViewById(R.id.menu_search);
					PopupMenu popup = new PopupMenu(this, v2);
					// Add all tags to popup menu
					ArrayList<Label> tagsList = (ArrayList<Label>) AppSettings.getInstanceWithContext(this).loadTagsFromDb();
					// The first popup entry is the title, so a tag's menu position equals its list
					// index plus one. selectedID stays 0, which checks the title entry, when no
					// tag matches the current one. Tag names are compared ignoring case. For
					// example, with tags [News, Sport] and current tag "sport", Sport sits at
					// position 2 and gets checked.
					int selectedID = 0;
					boolean fixed = false;
					int i = 1;

					// The first menu entry is the title, so tag positions start at 1
					for (Label entry : tagsList) {
						if (entry.getName().equalsIgnoreCase(tag)) {
							selectedID = i;
						}

						if ("AutoTimer".equalsIgnoreCase(entry.getName()))
							fixed = true;

						i++;
					}

					// An "AutoTimer" entry is always offered. It is added at the end when the
					// database list lacks it, after the loop has counted positions. So if the
					// current tag is "AutoTimer" and it was not stored, the title entry stays
					// checked.
					if (!fixed) {
						Label lab = new Label();
						lab.setName("AutoTimer");
						tagsList.add(lab);
					}

					// The array holds the list as it was when the popup was built, including any
					// added AutoTimer label. The click listener checks picked titles only against
					// this array.
					final Label[] labels = tagsList.toArray(new Label[0]);
					popup.getMenu().add(this.getString(R.string.tag_title));
					for (Label label : labels) {
						popup.getMenu().add(label.getName());
					}

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							boolean found = false;
							for (Label label : labels) {
								if (label.name.equals(item.getTitle())) {
									found = true;
									break;
								}
							}

							// Picking the title entry matches no label and fires a null tag
							// filter, which clears the filter. The click compares label names
							// case-sensitively, unlike the loop above.
							if (!found) {
								AppSettings.getInstanceWithContext(MainActivity.this).firePropertyChange("MOVIE_FILTER_TAG", null);
							} else {
								AppSettings.getInstanceWithContext(MainActivity.this).firePropertyChange("MOVIE_FILTER_TAG", item.getTitle());
							}
							return true;
						}
					});

					popup.show();
					popup.getMenu().setGroupCheckable(0, true, true);
					popup.getMenu().getItem(selectedID).setChecked(true);
				} catch (Exception sv) {
				}
			}
		}
		// Every branch, handled or not, reports the item as consumed.
		return true;
	}

}

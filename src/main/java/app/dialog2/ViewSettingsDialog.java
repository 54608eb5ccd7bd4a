/*
 * Builds the per-screen "view settings" dialog: it inflates one layout holding every possible
 * option, shows only the options that apply to the fragment stored in `screen`, and pre-fills them
 * from ProfilePreferences. The OK handler writes back the same groups of keys for the same screen
 * types used when loading, then fires one VIEWSETTINGS_CHANGED notification through AppSettings.
 * `setScreen` must be called before the dialog is created, because both the load code and the OK
 * handler branch on the runtime type of `screen`. Some spinner positions are stored with a fixed
 * offset, so each load adds back exactly what the save subtracted.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;

import app.billing.ProfilePreferences;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.magazine.EpgMagazineFragment;
import app.epg.now.EpgNowFragment;
import app.epg.single.EpgSingleFragment;
import app.epg.timeline.EpgTimelineFragment;
import app.listeners.MoviesFragment;
import app.nowplaying.NowPlayingFragment;
import app.remote.RemoteControlFragment;
import app.screenshot.ScreenshotFragment;
import app.timer.edit.TimerFragment;
import app.zapper.ZapperFragment;

import de.zenrotec.tvh.player.R;

/**
 * Dialog fragment whose only state is the target screen; all widgets are local to onCreateDialog
 * and captured by the listener closures.
 */
public class ViewSettingsDialog extends ActivityDialogFragment {
	/**
	 * Fragment whose settings are edited; read at creation time and again inside the OK handler,
	 * so replacing it while the dialog is open changes which keys get saved. If it is null every
	 * instanceof test fails: almost all options are hidden and OK writes no keys, only the change
	 * notification.
	 */
	public DreamFragment screen;

	/**
	 * Must run before onCreateDialog; the dialog reads this field rather than taking the screen as
	 * an argument.
	 */
	public void setScreen(DreamFragment screen) {
		this.screen = screen;
	}

	/**
	 * Builds the dialog in three steps: look up all widgets, build the AlertDialog with its OK and
	 * Cancel handlers, then set visibility and initial values per screen type. The third step runs
	 * after create() but before the dialog is returned, on the same view objects the handlers
	 * captured, so the initial state is in place before anything is shown.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final LayoutInflater inflater = LayoutInflater.from(getHostActivity());

		// Inflated without a parent; setView on the builder below attaches it to the dialog.
		View view = inflater.inflate(R.layout.fragment_dialog_view, null);

		// True when any of the four AppSettings flags is set (dvbPlayerActive, autoUpdateEnabled,
		// isBusy(), liteMode); the || chain stops at the first true one. It hides the picon click
		// actions, the card view option, the timer line option and the timeline event popup, but
		// their values are still written back on OK.
		boolean hideAdvanced = AppSettings.getInstanceWithContext(getHostActivity()).dvbPlayerActive || AppSettings.getInstanceWithContext(getHostActivity()).autoUpdateEnabled || AppSettings.getInstanceWithContext(getHostActivity()).isBusy() || AppSettings.getInstanceWithContext(getHostActivity()).liteMode;

		// Declared final because the click listeners and the OK handler capture them; the variable
		// names follow no pattern, so the layout id on each line is the reliable guide to what
		// each box controls.
		final CheckBox check2 = (CheckBox) view.findViewById(R.id.checkBoxChannelNumber);
		final CheckBox check3 = (CheckBox) view.findViewById(R.id.checkBoxChannelName);
		final CheckBox check4 = (CheckBox) view.findViewById(R.id.checkBoxShowAfter);
		final CheckBox check2b = (CheckBox) view.findViewById(R.id.checkBoxShowProgressbar);
		final CheckBox check2c = (CheckBox) view.findViewById(R.id.checkBoxShowVirtualFolder);
		final CheckBox check4e2 = (CheckBox) view.findViewById(R.id.checkBoxShowMovieIcon);
		final CheckBox check5 = (CheckBox) view.findViewById(R.id.checkBoxAlwaysShowDesc);
		final CheckBox check5e2 = (CheckBox) view.findViewById(R.id.checkBoxShowTunerState);
		final CheckBox check5b = (CheckBox) view.findViewById(R.id.checkBoxDaySelector);
		final CheckBox check5d2 = (CheckBox) view.findViewById(R.id.checkBoxShowFAB);
		final CheckBox check5d = (CheckBox) view.findViewById(R.id.checkBoxPreview);
		final CheckBox check5c = (CheckBox) view.findViewById(R.id.checkBoxShowVideo);
		final CheckBox check5e = (CheckBox) view.findViewById(R.id.checkBoxShowOSD);
		final CheckBox check5f = (CheckBox) view.findViewById(R.id.checkBoxFitScreen);
		final CheckBox checkCards = (CheckBox) view.findViewById(R.id.checkBoxShowCards);

		// Spinner positions are saved as strings; some keys store position minus an offset (see
		// the OK handler), so the position is not always the stored value.
		final Spinner sizeSpinner = (Spinner) view.findViewById(R.id.spinner_picon_size);
		final Spinner backgroundSpinner = (Spinner) view.findViewById(R.id.spinner_picon_background);
		final Spinner longclickSpinner = (Spinner) view.findViewById(R.id.spinner_picon_longclick);
		final Spinner shortclickSpinner = (Spinner) view.findViewById(R.id.spinner_picon_shortclick);
		final Spinner timelineBackgroundSpinner = (Spinner) view.findViewById(R.id.spinner_picon_background_timeline);
		final Spinner timelineFontSpinner = (Spinner) view.findViewById(R.id.spinner_timelineFont);
		final Spinner timelineRowHeightSpinner = (Spinner) view.findViewById(R.id.spinner_timelineRowHeight);
		final Spinner timelineRowWidthSpinner = (Spinner) view.findViewById(R.id.spinner_timelineRowWidth);
		final Spinner textsizeSpinner = (Spinner) view.findViewById(R.id.spinner_textsize);
		final Spinner eventPopupSpinner = (Spinner) view.findViewById(R.id.spinner_eventPopup);

		// Most options use two rows (a label row and a control row, the ones suffixed 2), and
		// every branch below toggles both members of a pair together.
		final TableRow rowPiconBackground = (TableRow) view.findViewById(R.id.layoutPiconBackground);
		final TableRow rowPiconBackground2 = (TableRow) view.findViewById(R.id.layoutPiconBackground2);
		final TableRow rowPiconBackgroundTimeline = (TableRow) view.findViewById(R.id.layoutPiconBackgroundTimeline);
		final TableRow rowPiconBackgroundTimeline2 = (TableRow) view.findViewById(R.id.layoutPiconBackgroundTimeline2);
		final TableRow rowTimelineFont = (TableRow) view.findViewById(R.id.layoutTimelineFont);
		final TableRow rowTimelineFont2 = (TableRow) view.findViewById(R.id.layoutTimelineFont2);
		final TableRow rowTimelineRowHeight = (TableRow) view.findViewById(R.id.layoutTimelineRowHeight);
		final TableRow rowTimelineRowHeight2 = (TableRow) view.findViewById(R.id.layoutTimelineRowHeight2);
		final TableRow rowTimelineRowWidth = (TableRow) view.findViewById(R.id.layoutTimelineColWidth);
		final TableRow rowTimelineRowWidth2 = (TableRow) view.findViewById(R.id.layoutTimelineRowWidth2);
		final TableRow rowPiconShortClick = (TableRow) view.findViewById(R.id.layoutPiconShortClick);
		final TableRow rowPiconShortClick2 = (TableRow) view.findViewById(R.id.layoutPiconShortClick2);
		final TableRow rowPiconLongClick = (TableRow) view.findViewById(R.id.layoutPiconLongClick);
		final TableRow rowPiconLongClick2 = (TableRow) view.findViewById(R.id.layoutPiconLongClick2);
		final TableRow rowTimelineEventPopup = (TableRow) view.findViewById(R.id.layoutTimelineEventPopup);
		final TableRow rowEventPopup = (TableRow) view.findViewById(R.id.layoutEventPopup);
		final TableRow rowSize = (TableRow) view.findViewById(R.id.layoutPiconSize);
		final TableRow rowSize2 = (TableRow) view.findViewById(R.id.layoutPiconSize2);
		final TableRow rowTextSize = (TableRow) view.findViewById(R.id.layoutTextSize);
		final TableRow rowTextSize2 = (TableRow) view.findViewById(R.id.layoutTextSize2);

		// Video checkbox: if this click leaves both video and OSD unchecked, OSD is re-checked, so
		// at least one screen layer stays selected while preview is on.
		check5c.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (!check5e.isChecked() && !check5c.isChecked()) {
					check5e.setChecked(true);
				}
			}
		});

		// OSD checkbox: mirror of the video rule; unchecking OSD while video is already off forces
		// video back on.
		check5e.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (!check5e.isChecked() && !check5c.isChecked()) {
					check5c.setChecked(true);
				}
			}
		});

		// Preview toggles both layer boxes as a group: checking it selects and enables video and
		// OSD, and unchecking it clears and disables them. Because setChecked does not fire click
		// listeners, the at-least-one rule above is not applied when preview clears both.
		check5d.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (check5d.isChecked()) {
					check5c.setChecked(true);
					check5e.setChecked(true);
					check5c.setEnabled(true);
					check5e.setEnabled(true);
				} else {
					check5c.setChecked(false);
					check5e.setChecked(false);
					check5c.setEnabled(false);
					check5e.setEnabled(false);
				}
			}
		});

		// The dialog theme comes from AppSettings; the dialog can be cancelled by back or outside
		// touch as well as by the Cancel button.
		AlertDialog dialog = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme()).setTitle(R.string.view_settings_title).setView(view).setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					// Each if-block stores one group of options only for the screen types that
					// show that group. The instanceof sets match the load blocks further down, so
					// a value is never written from a control that was hidden for this screen.
					public void onClick(DialogInterface dialog, int whichButton) {
						// Progress bar is shared by the now, single and movies screens under one
						// key; the virtual folder flag is written only for movies.
						if ((screen instanceof EpgNowFragment) || (screen instanceof EpgSingleFragment) || (screen instanceof MoviesFragment)) {
							ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_show_progress", check2b.isChecked());
							if (screen instanceof MoviesFragment) {
								ProfilePreferences.initialize(getHostActivity()).setBooleanPref("virtual_folder", check2c.isChecked());
							}
						}

						// The stored value is the constant true rather than the checkbox state;
						// the matching checkbox is set to GONE in both load branches.
						if ((screen instanceof EpgNowFragment) || (screen instanceof EpgSingleFragment) || (screen instanceof TimerFragment) || (screen instanceof EpgTimelineFragment)) {
							ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_show_movie", true);
						}

						// Stored as the raw spinner position, matching the direct setSelection on
						// load.
						if ((screen instanceof EpgNowFragment) || (screen instanceof MoviesFragment) || (screen instanceof TimerFragment)) {
							ProfilePreferences.initialize(getHostActivity()).setStringPref("picon_background", "" + backgroundSpinner.getSelectedItemPosition());
						}

						// Short and long click actions are raw positions, written even when
						// hideAdvanced hides their rows, so they keep the loaded values.
						if ((screen instanceof EpgNowFragment) || (screen instanceof MoviesFragment) || (screen instanceof TimerFragment) || (screen instanceof EpgTimelineFragment) || (screen instanceof EpgMagazineFragment)) {
							ProfilePreferences.initialize(getHostActivity()).setStringPref("picon_short_click", "" + shortclickSpinner.getSelectedItemPosition());
							ProfilePreferences.initialize(getHostActivity()).setStringPref("picon_long_click", "" + longclickSpinner.getSelectedItemPosition());
						}

						// Only the now screen shows these two, so they are saved only for it.
						if (screen instanceof EpgNowFragment) {
							ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_show_after", check4.isChecked());
							ProfilePreferences.initialize(getHostActivity()).setBooleanPref("show_channel_number", check2.isChecked());
						}

						// picon_size is position minus 1, so the first entry stores -1; for
						// example position 2 saves "1", and loading adds 1 back.
						if ((screen instanceof EpgNowFragment) || (screen instanceof TimerFragment) || (screen instanceof MoviesFragment)) {
							ProfilePreferences.initialize(getHostActivity()).setBooleanPref("show_channel_name", check3.isChecked());
							ProfilePreferences.initialize(getHostActivity()).setStringPref("picon_size", "" + (sizeSpinner.getSelectedItemPosition() - 1));
						}

						// textsize uses the same minus-1 offset as picon_size; position 0 stores
						// -1.
						if ((screen instanceof EpgNowFragment) || (screen instanceof TimerFragment) || (screen instanceof MoviesFragment) || (screen instanceof EpgSingleFragment)) {
							ProfilePreferences.initialize(getHostActivity()).setStringPref("textsize", "" + (textsizeSpinner.getSelectedItemPosition() - 1));
						}

						// Timeline font is position minus 2 (position 0 stores -2, position 4
						// stores 2) and row height is position minus 1. The checkboxes reused here
						// (description, timer line, day selector, FAB) are the same widgets the
						// magazine block reads.
						if (screen instanceof EpgTimelineFragment) {
							ProfilePreferences.initialize(getHostActivity()).setStringPref("timeline_font", "" + (timelineFontSpinner.getSelectedItemPosition() - 2));
							ProfilePreferences.initialize(getHostActivity()).setStringPref("timeline_height", "" + (timelineRowHeightSpinner.getSelectedItemPosition() - 1));
							ProfilePreferences.initialize(getHostActivity()).setBooleanPref("timeline_desc", check5.isChecked());
							ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_show_timerline", check5e2.isChecked());
							ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_show_dayselection_timeline", check5b.isChecked());
							ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_show_fab", check5d2.isChecked());
							ProfilePreferences.initialize(getHostActivity()).setStringPref("picon_background_timeline", "" + timelineBackgroundSpinner.getSelectedItemPosition());
							ProfilePreferences.initialize(getHostActivity()).setStringPref("eventpopup_click", "" + eventPopupSpinner.getSelectedItemPosition());
						}
						// Magazine font uses the same minus-2 offset as the timeline, but magazine
						// height and width are raw positions with no offset. The load code follows
						// the same split.
						if (screen instanceof EpgMagazineFragment) {
							ProfilePreferences.initialize(getHostActivity()).setStringPref("magazine_font", "" + (timelineFontSpinner.getSelectedItemPosition() - 2));
							ProfilePreferences.initialize(getHostActivity()).setStringPref("magazine_height", "" + timelineRowHeightSpinner.getSelectedItemPosition());
							ProfilePreferences.initialize(getHostActivity()).setStringPref("magazine_width", "" + timelineRowWidthSpinner.getSelectedItemPosition());
							ProfilePreferences.initialize(getHostActivity()).setStringPref("picon_background_magazine", "" + timelineBackgroundSpinner.getSelectedItemPosition());
							ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_show_dayselection_magazine", check5b.isChecked());
							// check_show_fab and eventpopup_click are the same keys the timeline
							// block writes, so saving from either screen changes the other
							// screen's setting too.
							ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_show_fab", check5d2.isChecked());
							ProfilePreferences.initialize(getHostActivity()).setStringPref("eventpopup_click", "" + eventPopupSpinner.getSelectedItemPosition());
						}
						// The screenshot branch has no preview key because the preview checkbox is
						// hidden for that screen; each of the other three screens stores its own
						// preview, video and OSD flags.
						if ((screen instanceof RemoteControlFragment) || (screen instanceof ZapperFragment) || (screen instanceof NowPlayingFragment) || (screen instanceof ScreenshotFragment)) {
							if (screen instanceof RemoteControlFragment) {
								ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_showpreview_remote", check5d.isChecked());
								ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_screen_video_remote", check5c.isChecked());
								ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_screen_osd_remote", check5e.isChecked());
							} else if (screen instanceof ZapperFragment) {
								ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_showpreview_zap", check5d.isChecked());
								ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_screen_video_zap", check5c.isChecked());
								ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_screen_osd_zap", check5e.isChecked());
							} else if (screen instanceof NowPlayingFragment) {
								ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_showpreview_nowplaying", check5d.isChecked());
								ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_screen_video_nowplaying", check5c.isChecked());
								ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_screen_osd_nowplaying", check5e.isChecked());
							} else if (screen instanceof ScreenshotFragment) {
								ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_screen_video_screenshot", check5c.isChecked());
								ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_screen_osd_screenshot", check5e.isChecked());
							}
						}
						// Fit-to-screen exists only on the remote control screen, matching its
						// visibility rule below.
						if (screen instanceof RemoteControlFragment) {
							ProfilePreferences.initialize(getHostActivity()).setBooleanPref("remotecontrol_fit", check5f.isChecked());
						}
						if (screen instanceof EpgSingleFragment) {
							ProfilePreferences.initialize(getHostActivity()).setBooleanPref("use_cardview", checkCards.isChecked());
						}
						// Fired once per OK press, after every write above, with a null value;
						// whatever listens must re-read the preferences itself.
						AppSettings.getInstanceWithContext(getHostActivity()).firePropertyChange("VIEWSETTINGS_CHANGED", null);

					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only closes the dialog; nothing above has been written at this
						// point, so all edits are dropped.
						dialog.cancel();
					}
				}).create();

		// Boolean reads pass the key name through resolveKey before using the raw preferences,
		// while writes pass the plain name to setBooleanPref. remotecontrol_fit defaults to false
		// when unset.
		if (screen instanceof RemoteControlFragment) {
			check5f.setVisibility(View.VISIBLE);
			ProfilePreferences prefs = ProfilePreferences.initialize(getHostActivity());
			String key = prefs.resolveKey("remotecontrol_fit");
			check5f.setChecked(prefs.getPrefs().getBoolean(key, false));
		} else {
			check5f.setVisibility(View.GONE);
		}

		// Preview, video and OSD default to true when no value is stored, so a first opening shows
		// all three checked. Each screen reads its own suffixed keys, matching the OK handler.
		if ((screen instanceof RemoteControlFragment) || (screen instanceof ZapperFragment) || (screen instanceof NowPlayingFragment) || (screen instanceof ScreenshotFragment)) {
			if (screen instanceof RemoteControlFragment) {
				ProfilePreferences prefs = ProfilePreferences.initialize(getHostActivity());
				String key = prefs.resolveKey("check_showpreview_remote");
				check5d.setChecked(prefs.getPrefs().getBoolean(key, true));
				prefs = ProfilePreferences.initialize(getHostActivity());
				key = prefs.resolveKey("check_screen_video_remote");
				check5c.setChecked(prefs.getPrefs().getBoolean(key, true));
				prefs = ProfilePreferences.initialize(getHostActivity());
				key = prefs.resolveKey("check_screen_osd_remote");
				check5e.setChecked(prefs.getPrefs().getBoolean(key, true));
			} else if (screen instanceof ZapperFragment) {
				ProfilePreferences prefs = ProfilePreferences.initialize(getHostActivity());
				String key = prefs.resolveKey("check_showpreview_zap");
				check5d.setChecked(prefs.getPrefs().getBoolean(key, true));
				prefs = ProfilePreferences.initialize(getHostActivity());
				key = prefs.resolveKey("check_screen_video_zap");
				check5c.setChecked(prefs.getPrefs().getBoolean(key, true));
				prefs = ProfilePreferences.initialize(getHostActivity());
				key = prefs.resolveKey("check_screen_osd_zap");
				check5e.setChecked(prefs.getPrefs().getBoolean(key, true));
			} else if (screen instanceof NowPlayingFragment) {
				ProfilePreferences prefs = ProfilePreferences.initialize(getHostActivity());
				String key = prefs.resolveKey("check_showpreview_nowplaying");
				check5d.setChecked(prefs.getPrefs().getBoolean(key, true));
				prefs = ProfilePreferences.initialize(getHostActivity());
				key = prefs.resolveKey("check_screen_video_nowplaying");
				check5c.setChecked(prefs.getPrefs().getBoolean(key, true));
				prefs = ProfilePreferences.initialize(getHostActivity());
				key = prefs.resolveKey("check_screen_osd_nowplaying");
				check5e.setChecked(prefs.getPrefs().getBoolean(key, true));
			} else if (screen instanceof ScreenshotFragment) {
				ProfilePreferences prefs = ProfilePreferences.initialize(getHostActivity());
				String key = prefs.resolveKey("check_screen_video_screenshot");
				check5c.setChecked(prefs.getPrefs().getBoolean(key, true));
				prefs = ProfilePreferences.initialize(getHostActivity());
				key = prefs.resolveKey("check_screen_osd_screenshot");
				check5e.setChecked(prefs.getPrefs().getBoolean(key, true));
			}
			// The screenshot screen keeps video and OSD but hides preview, so its preview listener
			// can never be clicked there.
			if (screen instanceof ScreenshotFragment) {
				check5d.setVisibility(View.GONE);
			} else {
				check5d.setVisibility(View.VISIBLE);
			}
			check5c.setVisibility(View.VISIBLE);
			check5e.setVisibility(View.VISIBLE);
		} else {
			// Screens without a screen-capture view hide all three layer boxes, and the OK handler
			// skips their keys.
			check5d.setVisibility(View.GONE);
			check5c.setVisibility(View.GONE);
			check5e.setVisibility(View.GONE);
		}

		// Progress bar defaults to shown when unset.
		if ((screen instanceof EpgNowFragment) || (screen instanceof EpgSingleFragment) || (screen instanceof MoviesFragment)) {
			ProfilePreferences prefs = ProfilePreferences.initialize(getHostActivity());
			String key = prefs.resolveKey("check_show_progress");
			check2b.setChecked(prefs.getPrefs().getBoolean(key, true));
			check2b.setVisibility(View.VISIBLE);
		} else {
			check2b.setVisibility(View.GONE);
		}

		// Virtual folder defaults to on and is offered only on the movies screen.
		if (screen instanceof MoviesFragment) {
			ProfilePreferences prefs = ProfilePreferences.initialize(getHostActivity());
			String key = prefs.resolveKey("virtual_folder");
			check2c.setChecked(prefs.getPrefs().getBoolean(key, true));
			check2c.setVisibility(View.VISIBLE);
		} else {
			check2c.setVisibility(View.GONE);
		}

		if ((screen instanceof EpgNowFragment) || (screen instanceof MoviesFragment) || (screen instanceof TimerFragment)) {
			// Raw position read back with default 0, the first background entry.
			backgroundSpinner.setSelection(ProfilePreferences.initialize(getHostActivity()).getIntegerPref("picon_background", 0));
			rowPiconBackground.setVisibility(View.VISIBLE);
			rowPiconBackground2.setVisibility(View.VISIBLE);
		} else {
			rowPiconBackground.setVisibility(View.GONE);
			rowPiconBackground2.setVisibility(View.GONE);
		}

		if ((screen instanceof EpgNowFragment) || (screen instanceof MoviesFragment) || (screen instanceof TimerFragment) || (screen instanceof EpgTimelineFragment) || (screen instanceof EpgMagazineFragment)) {
			// Defaults pick spinner positions 1 and 2, so short and long click start on different
			// actions. The rows follow hideAdvanced, while the selections are still loaded so OK
			// saves them unchanged.
			shortclickSpinner.setSelection(ProfilePreferences.initialize(getHostActivity()).getIntegerPref("picon_short_click", 1));
			longclickSpinner.setSelection(ProfilePreferences.initialize(getHostActivity()).getIntegerPref("picon_long_click", 2));
			rowPiconShortClick.setVisibility(hideAdvanced ? View.GONE : View.VISIBLE);
			rowPiconLongClick.setVisibility(hideAdvanced ? View.GONE : View.VISIBLE);
			rowPiconShortClick2.setVisibility(hideAdvanced ? View.GONE : View.VISIBLE);
			rowPiconLongClick2.setVisibility(hideAdvanced ? View.GONE : View.VISIBLE);
		} else {
			rowPiconShortClick.setVisibility(View.GONE);
			rowPiconLongClick.setVisibility(View.GONE);
			rowPiconShortClick2.setVisibility(View.GONE);
			rowPiconLongClick2.setVisibility(View.GONE);
		}

		// The value is loaded, but the box is set to GONE in this branch as well as in the else
		// branch.
		if ((screen instanceof EpgNowFragment) || (screen instanceof EpgSingleFragment) || (screen instanceof TimerFragment) || (screen instanceof EpgTimelineFragment)) {
			ProfilePreferences prefs = ProfilePreferences.initialize(getHostActivity());
			String key = prefs.resolveKey("check_show_movie");
			check4e2.setChecked(prefs.getPrefs().getBoolean(key, true));
			check4e2.setVisibility(View.GONE);
		} else {
			check4e2.setVisibility(View.GONE);
		}

		if ((screen instanceof EpgNowFragment) || (screen instanceof TimerFragment) || (screen instanceof MoviesFragment)) {
			ProfilePreferences prefs = ProfilePreferences.initialize(getHostActivity());
			String key = prefs.resolveKey("show_channel_name");
			check3.setChecked(prefs.getPrefs().getBoolean(key, false));
			check3.setVisibility(View.VISIBLE);
			// Adds back the offset removed on save: with no stored value the default 0 selects
			// position 1, and a stored -1 selects position 0.
			sizeSpinner.setSelection(ProfilePreferences.initialize(getHostActivity()).getIntegerPref("picon_size", 0) + 1);
			sizeSpinner.setVisibility(View.VISIBLE);
			rowSize.setVisibility(View.VISIBLE);
			rowSize2.setVisibility(View.VISIBLE);
		} else {
			check3.setVisibility(View.GONE);
			sizeSpinner.setVisibility(View.GONE);
			rowSize.setVisibility(View.GONE);
			rowSize2.setVisibility(View.GONE);
		}

		if ((screen instanceof EpgNowFragment) || (screen instanceof TimerFragment) || (screen instanceof MoviesFragment) || (screen instanceof EpgSingleFragment)) {
			// Default textsize 1 plus the offset selects position 2.
			textsizeSpinner.setSelection(ProfilePreferences.initialize(getHostActivity()).getIntegerPref("textsize", 1) + 1);
			textsizeSpinner.setVisibility(View.VISIBLE);
			rowTextSize.setVisibility(View.VISIBLE);
			rowTextSize2.setVisibility(View.VISIBLE);
		} else {
			textsizeSpinner.setVisibility(View.GONE);
			rowTextSize.setVisibility(View.GONE);
			rowTextSize2.setVisibility(View.GONE);
		}

		// Show-after defaults to true and the channel number defaults to false; both exist only on
		// the now screen.
		if (screen instanceof EpgNowFragment) {
			ProfilePreferences prefs = ProfilePreferences.initialize(getHostActivity());
			String key = prefs.resolveKey("check_show_after");
			check4.setChecked(prefs.getPrefs().getBoolean(key, true));
			check4.setVisibility(View.VISIBLE);
			prefs = ProfilePreferences.initialize(getHostActivity());
			key = prefs.resolveKey("show_channel_number");
			check2.setChecked(prefs.getPrefs().getBoolean(key, false));
			check2.setVisibility(View.VISIBLE);
		} else {
			check4.setVisibility(View.GONE);
			check2.setVisibility(View.GONE);
		}

		if (screen instanceof EpgSingleFragment) {
			ProfilePreferences prefs = ProfilePreferences.initialize(getHostActivity());
			String key = prefs.resolveKey("use_cardview");
			checkCards.setChecked(prefs.getPrefs().getBoolean(key, false));
			// Card view is loaded for the single screen, but hideAdvanced can hide the box.
			checkCards.setVisibility(hideAdvanced ? View.GONE : View.VISIBLE);
		} else {
			checkCards.setVisibility(View.GONE);
		}

		// The timeline shows font, row height and picon background, hides the column-width row,
		// and uses hideAdvanced for the timer line and the event popup.
		if (screen instanceof EpgTimelineFragment) {

			eventPopupSpinner.setSelection(ProfilePreferences.initialize(getHostActivity()).getIntegerPref("eventpopup_click", 1));

			// This read goes through getInstance().getIntPref, unlike the neighbouring
			// initialize(...).getIntegerPref calls; the eventpopup read just above has already
			// called initialize. The default font is 8 on legacy versions and 2 otherwise, so with
			// nothing stored the spinner lands on position 10 or 4.
			timelineFontSpinner.setSelection(ProfilePreferences.getInstance().getIntPref("timeline_font", AppSettings.getInstanceWithContext(getHostActivity()).isLegacyVersion() ? 8 : 2) + 2);
			// Legacy default 0 gives position 1, otherwise default 1 gives position 2, mirroring
			// the minus-1 on save.
			timelineRowHeightSpinner.setSelection(ProfilePreferences.initialize(getHostActivity()).getIntegerPref("timeline_height", AppSettings.getInstanceWithContext(getHostActivity()).isLegacyVersion() ? 0 : 1) + 1);
			timelineBackgroundSpinner.setSelection(ProfilePreferences.initialize(getHostActivity()).getIntegerPref("picon_background_timeline", 0));

			ProfilePreferences prefs = ProfilePreferences.initialize(getHostActivity());
			boolean legacyVersion = AppSettings.getInstanceWithContext(getHostActivity()).isLegacyVersion();
			String key = prefs.resolveKey("timeline_desc");
			// The description default follows the legacy flag, so legacy installs start with
			// descriptions shown.
			check5.setChecked(prefs.getPrefs().getBoolean(key, legacyVersion));
			prefs = ProfilePreferences.initialize(getHostActivity());
			key = prefs.resolveKey("check_show_timerline");
			check5e2.setChecked(prefs.getPrefs().getBoolean(key, false));
			prefs = ProfilePreferences.initialize(getHostActivity());
			key = prefs.resolveKey("check_show_dayselection_timeline");
			check5b.setChecked(prefs.getPrefs().getBoolean(key, true));
			prefs = ProfilePreferences.initialize(getHostActivity());
			key = prefs.resolveKey("check_show_fab");
			check5d2.setChecked(prefs.getPrefs().getBoolean(key, true));

			check5.setVisibility(View.VISIBLE);
			// Only the timer line box depends on hideAdvanced; the description and day selector
			// boxes are always shown on the timeline.
			check5e2.setVisibility(hideAdvanced ? View.GONE : View.VISIBLE);
			check5b.setVisibility(View.VISIBLE);

			rowTimelineFont.setVisibility(View.VISIBLE);
			rowTimelineRowHeight.setVisibility(View.VISIBLE);
			rowPiconBackgroundTimeline.setVisibility(View.VISIBLE);

			rowTimelineFont2.setVisibility(View.VISIBLE);
			rowTimelineRowHeight2.setVisibility(View.VISIBLE);
			rowPiconBackgroundTimeline2.setVisibility(View.VISIBLE);

			// Column width applies only to the magazine, so the timeline hides both of its rows.
			rowTimelineRowWidth.setVisibility(View.GONE);
			rowTimelineRowWidth2.setVisibility(View.GONE);

			eventPopupSpinner.setVisibility(hideAdvanced ? View.GONE : View.VISIBLE);
			rowTimelineEventPopup.setVisibility(hideAdvanced ? View.GONE : View.VISIBLE);
			rowEventPopup.setVisibility(hideAdvanced ? View.GONE : View.VISIBLE);
		} else if (screen instanceof EpgMagazineFragment) {

			eventPopupSpinner.setSelection(ProfilePreferences.initialize(getHostActivity()).getIntegerPref("eventpopup_click", 1));
			// The font shares the timeline's plus-2 offset, but height and width below are set
			// from the raw stored value with default 1, because the OK handler saves them without
			// an offset.
			timelineFontSpinner.setSelection(ProfilePreferences.getInstance().getIntPref("magazine_font", AppSettings.getInstanceWithContext(getHostActivity()).isLegacyVersion() ? 8 : 2) + 2);
			timelineRowHeightSpinner.setSelection(ProfilePreferences.initialize(getHostActivity()).getIntegerPref("magazine_height", 1));
			timelineRowWidthSpinner.setSelection(ProfilePreferences.initialize(getHostActivity()).getIntegerPref("magazine_width", 1));
			timelineBackgroundSpinner.setSelection(ProfilePreferences.initialize(getHostActivity()).getIntegerPref("picon_background_magazine", 0));

			ProfilePreferences prefs = ProfilePreferences.initialize(getHostActivity());
			String key = prefs.resolveKey("check_show_dayselection_magazine");
			// Day selection has its own magazine key with default true, while the FAB key below is
			// shared with the timeline.
			check5b.setChecked(prefs.getPrefs().getBoolean(key, true));
			prefs = ProfilePreferences.initialize(getHostActivity());
			key = prefs.resolveKey("check_show_fab");
			check5d2.setChecked(prefs.getPrefs().getBoolean(key, true));

			// The magazine hides the description and timer line boxes, and the OK handler does not
			// save their keys for this screen.
			check5.setVisibility(View.GONE);
			check5b.setVisibility(View.VISIBLE);
			check5e2.setVisibility(View.GONE);

			rowTimelineFont.setVisibility(View.VISIBLE);
			rowTimelineRowHeight.setVisibility(View.VISIBLE);
			rowPiconBackgroundTimeline.setVisibility(View.VISIBLE);

			rowTimelineFont2.setVisibility(View.VISIBLE);
			rowTimelineRowHeight2.setVisibility(View.VISIBLE);
			rowPiconBackgroundTimeline2.setVisibility(View.VISIBLE);

			rowTimelineRowWidth.setVisibility(View.VISIBLE);
			rowTimelineRowWidth2.setVisibility(View.VISIBLE);

			// Unlike the timeline, the magazine shows the event popup row regardless of
			// hideAdvanced.
			eventPopupSpinner.setVisibility(View.VISIBLE);
			rowTimelineEventPopup.setVisibility(View.VISIBLE);
			rowEventPopup.setVisibility(View.VISIBLE);

		} else {
			// Every other screen hides the timeline and magazine controls; the OK handler writes
			// none of these keys for them.
			check5.setVisibility(View.GONE);
			check5b.setVisibility(View.GONE);
			check5d2.setVisibility(View.GONE);
			check5e2.setVisibility(View.GONE);
			rowTimelineFont.setVisibility(View.GONE);
			rowTimelineRowHeight.setVisibility(View.GONE);
			rowPiconBackgroundTimeline.setVisibility(View.GONE);

			rowTimelineFont2.setVisibility(View.GONE);
			rowTimelineRowHeight2.setVisibility(View.GONE);
			rowPiconBackgroundTimeline2.setVisibility(View.GONE);

			rowTimelineRowWidth.setVisibility(View.GONE);
			rowTimelineRowWidth2.setVisibility(View.GONE);

			eventPopupSpinner.setVisibility(View.GONE);
			rowTimelineEventPopup.setVisibility(View.GONE);
			rowEventPopup.setVisibility(View.VISIBLE);
		}
		// Returned unshown; the fragment machinery displays it, with the visibility and values
		// already applied above.
		return dialog;
	}
}

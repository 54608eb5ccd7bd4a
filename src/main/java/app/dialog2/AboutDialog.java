/*
 * Builds the about dialog from an inflated layout and fills in the version, last and next
 * auto-update times and the active profile. Rows are shown or hidden according to AppSettings
 * flags. Tapping the version five times turns on extended logging, and tapping the last-update
 * time opens a status alert built from profile preferences. Of the three buttons, OK only closes
 * the dialog, the changelog button works only when the host is a MainActivity, and the licenses
 * button collects notices (partly chosen by AppSettings.alarmsDisabled) and shows them through
 * LicensesDialog.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;
import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.BSD3ClauseLicense;
import de.psdev.licensesdialog.licenses.GnuLesserGeneralPublicLicense21;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

import java.text.ParseException;

import app.billing.MainActivity;
import app.billing.ProfilePreferences;
import app.database.DatabaseHelper;
import app.dialogs.ChangelogDialog;
import app.enigma2.AppSettings;
import org.apache.commons.lang3.time.DateUtils;

public class AboutDialog extends ActivityDialogFragment {

	/**
	 * Static, so the count is shared by all instances, but onCreateDialog resets it to 0 so that
	 * only taps within the current showing count.
	 */
	public static int					debugClickCount	= 0;
	/**
	 * Only read when the second version line is filled in and AppSettings.alarmsDisabled is set;
	 * it is never assigned in this class, so the default false shows the bare CPU ABI.
	 */
	public boolean						premium;

	public AboutDialog() {
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// A null root is fine here because the view is handed to the AlertDialog builder rather
		// than attached to a parent.
		final LayoutInflater inflater = LayoutInflater.from(getHostActivity());
		final View view = inflater.inflate(R.layout.fragment_dialog_about, null);

		final TextView textViewLastUpdate = (TextView) view.findViewById(R.id.textViewLastUpdate);
		final TextView textViewNextUpdate = (TextView) view.findViewById(R.id.textViewNextUpdate);
		final TextView textViewActiveProfile = (TextView) view.findViewById(R.id.textViewActiveProfile);
		final TextView textViewVersion = (TextView) view.findViewById(R.id.textViewVersion);
		final TextView textViewVersion2 = (TextView) view.findViewById(R.id.textViewVersion2);

		// Version
		try {
			// Gives e.g. "2.1 (45)". Any exception in this block, such as a failed package lookup,
			// leaves the version fields empty and skips setting up the tap listener.
			final String versionName = getHostActivity().getPackageManager().getPackageInfo(getHostActivity().getPackageName(), 0).versionName + " ("
					+ getHostActivity().getPackageManager().getPackageInfo(getHostActivity().getPackageName(), 0).versionCode + ")";
			if (AppSettings.alarmsDisabled) {
				textViewVersion2.setText(premium ? "Premium (" + Build.CPU_ABI + ")" : Build.CPU_ABI);
			}
			textViewVersion.setText(versionName);

			// The tableRowTitle33 row is hidden while the DVB player is active or the settings
			// report busy.
			if (AppSettings.dvbPlayerActive || AppSettings.getInstance(getHostActivity()).isBusy()) {
				view.findViewById(R.id.tableRowTitle33).setVisibility(View.GONE);
			}

			debugClickCount = 0;
			textViewVersion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					debugClickCount++;
					// Uses >= rather than ==, so the fifth tap and every later one sets extended
					// logging again and shows the toast again.
					if (debugClickCount >= 5) {
						AppSettings.setExtendedLogging(true, getHostActivity());
						// A failing toast is swallowed so that the options menu is still rebuilt
						// to reflect the logging change.
						try {
							Toast.makeText(getHostActivity(), R.string.debug_enabled, Toast.LENGTH_LONG).show();
						} catch (final Exception e) {

						}
						getHostActivity().invalidateOptionsMenu();
					}
				}
			});

		} catch (final Exception e) {
		}

		// The update rows are always hidden for the legacy version; otherwise they are hidden only
		// when alarms are disabled.
		if (!AppSettings.getInstance(getHostActivity()).isLegacyVersion()) {
			if (AppSettings.alarmsDisabled) {
				view.findViewById(R.id.tableRowLastUpdate).setVisibility(View.GONE);
				view.findViewById(R.id.tableRowNextUpdate).setVisibility(View.GONE);
			}
		} else {
			view.findViewById(R.id.tableRowLastUpdate).setVisibility(View.GONE);
			view.findViewById(R.id.tableRowNextUpdate).setVisibility(View.GONE);
		}

		// The alert shows three lines (start, end, status) read from profile preferences, each
		// falling back to the "unknown" string.
		textViewLastUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstance(getHostActivity()).getAlertDialogTheme());
				builder.setTitle(getHostActivity().getString(R.string.update_last_status));

				final StringBuilder sb = new StringBuilder();
				sb.append(getHostActivity().getString(R.string.update_last_start) + ": " + ProfilePreferences.initialize(getHostActivity()).getStringPref("updateStatusStart", getHostActivity().getString(R.string.unknown)) + "\n"
						+ getHostActivity().getString(R.string.update_last_end) + ": " + ProfilePreferences.initialize(getHostActivity()).getStringPref("updateStatusEnd", getHostActivity().getString(R.string.unknown)) + "\n"
						+ getHostActivity().getString(R.string.update_last_status) + ": "
						+ ProfilePreferences.initialize(getHostActivity()).getStringPref("updateStatus", getHostActivity().getString(R.string.unknown)));

				final String updateError = ProfilePreferences.initialize(getHostActivity()).getStringPref("updateError", "");
				// The error line is appended only when updateError holds text, so an empty default
				// adds nothing.
				if (updateError != null && updateError.length() > 0) {
					sb.append("\n");
					sb.append("Error: " + updateError);
				}

				String text = sb.toString();
				builder.setMessage(text);
				builder.setPositiveButton(R.string.close, null);
				builder.create().show();

			}
		});

		// These defaults are set before parsing, so a missing or unparsable preference leaves
		// "unknown" for the last update and "disabled" for the next one.
		textViewLastUpdate.setText(R.string.unknown);
		textViewNextUpdate.setText(R.string.disabled);

		String lastUpdate = ProfilePreferences.initialize(getHostActivity()).getStringPref("last_autoupdate", "");
		String nextUpdate = ProfilePreferences.initialize(getHostActivity()).getStringPref("next_autoupdate", "");

		if (lastUpdate != null && lastUpdate.length() > 0) {
			try {
				// The stored value is parsed with DatabaseHelper's date-time pattern and
				// reformatted as day-month-time. It is underlined because this text view is
				// clickable, and a ParseException leaves the default in place.
				textViewLastUpdate.setText(Html.fromHtml("<u>" + DatabaseHelper.getDayMonthTimeFormat().format(DateUtils.parseDate(lastUpdate, DatabaseHelper.getDateTimeFormat().getPattern())) + "</u>"));
			} catch (final ParseException nfe) {
			}
		}

		if (nextUpdate != null && nextUpdate.length() > 0) {
			try {
				textViewNextUpdate.setText(DatabaseHelper.getDayMonthTimeFormat().format(DateUtils.parseDate(nextUpdate, DatabaseHelper.getDateTimeFormat().getPattern())));
			} catch (final ParseException nfe) {
			}
		}

		// When the active marker is enabled, "offline" is shown instead of the profile name.
		if (ProfilePreferences.initialize(getHostActivity()).activeMarkerEnabled) {
			textViewActiveProfile.setText(R.string.offline);
		} else {
			textViewActiveProfile.setText(ProfilePreferences.initialize(getHostActivity()).getActiveProfileName());
		}

		final TableRow tableRowBuy1 = (TableRow) view.findViewById(R.id.tableRowBuy1);
		final TableRow tableRowBuy2 = (TableRow) view.findViewById(R.id.tableRowBuy2);

		// Both buy rows are shown only when isVersionOne() is true.
		if (AppSettings.getInstance(getHostActivity()).isVersionOne()) {
			tableRowBuy1.setVisibility(View.VISIBLE);
			tableRowBuy2.setVisibility(View.VISIBLE);
		} else {
			tableRowBuy1.setVisibility(View.GONE);
			tableRowBuy2.setVisibility(View.GONE);
		}

		final ImageButton imageButtonBuy = (ImageButton) view.findViewById(R.id.imageButtonBuy);
		imageButtonBuy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppSettings.getInstance(getHostActivity()).openPremiumLink(getHostActivity());
			}
		});

		// The positive button has a null listener, so OK just closes the dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstance(getHostActivity()).getAlertDialogTheme()).setTitle(getSafeResources().getString(R.string.app_name)).setView(view)
				.setCancelable(true).setPositiveButton(R.string.ok, null);

		builder.setNegativeButton(R.string.changelog_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// ChangelogDialog needs a MainActivity, so for any other host this button only
				// closes the dialog.
				if (getHostActivity() instanceof MainActivity) {
					new ChangelogDialog(getHostActivity()).createDialog((MainActivity) getHostActivity(), false).show();
				}
			}
		});

		builder.setNeutralButton(R.string.licenses_short, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				Notices notices = new Notices();

				Notice n1 = new Notice("Apache Commons Lang", "", "Copyright 2001-2016 The Apache Software Foundation", new ApacheSoftwareLicense20());
				notices.addNotice(n1);
				Notice n2 = new Notice("Apache Commons Net", "", "Copyright 2001-2016 The Apache Software Foundation", new ApacheSoftwareLicense20());
				notices.addNotice(n2);
				Notice n4 = new Notice("ViewPagerIndicator", "", "Copyright (C) 2011 Alex Sample Copyright (C) 2011 Chris Example", new ApacheSoftwareLicense20());
				notices.addNotice(n4);
				Notice n5 = new Notice("material-intro", "", "Copyright 2016 Dana Placeholder", new ApacheSoftwareLicense20());
				notices.addNotice(n5);
				Notice n6 = new Notice("FloatingActionButton", "", "Copyright 2015 Evan Demo", new ApacheSoftwareLicense20());
				notices.addNotice(n6);
				Notice n7 = new Notice("FloatingActionButton", "", "Copyright (C) 2014 Frank Testcase", new ApacheSoftwareLicense20());
				notices.addNotice(n7);
				Notice n9 = new Notice("MemorizingTrustManager", "", "Copyright (c) 2010 Gale Mockname <gale@mail.example>", new MITLicense());
				notices.addNotice(n9);

				// The flag picks between two sets of notices. The codec and player libraries are
				// listed when alarms are disabled; otherwise the scroll, SSH, chart and colour
				// libraries are listed.
				if (AppSettings.alarmsDisabled) {
					Notice n10 = new Notice("libVLC", "https://wiki.videolan.org/LibVLC/", "Copyright \u00a9 2016 VLC authors, VideoLAN and VideoLabs", new GnuLesserGeneralPublicLicense21());
					notices.addNotice(n10);

					Notice libavcodec = new Notice("FFmpeg", "https://www.ffmpeg.org/", "", new GnuLesserGeneralPublicLicense21());
					notices.addNotice(libavcodec);

					Notice opus = new Notice("opus", "https://www.opus-codec.org/", "", new BSD3ClauseLicense());
					notices.addNotice(opus);

					Notice mpg123 = new Notice("mpeg123", "http://www.mpg123.de/", "", new GnuLesserGeneralPublicLicense21());
					notices.addNotice(mpg123);

					Notice standOut = new Notice("Standout", "", "Copyright 2012 by Harper Fictive", new MITLicense());
					notices.addNotice(standOut);

					Notice croller = new Notice("Croller", "", "Copyright 2016-17 Ivy Fakename", new MITLicense());
					notices.addNotice(croller);

				} else {
					Notice n0 = new Notice("ParallaxScroll", "", "Copyright (c) 2014 Jordan Sampleton", new MITLicense());
					notices.addNotice(n0);

					// JSch has no predefined license type, so JschLicenseNotice supplies its text
					// from a raw resource.
					Notice jsch = new Notice("JCraft JSch", "", "", new JschLicenseNotice(AboutDialog.this));
					notices.addNotice(jsch);

					Notice mpa = new Notice("MPAndroidChart", "", "Copyright 2016 Kim Dummy", new ApacheSoftwareLicense20());
					notices.addNotice(mpa);

					Notice spectrum = new Notice("Spectrum", "", "Copyright (c) 2016 The Blue Alliance", new MITLicense());
					notices.addNotice(spectrum);
				}

				// The notices from here on are added in both cases.
				Notice barebones = new Notice("bare-bones-digest", "", "Copyright (c) 2015, 2016, 2017 Lee Invented", new MITLicense());
				notices.addNotice(barebones);

				Notice treeview = new Notice("AndroidTreeView", "", "Morgan Madeup", new ApacheSoftwareLicense20());
				notices.addNotice(treeview);

				Notice material = new Notice("Material Design Icons", "", "Google", new ApacheSoftwareLicense20());
				notices.addNotice(material);

				Context context = getHostActivity();
				final String title = context.getString(R.string.notices_title);
				final String close = context.getString(R.string.notices_close);
				final String defaultStyle = context.getString(R.string.notices_default_style);
				// Renders the collected notices, with their full texts and the dialog's own notice,
				// using the default style resource.
				new LicensesDialog.Builder(context).setNotices(notices).setTitle(title).setCloseText(close)
						.setNoticesCssStyle(defaultStyle).setShowFullLicenseText(true).setIncludeOwnLicense(true).build().show();
			}
		});

		// The fragment shows the dialog returned here.
		return builder.create();
	}

}

/*
 * Describes the JSch license to LicensesDialog by reading its text from the raw jsch_license
 * resource, with an empty version and URL.
 */
package app.dialog2;

import android.content.Context;

import de.psdev.licensesdialog.licenses.License;
import de.zenrotec.tvh.player.R;

public class JschLicenseNotice extends License {

	public JschLicenseNotice(AboutDialog aboutDialog) {

	}

	@Override
	public String getName() {
		return "JSch License";
	}

	@Override
	public String readSummaryTextFromResources(Context context) {
		// The summary and the full text both come from the same resource.
		return getContent(context, R.raw.jsch_license);
	}

	@Override
	public String readFullTextFromResources(Context context) {
		return getContent(context, R.raw.jsch_license);
	}

	@Override
	public String getVersion() {
		return "";
	}

	@Override
	public String getUrl() {
		return "";
	}

}

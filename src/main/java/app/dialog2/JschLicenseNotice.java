package app.dialog2;

import android.content.Context;

import de.zenrotec.tvh.player.R;

/**
 * License notice whose short and full text both come from the jsch_license raw resource.
 */
public class JschLicenseNotice extends f.d.a.h.d_2 {

	public JschLicenseNotice(AboutDialog aboutDialog) {

	}

	@Override
	public String b(Context context) {
		return a(context, R.raw.jsch_license);
	}

	@Override
	public String c(Context context) {
		return a(context, R.raw.jsch_license);
	}

}

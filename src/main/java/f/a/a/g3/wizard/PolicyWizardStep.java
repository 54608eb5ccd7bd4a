/*
 * Data-policy page of the wizard: it shows the policy HTML in a WebView above a checkbox the user
 * must tick to leave the page. onViewReady renders the text and restores the checkbox from the
 * stored acceptance, and allowsBack saves the checkbox state and, when unticked, shows a dialog
 * and refuses. allowsBack reads the checkbox through rootView, which only onViewReady sets, so the
 * view must be ready before navigation is checked.
 */
package f.a.a.g3.wizard;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.ui.base.BaseFragment;

import de.zenrotec.tvh.player.R;

import java.io.IOException;

public class PolicyWizardStep extends BaseFragment
{
	public static final int DEFAULT_ID = 0;

	public View rootView;

	@Override
	public void clearState()
	{
		// Resetting the page fires a PURCHASE_REQUESTED property change with a null value.
		AppSettings.getInstanceWithContext(getWizardActivity()).firePropertyChange("PURCHASE_REQUESTED", null);
	}

	@Override
	public boolean allowsBack()
	{
		CheckBox checkBoxWizardPolicy = (CheckBox) rootView.findViewById(R.id.checkBoxWizardDataPolicy);
		// Acceptance is saved on every attempt, ticked or not, so unticking after an earlier
		// acceptance withdraws it.
		AppSettings.getInstanceWithContext(getWizardActivity()).setDataPolicyAccepted(getWizardActivity(), checkBoxWizardPolicy.isChecked());

		if (!checkBoxWizardPolicy.isChecked())
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getWizardActivity(),
					androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
			alertDialogBuilder.setTitle(R.string.need_datapolicy_title);
			alertDialogBuilder.setMessage(R.string.need_datapolicy_msg);
			alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					// close dialog
				}
			});

			// Any failure while showing the dialog is ignored, and the method still returns false.
			try
			{
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
			catch (Exception e)
			{
			}
		}

		return checkBoxWizardPolicy.isChecked();
	}

	@Override
	public boolean allowsSwipe()
	{
		return true;
	}

	@Override
	public void onViewReady(View view)
	{
		rootView = view;

		WebView webView = (WebView) view.findViewById(R.id.webviewpolicy);
		// The wizard background color is resolved from resources so the WebView matches the page.
		int primCol = AppSettings.getInstanceWithContext(getWizardActivity()).resolveColor(R.color.colorWizardBackground, getWizardActivityOrNew());
		webView.setBackgroundColor(primCol);

		try
		{
			boolean nightMode = AppSettings.dvbPlayerActive || AppSettings.alarmsDisabled;
			// HTML is read from the raw datapolicy resource with fixed inline styling and the
			// result of shouldShowPolicy; on an IOException nothing is loaded and the WebView
			// stays empty.
			webView.loadDataWithBaseURL(
					null,
					AppSettings.getInstanceWithContext(getWizardActivity()).readLicenseHtml(getWizardActivity(), R.raw.datapolicy,
							"background-color:" + "#2d5b81" + ";color:#ffffff",
							shouldShowPolicy()), "text/html", "utf-8", null);
		}
		catch (IOException e)
		{
		}

		CheckBox checkBoxWizardPolicy = (CheckBox) view.findViewById(R.id.checkBoxWizardDataPolicy);
		// Restores the stored choice, so coming back to the page shows the earlier acceptance.
		checkBoxWizardPolicy.setChecked(AppSettings.getInstanceWithContext(getWizardActivity()).isDataPolicyAccepted(getWizardActivity()));
	}

	/**
	 * Returns true as soon as one of four stored boolean preferences is true, checked in order;
	 * each key string goes through resolveKey first, and a missing preference counts as false.
	 */
	public final boolean shouldShowPolicy()
	{
		ProfilePreferences prefs = ProfilePreferences.initialize(null);
		String key = prefs.resolveKey("134E6916225CB52D17A88B9D2C58AF65CC773271B44BB895A3F286FADD8A40611F60EB6278802A19880BBD421E440BB9");
		if (prefs.getPrefs().getBoolean(key, false))
			return true;

		prefs = ProfilePreferences.initialize(null);
		key = prefs.resolveKey("774E6916225CB52D17A77B9D2C58AF65CC773271B44BB895A3F286FADD8A40611F60EB6278802A19880BBD421E440BBC");
		if (prefs.getPrefs().getBoolean(key, false))
			return true;

		prefs = ProfilePreferences.initialize(null);
		key = prefs.resolveKey("564E6916225CB52D17A77B9D2C58AF65CC773271B44BB895A3F286FADD8A40611F60EB6278802A19880BBD421E440BB9");
		if (prefs.getPrefs().getBoolean(key, false))
			return true;

		prefs = ProfilePreferences.initialize(null);
		key = prefs.resolveKey("777E6916225CB52D17A77B9D2C58AF65CC773271B44BB895A3F286FADD8A40611F60EB6278802A19880BBD421E440BBC");
		if (prefs.getPrefs().getBoolean(key, false))
			return true;

		return false;
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.wizard_01_datapolicy;
	}

}

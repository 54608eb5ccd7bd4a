/*
 * An upsell dialog whose buy image and buy-now button open the premium store link. When
 * showInstallOption is true, the same layout switches to an install message, hides five text rows,
 * and swaps the buy-later button for a support action. That action queues a contact task and then
 * opens a fresh, non-cancelable PremiumDialog. showInstallOption starts false and is read only in
 * onCreateDialog, so refreshInstallState must run before the dialog is shown. The follow-up
 * dialogs are new instances that receive the host activity directly and recompute their own
 * install state.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.enigma2.AppSettings;
import app.task.ContactTask;
import app.task.Task;
import app.task.TaskManager;
import de.zenrotec.tvh.player.R;

public class PremiumDialog extends ActivityDialogFragment
{
	/**
	 * The link comes from a string resource. If starting the activity throws, for example because
	 * no app handles the URI, a fixed web link is tried only when settings report an Amazon build;
	 * otherwise the failure is silent. The fallback launch itself sits outside any try.
	 */
	public static void openPremiumLink(PremiumDialog fragment)
	{
		String premiumAppLink = fragment.getResources().getString(R.string.premium_link);

		try
		{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(premiumAppLink));
			fragment.getHostActivity().startActivity(i);
		}
		catch (Exception e)
		{
			if (AppSettings.getInstanceWithContext(fragment.getHostActivity()).isAmazon())
			{
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.de/dp/B00EQX8LDU"));
				fragment.getHostActivity().startActivity(intent);
			}
		}
	}


	public PremiumDialog()
	{
		super();
	}


	public boolean showInstallOption = false;

	/**
	 * Debug builds get false and all other builds get true. Only the field changes here; the
	 * dialog reads it when it is next created.
	 */
	public void refreshInstallState()
	{
		if (AppSettings.getInstance().isDebugBuild)
			showInstallOption = false;
		else
			showInstallOption = true;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View v = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_premium, null);

		ImageView imageViewBuy = (ImageView) v.findViewById(R.id.imageViewBuy);

		// The image opens the same link as the buy-now button, but it never opens the follow-up
		// dialog.
		imageViewBuy.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View paramView)
			{
				openPremiumLink(PremiumDialog.this);
			}
		});

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme()).setTitle(R.string.premium_available_title)
		                                                                                                                                                      .setView(v)
		                                                                                                                                                      .setCancelable(true)
		                                                                                                                                                      .setPositiveButton(R.string.buy_now, new DialogInterface.OnClickListener()
		                                                                                                                                                      {

			                                                                                                                                                      public void onClick(DialogInterface dialog, int id)
			                                                                                                                                                      {
				                                                                                                                                                      openPremiumLink(PremiumDialog.this);

				                                                                                                                                                      // The follow-up dialog opens only when the install
				                                                                                                                                                      // option is on, after the store link has already
				                                                                                                                                                      // been launched.
				                                                                                                                                                      if (showInstallOption)
				                                                                                                                                                      {
					                                                                                                                                                      PremiumDialog buyDialog = new PremiumDialog();
					                                                                                                                                                      // The new instance gets the same host activity
					                                                                                                                                                      // assigned directly before it is shown.
					                                                                                                                                                      buyDialog.hostActivity = getHostActivity();

					                                                                                                                                                      buyDialog.refreshInstallState();

					                                                                                                                                                      try
					                                                                                                                                                      {
						                                                                                                                                                      // Errors from show, such as a fragment manager that
						                                                                                                                                                      // has already saved its state, are swallowed, so the
						                                                                                                                                                      // follow-up dialog just does not appear.
						                                                                                                                                                      buyDialog.show(getFragmentManager(), "fragment_buy_dialog");
					                                                                                                                                                      }
					                                                                                                                                                      catch (Exception e)
					                                                                                                                                                      {
						                                                                                                                                                      // Ignore
					                                                                                                                                                      }
				                                                                                                                                                      }
			                                                                                                                                                      }
		                                                                                                                                                      }).setNegativeButton(R.string.buy_later, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});


		// This block runs after the buy-later button was set, so its setNegativeButton replaces
		// that button with the support action.
		if (showInstallOption)
		{
			TextView installMessage = (TextView) v.findViewById(R.id.textView2);

			installMessage.setText(R.string.install_msg);

			// Hide other messages and buy button
			v.findViewById(R.id.textView3).setVisibility(View.GONE);
			v.findViewById(R.id.textView4).setVisibility(View.GONE);
			v.findViewById(R.id.textView5).setVisibility(View.GONE);
			v.findViewById(R.id.textView6).setVisibility(View.GONE);
			v.findViewById(R.id.textView7).setVisibility(View.GONE);

			builder.setNegativeButton(R.string.menu_support, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// The installer starts empty and is appended to. If the lookup throws, it
					// stays empty. If the lookup returns null, string concatenation turns it into
					// the text "null".
					String installer = "";

					try
					{
						installer += getHostActivity().getApplication().getPackageManager().getInstallerPackageName(
								getHostActivity().getApplication().getPackageName());
					}
					catch (Exception e)
					{
					}

					// The installer string appears both inside the subject text and as a separate
					// argument, for example "dream EPG Premium (" + "" + ")" when the lookup
					// failed.
					TaskManager.getInstance(getHostActivity()).addTask(new ContactTask("Contact", Task.Priority.NORMAL_BEFORE, "dream EPG Premium (" + installer + ")", installer, PremiumDialog.this.getHostActivity()));

					PremiumDialog buyDialog = new PremiumDialog();
					buyDialog.hostActivity = getHostActivity();

					buyDialog.refreshInstallState();

					try
					{
						// Unlike the buy-now follow-up, this one cannot be closed with back or an
						// outside tap, only through its own buttons.
						buyDialog.setCancelable(false);

						buyDialog.show(getFragmentManager(), "fragment_buy_dialog");
					}
					catch (Exception e)
					{
						// Ignore
					}
				}
			});
		}

		// Create the AlertDialog object and return it
		return builder.create();
	}
}

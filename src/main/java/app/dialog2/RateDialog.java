/*
 * Asks the user for a star rating. On save, a rating of 4 or more opens a follow-up that offers to
 * open a store page, and a lower rating opens one that offers to queue a contact task. The rating
 * dialog is cancelled after either follow-up is shown, and the follow-up stays open as a separate
 * dialog.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.task.ContactTask;
import app.task.Task;
import app.task.TaskManager;
import de.zenrotec.tvh.player.R;

public class RateDialog extends ActivityDialogFragment
{
	public RateDialog()
	{
		super();
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View v = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_rate, null);

		final RatingBar ratingBar = v.findViewById(R.id.ratingBar);

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme()).setTitle(R.string.rate_title)
		                                                                                                                                                      .setView(v)
		                                                                                                                                                      .setCancelable(true).setNegativeButton(getHostActivity().getString(R.string.rating_no), null).setPositiveButton(R.string.rating_save, new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int id)
					{
						// getRating returns a float, so 4.0 and 4.5 take the store branch while
						// 3.5 takes the feedback branch.
						if (ratingBar.getRating() >= 4)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme());

							builder.setTitle(R.string.rate_title);
							builder.setMessage(R.string.rate_store);

							builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									String premiumAppLink = getHostActivity().getResources().getString(R.string.premium_link);
									ProfilePreferences prefsRating = ProfilePreferences.initialize(getHostActivity());
									// The store link defaults to the premium link. It switches to
									// the free link only when the resolved "demo_installed" flag
									// is true and the build is neither Amazon nor Huawei. A
									// missing key reads as false.
									String demoInstalledKey = prefsRating.resolveKey("demo_installed");
									boolean fullVersionInstalled = prefsRating.getPrefs().getBoolean(demoInstalledKey, false);

									if (fullVersionInstalled && !AppSettings.getInstanceWithContext(getHostActivity()).isAmazon()
											&& !AppSettings.getInstanceWithContext(getHostActivity()).isHuawei())
									{
										premiumAppLink = getHostActivity().getResources().getString(R.string.free_link);
									}

									// A failed launch, such as no app handling the URI, is ignored
									// and the dialog just closes.
									try
									{
										final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(premiumAppLink));
										getHostActivity().startActivity(i);
									}
									catch (Exception e)
									{
									}
								}
							});
							builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
							{

								public void onClick(DialogInterface dialog, int id)
								{
								}
							});

							builder.create().show();
						}
						else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme());

							builder.setTitle(R.string.rate_title);
							builder.setMessage(R.string.rate_optimize);

							builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									TaskManager.getInstance(getHostActivity()).addTask(new ContactTask("Contact", Task.Priority.NORMAL_BEFORE, "App rating", null, getHostActivity()));
								}
							});
							builder.setNegativeButton(R.string.no, null);

							AlertDialog dialog2 = builder.create();

							try
							{
								// Errors from showing the feedback dialog are swallowed, so the
								// rating dialog is still cancelled afterwards.
								dialog2.show();
							}
							catch (Exception e)
							{
							}
						}

						// This runs after either follow-up has been shown, so only the rating
						// dialog closes.
						dialog.cancel();
					}
				});

		return builder.create();
	}
}

/*
 * Screen for sending a text message to the receiver. The send button reads the message text, the
 * spinner's type and a duration, then queues a MessageSendTask with the TaskManager. For type 0 on
 * OpenWebif it also shows a progress dialog and starts SendMessageTask. That task waits off the UI
 * thread, polls web/messageanswer, and shows the answer (yes, no or timeout) in an alert dialog.
 * The fragment lists no programme events.
 */
package app.messages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.task.MessageSendTask;
import app.task.Task;
import app.task.TaskManager;
import app.dialog.DreamFragment;
import app.data.ServerInfo;
import app.data.Program;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.enigma.parser.StateHandler;
import app.enigma.parser.StateInfo;

import java.util.ArrayList;
import java.util.List;

public class MessagesFragment extends DreamFragment {
	public View rootView;

	@Override
	public String getTitle() {
		return mainActivity.getString(R.string.actionbar_message);
	}

	@Override
	public void refreshActionBar() {
	}

	@Override
	public void refreshData() {
	}

	@Override
	public View getContentView() {
		return rootView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_control_messages, container, false);

		// Spinner Drop down elements
		final Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner_sms_type);
		// Preselects the second spinner entry, so the type is 1 unless the user picks another.
		spinner.setSelection(1);
		final EditText editTextDuration = (EditText) rootView.findViewById(R.id.editTextDuration);
		final EditText editTextMessage = (EditText) rootView.findViewById(R.id.editTextDescription);

		Button buttonSendMessage = (Button) rootView.findViewById(R.id.buttonSendMessage);
		buttonSendMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Kept when the duration field is empty or not a number, so "" or "abc" both leave
				// 10 seconds.
				int duration = 10;
				try {
					duration = Integer.valueOf(editTextDuration.getText().toString());
				}
				catch (Exception e) {
					// ignore
				}

				// The spinner position itself is the message type sent to the task and tested
				// below.
				int type = spinner.getSelectedItemPosition();
				TaskManager.getInstance(mainActivity).addTask(
						new MessageSendTask("Send message", Task.Priority.NORMAL, editTextMessage.getText().toString(), type, duration));

				ServerInfo settings = Enigma2Client.getInstance().settings;
				// The poll runs only for type 0 with settings present on OpenWebif (ip holds the "OWIF" version text).
				// onPostExecute closes the progress dialog.
				if (type == 0 && settings != null && settings.ip.toLowerCase().contains("owif"))
					new SendMessageTask(mainActivity, MessagesFragment.this, ProgressDialog.show(mainActivity, mainActivity.getString(R.string.please_wait), mainActivity
							.getString(R.string.waiting_for_answer)), duration).execute();

			}
		});

		return rootView;
	}

	@Override
	public List<Program> getEvents() {
		return new ArrayList<Program>();
	}

	@Override
	public Program getCurrentEvent() {
		return null;
	}

	/**
	 * An inner class, so onPostExecute can use the fragment's mainActivity. The answer passes from
	 * the background thread to onPostExecute through the result field; the Boolean returned is
	 * always null.
	 */
	public class SendMessageTask extends AsyncTask<String, Void, Boolean> {

		public int result;
		public final MessagesFragment fragment;
		public final Activity activity;
		public final DialogInterface dialog;
		public final int seconds;

		public SendMessageTask(Activity context, MessagesFragment fragment, DialogInterface dlg, int seconds) {
			this.fragment = fragment;
			this.activity = context;
			this.dialog = dlg;
			this.seconds = seconds;
		}

		@Override
		public Boolean doInBackground(String... params) {
			// Only called before the client is fetched; its returned settings object is not used
			// here.
			AppSettings.getInstanceWithContext(activity);
			Enigma2Client client = Enigma2Client.getInstance();
			// give the recipient time to answer, then poll the answer
			SystemClock.sleep(seconds * 1000);
			List list = client.requestWithParser("web/messageanswer", new StateHandler("e2simplexmlresult"));
			int answer = 0;
			// Gives -1 unless exactly one StateInfo comes back with state true. Then it gives 1 if
			// its text contains YES in any case, so "Yes" upper-cases to "YES" and gives 1, while
			// "no" stays 0.
			if (list != null && list.size() == 1 && ((StateInfo) list.get(0)).state) {
				if (((StateInfo) list.get(0)).stateText.toUpperCase().contains("YES"))
					answer = 1;
			} else {
				answer = -1;
			}
			result = answer;
			return null;
		}

		@Override
		public void onPostExecute(Boolean nothing_important) {
			dialog.dismiss();
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity, AppSettings.getInstanceWithContext(mainActivity).getAlertDialogTheme());
			dialogBuilder.setTitle(mainActivity.getString(R.string.send_sms_hint));
			// Negative shows the timeout text, 0 no, 1 yes; any other value leaves the message
			// unset.
			if (result < 0)
				dialogBuilder.setMessage(mainActivity.getString(R.string.answer_timeout));
			else if (result == 0)
				dialogBuilder.setMessage(mainActivity.getString(R.string.answer_no));
			else if (result == 1)
				dialogBuilder.setMessage(mainActivity.getString(R.string.answer_yes));

			// A null listener means the button only closes the dialog.
			dialogBuilder.setPositiveButton(R.string.close, null);

			AlertDialog alertDialog = dialogBuilder.create();
			alertDialog.show();
		}
	}
}

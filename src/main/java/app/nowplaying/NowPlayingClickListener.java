/*
 * Opens the detail view for the program captured at construction when its view is clicked, going
 * through the adapter's service controller and activity.
 */
package app.nowplaying;

import android.view.View;

import app.data.Program;

public class NowPlayingClickListener implements View.OnClickListener
{
	public final NowPlayingAdapter adapter;

	public final Program			  recording;

	public NowPlayingClickListener(NowPlayingAdapter adapter, Program r)
	{
		this.adapter = adapter;
		this.recording = r;
	}

	@Override
	public void onClick(View v)
	{
		adapter.serviceController.showDetailView(adapter.activity, recording, null, null, false, false);
	}
}

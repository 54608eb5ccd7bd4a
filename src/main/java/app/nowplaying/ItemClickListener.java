/*
 * Implements the view click callback for now-playing items, built from a NowPlayingAdapter.
 */
package app.nowplaying;

import android.view.View;

public class ItemClickListener implements View.OnClickListener
{

	public ItemClickListener(NowPlayingAdapter adapter)
	{

	}

	@Override
	public void onClick(View v)
	{

	}
}

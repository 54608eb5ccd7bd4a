/*
 * Alternative long-click callback for now-playing items; returning false leaves the press
 * unconsumed.
 */
package app.nowplaying;

import android.view.View;

public class ItemLongClickListenerAlt implements View.OnLongClickListener
{

	public ItemLongClickListenerAlt(NowPlayingAdapter adapter)
	{

	}

	@Override
	public boolean onLongClick(View v)
	{
		return false;
	}
}

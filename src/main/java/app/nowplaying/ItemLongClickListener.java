/*
 * Long-click callback for now-playing items; returning false leaves the long press unconsumed.
 */
package app.nowplaying;

import android.view.View;

public class ItemLongClickListener implements View.OnLongClickListener
{
	public ItemLongClickListener(NowPlayingAdapter adapter)
	{

	}

	@Override
	public boolean onLongClick(View v)
	{
		return false;
	}

}

/*
 * Gives an overlay window the events for its recording reference, read from the shared app
 * database, and names the activity and player classes the window works with.
 */
package de.zenrotec.dreamepg;

import android.database.Cursor;

import overlay.OverlayWindow;

import app.enigma2.AppSettings;

public class VideoWindowPlayer extends OverlayWindow
{

	@Override
  	public Cursor createCursor()
  	{
  		return AppSettings.getInstance(VideoWindowPlayer.this).database.queryEvents(this.recordRef, true, true);
  	}

	@Override
	public Class<?> getActivityClass()
	{
		return PlayerVideoActivity.class;
	}

	@Override
	public Class<?> getPlayerClass()
	{
		return VideoWindowPlayer.class;
	}

}

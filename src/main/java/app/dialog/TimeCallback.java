/*
 * Receives a chosen time together with its numeric request id.
 */
package app.dialog;

import java.util.Date;

public interface TimeCallback {
	public void onTimeChosen(Date date, int requestId);
}

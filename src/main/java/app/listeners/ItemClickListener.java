/*
 * Click handler for one list row: each tap passes the Program it was built with to the owning
 * adapter's openEvent.
 */
package app.listeners;

import android.view.View;

import app.data.Program;

public final class ItemClickListener implements View.OnClickListener {

	public final MovieListAdapter owner;
	public final Program item;

	public ItemClickListener(MovieListAdapter movieListAdapter, Program elm) {
		owner = movieListAdapter;
		item = elm;
	}

	@Override
	public final void onClick(View v) {
		owner.openEvent(item);
	}
}

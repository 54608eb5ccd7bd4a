/*
 * Turns a long press on a bouquet row into a selection toggle. Returning true consumes the press,
 * so the row's click listener does not also fire.
 */
package app.bouquet;

import android.view.View;
import android.view.View.OnLongClickListener;

import app.data.Program;

/**
 * OnLongClick-Listener für BouquetAdapter
 */
public class BouquetLongClickListener implements OnLongClickListener {

	public final Program bouquet;
	public final BouquetAdapter adapter;

	/**
	 * Konstruktor
	 */
	public BouquetLongClickListener(final BouquetAdapter adapter, final Program bouquet) {
		this.adapter = adapter;
		this.bouquet = bouquet;
	}

	@Override
	public boolean onLongClick(final View v) {
		adapter.toggleSelection(v, bouquet);
		return true;
	}

}

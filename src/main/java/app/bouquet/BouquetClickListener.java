/*
 * Handles a tap on a bouquet row. With nothing selected it opens the bouquet's detail view;
 * otherwise it adds or removes the row from the selection, so once a long press has started a
 * selection, taps extend it.
 */
package app.bouquet;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import app.data.Program;

/**
 * OnClick-Listener für BouquetAdapter
 */
public class BouquetClickListener implements OnClickListener {

	public final Program bouquet;
	public final BouquetAdapter adapter;

	/**
	 * Konstruktor
	 */
	public BouquetClickListener(final BouquetAdapter adapter, final Program bouquet) {
		this.adapter = adapter;
		this.bouquet = bouquet;
	}

	@Override
	public void onClick(final View v) {

		// Im "Auswahlmodus" Item markieren
		if (adapter.getEvents().size() == 0) {
			adapter.listener.showDetailView(adapter.activity, bouquet, (ListView) adapter.listView, adapter.query, false, true);
		} else {
			adapter.toggleSelection(v, bouquet);
		}
	}

}

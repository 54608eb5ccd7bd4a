/*
 * Click handler tied to one RecyclerView row that passes the row's current adapter position to
 * BouquetSelectionAdapter.onItemChosen.
 */
package app.bouquet;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class RowClickListener implements View.OnClickListener {
    public final BouquetSelectionAdapter owner;
    public final RecyclerView.ViewHolder holder;

    @Override
    public final void onClick(View view) {
        BouquetSelectionAdapter bouquetSelectionAdapter = this.owner;
        RecyclerView.ViewHolder viewHolder = this.holder;
        bouquetSelectionAdapter.getClass();
        // getClass() throws NullPointerException if owner is null; the position is read at click
        // time and is -1 if the row has left the adapter.
        bouquetSelectionAdapter.onItemChosen(viewHolder.getAdapterPosition());
    }

    public RowClickListener(BouquetSelectionAdapter bouquetSelectionAdapter, RecyclerView.ViewHolder viewHolder) {
        this.owner = bouquetSelectionAdapter;
        this.holder = viewHolder;
    }
}

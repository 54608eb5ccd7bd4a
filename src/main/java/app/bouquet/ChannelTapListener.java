/*
 * Click handler tied to one RecyclerView row that passes the row's current adapter position to
 * ServiceAdapter.selectItem.
 */
package app.bouquet;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ChannelTapListener implements View.OnClickListener {
    public final ServiceAdapter owner;
    public final RecyclerView.ViewHolder holder;

    @Override
    public final void onClick(View view) {
        ServiceAdapter serviceAdapter = this.owner;
        RecyclerView.ViewHolder viewHolder = this.holder;
        serviceAdapter.getClass();
        // The position is read at click time, so it follows moves made since binding; it is -1 if
        // the row has left the adapter.
        serviceAdapter.selectItem(viewHolder.getAdapterPosition());
    }

    public ChannelTapListener(ServiceAdapter serviceAdapter, RecyclerView.ViewHolder viewHolder) {
        this.owner = serviceAdapter;
        this.holder = viewHolder;
    }
}

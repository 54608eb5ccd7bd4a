/*
 * Same forwarding as GenreItemClickListener; the adapter attaches this one to the whole row and
 * the other to the row's text view.
 */
package app.dialog2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class GenreViewClickListener implements View.OnClickListener 
{
	public final RecyclerView.ViewHolder holder;
	public final GenreSelectionAdapter adapter;

	public GenreViewClickListener(GenreSelectionAdapter adapter, RecyclerView.ViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public final void onClick(View v) 
	{
		adapter.onGenreClicked(holder.getAdapterPosition());
	}
}

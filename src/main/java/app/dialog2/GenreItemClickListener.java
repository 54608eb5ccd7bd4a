/*
 * Forwards a click to onGenreClicked with the holder's adapter position read at click time, so the
 * item matches where the row currently sits.
 */
package app.dialog2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class GenreItemClickListener implements View.OnClickListener 
{
	public final RecyclerView.ViewHolder holder;
	public final GenreSelectionAdapter adapter;

	public GenreItemClickListener(GenreSelectionAdapter adapter, RecyclerView.ViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public final void onClick(View v) 
	{
		adapter.onGenreClicked(holder.getAdapterPosition());
	}
}

/*
 * Bundles one recording row's views and the positions of its values in the backing data. Unlike
 * the other row holders, it implements the Marker interface instead of extending MarkedValue, and
 * it has no methods of its own. All fields are public and are written by whatever builds the row.
 */
package app.listeners;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.data.Marker;

/**
 * Row holder of the movie cursor list: the row's views and the cursor's column indices.
 */
public class MovieViewHolder implements Marker {
    public TextView nameLabel;
    public TextView timeLabel;
    public TextView locationLabel;
    public TextView afterLabel;
    public ImageButton logoImage;
    public Button logoButton;
    public ImageButton detailButton;
    public LinearLayout leftLayout;
    public ProgressBar progressBar;

    /**
     * Column fields that are never assigned stay 0, the first column, so each one must be set
     * before the row is read.
     */
    public int titleColumn;
    public int fileColumn;
    public int sizeColumn;
    public int serviceRefColumn;
    public int serviceRefFileColumn;
    public int lengthColumn;
    public int serviceNameColumn;
    public int descriptionColumn;
    public int descriptionExtColumn;
    public int locationColumn;
    public int timeColumn;
    public int coverColumn;
    public int pidColumn;
    public int seenColumn;
    public int tagsColumn;
    public int idColumn;
}

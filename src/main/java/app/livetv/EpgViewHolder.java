/*
 * Caches a live-TV row's views, including a second after-label and a progress bar, together with
 * the positions of current and next event values, so rebinding skips repeated lookups. It is a
 * MarkedValue with public mutable fields and no behaviour.
 */
package app.livetv;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.data.MarkedValue;

/**
 * Row views and cursor column indexes of one EpgEventListAdapter row.
 */
public class EpgViewHolder extends MarkedValue {
    public TextView eventNameLabel;
    public TextView eventTimeLabel;
    public TextView eventAfterLabel;
    public TextView eventAfterLabel2;
    public ImageButton logoImage;
    public Button logoButton;
    public ImageButton timerButton;
    public ImageButton movieButton;
    public ProgressBar progressBar;
    public LinearLayout leftLayout;

    /**
     * Every column starts at 0, a valid first column, until it is assigned.
     */
    public int idColumn;
    public int titleColumn;
    public int startColumn;
    public int endColumn;
    public int durationColumn;
    public int serviceRefColumn;
    public int serviceNameColumn;
    public int descriptionColumn;
    public int descriptionExtendedColumn;
    public int currentTimeColumn;
    public int eventIdColumn;
    public int nextTitleColumn;
    public int bouquetColumn;
    public int genreColumn;
}

/*
 * Keeps a row's views, including its progress row and day separator, together with the positions
 * of the event values in the row's data, so the row can be rebound without new lookups. It is a
 * plain MarkedValue with public mutable fields and no logic.
 */
package app.epg.single;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.data.MarkedValue;

/**
 * Row views and cursor column indexes of one EpgSingleListView row.
 */
public class EpgViewHolder extends MarkedValue {
    public TextView nameLabel;
    public TextView timeLabel;
    public TextView dateLabel;
    public TextView detailsLabel;
    public TextView dayLabel;
    public ImageButton movieButton;
    public ImageButton timerButton;
    public TableLayout leftTable;
    public TableRow progressRow;
    public ProgressBar progressBar;
    public View daySeparator;

    /**
     * Each column field is 0 until set, which points at the first column. A missing assignment
     * therefore gives wrong data instead of an error.
     */
    public int idColumn;
    public int titleColumn;
    public int startColumn;
    public int endColumn;
    public int durationColumn;
    public int serviceRefColumn;
    public int serviceNameColumn;
    public int descriptionColumn;
    public int extendedColumn;
    public int currentTimeColumn;
    public int eventIdColumn;
    public int movieColumn;
    public int timerColumn;
    public int genreColumn;
}

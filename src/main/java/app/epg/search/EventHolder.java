/*
 * Holds, for one list row, the row's views and the column positions used to read that row's
 * values, so the row can be refilled without finding views or columns again. It only stores public
 * mutable fields and inherits from MarkedValue. Callers assign everything, and nothing here checks
 * or links the two naming sets.
 */
package app.epg.search;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.MarkedValue;

/**
 * Row views and cursor column indexes of an event search row (EventSearchAdapter,
 * EventSearchAdapter2, EpgNowNextAdapter). EventSearchAdapter2 fills the fields under its own
 * names, listed last.
 */
public class EventHolder extends MarkedValue {
    /**
     * This first set of view fields has a twin starting at titleLabel, which holds the same kinds
     * of views under other names. Code must read the set that its filler wrote.
     */
    public TextView eventNameLabel;
    public TextView eventTimeLabel;
    public TextView eventAfterLabel;
    public TextView title;
    public ImageButton imageButtonLogo;
    public Button buttonLogo;
    public ImageButton imageButtonTimer;
    public ImageButton imageButtonMovieMini;
    public LinearLayout layoutLeft;
    public View placeHolderView;

    /**
     * Index fields are 0 until assigned, and 0 is itself a valid column, so an unset index reads
     * the first column instead of failing.
     */
    public int titleIndex;
    public int startIndex;
    public int endIndex;
    public int durationIndex;
    public int serviceRefIndex;
    public int serviceNameIndex;
    public int descriptionIndex;
    public int descriptionExtendedIndex;
    public int currentTimeIndex;
    public int eventIdIndex;
    public int movieIndex;
    public int timerIndex;
    public int nextTitleIndex;
    public int bouquetIndex;

    public TextView titleLabel;
    public TextView timeLabel;
    public TextView afterLabel;
    public TextView channelNameLabel;
    public ImageButton logoImageButton;
    public Button logoButton;
    public ImageButton timerButton;
    public ImageButton movieButton;

    public int titleColumn;
    public int startColumn;
    public int endColumn;
    public int durationColumn;
    public int serviceRefColumn;
    public int serviceNameColumn;
    public int descriptionColumn;
    public int extendedDescriptionColumn;
    public int currentTimeColumn;
    public int eventIdColumn;
    public int movieColumn;
    public int timerColumn;
}

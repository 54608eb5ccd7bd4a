/*
 * Caches one row's three text views and the column positions of a saved search's values, as public
 * mutable fields on a MarkedValue with no behaviour of its own.
 */
package app.epg.search;

import android.widget.TextView;

import app.data.MarkedValue;

/**
 * Row views and cursor column indexes of one saved search request row.
 */
public class SearchRequestHolder extends MarkedValue {
    public TextView eventNameLabel;
    public TextView eventTimeLabel;
    public TextView eventAfterLabel;

    /**
     * Every index starts at 0, which is a real column, until the filler sets it.
     */
    public int titleIndex;
    public int matchIndex;
    public int enabledIndex;
    public int dtFromIndex;
    public int dtToIndex;
    public int lastBeginIndex;
    public int endTimeIndex;
    public int serviceRefsIndex;
    public int bouquetsIndex;
    public int fullTextIndex;
    public int excludeIndex;
    public int includeIndex;
    public int typeIndex;
}

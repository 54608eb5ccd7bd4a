/*
 * Contract for an EPG list view. Callers read from it the event count, events by position, the
 * selected event, header, channel name and date text. They steer it through the filter, day,
 * scrolling, lock and scroll position, and update it with refresh, refreshView or reload. Cursor
 * rows become a Marker through readCursorRow, or a Program through readEvent, which takes a Marker
 * as well.
 */
package app.epg.list;

import android.database.Cursor;
import android.view.View;

import app.data.Marker;
import app.data.Program;

import java.util.List;

public interface EpgView
{
    int getCount();

    View getListView();

    Program getNextEvent(Integer position);

    Program getPreviousEvent(Integer position);

    Marker readCursorRow(Cursor cursor);

    void setChannelSelected(int position, boolean selectionUsed);

    boolean isEmpty();

    String getDateText();

    String getChannelName();

    Program getSelectedEvent();

    Program resolveEvent(Program program);

    void setFilter(String mFilter);

    Program getEventAt(Integer position);

    void setDay(int mSelectedDay);

    void setScrolling(boolean b);

    void setLocked(boolean b);

    void scrollTo(int position);

    void refreshView();

    public String getHeader();

    public List<Program> getEvents();

    public void reload();

    public void refresh();

    Program readEvent(Cursor cursor, Marker marker);

    void setCurrentEvent(Program mCurrentEvent);
}

/*
 * Long-press handler for one EPG list row. It mirrors the plain click listener, but calls
 * handleItemClick with true to mark a long press, after refreshing the presenter.
 */
package app.epg.list;

import android.view.View;

import app.data.Program;

public class ProgramLongClickListener2 implements View.OnLongClickListener
{
    public final EventListAdapter presenter;
    public final String eventId;
    public final Program event;
    public final boolean showDialog;

    public ProgramLongClickListener2(EventListAdapter presenter, String eventId, Program event, boolean showDialog)
    {
        this.presenter = presenter;
        this.eventId = eventId;
        this.event = event;
        this.showDialog = showDialog;
    }

    @Override
    public boolean onLongClick(final View v)
    {
        if (this.eventId != null)
        {
            this.presenter.refresh();
            this.presenter.handleItemClick(this.eventId, true);
        }

        // Returning true marks the long press as consumed, so Android does not also deliver a
        // normal click, even when eventId is null and nothing ran.
        return true;
    }
}

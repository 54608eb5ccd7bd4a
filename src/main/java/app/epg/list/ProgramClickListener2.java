/*
 * Click handler for one EPG list row. When the row has an event id, it refreshes the presenter and
 * then passes the id to handleItemClick with false, meaning a normal click.
 */
package app.epg.list;

import android.view.View;

import app.data.Program;

public class ProgramClickListener2 implements View.OnClickListener
{
    public final EventListAdapter presenter;
    public final String eventId;
    public final Program event;
    public final boolean showDialog;

    public ProgramClickListener2(EventListAdapter presenter, String eventId, Program event, boolean showDialog)
    {
        this.presenter = presenter;
        this.eventId = eventId;
        this.event = event;
        this.showDialog = showDialog;
    }

    @Override
    public void onClick(final View v)
    {
        // Rows created with a null id ignore taps entirely.
        if (this.eventId != null)
        {
            // The presenter is refreshed before the click is handled.
            this.presenter.refresh();
            this.presenter.handleItemClick(this.eventId, false);
        }
    }
}

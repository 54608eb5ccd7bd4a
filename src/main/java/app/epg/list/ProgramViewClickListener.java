/*
 * Handles a tap on an event view in two modes. With showDetails set, every tap toggles the event's
 * selection in the presenter. Otherwise the tap is logged with the event's channel name. The event
 * is then opened when nothing is selected, and toggled when a selection already exists.
 */
package app.epg.list;

import android.view.View;

import app.data.Program;
import app.util.MessageUtils;

public class ProgramViewClickListener implements View.OnClickListener
{

    public final EventListAdapter presenter;
    public final boolean showDetails;
    public final View view;
    public final Program event;

    public ProgramViewClickListener(EventListAdapter presenter, boolean showDetails, View view, Program event)
    {
        this.presenter = presenter;
        this.showDetails = showDetails;
        this.view = view;
        this.event = event;
    }

    @Override
    public void onClick(View v)
    {
        if (this.showDetails)
        {
            this.presenter.toggleSelection(this.view, this.event);
        }
        else
        {
            // The literal text "null" is logged when no event is attached, so the report still
            // names something.
            String channelName = "null";
            if (this.event != null)
            {
                channelName = this.event.getChannelName();
            }
            StringBuilder logEntry = MessageUtils.startBuilder("Clicked on event ");
            MessageUtils.appendAndReport(logEntry, channelName, false, false, false);

            // Once one or more events are selected, taps change the selection instead of opening;
            // for example, with two selected, a tap on a third makes three.
            if (this.presenter.selectedEvents.size() == 0)
            {
                this.presenter.openEvent(this.event);
            }
            else
            {
                this.presenter.toggleSelection(this.view, this.event);
            }
        }
    }
}

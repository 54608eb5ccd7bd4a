/*
 * Holds a recipient plus index and count values. On success execute shows a "sent" toast; on
 * failure it shows nothing.
 */
package app.task;

import android.app.Activity;

import de.zenrotec.tvh.player.R;

public class MessageSendTask extends Task
{

    /**
     * Stored as given and only returned by getCount.
     */
    public final int    count;
    public final int    index;
    public final String recipient;

    public MessageSendTask(String name, Priority priority, String recipient, int index, int count)
    {
        super(name, priority);
        this.recipient = recipient;
        this.index = index;
        this.count = count;
    }

    @Override
    public void execute(Activity parent)
    {

        // There is no else branch, so a failed send produces no message from this task.
        if (successful)
        {
            showToast(parent, parent.getString(R.string.message_sent_successfully));
        }
    }

    public int getCount()
    {
        return count;
    }

    public String getRecipient()
    {
        return recipient;
    }

    public int getIndex()
    {
        return index;
    }
}

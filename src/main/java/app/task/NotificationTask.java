/*
 * Holds the data for one notification: the item, the NotificationCompat builder, a count, and the
 * ongoing, persistent and dismissible flags, each fixed at construction and exposed through
 * getters. It overrides neither execute nor onFinish, so those behave as Task defines them.
 */
package app.task;

import androidx.core.app.NotificationCompat;

import app.data.ServiceList;

public class NotificationTask extends Task
{

    public final NotificationCompat.Builder builder;
    public final int        count;
    public final ServiceList item;
    public final boolean    ongoing;
    public final boolean    persistent;
    public final boolean    dismissible;

    /**
     * The dismissable argument is stored in the field spelled dismissible.
     */
    public NotificationTask(String name, Priority priority, ServiceList item, final boolean persistent,
            final boolean dismissable, boolean ongoing, NotificationCompat.Builder builder, final int width, final int count)
    {
        super(name, priority);
        this.item = item;
        this.persistent = persistent;
        this.ongoing = ongoing;
        this.builder = builder;
        this.count = count;
        this.dismissible = dismissable;
    }

    public ServiceList getItem()
    {
        return item;
    }

    public NotificationCompat.Builder getBuilder()
    {
        return builder;
    }

    public int getCount()
    {
        return count;
    }

    public boolean isOngoing()
    {
        return ongoing;
    }

    public boolean isPersistent()
    {
        return persistent;
    }

    public boolean isDismissible()
    {
        return dismissible;
    }
}

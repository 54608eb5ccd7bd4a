/*
 * A Task carrying a notification builder, an int and a title. The builder is final, while
 * notificationId and title can be reassigned.
 */
package app.task;

import androidx.core.app.NotificationCompat;

/**
 * Status step of a data update: the text and the progress (0 to 100, kept in notificationId) that
 * the task manager shows in the update notification built by builder.
 */
public class StatusUpdateTask extends Task {

    public final NotificationCompat.Builder builder;
    /**
     * Not final, so the same task can be updated after construction, and getNotificationId always
     * returns the current value rather than the one first passed.
     */
    public int notificationId;
    public String title;

    public StatusUpdateTask(String name, Priority priority, String title, NotificationCompat.Builder builder, int notificationId) {
        super(name, priority);
        this.title = title;
        this.builder = builder;
        this.notificationId = notificationId;
    }

    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getTitle() {
        return this.title;
    }

}

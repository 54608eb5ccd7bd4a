package app.task;

import androidx.core.app.NotificationCompat;

/**
 * Carries a notification builder, its id and a title. The builder reference is final, so the same
 * builder stays with the task for its whole lifetime.
 */
public class NotificationTask2 extends Task {

    public final NotificationCompat.Builder builder;
    public int notificationId;
    public String title;

    public NotificationTask2(String name, Priority priority, String title, NotificationCompat.Builder builder, int notificationId) {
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

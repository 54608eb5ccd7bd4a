/*
 * Carries the data for a support request: subject, details, the activity to use, an optional
 * attachment file and whether to include logs. The short constructor leaves the attachment null
 * and includeLogs false. Task.showDialog creates one with a null subject and a null activity, so
 * readers must allow for both.
 */
package app.task;

import android.app.Activity;

import java.io.File;

public class ContactTask extends Task {

    public final String subject;
    public final String details;
    public final Activity activity;
    public File attachment;
    public boolean includeLogs;

    public ContactTask(String name, Priority priority, String subject, String details, Activity activity) {
        super(name, priority);
        this.subject = subject;
        this.details = details;
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
    public boolean getIncludeLogs() {
        return includeLogs;
    }
    public ContactTask(String name, Priority priority, String subject, String details, Activity activity, File attachment, boolean includeLogs) {
        super(name, priority);
        this.subject = subject;
        this.details = details;
        this.attachment = attachment;
        this.activity = activity;
        this.includeLogs = includeLogs;
    }

}

/*
 * Holds an Android Service reference passed at construction and returned by getService. Execute is
 * empty, so the task gives no feedback.
 */
package app.task;

import android.app.Activity;
import android.app.Service;

public class ServiceBindAction extends Task {
    public Service service;

    public ServiceBindAction(String name, Priority priority, Service s) {
        super(name, priority);
        service = s;
    }

    public Service getService() {
        return service;
    }

    @Override
    public void execute(Activity activity) {

    }
}

/*
 * On finish, broadcasts a PROVIDER_RELOAD property change through the app settings, with a null
 * value.
 */
package app.task;

import android.content.Context;

public class ProviderReloadTask extends Task {

    public ProviderReloadTask(String title, Task.Priority priority) {
        super(title, priority);
    }

    @Override
    public void onFinish(final Context activity) {
        app.enigma2.AppSettings.getInstanceWithContext(activity).firePropertyChange("PROVIDER_RELOAD", null);
    }
}

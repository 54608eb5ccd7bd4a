package app.task;

import app.data.EpgItem;

/**
 * Changes one setting of a service.
 */
public class ServiceSettingsTask extends Task {

    public final EpgItem service;
    public final String value;
    public final String option;

    public ServiceSettingsTask(String name, Priority priority, EpgItem service, String value, String option) {
        super(name, priority);
        this.service = service;
        this.value = value;
        this.option = option;
    }

    public EpgItem getService() {
        return service;
    }

    public String getValue() {
        return value;
    }

    public String getOption() {
        return option;
    }
}

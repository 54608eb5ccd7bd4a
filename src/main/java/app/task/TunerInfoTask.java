package app.task;

/**
 * Reads the receiver's tuner state and sends it as TUNER_INFO.
 */
public class TunerInfoTask extends Task {

    public TunerInfoTask(String name, Priority priority) {
        super(name, priority);
    }
}

/*
 * A Task holding one final Program reference, stored as given and exposed through getTimer.
 */
package app.task;

import app.data.Program;

/**
 * Deletes a finished timer on the receiver.
 */
public class TimerCleanTask extends Task {

    public final Program timer;

    public TimerCleanTask(String name, Priority priority, Program timer) {
        super(name, priority);
        this.timer = timer;
    }

    public Program getTimer() {
        return timer;
    }
}

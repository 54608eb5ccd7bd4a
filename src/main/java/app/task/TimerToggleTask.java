/*
 * A Task holding one final Program reference; the constructor stores it without copying or
 * checking it.
 */
package app.task;

import app.data.Program;

/**
 * Switches a timer between enabled and disabled.
 */
public class TimerToggleTask extends Task {

    public final Program timer;

    public TimerToggleTask(String name, Priority priority, Program timer) {
        super(name, priority);
        this.timer = timer;
    }

    public Program getTimer() {
        return timer;
    }
}

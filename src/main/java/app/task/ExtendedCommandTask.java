/*
 * A Task carrying a command string and two independent flags, all final and set in the
 * constructor.
 */
package app.task;

/**
 * Sends one remote-control command to the receiver: as a long press with the first option, as a
 * typed character with the second.
 */
public class ExtendedCommandTask extends Task {

    public final String command;
    /**
     * The two flags are not checked against each other, so both can be true at once. Any
     * precedence between them is left to whoever reads the task.
     */
    public final boolean firstOption;
    public final boolean secondOption;

    public ExtendedCommandTask(String name, Priority priority, String command, boolean firstOption, boolean secondOption) {
        super(name, priority);
        this.command = command;
        this.firstOption = firstOption;
        this.secondOption = secondOption;
    }

    public String getCommand() {
        return command;
    }

    public boolean isFirstOption() {
        return firstOption;
    }

    public boolean isSecondOption() {
        return secondOption;
    }
}

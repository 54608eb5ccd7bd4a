/*
 * A Task that carries one immutable command string, set once at construction and readable through
 * both the field and getCommand.
 */
package app.task;

/**
 * Sends one remote-control command to the receiver.
 */
public class CommandTask extends Task {

    public final String command;

    public CommandTask(String name, Priority priority, String command) {
        super(name, priority);
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}

/*
 * Task carrying one immutable boolean flag, read through getFlag, with no added behavior.
 */
package app.task;

public class ToggleTask extends Task {

    public final boolean flag;

    public ToggleTask(String name, Priority priority, boolean flag) {
        super(name, priority);
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }

}

/*
 * Holds a count and two boolean flags set at construction and read back through getters; it adds
 * no execute or onFinish behavior of its own.
 */
package app.task;

public class CountFlagAction extends Task {
    public int count;
    public boolean enabled;
    public boolean flag;

    public CountFlagAction(String name, Priority priority, int count, boolean z, boolean flag, boolean enabled) {
        super(name, priority);
        this.count = count;
        this.flag = flag;
        this.enabled = enabled;
    }

    public int getCount() {
        return count;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isFlag() {
        return flag;
    }
}

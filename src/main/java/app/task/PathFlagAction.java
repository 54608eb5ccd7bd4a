/*
 * Holds a path, a mutable flag and a final locked value set at construction and read back through
 * getters; it adds no execute or onFinish behavior.
 */
package app.task;

public class PathFlagAction extends Task {
    public boolean flag;
    public final boolean locked;
    public String path = null;

    public PathFlagAction(String name, Priority priority, boolean flag, String path, boolean locked) {
        super(name, priority);
        this.flag = flag;
        this.path = path;
        this.locked = locked;
    }

    public String getPath() {
        return path;
    }

    public boolean getFlag() {
        return flag;
    }

    public boolean getLocked() {
        return locked;
    }
}

/*
 * A Task that carries a path string in addition to its name and priority, and adds no behaviour of
 * its own.
 */
package app.task;

public class PathTask extends Task
{

    public final String path;

    public PathTask(final String name, final Priority priority, final String path)
    {
        super(name, priority);
        this.path = path;
    }

    public String getPath()
    {
        return path;
    }

}

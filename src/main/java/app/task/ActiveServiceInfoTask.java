/*
 * A Task that carries no data beyond the name and priority passed to Task's constructor.
 */
package app.task;

/**
 * Task with only a name and a priority. TaskManager runs it by looking up the receiver's active
 * service and its current event.
 */
public class ActiveServiceInfoTask extends Task
{

    public ActiveServiceInfoTask(String name, Priority priority)
    {
        super(name, priority);
    }

}

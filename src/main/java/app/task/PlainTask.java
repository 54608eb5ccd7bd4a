/*
 * A Task with a name and priority only, adding no fields or behaviour.
 */
package app.task;

public class PlainTask extends Task
{

    public PlainTask(String name, Priority priority)
    {
        super(name, priority);
    }

}

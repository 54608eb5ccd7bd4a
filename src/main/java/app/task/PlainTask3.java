/*
 * A Task with a name and priority only, adding no fields or behaviour.
 */
package app.task;

public class PlainTask3 extends Task
{

    public PlainTask3(String name, Priority priority)
    {
        super(name, priority);
    }

}

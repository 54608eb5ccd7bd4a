/*
 * A Task with a name and priority only, adding no fields or behaviour.
 */
package app.task;

public class PlainTask2 extends Task
{

    public PlainTask2(String name, Priority priority)
    {
        super(name, priority);
    }

}

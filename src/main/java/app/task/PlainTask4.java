package app.task;

/**
 * Task with only a name and a priority. It adds no behaviour of its own.
 */
public class PlainTask4 extends Task
{

    public PlainTask4(String name, Priority priority)
    {
        super(name, priority);
    }

}

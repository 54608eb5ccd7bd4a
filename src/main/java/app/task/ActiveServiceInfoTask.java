package app.task;

/**
 * Task with only a name and a priority. It adds no behaviour of its own.
 */
public class ActiveServiceInfoTask extends Task
{

    public ActiveServiceInfoTask(String name, Priority priority)
    {
        super(name, priority);
    }

}

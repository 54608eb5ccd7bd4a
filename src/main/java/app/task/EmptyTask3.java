/*
 * A Task with null name and priority that adds no behaviour; its constructor is protected.
 */
package app.task;

public class EmptyTask3 extends Task
{
    protected EmptyTask3()
    {
        super(null, null);
    }

}

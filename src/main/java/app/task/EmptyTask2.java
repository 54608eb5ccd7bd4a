/*
 * A Task with null name and priority whose execute does nothing.
 */
package app.task;

import android.app.Activity;

public class EmptyTask2 extends Task
{
    protected EmptyTask2()
    {
        super(null, null);
    }

    @Override
    public void execute(Activity parent)
    {
    }

}

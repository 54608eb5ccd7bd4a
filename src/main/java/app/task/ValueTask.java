/*
 * Task carrying one integer value, which the constructor stores and getValue returns; execute does
 * nothing.
 */
package app.task;

import android.app.Activity;

public class ValueTask extends Task {

    public final int value;

    public int getValue() {
        return value;
    }

    public ValueTask(String name, Priority priority, int value, String firstText, String secondText, boolean option) {
        super(name, priority);
        this.value = value;
    }

    @Override
    public void execute(Activity l) {

    }

}

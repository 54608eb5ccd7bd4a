/*
 * Plain holder for one form row: its index, label, value field, and operator and unit spinners.
 */
package app.autotimer.edit;

import android.widget.EditText;
import android.widget.Spinner;

public class AutoTimerFormViews {
    public int index;
    public String label;
    public EditText valueEdit;
    public Spinner operatorSpinner;
    public Spinner unitSpinner;
}

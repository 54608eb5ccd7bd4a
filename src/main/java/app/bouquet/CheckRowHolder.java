/*
 * Holds the views of one list row with a check box: an action button, a title and subtitle, and
 * two more buttons. It also keeps four integer values, and other code sets every field.
 */
package app.bouquet;

import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import app.data.Marker;

public class CheckRowHolder implements Marker {
    public int stateFlag;
    public int labelResId;
    public int iconResId;
    public int orderIndex;

    public ImageButton actionButton;

    public TextView title;
    public TextView subtitle;
    public CheckBox checkBox;

    public ImageButton moreButton;
    public ImageButton menuButton;

}

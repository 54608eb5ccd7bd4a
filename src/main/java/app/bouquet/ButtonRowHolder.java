/*
 * Holds the views of one list row (an action button, a title and subtitle, and two more buttons)
 * plus four integer values; it has no logic, so other code sets every field.
 */
package app.bouquet;

import android.widget.ImageButton;
import android.widget.TextView;

import app.data.Marker;

public class ButtonRowHolder implements Marker {
    public int stateFlag;
    public int labelResId;
    public int iconResId;
    public int orderIndex;

    public ImageButton actionButton;

    public TextView title;
    public TextView subtitle;

    public ImageButton moreButton;
    public ImageButton menuButton;

}

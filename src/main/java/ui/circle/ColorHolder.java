package ui.circle;

import androidx.annotation.ColorInt;

/**
 * Holds a single color value
 */
public class ColorHolder {
    @ColorInt
	public int color;

    /**
     * The field is public and non-final, so a holder's color can be changed later.
     */
    public ColorHolder(@ColorInt int color) {
    	this.color = color;
    }
}

package app.spinner;

import android.widget.ArrayAdapter;

/**
 * Built with a null context and resource 0; only subclasses can construct it.
 */
public class PlaceholderAdapter extends ArrayAdapter<String> {
	public static final int NO_POSITION = 0;
	
	protected PlaceholderAdapter() {
		super(null, NO_POSITION);
		
	}

}

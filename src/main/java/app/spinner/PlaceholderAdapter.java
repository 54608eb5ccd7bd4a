package app.spinner;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Built with resource 0; only subclasses can construct it.
 */
public class PlaceholderAdapter extends ArrayAdapter<String> {
	public static final int NO_POSITION = 0;
	
	protected PlaceholderAdapter(Context context) {
		super(context, NO_POSITION);
		
	}

}

package app.data;

import java.util.Date;

/**
 * A text with a date
 * 
 *
 */
public class DatedText {
	
	public String label;
	public Date date;
	
	/**
	 * Keeps the Date reference passed in, so later changes to it show here.
	 */
	public DatedText(final String label, final Date date) {
		this.label = label;
		this.date = date;
	}

}

/*
 * Marker implementation that carries one public int value.
 */
package app.data;

public class MarkedValue implements Marker {

	public int value;
	
}

/*
 * Holds a result flag and its message text; setState sets the flag only for "true" in any case, so
 * null or other text gives false.
 */
package app.enigma.parser;

public class StateInfo {
	public void setState(String txt) {
		state = "true".equalsIgnoreCase(txt);
	}
	
	public boolean state;
	public String stateText;
}

/*
 * Holds the session id text read from the e2sessionid element.
 */
package app.enigma.parser;

public class SessionId {
	public String sessionId;
}

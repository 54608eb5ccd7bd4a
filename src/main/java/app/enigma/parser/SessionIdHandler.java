/*
 * Builds a SessionId per record and copies the text of its e2sessionid element into it before the
 * base handler processes the closing tag.
 */
package app.enigma.parser;

import org.xml.sax.Attributes;

public class SessionIdHandler extends BaseXmlHandler {

	public SessionIdHandler( String tag ) {
		super( tag );
	}

	@Override
	public void createTarget() {
		model = new SessionId();
	}

	@Override
	public void endElement( String uri, String localName, String name ) {
		// The model is null outside a record, so closing tags there only reach the base handler.
		SessionId br = (SessionId) model;

		if ( (br != null) && ("e2sessionid".equals( localName )) ) {
			br.sessionId = readText();
		}

		super.endElement( uri, localName, name );
	}

	@Override
	public void startElement( String uri, String localName, String name, Attributes atributes ) {
		super.startElement( uri, localName, name, atributes );
	}
}

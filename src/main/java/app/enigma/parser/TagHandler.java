/*
 * Builds a Label per record and stores the text of its e2tag element as the label text.
 */
package app.enigma.parser;

import app.data.Label;

public class TagHandler extends BaseXmlHandler {

	public TagHandler( String tag ) {
		super( tag );
	}

	@Override
	public void createTarget() {
		model = new Label();
	}

	@Override
	public void endElement( String uri, String localName, String name ) {
		Label br = (Label) model;

		if ( br != null ) {
			if ( "e2tag".equals( localName ) ) {
				br.text = readText();
			}
		}
		
		super.endElement( uri, localName, name );
	}
}

/*
 * Fills a Progress per record from the receiver's signal readings: e2snr, e2ber and e2acg text go
 * to its percent A, B and C setters before the base handler handles the closing tag.
 */
package app.enigma.parser;

import app.data.Progress;

import org.xml.sax.Attributes;

public class SignalHandler extends BaseXmlHandler {

	public SignalHandler( String tag ) {
		super( tag );
	}

	@Override
	public void createTarget() {
		model = new Progress( );
	}

	@Override
	public void endElement( String uri, String localName, String name ) {
		Progress br = (Progress) model;

		// Elements seen while no model is open are passed on without being read.
		if ( br != null ) {
			if ( "e2snr".equals( localName ) ) {
				br.setPercentA( readText() );
			}
			else if ( "e2ber".equals( localName ) ) {
				br.setPercentB( readText() );
			}
			else if ( "e2acg".equals( localName ) ) {
				br.setPercentC( readText() );
			}
		}
		
		super.endElement( uri, localName, name );
	}

	@Override
	public void startElement( String uri, String localName, String name, Attributes atributes ) {
		super.startElement( uri, localName, name, atributes );
	}
}

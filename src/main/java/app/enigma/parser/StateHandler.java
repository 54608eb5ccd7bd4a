/*
 * Builds a StateInfo per record from its e2state and e2statetext elements; the state flag comes
 * from the text of e2state.
 */
package app.enigma.parser;

import org.xml.sax.Attributes;

public class StateHandler extends BaseXmlHandler {
	
	public StateHandler( String tag ) {
		super( tag );
	}
	
	@Override
	public void createTarget() {
		model = new StateInfo();
	}
	
	@Override
	public void endElement( String uri, String localName, String name ) {
		final StateInfo br = (StateInfo) model;
		if ( br != null ) {
			if ( "e2state".equals( localName ) ) {
				final String txt = readText();
				// Text other than "true" in any letter case gives false.
				br.setState(txt);
			} else if( "e2statetext".equals( localName )) {
				br.stateText = readText();
			}
		}
		super.endElement( uri, localName, name );
	}

	@Override
	public void startElement( String uri, String localName, String name, Attributes attributes ) {
		super.startElement( uri, localName, name, attributes );
	}
}

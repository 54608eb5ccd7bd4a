/*
 * Maps each recognized child element of a timer record onto one TimerModel field or setter, using
 * the element's text, before the base handler handles the closing tag. Unrecognized elements only
 * reach the base handler, and nothing is read while no model is open.
 */
package app.enigma.parser;

import app.timer.edit.TimerModel;

import java.util.Date;

import org.xml.sax.Attributes;

public class TimerHandler2 extends BaseXmlHandler {

	public TimerHandler2( final String tag ) {
		super( tag );
	}

	@Override
	public void createTarget() {
		model = new TimerModel();
	}

	@Override
	public void endElement( final String uri, final String localName, final String name ) {
		final TimerModel br = (TimerModel) model;

		// Only the first matching name in this chain is read, so each closing tag fills at most
		// one field.
		if ( br != null ) {
			if ( "e2eit".equals( localName ) ) {
				br.channel = readText();
			}
			else if ( "e2disabled".equals( localName ) ) {
				br.setMode(readText());
			}
			else if ( "e2timebegin".equals( localName ) ) {
				br.setStart(readText());
			}
			else if ( "e2timeend".equals( localName ) ) {
				br.setStop(readText());
			}
			else if ( "e2startprepare".equals( localName ) ) {
				// The text is whole seconds and is multiplied by 1000 for the Date, so "90" gives
				// 90000 ms; non-numeric or missing text is caught and leaves created unchanged,
				// and values above Long.MAX_VALUE / 1000 wrap when multiplied.
				String t = readText();
				try {
				br.created = new Date( Long.parseLong(t) * 1000 );
				} catch (Exception e) {
					// not a number, leave unset
				}
			}
			else if ( "e2justplay".equals( localName ) ) {
				br.setDays(readText());
			}
			else if ( "e2alwayszap".equals( localName ) ) {
				br.setOffsetAfter(readText());
			}
			else if ( "e2afterevent".equals( localName ) ) {
				br.setOffsetBefore(readText());
			}
			else if ( "e2duration".equals( localName ) ) {
				br.setDurationMinutes(readText());		
			}
			else if ( "e2name".equals( localName ) ) {
				br.setTitle( readText() );
			}
			else if ( "e2description".equals( localName ) ) {
				br.setShortDescription( readText() );
			}
			else if ( "e2descriptionextended".equals( localName ) ) {
				br.setSummary( readText() );
			}
			else if ( "e2servicename".equals( localName ) ) {
				br.setDirectory( readText() );
			}
			else if ( "e2servicereference".equals( localName ) ) {
				// The service reference is stored as channelKey, while e2servicename goes through
				// setDirectory above.
				br.channelKey = readText();
			}
			else if ( "e2location".equals( localName ) ) {
				br.setFolder( readText() );
			}
			else if ( "e2tags".equals( localName ) ) {
				br.notes = readText();
			}
			else if ( "e2logentries".equals( localName ) ) {
				br.setLastError(readText());
			}
			else if ( "e2filename".equals( localName ) ) {
				br.status = readText();
			}
			else if ( "e2nextactivation".equals( localName ) ) {
				br.recordingType = readText();
			}
			else if ( "e2firsttryprepare".equals( localName ) ) {
				br.genre = readText();		
			}
			else if ( "e2state".equals( localName ) ) {
				br.setPriority( readText() );
			}
			else if ( "e2repeated".equals( localName ) ) {
				br.setRetention( readText() );
			}
			else if ( "e2dontsave".equals( localName ) ) {
				br.setAccessLevel( readText() );
			}
			else if ( "e2cancled".equals( localName ) ) {
				br.sourceUri = readText();	
			}
			else if ( "e2toggledisabled".equals( localName ) ) {
				br.setTimerId(readText());
			}
			else if ( "e2toggledisabledimg".equals( localName ) ) {
				br.uri = readText();
			}
			else if ( "e2vpsplugin_enabled".equals( localName ) ) {
				br.setEnabled(readText());
			}
			else if ( "e2vpsplugin_overwrite".equals( localName ) ) {
				br.setFullDay(readText());
			}
			else if ( "e2vpsplugin_time".equals( localName ) ) {
				br.setScheduled(readText());	
			}
		}

		// Every closing tag reaches the base handler after any field above has been filled.
		super.endElement( uri, localName, name );
	}

	@Override
	public void startElement( final String uri, final String localName, final String name, final Attributes atributes ) {
		super.startElement( uri, localName, name, atributes );
	}

}

/*
 * Reads an XMLTV-style guide with SAX and stores its programmes against the receiver's services.
 * startElement records the current channel id and, for each programme element, fills a Program
 * with its channel id and offset-adjusted times. endElement collects display names and aliases per
 * channel, fills text fields and keeps programmes whose channel can be matched. Batches of over
 * 1000 are flushed at the next change of channel, and finish saves the rest. saveEvents resolves
 * channel ids to bouquet entries through addEventsForService, which lazily builds the shared
 * normalized-name lookup in AppSettings that finish clears again.
 */
package app.enigma.parser;

import android.content.Context;

import app.data.EpgItem;
import app.data.Program;
import app.data.ServiceList;
import app.enigma2.AppSettings;
import app.util.MessageUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.apache.commons.lang3.time.FastDateFormat;

public class EpgHandler2 extends BaseXmlHandler {

	/**
	 * Channel id -> service names found for that channel's display names in serviceNamesById;
	 * filled in endElement and used as a third lookup when matching and saving.
	 */
	public final Map<String, List<String>> channelAliases = new HashMap<String, List<String>>();

	/** parses a time in "yyyyMMddHHmmss Z" format */
	public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance( "yyyyMMddHHmmss Z" );
	/**
	 * Caller-supplied lookups keyed by guide channel id (or name); an event's channel id found in
	 * either map counts as matched, and the listed strings become service names passed to
	 * addEventsForService.
	 */
	public final Map<String, List<String>> serviceIdsByName;
	public final Map<String, List<String>> serviceNamesById;
	/**
	 * lookup table channel id -> display names
	 */
	public final Map<String, List<String>> channelNames = new HashMap<String, List<String>>();
	/** constant offset in minutes added to the times in the XML */
	public int timeOffset = 0;
	/**
	 * Every channel attribute seen on a programme element.
	 */
	public final Set<String> channelIds = new HashSet<String>();
	/**
	 * Id of the channel element whose display-name children are being read; reset to null by any
	 * other closing tag, so only display-names before the channel's first other child element are
	 * recorded.
	 */
	public String currentChannel;
	/**
	 * Compared with the previous event's service name; on a match the current event is linked to
	 * the previous one instead of being kept.
	 */
	public String previousEventId = "";
	public Program previousEvent = null;
	public boolean checkDuplicates = true;
	/**
	 * Number of events for which at least one service was found, summed over all batches saved in
	 * this run.
	 */
	public int importedCount = 0;
	public Set<String> missingServices = new HashSet<String>();
	public Set<String> foundServices = new HashSet<String>();
	/**
	 * Channel ids from programme elements, split by whether endElement could match them to any
	 * lookup map.
	 */
	public final Set<String> unmatchedServices = new HashSet<String>();
	public final Set<String> matchedServices = new HashSet<String>();
	/**
	 * description_serviceRef keys already handed to the database in this run; the last database
	 * flag is true only for the first save of each key.
	 */
	public final Set<String> savedEventKeys = new HashSet<String>();
	public final Context context;

	/**
	 * timeOffset is parsed as whole minutes, so "60" shifts every time by an hour; null keeps 0,
	 * and non-numeric text makes Integer.valueOf throw a NumberFormatException.
	 */
	public EpgHandler2( final String tag, final Map<String, List<String>> serviceIdsByName, final Map<String, List<String>> serviceNamesById,
			final String timeOffset, final Context context ) {
		super( tag );
		this.serviceIdsByName = serviceIdsByName;
		this.serviceNamesById = serviceNamesById;
		this.context = context;
		if ( timeOffset != null ) {
			this.timeOffset = Integer.valueOf( timeOffset );
		}
	}

	@Override
	public void createTarget() {
		model = new Program();
	}

	/**
	 * Returns true when serviceName matches at least one shown bouquet entry, even if every clone
	 * is then rejected as past or overlapping; false when nothing matches or the normalized lookup
	 * has no entry at all. Matches are tracked in missingServices or foundServices.
	 */
	public final boolean addEventsForService( final Map<EpgItem, List<Program>> eventMap, final int index, final Program event, final String serviceName, final boolean normalize ) {
		final AppSettings settings = AppSettings.getInstance();
		String _servicename = serviceName;
		if ( normalize ) {
			_servicename = AppSettings.normalizeChannelName( serviceName, true );
		}
		// The name -> entries table lives in shared settings and is built only when empty, so its
		// first normalized call fills it from all bouquets; finish clears it so the next import
		// sees current bouquets.
		if ( normalize && settings.groupsByName.size() == 0 ) {
			for ( final ServiceList serviceList : settings.getBouquets() ) {
				for ( final EpgItem afItem : serviceList.getShownItems() ) {
					if ( !settings.groupsByName.containsKey( AppSettings.normalizeChannelName( afItem.description, true ) ) ) {
						settings.groupsByName.put( AppSettings.normalizeChannelName( afItem.description, true ), new ArrayList<EpgItem>() );
					}
					settings.groupsByName.get( AppSettings.normalizeChannelName( afItem.description, true ) ).add( afItem );
				}
			}
		}

		List<EpgItem> serviceReferencesList = new ArrayList<EpgItem>();
		if ( _servicename != null ) {
			if ( normalize ) {
				final List<EpgItem> groups = settings.groupsByName.get( AppSettings.normalizeChannelName( _servicename, true ) );
				// A normalized name with no entry yields null, which skips both the missing and
				// the found bookkeeping below and returns false.
				serviceReferencesList = groups != null ? new ArrayList<EpgItem>( groups ) : null;

			} else {

				// Without normalization, entries match on case-insensitive equality of
				// description, each entry taken once.
				for ( final ServiceList sl : settings.getBouquets() ) {
					for ( final EpgItem afi : sl.getShownItems() ) {
						if ( _servicename.equalsIgnoreCase( afi.description ) ) {
							if ( !serviceReferencesList.contains( afi ) ) {
								serviceReferencesList.add( afi );
							}
						}
					}
				}
			}
		}

		if ( serviceReferencesList != null ) {
			if ( serviceReferencesList.size() == 0 ) {
				missingServices.add( serviceName );
			} else {
				foundServices.add( serviceName );
				// one copy of the event per matching service
				Program eventClone = event;
				// This overwrites the title of the caller's event with its index in the saved list
				// before it is cloned.
				eventClone.title = String.valueOf( index );
				for ( final EpgItem afItem : serviceReferencesList ) {
					// Each clone is copied from the previous one, then given this entry's service
					// reference and name.
					eventClone = new Program( eventClone );
					eventClone.setServiceRef( afItem.getServiceRef() );
					if ( !eventMap.containsKey( afItem ) ) {
						eventMap.put( afItem, new ArrayList<Program>() );
					}
					eventClone.setServiceName( afItem.description );
					final List<Program> vEvents = eventMap.get( afItem );
					if ( vEvents != null ) {
						final long startSecs = eventClone.getStartTimeMillis();
						final long endSecs = eventClone.getEndTimeMillis();
						// Events that have already ended are dropped.
						if ( endSecs >= System.currentTimeMillis() ) {
							// skip events overlapping one already added for this service
							boolean isDuplicate = false;
							for ( final Program existingEvent : vEvents ) {
								final long cstart = existingEvent.getStartTimeMillis();
								final long cend = existingEvent.getEndTimeMillis();
								// An event is rejected when an existing one covers its start,
								// covers its end, or starts at the same moment. With an existing
								// 10:00-11:00, a new 10:30-11:30 is rejected, 11:00-12:00 is
								// added, and 09:00-12:00 is also added because neither of its ends
								// falls inside the existing one.
								if ( ( (cstart <= startSecs) && (cend > startSecs) ) || ( (cstart < endSecs) && (cend >= endSecs) )
										|| (cstart == startSecs) ) {
									isDuplicate = true;
									break;
								}
							}

							if ( !isDuplicate ) {
								vEvents.add( eventClone );
							}
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves events still held after parsing, then reports every unmatched and matched service name
	 * and returns the total number of imported events.
	 */
	public int finish() {
		final List<Object> eventsList = items;
		saveEvents( eventsList );
		AppSettings.getInstance().groupsByName.clear();
		for ( final String s : missingServices ) {
			MessageUtils.reportText( "EPG: No service found for: ", s, false, false, false );
		}
		for ( final String s : foundServices ) {
			MessageUtils.reportText( "EPG: Found service found for: ", s, false, false, false );
		}
		for ( final String s : this.matchedServices ) {
		}

		for ( final String s : this.unmatchedServices ) {
		}

		return importedCount;
	}

	@Override
	public void endElement( final String uri, final String localName, final String name ) {
		try {
			// Build 'channelnames'
			if ( "display-name".equals( localName ) && currentChannel != null ) {
				final String title = readText();
				if ( title != null ) {
					if ( !channelNames.containsKey( currentChannel ) ) {
						channelNames.put( currentChannel, new ArrayList<String>() );

					}
					channelNames.get( currentChannel ).add( title );

					// Aliases are looked up only for channel ids that are not already keys of
					// either service map.
					if ( !serviceNamesById.containsKey( currentChannel ) && !serviceIdsByName.containsKey( currentChannel ) ) {
						// A display name that is itself a key contributes that key's list;
						// otherwise every entry whose list contains the name contributes its whole
						// list, so aliases may repeat.
						if ( serviceNamesById.containsKey( title ) ) {

							if ( !channelAliases.containsKey( currentChannel ) ) {
								channelAliases.put( currentChannel, new ArrayList<String>() );
							}
							channelAliases.get( currentChannel ).addAll( serviceNamesById.get( title ) );
						} else {

							for ( final Map.Entry<String, List<String>> entry : serviceNamesById.entrySet() ) {
								if ( entry.getValue().contains( title ) ) {
									if ( !channelAliases.containsKey( currentChannel ) ) {
										channelAliases.put( currentChannel, new ArrayList<String>() );
									}
									channelAliases.get( currentChannel ).addAll( entry.getValue() );
								}
							}
						}
					}

				}
			} else {
				// Any closing tag other than display-name ends the current channel.
				currentChannel = null;
			}

			final Program event = (Program) model;
			if ( event != null ) {

				// Child elements of a programme fill the open Program: title text goes to the
				// channel name, sub-title and desc to the two descriptions, and category text is
				// read but discarded.
				if ( "title".equals( localName ) ) {
					event.setChannelName( readText() );
				} else if ( "sub-title".equals( localName ) ) {
					event.setDescription1( readText() );
				} else if ( "desc".equals( localName ) ) {
					event.setDescription2( readText() );
				} else if ( "category".equals( localName ) ) {
					readText();
				} else if ( elementName.equals( localName ) ) {
					// With the previous event's service name equal to previousEventId, the event
					// becomes previousEvent.linkedProgram and is not passed to the base handler.
					if ( checkDuplicates && previousEventId != null && previousEvent != null && previousEventId.equals( previousEvent.getServiceName() ) ) {
						previousEvent.linkedProgram = event;
						return;
					}

					// A channel id unknown to all four lookups is recorded as unmatched;
					// previousEvent is reset so the next event is not compared with it.
					if ( !matchedServices.contains( event.getServiceName() ) && !serviceIdsByName.containsKey( event.getServiceName() )
							&& !serviceNamesById.containsKey( event.getServiceName() ) && !channelAliases.containsKey( event.getServiceName() )
							&& !channelNames.containsKey( event.getServiceName() ) ) {
						unmatchedServices.add( event.getServiceName() );
						previousEvent = null;
					} else {
						matchedServices.add( event.getServiceName() );
						// A batch is flushed only once more than 1000 events are held and the
						// channel changes, so one channel's events are never split across batches
						// at this point.
						if ( items.size() > 1000 ) {
							if ( previousEvent != null && !previousEvent.getServiceName().equals( event.getServiceName() ) ) {
								final int oldsize = items.size();
								saveEvents( items );
								items.clear();
							}
						}
						// The base handler runs only for matched events, and previousEvent is set
						// afterwards for the next channel-change check.
						super.endElement( uri, localName, name );
						// remember previous
						previousEvent = event;
					}
				}
			}
		} catch ( final Exception e ) {
			// Any exception in this callback is logged and swallowed, so parsing continues with
			// the next element.
			AppSettings.log( "Exception in endElement - " + e.toString(), false, false, false );
		}
	}

	/**
	 * For each event, the channel id is resolved through the three lookup maps and every resulting
	 * name is tried without normalization; if that finds nothing and display names exist, the id
	 * itself and then each normalized display name are tried. Collected events are then written
	 * per bouquet entry.
	 */
	public final void saveEvents( final List<Object> eventsList ) {
		AppSettings.log( "EPG: Saving elements " + eventsList.size(), false, false, false );
		final Map<EpgItem, List<Program>> eventResults = new HashMap<EpgItem, List<Program>>();
		for ( int i = 0; i < eventsList.size(); i++ ) {
			final Program event = (Program) eventsList.get( i );
			// fs takes the result of each later call, so it decides both the fallback and the
			// import count.
			boolean fs = false;
			if ( serviceIdsByName.containsKey( event.getServiceName() ) || serviceNamesById.containsKey( event.getServiceName() )
					|| channelAliases.containsKey( event.getServiceName() ) ) {
				final Set<String> refs = new HashSet<String>();
				final List<String> idsByName = serviceIdsByName.get( event.getServiceName() );
				final List<String> namesById = serviceNamesById.get( event.getServiceName() );
				final List<String> namesAliases = channelAliases.get( event.getServiceName() );

				if ( idsByName != null ) {
					refs.addAll( idsByName );
				}
				if ( namesById != null ) {
					refs.addAll( namesById );
				}
				if ( namesAliases != null ) {
					refs.addAll( namesAliases );
				}
				for ( final String serviceReference : refs ) {
					fs = (addEventsForService( eventResults, i, event, serviceReference, false ));
				}
			}
			// secondary import by channel display names
			if ( !fs && channelNames.containsKey( event.getServiceName() ) ) {
				// Fallback through the channel's display names, where the last alias normalizes
				// names before matching.
				final List<String> channelList = channelNames.get( event.getServiceName() );
				fs = (addEventsForService( eventResults, i, event, event.getServiceName(), false ));
				for ( final String channelalias : channelList ) {
					fs = (addEventsForService( eventResults, i, event, channelalias, true ));
				}
			}
			if ( !fs ) {
				AppSettings.logError( "EPG: No service found for " + event.getServiceName() );
			} else {
				importedCount = importedCount + 1;
			}
		}
		// One database save per bouquet entry, followed by a progress event that carries the
		// running import count.
		for ( final Map.Entry entry : eventResults.entrySet() ) {
			MessageUtils.appendIntAndReport( new StringBuilder( "EPG: Saving EPG for " ).append( ( (EpgItem) entry.getKey() ).description ).append( "_" )
					.append( ( (EpgItem) entry.getKey() ).serviceRef ).append( " Events: " ),
					(entry.getValue() != null ? ( (List<Program>) entry.getValue() ).size() : 0), false, false, false );
			// The last argument is true only the first time this description_serviceRef pair is
			// saved in this run.
			AppSettings.getInstanceWithContext( context ).database.saveEvents( (List<Program>) entry.getValue(), (EpgItem) entry.getKey(), 0, false, false, !savedEventKeys.contains( ( (EpgItem) entry
					.getKey() ).description + "_" + ( (EpgItem) entry.getKey() ).serviceRef ) );

			AppSettings.getInstanceWithContext( context ).firePropertyChange( "EPG_DOWNLOAD_PROGRESS", importedCount );
			savedEventKeys.add( ( (EpgItem) entry.getKey() ).description + "_" + ( (EpgItem) entry.getKey() ).serviceRef );
		}
	}

	@Override
	public void startElement( final String uri, final String localName, final String name, final Attributes atributes ) {
		super.startElement( uri, localName, name, atributes );

		// A channel element opens the display-name collection for its id.
		if ( "channel".equals( localName ) ) {
			final String channelID = atributes.getValue( "id" );
			currentChannel = channelID;
		} else if ( elementName.equals( localName ) ) {
			final Program event = (Program) model;
			if ( event != null ) {

				final String startTime = atributes.getValue( "start" );
				final String stopTime = atributes.getValue( "stop" );
				final String channelID = atributes.getValue( "channel" );
				this.channelIds.add( channelID );

				event.setServiceName( channelID );
				try {
					// With a non-zero offset, both times are shifted by that many minutes through
					// a calendar, so a 20:00 start with offset 60 is stored as 21:00.
					if ( timeOffset != 0 ) {
						// we make a date dummy, to use the add
						final GregorianCalendar calendar = new GregorianCalendar();
						calendar.setTime( DATE_FORMAT.parse( startTime ) );
						calendar.add( Calendar.MINUTE, timeOffset );
						event.setStartTime( calendar.getTime() );
						calendar.setTime( DATE_FORMAT.parse( stopTime ) );
						calendar.add( Calendar.MINUTE, timeOffset );
						event.setEndTime( calendar.getTime() );
					} else {
						// Without an offset, the start is assigned directly and its minute floor
						// is computed here, while the end goes through its setter.
						event.startTime = DATE_FORMAT.parse( startTime );
						event.startMinute = event.floorToMinute( event.startTime );
						event.setEndTime( DATE_FORMAT.parse( stopTime ) );
					}
				} catch ( final Exception e ) {
					// A missing or unparsable time is logged, leaving the event with whatever
					// times were already set.
					AppSettings.logError( "Exception in startElement", e );
				}
			}
		}
	}
}

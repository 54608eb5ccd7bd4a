/*
 * Turns EPG event elements into Program objects, one per target element. Each closing e2event*
 * child sets a field on the current Program. When the target closes, the Program is either added
 * to items or, in merge mode, linked to the previous event of the same service. getItems then
 * optionally assigns a genre code, taken from words in each event's first description, to events
 * that have no genre.
 */
package app.enigma.parser;

import app.billing.ProfilePreferences;
import app.data.Program;
import app.enigma2.AppSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EpgHandler extends BaseXmlHandler {

    /**
     * Service reference of the most recently read event, compared against previousEvent when
     * merging.
     */
    public String lastServiceRef = "";
    public final boolean mergeDuplicates; //links an event to the previous one of the same service instead of adding it
    /**
     * Last event that was added to items; it is the event that merged events attach to.
     */
    public Program previousEvent = null;

    public EpgHandler(String xmlTarget, boolean merge){
        super(xmlTarget);
        mergeDuplicates = merge;
    }

    @Override
    public void createTarget() {
        model = new Program();
    }

    /**
     * if enabled, guesses the genre of events without one from their first description
     */
    @Override
    public List<Object> getItems() {
        // The per-profile check_show_genre preference switches the guessing on, and it defaults to
        // true when the preference is unset.
        ProfilePreferences pList = ProfilePreferences.getInstance();
        String key = pList.resolveKey("check_show_genre");
        boolean doGuessGenre = pList.getPrefs().getBoolean(key, true);
        if(doGuessGenre){
            for(Program e : (ArrayList<Program>)(ArrayList)items){
                // Commas and spaces both act as separators. For example, "Drama, Crime Series"
                // becomes "Drama#Crime#Series" and splits into three words.
                String[] genres = e.description1.replace(", ","#").replace(",","#").replace(" ", "#").split("#");
                if(genres!=null && genres.length>0){
                    String one="",two="",third="";
                    // The words are tried in an order that depends on how many there are. With
                    // more than three words the order is the third, second, then first. With
                    // exactly three it is the second, first, then third, so the example above
                    // tries Crime, Drama, Series. With one or two words the order is the first,
                    // then the second.
                    if(genres.length>3){
                        one=genres[2].trim();
                        two=genres[1].trim();
                        third=genres[0].trim();
                    }
                    else if (genres.length>2){
                        one=genres[1].trim();
                        two=genres[0].trim();
                        third=genres[2].trim();
                    }
                    else {
                        one=genres[0].trim();
                        if(genres.length>1){
                            two=genres[1].trim();
                        }
                    }
                    // An event that already has a nonzero genre, for example one set from
                    // e2eventgenre, is left unchanged.
                    if(e.sortIndex!=null && e.sortIndex!=0){
                        continue;
                    }
                    // The first word that getGenreCode maps to a code wins; if none maps,
                    // sortIndex stays as it was.
                    Integer currentGenre = AppSettings.getInstance().getGenreCode(one);
                    if (currentGenre == null && two.length() > 0) currentGenre = AppSettings.getInstance().getGenreCode(two);
                    if (currentGenre == null && third.length() > 0) currentGenre = AppSettings.getInstance().getGenreCode(third);
                    if (currentGenre != null) {
                        e.sortIndex = currentGenre;
                    }
                }
            }
        }
        return items;
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        try {
            Program item = (Program) model;
            if (item != null) {
                if ("e2eventid".equals(localName)) {
                    item.title = readText();
                } else if ("e2eventstart".equals(localName)) {
                    String v = readText();
                    try {
                        // The start value is in seconds and Date expects milliseconds, so "60"
                        // becomes 60000 ms. If parsing fails, the previous value is kept.
                        item.startTime = new Date(Long.parseLong(v) * 1000);
                        item.startMinute = item.floorToMinute(item.startTime);
                    } catch (Exception ex) {
                    }
                    // updateEndTime runs after both start and duration, so it is called again once
                    // the later of the two has been read.
                    item.updateEndTime();
                } else if ("e2eventduration".equals(localName)) {
                    String v = readText();
                    try {
                        item.durationSeconds = Integer.parseInt(v);
                    } catch (Exception ex) {
                    }
                    item.updateEndTime();
                } else if ("e2eventcurrenttime".equals(localName)) {
                    item.channelId = readText();
                } else if ("e2eventtitle".equals(localName)) {
                    item.setChannelName(readText());
                } else if ("e2eventdescription".equals(localName)) {
                    item.setDescription1(readText());
                } else if ("e2eventdescriptionextended".equals(localName)) {
                    item.setDescription2(readText());
                } else if ("e2eventservicereference".equals(localName)) {
                    lastServiceRef = readText();
                    item.setServiceRef(lastServiceRef);
                } else if ("e2eventservicename".equals(localName)) {
                    item.setServiceName(readText());
                }else if("e2eventgenre".equals(localName)){
                    // genreId comes from the id attribute captured by the base startElement. A
                    // non-numeric id makes valueOf throw, and the outer catch then logs the error
                    // and skips the rest of this call.
                    if(genreId != null && genreId.trim().length() > 0) {
                        item.sortIndex = Integer.valueOf(genreId);
                    }
                }

                if (elementName.equals(localName)) {
                    // If the event shares its service reference with the previously added event,
                    // it becomes that event's linkedProgram and is not added to items.
                    // previousEvent stays the earlier event.
                    if (mergeDuplicates && lastServiceRef != null && previousEvent != null && lastServiceRef.equals(previousEvent.getServiceRef())) {
                        previousEvent.linkedProgram = item;
                    } else {
                        // Otherwise the base adds the event to items, and it becomes the new
                        // reference event for merging.
                        super.endElement(namespaceURI, localName, qName);
                        previousEvent = item;
                    }
                }
            }
        }catch (Exception ex){
            // Any failure while handling an element is logged rather than passed back to the
            // parser.
            AppSettings.log(ex.toString(),false,false,false);
        }
    }


}

/*
 * Builds a SearchCriteria for each target element from an automatic-timer document. When a timer
 * element opens, its attributes are copied onto the current criteria. Opening include, exclude or
 * afterevent stores attributes in handler fields, and closing child elements append service
 * references, bouquets and filters to the criteria's lists. Because startElement calls the base
 * first, a timer that is itself the target already has its fresh model when the attributes are
 * copied.
 */
package app.enigma.parser;

import app.autotimer.edit.SearchCriteria;
import app.autotimer.edit.SearchFilter;

import org.xml.sax.Attributes;

public class TimerHandler extends BaseXmlHandler {

    /**
     * Set from the where attribute when include or exclude opens, then used as the filter key when
     * that element closes.
     */
    public String where;
    /**
     * Copied from the from and to attributes of the latest afterevent start.
     */
    public String eventFrom;
    public String eventTo;

    public TimerHandler(String name){
        super(name);
    }

    @Override
    public void createTarget() {
        model = new SearchCriteria();
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        SearchCriteria item = (SearchCriteria) model;
        if (item != null) {
            if ("serviceref".equals(localName) || "e2servicereference".equals(localName)) {
                // A reference whose text contains "FROM BOUQUET", in any letter case, goes into
                // the weekdays list. Any other reference goes into the channel ids list.
                if(readText() != null && readText().toUpperCase().contains("FROM BOUQUET"))
                    item.getWeekdays().add(readText());
                else
                    item.getChannelIds().add(readText());
            }
            else if ("bouquet".equals(localName)){
                // Bouquet text is added to the same list as bouquet-style references.
                item.getWeekdays().add(readText());
            }
            else if ("include".equals(localName)){
                // An include element becomes a SearchFilter keyed by the latest where value and is
                // added to the list returned by getExcludeFilters.
                SearchFilter sf = new SearchFilter();
                sf.key = where;
                sf.value = readText();
               item.getExcludeFilters().add(sf);
            }
            else if ("exclude".equals(localName)){
                // An exclude element becomes a SearchFilter and is added to the list returned by
                // getIncludeFilters.
                SearchFilter sf = new SearchFilter();
                sf.key = where;
                sf.value = readText();
                item.getIncludeFilters().add(sf);
            }
            else if ("afterevent".equals(localName)){
                // An afterevent element adds a filter with only its value set; the from and to
                // attributes are not attached to it.
                SearchFilter sf = new SearchFilter();
                sf.value = readText();
                item.titleFilters.add(sf);
            }else if ("e2tags".equals(localName)){
                item.tag = readText();
            }
        }
        super.endElement(namespaceURI, localName, qName);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        super.startElement(namespaceURI, localName, qName, atts);
        if (localName.equals("timer")){
            // Attributes are copied only when a model exists, so a timer element must be the
            // target or lie inside one.
            SearchCriteria item = (SearchCriteria) model;
            if (item != null) {
                //[[id, name, match, enabled, after, before, counter, counterformat, encoding, from, lsatactivation,
                // lastbegin, left, location, maxduration, offset, overrideAlternatives, searchCase, searchType, series_labeling,
                // to, vps_enabled, searchForDuplicateDescription, avoidDuplicateDescription]]
                item.title2 = atts.getValue("id");
                // Missing attributes come back as null from getValue and are passed on to the
                // fields and setters as null.
                item.title = atts.getValue("name");
                item.setGenre(atts.getValue("match"));
                //enabled
                item.setEnabledFromString(atts.getValue("enabled"));
                item.setBeginTime(atts.getValue("after"));
                item.setEndTimeString(atts.getValue("before"));
                item.setRepeatCount(atts.getValue("counter"));
                item.extraA = atts.getValue("counterformat");
                item.charset= atts.getValue("encoding");
                item.setDescription(atts.getValue("from"));
                item.extraC= atts.getValue("lsatactivation");
                item.setNote(atts.getValue("lastbegin"));
                item.extraB= atts.getValue("left");
                item.sortKey = atts.getValue("location");
                item.setDurationText(atts.getValue("maxduration"));
                item.setTimeRange(atts.getValue("offset"));
                // Each numeric attribute below follows the same rule: a missing, empty or
                // non-numeric value leaves the field unchanged, because NumberFormatException is
                // swallowed.
                String overrideAlternatives = atts.getValue("overrideAlternatives");
                if (overrideAlternatives != null) {
                    try {
                        if (overrideAlternatives.length() > 0)
                            item.repeatMode = Integer.parseInt(overrideAlternatives);
                    } catch (Exception ex) {
                    }
                }
                item.caseMode = atts.getValue("searchCase");
                item.matchMode = atts.getValue("searchType");
                // True only for the exact lowercase string "yes"; any other value, or a missing
                // attribute, gives false.
                item.unusedFlag = "yes".equals(atts.getValue("series_labeling"));
                item.setCategory(atts.getValue("to"));
                item.setAlwaysRecord(atts.getValue("vps_enabled"));

                String searchForDuplicateDescription = atts.getValue("searchForDuplicateDescription");
                if (searchForDuplicateDescription != null) {
                    try {
                        if (searchForDuplicateDescription.length() > 0)
                            item.offset = Integer.parseInt(searchForDuplicateDescription);
                    } catch (Exception ex) {
                    }
                }

                String avoidDuplicateDescription = atts.getValue("avoidDuplicateDescription");
                if (avoidDuplicateDescription != null) {
                    try {
                        if (avoidDuplicateDescription.length() > 0)
                            item.maxResults = Integer.parseInt(avoidDuplicateDescription);
                    } catch (Exception ex) {
                    }
                }
                //justplay
                String justplay = atts.getValue("justplay");
                // negated is true only when the value parses to 1. For example, "1" gives true,
                // "0" gives false, and "x" leaves the field unchanged.
                if (justplay != null) {
                    try {
                        if (justplay.length() > 0)
                            item.negated = (Integer.parseInt(justplay) == 1);
                    } catch (Exception ex) {
                    }
                }
                //setEndtime
                String setEndtime = atts.getValue("setEndtime");
                // A parsed setEndtime number is stored in version.
                if (setEndtime != null) {
                    try {
                        if (setEndtime.length() > 0)
                            item.version = Integer.parseInt(setEndtime);
                    } catch (Exception ex) {
                    }
                }
            }
        }else if (localName.equals("include") || localName.equals("exclude")){
            where = atts.getValue("where");
        }else if (localName.equals("afterevent")){
            // Every afterevent start overwrites both fields, so only the latest afterevent's
            // values are kept.
            eventTo = atts.getValue("to");
            eventFrom = atts.getValue("from");
        }
    }
}

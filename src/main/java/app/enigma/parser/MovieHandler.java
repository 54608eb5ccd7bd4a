/*
 * Builds an EpgEvent for each target element from a movie-list document. Each event starts with
 * its location set to the directory given at construction, and closing child elements fill its
 * fields. Exceptions from the setters are logged rather than passed to the parser.
 */
package app.enigma.parser;

import app.data.EpgEvent;
import app.data.Program;
import app.enigma2.AppSettings;

import org.xml.sax.Attributes;

public class MovieHandler extends BaseXmlHandler {

    /**
     * Directory copied into every event's location, so all items from one parse share it.
     */
    public final String directory;


    public MovieHandler(String xmlTarget, String directoryName){
        super(xmlTarget);
        directory = directoryName;
    }

    @Override
    public void createTarget() {
        EpgEvent item = new EpgEvent();
        item.location = directory;
        model = item;
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        try{
        EpgEvent item = (EpgEvent) model;
        if (item != null) {
            if ("e2title".equals(localName)){
                item.setTitle(readText());
            }else if ("e2servicereference".equals(localName)){
                item.serviceRef = readText();
            }else if ("e2servicename".equals(localName)){
                item.setSubtitle(readText());
            }else if ("e2description".equals(localName)){
                // Text from the description element is passed to setEndTime.
                item.setEndTime(readText());
            }else if ("e2descriptionextended".equals(localName)){
                // The extended description is HTML-unescaped before it is stored.
                item.description = Program.unescapeHtml(readText());
            }else if ("e2time".equals(localName)){
                item.startTimestamp = readText();
            }else if ("e2length".equals(localName)){
                item.durationText = readText();
            }else if ("e2filename".equals(localName)){
                item.fileName= readText();
            }else if ("e2tags".equals(localName)){
                item.tags = readText();
            }else if ("e2filesize".equals(localName)){
                item.fileSize = readText();
            }
        }
        // This call sits inside the try, so an exception from a setter also skips the base step
        // for that element.
        super.endElement(namespaceURI, localName, qName);
        }catch (Exception ex){
            // Logged with the exception's toString only; parsing carries on with the next element.
            AppSettings.log(ex.toString(),false,false,false);
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        super.startElement(namespaceURI, localName, qName, atts);
    }
}

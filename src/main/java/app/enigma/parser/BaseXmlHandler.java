/*
 * Collects one model object for each occurrence of a configured element while a SAX parser streams
 * a document. When that element opens, the subclass's createTarget builds a fresh model. Subclass
 * endElement overrides fill the model from child elements and then call this endElement, which
 * appends the model to items when the configured element closes. Character data is buffered in
 * text and reset at each element start, and the id attribute of any e2eventgenre element is kept
 * in genreId.
 */
package app.enigma.parser;

import app.data.Observer;
import app.enigma2.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

public abstract class BaseXmlHandler implements ContentHandler,Observer {

    public abstract void createTarget();

    public final String elementName;
    /**
     * Holds only characters seen since the most recently opened element, so a parent read after
     * its children close sees just its trailing text.
     */
    public String text;
    public Object model;
    public final ArrayList<Object> items = new ArrayList<>();

    public String genreId;

    public String readText(){
        return AppSettings.stripControlChars(text);
    }

    public List<Object> getItems(){
        return items;
    }

    @Override
    public void setDocumentLocator(Locator locator) {

    }

    @Override
    public void startDocument() {

    }

    @Override
    public void endDocument() {

    }

    @Override
    public void startPrefixMapping(String s, String s1) {

    }

    @Override
    public void endPrefixMapping(String s) {

    }


    @Override
    public void characters(char[] buffer, int start, int length) {
        try {
            // SAX may split one element's text into several calls, so the chunks are concatenated;
            // on an out-of-memory error the buffer becomes an empty string instead.
            text += new String(buffer, start, length);
        }catch (OutOfMemoryError ex){
            text = "";
        }
    }

    @Override
    public void ignorableWhitespace(char[] chars, int i, int i1) {

    }

    @Override
    public void processingInstruction(String s, String s1) {

    }

    @Override
    public void skippedEntity(String s) {

    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        if (elementName.equals(localName)) {
            // A target that closes while model is still null adds nothing.
            if (model != null)
                items.add(model);
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        text = "";
        if (elementName.equals(localName))
            createTarget();
        if ("e2eventgenre".equals(localName)){
            genreId = atts.getValue("id");
        }
    }

    public BaseXmlHandler(String xmlTarget){
        elementName = xmlTarget;
    }


}

/*
 * Builds a StateInfo for each target element from a result document. The e2result text is passed
 * to setState and the e2resulttext text is stored as stateText.
 */
package app.enigma.parser;

import org.xml.sax.Attributes;

public class ResultHandler extends BaseXmlHandler {


    public ResultHandler(String xmlTarget){
        super(xmlTarget);
    }

    @Override
    public void createTarget() {
        model = new StateInfo();
    }


    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        StateInfo item = (StateInfo) model;
        if (item != null) {
            if ("e2result".equals(localName)){
                // The raw result text is handed to setState, which decides how to interpret it.
                item.setState(readText());
            }else if ("e2resulttext".equals(localName)){
                // If several e2resulttext elements appear in one target, the last one overwrites
                // the others.
                item.stateText = readText();
            }
        }
        super.endElement(namespaceURI, localName, qName);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        super.startElement(namespaceURI, localName, qName, atts);
    }
}

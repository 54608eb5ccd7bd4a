/*
 * Builds a PathHistory for each target element and appends the text of every e2location child to
 * its pathHistory list, in document order.
 */
package app.enigma.parser;

import app.data.PathHistory;

public class LocationHandler extends BaseXmlHandler {

    public LocationHandler(String xmlTarget){
        super(xmlTarget);
    }

    @Override
    public void createTarget() {
        model = new PathHistory();
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        PathHistory item = (PathHistory) model;
        if (item != null) {
            if ("e2location".equals(localName)){
                // Each e2location adds a separate entry, so repeated paths are kept.
                item.pathHistory.add(readText());
            }
        }
        super.endElement(namespaceURI, localName, qName);
    }

}

/*
 * Builds an EpgItem for each target element and sets only its service reference, from the
 * e2servicereference children.
 */
package app.enigma.parser;

import app.data.EpgItem;

public class ServiceRefHandler extends BaseXmlHandler {

    public ServiceRefHandler(String xmlTarget){
        super(xmlTarget);
    }

    @Override
    public void createTarget() {
        model = new EpgItem();
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        EpgItem item = (EpgItem) model;
        if (item != null) {
            // With more than one reference in a target, setServiceRef is called once for each, in
            // document order.
            if ("e2servicereference".equals(localName))
                item.setServiceRef(readText());
        }
        super.endElement(namespaceURI, localName, qName);
    }
}

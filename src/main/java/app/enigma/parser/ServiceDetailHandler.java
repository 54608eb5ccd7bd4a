/*
 * Builds an EpgItem for each target element that holds only a service name and a service
 * reference, taken from the e2servicename and e2servicereference children.
 */
package app.enigma.parser;

import app.data.EpgItem;

import org.xml.sax.Attributes;

public class ServiceDetailHandler extends BaseXmlHandler {


    public ServiceDetailHandler(String xmlTarget){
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
            if ("e2servicename".equals(localName)){
                // Both values are set through EpgItem's setters as they close. Other children of
                // the target are ignored, but their text is still buffered by the base class.
                item.setServiceName(readText());
            }else if ("e2servicereference".equals(localName)){
                item.setServiceRef(readText());
            }
        }
        super.endElement(namespaceURI, localName, qName);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        super.startElement(namespaceURI, localName, qName, atts);
    }
}

/*
 * Builds a ServiceList of the constructor's type for each target element, filling only the list's
 * channel name and service reference. No individual services are collected.
 */
package app.enigma.parser;

import app.data.ServiceList;

import org.xml.sax.Attributes;

public class ServiceNameHandler extends BaseXmlHandler {

    public final int type;

    public ServiceNameHandler(String xmlTarget,int serviceType){
        super(xmlTarget);
        type = serviceType;
    }

    @Override
    public void createTarget() {
        model = new ServiceList(type);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        ServiceList item = (ServiceList) model;
        if (item != null) {
            if ("e2servicename".equals(localName)){
                // Only direct name and reference elements are read; everything else in the target
                // is ignored.
                item.setChannelName(readText());
            }else if ("e2servicereference".equals(localName)){
                // Assigned directly, so a later e2servicereference in the same target replaces an
                // earlier one.
                item.serviceRef = readText();
            }
        }
        super.endElement(namespaceURI, localName, qName);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        super.startElement(namespaceURI, localName, qName, atts);
    }
}

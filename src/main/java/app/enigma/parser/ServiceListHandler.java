/*
 * Builds a ServiceList of the type given at construction for each target element. Name and
 * reference elements inside e2servicelist describe individual services, and each service is an
 * EpgItem created when e2service opens. Outside e2servicelist, the same elements describe the list
 * itself. A finished service is added to the list when e2service closes.
 */
package app.enigma.parser;

import app.data.EpgItem;
import app.data.ServiceList;

import org.xml.sax.Attributes;

public class ServiceListHandler extends BaseXmlHandler {

    public EpgItem service;
    public final int type;
    /**
     * Decides whether e2servicename and e2servicereference describe the current service or the
     * enclosing list.
     */
    public boolean inServiceList = false;

    public ServiceListHandler(String xmlTarget,int serviceType){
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
            if ("e2service".equals(localName)){
                // A service is added to the list only if getServiceRef returns a non-null value.
                if(service.getServiceRef() != null)
                    item.addItem(service);
            }else if ("e2servicename".equals(localName)){
                if (inServiceList)service.setServiceName(readText());
                else item.setChannelName(readText());
            }else if ("e2servicereference".equals(localName)){
                if (inServiceList) service.setServiceRef(readText());
                else item.serviceRef = readText();
            }else if (localName.equals("e2servicelist")){
                // Later name and reference elements then apply to the list again.
                inServiceList = false;
            }
        }
        super.endElement(namespaceURI, localName, qName);
        // model is cleared when its own element closes, so the base class adds each target to
        // items once.
        if (elementName.equals(localName))
            model = null;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        super.startElement(namespaceURI, localName, qName, atts);
        if (localName.equals("e2service")){
            // A fresh EpgItem for each e2service, so values never carry over between services.
            service = new EpgItem();
        }else if(localName.equals("e2servicelist")){
            inServiceList = true;
        }
    }
}

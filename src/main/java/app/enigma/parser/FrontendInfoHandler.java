/*
 * Builds a ServerInfo for each target element from a front-end status document. Opening
 * e2frontend, e2interface or e2hdd creates a KeyValue, ChannelInfo or DiskInfo and attaches it to
 * the model's headers, routes or links. The inFrontends, inNetwork and inHdds flags, set by the
 * enclosing container elements, decide which of these objects a closing child fills. A child
 * outside all containers fills the ServerInfo itself.
 */
package app.enigma.parser;

import app.data.ChannelInfo;
import app.data.DiskInfo;
import app.data.KeyValue;
import app.data.ServerInfo;

import org.xml.sax.Attributes;

public class FrontendInfoHandler extends BaseXmlHandler {

    public KeyValue frontend;
    public DiskInfo hdd;
    public ChannelInfo networkInterface;
    /**
     * Checked in the order frontends, network, then hdds, so only the first flag that is set
     * decides where an element's text goes.
     */
    public boolean inFrontends = false, inHdds = false, inNetwork = false;

    public FrontendInfoHandler(String xmlTarget){
        super(xmlTarget);
    }

    @Override
    public void createTarget() {
        model = new ServerInfo();
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        ServerInfo item = (ServerInfo) model;
        if (item != null) {
            if (inFrontends){
                // Within frontends, e2name sets the pair's key and e2model sets its value. The
                // same e2model name is read as the disk model within hdds.
                if("e2name".equals(localName)){
                    frontend.key = readText();
                }else if("e2model".equals(localName)){
                    frontend.value = readText();
                }
            }else if (inNetwork) {
                // Each network field is written only when an interface element has opened and
                // networkInterface is not null.
                if ("e2name".equals(localName) && networkInterface != null) {
                    networkInterface.name = readText();
                } else if ("e2mac".equals(localName) && networkInterface != null) {
                    networkInterface.mac = readText();
                } else if ("e2ip".equals(localName) && networkInterface != null) {
                    networkInterface.ip = readText();
                } else if ("e2dhcp".equals(localName) && networkInterface != null) {
                    readText();
                } else if ("e2gateway".equals(localName) && networkInterface != null) {
                    readText();
                } else if ("e2netmask".equals(localName) && networkInterface != null) {
                    networkInterface.netmask = readText();
                }
            }else if (inHdds){
                // Disk fields fill the DiskInfo created by the latest e2hdd start.
                if ("e2capacity".equals(localName) && hdd != null){
                    hdd.label = readText();
                }else if ("e2model".equals(localName) && hdd != null){
                    hdd.type = readText();
                }else if("e2free".equals(localName)  && hdd != null){
                    hdd.sizeText = readText();
                }
            }
            else {
                        // Version and device-name elements outside any container go straight onto
                        // the ServerInfo fields assigned here.
                        if ("e2enigmaversion".equals(localName)) {
                            item.name = readText();
                        } else if ("e2imageversion".equals(localName)) {
                            item.host = readText();
                } else if ("e2webifversion".equals(localName)) {
                    item.ip = readText();
                } else if ("e2fpversion".equals(localName)) {
                    readText();
                } else if ("e2devicename".equals(localName)) {
                    item.mac = readText();
                }
            }
            // A container's flag is cleared only while a model exists, so container elements
            // outside a target leave their flags unchanged.
            if (localName.equals("e2frontends")) {
                inFrontends = false;
            } else if (localName.equals("e2hdds")) {
                inHdds = false;
            } else if (localName.equals("e2network")) {
                inNetwork = false;
            }
        }
        super.endElement(namespaceURI, localName, qName);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        super.startElement(namespaceURI, localName, qName, atts);

        if (localName.equals("e2frontend")){
            frontend = new KeyValue();
            // The pair is attached before its children close, so later fields fill it in place.
            if (model != null) ((ServerInfo)model).headers.add(frontend);
        }else if (localName.equals("e2frontends")){
            inFrontends = true;
        }else if(localName.equals("e2interface")){
            networkInterface = new ChannelInfo();
            if (model !=null) ((ServerInfo)model).routes.add(networkInterface);
        }else if (localName.equals("e2network")){
            inNetwork = true;
        }else if (localName.equals("e2hdd")){
            hdd = new DiskInfo();
            if (model !=null) ((ServerInfo)model).links.add(hdd);
        }else if(localName.equals("e2hdds")){
            inHdds = true;
        }
    }
}

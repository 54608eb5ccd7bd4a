/*
 * Builds a Group for each target element from a device-info document. Opening e2nim adds a new
 * KeyValue to the group's pairs, and opening e2hddinfo adds a new DiskInfo to its extras. The
 * inTunerInfo and inHddInfo flags then decide whether a closing child element fills the current
 * tuner pair, the current disk, or the group itself. Because startElement calls the base first, a
 * target element's model already exists when these children attach to it.
 */
package app.enigma.parser;

import app.data.DiskInfo;
import app.data.Group;
import app.data.KeyValue;

import org.xml.sax.Attributes;

public class DeviceInfoHandler extends BaseXmlHandler {
    public KeyValue tuner;
    public DiskInfo hdd;
    /**
     * Set when e2tunerinfo or e2hddinfo opens and cleared when it closes, so identically named
     * children such as name or model are routed to the right object.
     */
    public boolean inTunerInfo = false, inHddInfo = false;

    public DeviceInfoHandler(String xmlTarget){
        super(xmlTarget);
    }

    @Override
    public void createTarget() {
        model = new Group();
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        Group item = (Group) model;
        if (item != null) {
            // Tuner children need an earlier e2nim to have set tuner. For example, e2nim
            // containing name A and type B yields a pair with key A and value B.
            if (inTunerInfo) {
                if ("name".equals(localName)) {
                    tuner.key = readText();
                } else if ("type".equals(localName)) {
                    tuner.value = readText();
                }
            } else if (inHddInfo) {
                if ("capacity".equals(localName)) {
                    hdd.label = readText();
                } else if ("model".equals(localName)) {
                    hdd.type = readText();
                } else if ("free".equals(localName)) {
                    hdd.sizeText = readText();
                }
            } else {
                if ("e2enigmaversion".equals(localName)) {
                    readText();
                } else if ("e2imageversion".equals(localName)) {
                    readText();
                } else if ("e2webifversion".equals(localName)) {
                    item.name = readText();
                } else if ("e2fpversion".equals(localName)) {
                    readText();
                } else if ("e2model".equals(localName)) {
                    item.logo = readText();
                } else if ("e2lanmac".equals(localName)) {
                    readText();
                } else if ("e2landhcp".equals(localName)) {
                    readText();
                } else if ("e2lanip".equals(localName)) {
                    readText();
                } else if ("e2lanmask".equals(localName)) {
                    readText();
                } else if ("e2langw".equals(localName)) {
                    readText();
                } else if ("e2servicename".equals(localName)) {
                    item.code = readText();
                } else if ("e2servicenamespace".equals(localName)) {
                    readText();
                } else if ("e2serviceaspect".equals(localName)) {
                    readText();
                } else if ("e2serviceprovider".equals(localName)) {
                    readText();
                } else if ("e2videowidth".equals(localName)) {
                    readText();
                } else if ("e2videoheight".equals(localName)) {
                    readText();
                } else if ("e2servicevideosize".equals(localName)) {
                    readText();
                } else if ("e2apid".equals(localName)) {
                    readText();
                } else if ("e2vpid".equals(localName)) {
                    readText();
                } else if ("e2pcrpid".equals(localName)) {
                    readText();
                } else if ("e2pmtpid".equals(localName)) {
                    readText();
                } else if ("e2txtpid".equals(localName)) {
                    readText();
                } else if ("e2tsid".equals(localName)) {
                    readText();
                } else if ("e2onid".equals(localName)) {
                    readText();
                } else if ("e2sid".equals(localName)) {
                    readText();
                }
            }
            // The flags are cleared here, after the closing container's own text has been routed,
            // and only while a model exists.
            if (localName.equals("e2tunerinfo")) {
                inTunerInfo = false;
            } else if (localName.equals("e2hddinfo")) {
                inHddInfo = false;
            }
        }
        // Always delegated, so the group is added to items when the target element closes.
        super.endElement(namespaceURI, localName, qName);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        super.startElement(namespaceURI, localName, qName, atts);

        if (localName.equals("e2nim")){
            tuner = new KeyValue();
            // The pair is attached at once, so it stays in the group even if its name or type
            // never arrives.
            if (model !=null) ((Group)model).pairs.add(tuner);
        }else if (localName.equals("e2tunerinfo")){
            inTunerInfo = true;
        }else if(localName.equals("e2hddinfo")){
            hdd = new DiskInfo();
            if (model !=null) ((Group)model).extras.add(hdd);
            inHddInfo = true;
        }
    }
}

/*
 * Builds a Tag for each target element and stores the text of its e2instandby child as the tag's
 * name.
 */
package app.enigma.parser;

import app.data.Tag;

public class StandbyHandler extends BaseXmlHandler {

    public StandbyHandler(String xmlTarget){
        super(xmlTarget);
    }

    @Override
    public void createTarget() {
            model = new Tag();
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        Tag item = (Tag) model;
        if (item != null) {
            // The standby text is stored as-is, so callers receive the raw value.
            if ("e2instandby".equals(localName))
                item.name = readText();
        }
        super.endElement(namespaceURI, localName, qName);
    }
}

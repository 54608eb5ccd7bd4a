/*
 * Describes a disk by label, type and a size text, and turns that text into whole gigabytes.
 */
package app.data;

public class DiskInfo {

    public String label;

    public String type;

    public String sizeText;

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getSizeText() {
        return sizeText;
    }

    /**
     * Strips the unit suffix and scales by unit: "1.5 TB" gives 1500 and "500 GB" gives 500; null
     * text gives -1, and an MB value or unparsable text gives 0.
     */
    public int getSizeGb() {

        if(sizeText == null)
            return -1;

        String sizeSanitised = sizeText.replace(" GB", "").replace(" TB", "").replace(" MB","");
        try {
            float parsed = Float.parseFloat(sizeSanitised);
            if(sizeText.contains(" GB"))
                return (int) parsed;
            else if(sizeText.contains( " TB"))
                return (int) (parsed * 1000f);
        }
        catch(Exception ex) {

        }
        return 0;
    }
}

/*
 * Holds three percentage values parsed from text, plus the receiver's current service and its
 * standby flag.
 */
package app.data;

public class Progress {
    public int percentA;
    public int percentB;
    public int percentC;

    /** The receiver's current service; standby is set when it sleeps. */
    public String serviceName;

    public boolean standby;

    public void setPercentA(String percentA) {
        try {
            // Strips "%" and surrounding spaces, so " 42% " gives 42; null or non-numeric text
            // sets 0, as in the two setters below.
            this.percentA = Integer.parseInt(percentA.replace("%", "").trim());
        } catch (Exception e) {
            this.percentA = 0;
        }
    }

    public void setPercentB(String percentB) {
        try {
            this.percentB = Integer.parseInt(percentB.replace("%", "").trim());
        } catch (Exception e) {
            this.percentB = 0;
        }
    }

    public void setPercentC(String percentC) {
        try {
            this.percentC = Integer.parseInt(percentC.replace("%", "").trim());
        } catch (Exception e) {
            this.percentC = 0;
        }
    }
}

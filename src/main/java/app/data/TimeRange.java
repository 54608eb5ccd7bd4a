/*
 * Value holder whose constructor copies each argument into its public field, endMin into
 * endMinute.
 */
package app.data;

public class TimeRange {

    /**
     * Mind the argument order: text sits between subtitleTrack and endMin.
     */
    public TimeRange(String label, int aspect, int audioTrack, int subtitleTrack, String text, int endMin, int id) {
        this.label = label;
        this.aspect = aspect;
        this.audioTrack = audioTrack;
        this.subtitleTrack = subtitleTrack;
        this.text = text;
        // The only field whose name differs from its parameter.
        this.endMinute = endMin;
        this.id = id;
    }

    public String label;
    public int aspect;
    public int audioTrack;
    public int subtitleTrack;
    public String text;
    public int endMinute;
    public int id;
}

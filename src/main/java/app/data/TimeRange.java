package app.data;

public class TimeRange {

    /**
     * Mind the argument order: text sits between endHour and endMin.
     */
    public TimeRange(String label, int startHour, int startMin, int endHour, String text, int endMin, int id) {
        this.label = label;
        this.startHour = startHour;
        this.startMinute = startMin;
        this.endHour = endHour;
        this.text = text;
        this.endMinute = endMin;
        this.id = id;
    }

    public String label;
    public int startHour;
    public int startMinute;
    public int endHour;
    public String text;
    public int endMinute;
    public int id;
}

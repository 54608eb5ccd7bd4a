/*
 * Value with count and rank; getLabel truncates it, so 7.9 shows "7".
 */
package app.data;

public class Score {
    public double value;
    public int count;
    public int rank;

    public String getLabel() {
        return "" + Double.valueOf(this.value).intValue();
    }
}

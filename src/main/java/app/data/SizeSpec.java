/*
 * Integer min and max bounds plus the varargs values array as passed.
 */
package app.data;

public class SizeSpec {
    public Integer[] values;
    public int min;
    public int max;

    public SizeSpec(int min, int max, Integer... values){
        this.values = values;
        this.min = min; this.max = max;
    }
}

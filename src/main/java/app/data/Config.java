/*
 * Plain data holder for one setting: key, value, label, hints, required flag, numeric bounds, step
 * and default.
 */
package app.data;

public class Config {

    public String value;
    public String key;
    public String hint;
    public String note;
	public boolean required;
	public Integer minValue;
	public Integer maxValue;
	public Integer step;
	public String label;
	public Integer defaultValue;

}

/*
 * Mutable pair of a string key and its string value.
 */
package app.data;

public class KeyValue {
    public String key;
    public String value;
}

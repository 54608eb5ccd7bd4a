/*
 * Holds one tag name, set directly by callers; no other state.
 */
package app.data;

public class Tag {
    public String name;
}

/*
 * Mutable holder for a single text string, with getter and setter.
 */
package app.data;

public class Label {
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String text;
}

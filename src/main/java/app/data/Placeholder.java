/*
 * Holds no fields; its constructor takes a count and a text.
 */
package app.data;

public class Placeholder {

    public Placeholder(final int remainingItems, final String text) {

    }

}

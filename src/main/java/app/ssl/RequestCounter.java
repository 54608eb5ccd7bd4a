/*
 * Holds a mutable integer count that starts at zero.
 */
package app.ssl;

public class RequestCounter {
    public int count = 0;
}

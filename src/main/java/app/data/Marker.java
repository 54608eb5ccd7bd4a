/*
 * Empty interface with no methods; MarkedValue implements it.
 */
package app.data;

public interface Marker {

}

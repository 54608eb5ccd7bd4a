/*
 * Empty interface that declares no methods or constants.
 */
package app.data;

public interface Observer {

}

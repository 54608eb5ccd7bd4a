/*
 * Interface with no members that types implement purely as a marker.
 */
package app.epg.list;

public interface EmptyMarker {
}

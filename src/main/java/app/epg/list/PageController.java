/*
 * Contract for paged views: report data, position and refresh.
 */
package app.epg.list;

public interface PageController {


    boolean hasData();
    int getPosition();
    void refresh(boolean isRedraw);
}

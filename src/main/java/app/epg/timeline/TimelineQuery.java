/*
 * Bundles a context and a bouquet reference and title, all fixed at construction, with a program
 * list that starts empty and is the only mutable part.
 */
package app.epg.timeline;

import android.content.Context;

import app.data.Program;

import java.util.ArrayList;
import java.util.List;

public class TimelineQuery {

    public final Context context;
    public final String bouquetRef;
    public final String bouquetTitle;
    public final List<Program> events = new ArrayList<Program>();

    public TimelineQuery(Context context, String ref, String title) {
        this.context = context;
        this.bouquetRef = ref;
        this.bouquetTitle = title;
    }

}

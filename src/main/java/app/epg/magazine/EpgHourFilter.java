/*
 * Keeps a caller-filled list of programs together with a context, bouquet name and channel id, and
 * picks out the programs that start inside a given one-hour window.
 */
package app.epg.magazine;

import android.content.Context;

import app.data.Program;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EpgHourFilter {

    /**
     * Starts empty and nothing in this class adds to it, so callers fill it directly; only the
     * reference is final, and the list itself can change.
     */
    public final List<Program> events;
    public final Context context;
    public final String bouquetName;
    public final String channelId;

    public EpgHourFilter(Context context, String bouquetName, String channelId) {
        this.events = new ArrayList<Program>();
        this.context = context;
        this.bouquetName = bouquetName;
        this.channelId = channelId;
    }

    /**
     * Returns all events whose start time falls within the 1-hour window
     * starting at {@code start} (inclusive).
     */
    public List<Program> getEventsInHour(Calendar start) {
        // Only the start time is tested, and the result keeps the order of events. For a window at
        // 20:00, an event from 19:30 to 20:30 is not returned, and one starting exactly at 21:00
        // falls into the next window.
        List<Program> out = new ArrayList<Program>();
        for (Program ev : events) {
            if (ev.getStartTimeMillis() >= start.getTimeInMillis() &&
                    ev.getStartTimeMillis() < start.getTimeInMillis() + 60L * 60L * 1000L) {
                out.add(ev);
            }
        }
        return out;
    }
}

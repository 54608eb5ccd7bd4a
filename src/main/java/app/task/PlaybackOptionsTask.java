/*
 * A Task holding a Program and a boolean flag, both final. Unlike PlaybackTask it adds the flag,
 * which is read through getOptions rather than an is-prefixed getter.
 */
package app.task;

import app.data.Program;

/**
 * Streams an event or recording to the phone, transcoded when options is set.
 */
public class PlaybackOptionsTask extends Task {

    public final Program entry;
    public final boolean options;

    public PlaybackOptionsTask(String name, Priority priority, Program entry, boolean options) {
        super(name, priority);
        this.entry = entry;
        this.options = options;
    }

    public Program getEntry() {
        return entry;
    }

    public boolean getOptions() {
        return options;
    }
}

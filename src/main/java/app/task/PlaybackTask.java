/*
 * A Task holding one final Program reference, stored as passed. It is the counterpart of
 * PlaybackOptionsTask without the flag.
 */
package app.task;

import app.data.Program;

/**
 * Streams an event or recording to the phone.
 */
public class PlaybackTask extends Task {

    public final Program entry;

    public PlaybackTask(String name, Priority priority, Program entry) {
        super(name, priority);
        this.entry = entry;
    }

    public Program getEntry() {
        return entry;
    }
}

/*
 * A Task pairing a Program with a title string. Both are final references stored as given, and the
 * Program itself is not changed here.
 */
package app.task;

import app.data.Program;

/**
 * Changes the title of a recording.
 */
public class MovieUpdateTask extends Task {

    public final Program movie;
    public final String title;

    public MovieUpdateTask(String name, Priority priority, Program movie, String title) {
        super(name, priority);
        this.movie = movie;
        this.title = title;
    }

    public Program getMovie() {
        return movie;
    }

    public String getTitle() {
        return title;
    }
}

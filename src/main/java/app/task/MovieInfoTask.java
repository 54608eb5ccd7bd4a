package app.task;

import app.data.Program;

/**
 * Stores extra information for a recording.
 */
public class MovieInfoTask extends Task {

    public final String info;
    public final Program movie;

    public MovieInfoTask(String name, Priority priority, String info, Program movie) {
        super(name, priority);
        this.info = info;
        this.movie = movie;
    }

    public String getInfo() {
        return info;
    }

    public Program getMovie() {
        return movie;
    }
}

package app.task;

import app.data.Program;

/**
 * Reloads the recordings and then shows one of them.
 */
public class MovieReloadTask extends Task {

    public final Program movie;

    public MovieReloadTask(String name, Priority priority, Program movie) {
        super(name, priority);
        this.movie = movie;
    }

    public Program getMovie() {
        return movie;
    }
}

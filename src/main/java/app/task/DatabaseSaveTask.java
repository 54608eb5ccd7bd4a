/*
 * A Task holding a final reference to a list of Program entries. The list is stored as passed, not
 * copied, so later changes made by the caller show through the task.
 */
package app.task;

import java.util.List;
import app.data.Program;

/**
 * Saves a list of entries in the local database.
 */
public class DatabaseSaveTask extends Task {

    public final List<Program> entries;

    public DatabaseSaveTask(String name, Priority priority, List<Program> entries) {
        super(name, priority);
        this.entries = entries;
    }

    public List<Program> getEntries() {
        return entries;
    }
}

/*
 * Holds two Program references, first and second, set by the constructor.
 */
package app.data;

public class ProgramPair {

    public Program first;
    public Program second;

    public ProgramPair(Program first, Program second) {
        this.first = first;
        this.second = second;
    }
}

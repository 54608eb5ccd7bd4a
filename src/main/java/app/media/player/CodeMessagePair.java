package app.media.player;

/**
 * Holds an integer code and a message.
 */
public class CodeMessagePair {

    public int code;
    public String message;

    /**
     * Both values are stored exactly as given and stay publicly mutable.
     */
    public CodeMessagePair(int code, String message) {
        this.code = code;
        this.message = message;
    }
}

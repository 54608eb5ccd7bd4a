/*
 * Immutable holder of a snackbar's text, its action label and the event name fired on press; all
 * three strings are fixed in the constructor and read as public fields.
 */
package app.data;

/**
 * Text of a snackbar with its action: the label of the action button and the name of the event
 * fired when it is pressed. Sent as the value of SHOW_SNACKBAR.
 */
public class SnackbarMessage {

    public final String message;
    public final String label;
    public final String value;

    public SnackbarMessage(String message, String label, String value) {
        this.message = message;
        this.label = label;
        this.value = value;
    }
}

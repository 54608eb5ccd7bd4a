package app.data;

/**
 * A badge label that starts disabled.
 */
public class Badge {

    public boolean enabled = false;

    /**
     * text of badge.
     */
    public String label;

}

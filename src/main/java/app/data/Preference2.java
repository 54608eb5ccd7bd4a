/*
 * Key, value and type triple for one preference, with enabled, cached and locked flags.
 */
package app.data;

public class Preference2 {

    public Preference2(final String key, final String value, final String type) {
        // Initializers run before this body, so enabled stays true here and the arguments replace
        // the empty-string defaults.
        this.key = key;
        this.value = value;
        this.type = type;
    }

    public Preference2(final String key, final String value, final String type, boolean enabled) {
        this.key = key;
        this.value = value;
        this.type = type;
        this.enabled = enabled;
    }

    /**
     * The key
     */
    public String key = "";
    public String value = "";
    public String type = "";
    /**
     * Whether the preference is enabled
     */
    public boolean enabled = true;
    public boolean cached = false;

    public boolean locked = false;
}

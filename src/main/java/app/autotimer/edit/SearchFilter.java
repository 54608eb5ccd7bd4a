/*
 * Pairs a match key with a value and maps the key to and from the numeric codes 0 to 3 used in the
 * semicolon-separated filter strings. getKeyCode and setKeyFromCode are inverses for the four
 * known keys, and title is the fallback in both directions.
 */
package app.autotimer.edit;

public class SearchFilter {
    public String key;
    public String value;

    public String getValue() {
        if (value == null) {
            return "";
        }
        return value;
    }

    /**
     * Unknown or null keys map to 0, the same code as title.
     */
    public int getKeyCode() {
        int keyCode = 0;
        if ("title".equals(key)) {
            keyCode = 0;
        } else if ("description".equals(key)) {
            keyCode = 1;
        } else if ("shortdescription".equals(key)) {
            keyCode = 2;
        } else if ("dayofweek".equals(key)) {
            keyCode = 3;
        }
        return keyCode;
    }

    /**
     * Numbers outside 1 to 3 select title, and non-numeric codes leave the key unchanged.
     */
    public void setKeyFromCode(String code) {
        try {
            int keyCode = Integer.parseInt(code);
            switch (keyCode) {
                case 1:
                    key = "description";
                    break;
                case 2:
                    key = "shortdescription";
                    break;
                case 3:
                    key = "dayofweek";
                    break;
                default:
                case 0:
                    key = "title";
                    break;
            }
        } catch (Exception ignored) {
        }
    }
}

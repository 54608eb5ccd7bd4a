/*
 * Named item with a code and logo, holding key-value pairs and DiskInfo extras.
 */
package app.data;

import java.util.ArrayList;
import java.util.List;

public class Group {

    public final List<KeyValue> pairs = new ArrayList<>();
    public final List<DiskInfo> extras = new ArrayList<>();

    public String name;
    public String code;
    public String logo;
}

/*
 * Named, lockable settings profile with port, codec and timeout, and Config entries keyed by
 * string in options.
 */
package app.data;

import java.util.HashMap;
import java.util.Map;

public class Profile {
    
    public String name;
    public boolean locked = false;
    
    public Map<String, Config> options = new HashMap<>();

    public Integer port;

    public Integer codec;

    public Integer timeout;

    public Integer getPort() {
        return port;
    }
}

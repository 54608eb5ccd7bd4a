/*
 * Describes a server by name, IP, host and MAC, with header pairs, ChannelInfo routes and DiskInfo
 * links.
 */
package app.data;

import java.util.ArrayList;
import java.util.List;

public class ServerInfo {

    public String name;
    
    public String ip;
    
    public String host;
    
    public String mac;

    public final List<KeyValue> headers = new ArrayList<>();

    public final List<ChannelInfo> routes = new ArrayList<>();

    public final List<DiskInfo> links = new ArrayList<>();

    /**
     * Routes with an address other than 0.0.0.0
     */
    public List<ChannelInfo> getValidRoutes() {
        List<ChannelInfo> result = new ArrayList<>();

        // Builds a new list each call, skipping routes with a null ip or the all-zero address;
        // getLinks instead returns the live links list.
        for(ChannelInfo info : routes){
            if(info.ip != null && !info.ip.equals("0.0.0.0")){
                result.add(info);
            }
        }

        return result;
    }

    public List<DiskInfo> getLinks() {
        return links;
    }
}

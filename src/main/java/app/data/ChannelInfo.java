/*
 * Plain holder for a named entry's IP address, MAC address and netmask.
 */
package app.data;

public class ChannelInfo {
    public String ip;
    public String mac;
    public String name;
    public String netmask;
}

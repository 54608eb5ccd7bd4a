package app.data;

/**
 * Plain field holder; nothing is checked or normalized on assignment.
 */
public class ChannelInfo {
    public String url;
    public String picon;
    public String name;
    public String id;
}

/*
 * Plain record of connection and player details gathered about one stream, read later to build a
 * diagnostic text. It has no logic, so keeping the fields consistent is up to the writer.
 */
package app.media.player;

/**
 * Diagnostics of a failed stream: PlayerVideoActivity.getConnectionInfo gathers them and
 * BasePlayerActivity.ErrorDetailsTask turns them into the error details text.
 */
public class ConnectionInfo {
    public boolean offline;
    // Profile name and box type, and the receiver's web interface address
    public String receiver;
    public String webif;
    public String image;
    // This device's address
    public String ip;
    public String streamingHost;
    // Host and port of the stream URL, and whether that port answered
    public String host;
    public String port;
    /**
     * Stays false until set, which looks the same as a check that failed.
     */
    public boolean portOk;
    public String url;
    // Stream, internal and transcoding passwords, masked in the URL
    public String username;
    public String password;
    public String token;
    // global_player, device name, buffer, opengl and settings_hardware
    public String decoder;
    public String device;
    /**
     * buffer, gl and hw are 0 until set, and a reader cannot tell that from a real setting of 0.
     */
    public int buffer;
    public int gl;
    public int hw;
    // Service or event title
    public String event;
}

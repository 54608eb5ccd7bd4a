/*
 * Mutable connection settings for one server: host, port, user and password, with retry, secure
 * and verified defaults.
 */
package app.data;

public class Account {

    public int retries = 1;

    public boolean secure = true;

    public boolean verified = true;

    public String name;

    public String host;

    public Integer port;

    public String user;

    public String password;

    public Integer getPort() {
        return port;
    }
}

// Stand-in for bare-bones-digest's DigestAuthentication (com.albroco.barebonesdigest), under the
// obfuscated name the code calls: a(connection) reads the Digest challenge from a 401 response,
// b(method, path, body) gives the RFC 2617 Authorization header for a request.
package d.a.a;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class b {
    /** The response to the server's challenge. */
    public d_2 b;
    /** Username and password held while no challenge is known. */
    public String c;
    public String d_4;

    /** Throws IllegalArgumentException when the response holds no Digest challenge. */
    public static b a(HttpURLConnection connection) {
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null && header.getKey().equalsIgnoreCase("WWW-Authenticate")) {
                for (String challenge : header.getValue()) {
                    d_2 response = d_2.fromChallenge(challenge);
                    if (response != null) {
                        b authentication = new b();
                        authentication.b = response;
                        return authentication;
                    }
                }
            }
        }
        throw new IllegalArgumentException("No Digest challenge in the response");
    }

    public synchronized String b(String method, String path, byte[] body) {
        if (b == null)
            throw new IllegalStateException("No Digest challenge");
        return b.authorization(method, path, body);
    }
}

// Stand-in for bare-bones-digest's DigestChallengeResponse (com.albroco.barebonesdigest), under the
// obfuscated name the code calls: the answer to one Digest challenge, computed as RFC 2617 says
// (MD5 or MD5-sess, qop auth or auth-int, or no qop).
package d.a.a;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class d_2 {
    public String b;
    public String c;
    /** H(A1) of the current username and password; set to null when either changes. */
    public String n;
    private final Map<String, String> challenge;
    private int nonceCount;

    private d_2(Map<String, String> challenge) {
        this.challenge = challenge;
    }

    /** Null unless the header value is a Digest challenge with realm and nonce. */
    static d_2 fromChallenge(String header) {
        if (header == null || !header.trim().toLowerCase(Locale.ROOT).startsWith("digest "))
            return null;
        Map<String, String> params = new HashMap<>();
        String rest = header.trim().substring(7);
        int i = 0;
        while (i < rest.length()) {
            int eq = rest.indexOf('=', i);
            if (eq < 0)
                break;
            String name = rest.substring(i, eq).trim().toLowerCase(Locale.ROOT);
            StringBuilder value = new StringBuilder();
            i = eq + 1;
            if (i < rest.length() && rest.charAt(i) == '"') {
                for (i++; i < rest.length() && rest.charAt(i) != '"'; i++)
                    value.append(rest.charAt(i) == '\\' && i + 1 < rest.length() ? rest.charAt(++i) : rest.charAt(i));
                i++;
            } else {
                for (; i < rest.length() && rest.charAt(i) != ','; i++)
                    value.append(rest.charAt(i));
            }
            params.put(name, value.toString().trim());
            while (i < rest.length() && (rest.charAt(i) == ',' || rest.charAt(i) == ' '))
                i++;
        }
        return params.containsKey("realm") && params.containsKey("nonce") ? new d_2(params) : null;
    }

    synchronized String authorization(String method, String uri, byte[] body) {
        String realm = challenge.get("realm"), nonce = challenge.get("nonce");
        String algorithm = challenge.get("algorithm");
        boolean session = "MD5-sess".equalsIgnoreCase(algorithm);
        String offered = "," + challenge.getOrDefault("qop", "").replace(" ", "") + ",";
        String qop = offered.contains(",auth,") ? "auth" : offered.contains(",auth-int,") ? "auth-int" : null;
        String nc = String.format(Locale.ROOT, "%08x", ++nonceCount);
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        String cnonce = hex(random);
        if (n == null)
            n = md5(b + ":" + realm + ":" + c);
        String ha1 = session ? md5(n + ":" + nonce + ":" + cnonce) : n;
        String ha2 = md5(method + ":" + uri + ("auth-int".equals(qop) ? ":" + hex(digest(body)) : ""));
        String response = md5(ha1 + ":" + nonce + ":" + (qop != null ? nc + ":" + cnonce + ":" + qop + ":" : "") + ha2);
        StringBuilder header = new StringBuilder("Digest username=\"").append(quote(b)).append("\", realm=\"").append(quote(realm))
                .append("\", nonce=\"").append(quote(nonce)).append("\", uri=\"").append(quote(uri)).append("\", response=\"").append(response).append('"');
        if (algorithm != null)
            header.append(", algorithm=").append(algorithm);
        if (challenge.containsKey("opaque"))
            header.append(", opaque=\"").append(quote(challenge.get("opaque"))).append('"');
        if (qop != null)
            header.append(", qop=").append(qop).append(", nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
        return header.toString();
    }

    private static String quote(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String md5(String text) {
        return hex(digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes)
            text.append(String.format(Locale.ROOT, "%02x", value));
        return text.toString();
    }
}

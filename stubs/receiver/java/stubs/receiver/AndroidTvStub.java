// Stand-in for the Android TV companion app used in runs and tests (not the app itself). It serves,
// on 127.0.0.1, what the setup wizard and the stream-to-TV action send: GET /available answers
// "OK", GET /setup answers "TRUE", a multipart POST (the wizard's settings upload) is taken apart
// into its fields, and every other GET (a stream request) is kept with its query.
// Tests: AndroidTvStub.start(0), point the setting androidtv_port at getPort(), then stop().
package stubs.receiver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AndroidTvStub {
    private final HttpServer server;
    /** Each upload: its form fields and files by part name (file parts as ISO-8859-1 text). */
    public final List<Map<String, String>> uploads = Collections.synchronizedList(new ArrayList<>());
    /** Each stream request: its path and query. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private AndroidTvStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AndroidTvStub start(int port) throws IOException {
        return new AndroidTvStub(port);
    }

    public static void main(String[] args) throws IOException {
        AndroidTvStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println("Android TV stand-in: http 127.0.0.1:" + stub.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer = "OK";
        if ("POST".equals(exchange.getRequestMethod())) {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            int at = type.indexOf("boundary=");
            if (at < 0) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            uploads.add(parts(read(exchange.getRequestBody()), type.substring(at + "boundary=".length())));
        } else if ("/setup".equals(path)) {
            answer = "TRUE";
        } else if (!"/available".equals(path)) {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(query != null ? path + "?" + query : path);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    // Parts are separated by "--boundary" lines; each has headers, a blank line and its content.
    private static Map<String, String> parts(String body, String boundary) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || name > split) {
                continue;
            }
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            fields.put(part.substring(name + 6, part.indexOf('"', name + 6)), content);
        }
        return fields;
    }
}

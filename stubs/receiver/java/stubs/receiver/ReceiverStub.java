// Stand-in for the TV receiver used in runs and tests (not the receiver's software). It serves, on
// 127.0.0.1, the HTTP paths the client sends (Tvheadend JSON API and Enigma2 web API), an FTP
// server and an SSH server (df, cp, rm) over one folder, all from the state in data.json.
// Start: java stubs.receiver.ReceiverStub [httpPort [ftpPort [sshPort]]] (defaults 8080 2121 2222),
// run from the project folder (data.json and stream.wav are read from stubs/receiver, or from the
// folder named by -Dreceiver.dir). Tests: ReceiverStub.start(0) and stop().
package stubs.receiver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves one ReceiverState from three local servers: an HTTP loop that reads each request by hand
 * on a pool thread and offers it first to TvhApi, then to Enigma2Api; an FTP server whose home is
 * the state folder; and an SSH server that runs single df, cp or rm commands on that folder. HTTP
 * handlers and SSH commands both lock on the state, so only one request or command changes it at a
 * time. stop() closes all three servers and then deletes the whole folder.
 */
public final class ReceiverStub {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final ReceiverState state;
    private final byte[] media;
    private final ServerSocket http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final FtpServer ftp;
    private final SshServer ssh;
    private final int ftpPort;
    private final Enigma2Api enigma2;
    private final TvhApi tvh;

    public static void main(String[] args) throws Exception {
        ReceiverStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 2121, args.length > 2 ? Integer.parseInt(args[2]) : 2222);
        System.out.println("Receiver stand-in: http 127.0.0.1:" + stub.getHttpPort() + ", ftp " + stub.getFtpPort()
                + ", ssh " + stub.getSshPort() + ", folder " + stub.getRoot());
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
    }

    /** Starts on httpPort (0 = a free port); FTP and SSH get free ports. */
    public static ReceiverStub start(int httpPort) throws IOException {
        return start(httpPort, 0, 0);
    }

    public static ReceiverStub start(int httpPort, int ftpPort, int sshPort) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return new ReceiverStub(httpPort, ftpPort, sshPort);
    }

    private ReceiverStub(int httpPort, int ftpPort, int sshPort) throws IOException {
        Path dir = Paths.get(System.getProperty("receiver.dir", "stubs/receiver"));
        media = Files.readAllBytes(dir.resolve("stream.wav"));
        state = ReceiverState.load(dir.resolve("data.json"), Files.createTempDirectory("receiver").toRealPath(), media);
        enigma2 = new Enigma2Api(state, media);
        tvh = new TvhApi(state, media);

        http = new ServerSocket(httpPort, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!http.isClosed()) {
                try {
                    Socket c = http.accept();
                    pool.execute(() -> handle(c));
                } catch (IOException | RejectedExecutionException ignored) {
                    // closed, or a connection that came in while stop() shut the pool down
                }
            }
        }, "receiver-http").start();

        this.ftpPort = ftpPort != 0 ? ftpPort : freePort();
        FtpServerFactory f = new FtpServerFactory();
        ListenerFactory l = new ListenerFactory();
        l.setServerAddress("127.0.0.1");
        l.setPort(this.ftpPort);
        f.addListener("default", l.createListener());
        // Any user name and password logs in here, anonymous included, unlike a real FTP server's
        // user manager, which checks stored credentials.
        f.setUserManager(new AnyUser(state.root.toString()));
        ftp = f.createServer();
        try {
            ftp.start();
        } catch (Exception e) {
            throw new IOException(e);
        }

        ssh = SshServer.setUpDefaultServer();
        ssh.setHost("127.0.0.1");
        ssh.setPort(sshPort);
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Every user name and password is accepted, unlike an ordinary sshd, which checks them
        // against the account.
        ssh.setPasswordAuthenticator((user, password, session) -> true);
        ssh.setCommandFactory((channel, command) -> new Shell(command));
        ssh.start();
    }

    public int getHttpPort() { return http.getLocalPort(); }
    public int getFtpPort() { return ftpPort; }
    public int getSshPort() { return ssh.getPort(); }
    /** The folder served over FTP and SSH; receiver paths such as /media/hdd/movie map under it. */
    public Path getRoot() { return state.root; }

    public void stop() {
        try {
            http.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
        ftp.stop();
        try {
            ssh.stop(true);
        } catch (IOException ignored) {
        }
        try (Stream<Path> s = Files.walk(state.root)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    // ---- HTTP ----

    /**
     * One request: path (slashes collapsed, so "web/zap" and "/web/zap" match), query plus form
     * body. Read by hand rather than with com.sun.net.httpserver, which refuses request lines with
     * characters the client sends unencoded (the "||" of provider references).
     */
    static final class Req {
        final String path;
        final Map<String, String> q = new LinkedHashMap<>(), headers = new LinkedHashMap<>();
        final OutputStream out;

        Req(InputStream in, OutputStream out) throws IOException {
            this.out = out;
            String line = line(in), target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
            for (String h = line(in); !h.isEmpty(); h = line(in)) headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
            int query = target.indexOf('?');
            path = ("/" + (query < 0 ? target : target.substring(0, query))).replaceAll("/+", "/");
            if (query >= 0) parse(target.substring(query + 1));
            parse(new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8));
        }

        private static String line(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) throw new IOException("connection closed");
                if (c != '\r') b.write(c);
            }
            return b.toString(StandardCharsets.UTF_8);
        }

        private void parse(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i < 0) q.put(decode(kv), "");
                else q.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
            }
        }

        String q(String key) {
            return q.getOrDefault(key, "");
        }

        int i(String key, int def) {
            try {
                return Integer.parseInt(q(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String host() {
            return headers.getOrDefault("host", "127.0.0.1");
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private void handle(Socket c) {
        try (c) {
            Req r = new Req(new BufferedInputStream(c.getInputStream()), c.getOutputStream());
            try {
                boolean done;
                synchronized (state) {
                    done = tvh.handle(r) || enigma2.handle(r);
                }
                if (!done) send(r, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                send(r, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
        }
    }

    static boolean send(Req r, int code, String type, byte[] body) throws IOException {
        // Every response closes its connection, and every code other than 200 carries the reason
        // phrase Error, so a client never gets a keep-alive connection as HTTP/1.1 would allow.
        r.out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        r.out.write(body);
        r.out.flush();
        return true;
    }

    static boolean xml(Req r, CharSequence body) throws IOException {
        return send(r, 200, "text/xml; charset=UTF-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    static boolean json(Req r, Object o) throws IOException {
        return send(r, 200, "application/json; charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    /** A yes/no answer in the form the path's client parser reads. */
    static boolean result(Req r, boolean ok, String text) throws IOException {
        if (r.path.startsWith("/api/")) return json(r, map("result", ok, "message", text));
        if (r.path.startsWith("/bouqueteditor/api/")) return json(r, map("Result", List.of(ok, text)));
        return xml(r, el("e2simplexmlresult", el("e2state", ok ? "True" : "False") + el("e2statetext", esc(text))));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Element with already escaped or nested content. */
    static String el(String name, Object content) {
        return "<" + name + ">" + content + "</" + name + ">";
    }

    static String esc(Object o) {
        return String.valueOf(o == null ? "" : o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Elements named e2 + key (or a mapped name) for each value, in order. */
    static String els(Map<String, Object> m, Map<String, String> names) {
        StringBuilder b = new StringBuilder();
        m.forEach((k, v) -> b.append(el(names.getOrDefault(k, "e2" + k.toLowerCase()), esc(v instanceof Boolean ? ((Boolean) v ? "True" : "False") : v instanceof List ? "" : v))));
        return b.toString();
    }

    static String disk(FileStore s, boolean free) throws IOException {
        return String.format(java.util.Locale.ROOT, "%.1f GB", (free ? s.getUsableSpace() : s.getTotalSpace()) / 1e9);
    }

    // ---- FTP ----

    /** Any user name and password log in, with write access to the receiver folder. */
    private static final class AnyUser implements UserManager {
        private final String home;

        AnyUser(String home) { this.home = home; }

        public User getUserByName(String name) {
            BaseUser u = new BaseUser();
            u.setName(name);
            u.setHomeDirectory(home);
            u.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
            return u;
        }

        public User authenticate(Authentication a) {
            return getUserByName(a instanceof UsernamePasswordAuthentication ? ((UsernamePasswordAuthentication) a).getUsername() : "anonymous");
        }

        public String[] getAllUserNames() { return new String[0]; }
        public void delete(String name) { }
        public void save(User user) { }
        public boolean doesExist(String name) { return true; }
        public String getAdminName() { return "root"; }
        public boolean isAdmin(String name) { return false; }
    }

    // ---- SSH: df, cp, rm on the receiver folder ----

    private final class Shell implements Command, Runnable {
        private final String command;
        private OutputStream out, err;
        private org.apache.sshd.server.ExitCallback exit;

        Shell(String command) { this.command = command; }

        public void setInputStream(InputStream in) { }
        public void setOutputStream(OutputStream out) { this.out = out; }
        public void setErrorStream(OutputStream err) { this.err = err; }
        public void setExitCallback(org.apache.sshd.server.ExitCallback exit) { this.exit = exit; }
        public void start(org.apache.sshd.server.channel.ChannelSession channel, org.apache.sshd.server.Environment env) {
            new Thread(this).start();
        }
        public void destroy(org.apache.sshd.server.channel.ChannelSession channel) { }

        public void run() {
            PrintStream o = new PrintStream(out, true, StandardCharsets.UTF_8), e = new PrintStream(err, true, StandardCharsets.UTF_8);
            int code;
            try {
                synchronized (state) {
                    code = exec(words(command), o, e);
                }
            } catch (Exception ex) {
                e.println(ex.getMessage());
                code = 1;
            }
            o.flush();
            e.flush();
            exit.onExit(code);
        }
    }

    int exec(List<String> w, PrintStream out, PrintStream err) throws IOException {
        String cmd = w.isEmpty() ? "" : w.get(0);
        switch (cmd) {
            case "df": {
                Path p = state.file(w.size() > 1 ? unglob(w.get(1)) : "/");
                if (!Files.exists(p)) {
                    err.println("df: " + w.get(1) + ": No such file or directory");
                    return 1;
                }
                FileStore s = Files.getFileStore(p);
                long total = s.getTotalSpace() / 1024, avail = s.getUsableSpace() / 1024, used = total - s.getUnallocatedSpace() / 1024;
                out.println("Filesystem           1K-blocks      Used Available Use% Mounted on");
                // The device is always /dev/sda1 mounted on /media/hdd, whatever path is asked.
                // Real df names the filesystem that actually holds the path. The sizes are those
                // of the host disk under the folder.
                out.println("/dev/sda1 " + total + " " + used + " " + avail + " " + (total == 0 ? 0 : used * 100 / total) + "% /media/hdd");
                return 0;
            }
            case "cp":
            case "rm": {
                // Options are not parsed, so the first argument is always the source. Real rm -f
                // or cp -p would accept the flag. Here "-f" is taken as a file name, matches
                // nothing and fails with exit code 1.
                List<Path> src = glob(w.get(1));
                if (src.isEmpty()) {
                    err.println(cmd + ": " + unglob(w.get(1)) + ": No such file or directory");
                    return 1;
                }
                Path dest = cmd.equals("cp") ? state.file(unglob(w.get(2))) : null;
                // The target must be an existing directory. Coreutils cp, given a single source,
                // would instead copy onto the named file.
                if (dest != null && !Files.isDirectory(dest)) {
                    err.println("cp: target '" + unglob(w.get(2)) + "' is not a directory");
                    return 1;
                }
                for (Path p : src) {
                    if (dest != null) Files.copy(p, dest.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                    else Files.delete(p);
                }
                return 0;
            }
            default:
                err.println(cmd + ": command not found");
                return 127;
        }
    }

    /**
     * Splits a command as a shell does for the forms the client sends: double quotes, backslash
     * escapes inside them, and an unquoted * (kept as \0 so a quoted * stays literal).
     */
    static List<String> words(String command) {
        List<String> words = new ArrayList<>();
        StringBuilder w = null;
        boolean quoted = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (!quoted && Character.isWhitespace(c)) {
                if (w != null) words.add(w.toString());
                w = null;
                continue;
            }
            if (w == null) w = new StringBuilder();
            // A backslash escapes any following character, inside quotes or not. In a POSIX shell,
            // inside double quotes it escapes only $, `, ", \ and newline.
            if (c == '"') quoted = !quoted;
            else if (c == '\\' && i + 1 < command.length()) w.append(command.charAt(++i));
            else w.append(!quoted && c == '*' ? '\0' : c);
        }
        if (w != null) words.add(w.toString());
        return words;
    }

    private static String unglob(String word) {
        return word.replace('\0', '*');
    }

    private List<Path> glob(String word) throws IOException {
        // Wildcards work only in the last path component. For example, "/media/hdd/movie/x\0"
        // lists /media/hdd/movie and matches names that start with x. A * in a directory part
        // stays as \0 and does not expand as it would in a shell.
        Path p = state.file(word.substring(0, word.lastIndexOf('/') + 1));
        String name = word.substring(word.lastIndexOf('/') + 1);
        Pattern pattern = Pattern.compile(Stream.of(name.split("\0", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
        if (!Files.isDirectory(p)) return List.of();
        try (Stream<Path> s = Files.list(p)) {
            return s.filter(f -> Files.isRegularFile(f) && pattern.matcher(f.getFileName().toString()).matches()).collect(Collectors.toList());
        }
    }
}

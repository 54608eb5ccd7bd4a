// Stand-in for the TV receiver used in runs and tests (not the receiver's software): the state it
// serves, loaded from stubs/receiver/data.json. Recordings live as files (.ts + .meta) in the
// receiver folder, so HTTP, FTP and SSH see the same ones.
package stubs.receiver;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

/**
 * Holds the receiver's channels, bouquets, EPG events, timers, recording list and locations as
 * read from JSON, and maps receiver paths into a real folder. load() must run first, because it
 * sets root, which file() and every folder method need. It also fills the derived fields: channel
 * and bouquet references, bouquet entries, and event and timer times. It then writes the
 * recordings, their .meta lines, the picons and the tag list as files.
 */
final class ReceiverState {
    static final class Device {
        String name, model, webif, image, enigma, mac, ip, swVersion, apiVersion, piconDir;
        int snr, ber, acg;
        boolean answer;
        List<Map<String, String>> tuners;
    }
    static final class Channel { String id, ref, name, provider, picon; int number; boolean radio; }
    static final class Event { int id, offset, duration, genre; String channel, title, summary, description; long start, end; }
    static final class Bouquet { String id, name, ref; boolean radio; List<String> services; List<String[]> entries = new ArrayList<>(); }
    static final class Location { String id, name, path; }
    static final class Recording { String file, channel, title, description, tags; int offset, duration; }
    static final class Timer {
        String id, channel, ref, title, description = "", dirname = "", tags = "", status = "", comment = "", config = "";
        int offset, duration, disabled, justplay, afterevent = 3, repeated, alwaysZap, startExtra, stopExtra, vps, vpsOverwrite;
        long eit, begin, end;
    }

    Device device;
    List<Channel> channels;
    List<Bouquet> bouquets;
    List<Event> events;
    List<Timer> timers;
    List<Recording> recordings;
    List<Map<String, String>> autotimers;
    List<Location> locations;
    List<String> tags, profiles;
    transient Path root;
    transient String current, lastMessage, playing;
    transient boolean standby;
    transient int markers;
    transient Map<String, String> transcoding;

    static ReceiverState load(Path data, Path root, byte[] media) throws IOException {
        ReceiverState s = new Gson().fromJson(Files.readString(data), ReceiverState.class);
        s.root = root;
        // Times count from the start of the current minute. An event with offset 30 and duration
        // 60, loaded at 12:00:40, runs from 12:30 to 13:30, so the EPG never goes stale however
        // old the JSON is.
        long base = now() / 60 * 60;
        for (Event e : s.events) { e.start = base + e.offset * 60L; e.end = e.start + e.duration * 60L; }
        for (Timer t : s.timers) { t.ref = s.channel(t.channel).ref; t.begin = base + t.offset * 60L; t.end = t.begin + t.duration * 60L; }
        for (Bouquet b : s.bouquets) {
            b.ref = bouquetRef(b.id, b.radio);
            for (String id : b.services) b.entries.add(new String[] {s.channel(id).ref, null});
        }
        s.current = s.channels.get(0).ref;
        for (Location l : s.locations) Files.createDirectories(s.file(l.path));
        for (Recording r : s.recordings) {
            Path f = s.file(r.file);
            Files.createDirectories(f.getParent());
            // Every .ts file gets the same media bytes whatever its duration, so its content never
            // matches the length written in its .meta, as a real recording's would.
            Files.write(f, media);
            s.writeMeta(r.file, Arrays.asList(s.channel(r.channel).ref, r.title, r.description, String.valueOf(base + r.offset * 60L),
                    r.tags, String.valueOf(r.duration * 60L * 90000), String.valueOf(media.length)));
        }
        for (Channel c : s.channels) {
            Path p = s.file(s.device.piconDir + c.ref.replace(":", "_") + ".png");
            Files.createDirectories(p.getParent());
            // Picons are generated images with the channel name in white on a fixed blue
            // background, not real logos.
            Files.write(p, png(c.name, 220, 132, "png"));
        }
        s.saveTags(s.tags);
        return s;
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    static String bouquetRef(String id, boolean radio) {
        return radio ? "1:7:2:0:0:0:0:0:0:0:FROM BOUQUET \"userbouquet." + id + ".radio\" ORDER BY bouquet"
                : "1:7:1:0:0:0:0:0:0:0:FROM BOUQUET \"userbouquet." + id + ".tv\" ORDER BY bouquet";
    }

    static boolean same(String a, String b) {
        return a != null && b != null && a.replaceAll(":+$", "").trim().equalsIgnoreCase(b.replaceAll(":+$", "").trim());
    }

    Channel channel(String idOrRef) {
        for (Channel c : channels) if (c.id.equals(idOrRef) || same(c.ref, idOrRef)) return c;
        return null;
    }

    String name(String ref) {
        Channel c = channel(ref);
        return c != null ? c.name : "";
    }

    Bouquet bouquet(String idOrRef) {
        for (Bouquet b : bouquets) if (b.id.equals(idOrRef) || same(b.ref, idOrRef)) return b;
        return null;
    }

    List<Event> events(String ref) {
        Channel c = channel(ref);
        return events.stream().filter(e -> c != null && e.channel.equals(c.id) && e.end > now())
                .sorted((a, b) -> Long.compare(a.start, b.start)).collect(Collectors.toList());
    }

    Event event(long id) {
        return events.stream().filter(e -> e.id == id).findFirst().orElse(null);
    }

    Timer timer(String id) {
        return timers.stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
    }

    Timer addTimer(String ref, String title, String description, long begin, long end) {
        Timer t = new Timer();
        t.id = UUID.randomUUID().toString().replace("-", "");
        t.ref = ref;
        t.title = title;
        t.description = description;
        t.begin = begin;
        t.end = end;
        timers.add(t);
        return t;
    }

    /** 0 waiting, 2 recording, 3 finished. */
    static int state(Timer t) {
        return t.end < now() ? 3 : t.begin <= now() ? 2 : 0;
    }

    Location location(String idOrPath) {
        for (Location l : locations) if (l.id.equals(idOrPath) || l.path.equals(idOrPath)) return l;
        return locations.get(0);
    }

    // ---- receiver folder ----

    /** Maps a receiver path such as /media/hdd/movie/x.ts into the folder. */
    Path file(String receiverPath) {
        Path p = root.resolve(receiverPath.replaceFirst("^/+", "")).normalize();
        if (!p.startsWith(root)) throw new IllegalArgumentException("outside the receiver folder: " + receiverPath);
        return p;
    }

    String receiverPath(Path p) {
        return "/" + root.relativize(p).toString().replace('\\', '/');
    }

    /** Recordings (.ts files) under the folder, or only directly in dir when dir is given. */
    List<String> movies(String dir) {
        try (Stream<Path> s = dir == null ? Files.walk(root) : Files.list(file(dir))) {
            return s.filter(p -> p.toString().endsWith(".ts") && Files.isRegularFile(p)).map(this::receiverPath).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    static String movieId(String path) {
        return UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    String movieById(String id) {
        return movies(null).stream().filter(m -> movieId(m).equals(id)).findFirst().orElse(null);
    }

    /** Lines of the .meta file: ref, title, description, time, tags, length (pts), size. */
    List<String> meta(String movie) {
        List<String> l = new ArrayList<>();
        try {
            l.addAll(Files.readAllLines(file(movie + ".meta")));
        } catch (IOException ignored) {
        }
        while (l.size() < 7) l.add("");
        return l;
    }

    void writeMeta(String movie, List<String> lines) {
        try {
            Files.write(file(movie + ".meta"), lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes the recording and its companion files (same name, other extension). */
    boolean deleteMovie(String movie) {
        Path ts = file(movie);
        String stem = ts.getFileName().toString().replaceAll("\\.ts$", ".");
        boolean found = Files.exists(ts);
        try (Stream<Path> s = Files.list(ts.getParent())) {
            for (Path p : s.filter(p -> p.getFileName().toString().startsWith(stem)).collect(Collectors.toList())) Files.delete(p);
        } catch (IOException e) {
            return false;
        }
        return found;
    }

    List<String> tags() {
        try {
            return Files.readAllLines(file("/etc/enigma2/movietags")).stream().map(String::trim).filter(t -> !t.isEmpty()).collect(Collectors.toList());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    void saveTags(List<String> list) throws IOException {
        Files.createDirectories(file("/etc/enigma2"));
        Files.write(file("/etc/enigma2/movietags"), list);
    }

    static byte[] png(String text, int w, int h, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(20, 40, 90));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 8)));
        g.drawString(text, w / 20, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}

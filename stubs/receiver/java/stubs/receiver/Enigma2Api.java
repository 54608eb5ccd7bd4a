// Stand-in for the TV receiver used in runs and tests (not the receiver's software): the Enigma2
// web API paths the client sends (/web/*, OpenWebif /api/*, /autotimer, /bouqueteditor/*, /grab,
// /file and streams), answered from ReceiverState in the shapes the client's parsers read.
package stubs.receiver;

import static stubs.receiver.ReceiverStub.el;
import static stubs.receiver.ReceiverStub.els;
import static stubs.receiver.ReceiverStub.esc;
import static stubs.receiver.ReceiverStub.map;
import static stubs.receiver.ReceiverStub.result;
import static stubs.receiver.ReceiverStub.xml;

import stubs.receiver.ReceiverState.Bouquet;
import stubs.receiver.ReceiverState.Channel;
import stubs.receiver.ReceiverState.Event;
import stubs.receiver.ReceiverState.Timer;
import stubs.receiver.ReceiverStub.Req;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class Enigma2Api {
    private static final Map<String, String> TIMER_XML = Map.of("serviceref", "e2servicereference", "begin", "e2timebegin",
            "end", "e2timeend", "dirname", "e2location", "always_zap", "e2alwayszap");
    private static final Map<String, String> MOVIE_XML = Map.of("eventname", "e2title", "serviceref", "e2servicereference", "recordingtime", "e2time");
    private static final List<String> AT_FILTERS = List.of("title", "description", "shortdescription", "dayofweek");

    private final ReceiverState s;
    private final byte[] media;

    Enigma2Api(ReceiverState s, byte[] media) {
        this.s = s;
        this.media = media;
    }

    boolean handle(Req r) throws IOException {
        String p = r.path;
        if (p.startsWith("/bouqueteditor/web/") || p.startsWith("/bouqueteditor/api/")) return bouquetEditor(r, p.substring(19));
        switch (p) {
            case "/web/about": return xml(r, el("e2abouts", el("e2about", about(true))));
            case "/web/deviceinfo": return xml(r, el("e2deviceinfo", about(false)));
            case "/web/powerstate": {
                // The codes follow OpenWebif's powerstate, but only standby is modelled. 1 (deep
                // standby) acts like 5 (standby), and 2 (reboot) acts like 4 (wake up). Code 3 and
                // any other value only report the current state, whereas a receiver would shut
                // down, reboot or restart its GUI.
                int n = r.i("newstate", -1);
                if (n == 0) s.standby = !s.standby;
                else if (n == 1 || n == 5) s.standby = true;
                else if (n == 2 || n == 4) s.standby = false;
                return xml(r, el("e2powerstate", el("e2instandby", s.standby)));
            }
            case "/web/signal":
                return xml(r, el("e2frontendstatus", el("e2snrdb", s.device.snr / 5.0) + el("e2snr", s.device.snr + " %")
                        + el("e2ber", s.device.ber) + el("e2acg", s.device.acg + " %")));
            case "/web/zap": {
                Channel c = s.channel(r.q("sRef"));
                if (c != null) s.current = c.ref;
                return result(r, c != null, c != null ? "Active service is now '" + c.name + "'" : "Service not found");
            }
            case "/web/getservices": return xml(r, services(list(r.q("sRef"))));
            case "/web/getallservices": {
                StringBuilder b = new StringBuilder();
                for (Bouquet q : s.bouquets) if (!q.radio) b.append(el("e2bouquet", el("e2servicereference", esc(q.ref))
                        + el("e2servicename", esc(q.name)) + services(entries(q))));
                return xml(r, el("e2servicelistrecursive", b));
            }
            case "/web/epgservice": return xml(r, events(s.events(r.q("sRef"))));
            case "/web/epgnownext":
            case "/web/epgnow": {
                Bouquet b = s.bouquet(r.q("bRef"));
                List<Event> list = new ArrayList<>();
                if (b != null) for (String[] e : b.entries) {
                    List<Event> ev = s.events(e[0]);
                    if (ev.isEmpty() || ev.get(0).start > ReceiverState.now()) continue;
                    list.addAll(ev.subList(0, p.endsWith("next") ? Math.min(2, ev.size()) : 1));
                }
                return xml(r, events(list));
            }
            case "/web/getlocations":
                return xml(r, el("e2locations", s.locations.stream().map(l -> el("e2location", esc(l.path))).collect(Collectors.joining())));
            case "/web/movielist":
            case "/api/movielist": {
                String dir = r.q("dirname").isEmpty() ? s.locations.get(0).path : r.q("dirname");
                List<Map<String, Object>> movies = new ArrayList<>();
                if (Files.isDirectory(s.file(dir))) for (String m : s.movies(dir)) movies.add(movie(m));
                if (p.startsWith("/api/")) return ReceiverStub.json(r, map("movies", movies, "directory", dir));
                return xml(r, el("e2movielist", movies.stream().map(m -> el("e2movie", els(m, MOVIE_XML))).collect(Collectors.joining())));
            }
            case "/web/moviedelete": {
                String m = path(r.q("sRef"));
                boolean ok = Files.exists(s.file(m)) && s.deleteMovie(m);
                return result(r, ok, ok ? "The movie '" + m + "' was deleted" : "Could not delete " + m);
            }
            case "/web/movierename": {
                String m = path(r.q("sRef"));
                if (!Files.exists(s.file(m))) return result(r, false, "Movie not found: " + m);
                List<String> meta = s.meta(m);
                meta.set(1, r.q("newname"));
                s.writeMeta(m, meta);
                return result(r, true, "The movie was renamed to '" + r.q("newname") + "'");
            }
            case "/web/movietags": return movieTags(r);
            case "/web/gettags": return xml(r, tags(s.tags()));
            case "/api/movietags": return ReceiverStub.json(r, map("result", true, "tags", s.tags()));
            case "/web/timerlist":
            case "/vpsplugin/web/timerlist":
                return xml(r, el("e2timerlist", s.timers.stream().map(t -> el("e2timer", els(timer(t, p.startsWith("/vps")), TIMER_XML)))
                        .collect(Collectors.joining())));
            case "/api/timerlist": return ReceiverStub.json(r, map("timers", s.timers.stream().map(t -> timer(t, true)).collect(Collectors.toList())));
            case "/web/timeradd":
            case "/api/timeradd": return saveTimer(r, null);
            case "/web/timerchange":
            case "/api/timerchange": {
                Timer t = s.timers.stream().filter(x -> ReceiverState.same(x.ref, r.q("channelOld"))
                        && x.begin == r.i("beginOld", 0) && x.end == r.i("endOld", 0)).findFirst().orElse(null);
                return t == null ? result(r, false, "Timer not found") : saveTimer(r, t);
            }
            case "/api/timeraddbyeventid":
            case "/vpsplugin/web/timeraddbyeventid": {
                Event e = s.event(r.i("eventid", -1));
                if (e == null) return result(r, false, "Event not found");
                Timer t = s.addTimer(s.channel(e.channel).ref, e.title, e.summary, e.start, e.end);
                t.eit = e.id;
                t.vps = r.i("vpsplugin_enabled", 0);
                t.vpsOverwrite = r.i("vpsplugin_overwrite", 0);
                return result(r, true, "Timer '" + t.title + "' added");
            }
            case "/web/timerdelete": {
                Timer t = s.timers.stream().filter(x -> ReceiverState.same(x.ref, r.q("sRef"))
                        && x.begin == r.i("begin", 0) && x.end == r.i("end", 0)).findFirst().orElse(null);
                if (t != null) s.timers.remove(t);
                return result(r, t != null, t != null ? "Timer '" + t.title + "' deleted" : "No matching Timer found");
            }
            case "/web/timercleanup":
                s.timers.removeIf(t -> ReceiverState.state(t) == 3);
                return result(r, true, "List of timers has been cleaned");
            case "/autotimer": return xml(r, el("autotimer", s.autotimers.stream().map(this::autotimer).collect(Collectors.joining())));
            case "/autotimer/edit": return autotimerEdit(r);
            case "/autotimer/remove": {
                boolean ok = s.autotimers.removeIf(a -> a.get("id").equals(r.q("id")));
                return result(r, ok, ok ? "AutoTimer was removed successfully" : "AutoTimer not found");
            }
            case "/autotimer/parse": return autotimerParse(r);
            case "/web/mediaplayerplay":
                // Only records the file name; unlike a receiver, nothing is played.
                s.playing = r.q("file");
                return result(r, true, "Playing " + s.playing);
            case "/web/message":
                s.lastMessage = r.q("type");
                return result(r, !r.q("text").isEmpty(), "Message sent successfully!");
            case "/web/messageanswer": {
                // Type "0" is Enigma2's yes/no message box. Here the answer is the fixed
                // device.answer, given at once, not a choice made by a viewer on the remote, and
                // any other message type answers as if nothing was asked.
                boolean asked = "0".equals(s.lastMessage);
                s.lastMessage = null;
                return result(r, asked, !asked ? "No answer in time" : s.device.answer ? "Answer is YES!" : "Answer is NO!");
            }
            case "/web/remotecontrol":
                // Only 116, the Linux KEY_POWER code, changes anything here, and it toggles
                // standby. Every other key is answered as issued but has no effect, while a
                // receiver acts on each key.
                if (r.i("command", 0) == 116) s.standby = !s.standby;
                return xml(r, el("e2remotecontrol", el("e2result", "True") + el("e2resulttext", "RC command '" + esc(r.q("command")) + "' has been issued")));
            case "/transcoding":
                s.transcoding = new LinkedHashMap<>(r.q);
                return result(r, true, "Transcoding settings saved");
            case "/grab": {
                // A receiver returns a screenshot of its picture. Here the image is drawn from the
                // channel name and current title, r is clamped to 64–1920 pixels wide, and the
                // height is always 9/16 of that width (720 gives 405).
                int w = Math.max(64, Math.min(1920, r.i("r", 720)));
                boolean jpg = "jpg".equals(r.q("format"));
                List<Event> now = s.events(s.current);
                String text = s.name(s.current) + (now.isEmpty() || now.get(0).start > ReceiverState.now() ? "" : " - " + now.get(0).title);
                return ReceiverStub.send(r, 200, jpg ? "image/jpeg" : "image/png", ReceiverState.png(text, w, w * 9 / 16, jpg ? "jpg" : "png"));
            }
            case "/file": {
                if (!Files.isRegularFile(s.file(r.q("file")))) return false;
                return ReceiverStub.send(r, 200, "application/octet-stream", Files.readAllBytes(s.file(r.q("file"))));
            }
            case "/web/ts.m3u":
            case "/web/stream.m3u": {
                String url = p.contains("ts.") ? "/file?file=" + URLEncoder.encode(r.q("file"), StandardCharsets.UTF_8) : "/" + r.q("ref");
                return ReceiverStub.send(r, 200, "audio/x-mpegurl", ("#EXTM3U\nhttp://" + r.host() + url + "\n").getBytes(StandardCharsets.UTF_8));
            }
            default: {
                // a live stream: /<service ref>, as on the receiver's streaming port
                Channel c = s.channel(ReceiverStub.decode(p.substring(1)));
                if (c == null) return false;
                s.current = c.ref;
                // Every channel streams the same media bytes as audio/wav, not the service's own
                // transport stream that a receiver sends.
                return ReceiverStub.send(r, 200, "audio/wav", media);
            }
        }
    }

    private String about(boolean about) throws IOException {
        ReceiverState.Device d = s.device;
        FileStore fs = Files.getFileStore(s.root);
        String head = el("e2enigmaversion", esc(d.enigma)) + el("e2imageversion", esc(d.image)) + el("e2webifversion", esc(d.webif));
        String tuners = d.tuners.stream().map(t -> about ? el("e2nim", el("name", esc(t.get("name"))) + el("type", esc(t.get("type"))))
                : el("e2frontend", el("e2name", esc(t.get("name"))) + el("e2model", esc(t.get("type"))))).collect(Collectors.joining());
        String hdd = ReceiverStub.disk(fs, false), free = ReceiverStub.disk(fs, true);
        // The disk model, interface name, netmask and DHCP flag are fixed values, and the gateway
        // is the receiver's own ip. A real receiver reports its actual disk and network settings.
        if (about) return head + el("e2model", esc(d.model)) + el("e2lanmac", d.mac) + el("e2lanip", d.ip) + el("e2servicename", esc(s.name(s.current)))
                + el("e2tunerinfo", tuners) + el("e2hddinfo", el("model", "Stand-in disk") + el("capacity", hdd) + el("free", free));
        return head + el("e2devicename", esc(d.model)) + el("e2frontends", tuners)
                + el("e2network", el("e2interface", el("e2name", "eth0") + el("e2mac", d.mac) + el("e2dhcp", "True") + el("e2ip", d.ip)
                + el("e2gateway", d.ip) + el("e2netmask", "255.255.255.0")))
                + el("e2hdds", el("e2hdd", el("e2model", "Stand-in disk") + el("e2capacity", hdd) + el("e2free", free)));
    }

    // ---- services ----

    /** {ref, name} pairs that a getservices reference stands for. */
    private List<String[]> list(String ref) {
        boolean radio = ref.startsWith("1:7:2:");
        Bouquet b = s.bouquet(ref);
        Matcher provider = Pattern.compile("provider == \"([^\"]*)\"").matcher(ref);
        if (ref.isEmpty() || ref.contains("bouquets.")) {
            boolean r = ref.contains("bouquets.radio");
            return s.bouquets.stream().filter(q -> q.radio == r).map(q -> new String[] {q.ref, q.name}).collect(Collectors.toList());
        }
        if (b != null) return entries(b);
        if (ref.contains("FROM PROVIDERS")) return s.channels.stream().filter(c -> c.radio == radio).map(c -> c.provider).distinct().sorted()
                .map(n -> new String[] {(radio ? "1:7:2" : "1:7:1") + ":0:0:0:0:0:0:0:(provider == \"" + n + "\") ORDER BY name", n}).collect(Collectors.toList());
        String name = provider.find() ? provider.group(1) : null;
        if (name != null || ref.contains("ORDER BY name")) {
            return s.channels.stream().filter(c -> c.radio == radio && (name == null || name.equals(c.provider)))
                    .sorted((x, y) -> x.name.compareToIgnoreCase(y.name)).map(c -> new String[] {c.ref, c.name}).collect(Collectors.toList());
        }
        return List.of();
    }

    private List<String[]> entries(Bouquet b) {
        return b.entries.stream().map(e -> new String[] {e[0], e[1] != null ? e[1] : s.name(e[0])}).collect(Collectors.toList());
    }

    private static String services(List<String[]> list) {
        return el("e2servicelist", list.stream().map(e -> el("e2service", el("e2servicereference", esc(e[0])) + el("e2servicename", esc(e[1]))))
                .collect(Collectors.joining()));
    }

    private String events(List<Event> list) {
        StringBuilder b = new StringBuilder();
        for (Event e : list) {
            Channel c = s.channel(e.channel);
            b.append(el("e2event", el("e2eventid", e.id) + el("e2eventstart", e.start) + el("e2eventduration", e.end - e.start)
                    + el("e2eventcurrenttime", ReceiverState.now()) + el("e2eventtitle", esc(e.title)) + el("e2eventdescription", esc(e.summary))
                    + el("e2eventdescriptionextended", esc(e.description)) + el("e2eventservicereference", esc(c.ref))
                    + el("e2eventservicename", esc(c.name)) + "<e2eventgenre id=\"" + e.genre + "\"></e2eventgenre>"));
        }
        return el("e2eventlist", b);
    }

    private boolean bouquetEditor(Req r, String op) throws IOException {
        if (op.equals("addbouquet")) {
            Bouquet b = new Bouquet();
            b.name = r.q("name");
            b.radio = r.i("mode", 0) == 1;
            b.id = UUID.randomUUID().toString().substring(0, 8);
            b.ref = ReceiverState.bouquetRef(b.id, b.radio);
            s.bouquets.add(b);
            return result(r, true, "Bouquet " + b.name + " created.");
        }
        Bouquet b = s.bouquet(r.q("sBouquetRef").isEmpty() ? r.q("sRef") : r.q("sBouquetRef"));
        if (b == null) return result(r, false, "Bouquet not found");
        String ref = r.q("sRef");
        int at = index(b, ref), before = index(b, r.q("sRefBefore"));
        switch (op) {
            case "removebouquet":
                s.bouquets.remove(b);
                return result(r, true, "Bouquet " + b.name + " removed.");
            case "movebouquet":
                s.bouquets.remove(b);
                s.bouquets.add(Math.max(0, Math.min(r.i("position", 0), s.bouquets.size())), b);
                return result(r, true, "Bouquet " + b.name + " moved.");
            case "renameservice":
                if (r.q("sBouquetRef").isEmpty()) b.name = r.q("newName");
                else if (at >= 0) b.entries.get(at)[1] = r.q("newName");
                else return result(r, false, "Service not found");
                return result(r, true, "Renamed to " + r.q("newName"));
            case "addmarkertobouquet":
                b.entries.add(before >= 0 ? before : b.entries.size(),
                        new String[] {"1:64:" + ++s.markers + ":0:0:0:0:0:0:0::" + r.q("Name"), r.q("Name")});
                return result(r, true, "Marker " + r.q("Name") + " added.");
            case "addservicetobouquet":
                if (at >= 0) return result(r, false, "Service already exists in bouquet");
                if (s.channel(ref) == null) return result(r, false, "Service not found");
                b.entries.add(new String[] {s.channel(ref).ref, null});
                return result(r, true, s.name(ref) + " added to " + b.name);
            case "moveservice":
            case "removeservice":
                if (at < 0) return result(r, false, "Service not found");
                String[] e = b.entries.remove(at);
                if (op.equals("moveservice")) b.entries.add(Math.max(0, Math.min(r.i("position", 0), b.entries.size())), e);
                return result(r, true, op.equals("moveservice") ? "Service moved." : "Service removed.");
            default:
                return false;
        }
    }

    private static int index(Bouquet b, String ref) {
        for (int i = 0; i < b.entries.size(); i++) if (ReceiverState.same(b.entries.get(i)[0], ref)) return i;
        return -1;
    }

    // ---- timers ----

    private Map<String, Object> timer(Timer t, boolean vps) {
        int state = ReceiverState.state(t);
        Map<String, Object> m = map("serviceref", t.ref, "servicename", s.name(t.ref), "eit", t.eit, "name", t.title, "description", t.description,
                "descriptionextended", "", "disabled", t.disabled, "begin", t.begin, "end", t.end, "duration", t.end - t.begin,
                "startprepare", t.begin - 20, "justplay", t.justplay, "afterevent", t.afterevent,
                "dirname", t.dirname.isEmpty() ? s.locations.get(0).path : t.dirname, "tags", t.tags, "logentries", List.of(),
                "filename", "", "nextactivation", state == 0 ? t.begin - 20 : "", "firsttryprepare", true, "state", state,
                "repeated", t.repeated, "dontsave", 0, "cancled", false, "toggledisabled", 1 - t.disabled,
                "toggledisabledimg", t.disabled == 1 ? "on" : "off", "always_zap", t.alwaysZap);
        if (vps) m.putAll(map("vpsplugin_enabled", t.vps == 1, "vpsplugin_overwrite", t.vpsOverwrite == 1, "vpsplugin_time", -1));
        return m;
    }

    private boolean saveTimer(Req r, Timer t) throws IOException {
        String ref = r.q("sRef");
        if (ref.isEmpty() || r.i("end", 0) <= r.i("begin", 0)) return result(r, false, "Invalid timer");
        boolean added = t == null;
        if (added) t = s.addTimer(ref, r.q("name"), r.q("description"), r.i("begin", 0), r.i("end", 0));
        t.ref = ref;
        t.title = r.q("name");
        t.description = r.q("description");
        t.begin = r.i("begin", 0);
        t.end = r.i("end", 0);
        t.dirname = r.q("dirname");
        t.tags = r.q("tags");
        t.disabled = r.i("disabled", 0);
        t.justplay = r.i("justplay", 0);
        t.afterevent = r.i("afterevent", 3);
        t.repeated = r.i("repeated", 0);
        t.alwaysZap = r.i("always_zap", 0);
        t.eit = r.i("eit", 0);
        t.vps = r.i("vpsplugin_enabled", 0);
        t.vpsOverwrite = r.i("vpsplugin_overwrite", 0);
        return result(r, true, "Timer '" + t.title + "' " + (added ? "added" : "changed"));
    }

    // ---- recordings and tags ----

    private static String path(String movieRef) {
        return movieRef.substring(Math.max(0, movieRef.indexOf('/')));
    }

    private Map<String, Object> movie(String path) {
        List<String> m = s.meta(path);
        long secs = m.get(5).isEmpty() ? 0 : Long.parseLong(m.get(5)) / 90000;
        long size = s.file(path).toFile().length();
        return map("serviceref", "1:0:0:0:0:0:0:0:0:0:" + path, "eventname", m.get(1), "servicename", s.name(m.get(0)), "description", m.get(2),
                "descriptionExtended", "", "recordingtime", m.get(3), "length", String.format("%d:%02d", secs / 3600, secs / 60 % 60),
                "filename", path, "tags", m.get(4), "filesize", size, "lastseen", 0);
    }

    private static String tags(List<String> list) {
        return el("e2tags", list.stream().map(t -> el("e2tag", esc(t))).collect(Collectors.joining()));
    }

    private boolean movieTags(Req r) throws IOException {
        String add = r.q("add"), del = r.q("del");
        List<String> movies = r.q("sref").isEmpty() ? List.of() : Arrays.stream(r.q("sref").split("\\s+(?=\\d+:\\d+:)")).map(Enigma2Api::path)
                .filter(m -> Files.exists(s.file(m))).collect(Collectors.toList());
        List<String> global = s.tags();
        if (!add.isEmpty() && !global.contains(add)) global.add(add);
        if (!del.isEmpty() && movies.isEmpty()) global.remove(del);
        s.saveTags(global);
        List<String> shown = global;
        for (String m : movies) {
            List<String> meta = s.meta(m);
            List<String> tags = new ArrayList<>(Arrays.asList(meta.get(4).trim().split("\\s+")));
            tags.remove("");
            if (!add.isEmpty() && !tags.contains(add)) tags.add(add);
            tags.remove(del);
            meta.set(4, String.join(" ", tags));
            s.writeMeta(m, meta);
            shown = tags;
        }
        return xml(r, tags(shown));
    }

    // ---- autotimers ----

    private String autotimer(Map<String, String> a) {
        StringBuilder attrs = new StringBuilder(), children = new StringBuilder();
        a.forEach((k, v) -> {
            String key = k.startsWith("!") ? k.substring(1) : k;
            if (AT_FILTERS.contains(key)) {
                if (!v.isEmpty()) children.append("<").append(k.startsWith("!") ? "exclude" : "include").append(" where=\"").append(key).append("\">")
                        .append(esc(v)).append(k.startsWith("!") ? "</exclude>" : "</include>");
            } else if (k.equals("services") || k.equals("bouquets")) {
                for (String ref : v.split(",")) if (!ref.isEmpty()) children.append(k.equals("services")
                        ? el("e2service", el("e2servicereference", esc(ref)) + el("e2servicename", esc(s.name(ref)))) : el("bouquet", esc(ref)));
            } else if (k.equals("tag")) {
                if (!v.isEmpty()) children.append(el("e2tags", esc(v)));
            } else if (k.equals("afterevent")) {
                if (!v.isEmpty()) children.append(el("afterevent", esc(v)));
            } else {
                String value = (k.equals("enabled") || k.equals("series_labeling")) ? ("1".equals(v) || "yes".equals(v) ? "yes" : "no") : v;
                attrs.append(' ').append(k.equals("timespanFrom") ? "from" : k.equals("timespanTo") ? "to" : k).append("=\"").append(esc(value)).append('"');
            }
        });
        return "<timer" + attrs + ">" + children + "</timer>";
    }

    private boolean autotimerEdit(Req r) throws IOException {
        Map<String, String> a = s.autotimers.stream().filter(x -> x.get("id").equals(r.q("id"))).findFirst().orElse(null);
        boolean added = a == null;
        if (added) {
            a = new LinkedHashMap<>();
            a.put("id", String.valueOf(s.autotimers.stream().mapToInt(x -> Integer.parseInt(x.get("id"))).max().orElse(0) + 1));
            s.autotimers.add(a);
        }
        for (Map.Entry<String, String> e : r.q.entrySet()) if (!e.getKey().equals("id")) a.put(e.getKey(), e.getValue());
        return result(r, true, "AutoTimer was " + (added ? "added" : "changed") + " successfully");
    }

    /** Adds timers for the coming events that enabled autotimers match. */
    private boolean autotimerParse(Req r) throws IOException {
        int found = 0, added = 0;
        for (Map<String, String> a : s.autotimers) {
            if (!"yes".equals(a.get("enabled")) && !"1".equals(a.get("enabled"))) continue;
            String match = a.getOrDefault("match", "").toLowerCase();
            List<String> services = Arrays.asList(a.getOrDefault("services", "").split(","));
            for (Event e : new ArrayList<>(s.events)) {
                Channel c = s.channel(e.channel);
                // Matching is only a case-insensitive substring of the title, limited to the
                // listed services, or to all services when the list is empty. The include/exclude
                // filters, timespan and bouquets stored on the autotimer play no part, unlike the
                // AutoTimer plugin, which applies them.
                if (e.start < ReceiverState.now() || match.isEmpty() || !e.title.toLowerCase().contains(match)
                        || !(services.contains("") || services.stream().anyMatch(x -> ReceiverState.same(x, c.ref)))) continue;
                found++;
                if (s.timers.stream().anyMatch(t -> ReceiverState.same(t.ref, c.ref) && t.begin == e.start)) continue;
                Timer t = s.addTimer(c.ref, e.title, e.summary, e.start, e.end);
                t.eit = e.id;
                t.dirname = a.getOrDefault("location", "");
                t.tags = a.getOrDefault("tag", "");
                added++;
            }
        }
        return result(r, true, "Found a total of " + found + " matching events. " + added + " timers were added.");
    }
}

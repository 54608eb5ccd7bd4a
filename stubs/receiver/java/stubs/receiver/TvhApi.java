// Stand-in for the TV receiver used in runs and tests (not the receiver's software): the Tvheadend
// JSON API paths that TvheadendProvider sends (grids, idnode/load, dvr entry create/remove/stop/
// cancel, serverinfo), its picon and stream URLs, answered from ReceiverState.
package stubs.receiver;

import static stubs.receiver.ReceiverStub.json;
import static stubs.receiver.ReceiverStub.map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubs.receiver.ReceiverState.Channel;
import stubs.receiver.ReceiverState.Event;
import stubs.receiver.ReceiverState.Timer;
import stubs.receiver.ReceiverStub.Req;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Answers each request by its path from the shared ReceiverState, returning false when no route
 * matches or a stream, file or picon is not found, and true once a reply is sent. List routes
 * build maps from state and pass them through page, which slices them by the start and limit query
 * values and adds the full count. Create, remove, stop and cancel requests change the timers and
 * movies held in ReceiverState.
 */
final class TvhApi {
    private final ReceiverState s;
    private final byte[] media;

    TvhApi(ReceiverState s, byte[] media) {
        this.s = s;
        this.media = media;
    }

    boolean handle(Req r) throws IOException {
        String p = r.path;
        // Every known channel gets the same fixed media bytes as audio/wav, unlike Tvheadend,
        // which streams the channel's live transport stream.
        if (p.startsWith("/stream/channel/")) {
            return s.channel(p.substring(16)) != null && ReceiverStub.send(r, 200, "audio/wav", media);
        }
        if (p.startsWith("/dvrfile/")) {
            String m = s.movieById(p.substring(9));
            return m != null && ReceiverStub.send(r, 200, "application/octet-stream", Files.readAllBytes(s.file(m)));
        }
        // The picon is a PNG drawn from the channel name, unlike Tvheadend, which serves the
        // cached image file.
        if (p.startsWith("/imagecache/")) {
            Channel c = s.channels.stream().filter(x -> p.substring(1).equals(x.picon)).findFirst().orElse(null);
            return c != null && ReceiverStub.send(r, 200, "image/png", ReceiverState.png(c.name, 220, 132, "png"));
        }
        switch (p) {
            case "/api/serverinfo":
                return json(r, map("sw_version", s.device.swVersion, "api_version", Integer.parseInt(s.device.apiVersion), "name", s.device.name));
            case "/api/channeltag/grid": {
                List<Object> tags = new ArrayList<>();
                for (int i = 0; i < s.bouquets.size(); i++)
                    tags.add(map("uuid", s.bouquets.get(i).id, "name", s.bouquets.get(i).name, "enabled", true, "index", i + 1));
                return page(r, tags, "total");
            }
            case "/api/channel/grid":
                return page(r, s.channels.stream().map(c -> map("uuid", c.id, "enabled", true, "name", c.name, "number", c.number,
                        "icon_public_url", c.picon, "tags", s.bouquets.stream().filter(b -> b.entries.stream().anyMatch(e -> ReceiverState.same(e[0], c.ref)))
                                .map(b -> b.id).collect(Collectors.toList()))).collect(Collectors.toList()), "total");
            case "/api/epg/events/grid": return events(r);
            case "/api/dvr/entry/grid_upcoming": return timers(r, "");
            case "/api/dvr/entry/grid_removed": return timers(r, "removed");
            case "/api/dvr/entry/grid_failed": return timers(r, "failed");
            case "/api/dvr/entry/grid_finished": {
                List<Object> list = new ArrayList<>();
                for (String m : s.movies(null)) {
                    List<String> meta = s.meta(m);
                    Channel c = s.channel(meta.get(0));
                    long start = Long.parseLong(meta.get(3)), secs = meta.get(5).isEmpty() ? 0 : Long.parseLong(meta.get(5)) / 90000;
                    list.add(map("uuid", ReceiverState.movieId(m), "enabled", true, "start", start, "stop", start + secs, "duration", secs,
                            "channel", c != null ? c.id : "", "channelname", c != null ? c.name : "", "status", "Completed OK",
                            "filename", m, "filesize", s.file(m).toFile().length(), "playposition", 0, "config_name", s.location(m.substring(0, m.lastIndexOf('/') + 1)).id,
                            "title", map("ger", meta.get(1)), "description", map("ger", meta.get(2)), "disp_subtitle", meta.get(2)));
                }
                return page(r, list, "total");
            }
            case "/api/dvr/autorec/grid":
                return page(r, s.autotimers.stream().map(a -> map("uuid", a.get("id"), "enabled", "yes".equals(a.get("enabled")) || "1".equals(a.get("enabled")),
                        "title", a.get("name"))).collect(Collectors.toList()), "total");
            case "/api/dvr/config/grid":
                return page(r, s.locations.stream().map(l -> map("uuid", l.id, "name", l.name, "storage", l.path)).collect(Collectors.toList()), "total");
            case "/api/idnode/load": {
                List<Object> entries = new ArrayList<>();
                if (r.q("class").equals("dvrconfig")) s.locations.forEach(l -> entries.add(map("key", l.id, "val", l.name)));
                if (r.q("class").equals("profile")) s.profiles.forEach(n -> entries.add(map("key", n, "val", n)));
                return json(r, map("entries", entries));
            }
            case "/api/dvr/entry/create": {
                JsonObject conf = JsonParser.parseString(r.q("conf")).getAsJsonObject();
                Channel c = s.channel(str(conf, "channel"));
                long start = Long.parseLong(str(conf, "start")), stop = Long.parseLong(str(conf, "stop"));
                if (c == null || stop <= start) return json(r, map());
                Timer t = s.addTimer(c.ref, str(conf, "disp_title"), str(conf, "disp_subtitle"), start, stop);
                t.startExtra = Integer.parseInt(str(conf, "start_extra").isEmpty() ? "0" : str(conf, "start_extra"));
                t.stopExtra = Integer.parseInt(str(conf, "stop_extra").isEmpty() ? "0" : str(conf, "stop_extra"));
                t.disabled = "false".equals(str(conf, "enabled")) ? 1 : 0;
                t.comment = str(conf, "comment");
                t.config = str(conf, "config_name");
                if (!t.config.isEmpty()) t.dirname = s.location(t.config).path;
                return json(r, map("uuid", t.id));
            }
            case "/api/dvr/entry/remove":
            case "/api/dvr/entry/stop":
            case "/api/dvr/entry/cancel": {
                String ids = r.q("uuid");
                List<String> done = new ArrayList<>();
                for (JsonElement e : ids.startsWith("[") ? JsonParser.parseString(ids).getAsJsonArray() : JsonParser.parseString("[\"" + ids + "\"]").getAsJsonArray()) {
                    String id = e.getAsString(), movie = s.movieById(id);
                    Timer t = s.timer(id);
                    if (p.endsWith("remove") && movie != null && s.deleteMovie(movie)) done.add(id);
                    else if (t != null && p.endsWith("stop") && ReceiverState.state(t) == 2) t.end = ReceiverState.now();
                    else if (t != null && !p.endsWith("stop") && s.timers.remove(t)) done.add(id);
                }
                return json(r, map("uuid", done));
            }
            default:
                return false;
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /**
     * Only start and limit are read; the sort, dir and filter parameters are ignored here, unlike
     * Tvheadend, whose grids apply them.
     */
    private static boolean page(Req r, List<?> all, String totalKey) throws IOException {
        int start = Math.max(0, Math.min(all.size(), r.i("start", 0)));
        int limit = r.i("limit", all.size());
        int end = limit < 0 ? all.size() : (int) Math.min(all.size(), (long) start + limit);
        return json(r, map("entries", all.subList(start, end), totalKey, all.size()));
    }

    private boolean events(Req r) throws IOException {
        Channel only = r.q("channel").isEmpty() ? null : s.channel(r.q("channel"));
        ReceiverState.Bouquet tag = r.q("channelTag").isEmpty() ? null : s.bouquet(r.q("channelTag"));
        boolean now = r.q("mode").equals("now");
        List<Object> list = new ArrayList<>();
        for (Channel c : s.channels) {
            if ((!r.q("channel").isEmpty() && c != only) || (!r.q("channelTag").isEmpty()
                    && (tag == null || tag.entries.stream().noneMatch(e -> ReceiverState.same(e[0], c.ref))))) continue;
            List<Event> ev = s.events(c.ref);
            for (int i = 0; i < ev.size(); i++) {
                Event e = ev.get(i);
                if (now && e.start > ReceiverState.now()) continue;
                Map<String, Object> m = map("eventId", e.id, "channelName", c.name, "channelUuid", c.id, "channelNumber", c.number,
                        "start", e.start, "stop", e.end, "title", e.title, "summary", e.summary, "description", e.description, "genre", List.of(e.genre));
                if (i + 1 < ev.size()) m.put("nextEventId", ev.get(i + 1).id);
                list.add(m);
            }
        }
        return page(r, list, "totalCount");
    }

    private boolean timers(Req r, String status) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Timer t : s.timers) {
            if (!t.status.equals(status) || (status.isEmpty() && ReceiverState.state(t) == 3)) continue;
            Channel c = s.channel(t.ref);
            String text = !t.comment.isEmpty() && !status.isEmpty() ? t.comment
                    : status.isEmpty() ? (ReceiverState.state(t) == 2 ? "Running" : "Scheduled for recording") : status;
            list.add(map("uuid", t.id, "enabled", t.disabled == 0, "start", t.begin, "stop", t.end, "duration", t.end - t.begin,
                    "channel", c != null ? c.id : t.ref, "channelname", c != null ? c.name : "", "status", text, "config_name", t.config,
                    "title", map("ger", t.title), "description", map("ger", t.description), "disp_subtitle", t.description,
                    "start_extra", t.startExtra, "stop_extra", t.stopExtra, "comment", t.comment));
        }
        return page(r, list, "total");
    }
}

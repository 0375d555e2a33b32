/*
 * Stands in for the app's content server: the API v1/v2 that HttpManager calls (api/v1/..., api/v2/settings and the
 * users/password/new page), plus the media, image and subtitle files that its answers point at.
 * It holds its data in content.json beside this file (videos, playlists, articles, home pages, settings per language,
 * passes, ads with subtitles, users) and computes every answer from that data and what the app sent: the Language,
 * Authorization and device_sn headers, the path, the query and the JSON body. Changes (sign-ups, tokens, devices,
 * favourites, passes) live in memory only; every POST is recorded for tests (see recorded()).
 * Plain JDK (com.sun.net.httpserver) with its own small JSON reader and writer, so it runs in a plain JVM too.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

@SuppressWarnings("unchecked")
public class ContentServer {

    private final Map<String, Object> data;
    private final String defaultLang;
    private final Map<String, List<Map<String, Object>>> recorded = new LinkedHashMap<>();
    private final List<Map<String, Object>> requests = new ArrayList<>();
    private final Map<String, Integer> popupShown = new HashMap<>();
    private final Map<Long, Integer> inspireTurn = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private String base;

    public ContentServer(File dataFile) {
        try {
            data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        defaultLang = (String) data.getOrDefault("default_language", "en");
    }

    /** Binds 127.0.0.1 on an ephemeral port; returns the base URL with a trailing slash. */
    public String start() {
        return start(0);
    }

    public synchronized String start(int port) {
        try {
            // Binding the loopback address keeps the server reachable only from the same machine,
            // and port 0 lets the system pick a free port, which the next lines read back into the
            // base URL.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return base;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public String baseUrl() {
        return base;
    }

    /**
     * The POST bodies received for one kind: "sign_in" (email, device_sn; no password), "sign_up", "push_notification",
     * "favourite", "rate", "track", "feedback", "donate", "activations", "coupon". Each entry is the JSON body plus
     * "user" (the token's email, if any), "auth_header" and "device_header" (the raw headers, if sent) and "time".
     */
    public synchronized List<Map<String, Object>> recorded(String what) {
        return new ArrayList<>(recorded.getOrDefault(what, Collections.emptyList()));
    }

    /** Every request seen, in order: method, path, query (raw), language, authorization, device_sn. */
    public synchronized List<Map<String, Object>> requests() {
        return new ArrayList<>(requests);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File file = new File(args.length > 1 ? args[1] : "stubs/contentserver/content.json");
        System.out.println(new ContentServer(file).start(port));
    }

    // ---------------------------------------------------------------- plumbing

    private static final class Http extends RuntimeException {
        final int status;
        Http(int status, String message) { super(message); this.status = status; }
    }

    private static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private final class Req {
        String method, path, base, lang, token, deviceSn, body;
        Map<String, String> query = new HashMap<>();

        String header(HttpExchange ex, String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null || v.trim().isEmpty() ? null : v.trim();
        }

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            String host = header(ex, "Host");
            base = host != null ? "http://" + host + "/" : ContentServer.this.base;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String part : raw.split("&")) {
                if (part.isEmpty()) continue;
                int eq = part.indexOf('=');
                // URLDecoder turns '+' into a space, so "q=a+b" becomes "a b"; a part with no '='
                // is stored with an empty value, and a repeated key keeps its last value.
                query.put(dec(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : dec(part.substring(eq + 1)));
            }
            String l = header(ex, "Language");
            if (l != null) {
                // Only the first two letters count, so "he-IL" becomes "he"; "iw" is the older
                // Java language code for Hebrew and is mapped to "he". A language with no settings
                // entry falls back to the default language.
                l = l.toLowerCase(Locale.ROOT);
                if (l.length() > 2) l = l.substring(0, 2);
                if (l.equals("iw")) l = "he";
            }
            lang = l != null && m(data.get("settings")).containsKey(l) ? l : defaultLang;
            token = header(ex, "Authorization");
            // A value without the "Bearer " prefix is taken as the token just as it stands.
            if (token != null && token.startsWith("Bearer ")) token = token.substring(7).trim();
            deviceSn = header(ex, "device_sn");
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Map<String, Object> log = obj("method", method, "path", path, "query", raw, "language", header(ex, "Language"),
                    "authorization", token, "device_sn", deviceSn);
            synchronized (ContentServer.this) { requests.add(log); }
        }

        Map<String, Object> json() {
            if (body.trim().isEmpty()) return new LinkedHashMap<>();
            try {
                Object o = Json.parse(body);
                if (o instanceof Map) return (Map<String, Object>) o;
            } catch (RuntimeException ignored) { }
            throw new Http(400, "body is not a JSON object");
        }
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            Req r = new Req(ex);
            // Routing runs under the server's lock, so one request at a time reads and changes the
            // in-memory data and the recorded lists. The body is read before the lock is taken.
            synchronized (this) {
                try {
                    reply = route(r);
                } catch (Http e) {
                    reply = json(e.status, obj("error", e.getMessage()));
                }
            }
        } catch (Exception e) {
            // Any exception other than Http, including a malformed request or a bug in a handler,
            // becomes a 500 whose JSON error is the exception's toString.
            reply = json(500, obj("error", String.valueOf(e)));
        }
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            // For HttpServer, -1 means no body follows, while 0 would mean a chunked body of
            // unknown length. For that reason an empty reply is sent as -1.
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            out.write(reply.body);
        } catch (IOException ignored) {
        } finally {
            ex.close();
        }
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(Object value) {
        return json(200, value);
    }

    private void record(String what, Map<String, Object> body, Map<String, Object> user, Req r) {
        Map<String, Object> e = new LinkedHashMap<>(body);
        if (user != null) e.put("user", user.get("email"));
        if (r.token != null) e.put("auth_header", r.token);
        if (r.deviceSn != null) e.put("device_header", r.deviceSn);
        e.put("time", Instant.now().toString());
        recorded.computeIfAbsent(what, k -> new ArrayList<>()).add(e);
    }

    // ---------------------------------------------------------------- routing

    private Reply route(Req r) {
        String[] s = r.path.split("/");
        if (r.path.equals("api/v2/settings")) return get(r, () -> settings(r));
        if (r.path.startsWith("api/v1/")) return api(r, r.path.substring(7).split("/"));
        if (r.path.equals("users/password/new")) return get(r, () -> new Reply(200, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Reset password</title></head><body>"
                        + "<h1>Reset your password</h1><form method=\"post\"><input type=\"email\" name=\"email\">"
                        + "<button>Send reset link</button></form></body></html>").getBytes(StandardCharsets.UTF_8)));
        if (s.length == 2 && s[0].equals("media")) return get(r, () -> media(s[1]));
        if (s.length == 2 && s[0].equals("images") && s[1].endsWith(".png")) return get(r, () -> new Reply(200, "image/png", png()));
        if (s.length == 4 && s[0].equals("subtitles")) return get(r, () -> srt(s[1], s[2], s[3]));
        throw new Http(404, "not found");
    }

    private interface Body { Reply run(); }

    private static Reply get(Req r, Body b) {
        if (!r.method.equals("GET")) throw new Http(405, "method not allowed");
        return b.run();
    }

    private static Reply post(Req r, Body b) {
        if (!r.method.equals("POST")) throw new Http(405, "method not allowed");
        return b.run();
    }

    private Reply api(Req r, String[] s) {
        String a = s[0], b = s.length > 1 ? s[1] : null;
        int n = s.length;
        switch (a) {
            case "users":
                if (n == 1) return post(r, () -> signUp(r));
                if (n == 2 && b.equals("sign_in")) return post(r, () -> signIn(r));
                if (n == 2 && b.equals("my_account")) return get(r, () -> myAccount(r));
                break;
            case "push_notification":
                if (n == 1) return post(r, () -> { record("push_notification", r.json(), null, r); return ok(obj()); });
                break;
            case "homescreen":
                if (n == 1) return get(r, () -> homescreen(r));
                break;
            case "articles":
                if (n == 1) return get(r, () -> { user(r); return ok(articles(r)); });
                break;
            case "article":
                if (n == 2) return get(r, () -> { user(r); return ok(article(find("articles", id(b)), r)); });
                break;
            case "categories":
                if (n == 1) return get(r, () -> { user(r); return ok(filters("categories", "categories", r.lang, false)); });
                if (n == 2 && b.equals("all")) return get(r, () -> { user(r); return ok(filters("categories", "categories", r.lang, true)); });
                break;
            case "tags": case "people": case "events":
                if (n == 1) return get(r, () -> { user(r); return ok(filters(a, a, r.lang, false)); });
                if (n == 3 && a.equals("people") && s[2].equals("content")) return get(r, () -> content(r, "people", b));
                break;
            case "tag": case "event": case "date":
                if (n == 3 && s[2].equals("content")) return get(r, () -> content(r, a.equals("date") ? null : a + "s", b));
                break;
            case "dates":
                if (n == 1) return get(r, () -> { user(r); return ok(dates()); });
                break;
            case "playlist":
                if (n == 3 && s[2].equals("details")) return get(r, () -> playlistDetails(r, find("playlists", id(b))));
                break;
            case "search":
                if (n == 1) return get(r, () -> search(r));
                break;
            case "autocomplete":
                if (n == 1) return get(r, () -> autocomplete(r));
                break;
            case "favourite":
                if (n == 1) return r.method.equals("POST") ? postFavourite(r) : get(r, () -> favourites(r));
                break;
            case "video":
                if (n == 3 && s[2].equals("details")) return get(r, () -> ok(video(find("videos", id(b)), user(r), r, "details")));
                if (n == 3 && s[2].equals("subtitles")) return get(r, () -> { user(r); return ok(tracks(r, "video", find("videos", id(b)))); });
                break;
            case "ad":
                if (n == 3 && s[2].equals("subtitles")) return get(r, () -> { user(r); return ok(tracks(r, "ad", find("ads", id(b)))); });
                break;
            case "inspire":
                if (n == 2) return get(r, () -> inspire(r, id(b)));
                break;
            case "popup_info":
                if (n == 1) return get(r, () -> popup(r));
                break;
            case "rate": case "track": case "feedback": case "donate":
                if (n == 1) return post(r, () -> action(r, a));
                break;
            case "passes":
                if (n == 1) return get(r, () -> passes(r));
                break;
            case "activations":
                if (n == 1) return post(r, () -> activate(r));
                if (n == 2 && b.equals("coupon")) return post(r, () -> {
                    Map<String, Object> u = user(r);
                    record("coupon", r.json(), u, r);
                    throw new Http(422, "coupon not valid");
                });
                break;
            default:
        }
        throw new Http(404, "not found");
    }

    // ---------------------------------------------------------------- data helpers

    private static Map<String, Object> m(Object o) { return (Map<String, Object>) o; }

    private static List<Object> l(Object o) { return o == null ? Collections.emptyList() : (List<Object>) o; }

    private List<Map<String, Object>> all(String coll) { return (List<Map<String, Object>>) (List<?>) l(data.get(coll)); }

    /** Builds an object from key/value pairs, leaving out null values. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static long id(String s) {
        try { return Long.parseLong(s); } catch (NumberFormatException e) { throw new Http(404, "bad id " + s); }
    }

    private static Long longOf(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof String) try { return Long.parseLong(((String) o).trim()); } catch (NumberFormatException ignored) { }
        return null;
    }

    private Map<String, Object> lookup(String coll, long id) {
        for (Map<String, Object> e : all(coll)) if (longOf(e.get("id")) == id) return e;
        return null;
    }

    private Map<String, Object> find(String coll, long id) {
        Map<String, Object> e = lookup(coll, id);
        if (e == null) throw new Http(404, coll + " " + id + " not found");
        return e;
    }

    /** A localised value: a plain string, or {lang: text}; falls back to the default language, then any. */
    private String loc(Object v, String lang) {
        if (v == null || v instanceof String) return (String) v;
        Map<String, Object> t = m(v);
        Object s = t.containsKey(lang) ? t.get(lang) : t.get(defaultLang);
        return s != null ? (String) s : t.isEmpty() ? null : (String) t.values().iterator().next();
    }

    private static boolean contains(Object list, long id) {
        for (Object o : l(list)) if (longOf(o) == id) return true;
        return false;
    }

    private int count(String field, long id) {
        int c = 0;
        for (Map<String, Object> v : all("videos")) if (contains(v.get(field), id)) c++;
        return c;
    }

    private boolean hasDate(Map<String, Object> v, String civil) {
        for (Object d : l(v.get("dates"))) if (civil.equals(m(d).get("civil"))) return true;
        return false;
    }

    private int countDate(String civil) {
        int c = 0;
        for (Map<String, Object> v : all("videos")) if (hasDate(v, civil)) c++;
        return c;
    }

    private static String img(Req r, Object name) {
        return name == null ? null : r.base + "images/" + name;
    }

    // ---------------------------------------------------------------- users

    /** Guest (null) without a token; the user for a known token; 403 for an unknown one. */
    private Map<String, Object> user(Req r) {
        if (r.token == null) return null;
        for (Map<String, Object> u : all("users")) if (l(u.get("tokens")).contains(r.token)) return u;
        throw new Http(403, "unknown token");
    }

    private Map<String, Object> requireUser(Req r) {
        Map<String, Object> u = user(r);
        if (u == null) throw new Http(401, "sign in first");
        return u;
    }

    /** The user's pass while it has not expired, else null. */
    private Map<String, Object> validPass(Map<String, Object> u) {
        if (u == null || u.get("pass") == null) return null;
        Map<String, Object> p = m(u.get("pass"));
        return Instant.parse((String) p.get("expires")).isAfter(Instant.now()) ? p : null;
    }

    private Map<String, Object> purchase(Map<String, Object> u, String lang) {
        Map<String, Object> p = validPass(u);
        if (p == null) return null;
        Map<String, Object> def = find("passes", longOf(p.get("id")));
        return obj("period", Instant.parse((String) p.get("expires")).truncatedTo(ChronoUnit.SECONDS).toString(),
                "name", loc(def.get("name"), lang), "type", def.get("type"));
    }

    private String titleName(Map<String, Object> u) {
        if (u.get("title_name") != null) return (String) u.get("title_name");
        Map<String, Object> p = purchase(u, defaultLang);
        return p != null ? (String) p.get("name") : "Member";
    }

    private Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> u : all("users")) if (((String) u.get("email")).equalsIgnoreCase(email)) return u;
        return null;
    }

    private String newToken(Map<String, Object> u) {
        String t = "tok-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        ((List<Object>) u.computeIfAbsent("tokens", k -> new ArrayList<>())).add(t);
        return t;
    }

    private static String str(Map<String, Object> body, String key) {
        Object v = body.get(key);
        return v == null ? "" : String.valueOf(v).trim();
    }

    private Reply signIn(Req r) {
        Map<String, Object> body = r.json();
        String email = str(body, "email"), device = str(body, "device_sn");
        record("sign_in", obj("email", email, "device_sn", body.get("device_sn"), "device", body.get("device")), null, r);
        Map<String, Object> u = userByEmail(email);
        if (u == null || !str(body, "password").equals(u.get("password"))) throw new Http(401, "wrong email or password");
        List<Object> devices = (List<Object>) u.computeIfAbsent("devices", k -> new ArrayList<>());
        if (!device.isEmpty() && !devices.contains(device)) {
            int max = longOf(data.getOrDefault("max_devices_per_user", 3L)).intValue();
            if (devices.size() >= max) throw new Http(400, "too many devices for this account");
            devices.add(device);
        }
        return ok(obj("authentication_token", newToken(u), "title_name", titleName(u),
                "first_name", u.get("first_name"), "last_name", u.get("last_name")));
    }

    private Reply signUp(Req r) {
        Map<String, Object> body = r.json();
        String email = str(body, "email"), password = str(body, "password"), device = str(body, "device_sn");
        record("sign_up", obj("email", email, "device_sn", body.get("device_sn"), "device", body.get("device")), null, r);
        if (email.isEmpty() || !email.contains("@") || password.isEmpty()) throw new Http(422, "email and password are required");
        if (userByEmail(email) != null) throw new Http(422, "email already registered");
        Map<String, Object> u = obj("email", email, "password", password, "tokens", new ArrayList<>(),
                "devices", new ArrayList<>(device.isEmpty() ? List.of() : List.of(device)), "favourites", new ArrayList<>());
        ((List<Object>) data.get("users")).add(u);
        return json(201, obj("authentication_token", newToken(u), "title_name", titleName(u)));
    }

    private Reply myAccount(Req r) {
        Map<String, Object> u;
        try { u = user(r); } catch (Http e) { u = null; }
        if (u == null) throw new Http(401, "not signed in");
        Map<String, Object> o = obj("title_name", titleName(u), "first_name", u.get("first_name"),
                "last_name", u.get("last_name"), "email", u.get("email"));
        Map<String, Object> p = purchase(u, r.lang);
        if (p != null) o.putAll(p);
        return ok(o);
    }

    // ---------------------------------------------------------------- items

    private List<Object> named(String coll, Object ids, String field, String lang) {
        List<Object> out = new ArrayList<>();
        for (Object id : l(ids)) {
            Map<String, Object> e = lookup(coll, longOf(id));
            if (e != null) out.add(obj("id", longOf(id), "name", loc(e.get("name"), lang), "count", count(field, longOf(id))));
        }
        return out;
    }

    /** A video item. nest: null (plain list row), "list" (homescreen/search arrays) or "details" (details/inspire). */
    private Map<String, Object> video(Map<String, Object> v, Map<String, Object> u, Req r, String nest) {
        long id = longOf(v.get("id"));
        String lang = r.lang;
        List<Object> dates = l(v.get("dates"));
        Map<String, Object> first = dates.isEmpty() ? Collections.emptyMap() : m(dates.get(0));
        boolean allowed = Boolean.TRUE.equals(v.get("free")) || validPass(u) != null;
        Map<String, Object> o = obj("id", id, "type", "video", "title", loc(v.get("title"), lang),
                "subtitle", loc(v.get("subtitle"), lang), "description", loc(v.get("description"), lang),
                "clip_type", v.get("clip_type"), "image_url", img(r, v.get("image")),
                "date_civil", first.get("civil"), "date_hebrew", first.get("hebrew"),
                "is_bookmarked", u != null && contains(u.get("favourites"), id),
                "permission", allowed ? "view" : "ppv");
        if (allowed) {
            String media = r.base + "media/" + id;
            o.put("video_hi", media + "_high.mp4");
            o.put("video_lo", media + "_low.mp4");
            o.put("audio_hi", media + "_high.mp3");
            o.put("audio_lo", media + "_low.mp3");
        }
        Long adId = longOf(v.get("ad"));
        Map<String, Object> ad = adId == null ? null : lookup("ads", adId);
        if (ad != null) o.put("ad", obj("id", adId, "is_before", Boolean.TRUE.equals(ad.get("is_before")),
                "url", r.base + "media/ad_" + adId + ".mp4"));
        if (nest != null) {
            boolean details = nest.equals("details");
            List<Object> ds = new ArrayList<>();
            for (Object d : dates) {
                String civil = (String) m(d).get("civil");
                ds.add(obj("date_civil", civil, "date_hebrew", m(d).get("hebrew"), "count", details ? countDate(civil) : null));
            }
            o.put("dates", ds);
            o.put(details ? "event_types" : "events", named("events", v.get("events"), "events", lang));
            o.put("people", named("people", v.get("people"), "people", lang));
            o.put("tags", named("tags", v.get("tags"), "tags", lang));
            o.put("locations", new ArrayList<>(l(v.get("locations"))));
            if (details) {
                o.put("disc_number", longOf(v.get("disc_number")));
                o.put("program_number", longOf(v.get("program_number")));
                o.put("running_time", longOf(v.get("running_time")));
                o.values().removeIf(x -> x == null);
            }
        }
        return o;
    }

    private Map<String, Object> playlist(Map<String, Object> p, Req r) {
        return obj("id", longOf(p.get("id")), "type", "playlist", "title", loc(p.get("title"), r.lang),
                "subtitle", loc(p.get("subtitle"), r.lang), "image_url", img(r, p.get("image")),
                "date_civil", p.get("date_civil"), "date_hebrew", p.get("date_hebrew"));
    }

    private Map<String, Object> article(Map<String, Object> a, Req r) {
        String content = loc(a.get("content"), r.lang);
        return obj("id", longOf(a.get("id")), "type", "article", "title", loc(a.get("title"), r.lang),
                "subtitle", loc(a.get("subtitle"), r.lang), "image_url", img(r, a.get("image")),
                "date_civil", a.get("date_civil"), "date_hebrew", a.get("date_hebrew"), "content", content == null ? "" : content);
    }

    // ---------------------------------------------------------------- GET endpoints

    private Reply settings(Req r) {
        return ok(obj("settings", absolute(m(data.get("settings")).get(r.lang), r)));
    }

    /** A copy of the settings in which relative image_url values point at this server. */
    private Object absolute(Object o, Req r) {
        if (o instanceof Map) {
            Map<String, Object> c = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : m(o).entrySet()) {
                Object v = e.getValue();
                c.put(e.getKey(), e.getKey().equals("image_url") && v instanceof String && !((String) v).startsWith("http")
                        ? r.base + v : absolute(v, r));
            }
            return c;
        }
        if (o instanceof List) {
            List<Object> c = new ArrayList<>();
            for (Object x : l(o)) c.add(absolute(x, r));
            return c;
        }
        return o;
    }

    private Reply homescreen(Req r) {
        Map<String, Object> u = user(r);
        List<Object> pages = new ArrayList<>();
        for (Object p : l(data.get("homescreen"))) {
            List<Object> comps = new ArrayList<>();
            for (Object c : l(m(p).get("components"))) {
                String type = (String) m(c).get("type");
                long id = longOf(m(c).get("id"));
                Map<String, Object> e = lookup(type + "s", id);
                if (e == null) continue;
                comps.add(type.equals("video") ? video(e, u, r, "list") : type.equals("playlist") ? playlist(e, r) : article(e, r));
            }
            pages.add(obj("featured_text", loc(m(p).get("featured_text"), r.lang), "components", comps));
        }
        return ok(obj("pages", pages));
    }

    private List<Object> articles(Req r) {
        List<Map<String, Object>> as = new ArrayList<>(all("articles"));
        as.sort(Comparator.comparing((Map<String, Object> a) -> String.valueOf(a.get("date_civil"))).reversed());
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : as) out.add(article(a, r));
        return out;
    }

    /** [{id, name, count}] sorted by name; entries with no videos only when all is true. */
    private List<Object> filters(String coll, String field, String lang, boolean all) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : all(coll)) {
            long id = longOf(e.get("id"));
            int c = count(field, id);
            if (c > 0 || all) out.add(obj("id", id, "name", loc(e.get("name"), lang), "count", c));
        }
        out.sort(Comparator.comparing((Map<String, Object> e) -> (String) e.get("name"), String.CASE_INSENSITIVE_ORDER));
        return new ArrayList<>(out);
    }

    private List<Object> dates() {
        TreeMap<String, Object> hebrew = new TreeMap<>(Collections.reverseOrder());
        for (Map<String, Object> v : all("videos"))
            for (Object d : l(v.get("dates"))) hebrew.putIfAbsent((String) m(d).get("civil"), m(d).get("hebrew"));
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : hebrew.entrySet())
            out.add(obj("date_civil", e.getKey(), "date_hebrew", e.getValue(), "count", countDate(e.getKey())));
        return out;
    }

    /** Videos of one tag/event/person (coll) or, with coll null, of one civil date; then their playlists if asked. */
    private Reply content(Req r, String coll, String key) {
        Map<String, Object> u = user(r);
        if (coll == null && !key.matches("\\d{4}-\\d{2}-\\d{2}")) throw new Http(404, "bad date " + key);
        long id = coll == null ? 0 : longOf(find(coll, id(key)).get("id"));
        List<Object> out = new ArrayList<>();
        List<Long> matched = new ArrayList<>();
        for (Map<String, Object> v : all("videos")) {
            if (coll == null ? hasDate(v, key) : contains(v.get(coll), id)) {
                out.add(video(v, u, r, null));
                matched.add(longOf(v.get("id")));
            }
        }
        if ("true".equals(r.query.get("include_playlists")))
            for (Map<String, Object> p : all("playlists"))
                for (Long vid : matched) if (contains(p.get("videos"), vid)) { out.add(playlist(p, r)); break; }
        return ok(out);
    }

    private Reply playlistDetails(Req r, Map<String, Object> p) {
        Map<String, Object> u = user(r);
        Map<String, Object> o = playlist(p, r);
        List<Object> vs = new ArrayList<>();
        for (Object id : l(p.get("videos"))) {
            Map<String, Object> v = lookup("videos", longOf(id));
            if (v != null) vs.add(video(v, u, r, null));
        }
        o.put("videos", vs);
        return ok(o);
    }

    private static String plain(String s) {
        return s == null ? "" : s.replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT);
    }

    /** True when any language's text of the value contains q (HTML tags ignored). */
    private static boolean matches(Object v, String q) {
        if (v instanceof Map) {
            for (Object t : m(v).values()) if (matches(t, q)) return true;
            return false;
        }
        return v instanceof String && plain((String) v).contains(q);
    }

    private boolean namesMatch(String coll, Object ids, String q) {
        for (Object id : l(ids)) {
            Map<String, Object> e = lookup(coll, longOf(id));
            if (e != null && matches(e.get("name"), q)) return true;
        }
        return false;
    }

    private String query(Req r) {
        String q = r.query.getOrDefault("q", "").trim();
        if (q.length() >= 2 && q.startsWith("\"") && q.endsWith("\"")) q = q.substring(1, q.length() - 1).trim();
        return q.toLowerCase(Locale.ROOT);
    }

    private Reply search(Req r) {
        Map<String, Object> u = user(r);
        String q = query(r);
        List<Object> out = new ArrayList<>();
        if (q.isEmpty()) return ok(out);
        for (Map<String, Object> v : all("videos"))
            if (matches(v.get("title"), q) || matches(v.get("subtitle"), q) || matches(v.get("description"), q)
                    || namesMatch("tags", v.get("tags"), q) || namesMatch("people", v.get("people"), q))
                out.add(video(v, u, r, "list"));
        for (Map<String, Object> p : all("playlists"))
            if (matches(p.get("title"), q) || matches(p.get("subtitle"), q)) out.add(playlist(p, r));
        return ok(out);
    }

    private Reply autocomplete(Req r) {
        user(r);
        String q = query(r);
        List<Object> out = new ArrayList<>();
        List<Map<String, Object>> items = new ArrayList<>(all("videos"));
        items.addAll(all("playlists"));
        for (Map<String, Object> e : items)
            if (!q.isEmpty() && out.size() < 10 && matches(e.get("title"), q)) out.add(loc(e.get("title"), r.lang));
        return ok(out);
    }

    private Reply favourites(Req r) {
        Map<String, Object> u = requireUser(r);
        List<Object> out = new ArrayList<>();
        for (Object id : l(u.get("favourites"))) {
            Map<String, Object> v = lookup("videos", longOf(id));
            if (v != null) out.add(video(v, u, r, null));
        }
        return ok(out);
    }

    private Reply postFavourite(Req r) {
        Map<String, Object> u = requireUser(r);
        Map<String, Object> body = r.json();
        Long id = longOf(body.get("id"));
        if (id == null || lookup("videos", id) == null) throw new Http(404, "video not found");
        boolean on = !"false".equals(String.valueOf(body.get("is_bookmarked")));
        List<Object> favs = (List<Object>) u.computeIfAbsent("favourites", k -> new ArrayList<>());
        favs.removeIf(x -> longOf(x).equals(id));
        if (on) favs.add(0, id);
        record("favourite", body, u, r);
        return ok(obj("id", id, "is_bookmarked", on));
    }

    private Reply inspire(Req r, long categoryId) {
        Map<String, Object> u = user(r);
        find("categories", categoryId);
        List<Map<String, Object>> vs = new ArrayList<>();
        for (Map<String, Object> v : all("videos")) if (contains(v.get("categories"), categoryId)) vs.add(v);
        if (vs.isEmpty()) throw new Http(404, "no videos in category " + categoryId);
        Map<Long, Integer> votes = new HashMap<>();
        for (Map<String, Object> e : recorded.getOrDefault("rate", Collections.emptyList()))
            if (Long.valueOf(categoryId).equals(longOf(e.get("category_id")))) votes.merge(longOf(e.get("content_id")), 1, Integer::sum);
        vs.sort(Comparator.comparing((Map<String, Object> v) -> -votes.getOrDefault(longOf(v.get("id")), 0)));
        int turn = inspireTurn.merge(categoryId, 1, Integer::sum) - 1;
        return ok(video(vs.get(turn % vs.size()), u, r, "details"));
    }

    private List<Object> tracks(Req r, String kind, Map<String, Object> owner) {
        List<Object> out = new ArrayList<>();
        for (Object t : l(owner.get("subtitles"))) {
            String abbr = (String) m(t).get("abbreviated_language");
            out.add(obj("abbreviated_language", abbr, "language", m(t).get("language"),
                    "url", r.base + "subtitles/" + kind + "/" + longOf(owner.get("id")) + "/" + abbr + ".srt"));
        }
        return out;
    }

    private Reply srt(String kind, String idText, String file) {
        Map<String, Object> owner = find(kind.equals("ad") ? "ads" : "videos", id(idText));
        for (Object t : l(owner.get("subtitles")))
            if ((m(t).get("abbreviated_language") + ".srt").equals(file))
                return new Reply(200, "application/x-subrip; charset=utf-8", ((String) m(t).get("srt")).getBytes(StandardCharsets.UTF_8));
        throw new Http(404, "no such subtitle file");
    }

    private Reply popup(Req r) {
        user(r);
        Map<String, Object> p = m(data.get("popup"));
        String text = p == null ? null : loc(p.get("text"), r.lang);
        String device = r.query.getOrDefault("device_id", r.deviceSn == null ? "" : r.deviceSn);
        int shown = popupShown.merge(device, 1, Integer::sum);
        Long limit = p == null ? null : longOf(p.get("times_per_device"));
        if (text == null || (limit != null && limit > 0 && shown > limit)) return ok(obj());
        return ok(obj("popup_text", text));
    }

    private Reply passes(Req r) {
        Map<String, Object> u = user(r);
        Map<String, Object> p = purchase(u, r.lang);
        if (p != null) return ok(p);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : all("passes"))
            out.add(obj("name", loc(e.get("name"), r.lang), "period", loc(e.get("period"), r.lang),
                    "price", String.valueOf(e.get("price")), "android_product_id", e.get("android_product_id")));
        return ok(out);
    }

    // ---------------------------------------------------------------- POST endpoints

    private Reply action(Req r, String what) {
        Map<String, Object> u = user(r);
        Map<String, Object> body = r.json();
        switch (what) {
            case "rate": {
                Long content = longOf(body.get("content_id")), category = longOf(body.get("category_id"));
                if (content == null || lookup("videos", content) == null || category == null || lookup("categories", category) == null)
                    throw new Http(422, "content_id must be a video and category_id a category");
                break;
            }
            case "feedback":
                if (str(body, "content").isEmpty()) throw new Http(422, "content is required");
                fillIdentity(body, u);
                break;
            case "donate": {
                Long amount = longOf(body.get("amount"));
                if (amount == null || amount <= 0) throw new Http(422, "amount must be a positive integer");
                fillIdentity(body, u);
                break;
            }
            default:
        }
        record(what, body, u, r);
        return ok(obj());
    }

    private static void fillIdentity(Map<String, Object> body, Map<String, Object> u) {
        if (u == null) return;
        for (String k : new String[]{"email", "first_name", "last_name"})
            if (body.get(k) == null && u.get(k) != null) body.put(k, u.get(k));
    }

    private Reply activate(Req r) {
        Map<String, Object> u = requireUser(r);
        Map<String, Object> body = r.json();
        Map<String, Object> pass = null;
        for (Map<String, Object> p : all("passes")) if (str(body, "android_product_id").equals(p.get("android_product_id"))) pass = p;
        if (pass == null) throw new Http(422, "unknown android_product_id");
        Map<String, Object> current = validPass(u);
        Instant from = current != null ? Instant.parse((String) current.get("expires")) : Instant.now();
        Instant until = from.plus(longOf(pass.get("days")), ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
        u.put("pass", obj("id", longOf(pass.get("id")), "expires", until.toString()));
        record("activations", body, u, r);
        return ok(purchase(u, r.lang));
    }

    // ---------------------------------------------------------------- files

    private Reply media(String name) {
        // Video files must look like "<id>_high.mp4" or "<id>_low.mp3", and ad files like
        // "ad_<id>.mp4", and the id must exist. Any other name gives 404, even when the request is
        // well formed.
        Matcher mv = Pattern.compile("(\\d+)_(high|low)\\.(mp4|mp3)").matcher(name);
        Matcher ma = Pattern.compile("ad_(\\d+)\\.mp4").matcher(name);
        boolean video = mv.matches() && lookup("videos", Long.parseLong(mv.group(1))) != null;
        boolean ad = ma.matches() && lookup("ads", Long.parseLong(ma.group(1))) != null;
        if (!video && !ad) throw new Http(404, "no such media " + name);
        // A real MP4 or MP3 file holds encoded media, but these 64 bytes hold only an MP4 "ftyp
        // isom" box header followed by the requested name, padded with zeros or cut at 64 bytes.
        // An .mp3 request gets the same MP4 header, so neither kind decodes as real media, and
        // only the Content-Type differs.
        byte[] bytes = new byte[64];
        byte[] head = ("\0\0\0\u0018ftypisom" + name).getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(head, 0, bytes, 0, Math.min(head.length, bytes.length));
        return new Reply(200, name.endsWith(".mp3") ? "audio/mpeg" : "video/mp4", bytes);
    }

    /** A valid 1x1 PNG. */
    static byte[] png() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(d, "IHDR", new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0});
            Deflater z = new Deflater();
            z.setInput(new byte[]{0, (byte) 0x33, (byte) 0x66, (byte) 0x99});
            z.finish();
            byte[] buf = new byte[64];
            // Four input bytes compress to far fewer than 64, so a single deflate call after
            // finish() yields the whole stream.
            int n = z.deflate(buf);
            z.end();
            chunk(d, "IDAT", java.util.Arrays.copyOf(buf, n));
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        d.writeInt(body.length);
        d.write(t);
        d.write(body);
        // As PNG requires, the CRC covers the chunk type and data but not the length field.
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- JSON

    /** Minimal JSON: objects are LinkedHashMap, arrays ArrayList, integers Long, other numbers Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            // Trailing text after the first value is rejected, so "{} {}" fails at index 3.
            if (p.i != p.s.length()) throw p.error();
            return v;
        }

        private RuntimeException error() { return new IllegalArgumentException("bad JSON at " + i); }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object value() {
            ws();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> o = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return o; }
                while (true) {
                    ws();
                    if (s.charAt(i) != '"') throw error();
                    String k = string();
                    ws();
                    if (s.charAt(i++) != ':') throw error();
                    o.put(k, value());
                    ws();
                    char e = s.charAt(i++);
                    if (e == '}') return o;
                    if (e != ',') throw error();
                }
            }
            if (c == '[') {
                List<Object> a = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return a; }
                while (true) {
                    a.add(value());
                    ws();
                    char e = s.charAt(i++);
                    if (e == ']') return a;
                    if (e != ',') throw error();
                }
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw error();
            // Only plain integers become Long, so "42" gives 42L while "4.2" and "1e3" give
            // Doubles; this is why the handlers read ids through longOf. An integer beyond the
            // long range throws NumberFormatException.
            return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    // Exactly four hex digits are read, so a character outside the Basic
                    // Multilingual Plane arrives as two separate surrogate escapes and is rebuilt
                    // as two chars.
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        /** Writes a value; map entries whose value is null are left out. */
        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    // Standard JSON can hold a null member, but here a null value drops the whole
                    // entry. A client therefore sees the key as missing, not as null. Null
                    // elements inside a list are still written, as the word null.
                    if (e.getValue() == null) continue;
                    if (!first) b.append(',');
                    first = false;
                    quote(e.getKey(), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object x : (List<Object>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(x, b);
                }
                b.append(']');
            } else if (v instanceof String) {
                quote((String) v, b);
            } else {
                b.append(v);
            }
        }

        private static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}

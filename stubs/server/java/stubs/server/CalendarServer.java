/*
 * Replacement server (stand-in, not part of the app) for the calendar API, the address book, the
 * mobile-devices endpoint and the avatar pictures, on the JDK's com.sun.net.httpserver at
 * 127.0.0.1. Every answer is computed from what the app stored in the per-account memory of
 * Accounts: POST stores under a new non-numeric uid, GET returns the stored objects (with
 * updated_at only those changed since, deleted ones flagged), PUT changes, DELETE removes. An event
 * or calendar whose attendees include another account of the server becomes an invitation
 * (notification) for that account; its answer sets the attendee's status. The page
 * /settings/userinfo stores the phone number that SMS reminders need. Sign-in and sign-up
 * requests go to AuthStandIn, which shares the account and session (Mpop cookie) store.
 * Start alone: mvn -q exec:java -Dexec.mainClass=stubs.server.CalendarServer -Dexec.args="PORT"
 * (see README, "Replacement server").
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Reads each request fully into a Req, then calls route while holding the lock on the shared
 * Accounts object, so handlers on the cached thread pool run one at a time, and sentCode and
 * lastCaptchaCode read under that same lock. route gives AuthStandIn the first chance at a request
 * and serves /pic without a session. It then needs a session cookie before the settings page, the
 * address book and the /api/vN/ kinds. A RuntimeException becomes a 500 envelope, and an empty
 * reply body is sent with length -1, which the JDK server takes as no body.
 */
public final class CalendarServer implements HttpHandler {

    private static final String[] ANSWERS = {"accept", "tentate", "decline"};
    private static final String[] STATUSES = {"accepted", "tentative", "declined"};

    private final Accounts accounts;
    private final AuthStandIn auth;
    private HttpServer server;
    private ExecutorService executor;

    /** One request: what the handlers read. base is the scheme and host the client used. */
    static final class Req {
        final String method;
        final String path;
        final String cookie;
        final String base;
        final String body;
        final Map<String, String> query;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath().replaceAll("/+$", "");
            cookie = ex.getRequestHeaders().getFirst("Cookie");
            base = "http://" + ex.getRequestHeaders().getFirst("Host");
            query = params(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }

        Map<String, String> form() {
            return params(body);
        }
    }

    /** What goes back: HTTP code, content type, body and extra headers. */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply json(int code, JsonElement json) {
            return new Reply(code, "application/json; charset=utf-8",
                    json.toString().getBytes(StandardCharsets.UTF_8));
        }

        Reply cookie(String name, String value) {
            headers.put("Set-cookie", name + "=" + value + "; path=/");
            return this;
        }
    }

    public CalendarServer(Path dataFile) throws IOException {
        accounts = new Accounts(dataFile);
        auth = new AuthStandIn(accounts);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/accounts.json");
        new CalendarServer(data).start(port);
        System.out.println("Replacement server on http://127.0.0.1:" + port);
    }

    /** Starts on 127.0.0.1 at port (0: any free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last code the sign-up stand-in sent by SMS to this phone number. */
    public String sentCode(String phone) {
        synchronized (accounts) {
            return auth.sentCodes.get(phone);
        }
    }

    /** The text of the captcha image handed out last and not yet used. */
    public String lastCaptchaCode() {
        synchronized (accounts) {
            String code = null;
            for (String c : auth.captchas.values()) {
                code = c;
            }
            return code;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req(ex);
            synchronized (accounts) {
                reply = route(req);
            }
        } catch (RuntimeException e) {
            reply = envelope(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Req req) throws IOException {
        Reply authReply = auth.route(req);
        if (authReply != null) {
            return authReply;
        }
        if (req.path.equals("/pic")) {
            return avatar(req.query);
        }
        Accounts.Account me = accounts.session(req.cookie);
        if (me == null) {
            return envelope(401, "Unauthorized");
        }
        if (req.path.equals("/settings/userinfo")) {
            return userInfo(me, req);
        }
        if (req.path.equals("/cgi-bin/addressbook")) {
            JsonObject book = new JsonObject();
            book.addProperty("total", me.contacts.size());
            book.add("result", me.contacts);
            JsonArray wrap = new JsonArray();
            wrap.add(book);
            return Reply.json(200, wrap);
        }
        String[] seg = req.path.replaceFirst("^/api/v\\d+/", "").split("/");
        String kind = seg[0];
        String uid = seg.length > 1 ? seg[1] : null;
        switch (kind) {
            case "user":
                if (req.method.equals("PUT")) {
                    merge(me.user, JsonParser.parseString(req.body).getAsJsonObject());
                    return envelope(202, user(me));
                }
                return envelope(200, user(me));
            case "workload":
                return envelope(200, workload(me, req.query));
            case "color":
                return envelope(200, accounts.colors);
            case "category":
                return envelope(200, accounts.categories);
            case "notification":
                if (uid == null) {
                    JsonObject list = envelopeJson(200, list(me, "notification", req.query));
                    list.addProperty("email", me.email);
                    return Reply.json(200, list);
                }
                return req.method.equals("POST") ? answer(me, uid, req.form()) : delete(me, kind, uid);
            case "mobile_devices":
                if (!me.user.get("secret").getAsString().equals(req.query.get("api_key"))) {
                    return envelope(403, "Not this user's api_key");
                }
                kind = "device";
                // fall through
            case "calendar":
            case "event":
            case "todo":
                if (req.method.equals("POST")) {
                    JsonObject obj = JsonParser.parseString(req.body).getAsJsonObject();
                    String token = kind.equals("device") ? string(obj, "token") : null;
                    accounts.stamp(me, kind, obj, token != null ? token : accounts.newUid(kind));
                    invite(me, kind, obj, req.base);
                    return envelope(201, obj);
                }
                if (req.method.equals("PUT")) {
                    return update(me, kind, uid, req);
                }
                if (req.method.equals("DELETE")) {
                    return delete(me, kind, uid);
                }
                return envelope(200, list(me, kind, req.query));
            default:
                return envelope(404, "No such request: " + req.path);
        }
    }

    static Reply envelope(int status, String error) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        JsonArray errors = new JsonArray();
        errors.add(error);
        json.add("errors", errors);
        return Reply.json(status, json);
    }

    private static Reply envelope(int status, JsonElement data) {
        return Reply.json(status, envelopeJson(status, data));
    }

    private static JsonObject envelopeJson(int status, JsonElement data) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.add("errors", new JsonArray());
        json.add("data", data);
        return json;
    }

    private JsonArray user(Accounts.Account me) {
        me.user.addProperty("server_time", Accounts.now());
        JsonArray data = new JsonArray();
        data.add(me.user);
        return data;
    }

    /** Settings sent by the app, object by object; the ones the server owns stay. */
    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement old = into.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else if (!e.getKey().matches("email|secret|serverTime|server_time|uid")) {
                into.add(e.getKey(), e.getValue());
            }
        }
    }

    /** Events the account sees through shared calendars it has accepted. */
    private List<JsonObject> sharedEvents(Accounts.Account me) {
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject c : me.of("calendar").values()) {
            Accounts.Account owner = accounts.find(string(c, "owner"));
            if (owner != null && owner != me && !c.get("deleted").getAsBoolean()) {
                for (JsonObject e : owner.of("event").values()) {
                    if (c.get("uid").getAsString().equals(string(e, "calendar"))) {
                        events.add(e);
                    }
                }
            }
        }
        return events;
    }

    private JsonArray list(Accounts.Account me, String kind, Map<String, String> q) {
        String since = q.get("updated_at");
        List<JsonObject> all = new ArrayList<>(me.of(kind).values());
        if (kind.equals("event")) {
            all.addAll(sharedEvents(me));
        }
        JsonArray out = new JsonArray();
        for (JsonObject o : all) {
            boolean wanted = since == null ? !o.get("deleted").getAsBoolean()
                    : o.get("updated").getAsLong() >= Long.parseLong(since);
            if (wanted && (!kind.equals("event") || inRange(o, q))) {
                out.add(o);
            }
        }
        return out;
    }

    /** Whether the event meets the dtfrom / dtto / days window of the request. */
    private static boolean inRange(JsonObject event, Map<String, String> q) {
        LocalDate from = day(q.get("dtfrom"));
        LocalDate to = day(q.get("dtto"));
        if (q.containsKey("days")) {
            int days = Integer.parseInt(q.get("days"));
            if (to == null && from != null) {
                to = from.plusDays(days);
            } else if (from == null && to != null) {
                from = to.minusDays(days);
            }
        }
        LocalDate start = day(string(event, "dtstart"));
        LocalDate end = day(string(event, "dtend"));
        boolean recurring = event.has("recurrence") && !event.get("recurrence").isJsonNull();
        return start == null || ((to == null || !start.isAfter(to))
                && (from == null || recurring || !(end == null ? start : end).isBefore(from)));
    }

    private static LocalDate day(String s) {
        if (s == null) {
            return null;
        }
        s = s.replace("'", "");
        return s.length() >= 10 && s.charAt(4) == '-' ? LocalDate.parse(s.substring(0, 10)) : null;
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    /** The account whose store holds uid of this kind, as seen by me (own, then shared). */
    private Accounts.Account holder(Accounts.Account me, String kind, String uid) {
        if (me.of(kind).containsKey(uid)) {
            return me;
        }
        if (kind.equals("event")) {
            for (JsonObject e : sharedEvents(me)) {
                if (uid.equals(string(e, "uid"))) {
                    return accounts.find(string(me.of("calendar").get(string(e, "calendar")), "owner"));
                }
            }
        }
        return null;
    }

    private Reply update(Accounts.Account me, String kind, String uid, Req req) {
        Accounts.Account holder = holder(me, kind, uid);
        if (holder == null || holder.of(kind).get(uid).get("deleted").getAsBoolean()) {
            return envelope(404, "Component with the given UID was not found");
        }
        JsonObject obj = JsonParser.parseString(req.body).getAsJsonObject();
        accounts.stamp(holder, kind, obj, uid);
        invite(holder, kind, obj, req.base);
        return envelope(202, obj);
    }

    private Reply delete(Accounts.Account me, String kind, String uid) {
        Accounts.Account holder = holder(me, kind, uid);
        JsonObject obj = holder == null ? null : holder.of(kind).get(uid);
        if (obj == null || obj.get("deleted").getAsBoolean()) {
            return envelope(404, "Component with the given UID was not found");
        }
        obj.addProperty("deleted", true);
        obj.addProperty("updated", Accounts.now());
        JsonObject ok = new JsonObject();
        ok.addProperty("status", 200);
        return Reply.json(200, ok);
    }

    /** Each attendee that is another account of the server gets one invitation per object. */
    private void invite(Accounts.Account owner, String kind, JsonObject obj, String base) {
        if (!obj.has("attendees") || !obj.get("attendees").isJsonArray()
                || !(kind.equals("event") || kind.equals("calendar"))) {
            return;
        }
        String uid = obj.get("uid").getAsString();
        for (JsonElement a : obj.getAsJsonArray("attendees")) {
            Accounts.Account guest = accounts.find(string(a.getAsJsonObject(), "email"));
            if (guest == null || guest == owner || invited(guest, uid)) {
                continue;
            }
            if (!a.getAsJsonObject().has("status")) {
                a.getAsJsonObject().addProperty("status", "needs-action");
            }
            String nuid = accounts.newUid("notification");
            String link = base + "/api/v1/notification/" + nuid;
            JsonObject n = new JsonObject();
            n.addProperty("category", kind.equals("event") ? "event-sharing" : "calendar-sharing");
            JsonObject sender = new JsonObject();
            sender.addProperty("name", string(owner.user, "name"));
            sender.addProperty("email", owner.email);
            n.add("sender", sender);
            JsonArray actions = new JsonArray();
            for (String type : ANSWERS) {
                if (kind.equals("event") || !type.equals("tentate")) {
                    JsonObject action = new JsonObject();
                    action.addProperty("link", link + "/" + type);
                    action.addProperty("title", Character.toUpperCase(type.charAt(0)) + type.substring(1));
                    action.addProperty("type", type);
                    actions.add(action);
                }
            }
            n.add("actions", actions);
            n.addProperty("action", link + "/");
            String text = string(owner.user, "name") + " invites you: " + string(obj, "summary");
            n.addProperty("message", "<b>" + text + "</b>");
            n.addProperty("message_plain", text);
            JsonObject data = new JsonObject();
            for (String key : new String[]{"uid", "tz", "summary", "location", "dtstart", "dtend",
                    "description", "fullday", "attendees"}) {
                if (obj.has(key)) {
                    data.add(key, obj.get(key));
                }
            }
            data.addProperty("type", kind);
            JsonObject calendar = kind.equals("calendar") ? obj : owner.of("calendar").get(string(obj, "calendar"));
            data.addProperty("color", calendar != null && calendar.has("color") ? calendar.get("color").getAsInt()
                    : accounts.colors.get(0).getAsJsonObject().get("id").getAsInt());
            n.add("object_data", data);
            accounts.stamp(guest, "notification", n, nuid);
        }
    }

    private static boolean invited(Accounts.Account guest, String objectUid) {
        for (JsonObject n : guest.of("notification").values()) {
            if (objectUid.equals(string(n.getAsJsonObject("object_data"), "uid"))) {
                return true;
            }
        }
        return false;
    }

    /** The answer to an invitation: the attendee's status, and the object in the guest's store. */
    private Reply answer(Accounts.Account me, String nuid, Map<String, String> form) {
        JsonObject n = me.of("notification").get(nuid);
        int answer = -1;
        for (int i = 0; i < ANSWERS.length; i++) {
            if ("true".equals(form.get(ANSWERS[i]))) {
                answer = i;
            }
        }
        JsonObject status = new JsonObject();
        if (n == null || n.get("deleted").getAsBoolean() || answer < 0) {
            status.addProperty("status", "Not found");
            return Reply.json(404, status);
        }
        JsonObject data = n.getAsJsonObject("object_data");
        String kind = data.get("type").getAsString();
        String uid = data.get("uid").getAsString();
        Accounts.Account owner = accounts.find(string(n.getAsJsonObject("sender"), "email"));
        JsonObject obj = owner == null ? null : owner.of(kind).get(uid);
        if (obj != null && !obj.get("deleted").getAsBoolean()) {
            String access = "read-only";
            for (JsonElement a : obj.getAsJsonArray("attendees")) {
                if (me.email.equalsIgnoreCase(string(a.getAsJsonObject(), "email"))) {
                    a.getAsJsonObject().addProperty("status", STATUSES[answer]);
                    access = a.getAsJsonObject().has("access") ? string(a.getAsJsonObject(), "access") : access;
                }
            }
            obj.addProperty("updated", Accounts.now());
            JsonObject copy = me.of(kind).get(uid);
            if (ANSWERS[answer].equals("decline")) {
                if (copy != null) {
                    copy.addProperty("deleted", true);
                    copy.addProperty("updated", Accounts.now());
                }
            } else {
                copy = obj.deepCopy();
                if (kind.equals("calendar")) {
                    copy.addProperty("category", "shared");
                    copy.addProperty("access", access);
                } else {
                    copy.addProperty("attendee_status", STATUSES[answer]);
                    if (form.containsKey("calendar")) {
                        copy.addProperty("calendar", form.get("calendar"));
                    }
                }
                me.of(kind).put(uid, copy);
            }
        }
        n.addProperty("deleted", true);
        n.addProperty("updated", Accounts.now());
        status.addProperty("status", "OK");
        return Reply.json(200, status);
    }

    /**
     * The account's page for the phone number that SMS reminders need (opened by the app's
     * browser with the session cookie): a form showing the stored number; a posted number is
     * stored and the user then has a phone.
     */
    private static Reply userInfo(Accounts.Account me, Req req) {
        String phone = req.method.equals("POST") ? req.form().getOrDefault("phone", "").trim() : "";
        if (!phone.isEmpty()) {
            me.user.addProperty("phone", phone);
            me.user.addProperty("has_phone", true);
        }
        String html = "<html><body><form method=\"post\" action=\"/settings/userinfo\">"
                + "<p>" + me.email + "</p><input name=\"phone\" value=\""
                + (me.user.has("phone") ? me.user.get("phone").getAsString() : "")
                + "\"><input type=\"submit\" value=\"Save\"></form></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Stored events per day between dtfrom (inclusive) and dtto (exclusive). */
    private JsonObject workload(Accounts.Account me, Map<String, String> q) {
        LocalDate from = day(q.get("dtfrom"));
        LocalDate to = day(q.get("dtto"));
        Map<String, Integer> counts = new TreeMap<>();
        List<JsonObject> events = new ArrayList<>(me.of("event").values());
        events.addAll(sharedEvents(me));
        for (JsonObject e : events) {
            LocalDate start = day(string(e, "dtstart"));
            LocalDate end = day(string(e, "dtend"));
            if (e.get("deleted").getAsBoolean() || start == null) {
                continue;
            }
            for (LocalDate d = start; d.equals(start) || (end != null && d.isBefore(end)); d = d.plusDays(1)) {
                if ((from == null || !d.isBefore(from)) && (to == null || d.isBefore(to))) {
                    counts.merge(d.toString(), 1, Integer::sum);
                }
            }
        }
        JsonObject data = new JsonObject();
        for (Map.Entry<String, Integer> c : counts.entrySet()) {
            data.addProperty(c.getKey(), c.getValue());
        }
        return data;
    }

    /** A plain square in a colour of the address, at the size asked. */
    static Reply avatar(Map<String, String> q) throws IOException {
        int w = q.containsKey("width") ? Integer.parseInt(q.get("width")) : 48;
        int h = q.containsKey("height") ? Integer.parseInt(q.get("height")) : 48;
        return png(w, h, 0x404040 | String.valueOf(q.get("email")).hashCode() & 0xbfbfbf);
    }

    static Reply png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    static Map<String, String> params(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                map.put(pair, "");
            }
        }
        return map;
    }
}

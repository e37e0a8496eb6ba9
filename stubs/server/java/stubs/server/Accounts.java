/*
 * Replacement server (stand-in, not part of the app): the one account and session store that the
 * calendar API (CalendarServer) and the sign-in / sign-up stand-in (AuthStandIn) share. Accounts,
 * their contacts, the colour palette and the calendar categories come from a data file
 * (stubs/server/accounts.json); accounts created by sign-up are added here. Each account keeps its
 * own in-memory store of calendars, events, todos, notifications and devices.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

final class Accounts {

    static final String[] KINDS = {"calendar", "event", "todo", "notification", "device"};

    static final class Account {
        final String email;
        final String password;
        final JsonObject user = new JsonObject();
        final JsonArray contacts;
        /** kind -> uid -> stored object (deleted ones stay with "deleted": true). */
        final Map<String, Map<String, JsonObject>> store = new LinkedHashMap<>();

        Account(String email, String password, String name, JsonArray contacts) {
            this.email = email;
            this.password = password;
            this.contacts = contacts;
            for (String kind : KINDS) {
                store.put(kind, new LinkedHashMap<String, JsonObject>());
            }
            user.addProperty("email", email);
            user.addProperty("name", name);
        }

        Map<String, JsonObject> of(String kind) {
            return store.get(kind);
        }
    }

    final Map<String, Account> byEmail = new LinkedHashMap<>();
    final Map<String, Account> sessions = new LinkedHashMap<>();
    final Set<String> domains = new LinkedHashSet<>();
    /** Accounts marked "disabled" in the data file: their sign-in answers as a disabled login. */
    final Set<String> disabled = new LinkedHashSet<>();
    final JsonArray colors;
    final JsonArray categories;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong counter = new AtomicLong();

    Accounts(Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(
                new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        colors = data.getAsJsonArray("colors");
        categories = data.getAsJsonArray("categories");
        for (JsonElement d : data.getAsJsonArray("domains")) {
            domains.add(d.getAsString());
        }
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            Account account = create(a.get("email").getAsString(), a.get("password").getAsString(),
                    a.get("name").getAsString(), a.has("timezone") ? a.get("timezone").getAsString() : "UTC");
            account.contacts.addAll(a.getAsJsonArray("contacts"));
            if (a.has("disabled") && a.get("disabled").getAsBoolean()) {
                disabled.add(account.email);
            }
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A server uid: never a number, so the app tells it from its own temporary ones. */
    String newUid(String prefix) {
        return prefix + "-" + counter.incrementAndGet() + "-" + Long.toHexString(random.nextLong() & 0xffffffL);
    }

    String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    /** Creates an account with its user settings and its first, private calendar. */
    synchronized Account create(String email, String password, String name, String tzName) {
        String key = email.toLowerCase(Locale.ROOT);
        Account account = new Account(key, password, name, new JsonArray());
        TimeZone tz = TimeZone.getTimeZone(tzName);
        int offset = tz.getOffset(System.currentTimeMillis()) / 1000;
        JsonObject timezone = new JsonObject();
        timezone.addProperty("offset", offset);
        timezone.addProperty("offset_str", String.format(Locale.ROOT, "%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 3600, Math.abs(offset) % 3600 / 60));
        timezone.addProperty("description", tz.getDisplayName(Locale.ENGLISH));
        timezone.addProperty("name", tz.getID());
        JsonArray days = new JsonArray();
        for (int d = 1; d <= 5; d++) {
            days.add(d);
        }
        JsonObject workingTime = new JsonObject();
        workingTime.addProperty("start", "09:00");
        workingTime.addProperty("end", "18:00");
        account.user.add("working_days", days);
        account.user.add("working_time", workingTime);
        account.user.add("reminders", new JsonArray());
        account.user.add("timezone", timezone);
        account.user.addProperty("has_phone", false);
        account.user.addProperty("free_busy", false);
        account.user.addProperty("secret", newToken());

        JsonObject calendar = new JsonObject();
        calendar.addProperty("summary", name);
        calendar.addProperty("access", "full-access");
        calendar.addProperty("category", "private");
        calendar.addProperty("visibility", "owner");
        calendar.addProperty("color", colors.get(0).getAsJsonObject().get("id").getAsInt());
        calendar.addProperty("tz", tz.getID());
        calendar.add("attendees", new JsonArray());
        stamp(account, "calendar", calendar, newUid("calendar"));
        byEmail.put(key, account);
        domains.add(key.substring(key.indexOf('@') + 1));
        return account;
    }

    /** Stores obj under uid in the account's store, with the fields the server owns. */
    JsonObject stamp(Account account, String kind, JsonObject obj, String uid) {
        JsonObject old = account.of(kind).get(uid);
        long now = now();
        obj.addProperty("uid", uid);
        obj.addProperty("created", old != null && old.has("created") ? old.get("created").getAsLong() : now);
        obj.addProperty("updated", now);
        obj.addProperty("deleted", false);
        if ("calendar".equals(kind) && (!obj.has("owner") || obj.get("owner").isJsonNull())) {
            obj.addProperty("owner", account.email);
        }
        account.of(kind).put(uid, obj);
        return obj;
    }

    synchronized Account find(String email) {
        return email == null ? null : byEmail.get(email.toLowerCase(Locale.ROOT));
    }

    synchronized String openSession(Account account) {
        String mpop = newToken();
        sessions.put(mpop, account);
        return mpop;
    }

    /** The account of the request's Mpop cookie, or null when there is none or it has ended. */
    synchronized Account session(String cookieHeader) {
        String mpop = cookie(cookieHeader, "Mpop");
        return mpop == null ? null : sessions.get(mpop);
    }

    synchronized void endSession(String cookieHeader) {
        String mpop = cookie(cookieHeader, "Mpop");
        if (mpop != null) {
            sessions.remove(mpop);
        }
    }

    static String cookie(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith(name + "=")) {
                return p.substring(name.length() + 1);
            }
        }
        return null;
    }
}

/*
 * Sign-in and sign-up stand-in (not part of the app), served by CalendarServer and sharing its
 * account and session store (Accounts).
 * Sign-in: POST /cgi-bin/auth?mob_json=1 with the form Login=..&Password=.. answers 200 with JSON
 *   {"status":"ok"} and "Set-cookie: Mpop=<session>" for an account it holds,
 *   {"status":"fail","error":"invalid_login"} for a wrong password or unknown user of a known domain,
 *   {"status":"fail","error":"mrim_disabled"} (no cookie) for the right password of an account marked
 *   "disabled" in the data file,
 *   {"status":"fail","error":"mail_server_settings_required"} for a mail domain it does not serve
 *   (error names are those of ru.pelraro.auth.request.Request.ResponseStatus, lower case);
 *   POST /cgi-bin/domain_settings takes the mail server settings of such a domain (asking first for
 *   a captcha: 429), after which the address signs in with its password;
 *   GET /cgi-bin/logout ends the session of the request's Mpop cookie.
 * Sign-up (POST forms, replies 200 with {"status":N,"body":..}): /api/v1/user/exists (with
 *   suggestions), /api/v1/user/signup[/mobile], /api/v1/tokens/send (the code goes "by SMS": tests
 *   read it with CalendarServer.sentCode), /api/v1/user/signup/confirm (reg_token with the code,
 *   or reg_anketa with the captcha text and the mrcu cookie of GET /api/v1/captcha, whose text tests
 *   read with CalendarServer.lastCaptchaCode),
 *   /api/v1/user/signup/mobile/confirm (auth_token = the code); a confirmation answers with the
 *   cookie URL /cgi-bin/signup_cookie?token=.., whose GET gives the new account's Mpop session.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class AuthStandIn {

    private final Accounts accounts;
    /** Registration id -> login, domain, name, password, code. */
    private final Map<String, Map<String, String>> pending = new LinkedHashMap<>();
    /** One-time token of a cookie URL -> the account it signs in. */
    private final Map<String, Accounts.Account> cookieTokens = new LinkedHashMap<>();
    final Map<String, String> sentCodes = new LinkedHashMap<>();
    final Map<String, String> captchas = new LinkedHashMap<>();

    AuthStandIn(Accounts accounts) {
        this.accounts = accounts;
    }

    /** The reply to a sign-in or sign-up request, or null when the request is not one. */
    CalendarServer.Reply route(CalendarServer.Req req) throws IOException {
        Map<String, String> q = req.query;
        switch (req.path) {
            case "/cgi-bin/auth":
                return signIn(req.form().get("Login"), req.form().get("Password"));
            case "/cgi-bin/logout":
                accounts.endSession(req.cookie);
                return status("ok", null);
            case "/cgi-bin/signup_cookie": {
                Accounts.Account account = cookieTokens.remove(q.get("token"));
                return account == null ? status("fail", "invalid_login")
                        : status("ok", null).cookie("Mpop", accounts.openSession(account));
            }
            case "/cgi-bin/domain_settings":
                return domainSettings(req);
            case "/api/v1/captcha": {
                String mrcu = accounts.newToken();
                captchas.put(mrcu, String.valueOf(100000 + (mrcu.hashCode() & 0x7fffffff) % 900000));
                return CalendarServer.png(120, 40, 0xe0e0e0).cookie("mrcu", mrcu);
            }
            case "/api/v1/user/exists":
            case "/api/v1/user/exists/phone":
                return exists(req.form());
            case "/api/v1/user/signup":
            case "/api/v1/user/signup/mobile":
                return signUp(req.form());
            case "/api/v1/tokens/send":
                return sendCode(req.form());
            case "/api/v1/user/signup/confirm":
            case "/api/v1/user/signup/mobile/confirm":
                return confirm(req);
            default:
                return null;
        }
    }

    private CalendarServer.Reply signIn(String login, String password) {
        String domain = login == null ? "" : login.substring(login.indexOf('@') + 1).toLowerCase(Locale.ROOT);
        if (login == null || !login.contains("@") || !accounts.domains.contains(domain)) {
            return status("fail", "mail_server_settings_required");
        }
        Accounts.Account account = accounts.find(login);
        if (account == null || !account.password.equals(password)) {
            return status("fail", "invalid_login");
        }
        if (accounts.disabled.contains(account.email)) {
            return status("fail", "mrim_disabled");
        }
        return status("ok", null).cookie("Mpop", accounts.openSession(account));
    }

    /**
     * Mail server settings of a domain the server does not serve: checked, and with a solved
     * captcha taken, so that the address can sign in.
     */
    private CalendarServer.Reply domainSettings(CalendarServer.Req req) {
        Map<String, String> form = req.form();
        String email = form.getOrDefault("email", "");
        String domain = email.substring(email.indexOf('@') + 1).toLowerCase(Locale.ROOT);
        if (accounts.domains.contains(domain)) {
            return reg(500, "exists_domain");
        }
        JsonArray fields = new JsonArray();
        for (String server : new String[]{"collect", "smtp"}) {
            if (server.equals("smtp") && "exchange".equals(form.get("collect_type"))) {
                continue;
            }
            String port = form.getOrDefault(server + "_port", "");
            if (form.getOrDefault(server + "_server", "").isEmpty()) {
                fields.add(server + "_server");
            }
            if (!port.matches("\\d{1,5}") || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535) {
                fields.add(server + "_port");
            }
        }
        String captcha = captchas.get(Accounts.cookie(req.cookie, "mrcu"));
        if (captcha == null || !form.containsKey("code")) {
            return reg(429, "captcha required");
        }
        if (!captcha.equals(form.get("code"))) {
            fields.add("code");
        }
        if (fields.size() > 0) {
            JsonObject body = new JsonObject();
            body.addProperty("error", "invalid settings");
            body.add("fields", fields);
            return reg(400, body);
        }
        captchas.remove(Accounts.cookie(req.cookie, "mrcu"));
        accounts.create(email, form.getOrDefault("password", ""), email.substring(0, email.indexOf('@')), "UTC");
        return reg(200, "ok");
    }

    private static CalendarServer.Reply status(String status, String error) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        if (error != null) {
            json.addProperty("error", error);
        }
        return CalendarServer.Reply.json(200, json);
    }

    private static CalendarServer.Reply reg(int status, Object body) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        if (body instanceof JsonObject) {
            json.add("body", (JsonObject) body);
        } else {
            json.addProperty("body", String.valueOf(body));
        }
        return CalendarServer.Reply.json(200, json);
    }

    private static JsonObject fieldError(JsonObject errors, String field, String code) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        errors.add(field, error);
        return errors;
    }

    private static JsonObject name(Map<String, String> form) {
        String name = form.get("name");
        return name == null || name.isEmpty() ? new JsonObject() : JsonParser.parseString(name).getAsJsonObject();
    }

    /** Whether the address is taken, and free addresses made from the name. */
    private CalendarServer.Reply exists(Map<String, String> form) {
        String email = form.get("email");
        String domain = email != null && email.contains("@") ? email.substring(email.indexOf('@') + 1)
                : accounts.domains.iterator().next();
        JsonObject name = name(form);
        String first = name.has("first") ? name.get("first").getAsString().toLowerCase(Locale.ROOT) : "";
        String last = name.has("last") ? name.get("last").getAsString().toLowerCase(Locale.ROOT) : "";
        JsonArray alternatives = new JsonArray();
        if (!first.isEmpty() || !last.isEmpty()) {
            for (String candidate : new String[]{first + "." + last, last + "." + first, first + "_" + last,
                    first + last, first + "." + last + "1", first + "." + last + "2"}) {
                String address = candidate.replaceAll("^[._]+|[._]+$", "") + "@" + domain;
                if (accounts.find(address) == null && !alternatives.contains(new com.google.gson.JsonPrimitive(address))) {
                    alternatives.add(address);
                }
            }
        }
        JsonObject body = new JsonObject();
        body.add("alternatives", alternatives);
        body.addProperty("exists", email != null && accounts.find(email) != null);
        JsonObject json = new JsonObject();
        json.addProperty("status", 200);
        // the login part, as the form compares it with its login field (the domain apart)
        json.addProperty("email", email == null ? "" : email.substring(0, Math.max(0, email.indexOf('@'))));
        json.add("body", body);
        return CalendarServer.Reply.json(200, json);
    }

    private CalendarServer.Reply signUp(Map<String, String> form) {
        String login = form.getOrDefault("login", "");
        String domain = form.getOrDefault("domain", "");
        String password = form.getOrDefault("password", "");
        JsonObject errors = new JsonObject();
        if (login.isEmpty()) {
            fieldError(errors, "login", "required");
        } else if (accounts.find(login + "@" + domain) != null) {
            fieldError(errors, "login", "exists");
        }
        if (!accounts.domains.contains(domain)) {
            fieldError(errors, "domain", "invalid");
        }
        if (password.isEmpty()) {
            fieldError(errors, "password", "required");
        } else if (password.equals(login)) {
            fieldError(errors, "password", "invalid_as_username");
        }
        if (errors.size() > 0) {
            return reg(400, errors);
        }
        JsonObject name = name(form);
        Map<String, String> registration = new LinkedHashMap<>();
        registration.put("email", login + "@" + domain);
        registration.put("password", password);
        registration.put("name", ((name.has("first") ? name.get("first").getAsString() : "") + " "
                + (name.has("last") ? name.get("last").getAsString() : "")).trim());
        String id = accounts.newUid("reg");
        pending.put(id, registration);
        return reg(200, id);
    }

    private CalendarServer.Reply sendCode(Map<String, String> form) {
        JsonObject token = JsonParser.parseString(form.getOrDefault("reg_token", "{}")).getAsJsonObject();
        Map<String, String> registration = token.has("id") ? pending.get(token.get("id").getAsString()) : null;
        if (registration == null || !token.has("address")) {
            return reg(400, fieldError(new JsonObject(), "reg_token", "invalid"));
        }
        String code = String.valueOf(100000 + (accounts.newToken().hashCode() & 0x7fffffff) % 900000);
        registration.put("code", code);
        sentCodes.put(token.get("address").getAsString(), code);
        return reg(200, "");
    }

    /** Checks the code (SMS or captcha), creates the account and answers with the cookie URL. */
    private CalendarServer.Reply confirm(CalendarServer.Req req) {
        Map<String, String> form = req.form();
        String id = null;
        boolean right = false;
        if (form.containsKey("reg_token")) {
            JsonObject token = JsonParser.parseString(form.get("reg_token")).getAsJsonObject();
            id = token.has("id") ? token.get("id").getAsString() : null;
            right = pending.containsKey(id) && token.has("value")
                    && token.get("value").getAsString().equals(pending.get(id).get("code"));
        } else if (form.containsKey("reg_anketa")) {
            JsonObject anketa = JsonParser.parseString(form.get("reg_anketa")).getAsJsonObject();
            id = anketa.has("id") ? anketa.get("id").getAsString() : null;
            String captcha = captchas.remove(Accounts.cookie(req.cookie, "mrcu"));
            right = pending.containsKey(id) && captcha != null && anketa.has("capcha")
                    && captcha.equals(anketa.get("capcha").getAsString());
        } else if (form.containsKey("auth_token")) {
            String email = form.get("login") + "@" + form.get("domain");
            for (Map.Entry<String, Map<String, String>> p : pending.entrySet()) {
                if (email.equals(p.getValue().get("email")) && form.get("auth_token").equals(p.getValue().get("code"))) {
                    id = p.getKey();
                    right = true;
                }
            }
        }
        if (!right) {
            return reg(400, fieldError(new JsonObject(), "code", "invalid"));
        }
        Map<String, String> registration = pending.remove(id);
        Accounts.Account account = accounts.create(registration.get("email"), registration.get("password"),
                registration.get("name"), "UTC");
        String token = accounts.newToken();
        cookieTokens.put(token, account);
        return reg(200, req.base + "/cgi-bin/signup_cookie?token=" + token);
    }
}

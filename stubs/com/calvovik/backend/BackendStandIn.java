/*
 * Stand-in for the app's own REST backend ({environment}/api/v1/...), which cannot be had here.
 * A small HTTP server on the loopback address with all state in memory: accounts and sign-in with
 * API tokens (Basic apitoken:<token>, checked on every call, a wrong one answers 401), the profile,
 * organizations, data sources and their credentials, contacts, companies, lists and list members,
 * the feed, tasks and follow-ups, email templates, email tracking, send-later and snooze, sharing,
 * contact IQ and closest connections, search, the insight GraphQL endpoint and (in CrmStandIn)
 * the CRM proxy under ibx/sfdc/v3. Only what the app calls is served. Data the app only reads is
 * put in through this class's own Java API (createUser, add, ...) or POST /standin/... by a test
 * or the start; nothing is answered from fixed text. Licences and plans pass nowhere.
 * Run: java com.calvovik.backend.BackendStandIn [port]  (prints the URL to put in the
 * environment_riq setting).
 */
package com.calvovik.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStandIn {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** A signed-up account; its collections hold everything its calls stored. */
    static class User {
        String id;
        String email;
        String password;
        String firstName;
        String lastName;
        String orgId;
        String tfa;
        String emailSig;
        boolean demo;
        final Map<String, Map<String, JsonObject>> data = new LinkedHashMap<>();
    }

    /** A failed call: answered as an envelope with success false, or as a bare HTTP status. */
    static class Fail extends RuntimeException {
        final int status;
        final boolean http;
        /** The error's code the app reads (the envelope's apiErrorDTO), or null. */
        String errorCode;

        Fail(int status, String message, boolean http) {
            super(message);
            this.status = status;
            this.http = http;
        }
    }

    /** One request as the handlers see it. */
    static class Req {
        String method;
        String[] segs;
        Map<String, List<String>> params = new HashMap<>();
        String body = "";
        User user;
        String token;
        final List<String> args = new ArrayList<>();

        /** Matches "a/{}/c" against the path; {} captures a segment, a trailing ** the rest. */
        boolean is(String m, String pattern) {
            if (!method.equals(m)) {
                return false;
            }
            String[] p = pattern.split("/");
            List<String> captured = new ArrayList<>();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("**")) {
                    StringBuilder rest = new StringBuilder();
                    for (int j = i; j < segs.length; j++) {
                        rest.append(j > i ? "/" : "").append(segs[j]);
                    }
                    captured.add(rest.toString());
                    args.clear();
                    args.addAll(captured);
                    return true;
                }
                if (i >= segs.length || !(p[i].equals("{}") || p[i].equals(segs[i]))) {
                    return false;
                }
                if (p[i].equals("{}")) {
                    captured.add(segs[i]);
                }
            }
            if (p.length != segs.length) {
                return false;
            }
            args.clear();
            args.addAll(captured);
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }

        String param(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> params(String name) {
            List<String> v = params.get(name);
            return v == null ? Collections.<String>emptyList() : v;
        }

        long longParam(String name, long def) {
            String v = param(name);
            return v == null ? def : Long.parseLong(v);
        }

        JsonElement json() {
            return body.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(body);
        }

        JsonObject obj() {
            JsonElement e = json();
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        JsonArray array() {
            JsonElement e = json();
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        }
    }

    private HttpServer mServer;
    private String mUrl;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<String, User> temporaryTokens = new HashMap<>();
    final Map<String, JsonObject> orgs = new LinkedHashMap<>();
    /** OAuth states handed out by fetchOauthUrl/authurl, waiting for their callback. */
    final Map<String, JsonObject> pendingAuth = new HashMap<>();
    /** Sign-ups waiting for the terms of service to be accepted. */
    final Map<String, JsonObject> pendingSignUps = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    private String mTermsOfService;
    /** Google's host (its sign-in page and token exchange); null: this stand-in's own provider page. */
    private String mGoogleHost;

    // =============================== start, stop and the Java API ===============================

    /** Starts on the loopback address; port 0 picks a free port. */
    public static BackendStandIn start(int port) throws IOException {
        BackendStandIn backend = new BackendStandIn();
        backend.mServer = serve(port, backend::handle);
        backend.mUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + backend.mServer.getAddress().getPort() + "/";
        return backend;
    }

    /** An HTTP server on the loopback address (port 0 picks a free one), each exchange on a pooled thread. */
    public static HttpServer serve(int port, com.sun.net.httpserver.HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** Stops a server made by serve and its threads. */
    public static void stop(HttpServer server) {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendStandIn backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(backend.getUrl());
    }

    public void stop() {
        stop(mServer);
    }

    /** The environment URL the app is pointed at (environment_riq setting). */
    public String getUrl() {
        return mUrl;
    }

    /** Creates an account with its own organization; returns the user id. */
    public synchronized String createUser(String email, String password, String firstName, String lastName) {
        User u = new User();
        u.id = newId();
        u.email = email;
        u.password = password;
        u.firstName = firstName;
        u.lastName = lastName;
        JsonObject org = new JsonObject();
        org.addProperty("id", newId());
        org.addProperty("name", (firstName + " " + lastName).trim());
        org.addProperty("addressBookId", newId());
        JsonObject settings = new JsonObject();
        settings.addProperty("userId", u.id);
        settings.addProperty("organizationId", org.get("id").getAsString());
        org.add("userOrganizationSettings", settings);
        org.add("members", new JsonArray());
        org.getAsJsonArray("members").add(u.id);
        orgs.put(org.get("id").getAsString(), org);
        u.orgId = org.get("id").getAsString();
        users.put(u.id, u);
        return u.id;
    }

    /** Puts a user into another user's organization (collaborators). */
    public synchronized void joinOrganization(String email, String otherEmail) {
        User u = byEmail(email);
        User other = byEmail(otherEmail);
        other.orgId = u.orgId;
        orgs.get(u.orgId).getAsJsonArray("members").add(other.id);
    }

    /** Turns on a second factor for the account: sign-in then needs this code. */
    public synchronized void setTwoFactorCode(String email, String code) {
        byEmail(email).tfa = code;
    }

    /** Where Google sign-ins go: the sign-in page, and the token exchange that redeems the app's server code. */
    public synchronized void setGoogleHost(String url) {
        mGoogleHost = url;
    }

    public synchronized void setDemoUser(String email, boolean demo) {
        byEmail(email).demo = demo;
    }

    public synchronized void setTermsOfService(String text) {
        mTermsOfService = text;
    }

    /** Stores a record in one of the user's collections (given an id if it has none). */
    public synchronized JsonObject add(String email, String collection, JsonObject record) {
        return put(byEmail(email), collection, record);
    }

    /** The records of one of the user's collections, as stored by the app's calls. */
    public synchronized List<JsonObject> records(String email, String collection) {
        return new ArrayList<>(coll(byEmail(email), collection).values());
    }

    // ======================================= plumbing ========================================

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        throw new Fail(404, "No such user " + email, false);
    }

    static Map<String, JsonObject> coll(User u, String name) {
        return u.data.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    static JsonObject put(User u, String name, JsonObject record) {
        if (!record.has("id") || record.get("id").isJsonNull()) {
            record.addProperty("id", newId());
        }
        coll(u, name).put(record.get("id").getAsString(), record);
        return record;
    }

    static JsonObject get(User u, String name, String id) {
        JsonObject o = coll(u, name).get(id);
        if (o == null) {
            throw new Fail(404, "No " + name + " " + id, false);
        }
        return o;
    }

    static JsonArray all(User u, String name) {
        JsonArray a = new JsonArray();
        coll(u, name).values().forEach(a::add);
        return a;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            o.add(key, e);
        }
        return e.getAsJsonArray();
    }

    static boolean contains(JsonArray a, String value) {
        for (JsonElement e : a) {
            if (e.isJsonPrimitive() && e.getAsString().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /** True when any string value in the record (at any depth) contains the text, ignoring case. */
    static boolean mentions(JsonElement e, String text) {
        if (e == null || e.isJsonNull()) {
            return false;
        }
        if (e.isJsonPrimitive()) {
            return e.getAsString().toLowerCase().contains(text.toLowerCase());
        }
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) {
                if (mentions(c, text)) {
                    return true;
                }
            }
            return false;
        }
        for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
            if (mentions(c.getValue(), text)) {
                return true;
            }
        }
        return false;
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static void parseForm(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            byte[] bytes = readAll(ex.getRequestBody());
            Req req = new Req();
            req.method = ex.getRequestMethod();
            req.body = new String(bytes, StandardCharsets.UTF_8);
            parseForm(ex.getRequestURI().getRawQuery(), req.params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(req.body, req.params);
            }
            String[] raw = path.replaceAll("^/+|/+$", "").split("/");
            req.segs = new String[raw.length];
            for (int i = 0; i < raw.length; i++) {
                req.segs[i] = decode(raw[i]);
            }
            if (raw.length >= 2 && raw[0].equals("upload") && req.method.equals("PUT")) {
                boolean stored = upload(decode(raw[1]), bytes, ex.getRequestHeaders().getFirst("Content-Type"));
                send(ex, stored ? 200 : 400, "text/plain", (stored ? "" : "Upload refused").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (raw.length >= 2 && raw[0].equals("download")) {
                byte[] content = uploads.get(decode(raw[1]));
                send(ex, content == null ? 404 : 200, "application/octet-stream", content == null ? new byte[0] : content);
                return;
            }
            if (raw.length >= 1 && raw[0].equals("oauth")) {
                // The sign-in page of the provider: goes straight back to the app's callback.
                ex.getResponseHeaders().add("Location", oauthRedirect(req));
                send(ex, 302, "text/plain", new byte[0]);
                return;
            }
            if (raw.length == 1 && (raw[0].equals("oauth2callback") || raw[0].equals("oauth2signupcallback"))) {
                // The app's own callback page, where the provider sends the browser back: the openreg callback.
                req.segs = new String[] {"api", "v1", "openreg", raw[0]};
                raw = req.segs;
            }
            if (raw.length >= 1 && raw[0].equals("standin")) {
                Object result;
                synchronized (this) {
                    result = admin(req);
                }
                sendJson(ex, 200, GSON.toJsonTree(result));
                return;
            }
            if (raw.length < 3 || !raw[0].equals("api") || !raw[1].equals("v1")) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            req.segs = java.util.Arrays.copyOfRange(req.segs, 2, req.segs.length);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            JsonElement result;
            synchronized (this) {
                if (!isPublic(req)) {
                    req.user = userForToken(auth, req);
                    if (req.user == null) {
                        send(ex, 401, "text/plain", new byte[0]);
                        return;
                    }
                }
                if (req.is("GET", "assets/{}") && !req.arg(0).equals("uploadUrl")) {
                    get(req.user, "assets", req.arg(0));
                    ex.getResponseHeaders().add("Location", mUrl + "download/" + req.arg(0));
                    send(ex, 307, "text/plain", new byte[0]);
                    return;
                }
                if (req.segs[0].equals("proxy") && req.segs.length > 1 && req.segs[1].equals("signals-graphql")) {
                    sendJson(ex, 200, InsightsStandIn.graphql(req));
                    return;
                }
                if (req.segs[0].equals("openreg")) {
                    result = openReg(req);
                } else if (req.segs[0].equals("auth") || req.segs[0].equals("util")) {
                    result = account(req, auth);
                } else if (req.segs[0].equals("ibx")) {
                    result = CrmStandIn.route(req);
                } else {
                    result = route(req);
                }
            }
            if (result == null) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            JsonObject envelope = new JsonObject();
            envelope.addProperty("success", true);
            envelope.addProperty("statusCode", 200);
            envelope.add("result", result);
            sendJson(ex, 200, envelope);
        } catch (Fail f) {
            if (f.http) {
                send(ex, f.status, "text/plain", new byte[0]);
            } else {
                JsonObject envelope = new JsonObject();
                envelope.addProperty("success", false);
                envelope.addProperty("statusCode", f.status);
                envelope.addProperty("message", f.getMessage());
                if (f.errorCode != null) {
                    JsonObject error = new JsonObject();
                    error.addProperty("errorCode", f.errorCode);
                    error.addProperty("errorMesssage", f.getMessage());
                    envelope.add("apiErrorDTO", error);
                }
                sendJson(ex, 200, envelope);
            }
        } catch (RuntimeException e) {
            JsonObject envelope = new JsonObject();
            envelope.addProperty("success", false);
            envelope.addProperty("statusCode", 400);
            envelope.addProperty("message", String.valueOf(e));
            sendJson(ex, 400, envelope);
        } finally {
            ex.close();
        }
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("txnid", newId());
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static boolean isPublic(Req req) {
        String first = req.segs[0];
        return first.equals("util") || first.equals("openreg")
                || (first.equals("auth") && !(req.segs.length > 1 && req.segs[1].equals("signout")));
    }

    /** The user of the Basic apitoken:<token> header, or null (a 401). */
    private User userForToken(String auth, Req req) {
        String[] creds = basic(auth);
        if (creds == null || !creds[0].equals("apitoken")) {
            return null;
        }
        req.token = creds[1];
        return tokens.get(creds[1]);
    }

    private static String[] basic(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private JsonObject issueToken(User u, String type) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        JsonObject dto = new JsonObject();
        dto.addProperty("id", newId());
        dto.addProperty("token", token);
        dto.addProperty("tokenType", type);
        dto.addProperty("dateCreated", System.currentTimeMillis());
        return dto;
    }

    // ================================== accounts and sign-in ==================================

    private JsonElement account(Req req, String auth) {
        if (req.is("GET", "auth") || req.is("POST", "auth/twoFactor")) {
            String[] creds = basic(auth);
            User u = null;
            for (User candidate : users.values()) {
                if (creds != null && candidate.email.equalsIgnoreCase(creds[0]) && candidate.password.equals(creds[1])) {
                    u = candidate;
                }
            }
            if (u == null) {
                throw new Fail(401, "Wrong user name or password", true);
            }
            if (u.tfa != null && req.segs.length == 1) {
                // The password is right; a temporary token, good for nothing but the second step.
                JsonObject temporary = issueToken(u, "TEMPORARY");
                tokens.remove(str(temporary, "token"));
                temporaryTokens.put(str(temporary, "token"), u);
                return temporary;
            }
            if (u.tfa != null && (!u.tfa.equals(str(req.obj(), "tfa"))
                    || temporaryTokens.get(str(req.obj(), "token")) != u)) {
                throw new Fail(401, "Wrong second factor", true);
            }
            temporaryTokens.remove(str(req.obj(), "token"));
            return issueToken(u, "ANDROID");
        }
        if (req.is("GET", "auth/signout")) {
            tokens.remove(req.token);
            String regId = req.param("registrationId");
            if (regId != null) {
                coll(req.user, "pushRegistrations").remove(regId);
            }
            return JsonNull.INSTANCE;
        }
        if (req.is("POST", "util/resetPassword")) {
            User u = byEmail(str(req.obj(), "email"));
            JsonObject reset = new JsonObject();
            reset.addProperty("token", UUID.randomUUID().toString());
            reset.addProperty("requested", System.currentTimeMillis());
            put(u, "passwordResets", reset);
            JsonObject result = new JsonObject();
            result.addProperty("status", "OK");
            result.addProperty("message", u.email);
            result.addProperty("content", coll(u, "passwordResets").containsValue(reset));
            return result;
        }
        if (req.is("GET", "util/termsOfService")) {
            if (mTermsOfService == null) {
                throw new Fail(404, "No terms of service", false);
            }
            return new JsonPrimitive(mTermsOfService);
        }
        return null;
    }

    private JsonObject profile(User u) {
        JsonObject p = new JsonObject();
        p.addProperty("id", u.id);
        p.addProperty("profileId", u.id);
        p.addProperty("userId", u.id);
        p.addProperty("email", u.email);
        JsonArray emails = new JsonArray();
        emails.add(u.email);
        p.add("emails", emails);
        p.addProperty("firstname", u.firstName);
        p.addProperty("lastname", u.lastName);
        p.addProperty("fullname", (u.firstName + " " + u.lastName).trim());
        p.addProperty("emailSig", u.emailSig);
        p.addProperty("personalAddressBookId", orgs.get(u.orgId).get("addressBookId").getAsString());
        p.addProperty("hasPassword", u.password != null);
        p.addProperty("twoFactor", u.tfa != null);
        p.addProperty("isTwoFactor", u.tfa != null);
        p.addProperty("demoUser", u.demo);
        p.addProperty("isDemoUser", u.demo);
        return p;
    }

    // ===================================== the REST API =====================================

    private JsonElement route(Req req) {
        User u = req.user;
        // ---- users and organizations
        if (req.is("GET", "users/info")) {
            return profile(u);
        }
        if (req.is("POST", "users/updateEmailSig")) {
            u.emailSig = req.body;
            return JsonNull.INSTANCE;
        }
        if (req.is("POST", "users/android/push")) {
            JsonObject reg = req.obj();
            reg.addProperty("id", str(reg, "deviceRegistrationId"));
            return put(u, "pushRegistrations", reg);
        }
        if (req.is("GET", "users/topLists") || req.is("GET", "users/topLists/{}")) {
            List<JsonObject> lists = new ArrayList<>(coll(u, "lists").values());
            lists.sort(Comparator.comparingLong((JsonObject l) -> num(l, "lastEventDate")).reversed());
            JsonArray a = new JsonArray();
            for (JsonObject l : lists) {
                if (req.args.isEmpty() || req.arg(0).equals(str(l, "id"))) {
                    a.add(l);
                }
            }
            return a;
        }
        if (req.is("GET", "organizations")) {
            JsonArray a = new JsonArray();
            a.add(orgs.get(u.orgId));
            return a;
        }
        if (req.is("GET", "organizations/{}/activeCollaborators")) {
            JsonArray a = new JsonArray();
            for (JsonElement id : org(u, req.arg(0)).getAsJsonArray("members")) {
                a.add(picker(users.get(id.getAsString())));
            }
            return a;
        }
        if (req.is("POST", "organizations/{}/enableShareEventActivity") || req.is("POST", "organizations/{}/enableShareContacts")) {
            JsonObject settings = org(u, req.arg(0)).getAsJsonObject("userOrganizationSettings");
            String what = req.segs[2].equals("enableShareContacts") ? "shareContacts" : "shareEventActivity";
            settings.addProperty(what + "Enabled", Boolean.parseBoolean(req.param("enabled")));
            settings.addProperty(what + "Responded", true);
            return what.equals("shareContacts") ? settings : new JsonPrimitive(true);
        }
        // ---- contacts and companies
        if (req.is("GET", "contacts") || req.is("GET", "companies")) {
            String name = req.segs[0];
            long since = req.longParam("lastModified", 0);
            List<String> ids = req.params("ids");
            JsonArray a = new JsonArray();
            for (JsonObject o : coll(u, name).values()) {
                if (ids.isEmpty() ? num(o, "lastModified") > since : ids.contains(str(o, "id"))) {
                    a.add(o);
                }
            }
            return a;
        }
        if (req.is("POST", "contacts") || req.is("POST", "companies")) {
            JsonArray a = new JsonArray();
            for (JsonElement e : req.array()) {
                JsonObject o = e.getAsJsonObject();
                if (req.param("addressBookId") != null) {
                    o.addProperty("addressBookId", req.param("addressBookId"));
                }
                o.addProperty("lastModified", System.currentTimeMillis());
                a.add(put(u, req.segs[0], o));
            }
            return a;
        }
        if (req.is("GET", "contacts/personsbykidvalues")) {
            JsonArray a = new JsonArray();
            for (JsonObject p : coll(u, "contacts").values()) {
                for (JsonElement prop : arr(p, "properties")) {
                    String value = str(prop.getAsJsonObject(), "value");
                    String keyed = str(prop.getAsJsonObject(), "key") + ":" + value;
                    if (req.params("kidvalues").contains(value) || req.params("kidvalues").contains(keyed)) {
                        a.add(p);
                        break;
                    }
                }
            }
            return a;
        }
        if (req.is("GET", "contacts/{}/relatedpersonsmap")) {
            JsonObject map = new JsonObject();
            for (String email : req.arg(0).split(",")) {
                JsonArray persons = new JsonArray();
                for (JsonObject p : coll(u, "contacts").values()) {
                    for (JsonElement prop : arr(p, "properties")) {
                        if (email.equalsIgnoreCase(str(prop.getAsJsonObject(), "value"))) {
                            persons.add(p);
                            break;
                        }
                    }
                }
                map.add(email, persons);
            }
            return map;
        }
        if (req.is("GET", "contacts/{}/listinfo") || req.is("GET", "companies/{}/listinfo")) {
            return listInfo(u, req.arg(0));
        }
        if (req.is("GET", "contacts/{}/contactConnections") || req.is("GET", "companies/{}/companyContactConnections")) {
            JsonObject found = coll(u, "contactConnections").get(req.arg(0));
            JsonObject result = new JsonObject();
            result.add("connectionsMap", found != null && found.has("connectionsMap") ? found.get("connectionsMap") : new JsonObject());
            result.add("persons", found != null && found.has("persons") ? found.get("persons") : new JsonArray());
            result.addProperty("source", found == null ? null : str(found, "source"));
            return result;
        }
        if (req.is("POST", "contacts/{}/previewedit") || req.is("POST", "contacts/{}/edit")) {
            boolean save = req.segs[2].equals("edit");
            JsonObject change = req.obj();
            JsonArray changed = new JsonArray();
            for (JsonElement id : change.has("personIds") ? arr(change, "personIds") : singleton(req.arg(0))) {
                JsonObject person = get(u, "contacts", id.getAsString());
                JsonObject edited = save ? person : person.deepCopy();
                JsonArray props = arr(edited, "properties");
                for (JsonElement gone : arr(change, "propertiesToDelete")) {
                    JsonObject g = gone.getAsJsonObject();
                    for (int i = props.size() - 1; i >= 0; i--) {
                        JsonObject p = props.get(i).getAsJsonObject();
                        if (Objects.equals(str(p, "key"), str(g, "key")) && Objects.equals(str(p, "value"), str(g, "value"))) {
                            props.remove(i);
                        }
                    }
                }
                for (JsonElement added : arr(change, "propertiesToAdd")) {
                    if (!props.contains(added)) {
                        props.add(added);
                    }
                }
                if (save) {
                    edited.addProperty("lastModified", System.currentTimeMillis());
                }
                changed.add(edited);
            }
            JsonObject result = new JsonObject();
            result.add("relatedPersons", changed);
            result.addProperty("relatedPersonsChanged", changed.size() > 0);
            result.add("listInfos", listInfo(u, req.arg(0)));
            return result;
        }
        if (req.is("GET", "contacts/{}")) {
            JsonObject company = companyAsContact(u, req.arg(0));
            return company != null ? company : get(u, "contacts", req.arg(0));
        }
        if (req.is("POST", "search/search")) {
            String query = str(req.obj(), "query");
            int max = req.obj().has("maxResults") ? req.obj().get("maxResults").getAsInt() : Integer.MAX_VALUE;
            JsonArray a = new JsonArray();
            for (String name : new String[] {"contacts", "companies"}) {
                for (JsonObject o : coll(u, name).values()) {
                    if ((query == null || mentions(o, query)) && a.size() < max) {
                        a.add(o);
                    }
                }
            }
            return a;
        }
        if (req.is("GET", "fullcontact/filteredSocialProfiles/{}")) {
            JsonArray a = new JsonArray();
            for (JsonObject o : coll(u, "socialProfiles").values()) {
                if (mentions(o, req.arg(0))) {
                    a.add(o);
                }
            }
            return a;
        }
        // ---- events, notices, tracking, demo data
        if (req.is("GET", "events/{}")) {
            return get(u, "events", req.arg(0));
        }
        if (req.is("GET", "events/{}/resource/{}")) {
            JsonObject resources = get(u, "events", req.arg(0)).getAsJsonObject("resources");
            if (resources == null || !resources.has(req.arg(1))) {
                throw new Fail(404, "No resource " + req.arg(1), false);
            }
            return resources.get(req.arg(1));
        }
        if (req.is("POST", "notices/callnotices") || req.is("POST", "tracking/trackingMessages")
                || req.is("POST", "perf/performanceMessages")) {
            for (JsonElement e : req.array()) {
                put(u, req.segs[1], e.getAsJsonObject());
            }
            return JsonNull.INSTANCE;
        }
        if (req.is("POST", "demodata/resetDemoByDemoUser")) {
            if (!u.demo) {
                throw new Fail(403, "Not a demo user", false);
            }
            u.data.clear();
            return JsonNull.INSTANCE;
        }
        // ---- assets
        if (req.is("GET", "assets/uploadUrl")) {
            JsonObject asset = new JsonObject();
            String id = newId();
            asset.addProperty("id", id);
            asset.addProperty("stringId", id);
            asset.addProperty("stringAssetId", id);
            asset.addProperty("assetName", req.param("file"));
            asset.addProperty("contentType", req.param("contentType"));
            asset.addProperty("size", req.longParam("size", 0));
            asset.addProperty("md5", req.param("md5"));
            asset.addProperty("createdTime", System.currentTimeMillis());
            asset.addProperty("uploadURL", mUrl + "upload/" + id);
            put(u, "assets", asset);
            return asset;
        }
        if (req.is("GET", "assets/assetView/{}")) {
            return get(u, "assets", req.arg(0));
        }
        // ---- tasks and follow-ups
        if (req.is("POST", "tasks/create")) {
            JsonObject task = req.obj();
            task.remove("id");
            task.addProperty("status", "OPEN");
            task.addProperty("orgId", req.param("orgId"));
            task.addProperty("createdDate", System.currentTimeMillis());
            return put(u, "tasks", task);
        }
        if (req.is("POST", "tasks/{}/edit")) {
            JsonObject task = get(u, "tasks", req.arg(0));
            for (Map.Entry<String, JsonElement> e : req.obj().entrySet()) {
                task.add(e.getKey(), e.getValue());
            }
            return task;
        }
        if (req.is("GET", "tasks/byTypesAndStatuses")) {
            JsonArray a = new JsonArray();
            for (JsonObject t : coll(u, "tasks").values()) {
                if ((req.params("statuses").isEmpty() || req.params("statuses").contains(str(t, "status")))
                        && (req.params("type").isEmpty() || req.params("type").contains(str(t, "taskType")))) {
                    a.add(t);
                }
            }
            return a;
        }
        if (req.is("POST", "tasks/{}/complete") || req.is("POST", "tasks/{}/reopen")
                || req.is("POST", "tasks/{}/dismiss") || req.is("POST", "tasks/{}/accept")) {
            JsonObject task = get(u, "tasks", req.arg(0));
            String action = req.segs[2];
            task.addProperty("status", action.equals("complete") ? "COMPLETED" : action.equals("dismiss") ? "DISMISSED" : "OPEN");
            if (action.equals("accept")) {
                task.addProperty("taskType", "fup");
                task.addProperty("dataSourceId", req.param("dataSourceId"));
            }
            return JsonNull.INSTANCE;
        }
        if (req.is("POST", "followups/schedule")) {
            JsonObject message = req.obj();
            JsonObject task = new JsonObject();
            task.addProperty("taskType", "fup");
            task.addProperty("status", "OPEN");
            task.addProperty("assignedProfileId", u.id);
            task.addProperty("dataSourceId", req.param("dataSourceId"));
            task.add("messageInfo", message);
            task.addProperty("createdDate", System.currentTimeMillis());
            put(u, "tasks", task);
            return JsonNull.INSTANCE;
        }
        // ---- sharing
        if (req.is("POST", "sharing/content/fetch/{}/events")) {
            JsonArray a = new JsonArray();
            for (JsonElement e : req.array()) {
                JsonObject setting = new JsonObject();
                String key = threadKey(e.getAsJsonObject());
                setting.addProperty("eventKey", key);
                setting.addProperty("state", sharingState(u, key));
                a.add(setting);
            }
            return a;
        }
        if (req.is("POST", "sharing/content/fetch/{}/urns")) {
            JsonArray a = new JsonArray();
            for (JsonElement e : req.array()) {
                JsonObject urn = e.getAsJsonObject();
                JsonObject setting = new JsonObject();
                setting.add("targetUrn", urn);
                setting.addProperty("state", sharingState(u, str(urn, "type") + ":" + str(urn, "id")));
                a.add(setting);
            }
            return a;
        }
        if (req.is("POST", "sharing/content/update/{}")) {
            for (JsonElement e : req.array()) {
                JsonObject urn = e.getAsJsonObject().getAsJsonObject("targetUrn");
                share(u, str(urn, "type") + ":" + str(urn, "id"), str(e.getAsJsonObject(), "state"));
            }
            return JsonNull.INSTANCE;
        }
        if (req.is("POST", "sharing/content/update/{}/shareemail")) {
            share(u, threadKey(req.obj()), Boolean.parseBoolean(req.param("share")) ? "ON" : "OFF");
            return JsonNull.INSTANCE;
        }
        if (req.is("POST", "sharing/content/update/{}/shareevent/{}")) {
            share(u, req.arg(1), Boolean.parseBoolean(req.param("share")) ? "ON" : "OFF");
            return JsonNull.INSTANCE;
        }
        // ---- contact IQ and closest connections
        if (req.is("GET", "contactiq") || req.is("GET", "contactiq/viewAllSources")) {
            JsonObject found = coll(u, "contactIQ").get(req.param("email"));
            if (found == null) {
                throw new Fail(404, "No contact IQ for " + req.param("email"), false);
            }
            JsonObject result = new JsonObject();
            JsonArray sections = new JsonArray();
            for (JsonElement s : arr(found, "sections")) {
                // Without viewAllSources only the sections of the preferred source are shown.
                if (req.segs.length == 2 || !s.getAsJsonObject().has("allSourcesOnly")) {
                    sections.add(s);
                }
            }
            result.add("sections", sections);
            return result;
        }
        if (req.is("GET", "contactiq/image")) {
            JsonObject map = new JsonObject();
            for (String email : req.params("email")) {
                JsonObject found = coll(u, "contactIQ").get(email);
                if (found != null && found.has("imageUrl")) {
                    map.add(email, found.get("imageUrl"));
                }
            }
            return map;
        }
        if (req.is("GET", "proxy/contextual-services/closestConnections/{}")) {
            List<JsonObject> connections = new ArrayList<>();
            for (JsonObject c : coll(u, "closestConnections").values()) {
                if (req.arg(0).equalsIgnoreCase(str(c, "forEmail"))) {
                    connections.add(c);
                }
            }
            connections.sort(Comparator.comparingDouble((JsonObject c) -> c.get("rawScore").getAsDouble()).reversed());
            JsonArray a = new JsonArray();
            connections.stream().limit(Math.max(0, req.longParam("limit", 0))).forEach(a::add);
            JsonObject result = new JsonObject();
            result.add("connections", a);
            return result;
        }
        JsonElement result = services(req);
        return result != null ? result : lists(req);
    }

    private JsonObject org(User u, String orgId) {
        if (!orgId.equals(u.orgId)) {
            throw new Fail(403, "Not a member of " + orgId, false);
        }
        return orgs.get(orgId);
    }

    private static JsonArray singleton(String value) {
        JsonArray a = new JsonArray();
        a.add(value);
        return a;
    }

    /** Email threads are known by their sorted address set. */
    private static String threadKey(JsonObject meta) {
        List<String> addresses = new ArrayList<>();
        for (String key : new String[] {"allEmailAddresses", "allEmailBccs"}) {
            for (JsonElement e : arr(meta, key)) {
                addresses.add(e.getAsString().toLowerCase());
            }
        }
        Collections.sort(addresses);
        return String.join(",", addresses);
    }

    private static String sharingState(User u, String key) {
        JsonObject found = coll(u, "sharing").get(key);
        return found == null ? "UNDECIDED" : str(found, "state");
    }

    private static void share(User u, String key, String state) {
        JsonObject o = new JsonObject();
        o.addProperty("id", key);
        o.addProperty("state", state);
        put(u, "sharing", o);
    }

    private JsonArray listInfo(User u, String entityId) {
        JsonArray a = new JsonArray();
        for (JsonObject m : coll(u, "listMembers").values()) {
            if (contains(arr(m, "personIds"), entityId) || entityId.equals(str(m, "companyId"))) {
                JsonObject list = coll(u, "lists").get(str(m, "entityListId"));
                JsonObject info = new JsonObject();
                info.addProperty("listId", str(m, "entityListId"));
                info.addProperty("listName", list == null ? null : str(list, "title"));
                info.addProperty("memberId", str(m, "id"));
                info.addProperty("memberName", str(m, "memberName"));
                info.add("personIds", arr(m, "personIds"));
                info.addProperty("isSinglePerson", arr(m, "personIds").size() == 1);
                info.addProperty("organizationId", u.orgId);
                a.add(info);
            }
        }
        return a;
    }

    private boolean upload(String assetId, byte[] bytes, String contentType) {
        for (User u : users.values()) {
            JsonObject asset = coll(u, "assets").get(assetId);
            if (asset == null) {
                continue;
            }
            String md5 = str(asset, "md5");
            if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(md5Hex(bytes))) {
                return false;
            }
            asset.addProperty("size", bytes.length);
            asset.addProperty("contentType", contentType);
            uploads.put(assetId, bytes);
            return true;
        }
        return false;
    }

    private static String md5Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ============================ Retrofit services (datasources, ...) ============================

    private JsonElement services(Req req) {
        User u = req.user;
        if (req.is("GET", "datasources")) {
            JsonArray a = new JsonArray();
            for (JsonObject ds : coll(u, "datasources").values()) {
                JsonObject answer = ds.deepCopy();
                // The source's mailbox reaches the app as its "email" property.
                boolean hasEmail = false;
                for (JsonElement p : arr(answer, "properties")) {
                    hasEmail |= "email".equals(str(p.getAsJsonObject(), "key"));
                }
                if (!hasEmail && str(ds, "email") != null) {
                    JsonObject p = new JsonObject();
                    p.addProperty("key", "email");
                    p.addProperty("value", str(ds, "email"));
                    arr(answer, "properties").add(p);
                }
                a.add(answer);
            }
            return a;
        }
        if (req.is("GET", "datasources/fetchOauthUrl")) {
            // Reconnecting a data source: its account is the hint for the provider page.
            JsonObject existing = req.param("id") == null ? null : coll(u, "datasources").get(req.param("id"));
            return new JsonPrimitive(authUrl(req.param("uri"), req.param("instance"), existing == null ? null : str(existing, "email"),
                    u, req.param("hostRedirect")));
        }
        if (req.is("GET", "datasources/{}/usercreds")) {
            JsonObject ds = coll(u, "datasources").get(req.arg(0));
            if (ds == null) {
                throw new Fail(404, "No DataSource found", false);
            }
            // The provider's token lasts an hour from when it is handed out after the last one ran out.
            if (!ds.has("accessTokenExpires") || num(ds, "accessTokenExpires") <= System.currentTimeMillis()) {
                ds.addProperty("accessTokenExpires", System.currentTimeMillis() + 3600_000L);
            }
            JsonObject c = credential(u, ds, null);
            c.addProperty("expirationTime", num(ds, "accessTokenExpires"));
            return c;
        }
        if (req.is("POST", "datasources/createOrUpdateExchange")) {
            checkExchangeLogin(req);
            return credential(u, exchangeSource(u, req), null);
        }
        if (req.is("POST", "datasources/{}/disableDatasource")) {
            get(u, "datasources", req.arg(0)).addProperty("status", "DISABLED");
            return JsonNull.INSTANCE;
        }
        if (req.is("POST", "datasources/{}/deleteDatasource")) {
            get(u, "datasources", req.arg(0));
            coll(u, "datasources").remove(req.arg(0));
            return JsonNull.INSTANCE;
        }
        if (req.is("POST", "datasources/{}/convertMimeMessageIds")) {
            JsonObject ids = get(u, "datasources", req.arg(0)).getAsJsonObject("ewsIdsByMimeId");
            JsonObject map = new JsonObject();
            for (JsonElement mime : req.array()) {
                if (ids != null && ids.has(mime.getAsString())) {
                    map.add(mime.getAsString(), ids.get(mime.getAsString()));
                }
            }
            return map;
        }
        // ---- calendar
        if (req.is("GET", "dynamiccal/v2/events")) {
            return events(u, req.param("calendarId"), req.longParam("start", 0), req.longParam("end", Long.MAX_VALUE));
        }
        if (req.is("GET", "dynamiccal/v2/internalEvents")) {
            JsonObject map = new JsonObject();
            for (String calendar : req.params("calendarIds")) {
                map.add(calendar, events(u, calendar, req.longParam("start", 0), req.longParam("end", Long.MAX_VALUE)));
            }
            return map;
        }
        if (req.is("GET", "dynamiccal/v2/writeAccess")) {
            JsonArray a = new JsonArray();
            for (String calendar : req.params("calendarIds")) {
                JsonObject cal = coll(u, "calendars").get(calendar);
                if (cal != null && cal.has("writeAccess") && cal.get("writeAccess").getAsBoolean()) {
                    JsonObject access = new JsonObject();
                    access.addProperty("calendarId", calendar);
                    access.addProperty("firstName", str(cal, "firstName"));
                    access.addProperty("lastName", str(cal, "lastName"));
                    a.add(access);
                }
            }
            return a;
        }
        if (req.is("POST", "dynamiccal/save")) {
            put(u, "eventRequests", req.obj());
            return JsonNull.INSTANCE;
        }
        if (req.is("POST", "dynamiccal/v2/markEventsFree")) {
            for (String eventId : req.params("eventIds")) {
                JsonObject event = get(u, "calendarEvents", eventId);
                event.addProperty("transparency", "transparent");
            }
            return JsonNull.INSTANCE;
        }
        if (req.is("POST", "dynamiccal/v2/fetchHtmlMobile")) {
            long duration = req.longParam("duration", 30);
            int offset = Integer.parseInt(req.param("offsetInMin") == null ? "0" : req.param("offsetInMin"));
            java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.ofPattern("EEE MMM d, h:mm a");
            StringBuilder html = new StringBuilder("<div><b>").append(escape(req.param("title"))).append("</b><ul>");
            for (String time : req.params("times")) {
                java.time.LocalDateTime start = java.time.LocalDateTime.ofEpochSecond(Long.parseLong(time) / 1000, 0,
                        java.time.ZoneOffset.ofTotalSeconds(-offset * 60)); // the app sends minutes behind UTC
                html.append("<li>").append(start.format(format)).append(" - ")
                        .append(start.plusMinutes(duration).format(java.time.format.DateTimeFormatter.ofPattern("h:mm a")))
                        .append(" ").append(escape(req.param("timeZoneName"))).append("</li>");
            }
            html.append("</ul>");
            if (req.param("location") != null) {
                html.append("<p>").append(escape(req.param("location"))).append("</p>");
            }
            return new JsonPrimitive(html.append("</div>").toString());
        }
        // ---- email templates
        if (req.is("GET", "emailtemplate")) {
            return all(u, "emailTemplates");
        }
        if (req.is("POST", "emailtemplate/create") || req.is("POST", "emailtemplate/update")) {
            JsonObject template = req.obj();
            if (req.segs[1].equals("create")) {
                template.addProperty("templateId", newId());
            } else {
                get(u, "emailTemplates", str(template, "templateId"));
            }
            template.addProperty("id", str(template, "templateId"));
            template.addProperty("userId", u.id);
            put(u, "emailTemplates", template);
            template = template.deepCopy();
            template.remove("id");
            return template;
        }
        if (req.is("POST", "emailtemplate/delete")) {
            get(u, "emailTemplates", req.param("id"));
            coll(u, "emailTemplates").remove(req.param("id"));
            return JsonNull.INSTANCE;
        }
        if (req.is("GET", "emailtemplate/shortcutregex")) {
            // the pattern a valid shortcut matches: ";" and then at least one character that is no space
            return new JsonPrimitive("^;\\S+$");
        }
        // ---- email tracking
        if (req.is("POST", "emailtracking/createToken")) {
            JsonObject key = new JsonObject();
            key.addProperty("id", newId());
            key.addProperty("encryptedId", Base64.getUrlEncoder().withoutPadding()
                    .encodeToString((u.id + ":" + key.get("id").getAsString()).getBytes(StandardCharsets.UTF_8)));
            return put(u, "trackingTokens", key);
        }
        if (req.is("POST", "emailtracking/mute")) {
            get(u, "trackingTokens", req.param("pixelId")).addProperty("muted", true);
            return JsonNull.INSTANCE;
        }
        if (req.is("POST", "emailtracking/saveTracking")) {
            JsonObject track = req.obj();
            String pixelId = str(track.getAsJsonObject("pixel"), "id");
            get(u, "trackingTokens", pixelId);
            track.addProperty("id", pixelId);
            return new JsonPrimitive(str(put(u, "tracks", track), "id"));
        }
        // ---- feed
        if (req.is("GET", "feed/latest") || req.is("GET", "feed/older")) {
            long before = req.longParam("newestTimestamp", Long.MAX_VALUE);
            String orgId = req.param("filterByOrgId");
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject item : coll(u, "feed").values()) {
                if (num(item, "timestamp") < before && (orgId == null || orgId.equals(str(item, "organizationId")))) {
                    items.add(item);
                }
            }
            items.sort(Comparator.comparingLong((JsonObject i) -> num(i, "timestamp")).reversed());
            JsonArray a = new JsonArray();
            items.stream().limit(req.longParam("limit", items.size())).forEach(a::add);
            JsonObject feed = new JsonObject();
            feed.add("items", a);
            feed.addProperty("invalidate", false);
            return feed;
        }
        if (req.is("GET", "feed/createDemoSfup")) {
            JsonObject task = new JsonObject();
            task.addProperty("taskType", "fup.sugg2");
            task.addProperty("status", "OPEN");
            task.addProperty("assignedProfileId", u.id);
            task.addProperty("createdDate", System.currentTimeMillis());
            put(u, "tasks", task);
            return JsonNull.INSTANCE;
        }
        // ---- send later and snooze
        if (req.is("POST", "dlaction/sendlater")) {
            JsonObject action = req.obj();
            action.addProperty("id", newId());
            action.addProperty("uniqueEventIdentifier", action.get("id").getAsString());
            action.addProperty("status", "NOT_STARTED");
            return new JsonPrimitive(str(put(u, "sendLater", action), "id"));
        }
        if (req.is("GET", "dlaction/sendlater") || req.is("GET", "dlaction/snooze")) {
            String name = req.segs[1].equals("snooze") ? "snooze" : "sendLater";
            JsonArray a = new JsonArray();
            for (JsonObject action : coll(u, name).values()) {
                if ((req.param("dataSourceId") == null || req.param("dataSourceId").equals(str(action, "dsId")))
                        && (req.param("status") == null || req.param("status").equals(str(action, "status")))
                        && a.size() < req.longParam("lastN", Long.MAX_VALUE)) {
                    // the server fills the message's sender from the scheduled send's data source
                    JsonObject source = coll(u, "datasources").get(str(action, "dsId"));
                    if (source != null && action.has("emailMessage")) {
                        action = action.deepCopy();
                        action.getAsJsonObject("emailMessage").add("from", source);
                    }
                    a.add(action);
                }
            }
            return a;
        }
        if (req.is("POST", "dlaction/sendlateredit")) {
            JsonObject edit = req.obj();
            JsonObject action = get(u, "sendLater", str(edit.getAsJsonObject("identifierDTO"), "uniqueEventIdentifier"));
            JsonObject changed = edit.getAsJsonObject("sendLaterDTO");
            for (Map.Entry<String, JsonElement> e : changed.entrySet()) {
                if (!e.getKey().equals("uniqueEventIdentifier") && !e.getKey().equals("id")) {
                    action.add(e.getKey(), e.getValue());
                }
            }
            return action;
        }
        if (req.is("POST", "dlaction/cancelactions") || req.is("POST", "dlaction/cancelunsnooze")) {
            String name = req.segs[1].equals("cancelunsnooze") ? "snooze" : "sendLater";
            for (JsonElement e : req.array()) {
                String id = str(e.getAsJsonObject(), "uniqueEventIdentifier");
                get(u, name, id);
                coll(u, name).remove(id);
            }
            return name.equals("snooze") ? new JsonPrimitive("OK") : JsonNull.INSTANCE;
        }
        if (req.is("POST", "dlaction/{}/snoozelist")) {
            JsonArray ok = new JsonArray();
            JsonArray failed = new JsonArray();
            for (JsonElement e : req.array()) {
                JsonObject action = e.getAsJsonObject();
                if (str(action, "itemId") == null || !action.has("targetTime")) {
                    failed.add(str(action, "itemId"));
                    continue;
                }
                action.addProperty("dsId", req.arg(0));
                action.addProperty("id", newId());
                action.addProperty("uniqueEventIdentifier", action.get("id").getAsString());
                action.addProperty("status", "NOT_STARTED");
                put(u, "snooze", action);
                ok.add(str(action, "itemId"));
            }
            JsonObject result = new JsonObject();
            result.add("listOfSuccessfulItemId", ok);
            result.add("listOfFailedItemId", failed);
            result.addProperty("success", failed.size() == 0);
            return result;
        }
        if (req.is("POST", "dlaction/{}/confirmsa")) {
            // The app's snooze permission check: a sample move from the inbox to the snooze folder.
            JsonObject confirm = req.obj();
            if (str(confirm, "fromFolder") == null || str(confirm, "toFolder") == null) {
                throw new Fail(400, "No folders to snooze between", false);
            }
            return new JsonPrimitive("OK");
        }
        // ---- sign-up and the test hook
        if (req.is("POST", "test/deleteSalesCloudUser")) {
            users.remove(u.id);
            tokens.values().removeIf(x -> x == u);
            return JsonNull.INSTANCE;
        }
        return null;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static JsonArray events(User u, String calendarId, long start, long end) {
        JsonArray a = new JsonArray();
        for (JsonObject e : coll(u, "calendarEvents").values()) {
            if ((calendarId == null || calendarId.equalsIgnoreCase(str(e, "calendarId")))
                    && num(e, "startTime") < end && num(e, "endTime") > start) {
                a.add(e);
            }
        }
        return a;
    }

    private void checkExchangeLogin(Req req) {
        if (!com.microsoft.exchange.ExchangeStandIn.acceptsLogin(req.param("endpoint"), req.param("email"), req.param("password"))) {
            // The Exchange server refused the login: the error the app reads by its code.
            Fail refused = new Fail(401, "The Exchange server refused the login of " + req.param("email"), false);
            refused.errorCode = "Auth";
            throw refused;
        }
    }

    private JsonObject exchangeSource(User u, Req req) {
        String email = req.param("email");
        JsonObject ds = null;
        for (JsonObject existing : coll(u, "datasources").values()) {
            if (email.equalsIgnoreCase(str(existing, "email")) && "com.calvovik.data.exchange.ews".equals(str(existing, "uri"))) {
                ds = existing;
            }
        }
        if (ds == null) {
            ds = new JsonObject();
            ds.addProperty("uri", "com.calvovik.data.exchange.ews");
            ds.addProperty("email", email);
            ds.addProperty("displayName", email);
            ds.addProperty("userId", u.id);
        }
        ds.addProperty("status", "ACTIVE");
        ds.addProperty("password", req.param("password"));
        ds.addProperty("domain", req.param("domain"));
        ds.addProperty("endpoint", req.param("endpoint"));
        ds.addProperty("allowInsecure", Boolean.parseBoolean(req.param("allowInsecure")));
        // What the app reads as the source's properties: the mailbox and the EWS address it gave.
        JsonArray props = new JsonArray();
        for (String[] kv : new String[][] {{"email", email}, {"domain", req.param("domain")}, {"service_url", req.param("endpoint")}}) {
            if (kv[1] != null && !kv[1].isEmpty()) {
                JsonObject p = new JsonObject();
                p.addProperty("key", kv[0]);
                p.addProperty("value", kv[1]);
                props.add(p);
            }
        }
        ds.add("properties", props);
        return put(u, "datasources", ds);
    }

    private JsonObject credential(User u, JsonObject ds, String apiToken) {
        JsonObject c = new JsonObject();
        c.addProperty("id", newId());
        c.addProperty("userId", u == null ? null : u.id);
        c.addProperty("email", ds != null ? str(ds, "email") : u != null ? u.email : null);
        c.addProperty("firstName", u == null ? null : u.firstName);
        c.addProperty("lastName", u == null ? null : u.lastName);
        c.addProperty("primaryOrgId", u == null ? null : u.orgId);
        c.addProperty("type", ds == null ? null : str(ds, "uri"));
        c.addProperty("datasourceId", ds == null ? null : str(ds, "id"));
        c.addProperty("accessTokenDecrypted", ds == null ? null : str(ds, "accessToken"));
        c.addProperty("clusterUrl", ds == null ? null : str(ds, "clusterUrl"));
        c.addProperty("apiToken", apiToken);
        c.addProperty("success", true);
        return c;
    }

    // ============================== open registration and OAuth ==============================

    private String authUrl(String type, String instance, String loginHint, User u, String redirect) {
        JsonObject pending = new JsonObject();
        String state = UUID.randomUUID().toString();
        pending.addProperty("type", type);
        pending.addProperty("instance", instance);
        pending.addProperty("userId", u == null ? null : u.id);
        pending.addProperty("code", UUID.randomUUID().toString());
        // Back to the app's page for its flow: a sign-in or sign-up (no user yet) or a connect.
        if (redirect == null) {
            redirect = mUrl.substring(0, mUrl.length() - 1) + (u == null ? "/oauth2signupcallback" : "/oauth2callback");
        }
        String query = "state=" + state + "&redirect_uri=" + java.net.URLEncoder.encode(redirect, StandardCharsets.UTF_8)
                + (loginHint == null ? "" : "&login_hint=" + java.net.URLEncoder.encode(loginHint, StandardCharsets.UTF_8));
        if (mGoogleHost != null && "com.calvovik.data.email.google".equals(type)) {
            // Google's page hands out its own code; the callback redeems it at Google's token exchange.
            pending.addProperty("google", true);
            pendingAuth.put(state, pending);
            return mGoogleHost + "/o/oauth2/v2/auth?client_id=calvovik-server&response_type=code&scope=email&" + query;
        }
        pendingAuth.put(state, pending);
        // The provider page of this stand-in; the app adds &login_hint=... for the account.
        return mUrl + "oauth/authorize?" + query;
    }

    /** The account of a code Google handed out for this server, redeemed at Google's token exchange; null if refused. */
    private String redeemGoogleCode(String code) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(mGoogleHost + "/oauth2/v4/token").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(("grant_type=authorization_code&client_id=calvovik-server&code="
                    + java.net.URLEncoder.encode(code, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            if (c.getResponseCode() != 200) {
                return null;
            }
            JsonObject token = JsonParser.parseString(new String(readAll(c.getInputStream()), StandardCharsets.UTF_8)).getAsJsonObject();
            // Only the code and client id are sent, and the account is read from a top-level email
            // field of the answer. Google's own token endpoint also asks for a client secret and
            // redirect_uri, and gives the account only inside the id_token.
            return str(token, "email");
        } catch (IOException e) {
            return null;
        }
    }

    /** The provider's answer: the app's own callback URL with the state, code and account. */
    private synchronized String oauthRedirect(Req req) {
        JsonObject pending = pendingAuth.get(req.param("state"));
        String callback = req.param("redirect_uri");
        if (pending == null || req.param("login_hint") == null) {
            return callback + "?error=access_denied&state=" + req.param("state");
        }
        pending.addProperty("email", req.param("login_hint"));
        return callback + "?state=" + req.param("state") + "&code=" + str(pending, "code");
    }

    private JsonElement openReg(Req req) {
        if (req.is("GET", "openreg/authurl")) {
            // The provider named by the sign-in type, as the data source it will connect.
            String type = req.param("type");
            String uri = type.startsWith("google") ? "com.calvovik.data.email.google"
                    : type.startsWith("office365") ? "com.calvovik.data.office365"
                    : type.startsWith("salesforce") ? "com.calvovik.data.salesforce" : type;
            return new JsonPrimitive(authUrl(uri, req.param("instance"), null, null, null));
        }
        if (req.is("GET", "openreg/oauth2callback") || req.is("GET", "openreg/oauth2signupcallback")) {
            JsonObject pending = pendingAuth.remove(req.param("state"));
            if (pending != null && pending.has("google") && req.param("code") != null) {
                String account = redeemGoogleCode(req.param("code"));
                if (account != null) {
                    pending.addProperty("email", account);
                    pending.addProperty("code", req.param("code"));
                }
            }
            if (pending == null || !str(pending, "code").equals(req.param("code")) || str(pending, "email") == null) {
                throw new Fail(401, "Authorization was not granted", false);
            }
            String email = str(pending, "email");
            User u = pending.has("userId") && !pending.get("userId").isJsonNull() ? users.get(str(pending, "userId")) : null;
            if (u == null) {
                for (User candidate : users.values()) {
                    if (candidate.email.equalsIgnoreCase(email)) {
                        u = candidate;
                    }
                }
            }
            if (u == null) {
                // A new account: it is created once the terms of service are accepted.
                String signUpId = newId();
                pending.addProperty("signUpId", signUpId);
                pendingSignUps.put(signUpId, pending);
                JsonObject c = credential(null, null, null);
                c.addProperty("email", email);
                c.addProperty("signUpId", signUpId);
                c.addProperty("type", str(pending, "type"));
                c.addProperty("userStatus", "NEW");
                return c;
            }
            JsonObject ds = source(u, str(pending, "type"), email, str(pending, "instance"));
            // A sign-in (no user was attached to the state) gets a token; a connect does not.
            String token = pending.has("userId") && !pending.get("userId").isJsonNull() ? null : str(issueToken(u, "ANDROID"), "token");
            return credential(u, ds, token);
        }
        if (req.is("POST", "openreg/tosaccept")) {
            JsonObject pending = pendingSignUps.remove(req.param("signUpId"));
            if (pending == null) {
                throw new Fail(404, "No sign-up " + req.param("signUpId"), false);
            }
            if (!Boolean.parseBoolean(req.param("accept"))) {
                throw new Fail(403, "Terms of service declined", false);
            }
            String email = str(pending, "email");
            User u = users.get(createUser(email, null, email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')), ""));
            return credential(u, source(u, str(pending, "type"), email, str(pending, "instance")), str(issueToken(u, "ANDROID"), "token"));
        }
        if (req.is("POST", "openreg/connectexchange")) {
            String email = req.param("email");
            checkExchangeLogin(req);
            User u = null;
            for (User candidate : users.values()) {
                if (candidate.email.equalsIgnoreCase(email)) {
                    u = candidate;
                }
            }
            if (u == null) {
                u = users.get(createUser(email, null, email, ""));
            }
            return credential(u, exchangeSource(u, req), str(issueToken(u, "ANDROID"), "token"));
        }
        return null;
    }

    /** The user's data source for a provider account, created on first connect. */
    private JsonObject source(User u, String type, String email, String instance) {
        for (JsonObject ds : coll(u, "datasources").values()) {
            if (email.equalsIgnoreCase(str(ds, "email")) && type != null && type.equals(str(ds, "uri"))) {
                ds.addProperty("status", "ACTIVE");
                return ds;
            }
        }
        JsonObject ds = new JsonObject();
        ds.addProperty("uri", type);
        ds.addProperty("email", email);
        ds.addProperty("displayName", email);
        ds.addProperty("userId", u.id);
        ds.addProperty("instance", instance);
        ds.addProperty("status", "ACTIVE");
        ds.addProperty("accessToken", UUID.randomUUID().toString());
        return put(u, "datasources", ds);
    }

    // ============================= lists, list members and streams =============================

    /*
     * Lists, their members and the members' streams (served for EntityListsNetworkUtil):
     *   GET  lists                                  all lists
     *   GET  lists/{list}?members=true|false        one list, with its members or not
     *   GET  lists/{list}/persons                   the users the list is shared with
     *   GET  lists/{list}/members[?accountId=]      members (of one account)
     *   POST lists/{list}/members                   create a member
     *   POST lists/{list}/members/paged?offset&limit[&queryId][&sort&ascending][&savedView]  body: filter state
     *   GET  lists/{list}/members/{member}          one member
     *   POST lists/{list}/members/{member}/fields/{field}   body: the value
     *   POST lists/{list}/members/{member}/persons/add?personId, …/persons/remove?personId
     *   POST lists/{list}/members/{member}/stream?type[&parentEventKey]   body: comment, call or meeting
     *   GET  lists/{list}/members/{member}/stream?limit[&before][&type][&collaborator][&pointOfContact]
     *                                               [&eventKey][&parentEventKey]
     *   GET  lists/{list}/members/{member}/resource/{resource}
     *   POST lists/{list}/members/{member}/lastVisited?time[&list=true]
     *   POST events/{eventKey}/like, events/{eventKey}/unlike; GET events/{eventKey}/expanded
     *   GET  listinfo?kids=...                      list infos per contact or company id
     */
    private JsonElement lists(Req req) {
        User u = req.user;
        if (req.is("GET", "lists")) {
            return all(u, "lists");
        }
        if (req.is("GET", "listinfo")) {
            JsonObject map = new JsonObject();
            for (String kid : req.params("kids")) {
                map.add(kid, listInfo(u, kid));
            }
            return map;
        }
        if (req.is("GET", "lists/{}")) {
            JsonObject list = get(u, "lists", req.arg(0)).deepCopy();
            if (Boolean.parseBoolean(req.param("members"))) {
                list.add("members", members(u, req.arg(0), null));
            }
            list.add("collaborators", persons(get(u, "lists", req.arg(0))));
            return list;
        }
        if (req.is("GET", "lists/{}/persons")) {
            return persons(get(u, "lists", req.arg(0)));
        }
        if (req.is("GET", "lists/{}/members")) {
            get(u, "lists", req.arg(0));
            return members(u, req.arg(0), req.param("accountId"));
        }
        if (req.is("POST", "lists/{}/members")) {
            get(u, "lists", req.arg(0));
            JsonObject member = req.obj();
            member.remove("id");
            member.addProperty("entityListId", req.arg(0));
            member.addProperty("lastModified", System.currentTimeMillis());
            return put(u, "listMembers", member);
        }
        if (req.is("POST", "lists/{}/members/paged")) {
            JsonObject list = get(u, "lists", req.arg(0));
            JsonObject filter = req.param("savedView") != null
                    ? list.getAsJsonObject("savedViews").getAsJsonObject(req.param("savedView")) : req.obj();
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : members(u, req.arg(0), null)) {
                JsonObject m = e.getAsJsonObject();
                JsonObject values = m.has("fieldValues") ? m.getAsJsonObject("fieldValues") : new JsonObject();
                boolean keep = arr(filter, "memberIds").size() == 0 || contains(arr(filter, "memberIds"), str(m, "id"));
                JsonObject fieldFilters = filter.has("fieldFilters") && filter.get("fieldFilters").isJsonObject()
                        ? filter.getAsJsonObject("fieldFilters") : new JsonObject();
                for (Map.Entry<String, JsonElement> f : fieldFilters.entrySet()) {
                    keep &= values.has(f.getKey()) && contains(f.getValue().getAsJsonArray(), values.get(f.getKey()).getAsString());
                }
                if (keep && (str(filter, "query") == null || mentions(m, str(filter, "query")))) {
                    found.add(m);
                }
            }
            String sort = req.param("sort");
            if (sort != null) {
                // The column is sent as its description; its field is the field id.
                Matcher column = match("field=([^,}]+)", sort);
                String field = column == null ? sort : column.group(1);
                Comparator<JsonObject> bySort = Comparator.comparing((JsonObject m) -> {
                    JsonObject values = m.getAsJsonObject("fieldValues");
                    return values == null || !values.has(field) ? "" : values.get(field).getAsString();
                });
                found.sort(Boolean.parseBoolean(req.param("ascending")) ? bySort : bySort.reversed());
            }
            int offset = (int) req.longParam("offset", 0);
            int limit = (int) req.longParam("limit", found.size());
            JsonArray page = new JsonArray();
            found.stream().skip(offset).limit(limit).forEach(page::add);
            JsonObject grid = new JsonObject();
            grid.add("members", page);
            grid.addProperty("listId", req.arg(0));
            grid.addProperty("queryId", req.param("queryId"));
            grid.addProperty("offset", offset);
            grid.addProperty("limit", limit);
            grid.addProperty("size", page.size());
            grid.addProperty("hasMore", offset + page.size() < found.size());
            grid.addProperty("totalSize", found.size());
            return grid;
        }
        if (req.is("GET", "lists/{}/members/{}")) {
            return member(u, req.arg(0), req.arg(1));
        }
        if (req.is("POST", "lists/{}/members/{}/persons/add") || req.is("POST", "lists/{}/members/{}/persons/remove")) {
            JsonObject member = member(u, req.arg(0), req.arg(1));
            JsonArray persons = member.has("personIds") ? member.getAsJsonArray("personIds") : new JsonArray();
            JsonPrimitive person = new JsonPrimitive(req.param("personId"));
            persons.remove(person);
            if ("add".equals(req.segs[req.segs.length - 1])) {
                persons.add(person);
            }
            member.add("personIds", persons);
            return member;
        }
        if (req.is("POST", "lists/{}/members/{}/fields/{}")) {
            JsonObject member = member(u, req.arg(0), req.arg(1));
            JsonObject fieldValues = member.has("fieldValues") ? member.getAsJsonObject("fieldValues") : new JsonObject();
            fieldValues.add(req.arg(2), req.json());
            member.add("fieldValues", fieldValues);
            member.addProperty("lastModified", System.currentTimeMillis());
            return member;
        }
        if (req.is("POST", "lists/{}/members/{}/stream")) {
            member(u, req.arg(0), req.arg(1));
            // A comment is its text; a call or meeting its participants and note. The stream reads
            // the text as props body (a comment) or the note as props cmm, the author and
            // participants as keyIds, a meeting as type mtg.
            JsonObject posted = req.obj();
            boolean comment = "comment".equals(req.param("type"));
            JsonObject note = comment ? posted : posted.get("note") instanceof JsonObject ? posted.getAsJsonObject("note") : null;
            JsonObject props = new JsonObject();
            if (note != null) {
                props.addProperty(comment ? "body" : "cmm", comment ? str(note, "text") : note.toString());
            }
            JsonArray keyIds = new JsonArray();
            keyIds.add(u.id);
            if (!comment) {
                arr(posted, "remotePersonIds").forEach(keyIds::add);
            }
            JsonObject event = new JsonObject();
            event.addProperty("id", newId());
            event.addProperty("eventKey", str(event, "id"));
            event.addProperty("type", "meeting".equals(req.param("type")) ? "mtg" : req.param("type"));
            event.addProperty("listId", req.arg(0));
            event.addProperty("memberId", req.arg(1));
            event.addProperty("time", System.currentTimeMillis());
            event.addProperty("parentEventKey", req.param("parentEventKey"));
            event.addProperty("authorKeyId", u.id);
            event.addProperty("mine", true);
            event.add("props", props);
            event.add("keyIds", keyIds);
            event.add("content", posted);
            put(u, "streamEvents", event);
            if (req.param("parentEventKey") != null) {
                JsonObject parent = get(u, "streamEvents", req.param("parentEventKey"));
                parent.addProperty("totalNumberOfChildren", num(parent, "totalNumberOfChildren") + 1);
            }
            return event;
        }
        if (req.is("GET", "lists/{}/members/{}/stream")) {
            JsonObject member = member(u, req.arg(0), req.arg(1));
            long before = req.longParam("before", Long.MAX_VALUE);
            String parent = req.param("parentEventKey");
            String single = req.param("eventKey");
            List<JsonObject> events = new ArrayList<>();
            for (JsonObject e : coll(u, "streamEvents").values()) {
                boolean inThread = parent != null ? parent.equals(str(e, "parentEventKey")) || parent.equals(str(e, "eventKey"))
                        : str(e, "parentEventKey") == null;
                if (req.arg(1).equals(str(e, "memberId")) && num(e, "time") < before && inThread
                        && (single == null || single.equals(str(e, "eventKey")))
                        && (req.params("type").isEmpty() || req.params("type").contains(str(e, "type")))
                        && (req.params("collaborator").isEmpty() || req.params("collaborator").contains(str(e, "authorKeyId")))
                        && (req.params("pointOfContact").isEmpty() || req.params("pointOfContact").stream().anyMatch(p -> contains(arr(e, "keyIds"), p)))) {
                    events.add(e);
                }
            }
            events.sort(Comparator.comparingLong((JsonObject e) -> num(e, "time")).reversed());
            long limit = req.longParam("limit", events.size());
            JsonArray page = new JsonArray();
            events.stream().limit(limit).forEach(page::add);
            JsonObject group = new JsonObject();
            group.addProperty("entityListId", req.arg(0));
            group.addProperty("entityListMemberId", req.arg(1));
            group.addProperty("name", str(member, "memberName"));
            // The member's people: its company and contacts, as the member screen opens them.
            group.addProperty("companyContactId", str(member, "companyContactId"));
            group.addProperty("srcImage", str(member, "imageUrl"));
            group.add("personIds", arr(member, "personIds"));
            group.addProperty("isSinglePerson", str(member, "companyContactId") == null && arr(member, "personIds").size() == 1);
            group.add("events", page);
            group.addProperty("moreEvents", events.size() > limit);
            if (!events.isEmpty()) {
                group.addProperty("lastEventDate", num(events.get(0), "time"));
                group.addProperty("oldestEventTime", num(events.get(page.size() - 1), "time"));
            }
            JsonObject view = new JsonObject();
            view.addProperty("entityListId", req.arg(0));
            view.addProperty("entityListMemberId", req.arg(1));
            view.addProperty("lastTimeStreamVisited", num(member, "lastTimeStreamVisited"));
            // Each person the stream names (the member's people, the events' authors and
            // participants) by key id, and the member's people by name for the filter.
            JsonObject personsByKid = new JsonObject();
            JsonObject personIdToName = new JsonObject();
            Set<String> kids = new LinkedHashSet<>();
            arr(member, "personIds").forEach(id -> kids.add(id.getAsString()));
            for (JsonElement e : page) {
                kids.add(str(e.getAsJsonObject(), "authorKeyId"));
                arr(e.getAsJsonObject(), "keyIds").forEach(id -> kids.add(id.getAsString()));
            }
            for (String kid : kids) {
                JsonObject person = kid == null ? null : streamPerson(u, kid);
                if (person != null) {
                    personsByKid.add(kid, person);
                }
            }
            for (JsonElement id : arr(member, "personIds")) {
                personIdToName.addProperty(id.getAsString(), personsByKid.has(id.getAsString())
                        ? propertyValue(personsByKid.getAsJsonObject(id.getAsString()), "name") : null);
            }
            view.add("personsByKid", personsByKid);
            view.add("personIdToName", personIdToName);
            JsonArray groups = new JsonArray();
            groups.add(group);
            view.add("groups", groups);
            view.addProperty("moreGroups", false);
            return view;
        }
        if (req.is("GET", "lists/{}/members/{}/resource/{}")) {
            member(u, req.arg(0), req.arg(1));
            JsonObject event = get(u, "streamEvents", req.arg(2));
            return event.has("content") ? new JsonPrimitive(event.get("content").toString()) : JsonNull.INSTANCE;
        }
        if (req.is("POST", "lists/{}/members/{}/lastVisited")) {
            member(u, req.arg(0), req.arg(1)).addProperty("lastTimeStreamVisited", req.longParam("time", 0));
            if (Boolean.parseBoolean(req.param("list"))) {
                get(u, "lists", req.arg(0)).addProperty("lastTimeStreamVisited", req.longParam("time", 0));
            }
            return JsonNull.INSTANCE;
        }
        if (req.is("POST", "events/{}/like") || req.is("POST", "events/{}/unlike")) {
            JsonObject event = get(u, "streamEvents", req.arg(0));
            JsonArray likes = arr(event, "likedBy");
            likes.remove(new JsonPrimitive(u.id));
            if (req.segs[2].equals("like")) {
                likes.add(u.id);
            }
            return event;
        }
        if (req.is("GET", "events/{}/expanded")) {
            JsonArray a = new JsonArray();
            for (JsonObject e : coll(u, "streamEvents").values()) {
                if (req.arg(0).equals(str(e, "parentEventKey"))) {
                    a.add(e);
                }
            }
            return a;
        }
        return null;
    }

    /** A company's contact id answers as a contact that bears the company's name; null when no company has it. */
    private static JsonObject companyAsContact(User u, String id) {
        JsonObject company = coll(u, "companies").get(id);
        if (company == null) {
            return null;
        }
        JsonObject name = new JsonObject();
        name.addProperty("key", "name");
        name.addProperty("value", str(company, "name"));
        JsonObject contact = new JsonObject();
        contact.addProperty("id", id);
        contact.add("properties", new JsonArray());
        contact.getAsJsonArray("properties").add(name);
        return contact;
    }

    /** A stream's person: the contact of that id (a company's as a contact), or a user as a person with a name and email. */
    private JsonObject streamPerson(User u, String kid) {
        User m = users.get(kid);
        if (coll(u, "contacts").containsKey(kid) || m == null) {
            JsonObject contact = coll(u, "contacts").get(kid);
            return contact != null ? contact : companyAsContact(u, kid);
        }
        JsonObject person = new JsonObject();
        person.addProperty("id", m.id);
        for (String[] kv : new String[][] {{"name", (m.firstName + " " + m.lastName).trim()}, {"email", m.email}}) {
            JsonObject p = new JsonObject();
            p.addProperty("key", kv[0]);
            p.addProperty("value", kv[1]);
            arr(person, "properties").add(p);
        }
        return person;
    }

    private static String propertyValue(JsonObject person, String key) {
        for (JsonElement p : arr(person, "properties")) {
            if (key.equals(str(p.getAsJsonObject(), "key"))) {
                return str(p.getAsJsonObject(), "value");
            }
        }
        return null;
    }

    /** The users a list is shared with, as pickers. */
    private JsonArray persons(JsonObject list) {
        JsonArray a = new JsonArray();
        for (JsonElement id : arr(list, "collaboratorIds")) {
            User m = users.get(id.getAsString());
            if (m != null) {
                a.add(picker(m));
            }
        }
        return a;
    }

    private static JsonArray members(User u, String listId, String accountId) {
        JsonArray a = new JsonArray();
        for (JsonObject m : coll(u, "listMembers").values()) {
            if (listId.equals(str(m, "entityListId")) && (accountId == null || accountId.equals(str(m, "companyId")))) {
                a.add(m);
            }
        }
        return a;
    }

    private static JsonObject picker(User m) {
        JsonObject view = new JsonObject();
        view.addProperty("userId", m.id);
        view.addProperty("profileId", m.id);
        view.addProperty("email", m.email);
        view.addProperty("name", (m.firstName + " " + m.lastName).trim());
        return view;
    }

    private static JsonObject member(User u, String listId, String memberId) {
        JsonObject member = get(u, "listMembers", memberId);
        if (!listId.equals(str(member, "entityListId"))) {
            throw new Fail(404, "No member " + memberId + " in list " + listId, false);
        }
        return member;
    }

    // ============================== the stand-in's own HTTP API ==============================

    /**
     * POST /standin/users {email,password,firstName,lastName} creates an account;
     * POST /standin/{email}/{collection} stores a record; GET the same lists them.
     */
    private Object admin(Req req) {
        if (req.is("POST", "standin/users")) {
            JsonObject o = req.obj();
            return createUser(str(o, "email"), str(o, "password"), str(o, "firstName"), str(o, "lastName"));
        }
        if (req.is("POST", "standin/{}/{}")) {
            return add(req.arg(0), req.arg(1), req.obj());
        }
        if (req.is("GET", "standin/{}/{}")) {
            return records(req.arg(0), req.arg(1));
        }
        throw new Fail(404, "Unknown", true);
    }

    static Matcher match(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m : null;
    }
}

/*
 * Stand-in for the Gmail REST API (gmail/v1, its batch endpoint and the resumable upload used to
 * send), which cannot be had here. An HTTPS server on the loopback address (its certificate is
 * made with the JDK's keytool when it starts; trustThisServer() makes this JVM's HTTPS clients
 * accept it), all state in memory: one account with a bearer token (a wrong one answers 401),
 * its labels and messages, a history id that grows with each change, and the messages it was
 * asked to send. Only the calls GmailApi and RIQGmailSender make are served: labels, label,
 * profile, message list by label and search words, batched message and thread fetches, history,
 * send-as aliases, attachments (each typed by its file name), label changes (modify, trash),
 * delete, and the two-step upload send.
 * A message's body is plain text, with an HTML form and an invite (text/calendar) when given.
 * A test puts data in through the Java API (addLabel, addMessage) and points the account's
 * HostAuth address at getAddress().
 */
package com.googleapis.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GmailStandIn {
    private static final String PASSWORD = "standin";

    /** A stored message. */
    public static class Mail {
        public String id;
        public String threadId;
        /** The Message-ID header, by which a reply's In-Reply-To and References name it. */
        public String messageId;
        public List<String> labelIds = new ArrayList<>();
        public long internalDate;
        public long historyId;
        public String from;
        public String to;
        public String subject;
        public String text;
        /** The HTML form of the text (a text/html part), or null. */
        public String html;
        /** An invite's iCalendar text (a text/calendar part), or null. */
        public String calendar;
        /** Attachment id (its file name, which gives its type) to its bytes. */
        public Map<String, byte[]> attachments = new LinkedHashMap<>();
        /** The RFC 822 text of a message that was sent through the stand-in. */
        public String raw;
    }

    private final HttpsServer mServer;
    private final SSLContext mSslContext;
    private final String mToken;
    private final Map<String, String> mLabels = new LinkedHashMap<>();
    private final Map<String, Mail> mMessages = new LinkedHashMap<>();
    private final List<Mail> mSent = new ArrayList<>();
    /** The threadId an upload session's first step asked for, by session. */
    private final Map<String, String> mSessionThreads = new LinkedHashMap<>();
    /** Pretty-printed like the API's answers ("name": value). */
    private final Gson mGson = new GsonBuilder().setPrettyPrinting().create();
    private long mHistoryId = 1000;
    private int mNextId = 1;

    public GmailStandIn(String token) throws IOException {
        mToken = token;
        try {
            mSslContext = loopbackSslContext();
        } catch (Exception e) {
            throw new IOException("Can't make the stand-in's certificate", e);
        }
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(mSslContext));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** A TLS context whose key and only trusted certificate are made for 127.0.0.1. */
    public static SSLContext loopbackSslContext() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"));
        File keystore = File.createTempFile("gmail-standin", ".p12", dir);
        keystore.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg",
                "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        keystore.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    /** Makes this JVM's HTTPS connections trust this server (and only its certificate). */
    public void trustThisServer() {
        HttpsURLConnection.setDefaultSSLSocketFactory(mSslContext.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(
                (host, session) -> "127.0.0.1".equals(host));
    }

    /** host:port, for the account's HostAuth address. */
    public String getAddress() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public String getUrl() {
        return "https://" + getAddress();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized void addLabel(String id, String name) {
        mLabels.put(id, name);
    }

    /** Stores a plain text message in a thread of its own unless threadId is given. */
    public synchronized Mail addMessage(String threadId, String from, String to, String subject,
            String text, long date, String... labelIds) {
        Mail m = new Mail();
        m.id = Long.toHexString(0x100000L + mNextId++);
        m.threadId = threadId != null ? threadId : m.id;
        m.messageId = "<" + UUID.randomUUID() + "@mail.gmail.com>";
        m.from = from;
        m.to = to;
        m.subject = subject;
        m.text = text;
        m.internalDate = date;
        m.historyId = ++mHistoryId;
        for (String l : labelIds) {
            m.labelIds.add(l);
        }
        mMessages.put(m.id, m);
        return m;
    }

    public synchronized Mail getMessage(String id) {
        return mMessages.get(id);
    }

    public synchronized List<Mail> getSent() {
        return new ArrayList<>(mSent);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.equals("Bearer " + mToken)) {
                // A bare error code; Gmail's error body also carries message and status fields.
                send(ex, 401, "application/json", "{\"error\":{\"code\":401}}");
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                if (path.equals("/batch/gmail/v1")) {
                    batch(ex, body);
                    return;
                }
                // Any POST to this path opens a session; Gmail's resumable upload also needs
                // uploadType=resumable and puts an upload_id in the Location query.
                if (path.equals("/upload/gmail/v1/users/me/messages/send")) {
                    String session = UUID.randomUUID().toString();
                    JsonObject metadata = mGson.fromJson(new String(body, StandardCharsets.UTF_8),
                            JsonObject.class);
                    if (metadata != null && metadata.has("threadId")) {
                        mSessionThreads.put(session, metadata.get("threadId").getAsString());
                    }
                    ex.getResponseHeaders().add("Location", getUrl() + "/upload/session/" + session);
                    send(ex, 200, "application/json", "{}");
                    return;
                }
                if (path.startsWith("/upload/session/")) {
                    send(ex, 200, "application/json", mGson.toJson(storeSent(body,
                            mSessionThreads.remove(path.substring("/upload/session/".length())))));
                    return;
                }
                if ("DELETE".equals(ex.getRequestMethod()) || ("POST".equals(ex.getRequestMethod())
                        && path.matches(".*/messages/[^/]+/(modify|trash)"))) {
                    JsonObject changed = change(ex.getRequestMethod(), path, body);
                    if (changed == null) {
                        send(ex, 404, "application/json", "{\"error\":{\"code\":404}}");
                    } else if ("DELETE".equals(ex.getRequestMethod())) {
                        ex.sendResponseHeaders(204, -1);
                        ex.close();
                    } else {
                        send(ex, 200, "application/json", mGson.toJson(changed));
                    }
                    return;
                }
                Object result = get(path, q);
                if (result == null) {
                    send(ex, 404, "application/json", "{\"error\":{\"code\":404}}");
                } else {
                    send(ex, 200, "application/json", mGson.toJson(result));
                }
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** The JSON answer of a GET, or null for an unknown resource. */
    private JsonObject get(String path, Map<String, List<String>> q) {
        if (!path.startsWith("/gmail/v1/users/me")) {
            return null;
        }
        String p = path.substring("/gmail/v1/users/me".length());
        JsonObject o = new JsonObject();
        // Lists only the labels a test added, where Gmail's labels.list always includes system
        // labels such as INBOX and SENT, each with a type field.
        if (p.equals("/labels")) {
            JsonArray labels = new JsonArray();
            for (Map.Entry<String, String> e : mLabels.entrySet()) {
                JsonObject l = new JsonObject();
                l.addProperty("id", e.getKey());
                l.addProperty("name", e.getValue());
                labels.add(l);
            }
            o.add("labels", labels);
        } else if (p.startsWith("/labels/")) {
            String id = decode(p.substring("/labels/".length()));
            if (!mLabels.containsKey(id)) {
                return null;
            }
            o.addProperty("id", id);
            o.addProperty("name", mLabels.get(id));
            o.addProperty("messagesTotal", inLabel(id).size());
            o.addProperty("threadsTotal", threadCount(inLabel(id)));
        } else if (p.equals("/profile")) {
            // Gives only the two totals; Gmail's profile also carries emailAddress and the current
            // historyId.
            o.addProperty("messagesTotal", mMessages.size());
            o.addProperty("threadsTotal", threadCount(new ArrayList<>(mMessages.values())));
        } else if (p.equals("/messages")) {
            String label = first(q, "labelIds");
            // No cap on maxResults, where Gmail allows at most 500.
            int max = first(q, "maxResults") != null ? Integer.parseInt(first(q, "maxResults")) : 100;
            // Without labelIds every message is listed, TRASH and SPAM included, while Gmail
            // leaves those out unless includeSpamTrash is set.
            List<Mail> list = label != null ? inLabel(label) : new ArrayList<>(mMessages.values());
            list.removeIf(m -> !matches(m, first(q, "q")));
            list.sort((a, b) -> Long.compare(b.internalDate, a.internalDate));
            JsonArray messages = new JsonArray();
            for (Mail m : list.subList(0, Math.min(max, list.size()))) {
                JsonObject r = new JsonObject();
                r.addProperty("id", m.id);
                r.addProperty("threadId", m.threadId);
                messages.add(r);
            }
            // No nextPageToken or resultSizeEstimate is ever given, so a list is never paged as
            // Gmail pages it.
            if (messages.size() > 0) {
                // like the API, an empty list has no "messages" field
                o.add("messages", messages);
            }
        } else if (p.startsWith("/messages/") && p.contains("/attachments/")) {
            String[] parts = p.substring("/messages/".length()).split("/attachments/");
            Mail m = mMessages.get(decode(parts[0]));
            byte[] data = m != null ? m.attachments.get(decode(parts[1])) : null;
            if (data == null) {
                return null;
            }
            o.addProperty("data", Base64.getUrlEncoder().withoutPadding().encodeToString(data));
        } else if (p.startsWith("/messages/")) {
            Mail m = mMessages.get(decode(p.substring("/messages/".length())));
            return m != null ? message(m, true) : null;
        } else if (p.startsWith("/threads/")) {
            String threadId = decode(p.substring("/threads/".length()));
            JsonArray messages = new JsonArray();
            for (Mail m : mMessages.values()) {
                if (m.threadId.equals(threadId)) {
                    // Thread messages carry headers but no body parts, where Gmail's threads.get
                    // defaults to the full format.
                    messages.add(message(m, false));
                }
            }
            if (messages.size() == 0) {
                return null;
            }
            o.addProperty("id", threadId);
            o.add("messages", messages);
        } else if (p.equals("/history")) {
            long start = Long.parseLong(first(q, "startHistoryId"));
            String label = first(q, "labelId");
            JsonArray history = new JsonArray();
            for (Mail m : mMessages.values()) {
                // Every message changed since start, by being added or by a label change, is
                // reported under messagesAdded; Gmail reports label changes as labelsAdded and
                // labelsRemoved and deletions as messagesDeleted, and gives each record an id,
                // while a message deleted here leaves no record at all.
                if (m.historyId > start && (label == null || m.labelIds.contains(label))) {
                    JsonObject change = new JsonObject();
                    change.add("message", message(m, false));
                    JsonArray added = new JsonArray();
                    added.add(change);
                    JsonObject h = new JsonObject();
                    h.add("messagesAdded", added);
                    history.add(h);
                }
            }
            o.add("history", history);
            o.addProperty("historyId", String.valueOf(mHistoryId));
        } else if (p.equals("/settings/sendAs")) {
            JsonArray sendAs = new JsonArray();
            JsonObject primary = new JsonObject();
            // A fixed sendAsEmail of me, where Gmail gives the account's real address.
            primary.addProperty("sendAsEmail", "me");
            primary.addProperty("isPrimary", true);
            sendAs.add(primary);
            o.add("sendAs", sendAs);
        } else {
            return null;
        }
        return o;
    }

    /**
     * A message's labels changed (modify: addLabelIds/removeLabelIds; trash: into TRASH, out of
     * INBOX), or the message deleted for good (DELETE); null for an unknown message.
     */
    private JsonObject change(String method, String path, byte[] body) {
        String p = path.substring(path.indexOf("/messages/") + "/messages/".length());
        String[] parts = p.split("/");
        Mail m = mMessages.get(decode(parts[0]));
        if (m == null || !path.startsWith("/gmail/v1/users/me/messages/")) {
            return null;
        }
        if ("DELETE".equals(method)) {
            mMessages.remove(m.id);
            mHistoryId++;
            return new JsonObject();
        }
        if (parts[1].equals("trash")) {
            m.labelIds.remove("INBOX");
            if (!m.labelIds.contains("TRASH")) {
                m.labelIds.add("TRASH");
            }
        } else {
            JsonObject request = mGson.fromJson(new String(body, StandardCharsets.UTF_8),
                    JsonObject.class);
            if (request != null && request.has("removeLabelIds")
                    && request.get("removeLabelIds").isJsonArray()) {
                for (com.google.gson.JsonElement l : request.getAsJsonArray("removeLabelIds")) {
                    m.labelIds.remove(l.getAsString());
                }
            }
            if (request != null && request.has("addLabelIds")
                    && request.get("addLabelIds").isJsonArray()) {
                for (com.google.gson.JsonElement l : request.getAsJsonArray("addLabelIds")) {
                    if (!m.labelIds.contains(l.getAsString())) {
                        m.labelIds.add(l.getAsString());
                    }
                }
            }
        }
        m.historyId = ++mHistoryId;
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("threadId", m.threadId);
        o.add("labelIds", mGson.toJsonTree(m.labelIds));
        return o;
    }

    private JsonObject message(Mail m, boolean full) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("threadId", m.threadId);
        o.add("labelIds", mGson.toJsonTree(m.labelIds));
        // Written as a JSON number, while Gmail serializes this int64 field as a string.
        o.addProperty("internalDate", m.internalDate);
        o.addProperty("historyId", String.valueOf(m.historyId));
        String text = m.text != null ? m.text : "";
        o.addProperty("snippet", text.substring(0, Math.min(100, text.length())));
        JsonObject payload = new JsonObject();
        JsonArray headers = new JsonArray();
        header(headers, "From", m.from);
        header(headers, "To", m.to);
        header(headers, "Subject", m.subject);
        header(headers, "Message-ID", m.messageId);
        payload.add("headers", headers);
        if (full) {
            JsonArray parts = new JsonArray();
            // Even a plain text mail comes as multipart/mixed with parts; Gmail gives a
            // single-part message as a text/plain payload with its data in payload.body.
            if (m.html == null && m.calendar == null) {
                parts.add(part("text/plain", null, m.text != null ? m.text : ""));
            } else {
                // as Gmail gives an HTML mail or an invite: the forms of the body as alternatives
                JsonArray alternatives = new JsonArray();
                alternatives.add(part("text/plain", null, m.text != null ? m.text : ""));
                if (m.html != null) {
                    alternatives.add(part("text/html", null, m.html));
                }
                if (m.calendar != null) {
                    JsonObject calendar = part("text/calendar", null, m.calendar);
                    header(calendar.getAsJsonArray("headers"), "Content-Transfer-Encoding", "base64");
                    alternatives.add(calendar);
                }
                JsonObject alternative = new JsonObject();
                alternative.addProperty("mimeType", "multipart/alternative");
                alternative.add("headers", new JsonArray());
                alternative.add("body", new JsonObject());
                alternative.add("parts", alternatives);
                parts.add(alternative);
            }
            for (Map.Entry<String, byte[]> a : m.attachments.entrySet()) {
                // each part typed as a mail client types a file it attaches: by its name
                String type = URLConnection.guessContentTypeFromName(a.getKey());
                JsonObject att = part(type != null ? type : "application/octet-stream", a.getKey(),
                        null);
                JsonArray attHeaders = new JsonArray();
                header(attHeaders, "Content-Disposition", "attachment; filename=\"" + a.getKey() + "\"");
                att.add("headers", attHeaders);
                att.getAsJsonObject("body").addProperty("size", a.getValue().length);
                parts.add(att);
            }
            payload.addProperty("mimeType", "multipart/mixed");
            payload.add("parts", parts);
        }
        o.add("payload", payload);
        return o;
    }

    private static JsonObject part(String mimeType, String attachmentId, String text) {
        JsonObject part = new JsonObject();
        part.addProperty("mimeType", mimeType);
        JsonObject body = new JsonObject();
        if (attachmentId != null) {
            part.addProperty("filename", attachmentId);
            body.addProperty("attachmentId", attachmentId);
        } else {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            body.addProperty("size", bytes.length);
            body.addProperty("data", Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
        }
        part.add("body", body);
        part.add("headers", new JsonArray());
        return part;
    }

    private static void header(JsonArray headers, String name, String value) {
        if (value != null) {
            JsonObject h = new JsonObject();
            h.addProperty("name", name);
            h.addProperty("value", value);
            headers.add(h);
        }
    }

    /** Answers each "GET path" part of a multipart/mixed batch with its own HTTP response. */
    private void batch(HttpExchange ex, byte[] body) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        String outBoundary = "batch_" + UUID.randomUUID().toString().replace("-", "");
        StringBuilder out = new StringBuilder();
        for (String part : new String(body, StandardCharsets.UTF_8).split("--" + boundary)) {
            int get = part.indexOf("GET ");
            // Parts other than a GET get no response at all, where Gmail answers each part of a
            // batch.
            if (get < 0) {
                continue;
            }
            String line = part.substring(get + 4).split("[\r\n]")[0].trim();
            String path = line.contains("?") ? line.substring(0, line.indexOf('?')) : line;
            String rawQuery = line.contains("?") ? line.substring(line.indexOf('?') + 1) : null;
            JsonObject result = get(path, query(rawQuery));
            // No Content-ID on the response parts, unlike Gmail, which echoes each request part's
            // id as response-<id>.
            out.append("--").append(outBoundary).append("\r\n")
                    .append("Content-Type: application/http\r\n\r\n");
            if (result == null) {
                out.append("HTTP/1.1 404 Not Found\r\n\r\n{}\r\n");
            } else {
                out.append("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n\r\n")
                        .append(mGson.toJson(result)).append("\r\n");
            }
        }
        out.append("--").append(outBoundary).append("--\r\n");
        send(ex, 200, "multipart/mixed; boundary=" + outBoundary, out.toString());
    }

    /**
     * Keeps an uploaded RFC 822 message as sent: in the thread the upload asked for if there is
     * one, else in the thread of a message its References or In-Reply-To name, else in a new one.
     */
    private JsonObject storeSent(byte[] body, String threadId) {
        String raw = new String(body, StandardCharsets.UTF_8);
        String named = headerOf(raw, "References") + " " + headerOf(raw, "In-Reply-To");
        String thread = null;
        for (Mail earlier : mMessages.values()) {
            // The thread the upload asked for always wins; Gmail keeps a sent message in that
            // thread only when its References or In-Reply-To and its Subject match it.
            if (earlier.threadId.equals(threadId)
                    || (thread == null && named.contains(earlier.messageId))) {
                thread = earlier.threadId;
            }
        }
        // Stored with no text, so a sent message's snippet and body come back empty, where Gmail
        // parses the uploaded body.
        Mail m = addMessage(thread, headerOf(raw, "From"), headerOf(raw, "To"),
                headerOf(raw, "Subject"), null, System.currentTimeMillis(), "SENT");
        if (headerOf(raw, "Message-ID") != null) {
            m.messageId = headerOf(raw, "Message-ID");
        }
        m.raw = raw;
        mSent.add(m);
        JsonObject o = new JsonObject();
        // Only id and threadId come back; Gmail's send also returns labelIds.
        o.addProperty("id", m.id);
        o.addProperty("threadId", m.threadId);
        return o;
    }

    private static String headerOf(String raw, String name) {
        for (String line : raw.split("\r?\n")) {
            if (line.isEmpty()) {
                break;
            }
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    private List<Mail> inLabel(String label) {
        List<Mail> list = new ArrayList<>();
        for (Mail m : mMessages.values()) {
            if (m.labelIds.contains(label)) {
                list.add(m);
            }
        }
        return list;
    }

    private static int threadCount(List<Mail> mails) {
        List<String> threads = new ArrayList<>();
        for (Mail m : mails) {
            if (!threads.contains(m.threadId)) {
                threads.add(m.threadId);
            }
        }
        return threads.size();
    }

    private static Map<String, List<String>> query(String rawQuery) {
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (rawQuery == null) {
            return q;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            q.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return q;
    }

    /**
     * Whether the mail matches a search: each plain word is in it, and it is older than the day of
     * a before:yyyy/MM/dd (other operators, such as -in:CHAT, are not filtered on).
     */
    private static boolean matches(Mail m, String search) {
        String text = (m.subject + " " + m.from + " " + m.to + " " + m.text).toLowerCase();
        for (String word : search == null ? new String[0] : search.trim().split("\\s+")) {
            if (word.startsWith("before:")) {
                if (m.internalDate >= java.time.LocalDate.parse(word.substring(7).replace('/', '-'))
                        .atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli()) {
                    return false;
                }
            } else if (!word.isEmpty() && !word.contains(":") && !text.contains(word.toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    private static String first(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String contentType, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

/*
 * Stand-in for the facial access-control device, which this machine does not have. It answers on
 * loopback the HTTP CGI calls and the RTSP stream that the app uses (shared/device-api.md), behind
 * Digest authentication with its own user and password, and keeps its users, faces, cards and
 * access records in memory: every reply comes from what it was sent. What a person does at a real
 * device is offered as Java calls: showCard (a card at the reader), saveCardFromPanel (a card
 * saved through the device's web panel) and dropEventStreams (the device dropping its event
 * streams). Times are the host's real clock, as Robolectric's clock stands still. No video frames
 * are produced: decoding them is the host renderer's work, and registerVideo tells Robolectric's
 * player about the streams. The app reaches the stand-in by the DDNS name in stubs/hosts.
 */
package br.com.selvevel.facial.stubs;

import android.media.MediaPlayer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class FacialDevice implements AutoCloseable {
    /** The DDNS name that stubs/hosts maps to 127.0.0.1. */
    public static final String HOST = "facial.condominio.test";
    public static final String VERSION = "2.800.0000000.9.R, Build Date: 2026-07-16";
    private static final String REALM = "Login to facial";
    private static final int CAPS = 10;
    private static final DateTimeFormatter VALIDITY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    public final String user;
    public final String password;
    private final HttpServer http;
    private final ServerSocket rtsp;
    private final ExecutorService threads = Executors.newCachedThreadPool(work -> {
        Thread thread = new Thread(work, "facial-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean running = true;

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> faces = new LinkedHashMap<>();
    private final Map<String, JSONObject> cards = new LinkedHashMap<>();
    private final List<JSONObject> records = new ArrayList<>();
    private final Map<Long, List<JSONObject>> finds = new HashMap<>();
    private long nextToken = 1;
    private long captureUntil;
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private FacialDevice(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(threads);
        http.start();
        rtsp = new ServerSocket(0, 50, loopback);
        threads.execute(this::acceptRtsp);
    }

    public static FacialDevice start(String user, String password) throws IOException {
        return new FacialDevice(user, password);
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int rtspPort() { return rtsp.getLocalPort(); }

    @Override public void close() {
        running = false;
        for (Subscriber subscriber : subscribers) subscriber.queue.offer("");
        http.stop(0);
        try { rtsp.close(); } catch (IOException ignored) { }
        threads.shutdownNow();
    }

    // ----- What a person does at the device -----

    /**
     * A card shown at the reader: answers a pending captureCmd, logs an access record and reports
     * the access on the event stream.
     */
    public void showCard(String cardNo) {
        try {
            presentCard(cardNo);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private void presentCard(String cardNo) throws JSONException {
        JSONObject record;
        synchronized (this) {
            JSONObject card = cards.get(cardNo.toUpperCase(Locale.ROOT));
            JSONObject owner = card == null ? null : users.get(card.optString("UserID"));
            boolean granted = owner != null && owner.optInt("UserStatus") == 0 && valid(owner);
            record = record(1, owner == null ? "" : owner.optString("UserID"),
                    owner == null ? "" : owner.optString("UserName"), cardNo, granted);
            if (captureUntil > Instant.now().toEpochMilli()) {
                captureUntil = 0;
                publish("_CaptureWirelessCard_", new JSONObject().put("CardNo", cardNo));
            }
        }
        publish("AccessControl", new JSONObject(record.toString()).put("UTC", record.optLong("CreateTime")));
    }

    /** A card saved for a user through the device's own web panel. */
    public synchronized void saveCardFromPanel(String userId, String cardNo) {
        JSONObject owner = users.get(userId);
        if (owner == null) throw new IllegalArgumentException("No user " + userId);
        try {
            addCard(new JSONObject().put("UserID", userId).put("CardNo", cardNo)
                    .put("CardName", owner.optString("UserName")).put("CardType", 0).put("CardStatus", 0));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Drops the open event streams, as a device does when it restarts its event service. */
    public void dropEventStreams() {
        for (Subscriber subscriber : subscribers) subscriber.queue.offer(DROP);
    }

    /** The address the app builds for one of the two streams with this device's credentials. */
    public String streamUrl(int subtype) {
        return "rtsp://" + URLEncoder.encode(user, StandardCharsets.UTF_8).replace("+", "%20") + ":"
                + URLEncoder.encode(password, StandardCharsets.UTF_8).replace("+", "%20") + "@" + HOST + ":"
                + rtspPort() + "/cam/realmonitor?channel=1&subtype=" + subtype;
    }

    /**
     * No video frames are sent: Robolectric's ShadowMediaPlayer stands in for the host's renderer.
     * This tells it about both streams, each showing its first frame 40 ms after it starts.
     */
    public void registerVideo() {
        for (int subtype = 0; subtype < 2; subtype++) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600_000, 0);
            info.scheduleInfoAtOffset(40, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl(subtype)), info);
        }
    }

    // ----- What a test reads back -----

    public synchronized JSONObject user(String id) {
        JSONObject found = users.get(id);
        try {
            return found == null ? null : new JSONObject(found.toString());
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public synchronized String face(String userId) { return faces.get(userId); }

    public synchronized List<String> cardsOf(String userId) {
        List<String> result = new ArrayList<>();
        for (JSONObject card : cards.values()) if (userId.equals(card.optString("UserID"))) result.add(card.optString("CardNo"));
        return result;
    }

    public synchronized int userCount() { return users.size(); }

    /** Every request received, as "GET /cgi-bin/..." or "RTSP PLAY rtsp://...". */
    public List<String> requests() { return new ArrayList<>(requests); }

    public int count(String fragment) {
        int total = 0;
        for (String request : requests) if (request.contains(fragment)) total++;
        return total;
    }

    // ----- HTTP -----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String uri = path + (query == null ? "" : "?" + query);
            String method = exchange.getRequestMethod();
            if (path.equals("/")) {
                // The root answers a fixed page with one heading, before any authentication check,
                // where a real device serves its web panel; here it only gives the panel's WebView
                // something to load.
                reply(exchange, 200, "text/html", "<html><body><h1>Painel do facial</h1></body></html>");
                return;
            }
            if (!authorized(method, uri, exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + REALM
                        + "\", qop=\"auth\", nonce=\"" + nonce() + "\", opaque=\"" + nonce() + "\"");
                reply(exchange, 401, "text/plain", "Unauthorized");
                return;
            }
            requests.add(method + " " + uri);
            Map<String, String> params = query(query);
            String action = params.getOrDefault("action", "");
            if (path.equals("/cgi-bin/eventManager.cgi") && action.equals("attach")) {
                attach(exchange, params);
                return;
            }
            String answer;
            synchronized (this) {
                answer = route(path, action, params, new String(body, StandardCharsets.UTF_8));
            }
            if (answer == null) reply(exchange, 400, "text/plain", "Error\r\n");
            else reply(exchange, 200, "text/plain", answer);
        } catch (Exception error) {
            reply(exchange, 400, "text/plain", "Error\r\n");
        }
    }

    private String route(String path, String action, Map<String, String> params, String body) throws JSONException {
        switch (path) {
            case "/cgi-bin/magicBox.cgi":
                return action.equals("getSoftwareVersion") ? "version=" + VERSION + "\r\n" : null;
            case "/cgi-bin/AccessUser.cgi":
                return accessUser(action, params, body);
            case "/cgi-bin/AccessFace.cgi":
                return accessFace(action, params, body);
            case "/cgi-bin/AccessCard.cgi":
                return accessCard(action, params, body);
            case "/cgi-bin/recordFinder.cgi":
                return action.equals("find") && "AccessControlCardRec".equals(params.get("name"))
                        ? findRecords(Long.parseLong(params.get("StartTime")), Long.parseLong(params.get("EndTime"))) : null;
            case "/cgi-bin/accessControl.cgi":
                if (action.equals("openDoor")) {
                    int channel = Integer.parseInt(params.getOrDefault("channel", "1"));
                    // No lock is driven: openDoor only logs a record and answers OK, where a real
                    // device switches its door output.
                    JSONObject opened = record(4, "", "", "", true);
                    opened.put("Door", channel - 1);
                    return "OK\r\n";
                }
                if (action.equals("captureCmd")) {
                    captureUntil = Instant.now().toEpochMilli()
                            + 1000L * Long.parseLong(params.getOrDefault("timeout", "60"));
                    return "OK\r\n";
                }
                return null;
            default:
                return null;
        }
    }

    private String accessUser(String action, Map<String, String> params, String body) throws JSONException {
        switch (action) {
            case "list": {
                JSONObject found = users.get(params.get("UserIDList[0]"));
                if (found == null) return "found=0\r\n";
                StringBuilder out = new StringBuilder();
                for (String key : new String[]{"UserID", "UserName", "UserStatus", "ValidFrom", "ValidTo"})
                    out.append("Users[0].").append(key).append('=').append(found.opt(key)).append("\r\n");
                return out.toString();
            }
            case "insertMulti": {
                JSONArray list = new JSONObject(body).getJSONArray("UserList");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    if (users.containsKey(item.getString("UserID"))) return null;
                }
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    if (!item.has("ValidFrom")) item.put("ValidFrom", "2000-01-01 00:00:00");
                    if (!item.has("ValidTo")) item.put("ValidTo", "2037-12-31 23:59:59");
                    if (!item.has("UserStatus")) item.put("UserStatus", 0);
                    users.put(item.getString("UserID"), item);
                }
                return "OK\r\n";
            }
            case "updateMulti": {
                JSONArray list = new JSONObject(body).getJSONArray("UserList");
                for (int i = 0; i < list.length(); i++)
                    if (!users.containsKey(list.getJSONObject(i).getString("UserID"))) return null;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    JSONObject stored = users.get(item.getString("UserID"));
                    for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        stored.put(key, item.get(key));
                    }
                }
                return "OK\r\n";
            }
            case "removeMulti":
                return users.remove(params.get("UserIDList[0]")) == null ? null : "OK\r\n";
            default:
                return find(action, params, () -> {
                    List<JSONObject> rows = new ArrayList<>();
                    String wanted = params.get("Condition.UserID");
                    for (JSONObject stored : users.values()) {
                        if (wanted != null && !wanted.equals(stored.optString("UserID"))) continue;
                        JSONObject row = new JSONObject();
                        for (String key : new String[]{"UserID", "UserName", "UserStatus", "UserType", "ValidFrom", "ValidTo"})
                            if (stored.has(key)) row.put(key, stored.get(key));
                        rows.add(row);
                    }
                    return rows;
                });
        }
    }

    private String accessFace(String action, Map<String, String> params, String body) throws JSONException {
        switch (action) {
            case "list": {
                String id = params.get("UserIDList[0]");
                String photo = faces.get(id);
                return photo == null ? "found=0\r\n"
                        : "FaceDataList[0].UserID=" + id + "\r\nFaceDataList[0].PhotoData[0]=" + photo + "\r\n";
            }
            case "insertMulti":
            case "updateMulti": {
                JSONArray list = new JSONObject(body).getJSONArray("FaceList");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    String id = item.getString("UserID");
                    byte[] jpeg = Base64.getDecoder().decode(item.getJSONArray("PhotoData").getString(0));
                    boolean present = faces.containsKey(id);
                    if (!users.containsKey(id) || jpeg.length < 2 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8
                            || present == action.equals("insertMulti")) return null;
                }
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    faces.put(item.getString("UserID"), item.getJSONArray("PhotoData").getString(0));
                }
                return "OK\r\n";
            }
            case "removeMulti":
                return faces.remove(params.get("UserIDList[0]")) == null ? null : "OK\r\n";
            default:
                return find(action, params, () -> {
                    List<JSONObject> rows = new ArrayList<>();
                    String wanted = params.get("Condition.UserID");
                    for (String id : faces.keySet())
                        if (wanted == null || wanted.equals(id)) rows.add(new JSONObject().put("UserID", id));
                    return rows;
                });
        }
    }

    private String accessCard(String action, Map<String, String> params, String body) throws JSONException {
        switch (action) {
            case "insertMulti": {
                JSONArray list = new JSONObject(body).getJSONArray("CardList");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    if (!users.containsKey(item.getString("UserID"))
                            || cards.containsKey(item.getString("CardNo").toUpperCase(Locale.ROOT))) return null;
                }
                for (int i = 0; i < list.length(); i++) addCard(list.getJSONObject(i));
                return "OK\r\n";
            }
            case "removeMulti": {
                String number = params.getOrDefault("CardNoList[0]", "");
                return cards.remove(number.toUpperCase(Locale.ROOT)) == null ? null : "OK\r\n";
            }
            default:
                return find(action, params, () -> {
                    List<JSONObject> rows = new ArrayList<>();
                    String wantedUser = params.get("Condition.UserID");
                    String wantedCard = params.get("Condition.CardNo");
                    for (JSONObject card : cards.values()) {
                        if (wantedUser != null && !wantedUser.equals(card.optString("UserID"))) continue;
                        if (wantedCard != null && !wantedCard.equalsIgnoreCase(card.optString("CardNo"))) continue;
                        rows.add(new JSONObject(card.toString()));
                    }
                    return rows;
                });
        }
    }

    private void addCard(JSONObject card) throws JSONException {
        cards.put(card.getString("CardNo").toUpperCase(Locale.ROOT), new JSONObject(card.toString()));
    }

    private interface Rows { List<JSONObject> list() throws JSONException; }

    /** startFind takes a snapshot under a token, doFind pages through it, stopFind drops it. */
    private String find(String action, Map<String, String> params, Rows rows) throws JSONException {
        switch (action) {
            case "startFind": {
                long token = nextToken++;
                List<JSONObject> snapshot = rows.list();
                finds.put(token, snapshot);
                return "Token=" + token + "\r\nTotal=" + snapshot.size() + "\r\nCaps=" + CAPS + "\r\n";
            }
            case "doFind": {
                List<JSONObject> snapshot = finds.get(Long.parseLong(params.get("Token")));
                if (snapshot == null) return null;
                int offset = Integer.parseInt(params.get("Offset"));
                int count = Math.min(CAPS, Integer.parseInt(params.get("Count")));
                JSONArray page = new JSONArray();
                for (int i = offset; i < Math.min(snapshot.size(), offset + count); i++) page.put(snapshot.get(i));
                return new JSONObject().put("Info", page).toString();
            }
            case "stopFind":
                return finds.remove(Long.parseLong(params.get("Token"))) == null ? null : "OK\r\n";
            default:
                return null;
        }
    }

    private JSONObject record(int method, String userId, String name, String cardNo, boolean granted) throws JSONException {
        JSONObject record = new JSONObject().put("CreateTime", Instant.now().getEpochSecond())
                .put("UserID", userId).put("CardName", name).put("CardNo", cardNo).put("Method", method)
                .put("Door", 0).put("Status", granted ? 1 : 0).put("ErrorCode", granted ? 0 : 16);
        records.add(record);
        return record;
    }

    private String findRecords(long start, long end) throws JSONException {
        StringBuilder lines = new StringBuilder();
        int found = 0;
        for (JSONObject record : records) {
            long time = record.getLong("CreateTime");
            if (time < start || time > end) continue;
            for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
                String key = keys.next();
                lines.append("records[").append(found).append("].").append(key).append('=').append(record.get(key)).append("\r\n");
            }
            found++;
        }
        return "found=" + found + "\r\n" + lines;
    }

    private boolean valid(JSONObject owner) {
        try {
            LocalDateTime now = LocalDateTime.now();
            return !now.isBefore(LocalDateTime.parse(owner.optString("ValidFrom"), VALIDITY))
                    && !now.isAfter(LocalDateTime.parse(owner.optString("ValidTo"), VALIDITY));
        } catch (Exception unreadable) {
            return false;
        }
    }

    // ----- Event stream -----

    private static final String DROP = new String("drop");

    private static final class Subscriber {
        final boolean all;
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        Subscriber(boolean all) { this.all = all; }
    }

    private void publish(String code, JSONObject data) throws JSONException {
        String event = "Code=" + code + ";action=Pulse;index=0;data=" + data;
        for (Subscriber subscriber : subscribers)
            if (subscriber.all || code.equals("AccessControl")) subscriber.queue.offer(event);
    }

    private void attach(HttpExchange exchange, Map<String, String> params) throws IOException {
        String codes = params.getOrDefault("codes", "");
        if (!codes.equals("[All]") && !codes.equals("[AccessControl]")) {
            reply(exchange, 400, "text/plain", "Error\r\n");
            return;
        }
        long heartbeat = Long.parseLong(params.getOrDefault("heartbeat", "5"));
        Subscriber subscriber = new Subscriber(codes.equals("[All]"));
        subscribers.add(subscriber);
        exchange.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace; boundary=myboundary");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (running) {
                String event = subscriber.queue.poll(heartbeat, TimeUnit.SECONDS);
                if (!running || event == DROP) break;
                String text = event == null ? "Heartbeat" : event;
                byte[] part = text.getBytes(StandardCharsets.UTF_8);
                out.write(("--myboundary\r\nContent-Type: text/plain\r\nContent-Length: " + part.length
                        + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(part);
                out.write("\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException closed) {
            // The app closed the stream.
        } finally {
            subscribers.remove(subscriber);
            exchange.close();
        }
    }

    // ----- Digest authentication -----

    private final List<String> nonces = new CopyOnWriteArrayList<>();

    private String nonce() {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        nonces.add(nonce);
        return nonce;
    }

    private boolean authorized(String method, String uri, String header) {
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) return false;
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = Pattern.compile("(\\w+)=(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]+))").matcher(header.substring(7));
        while (matcher.find()) fields.put(matcher.group(1).toLowerCase(Locale.ROOT),
                matcher.group(2) != null ? matcher.group(2).replaceAll("\\\\(.)", "$1") : matcher.group(3));
        String nonce = fields.get("nonce");
        if (!user.equals(fields.get("username")) || !REALM.equals(fields.get("realm"))
                || nonce == null || !nonces.contains(nonce) || !uri.equals(fields.get("uri"))) return false;
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5(method + ":" + uri);
        String expected = fields.containsKey("qop")
                ? md5(ha1 + ":" + nonce + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":" + fields.get("qop") + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + ha2);
        return expected.equals(fields.get("response"));
    }

    private static String md5(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        // One request per connection, as the app asks with "Connection: close".
        exchange.getResponseHeaders().add("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    // ----- RTSP -----

    private void acceptRtsp() {
        while (running) {
            try {
                Socket socket = rtsp.accept();
                threads.execute(() -> serveRtsp(socket));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serveRtsp(Socket socket) {
        String nonce = nonce();
        String session = Long.toHexString(Double.doubleToLongBits(Math.random()));
        Object writeLock = new Object();
        Thread[] sender = new Thread[1];
        try (Socket connection = socket) {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = connection.getOutputStream();
            String line;
            while ((line = rtspLine(in)) != null) {
                if (line.isEmpty()) continue;
                Map<String, String> headers = new HashMap<>();
                String header;
                while ((header = rtspLine(in)) != null && !header.isEmpty()) {
                    int colon = header.indexOf(':');
                    if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
                }
                in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String[] request = line.split(" ");
                String method = request[0];
                String uri = request.length > 1 ? request[1] : "";
                String cseq = headers.getOrDefault("cseq", "0");
                if (!authorized(method, uri, headers.get("authorization"))) {
                    rtspReply(out, writeLock, "401 Unauthorized", cseq,
                            "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n", "");
                    continue;
                }
                requests.add("RTSP " + method + " " + uri);
                switch (method) {
                    case "OPTIONS":
                        rtspReply(out, writeLock, "200 OK", cseq, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n", "");
                        break;
                    case "DESCRIBE":
                        if (!uri.matches("rtsp://[^/]+/cam/realmonitor\\?channel=1&subtype=[01]")) {
                            rtspReply(out, writeLock, "404 Not Found", cseq, "", "");
                            break;
                        }
                        rtspReply(out, writeLock, "200 OK", cseq, "Content-Type: application/sdp\r\nContent-Base: " + uri + "/\r\n",
                                "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=Media Server\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:*\r\n"
                                + "m=video 0 RTP/AVP 96\r\na=control:trackID=0\r\na=rtpmap:96 H264/90000\r\na=sendonly\r\n"
                                + "m=audio 0 RTP/AVP 97\r\na=control:trackID=1\r\na=rtpmap:97 L16/8000/1\r\na=sendonly\r\n");
                        break;
                    case "SETUP":
                        if (!headers.getOrDefault("transport", "").startsWith("RTP/AVP/TCP")) {
                            rtspReply(out, writeLock, "461 Unsupported Transport", cseq, "", "");
                            break;
                        }
                        rtspReply(out, writeLock, "200 OK", cseq, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: "
                                + session + ";timeout=60\r\n", "");
                        break;
                    case "PLAY":
                        if (!headers.getOrDefault("session", "").startsWith(session)) {
                            rtspReply(out, writeLock, "454 Session Not Found", cseq, "", "");
                            break;
                        }
                        rtspReply(out, writeLock, "200 OK", cseq, "Session: " + session + "\r\n", "");
                        if (sender[0] == null) {
                            sender[0] = new Thread(() -> tone(out, writeLock), "facial-stand-in-rtp");
                            sender[0].setDaemon(true);
                            sender[0].start();
                        }
                        break;
                    case "TEARDOWN":
                        if (sender[0] != null) sender[0].interrupt();
                        rtspReply(out, writeLock, "200 OK", cseq, "Session: " + session + "\r\n", "");
                        return;
                    default:
                        rtspReply(out, writeLock, "501 Not Implemented", cseq, "", "");
                }
            }
        } catch (IOException closed) {
            // The app closed the connection.
        } finally {
            if (sender[0] != null) sender[0].interrupt();
        }
    }

    /** Sends a 440 Hz tone as L16/8000 mono RTP packets of 20 ms over the interleaved channel 0. */
    private static void tone(OutputStream out, Object writeLock) {
        int sequence = 0;
        long timestamp = 0;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                byte[] packet = new byte[12 + 320];
                packet[0] = (byte) 0x80;
                packet[1] = 97;
                packet[2] = (byte) (sequence >> 8);
                packet[3] = (byte) sequence;
                for (int i = 0; i < 4; i++) packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
                packet[8] = 0x12; packet[9] = 0x34; packet[10] = 0x56; packet[11] = 0x78;
                for (int i = 0; i < 160; i++) {
                    // The samples are a fixed synthetic sine, not sound captured by the device.
                    short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (timestamp + i) / 8000.0));
                    packet[12 + 2 * i] = (byte) (sample >> 8);
                    packet[13 + 2 * i] = (byte) sample;
                }
                synchronized (writeLock) {
                    out.write(new byte[]{'$', 0, (byte) (packet.length >> 8), (byte) packet.length});
                    out.write(packet);
                    out.flush();
                }
                sequence = (sequence + 1) & 0xffff;
                timestamp += 160;
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException stopped) {
            // TEARDOWN or a closed connection ends the stream.
        }
    }

    private static void rtspReply(OutputStream out, Object writeLock, String status, String cseq, String headers, String body)
            throws IOException {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        String head = "RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + headers
                + (content.length > 0 ? "Content-Length: " + content.length + "\r\n" : "") + "\r\n";
        synchronized (writeLock) {
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
        }
    }

    private static String rtspLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int value;
        while ((value = in.read()) != '\n') {
            if (value < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            if (value != '\r') line.write(value);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}

/*
 * Talks to an access-control device with face records over its HTTP CGI endpoints. It reads the
 * software version, looks users up, registers a user and face photo in checked steps, and captures
 * a card tag from a long-lived event stream. Plain calls go through request(), which sends first
 * without credentials, answers a 401 with a Digest header built by authorization(), and caps the
 * response size. readTag() attaches to the event stream, can fire a capture command on a helper
 * thread, and scans bytes until a tag is extracted or a deadline passes. Capture carries the state
 * that the reader thread, the deadline timer, the command thread and a cancelling caller share.
 */
package br.com.selvevel.facial;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class LocalClient {
    /**
     * State for one tag capture. Volatile fields are written by the deadline timer, the command
     * thread or a cancelling caller and read by the reader thread. The plain counters and strings
     * are updated only from readTag's thread, through inspect() and the reconnect count.
     */
    public static final class Capture {
        private volatile boolean cancelled;

        /**
         * Set only by readTag's deadline task; once true, loops stop and any tag found is no
         * longer returned.
         */
        private volatile boolean expired;
        /**
         * Holds at most 16 lines, because inspect() drops the oldest before adding when the list
         * is full.
         */
        private final List<String> eventHistory = new ArrayList<>();
        private volatile String stage = "Iniciando conexão";
        private int events = 0;
        private int reconnects;
        private String lastMethod = "não recebido";
        private boolean sawCard = false;
        private String lastCode = "nenhum";
        private String fields = "nenhum";
        /**
         * Total time allowed for a capture; readTag also derives the read timeouts of both
         * connections from it.
         */
        private final long waitMillis;
        /**
         * Current event-stream connection, published so cancel() and the deadline task can
         * disconnect it and unblock a read waiting in another thread.
         */
        private volatile HttpURLConnection connection;
        /**
         * Connection of the remote capture command, published by request() for the same reason as
         * connection.
         */
        private volatile HttpURLConnection commandConnection;
        /**
         * Written by the command thread only when the capture command fails while the capture is
         * still active; readTag then refuses every tag and reports this failure first.
         */
        private volatile Exception commandFailure;


        /** Aguarda até 35 segundos por uma TAG válida. */
        public Capture() { this(35000L); }

        /**
         * Package-private so a shorter wait can be chosen than the public default.
         */
        Capture(long waitMillis) { this.waitMillis = waitMillis; }

        public String progress() { return stage; }
        /**
         * Diagnostic text appended to readTag's failure message; for CardNo it records only
         * whether the field came and its JSON type, never its value.
         */
        String report() {
            return "Etapa: " + stage + "\nEventos recebidos: " + events +
                "\nÚltimo método: " + lastMethod + "\nCampo de cartão recebido: " + (sawCard ? "sim" : "não") +
                "\nReconexões: " + reconnects + "\nÚltimo evento: " + lastCode + "\nCampos recebidos: " + fields +
                "\nSequência (tipos e campos, sem códigos):\n" + String.join("\n", eventHistory);
        }
        /**
         * Finds the last "Code=" and takes the text up to the next ';' as the event code, then
         * parses the first JSON value after "data=". Example:
         * "Code=AccessControl;action=Pulse;data={"Method":1,"CardNo":"x"}" gives lastCode
         * "AccessControl", action "Pulse", fields "Method, CardNo", lastMethod "1" and sawCard
         * true. Input without "Code=" and ';' changes nothing.
         */
        void inspect(String text) {
            int start = text.lastIndexOf("Code=");
            if (start < 0) return;
            int end = text.indexOf(';', start);
            if (end < 0) return;
            // lastCode is updated even when no usable data follows, so report() shows the last
            // code seen.
            lastCode = text.substring(start + 5, end);
            int jsonStart = text.indexOf("data=", start);
            if (jsonStart < 0) return;
            try {
                Object data = new JSONTokener(text.substring(jsonStart + 5).trim()).nextValue();
                // A data value that is not an object is not counted as an event.
                if (!(data instanceof JSONObject)) return;
                JSONObject object = (JSONObject) data;
                ++events;
                List<String> names = new ArrayList<>();
                // Keeps at most 20 key names, so a large object cannot grow the report without
                // bound.
                for (Iterator<String> keys = object.keys(); keys.hasNext() && names.size() < 20;) names.add(keys.next());
                fields = String.join(", ", names);
                // optInt yields -1 when Method is missing or not numeric, so the report shows -1
                // rather than failing.
                lastMethod = Integer.toString(object.optInt("Method", -1));
                // Sticky: once any event carried a non-empty CardNo, later events cannot reset it.
                sawCard = sawCard || !object.optString("CardNo", "").isEmpty();
                if (eventHistory.size() == 16) eventHistory.remove(0);
                int actionStart = text.indexOf("action=", start);
                int actionEnd = actionStart < 0 ? -1 : text.indexOf(';', actionStart);
                // Only letters of the action are kept, others become '?'; without an "action="
                // followed by ';' the action is "?".
                String action = actionEnd < 0 ? "?" : text.substring(actionStart + 7, actionEnd).replaceAll("[^A-Za-z]", "?");
                Object cardNo = object.opt("CardNo");
                // Classifies CardNo by its JSON type: missing, null, text, number or other, so the
                // history never holds the card value.
                String cardType = cardNo == null ? "ausente" : cardNo == JSONObject.NULL ? "nulo" :
                    cardNo instanceof String ? "texto" : cardNo instanceof Number ? "número" : "outro";
                // The event code is reduced to letters, digits and '_' and cut to at most 64
                // characters before it is stored.
                eventHistory.add(events + ". " + lastCode.replaceAll("[^A-Za-z0-9_]", "?").substring(0, Math.min(64, lastCode.length())) + " / " + action + " [" + fields + "] CardNo: " + cardType);
            } catch (Exception ignored) { }
        }

        public boolean isCancelled() { return cancelled; }
        /**
         * Sets the flag first, then disconnects both connections so threads blocked on them fail
         * at once. Each field is read into a local so a concurrent reset to null between the check
         * and the call does no harm.
         */
        public void cancel() { cancelled = true; HttpURLConnection active = connection; if (active != null) active.disconnect(); HttpURLConnection command = commandConnection; if (command != null) command.disconnect(); }
    }

    /**
     * When set, request() returns this result directly and skips connecting, authentication,
     * status checks and the size limit.
     */
    interface Transport { String call(String method, String path, String body) throws Exception; }
    /**
     * Alternative opener for the event stream; when absent, eventOpen() uses open() with GET and
     * no body.
     */
    interface EventFactory { HttpURLConnection open(String path, String authorization) throws Exception; }
    /**
     * base is the origin that every request path is appended to.
     */
    private final String base, user, password;
    private EventFactory eventFactory;
    private HttpURLConnection eventOpen(String path, String authorization) throws Exception {
        return eventFactory == null ? open("GET", path, authorization, null) : eventFactory.open(path, authorization);
    }

    private Transport transport;

    /**
     * Package-private constructors that inject the Transport and EventFactory in place of real
     * connections.
     */
    LocalClient(String base, String user, String password, EventFactory eventFactory) { this(base, user, password); this.eventFactory = eventFactory; }
    LocalClient(String base, String user, String password, Transport transport, EventFactory eventFactory) { this(base, user, password, transport); this.eventFactory = eventFactory; }

    LocalClient(String base, String user, String password, Transport transport) { this(base, user, password); this.transport = transport; }

    /**
     * Parses the address with "80" as the default port before the endpoint constructor checks the
     * credentials.
     */
    public LocalClient(String address, String user, String password) {
        this(DeviceEndpoint.parse(address, "80", false, false), user, password);
    }

    LocalClient(DeviceEndpoint endpoint, String user, String password) {
        // The user is trimmed before the check and before it is stored; the password is kept
        // exactly as given, so only an empty one is refused.
        if (user.trim().isEmpty() || password.isEmpty()) throw new IllegalArgumentException("Preencha usuário e senha do facial.");
        this.base = endpoint.origin; this.user = user.trim(); this.password = password;
    }
    String origin() { return base; }
    String host() { return URI.create(base).getHost(); }

    /**
     * Parses the key=value response and requires a non-blank "version" entry, so a page that
     * answers 200 with other content still fails.
     */
    public String version() throws Exception {
        String version = values(get("/cgi-bin/magicBox.cgi?action=getSoftwareVersion")).get("version");
        if (version == null || version.trim().isEmpty()) throw new IOException("O facial respondeu, mas não retornou a versão esperada da API CGI.");
        return version;
    }

    public String findUser(String id) throws Exception {
        // Allowing only 1 to 30 digits also keeps the ID from adding other parameters to the query
        // string.
        if (!id.matches("[0-9]{1,30}")) throw new IllegalArgumentException("Informe o ID numérico do usuário.");
        Map<String, String> data = values(get("/cgi-bin/AccessUser.cgi?action=list&UserIDList%5B0%5D=" + id));
        if (!data.containsKey("Users[0].UserID")) throw new IOException("Consulta sem usuário reconhecido. ID ausente ou resposta de API não compatível.");
        StringBuilder out = new StringBuilder();
        // Copies only these five fields, in this order and only when present, e.g. "UserID:
        // 7\nUserStatus: 0\n".
        for (String key : new String[]{"UserID", "UserName", "UserStatus", "ValidFrom", "ValidTo"}) {
            String value = data.get("Users[0]." + key);
            if (value != null) out.append(key).append(": ").append(value).append('\n');
        }
        return out.toString();
    }

    /**
     * Splits the body on LF or CRLF, then each line at its first '=' with both sides trimmed.
     * "a=b=c" gives key "a" with value "b=c"; lines without '=' or starting with it are skipped. A
     * repeated key keeps its first position but takes the last value.
     */
    public static Map<String, String> values(String body) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String line : body.split("\\r?\\n")) {
            int separator = line.indexOf('=');
            if (separator > 0) result.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
        }
        return result;
    }
    private String get(String path) throws Exception { return request("GET", path, null); }

    String request(String method, String path, String jsonBody) throws Exception {
        return request(method, path, jsonBody, null);
    }

    /**
     * With a capture given, the connection is published and gets a longer timeout so the capture
     * can cancel it; that capture command is the only caller that passes one.
     */
    private String request(String method, String path, String jsonBody, Capture activeCapture) throws Exception {
        if (transport != null) return transport.call(method, path, jsonBody);
        // Sent without credentials first, because the Digest header needs the nonce from the
        // device's 401 challenge.
        HttpURLConnection connection = open(method, path, null, jsonBody);
        if (activeCapture != null) {
            activeCapture.commandConnection = connection;
            // Read timeout is the capture wait plus 5 s, capped at Integer.MAX_VALUE; e.g. a 35000
            // ms wait gives 40000 ms.
            connection.setReadTimeout((int) Math.min(Integer.MAX_VALUE, activeCapture.waitMillis + 5000L));
            // Checked after publishing the connection, so a cancel or expiry that came just before
            // publication still stops the request.
            if (activeCapture.cancelled || activeCapture.expired) { connection.disconnect(); throw new InterruptedIOException("Captura encerrada."); }
        }
        try {
            int status = connection.getResponseCode();
            if (status == 401) {
                String challenge = connection.getHeaderField("WWW-Authenticate");
                connection.disconnect();
                // Opens a second connection with a Digest header for this method and path and a
                // random 32-character hex cnonce; open() sends any JSON body again.
                connection = open(method, path, authorization(challenge, user, password, method, path, UUID.randomUUID().toString().replace("-", "")), jsonBody);
                if (activeCapture != null) { activeCapture.commandConnection = connection;
                    connection.setReadTimeout((int) Math.min(Integer.MAX_VALUE, activeCapture.waitMillis + 5000L));
                    if (activeCapture.cancelled || activeCapture.expired) { connection.disconnect(); throw new InterruptedIOException("Captura encerrada."); } }
                status = connection.getResponseCode();
            }
            // A 401 or 403 after the authenticated retry means the credentials or permissions were
            // refused.
            if (status == 401 || status == 403) throw new IOException("Acesso recusado. Confira usuário, senha e permissões da API.");
            // Every other status but 200 is an error; redirects land here too because open() does
            // not follow them.
            if (status != 200) throw new IOException("O facial retornou HTTP " + status + " (" + path + ").");

            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so the buffer never holds more than 1,572,864 bytes
                    // (1.5 MiB).
                    if (output.size() + read > 1_572_864)
                        throw new IOException("Resposta maior que o esperado.");
                    output.write(buffer, 0, read);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (SocketTimeoutException error) {
            throw new IOException("Tempo de resposta esgotado. Confira rede e IP. Se houve envio, confirme o ID antes de repetir.");
        } finally { connection.disconnect(); }
    }

    /**
     * Builds a connection with a 5 s connect timeout, a 20 s default read timeout, no redirects
     * and no keep-alive. With a body, the body is written here in fixed-length mode, so the
     * request goes out before the caller reads the status; without one, nothing is sent until
     * getResponseCode().
     */
    private HttpURLConnection open(String method, String path, String authorization, String jsonBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Connection", "close");
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "text/plain, application/json");
        if (authorization != null) connection.setRequestProperty("Authorization", authorization);
        if (jsonBody != null) {
            byte[] body = jsonBody.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            catch (IOException error) { connection.disconnect(); throw error; }
        }
        return connection;
    }

    /** Aguarda a próxima TAG lida pelo facial no fluxo de eventos de controle de acesso. */
    public String readNextTag(Capture activeCapture, Runnable started) throws Exception {
        return readTag(activeCapture, started, false);
    }

    /** Solicita ao facial a captura da TAG e aguarda o código no fluxo de eventos. */
    public String readRemoteTag(Capture activeCapture, Runnable started) throws Exception {
        return readTag(activeCapture, started, true);
    }

    /**
     * Opens the event stream, up to three times in local mode and once in remote mode, then reads
     * byte by byte until an extracted tag is accepted or the capture ends. In remote mode the
     * capture command runs on a helper thread after the stream is open, so the event with the tag
     * cannot arrive before anyone is listening. Every exit path goes through the finally, which
     * stops the timer and the helper thread and closes both connections.
     */
    private String readTag(Capture activeCapture, Runnable started, boolean remoteMethod) throws Exception {
        // A daemon thread, so a command still blocked on the network does not keep the JVM alive;
        // it is shut down in the finally.
        ExecutorService commandExecutor = Executors.newSingleThreadExecutor(work -> {
            Thread thread = new Thread(work, "ats-tag-command");
            thread.setDaemon(true); return thread;
        });
        // Remote mode subscribes to all event codes, local mode only to AccessControl; both ask
        // for a heartbeat every 5 seconds.
        String eventPath = remoteMethod
            ? "/cgi-bin/eventManager.cgi?action=attach&codes=%5BAll%5D&heartbeat=5"
            : "/cgi-bin/eventManager.cgi?action=attach&codes=%5BAccessControl%5D&heartbeat=5";
        // nanoTime deadline checked inside the read loop; the scheduled task below covers a read
        // that is blocked.
        long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(activeCapture.waitMillis);
        ScheduledExecutorService deadlineExecutor = Executors.newSingleThreadScheduledExecutor(work -> {
            Thread thread = new Thread(work, "ats-tag-deadline"); thread.setDaemon(true); return thread; });
        // Fires after waitMillis: marks the capture expired and disconnects both connections, so
        // blocked reads throw and the loops end.
        ScheduledFuture<?> deadline = deadlineExecutor.schedule(() -> {
            activeCapture.expired = true; HttpURLConnection current = activeCapture.connection;
            if (current != null) current.disconnect();
            HttpURLConnection command = activeCapture.commandConnection;
            if (command != null) command.disconnect();
        }, activeCapture.waitMillis, TimeUnit.MILLISECONDS);
        try {
            IOException lastException = null;
            // One attempt in remote mode, so the capture command is sent at most once per call.
            int maxAttempts = remoteMethod ? 1 : 3;
            for (int attempt = 0; attempt < maxAttempts; attempt++) {
                if (activeCapture.expired || activeCapture.cancelled) break;
                HttpURLConnection current = null;
                try {
                    // A thread interrupt is treated as a cancel, which also closes any open
                    // connection.
                    if (Thread.currentThread().isInterrupted()) activeCapture.cancel();
                    if (activeCapture.cancelled) break;
                    activeCapture.stage = attempt == 0 ? "Conectando ao fluxo de eventos" : "Restabelecendo fluxo de eventos";
                    current = eventOpen(eventPath, null);
                    activeCapture.connection = current;
                    // At least 45 s, otherwise wait plus 10 s; a 35000 ms wait gives 45000 ms.
                    // This exceeds the deadline, so a timeout normally means the device stopped
                    // sending.
                    current.setReadTimeout((int) Math.min(Integer.MAX_VALUE,
                        Math.max(45_000L, activeCapture.waitMillis + 10_000L)));
                    if (activeCapture.expired || activeCapture.cancelled) break;
                    if (current.getResponseCode() == 401) {
                        activeCapture.stage = "Autenticando no fluxo de eventos";
                        String challenge = current.getHeaderField("WWW-Authenticate");
                        current.disconnect();
                        // Uses the overload that signs as GET with eventPath as the URI, matching
                        // eventOpen's request.
                        current = eventOpen(eventPath, authorization(challenge, user, password, eventPath,
                            UUID.randomUUID().toString().replace("-", "")));
                        activeCapture.connection = current;
                        current.setReadTimeout((int) Math.min(Integer.MAX_VALUE,
                            Math.max(45_000L, activeCapture.waitMillis + 10_000L)));
                    }
                    if (activeCapture.expired || activeCapture.cancelled) break;
                    int status = current.getResponseCode();
                    // EventStatusException is rethrown without another attempt, unlike other
                    // IOExceptions.
                    if (status != 200) throw new EventStatusException("O facial não permitiu acompanhar a leitura da TAG. HTTP " + status + ".");
                    activeCapture.stage = "Fluxo de eventos conectado";
                    try (InputStream events = new BufferedInputStream(current.getInputStream())) {
                    if (remoteMethod) {
                        if (activeCapture.cancelled || activeCapture.expired) break;
                        HttpURLConnection watched = current;
                        commandExecutor.execute(() -> {
                            try {
                                if (activeCapture.cancelled || activeCapture.expired) return;
                                activeCapture.stage = "Solicitando captura no facial";
                                started.run();
                                // The capture is passed on so this request's connection is
                                // published and can be disconnected by cancel() or the deadline.
                                requireOk(request("GET", "/cgi-bin/accessControl.cgi?action=captureCmd&type=2&heartbeat=5&timeout=60", null, activeCapture), "o comando de captura da TAG");
                                activeCapture.stage = "Comando aceito; aguardando evento com o código da TAG";
                            } catch (Exception error) {
                                // Se o prazo já encerrou, o erro decorre da interrupção esperada.
                                // Somente marca falha enquanto o evento ainda aguardava a TAG.
                                if (!activeCapture.cancelled && !activeCapture.expired) {
                                    // Records the failure and then closes the event stream, so the
                                    // reader's blocked read ends; the recorded failure also blocks
                                    // any tag that is still parsed.
                                    activeCapture.commandFailure = error;
                                    watched.disconnect();
                                }
                            }
                        });
                    } else {
                        activeCapture.stage = "HTTP 200 — aguardando aproximação da TAG";
                        // In local mode the callback runs on the reader thread once the stream
                        // answers 200; in remote mode it runs on the command thread.
                        started.run();
                    }

                    // Buffers the current event; above 65,536 bytes the capture fails without
                    // retry.
                    ByteArrayOutputStream event = new ByteArrayOutputStream();
                    while (System.nanoTime() < deadlineNanos && !activeCapture.expired && !activeCapture.cancelled) {
                        int next = events.read();
                        if (next < 0) throw new EOFException("O facial encerrou o fluxo de eventos.");
                        event.write(next);
                        if (event.size() > 65_536) throw new EventStatusException("Evento recebido maior que o limite esperado.");
                        // Every '}' or newline is a possible event end, so the whole buffer so far
                        // is tried again at each one.
                        if (next == '}' || next == '\n') {
                            String raw = new String(event.toByteArray(), StandardCharsets.UTF_8);
                            // Diagnostics are gathered only for buffers that CardEvent.complete
                            // accepts.
                            if (CardEvent.complete(raw)) activeCapture.inspect(raw);
                            String tag = remoteMethod ? RemoteCardEvent.extract(raw) : CardEvent.extract(raw);
                            // A tag is returned only while the capture is active and no command
                            // failure is recorded.
                            if (tag != null && activeCapture.commandFailure == null && !activeCapture.cancelled && !activeCapture.expired) {
                                activeCapture.stage = "TAG lida";
                                return tag;
                            }
                            // The buffer is cleared when the event is complete, or at a newline
                            // when it holds no event code yet. A header or heartbeat line is
                            // dropped at its end, while an event whose code line was seen keeps
                            // growing until complete.
                            if (CardEvent.complete(raw) || (next == '\n' && raw.lastIndexOf(remoteMethod ? "Code=" : "Code=AccessControl;") < 0)) event.reset();
                        }
                    }
                    }
                } catch (EventStatusException error) {
                    throw error;
                } catch (IOException error) {
                    // The error is kept for the final message, and the loop moves on to the next
                    // attempt.
                    lastException = error;
                    // Counts a reconnect only when another attempt will follow and the capture is
                    // still active.
                    if (!activeCapture.expired && !activeCapture.cancelled && attempt + 1 < maxAttempts) activeCapture.reconnects++;
                } finally {
                    if (current != null) current.disconnect();
                    // Cleared so cancel() and the deadline task do not act on a connection that is
                    // already closed.
                    activeCapture.connection = null;
                }
            }
            // A command failure outranks cancellation and expiry, because it explains why no tag
            // came.
            if (activeCapture.commandFailure != null) throw new IOException("O facial não confirmou o início da captura. " + activeCapture.commandFailure.getMessage() + "\nA captura CGI é documentada para firmware 20260716 ou superior. A leitura pela página web pode usar outro comando em versões anteriores. Nenhuma TAG foi vinculada.");
            if (activeCapture.cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Leitura cancelada. Nenhuma TAG foi vinculada.");
            String message = activeCapture.expired ? "Prazo de leitura encerrado sem receber uma TAG."
                : remoteMethod ? "O fluxo de eventos terminou antes de o app aceitar um código de TAG."
                : "A conexão de eventos foi encerrada após as tentativas de reconexão.";
            // A read timeout without expiry means the stream went silent before the deadline, so
            // this message replaces the generic one.
            if (lastException instanceof SocketTimeoutException && !activeCapture.expired) message = "O facial não manteve o fluxo de eventos ativo.";
            throw new IOException(message + "\nAproxime a TAG somente quando aparecer a mensagem de leitura pronta.\n\n" + activeCapture.report());
        } finally {
            // Runs on success too: cancels the timer, interrupts the helper threads and closes
            // both connections, so nothing outlives the call.
            deadline.cancel(false); deadlineExecutor.shutdownNow(); commandExecutor.shutdownNow();
            HttpURLConnection command = activeCapture.commandConnection;
            if (command != null) command.disconnect();
            HttpURLConnection current = activeCapture.connection;
            activeCapture.connection = null;
            if (current != null) current.disconnect();
        }
    }

    /** Valida localmente os três dados antes de alterar o facial. */
    public static void validateRegistration(String id, String name, byte[] jpeg) {
        // ID must be 1 to 10 digits, not zero and without leading zeros: "0" and "007" fail, "42"
        // passes. Ten digits always fit in a long, so parsing cannot overflow.
        if (!id.matches("[0-9]{1,10}") || Long.parseLong(id) == 0 || (id.length() > 1 && id.startsWith("0")))
            throw new IllegalArgumentException("Use um ID de 1 a 10 dígitos, maior que zero e sem zeros à esquerda.");
        // At least 3 characters after trimming, and at most 64 bytes of UTF-8 for the untrimmed
        // name.
        if (name.trim().length() < 3 || name.getBytes(StandardCharsets.UTF_8).length > 64)
            throw new IllegalArgumentException("Informe nome com pelo menos 3 letras e até 64 bytes.");
        // Between 4 and 150,000 bytes and starting with the JPEG start-of-image marker 0xFF 0xD8.
        if (jpeg == null || jpeg.length < 4 || jpeg.length > 150_000 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8)
            throw new IllegalArgumentException("Selecione uma foto JPEG válida de até 150 KB.");
    }

    /**
     * Builds one user with fixed type, status, authority, door and time section. registerPeriod
     * replaces the two validity strings by exact text, so they must stay as written.
     */
    static String userPayload(String id, String name) {
        return "{\"UserList\":[{\"UserID\":" + json(id) +
            ",\"UserName\":" + json(name.trim()) +
            ",\"UserType\":0,\"UserStatus\":0,\"Authority\":2,\"IsFirstEnter\":false," +
            "\"Doors\":[0],\"TimeSections\":[255],\"ValidFrom\":\"2020-01-01 00:00:00\",\"ValidTo\":\"2037-12-31 23:59:59\"}]}";
    }

    /**
     * Sends the Base64 text of the whole JPEG as the only element of PhotoData.
     */
    static String facePayload(String id, byte[] jpeg) {
        return "{\"FaceList\":[{\"UserID\":" + json(id) + ",\"PhotoData\":[" +
            json(Base64.getEncoder().encodeToString(jpeg)) + "]}]}";
    }

    static String json(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    /**
     * Tries a JSON "name": digits match first, then a key=value line. name goes into the regex
     * unescaped, so callers pass plain words such as "Token".
     */
    private static long number(String body, String name) throws IOException {
        // Aceita o valor em JSON ou no formato chave=valor; sem ele, nenhum cadastro é enviado.
        Matcher structured = Pattern.compile(
            "\"" + name + "\"\\s*:\\s*([0-9]+)").matcher(body);
        if (structured.find()) return Long.parseLong(structured.group(1));
        String value = values(body).get(name);
        if (value == null || !value.matches("[0-9]+"))
            throw new IOException("O facial não retornou " + name + " na consulta preventiva. Nenhum cadastro foi enviado.");
        return Long.parseLong(value);
    }

    /**
     * Opens a search by ID, reads its token, and reports whether Total is above zero. The finally
     * always closes the search with that token, even if Total cannot be read; a missing token
     * fails before any search is left open.
     */
    private boolean exists(String id) throws Exception {
        String body = get("/cgi-bin/AccessUser.cgi?action=startFind&Condition.UserID=" + id);
        long token = number(body, "Token");
        try { return number(body, "Total") > 0; }
        finally { get("/cgi-bin/AccessUser.cgi?action=stopFind&Token=" + token); }
    }

    /**
     * Rereads the user and requires an exact match of the ID and the trimmed name.
     */
    private void ensureIdentity(String id, String name) throws Exception {
        Map<String, String> data = values(get("/cgi-bin/AccessUser.cgi?action=list&UserIDList%5B0%5D=" + id));
        if (!id.equals(data.get("Users[0].UserID")) || !name.trim().equals(data.get("Users[0].UserName")))
            throw new IOException("A releitura não confirmou o ID e nome enviados. Verifique o cadastro na interface do facial.");
    }

    /**
     * Anything but "OK" after trimming fails. An error or code value is quoted when present, e.g.
     * "ErrorCode=12" adds " Código: 12.".
     */
    static void requireOk(String response, String action) throws IOException {
        if (!"OK".equals(response.trim())) {
            Matcher code = Pattern.compile(
                "(?i)(?:errorcode|code)\\s*[=:]\\s*([0-9A-Fa-fx-]{1,20})").matcher(response);
            String detail = code.find() ? " Código: " + code.group(1) + "." : "";
            throw new IOException("O facial não confirmou " + action + " com OK." + detail);
        }
    }

    public String register(String id, String name, byte[] jpeg) throws Exception {
        return registerPeriod(id, name, jpeg, null, null);
    }

    public String registerVisit(String id, String name, byte[] jpeg, String start, String end) throws Exception {
        // The visit period is validated before any request reaches the device.
        VisitRules.period(start, end);
        return registerPeriod(id, name, jpeg, start, end);
    }

    /**
     * Steps run in order and each stops the rest: check that the ID is free, insert the user,
     * reread the identity, for visits check the stored validity, send the face, then verify it.
     * Each error message states which steps the device confirmed, so the operator knows what to
     * check before trying again.
     */
    private String registerPeriod(String id, String name, byte[] jpeg, String start, String end)
            throws Exception {
        validateRegistration(id, name, jpeg);
        // Checked before the insert, so an existing ID is never overwritten.
        if (exists(id)) throw new IOException("ID " + id + " já existe. Use outro ID para novo cadastro; nenhum dado foi alterado.");
        try {
            requireOk(request("POST", "/cgi-bin/AccessUser.cgi?action=insertMulti",
                start == null ? userPayload(id, name)
                : userPayload(id, name).replace("2020-01-01 00:00:00", start).replace("2037-12-31 23:59:59", end)), "os dados do usuário");
        } catch (Exception error) {
            // The device may still have stored the user, so the message asks the operator to look
            // up the ID first.
            throw new IOException("Envio dos dados sem confirmação. Consulte o ID " + id + " antes de repetir. " + error.getMessage());
        }
        try { ensureIdentity(id, name); } catch (Exception error) {
            throw new IOException("Dados aceitos, mas releitura não confirmada. Consulte o ID " + id + ". " + error.getMessage());
        }
        if (start != null) {
            // The stored validity must equal the strings sent; otherwise the user is set to status
            // 1 and the face is not sent.
            Map<String, String> registered = values(get("/cgi-bin/AccessUser.cgi?action=list&UserIDList%5B0%5D=" + id));
            if (!start.equals(registered.get("Users[0].ValidFrom")) || !end.equals(registered.get("Users[0].ValidTo"))) {
                String notice = "";
                try {
                    requireOk(request("POST", "/cgi-bin/AccessUser.cgi?action=updateMulti",
                        "{\"UserList\":[{\"UserID\":" + json(id) + ",\"UserStatus\":1}]}"), "o bloqueio preventivo");
                    notice = " Bloqueio preventivo solicitado.";
                } catch (Exception ignored) { }
                throw new IOException("A validade da visita não foi confirmada. Foto não enviada. Consulte o ID " + id + " no facial antes de repetir." + notice);
            }
        }
        try { requireOk(request("POST", "/cgi-bin/AccessFace.cgi?action=insertMulti", facePayload(id, jpeg)), "a foto"); }
        catch (Exception error) { throw new IOException("Dados do ID " + id + " confirmados; foto não confirmada. Use Verificar/enviar foto com o mesmo ID e nome. " + error.getMessage()); }
        return verifyFace(id, name);
    }

    /**
     * Resumes a registration whose user data already exist: the identity must match, and an
     * existing face is left as is rather than replaced.
     */
    public String resumePhoto(String id, String name, byte[] jpeg) throws Exception {
        validateRegistration(id, name, jpeg);
        ensureIdentity(id, name);
        if (facePresent(id))
            return "Já existe face no ID " + id + ". Nenhuma foto foi substituída. Teste o reconhecimento na bancada.";
        requireOk(request("POST", "/cgi-bin/AccessFace.cgi?action=insertMulti", facePayload(id, jpeg)), "a foto");
        return verifyFace(id, name);
    }

    /**
     * Final check after a face upload; any failure is reworded so the caller knows the upload
     * itself was accepted.
     */
    private String verifyFace(String id, String name) throws Exception {
        try {
            ensureIdentity(id, name);
            if (!facePresent(id)) throw new IOException("A consulta não retornou a face cadastrada.");
            return "Cadastro confirmado no facial.\nID: " + id + "\nNome: " + name.trim() +
                "\nFoto: presente na releitura.\nAgora apresente o rosto ao equipamento para testar o reconhecimento.";
        } catch (Exception error) {
            throw new IOException("Envio aceito, mas confirmação final incompleta. Consulte o ID " + id + " e use Verificar/enviar foto. " + error.getMessage());
        }
    }

    /**
     * Returns false when the first entry's UserID is not this ID but the response has content, and
     * fails when it parsed to nothing. For a match it is true only if a PhotoData or FaceData
     * entry has more than 4 characters left after removing quotes and commas, so "[]" counts as
     * absent.
     */
    private boolean facePresent(String id) throws Exception {
        Map<String, String> data = values(get("/cgi-bin/AccessFace.cgi?action=list&UserIDList%5B0%5D=" + id));
        if (!id.equals(data.get("FaceDataList[0].UserID"))) {
            if (data.isEmpty()) throw new IOException("Resposta de consulta da face não reconhecida. Verifique na interface do facial.");
            return false;
        }
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if ((entry.getKey().startsWith("FaceDataList[0].PhotoData[") || entry.getKey().startsWith("FaceDataList[0].FaceData["))
                && entry.getValue().replace("\"", "").replace(",", "").trim().length() > 4) return true;
        }
        return false;
    }

    /**
     * Overload that signs as GET.
     */
    public static String authorization(String challenge, String user, String password, String uri, String cnonce)
            throws Exception { return authorization(challenge, user, password, "GET", uri, cnonce); }

    public static String authorization(String challenge, String user, String password, String method, String uri, String cnonce)
            throws Exception { return authorization(challenge, user, password, method, uri, cnonce, 1); }

    /**
     * Builds an HTTP Digest Authorization header from a challenge. HA1 = MD5(user:realm:password),
     * and for MD5-sess it is hashed again with nonce and cnonce. HA2 = MD5(method:uri), and the
     * response is MD5(HA1:nonce:nc:cnonce:auth:HA2) when qop is offered, otherwise
     * MD5(HA1:nonce:HA2). The counter is 8 hex digits, so 1 gives "00000001".
     */
    static String authorization(String challenge, String user, String password, String method, String uri, String cnonce, int nonceCount)
            throws Exception {
        if (nonceCount < 1) throw new IOException("Contador Digest inválido.");
        String nc = String.format(Locale.ROOT, "%08x", nonceCount);
        // The "Digest " prefix is matched case-insensitively, and only the text after its 7
        // characters is parsed.
        if (challenge == null || !challenge.regionMatches(true, 0, "Digest ", 0, 7))
            throw new IOException("O facial não ofereceu autenticação Digest compatível.");
        Map<String, String> values = new HashMap<>();
        // Accepts quoted or bare parameter values; names are lower-cased and a repeated name keeps
        // its last value.
        Matcher matcher = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]+))")
            .matcher(challenge.substring(7));
        while (matcher.find()) values.put(matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));

        String realm = values.get("realm"), nonce = values.get("nonce"), algorithm = values.getOrDefault("algorithm", "MD5");
        if (realm == null || nonce == null) throw new IOException("Desafio Digest incompleto.");
        boolean md5Session = algorithm.equalsIgnoreCase("MD5-sess");
        if (!md5Session && !algorithm.equalsIgnoreCase("MD5"))
            throw new IOException("Algoritmo Digest ainda não suportado: " + algorithm);
        boolean useQop = values.containsKey("qop");
        // When qop is offered, "auth" must be among its comma-separated values; other modes are
        // refused.
        if (useQop && !Arrays.asList(values.get("qop").toLowerCase(Locale.ROOT).split("\\s*,\\s*")).contains("auth"))
            throw new IOException("Modo Digest não suportado.");

        String ha1 = md5(user + ":" + realm + ":" + password);
        if (md5Session) ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
        String ha2 = md5(method + ":" + uri);
        // The trailing colon lets the same concatenation serve both forms of the response.
        String qop = useQop ? nc + ":" + cnonce + ":auth:" : "";
        String response = md5(ha1 + ":" + nonce + ":" + qop + ha2);

        // The algorithm is sent back unquoted, spelled as the device gave it.
        String header = "Digest username=" + quote(user) + ", realm=" + quote(realm) + ", nonce=" + quote(nonce) +
            ", uri=" + quote(uri) + ", response=" + quote(response) + ", algorithm=" + algorithm;
        // cnonce is sent whenever it entered the hash, with qop or with MD5-sess.
        if (useQop) header += ", qop=auth, nc=" + nc + ", cnonce=" + quote(cnonce);
        else if (md5Session) header += ", cnonce=" + quote(cnonce);
        return values.containsKey("opaque") ? header + ", opaque=" + quote(values.get("opaque")) : header;
    }

    /**
     * Refuses CR and LF so a value cannot break the header line. Backslashes are escaped before
     * quotes, otherwise the backslashes added for quotes would be doubled.
     */
    private static String quote(String value) throws IOException {
        if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)
            throw new IOException("Campo de autenticação inválido.");
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lower-case hex digits.
     */
    private static String md5(String value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte item : hash) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }

    /**
     * Marks event-stream failures that readTag rethrows at once instead of retrying like other
     * IOExceptions.
     */
    private static final class EventStatusException extends IOException { EventStatusException(String message) { super(message); } }
}

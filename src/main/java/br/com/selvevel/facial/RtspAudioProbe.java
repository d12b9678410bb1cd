/*
 * Reports which audio tracks an RTSP stream announces. It sends DESCRIBE over a socket, answers
 * one 401 with Digest or Basic credentials, and turns the SDP body into Portuguese text. probe
 * owns the socket and maps I/O failures to user messages. describe performs the auth exchange
 * through a Transport, so it can run without a socket. read parses one response under size limits,
 * and summarize walks the SDP media sections. ProbeException marks messages meant to reach the
 * user unchanged.
 */
package br.com.selvevel.facial;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

// Consulta solo el estado anunciado por DESCRIBE.
final class RtspAudioProbe {
    /**
     * Each call sends one DESCRIBE, and sequence becomes its CSeq header.
     */
    interface Transport {
        Response describe(String target, String authorization, int sequence) throws Exception;
    }

    static String probe(DeviceEndpoint endpoint, int port, int stream, String user,
            String password) throws Exception {
        // The port check runs before the try, so whatever it throws propagates unchanged.
        LiveAccess.port(String.valueOf(port));
        if (stream != 0 && stream != 1) throw new IllegalArgumentException("Fluxo inválido.");
        String target = "rtsp://" + endpoint.host + ":" + port
                + "/cam/realmonitor?channel=1&subtype=" + stream;
        try (Socket socket = new Socket()) {
            // Connect waits at most 5 s and each read at most 6 s. Either timeout surfaces as
            // SocketTimeoutException, caught first below.
            socket.connect(new InetSocketAddress(endpoint.host, port), 5000);
            socket.setSoTimeout(6000);
            InputStream input = new BufferedInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();
            // Both DESCRIBE requests travel on this one connection, through streams captured by
            // the lambda.
            return describe(target, user.trim(), password,
                    (rtspTarget, authorization, sequence) -> exchange(
                            input, output, rtspTarget, authorization, sequence));
        } catch (SocketTimeoutException ex) {
            throw new IOException("O RTSP não respondeu ao diagnóstico no prazo. Confira a rede e a porta.");
        } catch (IOException ex) {
            // ProbeException is an IOException, so it must be rethrown here or its specific
            // message would be replaced. EOF and malformed-response errors from read are replaced
            // by the generic message.
            if (ex instanceof ProbeException) throw ex;
            throw new IOException("Não foi possível concluir a consulta RTSP. A leitura do diagnóstico falhou; "
                    + "isso não confirma ausência de áudio.");
        }
    }

    static String describe(String target, String user, String password,
            Transport transport) throws Exception {
        // The first attempt carries no credentials and uses CSeq 1.
        Response response = transport.describe(target, null, 1);
        if (response.code == 401) {
            String challenge = response.headers.get("www-authenticate");
            String authorization;
            // This is a case-insensitive check of the first 7 characters. read keeps a Digest
            // challenge over any other, so Digest wins when both are offered.
            if (challenge != null && challenge.regionMatches(true, 0, "Digest ", 0, 7)) {
                // The last argument is a fresh random UUID with dashes removed, giving 32 hex
                // characters.
                authorization = LocalClient.authorization(challenge, user, password,
                        "DESCRIBE", target, UUID.randomUUID().toString().replace("-", ""));
            } else if (challenge != null && challenge.regionMatches(true, 0, "Basic", 0, 5)) {
                String raw = user + ":" + password;
                authorization = "Basic " + Base64.getEncoder().encodeToString(
                        raw.getBytes(StandardCharsets.UTF_8));
            } else {
                throw new ProbeException("O RTSP não ofereceu autenticação compatível para o diagnóstico.");
            }
            // There is only one retry, with CSeq 2.
            response = transport.describe(target, authorization, 2);
        }
        // This covers a 403 on the first attempt or a rejection after the retry.
        if (response.code == 401 || response.code == 403) throw new ProbeException(
                "O facial recusou a autenticação deste diagnóstico (RTSP " + response.code
                + "). Se a imagem conecta, isso não comprova senha incorreta. "
                + "Ainda não foi possível consultar as faixas de áudio.");
        if (response.code != 200) throw new ProbeException("Consulta RTSP respondeu com status " + response.code + ".");
        // A missing Content-Type becomes "" and fails the SDP check.
        String contentType = response.headers.getOrDefault("content-type", "").toLowerCase(Locale.ROOT);
        if (!contentType.startsWith("application/sdp")) throw new ProbeException(
                "O facial não retornou uma descrição SDP reconhecida.");
        return summarize(response.body);
    }

    private static Response exchange(InputStream input, OutputStream output, String target,
            String authorization, int sequence) throws Exception {
        // The empty line at the end terminates the headers, and no body is sent.
        String request = "DESCRIBE " + target + " RTSP/1.0\r\n"
                + "CSeq: " + sequence + "\r\n"
                + "Accept: application/sdp\r\n"
                + "User-Agent: ATS-Facial-Diagnostico\r\n"
                + (authorization == null ? "" : "Authorization: " + authorization + "\r\n")
                + "\r\n";
        output.write(request.getBytes(StandardCharsets.UTF_8));
        output.flush();
        return read(input);
    }

    /**
     * The status line must be RTSP/1.0 or 1.1 with a 3-digit code: "RTSP/1.0 401 Unauthorized"
     * gives 401.
     */
    static Response read(InputStream input) throws IOException {
        String status = line(input);
        if (!status.matches("RTSP/1\\.[01] [0-9]{3}(?: .*)?")) {
            throw new IOException("Resposta RTSP inválida.");
        }
        int code = Integer.parseInt(status.split(" ")[1]);
        Map<String, String> headers = new HashMap<>();
        // The 16384 limit counts characters of the status line plus all headers, with line endings
        // excluded.
        int headerBytes = status.length();
        String lineText;
        while (!(lineText = line(input)).isEmpty()) {
            headerBytes += lineText.length();
            if (headerBytes > 16384) throw new IOException("Cabeçalho RTSP excedeu o limite.");
            int colon = lineText.indexOf(':');
            // A line without a colon, or with an empty name, is rejected.
            if (colon < 1) throw new IOException("Cabeçalho RTSP incompleto.");
            String key = lineText.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = lineText.substring(colon + 1).trim();
            // For repeated headers the first value wins, except that a later WWW-Authenticate
            // starting with "Digest " (case-sensitive) replaces an earlier one.
            if (!headers.containsKey(key) || (key.equals("www-authenticate")
                    && value.startsWith("Digest "))) {
                headers.put(key, value);
            }
        }
        int length;
        try {
            String lengthText = headers.get("content-length");
            // An absent length means no body. Lengths of 1 to 6 digits are parsed, and anything
            // else, such as "-5", becomes MAX_VALUE. Values above 65536 fail, so "999999" is
            // rejected.
            length = lengthText == null ? 0
                    : lengthText.matches("[0-9]{1,6}")
                            ? Integer.parseInt(lengthText) : Integer.MAX_VALUE;
            if (length > 65536) throw new Exception();
        } catch (Exception ex) {
            throw new IOException("Tamanho de resposta RTSP inválido.");
        }
        byte[] content = new byte[length];
        int offset = 0;
        // read may return fewer bytes than asked, so it loops until the declared length arrives.
        while (offset < length) {
            int read = input.read(content, offset, length - offset);
            if (read < 0) throw new IOException("Descrição RTSP incompleta.");
            offset += read;
        }
        return new Response(code, headers, new String(content, StandardCharsets.UTF_8));
    }

    /**
     * Reads up to LF and drops every CR, with a 4096-byte cap. EOF before LF throws EOFException.
     */
    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != '\n') {
            if (value < 0) throw new EOFException("Resposta RTSP incompleta.");
            if (bytes.size() >= 4096) throw new IOException("Linha RTSP excedeu o limite.");
            bytes.write(value);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8).replace("\r", "");
    }

    /**
     * The appended "m=end" line forces the last audio section to be emitted. payloads is non-null
     * only inside an m=audio section, so session-level a= lines are ignored.
     */
    static String summarize(String sdp) throws IOException {
        if (sdp.length() > 65536 || !sdp.trim().startsWith("v=0")) {
            throw new ProbeException("Descrição SDP inválida.");
        }
        List<String> audio = new ArrayList<>();
        int videos = 0;
        List<String> payloads = null;
        Map<String, String> rtpMap = null;
        String direction = "não informada";
        for (String raw : (sdp + "\nm=end\n").split("\\r?\\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                // A pending audio section is closed whenever any new m= line starts, and numbered
                // by its position.
                if (payloads != null) audio.add(audio(audio.size() + 1, payloads, rtpMap, direction));
                if (line.startsWith("m=video ")) videos++;
                if (line.startsWith("m=audio ")) {
                    // "m=audio 0 RTP/AVP 0 8" splits into audio, 0, RTP/AVP, 0, 8, and formats
                    // start at index 3, giving 0 and 8. Non-numeric formats are dropped.
                    String[] parts = line.substring(2).split("\\s+");
                    if (parts.length < 4) throw new ProbeException("Faixa de áudio SDP incompleta.");
                    payloads = new ArrayList<>();
                    for (int index = 3; index < parts.length; index++) {
                        if (parts[index].matches("[0-9]{1,3}")) payloads.add(parts[index]);
                    }
                    if (payloads.isEmpty()) throw new ProbeException("Faixa de áudio sem formato identificado.");
                    rtpMap = new HashMap<>();
                    direction = "não informada";
                } else {
                    payloads = null;
                    rtpMap = null;
                    direction = "não informada";
                }
            } else if (payloads != null && line.startsWith("a=rtpmap:")) {
                String[] parts = line.substring(9).split("\\s+", 2);
                // "a=rtpmap:97 MPEG4-GENERIC/16000/1" maps 97 to MPEG4-GENERIC/16000/1, and lines
                // that do not match this pattern are skipped.
                if (parts.length == 2 && parts[0].matches("[0-9]{1,3}")
                        && parts[1].matches("[A-Za-z0-9_.+-]{1,40}/[0-9]{1,7}(?:/[0-9]{1,3})?")) {
                    rtpMap.put(parts[0], parts[1]);
                }
            } else if (payloads != null && Arrays.asList(
                    "a=sendonly", "a=recvonly", "a=sendrecv", "a=inactive").contains(line)) {
                direction = line.substring(2);
            }
        }
        // Media lines other than audio and video, such as application, do not count toward this
        // check.
        if (videos == 0 && audio.isEmpty()) {
            throw new ProbeException("A descrição SDP não contém faixas de mídia reconhecidas.");
        }
        return "Vídeo anunciado: " + (videos > 0 ? "sim" : "não") + "\n\n"
                + (audio.isEmpty() ? "Este fluxo não anuncia faixa de áudio na descrição RTSP."
                : String.join("\n\n", audio))
                + "\n\nEste diagnóstico lê o anúncio do facial; não comprova que pacotes de áudio ou som chegaram ao celular.";
    }

    private static String audio(int number, List<String> payloads, Map<String, String> rtpMap,
            String direction) {
        List<String> encodings = new ArrayList<>();
        for (String payload : payloads) {
            String description = rtpMap.get(payload);
            // Without an rtpmap, payloads 0 and 8 get the static codec names, and others are
            // labelled unknown.
            if (description == null) description = payload.equals("0") ? "PCMU / G.711 μ-law, 8000 Hz"
                    : payload.equals("8") ? "PCMA / G.711 A-law, 8000 Hz"
                    : "Payload " + payload + " (codec não informado)";
            encodings.add(description);
        }
        return "Faixa de áudio " + number + ": "
                + String.join("; ", encodings) + "\nDireção: " + direction;
    }

    private static final class ProbeException extends IOException {
        ProbeException(String message) { super(message); }
    }

    /**
     * Header keys are lowercased, and only one value is kept per key.
     */
    static final class Response {
        final int code;
        final Map<String, String> headers;
        final String body;
        Response(int code, Map<String, String> headers, String body) {
            this.code = code;
            this.headers = headers;
            this.body = body;
        }
    }
}

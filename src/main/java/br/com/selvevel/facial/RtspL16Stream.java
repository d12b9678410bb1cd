/*
 * Plays one L16 (16-bit linear PCM) audio track from an RTSP URL with embedded credentials over a
 * TCP-interleaved session, handing decoded samples to a Sink. play runs the whole session: it
 * connects, sends DESCRIBE, picks an active L16 track from the SDP with track, and resolves
 * control URLs with control and aggregate. It then sends SETUP and PLAY, and loops over '$'-framed
 * packets whose RTP payloads decode turns into samples. Every request goes through request and
 * exchange, which share the CSeq counter, the auth challenge, the nonce count and the cnonce, so
 * they belong to the thread running play. close may run on another thread and ends the blocking
 * read.
 */
package br.com.selvevel.facial;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RtspL16Stream implements AutoCloseable {

  /**
   * Volatile so close, running on another thread, sees the socket that play creates.
   */
  private volatile Socket socket;
  /**
   * Checked before connecting, on each loop pass and by exchange, so no request goes out once it
   * is set.
   */
  private volatile boolean closed;
  private URI origin;
  private PushbackInputStream in;
  private OutputStream out;
  private int cseq;
  private String user;
  private String password;
  private String challenge;
  /**
   * Client nonce for Digest; request replaces it and resets nonceCount whenever the server sends a
   * different challenge.
   */
  private String cnonce = UUID.randomUUID().toString().replace("-", "");
  /**
   * Pre-incremented for each Digest header, so the first request under a challenge uses count 1.
   */
  private int nonceCount;
  private String playUri;
  private String session;
  private int rtpChannel;
  /**
   * Interval between OPTIONS keep-alives; SETUP's Session timeout can shorten it.
   */
  private long keepAliveNanos = 15_000_000_000L;

  /**
   * format is called once, before PLAY; samples is called once per accepted RTP packet, with
   * channels interleaved as sent.
   */
  interface Sink {
    void format(int rate, int channels) throws Exception;

    void samples(short[] values) throws Exception;
  }

  /**
   * Its message reaches the caller, while play replaces any other exception with one generic
   * message.
   */
  private static final class AudioException extends IOException {
    AudioException(String message) {
      super(message);
    }
  }

  static final class Track {
    final int payload;
    final int rate;
    final int channels;
    final String control;

    Track(int payload, int rate, int channels, String control) {
      this.payload = payload;
      this.rate = rate;
      this.channels = channels;
      this.control = control;
    }
  }

  @Override
  public void close() {
    // Set first, so play exits quietly when the read it is blocked on ends, instead of reporting
    // an error.
    closed = true;
    Socket s = socket;
    if (s != null) {
      try {
        // Shutting down only the input ends the pending read but keeps the output open, so play's
        // finally block can still send TEARDOWN; an unconnected socket is simply closed.
        if (s.isConnected() && !s.isClosed()) {
          s.shutdownInput();
        } else {
          s.close();
        }
      } catch (IOException ignored) {
        try {
          s.close();
        } catch (IOException ignored2) {
        }
      }
    }
  }

  void play(String streamUri, Sink sink) throws Exception {
    String error = "N\u00e3o foi poss\u00edvel reproduzir o \u00e1udio L16. Confira a conex\u00e3o ou envie o resultado de Verificar \u00e1udio RTSP.";
    try {
      URI parsed = new URI(streamUri);
      String authority = parsed.getRawUserInfo();
      if (!"rtsp".equalsIgnoreCase(parsed.getScheme()) || parsed.getHost() == null
          || authority == null || !authority.contains(":")) throw new IOException();
      // The split limit of 2 lets the password itself contain ':'.
      String[] cred = authority.split(":", 2);
      user = URLDecoder.decode(cred[0], "UTF-8").trim();
      password = URLDecoder.decode(cred[1], "UTF-8");
      // With no port in the URL, 554 is used; an explicit port goes through LiveAccess.port.
      int port = parsed.getPort() < 0 ? 554 : LiveAccess.port(String.valueOf(parsed.getPort()));
      // origin drops user info and fragment, so credentials never appear in request lines; control
      // forces every resolved URL onto this host and port.
      origin = new URI("rtsp", null, parsed.getHost(), port, parsed.getPath(), parsed.getQuery(), null);

      String requestUri = origin.toASCIIString();
      socket = new Socket();
      // Covers a close that ran before the socket was assigned, so no connect starts after
      // closing.
      if (closed) {
        socket.close();
        return;
      }
      socket.connect(new InetSocketAddress(parsed.getHost(), port), 5_000);
      // Six seconds for the handshake; after PLAY this drops to one second so the loop wakes
      // regularly.
      socket.setSoTimeout(6_000);
      in = new PushbackInputStream(new BufferedInputStream(socket.getInputStream()), 1);
      out = socket.getOutputStream();
      RtspAudioProbe.Response describe = request("DESCRIBE", requestUri, "Accept: application/sdp\r\n");
      requireOk(describe, "consultar a faixa");
      if (!describe.headers.getOrDefault("content-type", "")
          .toLowerCase(Locale.ROOT).startsWith("application/sdp")) {
        throw new IOException("O facial não retornou descrição de áudio reconhecida.");
      }
      Track track = track(describe.body);
      // The base prefers Content-Base, then Content-Location, and otherwise the request URI.
      String fallback = describe.headers.getOrDefault("content-base",
          describe.headers.getOrDefault("content-location", requestUri));
      String base = control(requestUri, fallback);
      String trackUri = control(base, track.control);
      // playUri is used for PLAY, the keep-alives and TEARDOWN.
      playUri = aggregate(describe.body, requestUri, base);

      RtspAudioProbe.Response setup = request("SETUP", trackUri, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
      requireOk(setup, "preparar o áudio");
      String sessionHeader = setup.headers.getOrDefault("session", "");
      // The session id is the text before the first ';'; "AB12;timeout=60" gives "AB12".
      String currentSession = sessionHeader.split(";", 2)[0].trim();
      if (!currentSession.matches("[A-Za-z0-9_.~+-]{1,256}")) {
        throw new IOException("O facial não confirmou a sessão de áudio.");
      }
      session = currentSession;
      Matcher timeout = Pattern.compile("(?:^|;)\\s*timeout=(\\d{1,5})", Pattern.CASE_INSENSITIVE)
          .matcher(sessionHeader);
      if (timeout.find()) {
        int seconds = Integer.parseInt(timeout.group(1));
        // Keep-alives run at half the timeout, capped at 15 s: timeout=20 gives 10 s, timeout=60
        // is capped to 15 s, and values under 4 keep the default.
        if (seconds >= 4) keepAliveNanos = Math.min(15_000_000_000L, seconds * 500_000_000L);
      }
      String transport = setup.headers.getOrDefault("transport", "");
      Matcher interleaved = Pattern.compile(
          "(?:^|;)\\s*interleaved=(\\d{1,3})-(\\d{1,3})", Pattern.CASE_INSENSITIVE).matcher(transport);
      // The reply must confirm TCP and name the channels, which may differ from the 0-1 that was
      // asked for.
      if (!transport.toUpperCase(Locale.ROOT).startsWith("RTP/AVP/TCP") || !interleaved.find()) {
        throw new IOException("O facial não aceitou áudio por RTSP TCP.");
      }
      rtpChannel = Integer.parseInt(interleaved.group(1));
      int rtcpChannel = Integer.parseInt(interleaved.group(2));
      if (rtpChannel > 255 || rtcpChannel > 255 || rtpChannel == rtcpChannel) {
        throw new IOException("Canais de áudio RTSP inválidos.");
      }
      // Called before PLAY so the sink is ready when the first samples arrive.
      sink.format(track.rate, track.channels);
      RtspAudioProbe.Response play = request("PLAY", playUri, "Session: " + session + "\r\nRange: npt=0.000-\r\n");
      requireOk(play, "iniciar o áudio");
      socket.setSoTimeout(1_000);
      long lastAudio = System.nanoTime();
      long lastKeepAlive = lastAudio;
      int lastSequence = -1;
      while (!closed) {
        long now = System.nanoTime();
        // Only packets that yield samples reset lastAudio, so RTCP traffic alone still ends
        // playback after 10 s.
        if (now - lastAudio > 10_000_000_000L)
          throw new AudioException("O facial anunciou L16, mas não chegaram amostras de áudio por 10 s.");
        if (now - lastKeepAlive > keepAliveNanos) {
          requireOk(request("OPTIONS", playUri, "Session: " + session + "\r\n"), "manter o áudio");
          lastKeepAlive = System.nanoTime();
        }
        int marker;
        try {
          // A timeout just restarts the loop, so the silence and keep-alive checks run at least
          // once a second.
          marker = in.read();
        } catch (SocketTimeoutException expected) {
          continue;
        }
        if (marker < 0) throw new EOFException();
        // Any other byte starts an RTSP text message, such as a keep-alive reply, which is pushed
        // back, parsed and discarded.
        if (marker != '$') {
          in.unread(marker);
          RtspAudioProbe.read(in);
          continue;
        }
        int channel = byteValue(in);
        // Frame header: one channel byte, then a 16-bit big-endian length, so a frame carries at
        // most 65535 bytes.
        int length = (byteValue(in) << 8) | byteValue(in);
        // The whole frame is consumed before the channel check, so frames on other channels don't
        // break the framing.
        byte[] packet = bytes(in, length);
        if (channel != rtpChannel) continue;
        short[] samples = decode(packet, track.payload, track.channels);
        if (samples.length == 0) continue;
        // Reading bytes 2 and 3 is in range because decode returns samples only for packets of at
        // least 12 bytes.
        int sequence = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
        // The 16-bit difference handles wrap-around: last 65535 and next 0 give delta 1, which is
        // accepted, while next 65530 gives 65531, above 0x8000, which is skipped.
        int delta = (sequence - lastSequence) & 0xffff;
        // Skip duplicate or out-of-order RTP packets.
        if (lastSequence >= 0 && (delta == 0 || delta > 0x8000)) continue;
        // Rechecked so no samples reach the sink after close.
        if (closed) break;
        sink.samples(samples);
        lastAudio = System.nanoTime();
        lastSequence = sequence;
      }
    } catch (Exception exception) {
      // Failures after close are swallowed.
      if (!closed) throw exception instanceof AudioException ? exception : new IOException(error);
    } finally {
      try {
        // TEARDOWN is written with a fresh CSeq and its own authorization, and no reply is
        // awaited; any failure here is ignored.
        if (session != null && out != null && socket != null && !socket.isClosed()) {
          String auth = authorization("TEARDOWN", playUri);
          out.write(("TEARDOWN " + playUri + " RTSP/1.0\r\nCSeq: " + (++cseq)
              + "\r\nSession: " + session + "\r\n"
              + (auth.isEmpty() ? "" : "Authorization: " + auth + "\r\n")
              + "\r\n").getBytes(StandardCharsets.UTF_8));
          out.flush();
        }
      } catch (Exception ignored) {
      }
      // Because closed stays true, a second play on the same instance returns right after creating
      // its socket.
      closed = true;
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException ignored) {
        }
      }
      password = null;
      challenge = null;
    }
  }

  private static void requireOk(RtspAudioProbe.Response response, String action) throws IOException {
    if (response.code != 200)
      throw new AudioException("O facial recusou " + action + " (RTSP " + response.code + ").");
  }

  /**
   * On 401 the WWW-Authenticate value becomes the challenge and the request is sent once more with
   * Authorization; the same challenge keeps the nonce count running. A second 401 is returned, and
   * requireOk rejects it.
   */
  private RtspAudioProbe.Response request(String method, String target, String extra) throws Exception {
    RtspAudioProbe.Response response = exchange(method, target, extra);
    if (response.code == 401) {
      String next = response.headers.get("www-authenticate");
      if (next == null) throw new AudioException("O facial não ofereceu autenticação de áudio compatível.");
      if (!next.equals(challenge)) {
        nonceCount = 0;
        cnonce = UUID.randomUUID().toString().replace("-", "");
      }
      challenge = next;
      response = exchange(method, target, extra);
    }
    return response;
  }

  /**
   * Skips interleaved frames that arrive before the reply, but gives up after 128 reads; a reply
   * with another CSeq fails, while one without CSeq is accepted.
   */
  private RtspAudioProbe.Response exchange(String method, String target, String extra) throws Exception {
    if (closed) throw new EOFException();
    String auth = authorization(method, target);
    int sequence = ++cseq;
    out.write((method + " " + target + " RTSP/1.0\r\nCSeq: " + sequence
        + "\r\nUser-Agent: ATS-Facial-L16\r\n" + extra
        + (auth.isEmpty() ? "" : "Authorization: " + auth + "\r\n")
        + "\r\n").getBytes(StandardCharsets.UTF_8));
    out.flush();
    for (int attempts = 0; attempts < 128; attempts++) {
      int marker = byteValue(in);
      if (marker == '$') {
        byteValue(in);
        int length = (byteValue(in) << 8) | byteValue(in);
        bytes(in, length);
      } else {
        in.unread(marker);
        RtspAudioProbe.Response response = RtspAudioProbe.read(in);
        String received = response.headers.get("cseq");
        if (received == null || received.equals(String.valueOf(sequence))) return response;
        throw new IOException();
      }
    }
    throw new IOException();
  }

  private String authorization(String method, String target) throws Exception {
    // With no challenge yet, the first request goes out without credentials.
    if (challenge == null) return "";
    if (challenge.regionMatches(true, 0, "Digest ", 0, 7)) {
      return LocalClient.authorization(challenge, user, password, method, target, cnonce, ++nonceCount);
    }
    if (challenge.regionMatches(true, 0, "Basic", 0, 5)) {
      return "Basic " + Base64.getEncoder().encodeToString(
          (user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
    throw new AudioException("Autenticação da faixa de áudio não suportada.");
  }

  private static int byteValue(InputStream input) throws IOException {
    int value = input.read();
    if (value < 0) throw new EOFException();
    return value;
  }

  /**
   * Loops because read may return fewer bytes than asked; a length of 0 gives an empty array.
   */
  private static byte[] bytes(InputStream input, int length) throws IOException {
    byte[] buffer = new byte[length];
    int offset = 0;
    while (offset < length) {
      int read = input.read(buffer, offset, length - offset);
      if (read < 0) throw new EOFException();
      offset += read;
    }
    return buffer;
  }

  /**
   * Returns the first audio section whose m= line uses RTP/AVP, that has a non-empty a=control, is
   * not a=inactive, and maps a listed payload to L16 at 8000–48000 Hz. Within a section,
   * candidates are tried in rtpmap order. A section is judged only when the next m= line arrives,
   * which is why "m=end" is appended.
   */
  static Track track(String sdp) throws IOException {
    if (sdp.length() > 65536 || !sdp.trim().startsWith("v=0")) throw new IOException();
    Set<Integer> payloads = null;
    Map<Integer, int[]> formats = new LinkedHashMap<Integer, int[]>();
    String state = "";
    String control = "";
    // The sentinel is still evaluated, and any other section type resets payloads to null.
    String[] lines = (sdp + "\nm=end\n").split("\\r?\\n");
    for (String raw : lines) {
      String line = raw.trim();
      if (line.startsWith("m=")) {
        if (payloads != null && !state.equals("inactive") && !control.isEmpty()) {
          for (Map.Entry<Integer, int[]> candidate : formats.entrySet()) {
            if (payloads.contains(candidate.getKey())) {
              return new Track(candidate.getKey(), candidate.getValue()[0], candidate.getValue()[1], control);
            }
          }
        }
        formats.clear();
        if (line.startsWith("m=audio ")) {
          String[] parts = line.split("\\s+");
          if (parts.length >= 4 && parts[2].equalsIgnoreCase("RTP/AVP")) {
            payloads = new HashSet<Integer>();
            for (int index = 3; index < parts.length; index++) {
              try {
                int payload = Integer.parseInt(parts[index]);
                if (payload >= 0 && payload <= 127) payloads.add(payload);
              } catch (NumberFormatException ignored) {
              }
            }
          } else payloads = null;
        } else payloads = null;
        state = "";
        control = "";
        continue;
      }
      if (payloads == null) continue;
      if (line.startsWith("a=control:")) control = line.substring(10).trim();
      if (line.equals("a=inactive")) state = "inactive";
      // "a=rtpmap:97 L16/16000/2" gives payload 97, 16000 Hz and 2 channels; without a channel
      // field, 1 is used.
      Matcher match = Pattern.compile("a=rtpmap:([0-9]{1,3})\\s+L16/([0-9]{4,5})(?:/([12]))?",
          Pattern.CASE_INSENSITIVE).matcher(line);
      if (!match.matches()) continue;
      int rate = Integer.parseInt(match.group(2));
      int channels = match.group(3) == null ? 1 : Integer.parseInt(match.group(3));
      if (rate < 8000 || rate > 48000) continue;
      formats.put(Integer.parseInt(match.group(1)), new int[] { rate, channels });
    }
    throw new AudioException(
        "Não foi encontrada uma faixa L16 ativa e compatível. Envie o resultado de Verificar áudio RTSP.");
  }

  /**
   * Only a=control lines before the first m= line are session-level; "*" or no such line means the
   * request URI.
   */
  private String aggregate(String sdp, String requestUri, String base) throws Exception {
    String[] lines = sdp.split("\\r?\\n");
    for (String raw : lines) {
      String line = raw.trim();
      if (line.startsWith("m=")) break;
      if (line.startsWith("a=control:")) {
        String item = line.substring(10).trim();
        return item.equals("*") ? requestUri : control(base, item);
      }
    }
    return requestUri;
  }

  private String control(String base, String value) throws Exception {
    if (value.isEmpty() || value.matches(".*[\\s\\r\\n].*")) throw new IOException();
    URI resolved = value.startsWith("rtsp://") ? new URI(value)
        : value.startsWith("/") ? origin.resolve(value)
        : new URI(base + (base.endsWith("/") ? "" : "/") + value);
    if (!"rtsp".equalsIgnoreCase(resolved.getScheme()) || resolved.getRawUserInfo() != null
        || resolved.getFragment() != null) throw new IOException();
    return new URI("rtsp", null, origin.getHost(), origin.getPort(), resolved.getPath(),
        resolved.getQuery(), null).toASCIIString();
  }

  /**
   * Packets that are not RTP version 2 or carry another payload type give an empty array and are
   * skipped quietly. Malformed matching packets throw instead.
   */
  static short[] decode(byte[] packet, int payload, int channels) throws IOException {
    if (packet.length < 12 || (packet[0] & 0xc0) != 0x80 || (packet[1] & 0x7f) != payload) {
      return new short[0];
    }
    // The fixed 12-byte header is followed by 4 bytes for each CSRC, whose count is in the low
    // four bits of the first byte.
    int offset = 12 + (packet[0] & 0x0f) * 4;
    int end = packet.length;
    if (offset > end) throw new IOException();
    if ((packet[0] & 0x10) != 0) {
      if (offset + 4 > end) throw new IOException();
      // The extension's 4-byte header holds its length in 32-bit words at bytes 2–3.
      offset += 4 + (((packet[offset + 2] & 0xff) << 8) | (packet[offset + 3] & 0xff)) * 4;
      if (offset > end) throw new IOException();
    }
    if ((packet[0] & 0x20) != 0) {
      // The last byte counts the padding, itself included, and must fit inside the payload.
      int padding = packet[end - 1] & 0xff;
      if (padding == 0 || padding > end - offset) throw new IOException();
      end -= padding;
    }
    // Only whole frames are accepted: stereo needs a multiple of 4 bytes, so an 8-byte payload
    // becomes 4 samples.
    if (end <= offset || (end - offset) % (channels * 2) != 0) throw new IOException();
    short[] samples = new short[(end - offset) / 2];
    for (int index = 0; index < samples.length; index++) {
      int byteOffset = offset + index * 2;
      samples[index] = (short) (((packet[byteOffset] & 0xff) << 8) | (packet[byteOffset + 1] & 0xff));
    }
    return samples;
  }
}

/*
 * Checks the RTP and SDP handling of RtspL16Stream, the RTSP response reading, SDP summaries and
 * authentication of RtspAudioProbe, and how LiveAccess builds RTSP addresses and validates ports.
 * Decoding is fed hand-built RTP packets; play runs against a local socket thread that answers
 * DESCRIBE, SETUP and PLAY and then sends interleaved packets. Refusals are checked by the
 * IOException, or by its message where the message is the user-facing text.
 */
package br.com.selvevel.facial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.selvevel.facial.stubs.FacialDevice;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** RtspL16Stream.track, decode and its sequence handling, RtspAudioProbe.read and summarize, LiveAccess.rtsp and port. */
public class RtspRulesTest {
    /**
     * Builds a 12-byte RTP header followed by the payload: byte 0 holds version, padding,
     * extension and CSRC count, byte 1 holds marker and payload type, and the sequence, timestamp
     * and SSRC stay zero.
     */
    private static byte[] packet(int first, int type, int... payload) {
        byte[] packet = new byte[12 + payload.length];
        packet[0] = (byte) first;
        packet[1] = (byte) type;
        for (int i = 0; i < payload.length; i++) packet[12 + i] = (byte) payload[i];
        return packet;
    }

    /**
     * Fails unless decode throws for payload type 97 with the given channel count.
     */
    private static void refused(byte[] packet, int channels) {
        try {
            RtspL16Stream.decode(packet, 97, channels);
            fail();
        } catch (IOException expected) {
            // declared lengths overrun the packet, or frames are split
        }
    }

    @Test
    public void decodeSkipsCsrcExtensionAndPadding() throws Exception {
        // The marker bit (0x80 on byte 1) does not change the payload type; bytes 0xff 0xfe decode
        // big-endian and signed to -2.
        assertArrayEquals(new short[]{0x0102, -2}, RtspL16Stream.decode(packet(0x80, 97 | 0x80, 1, 2, 0xff, 0xfe), 97, 1));
        // 0x81 declares one CSRC, so the four 9 bytes are skipped before the sample 0x0304.
        assertArrayEquals(new short[]{0x0304}, RtspL16Stream.decode(packet(0x81, 97, 9, 9, 9, 9, 3, 4), 97, 1));
        // 0x90 sets the extension bit; its 4-byte header declares one 32-bit word, so eight bytes
        // in all are skipped.
        assertArrayEquals(new short[]{0x0506}, RtspL16Stream.decode(packet(0x90, 97, 0, 0, 0, 1, 7, 7, 7, 7, 5, 6), 97, 1));
        // 0xa0 sets padding; the last byte 3 counts itself and the two zeros, leaving 7, 8 as
        // 0x0708.
        assertArrayEquals(new short[]{0x0708}, RtspL16Stream.decode(packet(0xa0, 97, 7, 8, 0, 0, 3), 97, 1));
        assertArrayEquals(new short[]{1, 2, 3, 4}, RtspL16Stream.decode(packet(0x80, 97, 0, 1, 0, 2, 0, 3, 0, 4), 97, 2));
        // A different payload type, version 1, or a packet shorter than the 12-byte header yields
        // no samples instead of an error.
        assertEquals(0, RtspL16Stream.decode(packet(0x80, 96, 1, 2), 97, 1).length);
        assertEquals(0, RtspL16Stream.decode(packet(0x40, 97, 1, 2), 97, 1).length);
        assertEquals(0, RtspL16Stream.decode(new byte[11], 97, 1).length);
        // Three samples cannot form whole stereo frames; padding counts of 0 and 9 are out of
        // range; an extension of 5 words and three CSRCs overrun the packet.
        refused(packet(0x80, 97, 0, 1, 0, 2, 0, 3), 2);
        refused(packet(0xa0, 97, 1, 2, 0), 1);
        refused(packet(0xa0, 97, 1, 2, 9), 1);
        refused(packet(0x90, 97, 0, 0, 0, 5, 1, 2), 1);
        refused(packet(0x83, 97, 1, 2), 1);
    }

    @Test
    public void trackIsTheFirstActiveControlledL16Section() throws Exception {
        // The first section is inactive and the second has no control line, so only the third
        // qualifies; its rtpmap lines come in a different order from the payload list, and the
        // test expects payload 100.
        RtspL16Stream.Track track = RtspL16Stream.track("v=0\r\nm=audio 0 RTP/AVP 97\r\na=rtpmap:97 L16/8000\r\na=inactive\r\na=control:a\r\n"
                + "m=audio 0 RTP/AVP 98\r\na=rtpmap:98 L16/16000/2\r\n"
                + "m=audio 0 RTP/AVP 99 100 101\r\na=rtpmap:101 L16/96000\r\na=rtpmap:100 L16/44100/2\r\na=rtpmap:99 L16/8000\r\na=control:trackID=3\r\n");
        assertEquals(100, track.payload);
        assertEquals(44100, track.rate);
        assertEquals(2, track.channels);
        assertEquals("trackID=3", track.control);
        // A lower-case codec name is accepted, and a missing channel count gives one channel.
        assertEquals(1, RtspL16Stream.track("v=0\nm=audio 0 RTP/AVP 97\na=rtpmap:97 l16/8000\na=control:x").channels);
        // Refused: a payload with no L16 rtpmap, an SDP version other than 0, and the RTP/SAVP
        // profile.
        for (String sdp : new String[]{"v=0\nm=audio 0 RTP/AVP 0\na=control:x", "v=1\nm=audio 0 RTP/AVP 97\na=rtpmap:97 L16/8000\na=control:x",
                "v=0\nm=audio 0 RTP/SAVP 97\na=rtpmap:97 L16/8000\na=control:x"}) {
            try {
                RtspL16Stream.track(sdp);
                fail(sdp);
            } catch (IOException expected) {
                // no usable L16 track
            }
        }
    }

    /** A peer that answers DESCRIBE, SETUP and PLAY, then sends one packet per sequence number. */
    @Test
    public void playDropsDuplicateAndOldPacketsAcrossTheWrap() throws Exception {
        // 65535 to 0 is the wrap; the second 0 is a duplicate and 65530 is older than the last
        // played, so only 65534, 65535, 0 and 1 should reach the sink.
        int[] sequences = {65534, 65535, 0, 0, 65530, 1};
        // Port 0 takes a free port, and a backlog of 1 suffices for the single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(FacialDevice.HOST))) {
            Thread peer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    OutputStream out = socket.getOutputStream();
                    String sdp = "v=0\r\nm=audio 0 RTP/AVP 97\r\na=rtpmap:97 L16/8000\r\na=control:trackID=1\r\n";
                    // The three replies answer DESCRIBE, SETUP and PLAY in that order; SETUP's
                    // Transport puts RTP on interleaved channel 0.
                    String[] replies = {"Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp,
                            "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: 7;timeout=60\r\n\r\n", "Session: 7\r\n\r\n"};
                    for (String reply : replies) {
                        String cseq = "";
                        // Reads one request's headers up to the blank line, keeping its CSeq so
                        // the reply can echo it.
                        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine())
                            if (line.startsWith("CSeq:")) cseq = line.substring(5).trim();
                        out.write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n" + reply).getBytes(StandardCharsets.UTF_8));
                    }
                    for (int sequence : sequences) {
                        // Each packet carries one sample whose bytes equal the sequence number,
                        // which the header also holds at bytes 2 and 3, so the sink can see which
                        // packets passed.
                        byte[] rtp = packet(0x80, 97, sequence >> 8 & 0xff, sequence & 0xff);
                        rtp[2] = (byte) (sequence >> 8);
                        rtp[3] = (byte) sequence;
                        // An interleaved frame: '$', channel 0, then a 16-bit length of 14, which
                        // is the 12-byte header plus the 2-byte sample.
                        out.write(new byte[]{'$', 0, 0, 14});
                        out.write(rtp);
                    }
                    out.flush();
                    // Keeps the socket open until the client closes it, so play is not ended by
                    // the peer.
                    while (in.readLine() != null) { }
                } catch (IOException ignored) {
                    // the stream closed
                }
            });
            peer.start();
            RtspL16Stream stream = new RtspL16Stream();
            List<Integer> played = new ArrayList<>();
            stream.play("rtsp://u:p@" + FacialDevice.HOST + ":" + server.getLocalPort() + "/cam/realmonitor?channel=1&subtype=0",
                    new RtspL16Stream.Sink() {
                        public void format(int rate, int channels) { assertEquals(8000, rate); }
                        public void samples(short[] values) {
                            played.add(values[0] & 0xffff);
                            // Closing after the fourth sample lets play return to the assertion
                            // below.
                            if (played.size() == 4) stream.close();
                        }
                    });
            assertEquals(Arrays.asList(65534, 65535, 0, 1), played);
            peer.join(5000);
        }
    }

    private static RtspAudioProbe.Response read(String text) throws IOException {
        return RtspAudioProbe.read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void probeReadsStatusHeadersAndBody() throws Exception {
        // Header names are stored in lower case; of the two challenges the Digest one is kept,
        // while the repeated CSeq keeps its first value, and the body is cut at Content-Length 4.
        RtspAudioProbe.Response response = read("RTSP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"r\"\r\n"
                + "WWW-Authenticate: Digest realm=\"r\", nonce=\"n\"\r\nCSeq: 2\r\ncseq: 3\r\nContent-Length: 4\r\n\r\nbodyrest");
        assertEquals(401, response.code);
        assertEquals("Digest realm=\"r\", nonce=\"n\"", response.headers.get("www-authenticate"));
        assertEquals("2", response.headers.get("cseq"));
        assertEquals("body", response.body);
        // Refused: a non-RTSP status line, a header without a colon, an oversized Content-Length,
        // and a body shorter than declared.
        String[][] refused = {{"HTTP/1.1 200 OK\r\n\r\n", "Resposta RTSP inválida."}, {"RTSP/1.0 200 OK\r\nSemDoisPontos\r\n\r\n", "Cabeçalho RTSP incompleto."},
                {"RTSP/1.0 200 OK\r\nContent-Length: 1234567\r\n\r\n", "Tamanho de resposta RTSP inválido."},
                {"RTSP/1.0 200 OK\r\nContent-Length: 10\r\n\r\ncurto", "Descrição RTSP incompleta."}};
        for (String[] text : refused) {
            try {
                read(text[0]);
                fail(text[0]);
            } catch (IOException expected) {
                assertEquals(text[1], expected.getMessage());
            }
        }
    }

    @Test
    public void probeSummarizesEveryAudioSection() throws Exception {
        // Payloads 0 and 8 get known names, 101 has no rtpmap, and "x" is ignored; the
        // session-level sendonly is not taken as the direction of either section.
        assertEquals("Vídeo anunciado: não\n\nFaixa de áudio 1: PCMU / G.711 μ-law, 8000 Hz; PCMA / G.711 A-law, 8000 Hz; Payload 101 (codec não informado)"
                + "\nDireção: recvonly\n\nFaixa de áudio 2: MPEG4-GENERIC/16000/1\nDireção: não informada\n\n"
                + "Este diagnóstico lê o anúncio do facial; não comprova que pacotes de áudio ou som chegaram ao celular.",
                RtspAudioProbe.summarize("v=0\r\na=sendonly\r\nm=audio 0 RTP/AVP 0 8 101 x\r\na=recvonly\r\nm=audio 0 RTP/AVP 96\r\n"
                        + "a=rtpmap:96 MPEG4-GENERIC/16000/1"));
        assertTrue(RtspAudioProbe.summarize("v=0\nm=video 0 RTP/AVP 96\na=rtpmap:96 H264/90000")
                .startsWith("Vídeo anunciado: sim\n\nEste fluxo não anuncia faixa de áudio na descrição RTSP."));
        // Refused: no media section, a first line other than v=0, and an audio section with no
        // numeric payload.
        for (String sdp : new String[]{"v=0\ns=nada", "o=- 1 1\nv=0", "v=0\nm=audio 0 RTP/AVP x"}) {
            try {
                RtspAudioProbe.summarize(sdp);
                fail(sdp);
            } catch (IOException expected) {
                // nothing readable announced
            }
        }
    }

    @Test
    public void probeSignsWithTheOfferedSchemeOnce() throws Exception {
        List<String> sent = new ArrayList<>();
        Map<String, String> basic = new HashMap<>(Collections.singletonMap("www-authenticate", "Basic realm=\"cam\""));
        Map<String, String> sdp = Collections.singletonMap("content-type", "application/sdp");
        // The first request goes unsigned; after a 401 offering Basic, the second, with sequence
        // 2, carries a Basic authorization, and no third request follows.
        String summary = RtspAudioProbe.describe("rtsp://h/x", "admin", "s3nha", (target, authorization, sequence) -> {
            sent.add(sequence + " " + authorization);
            return authorization == null ? new RtspAudioProbe.Response(401, basic, "")
                    : new RtspAudioProbe.Response(200, sdp, "v=0\nm=audio 0 RTP/AVP 0");
        });
        assertEquals(Arrays.asList("1 null", "2 Basic YWRtaW46czNuaGE="), sent);
        assertTrue(summary.contains("PCMU"));
        try {
            // A 403 ends the diagnosis with an error instead of another attempt.
            RtspAudioProbe.describe("rtsp://h/x", "admin", "s3nha", (target, authorization, sequence) -> new RtspAudioProbe.Response(403, basic, ""));
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("O facial recusou a autenticação deste diagnóstico (RTSP 403)."));
        }
    }

    @Test
    public void rtspAddressesEncodeTheCredentials() throws Exception {
        DeviceEndpoint endpoint = DeviceEndpoint.parse(FacialDevice.HOST, "80", false, true);
        // The user is trimmed, and space, @, : and + are percent-encoded in both user and
        // password; stream 1 becomes subtype=1.
        assertEquals("rtsp://ad%20min:p%40ss%20w%3Ard%2B@" + FacialDevice.HOST + ":8554/cam/realmonitor?channel=1&subtype=1",
                LiveAccess.rtsp(endpoint, 8554, 1, " ad min ", "p@ss w:rd+"));
        // Port 0 and a non-numeric port are refused, stream 2 is invalid, and an empty password is
        // refused.
        assertEquals("Porta RTSP deve estar entre 1 e 65535.", DeviceRulesTest.refusal(() -> LiveAccess.port("0")));
        assertEquals("Porta RTSP deve estar entre 1 e 65535.", DeviceRulesTest.refusal(() -> LiveAccess.port("6553a")));
        assertEquals("Fluxo RTSP inválido.", DeviceRulesTest.refusal(() -> LiveAccess.rtsp(endpoint, 554, 2, "admin", "x")));
        assertEquals("Preencha usuário e senha do facial.", DeviceRulesTest.refusal(() -> LiveAccess.rtsp(endpoint, 554, 0, "admin", "")));
    }
}

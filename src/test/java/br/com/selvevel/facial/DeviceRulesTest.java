/*
 * Plain JUnit checks, with no device involved, of DeviceEndpoint.parse, LocalClient.authorization
 * and LocalClient.requireOk. parse takes host text, port text and flags for HTTPS, DDNS and, in
 * its five-argument form, a public IP; it returns host, port and origin or throws an
 * IllegalArgumentException whose message refusal captures for the other rule tests. authorization
 * builds a Digest Authorization header from a challenge, and its response is compared with hashes
 * computed here by md5. requireOk turns a device reply that is not OK into an IOException naming
 * what was being confirmed.
 */
package br.com.selvevel.facial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

/** DeviceEndpoint, LocalClient.authorization and requireOk. */
public class DeviceRulesTest {
    /**
     * Lets a lambda call code that throws checked exceptions.
     */
    interface Rule { void check() throws Exception; }

    /** The message of the IllegalArgumentException a rule throws; the rule tests share it. */
    static String refusal(Rule rule) {
        // Any other exception fails the test wrapped in an AssertionError, and returning normally
        // fails it with "accepted".
        try {
            rule.check();
        } catch (IllegalArgumentException expected) {
            return expected.getMessage();
        } catch (Exception other) {
            throw new AssertionError(other);
        }
        throw new AssertionError("accepted");
    }

    @Test
    public void endpointKeepsPrivateIpv4AndItsOrigin() {
        // Spaces are trimmed and octets lose leading zeros (001 becomes 1); port 80 without HTTPS
        // is left out of the origin.
        DeviceEndpoint local = DeviceEndpoint.parse(" 192.168.001.26 ", "80", false, false);
        assertEquals("192.168.1.26", local.host);
        assertEquals("http://192.168.1.26", local.origin);
        // With HTTPS the port 8443 stays in the origin while 443 is dropped.
        assertEquals("https://10.0.0.5:8443", DeviceEndpoint.parse("10.0.0.5", "8443", true, false).origin);
        assertEquals("https://172.31.0.1", DeviceEndpoint.parse("172.31.0.1", "443", true, false).origin);
        assertTrue(refusal(() -> DeviceEndpoint.parse("172.32.0.1", "80", false, false)).startsWith("Selecione IP público fixo"));
        // An octet of 256 is out of range, and a trailing dot is not a valid IPv4 at all, giving a
        // different message.
        assertEquals("IP inválido.", refusal(() -> DeviceEndpoint.parse("192.168.1.256", "80", false, false)));
        assertEquals("Informe um IPv4 válido ou selecione DDNS.", refusal(() -> DeviceEndpoint.parse("10.0.0.5.", "80", false, false)));
    }

    @Test
    public void publicAddressesAvoidLocalSharedAndReservedRanges() {
        assertEquals("8.8.8.8", DeviceEndpoint.parse("8.8.8.8", "80", false, false, true).host);
        // With the public flag, private, loopback, shared 100.64/10, link-local, multicast and 0.x
        // addresses are each refused.
        for (String reserved : new String[]{"10.1.1.1", "127.0.0.1", "100.64.0.1", "169.254.1.1", "224.0.0.1", "0.1.2.3"})
            assertTrue(reserved, refusal(() -> DeviceEndpoint.parse(reserved, "80", false, false, true)).startsWith("Informe o IPv4 público"));
        assertEquals("100.128.0.1", DeviceEndpoint.parse("100.128.0.1", "80", false, false, true).host);
        // Choosing DDNS and public IP together is refused before the host is examined.
        assertEquals("Selecione apenas um tipo de endereço.", refusal(() -> DeviceEndpoint.parse("x", "80", false, true, true)));
    }

    @Test
    public void ddnsNamesAreCheckedLabelByLabel() {
        // Names are lower-cased, and a label with non-ASCII letters is converted to its xn-- form.
        assertEquals("facial.exemplo.com.br", DeviceEndpoint.parse("Facial.Exemplo.com.br", "8080", false, true).host);
        assertEquals("xn--condomnio-l5a.com.br", DeviceEndpoint.parse("condomínio.com.br", "80", false, true).host);
        // Each of these names must be refused: an IPv4 literal, a single label, a leading or
        // trailing dot and an empty label; the messages pinned are only those below.
        for (String bad : new String[]{"192.168.1.10", "facial", ".facial.com", "facial.com.", "a..b"})
            refusal(() -> DeviceEndpoint.parse(bad, "80", false, true));
        assertEquals("Domínio DDNS inválido.", refusal(() -> DeviceEndpoint.parse("-facial.com", "80", false, true)));
        assertTrue(refusal(() -> DeviceEndpoint.parse("http://facial.com", "80", false, true)).startsWith("Informe somente o IP"));
    }

    @Test
    public void portsRunFromOneTo65535() {
        // 65535 is the highest port accepted.
        assertEquals(65535, DeviceEndpoint.parse("10.0.0.1", "65535", false, false).port);
        // Zero, 65536, a negative, an explicit plus sign, six digits and empty text all get the
        // same message.
        for (String bad : new String[]{"0", "65536", "-1", "+80", "123456", ""})
            assertEquals("Informe uma porta entre 1 e 65535.", refusal(() -> DeviceEndpoint.parse("10.0.0.1", bad, false, false)));
    }

    @Test
    public void digestAnswersTheRfcExample() throws Exception {
        // The challenge offers "auth,auth-int"; the header picks auth, uses nonce count 00000001
        // with the given cnonce and puts opaque last.
        String header = LocalClient.authorization("Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
                        + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"",
                "Mufasa", "Circle Of Life", "GET", "/dir/index.html", "0a4f113b");
        assertTrue(header, header.contains("response=\"6629fae49393a05397450978507c4ef1\""));
        assertTrue(header.contains("qop=auth, nc=00000001, cnonce=\"0a4f113b\""));
        assertTrue(header.endsWith("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""));
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text, used to compute each expected response independently
     * of LocalClient.
     */
    private static String md5(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    @Test
    public void digestWithoutQopAndWithSessionHashing() throws Exception {
        // Without qop the response is MD5(HA1:nonce:HA2), with HA1 = MD5(user:realm:password) and
        // HA2 = MD5(method:uri); no nc or cnonce is sent and algorithm=MD5 is appended.
        String plain = LocalClient.authorization("Digest realm=\"r\", nonce=\"n\"", "u", "p", "DESCRIBE", "rtsp://h/x", "c");
        assertEquals("Digest username=\"u\", realm=\"r\", nonce=\"n\", uri=\"rtsp://h/x\", response=\""
                + md5(md5("u:r:p") + ":n:" + md5("DESCRIBE:rtsp://h/x")) + "\", algorithm=MD5", plain);
        // A lower-case scheme and unquoted values are accepted; MD5-sess hashes HA1 again with
        // nonce and cnonce, and cnonce ends the header after algorithm.
        String session = LocalClient.authorization("digest realm=r, nonce=n, algorithm=MD5-sess", "u", "p", "GET", "/", "c");
        assertTrue(session.contains("response=\"" + md5(md5(md5("u:r:p") + ":n:c") + ":n:" + md5("GET:/")) + "\""));
        assertTrue(session.endsWith("algorithm=MD5-sess, cnonce=\"c\""));
        // The seventh argument sets the nonce count, written as eight hex digits: 26 becomes
        // 0000001a.
        assertTrue(LocalClient.authorization("Digest realm=\"r\", nonce=\"n\", qop=\"auth\"", "u", "p", "GET", "/", "c", 26)
                .contains("nc=0000001a"));
    }

    @Test
    public void digestRefusesWhatItCannotSign() {
        // A null challenge, a non-Digest scheme, a missing nonce, an algorithm other than MD5 and
        // a qop limited to auth-int each raise IOException.
        String[] challenges = {null, "Basic realm=\"r\"", "Digest realm=\"r\"", "Digest realm=r, nonce=n, algorithm=SHA-256",
                "Digest realm=r, nonce=n, qop=\"auth-int\""};
        for (String challenge : challenges) {
            try {
                LocalClient.authorization(challenge, "u", "p", "GET", "/", "c");
                fail(challenge);
            } catch (Exception expected) {
                assertTrue(expected instanceof IOException);
            }
        }
        try {
            // A CR LF inside the username is refused with a message instead of being copied into
            // the header.
            LocalClient.authorization("Digest realm=r, nonce=n", "u\r\nX: y", "p", "GET", "/", "c");
            fail("header injection");
        } catch (Exception expected) {
            assertEquals("Campo de autenticação inválido.", expected.getMessage());
        }
    }

    @Test
    public void writesMustAnswerOk() throws Exception {
        // Whitespace and a line break around OK are accepted.
        LocalClient.requireOk(" OK\r\n", "a foto");
        try {
            // When the reply has an ErrorCode line, its value is appended to the message, and the
            // second argument names what was being confirmed.
            LocalClient.requireOk("Error\r\nErrorCode=-1\r\n", "a foto");
            fail();
        } catch (IOException expected) {
            assertEquals("O facial não confirmou a foto com OK. Código: -1.", expected.getMessage());
        }
        try {
            // Text that merely starts with OK is refused, and without an ErrorCode the message
            // ends without a code.
            LocalClient.requireOk("OK, mas não", "a TAG");
            fail();
        } catch (IOException expected) {
            assertEquals("O facial não confirmou a TAG com OK.", expected.getMessage());
        }
    }
}

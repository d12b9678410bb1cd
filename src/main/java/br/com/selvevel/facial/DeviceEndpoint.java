/*
 * Validates a host and port typed by the user and turns them into an immutable endpoint with a
 * canonical host and an origin string. The static parse methods trim and check the inputs, then
 * take one of two branches: with ddns set, the host goes through IDN ASCII conversion and
 * per-label hostname checks; otherwise it must be a dotted IPv4 address whose range matches the
 * publicIp flag. The private constructor runs only after every check passes, and it derives origin
 * from the normalized values. Every failure is an IllegalArgumentException with a Portuguese
 * message.
 */
package br.com.selvevel.facial;

import java.net.IDN;
import java.util.Locale;

/** Normaliza o endereço digitado. */
final class DeviceEndpoint {
    final String host;
    final int port;
    final boolean tls;
    final boolean ddns;
    final boolean publicIp;
    final String origin;

    private DeviceEndpoint(String host, int port, boolean tls, boolean ddns, boolean publicIp) {
        this.host = host;
        this.port = port;
        this.tls = tls;
        this.ddns = ddns;
        this.publicIp = publicIp;
        this.origin = (tls ? "https://" : "http://") + host +
                (tls && port == 443 || !tls && port == 80 ? "" : ":" + port);
    }

    /**
     * Here publicIp is always false, so a host that is not DDNS must be a private IPv4 address.
     */
    static DeviceEndpoint parse(String hostInput, String portInput, boolean tls, boolean ddns) {
        return parse(hostInput, portInput, tls, ddns, false);
    }

    static DeviceEndpoint parse(String hostInput, String portInput, boolean tls, boolean ddns,
            boolean publicIp) {
        // DDNS and public IP are exclusive address types, and a request with both is rejected
        // before any input is examined.
        if (ddns && publicIp)
            throw new IllegalArgumentException("Selecione apenas um tipo de endereço.");
        String host = hostInput.trim();
        if (host.isEmpty())
            throw new IllegalArgumentException("Informe o endereço do facial.");
        // Rejects whitespace and URL syntax such as scheme or port separators, paths, credentials,
        // queries and percent escapes, so the host can be placed into origin and the RTSP URL
        // without escaping.
        if (host.matches(".*[\\s/:@?#\\\\%].*"))
            throw new IllegalArgumentException("Informe somente o IP ou domínio. " +
                    "Protocolo e porta têm campos próprios.");
        int intPort;
        try {
            // The regex allows only 1 to 5 digits before parsing, so signs and int overflow never
            // reach parseInt; any failure in this block is rethrown with the one port message.
            if (!portInput.trim().matches("[0-9]{1,5}")) throw new Exception();
            intPort = Integer.parseInt(portInput.trim());
            if (intPort < 1 || intPort > 65535) throw new Exception();
        } catch (Exception e) {
            throw new IllegalArgumentException("Informe uma porta entre 1 e 65535.");
        }

        if (ddns) {
            // USE_STD3_ASCII_RULES rejects characters other than letters, digits and hyphen, and
            // an internationalized name becomes its xn-- form; ROOT lowercasing keeps the result
            // independent of the device locale.
            try { host = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT); }
            catch (Exception e) { throw new IllegalArgumentException("Domínio DDNS inválido."); }
            // A host made only of digits and dots is refused so an IPv4 address cannot pass as
            // DDNS; a single label and a leading or trailing dot are refused too, and 253 is the
            // DNS name length limit.
            if (host.length() > 253 || host.matches("[0-9.]+") || host.startsWith(".") ||
                    host.endsWith(".") || !host.contains("."))
                throw new IllegalArgumentException("Informe um domínio DDNS válido, como facial.exemplo.com.br.");
            // The -1 limit keeps empty labels, so "a..b" yields an empty middle label that fails
            // the regex; each label must have 1 to 63 letters, digits or hyphens and must not
            // start or end with a hyphen.
            for (String label : host.split("\\.", -1))
                if (!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?"))
                    throw new IllegalArgumentException("Domínio DDNS inválido.");
        } else {
            // The -1 limit makes "10.0.0.5." split into five parts, so it fails the length check.
            String[] parts = host.split("\\.", -1);
            if (parts.length != 4)
                throw new IllegalArgumentException("Informe um IPv4 válido ou selecione DDNS.");
            int[] octets = new int[4];
            for (int i = 0; i < 4; i++) {
                if (!parts[i].matches("[0-9]{1,3}"))
                    throw new IllegalArgumentException("IP inválido.");
                // Up to three digits are parsed, so "010" becomes 10.
                octets[i] = Integer.parseInt(parts[i]);
                if (octets[i] > 255)
                    throw new IllegalArgumentException("IP inválido.");
            }
            // Private ranges are 10/8, 172.16/12 and 192.168/16.
            boolean privateIp = octets[0] == 10 ||
                    octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31 ||
                    octets[0] == 192 && octets[1] == 168;
            if (publicIp) {
                // A public address must also avoid 0/8, loopback 127/8, everything from 224 up,
                // link-local 169.254/16 and the shared 100.64/10 block (second octet 64 to 127).
                if (privateIp || octets[0] == 0 || octets[0] == 127 || octets[0] >= 224 ||
                        octets[0] == 169 && octets[1] == 254 ||
                        octets[0] == 100 && octets[1] >= 64 && octets[1] <= 127)
                    throw new IllegalArgumentException("Informe o IPv4 público da internet. " +
                            "Este endereço é local, compartilhado ou reservado.");
            } else if (!privateIp) {
                throw new IllegalArgumentException("Selecione IP público fixo para um endereço da " +
                        "internet, ou use IP local privado.");
            }
            host = octets[0] + "." + octets[1] + "." + octets[2] + "." + octets[3];
        }
        return new DeviceEndpoint(host, intPort, tls, ddns, publicIp);
    }
}

/*
 * Builds the RTSP address for a device's live stream and sends the remote door-open command. port
 * checks a text port the same way DeviceEndpoint does, rtsp joins the encoded credentials,
 * endpoint host, port and stream subtype into one URL, and openDoor sends the command through
 * LocalClient and turns any failure into one cautious message.
 */
package br.com.selvevel.facial;

import java.io.IOException;
import java.net.URLEncoder;

final class LiveAccess {
    static int port(String value) {
        try {
            if (!value.trim().matches("[0-9]{1,5}")) throw new Exception();
            int port = Integer.parseInt(value.trim());
            if (port < 1 || port > 65535) throw new Exception();
            return port;
        } catch (Exception e) {
            throw new IllegalArgumentException("Porta RTSP deve estar entre 1 e 65535.");
        }
    }

    private static String encode(String value) throws Exception {
        // URLEncoder uses form encoding, where a space becomes "+" and a literal "+" becomes %2B,
        // so replacing "+" with %20 only touches spaces; "a b" becomes "a%20b".
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    static String rtsp(DeviceEndpoint endpoint, int port, int subtype, String user, String password)
            throws Exception {
        // The returned value is discarded; the call only throws when the number is outside 1 to
        // 65535.
        port(String.valueOf(port));
        if (subtype != 0 && subtype != 1)
            throw new IllegalArgumentException("Fluxo RTSP inválido.");
        // The user is trimmed but the password is checked and encoded as typed, so spaces in it
        // are kept.
        if (user.trim().isEmpty() || password.isEmpty())
            throw new IllegalArgumentException("Preencha usuário e senha do facial.");
        return "rtsp://" + encode(user.trim()) + ":" + encode(password) + "@" + endpoint.host +
                ":" + port + "/cam/realmonitor?channel=1&subtype=" + subtype;
    }

    static String openDoor(LocalClient client) throws Exception {
        // Any failure, including a rejected response, becomes the same IOException and the cause
        // is dropped, because the command may have reached the device before the error.
        try {
            LocalClient.requireOk(client.request("GET", "/cgi-bin/accessControl.cgi" +
                    "?action=openDoor&channel=1&Type=Remote", null), "o comando de abertura da porta");
            return "Comando de abertura aceito pelo facial. Confira a porta.";
        } catch (Exception e) {
            throw new IOException("Abertura sem confirmação. O comando pode ter chegado ao facial. " +
                    "Confira a porta antes de repetir.");
        }
    }
}

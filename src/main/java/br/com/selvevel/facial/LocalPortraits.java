/*
 * Keeps one JPEG per user on the device, each in its own SecureSettings store named from a hash of
 * the client and user id. save writes a JSON object holding the name and the Base64 image over any
 * earlier one. read returns the bytes only while the stored name still matches, and remove deletes
 * the store.
 */
package br.com.selvevel.facial;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

/** Armazena somente a última foto salva por usuário. */
final class LocalPortraits {
    private final Context context;

    /**
     * Keeps the application context, so no Activity is held.
     */
    LocalPortraits(Context context) { this.context = context.getApplicationContext(); }

    /**
     * The client is trimmed but the user id is not; the newline keeps pairs such as "ab"+"c" and
     * "a"+"bc" apart, and the name is "portrait_" plus 64 hex digits.
     */
    private String file(String client, String userId) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((client.trim() + "\n" + userId).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder("portrait_");
        for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    byte[] read(String client, String userId, String name) {
        try {
            JSONObject json = new SecureSettings(context, file(client, userId)).load();
            // A photo stored under a different name is not returned; every failure, including bad
            // Base64, also yields null.
            if (!name.equals(json.optString("name"))) return null;
            String image = json.optString("image", "");
            // A 225,000-byte photo, the largest save accepts, encodes to 300,000 Base64
            // characters, which is within this 320,000 limit.
            if (image.length() > 320_000) return null;
            return image.isEmpty() ? null : Base64.getDecoder().decode(image);
        } catch (Exception e) {
            return null;
        }
    }

    void save(String client, String userId, String name, byte[] jpeg) throws Exception {
        // A null photo leaves any stored photo unchanged.
        if (jpeg == null) return;
        if (jpeg.length > 225_000) throw new IOException("Foto maior que o limite local.");
        new SecureSettings(context, file(client, userId)).save(new JSONObject()
                .put("name", name)
                .put("image", Base64.getEncoder().encodeToString(jpeg)));
    }

    void remove(String client, String userId) throws Exception {
        // Deletes the shared preferences file with the same hashed name that read and save use.
        context.deleteSharedPreferences(file(client, userId));
    }
}

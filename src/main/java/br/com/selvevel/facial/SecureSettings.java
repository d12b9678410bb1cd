/*
 * Keeps one JSON object in a private SharedPreferences file, encrypted with AES-GCM under a key
 * held in the Android Keystore, which is created the first time it is needed. save encrypts the
 * whole object and stores its IV and ciphertext together; load reverses that, or returns an object
 * with an empty profiles array and an empty active entry when nothing has been saved yet.
 */
package br.com.selvevel.facial;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class SecureSettings {

    /**
     * Holds two Base64 strings, iv and data, which only decrypt as the pair written by the same
     * save.
     */
    private final SharedPreferences prefs;

    SecureSettings(Context context) {
        this(context, "equipment_secure");
    }

    /**
     * name selects the preference file; the key alias is fixed, so every file opened this way
     * shares one key.
     */
    SecureSettings(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Reuses the alias if present, otherwise generates an AES key restricted to GCM with no
     * padding, as GCM needs.
     */
    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias("ats_facial_equipment")) {
            return (SecretKey) keyStore.getKey("ats_facial_equipment", null);
        }
        KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore");
        KeyGenParameterSpec spec =
                new KeyGenParameterSpec.Builder("ats_facial_equipment",
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build();
        generator.init(spec);
        return generator.generateKey();
    }

    JSONObject load() throws Exception {
        String encoded = prefs.getString("data", null);
        if (encoded == null) {
            return new JSONObject()
                    .put("profiles", new JSONArray())
                    .put("active", "");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // With a 128-bit tag, doFinal throws if the data, the IV or the key does not match, for
        // example when the keystore entry was removed and key() made a new one; the exception
        // reaches the caller.
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128,
                        Base64.getDecoder().decode(prefs.getString("iv", ""))));
        return new JSONObject(new String(cipher.doFinal(
                Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8));
    }

    void save(JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks a fresh one for each save, read back with getIV.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted =
                cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        // Both values go in one synchronous commit so the stored IV always matches the stored
        // data; a failed commit becomes an IOException.
        if (!prefs.edit()
                .putString("iv", Base64.getEncoder().encodeToString(
                        cipher.getIV()))
                .putString("data", Base64.getEncoder().encodeToString(encrypted))
                .commit()) {
            throw new IOException(
                    "Não foi possível salvar os equipamentos.");
        }
    }
}

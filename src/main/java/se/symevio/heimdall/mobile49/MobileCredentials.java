/*
 * Keeps one token encrypted in private SharedPreferences under an AES-GCM key held in the Android
 * keystore. The fixed CREDENTIAL_BINDING string is used as additional authenticated data, so
 * decryption fails unless the same string was bound at encryption time. The token is checked with
 * MobileHTTPPolicy.token both before saving and after reading. An empty token clears the store,
 * and read returns an empty string when nothing is stored.
 */
package se.symevio.heimdall.mobile49;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class MobileCredentials {
    private static final String ALIAS = "heimdall.mobile49.web.v1";
    private final SharedPreferences preferences;

    MobileCredentials(Context context) {
        preferences = context.getSharedPreferences("heimdall-credential", Context.MODE_PRIVATE);
    }

    /**
     * With create false, a missing key is a failure rather than a reason to make a new one, so
     * stored ciphertext is never paired with a fresh key that could not decrypt it.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) {
            return (SecretKey) keyStore.getKey(ALIAS, null);
        }
        if (!create) throw MobileHTTPPolicy.failure();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }

    /**
     * Synchronized together with save, so a read never sees an iv from one save paired with a
     * ciphertext from another.
     */
    synchronized String read() throws Exception {
        String encoded = preferences.getString("ciphertext", null);
        // No ciphertext means nothing was saved, or the store was cleared, and an empty string is
        // returned; ciphertext without an iv counts as corrupt.
        if (encoded == null) return "";
        String iv = preferences.getString("iv", null);
        if (iv == null) throw MobileHTTPPolicy.failure();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(false),
            new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP))
        );
        // If this value or the 128-bit tag does not match, doFinal throws, and read fails rather
        // than returning altered data.
        cipher.updateAAD(MobileHTTPPolicy.CREDENTIAL_BINDING.getBytes(StandardCharsets.UTF_8));
        String token = new String(
            cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)),
            StandardCharsets.UTF_8
        );
        if (!MobileHTTPPolicy.token(token)) throw MobileHTTPPolicy.failure();
        return token;
    }

    synchronized void save(String token) throws Exception {
        // Clearing removes every key in this preferences file. commit is synchronous, and a false
        // result throws.
        if (token.isEmpty()) {
            if (!preferences.edit().clear().commit()) throw MobileHTTPPolicy.failure();
            return;
        }
        if (!MobileHTTPPolicy.token(token)) throw MobileHTTPPolicy.failure();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher produces one, and it is stored next to the ciphertext
        // in the same commit.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        cipher.updateAAD(MobileHTTPPolicy.CREDENTIAL_BINDING.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        if (
            !preferences.edit()
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString("ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .commit()
        ) throw MobileHTTPPolicy.failure();
    }
}

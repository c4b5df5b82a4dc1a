/*
 * Keeps one account JSON object encrypted with AES-GCM under an Android Keystore key, stored as
 * Base64 IV and ciphertext entries in the private "account-private" preferences file. read
 * decrypts it, write encrypts it with a new IV, refresh swaps in new account and plan data after
 * checking the token and owner, and endLink wipes it along with related preferences. Every method
 * is static synchronized on the class, so refresh's read-then-write cannot interleave with another
 * call here.
 */
package com.dalmero.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class AccountVault {
    /**
     * Creates the AES key on first use, limited to GCM without padding, and afterwards returns the
     * key stored under the same alias.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded, with a null parameter, before aliases can be
        // queried.
        store.load(null);
        String alias = "avocado-account-v1";
        if (!store.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
            return generator.generateKey();
        }
        return (SecretKey) store.getKey(alias, null);
    }
    static synchronized JSONObject read(Context context) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("account-private", Context.MODE_PRIVATE);
        // Returns an empty object before the first write, so refresh fails on its getJSONObject
        // call and endLink returns false.
        if (!preferences.contains("data")) return new JSONObject();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag, and the IV saved by write; doFinal throws if the ciphertext or IV
        // fails the tag check.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(preferences.getString("iv", ""), Base64.NO_WRAP)));
        byte[] clear = cipher.doFinal(Base64.decode(preferences.getString("data", ""), Base64.NO_WRAP));
        return new JSONObject(new String(clear, StandardCharsets.UTF_8));
    }

    static synchronized void write(Context context, JSONObject account) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider generates one; getIV reads it back so it can be stored
        // beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(account.toString().getBytes(StandardCharsets.UTF_8));
        // Both entries go into one edit and commit synchronously, so a failed save throws instead
        // of being lost silently.
        if (!context.getSharedPreferences("account-private", Context.MODE_PRIVATE).edit()
            .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .putString("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .commit()) throw new IOException("Account could not be saved");
    }

    static synchronized void refresh(Context context, String token, JSONObject status) throws Exception {
        JSONObject current = read(context), user = current.getJSONObject("account"), next = status.getJSONObject("account");
        // optString yields an empty string when no token is stored, so any non-empty token fails
        // this check.
        if (!token.equals(current.optString("token")) || !user.getString("owner").equals(next.getString("owner"))) throw new IllegalStateException("Account changed");
        // Only account and plan are replaced; token and any other stored fields are kept.
        write(context, current.put("account", next).put("plan", status.getJSONObject("plan")));
    }

    static synchronized boolean endLink(Context context, String token) throws Exception {
        if (!token.equals(read(context).optString("token"))) return false;
        clear(context);
        // These two edits use apply and are written asynchronously, unlike the commit in clear.
        context.getSharedPreferences("brand", Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("account-state", Context.MODE_PRIVATE).edit().putBoolean("ended", true).apply();
        ProfileAccess.forget();
        return true;
    }

    /**
     * Removes every entry in the account file but leaves the Keystore key, which read and write
     * reuse later.
     */
    static synchronized void clear(Context context) throws Exception {
        if (!context.getSharedPreferences("account-private", Context.MODE_PRIVATE).edit().clear().commit()) {
            throw new IOException("Account could not be disconnected");
        }
    }
}

package com.dalmero.player;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * The account service. Every call is a POST of named JSON arguments to /rpc/{name}; an answer is
 * a JSON object, and an error status carries {"code": …}, which becomes a Failure with that code.
 */
final class AccountClient {
    private static final String SERVER = "https://account.example";
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Failure extends Exception {
        final String code;

        Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    /**
     * 32 random bytes as base64url without padding (43 characters), so TvSourceTransfer can also
     * use it as an AES-256 key.
     */
    static String createToken() {
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        return Base64.encodeToString(secret, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * The token goes after '#', so the phone's page reads it without it being sent to any server
     * in the request line.
     */
    static String pairingURL(String token) {
        return "https://tv-setup.example/#/link?token=" + token;
    }

    /**
     * {account:{owner, email}, plan:{owner, tier, status, serverNow, validUntil, policyVersion}}.
     * Failure("account_not_linked") while no account holds the token.
     */
    static JSONObject account(String token) throws Exception {
        return rpc("avocado_device_account", new JSONObject().put("device_token", token));
    }

    /**
     * The password (and the authenticator code, when the account has one) proves the owner; the
     * pin becomes the profile's PIN, or the parental PIN when profile is null.
     */
    static JSONObject recoverPin(String token, String accountId, String email, String password, String code,
                                 String profile, String pin) throws Exception {
        return rpc("avocado_pin_recovery", new JSONObject().put("device_token", token).put("account_id", accountId)
                .put("email", email).put("password", password).put("code", code)
                .put("profile", profile == null ? JSONObject.NULL : profile).put("pin", pin));
    }

    static JSONObject rpc(String name, JSONObject params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/rpc/" + name).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // 404 means the service has no call of that name.
            if (status == 404) throw new Failure("account_operation_unavailable");
            String body = read(status == 200 ? connection.getInputStream() : connection.getErrorStream());
            if (status == 200) return new JSONObject(body);
            String code = "";
            try { code = new JSONObject(body).optString("code"); } catch (Exception ignored) {}
            throw new Failure(code.isEmpty() ? "request_failed" : code);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            return output.toString("UTF-8");
        }
    }
}

package com.dalmero.player;

import org.json.JSONObject;

/**
 * The account server's answer to a correct parental PIN: a parent token that kids-profile actions
 * carry, valid for the lifetime the answer gives.
 */
final class ParentalProof {
    final String token;
    final long lifetimeMs;

    private ParentalProof(String token, long lifetimeMs) {
        this.token = token;
        this.lifetimeMs = lifetimeMs;
    }

    static ParentalProof read(JSONObject answer) throws Exception {
        if (!answer.optBoolean("ok")) throw new AccountClient.Failure(answer.optString("reason", "invalid_pin"));
        return new ParentalProof(answer.getString("parentToken"), answer.getLong("expiresInMs"));
    }

    boolean valid(long ageMs) { return ageMs < lifetimeMs; }
}

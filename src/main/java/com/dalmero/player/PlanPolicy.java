/*
 * Decides whether a feature or saved item may be used under the account's plan. Names in FREE are
 * always allowed, names in PRO need a Plan whose pro() holds, a missing plan yields CHECKING, and
 * any other name is UNAVAILABLE. Plan.read accepts a server JSON plan only if version, owner, tier
 * and status are consistent and both times are whole positive milliseconds. pro() measures
 * validity as time elapsed since serverNow, not by the device clock.
 */
package com.dalmero.player;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

final class PlanPolicy {
    /**
     * Plan.read rejects any plan whose policyVersion is not numerically equal to this.
     */
    static final int VERSION = 1;
    enum Access { ALLOWED, UPGRADE, CHECKING, UNAVAILABLE }
    private static final List<String> FREE = Arrays.asList("playback", "sources", "profiles", "search", "favorites", "history", "resume", "auto_next");
    private static final List<String> PRO = Arrays.asList("sync", "kids");

    static Access access(String feature, Plan plan, long elapsedMs) {
        if (FREE.contains(feature)) return Access.ALLOWED;
        if (!PRO.contains(feature)) return Access.UNAVAILABLE;
        if (plan == null) return Access.CHECKING;
        return plan.pro(elapsedMs) ? Access.ALLOWED : Access.UPGRADE;
    }

    static Access savedItem(String kind, boolean isDefault, Plan plan, long elapsedMs) {
        // Default profiles and default favorites are allowed before any plan check; other profiles
        // go through "profiles", which is in FREE, so they resolve to ALLOWED too.
        if ((kind.equals("profile") || kind.equals("favorites")) && isDefault) return Access.ALLOWED;
        switch (kind) {
            case "profile": return access("profiles", plan, elapsedMs);
            case "kids": return access("kids", plan, elapsedMs);
            case "favorites": return Access.ALLOWED;
            default: return Access.UNAVAILABLE;
        }
    }

    static final class Plan {
        final String owner, tier, status;
        final long serverNow, validUntil;
        private Plan(String owner, String tier, String status, long serverNow, long validUntil) {
            this.owner = owner; this.tier = tier; this.status = status; this.serverNow = serverNow; this.validUntil = validUntil;
        }
        static Plan read(JSONObject source, String expectedOwner) throws Exception {
            String owner = source.getString("owner"), tier = source.getString("tier"), status = source.getString("status");
            // validUntil may be JSON null, which becomes 0; serverNow must be present and numeric.
            long serverNow = exactMillis(source, "serverNow", false), validUntil = exactMillis(source, "validUntil", true);
            Object version = source.get("policyVersion");
            // For example, tier "pro" with status "expired", or with validUntil not after
            // serverNow, is rejected, as is tier "free" with status "active".
            if (!(version instanceof Number) || ((Number) version).doubleValue() != VERSION
                    || !owner.equals(expectedOwner)
                    || (!tier.equals("free") && !tier.equals("pro"))
                    || !Arrays.asList("free", "active", "expired", "revoked").contains(status)
                    || (tier.equals("pro") && (!status.equals("active") || validUntil <= serverNow))
                    || (tier.equals("free") && status.equals("active")))
                throw new IllegalArgumentException("Invalid account plan");
            return new Plan(owner, tier, status, serverNow, validUntil);
        }
        private static long exactMillis(JSONObject source, String field, boolean nullable) throws Exception {
            if (nullable && source.has(field) && source.isNull(field)) return 0;
            Object value = source.get(field);
            if (!(value instanceof Number)) throw new IllegalArgumentException("Invalid plan time");
            double number = ((Number) value).doubleValue();
            // 9007199254740991 is 2^53−1, the largest integer a double holds exactly; fractional,
            // zero or negative values are rejected.
            if (Double.isNaN(number) || Double.isInfinite(number) || number <= 0
                    || number > 9007199254740991d || number != Math.floor(number))
                throw new IllegalArgumentException("Invalid plan time");
            return (long) number;
        }
        /**
         * With serverNow 1000 and validUntil 61000, pro holds for elapsedMs 0 through 59999 and
         * fails at 60000 or for negative values.
         */
        boolean pro(long elapsedMs) {
            return tier.equals("pro") && status.equals("active") && elapsedMs >= 0
                    && elapsedMs < validUntil - serverNow;
        }
    }
}

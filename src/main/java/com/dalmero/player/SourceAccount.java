/*
 * Reads and presents Xtream account details. read calls the API with no action, rejects the
 * response unless user_info.auth is 1, and project keeps only a fixed set of fields plus a cleaned
 * message. The other helpers turn those fields into English or Arabic display text and judge
 * whether another connection can be opened.
 */
package com.dalmero.player;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class SourceAccount {
    static boolean active(JSONObject user) {
        return user.optString("status", "").trim().equalsIgnoreCase("active");
    }

    static JSONObject read(Source source) throws Exception {
        JSONObject response = Api.object(source, "", null, null);
        JSONObject user = response.optJSONObject("user_info");
        // A missing user_info block and a failed login are both reported as the same
        // login_rejected failure.
        if (user==null || user.optInt("auth", 0)!=1)
            throw new Api.ResponseFailure(0, "login_rejected");
        return project(user);
    }

    static JSONObject project(JSONObject userInfo) throws JSONException {
        JSONObject projected = new JSONObject();
        for (String key : new String[]{
                "username", "status", "exp_date", "created_at", "is_trial",
                "active_cons", "max_connections"})
            if (userInfo.has(key) && !userInfo.isNull(key)) projected.put(key, userInfo.get(key));
        // The message has tags replaced by spaces, runs of control or space characters collapsed,
        // a literal "null" dropped, and is cut to 160 characters plus an ellipsis.
        String message = message(userInfo.optString("message", ""));
        if (!message.isEmpty()) projected.put("message", message);
        return projected;
    }

    static String message(String value) {
        value = value.replaceAll("<[^>]*>", " ").replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        if (value.equalsIgnoreCase("null")) return "";
        return value.length() > 160 ? value.substring(0, 160) + "…" : value;
    }

    /**
     * Gives "unknown" when the account is inactive or the counts are unreadable, "single" for a
     * one-connection plan, "full" when active connections (counted as at least 1) reach the
     * maximum, and "" otherwise. Example: maximum 2 with 0 active compares 1 with 2 and returns
     * ""; 2 active returns "full".
     */
    static String additionalConnection(JSONObject user) {
        if (!active(user)) return "unknown";
        int maximum = safeCount(user, "max_connections");
        if (maximum == 1) return "single";
        int active = safeCount(user, "active_cons");
        if (maximum < 2 || active < 0) return "unknown";
        if (Math.max(1, active) >= maximum) return "full";
        return "";
    }

    private static int safeCount(JSONObject user, String key) {
        String value = user.optString(key, "").trim();
        // One to nine digits always fit in an int, so parseInt cannot overflow; anything else
        // becomes -1.
        return value.matches("[0-9]{1,9}") ? Integer.parseInt(value) : -1;
    }

    static String value(JSONObject user, String key, boolean ar) {
        String value = user.optString(key, "").trim();
        String unavailable = ar ? "غير متاح" : "Unavailable";
        if (value.isEmpty() || value.equalsIgnoreCase("null")) return unavailable;
        if (key.equals("exp_date") || key.equals("created_at")) {
            try {
                long seconds = Long.parseLong(value);
                // The upper bound is Long.MAX_VALUE divided by 1000, so seconds * 1000 cannot
                // overflow; the date is formatted in the device's default time zone.
                if (seconds <= 0 || seconds > 9_223_372_036_854_775L) return unavailable;
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(seconds * 1000));
            } catch (RuntimeException e) { return unavailable; }
        }
        if (key.equals("active_cons") || key.equals("max_connections"))
            return value.matches("[0-9]{1,9}") ? value : unavailable;
        if (key.equals("is_trial"))
            return value.equals("1") ? (ar ? "تجريبي" : "Trial")
                    : value.equals("0") ? (ar ? "عادي" : "Standard") : unavailable;
        if (key.equals("status")) {
            switch (value.toLowerCase(Locale.ROOT)) {
                case "active": return ar ? "نشط" : "Active";
                case "expired": return ar ? "منتهي" : "Expired";
                case "disabled": return ar ? "متوقف" : "Disabled";
                case "banned": return ar ? "محظور" : "Banned";
            }
        }
        // Unknown status values and all other keys fall through to the raw value, cut to 120
        // characters.
        return value.length() > 120 ? value.substring(0, 120) : value;
    }
}

/*
 * Turns a JSON array of per-action update results into user-facing text, in Arabic when ar is true
 * and English otherwise. summary gives one updated or failed line per recognised section, and
 * details gives item counts and elapsed seconds or a failure reason instead. Both share one
 * layout: the section lines are preceded by a subscription block taken from an "account" entry and
 * followed by a warning when the imported library is almost empty. section() acts as the filter,
 * so entries whose action it does not know, including "account", never produce a section line.
 */
package com.dalmero.player;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Diagnostics {
    /**
     * Total imported rows at or below this count trigger the warning: 5 rows across all sections
     * warns, 6 does not.
     */
    static final int NEAR_EMPTY = 5;

    /**
     * Category and stream actions share one label, so a result set holding both yields two lines
     * with the same name. Any other action returns null, which callers treat as "skip this entry".
     */
    static String section(String action, boolean ar) {
        switch (action) {
            case "get_live_categories":
            case "get_live_streams": return ar ? "القنوات" : "Channels";
            case "get_vod_categories":
            case "get_vod_streams":  return ar ? "الأفلام" : "Movies";
            case "get_series_categories":
            case "get_series":       return ar ? "المسلسلات" : "Series";
            case "m3u_import":       return ar ? "قائمة M3U" : "M3U playlist";
            default:                 return null;
        }
    }

    /**
     * Any JSONException, including one from a non-object element in getJSONObject, replaces the
     * whole text with the no-result message.
     */
    static String summary(String json, boolean ar) {
        try {
            JSONArray results = new JSONArray(json);
            StringBuilder output = new StringBuilder();
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                String name = section(result.optString("action"), ar);
                if (name == null) continue;
                String state = ok(result)
                        ? (ar ? "تم التحديث" : "Updated")
                        : (ar ? "تعذّر التحديث — حاول لاحقًا" : "Could not update — try later");
                line(output, name + ": " + state);
            }
            // An array with only an account entry or unknown actions has no section lines, so it
            // gets the no-result message and no account block.
            if (output.length() == 0)
                return ar ? "لا توجد نتيجة تحديث بعد." : "No update result yet.";
            String account = account(results, ar);
            // Inserting at index 0 puts the subscription block above the section lines, with a
            // blank line between.
            if (!account.isEmpty()) output.insert(0, account + "\n\n");
            String warning = warning(results, ar);
            if (!warning.isEmpty()) output.append("\n\n").append(warning);
            return output.toString();
        } catch (JSONException ignored) {
            return ar ? "لا توجد نتيجة تحديث بعد." : "No update result yet.";
        }
    }

    /**
     * Same layout as summary, but each successful section shows its row count and duration, and
     * each failed one shows the reason from failure().
     */
    static String details(String raw, boolean ar) {
        try {
            JSONArray results = new JSONArray(raw);
            StringBuilder output = new StringBuilder();
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                String name = section(result.optString("action"), ar);
                if (name == null) continue;
                // Locale.US keeps a dot as the decimal mark on any device locale; for example 1500
                // ms becomes "1.5", and a missing value becomes "0.0".
                String seconds = String.format(Locale.US, "%.1f", result.optLong("milliseconds") / 1000.0);
                String value = ok(result)
                        ? count(result.optInt("rows"), ar) + " · " + seconds + (ar ? " ث" : " s")
                        : failure(result, ar);
                line(output, name + ": " + value);
            }
            // With no recognised entries, or in the catch below, summary parses the same input and
            // also finds nothing, so the caller gets the no-result message.
            if (output.length() == 0) return summary(raw, ar);
            String account = account(results, ar);
            if (!account.isEmpty()) output.insert(0, account + "\n\n");
            String warning = warning(results, ar);
            if (!warning.isEmpty()) output.append("\n\n").append(warning);
            return output.toString();
        } catch (JSONException ignored) {
            return summary(raw, ar);
        }
    }

    /**
     * Only the exact string "ok" counts as success; a missing "result" reads as "" and is a
     * failure.
     */
    static boolean ok(JSONObject result) { return result.optString("result").equals("ok"); }
    /**
     * Adds a newline only between entries, so the text never starts or ends with one.
     */
    static void line(StringBuilder output, String text) {
        if (output.length() > 0) output.append('\n');
        output.append(text);
    }
    /**
     * Only exactly 1 takes the singular form; 0 gives "0 items".
     */
    static String count(int value, boolean ar) {
        if (ar) return value + (value == 1 ? " عنصر" : " عناصر");
        return value + (value == 1 ? " item" : " items");
    }

    /**
     * Checks run in a fixed order: "unexpected_empty" wins even when an HTTP status is present,
     * then 401, 403 or "login_rejected", then any other positive status, then a "row" key, then a
     * plain connection failure. For example, http 500 gives "Server error (HTTP 500)", and
     * "login_rejected" with no status gives the refusal text without a code.
     */
    static String failure(JSONObject result, boolean ar) {
        int status = result.optInt("http", 0);
        String reason = result.optString("reason");
        if (reason.equals("unexpected_empty"))
            return ar ? "رجع فاضي — المكتبة السابقة محفوظة" : "Came back empty — previous library kept";
        if (status == 401 || status == 403 || reason.equals("login_rejected"))
            return ar ? "المزوّد رفض الطلب" + (status > 0 ? " (HTTP " + status + ")" : "")
                    : "The provider refused the request" + (status > 0 ? " (HTTP " + status + ")" : "");
        if (status > 0)
            return ar ? "خطأ من السيرفر" + " (HTTP " + status + ")" : "Server error" + " (HTTP " + status + ")";
        if (result.has("row"))
            return ar ? "بيانات غير صالحة من المزوّد" : "Invalid data from the provider";
        return ar ? "تعذّر الاتصال — حاول لاحقًا" : "Could not connect — try later";
    }

    /**
     * The loop keeps overwriting, so the last "account" entry wins, and non-object elements are
     * skipped through optJSONObject. With no account entry the result is "" and callers add
     * nothing.
     */
    static String account(JSONArray results, boolean ar) {
        JSONObject account = null;
        for (int i = 0; i < results.length(); i++) {
            String action = results.optJSONObject(i) == null ? ""
                    : results.optJSONObject(i).optString("action");
            if ("account".equals(action)) account = results.optJSONObject(i);
        }
        if (account == null) return "";
        if (!ok(account))
            return (ar ? "حالة الاشتراك: " : "Subscription: ") + failure(account, ar);
        StringBuilder output = new StringBuilder();
        line(output, (ar ? "حالة الاشتراك: " : "Subscription: ")
                + SourceAccount.value(account, "status", ar));
        if (account.has("exp_date"))
            line(output, (ar ? "تاريخ الانتهاء: " : "Expires: ")
                    + SourceAccount.value(account, "exp_date", ar));
        // The connections line appears when either key exists and always prints both values around
        // " / ".
        if (account.has("active_cons") || account.has("max_connections"))
            line(output, (ar ? "الأجهزة المتصلة: " : "Connections: ")
                    + SourceAccount.value(account, "active_cons", ar) + " / "
                    + SourceAccount.value(account, "max_connections", ar));
        // The line is added only when SourceAccount.message returns a non-empty string for the raw
        // message, which defaults to "".
        String providerMessage = SourceAccount.message(account.optString("message", ""));
        if (!providerMessage.isEmpty())
            line(output, (ar ? "رسالة المزوّد: " : "Provider message: ") + providerMessage);
        return output.toString();
    }

    /**
     * Sums rows only over recognised sections whose result is ok, and remembers the last account
     * entry. There is no warning when no section succeeded or the total exceeds NEAR_EMPTY.
     */
    static String warning(JSONArray results, boolean ar) {
        int rows = 0;
        int importedSections = 0;
        JSONObject account = null;
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.optJSONObject(i);
            if (result == null) continue;
            String action = result.optString("action");
            if (action.equals("account")) {
                account = result;
                continue;
            }
            // The ar argument does not matter here; section is called only for its null check.
            if (section(action, ar) == null || !ok(result)) continue;
            importedSections++;
            rows += result.optInt("rows");
        }
        if (importedSections == 0 || rows > NEAR_EMPTY) return "";
        // Missing values fall back to -1, which keeps the full-connections case off unless the
        // maximum is positive.
        int active = account == null ? -1 : account.optInt("active_cons", -1);
        int maximum = account == null ? -1 : account.optInt("max_connections", -1);
        String reason;
        // Reasons are tried in order: an inactive subscription is checked only on an ok account,
        // then full connections, so active 2 with max 2 gives the close-another-device advice,
        // then a generic rejection.
        if (account != null && ok(account) && !SourceAccount.active(account))
            reason = ar ? "الاشتراك غير نشط عند المزوّد." : "The subscription is not active at the provider.";
        else if (maximum > 0 && active >= maximum)
            reason = ar
                    ? "كل الأجهزة المسموح بها مستخدمة. اقفل التطبيق على جهاز تاني وحدّث المحتوى."
                    : "All allowed connections are in use. Close the app on another device and refresh.";
        else
            reason = ar
                    ? "غالبًا المزوّد رفض هذا الجهاز أو بيانات الدخول. راجع البيانات أو تواصل مع المزوّد."
                    : "The provider likely rejected this device or the login. Check the details or contact the provider.";
        // For example, 3 total rows gives "The provider returned an almost empty library (3
        // items). " followed by the reason.
        return (ar ? "المزوّد رجّع مكتبة شبه فاضية (" : "The provider returned an almost empty library (")
                + count(rows, ar) + "). " + reason;
    }
}

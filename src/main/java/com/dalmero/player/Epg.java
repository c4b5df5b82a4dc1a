/*
 * Builds a short now-and-next text from a response's "epg_listings", where times are epoch
 * seconds. Programmes that have not ended and start before the next local midnight are kept,
 * sorted by start and de-duplicated by start plus title. The first current one is labelled "Now"
 * and the first future one "Next", with at most four lines of title and HH:mm start–end. title()
 * trims each title and may replace a base64-looking one with its decoded text.
 */
package com.dalmero.player;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Epg {
    /**
     * now is in seconds and is multiplied by 1000 only for Calendar and Date. A missing listings
     * array gives "".
     */
    static String summary(JSONObject response, long now, boolean ar) {
        JSONArray listings = response.optJSONArray("epg_listings");
        if (listings == null) return "";
        // The limit is the start of the next local day: with now at 22:30, a programme starting at
        // 23:45 is kept and one starting at 00:10 is dropped.
        Calendar future = Calendar.getInstance();
        future.setTimeInMillis(now * 1000);
        future.add(Calendar.DAY_OF_YEAR, 1);
        future.set(Calendar.HOUR_OF_DAY, 0);
        future.set(Calendar.MINUTE, 0);
        future.set(Calendar.SECOND, 0);
        future.set(Calendar.MILLISECOND, 0);
        long futureLimit = future.getTimeInMillis() / 1000;
        ArrayList<JSONObject> programs = new ArrayList<>();
        for (int i = 0; i < listings.length(); i++) {
            JSONObject program = listings.optJSONObject(i);
            if (program == null) continue;
            long start = program.optLong("start_timestamp", 0);
            long end = program.optLong("stop_timestamp", 0);
            // Drops missing or inverted times, programmes already ended, and ones starting at or
            // after the limit.
            if (start <= 0 || end <= start || end <= now || start >= futureLimit) continue;
            String title = title(program);
            if (!title.isEmpty()) programs.add(program);
        }
        Collections.sort(programs, (a, b) ->
                Long.compare(a.optLong("start_timestamp"), b.optLong("start_timestamp")));
        StringBuilder output = new StringBuilder();
        boolean sawNow = false, sawNext = false;
        int shown = 0;
        HashSet<String> seen = new HashSet<>();
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        for (JSONObject program : programs) {
            long start = program.optLong("start_timestamp");
            long end = program.optLong("stop_timestamp");
            String title = title(program);
            String key = start + ":" + title;
            if (!seen.add(key)) continue;
            // Only the earliest-starting current programme is shown, since the list is sorted;
            // overlapping current entries after it are skipped.
            if (start <= now && sawNow) continue;
            if (shown > 0) output.append("\n");
            if (start <= now && !sawNow) {
                output.append(ar ? "الآن: " : "Now: ");
                sawNow = true;
            } else if (start > now && !sawNext) {
                output.append(ar ? "التالي: " : "Next: ");
                sawNext = true;
            }
            output.append(title);
            // SimpleDateFormat uses the device's default time zone, so times show in local hours.
            output.append(" · ").append(format.format(new Date(start * 1000)));
            output.append("–").append(format.format(new Date(end * 1000)));
            shown++;
            // Stops after four lines even if more programmes qualify.
            if (shown == 4) break;
        }
        return output.toString();
    }

    /**
     * The check requires only base64 characters with at most two "=" of padding and a length that
     * is a multiple of 4. Decoding errors are ignored and leave the trimmed title as it was.
     */
    static String title(JSONObject program) {
        String title = program.optString("title", "").trim();
        // Titles may arrive base64-encoded; keep the decoded form only if it looks like text.
        if (title.matches("[A-Za-z0-9+/]+={0,2}") && title.length() % 4 == 0) {
            try {
                String decoded = new String(Base64.decode(title, Base64.DEFAULT), StandardCharsets.UTF_8);
                if (!decoded.contains("\uFFFD") && !decoded.matches(".*[\\x00-\\x08].*"))
                    title = decoded;
            } catch (Exception ignored) {}
        }
        // A literal "null" title becomes "", so summary drops that programme.
        return title.equals("null") ? "" : title;
    }
}

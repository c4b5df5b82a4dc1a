/*
 * Turns an M3U playlist into one live section of categories and channel items, read from a content
 * Uri for file sources or fetched over HTTP otherwise. parse() pairs each #EXTINF line with the
 * next URL line, splits the title from the quoted attributes, and keeps only entries whose URL
 * passes playable(). Category ids come from digits() over the group title and stream ids from
 * digits() over the URL alone, so one URL listed under two groups yields one item. Both maps keep
 * first-insertion order, which becomes the order of the returned arrays.
 */
package com.dalmero.player;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads an M3U playlist source into one live section. Channels play only through direct_source,
 * so entries whose stream URL is not http(s) with a host and no user info are skipped. Ids are
 * digits derived from the stream URL and the group title, so they stay the same across reads and
 * favourites, history and hidden rows keep pointing at their channel.
 */
final class M3u {
    /**
     * Matches key="value" pairs whose key is letters, digits or hyphens; unquoted values are not
     * matched, and a value cannot hold a double quote.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9-]+)=\"([^\"]*)\"");

    /**
     * The file branch resolves source.base as a content Uri; any other type fetches source.base
     * over HTTP, and the connection is disconnected even when parsing throws.
     */
    static ContentSync.Section read(Context context, Source source) throws Exception {
        if (Source.M3U_FILE.equals(source.type)) {
            try (InputStream input = context.getContentResolver().openInputStream(Uri.parse(source.base))) {
                // openInputStream can return null, which becomes an IOException here rather than a
                // NullPointerException inside parse().
                if (input == null) throw new IOException("Playlist file unavailable");
                return parse(input);
            }
        }
        HttpURLConnection connection = Api.open(source.base, "audio/x-mpegurl, */*");
        try (InputStream input = Api.input(connection)) { return parse(input); }
        finally { connection.disconnect(); }
    }

    static ContentSync.Section parse(InputStream input) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        Map<String, JSONObject> categories = new LinkedHashMap<>();
        Map<String, JSONObject> items = new LinkedHashMap<>();
        String info = null;
        // Directive lines other than #EXTINF, such as #EXTM3U, are skipped without clearing info,
        // so a pending #EXTINF still reaches the URL line after them.
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) { info = line; continue; }
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The pending #EXTINF is consumed by the first URL line even when that URL is
            // rejected, so a later URL never borrows an earlier entry's title; a URL with no
            // #EXTINF before it is dropped.
            String extinf = info;
            info = null;
            if (extinf == null || !playable(line)) continue;
            // The title follows the first comma outside a quoted attribute value.
            int comma = -1;
            boolean quoted = false;
            // For #EXTINF:-1 group-title="A, B",Film the comma inside the quotes is skipped while
            // quoted is true, and the title becomes Film.
            for (int i = 0; i < extinf.length() && comma < 0; i++) {
                char c = extinf.charAt(i);
                if (c == '"') quoted = !quoted;
                else if (c == ',' && !quoted) comma = i;
            }
            // Without an outside comma the title is empty and the attributes are read from the
            // whole line.
            String name = comma < 0 ? "" : extinf.substring(comma + 1).trim();
            Map<String, String> attributes = new LinkedHashMap<>();
            Matcher m = ATTRIBUTE.matcher(comma < 0 ? extinf : extinf.substring(0, comma));
            while (m.find()) attributes.put(m.group(1).toLowerCase(java.util.Locale.ROOT), m.group(2).trim());
            String group = attributes.getOrDefault("group-title", "");
            String category = "";
            // A channel without a group gets category_id "" and adds no category; the first title
            // seen for a group id names the category.
            if (!group.isEmpty()) {
                category = digits("group:" + group);
                if (!categories.containsKey(category)) categories.put(category,
                        new JSONObject().put("category_id", category).put("category_name", group));
            }
            String logo = attributes.getOrDefault("tvg-logo", "");
            // An empty title falls back to tvg-name, then to the URL itself.
            JSONObject item = new JSONObject().put("stream_id", digits("stream:" + line))
                    .put("name", name.isEmpty() ? attributes.getOrDefault("tvg-name", line) : name)
                    .put("category_id", category).put("direct_source", line);
            // The logo is kept only when it passes the same http(s) check as stream URLs.
            if (playable(logo)) item.put("stream_icon", logo);
            // A repeated URL gives the same stream_id, so the later entry replaces the earlier one
            // but keeps its first position in the map.
            items.put(item.getString("stream_id"), item);
        }
        if (items.isEmpty()) throw new IOException("Playlist has no playable channels");
        return new ContentSync.Section("live", new JSONArray(categories.values()), new JSONArray(items.values()));
    }

    /**
     * Any URI that fails to parse, such as one containing a space, counts as not playable; the
     * scheme comparison ignores case.
     */
    static boolean playable(String url) {
        try {
            URI uri = new URI(url);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && uri.getRawUserInfo() == null;
        } catch (Exception invalid) { return false; }
    }

    // Fifteen decimal digits from SHA-256, never starting with zero.
    static String digits(String value) throws Exception {
        // The first eight hash bytes are packed big-endian into a long, which may be negative.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        long number = 0;
        for (int i = 0; i < 8; i++) number = number << 8 | (hash[i] & 0xff);
        // floorMod keeps the value in 0 to 899999999999999 even for a negative long, and adding
        // 10^14 makes it exactly fifteen digits; for number -1 the result is 999999999999999.
        return String.valueOf(100_000_000_000_000L + Math.floorMod(number, 900_000_000_000_000L));
    }
}

/*
 * Fetches JSON from a server over HttpURLConnection. open follows up to five redirects by hand,
 * allowing each hop only if it stays on the same host, and returns the connection for a 2xx
 * response. input adds gzip decoding and a size cap, and get, array and object read and parse the
 * body, while array streams and trims rows. A Call shared with another thread can cancel a request
 * by disconnecting it, and every failure reason is reported as a ResponseFailure carrying an HTTP
 * status and a short reason code.
 */
package com.dalmero.player;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Api {
    static final int MAX_BYTES = 64 * 1024 * 1024;
    /**
     * Drops a "-dev." suffix and all that follows, so "0.1.31-dev.4" becomes "0.1.31"; a plain
     * version is unchanged.
     */
    static final String CLIENT_VERSION = BuildConfig.VERSION_NAME.replaceFirst("-dev\\..*$", "");

    // Same host without user info; same scheme and port, or an http:80 to https:443 upgrade.
    static boolean redirectAllowed(URL current, URL next) {
        if (!current.getHost().equalsIgnoreCase(next.getHost()) || next.getUserInfo() != null) return false;
        int currentPort = current.getPort() < 0 ? current.getDefaultPort() : current.getPort();
        int nextPort = next.getPort() < 0 ? next.getDefaultPort() : next.getPort();
        return current.getProtocol().equalsIgnoreCase(next.getProtocol()) && currentPort == nextPort
                || current.getProtocol().equals("http") && next.getProtocol().equals("https") && currentPort == 80 && nextPort == 443;
    }

    static HttpURLConnection open(String url) throws Exception {
        return open(url, "application/json");
    }

    static HttpURLConnection open(String url, String accept) throws Exception {
        return open(url, accept, null);
    }

    static HttpURLConnection open(String url, String accept, Call call) throws Exception {
        URL current = new URL(url);
        // At most five connections are opened; if the fifth still redirects, the loop ends with
        // redirect_limit.
        for (int redirect = 0; redirect < 5; redirect++) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            // Attached before any network work, so a cancel from another thread can disconnect
            // this connection.
            if (call != null) call.attach(connection);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Redirects are handled by this loop so that redirectAllowed checks every hop.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "IPTVAvocado/" + CLIENT_VERSION);
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Accept", accept);
            int status;
            try {
                // Blocks until headers arrive; a cancel disconnects the connection, and check then
                // reports "cancelled" instead of the I/O error.
                status = connection.getResponseCode();
                if (call != null) call.check();
            } catch (Exception failure) {
                connection.disconnect();
                if (call != null) call.check();
                throw failure;
            }
            // Outside 3xx, only 2xx is returned open; a 404, for example, becomes "http_error
            // (HTTP 404)".
            if (status < 300 || status >= 400) {
                if (status < 200 || status >= 300) {
                    connection.disconnect();
                    throw new ResponseFailure(status, "http_error");
                }
                return connection;
            }
            String next = connection.getHeaderField("Location");
            connection.disconnect();
            if (next == null) throw new ResponseFailure(status, "redirect_without_location");
            // A relative Location such as "/next" is resolved against the current URL.
            URL target = new URL(current, next);
            if (!redirectAllowed(current, target)) throw new ResponseFailure(status, "unsafe_redirect");
            current = target;
        }
        throw new ResponseFailure(0, "redirect_limit");
    }

    static InputStream input(HttpURLConnection connection) throws IOException {
        InputStream source = connection.getInputStream();
        // The size cap applies to decoded bytes, so a small gzip body that expands past the limit
        // still fails.
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) source = new GZIPInputStream(source);
        // Fails once the decoded body exceeds MAX_BYTES.
        return new FilterInputStream(source) {
            long read;
            @Override public int read() throws IOException {
                int value = super.read();
                // End of stream (-1) is not counted; the byte after MAX_BYTES throws.
                if (value >= 0 && ++read > MAX_BYTES) throw new ResponseFailure(0, "size_limit");
                return value;
            }
            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                // Reads straight from the wrapped stream and adds the returned count, so a body of
                // exactly MAX_BYTES still succeeds.
                int count = in.read(buffer, offset, length);
                if (count > 0 && (read += count) > MAX_BYTES) throw new ResponseFailure(0, "size_limit");
                return count;
            }
        };
    }

    static String get(String url) throws Exception {
        return get(url, null);
    }

    static String get(String url, Call call) throws Exception {
        // Buffers the whole body as one UTF-8 string; the caller gets no partial data.
        HttpURLConnection connection = open(url, "application/json", call);
        try {
            try (InputStream input = input(connection); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16384];
                for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
                // Checked after the last read so a cancel that races with the end of the body
                // still reports "cancelled".
                if (call != null) call.check();
                return output.toString("UTF-8");
            } catch (IOException failure) {
                if (call != null) call.check();
                throw failure;
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Requires auth equal to 1; a missing status counts as Active, and any other status fails with
     * its text in the message.
     */
    static void authenticate(Source source) throws Exception {
        JSONObject player = new JSONObject(get(source.api("", null, null)));
        JSONObject user = player.optJSONObject("user_info");
        if (user == null || user.optInt("auth", 0) != 1) throw new ResponseFailure(0, "login_rejected");
        if (!user.optString("status", "Active").equalsIgnoreCase("Active"))
            throw new IOException("Source account is " + user.optString("status"));
    }

    /**
     * Builds org.json values from the stream; numbers are kept as their literal text, so long ids
     * are not rounded.
     */
    static Object value(JsonReader reader, int depth) throws Exception {
        // The top value is depth 0, so an object in an array in an object sits at depth 2; nesting
        // past 32 fails.
        if (depth > 32) throw new ResponseFailure(0, "json_depth");
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                JSONObject object = new JSONObject(); reader.beginObject();
                while (reader.hasNext()) object.put(reader.nextName(), value(reader, depth + 1));
                reader.endObject(); return object;
            case BEGIN_ARRAY:
                JSONArray array = new JSONArray(); reader.beginArray();
                while (reader.hasNext()) array.put(value(reader, depth + 1));
                reader.endArray(); return array;
            case STRING:
                return reader.nextString();
            case NUMBER:
                return reader.nextString();
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull(); return JSONObject.NULL;
            default:
                throw new ResponseFailure(0, "invalid_json");
        }
    }

    /**
     * Streams the array instead of buffering it, and rejects a non-array body, a non-object row or
     * trailing content; this call takes no Call, so it cannot be cancelled.
     */
    static JSONArray array(Source source, String action) throws Exception {
        HttpURLConnection connection = open(source.api(action, null, null));
        try (InputStream input = input(connection);
             JsonReader reader = new JsonReader(new InputStreamReader(input, "UTF-8"))) {
            if (reader.peek() != JsonToken.BEGIN_ARRAY) throw new ResponseFailure(0, "expected_array");
            JSONArray result = new JSONArray(); reader.beginArray();
            // Each row is reduced to these non-null fields.
            String[] keep = {"category_id", "category_ids", "category_name", "stream_id", "series_id", "name", "cover", "stream_icon", "container_extension", "added", "last_modified", "direct_source"};
            while (reader.hasNext()) {
                Object value = value(reader, 0);
                if (!(value instanceof JSONObject)) throw new ResponseFailure(0, "invalid_row");
                JSONObject row = (JSONObject) value, compact = new JSONObject();
                // Missing and null fields are both left out, so readers should expect absent keys.
                for (String key : keep) if (row.has(key) && !row.isNull(key)) compact.put(key, row.get(key));
                result.put(compact);
            }
            reader.endArray();
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new ResponseFailure(0, "trailing_json");
            return result;
        } finally { connection.disconnect(); }
    }

    static JSONObject object(Source source, String action, String key, String value) throws Exception {
        return object(source, action, key, value, null);
    }

    static JSONObject object(Source source, String action, String key, String value, Call call) throws Exception {
        return new JSONObject(get(source.api(action, key, value), call));
    }

    /**
     * Shared between the requesting thread and a cancelling one; both fields are volatile, so
     * cancel and attach see each other's writes.
     */
    static final class Call {
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /**
         * The flag is set before the connection is read, and attach does the reverse, so at least
         * one side sees the other and the connection is disconnected.
         */
        void cancel() {
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) current.disconnect();
        }

        void check() throws ResponseFailure {
            if (cancelled) throw new ResponseFailure(0, "cancelled");
        }

        void attach(HttpURLConnection next) throws ResponseFailure {
            connection = next;
            if (cancelled) {
                next.disconnect();
                check();
            }
        }
    }

    /**
     * The message adds the status only when it is positive, e.g. "unsafe_redirect (HTTP 302)";
     * non-HTTP failures use status 0.
     */
    static final class ResponseFailure extends IOException {
        final int status;
        final String reason;
        ResponseFailure(int status, String reason) {
            super(reason + (status > 0 ? " (HTTP " + status + ")" : ""));
            this.status = status;
            this.reason = reason;
        }
    }
}

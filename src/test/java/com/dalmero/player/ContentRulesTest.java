/*
 * Exercises the content rules directly, without the UI: M3u.parse on a fixture playlist and on
 * inline text, MetadataCache revision checks, ContentSync.perform driven by a lambda Fetcher that
 * answers each action from a map, and Diagnostics text built from JSON records. The helpers text
 * and values feed inline parser input and flatten JSON rows into one field per row, so whole lists
 * can be compared. The sync test shares state across its three perform calls through the
 * SharedPreferences from ContentSync.preferences and the LibraryDb named "rules", so its steps
 * must run in the written order.
 */
package com.dalmero.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules the library jobs rest on: M3U parsing, the metadata cache, section refreshes, diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {
    /**
     * Wraps a literal as a UTF-8 stream, so inline playlists reach M3u.parse the same way the
     * fixture file does.
     */
    static InputStream text(String value) { return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8)); }

    /**
     * Collects one field from each object in rows, in order; a row lacking the key contributes the
     * empty string from optString, so a missing field shows up as a list mismatch.
     */
    static List<String> values(JSONArray rows, String key) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) out.add(rows.optJSONObject(i).optString(key));
        return out;
    }

    /**
     * Parses the fixture twice: the first pass checks category order, kept names and per-channel
     * fields, and the second checks that the same input gives the same ids.
     */
    @Test public void m3uKeepsQuotedCommasAndUngroupedChannelsSkipsUnplayableEntriesAndKeepsIds() throws Exception {
        ContentSync.Section first = M3u.parse(new FileInputStream("stubs/provider/playlist.m3u"));
        assertEquals("live", first.kind);
        // Category names keep their commas and pipes and come out in this order; the six item
        // names below are the entries that survive parsing.
        assertEquals(List.of("News | أخبار", "رياضة", "Kids, Family", "Music"), values(first.categories, "category_name"));
        // The rtmp entry and the link with user info are left out.
        assertEquals(List.of("Oasis News", "أخبار الواحة", "Desert Sports 1 (HLS)", "Kids Planet, Weekend", "Wave Music", "نغم"),
                values(first.items, "name"));
        // Index 4 is the fifth kept channel; it has no group, so its category_id is the empty
        // string, and with no logo it gets no stream_icon key at all rather than an empty one.
        JSONObject wave = first.items.getJSONObject(4);
        assertEquals("", wave.getString("category_id"));
        assertFalse(wave.has("stream_icon"));
        assertTrue(wave.getString("direct_source").endsWith("/106.ts"));
        assertEquals("http://127.0.0.1:8090/images/logo-crimson.png", first.items.getJSONObject(5).getString("stream_icon"));
        // Ids must be positive decimal strings with no leading zero, for channels and categories
        // alike.
        for (String id : values(first.items, "stream_id")) assertTrue(id.matches("[1-9][0-9]*"));
        for (String id : values(first.categories, "category_id")) assertTrue(id.matches("[1-9][0-9]*"));
        // A second parse of the same file must give identical JSON, so ids depend only on the
        // input.
        ContentSync.Section again = M3u.parse(new FileInputStream("stubs/provider/playlist.m3u"));
        assertEquals(first.items.toString(), again.items.toString());
        assertEquals(first.categories.toString(), again.categories.toString());
        // A header with no entries, or one whose only entry is an rtmp link, must fail with
        // IOException rather than yield an empty section.
        assertThrows(IOException.class, () -> M3u.parse(text("#EXTM3U\n")));
        assertThrows(IOException.class, () -> M3u.parse(text("#EXTM3U\n#EXTINF:-1,Old\nrtmp://127.0.0.1/live\n")));
    }

    /**
     * The put at revision fetchedAt is accepted before clear; after clear, a put tagged with that
     * older revision is ignored, and only one tagged with the revision read after clear is stored.
     */
    @Test public void metadataCacheDropsAValueFetchedBeforeTheLastClear() throws Exception {
        MetadataCache cache = new MetadataCache();
        JSONObject value = new JSONObject().put("status", "Active");
        int fetchedAt = cache.revision();
        cache.put("source:subscription", value, fetchedAt);
        assertSame(value, cache.peek("source:subscription"));
        cache.clear();
        assertNull(cache.peek("source:subscription"));
        // Models a fetch started before the clear and finishing after it; peek must stay null.
        cache.put("source:subscription", value, fetchedAt);
        assertNull(cache.peek("source:subscription"));
        cache.put("source:subscription", value, cache.revision());
        assertSame(value, cache.peek("source:subscription"));
    }

    /**
     * Runs three syncs for one source: a full good run, a run where live streams come back empty
     * and the only movie has a non-numeric id, and a run where every fetch throws.
     */
    @Test public void contentSyncKeepsSectionsThatComeBackEmptyOrWithInvalidIds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Source source = new Source("http://127.0.0.1:9", "user", "pass", "rules", "Rules");
        Map<String, String> answers = new HashMap<>(Map.of(
                "get_live_categories", "[{\"category_id\":\"1\",\"category_name\":\"News\"}]",
                "get_live_streams", "[{\"stream_id\":\"5\",\"name\":\"One\",\"category_id\":\"1\"}]",
                "get_vod_categories", "[]", "get_vod_streams", "[{\"stream_id\":\"7\",\"name\":\"Film\"}]",
                "get_series_categories", "[]", "get_series", "[{\"series_id\":\"9\",\"name\":\"Show\"}]"));
        // The fetcher ignores the source and answers by action name; answers is mutable so later
        // runs can change single sections.
        ContentSync.Fetcher fetcher = (current, action) -> new JSONArray(answers.get(action));
        ContentSync.perform(context, source, true, false, fetcher);
        SharedPreferences state = ContentSync.preferences(context);
        // Keeps the first run's success time so the partial run can be shown not to move it.
        long success = state.getLong("last-success-rules", 0);
        assertTrue(success > 0);
        answers.put("get_live_streams", "[]");
        answers.put("get_vod_streams", "[{\"stream_id\":\"abc\",\"name\":\"Film\"}]");
        ContentSync.perform(context, source, true, false, fetcher);
        // The database still holds the first run's one live row and movie 7: an empty section and
        // a section with an invalid id both leave the previous library in place.
        try (LibraryDb db = new LibraryDb(context, "rules")) {
            assertEquals(1, db.count("live"));
            assertEquals("Film", db.find("movies", "7").name);
        }
        // Diagnostics for a source are stored as one JSON array under diagnostics-<id>; here index
        // 0 is live streams, index 1 the movie rows and index 2 the section that still succeeded.
        JSONArray record = new JSONArray(state.getString("diagnostics-rules", ""));
        assertEquals("get_live_streams", record.getJSONObject(0).getString("action"));
        assertEquals("unexpected_empty", record.getJSONObject(0).getString("reason"));
        assertEquals("invalid_media_id", record.getJSONObject(1).getString("reason"));
        // row holds the index of the bad entry within the movie response, here the first and only
        // one.
        assertEquals(0, record.getJSONObject(1).getInt("row"));
        assertEquals("ok", record.getJSONObject(2).getString("result"));
        assertEquals(1, state.getInt("result-rules", 0));
        // A run with failed sections still counts as a result, but last-success-rules keeps the
        // first run's time.
        assertEquals(success, state.getLong("last-success-rules", 0));
        // A run where every section fails throws, and still records why.
        assertThrows(IOException.class, () -> ContentSync.perform(context, source, true, false,
                (current, action) -> { throw new Api.ResponseFailure(401, "http_error"); }));
        // The failing run still rewrites diagnostics; index 2 now carries the 401 status from the
        // ResponseFailure.
        assertEquals(401, new JSONArray(state.getString("diagnostics-rules", "")).getJSONObject(2).getInt("http"));
    }

    /**
     * Builds an ok record for action with a row count and a fixed 2340 ms, which details prints as
     * 2.3 s.
     */
    static String row(String action, int rows) { return "{\"action\":\"" + action + "\",\"result\":\"ok\",\"rows\":" + rows + ",\"milliseconds\":2340}"; }

    @Test public void diagnosticsWarnAtFiveRowsAndShowAccountLinesAndFailureReasons() throws Exception {
        String account = "{\"action\":\"account\",\"result\":\"ok\",\"status\":\"Active\",\"active_cons\":\"2\",\"max_connections\":\"2\",\"message\":\"<b>Hello</b>\"}";
        // Five live rows trigger the almost-empty warning, active_cons equal to max_connections
        // adds the connections hint, and the HTML tags in message are stripped.
        String five = Diagnostics.details("[" + account + "," + row("get_live_streams", 5)
                + ",{\"action\":\"get_vod_categories\",\"http\":503,\"reason\":\"http_error\"}]", false);
        assertEquals("Subscription: Active\nConnections: 2 / 2\nProvider message: Hello\n\n"
                + "Channels: 5 items · 2.3 s\nMovies: Server error (HTTP 503)\n\n"
                + "The provider returned an almost empty library (5 items). "
                + "All allowed connections are in use. Close the app on another device and refresh.", five);
        // Six rows gives no warning, so the threshold sits at five.
        assertFalse(Diagnostics.details("[" + row("get_live_streams", 6) + "]", false).contains("almost empty"));
        // An m3u_import record with one row uses the singular "item" and the rejected-device hint.
        assertTrue(Diagnostics.summary("[" + row("m3u_import", 1) + "]", false).endsWith("(1 item). "
                + "The provider likely rejected this device or the login. Check the details or contact the provider."));
        // A record holding only the account line has no section result, so summary falls back to
        // the no-result text.
        assertEquals("No update result yet.", Diagnostics.summary("[" + account + "]", false));
        // unexpected_empty wins over the 500 status; 401 and login_rejected both read as refused,
        // with the status shown only when present; 404 counts as a server error; an exception name
        // alone reads as a connection failure.
        String[][] reasons = {
                {"{\"reason\":\"unexpected_empty\",\"http\":500}", "Came back empty — previous library kept"},
                {"{\"http\":401}", "The provider refused the request (HTTP 401)"},
                {"{\"reason\":\"login_rejected\"}", "The provider refused the request"},
                {"{\"http\":404}", "Server error (HTTP 404)"},
                {"{\"reason\":\"invalid_media_id\",\"row\":3}", "Invalid data from the provider"},
                {"{\"error\":\"ConnectException\"}", "Could not connect — try later"}};
        for (String[] reason : reasons) assertEquals(reason[1], Diagnostics.failure(new JSONObject(reason[0]), false));
    }
}

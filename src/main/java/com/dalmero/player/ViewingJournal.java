package com.dalmero.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one scope's viewing rows, keyed "kind/id/field". A row with a non-null "operation" is a
 * local change not yet acknowledged.
 */
final class ViewingJournal {

    static JSONObject copy(JSONObject value) throws Exception { return new JSONObject(value.toString()); }
    final JSONObject scope; final String actor; long cursor, sequence; LinkedHashMap<String, JSONObject> values = new LinkedHashMap<>();

    ViewingJournal(String owner, String profile, String source, JSONObject snapshot) throws Exception {
        scope = new JSONObject().put("owner", owner).put("profile", profile).put("source", source);
        // Each scope part must be 1 to 80 letters, digits or hyphens.
        for (String part : new String[] { owner, profile, source }) if (!part.matches("[a-zA-Z0-9-]{1,80}")) throw new IllegalArgumentException("Invalid viewing scope");
        // A new journal gets a random actor id. A restored actor id must parse as a UUID, or the
        // constructor throws.
        actor = snapshot == null ? UUID.randomUUID().toString() : snapshot.getString("actor"); UUID.fromString(actor);
        // Only version 1 snapshots for the same owner, profile and source are accepted.
        if (snapshot == null) return; if (snapshot.getInt("version") != 1 || !sameScope(snapshot.getJSONObject("scope"))) throw new IllegalArgumentException("Viewing scope mismatch");
        cursor = snapshot.getLong("cursor"); sequence = snapshot.getLong("sequence");
        if (cursor < 0 || sequence < 0) throw new IllegalArgumentException("Invalid viewing revision");
        JSONArray records = snapshot.getJSONArray("records");
        // Rows whose field is not recognised are dropped silently. Every other row must pass
        // validate, or the whole snapshot is rejected.
        for (int i = 0; i < records.length(); i++) { JSONObject value = copy(records.getJSONObject(i)); if (!known(value.optString("field"))) continue; validate(value); values.put(value.getString("key"), value); }
    }

    boolean sameScope(JSONObject value) throws Exception {
        for (String key : new String[] { "owner", "profile", "source" }) if (!scope.getString(key).equals(value.optString(key))) return false;
        return true;
    }

    static boolean known(String field) { return field.matches("favorite|hidden|history|progress|episode:[a-zA-Z0-9_-]{1,128}"); }

    static void validate(JSONObject value) throws Exception {
        String kind = value.getString("kind"), id = value.getString("id"), field = value.getString("field");
        // The key must equal its parts, for example kind "movies", id "42", field "favorite" gives
        // "movies/42/favorite".
        if (!Arrays.asList("live", "movies", "series").contains(kind) || !id.matches("[a-zA-Z0-9_-]{1,128}") || !known(field) || !value.getString("key").equals(kind + "/" + id + "/" + field) || value.getLong("revision") < 0) throw new IllegalArgumentException("Invalid viewing row");
        Object payload = value.get("value");
        // "favorite" and "hidden" hold booleans. "history" holds null or a non-negative whole
        // number. Progress holds null or an object whose whole-number position and duration lie
        // between 0 and 604800000, with an "episode" string of at most 128 characters and a
        // boolean "completed". An "episode:X" row must name episode X.
        if (field.equals("favorite") || field.equals("hidden")) { if (!(payload instanceof Boolean)) throw new IllegalArgumentException("Invalid favorite"); }
        else if (field.equals("history")) { if (payload != JSONObject.NULL && (!(payload instanceof Number) || ((Number) payload).longValue() < 0 || ((Number) payload).doubleValue() != ((Number) payload).longValue())) throw new IllegalArgumentException("Invalid history"); }
        else if (payload != JSONObject.NULL) { if (!(payload instanceof JSONObject)) throw new IllegalArgumentException("Invalid progress"); JSONObject progress = (JSONObject) payload; for (String part : new String[] { "position", "duration" }) { Object data = progress.get(part); if (!(data instanceof Number) || ((Number) data).doubleValue() != ((Number) data).longValue() || ((Number) data).longValue() < 0 || ((Number) data).longValue() > 604800000L) throw new IllegalArgumentException("Invalid progress time"); } if (!(progress.get("episode") instanceof String) || progress.getString("episode").length() > 128 || !(progress.get("completed") instanceof Boolean) || field.startsWith("episode:") && !field.substring(8).equals(progress.getString("episode"))) throw new IllegalArgumentException("Invalid episode progress"); }
    }

    /**
     * A seed write only fills a missing key. The revision is carried over from the old row.
     */
    void set(String kind, String id, String field, Object data, boolean seed) throws Exception {
        String key = kind + "/" + id + "/" + field; JSONObject old = values.get(key); if (seed && old != null) return;
        JSONObject value = new JSONObject().put("key", key).put("kind", kind).put("id", id).put("field", field).put("value", data == null ? JSONObject.NULL : data).put("revision", old == null ? 0L : old.getLong("revision"));
        // No operation is recorded when LibraryDb.sameViewingValue finds the value unchanged.
        validate(value); if (old != null && LibraryDb.sameViewingValue(old.get("value"), value.get("value"))) return;
        value.put("operation", UUID.randomUUID().toString()).put("sequence", ++sequence).put("seed", seed); values.put(key, copy(value));
    }

    /**
     * Returns unacknowledged changes, oldest first, at most 100 per batch.
     */
    JSONArray pending() throws Exception {
        ArrayList<JSONObject> sorted = new ArrayList<>();
        for (JSONObject value : values.values()) if (!value.isNull("operation") && value.has("operation")) sorted.add(value);
        Collections.sort(sorted, (left, right) -> Long.compare(left.optLong("sequence"), right.optLong("sequence")));
        JSONArray out = new JSONArray();
        for (JSONObject value : sorted) { if (out.length() == 100) break; out.put(copy(value)); }
        return out;
    }

    JSONArray records() throws Exception { JSONArray out = new JSONArray(); for (JSONObject value : values.values()) out.put(copy(value)); return out; }
    JSONObject snapshot() throws Exception { return new JSONObject().put("version", 1).put("scope", copy(scope)).put("actor", actor).put("sequence", sequence).put("cursor", cursor).put("records", records()); }

    /**
     * Rejects responses for another scope or with a cursor behind the local one.
     */
    void apply(JSONObject response, JSONArray attempts) throws Exception {
        if (!sameScope(response.getJSONObject("scope")) || response.getLong("cursor") < cursor) throw new IllegalArgumentException("Viewing response scope or revision mismatch");
        HashMap<String, String> attempted = new HashMap<>(); HashSet<String> operations = new HashSet<>(), accepted = new HashSet<>();
        for (int i = 0; i < attempts.length(); i++) { JSONObject value = attempts.getJSONObject(i); attempted.put(value.getString("key"), value.getString("operation")); operations.add(value.getString("operation")); }
        JSONArray ids = response.getJSONArray("acknowledged"), rows = response.getJSONArray("rows");
        // Any acknowledgement for an operation that was not sent rejects the whole response.
        for (int i = 0; i < ids.length(); i++) { String id = ids.getString(i); if (!operations.contains(id)) throw new IllegalArgumentException("Unknown viewing acknowledgement"); accepted.add(id); }
        // Merging happens on copies, so a throw anywhere below leaves values and cursor unchanged.
        LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<>(); for (Map.Entry<String, JSONObject> entry : values.entrySet()) merged.put(entry.getKey(), copy(entry.getValue()));
        // For each row, the server value replaces the local one in three cases: the local row has
        // no pending change, its pending change was sent and acknowledged, or it is an unsent
        // seed. Otherwise the local change stays pending and only takes the higher revision.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject value = copy(rows.getJSONObject(i)); if (!known(value.optString("field"))) continue; validate(value); String key = value.getString("key"); JSONObject local = merged.get(key); String pending = local == null || local.isNull("operation") ? "" : local.getString("operation");
            // An older server revision never replaces a settled local row.
            if (pending.isEmpty() || pending.equals(attempted.get(key)) && accepted.contains(pending)) { if (local == null || value.getLong("revision") >= local.getLong("revision")) merged.put(key, value.put("operation", JSONObject.NULL).put("seed", false)); }
            else if (local.optBoolean("seed") && !attempted.containsKey(key)) merged.put(key, value.put("operation", JSONObject.NULL).put("seed", false));
            else local.put("revision", Math.max(local.getLong("revision"), value.getLong("revision")));
        }
        // Acknowledged operations are cleared even when the server returned no row for them.
        for (JSONObject value : merged.values()) if (accepted.contains(value.optString("operation", ""))) value.put("operation", JSONObject.NULL).put("seed", false);
        values = merged; cursor = response.getLong("cursor");
    }

}

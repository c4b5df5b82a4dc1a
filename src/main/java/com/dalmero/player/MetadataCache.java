package com.dalmero.player;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Each source's subscription details for the source-detail card, kept for the life of the process.
 * Written on a worker thread and read on the UI thread, so every member is synchronized. clear()
 * bumps the revision, and put() drops a value whose fetch started before the last clear().
 */
final class MetadataCache {
    private final HashMap<String, JSONObject> values = new HashMap<>();
    private int revision;

    synchronized JSONObject peek(String key) { return values.get(key); }

    synchronized int revision() { return revision; }

    synchronized void put(String key, JSONObject value, int fetchedAt) {
        if (fetchedAt == revision) values.put(key, value);
    }

    synchronized void clear() {
        values.clear();
        revision++;
    }
}

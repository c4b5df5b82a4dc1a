package com.dalmero.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Viewing sync (a Pro feature): this device's favourites, history, progress and hidden titles go
 * to the account and the account's rows come back, one scope (owner, profile, cloud source) at a
 * time. Every call returns at once; the work runs on one worker, in order. The outcome is kept in
 * the "viewing-sync-status" preferences that SettingsPanel shows.
 */
final class ViewingSync {
    interface Listener { void changed(Set<String> sources); }

    /** Told, on the worker, which local sources changed, or "@account-ended". */
    static volatile Listener listener;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final AtomicInteger queued = new AtomicInteger();
    private static volatile long lastPlayback;

    /** The active source now. */
    static void push(Context context) { submit(context, false, false); }

    /** The active source, only when the last success is older than maxAgeMs. */
    static void pull(Context context, long maxAgeMs) {
        if (System.currentTimeMillis() - status(context).getLong("last_ok", 0) >= maxAgeMs) push(context);
    }

    /** Every mapped source, unthrottled. */
    static void full(Context context) { submit(context, true, false); }

    /** Back in the app: sends what still waits, or pulls when the last success is a minute old. */
    static void resume(Context context) {
        if (status(context).getInt("pending", 0) > 0) push(context); else pull(context, 60_000);
    }

    /** Sends what waits; only when all of it arrived do the active source's rows become the account's. */
    static void reset(Context context) { submit(context, false, true); }

    /** While watching: a push at most once a minute. */
    static void playback(Context context) {
        long now = SystemClock.elapsedRealtime();
        if (lastPlayback != 0 && now - lastPlayback < 60_000) return;
        lastPlayback = now;
        push(context);
    }

    /** True from the moment a call is accepted until its run has written the status. */
    static boolean running() { return queued.get() > 0; }

    /** After the account server answered for token: the stored link must still be that token and owner. */
    static void check(Context context, String token, String owner) throws Exception {
        JSONObject link = AccountVault.read(context);
        JSONObject account = link.optJSONObject("account");
        if (!token.equals(link.optString("token")) || account == null || !owner.equals(account.optString("owner")))
            throw new AccountClient.Failure("account_changed");
    }

    static SharedPreferences status(Context context) {
        return context.getSharedPreferences("viewing-sync-status", Context.MODE_PRIVATE);
    }

    private static void submit(Context context, boolean all, boolean reset) {
        Context app = context.getApplicationContext();
        queued.incrementAndGet();
        worker.execute(() -> {
            try { run(app, all, reset); } finally { queued.decrementAndGet(); }
        });
    }

    private static void run(Context context, boolean all, boolean reset) {
        SharedPreferences.Editor status = status(context).edit().putLong("checked", System.currentTimeMillis());
        String token = "";
        try {
            JSONObject link = AccountVault.read(context);
            token = link.optString("token");
            if (token.isEmpty()) { status.putString("state", "unlinked"); return; }
            String owner = link.getJSONObject("account").getString("owner");
            if (!PlanPolicy.Plan.read(AccountClient.account(token).getJSONObject("plan"), owner).pro(0)) {
                status.putString("state", "pro_required");
                return;
            }
            // The main profile's scope is the owner id, which is also its profile id.
            JSONObject profile = link.optJSONObject("activeProfile");
            JSONObject map = link.optJSONObject("sourceMap") == null ? new JSONObject() : link.getJSONObject("sourceMap");
            Set<String> locals = new LinkedHashSet<>();
            if (all) for (Iterator<String> keys = map.keys(); keys.hasNext(); ) locals.add(keys.next());
            else if (!map.optString(Vault.activeId(context)).isEmpty()) locals.add(Vault.activeId(context));
            if (locals.isEmpty()) { status.putString("state", "no_source"); return; }
            Set<String> changed = new HashSet<>();
            int pending = 0;
            for (String local : locals)
                pending += sync(context, token, owner, profile == null ? owner : profile.getString("id"), local, map.getString(local), reset, changed);
            status.putString("state", "ok").putInt("pending", pending).putLong("last_ok", System.currentTimeMillis()).remove("error");
            Listener current = listener;
            if (!changed.isEmpty() && current != null) current.changed(changed);
        } catch (Exception failure) {
            String code = failure instanceof AccountClient.Failure ? ((AccountClient.Failure) failure).code
                    : failure instanceof IOException ? "network_error" : "sync_failed";
            if (code.equals("account_not_linked")) {
                status.putString("state", "unlinked");
                try {
                    Listener current = listener;
                    if (AccountVault.endLink(context, token) && current != null) current.changed(Collections.singleton("@account-ended"));
                } catch (Exception ignored) {}
            } else if (code.equals("pro_required")) status.putString("state", "pro_required");
            // A reset that could not send everything clears nothing, whatever stopped it.
            else status.putString("state", "error").putString("error", reset ? "reset_blocked" : code)
                    .putLong("error_at", System.currentTimeMillis());
        } finally {
            status.commit();
        }
    }

    /** One scope; returns how many local changes still wait to be sent. */
    private static int sync(Context context, String token, String owner, String profile, String local, String cloud,
                            boolean reset, Set<String> changed) throws Exception {
        JournalFileStore store = new JournalFileStore(new File(context.getFilesDir(), "viewing"));
        String saved = store.read(cloud, owner, profile);
        ViewingJournal journal = new ViewingJournal(owner, profile, cloud, saved == null ? null : new JSONObject(saved));
        try (LibraryDb db = ProfileAccess.openDb(context, local)) {
            JSONObject before = db.logicalViewingState(), base = before;
            // The first run only seeds: a seed fills what the account lacks and never overwrites it.
            record(journal, before, saved == null);
            store.write(cloud, owner, profile, journal.snapshot().toString());
            // Batches of at most 100, until one is not full or not wholly acknowledged.
            for (boolean more = true; more; ) {
                JSONArray sent = journal.pending();
                JSONObject answer = send(token, journal, sent);
                journal.apply(answer, sent);
                base = db.mergeViewingChanges(base, settled(journal, answer));
                store.write(cloud, owner, profile, journal.snapshot().toString());
                more = sent.length() == 100 && answer.getJSONArray("acknowledged").length() == sent.length();
            }
            if (reset) {
                if (journal.pending().length() > 0) throw new AccountClient.Failure("reset_blocked");
                // A new journal reads every row of the scope from cursor 0; local keys the account
                // lacks take their empty value.
                ViewingJournal fresh = new ViewingJournal(owner, profile, cloud, null);
                fresh.apply(send(token, fresh, new JSONArray()), new JSONArray());
                JSONObject current = db.logicalViewingState();
                JSONArray rows = fresh.records();
                for (Iterator<String> keys = current.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    String[] part = key.split("/", 3);
                    if (!fresh.values.containsKey(key) && part.length == 3 && ViewingJournal.known(part[2]))
                        rows.put(new JSONObject().put("kind", part[0]).put("id", part[1]).put("field", part[2]).put("value", empty(part[2])));
                }
                db.mergeViewingChanges(current, rows);
                record(fresh, db.logicalViewingState(), true);
                store.write(cloud, owner, profile, fresh.snapshot().toString());
                journal = fresh;
            }
            if (!LibraryDb.sameViewingValue(before, db.logicalViewingState())) changed.add(local);
            return journal.pending().length();
        }
    }

    private static JSONObject send(String token, ViewingJournal journal, JSONArray operations) throws Exception {
        return AccountClient.rpc("avocado_viewing_sync", new JSONObject().put("device_token", token)
                .put("scope", journal.scope).put("cursor", journal.cursor).put("operations", operations));
    }

    /**
     * Local values that differ from the journal become operations. A key gone from the local state
     * is recorded as its empty value; a row the account can't hold (an id it rejects) stays local.
     */
    private static void record(ViewingJournal journal, JSONObject state, boolean seed) throws Exception {
        Set<String> keys = new LinkedHashSet<>(journal.values.keySet());
        for (Iterator<String> names = state.keys(); names.hasNext(); ) keys.add(names.next());
        for (String key : keys) {
            String[] part = key.split("/", 3);
            if (part.length < 3 || !ViewingJournal.known(part[2])) continue;
            try { journal.set(part[0], part[1], part[2], state.has(key) ? state.get(key) : empty(part[2]), seed); }
            catch (IllegalArgumentException invalid) {}
        }
    }

    private static Object empty(String field) {
        return field.equals("favorite") || field.equals("hidden") ? Boolean.FALSE : JSONObject.NULL;
    }

    /** The answer's rows the journal now holds as settled, so they may reach the local tables. */
    private static JSONArray settled(ViewingJournal journal, JSONObject answer) throws Exception {
        JSONArray rows = answer.getJSONArray("rows"), out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = journal.values.get(rows.getJSONObject(i).optString("key"));
            if (row != null && row.isNull("operation")) out.put(row);
        }
        return out;
    }
}

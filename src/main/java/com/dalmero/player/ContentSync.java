/*
 * Keeps a local library database for the active source up to date, either as three JSON sections
 * (live, movies, series) fetched from the API or as one imported M3U playlist. request starts at
 * most one refresh at a time on a single coordinator thread and passes results to queued callbacks
 * on the main thread. perform is also called directly by the background worker; it holds a shared
 * lock, checks whether a refresh is due, writes each section in a transaction and saves per-source
 * results and diagnostics in shared preferences. foreground and yieldToViewer let visible screens
 * hold back network fetches.
 */
package com.dalmero.player;

import android.os.SystemClock;

final class ContentSync {
    static final String JOB = "avocado-daily-content";
    static final long DAY = java.util.concurrent.TimeUnit.HOURS.toMillis(24);
    /**
     * Serializes perform between the coordinator thread and the worker thread; it is taken with
     * lockInterruptibly so an interrupted waiter gives up instead of blocking.
     */
    private static final java.util.concurrent.locks.ReentrantLock lock = new java.util.concurrent.locks.ReentrantLock();
    /**
     * A single thread, so refreshes started by request run one after another.
     */
    private static final java.util.concurrent.ExecutorService coordinator = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * running, runningSource and listeners are read and changed only under the class monitor,
     * through the synchronized methods or synchronized(ContentSync.class).
     */
    private static boolean running;
    private static String runningSource = "";
    private static final java.util.ArrayList<Callback> listeners = new java.util.ArrayList<>();
    static final long YIELD_MS = java.util.concurrent.TimeUnit.MINUTES.toMillis(2);
    /**
     * Backed by a ConcurrentHashMap, so the UI can change it while sync threads poll it without
     * taking the class monitor.
     */
    private static final java.util.Set<Object> viewer = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());
    /**
     * Adding the same owner twice counts once, and a single hidden call removes it.
     */
    static void foreground(Object owner, boolean visible) { if (visible) viewer.add(owner); else viewer.remove(owner); }
    // Waits while a viewer is in the foreground, but no longer than YIELD_MS.
    static void yieldToViewer() throws InterruptedException { long end = System.nanoTime() + java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(YIELD_MS); while (!viewer.isEmpty() && System.nanoTime() - end < 0) Thread.sleep(200); }
    /**
     * These failures mean the host itself cannot be reached, so perform stops trying the remaining
     * sections. A socket timeout counts only if its message contains "connect"; String.valueOf
     * turns a null message into "null" instead of throwing.
     */
    static boolean unreachable(Exception e) { return e instanceof java.net.UnknownHostException || e instanceof java.net.ConnectException || e instanceof java.net.NoRouteToHostException || (e instanceof java.net.SocketTimeoutException && String.valueOf(e.getMessage()).contains("connect")); }
    static boolean viewerActive() { return !viewer.isEmpty(); }

    /**
     * One kind's categories and items, which LibraryDb.replace swaps in together.
     */
    static final class Section {
        final String kind;
        final org.json.JSONArray categories;
        final org.json.JSONArray items;

        Section(String kind, org.json.JSONArray categories, org.json.JSONArray items) {
            this.kind = kind;
            this.categories = categories;
            this.items = items;
        }
    }

    interface Callback { void done(boolean success); }
    /**
     * Fetcher and AccountReader let perform take its data from providers other than Api and
     * SourceAccount.
     */
    interface Fetcher { org.json.JSONArray get(Source source, String action) throws Exception; }
    interface AccountReader { org.json.JSONObject read(Source source) throws Exception; }
    interface Validation { void check() throws Exception; }
    static android.content.SharedPreferences preferences(android.content.Context context) { return context.getSharedPreferences("content-sync", android.content.Context.MODE_PRIVATE); }
    // The "legacy" source falls back to the key used before per-source keys existed.
    static long lastSuccess(android.content.Context context) { return preferences(context).getLong("last-success-" + Vault.activeId(context), Vault.activeId(context).equals("legacy") ? preferences(context).getLong("last-success", 0) : 0); }
    /**
     * Both windows must have passed. For example, a last success 25 hours ago with an attempt 10
     * minutes ago is not due. The now < value checks treat a clock that moved backwards as due.
     */
    static boolean due(android.content.Context context, long now) { long last = lastSuccess(context); long attempt = preferences(context).getLong("attempt-" + Vault.activeId(context), 0); return (attempt == 0 || now < attempt || now - attempt >= java.util.concurrent.TimeUnit.MINUTES.toMillis(30)) && (last == 0 || now < last || now - last >= DAY); }
    static synchronized boolean running() { return running; }
    static synchronized void request(android.content.Context context, boolean force, Callback done) {
        String source = Vault.activeId(context);
        // While a refresh runs, a request for another source is queued to run again after it, and
        // only if that source is still active then. A request for the same source just attaches
        // its callback, which is skipped if the active source has changed by the time it fires.
        if (running) { if (!source.equals(runningSource)) listeners.add(ignored -> { if (source.equals(Vault.activeId(context))) request(context, force, done); }); else if (done != null) listeners.add(success -> { if (source.equals(Vault.activeId(context))) done.done(success); }); return; }
        running = true;
        runningSource = source;
        if (done != null) listeners.add(success -> { if (source.equals(Vault.activeId(context))) done.done(success); });
        android.content.Context app = context.getApplicationContext();
        // Exceptions are swallowed and reported as success false. When lastSuccess changes, the
        // periodic job is re-enqueued so the next daily run counts from this success. running is
        // cleared before the callbacks are posted to the main looper, so a callback that calls
        // request starts a new run instead of queueing.
        coordinator.execute(() -> { boolean success = false; try { Source current = Vault.load(app); if (current != null) { long before = lastSuccess(app); perform(app, current, force, true); if (lastSuccess(app) != before) schedule(app, true); success = true; } } catch (Exception ignored) {} boolean finished = success; java.util.ArrayList<Callback> pending; synchronized (ContentSync.class) { running = false; pending = new java.util.ArrayList<>(listeners); listeners.clear(); } new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> { for (Callback item : pending) item.done(finished); }); });
    }
    static void apply(LibraryDb db, java.util.List<Section> sections) throws Exception { apply(db, sections, () -> {}); }
    /**
     * validation runs before and after the writes inside the transaction. If it throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back, so the earlier data
     * stays.
     */
    static void apply(LibraryDb db, java.util.List<Section> sections, Validation validation) throws Exception { android.database.sqlite.SQLiteDatabase database = db.getWritableDatabase(); database.beginTransaction(); try { validation.check(); for (Section section : sections) db.replace(section.kind, section.categories, section.items); validation.check(); database.setTransactionSuccessful(); } finally { database.endTransaction(); } }
    static int lastResult(android.content.Context context) { return preferences(context).getInt("result-" + Vault.activeId(context), 0); }
    static String diagnostics(android.content.Context context) { return preferences(context).getString("diagnostics-" + Vault.activeId(context), "[]"); }

    /**
     * Throws if the stored source was removed or any field used for fetching has changed since
     * this refresh began.
     */
    static void validateCurrent(android.content.Context context, Source source, boolean check) throws Exception { if (!check) return; Source current = Vault.load(context); if (current == null || !current.id.equals(source.id) || !current.type.equals(source.type) || !current.base.equals(source.base) || !current.user.equals(source.user) || !current.password.equals(source.password)) throw new IllegalStateException("Source changed during refresh"); }
    /**
     * The default fetchers first wait for any visible viewer, for up to YIELD_MS per call.
     */
    static void perform(android.content.Context context, Source source, boolean force, boolean validate) throws Exception { perform(context, source, force, validate, (current, action) -> { yieldToViewer(); return Api.array(current, action); }, current -> { yieldToViewer(); return SourceAccount.read(current); }); }
    /**
     * With no account reader, no account record is added to the diagnostics.
     */
    static void perform(android.content.Context context, Source source, boolean force, boolean validate, Fetcher fetcher) throws Exception { perform(context, source, force, validate, fetcher, null); }
    /**
     * The attempt time is saved before fetching, so a failed run still holds off further runs for
     * 30 minutes through due. Each kind fetches categories and then rows; series uses get_series
     * with no _streams suffix. An empty row list is refused when the table already has rows, so
     * the existing data is kept. A failure in one section is recorded and the loop goes on, except
     * that an interruption is rethrown and an unreachable host ends the loop.
     */
    static void perform(android.content.Context context, Source source, boolean force, boolean validate, Fetcher fetcher, AccountReader account) throws Exception { lock.lockInterruptibly(); try { if (!force && !due(context, System.currentTimeMillis())) return; validateCurrent(context, source, validate); preferences(context).edit().putLong("attempt-" + source.id, System.currentTimeMillis()).apply(); if (source.isPlaylist()) { refreshPlaylist(context, source, validate); return; } String[] kinds = {"live", "movies", "series"}; String[] endpoints = {"live", "vod", "series"}; int sections = 0; org.json.JSONArray diagnostics = new org.json.JSONArray(); if (account != null) diagnostics.put(accountRecord(source, account)); try (LibraryDb db = new LibraryDb(context, source.id)) { for (int i = 0; i < kinds.length; i++) { validateCurrent(context, source, validate); String action = "get_" + endpoints[i] + "_categories"; long started = SystemClock.elapsedRealtime(); try { org.json.JSONArray categories = fetcher.get(source, action); action = "get_" + endpoints[i] + (kinds[i].equals("series") ? "" : "_streams"); org.json.JSONArray rows = fetcher.get(source, action); if (rows.length() == 0 && db.count(kinds[i]) > 0) throw new java.io.IOException("Unexpected empty section"); apply(db, java.util.Collections.singletonList(new Section(kinds[i], categories, rows)), () -> validateCurrent(context, source, validate)); sections++; preferences(context).edit().putLong("section-" + source.id + "-" + kinds[i], System.currentTimeMillis()).apply(); diagnostics.put(new org.json.JSONObject().put("action", action).put("rows", rows.length()).put("milliseconds", SystemClock.elapsedRealtime() - started).put("result", "ok")); } catch (Exception e) { if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) throw e; org.json.JSONObject failure = new org.json.JSONObject().put("action", action).put("milliseconds", SystemClock.elapsedRealtime() - started).put("error", e.getClass().getSimpleName()); if (e instanceof LibraryDb.DataFailure) { LibraryDb.DataFailure dataFailure = (LibraryDb.DataFailure) e; failure.put("reason", dataFailure.reason).put("row", dataFailure.row); } if (e instanceof Api.ResponseFailure) { Api.ResponseFailure responseFailure = (Api.ResponseFailure) e; failure.put("reason", responseFailure.reason).put("http", responseFailure.status); } if (e instanceof java.io.IOException && "Unexpected empty section".equals(e.getMessage())) failure.put("reason", "unexpected_empty"); diagnostics.put(failure); if (unreachable(e)) break; } } }
            validateCurrent(context, source, validate);
            // result holds the number of sections updated, from 0 to 3.
            android.content.SharedPreferences.Editor save = preferences(context).edit().putInt("result-" + source.id, sections).putString("diagnostics-" + source.id, diagnostics.toString());
            // last-success moves only when all three sections succeed, so a partial refresh
            // becomes due again once the 30-minute attempt window passes.
            if (sections == kinds.length) save.putLong("last-success-" + source.id, System.currentTimeMillis());
            save.apply();
            // Thrown after the preferences are saved, so diagnostics survive while callers still
            // see a failure.
            if (sections == 0) throw new java.io.IOException("No sections updated");
        } finally { lock.unlock(); } }

    /**
     * An account failure does not stop the refresh. It becomes reason and http, or the exception's
     * class name, and only the listed keys present in the response are copied.
     */
    static org.json.JSONObject accountRecord(Source source, AccountReader account) throws org.json.JSONException { org.json.JSONObject record = new org.json.JSONObject().put("action", "account"); try { org.json.JSONObject response = account.read(source); for (String key : new String[]{"status", "exp_date", "active_cons", "max_connections", "message"}) if (response.has(key)) record.put(key, response.get(key)); record.put("result", "ok"); } catch (Api.ResponseFailure e) { record.put("reason", e.reason).put("http", e.status); } catch (Exception e) { record.put("error", e.getClass().getSimpleName()); } return record; }
    static void schedule(android.content.Context context) { schedule(context, false); }
    /**
     * A playlist is one live section but stores result 3, so a complete import shows the same
     * count as three API sections. A failure stores 0 and rethrows. finally saves exactly one
     * diagnostic record either way.
     */
    static void refreshPlaylist(android.content.Context context, Source source, boolean validate) throws Exception { long started = SystemClock.elapsedRealtime(); org.json.JSONObject record = new org.json.JSONObject().put("action", "m3u_import"); try (LibraryDb db = new LibraryDb(context, source.id)) { Section section = M3u.read(context, source); apply(db, java.util.Collections.singletonList(section), () -> validateCurrent(context, source, validate)); record.put("result", "ok").put("rows", section.items.length()); preferences(context).edit().putLong("last-success-" + source.id, System.currentTimeMillis()).putLong("section-" + source.id + "-live", System.currentTimeMillis()).putInt("result-" + source.id, 3).apply(); } catch (Exception e) { record.put("error", e.getClass().getSimpleName()); preferences(context).edit().putInt("result-" + source.id, 0).apply(); throw e; } finally { record.put("milliseconds", SystemClock.elapsedRealtime() - started); preferences(context).edit().putString("diagnostics-" + source.id, new org.json.JSONArray().put(record).toString()).apply(); } }
    /**
     * KEEP leaves an existing schedule in place; replace cancels it and starts again with a full
     * 24-hour initial delay. Runs need a connected network.
     */
    static void schedule(android.content.Context context, boolean replace) { androidx.work.Constraints constraints = new androidx.work.Constraints.Builder().setRequiredNetworkType(androidx.work.NetworkType.CONNECTED).build(); androidx.work.PeriodicWorkRequest work = new androidx.work.PeriodicWorkRequest.Builder(ContentSyncWorker.class, 24, java.util.concurrent.TimeUnit.HOURS).setConstraints(constraints).setInitialDelay(24, java.util.concurrent.TimeUnit.HOURS).build(); androidx.work.WorkManager.getInstance(context).enqueueUniquePeriodicWork(JOB, replace ? androidx.work.ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE : androidx.work.ExistingPeriodicWorkPolicy.KEEP, work); }
    /**
     * Clears the whole preferences file, covering every source and not only the active one.
     */
    static void clear(android.content.Context context) { preferences(context).edit().clear().apply(); androidx.work.WorkManager.getInstance(context).cancelUniqueWork(JOB); }
}

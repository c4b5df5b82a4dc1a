/*
 * Lets a signed-in, non-kids profile add or remove one library item, or every item of a category,
 * on the allowed list of a child profile stored by the cloud service. item and category wrap a
 * deferred key reader and pass it to open. open fetches the account snapshot on the worker
 * executor, checks the plan and the child profiles, then shows choose on the UI thread. Picking a
 * child runs withParent, which reuses a parental proof cached statically across instances or asks
 * ParentUi for a new one. save then re-reads the snapshot, merges the allowed list and posts it
 * with the parent token.
 */
package com.dalmero.player;

import android.app.AlertDialog;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChildContentUi {
    /**
     * Shared cap: open checks the number of keys against it, merge checks the merged list length,
     * and ContentPicker checks its selection count.
     */
    static final int LIMIT = 1000;
    /**
     * Each entry is a {kind, id} pair; read is called on the worker thread inside open, so it may
     * query the database.
     */
    interface Entries { List<String[]> read() throws Exception; }
    /**
     * Cached parental proof, guarded by the class lock: proofAccount is the account token the
     * proof was obtained under, and proofAt is the elapsedRealtime when it was stored.
     */
    private static String proofAccount = "";
    private static long proofAt;
    private static ParentalProof proof;
    final MainActivity host;

    ChildContentUi(MainActivity host) { this.host = host; }
    String t(String en, String ar) { return host.t(en, ar); }

    /**
     * True only outside demo mode, with a source selected, a stored account and non-empty token,
     * no kids profile selected, and a non-empty sourceMap entry for the current source id; any
     * read or parse failure gives false.
     */
    static boolean available(MainActivity host) {
        if (host.demo || host.source == null) return false;
        try {
            JSONObject state = AccountVault.read(host);
            if (state.optJSONObject("account") == null || state.optString("token").isEmpty()) return false;
            JSONObject profile = ProfileAccess.selectedFromState(state);
            // A null profile (none selected) passes this check.
            if (profile != null && profile.optBoolean("kids")) return false;
            JSONObject map = state.optJSONObject("sourceMap");
            return map != null && !map.optString(host.source.id, "").isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    void item(LibraryDb.Item item) { open(item.name, () -> Collections.singletonList(new String[]{item.kind, item.id}), false); }
    void category(String kind, String[] category) {
        LibraryDb database = host.db;
        open(category[1], () -> {
            List<String[]> keys = new ArrayList<>();
            int offset = 0;
            // Reads pages until one comes back empty or more than LIMIT keys are collected, so
            // open can report the overflow without reading the whole category; with full pages of
            // 96, the loop stops after 11 pages at 1056 keys.
            while (keys.size() <= LIMIT) {
                List<LibraryDb.Item> page = database.items(kind, category[0], "", offset);
                if (page.isEmpty()) break;
                for (LibraryDb.Item candidate : page) keys.add(new String[]{candidate.kind, candidate.id});
                offset += 96;
            }
            return keys;
        }, true);
    }

    /**
     * Shows a progress dialog, then reads vault state, the home snapshot and the keys off the UI
     * thread; any failure, including a missing sourceMap entry, ends in the generic error message.
     */
    private void open(String title, Entries entries, boolean category) {
        AlertDialog checking = new StudioDialog(host)
                .setMessage(t("Loading profiles…", "جارٍ فتح الملفات…"))
                .show();
        // The source id is captured on the UI thread before the work is queued.
        String source = host.source.id;
        host.work.execute(() -> {
            try {
                JSONObject state = AccountVault.read(host);
                String token = state.getString("token");
                String owner = state.getJSONObject("account").getString("owner");
                String cloud = state.getJSONObject("sourceMap").getString(source);
                JSONObject snapshot = SourceSync.request(token, "home", new JSONObject());
                PlanPolicy.Plan plan = PlanPolicy.Plan.read(snapshot.getJSONObject("plan"), owner);
                ProfileAccess.remember(plan);
                // Keys are read only after the network calls succeed, so a failed snapshot skips
                // the database paging.
                List<String[]> keys = entries.read();
                List<JSONObject> children = new ArrayList<>();
                JSONArray profiles = snapshot.optJSONArray("profiles");
                if (profiles != null) for (int i = 0; i < profiles.length(); i++)
                    if (profiles.getJSONObject(i).optBoolean("kids")) children.add(profiles.getJSONObject(i));
                // Checks run in a fixed order: upgrade prompt first, then missing child profiles,
                // then an empty key list, then more than LIMIT keys.
                host.runOnUiThread(() -> {
                    checking.dismiss();
                    // The progress dialog is dismissed even when the activity is finishing; only
                    // the follow-up dialogs are skipped.
                    if (host.isFinishing()) return;
                    if (!plan.pro(0L)) { new ProfilesUi(host).upgrade(); return; }
                    if (children.isEmpty()) {
                        host.info(t("No child profile yet. Add one from Settings → Content → Family profiles.", "مفيش ملف طفل لسه. أضف واحد من الإعدادات ← إدارة المحتوى ← ملفات الأسرة."));
                        return;
                    }
                    if (keys.isEmpty()) { host.info(t("This category has no content to add.", "التصنيف ده مفيهوش محتوى يتضاف.")); return; }
                    if (keys.size() > LIMIT) {
                        host.info(t("This category has more than 1000 items. Add smaller categories or single items.", "التصنيف ده فيه أكتر من 1000 عنصر. أضف تصنيفات أصغر أو عناصر منفردة."));
                        return;
                    }
                    choose(title, cloud, keys, children, category);
                });
            } catch (Exception e) {
                host.runOnUiThread(() -> {
                    checking.dismiss();
                    if (!host.isFinishing()) host.info(t("Could not open family profiles. Check your connection and try again.", "تعذّر فتح ملفات الأسرة. راجع اتصالك وحاول تاني."));
                });
            }
        });
    }

    /**
     * A match needs source, kind and id all equal; a null array counts as allowing nothing.
     */
    static boolean contains(JSONArray allowed, String source, String kind, String id) {
        if (allowed == null) return false;
        for (int i = 0; i < allowed.length(); i++) {
            JSONObject item = allowed.optJSONObject(i);
            if (item != null && source.equals(item.optString("source")) && kind.equals(item.optString("kind")) && id.equals(item.optString("id")))
                return true;
        }
        return false;
    }

    /**
     * An empty key list returns true, but open rejects empty lists before choose runs.
     */
    static boolean containsAll(JSONArray allowed, String source, List<String[]> keys) {
        for (String[] key : keys) if (!contains(allowed, source, key[0], key[1])) return false;
        return true;
    }

    /**
     * Builds a new array and returns null if it would exceed LIMIT. With add, existing entries are
     * kept and missing keys are appended; without add, entries for this source matching any key
     * are dropped. Example: allowed holds {s, movies, 1} and keys are movies:1 and movies:2;
     * adding gives two entries, removing gives none.
     */
    static JSONArray merge(JSONArray allowed, String source, List<String[]> keys, boolean add) throws JSONException {
        JSONArray next = new JSONArray();
        Set<String> target = new HashSet<>();
        // Keys are compared as "kind:id" strings.
        for (String[] key : keys) target.add(key[0] + ":" + key[1]);
        Set<String> added = new HashSet<>();
        if (allowed != null) for (int i = 0; i < allowed.length(); i++) {
            JSONObject item = allowed.optJSONObject(i);
            // Entries that are not JSON objects are dropped from the result.
            if (item == null) continue;
            boolean same = source.equals(item.optString("source"))
                    && target.contains(item.optString("kind") + ":" + item.optString("id"));
            if (!same || add) {
                // Records keys already present so the append loop below does not duplicate them;
                // added.add also skips repeated keys within the list itself.
                if (same) added.add(item.optString("kind") + ":" + item.optString("id"));
                next.put(item);
            }
        }
        if (add) for (String[] key : keys) if (added.add(key[0] + ":" + key[1]))
            next.put(new JSONObject().put("source", source).put("kind", key[0]).put("id", key[1]));
        return next.length() > LIMIT ? null : next;
    }

    /**
     * A child is offered "Remove" only when it already allows every key; a partial overlap is
     * offered as "Add", and the click passes the opposite of remove[index] as add.
     */
    private void choose(String title, String source, List<String[]> keys, List<JSONObject> children, boolean category) {
        String[] names = new String[children.size()];
        boolean[] remove = new boolean[children.size()];
        for (int i = 0; i < names.length; i++) {
            JSONObject child = children.get(i);
            remove[i] = containsAll(child.optJSONArray("allowed"), source, keys);
            names[i] = t(remove[i] ? "Remove from " : "Add to ", remove[i] ? "إزالة من " : "إضافة إلى ") + child.optString("name");
        }
        new StudioDialog(host)
                .setTitle(title)
                .setItems(names, (dialog, index) -> withParent(token -> save(children.get(index), source, keys, !remove[index], category, token)))
                .setNegativeButton(t("Cancel", "إلغاء"), null)
                .show();
    }

    /**
     * Reuses the cached proof only when one exists, it was stored under the current account token,
     * and proof.valid accepts its age plus 15000 ms. If the vault read fails, the account stays
     * empty.
     */
    private void withParent(Verified next) {
        String account = "";
        try { account = AccountVault.read(host).optString("token"); } catch (Exception ignore) {}
        synchronized (ChildContentUi.class) {
            if (proof != null && account.equals(proofAccount)
                    && proof.valid(SystemClock.elapsedRealtime() - proofAt + 15000L)) {
                next.run(proof.token); return;
            }
        }
        // Copied into a final local so the callback stores the proof under the token read before
        // verification.
        String expected = account;
        new ParentUi(host).verify(value -> {
            synchronized (ChildContentUi.class) {
                proof = value; proofAt = SystemClock.elapsedRealtime(); proofAccount = expected;
            }
            next.run(value.token);
        });
    }

    /**
     * save calls this on every failure, so the next attempt asks for parental verification again.
     */
    static synchronized void forgetParent() { proof = null; proofAccount = ""; }

    /**
     * Re-fetches the snapshot so the merge starts from the server's current allowed list rather
     * than the one seen when the dialog opened.
     */
    private void save(JSONObject child, String source, List<String[]> keys, boolean add, boolean category, String parentToken) {
        AlertDialog saving = new StudioDialog(host)
                .setMessage(t("Saving…", "جارٍ الحفظ…"))
                .show();
        host.work.execute(() -> {
            String result;
            try {
                JSONObject state = AccountVault.read(host);
                String token = state.getString("token");
                JSONObject snapshot = SourceSync.request(token, "home", new JSONObject());
                JSONObject current = null;
                JSONArray profiles = snapshot.getJSONArray("profiles");
                for (int i = 0; i < profiles.length(); i++)
                    if (profiles.getJSONObject(i).optString("id").equals(child.optString("id")))
                        current = profiles.getJSONObject(i);
                // Thrown when the child was deleted or is no longer a kids profile; the catch
                // turns it into the generic failure message.
                if (current == null || !current.optBoolean("kids")) throw new IllegalStateException("profile_unavailable");
                JSONArray next = merge(current.optJSONArray("allowed"), source, keys, add);
                // On overflow nothing is sent and the cached proof is kept.
                if (next == null) { result = t("A child profile can hold up to 1000 items.", "ملف الطفل يقدر يشيل لحد 1000 عنصر."); }
                else {
                    JSONObject payload = new JSONObject().put("id", current.getString("id"))
                            .put("name", current.getString("name")).put("kids", true)
                            .put("allowed", next).put("parentToken", parentToken);
                    JSONObject saved = SourceSync.request(token, "profile_save", payload);
                    // Local metadata is refreshed only if the vault still holds the token used for
                    // the request, checked under the AccountVault lock, so an account change
                    // during the request is not overwritten.
                    synchronized (AccountVault.class) {
                        if (token.equals(AccountVault.read(host).optString("token")))
                            ProfileAccess.refreshMetadata(host, token, saved);
                    }
                    String name = current.getString("name");
                    result = add ? (category ? t("Category content added to ", "اتضاف محتوى التصنيف إلى ") : t("Added to ", "اتضاف إلى ")) + name
                            : t("Removed from ", "اتشال من ") + name;
                }
            } catch (Exception e) {
                forgetParent();
                result = t("Could not update the child profile. Try again.", "تعذّر تعديل ملف الطفل. حاول تاني.");
            }
            String message = result;
            host.runOnUiThread(() -> { saving.dismiss(); if (!host.isFinishing()) host.info(message); });
        });
    }

    /**
     * Receives the parent token that save sends as parentToken.
     */
    interface Verified { void run(String token); }
}

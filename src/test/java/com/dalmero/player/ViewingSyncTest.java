/*
 * Checks viewing sync between linked devices against the account server started before each test.
 * Each Device keeps its own preferences, databases and files over the one application, and link
 * pairs it with the VIEWER account as the confirm flow does. Tests then write local rows through
 * LibraryDb, run a ViewingSync step and call settle before reading results. Scopes that sync
 * reports are collected into heard through ViewingSync.listener. The journal test works on
 * ViewingJournal alone, feeding it hand-built server answers.
 */
package com.dalmero.player;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.dalmero.stubs.Account;
import com.dalmero.stubs.DeviceKeyStore;
import com.dalmero.stubs.Plans;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** J30 (viewing sync, Pro) and the rules it rests on: the journal's answers, reset_blocked, a link ended on the server. */
@RunWith(RobolectricTestRunner.class)
public class ViewingSyncTest {
    static final String VIEWER = "viewer@mail.example", OWNER = "88c2e52f-29ed-4bd3-85fa-a78fd875f317",
            SOURCE = "3d58ba48-4426-4711-8c69-03ef10126e9b"; // the viewer's cloud source (stubs/account/accounts.json)
    /**
     * Filled by ViewingSync.listener; tests read or remove entries to see which scopes a sync
     * reported.
     */
    final Set<String> heard = new HashSet<>();

    @Before public void start() throws Exception {
        Account.start();
        DeviceKeyStore.install();
        ViewingSync.listener = heard::addAll;
    }

    @After public void free() throws Exception {
        // Pro is turned off and the listener dropped, so the next test starts on a free plan with
        // no listener.
        Plans.setPro(VIEWER, false);
        ViewingSync.listener = null;
    }

    @Test public void freePlanSyncNowSaysProIsNeeded() throws Exception {
        Host host = Host.start(true);
        // The welcome page's account button, then the TV's pairing QR, which the phone scans to link.
        for (String line : host.texts().split("\n")) if (line.startsWith("(I have an ")) host.tap(line.substring(1, line.length() - 1));
        Account.link(host.qr(), VIEWER);
        host.await("Confirm account");
        host.tap("Confirm");
        host.idle(1000);
        host.tap("Settings");
        host.tap("My account");
        // The last check time is read first, so the test can show Sync now ran even though it ends
        // in Needs Pro.
        long checked = ViewingSync.status(host.top).getLong("checked", 0);
        host.tap("Sync now");
        host.await("Needs Pro");
        assertTrue(ViewingSync.status(host.top).getLong("checked", 0) > checked);
        host.tap("Sync status");
        assertTrue(host.texts(), host.texts().contains("State: Needs Pro"));
        // Needs Pro is stored as the state pro_required.
        assertEquals("pro_required", ViewingSync.status(host.top).getString("state", ""));
    }

    @Test public void twoDevicesReceiveEachOthersChanges() throws Exception {
        Plans.setPro(VIEWER, true);
        Device a = new Device("a"), b = new Device("b");
        link(a);
        link(b);
        try (LibraryDb db = ProfileAccess.openDb(a, SOURCE)) { db.favorite(item("movies", "701"), true); }
        // A pushes its favourite, and settle waits for the background sync to finish.
        ViewingSync.push(a);
        settle();
        // B had its own viewing before its first sync: those rows are seeds, filling what the account lacks.
        try (LibraryDb db = ProfileAccess.openDb(b, SOURCE)) {
            db.hide("series", "702", "Show", false, true);
            db.progress(item("movies", "703"), 42_000, 600_000, "", false);
        }
        // A full sync on B sends its seeds and receives A's favourite.
        ViewingSync.full(b);
        settle();
        // remove both checks the entry and clears it, so the later contains shows that A's pull
        // reported the source again.
        assertTrue(heard.remove(SOURCE));
        try (LibraryDb db = ProfileAccess.openDb(b, SOURCE)) { assertTrue(db.favorite(item("movies", "701"))); }
        ViewingSync.pull(a, 0);
        settle();
        assertTrue(heard.contains(SOURCE));
        try (LibraryDb db = ProfileAccess.openDb(a, SOURCE)) {
            JSONObject state = db.logicalViewingState();
            assertTrue(state.getBoolean("series/702/hidden"));
            assertEquals(42_000, state.getJSONObject("movies/703/progress").getLong("position"));
            assertTrue(state.getBoolean("movies/701/favorite"));
        }
        // B watches on: a change to a row A already holds, settled, reaches A too.
        try (LibraryDb db = ProfileAccess.openDb(b, SOURCE)) { db.progress(item("movies", "703"), 90_000, 600_000, "", false); }
        ViewingSync.push(b);
        ViewingSync.pull(a, 0);
        settle();
        // progress returns strings; element 0 is the position, now 90000.
        try (LibraryDb db = ProfileAccess.openDb(a, SOURCE)) { assertEquals("90000", db.progress(item("movies", "703"))[0]); }
        SharedPreferences status = ViewingSync.status(a);
        assertEquals("ok", status.getString("state", ""));
        // Nothing is left waiting to send.
        assertEquals(0, status.getInt("pending", -1));
    }

    @Test public void journalTakesSettledRowsAndRejectsStaleOrUnknownAnswers() throws Exception {
        // Owner and profile are the same id, matching the scope that answer builds.
        ViewingJournal journal = new ViewingJournal(OWNER, OWNER, SOURCE, null);
        journal.set("movies", "1", "favorite", true, false);
        JSONArray sent = journal.pending();
        // The one pending operation is acknowledged by an answer at cursor 1 that carries revision
        // 1.
        journal.apply(answer(1, sent.getJSONObject(0).getString("operation"), row(true, 1)), sent);
        // The row is settled (operation JSON null), so another device's later value replaces it.
        assertTrue(journal.values.get("movies/1/favorite").isNull("operation"));
        // An answer at cursor 2 with no acknowledgement brings another device's false at revision
        // 2.
        journal.apply(answer(2, null, row(false, 2)), new JSONArray());
        assertEquals(false, journal.values.get("movies/1/favorite").get("value"));
        assertEquals(0, journal.pending().length());
        // An answer at cursor 1, behind the journal's 2, is rejected, and so is one acknowledging
        // an operation id never sent.
        assertThrows(IllegalArgumentException.class, () -> journal.apply(answer(1, null, row(true, 3)), new JSONArray()));
        assertThrows(IllegalArgumentException.class, () -> journal.apply(answer(3, UUID.randomUUID().toString(), row(true, 3)), new JSONArray()));
        // Neither rejected answer moved the cursor or the value.
        assertEquals(2, journal.cursor);
        assertEquals(false, journal.values.get("movies/1/favorite").get("value"));
    }

    @Test public void resetThatCannotSendClearsNothing() throws Exception {
        Plans.setPro(VIEWER, true);
        Device device = new Device("reset");
        link(device);
        // The active profile was removed on another device, so the account refuses its changes.
        AccountVault.write(device, AccountVault.read(device).put("activeProfile", new JSONObject()
                .put("id", UUID.randomUUID().toString()).put("owner", OWNER).put("name", "Gone")));
        try (LibraryDb db = ProfileAccess.openDb(device, SOURCE)) { db.favorite(item("live", "704"), true); }
        ViewingSync.reset(device);
        settle();
        // The failure is recorded as reset_blocked, and the local favourite is still there.
        assertEquals("reset_blocked", ViewingSync.status(device).getString("error", ""));
        try (LibraryDb db = ProfileAccess.openDb(device, SOURCE)) { assertTrue(db.favorite(item("live", "704"))); }
    }

    @Test public void unlinkOnTheServerEndsTheLink() throws Exception {
        Device device = new Device("ended");
        String token = link(device);
        // The token is revoked on the server before the device syncs.
        Account.unlink(token);
        ViewingSync.push(device);
        settle();
        // The listener hears only the account-ended marker and no source.
        assertEquals(Set.of("@account-ended"), heard);
        // The token is dropped from the vault, and the state reads unlinked.
        assertFalse(AccountVault.read(device).has("token"));
        assertEquals("unlinked", ViewingSync.status(device).getString("state", ""));
    }

    /** A device of its own: the app over its own preferences, databases and files, as a second TV has. */
    static final class Device extends ContextWrapper {
        final String name;
        Device(String name) { super(RuntimeEnvironment.getApplication()); this.name = name; }
        /**
         * Returning this keeps code that asks for the application context inside this device's
         * storage.
         */
        @Override public Context getApplicationContext() { return this; }
        /**
         * Preference files and databases take the device name as a prefix and files go into a
         * subfolder, so two devices share none of them.
         */
        @Override public SharedPreferences getSharedPreferences(String file, int mode) { return super.getSharedPreferences(name + "-" + file, mode); }
        @Override public File getFilesDir() { return new File(super.getFilesDir(), name); }
        @Override public File getDatabasePath(String file) { return super.getDatabasePath(name + "-" + file); }
    }

    /** The phone links the device's pairing token; the device then does what AccountUi does on Confirm. */
    static String link(Context device) throws Exception {
        String token = AccountClient.createToken();
        Account.link(AccountClient.pairingURL(token), VIEWER);
        JSONObject live = AccountClient.account(token);
        // The account JSON fetched with the token is stored with the token added.
        AccountVault.write(device, live.put("token", token));
        ProfileAccess.bindFirstOwner(device, OWNER);
        PlanPolicy.Plan plan = PlanPolicy.Plan.read(live.getJSONObject("plan"), OWNER);
        // The plan is read for OWNER, and its pro(0L) answer is passed to the first import of the
        // account's sources.
        SourceSync.initialImport(device, plan.pro(0L));
        Vault.select(device, SOURCE); // the one imported source opens
        return token;
    }

    /**
     * Polls up to 1000 times at 20 ms, about 20 s, then fails if a sync is still running.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 1000 && ViewingSync.running(); i++) Thread.sleep(20);
        assertFalse(ViewingSync.running());
    }

    /**
     * Only kind and id matter for these rows; the other four fields are empty.
     */
    static LibraryDb.Item item(String kind, String id) { return new LibraryDb.Item(kind, id, "", "", "", ""); }

    /**
     * A server row for movies/1/favorite at the given revision, keyed kind/id/field like the
     * journal's values.
     */
    static JSONObject row(boolean favorite, long revision) throws Exception {
        return new JSONObject().put("key", "movies/1/favorite").put("kind", "movies").put("id", "1").put("field", "favorite")
                .put("value", favorite).put("revision", revision);
    }

    /**
     * A server answer in the journal's own scope; a null acknowledged becomes an empty list.
     */
    static JSONObject answer(long cursor, String acknowledged, JSONObject row) throws Exception {
        return new JSONObject().put("scope", new JSONObject().put("owner", OWNER).put("profile", OWNER).put("source", SOURCE))
                .put("cursor", cursor).put("acknowledged", acknowledged == null ? new JSONArray() : new JSONArray().put(acknowledged))
                .put("rows", new JSONArray().put(row));
    }
}

/*
 * Runs the library flows end to end through the UI against a local HTTP provider started before
 * each test on port 8090, whose base URL feeds the login and M3U forms. The helpers build on each
 * other: start records the Host so the After method can tear the activity down, login fills and
 * submits the Xtream form, connect adds Continue and waits for the home prompt, and toast polls
 * for the latest toast. Tests then look past the screens into MainActivity fields, WorkManager,
 * SharedPreferences and the metadata cache to check what the screens imply.
 */
package com.dalmero.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import com.dalmero.stubs.Provider;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The library jobs (J2-J4, J7-J11, J13, J17, J18, J20, J21) against the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Base URL from Provider.start, reused for Xtream logins and the M3U link.
     */
    String base;
    Host host;

    // On the start command's port, as the account stand-in's sources (AccountTest) expect in this shared sandbox.
    @Before public void provider() throws Exception { base = Provider.start(8090); }

    // Stops the activity, so a live preview left open does not hold later refreshes back.
    @After public void stop() { if (host != null) host.main.pause().stop().destroy(); }

    /**
     * Stores the Host in the field as well as returning it, which is how stop reaches it; tests
     * must go through this rather than Host.start or their activity is not torn down.
     */
    Host start(boolean tv) { return host = Host.start(tv); }

    static void login(Host host, String url, String user, String password) {
        host.type("Server URL", url);
        host.type("Username", user);
        host.type("Password", password);
        host.tap("Connect");
    }

    /**
     * On TV the login form sits behind "Add with the remote", so that is tapped first.
     */
    Host connect(boolean tv, String user, String password) {
        Host host = start(tv);
        if (tv) host.tap("Add with the remote");
        login(host, base, user, password);
        host.tap("Continue");
        host.await("What would you like to watch?");
        return host;
    }

    /**
     * Waits up to 200 idle steps of 50 ms (10 s) for any toast, asserts its text, then resets so
     * the next call waits for a new one; callers reset first if an older toast may still be
     * recorded.
     */
    static void toast(Host host, String text) {
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) host.idle(50);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    @Test public void xtreamLoginNamesBadUrlAndRejectedLoginThenShowsHomeCounts() {
        Host host = start(false);
        login(host, "not a url", "tester", "tester-pass");
        host.await("Enter a valid http(s) server URL, username and password.");
        host.tap("OK");
        // Wrong password: the failure shows only after Continue, as a connect-or-load dialog.
        login(host, base, "tester", "wrong");
        host.tap("Continue");
        host.await("Could not connect or load the library. Check your source details and connection.");
        host.tap("OK");
        // Only the password is retyped; URL and username stay filled from the previous attempt.
        host.type("Password", "tester-pass");
        host.tap("Connect");
        host.tap("Continue");
        host.await("7 channels");
        host.await("107 movies");
        host.await("4 series");
    }

    @Test public void connectingSchedulesTheDailyRefreshWhoseWorkerRefreshes() throws Exception {
        Host host = connect(false, "tester", "tester-pass");
        Context context = host.top.getApplicationContext();
        // Exactly one item sits under the unique job name, still enqueued and tagged with the
        // worker class name.
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(ContentSync.JOB).get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertTrue(work.get(0).getTags().contains(ContentSyncWorker.class.getName()));
        // Clearing the sync preferences removes the stored success time, so a positive value
        // afterwards comes from this doWork.
        ContentSync.preferences(context).edit().clear().commit();
        ListenableWorker worker = TestWorkerBuilder.from(context, ContentSyncWorker.class, Executors.newSingleThreadExecutor()).build();
        assertEquals(ListenableWorker.Result.success(), ((ContentSyncWorker) worker).doWork());
        assertTrue(ContentSync.lastSuccess(context) > 0);
    }

    @Test public void m3uLinkImportsTheLiveChannels() {
        Host host = start(false);
        host.tap("Xtream");
        host.tap("M3U link");
        // Uses the same credentials as the Xtream login; an M3U import brings only live channels,
        // so movies stay at 0.
        host.type("M3U playlist URL", base + "/get.php?username=tester&password=tester-pass&type=m3u_plus");
        host.tap("Import playlist");
        host.tap("Continue");
        host.await("7 channels");
        host.await("0 movies");
        host.tap("Live TV 7");
        host.await("Kids | أطفال 1");
        host.await("Oasis News");
    }

    @Test public void m3uFileFromThePickerImportsItsPlayableChannelsAndRefreshes() throws Exception {
        Host host = start(false);
        host.tap("Xtream");
        host.tap("M3U file");
        host.tap("Choose M3U file");
        // The same fixture ContentRulesTest parses, so the six channels here match its six kept
        // entries.
        host.pick(new File("stubs/provider/playlist.m3u"));
        host.await("Selected M3U file");
        host.tap("Import playlist");
        host.await("6 channels");
        host.tap("Live TV 6");
        host.await("Kids, Family 1");
        host.await("Desert Sports 1 (HLS)");
        host.tap("Settings");
        host.tap("Sources");
        // A picked file is listed in Sources under this label, and its refresh re-reads the
        // playlist.
        host.tap("Selected M3U file");
        host.tap("Refresh playlist");
        host.await("Playlist updated");
    }

    @Test public void homeRefreshAndSettingsRefreshNowMoveLastUpdate() {
        Host host = connect(false, "tester", "tester-pass");
        host.await("Last update: Just now");
        // Backdates the stored success by 3 hours (3 × 3600000 ms), so Home reads "3 h ago" once
        // it redraws.
        ContentSync.preferences(host.top).edit().putLong("last-success-" + host.main.get().source.id,
                System.currentTimeMillis() - 3 * 3600_000L).commit();
        host.tap("Home");
        host.await("Last update: 3 h ago");
        // Reset so toast waits for this refresh's Updated rather than an older toast.
        ShadowToast.reset();
        host.tap("Refresh content");
        host.await("Last update: Just now");
        toast(host, "Updated");
        host.tap("Settings");
        host.tap("Library & player");
        host.tap("Refresh now");
        toast(host, "Updated");
        host.await("Refresh now");
    }

    @Test public void browseFiltersCategoriesPagesBy96AndLiveRowsFollowGridFocus() {
        Host host = connect(true, "tester", "tester-pass");
        MainActivity app = host.main.get();
        host.tap("Movies 107");
        // Category search matches "short" against "Short films", ignoring case, and drops the
        // two-item Documentaries category.
        host.type("Search categories", "short");
        host.idle(300);
        assertNull(host.find("Documentaries 2"));
        host.tap("Short films | أفلام قصيرة 100");
        host.await("Short film 1");
        // The first page holds 96 of the 100 short films; moving down through the grid, at most 20
        // presses, loads the remaining 4.
        assertEquals(96, app.visibleItems.size());
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        for (int i = 0; i < 20 && app.visibleItems.size() < 100; i++) host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(100, app.visibleItems.size());
        host.back();
        host.back();
        host.tap("Live TV 7");
        host.await("Oasis News");
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Focus is checked through drawable state, so the test sees what the row paints.
        ChannelRow first = (ChannelRow) app.grid.getSelectedView();
        assertTrue(focused(first));
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(focused(app.grid.getSelectedView()));
        assertFalse(focused(first));
        // MENU on a focused row opens the hide prompt, as a long press does on phone.
        host.key(KeyEvent.KEYCODE_MENU);
        host.await("Hide this item?");
        host.tap("Cancel");
        // Leaving the grid to the left must clear the focused look from every row, not just the
        // selected one.
        host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse(app.grid.hasFocus());
        for (int i = 0; i < app.grid.getChildCount(); i++) assertFalse(focused(app.grid.getChildAt(i)));
    }

    /**
     * True when the view's current drawable state contains state_focused.
     */
    static boolean focused(android.view.View view) {
        for (int state : view.getDrawableState()) if (state == android.R.attr.state_focused) return true;
        return false;
    }

    @Test public void searchFindsTitlesWithinTheSection() {
        Host host = connect(false, "tester", "tester-pass");
        host.tap("Movies 107");
        host.tap("Search Movies");
        host.type("Search Movies", "short film 10");
        host.await("Short film 100");
        // "short film 10" matches exactly two titles, one of them Short film 100; "oasis" names a
        // live channel, so a Movies search finds nothing.
        assertEquals(2, host.main.get().visibleItems.size());
        host.type("Search Movies", "oasis");
        host.await("No matching content.");
    }

    @Test public void favouritesRecentlyWatchedAndAddedListsAndBulkRemove() {
        Host host = connect(false, "tester", "tester-pass");
        host.tap("Movies 107");
        host.tap("The Last Caravan");
        host.tap("Add to favourites");
        // Starting playback is what puts the film into Recently watched; back leaves the player
        // and the details page then shows In favourites.
        host.tap("Play from beginning");
        host.await("Pause");
        host.back();
        host.await("In favourites");
        host.back();
        host.tap("Documentaries 2");
        host.tap("Salt and Stars");
        host.tap("Add to favourites");
        host.back();
        host.tap("Recently watched 1");
        host.await("The Last Caravan");
        host.tap("Recently added 30");
        host.idle(300);
        // Only the first entry of Recently added is fixed by name.
        assertEquals("Midnight Market", host.main.get().visibleItems.get(0).name);
        host.tap("Favourites 2");
        host.tap("Select");
        host.tap("All");
        host.tap("Remove (2)");
        host.tap("Remove");
        host.await("Favourites 0");
        host.await("No matching content.");
    }

    @Test public void movieDetailsShowThePlotAFavouriteAndPlay() {
        Host host = connect(false, "tester", "tester-pass");
        host.tap("Movies 107");
        host.tap("Documentaries 2");
        host.tap("Salt and Stars");
        host.await("Night fishermen of the coast, filmed over one season.");
        assertNotNull(host.find("Play from beginning"));
        host.tap("Add to favourites");
        host.tap("In favourites");
        host.await("Add to favourites");
    }

    @Test public void hideAnItemAndACategoryThenUnhideInSettings() {
        Host host = connect(false, "tester", "tester-pass");
        host.tap("Movies 107");
        host.longPress("Sandstorm Protocol");
        host.tap("Hide");
        // Hiding one movie drops All from 107 to 106; hiding the two-item category then drops it
        // to 104.
        host.await("All 106");
        assertNull(host.find("Sandstorm Protocol"));
        host.longPress("Documentaries 2");
        host.tap("Hide");
        host.await("All 104");
        assertNull(host.find("Documentaries 2"));
        host.tap("Settings");
        host.tap("Library & player");
        host.tap("Hidden items");
        // Tapping an entry in Hidden items unhides it; the category appears there without its
        // count.
        host.tap("Sandstorm Protocol");
        host.tap("Documentaries");
        host.tap("OK");
        host.tap("Movies");
        host.await("All 107");
        host.await("Documentaries 2");
    }

    @Test public void sourcesListUseRenameEditRemoveAndTheCachedSubscriptionCard() throws Exception {
        Host host = start(false);
        MainActivity app = host.main.get();
        host.type("Source name", "Main");
        login(host, base, "tester", "tester-pass");
        host.tap("Continue");
        host.tap("Settings");
        host.tap("Sources");
        host.tap("Add source");
        host.type("Source name", "Trial");
        login(host, base, "trial", "trial-pass");
        host.tap("Continue");
        host.await("What would you like to watch?");
        host.tap("Settings");
        host.tap("Sources");
        host.tap("Main");
        host.await("tester");
        host.tap("Use source");
        host.await("What would you like to watch?");
        assertEquals("Main", app.source.name);
        host.tap("Settings");
        host.tap("Sources");
        host.tap("Trial");
        host.await("trial");
        // Subscription details are cached per source under "<id>:subscription"; reopening the page
        // must reuse the same object, while Refresh details replaces it.
        String key = app.settingsSourceId + ":subscription";
        JSONObject cached = app.metadata.peek(key);
        assertEquals("trial", cached.getString("username"));
        host.tap("Back to sources");
        host.tap("Trial");
        host.await("trial");
        host.idle(300);
        assertSame(cached, app.metadata.peek(key));
        host.tap("Refresh details");
        // Polls up to 100 × 50 ms until the cached reference changes.
        for (int i = 0; i < 100 && app.metadata.peek(key) == cached; i++) host.idle(50);
        assertNotSame(cached, app.metadata.peek(key));
        // Rename changes only the label; Edit reopens the source form and goes through Continue
        // again, after which the edited source is active.
        host.tap("Rename");
        host.type("Source name", "Trial two");
        host.tap("Save");
        host.await("Trial two");
        host.tap("Edit");
        host.type("Source name", "Trial three");
        host.tap("Save source");
        host.tap("Continue");
        host.await("What would you like to watch?");
        assertEquals("Trial three", app.source.name);
        host.tap("Settings");
        host.tap("Sources");
        host.tap("Trial three");
        host.tap("Remove");
        // The confirmation text ends in a newline, so the exact string is matched in the joined
        // texts.
        assertTrue(host.texts().contains("Remove Trial three?\n"));
        host.tap("Remove");
        host.await("Main");
        assertNull(host.find("Trial three"));
        // Removing the source leaves Main in use.
        assertEquals("Main", app.source.name);
    }

    @Test public void libraryAndPlayerSettingsKeepAspectAndAutoNext() {
        Host host = start(false);
        host.tap("Xtream");
        host.tap("Try the demo");
        host.tap("Settings");
        host.tap("Library & player");
        host.tap("Default aspect ratio");
        host.tap("Stretch");
        host.await("Stretch");
        host.tap("Auto next episode");
        host.await("Off");
        SharedPreferences player = host.top.getSharedPreferences("player", Context.MODE_PRIVATE);
        // Both settings persist in the player preferences: Stretch is stored as aspect 2, and
        // toggling Auto next stores false.
        assertEquals(2, player.getInt("aspect", 0));
        assertFalse(player.getBoolean("auto_next", true));
    }

    @Test public void updateDetailsShowTheSectionThatFailed() {
        // With the partial account, movies load but series fail with HTTP 503, so home shows 0
        // series and Update details names the failed section.
        Host host = connect(false, "partial", "partial-pass");
        host.await("0 series");
        host.tap("Settings");
        host.tap("Library & player");
        host.tap("Update details");
        String shown = host.texts();
        assertTrue(shown, shown.contains("Movies: 107 items"));
        assertTrue(shown, shown.contains("Series: Server error (HTTP 503)"));
    }
}

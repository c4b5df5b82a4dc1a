/*
 * Drives the app's playback journeys end to end under Robolectric, then checks the rules behind
 * them directly. Journey tests call connect, which starts the provider on port 8090, signs in with
 * its base URL and waits for the library. They then tap labels through the shared host and poll
 * with until, because playback, track switches and saving all settle asynchronously. The last four
 * tests never set host and call PlaybackPolicy, Episodes, Epg and SleepTimer on their own. leave
 * runs after each test, restoring the default time zone that j15 changes and taking the app's
 * screens down so nothing keeps playing into the next test.
 */
package com.dalmero.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.dalmero.stubs.Provider;

import java.util.Base64;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J12 (episodes), J14 (the player), J15 (live TV), J16 (second channel on a free plan), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Null until connect runs; leave treats null as nothing to tear down.
     */
    Host host;
    /**
     * JUnit builds a new instance for each test, so this holds the zone in force before the test,
     * which leave puts back.
     */
    TimeZone zone = TimeZone.getDefault();

    // The app keeps playing across tests otherwise (they share one sandbox): its players are
    // released, and the content update stops yielding to them, only when their screens stop.
    @After public void leave() {
        // Restored first, so it happens even in tests that never start a host.
        TimeZone.setDefault(zone);
        if (host == null) return;
        // A player or other screen above main is finished and given 100 ms to stop before main
        // itself is taken down.
        if (host.top != host.main.get()) { host.top.finish(); host.idle(100); }
        // The chain walks main through pause, stop and destroy in the order the lifecycle
        // requires.
        host.main.pause().stop().destroy();
    }

    /**
     * Signs in as a user would and returns once the library is loaded. On TV the welcome page
     * comes first, so its remote option has to be tapped to reach the form. Waiting for "4 series"
     * is what lets every later tap find the library's labels.
     */
    void connect(boolean tv) throws Exception {
        String base = Provider.start(8090);
        host = Host.start(tv);
        if (tv) host.tap("Add with the remote");
        host.type("Server URL", base);
        host.type("Username", "tester");
        host.type("Password", "tester-pass");
        host.tap("Connect");
        host.tap("Continue");
        host.await("4 series");
    }

    /**
     * Polls the condition up to 600 times with 50 ms idles between checks, about 30 s of looper
     * time, before giving up. It is checked once more after the loop, so a state reached on the
     * last idle still passes. The failure message carries the media position and every visible
     * text, to show where the flow stopped.
     */
    static void until(Host host, String what, BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) host.idle(50);
        if (!condition.getAsBoolean()) throw new AssertionError("Not reached: " + what + "\n" + DeviceMedia.position(host) + "\n" + host.texts());
    }

    /**
     * Waits until the top screen is a PlayerActivity whose player exists and reports isPlaying,
     * then returns that screen.
     */
    static PlayerActivity playing(Host host) {
        until(host, "playing", () -> host.top instanceof PlayerActivity && ((PlayerActivity) host.top).player != null
                && ((PlayerActivity) host.top).player.isPlaying());
        return (PlayerActivity) host.top;
    }

    static String title(PlayerActivity player) {
        return ((android.widget.TextView) player.findViewById(R.id.nova_player_title)).getText().toString();
    }

    /**
     * Returns the language of the first selected track in any audio group, or null if none is
     * selected. The type test sits in the inner loop's condition, so a non-audio group runs zero
     * iterations.
     */
    static String selectedAudio(Player player) {
        for (Tracks.Group group : player.getCurrentTracks().getGroups())
            for (int i = 0; group.getType() == C.TRACK_TYPE_AUDIO && i < group.length; i++)
                if (group.isTrackSelected(i)) return group.getTrackFormat(i).language;
        return null;
    }

    @Test public void j14MoviePlaysSeeksOffersItsTracksResumesStopsOnTheSleepTimerAndShowsHttpErrors() throws Exception {
        connect(false);
        host.tap("Movies");
        host.tap("The Last Caravan");
        host.tap("Play from beginning");
        PlayerActivity screen = playing(host);
        Player player = screen.player;
        assertEquals("The Last Caravan", title(screen));
        // The player window must be full screen: the FLAG_FULLSCREEN bit is set in its layout
        // flags.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The served movie runs 40 seconds.
        assertEquals(40_000, player.getDuration());
        long at = player.getCurrentPosition();
        host.tap("Forward 15 seconds");
        // At least 15 s rather than exactly, because playback keeps moving between reading at and
        // this check.
        assertTrue(player.getCurrentPosition() >= at + 15_000);
        at = player.getCurrentPosition();
        host.tap("Back 15 seconds");
        // 14 s rather than 15 allows up to a second of playback after at is read: from at = 20_000
        // the position must end at 6_000 or less.
        assertTrue(player.getCurrentPosition() <= at - 14_000);
        DeviceMedia.scrub(host, 25);
        // The scrub to the 25 s mark is accepted within 2 s either way.
        assertEquals(25_000, player.getCurrentPosition(), 2_000);
        host.tap("Pause");
        assertFalse(player.getPlayWhenReady());
        host.tap("Play");
        assertTrue(player.getPlayWhenReady());

        host.tap("More");
        host.tap("Aspect ratio");
        host.tap("Fill (crop)");
        // Fill (crop) maps to the zoom resize mode.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, screen.view.getResizeMode());
        host.tap("More");
        host.tap("Audio / subtitles");
        // The track list labels each language as "Audio · xx" and "Subtitles · xx", with English
        // offered for both.
        host.await("Audio · en");
        host.await("Subtitles · en");
        host.tap("Audio · ar");
        // A track choice applies asynchronously, so the selected audio language is polled.
        until(host, "Arabic audio", () -> "ar".equals(selectedAudio(player)));
        host.tap("More");
        host.tap("Volume");
        host.tap("Mute");
        assertEquals(0f, player.getVolume(), 0f);
        host.tap("More");
        host.tap("Playback speed");
        host.tap("1.5×");
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);

        // Leaving saves the position; the detail page offers to resume from it.
        until(host, "a saved position", () -> Long.parseLong(screen.db.progress(screen.item)[0]) > 0);
        host.back();
        until(host, "Resume", () -> host.texts().contains("(Resume · "));
        // Visible labels appear in parentheses in host.texts(). The regex keeps the inside of the
        // resume one, so "(Resume · 0:25)" becomes "Resume · 0:25", and that label is tapped.
        host.tap(host.texts().replaceAll("(?s).*\\((Resume · [0-9:]+)\\).*", "$1"));
        assertTrue(playing(host).player.getCurrentPosition() > 0);

        host.tap("More");
        host.tap("Sleep timer");
        host.tap("30 minutes");
        // Choosing 30 minutes is confirmed with a toast.
        assertEquals("Playback will stop in 30 minutes", ShadowToast.getTextOfLatestToast());
        DeviceMedia.later(host, 30);
        // Once the sleep timer fires, the player closes and main is on top again.
        until(host, "the player closed", () -> host.top == host.main.get());

        // An episode id the provider does not serve: the HTTP status, and Retry tries again.
        host.back();
        host.tap("Series");
        host.tap("The Lighthouse Keepers");
        host.await("Season 2  |  2 episodes");
        DeviceMedia.play(host, "999");
        host.await("This stream could not play. Try again.\nERROR_CODE_IO_BAD_HTTP_STATUS · HTTP 404");
        // The first error dialog is kept so that Retry can be shown to raise a new dialog, even
        // though its text is the same.
        AlertDialog first = ((PlayerActivity) host.top).playbackError;
        host.tap("Retry");
        until(host, "the error again", () -> ((PlayerActivity) host.top).playbackError != first);
        host.await("This stream could not play. Try again.\nERROR_CODE_IO_BAD_HTTP_STATUS · HTTP 404");
        host.tap("Back");
        until(host, "the detail page", () -> host.top == host.main.get());
    }

    @Test public void j12EpisodesMoveBothWaysEndIntoTheNextSeasonAndResumeUnlessAutoNextIsOff() throws Exception {
        connect(false);
        host.tap("Series");
        host.tap("The Lighthouse Keepers");
        host.await("Season 2  |  2 episodes");
        host.tap("Night Watch");
        PlayerActivity screen = playing(host);
        // Night Watch is episode 3; the title joins the series name and the episode number.
        assertEquals("The Lighthouse Keepers - Ep 3", title(screen));
        host.tap("More");
        host.tap("Previous episode");
        // Previous and Next stay on the same screen, so screen.episode moves from 30113 to 30112
        // and back.
        assertEquals("30112", screen.episode);
        host.tap("Next episode");
        assertEquals("30113", screen.episode);
        // The forward jumps below need a playing, seekable item to carry playback to the end.
        until(host, "episode 3 ready", () -> screen.player.isPlaying() && screen.player.isCurrentMediaItemSeekable());
        DeviceMedia.controls(host);
        host.tap("Forward 15 seconds");
        host.tap("Forward 15 seconds");
        // Two 15 s jumps end episode 3, and with auto next on, the same screen moves into season
        // 2's first episode, 30121.
        until(host, "season 2, episode 1", () -> "30121".equals(screen.episode) && screen.player.isPlaying());
        assertEquals("The Lighthouse Keepers - Ep 1", title(screen));
        // A saved position for 30121 has to exist before leaving, or the detail page would offer
        // no resume label.
        until(host, "a saved position", () -> screen.db.episodeProgress(screen.item, "30121")[0] > 0);
        host.back();
        host.tap("Resume S 2 - E 1");
        PlayerActivity resumed = playing(host);
        assertEquals("30121", resumed.episode);
        assertTrue(resumed.player.getCurrentPosition() > 0);
        // This back closes the resumed player; the next one leaves the detail page.
        host.back();

        host.back();
        host.tap("Settings");
        host.tap("Library & player");
        // The first half ran with auto next on; this tap turns it off.
        host.tap("Auto next episode");
        host.tap("Series");
        host.tap("The Lighthouse Keepers");
        host.tap("Night Watch");
        PlayerActivity last = playing(host);
        DeviceMedia.controls(host);
        host.tap("Forward 15 seconds");
        host.tap("Forward 15 seconds");
        until(host, "the end", () -> last.player.getPlaybackState() == Player.STATE_ENDED);
        // Half a second more gives any successor time to load; the episode must still be 30113.
        host.idle(500);
        assertEquals("30113", last.episode);
    }

    @Test public void j15LiveChannelPreviewsWithItsGuideFallsBackGoesFullScreenAndSleeps() throws Exception {
        // The guide lists only programmes that start before local midnight, so the test runs in a
        // zone where it is now about noon: the Next line is there at every hour.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", 12 - System.currentTimeMillis() / 3_600_000 % 24)));
        connect(true);
        host.tap("Live TV");
        LivePanel live = host.main.get().livePanel;
        // Focus previews: a channel whose short guide is empty shows the full table's lines.
        host.tap("رياضة");
        // Right and then down move focus into the channel list; channel 104 must end up selected,
        // with a guide starting "Now: ".
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        until(host, "104 and its guide", () -> live.selected != null && live.selected.id.equals("104") && live.epg.getText().toString().startsWith("Now: "));
        // The direct URL answers 404, so the .ts URL plays; .m3u8 would come next.
        host.tap("News | أخبار");
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        until(host, "Oasis News live", () -> live.selected != null && live.selected.id.equals("101") && live.liveBadge.isShown());
        assertEquals(3, live.candidates.size());
        assertTrue(live.candidates.get(0).endsWith("/offline/101.ts"));
        assertTrue(live.candidates.get(1).endsWith("/live/tester/tester-pass/101.ts"));
        assertTrue(live.candidates.get(2).endsWith("/live/tester/tester-pass/101.m3u8"));
        // candidate is the index being played, so 1 means the first URL failed and the second took
        // over.
        assertEquals(1, live.candidate);
        assertTrue(live.epg.getText().toString().matches("(?s)Now: .+\nNext: .+"));

        host.tap("Full screen");
        // Full screen opens as a dialog held by the panel.
        assertTrue(live.fullscreen.isShowing());
        host.tap("Add to favourites");
        // The favourite is stored in the database, and the button switches to its remove label.
        assertTrue(host.main.get().db.favorite(live.selected));
        host.await("Remove from favourites");
        host.tap("More");
        host.tap("Sleep timer");
        host.tap("30 minutes");
        host.tap("Channels");
        host.await("Browse channels");
        host.tap("أخبار الواحة");
        // A channel picked from the browser inside full screen replaces the playing one.
        until(host, "the other news channel", () -> live.selected.id.equals("102") && live.player.isPlaying());
        DeviceMedia.later(host, 30);
        // When the earlier sleep timer fires, full screen closes, no channel stays selected and
        // the panel asks for a channel again.
        assertNull(live.fullscreen);
        assertNull(live.selected);
        host.await("Choose a channel");
    }

    @Test public void j16SecondChannelOnAFreePlanAsksForPro() throws Exception {
        connect(false);
        host.tap("Live TV");
        host.tap("Desert Sports 1");
        host.tap("More");
        LivePanel live = host.main.get().livePanel;
        // The first channel has to be ready before the second-channel option is used.
        until(host, "playing", () -> live.player != null && live.player.getPlaybackState() == Player.STATE_READY);
        host.tap("Add a second channel · Pro");
        host.tap("Oasis News");
        host.await("Two channels requires an active Pro account.");
    }

    @Test public void aSeekIntoTheLastThirtySecondsDoesNotCountAsFinished() {
        PlaybackPolicy policy = new PlaybackPolicy();
        // Seeking to 575_000 of 600_000 lands in the last 30 s. Play at 575_500 is not enough,
        // while 576_000, one second past the seek, makes autoNext true.
        policy.seek(575_000, 600_000);
        assertFalse(policy.autoNext(true, true, true));
        policy.played(575_500);
        assertFalse(policy.autoNext(true, true, true));
        policy.played(576_000);
        assertTrue(policy.autoNext(true, true, true));
        // A seek well before the last 30 s does not hold autoNext back.
        policy.seek(100_000, 600_000);
        assertTrue(policy.autoNext(true, true, true));
        assertFalse(policy.autoNext(false, true, true));
        // With a duration of 0, autoNext is refused even after an early seek.
        policy.seek(100_000, 0);
        assertFalse(policy.autoNext(true, true, true));
    }

    @Test public void automaticSuccessorCrossesIntoTheNextSeasonsFirstEpisodeOnly() throws Exception {
        JSONObject seasons = new JSONObject()
                .put("2", new JSONArray().put(episode("30122", 2)).put(episode("30121", 1)))
                .put("1", new JSONArray().put(episode("30113", 3)).put(episode("30112", 2)));
        // Keys and episodes arrive in reverse; Episodes.all orders them by season and then by
        // episode, giving 30112, 30113, 30121, 30122.
        JSONArray all = Episodes.all(seasons);
        assertEquals("[\"30112\",\"30113\",\"30121\",\"30122\"]", ids(all));
        // The next episode in a season counts as automatic, and so does the step from season 1's
        // last episode to season 2's first. Skipping an episode does not.
        assertTrue(Episodes.automaticSuccessor(all.getJSONObject(0), all.getJSONObject(1)));
        assertTrue(Episodes.automaticSuccessor(all.getJSONObject(1), all.getJSONObject(2)));
        assertFalse(Episodes.automaticSuccessor(all.getJSONObject(1), all.getJSONObject(3)));
        assertFalse(Episodes.automaticSuccessor(all.getJSONObject(0), all.getJSONObject(3)));
        // A season named Specials on the earlier episode stops the crossing.
        assertFalse(Episodes.automaticSuccessor(all.getJSONObject(1).put("season", "Specials"), all.getJSONObject(2)));
    }

    static JSONObject episode(String id, int number) throws Exception {
        return new JSONObject().put("id", id).put("episode_num", number).put("title", "Episode " + number);
    }

    /**
     * Collects the ids in order as one JSON array string, for a single comparison.
     */
    static String ids(JSONArray episodes) {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < episodes.length(); i++) ids.put(episodes.optJSONObject(i).optString("id"));
        return ids.toString();
    }

    @Test public void epgReadsBase64AndPlainTitlesWithNumberOrStringTimes() throws Exception {
        long now = 1_700_000_000L;
        String encoded = Base64.getEncoder().encodeToString("Morning Bulletin".getBytes("UTF-8"));
        // News has string timestamps and starts in ten minutes. The Base64 title runs from ten
        // minutes ago to ten minutes ahead, and Over ended ten minutes ago. The summary decodes
        // the Base64 title as Now, takes News as Next and leaves Over out.
        JSONObject response = new JSONObject().put("epg_listings", new JSONArray()
                .put(new JSONObject().put("title", "News").put("start_timestamp", String.valueOf(now + 600)).put("stop_timestamp", String.valueOf(now + 1200)))
                .put(new JSONObject().put("title", encoded).put("start_timestamp", now - 600).put("stop_timestamp", now + 600))
                .put(new JSONObject().put("title", "Over").put("start_timestamp", now - 1200).put("stop_timestamp", now - 600)));
        // Timestamps are seconds, so they are multiplied by 1000 for Date and shown as HH:mm in
        // the default zone.
        java.text.SimpleDateFormat hours = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.ENGLISH);
        String at = hours.format(new java.util.Date((now - 600) * 1000)), mid = hours.format(new java.util.Date((now + 600) * 1000)),
                end = hours.format(new java.util.Date((now + 1200) * 1000));
        assertEquals("Now: Morning Bulletin · " + at + "–" + mid + "\nNext: News · " + mid + "–" + end, Epg.summary(response, now, false));
        // A lone listing whose title is JSON null yields an empty summary.
        assertEquals("", Epg.summary(new JSONObject().put("epg_listings", new JSONArray().put(new JSONObject().put("title", JSONObject.NULL)
                .put("start_timestamp", now).put("stop_timestamp", now + 60))), now, false));
    }

    @Test public void sleepTimerStopsAtItsDeadlineUnlessCancelled() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // An array, so the lambda can count stops.
        int[] stops = {0};
        SleepTimer timer = new SleepTimer(() -> stops[0]++);
        timer.show(activity, false);
        choose(0);
        // Option 0 runs 30 minutes: after 29 the dialog shows one minute left with no stop yet,
        // and the next minute brings the single stop.
        ShadowLooper.idleMainLooper(29, TimeUnit.MINUTES);
        timer.show(activity, false);
        assertTrue(shown().contains("Sleep timer · 1 min left"));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(0, stops[0]);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(1, stops[0]);
        timer.show(activity, false);
        // Once the timer has fired, the dialog no longer shows time left.
        assertFalse(shown().contains("left"));
        choose(1);
        timer.show(activity, false);
        choose(3);
        // Option 1 starts a timer, then option 3 is chosen from the dialog shown while it runs.
        // Two hours later the count is still 1.
        ShadowLooper.idleMainLooper(2, TimeUnit.HOURS);
        assertEquals(1, stops[0]);
    }

    /**
     * Collects the visible text of the latest dialog through Host.texts.
     */
    static String shown() {
        StringBuilder texts = new StringBuilder();
        Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts.toString();
    }

    /**
     * Clicks the item in the latest list dialog, then runs the main looper so the click's work
     * completes before the test goes on.
     */
    static void choose(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }
}

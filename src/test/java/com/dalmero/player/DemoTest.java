/*
 * Drives demo mode through the UI from the phone login form and the TV welcome screen, checking
 * library counts, that a refresh moves Last update, and that playback says the demo has no
 * streams.
 */
package com.dalmero.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** J5: demo mode from the first screens. */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {
    @Test public void demoFromTheLoginFormBuildsTheLibraryRefreshesAndHasNoStreams() {
        Host host = Host.start(false);
        host.tap("Xtream");
        host.tap("Try the demo");
        host.await("· Demo");
        host.await("240 movies");
        host.await("Last update: Not yet");
        host.tap("Refresh content");
        host.await("Last update: Just now");
        host.tap("Movies");
        host.tap("Movies 240");
        host.tap("Play from beginning");
        host.await("Demo contains no streams. Connect your own source to play.");
    }

    @Test public void tvWelcomeOffersTheDemo() {
        Host host = Host.start(true);
        host.tap("Try the demo");
        host.await("240 channels");
        // Reads the activity's demo flag to confirm the TV path entered demo mode, not only that
        // counts appeared.
        assertTrue(host.main.get().demo);
    }
}

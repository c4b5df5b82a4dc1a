/*
 * Runs the update check through the TV settings against a feed served by Updates, changing one
 * feed field at a time with Updates.set to reach each outcome. Each test starts the feed first.
 * Afterwards the feed, the static Updater.available and the install permission are all reset.
 * matchesPackage is tested on its own.
 */
package com.dalmero.player;

import android.content.Intent;
import android.provider.Settings;

import com.dalmero.stubs.Updates;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19 (app updates) against the update stand-in, then the rules the check and the download rest on. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Before public void serve() throws Exception { Updates.start(); }

    // Robolectric's package manager keeps the install permission from one test to the next.
    @After public void undo() {
        Updates.reset();
        Updater.available = 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    /**
     * Opens Settings and then App on a TV host, where the update check lives.
     */
    static Host settingsApp() {
        Host host = Host.start(true);
        host.tap("Settings");
        host.tap("App");
        return host;
    }

    @Test public void updateIsOfferedDownloadedVerifiedAndInstalledOnceAllowed() {
        Host host = settingsApp();
        host.tap("Check for update");
        host.await("Update available");
        assertTrue(host.texts(), host.texts().contains("Version 0.1.32\n\nFaster start-up, smoother channel switching"));
        host.tap("Download and install");
        // Without the install permission, the download stops at a prompt to allow it.
        host.await("Allow this app to install updates, then return to continue installation.");
        host.tap("Open settings");
        // Open settings sends the user to the unknown-sources screen for this package.
        assertEquals("package:com.dalmero.player.preview", host.lastStarted(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).getDataString());
        // The user allows it in the device's settings and comes back to the app.
        Intent installer = host.allowInstalls();
        // The installer gets the archive through a content URI with read permission granted.
        assertEquals("content://com.dalmero.player.preview.files/updates/update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void feedMustBeForThisPackage() throws Exception {
        JSONObject preview = new JSONObject().put("packageName", "com.dalmero.player.preview"), none = new JSONObject();
        assertTrue(Updater.matchesPackage(preview, "com.dalmero.player.preview"));
        // A feed naming a package matches only that package. One without packageName matches the
        // name without the .preview suffix.
        assertFalse(Updater.matchesPackage(preview, "com.dalmero.player"));
        assertFalse(Updater.matchesPackage(none, "com.dalmero.player.preview"));
        assertTrue(Updater.matchesPackage(none, "com.dalmero.player"));
    }

    @Test public void noOfferForTheSameVersionOrAPlainHttpArchive() {
        Host host = settingsApp();
        // With versionCode set to 32, the check reports no update.
        Updates.set("versionCode", 32);
        host.tap("Check for update");
        host.await("You are up to date.");
        host.tap("OK");
        Updates.reset();
        // An http archive URL is answered as an unavailable service, and no offer is shown.
        Updates.set("apkUrl", "http://updates.example/player-0.1.32.apk");
        host.tap("Check for update");
        host.await("The update service is temporarily unavailable. Try again shortly.");
        assertNull(host.find("Update available"));
    }

    @Test public void archiveWithAnotherHashOrVersionCodeIsNotInstalled() {
        Host host = settingsApp();
        // The permission is granted up front, so both failures come after the download rather than
        // at the prompt.
        shadowOf(host.top.getPackageManager()).setCanRequestPackageInstalls(true);
        // First the sha256 is changed, then versionCode is set to 34; each must fail verification.
        for (Object[] change : new Object[][] {{"sha256", "0".repeat(64)}, {"versionCode", 34}}) {
            Updates.reset();
            Updates.set((String) change[0], change[1]);
            host.tap("Check for update");
            host.tap("Download and install");
            host.await("Download or signature verification failed. Try again.");
            host.tap("OK");
        }
        // No installer was started, and the downloaded archive is not left in the cache.
        assertNull(host.lastStarted(Intent.ACTION_VIEW));
        assertFalse(new File(host.top.getCacheDir(), "updates/update.apk").exists());
    }
}

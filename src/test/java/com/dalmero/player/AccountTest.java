/*
 * Robolectric tests that drive a TV host through visible texts against a local account server and
 * a content provider on port 8090, then test the rules underneath directly. Each test starts both
 * services; teardown resets both accounts to Free, clears ProfileAccess's remembered state and
 * stops the last host so its playback cannot delay the next test. The end-to-end tests link by the
 * pairing QR and then walk the settings screens; the unit tests cover PlanPolicy's validation and
 * timing, AccountClient error codes, the AES-GCM transfer envelope and ProfileAccess locking.
 */
package com.dalmero.player;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.dalmero.stubs.Account;
import com.dalmero.stubs.DeviceKeyStore;
import com.dalmero.stubs.Plans;
import com.dalmero.stubs.Provider;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.dalmero.player.PlanPolicy.Access.ALLOWED;
import static com.dalmero.player.PlanPolicy.Access.CHECKING;
import static com.dalmero.player.PlanPolicy.Access.UNAVAILABLE;
import static com.dalmero.player.PlanPolicy.Access.UPGRADE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The account jobs (J16's free answer, J22–J29) against the account stand-in, whose plans are
 * free unless a test sets Pro, then the rules they rest on: PlanPolicy, the pairing poll, the
 * transfer envelope and ProfileAccess.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    // Made-up accounts of stubs/account/accounts.json; their sources are served on port 8090.
    static final String VIEWER = "viewer@mail.example", FAMILY = "family@mail.example",
            OWNER = "06db335d-5f51-4d4a-9428-51e53821fb5f", OMAR = "6024c746-54ff-4861-b501-e9f35a25e940";

    /**
     * The last TV started, stored so free() can stop its activity.
     */
    Host host;

    @Before public void start() throws Exception {
        Account.start();
        // Provider.start returns its base URL; the accounts' sources point at this address, so it
        // must match.
        assertEquals("http://127.0.0.1:8090", Provider.start(8090));
    }

    /**
     * Pro is switched off for both accounts so a test that grants it leaves the next test on Free.
     */
    @After public void free() throws Exception {
        Plans.setPro(VIEWER, false);
        Plans.setPro(FAMILY, false);
        ProfileAccess.forget();
        // Ends the TV's live playback, which would otherwise hold later content refreshes back.
        if (host != null) host.main.pause().stop().destroy();
    }

    /**
     * Starts a new host and records it in the field so teardown can reach it.
     */
    Host tv() {
        return host = Host.start(true);
    }

    /** The welcome page's account button (its caption names the product). */
    static void openAccount(Host host) {
        // The caption appears in texts() wrapped in parentheses, and the substring strips them
        // before tapping; when no such line exists the error shows the whole screen text.
        for (String line : host.texts().split("\n"))
            if (line.startsWith("(I have an ")) { host.tap(line.substring(1, line.length() - 1)); return; }
        throw new AssertionError(host.texts());
    }

    /** A new TV linked by its pairing QR, as the phone does, and confirmed; its sources open. */
    Host linked(String email) throws Exception {
        tv();
        openAccount(host);
        // Performs the phone's side of linking with the link read from the QR, after which the TV
        // asks for confirmation.
        Account.link(host.qr(), email);
        host.tap("Confirm");
        // Seven channels appear once the imported source has loaded, which proves the link brought
        // a working source.
        host.await("7 channels");
        return host;
    }

    static void settings(Host host, String... rows) {
        host.tap("Settings");
        host.tap("My account");
        for (String row : rows) host.tap(row);
    }

    /**
     * Polls up to 100 times with 100 ms idles, about ten seconds, for the selected profile to
     * carry this name.
     */
    static void awaitProfile(Host host, String name) throws Exception {
        for (int i = 0; i < 100; i++) {
            JSONObject selected = ProfileAccess.selected(host.top);
            if (selected != null && name.equals(selected.optString("name"))) return;
            host.idle(100);
        }
        throw new AssertionError("Not opened: " + name + "\n" + host.texts());
    }

    static CharSequence error(Host host, String label) {
        EditText field = null;
        // Looks in every window root, dialogs included, for the field with this label.
        for (View root : host.roots()) field = Host.labelled(root, label, field);
        return field.getError();
    }

    static void resetPin(Host host, String pin) throws Exception {
        host.type("Account password", "stand-in-family");
        // Account.code produces the family account's current authenticator code, so the recovery
        // form is accepted.
        host.type("Authenticator code, if enabled", Account.code(FAMILY));
        host.type("New PIN", pin);
        host.type("Confirm PIN", pin);
        host.tap("Save");
    }

    /**
     * On a Free account the second-channel option reaches the Pro requirement message rather than
     * starting a second stream.
     */
    @Test public void j16_secondChannelOnFreeAsksForPro() throws Exception {
        linked(VIEWER);
        host.tap("Live TV");
        host.tap("Oasis News");
        host.await("●  LIVE");
        host.tap("Full screen");
        host.tap("More");
        host.tap("Add a second channel · Pro");
        host.tap("Desert Sports 1");
        host.await("Two channels requires an active Pro account.");
    }

    @Test public void j22_linkingByQrImportsTheAccountSources() throws Exception {
        linked(VIEWER);
        JSONObject state = AccountVault.read(host.top);
        Source imported = Vault.sources(host.top).get(0);
        assertEquals(VIEWER, state.getJSONObject("account").getString("email"));
        assertEquals("Home TV", imported.name);
        // The imported source's local id maps to the account's cloud source id in sourceMap.
        assertEquals("3d58ba48-4426-4711-8c69-03ef10126e9b", state.getJSONObject("sourceMap").getString(imported.id));
    }

    @Test public void j23_accountDetailsRefreshThePlanAndUnlink() throws Exception {
        linked(VIEWER);
        settings(host, "Account details");
        assertTrue(host.texts().contains(VIEWER));
        host.tap("Account options");
        host.tap("Refresh plan");
        host.await("Current plan: Free");
        host.tap("OK");
        // Unlinking must remove the stored token, not only change the screen.
        settings(host, "Account details", "Unlink this TV", "Unlink");
        host.await("TV unlinked");
        assertFalse(AccountVault.read(host.top).has("token"));
    }

    /**
     * The link is ended on the server side only; the TV must notice on resume, drop its token and
     * keep its local source.
     */
    @Test public void j24_aLinkEndedOnTheServerIsNoticedOnResume() throws Exception {
        linked(VIEWER);
        Account.unlink(AccountVault.read(host.top).getString("token"));
        host.resume();
        host.await("This TV is no longer linked to the account. Link an account to use account features. Your local sources are kept.");
        assertFalse(AccountVault.read(host.top).has("token"));
        assertEquals(1, Vault.sources(host.top).size());
    }

    @Test public void j25_aSourceSentFromThePhoneConnects() throws Exception {
        tv();
        host.tap("Add using your phone");
        Account.sendSource(host.qr(), new JSONObject().put("type", "xtream").put("name", "Phone source")
                .put("server", "http://127.0.0.1:8090").put("username", "tester").put("password", "tester-pass"));
        host.await("Add this source?");
        host.await("Phone source");
        host.tap("Add source");
        // Accepts the warning shown for a plain-HTTP server.
        host.tap("Continue"); // plain HTTP
        host.await("7 channels");
        assertEquals("Phone source", Vault.sources(host.top).get(0).name);
    }

    /**
     * Free allows one profile besides Main, so the second add reaches the limit; Delete profile is
     * tapped twice to confirm.
     */
    @Test public void j26_addOpenAndDeleteAProfileWithinTheFreeLimit() throws Exception {
        linked(VIEWER);
        settings(host, "Family profiles", "Add family profile");
        host.type("Profile name", "Guest");
        host.tap("Create");
        host.tap("Add family profile");
        host.await("Your plan’s profile limit is reached.");
        host.tap("OK");
        host.tap("Family profiles");
        host.tap("Guest");
        host.tap("Open profile");
        awaitProfile(host, "Guest");
        settings(host, "Family profiles", "Main", "Open profile");
        awaitProfile(host, "Main");
        settings(host, "Family profiles", "Guest", "Delete profile", "Delete profile");
        // Gives the deletion time to finish before checking that the profile is gone.
        host.idle(1000);
        host.await("Add family profile");
        assertNull(host.find("Guest"));
    }

    @Test public void j26_profilePinForgotPinAndTheLockedScreen() throws Exception {
        linked(FAMILY);
        settings(host, "Family profiles", "Lina", "Open profile");
        host.type("Profile PIN", "1111");
        host.tap("Open");
        // A wrong profile PIN shows an error, and Forgot PIN then replaces it through password
        // recovery.
        host.await("Incorrect profile PIN.");
        host.tap("OK");
        host.tap("Family profiles");
        host.tap("Lina");
        host.tap("Open profile");
        host.tap("Forgot PIN");
        resetPin(host, "2468");
        host.type("Profile PIN", "2468");
        host.tap("Open");
        awaitProfile(host, "Lina");
        // A kids profile opens on Pro; once the plan has lapsed, the TV shows the locked screen.
        Plans.setPro(FAMILY, true);
        settings(host, "Family profiles", "Omar", "Open profile");
        awaitProfile(host, "Omar");
        // Revoking Pro after the kids profile opened has to lock it on the next resume.
        Plans.setPro(FAMILY, false);
        host.resume();
        host.tap("Home");
        host.await("Profile locked · Pro");
    }

    /**
     * The parental PIN is set through the recovery form; inside a kids profile Settings then asks
     * for it.
     */
    @Test public void j27_parentalPinIsSetWithThePasswordAndGuardsSettingsInAKidsProfile() throws Exception {
        Plans.setPro(FAMILY, true);
        linked(FAMILY);
        settings(host, "Parental PIN");
        resetPin(host, "1234");
        host.await("PIN saved");
        host.tap("OK");
        host.tap("Family profiles");
        host.tap("Omar");
        host.tap("Open profile");
        awaitProfile(host, "Omar");
        host.tap("Settings");
        host.type("Parental PIN", "0000");
        host.tap("Continue");
        // Lets the worker answer before the field's error text is read.
        host.idle(500);
        // ParentUi turns the invalid_pin code into this text and leaves the dialog open.
        assertEquals("Incorrect PIN.", String.valueOf(error(host, "Parental PIN")));
        host.type("Parental PIN", "1234");
        host.tap("Continue");
        host.tap("Family");
        host.tap("Open profile");
        awaitProfile(host, "Family");
    }

    @Test public void j28_childContentOnFreeShowsTheUpgrade() throws Exception {
        linked(VIEWER);
        host.tap("Live TV");
        host.longPress("Oasis News");
        host.tap("Add to child profile · Pro");
        host.await("Your profile is kept. Activate Pro to open it again.");
    }

    @Test public void j29_sourceSyncOnFreeAsksForPro() throws Exception {
        linked(VIEWER);
        settings(host, "Account details", "Account options", "Sync sources · Pro", "Sync");
        host.await("Source sync needs an active Pro account.");
    }

    /**
     * The pairing poll keeps waiting while the server answers account_not_linked for the QR token.
     */
    @Test public void pairingKeepsWaitingWhileTheTokenIsNotLinked() throws Exception {
        tv();
        openAccount(host);
        String link = host.qr();
        host.tap("Check now");
        host.idle(1500);
        host.await("Waiting for the link…");
        AccountClient.Failure waiting = assertThrows(AccountClient.Failure.class,
                () -> AccountClient.account(link.substring(link.indexOf("token=") + 6)));
        assertEquals("account_not_linked", waiting.code);
        // An unknown RPC name returns 404, which becomes account_operation_unavailable, and a
        // Failure's message equals its code.
        assertEquals("account_operation_unavailable", assertThrows(AccountClient.Failure.class,
                () -> AccountClient.rpc("no_such_call", new JSONObject())).getMessage());
        // The next poll finds the link the phone made.
        Account.link(link, VIEWER);
        host.await("Confirm account");
    }

    /**
     * Builds a plan answer with serverNow 1000 and policyVersion 1; validUntil is set per case.
     */
    static JSONObject plan(String owner, String tier, String status, Object validUntil) throws Exception {
        return new JSONObject().put("owner", owner).put("tier", tier).put("status", status).put("serverNow", 1000)
                .put("validUntil", validUntil).put("policyVersion", 1);
    }

    @Test public void planPolicyReadsConsistentPlansAndCountsTheirTime() throws Exception {
        PlanPolicy.Plan free = PlanPolicy.Plan.read(plan(OWNER, "free", "free", JSONObject.NULL), OWNER),
                lapsed = PlanPolicy.Plan.read(plan(OWNER, "free", "expired", JSONObject.NULL), OWNER),
                pro = PlanPolicy.Plan.read(plan(OWNER, "pro", "active", 61000).put("policyVersion", 1.0), OWNER);
        assertEquals(ALLOWED, PlanPolicy.access("profiles", free, 0));
        assertEquals(UPGRADE, PlanPolicy.access("sync", free, 0));
        assertEquals(UPGRADE, PlanPolicy.access("kids", lapsed, 0));
        assertEquals(CHECKING, PlanPolicy.access("kids", null, 0));
        // Dual playback is unavailable even on Pro.
        assertEquals(UNAVAILABLE, PlanPolicy.access("dual", pro, 0));
        // validUntil 61000 minus serverNow 1000 leaves a 60000 ms window: age 59999 is allowed,
        // 60000 is not, and a negative age is refused.
        assertEquals(ALLOWED, PlanPolicy.access("sync", pro, 59999));
        assertEquals(UPGRADE, PlanPolicy.access("sync", pro, 60000));
        assertEquals(UPGRADE, PlanPolicy.access("sync", pro, -1));
        // A plan whose owner is not the expected account is rejected.
        assertThrows(IllegalArgumentException.class, () -> PlanPolicy.Plan.read(plan(OWNER, "free", "free", JSONObject.NULL), "someone-else"));
        // Rejected: expired Pro, Pro whose validUntil equals serverNow, Free marked active, an
        // unknown tier, policy version 2, a string version and a fractional serverNow.
        for (JSONObject bad : new JSONObject[] {plan(OWNER, "pro", "expired", 61000), plan(OWNER, "pro", "active", 1000),
                plan(OWNER, "free", "active", JSONObject.NULL), plan(OWNER, "gold", "active", 61000),
                plan(OWNER, "free", "free", JSONObject.NULL).put("policyVersion", 2),
                plan(OWNER, "free", "free", JSONObject.NULL).put("policyVersion", "1"),
                plan(OWNER, "pro", "active", 61000).put("serverNow", 1.5)})
            assertThrows(bad.toString(), IllegalArgumentException.class, () -> PlanPolicy.Plan.read(bad, OWNER));
    }

    /** What the phone does: the source sealed with the QR's key, the ticket as associated data. */
    static String seal(String key, String ticket, JSONObject source) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] nonce = new byte[12];
        // The token decodes from base64url to 32 bytes, an AES-256 key; the nonce is twelve bytes
        // and the tag 128 bits.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getUrlDecoder().decode(key), "AES"), new GCMParameterSpec(128, nonce));
        // Binding the ticket as associated data means the envelope only opens with that ticket.
        cipher.updateAAD(ticket.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(source.toString().getBytes(StandardCharsets.UTF_8));
        // The envelope is nonce followed by ciphertext and tag, base64url without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(nonce).put(sealed).array());
    }

    @Test public void transferEnvelopeOpensOnlyForItsTicket() throws Exception {
        String key = AccountClient.createToken(), ticket = "ab".repeat(32);
        String envelope = seal(key, ticket, new JSONObject().put("type", "m3u_url").put("name", "Phone list")
                .put("server", "http://127.0.0.1:8090/playlist.m3u"));
        Source source = TvSourceTransfer.open(envelope, ticket, key);
        assertEquals(Source.M3U_URL, source.type);
        assertEquals("Phone list", source.name);
        assertEquals("http://127.0.0.1:8090/playlist.m3u", source.base);
        // A different ticket or a different key both fail the GCM tag check.
        assertThrows(Exception.class, () -> TvSourceTransfer.open(envelope, "cd".repeat(32), key));
        assertThrows(Exception.class, () -> TvSourceTransfer.open(envelope, ticket, AccountClient.createToken()));
    }

    @Test public void profileAccessKeepsPlanLimitsAndLocks() throws Exception {
        PlanPolicy.Plan free = PlanPolicy.Plan.read(plan(OWNER, "free", "free", JSONObject.NULL), OWNER),
                pro = PlanPolicy.Plan.read(plan(OWNER, "pro", "active", 61000), OWNER);
        JSONObject kids = new JSONObject().put("kids", true).put("position", 2), third = new JSONObject().put("position", 3);
        // A primary profile opens even when no plan is known.
        assertTrue(ProfileAccess.canOpen(new JSONObject().put("primary", true), null, 0));
        assertFalse(ProfileAccess.canOpen(new JSONObject(), free, 0)); // unpositioned secondary counts as third
        assertFalse(ProfileAccess.canOpen(third, free, 0));
        assertTrue(ProfileAccess.canOpen(third, pro, 0));
        // Position 8 is refused even on Pro.
        assertFalse(ProfileAccess.canOpen(new JSONObject().put("position", 8), pro, 0));
        assertFalse(ProfileAccess.canOpen(kids, free, 0));
        assertTrue(ProfileAccess.canOpen(kids, pro, 0));
        // At age 60000 the Pro window has ended, so the kids profile is refused.
        assertFalse(ProfileAccess.canOpen(kids, pro, 60000));
        assertFalse(ProfileAccess.canOpen(new JSONObject().put("locked", true).put("position", 2), pro, 0));
        // The selected kids profile is locked unless its own owner's plan is Pro.
        DeviceKeyStore.install();
        ProfileAccess.planListener = null;
        Context context = RuntimeEnvironment.getApplication();
        JSONArray allowed = new JSONArray().put(new JSONObject().put("source", "cloud").put("kind", "live").put("id", "101"));
        AccountVault.write(context, new JSONObject().put("token", "t").put("account", new JSONObject().put("owner", OWNER))
                .put("activeProfile", new JSONObject().put("owner", OWNER).put("id", OMAR).put("kids", true).put("allowed", allowed))
                .put("sourceMap", new JSONObject().put("local", "cloud")));
        // With no plan remembered, the selected kids profile is locked.
        assertTrue(ProfileAccess.locked(context));
        ProfileAccess.remember(pro);
        assertFalse(ProfileAccess.locked(context));
        // A Pro plan for a different owner than the profile's owner leaves the profile locked.
        ProfileAccess.remember(PlanPolicy.Plan.read(plan(OMAR, "pro", "active", 61000), OMAR));
        assertTrue(ProfileAccess.locked(context));
        ProfileAccess.remember(free);
        assertTrue(ProfileAccess.locked(context));
        // The allowed list names the cloud source, reached through sourceMap from local, so only
        // live id 101 passes.
        assertTrue(ProfileAccess.allowedCurrent(context, "local", "live", "101"));
        assertFalse(ProfileAccess.allowedCurrent(context, "local", "live", "102"));
    }
}

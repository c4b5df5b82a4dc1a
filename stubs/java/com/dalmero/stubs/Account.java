// A stand-in for the account service the app calls at https://account.example (AccountClient): device
// links, plans, family profiles, parental and profile PINs, PIN recovery, the TV source transfer and
// viewing sync, in memory, from the made-up accounts in stubs/account/accounts.json, over HTTPS on
// 127.0.0.3:443 (stubs/hosts, stubs/stubs.p12). Every plan is free; only test code (src/test, Plans) sets Pro.
// It also does, as helpers, what the phone and the website do: link, unlink, send (and code, the
// authenticator app). Run `Account` to serve, `Account link|unlink|send|code …` for a helper.
package com.dalmero.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Account {
    public static final String BASE = "https://account.example";
    static final String DIR = Tls.DIR;
    static final long TRANSFER_MS = 5 * 60_000L, PARENT_MS = 10 * 60_000L, BLOCK_MS = 5 * 60_000L;
    static final SecureRandom RANDOM = new SecureRandom();

    static HttpsServer server;
    static final Map<String, JSONObject> accounts = new LinkedHashMap<>(); // owner → account (mutable)
    static final Map<String, String> links = new HashMap<>();              // device token → owner
    static final Map<String, Transfer> transfers = new HashMap<>();        // transfer proof → session
    static final Map<String, Object[]> parents = new HashMap<>();          // parent token → {owner, until}
    static final Map<String, long[]> tries = new HashMap<>();              // PIN → {failures, blocked until}
    static final Map<String, Scope> viewing = new HashMap<>();             // owner/profile/source → rows
    static final Set<String> pro = new HashSet<>();                         // owners set to Pro by test code

    static final class Transfer { final String ticket = hex(32); final long created = System.currentTimeMillis(); String envelope = ""; }
    static final class Scope { long revision; final Map<String, JSONObject> rows = new LinkedHashMap<>(); final Set<String> operations = new HashSet<>(); }
    static final class Fail extends RuntimeException { final int status; Fail(int status, String code) { super(code); this.status = status; } }

    /** Starts the stand-in once per process; returns its base URL. */
    public static synchronized String start() throws Exception {
        if (server != null) return BASE;
        load();
        HttpsServer https = Tls.server("127.0.0.3");
        https.createContext("/", Account::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        (server = https).start();
        return BASE;
    }

    static synchronized void load() throws Exception {
        if (!accounts.isEmpty()) return;
        JSONArray list = new JSONObject(Files.readString(Path.of(DIR, "account", "accounts.json"))).getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) accounts.put(list.getJSONObject(i).getString("owner"), list.getJSONObject(i));
    }

    static void handle(HttpExchange exchange) {
        int status = 200;
        String answer;
        try {
            JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (Account.class) { answer = route(exchange.getRequestURI().getPath(), in).toString(); }
        } catch (Fail fail) { status = fail.status; answer = "{\"code\":" + JSONObject.quote(fail.getMessage()) + "}"; }
        catch (Exception e) { status = 400; answer = "{\"code\":\"invalid_request\"}"; }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception ignored) {}
    }

    static JSONObject route(String path, JSONObject in) throws Exception {
        JSONObject payload = in.optJSONObject("payload") == null ? new JSONObject() : in.getJSONObject("payload");
        switch (path) {
            case "/rpc/avocado_device_account": {
                JSONObject account = linked(in);
                return new JSONObject().put("account", new JSONObject().put("owner", account.getString("owner"))
                        .put("email", account.getString("email"))).put("plan", plan(account));
            }
            case "/rpc/avocado_device_library": return library(linked(in), in.getString("operation"), payload);
            case "/rpc/avocado_initial_tv_sources": return sources(linked(in));
            case "/rpc/avocado_tv_source_transfer": return transfer(in.getString("p_operation"), in.getString("p_code"));
            case "/rpc/avocado_parent_pin": return parent(linked(in), in.getString("operation"), payload);
            case "/rpc/avocado_pin_recovery": return recover(linked(in), in);
            case "/rpc/avocado_viewing_sync": return sync(linked(in), in);
            // What the phone and the website do (the helpers below call these).
            case "/helper/link": {
                JSONObject account = byEmail(in.getString("email"));
                String token = in.getString("token");
                if (token.isEmpty()) throw new Fail(400, "invalid_token");
                links.put(token, account.getString("owner"));
                return new JSONObject().put("owner", account.getString("owner"));
            }
            case "/helper/unlink": return new JSONObject().put("ok", links.remove(in.getString("token")) != null);
            case "/helper/send": {
                for (Transfer transfer : transfers.values())
                    if (transfer.ticket.equals(in.getString("ticket")) && live(transfer)) {
                        transfer.envelope = in.getString("envelope");
                        return new JSONObject().put("ok", true);
                    }
                throw new Fail(400, "unknown_ticket");
            }
            default: throw new Fail(404, "account_operation_unavailable");
        }
    }

    static JSONObject linked(JSONObject in) {
        String owner = links.get(in.optString("device_token"));
        if (owner == null) throw new Fail(401, "account_not_linked");
        return accounts.get(owner);
    }

    static JSONObject byEmail(String email) throws Exception {
        for (JSONObject account : accounts.values()) if (account.getString("email").equalsIgnoreCase(email)) return account;
        throw new Fail(400, "unknown_account");
    }

    static boolean pro(JSONObject account) throws Exception { return pro.contains(account.getString("owner")); }

    static JSONObject plan(JSONObject account) throws Exception {
        long now = System.currentTimeMillis();
        boolean pro = pro(account);
        return new JSONObject().put("owner", account.getString("owner")).put("tier", pro ? "pro" : "free")
                .put("status", pro ? "active" : "free").put("serverNow", now)
                .put("validUntil", pro ? (Object) (now + 30L * 24 * 3600_000L) : JSONObject.NULL).put("policyVersion", 1);
    }

    static void requirePro(JSONObject account) throws Exception { if (!pro(account)) throw new Fail(403, "pro_required"); }

    // Operations of avocado_device_library; home, profile_save and profile_remove answer the home snapshot.
    static JSONObject library(JSONObject account, String operation, JSONObject p) throws Exception {
        JSONArray profiles = account.getJSONArray("profiles");
        switch (operation) {
            case "home": return home(account);
            case "profile_save": {
                String name = p.optString("name").trim();
                if (name.isEmpty() || name.length() > 80) throw new Fail(400, "invalid_name");
                boolean kids = p.optBoolean("kids");
                JSONObject target = p.has("id") ? profile(account, p.getString("id")) : null;
                if (target != null && target == profiles.getJSONObject(0) && kids) throw new Fail(400, "invalid_profile");
                if (kids || target != null && target.optBoolean("kids")) { requirePro(account); parentCheck(account, p.optString("parentToken")); }
                if (target == null) {
                    if (profiles.length() >= (pro(account) ? 7 : 2)) throw new Fail(403, "profile_limit");
                    profiles.put(target = new JSONObject().put("id", UUID.randomUUID().toString()));
                }
                target.put("name", name).put("kids", kids);
                if (kids) target.put("allowed", p.has("allowed") ? p.getJSONArray("allowed")
                        : target.has("allowed") ? target.getJSONArray("allowed") : new JSONArray());
                return home(account);
            }
            case "profile_remove": {
                JSONObject target = profile(account, p.getString("id"));
                if (target == profiles.getJSONObject(0)) throw new Fail(400, "primary_profile");
                if (target.optBoolean("kids")) parentCheck(account, p.optString("parentToken"));
                for (int i = profiles.length() - 1; i > 0; i--) if (profiles.getJSONObject(i) == target) profiles.remove(i);
                return home(account);
            }
            case "profile_pin_check": {
                JSONObject target = profile(account, p.getString("id"));
                if (!target.has("pin")) return new JSONObject().put("ok", true);
                if (!p.has("pin")) return new JSONObject().put("ok", false).put("reason", "profile_pin_required");
                return pinCheck(account.getString("owner") + "/" + target.getString("id"), target.getString("pin"), p.getString("pin"));
            }
            case "source_import": {
                requirePro(account);
                String type = p.getString("type");
                if (!type.equals("xtream") && !type.equals("m3u_url")) throw new Fail(400, "invalid_source");
                JSONArray sources = account.getJSONArray("sources");
                for (int i = 0; i < sources.length(); i++) {
                    JSONObject s = sources.getJSONObject(i);
                    if (s.getString("type").equals(type) && s.getString("server").equals(p.getString("server"))
                            && s.optString("username").equals(type.equals("xtream") ? p.optString("username") : ""))
                        return new JSONObject().put("id", s.getString("id"));
                }
                JSONObject source = new JSONObject().put("id", UUID.randomUUID().toString()).put("type", type)
                        .put("name", p.getString("name")).put("server", p.getString("server"));
                if (type.equals("xtream")) source.put("username", p.getString("username")).put("password", p.getString("password"));
                sources.put(source);
                return new JSONObject().put("id", source.getString("id"));
            }
            case "sources_export": requirePro(account); return sources(account);
            default: throw new Fail(400, "unknown_operation");
        }
    }

    static JSONObject home(JSONObject account) throws Exception {
        JSONArray profiles = account.getJSONArray("profiles"), out = new JSONArray();
        int limit = pro(account) ? 7 : 2;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject p = profiles.getJSONObject(i);
            boolean kids = p.optBoolean("kids");
            JSONObject row = new JSONObject().put("id", p.getString("id")).put("name", p.getString("name"))
                    .put("kids", kids).put("primary", i == 0).put("locked", i > 0 && (i >= limit || kids && !pro(account)));
            if (p.has("pin")) row.put("pinSet", true);
            if (kids) row.put("allowed", p.optJSONArray("allowed") == null ? new JSONArray() : p.getJSONArray("allowed"));
            out.put(row);
        }
        return new JSONObject().put("plan", plan(account)).put("profiles", out);
    }

    static JSONObject profile(JSONObject account, String id) throws Exception {
        JSONArray profiles = account.getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) if (profiles.getJSONObject(i).getString("id").equals(id)) return profiles.getJSONObject(i);
        throw new Fail(400, "profile_not_found");
    }

    static JSONObject sources(JSONObject account) throws Exception {
        return new JSONObject().put("owner", account.getString("owner")).put("sources", account.getJSONArray("sources"));
    }

    // Five wrong PINs block that PIN for five minutes.
    static JSONObject pinCheck(String key, String expected, String given) throws Exception {
        long now = System.currentTimeMillis();
        long[] state = tries.computeIfAbsent(key, k -> new long[2]);
        if (state[1] > now) return new JSONObject().put("ok", false).put("reason", "rate_limited");
        if (expected.equals(given)) { tries.remove(key); return new JSONObject().put("ok", true); }
        if (++state[0] >= 5) { state[0] = 0; state[1] = now + BLOCK_MS; return new JSONObject().put("ok", false).put("reason", "rate_limited"); }
        return new JSONObject().put("ok", false).put("reason", "invalid_pin");
    }

    static boolean parentValid(JSONObject account, String token) throws Exception {
        Object[] proof = parents.get(token);
        return proof != null && proof[0].equals(account.getString("owner")) && (long) proof[1] > System.currentTimeMillis();
    }

    static void parentCheck(JSONObject account, String token) throws Exception {
        if (!parentValid(account, token)) throw new Fail(403, "parent_verification_required");
    }

    // avocado_parent_pin: verify {pin} → {ok, parentToken, expiresInMs} or {ok:false, reason}; status {parentToken} → {parentAuthorized}.
    static JSONObject parent(JSONObject account, String operation, JSONObject p) throws Exception {
        switch (operation) {
            case "verify": {
                if (!account.has("parentPin")) return new JSONObject().put("ok", false).put("reason", "pin_not_set");
                JSONObject result = pinCheck(account.getString("owner") + "/parent", account.getString("parentPin"), p.optString("pin"));
                if (!result.getBoolean("ok")) return result;
                String token = hex(32);
                parents.put(token, new Object[] {account.getString("owner"), System.currentTimeMillis() + PARENT_MS});
                return result.put("parentToken", token).put("expiresInMs", PARENT_MS);
            }
            case "status": return new JSONObject().put("parentAuthorized", parentValid(account, p.optString("parentToken")));
            default: throw new Fail(400, "unknown_operation");
        }
    }

    static JSONObject recover(JSONObject account, JSONObject in) throws Exception {
        if (!account.getString("owner").equals(in.optString("account_id")) || !account.getString("email").equalsIgnoreCase(in.optString("email"))
                || !account.getString("password").equals(in.optString("password"))) throw new Fail(403, "invalid_credentials");
        if (account.has("totp") && !codeMatches(account.getString("totp"), in.optString("code"))) throw new Fail(403, "invalid_code");
        String pin = in.optString("pin");
        if (!pin.matches("[0-9]{4}")) throw new Fail(400, "invalid_pin");
        if (in.isNull("profile")) { account.put("parentPin", pin); tries.remove(account.getString("owner") + "/parent"); }
        else { JSONObject target = profile(account, in.getString("profile")); target.put("pin", pin); tries.remove(account.getString("owner") + "/" + target.getString("id")); }
        return new JSONObject().put("ok", true);
    }

    // avocado_viewing_sync {device_token, scope:{owner, profile, source}, cursor, operations} → {scope, cursor, acknowledged, rows}.
    static JSONObject sync(JSONObject account, JSONObject in) throws Exception {
        requirePro(account);
        JSONObject scope = in.getJSONObject("scope");
        String owner = account.getString("owner"), profile = scope.getString("profile"), source = scope.getString("source");
        boolean known = false;
        JSONArray sources = account.getJSONArray("sources");
        for (int i = 0; i < sources.length(); i++) known |= sources.getJSONObject(i).getString("id").equals(source);
        try { profile(account, profile); } catch (Fail missing) { known = false; }
        if (!owner.equals(scope.getString("owner")) || !known) throw new Fail(403, "invalid_scope");
        Scope rows = viewing.computeIfAbsent(owner + "/" + profile + "/" + source, k -> new Scope());
        // A cursor is a revision this scope has given out.
        long cursor = in.getLong("cursor");
        if (cursor < 0 || cursor > rows.revision) throw new Fail(400, "invalid_cursor");
        JSONArray operations = in.getJSONArray("operations"), acknowledged = new JSONArray(), out = new JSONArray();
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < operations.length(); i++) {
            JSONObject change = operations.getJSONObject(i);
            String id = change.getString("operation"), key = change.getString("key");
            if (!key.equals(change.getString("kind") + "/" + change.getString("id") + "/" + change.getString("field")) || !change.has("value"))
                throw new Fail(400, "invalid_operation");
            keys.add(key);
            acknowledged.put(id);
            // A replayed operation is acknowledged again but not applied twice; a seed only fills a missing row.
            if (!rows.operations.add(id) || change.optBoolean("seed") && rows.rows.containsKey(key)) continue;
            rows.rows.put(key, new JSONObject().put("key", key).put("kind", change.getString("kind")).put("id", change.getString("id"))
                    .put("field", change.getString("field")).put("value", change.get("value")).put("revision", ++rows.revision));
        }
        // Rows newer than the request's cursor, and the current rows of the keys it sent.
        for (JSONObject row : rows.rows.values()) if (row.getLong("revision") > cursor || keys.contains(row.getString("key"))) out.put(row);
        return new JSONObject().put("scope", new JSONObject().put("owner", owner).put("profile", profile).put("source", source))
                .put("cursor", rows.revision).put("acknowledged", acknowledged).put("rows", out);
    }

    // avocado_tv_source_transfer: start → {ticket}; read → {ok, envelope} (ok false once expired or closed); close → {ok}.
    static JSONObject transfer(String operation, String proof) throws Exception {
        if (proof.isEmpty()) throw new Fail(400, "invalid_code");
        switch (operation) {
            case "start": { Transfer transfer = new Transfer(); transfers.put(proof, transfer); return new JSONObject().put("ticket", transfer.ticket); }
            case "read": {
                Transfer transfer = transfers.get(proof);
                return transfer == null || !live(transfer) ? new JSONObject().put("ok", false) : new JSONObject().put("ok", true).put("envelope", transfer.envelope);
            }
            case "close": transfers.remove(proof); return new JSONObject().put("ok", true);
            default: throw new Fail(400, "unknown_operation");
        }
    }

    static boolean live(Transfer transfer) { return System.currentTimeMillis() - transfer.created < TRANSFER_MS; }

    static String hex(int bytes) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes; i++) out.append(String.format("%02x", RANDOM.nextInt(256)));
        return out.toString();
    }

    // RFC 6238 authenticator codes: HMAC-SHA1, 30 s steps, 6 digits; one step either side is accepted.
    static boolean codeMatches(String secret, String code) throws Exception {
        long step = System.currentTimeMillis() / 30_000L;
        for (long s = step - 1; s <= step + 1; s++) if (totp(secret, s).equals(code)) return true;
        return false;
    }

    static String totp(String secret, long step) throws Exception {
        java.io.ByteArrayOutputStream key = new java.io.ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : secret.toUpperCase().toCharArray()) {
            int value = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if (value < 0) continue;
            buffer = buffer << 5 | value; bits += 5;
            if (bits >= 8) { key.write(buffer >> (bits - 8) & 255); bits -= 8; }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        int o = h[19] & 15;
        return String.format("%06d", ((h[o] & 127) << 24 | (h[o + 1] & 255) << 16 | (h[o + 2] & 255) << 8 | h[o + 3] & 255) % 1_000_000);
    }

    // ---- Helpers: what the phone, the website and the authenticator app do, over the running stand-in ----

    /** The phone links the token in the TV's pairing QR to the account with this email; returns the owner. */
    public static String link(String pairingUrl, String email) throws Exception {
        return helper("link", new JSONObject().put("token", fragment(pairingUrl, "token")).put("email", email)).getString("owner");
    }

    /** The website unlinks a TV: its device token, or the pairing URL that carries it. */
    public static void unlink(String token) throws Exception {
        helper("unlink", new JSONObject().put("token", token.contains("#") ? fragment(token, "token") : token));
    }

    /** The phone sends a source ({type, name, server, username, password}) for the TV's transfer QR. */
    public static void sendSource(String transferUrl, JSONObject source) throws Exception {
        String ticket = fragment(transferUrl, "code");
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getUrlDecoder().decode(fragment(transferUrl, "key")), "AES"),
                new GCMParameterSpec(128, nonce));
        cipher.updateAAD(ticket.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(source.toString().getBytes(StandardCharsets.UTF_8));
        byte[] envelope = ByteBuffer.allocate(12 + sealed.length).put(nonce).put(sealed).array();
        helper("send", new JSONObject().put("ticket", ticket).put("envelope", Base64.getUrlEncoder().withoutPadding().encodeToString(envelope)));
    }

    /** The authenticator app: the account's current code ("" for an account without one). */
    public static String code(String email) throws Exception {
        load();
        JSONObject account = byEmail(email);
        return account.has("totp") ? totp(account.getString("totp"), System.currentTimeMillis() / 30_000L) : "";
    }

    /** A value after '#' in the app's links, e.g. https://tv-setup.example/#/link?token=… */
    static String fragment(String url, String name) {
        String query = url.substring(url.indexOf('#') + 1);
        for (String part : query.substring(query.indexOf('?') + 1).split("&"))
            if (part.startsWith(name + "=")) return URLDecoder.decode(part.substring(name.length() + 1), StandardCharsets.UTF_8);
        throw new IllegalArgumentException("No " + name + " in " + url);
    }

    static JSONObject helper(String name, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "/helper/" + name).openConnection();
        try {
            connection.setDoOutput(true); // a POST
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int status = connection.getResponseCode();
            var in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (status != 200) throw new IllegalStateException(name + " failed: " + answer.optString("code"));
            return answer;
        } finally { connection.disconnect(); }
    }

    public static void main(String[] args) throws Exception {
        // A helper run from the command line reaches the running stand-in by its name and trusts its certificate.
        if (System.getProperty("jdk.net.hosts.file") == null) System.setProperty("jdk.net.hosts.file", DIR + "/hosts");
        if (System.getProperty("javax.net.ssl.trustStore") == null)
            for (String[] p : new String[][] {{"javax.net.ssl.trustStore", DIR + "/stubs.p12"}, {"javax.net.ssl.trustStorePassword", "stubs-only"}}) System.setProperty(p[0], p[1]);
        String command = args.length == 0 ? "start" : args[0];
        switch (command) {
            case "start":
                System.out.println("Account stand-in at " + start() + " (127.0.0.3:443)");
                for (JSONObject account : accounts.values())
                    System.out.println("  " + account.getString("email") + " / " + account.getString("password") + (account.has("totp") ? " (has an authenticator code)" : ""));
                return;
            case "link": System.out.println("Linked to " + link(args[1], args[2])); return;
            case "unlink": unlink(args[1]); System.out.println("Unlinked"); return;
            case "code": System.out.println(code(args[1])); return;
            case "send":
                JSONObject source = new JSONObject().put("type", args.length > 5 ? "xtream" : "m3u_url").put("name", args[2]).put("server", args[3]);
                if (args.length > 5) source.put("username", args[4]).put("password", args[5]);
                sendSource(args[1], source);
                System.out.println("Sent");
                return;
            default:
                System.out.println("Usage: Account [start] | link <pairing url> <email> | unlink <token or pairing url>"
                        + " | send <transfer url> <name> <server> [<user> <password>] | code <email>");
        }
    }
}

/*
 * Keeps the local source vault and the account's cloud source list in step. For Pro plans, run
 * uploads each Xtream or M3U URL source that has no cloud id in the account's sourceMap, then
 * exports the cloud list; initialImport for non-Pro accounts fetches an initial list instead. Both
 * finish in store, which checks the owner, merges, and writes the vault and mapping only if
 * neither the token nor the vault changed meanwhile. merge matches sources by identity, records
 * local-to-cloud ids and appends cloud sources that have no local match.
 */
package com.dalmero.player;

import android.content.Context;

import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceSync {
    static final class Result {
        /**
         * state is the merged vault copy and mapping maps local ids to cloud ids; conflicts counts
         * matches whose passwords differ, and files counts cloud M3U file entries that were
         * skipped.
         */
        final JSONObject state, mapping;
        final int added, conflicts, files;

        Result(JSONObject state, JSONObject mapping, int added, int conflicts, int files) {
            this.state=state; this.mapping=mapping; this.added=added;
            this.conflicts=conflicts; this.files=files;
        }
    }

    static String identity(Source source) {
        // Identity ignores the name and password, so a source whose password changed still matches
        // its cloud copy.
        return source.type + "\n" + source.base + "\n"
                + (Source.XTREAM.equals(source.type) ? source.user : "");
    }

    static Result merge(JSONObject local, JSONArray cloud, JSONObject oldMapping) throws Exception {
        // Both inputs are deep-copied by reparsing, leaving the caller's objects untouched so
        // store can later compare the original vault with the result.
        JSONObject vault = new JSONObject(local.toString());
        JSONObject mapping = new JSONObject(oldMapping.toString());
        JSONArray merged = vault.getJSONArray("sources");
        Map<String, Source> sources = new HashMap<>();
        Set<String> ids = new HashSet<>();
        for (int i=0; i<merged.length(); i++) {
            Source source = Source.fromJson(merged.getJSONObject(i));
            // Two local sources with the same identity collapse to the last one in this map.
            sources.put(identity(source), source); ids.add(source.id);
        }
        int added=0, conflicts=0, files=0;
        for (int i=0; i<cloud.length(); i++) {
            JSONObject item = cloud.getJSONObject(i);
            String id = item.getString("id");
            String type = item.getString("type");
            // Cloud ids must be 36 hex digits or hyphens, which also satisfies the Source id
            // pattern used in the constructors below.
            if (!id.matches("[0-9a-fA-F-]{36}")) throw new IllegalArgumentException("Invalid cloud source");
            if (Source.M3U_FILE.equals(type)) { files++; continue; }
            Source remote = Source.XTREAM.equals(type)
                    ? new Source(item.getString("server"), item.getString("username"),
                    item.getString("password"), id, item.getString("name"))
                    : Source.M3U_URL.equals(type)
                    ? Source.playlist(item.getString("server"), false, id, item.getString("name"))
                    : null;
            if (remote == null) throw new IllegalArgumentException("Invalid cloud source type");
            Source existing = sources.get(identity(remote));
            if (existing != null) {
                // The local source is kept as is and linked to the cloud id; a password difference
                // is only counted, never copied.
                mapping.put(existing.id, id);
                if (!existing.password.equals(remote.password)) conflicts++;
            } else {
                // A new cloud source whose id is already used by a local source with a different
                // identity aborts the whole merge.
                if (ids.contains(id)) throw new IllegalArgumentException("Source identity conflict");
                merged.put(remote.json());
                ids.add(id); sources.put(identity(remote), remote);
                mapping.put(id, id); added++;
            }
        }
        return new Result(vault, mapping, added, conflicts, files);
    }

    static JSONObject request(String token, String operation, JSONObject payload) throws Exception {
        return AccountClient.rpc("avocado_device_library", new JSONObject()
                .put("device_token", token).put("operation", operation).put("payload", payload));
    }

    static Result run(Context context) throws Exception {
        return run(context, null);
    }

    /**
     * Both run and initialImport are static synchronized, so they share one class lock and never
     * overlap.
     */
    static synchronized Result run(Context context, PlanPolicy.Plan knownPlan) throws Exception {
        JSONObject account = AccountVault.read(context);
        String token = account.getString("token"), accountId=account.getJSONObject("account").getString("owner");
        ProfileAccess.bindFirstOwner(context, accountId);
        JSONObject vault = Vault.read(context);
        PlanPolicy.Plan plan = knownPlan;
        if (plan == null) {
            JSONObject fresh = AccountClient.account(token);
            plan = PlanPolicy.Plan.read(fresh.getJSONObject("plan"), accountId);
            // A fresh account whose owner differs from the stored one is treated as not Pro.
            if (!fresh.getJSONObject("account").getString("owner").equals(accountId))
                throw new AccountClient.Failure("pro_required");
        }
        if (!plan.pro(0)) throw new AccountClient.Failure("pro_required");
        JSONObject mapping = account.optJSONObject("sourceMap");
        if (mapping==null) mapping = new JSONObject();
        JSONArray sources = vault.getJSONArray("sources");
        for (int i=0; i<sources.length(); i++) {
            // Checking for interruption before each source lets a cancelled sync stop between
            // network calls.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            Source source = Source.fromJson(sources.getJSONObject(i));
            if ((Source.XTREAM.equals(source.type) || Source.M3U_URL.equals(source.type))
                    && !mapping.has(source.id)) {
                // The stored token is re-read before each upload, so a sign-out or account switch
                // stops further uploads.
                if (!token.equals(AccountVault.read(context).optString("token")))
                    throw new AccountClient.Failure("account_changed");
                JSONObject remote = request(token, "source_import", new JSONObject()
                        .put("type", source.type).put("name", source.name).put("server", source.base)
                        .put("username", source.user).put("password", source.password));
                // The new cloud id is kept only in memory here and is saved later by store.
                mapping.put(source.id, remote.getString("id"));
            }
        }
        JSONObject cloud = request(token, "sources_export", new JSONObject());
        return store(context, token, accountId, vault, mapping, cloud);
    }

    /**
     * Pro accounts take the full sync path, which fetches the plan again.
     */
    static synchronized Result initialImport(Context context, boolean pro) throws Exception {
        if (pro) return run(context);
        JSONObject account = AccountVault.read(context);
        String token = account.getString("token"), accountId = account.getJSONObject("account").getString("owner");
        JSONObject vault = Vault.read(context), oldMapping = account.optJSONObject("sourceMap");
        JSONObject cloud = AccountClient.rpc(
                "avocado_initial_tv_sources", new JSONObject().put("device_token", token));
        return store(context, token, accountId, vault,
                oldMapping == null ? new JSONObject() : oldMapping, cloud);
    }

    private static Result store(Context context, String token, String accountId, JSONObject vault,
                                JSONObject mapping, JSONObject cloud) throws Exception {
        if (!accountId.equals(cloud.getString("owner")))
            throw new AccountClient.Failure("account_changed");
        Result result = merge(vault, cloud.getJSONArray("sources"), mapping);
        // Locks are taken in a fixed order, AccountVault then Vault, and both stores are re-read
        // so any change since the merge inputs were read aborts without writing.
        synchronized (AccountVault.class) { synchronized (Vault.class) {
            JSONObject account = AccountVault.read(context);
            if (!token.equals(account.optString("token"))
                    || !vault.toString().equals(Vault.read(context).toString()))
                throw new AccountClient.Failure("sources_changed");
            if (!vault.toString().equals(result.state.toString())) Vault.write(context, result.state);
            // With no stored mapping, String.valueOf gives "null", which never equals a mapping's
            // JSON text, so the first mapping is always written.
            if (!result.mapping.toString().equals(String.valueOf(account.optJSONObject("sourceMap"))))
                AccountVault.write(context, account.put("sourceMap", result.mapping));
        } }
        return result;
    }
}

/*
 * Decides which viewing profile is active, whether it may be opened under the current plan, and
 * which storage scope its data uses. remember() keeps a verified plan in static state together
 * with the elapsed-realtime when an equal plan was first received. planLabel, locked and select
 * measure the plan's age from that moment, and forget() clears it. Profile state comes from
 * AccountVault and must match the account owner. Writes happen only inside a block synchronized on
 * AccountVault.class, after a re-read confirms that the token and active profile have not changed
 * since the first read.
 */
package com.dalmero.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProfileAccess {
    /**
     * Copied into a local in remember() so the callback runs after the class lock is released.
     */
    static volatile Runnable planListener;
    /**
     * verifiedPlan and received are guarded by the class lock; received is the first-receipt time
     * of verifiedPlan.
     */
    private static PlanPolicy.Plan verifiedPlan;
    private static long received;
    /**
     * Holds the first-receipt time per plan, so remembering an equal plan again does not reset its
     * age.
     */
    private static final WeakHashMap<PlanPolicy.Plan, Long> receipts = new WeakHashMap<>();

    /**
     * After this, planLabel returns "" and locked evaluates profiles as if no plan were known.
     */
    static synchronized void forget() {
        verifiedPlan = null;
        received = 0;
        receipts.clear();
    }

    static void remember(PlanPolicy.Plan plan) {
        synchronized (ProfileAccess.class) {
            if (!receipts.containsKey(plan)) {
                receipts.put(plan, SystemClock.elapsedRealtime());
            }
            verifiedPlan = plan;
            received = receipts.get(plan);
        }
        Runnable listener = planListener;
        if (listener != null) {
            listener.run();
        }
    }

    /**
     * Uses the live plan label when there is one and caches it per owner in the "brand" prefs.
     * When no verified plan applies, it returns the cached flag only if the cache belongs to the
     * current owner. For example, cached owner A with pro true gives true for owner A and false
     * for owner B. A vault read failure leaves owner empty, which clears the cache and returns
     * false.
     */
    static boolean showsPro(Context context) {
        String label = planLabel(context);
        SharedPreferences prefs = context.getSharedPreferences("brand", Context.MODE_PRIVATE);
        String owner = "";
        try {
            JSONObject account = AccountVault.read(context).optJSONObject("account");
            if (account != null) owner = account.optString("owner");
        } catch (Exception ignored) {}
        if (owner.isEmpty()) {
            prefs.edit().clear().apply();
            return false;
        }
        if (!label.isEmpty()) {
            prefs.edit().putString("owner", owner).putBoolean("pro", label.equals("Pro")).apply();
            return label.equals("Pro");
        }
        return owner.equals(prefs.getString("owner", "")) && prefs.getBoolean("pro", false);
    }

    /**
     * Returns "" when there is no account, no verified plan, the plan belongs to another owner, or
     * anything throws. Otherwise it returns "Pro" or "Free" depending on the plan's age.
     */
    static synchronized String planLabel(Context context) {
        try {
            JSONObject account = AccountVault.read(context).optJSONObject("account");
            if (account == null) return "";
            if (verifiedPlan == null || !verifiedPlan.owner.equals(account.optString("owner"))) return "";
            return verifiedPlan.pro(SystemClock.elapsedRealtime() - received) ? "Pro" : "Free";
        } catch (Exception failed) {
            return "";
        }
    }

    static boolean canOpen(JSONObject profile, PlanPolicy.Plan plan, long elapsed) {
        if (profile.optBoolean("locked")) return false;
        // A kids profile needs a plan that is pro at this age.
        if (profile.optBoolean("kids") && (plan == null || !plan.pro(elapsed))) return false;
        // Pro plans open the first seven profiles, other plans the first two.
        return profile.optInt("position", profile.optBoolean("primary") ? 1 : 3)
                <= (plan != null && plan.pro(elapsed) ? 7 : 2);
    }

    // The first bound owner keeps the unscoped storage.
    static String primaryScope(String owner, String firstOwner) {
        // An owner with no recorded first owner (empty firstOwner) always gets its own non-empty
        // scope.
        return owner.equals(firstOwner) ? "" : owner;
    }

    static void bindFirstOwner(Context context, String owner) throws Exception {
        // The pattern checks only for 36 hex digits or hyphens, not where the hyphens fall.
        if (!owner.matches("[0-9a-fA-F-]{36}")) throw new IllegalArgumentException("Invalid owner");
        // Locking Vault.class makes the check and the write atomic, so only the first bound owner
        // is ever stored.
        synchronized (Vault.class) {
            JSONObject state = Vault.read(context);
            if (!state.has("legacy_viewing_owner")) {
                Vault.write(context, state.put("legacy_viewing_owner", owner));
            }
        }
    }

    static boolean allowedItem(JSONObject profile, String source, String kind, String id) {
        // Only kids profiles are filtered; a kids profile with no "allowed" array is denied
        // everything.
        if (profile == null || !profile.optBoolean("kids")) return true;
        JSONArray allowed = profile.optJSONArray("allowed");
        if (allowed == null) return false;
        for (int index = 0; index < allowed.length(); index++) {
            JSONObject item = allowed.optJSONObject(index);
            if (item != null && source.equals(item.optString("source"))
                    && kind.equals(item.optString("kind")) && id.equals(item.optString("id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the local source to its cloud id through sourceMap before matching. An unmapped source
     * becomes "", which matches only entries whose source is empty or absent. Any failure denies.
     */
    static boolean allowedCurrent(Context context, String source, String kind, String id) {
        try {
            JSONObject state = AccountVault.read(context);
            JSONObject profile = selectedFromState(state);
            if (profile == null || !profile.optBoolean("kids")) return true;
            JSONObject sources = state.optJSONObject("sourceMap");
            return allowedItem(profile, sources != null ? sources.optString(source, "") : "", kind, id);
        } catch (Exception failed) {
            return false;
        }
    }

    /**
     * Callers also use this as a validation step, relying on its exceptions. For owner X and id Y
     * the scope is "X-Y"; a valid primary profile maps to the unscoped "".
     */
    static String storageScope(JSONObject profile) throws Exception {
        String owner = profile.getString("owner");
        String id = profile.getString("id");
        if (!owner.matches("[0-9a-fA-F-]{36}") || !id.matches("[0-9a-fA-F-]{36}")) {
            throw new IllegalArgumentException("Invalid profile identity");
        }
        if (profile.optBoolean("primary")) {
            if (!owner.equals(id) || profile.optBoolean("kids")) {
                throw new IllegalArgumentException("Invalid default profile");
            }
            return "";
        }
        return owner + "-" + id;
    }

    static JSONObject selected(Context context) throws Exception {
        return selectedFromState(AccountVault.read(context));
    }

    static JSONObject selectedFromState(JSONObject state) throws Exception {
        JSONObject profile = state.optJSONObject("activeProfile");
        if (profile == null) return null;
        // Throws instead of returning null, so a profile left over from another account is never
        // silently used.
        if (!state.getJSONObject("account").getString("owner").equals(profile.getString("owner"))) {
            throw new IllegalStateException("Profile owner changed");
        }
        storageScope(profile);
        return profile;
    }

    static String scope(Context context) {
        try {
            return scopeFromState(context, AccountVault.read(context));
        } catch (Exception failed) {
            // Every failure, including an owner mismatch, surfaces as the same unchecked
            // exception.
            throw new IllegalStateException("Could not open profile");
        }
    }

    static String scopeFromState(Context context, JSONObject state) throws Exception {
        JSONObject account = state.optJSONObject("account");
        if (account == null) return "";
        JSONObject profile = selectedFromState(state);
        String owner = account.getString("owner");
        // A primary profile or no active profile falls through to the owner-level scope.
        if (profile != null && !profile.optBoolean("primary")) return storageScope(profile);
        return primaryScope(owner, Vault.read(context).optString("legacy_viewing_owner", ""));
    }

    static boolean locked(Context context) {
        try {
            JSONObject profile = selected(context);
            if (profile == null) return false;
            synchronized (ProfileAccess.class) {
                // The verified plan counts only for the profile's owner; otherwise the profile is
                // judged with no plan.
                PlanPolicy.Plan plan = verifiedPlan != null
                        && verifiedPlan.owner.equals(profile.getString("owner")) ? verifiedPlan : null;
                return !canOpen(profile, plan, SystemClock.elapsedRealtime() - received);
            }
        } catch (Exception failed) {
            // Fails closed: any error reports the profile as locked.
            return true;
        }
    }

    static LibraryDb openDb(Context context, String source) throws Exception {
        JSONObject state = AccountVault.read(context);
        JSONObject profile = selectedFromState(state);
        String scope = scopeFromState(context, state);
        // For a kids profile, getJSONArray below throws when "allowed" is missing, so openDb fails
        // instead of opening unfiltered.
        if (profile == null || !profile.optBoolean("kids")) return new LibraryDb(context, source, scope);
        JSONObject sources = state.optJSONObject("sourceMap");
        String cloud = sources != null ? sources.optString(source, "") : "";
        JSONArray allowed = new JSONArray();
        JSONArray current = profile.getJSONArray("allowed");
        for (int index = 0; index < current.length(); index++) {
            JSONObject item = current.getJSONObject(index);
            // Keeps only allowed items for this source's cloud id; an unmapped source yields an
            // empty list.
            if (!cloud.isEmpty() && cloud.equals(item.getString("source"))) allowed.put(item);
        }
        return new LibraryDb(context, source, scope, allowed);
    }

    static void refreshMetadata(Context context, String token, JSONObject home) throws Exception {
        JSONObject current = AccountVault.read(context);
        JSONObject oldProfile = current.optJSONObject("activeProfile");
        String owner = current.getJSONObject("account").getString("owner");
        // Rejects home data that belongs to a different owner than the stored account.
        if (!owner.equals(home.getJSONObject("plan").getString("owner"))) {
            throw new AccountClient.Failure("account_changed");
        }
        JSONObject activeProfile = null;
        JSONArray ids = new JSONArray();
        JSONArray profiles = home.getJSONArray("profiles");
        for (int index = 0; index < profiles.length(); index++) {
            // Positions follow the server order starting at 1; put also modifies the home object
            // in place.
            JSONObject profile = profiles.getJSONObject(index).put("position", index + 1);
            String id = profile.getString("id");
            if (!id.matches("[0-9a-fA-F-]{36}")) {
                throw new IllegalArgumentException("Invalid profile metadata");
            }
            ids.put(id);
            if (oldProfile != null && oldProfile.getString("id").equals(id)) {
                // Rebuilds the active profile from fresh metadata, keeping owner and primary from
                // local state. kids stays true once either side sets it, so a refresh can never
                // clear it.
                activeProfile = new JSONObject(profile.toString())
                        .put("owner", owner)
                        .put("kids", oldProfile.optBoolean("kids") || profile.optBoolean("kids"))
                        .put("primary", oldProfile.optBoolean("primary"));
            }
        }
        // Validates before taking the lock, so bad metadata throws without touching the vault.
        if (activeProfile != null) storageScope(activeProfile);
        synchronized (AccountVault.class) {
            current = AccountVault.read(context);
            // Fails if a logout, a token change or a profile switch happened after the first read.
            if (!token.equals(current.optString("token"))
                    || !LibraryDb.sameViewingValue(oldProfile, current.optJSONObject("activeProfile"))) {
                throw new AccountClient.Failure("account_changed");
            }
            // Compares string forms; a missing profileIds gives "null", so the first refresh
            // always writes.
            boolean changed = !ids.toString().equals(String.valueOf(current.optJSONArray("profileIds")));
            if (activeProfile != null && !LibraryDb.sameViewingValue(oldProfile, activeProfile)) {
                current.put("activeProfile", activeProfile);
                changed = true;
            }
            if (changed) AccountVault.write(context, current.put("profileIds", ids));
        }
    }

    static void select(Context context, JSONObject profile, PlanPolicy.Plan plan) throws Exception {
        select(context, profile, plan, null);
    }

    static void select(Context context, JSONObject profile, PlanPolicy.Plan plan, String parentToken) throws Exception {
        select(context, profile, plan, parentToken, null);
    }

    static void select(Context context, JSONObject profile, PlanPolicy.Plan plan, String parentToken, String pin)
            throws Exception {
        // The copy takes its owner from the plan, so the stored profile always names the plan's
        // owner.
        JSONObject candidate = new JSONObject(profile.toString()).put("owner", plan.owner);
        storageScope(candidate);
        long elapsed;
        synchronized (ProfileAccess.class) {
            Long when = receipts.get(plan);
            // A plan never passed to remember() is given the age Long.MAX_VALUE.
            elapsed = when == null ? Long.MAX_VALUE : SystemClock.elapsedRealtime() - when;
        }
        if (!canOpen(candidate, plan, elapsed)) throw new AccountClient.Failure("pro_required");
        JSONObject current = AccountVault.read(context);
        JSONObject oldProfile = current.optJSONObject("activeProfile");
        String token = current.getString("token");
        // Leaving a kids profile requires the server to report the parent as authorized; a null
        // parentToken is sent as "".
        if (oldProfile != null && oldProfile.optBoolean("kids")
                && !ParentUi.request(token, "status",
                new JSONObject().put("parentToken", parentToken == null ? "" : parentToken))
                .optBoolean("parentAuthorized")) {
            throw new AccountClient.Failure("parent_verification_required");
        }
        // Any "pinSet" key, whatever its value, triggers the server PIN check, and its reason
        // becomes the failure code.
        if (profile.has("pinSet")) {
            JSONObject pinResult = SourceSync.request(token, "profile_pin_check",
                    new JSONObject().put("id", profile.getString("id")).put("pin", pin));
            if (!pinResult.optBoolean("ok")) {
                throw new AccountClient.Failure(pinResult.optString("reason", "request_failed"));
            }
        }
        // The network checks above run outside the lock. This re-read rejects the switch if the
        // token, the owner or the active profile changed meanwhile.
        synchronized (AccountVault.class) {
            current = AccountVault.read(context);
            if (!token.equals(current.optString("token"))
                    || !current.getJSONObject("account").getString("owner").equals(plan.owner)
                    || !LibraryDb.sameViewingValue(oldProfile, current.optJSONObject("activeProfile"))) {
                throw new AccountClient.Failure("account_changed");
            }
            AccountVault.write(context, current.put("activeProfile", candidate));
        }
    }
}

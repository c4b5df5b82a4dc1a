/*
 * Runs the family-profile flow for the host activity: the parent gate, loading and listing
 * profiles, creating, opening and deleting them, and the locked-profile page. Network calls run on
 * host.work, and their results return through runOnUiThread, which skips UI work if the activity
 * is finishing. The shared creation draft is set or cleared by the list buttons, gets a name in
 * create, and is sent by load as a profile_save request. A parent token from ParentUi travels in a
 * new ProfilesUi instance and goes out with profile selection and deletion. load and remove drop a
 * response if the stored account token changed while the request ran.
 */
package com.dalmero.player;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProfilesUi {
    final MainActivity host;
    /**
     * Proof from ParentUi, or null when no parent check has been done. It is final, so a verified
     * flow always builds a new instance.
     */
    final String parentToken;
    /**
     * Draft body for the next profile_save request. Null means a plain family profile is sent as
     * {kids:false}. It is cleared only after a save succeeds, so a failed save keeps the draft.
     */
    JSONObject creation;
    ProfilesUi(MainActivity host) { this(host, null); }
    ProfilesUi(MainActivity host, String parentToken) { this.host = host; this.parentToken = parentToken; }
    String t(String english, String arabic) { return host.t(english, arabic); }

    void show() {
        // If reading the selected profile fails, the method returns silently and no list opens.
        try {
            JSONObject active = ProfileAccess.selected(host);
            // A kids profile needs parent verification before the profile list opens.
            if (active != null && active.optBoolean("kids") && parentToken == null) {
                // The verify callback opens a fresh instance that carries the token, and that
                // instance passes the kids check.
                new ParentUi(host).verify(proof -> new ProfilesUi(host, proof.token).show());
                return;
            }
        } catch (Exception ignored) { return; }
        load(null);
    }

    /**
     * With a null name, this sends an empty "home" request and only lists profiles. With a name,
     * it sends the draft plus that name as "profile_save". Both responses carry the updated
     * profile list and plan.
     */
    void load(String createdName) {
        AlertDialog checking = new StudioDialog(host).setMessage(t("Loading profiles…", "جارٍ فتح الملفات…")).show();
        host.work.execute(() -> {
            try {
                JSONObject store = AccountVault.read(host);
                String token = store.getString("token");
                String cloudOwner = store.getJSONObject("account").getString("owner");
                // Copies the draft through toString, so adding the name leaves the shared draft
                // untouched if the request fails.
                JSONObject request = creation == null ? new JSONObject().put("kids", false) : new JSONObject(creation.toString());
                if (createdName != null) request.put("name", createdName);
                JSONObject response = SourceSync.request(token, createdName == null ? "home" : "profile_save", createdName == null ? new JSONObject() : request);
                PlanPolicy.Plan plan = PlanPolicy.Plan.read(response.getJSONObject("plan"), cloudOwner);
                // Reads the vault again after the network call. If another account was linked
                // meanwhile, throwing sends the flow to the failure message instead of remembering
                // the wrong plan.
                if (!token.equals(AccountVault.read(host).optString("token"))) throw new Exception("Account changed");
                ProfileAccess.remember(plan);
                // True only for a new child profile, meaning the draft has kids set and no id. For
                // example, {kids:true, allowed:[], parentToken, name} gives true and shows the
                // hint. An "Add family profile" draft has kids false, so it gives false.
                boolean created = createdName != null && request.optBoolean("kids") && !request.has("id");
                // The spinner is dismissed before the isFinishing check, so it never lingers.
                host.runOnUiThread(() -> { checking.dismiss(); if (createdName != null) creation = null; if (host.isFinishing()) return; list(response, plan); if (created) host.info(t("Child profile created. To allow content, long-press any channel, movie, series or category in the main profile and choose Add to child profile.", "اتعمل ملف الطفل. عشان تسمح بمحتوى، اضغط مطوّلًا على أي قناة أو فيلم أو مسلسل أو تصنيف من الملف الأساسي واختار إضافة لملف طفل.")); });
            } catch (Exception failure) {
                host.runOnUiThread(() -> { checking.dismiss(); if (!host.isFinishing()) host.info(t("Could not open profiles. Link your account and try again.", "تعذّر فتح الملفات. اربط حسابك وحاول تاني.")); });
            }
        });
    }

    void list(JSONObject response, PlanPolicy.Plan plan) {
        // With no profiles array, no dialog is shown at all.
        JSONArray profiles = response.optJSONArray("profiles"); if (profiles == null) return;
        // current stays "" when nothing is selected or the read fails.
        String current = ""; try { JSONObject selected = ProfileAccess.selected(host); if (selected != null) current = selected.optString("id"); } catch (Exception ignored) {}
        LinearLayout column = host.col(); column.setPadding(host.dp(12), 0, host.dp(12), 0); column.setLayoutDirection(host.ar ? LinearLayout.LAYOUT_DIRECTION_RTL : LinearLayout.LAYOUT_DIRECTION_LTR);
        LinearLayout rows = host.col(); rows.setBackground(StudioUi.group(host)); rows.setPadding(host.dp(4), host.dp(4), host.dp(4), host.dp(4));
        ScrollView scroll = new ScrollView(host); scroll.setVerticalScrollBarEnabled(false); scroll.addView(rows);
        // The list shows at most four rows before it scrolls.
        int visible = Math.min(profiles.length(), 4);
        // Height is rows × 52dp plus 8dp of padding. For example, 3 profiles give 164dp, and 10
        // profiles are capped at 4 rows, giving 216dp.
        column.addView(scroll, new LinearLayout.LayoutParams(-1, host.dp(visible * 52 + 8)));
        // Holder so row and button actions can close the dialog created below.
        AlertDialog[] dialog = new AlertDialog[1];
        Runnable close = () -> { if (dialog[0] != null) dialog[0].dismiss(); };
        SettingsPanel style = new SettingsPanel(host);
        for (int index = 0; index < profiles.length(); index++) {
            JSONObject profile = profiles.optJSONObject(index);
            // Writes a 1-based position into the profile object itself, so options and switchTo
            // later see it.
            try { profile.put("position", index + 1); } catch (JSONException ignored) { continue; }
            // "Main" takes precedence, so the Pro tag marks only locked non-primary profiles. A
            // current primary kids profile shows "Current · Main · Kids".
            List<String> tags = new ArrayList<>(); if (profile.optString("id").equals(current)) tags.add(t("Current", "الحالي")); if (profile.optBoolean("primary")) tags.add(t("Main", "الأساسي")); else if (profile.optBoolean("locked")) tags.add("Pro"); if (profile.optBoolean("kids")) tags.add(t("Kids", "أطفال"));
            LinearLayout row = style.preference(rows, profile.optString("name"), TextUtils.join(" · ", tags), () -> { close.run(); options(profile, plan); });
            // The cast assumes the preference row's first child is its title TextView.
            TextView label = (TextView) row.getChildAt(0);
            label.setCompoundDrawablesRelative(Visuals.icon(host, profile.optBoolean("kids") ? R.drawable.ic_shield : R.drawable.ic_user, 20, MainActivity.LIME), null, null, null);
            label.setCompoundDrawablePadding(host.dp(12)); label.setSingleLine(true); label.setEllipsize(TextUtils.TruncateAt.END);
            // The PIN note goes only into the content description read by accessibility services,
            // not the visible subtitle.
            if (profile.optBoolean("pinSet")) row.setContentDescription(row.getContentDescription() + t(" · PIN", " · برقم سري"));
        }
        LinearLayout actions = host.row(); LinearLayout.LayoutParams actionLayout = new LinearLayout.LayoutParams(-1, -2); actionLayout.topMargin = host.dp(12); column.addView(actions, actionLayout);
        // The count includes every listed profile, the main one too. It allows 7 with Pro and 2
        // otherwise, so a free plan that already has 2 profiles is stopped here.
        Button add = host.button(t("Add family profile", "إضافة ملف للأسرة"), () -> { close.run(); if (profiles.length() >= (plan.pro(0L) ? 7 : 2)) { host.info(t("Your plan’s profile limit is reached.", "وصلت للحد المسموح لملفات باقتك.")); return; } creation = null; create(false); });
        // A child profile needs Pro first, then a parent check. The draft carries the kids flag,
        // an empty allowed list and the parent token. Pro's limit of 7 holds here too.
        Button child = host.button(t("Add child profile", "إضافة ملف طفل"), () -> { close.run(); if (!plan.pro(0L)) { upgrade(); return; } if (profiles.length() >= 7) { host.info(t("Your plan’s profile limit is reached.", "وصلت للحد المسموح لملفات باقتك.")); return; } creation = null; new ParentUi(host).verify(proof -> { creation = new JSONObject().put("kids", true).put("allowed", new JSONArray()).put("parentToken", proof.token); create(true); }); });
        Visuals.icon(add, R.drawable.ic_plus, 18, MainActivity.LIME); Visuals.icon(child, R.drawable.ic_shield, 18, MainActivity.LIME);
        Button[] buttons = {add, child};
        for (int index = 0; index < buttons.length; index++) {
            buttons[index].setCompoundDrawablePadding(host.dp(8)); LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, host.dp(48), 1.0F);
            // Only the second of the two equal-weight cells gets a start margin, which makes the
            // gap between them.
            if (index > 0) cell.setMarginStart(host.dp(8));
            actions.addView(buttons[index], cell);
        }
        // dialog[0] is set before any row or button can be tapped, so close always has a dialog to
        // dismiss.
        dialog[0] = new StudioDialog(host).setTitle(t("Family profiles", "ملفات الأسرة")).setView(column).setNegativeButton(t("Close", "إغلاق"), null).show();
    }

    void switchTo(JSONObject profile, PlanPolicy.Plan plan) {
        // A primary profile is never sent to the upgrade prompt, even if marked locked.
        if (profile.optBoolean("locked") && !profile.optBoolean("primary")) { upgrade(); return; }
        if (profile.optBoolean("pinSet")) { entryPin(profile, plan); return; }
        openVerified(profile, plan, null);
    }

    void entryPin(JSONObject profile, PlanPolicy.Plan plan) {
        PinEntry pin = new PinEntry(host, t("Profile PIN", "الرقم السري للملف"));
        // The buttons get null listeners here and real ones after show(), because AlertDialog's
        // default handling would close the dialog even on invalid input.
        AlertDialog dialog = new StudioDialog(host).setTitle(t("Profile PIN", "الرقم السري للملف")).setMessage(profile.optString("name")).setView(pin).setNegativeButton(t("Cancel", "إلغاء"), null).setPositiveButton(t("Open", "فتح"), null).setNeutralButton(t("Forgot PIN", "نسيت الرقم السري"), null).show();
        pin.input.requestFocus();
        // After recovery reports proof, the PIN prompt opens again for the same profile.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> { dialog.dismiss(); new PinRecoveryUi(host).show(profile.optString("id"), proof -> entryPin(profile, plan)); });
        Button open = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        open.setOnClickListener(view -> {
            String value = pin.getText().toString();
            // Needs exactly four digits. "123" or "12a4" keep the dialog open with an error.
            if (!value.matches("[0-9]{4}")) { pin.setError(t("Enter exactly four digits", "اكتب 4 أرقام فقط")); return; }
            dialog.dismiss(); openVerified(profile, plan, value);
        });
    }

    /**
     * pin is null for profiles without a PIN. On success, the host swaps to the now-active vault's
     * database and returns home.
     */
    void openVerified(JSONObject profile, PlanPolicy.Plan plan, String pin) {
        host.work.execute(() -> {
            try { ProfileAccess.select(host, profile, plan, parentToken, pin); host.runOnUiThread(() -> { host.replaceDatabase(Vault.activeId(host)); host.home(); }); }
            catch (Exception failure) { host.runOnUiThread(() -> { if ("profile_pin_required".equals(failure.getMessage())) entryPin(profile, plan); else host.info(t("rate_limited".equals(failure.getMessage()) ? "Try again in five minutes." : "invalid_pin".equals(failure.getMessage()) ? "Incorrect profile PIN." : "Could not switch profiles. Your data is kept.", "rate_limited".equals(failure.getMessage()) ? "حاول بعد خمس دقائق." : "invalid_pin".equals(failure.getMessage()) ? "الرقم السري للملف غير صحيح." : "تعذّر تبديل الملف. بياناتك محفوظة.")); }); }
        });
    }

    void options(JSONObject profile, PlanPolicy.Plan plan) {
        List<String> values = new ArrayList<>(); values.add(t("Open profile", "فتح الملف")); if (!profile.optBoolean("primary")) values.add(t("Delete profile", "حذف الملف"));
        // Index 0 is always "Open". "Delete" is offered only for non-primary profiles, so any
        // other choice means delete.
        new StudioDialog(host).setTitle(profile.optString("name")).setItems(values.toArray(new String[0]), (dialog, choice) -> { if (choice == 0) switchTo(profile, plan); else remove(profile); })
                .setNegativeButton(t("Cancel", "إلغاء"), null).show();
    }

    void remove(JSONObject profile) {
        // The active profile can't be deleted. A failed read aborts without a message.
        try { JSONObject active = ProfileAccess.selected(host); if (active != null && active.optString("id").equals(profile.optString("id"))) { host.info(t("Switch to the main profile before deleting this profile.", "ارجع للملف الأساسي قبل حذف الملف ده.")); return; } }
        catch (Exception ignored) { return; }
        // Builds the confirmation dialog without showing it. It runs either directly or, for a
        // kids profile without proof, from the verified instance's own remove call.
        Runnable delete = () -> new StudioDialog(host).setTitle(t("Delete profile?", "حذف الملف؟")).setMessage(profile.optString("name") + "\n" + t("This removes the profile and its saved viewing data. Your sources stay saved.", "هيتحذف الملف وبيانات مشاهدته. مصادر المشاهدة هتفضل محفوظة.")).setNegativeButton(t("Cancel", "إلغاء"), null).setPositiveButton(t("Delete profile", "حذف الملف"), (dialog, which) -> host.work.execute(() -> {
            try {
                String token = AccountVault.read(host).getString("token");
                // The parent token is sent only when this instance has one.
                JSONObject request = new JSONObject().put("id", profile.getString("id")); if (parentToken != null) request.put("parentToken", parentToken);
                JSONObject response = SourceSync.request(token, "profile_remove", request);
                // Holds the AccountVault class lock across the token check and the metadata
                // refresh. If the stored token changed, the result is dropped with no message.
                synchronized (AccountVault.class) { if (!token.equals(AccountVault.read(host).optString("token"))) return; ProfileAccess.refreshMetadata(host, token, response); }
                // show() reopens the list and goes through the kids gate again.
                host.runOnUiThread(() -> { if (!host.isFinishing()) show(); });
            } catch (Exception ignored) { host.runOnUiThread(() -> host.info(t("Could not delete profile. Try again.", "تعذّر حذف الملف. حاول تاني."))); }
        })).show();
        if (profile.optBoolean("kids") && parentToken == null) new ParentUi(host).verify(proof -> new ProfilesUi(host, proof.token).remove(profile)); else delete.run();
    }

    void create(boolean kids) {
        // Names are capped at 80 characters by the input filter.
        EditText input = new EditText(host); input.setSingleLine(true); input.setHint(t("Profile name", "اسم الملف")); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        AlertDialog dialog = new StudioDialog(host).setTitle(t(kids ? "Add child profile" : "Add family profile", kids ? "إضافة ملف طفل" : "إضافة ملف للأسرة")).setView(input).setPositiveButton(t("Create", "إنشاء"), null).setNegativeButton(t("Cancel", "إلغاء"), null).show();
        // The name is trimmed, and an all-space name is rejected. The dialog closes only for a
        // valid name, which load then saves with the current draft.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> { String name = input.getText().toString().trim(); if (name.isEmpty()) { input.setError(t("Enter a name", "اكتب اسم الملف")); return; } dialog.dismiss(); load(name); });
    }

    /**
     * Fetches the plan again, checks viewing sync, and refreshes profile metadata. Any failure is
     * silent and leaves the locked page as it is.
     */
    void refreshLocked() {
        host.work.execute(() -> {
            try {
                JSONObject store = AccountVault.read(host); String token = store.getString("token"); String cloudOwner = store.getJSONObject("account").getString("owner");
                JSONObject response = SourceSync.request(token, "home", new JSONObject());
                ViewingSync.check(host, token, cloudOwner);
                PlanPolicy.Plan plan = PlanPolicy.Plan.read(response.getJSONObject("plan"), cloudOwner); ProfileAccess.remember(plan); ProfileAccess.refreshMetadata(host, token, response);
                // Leaves only if the page is still "profile-locked" and ProfileAccess.locked now
                // reports false. This guards against the user having moved on while the request
                // ran.
                host.runOnUiThread(() -> { if (!host.isFinishing() && host.page.equals("profile-locked") && !ProfileAccess.locked(host)) { host.replaceDatabase(Vault.activeId(host)); host.home(); } });
            } catch (Exception ignored) {}
        });
    }

    void upgrade() {
        // Opens the pricing page in a browser through ACTION_VIEW.
        new StudioDialog(host).setTitle("Pro").setMessage(t("Your profile is kept. Activate Pro to open it again.", "ملفك محفوظ. فعّل Pro عشان تفتحه تاني.")).setPositiveButton(t("Pro details", "تفاصيل Pro"), (dialog, which) -> host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://player.example/#/?section=pricing")))).setNegativeButton(t("Close", "إغلاق"), null).show();
    }

    void locked() {
        // This page marker is what refreshLocked checks before leaving the page.
        host.page = "profile-locked"; host.shell(t("Profile locked · Pro", "الملف مقفول · Pro"), false);
        host.add(host.body, host.text(t("Your profile and viewing data are kept. Choose the main profile or activate Pro.", "ملفك وبيانات المشاهدة محفوظين. اختار الملف الأساسي أو فعّل Pro."), 18, MainActivity.TEXT));
        host.add(host.body, host.button(t("Choose profile", "اختيار ملف"), this::show));
        host.add(host.body, host.button(t("Pro details", "تفاصيل Pro"), this::upgrade));
        host.add(host.body, host.button(t("Check plan again", "إعادة التحقق من الباقة"), this::refreshLocked));
        // Runs one plan check right away, and the button below repeats it on demand.
        refreshLocked();
    }
}

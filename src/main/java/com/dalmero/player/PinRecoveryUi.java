/*
 * Builds a dialog that collects the account password, an optional authenticator code and a new
 * four-digit PIN typed twice, checks these locally, then asks the server to set the new PIN. The
 * request runs on host.work using the token and account read from AccountVault, and results come
 * back to the UI through runOnUiThread. On success the dialog closes and the caller's callback
 * receives a parental proof or null. On failure the form stays open, Save is enabled again and a
 * guidance message is shown.
 */
package com.dalmero.player;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The PIN recovery dialog: confirms the account (password and, if enabled, authenticator code)
 * and has the server set a new PIN.
 */
final class PinRecoveryUi {
    /**
     * Supplies view helpers, translation, the background executor and main-thread switching for
     * every step below.
     */
    final MainActivity host;

    PinRecoveryUi(MainActivity host) {
        this.host = host;
    }

    /**
     * Returns whichever of the two strings host.t picks, so each label and error message goes
     * through one language choice.
     */
    String translate(String english, String arabic) {
        return host.t(english, arabic);
    }

    /**
     * The reset form. After a successful save, {@code accepted} runs with a fresh whole-PIN proof
     * when {@code profile} is null, and with null otherwise.
     * Note: a Google-only account must first add a password on the website before this path works.
     */
    void show(String profile, ParentUi.Accepted accepted) {
        LinearLayout form = host.col();
        form.setPadding(host.dp(24), host.dp(8), host.dp(24), host.dp(12));
        host.add(form, host.text(translate("Confirm your account to set a new four-digit PIN. Kids restrictions stay saved.",
                "أكّد حسابك لتعيين رقم جديد من 4 أرقام. إعدادات الأطفال تفضل محفوظة."), 16, MainActivity.MUTED));
        EditText accountPassword = new EditText(host);
        accountPassword.setSingleLine(true);
        accountPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        accountPassword.setHint(translate("Account password", "كلمة مرور الحساب"));
        accountPassword.setContentDescription(accountPassword.getHint());
        host.add(form, accountPassword);
        EditText authCode = new EditText(host);
        authCode.setSingleLine(true);
        authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Caps the code at six digits; an empty code is allowed and is passed to recoverPin
        // unchanged.
        authCode.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
        authCode.setHint(translate("Authenticator code, if enabled", "رمز تطبيق المصادقة، لو مفعّل"));
        host.add(form, authCode);
        host.add(form, host.text(translate("New PIN", "الرقم الجديد"), 16, MainActivity.TEXT));
        PinEntry firstPin = new PinEntry(host, translate("New PIN", "الرقم الجديد"));
        host.add(form, firstPin);
        host.add(form, host.text(translate("Confirm PIN", "تأكيد الرقم"), 16, MainActivity.TEXT));
        PinEntry confirmation = new PinEntry(host, translate("Confirm PIN", "تأكيد الرقم"));
        host.add(form, confirmation);
        // Starts empty, then shows "Checking…" while the request runs and the failure text if it
        // fails.
        TextView error = host.text("", 14, MainActivity.MUTED);
        host.add(form, error);
        ScrollView dialogScroll = new ScrollView(host);
        dialogScroll.addView(form);
        AlertDialog dialog = new StudioDialog(host)
                .setTitle(translate("Reset PIN", "استعادة الرقم السري")).setView(dialogScroll)
                .setNegativeButton(translate("Cancel", "إلغاء"), null)
                .setPositiveButton(translate("Save", "حفظ"), null).show();
        // The button only exists after show(). Setting its listener directly means the dialog
        // closes only through the explicit dismiss() below, so a failed check leaves the form
        // open.
        Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        save.setOnClickListener(v -> {
            String pin = firstPin.getText().toString();
            String repeated = confirmation.getText().toString();
            String password = accountPassword.getText().toString();
            String code = authCode.getText().toString();
            // Checks run in order (PIN format, then match, then password) and the first failure
            // marks that field and stops; for example "12a4" fails here, while "1234" against
            // "1243" fails the match.
            if (!pin.matches("[0-9]{4}")) {
                firstPin.setError(translate("Enter exactly four digits", "اكتب 4 أرقام فقط"));
                return;
            }
            if (!pin.equals(repeated)) {
                confirmation.setError(translate("PINs do not match", "الرقمان غير متطابقين"));
                return;
            }
            if (password.isEmpty()) {
                accountPassword.setError(translate("Enter your account password", "اكتب كلمة مرور الحساب"));
                return;
            }
            // Values are already captured in locals, so the fields are cleared before the network
            // call; after a failure the user must type them again.
            accountPassword.setText("");
            authCode.setText("");
            firstPin.setText("");
            confirmation.setText("");
            // Blocks a second submission while the request is in flight; only the failure branch
            // enables it again.
            v.setEnabled(false);
            error.setText(translate("Checking…", "جارٍ التحقق…"));
            host.work.execute(() -> {
                try {
                    // A missing vault entry or key throws into the outer catch and ends in the
                    // generic failure message.
                    JSONObject vault = AccountVault.read(host);
                    JSONObject account = vault.getJSONObject("account");
                    String token = vault.getString("token");
                    String accountId = account.getString("owner");
                    JSONObject recovery = AccountClient.recoverPin(token, accountId, account.getString("email"),
                            password, code, profile, pin);
                    ViewingSync.check(host, token, accountId);
                    // A reply without ok set to true becomes a failure, so it takes the same error
                    // path as a network or parsing exception.
                    if (!recovery.optBoolean("ok")) throw new AccountClient.Failure("pin_recovery_failed");
                    ParentalProof proof = null;
                    // A whole-PIN proof is fetched only when no profile was given. It uses the new
                    // PIN, so it must come after recovery succeeded. The PIN is saved by then, so a
                    // failure here leaves the proof null and the action below asks for a retry.
                    if (profile == null) try { proof = ParentalProof.read(ParentUi.request(
                            token, "verify", new JSONObject().put("pin", pin))); } catch (Exception ignored) {}
                    // Effectively final copy of proof, so the UI lambda can capture it.
                    ParentalProof verified = proof;
                    host.runOnUiThread(() -> {
                        // The worker may finish after Cancel or after the activity started
                        // closing; then the callback is skipped.
                        if (!dialog.isShowing() || host.isFinishing()) return;
                        dialog.dismiss();
                        try {
                            accepted.run(verified);
                        } catch (Exception ignored) {
                            host.info(translate("PIN saved. Try the action again.", "اتحفظ الرقم. جرّب العملية مرة تانية."));
                        }
                    });
                } catch (Exception ignored) {
                    host.runOnUiThread(() -> {
                        // If the user already closed the dialog, the failure is dropped silently.
                        if (!dialog.isShowing()) return;
                        v.setEnabled(true);
                        error.setText(translate("Could not reset the PIN. Check your account password, authenticator code and connection. For a Google-only account, add a password from Sign-in and security on the website first.", "تعذّر تغيير الرقم. راجع كلمة مرور الحساب ورمز المصادقة والاتصال. لو حسابك بجوجل فقط، عيّن كلمة مرور من الدخول والأمان على الموقع الأول."));
                    });
                }
            });
        });
    }
}

/*
 * Asks for the parental PIN before an action and passes the server's ParentalProof to the caller.
 * verify() builds the dialog, then replaces the positive and neutral handlers after show(). The
 * positive handler checks the format locally, sends the PIN through request() on host.work, and
 * returns to the UI thread either to dismiss and run the callback, or to clear the field and show
 * an error chosen by the failure code. Forgot PIN hands the same callback to PinRecoveryUi.
 */
package com.dalmero.player;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;

/**
 * The parental PIN check that comes before kids-profile actions. A correct PIN gives a
 * ParentalProof; a wrong PIN or too many tries keeps the dialog open with its message.
 */
final class ParentUi {
    /**
     * The callback may throw; verify() catches that and shows a generic message instead of
     * crashing.
     */
    interface Accepted { void run(ParentalProof proof) throws Exception; }

    final MainActivity host;

    ParentUi(MainActivity host) { this.host = host; }

    /**
     * Every string passes through host.t with its English and Arabic texts.
     */
    String t(String en, String ar) { return host.t(en, ar); }

    /**
     * Each parental-PIN operation goes to the same RPC, named by operation and carrying payload; a
     * server error code arrives as an AccountClient.Failure.
     */
    static JSONObject request(String token, String operation, JSONObject payload) throws Exception {
        return AccountClient.rpc("avocado_parent_pin", new JSONObject()
                .put("device_token", token).put("operation", operation).put("payload", payload));
    }

    void verify(Accepted accepted) {
        PinEntry pin = new PinEntry(host, t("Parental PIN", "الرقم السري للأهل"));
        AlertDialog dialog = new StudioDialog(host).setTitle(t("Parental PIN", "الرقم السري للأهل")).setView(pin)
                .setNegativeButton(t("Cancel", "إلغاء"), null).setPositiveButton(t("Continue", "متابعة"), null)
                .setNeutralButton(t("Forgot PIN", "نسيت الرقم السري"), null).show();
        pin.input.requestFocus();
        // Forgot PIN closes this dialog first, then opens recovery with a null profile and the
        // same callback.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> { dialog.dismiss(); new PinRecoveryUi(host).show(null, accepted); });
        // Replaced after show(), so a wrong PIN leaves the dialog open with its message.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = pin.getText().toString();
            // Four digits are checked before any network call, so input such as 123 or 12a4 never
            // leaves the device.
            if (!value.matches("[0-9]{4}")) { pin.setError(t("Enter exactly four digits", "اكتب 4 أرقام فقط")); return; }
            // Disabling the button prevents a second request while one is in flight; only the
            // failure path enables it again.
            view.setEnabled(false);
            host.work.execute(() -> {
                try {
                    String token = AccountVault.read(host).getString("token");
                    // ParentalProof.read throws a Failure carrying the answer's reason when ok is
                    // false, so a rejected PIN reaches the same catch block as a transport error.
                    ParentalProof proof = ParentalProof.read(request(token, "verify", new JSONObject().put("pin", value)));
                    host.runOnUiThread(() -> {
                        // The dialog may have been closed, or the activity may be finishing, by
                        // the time the answer arrives; in that case the callback is not run.
                        if (!dialog.isShowing() || host.isFinishing()) return;
                        dialog.dismiss();
                        try { accepted.run(proof); }
                        catch (Exception failed) { host.info(t("Could not finish the action. Try again.", "تعذّر إكمال العملية. حاول تاني.")); }
                    });
                } catch (Exception failure) {
                    host.runOnUiThread(() -> {
                        if (!dialog.isShowing()) return;
                        view.setEnabled(true);
                        pin.setText("");
                        // A Failure's message is its code, so these comparisons map server codes
                        // to text; any other exception, such as an IOException, gets the
                        // connection message.
                        pin.setError("rate_limited".equals(failure.getMessage()) ? t("Try again in five minutes.", "حاول بعد خمس دقائق.")
                                : "invalid_pin".equals(failure.getMessage()) ? t("Incorrect PIN.", "الرقم السري غير صحيح.")
                                : "pin_not_set".equals(failure.getMessage()) ? t("No parental PIN yet. Choose Forgot PIN to set one.", "مفيش رقم سري للأهل لسه. اختار «نسيت الرقم السري» عشان تعيّنه.")
                                : t("Could not check the PIN. Check your connection.", "تعذّر التحقق من الرقم. راجع الاتصال."));
                    });
                }
            });
        });
    }
}

/*
 * Runs a phone-assisted source setup on a dialog. A "start" call returns a ticket. The ticket and
 * a locally made key go into a QR link, and a poller then asks the server with "read" for an
 * encrypted envelope. The envelope is decrypted into a Source and shown for confirmation before
 * connecting. Network calls run on host.work and UI changes run on the UI thread; show() must run
 * first because every later step reads window, status and ticket.
 */
package com.dalmero.player;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** TV-only QR onboarding. The transferred envelope is AES-GCM encrypted and
 *  bound to the ticket as additional authenticated data. */
final class TvSourceTransfer {
    /**
     * 5 × 60 × 1000 = 300000 ms, counted from when a valid ticket arrives, not from when the
     * dialog opens.
     */
    private static final long SESSION_MS = 5L * 60L * 1000L;
    /**
     * Unpadded, unwrapped, URL-safe Base64, used to decode both the envelope and the key.
     */
    private static final int BASE64 = Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;

    private final MainActivity host;
    /**
     * Sent as p_code with every request, while key only goes into the QR link and the decryption;
     * both are fixed for this instance's lifetime.
     */
    private final String proof = AccountClient.createToken();
    private final String key = AccountClient.createToken();
    /**
     * A single Runnable instance, so removeCallbacks in the dismiss listener cancels whichever
     * poll is pending.
     */
    private final Runnable nextPoll = this::poll;
    private AlertDialog window;
    private TextView status;
    private String ticket;
    private long deadline;

    TvSourceTransfer(MainActivity host) { this.host = host; }

    void show() {
        LinearLayout panel = host.col();
        panel.setPadding(host.dp(24), host.dp(8), host.dp(24), host.dp(8));
        status = host.text(host.t("Preparing the code…", "جارٍ تجهيز الرمز…"), 16, MainActivity.TEXT);
        host.add(panel, status);
        window = new StudioDialog(host).setTitle(host.t("Add using your phone", "أضف باستخدام الموبايل"))
                .setView(panel).setNegativeButton(host.t("Cancel", "إلغاء"), null).show();
        // Dismissing stops polling and sends a best-effort "close" unless the worker has shut
        // down; its failure is ignored.
        window.setOnDismissListener(d -> {
            host.ui.removeCallbacks(nextPoll);
            if (!host.work.isShutdown()) host.work.execute(() -> {
                try { request("close"); } catch (Exception ignored) {}
            });
        });

        // A failed or malformed start response still ends in an error state
        // shown in the dialog.
        host.work.execute(() -> {
            try {
                final String id = request("start").getString("ticket");
                host.runOnUiThread(() -> {
                    // If the dialog was closed while "start" ran, ticket stays null and no poll is
                    // scheduled.
                    if (!window.isShowing()) return;
                    try {
                        // Only 64 lowercase hex characters pass; anything else ends in the generic
                        // error text.
                        if (!id.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid ticket");
                        ticket = id;
                        // elapsedRealtime is monotonic, so changing the wall clock cannot stretch
                        // or cut the session.
                        deadline = SystemClock.elapsedRealtime() + SESSION_MS;
                        String url = "https://tv-setup.example/#/tv-source?code=" + ticket + "&key=" + key
                                + "&project=YOUR_PROJECT_REF";
                        AccountUi.addQr(host, panel, url, host.t("Scan to add a source", "امسح لإضافة مصدر"));
                        status.setText(host.t("Scan with your phone, then send your source.", "امسح الرمز بالموبايل، ثم ابعت مصدر المشاهدة."));
                        host.ui.postDelayed(nextPoll, 1500);
                    } catch (Exception e) {
                        startFailed(false);
                    }
                });
            } catch (Exception e) {
                // Only the server code "account_operation_unavailable" picks the unavailable text;
                // network and other errors get the retry text.
                boolean unavailable = e instanceof AccountClient.Failure
                        && "account_operation_unavailable".equals(((AccountClient.Failure) e).code);
                host.runOnUiThread(() -> startFailed(unavailable));
            }
        });
    }

    private JSONObject request(String op) throws Exception {
        return AccountClient.rpc("avocado_tv_source_transfer",
                new JSONObject().put("p_operation", op).put("p_code", proof));
    }

    private void poll() {
        if (!window.isShowing() || host.isFinishing() || host.isDestroyed()) return;
        if (SystemClock.elapsedRealtime() >= deadline) { expired(); return; }
        host.work.execute(() -> {
            try {
                JSONObject response = request("read");
                String envelope = response.optString("envelope", "");
                // ok=false ends the session at once. An empty envelope, or any thrown error in the
                // read, decrypt or parse steps, falls through to the retry below.
                if (!response.getBoolean("ok")) { host.runOnUiThread(this::expired); return; }
                if (!envelope.isEmpty()) {
                    Source s = open(envelope, ticket, key);
                    host.runOnUiThread(() -> confirm(s));
                    return;
                }
            } catch (Exception ignored) {}
            // Retries every 2.5 s while the dialog shows; the deadline check in poll ends the
            // loop.
            host.runOnUiThread(() -> { if (window.isShowing()) host.ui.postDelayed(nextPoll, 2500); });
        });
    }

    /**
     * Layout is a 12-byte GCM nonce followed by ciphertext with its 16-byte tag, so 29 bytes is
     * the shortest envelope with one byte of payload. Using the ticket as AAD makes doFinal throw
     * if the envelope was sealed for a different ticket.
     */
    static Source open(String encoded, String ticket, String key) throws Exception {
        byte[] all = Base64.decode(encoded, BASE64);
        if (all.length < 29 || all.length > 18750) throw new IllegalArgumentException("Invalid transfer");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(key, BASE64), "AES"),
                new GCMParameterSpec(128, Arrays.copyOf(all, 12)));
        cipher.updateAAD(ticket.getBytes(StandardCharsets.UTF_8));
        JSONObject j = new JSONObject(new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8));
        // Each decrypted source gets a fresh random id; name and server are required for both
        // types.
        String id = UUID.randomUUID().toString(), name = j.getString("name"), server = j.getString("server");
        switch (j.getString("type")) {
            case "m3u_url": return Source.playlist(server, false, id, name);
            case "xtream": return new Source(server, j.getString("username"), j.getString("password"), id, name);
            default: throw new IllegalArgumentException("Invalid source type");
        }
    }

    private void confirm(Source source) {
        if (!window.isShowing() || host.isFinishing() || host.isDestroyed()) return;
        // Dismissing fires the listener, so polling stops and "close" is sent before confirmation.
        window.dismiss();
        AlertDialog dialog = new StudioDialog(host).setTitle(host.t("Add this source?", "تضيف المصدر ده؟"))
                .setMessage(source.name).setPositiveButton(host.t("Add source", "إضافة المصدر"), null)
                .setNegativeButton(host.t("Cancel", "إلغاء"), null).show();
        // The click listener is attached after show(), when getButton returns the button; it
        // replaces the default auto-dismiss, so it dismisses itself.
        Button add = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        add.setOnClickListener(v -> {
            dialog.dismiss();
            Runnable connect = () -> host.connect(source, add);
            // Plain http sources first go through confirmHttp, which receives the connect step to
            // run.
            if (source.base.startsWith("http:")) host.confirmHttp(connect); else connect.run();
        });
    }

    private void startFailed(boolean unavailable) {
        if (!window.isShowing()) return;
        status.setText(unavailable
                ? host.t("Phone setup is not available on this service yet. You can add a source with the remote.", "الإضافة بالموبايل لسه غير متاحة على الخدمة دي. تقدر تضيف مصدر بالريموت.")
                : host.t("Could not create a code. Check your connection and try again.", "تعذّر إنشاء الرمز. اتأكد من الاتصال بالإنترنت وجرّب تاني."));
    }
    private void expired() { if (window.isShowing()) status.setText(host.t("The code has expired. Open a new code.", "انتهت صلاحية الرمز. افتح رمز جديد.")); }
}

/*
 * Links this TV to an online account and manages that link afterwards. show() reads the stored
 * vault state and chooses one of three paths: pairing when no token is saved, a source import
 * right after setup, or the linked-account dialog. Pairing makes a token and shows it as a QR
 * code. It then polls the account service on its own worker thread until the phone links the TV or
 * ten minutes pass. After the user confirms, it saves the account, binds the owner and imports
 * sources. Refresh and import fetch the account again and check that the owner has not changed
 * before recording the plan. Network work runs off the UI thread, and results come back through
 * runOnUiThread, where a finishing activity suppresses the messages.
 */
package com.dalmero.player;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Account screens for the host activity. Dialogs run on the UI thread, and network calls run on
 * host.work or a dedicated polling thread.
 */
final class AccountUi {
    final MainActivity host;
    /**
     * Set on every show(afterSetup) call and read later on the UI thread by importSources. A
     * second show call made before an import finishes changes which ending that import takes.
     */
    private boolean opening;

    AccountUi(MainActivity host) {
        this.host = host;
    }

    /**
     * Every user-facing string in this class goes through here, with the English and Arabic
     * wording passed together to host.t.
     */
    String t(String en, String ar) {
        return host.t(en, ar);
    }

    void show() {
        show(false);
    }

    /**
     * Routing depends on the stored state: no "token" key goes to pairing, a token with afterSetup
     * true goes to import, and anything else opens the linked dialog. An exception thrown while
     * reading the vault shows a message instead of opening any dialog.
     */
    void show(boolean afterSetup) {
        opening = afterSetup;
        try {
            JSONObject state = AccountVault.read(host);
            if (!state.has("token")) {
                pair();
            } else if (opening) {
                importSources(state);
            } else {
                showLinked(state);
            }
        } catch (Exception ignored) {
            host.info(t("Could not open your account. Your sources are kept.",
                    "تعذّر فتح الحساب. مصادرك محفوظة."));
        }
    }

    void showLinked(JSONObject state) {
        // When "account" is missing, the email line is empty but the dialog still opens.
        JSONObject account = state.optJSONObject("account");
        String email = account == null ? "" : account.optString("email");
        new StudioDialog(host)
                .setTitle(t("My account", "حسابي"))
                .setMessage(email + "\n"
                        + t("Refresh the plan to check Free or Pro. Your other devices stay connected.",
                        "حدّث الباقة للتحقق من Free أو Pro. الأجهزة التانية تفضل مرتبطة."))
                .setPositiveButton(t("Account options", "خيارات الحساب"), (d, w) ->
                        new StudioDialog(host).setTitle(t("My account", "حسابي"))
                                .setItems(new String[]{
                                        t("Refresh plan", "تحديث الباقة"),
                                        t("Sync sources · Pro", "مزامنة المصادر · Pro")
                                }, (dialog, which) -> {
                                    // Index 0 refreshes using the state captured when showLinked
                                    // ran, and any other index starts source sync.
                                    if (which == 0) refresh(state);
                                    else syncSources();
                                })
                                .show())
                .setNeutralButton(t("Unlink this TV", "فصل التلفزيون ده"), (d, w) ->
                        new StudioDialog(host)
                                .setTitle(t("Unlink this TV?", "تفصل التلفزيون ده؟"))
                                .setMessage(t("Your sources and viewing data stay on this device.",
                                        "المصادر وبيانات المشاهدة هتفضل على الجهاز."))
                                .setPositiveButton(t("Unlink", "فصل"), (a, b) -> {
                                    try {
                                        // If clearing throws, the error message is shown in place
                                        // of the success message.
                                        AccountVault.clear(host);
                                        host.info(t("TV unlinked", "اتلغى ربط التلفزيون"));
                                    } catch (Exception ignored) {
                                        host.info(t("Could not unlink. Try again.",
                                                "تعذّر الفصل. حاول تاني."));
                                    }
                                })
                                .setNegativeButton(t("Cancel", "إلغاء"), null)
                                .show())
                .setNegativeButton(t("Close", "إغلاق"), null)
                .show();
    }

    void syncSources() {
        new StudioDialog(host)
                .setTitle(t("Sync sources · Pro", "مزامنة المصادر · Pro"))
                .setMessage(t("Transfer sources between this TV and your private account? Your current source and viewing data stay in place. Different saved passwords are kept for you to review.",
                        "تنقل المصادر بين التلفزيون وحسابك الخاص؟ المصدر الحالي وبيانات المشاهدة هيفضلوا زي ما هم. لو كلمات السر مختلفة هنحتفظ بالموجود للمراجعة."))
                .setPositiveButton(t("Sync", "مزامنة"), (d, w) -> {
                    // The progress dialog is created on the UI thread before the background task
                    // starts, so both outcome branches can dismiss it.
                    AlertDialog progress = new StudioDialog(host)
                            .setMessage(t("Syncing sources…", "جارٍ مزامنة المصادر…"))
                            .show();
                    host.work.execute(() -> {
                        try {
                            // Viewing sync runs only after source sync returns. If either call
                            // throws, the catch branch reports failure and none of the result
                            // counts are shown.
                            SourceSync.Result result = SourceSync.run(host);
                            ViewingSync.full(host);
                            host.runOnUiThread(() -> {
                                progress.dismiss();
                                // The progress dialog closes even while the activity is finishing;
                                // only the message is skipped.
                                if (host.isFinishing()) return;
                                // For example, with added 3, conflicts 0 and files 2, the message
                                // reads "Sources synced. Added: 3" followed by the local M3U line,
                                // with no conflicts line.
                                host.info(t("Sources synced. Added: ", "اتزامنت المصادر. المضاف: ")
                                        + result.added
                                        + (result.conflicts > 0 ? "\n" + t("Different passwords kept unchanged: ",
                                        "كلمات سر مختلفة محفوظة بدون تغيير: ") + result.conflicts : "")
                                        + (result.files > 0 ? "\n" + t("Local M3U files must be selected on this device.",
                                        "ملفات M3U المحلية لازم تتحدد على الجهاز ده.") : ""));
                            });
                        } catch (Exception failure) {
                            host.runOnUiThread(() -> {
                                progress.dismiss();
                                if (host.isFinishing()) return;
                                // Only an AccountClient.Failure whose code is "pro_required" gets
                                // the Pro message. Other Failure codes and all other exceptions
                                // get the generic retry text.
                                boolean plan = failure instanceof AccountClient.Failure
                                        && ((AccountClient.Failure) failure).code.equals("pro_required");
                                host.info(plan
                                        ? t("Source sync needs an active Pro account.",
                                        "مزامنة المصادر محتاجة حساب Pro نشط.")
                                        : t("Sync did not finish. Your current sources are kept; try again.",
                                        "المزامنة ماكملتش. مصادرك الحالية محفوظة؛ حاول تاني."));
                            });
                        }
                    });
                })
                .setNegativeButton(t("Cancel", "إلغاء"), null)
                .show();
    }

    /**
     * Runs on host.work. It fetches the account with the stored token and checks the owner, then
     * remembers the plan and refreshes the vault before reporting. Any exception, including a
     * missing "account" key or a changed owner, ends in the same "could not verify" message.
     */
    void refresh(JSONObject state) {
        AlertDialog checking = new StudioDialog(host)
                .setMessage(t("Checking account…", "جارٍ التحقق من الحساب…"))
                .show();
        host.work.execute(() -> {
            try {
                String token = state.getString("token");
                JSONObject live = AccountClient.account(token);
                String owner = live.getJSONObject("account").getString("owner");
                // A different owner aborts the refresh before the plan or vault is touched.
                if (!owner.equals(state.getJSONObject("account").getString("owner")))
                    throw new Exception("Account changed");
                PlanPolicy.Plan plan = PlanPolicy.Plan.read(live.getJSONObject("plan"), owner);
                ProfileAccess.remember(plan);
                AccountVault.refresh(host, token, live);
                host.runOnUiThread(() -> {
                    checking.dismiss();
                    if (host.isFinishing()) return;
                    host.info(t("Current plan: ", "الباقة الحالية: ")
                            + (plan.pro(0L) ? "Pro" : "Free"));
                });
            } catch (Exception ignored) {
                host.runOnUiThread(() -> {
                    checking.dismiss();
                    if (!host.isFinishing()) host.info(t("Could not verify your account. Your local viewing is available.",
                            "تعذّر التحقق من الحساب. المشاهدة المحلية متاحة."));
                });
            }
        });
    }

    /**
     * Each call creates a fresh token. If the QR code cannot be built, the method returns before
     * any dialog or worker exists.
     */
    void pair() {
        String token = AccountClient.createToken();
        // elapsedRealtime is monotonic, so changes to the wall clock do not affect the limit; 10 *
        // 60_000L gives a 600000 ms window.
        long deadline = SystemClock.elapsedRealtime() + 10 * 60_000L;
        LinearLayout panel = host.col();
        panel.setPadding(host.dp(24), host.dp(8), host.dp(24), host.dp(8));
        host.add(panel, host.text(t("Scan with your phone and link this TV. Then confirm the account here.",
                "امسح الرمز بالموبايل واربط التلفزيون، ثم أكّد الحساب هنا."), 16, MainActivity.TEXT));
        try {
            addQr(host, panel, AccountClient.pairingURL(token), t("Scan to link this TV", "امسح لربط التلفزيون"));
        } catch (Exception ignored) {
            host.info(t("Could not create link. Try again.", "تعذّر إنشاء الربط. حاول تاني."));
            return;
        }
        TextView status = host.text(t("Waiting for the link…", "في انتظار الربط…"), 14, MainActivity.MUTED);
        host.add(panel, status);
        AlertDialog dialog = new StudioDialog(host)
                .setTitle(t("Link TV", "ربط التلفزيون"))
                .setView(panel)
                .setPositiveButton(t("Check now", "تحقّق الآن"), null)
                .setNegativeButton(t("Cancel", "إلغاء"), null)
                .show();
        // A dedicated thread for this pairing dialog, shut down when the dialog is dismissed.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // A one-element final array lets the button and dismiss listeners refer to the runnable,
        // which lambdas could not do with a reassigned local.
        Runnable[] poll = new Runnable[1];
        // Polls the account service until the phone links this TV or the code expires.
        poll[0] = new Runnable() {
            // Blocks overlapping requests. It is set before each request and cleared only on the
            // failure path; on success the dialog closes, so it does not need resetting.
            private boolean running;

            @Override
            public void run() {
                // Drops any queued delayed poll so a manual "Check now" does not leave a second
                // run scheduled.
                host.ui.removeCallbacks(this);
                // A manual press while a request is in flight does nothing.
                if (!dialog.isShowing() || host.isFinishing() || host.isDestroyed() || running) return;
                if (SystemClock.elapsedRealtime() > deadline) {
                    dialog.dismiss();
                    host.info(t("Code expired. Open a new code.", "انتهت صلاحية الرمز. افتح رمز جديد."));
                    return;
                }
                running = true;
                worker.execute(() -> {
                    try {
                        JSONObject live = AccountClient.account(token);
                        JSONObject account = live.getJSONObject("account");
                        // The parsed plan is discarded here. If parsing throws, the attempt takes
                        // the failure path and polling continues.
                        PlanPolicy.Plan.read(live.getJSONObject("plan"), account.getString("owner"));
                        host.runOnUiThread(() -> {
                            // The user may have cancelled while the request was running; in that
                            // case the result is ignored.
                            if (!dialog.isShowing() || host.isFinishing()) return;
                            dialog.dismiss();
                            confirmPairing(token, live, account);
                        });
                    } catch (Exception failure) {
                        host.runOnUiThread(() -> {
                            if (!dialog.isShowing() || host.isFinishing()) return;
                            running = false;
                            // "account_not_linked" keeps the waiting text, and any other failure
                            // shows the connectivity hint. Both cases reschedule a poll.
                            boolean pending = failure instanceof AccountClient.Failure
                                    && "account_not_linked".equals(((AccountClient.Failure) failure).code);
                            status.setText(pending
                                    ? t("Waiting for the link…", "في انتظار الربط…")
                                    : t("Can't reach the linking service. Check this TV's internet connection, then try again.",
                                    "التلفزيون مش قادر يوصل لخدمة الربط. تأكّد من اتصال الجهاز بالإنترنت ثم جرّب تاني."));
                            // Inside this lambda, this refers to the anonymous Runnable, so the
                            // same poll runs again after 4000 ms.
                            host.ui.postDelayed(this, 4000);
                        });
                    }
                });
            }
        };
        // The listener is attached after show() so that pressing the button runs a poll without
        // the default auto-dismiss of an AlertDialog button.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> poll[0].run());
        // Runs for cancel, expiry and success alike: it removes queued polls and interrupts the
        // worker.
        dialog.setOnDismissListener(d -> {
            host.ui.removeCallbacks(poll[0]);
            worker.shutdownNow();
        });
        // The first automatic check runs 1.5 s after the dialog appears.
        host.ui.postDelayed(poll[0], 1500);
    }

    private void confirmPairing(String token, JSONObject live, JSONObject account) {
        new StudioDialog(host)
                .setTitle(t("Confirm account", "تأكيد الحساب"))
                .setMessage(account.optString("email") + "\n"
                        + t("Confirm to import your saved sources to this TV.",
                        "أكّد عشان تستورد مصادرك المحفوظة للتلفزيون."))
                .setPositiveButton(t("Confirm", "تأكيد"), (d, w) -> {
                    try {
                        // put adds the token to the same live object that importSources receives,
                        // which is why linked.getString("token") succeeds there. If any step here
                        // throws, the steps after it are skipped.
                        AccountVault.write(host, live.put("token", token));
                        ProfileAccess.bindFirstOwner(host, account.getString("owner"));
                        host.replaceDatabase(Vault.activeId(host));
                        importSources(live);
                    } catch (Exception ignored) {
                        host.info(t("Could not save the link", "تعذّر حفظ الربط"));
                    }
                })
                .setNegativeButton(t("Cancel", "إلغاء"), null)
                .show();
    }

    /**
     * Runs on host.work. A changed owner throws Failure("account_changed"), and that or any other
     * exception marks the import as failed. Viewing sync runs only when the plan is Pro.
     */
    void importSources(JSONObject linked) {
        AlertDialog progress = new StudioDialog(host)
                .setMessage(t("Importing your sources…", "جارٍ استيراد مصادرك…"))
                .show();
        host.work.execute(() -> {
            boolean succeeded = true;
            try {
                JSONObject live = AccountClient.account(linked.getString("token"));
                String owner = linked.getJSONObject("account").getString("owner");
                if (!owner.equals(live.getJSONObject("account").getString("owner")))
                    throw new AccountClient.Failure("account_changed");
                PlanPolicy.Plan plan = PlanPolicy.Plan.read(live.getJSONObject("plan"), owner);
                ProfileAccess.remember(plan);
                SourceSync.initialImport(host, plan.pro(0L));
                if (plan.pro(0L)) ViewingSync.full(host);
            } catch (Exception ignored) {
                succeeded = false;
            }
            // The lambda needs an effectively final copy because succeeded is reassigned.
            boolean imported = succeeded;
            host.runOnUiThread(() -> {
                if (host.isFinishing() || host.isDestroyed()) return;
                boolean wasShowing = progress.isShowing();
                progress.dismiss();
                // If the progress dialog was no longer showing, no message or navigation follows.
                if (!wasShowing) return;
                if (imported) {
                    // The message is shown only when not opening after setup and a current source
                    // exists. In every other case the imported sources are opened.
                    if (!opening && host.source != null) {
                        host.info(t("TV linked. Your sources are available in Viewing sources.",
                                "اتربط التلفزيون. تقدر تلاقي مصادرك تحت «مصادر المشاهدة»."));
                    } else {
                        host.openImportedSources();
                    }
                } else {
                    host.info(t("TV linked. Could not import your sources. Try again from the start screen.",
                            "اتربط التلفزيون، لكن استيراد المصادر ماكملش. جرّب تاني من شاشة البداية."));
                }
            });
        });
    }

    /**
     * Encodes url into a 360×360 module matrix and maps each cell to a black or white pixel in
     * row-major order; for example, x=5, y=2 lands at index 2*360+5 = 725. The bitmap is shown
     * centred at 200dp square. Encoding errors propagate to the caller, which pair() catches.
     */
    static void addQr(MainActivity host, LinearLayout panel, String url, String label) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 360, 360);
        int[] pixels = new int[360 * 360];
        for (int y = 0; y < 360; y++)
            for (int x = 0; x < 360; x++)
                pixels[y * 360 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        ImageView image = new ImageView(host);
        image.setImageBitmap(Bitmap.createBitmap(pixels, 360, 360, Bitmap.Config.ARGB_8888));
        image.setContentDescription(label);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(host.dp(200), host.dp(200));
        p.gravity = Gravity.CENTER_HORIZONTAL;
        panel.addView(image, p);
    }
}

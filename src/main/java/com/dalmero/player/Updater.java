/*
 * Checks an HTTPS JSON feed for a newer build of this package, then downloads, verifies and hands
 * the APK to the system installer. check runs the feed request on a background thread and, if a
 * newer version is offered, either prompts the user or sends them to the prompt through download.
 * download streams the APK into the cache while hashing it, compares its package, version code and
 * signers with the installed app, then either installs it or saves the pending hash and version
 * for resumeInstall. The static flags stop a second check, download or resume from starting while
 * one is running.
 */
package com.dalmero.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class Updater {
    /**
     * Written on worker threads and read on the UI thread, so they are volatile; checking and
     * downloading each block a new check, and downloading also blocks a second download.
     */
    static volatile boolean checking = false, downloading = false, resuming = false;
    static volatile int available = 0;
    /**
     * Zero means no automatic check has run yet in this process, so the first call to
     * checkAutomatic always goes through.
     */
    static long lastAutomatic = 0;
    /**
     * A single thread, so re-hashing runs for resumeInstall never overlap.
     */
    static final ExecutorService installerWork = Executors.newSingleThreadExecutor();

    static void message(Activity activity, String text) {
        // Shows nothing once the activity is finishing or destroyed, since a dialog cannot attach
        // to a window that is going away.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new StudioDialog(activity).setMessage(text).setPositiveButton(StudioUi.arabic(activity) ? "موافق" : "OK", null).show();
    }
    static void check(Activity activity, boolean ar) { check(activity, ar, false); }
    static final String PRODUCTION_UPDATE_FEED = "https://updates.example/latest.json";

    static String currentFeed() {
        return PRODUCTION_UPDATE_FEED;
    }
    static boolean matchesPackage(JSONObject j, String currentPackage) {
        String expected = j.optString("packageName", "");
        // With no packageName in the feed, only packages without the .preview suffix match; for
        // example com.a.preview is rejected while com.a is accepted.
        return expected.isEmpty() ? !currentPackage.endsWith(".preview") : expected.equals(currentPackage);
    }

    static void checkAutomatic(Activity activity, boolean ar) {
        long now = SystemClock.elapsedRealtime();
        // Throttles automatic checks to one per 6 × 60 × 60 × 1000 = 21,600,000 ms of elapsed
        // realtime, a clock that also keeps counting during deep sleep.
        if (lastAutomatic != 0 && now - lastAutomatic < 6L * 60L * 60L * 1000L) return;
        lastAutomatic = now;
        check(activity, ar, true);
    }
    static String checkFailure(Exception error, boolean ar) {
        // Only DNS, timeout and refused-connection errors get the connectivity message; parse
        // errors and the IOExceptions thrown by validation get the generic one.
        if (error instanceof UnknownHostException || error instanceof SocketTimeoutException || error instanceof ConnectException) {
            return ar ? "تعذّر الاتصال بخدمة التحديث. تأكّد من الإنترنت وحاول تاني." : "Could not reach the update service. Check your connection and try again.";
        }
        return ar ? "خدمة التحديث غير متاحة مؤقتًا. حاول تاني بعد شوية." : "The update service is temporarily unavailable. Try again shortly.";
    }

    static void check(Activity activity, boolean ar, boolean auto) {
        if (checking || downloading) return;
        checking = true;
        final String feedUrl = currentFeed();
        // Automatic checks show no progress dialog, so every later dismiss is guarded by a null
        // check.
        ProgressDialog wait = auto ? null : ProgressDialog.show(activity, "", ar ? "جارٍ البحث عن تحديث…" : "Checking for updates…", true, false);
        new Thread(() -> {
            try {
                // A non-HTTPS feed is raised as an IOException, so it reaches the catch and
                // produces the generic failure message.
                if(!feedUrl.startsWith("https://")) throw new IOException();
                JSONObject j = new JSONObject(Api.get(feedUrl));
                // Reject manifests that belong to any other package, so a
                // `.preview` build is not offered production APKs and vice versa.
                if (!matchesPackage(j, activity.getPackageName())) {
                    activity.runOnUiThread(() -> {
                        if(wait!=null) wait.dismiss();
                        if (!auto) message(activity, ar ? "النسخة المثبّتة ما لهاش تحديث على القناة دي. نزّل النسخة المناسبة من موقع IPTV Avocado." : "This installation has no update on this channel. Download its matching build from IPTV Avocado.");
                    });
                    return;
                }
                int code = j.getInt("versionCode");
                // Version codes up to this build's are reported as up to date. In automatic mode no
                // dialog is shown.
                if(code <= BuildConfig.VERSION_CODE){
                    activity.runOnUiThread(() -> {
                        if(wait!=null) wait.dismiss();
                        if (!auto && !activity.isFinishing()) message(activity, ar ? "أنت على أحدث إصدار." : "You are up to date.");
                    });
                    return;
                }
                final String url = j.getString("apkUrl"), hash = j.getString("sha256");
                // The URL and hash are checked before anything is offered, so download always gets
                // an HTTPS start URL and a 64-digit hex hash.
                if(!url.startsWith("https://") || !hash.matches("[a-fA-F0-9]{64}")) throw new IOException();
                available = code;
                activity.runOnUiThread(() -> {
                    if(wait!=null) wait.dismiss();
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if(auto) {
                        // In automatic mode a MainActivity on its login page is sent to
                        // offerUpdate. Otherwise a toast appears only when the window has focus
                        // and, for MainActivity, only on the home page.
                        if(activity instanceof MainActivity main && main.page.equals("login")) main.offerUpdate();
                        else if(activity.hasWindowFocus() && (!(activity instanceof MainActivity main) || main.page.equals("home"))) Toast.makeText(activity, ar ? "تحديث جديد متاح — افتح تحديث التطبيق في الإعدادات" : "Update available — open App update in Settings", Toast.LENGTH_LONG).show();
                    } else {
                        // The version code taken here is passed on to download, which rejects any
                        // APK whose own version code differs from it.
                        new StudioDialog(activity)
                            .setTitle(ar ? "تحديث جديد متاح" : "Update available")
                            .setMessage((ar ? "الإصدار " : "Version ") + j.optString("versionName", String.valueOf(code)) + "\n\n" + j.optString(ar ? "notesAr" : "notesEn", ""))
                            .setPositiveButton(ar ? "تنزيل وتثبيت" : "Download and install", (x,y)->download(activity,url,hash,code,ar))
                            .setNegativeButton(ar ? "لاحقًا" : "Later", null).show();
                    }
                });
            } catch(Exception e) {
                activity.runOnUiThread(() -> {
                    if(wait!=null) wait.dismiss();
                    // Automatic checks fail silently. The finally below clears checking on every
                    // path, including the early returns.
                    if (!auto && !activity.isFinishing()) message(activity, checkFailure(e, ar));
                });
            } finally { checking = false; }
        }).start();
    }

    static void download(Activity activity, String url, String expectedHash, int expectedCode, boolean ar) {
        // Returns without resetting anything, because downloading is only set after this guard.
        if (downloading || activity.isFinishing()) return;
        downloading = true;
        ProgressDialog wait = ProgressDialog.show(activity, "", ar ? "جارٍ تنزيل التحديث…" : "Downloading update…", true, false);
        new Thread(() -> {
            // Every download uses the same path, so it overwrites the previous one, and
            // resumeInstall looks for the file there.
            File out = new File(activity.getCacheDir(), "updates/update.apk");
            try {
                out.getParentFile().mkdirs();
                // Follow redirects manually, validating each hop, and bound the download size.
                java.net.HttpURLConnection connection = null;
                String nextUrl = url;
                // Allows at most six requests in total. If the last one is still a redirect,
                // connection has been set to null and the check below throws.
                for (int redirects = 0; redirects < 6; redirects++) {
                    connection = (java.net.HttpURLConnection) new java.net.URL(nextUrl).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    connection.setInstanceFollowRedirects(false);
                    int status = connection.getResponseCode();
                    // Any status outside 300–399 ends the loop, leaving connection open for the
                    // 200 check that follows.
                    if (status < 300 || status >= 400) break;
                    String location = connection.getHeaderField("Location");
                    // Resolves a relative Location header against the URL of the current hop.
                    nextUrl = new java.net.URL(new java.net.URL(nextUrl), location).toString();
                    connection.disconnect();
                    // Each redirect target must be HTTPS before it is followed.
                    if (!nextUrl.startsWith("https://")) throw new IOException();
                    connection = null;
                }
                if (connection == null || connection.getResponseCode() != 200) throw new IOException();

                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Hashes the bytes while writing them, so the file never has to be read back to
                // verify it.
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(out)) {
                    byte[] buffer = new byte[16384];
                    long total = 0;
                    for (int read; (read = input.read(buffer)) != -1;) {
                        total += read;
                        // Stops once the body passes 150 × 1024 × 1024 = 157,286,400 bytes.
                        if (total > 150L * 1024L * 1024L) throw new IOException();
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                    }
                } finally { connection.disconnect(); }

                StringBuilder actualHash = new StringBuilder();
                // Each byte becomes two lowercase hex digits, giving 64 characters. The comparison
                // ignores case because the feed may use uppercase hex.
                for (byte b : digest.digest()) actualHash.append(String.format("%02x", b));
                if (!actualHash.toString().equalsIgnoreCase(expectedHash)) throw new IOException();

                PackageManager packages = activity.getPackageManager();
                // API 28 and later report signers through signingInfo; older releases use the
                // signatures array.
                int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
                PackageInfo apk = packages.getPackageArchiveInfo(out.getPath(), flags), current = packages.getPackageInfo(activity.getPackageName(), flags);
                // The archive must carry this app's package name and exactly the version code
                // offered by the feed.
                if (apk == null || !activity.getPackageName().equals(apk.packageName) || (Build.VERSION.SDK_INT >= 28 ? apk.getLongVersionCode() : apk.versionCode) != expectedCode) throw new IOException();
                Signature[] newSignatures = Build.VERSION.SDK_INT >= 28 ? apk.signingInfo.getApkContentsSigners() : apk.signatures;
                Signature[] installedSignatures = Build.VERSION.SDK_INT >= 28 ? current.signingInfo.getApkContentsSigners() : current.signatures;
                // Signers must match the installed app in number and, position by position, in
                // value.
                if (newSignatures == null || installedSignatures == null || newSignatures.length != installedSignatures.length) throw new IOException();
                for (int i = 0; i < newSignatures.length; i++) if (!newSignatures[i].equals(installedSignatures[i])) throw new IOException();

                activity.runOnUiThread(() -> {
                    wait.dismiss();
                    downloading = false;
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // Saves the hash and version so resumeInstall can verify the same file again
                    // once install permission is granted.
                    activity.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putString("pendingHash", expectedHash).putInt("pendingVersion", expectedCode).apply();
                    // On API 26 and later, installing requires the unknown-sources permission for
                    // this app; without it the user is sent to that setting first.
                    if (Build.VERSION.SDK_INT >= 26 && !packages.canRequestPackageInstalls()) {
                        new StudioDialog(activity).setMessage(ar ? "اسمح للتطبيق بتثبيت التحديثات، ثم ارجع للتطبيق لاستكمال التثبيت." : "Allow this app to install updates, then return to continue installation.")
                            .setPositiveButton(ar ? "فتح الإعدادات" : "Open settings", (x,y)->openPermission(activity, ar)).show();
                    } else install(activity, out, ar);
                });
            } catch(Exception e) {
                // Any failure in fetching, hashing or checking signers clears the flag and deletes
                // the partial or rejected file.
                downloading = false;
                out.delete();
                activity.runOnUiThread(() -> { wait.dismiss(); message(activity, ar ? "فشل تنزيل التحديث أو التحقق من توقيعه. حاول مرة أخرى." : "Download or signature verification failed. Try again."); });
            }
        }).start(); }
    static void openPermission(Activity activity, boolean ar) {
        // Opens the per-app unknown-sources screen. If no activity can handle it, startActivity
        // throws and the user is told where to look instead.
        try { activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); }
        catch(Exception e) { message(activity, ar ? "افتح إعدادات الجهاز واسمح للتطبيق بتثبيت التطبيقات غير المعروفة." : "Allow this app under the device settings for installing unknown apps."); }
    }
    static void install(Activity activity, File out, boolean ar) {
        // Clears the pending entries before launching the installer, so resumeInstall will not
        // open it a second time.
        try { activity.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().remove("pendingHash").remove("pendingVersion").apply();
            // The authority is the package name plus .files, which must match a FileProvider
            // declared for this app that covers the cache updates folder.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", out);
            // The read grant lets the installer open the content URI even though the file sits in
            // private cache.
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); }
        catch(Exception e) { message(activity, ar ? "تعذّر فتح مثبّت التحديث. حاول مرة أخرى من الإعدادات." : "Could not open the installer. Try again from Settings."); }
    }

    // When Android returns control after the user grants install permission, hash
    // the trusted local APK again before showing the normal installer.
    static void resumeInstall(Activity activity, boolean ar) {
        // While permission is still missing, returns early and keeps the pending entries for a
        // later resume.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) return;
        var preferences = activity.getSharedPreferences("updates", Context.MODE_PRIVATE);
        String expectedHash = preferences.getString("pendingHash", "");
        int expectedCode = preferences.getInt("pendingVersion", 0);
        File out = new File(activity.getCacheDir(), "updates/update.apk");
        // The entries are removed before validation, so each pending install is attempted at most
        // once.
        preferences.edit().remove("pendingHash").remove("pendingVersion").apply();
        // Bad or missing pending data ends the resume; a default code of 0 fails the version test.
        if (expectedCode <= BuildConfig.VERSION_CODE || !expectedHash.matches("[a-fA-F0-9]{64}") || !out.isFile()) return;
        if (resuming) return;
        resuming = true;
        installerWork.execute(() -> {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = new FileInputStream(out)) {
                    byte[] buffer = new byte[16384];
                    for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
                }
                StringBuilder actual = new StringBuilder();
                for (byte byteValue : digest.digest()) actual.append(String.format("%02x", byteValue));
                // A matching hash leads to the installer on the UI thread. A mismatch or a read
                // error deletes the file, and resuming is always cleared afterwards.
                if (actual.toString().equalsIgnoreCase(expectedHash)) activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) install(activity, out, ar); });
                else out.delete();
            } catch (Exception ignored) { out.delete(); }
            finally { resuming = false; }
        });
    }
}

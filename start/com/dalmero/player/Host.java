package com.dalmero.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.dalmero.stubs.DeviceKeyStore;
import com.dalmero.stubs.Tls;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSigningInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out, for the start and the tests alike: the device (a
 * phone or a TV), the device key store, the manifest's androidx.startup provider (so WorkManager
 * is initialised), the installed build's signers (see also HostPackageManager), launching the
 * activities the app starts, and a user's view of the screen: finding views by their text,
 * tapping, typing, the texts shown and a screenshot.
 */
public final class Host {
    public ActivityController<MainActivity> main;
    public Activity top;

    public static Host start(boolean tv) {
        RuntimeEnvironment.setQualifiers(tv ? "w960dp-h540dp-land-television-xhdpi" : "w411dp-h891dp-port-xxhdpi");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.software.leanback", tv);
        // A TV has no touch screen, so its windows start out of touch mode and the remote's keys move focus.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(!tv);
        DeviceKeyStore.install();
        signInstalledApp();
        DeviceMedia.install();
        Robolectric.setupContentProvider(InitializationProvider.class,
                RuntimeEnvironment.getApplication().getPackageName() + ".androidx-startup");
        Host host = new Host();
        host.main = Robolectric.buildActivity(MainActivity.class).setup();
        host.top = host.main.get();
        host.idle(300);
        return host;
    }

    /**
     * The installed build's signers, as the device's package manager knows them: the release key,
     * which stubs/stubs.p12 stands for (it also signed the update stand-in's archive).
     */
    private static void signInstalledApp() {
        try {
            Signature[] signers = {new Signature(Tls.keys().getCertificate("stubs").getEncoded())};
            PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
            installed.signatures = signers;
            installed.signingInfo = new SigningInfo();
            ((ShadowSigningInfo) Shadow.extract(installed.signingInfo)).setSignatures(signers);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper run for the given time while the app's worker threads do their work. */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            launchStarted();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }

    /** Waits (up to 20 s) until a view shows the text. */
    public View await(String text) {
        for (int i = 0; i < 400; i++) {
            View found = find(text);
            if (found != null) return found;
            idle(50);
        }
        throw new AssertionError("Not shown: " + text + "\n" + texts());
    }

    /** Every intent the app started, in order: the player, the document picker, the installer. */
    public final List<Intent> started = new ArrayList<>();
    ActivityController<? extends Activity> player;
    Intent playerIntent;

    // An activity of the app that the app started (the player) is created as Android would, over
    // the main one; when it finishes, its result goes back to the main activity.
    void launchStarted() {
        for (Intent next; (next = shadowOf(top).getNextStartedActivity()) != null; ) {
            started.add(next);
            if (next.getComponent() == null || player != null) continue;
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                main.pause();
                player = Robolectric.buildActivity(type, next).setup();
                playerIntent = next;
                main.stop();
                top = player.get();
            } catch (ClassNotFoundException unknown) {
                throw new AssertionError(unknown);
            }
        }
        if (player != null && player.get().isFinishing()) {
            Activity done = player.get();
            player.pause();
            top = main.get();
            shadowOf(top).receiveResult(playerIntent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            main.restart().resume();
            player.stop().destroy();
            player = null;
        }
    }

    /** The Back key on the top window. */
    public void back() {
        key(android.view.KeyEvent.KEYCODE_BACK);
    }

    /** Answers the document picker with a file, as a picker app with a content provider would. */
    public void pick(File file) throws Exception {
        android.net.Uri uri = android.net.Uri.parse("content://com.android.externalstorage.documents/document/" + file.getName());
        shadowOf(top.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try { return new java.io.FileInputStream(file); } catch (java.io.FileNotFoundException e) { throw new IllegalStateException(e); }
        });
        Intent request = lastStarted(Intent.ACTION_OPEN_DOCUMENT);
        if (request == null) throw new AssertionError("No document picker was opened");
        shadowOf(top).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle(200);
    }

    /**
     * Answers the install-unknown-apps screen the app opened as a device would when the user allows
     * it and returns; gives the installer intent the app then starts (null after 5 s without one).
     */
    public Intent allowInstalls() {
        if (lastStarted(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) == null)
            throw new AssertionError("No install-unknown-apps screen was opened");
        shadowOf(top.getPackageManager()).setCanRequestPackageInstalls(true);
        main.pause().stop().restart().resume();
        Intent installer = null;
        for (int i = 0; i < 100 && (installer = lastStarted(Intent.ACTION_VIEW)) == null; i++) idle(50);
        return installer;
    }

    /** The last intent the app started with the action, or null. */
    public Intent lastStarted(String action) {
        Intent last = null;
        for (Intent intent : started) if (action.equals(intent.getAction())) last = intent;
        return last;
    }

    List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(top.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    /** The view showing the text, top window first; a control that is tapped itself wins over a caption. */
    public View find(String text) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), text, true);
            if (found == null) found = find(roots.get(i), text, false);
            if (found != null) return found;
        }
        return null;
    }

    static View find(View view, String text, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, clickable);
                if (found != null) return found;
            }
        if (clickable && !view.isClickable()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint()))) return view;
        if (view.getContentDescription() != null && text.equals(view.getContentDescription().toString())) return view;
        return null;
    }

    public void tap(String text) {
        View view = await(text), item = listItem(view);
        // A list item is tapped through its list; a caption of a row through the row.
        if (item != null) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
        } else {
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            view.performClick();
        }
        idle(200);
    }

    public void longPress(String text) {
        View view = await(text), item = listItem(view);
        android.widget.AdapterView<?> list = item == null ? null : (android.widget.AdapterView<?>) item.getParent();
        // A list item is long-pressed through its list, as tap does.
        if (list != null && list.getOnItemLongClickListener() != null) {
            int position = list.getPositionForView(item);
            list.getOnItemLongClickListener().onItemLongClick(list, item, position, list.getItemIdAtPosition(position));
        } else {
            while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            view.performLongClick();
        }
        idle(200);
    }

    /** The item of a list (an AdapterView) that holds the view, or null. */
    static View listItem(View view) {
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent())
            if (child.getParent() instanceof android.widget.AdapterView) return child;
        return null;
    }

    /** Types into the field whose hint or caption is the label. */
    public void type(String label, String value) {
        View view = await(label);
        EditText field = null;
        for (View root : roots()) field = labelled(root, label, field);
        for (ViewGroup group = (ViewGroup) view.getParent(); field == null && group != null;
             group = group.getParent() instanceof ViewGroup ? (ViewGroup) group.getParent() : null)
            field = firstField(group);
        if (field == null) throw new AssertionError("No field for " + label);
        field.requestFocus();
        field.setText(value);
        idle(100);
    }

    /** The last shown field whose hint or description is the label, else found. */
    static EditText labelled(View view, String label, EditText found) {
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof EditText && (label.equals(String.valueOf(((EditText) view).getHint()))
                || label.equals(String.valueOf(view.getContentDescription())))) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found = labelled(((ViewGroup) view).getChildAt(i), label, found);
        return found;
    }

    static EditText firstField(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstField(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    public void key(int code) {
        List<View> roots = roots();
        // A dialog over the screen takes the key; else the activity does.
        for (int action : new int[] {android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
            android.view.KeyEvent event = new android.view.KeyEvent(action, code);
            if (roots.size() > 1) roots.get(roots.size() - 1).dispatchKeyEvent(event); else top.dispatchKeyEvent(event);
        }
        idle(200);
    }

    /** The texts the screen shows, a line each, top window last. */
    public String texts() {
        StringBuilder out = new StringBuilder();
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) out.append("--- dialog ---\n");
            texts(roots.get(i), out);
        }
        return out.toString();
    }

    static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append("[").append(field.getText().length() > 0 ? field.getText() : "").append("] ")
                    .append(field.getHint() == null ? "" : field.getHint()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.isClickable() ? "(" : "").append(((TextView) view).getText().toString().trim())
                    .append(view.isClickable() ? ")" : "").append('\n');
        } else if (view instanceof ImageView && view.getContentDescription() != null && view.isClickable()) {
            out.append("(").append(view.getContentDescription()).append(")\n");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Waits (up to 20 s) for a QR code on the screen and reads its link, as a phone's camera would. */
    public String qr() {
        for (int wait = 0; wait < 400; wait++, idle(50)) {
            List<View> roots = roots();
            for (int i = roots.size() - 1; i >= 0; i--) {
                String link = qr(roots.get(i));
                if (link != null) return link;
            }
        }
        throw new AssertionError("No QR code shown\n" + texts());
    }

    static String qr(View view) {
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String link = qr(((ViewGroup) view).getChildAt(i));
                if (link != null) return link;
            }
        if (!(view instanceof ImageView) || !(((ImageView) view).getDrawable() instanceof BitmapDrawable)) return null;
        Bitmap image = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))),
                    java.util.Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        } catch (Exception notQr) {
            return null;
        }
    }

    /** The user leaves the app and comes back a minute later (Home, then the app again). */
    public void resume() {
        main.pause().stop();
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        main.restart().resume();
        idle(300);
    }

    /** Draws the window and the dialogs over it into a PNG. */
    public void screenshot(File file) throws Exception {
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots()) {
            int[] at = new int[2];
            if (root != decor) { at[0] = (decor.getWidth() - root.getWidth()) / 2; at[1] = (decor.getHeight() - root.getHeight()) / 2; canvas.drawARGB(120, 0, 0, 0); }
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}

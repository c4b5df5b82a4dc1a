package com.dalmero.player;

import android.content.Intent;

import com.dalmero.stubs.Account;
import com.dalmero.stubs.Provider;
import com.dalmero.stubs.Updates;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as Android would on a phone or a TV (-Dstart.device), against the
 * stand-ins in stubs/, carries out a new user's steps (-Dstart.steps, a file with one step a
 * line), then prints the texts the screen shows and writes a screenshot (-Dstart.png). Steps:
 * tap:TEXT, hold:TEXT (long press), type:LABEL=VALUE, key:NAME (e.g. DPAD_DOWN, BACK, MENU),
 * pick:FILE (answers the document picker), wait:MS, show (prints the screen so far), resume (leave
 * the app and come back a minute later), qr (prints the link of the QR code shown),
 * feed:FIELD=VALUE (the update stand-in serves that field of latest.json instead, e.g. versionCode=32),
 * allow-installs (the user allows installing unknown apps in the screen the app opened and comes
 * back; prints the installer intent the app then starts).
 * The phone and the account website, through the account stand-in's helpers: link:EMAIL (links the
 * TV of the pairing QR shown), unlink (ends that link), send:NAME|SERVER[|USER|PASSWORD] (sends a
 * source for the transfer QR shown), code:EMAIL (types the account's current authenticator code);
 * for playback: position (prints the player's title, position and state), controls (shows the
 * player's controls, as a touch does), scrub:SECONDS (drags the player's time bar),
 * later:MINUTES (the device clock moves on, e.g. to a sleep timer's end), play:EPISODE_ID (plays
 * that episode id of the detail page's series, e.g. one the provider does not serve).
 * Run by ./start, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void run() throws Exception {
        String provider = Provider.start(Integer.getInteger("start.port", 8090));
        Account.start();
        Updates.start();
        System.out.println("Provider stand-in: server URL " + provider + " (user tester, password tester-pass)");
        Host host = Host.start("tv".equals(System.getProperty("start.device", "phone")));
        String steps = System.getProperty("start.steps", "");
        String paired = null;
        List<String> lines = steps.isEmpty() ? List.of() : Files.readAllLines(new File(steps).toPath());
        for (String step : lines) {
            step = step.strip();
            if (step.isEmpty() || step.startsWith("#")) continue;
            System.out.println("> " + step);
            String[] verb = step.split(":", 2);
            String arg = verb.length > 1 ? verb[1] : "";
            switch (verb[0]) {
                case "tap": host.tap(arg); break;
                case "hold": host.longPress(arg); break;
                case "type": host.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                case "key": host.key(android.view.KeyEvent.keyCodeFromString("KEYCODE_" + arg)); break;
                case "pick": host.pick(new File(arg)); break;
                case "wait": host.idle(Long.parseLong(arg)); break;
                case "feed": Updates.set(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                case "allow-installs": {
                    Intent installer = host.allowInstalls();
                    System.out.println(installer == null ? "No installer was started" : "Installer: " + installer.getAction() + " "
                            + installer.getDataString() + " " + installer.getType() + " (read grant: " + ((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) + ")");
                    break;
                }
                case "show": System.out.print(host.texts()); break;
                case "resume": host.resume(); break;
                case "qr": System.out.println(host.qr()); break;
                case "link": System.out.println("Linked to " + Account.link(paired = host.qr(), arg)); break;
                case "unlink": Account.unlink(paired); break;
                case "code": host.type("Authenticator code, if enabled", Account.code(arg)); break;
                case "send": {
                    String[] f = arg.split("\\|");
                    JSONObject source = new JSONObject().put("type", f.length > 2 ? "xtream" : "m3u_url").put("name", f[0]).put("server", f[1]);
                    if (f.length > 2) source.put("username", f[2]).put("password", f[3]);
                    Account.sendSource(host.qr(), source);
                    break;
                }
                case "position": System.out.println(DeviceMedia.position(host)); break;
                case "controls": DeviceMedia.controls(host); break;
                case "scrub": DeviceMedia.scrub(host, Double.parseDouble(arg)); break;
                case "later": DeviceMedia.later(host, Double.parseDouble(arg)); break;
                case "play": DeviceMedia.play(host, arg); break;
                default: throw new IllegalArgumentException("Unknown step: " + step);
            }
        }
        host.idle(2000);
        System.out.println("=== screen ===");
        System.out.print(host.texts());
        File png = new File(System.getProperty("start.png", "target/screen.png"));
        host.screenshot(png);
        System.out.println("=== screenshot: " + png.getAbsolutePath());
    }
}

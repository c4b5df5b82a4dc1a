/*
 * A stand-in for the update server (https://updates.example, Updater's feed): an HTTPS server on
 * 127.0.0.2:443 with the certificate in stubs/stubs.p12, serving the package archive named in
 * stubs/updates/release.json and /latest.json. The feed is computed at start from the archive as
 * served: packageName, versionCode and versionName from its binary AndroidManifest.xml, sha256
 * from its bytes; the notes come from release.json. Tests change a field of the feed with set
 * (versionCode 32, another sha256, an http apkUrl, another packageName) and undo it with reset.
 *
 * The archive was made in stubs/updates/ from AndroidManifest.xml with Debian's aapt and given a
 * JAR (v1) signature with the stand-ins' key:
 *   aapt package -f -M AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F player-0.1.32.apk
 *   jarsigner -keystore ../stubs.p12 -storepass stubs-only -digestalg SHA-256 -sigalg SHA256withRSA player-0.1.32.apk stubs
 */
package com.dalmero.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;


import org.json.JSONObject;

public final class Updates {
    public static final String BASE = "https://updates.example";
    static final String DIR = Tls.DIR;
    static HttpsServer server;
    static JSONObject feed;
    static final Map<String, Object> changes = new LinkedHashMap<>();

    /** Starts the server once; returns its base URL. */
    public static synchronized String start() throws Exception {
        if (server != null) return BASE;
        File dir = new File(DIR, "updates");
        JSONObject release = new JSONObject(Files.readString(new File(dir, "release.json").toPath()));
        String name = release.getString("apk");
        byte[] apk = Files.readAllBytes(new File(dir, name).toPath());
        JSONObject manifest;
        try (ZipFile zip = new ZipFile(new File(dir, name))) { manifest = manifest(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes()); }
        feed = new JSONObject()
            .put("packageName", manifest.getString("package"))
            .put("versionCode", manifest.getInt("versionCode"))
            .put("versionName", manifest.getString("versionName"))
            .put("notesEn", release.getString("notesEn"))
            .put("notesAr", release.getString("notesAr"))
            .put("apkUrl", BASE + "/" + name)
            .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)));

        HttpsServer https = Tls.server("127.0.0.2");
        https.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/latest.json")) send(exchange, 200, "application/json; charset=utf-8", feed().toString().getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/" + name)) send(exchange, 200, "application/vnd.android.package-archive", apk);
            else send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        });
        https.start();
        server = https;
        return BASE;
    }

    /** The feed as served: the computed one with the tests' changes put over it. */
    static synchronized JSONObject feed() {
        try {
            JSONObject served = new JSONObject(feed.toString());
            for (Map.Entry<String, Object> change : changes.entrySet()) served.put(change.getKey(), change.getValue());
            return served;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Serves field of the feed with value instead of the computed one, until reset. */
    public static synchronized void set(String field, Object value) { changes.put(field, value); }

    public static synchronized void reset() { changes.clear(); }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    /**
     * The attributes of the first element (manifest) of a binary XML file, as aapt writes it:
     * little-endian chunks, a string pool, then start-element chunks whose attributes carry a
     * typed value: a string (type 0x03, data is its index in the pool) or a number.
     */
    static JSONObject manifest(byte[] xml) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
        List<String> strings = new ArrayList<>();
        for (int at = 8; at < xml.length; at += b.getInt(at + 4)) {
            int type = b.getShort(at) & 0xffff, header = b.getShort(at + 2) & 0xffff;
            if (type == 0x0001) {
                int count = b.getInt(at + 8), start = at + b.getInt(at + 20);
                boolean utf8 = (b.getInt(at + 16) & 0x100) != 0;
                for (int i = 0; i < count; i++) {
                    int p = start + b.getInt(at + header + 4 * i);
                    if (utf8) {
                        p += (xml[p] & 0x80) != 0 ? 2 : 1;
                        int n = xml[p] & 0x7f;
                        if ((xml[p] & 0x80) != 0) n = n << 8 | xml[++p] & 0xff;
                        strings.add(new String(xml, p + 1, n, StandardCharsets.UTF_8));
                    } else {
                        int n = b.getShort(p) & 0xffff;
                        if ((n & 0x8000) != 0) { n = (n & 0x7fff) << 16 | b.getShort(p + 2) & 0xffff; p += 2; }
                        strings.add(new String(xml, p + 2, 2 * n, StandardCharsets.UTF_16LE));
                    }
                }
            } else if (type == 0x0102) {
                int element = at + header, first = element + (b.getShort(element + 8) & 0xffff);
                int size = b.getShort(element + 10) & 0xffff, count = b.getShort(element + 12) & 0xffff;
                JSONObject attributes = new JSONObject();
                for (int i = 0; i < count; i++) {
                    int a = first + i * size, data = b.getInt(a + 16);
                    attributes.put(strings.get(b.getInt(a + 4)), xml[a + 15] == 0x03 ? strings.get(data) : (Object) data);
                }
                return attributes;
            }
        }
        throw new IOException("no element in the binary XML");
    }

    public static void main(String[] args) throws Exception {
        System.out.println("update stand-in at " + start() + " (127.0.0.2:443)");
    }
}

/*
 * Keeps one text document per playlist, account and kind triple in a single directory. read and
 * write are synchronized on the instance, so one store object handles one access at a time. Both
 * enforce the 8 MiB cap: write before touching disk, and read both on the file length and while
 * streaming.
 */
package com.dalmero.player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Size-limited file store for journal state, named by a hash of its identity and written via a temporary file. */
final class JournalFileStore {
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private final File directory;

    JournalFileStore(File directory) { this.directory = directory; }

    private File file(String playlist, String account, String kind) throws Exception {
        // Each part must be 1 to 80 letters, digits or hyphens; null or anything else is rejected
        // before hashing. Because '/' cannot occur in a part, the joined string cannot be produced
        // by another triple.
        for (String part : new String[]{playlist, account, kind})
            if (part == null || !part.matches("[a-zA-Z0-9-]{1,80}"))
                throw new IllegalArgumentException("Invalid journal identity");
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest((playlist + "/" + account + "/" + kind).getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        // & 255 makes each byte unsigned, so it always yields two hex digits, e.g. -1 becomes
        // "ff"; the name is 64 characters.
        for (byte b : digest) name.append(String.format(Locale.ROOT, "%02x", b & 255));
        return new File(directory, name + ".json");
    }

    synchronized String read(String playlist, String account, String kind) throws Exception {
        File source = file(playlist, account, kind);
        // A missing file gives null, which callers can tell apart from a stored empty string.
        if (!source.exists()) return null;
        if (source.length() > MAX_BYTES) throw new IOException("Journal too large");
        try (InputStream in = new FileInputStream(source);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = in.read(buffer)) != -1) {
                // The running check still applies if the file grew after the length test.
                if (out.size() + read > MAX_BYTES) throw new IOException("Journal too large");
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    synchronized void write(String playlist, String account, String kind, String state) throws Exception {
        byte[] bytes = state.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) throw new IOException("Journal too large");
        File target = file(playlist, account, kind);
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Journal storage unavailable");
        // The temporary file is created in the target directory, so renameTo moves it within one
        // directory.
        File temporary = File.createTempFile("pending-", ".json", directory);
        try {
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                // sync forces the bytes to storage before the rename, so a committed file never
                // appears half-written.
                out.write(bytes); out.getFD().sync();
            }
            if (!temporary.renameTo(target)) throw new IOException("Journal could not be committed");
        } finally {
            // After a successful rename the temporary no longer exists; after any failure it is
            // deleted, and the previous target is left in place when the rename failed.
            if (temporary.exists()) temporary.delete();
        }
    }
}

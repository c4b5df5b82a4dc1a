package com.dalmero.player;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * The host's part: the device's package manager verifying a package archive's signature.
 * Robolectric parses an archive's manifest but cannot read its signers (it returns nothing when
 * asked for them), so the archive is parsed without that request and its JAR signature is
 * verified with the JDK: every entry outside META-INF must be signed by the same signers.
 * Registered in src/test/resources/robolectric.properties.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {
    static final int SIGNERS = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNERS);
        if (info == null || (flags & SIGNERS) == 0) return info;
        Signature[] signers = signers(path);
        if (signers == null) return null;
        info.signatures = signers;
        info.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(signers);
        return info;
    }

    /** The signers of every entry outside META-INF, or null if the archive is unsigned, broken or mixed. */
    static Signature[] signers(String path) {
        CodeSigner[] all = null;
        try (JarFile jar = new JarFile(path, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // The JDK checks an entry's digest and signature once it has been read to its end.
                try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
                CodeSigner[] these = entry.getCodeSigners();
                if (these == null || all != null && !Arrays.equals(all, these)) return null;
                all = these;
            }
            if (all == null) return null;
            Signature[] signers = new Signature[all.length];
            for (int i = 0; i < all.length; i++)
                signers[i] = new Signature(all[i].getSignerCertPath().getCertificates().get(0).getEncoded());
            return signers;
        } catch (Exception broken) {
            return null;
        }
    }
}

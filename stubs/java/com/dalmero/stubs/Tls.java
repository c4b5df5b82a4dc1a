package com.dalmero.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The https stand-ins' certificate: stubs/stubs.p12 (alias "stubs", password "stubs-only"),
 * self-signed for updates.example and account.example and trusted through the JVM's trust-store
 * setting. The host's part also takes it as the release key that signed the installed build.
 */
public final class Tls {
    static final String DIR = System.getProperty("stubs.dir", "stubs");
    static final char[] PASSWORD = "stubs-only".toCharArray();

    public static KeyStore keys() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "/stubs.p12")) { store.load(in, PASSWORD); }
        return store;
    }

    /** An https server on the address's port 443 with the certificate. */
    static HttpsServer server(String address) throws Exception {
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys(), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        return https;
    }
}

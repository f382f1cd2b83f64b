/*
 * Keeps one process-wide manager that owns at most one running LocalWebServer. start checks the
 * document root, builds a TLS context when asked, then starts a new server and only afterwards
 * records it; stop shuts down and forgets the current one. Both methods are synchronized on the
 * single instance, so calls from different threads cannot interleave and leave two servers alive.
 */
package com.gardaza.ane.java.webserver;

import android.util.Base64;

import com.gardaza.ane.java.LogHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServerManager {

    private static final String TAG = "WebServerManager";

    private static WebServerManager instance;

    public static synchronized WebServerManager getInstance() {
        if (instance == null) {
            instance = new WebServerManager();
        }
        return instance;
    }

    private LocalWebServer server;

    private WebServerManager() {
    }

    public synchronized boolean start(String documentRoot, int port, boolean useTls, boolean enableCors) {
        // Any previous server is stopped first, so a call that then fails leaves nothing running
        // rather than the old server.
        stop();

        if (documentRoot == null || documentRoot.length() == 0) {
            LogHelper.e(TAG, "start() failed: path is empty");
            return false;
        }

        File rootDirectory = new File(documentRoot);
        // isDirectory is false for a missing path as well as for a plain file, so both are
        // rejected before any server is built.
        if (!rootDirectory.isDirectory()) {
            LogHelper.e(TAG, "start() failed: path is not a directory: " + documentRoot);
            return false;
        }

        try {
            SSLContext sslContext = null;
            if (useTls) {
                sslContext = buildSslContext();
            }

            LocalWebServer nextServer = new LocalWebServer(
                    rootDirectory,
                    port,
                    useTls,
                    sslContext,
                    enableCors
            );
            nextServer.start();
            // Recorded only after start returns normally, so server never refers to an instance
            // that failed to start.
            server = nextServer;
            return true;
        } catch (Exception exception) {
            LogHelper.e(TAG, "start() failed: " + exception);
            server = null;
            return false;
        }
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    // Builds a TLS context from the bundled PKCS#12 keystore.
    private SSLContext buildSslContext() throws Exception {
        byte[] pkcs12Bytes = Base64.decode(WebServerCertificate.PKCS12_BASE64, Base64.DEFAULT);
        char[] passwordChars = WebServerCertificate.PASSWORD.toCharArray();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(pkcs12Bytes), passwordChars);

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, passwordChars);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the provider defaults; the key
        // managers supply the bundled certificate to clients.
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        return sslContext;
    }
}

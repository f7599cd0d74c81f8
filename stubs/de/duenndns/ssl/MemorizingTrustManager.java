/*
 * Stand-in for de.duenndns.ssl.MemorizingTrustManager, which no registry serves: a small working
 * replacement with only the members that the app calls. It trusts what the platform trusts and the
 * certificates that its key store file holds, and refuses every other certificate; it asks the user
 * nothing.
 */
package de.duenndns.ssl;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MemorizingTrustManager implements X509TrustManager {
    /** The key store file's password. */
    public static final char[] KEY_STORE_PASSWORD = "MTM".toCharArray();

    private static String keyStoreDir = "KeyStore";
    private static String keyStoreFile = "KeyStore.bks";

    private final File file;
    private final KeyStore appKeyStore;
    private final X509TrustManager defaultTrustManager;

    /**
     * Sets where the certificates are kept: the file name in the app's private folder of that name.
     * Instances made afterwards use it.
     */
    public static void setKeyStoreFile(String dirname, String filename) {
        keyStoreDir = dirname;
        keyStoreFile = filename;
    }

    public MemorizingTrustManager(Context context) {
        file = new File(context.getApplicationContext().getDir(keyStoreDir, Context.MODE_PRIVATE), keyStoreFile);
        appKeyStore = loadKeyStore(file);
        defaultTrustManager = platformTrustManager();
    }

    public static X509TrustManager[] getInstanceList(Context context) {
        return new X509TrustManager[] { new MemorizingTrustManager(context) };
    }

    private static KeyStore loadKeyStore(File file) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    keyStore.load(in, KEY_STORE_PASSWORD);
                }
            } else {
                keyStore.load(null, null);
            }
            return keyStore;
        } catch (Exception e) {
            // A key store file that cannot be read throws here, whereas the library's class logs
            // the failure and carries on with an empty store.
            throw new IllegalStateException("Key store " + file + " cannot be read", e);
        }
    }

    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No platform X509TrustManager");
    }

    private boolean isKept(Certificate certificate) {
        try {
            return certificate != null && appKeyStore.getCertificateAlias(certificate) != null;
        } catch (KeyStoreException e) {
            return false;
        }
    }

    private void check(X509Certificate[] chain, CertificateException refusal) throws CertificateException {
        if (chain == null || chain.length == 0 || !isKept(chain[0])) {
            throw refusal;
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            defaultTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            check(chain, e);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            check(chain, e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }

    /**
     * The host name check of the given verifier, which also passes a host whose certificate the
     * key store holds.
     */
    public HostnameVerifier wrapHostnameVerifier(final HostnameVerifier defaultVerifier) {
        return (hostname, session) -> {
            if (defaultVerifier.verify(hostname, session)) {
                return true;
            }
            try {
                // A host that fails both checks gives false at once, where the library's class
                // would ask the user whether to accept the host name.
                return isKept(session.getPeerCertificates()[0]);
            } catch (SSLPeerUnverifiedException e) {
                return false;
            }
        };
    }

    public Enumeration<String> getCertificates() {
        try {
            return appKeyStore.aliases();
        } catch (KeyStoreException e) {
            return Collections.emptyEnumeration();
        }
    }

    public Certificate getCertificate(String alias) {
        try {
            return appKeyStore.getCertificate(alias);
        } catch (KeyStoreException e) {
            return null;
        }
    }

    public void deleteCertificate(String alias) throws KeyStoreException {
        appKeyStore.deleteEntry(alias);
        try (OutputStream out = new FileOutputStream(file)) {
            appKeyStore.store(out, KEY_STORE_PASSWORD);
        } catch (Exception e) {
            throw new KeyStoreException("Key store " + file + " cannot be written", e);
        }
    }
}

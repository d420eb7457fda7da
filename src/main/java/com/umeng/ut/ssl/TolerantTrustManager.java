/*
 * X509TrustManager whose server check defers to the platform defaults. It builds a
 * TrustManagerFactory over the system key store (init with a null KeyStore) and runs
 * checkServerTrusted on each resulting manager, so any rejection propagates as their
 * CertificateException. It reports no accepted issuers. getTrustManagers lazily builds one shared
 * single-element array holding an instance, which HostnameSocketFactory installs.
 */
package com.umeng.ut.ssl;

import encoded.strings.decoder.StringDecoder;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TolerantTrustManager implements X509TrustManager {
    private static TrustManager[] trustManagers;

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain,
        String authType) throws CertificateException {
        // A null or empty chain raises IllegalArgumentException, not CertificateException.
        if (chain == null || chain.length <= 0) {
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }

        TrustManagerFactory tmf = null;
        try {
            tmf = TrustManagerFactory.getInstance(StringDecoder.decode(""));
            tmf.init((KeyStore)null);
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        } catch (KeyStoreException e) {
            throw new CertificateException(e);
        }
        // When the factory yields no manager array, the method returns without running any check.
        if (tmf == null || tmf.getTrustManagers() == null) {
            return;
        }
        // Each manager is cast to X509TrustManager; any other type would throw ClassCastException.
        for(TrustManager tm : tmf.getTrustManagers()) {
            ((X509TrustManager)tm).checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Synchronized so that concurrent first calls create only one array. Every caller then
     * receives that same array instance.
     */
    public static synchronized TrustManager[] getTrustManagers() {

        if(trustManagers == null) {
            TrustManager[] trustAllCerts = new TrustManager[] {
                new TolerantTrustManager()
            };
            trustManagers = trustAllCerts;
        }
        return trustManagers;
    }
}

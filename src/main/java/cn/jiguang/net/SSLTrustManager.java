/*
 * Builds a TLS socket factory whose only accepted certificate authority is the single X.509
 * certificate parsed from the given PEM text. HttpUtils installs this factory on HTTPS connections
 * when a request carries it.
 */
package cn.jiguang.net;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Trusts the certificate given in PEM form, for the SDK's HTTPS hosts. */
public class SSLTrustManager {
    private final SSLSocketFactory socketFactory;

    /**
     * Throws if the PEM cannot be parsed or the TLS setup fails; a null pem throws before any
     * parsing starts.
     */
    public SSLTrustManager(String pem) throws Exception {
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty key store, so the PEM certificate becomes its only
        // entry.
        store.load(null, null);
        store.setCertificateEntry("ca", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered, and the null randomness
        // argument means the default source is used.
        ctx.init(null, tmf.getTrustManagers(), null);
        socketFactory = ctx.getSocketFactory();
    }

    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }
}

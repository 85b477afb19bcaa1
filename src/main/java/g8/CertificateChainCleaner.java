/*
 * Builds certificate chain cleaners: get passes the trust manager to the shared Platform, which
 * builds one indexed by that manager's accepted issuers.
 */
package g8;

import e8.Platform;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

public abstract class CertificateChainCleaner {
    /**
     * Takes the peer's chain and the hostname and signals an unverifiable chain with
     * SSLPeerUnverifiedException.
     */
    public abstract List clean(List chain, String hostname) throws SSLPeerUnverifiedException;

    public static CertificateChainCleaner get(X509TrustManager trustManager) {
        return Platform.get().buildCertificateChainCleaner(trustManager);
    }

}

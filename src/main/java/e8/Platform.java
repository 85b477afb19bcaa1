package e8;

import javax.net.ssl.X509TrustManager;

import g8.BasicCertificateChainCleaner;
import g8.BasicTrustRootIndex;
import g8.CertificateChainCleaner;

/**
 * The platform's TLS helpers. One instance serves the whole process.
 */
public class Platform {
    private static final Platform PLATFORM = new Platform();

    public static Platform get() {
        return PLATFORM;
    }

    /**
     * A chain cleaner that rebuilds peer chains up to one of the trust manager's accepted
     * issuers.
     */
    public CertificateChainCleaner buildCertificateChainCleaner(X509TrustManager trustManager) {
        return new BasicCertificateChainCleaner(new BasicTrustRootIndex(trustManager.getAcceptedIssuers()));
    }
}

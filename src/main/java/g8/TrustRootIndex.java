package g8;

import java.security.cert.X509Certificate;

/**
 * Index of trusted root certificates.
 */
public interface TrustRootIndex {
    /**
     * Returns the trusted certificate that issued and signed cert, or null when none did.
     */
    X509Certificate findByIssuerAndSignature(X509Certificate cert);
}

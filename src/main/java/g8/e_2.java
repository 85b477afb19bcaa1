package g8;

import java.security.cert.X509Certificate;

/**
 * Index of trusted root certificates.
 */
public interface e_2 {
    /**
     * Returns the trusted certificate that issued and signed cert, or null when none did.
     */
    X509Certificate a(X509Certificate cert);
}

/*
 * Indexes trusted CA certificates by subject name, so the trusted signer of a certificate can be
 * found by its issuer name and confirmed by signature. Equality and hash compare the whole index.
 */
package g8;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class BasicTrustRootIndex implements TrustRootIndex {
    private final Map<X500Principal, Set<X509Certificate>> subjectToCaCerts = new LinkedHashMap();

    public BasicTrustRootIndex(X509Certificate... caCerts) {
        for (X509Certificate x509Certificate : caCerts) {
            X500Principal subjectX500Principal = x509Certificate.getSubjectX500Principal();
            Set<X509Certificate> set = this.subjectToCaCerts.get(subjectX500Principal);
            if (set == null) {
                // Several CAs can share one subject name, so each name maps to a set. Initial
                // capacity 1 fits the usual single entry, and the set drops duplicate
                // certificates.
                set = new LinkedHashSet<>(1);
                this.subjectToCaCerts.put(subjectX500Principal, set);
            }
            set.add(x509Certificate);
        }
    }

    @Override
    public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
        // The certificate's issuer name is the key under which its signer was stored.
        Set<X509Certificate> set = this.subjectToCaCerts.get(cert.getIssuerX500Principal());
        if (set == null) {
            return null;
        }
        for (X509Certificate x509Certificate : set) {
            PublicKey publicKey = x509Certificate.getPublicKey();
            try {
                // The first stored CA whose key verifies the signature wins. Any failure,
                // including an unsupported algorithm, moves on to the next candidate, and null
                // means none matched.
                cert.verify(publicKey);
                return x509Certificate;
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        return (other instanceof BasicTrustRootIndex) && ((BasicTrustRootIndex) other).subjectToCaCerts.equals(this.subjectToCaCerts);
    }

    @Override
    public int hashCode() {
        return this.subjectToCaCerts.hashCode();
    }

}

/*
 * Rebuilds a server's certificate chain into an ordered path from the leaf to a trusted
 * certificate. It uses a trust root index to recognise trusted issuers and the remaining sent
 * certificates as candidate intermediates. clean walks one signer at a time and stops at a
 * self-signed trusted certificate. It returns a shorter path when the sent certificates run out
 * after a trusted one was reached, and throws SSLPeerUnverifiedException when no trusted signer is
 * found or the walk runs too long. Equality and hash follow the trust root index.
 */
package g8;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

public final class BasicCertificateChainCleaner extends CertificateChainCleaner {
    private final TrustRootIndex trustRootIndex;

    public BasicCertificateChainCleaner(TrustRootIndex trustRootIndex) {
        this.trustRootIndex = trustRootIndex;
    }

    private boolean verifySignature(X509Certificate toVerify, X509Certificate signingCert) {
        // The name match is checked first as a cheap filter before signature verification.
        if (!toVerify.getIssuerDN().equals(signingCert.getSubjectDN())) {
            return false;
        }
        try {
            toVerify.verify(signingCert.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    // Walks the chain from the leaf towards a trusted root, following at most 9 signers.
    @Override
    public List clean(List chain, String hostname) throws SSLPeerUnverifiedException {
        // The deque holds candidates not yet placed. The first entry is taken as the leaf and the
        // rest are searched in any order; an empty chain makes removeFirst throw
        // NoSuchElementException.
        Deque deque = new ArrayDeque(chain);
        List arrayList = new ArrayList();
        arrayList.add(deque.removeFirst());
        boolean foundTrustedCertificate = false;
        for (int i = 0; i < 9; i++) {
            X509Certificate x509Certificate = (X509Certificate) arrayList.get(arrayList.size() - 1);
            X509Certificate issuer = this.trustRootIndex.findByIssuerAndSignature(x509Certificate);
            if (issuer != null) {
                // When the trusted certificate is the leaf itself, it is not added a second time.
                if (arrayList.size() > 1 || !x509Certificate.equals(issuer)) {
                    arrayList.add(issuer);
                }
                // A self-signed trusted issuer is a root, so the path is complete; otherwise the
                // walk continues from that issuer.
                if (verifySignature(issuer, issuer)) {
                    return arrayList;
                }
                foundTrustedCertificate = true;
            } else {
                Iterator iterator = deque.iterator();
                X509Certificate signingCert;
                do {
                    if (!iterator.hasNext()) {
                        if (!foundTrustedCertificate) {
                            throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + x509Certificate);
                        }
                        return arrayList;
                    }
                    signingCert = (X509Certificate) iterator.next();
                } while (!verifySignature(x509Certificate, signingCert));
                // Removing the used signer keeps it from being matched again later in the walk.
                iterator.remove();
                arrayList.add(signingCert);
            }
        }
        throw new SSLPeerUnverifiedException("Certificate chain too long: " + arrayList);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        return (other instanceof BasicCertificateChainCleaner) && ((BasicCertificateChainCleaner) other).trustRootIndex.equals(this.trustRootIndex);
    }

    @Override
    public int hashCode() {
        return this.trustRootIndex.hashCode();
    }

}

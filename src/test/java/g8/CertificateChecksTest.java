/*
 * Builds EC certificates by hand with Bouncy Castle's ASN.1 classes and uses them to check
 * hostname matching in OkHostnameVerifier and chain rebuilding in CertificateChainCleaner. cert
 * fills in and signs a to-be-signed structure and parses the result back through the platform
 * CertificateFactory. trusting wraps the chosen roots in a trust manager that accepts any chain
 * and returns those roots as its accepted issuers. Each test makes fresh key pairs, so two
 * certificates with the same name can differ only in their key.
 */
package g8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Hostname checks (OkHostnameVerifier) and chain cleaning (CertificateChainCleaner.get,
 * BasicCertificateChainCleaner, BasicTrustRootIndex) on certificates made here.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateChecksTest {
    /**
     * Incremented for each certificate, so within one run no two certificates share a serial
     * number.
     */
    private static long serial = 1;

    /**
     * A 256-bit EC key pair, matching the SHA256withECDSA signatures that cert makes.
     */
    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /** A certificate for subject's key, signed by issuerKey; names are DNS names, or IPs after "ip:". */
    private static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey,
                                        String... names) throws Exception {
        // The same algorithm identifier goes both inside the signed part and in the outer
        // certificate, as X.509 requires the two to agree.
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(BigInteger.valueOf(serial++)));
        generator.setIssuer(new X500Name("CN=" + issuer));
        generator.setSubject(new X500Name("CN=" + subject));
        // Valid from an hour in the past to a day ahead, so every certificate is current whenever
        // the test runs.
        generator.setStartDate(new Time(new Date(System.currentTimeMillis() - 3600000L)));
        generator.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        generator.setSignature(algorithm);
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(subjectKeys.getPublic().getEncoded()));
        // Without names the certificate has no subjectAltName extension at all; with names, an
        // "ip:" prefix makes an IP entry of the rest and anything else becomes a DNS entry.
        if (names.length > 0) {
            GeneralName[] generalNames = new GeneralName[names.length];
            for (int i = 0; i < names.length; i++) {
                generalNames[i] = names[i].startsWith("ip:") ? new GeneralName(GeneralName.iPAddress, names[i].substring(3))
                        : new GeneralName(GeneralName.dNSName, names[i]);
            }
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            extensions.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(generalNames));
            generator.setExtensions(extensions.generate());
        }
        TBSCertificate tbs = generator.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        // Signing with the subject's own key gives a self-signed certificate, which is how the
        // roots here are made.
        signature.initSign(issuerKey);
        signature.update(tbs.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(tbs);
        vector.add(algorithm);
        vector.add(new DERBitString(signature.sign()));
        // The certificate is the DER sequence of the signed part, the algorithm and the signature
        // bit string.
        byte[] der = new DERSequence(vector).getEncoded(ASN1Encoding.DER);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static X509TrustManager trusting(final X509Certificate... roots) {
        // The check methods accept any chain; the roots reach the cleaner only through
        // getAcceptedIssuers.
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return roots;
            }
        };
    }

    @Test
    public void hostnameMatchesOneLeadingWildcardLabel() throws Exception {
        KeyPair k = keys();
        // Self-signed leaf with one wildcard name and one mixed-case exact name.
        X509Certificate cert = cert("leaf", k, "leaf", k.getPrivate(), "*.example.test", "Exact.Test");

        assertTrue(OkHostnameVerifier.INSTANCE.verify("a.example.test", cert));
        // Matching ignores case and a trailing dot on the host.
        assertTrue(OkHostnameVerifier.INSTANCE.verify("EXACT.test.", cert));
        // The wildcard covers exactly one label: two labels below it fail, and so does the bare
        // parent domain.
        assertFalse(OkHostnameVerifier.INSTANCE.verify("x.a.example.test", cert));
        assertFalse(OkHostnameVerifier.INSTANCE.verify("example.test", cert));
        assertFalse(OkHostnameVerifier.INSTANCE.verify("other.test", cert));
        // A wildcard inside a label and a wildcard in more than one label are both refused.
        assertFalse(OkHostnameVerifier.INSTANCE.verifyHostname("ab.test", "a*.test"));
        assertFalse(OkHostnameVerifier.INSTANCE.verifyHostname("a.b.test", "*.*.test"));
    }

    /** An IP literal host is checked only against IP names, a DNS host only against DNS names. */
    @Test
    public void ipHostsMatchOnlyIpNames() throws Exception {
        KeyPair k = keys();
        X509Certificate cert = cert("leaf", k, "leaf", k.getPrivate(), "ip:10.0.0.1", "10.0.0.2");

        assertTrue(OkHostnameVerifier.INSTANCE.verify("10.0.0.1", cert));
        assertFalse(OkHostnameVerifier.INSTANCE.verify("10.0.0.2", cert));
    }

    /** Leaf -> intermediate -> trusted root; a stray certificate in the chain is dropped. */
    @Test
    public void chainIsRebuiltUpToATrustedRoot() throws Exception {
        KeyPair rootKeys = keys();
        KeyPair midKeys = keys();
        KeyPair leafKeys = keys();
        KeyPair strayKeys = keys();
        X509Certificate root = cert("root", rootKeys, "root", rootKeys.getPrivate());
        X509Certificate mid = cert("mid", midKeys, "root", rootKeys.getPrivate());
        X509Certificate leaf = cert("leaf", leafKeys, "mid", midKeys.getPrivate());
        X509Certificate stray = cert("stray", strayKeys, "stray", strayKeys.getPrivate());

        // The chain is given out of order with a self-signed stray; the expected result also ends
        // in root, which appears only among the trust manager's accepted issuers.
        List cleaned = CertificateChainCleaner.get(trusting(root)).clean(Arrays.asList(leaf, stray, mid), "leaf");

        assertEquals(Arrays.asList(leaf, mid, root), cleaned);
    }

    @Test
    public void chainWithoutTrustedRootIsRefused() throws Exception {
        KeyPair rootKeys = keys();
        KeyPair otherKeys = keys();
        KeyPair leafKeys = keys();
        X509Certificate root = cert("root", rootKeys, "root", rootKeys.getPrivate());
        // Same name as the trusted root, other key: the signature check must tell them apart.
        X509Certificate impostor = cert("root", otherKeys, "root", otherKeys.getPrivate());
        // The leaf names "root" as issuer but carries the impostor's signature, so the name
        // matches the trusted root while the signature does not.
        X509Certificate leaf = cert("leaf", leafKeys, "root", otherKeys.getPrivate());
        try {
            CertificateChainCleaner.get(trusting(root)).clean(Arrays.asList(leaf, impostor), "leaf");
            fail("expected SSLPeerUnverifiedException");
        } catch (SSLPeerUnverifiedException expected) {
            assertTrue(expected.getMessage().startsWith("Failed to find a trusted cert"));
        }
    }

    /** Nine intermediates between the leaf and the trusted root are one signer too many. */
    @Test
    public void chainLongerThanNineSignersIsRefused() throws Exception {
        KeyPair rootKeys = keys();
        X509Certificate root = cert("c10", rootKeys, "c10", rootKeys.getPrivate());
        List<X509Certificate> chain = new ArrayList<>();
        KeyPair issuerKeys = rootKeys;
        // i runs from 9 down to 0: c9 is signed by the root c10, and each later certificate by the
        // one made just before. Prepending puts c0 first, so the list is c0 through c9: the leaf
        // plus nine intermediates, with the root outside the list.
        for (int i = 9; i >= 0; i--) {
            KeyPair k = keys();
            chain.add(0, cert("c" + i, k, "c" + (i + 1), issuerKeys.getPrivate()));
            issuerKeys = k;
        }
        try {
            CertificateChainCleaner.get(trusting(root)).clean(chain, "c0");
            fail("expected SSLPeerUnverifiedException");
        } catch (SSLPeerUnverifiedException expected) {
            assertTrue(expected.getMessage().startsWith("Certificate chain too long"));
        }
    }
}

package g8;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Checks only subject alternative names of the leaf. The subject common name is never consulted.
 */
public final class d_2 implements HostnameVerifier {
    public static final d_2 a = new d_2();

    private d_2() {
    }

    // IP address names (type 7) first, then DNS names (type 2).
    public static List a(X509Certificate certificate) {
        List subjectAltNamesOfType = b(certificate, 7);
        List subjectAltNamesOfType2 = b(certificate, 2);
        ArrayList arrayList = new ArrayList(subjectAltNamesOfType.size() + subjectAltNamesOfType2.size());
        arrayList.addAll(subjectAltNamesOfType);
        arrayList.addAll(subjectAltNamesOfType2);
        return arrayList;
    }

    /**
     * Returns the string values of one name type. It is empty when there are none or parsing
     * fails.
     */
    private static List b(X509Certificate x509Certificate, int type) {
        ArrayList arrayList = new ArrayList();
        try {
            Collection<List<?>> subjectAlternativeNames = x509Certificate.getSubjectAlternativeNames();
            if (subjectAlternativeNames == null) {
                return Collections.emptyList();
            }
            for (List<?> list : subjectAlternativeNames) {
                // Entries with fewer than two elements are skipped.
                if (list != null && list.size() >= 2) {
                    Object obj = list.get(0);
                    if (obj != null && ((Integer) obj).intValue() == type) {
                        String str = (String) list.get(1);
                        if (str != null) {
                            arrayList.add(str);
                        }
                    }
                }
            }
            return arrayList;
        } catch (CertificateParsingException e) {
            return Collections.emptyList();
        }
    }

    private boolean e(String host, X509Certificate certificate) {
        // Locale.US keeps lowercasing independent of the default locale. The pattern is lowercased
        // the same way further on.
        String lowerCase = host.toLowerCase(Locale.US);
        Iterator it = b(certificate, 2).iterator();
        while (it.hasNext()) {
            if (d(lowerCase, (String) it.next())) {
                return true;
            }
        }
        return false;
    }

    private boolean f(String ipAddress, X509Certificate certificate) {
        List subjectAltNamesOfType = b(certificate, 7);
        int size = subjectAltNamesOfType.size();
        for (int i = 0; i < size; i++) {
            // The comparison ignores case, so hex letters in IPv6 text match. Otherwise the
            // strings must be identical.
            if (ipAddress.equalsIgnoreCase((String) subjectAltNamesOfType.get(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean c(String host, X509Certificate certificate) {
        // When y7.c_2.J(host) is true, only IP names are tried. Otherwise only DNS names are.
        return y7.c_2.J(host) ? f(host, certificate) : e(host, certificate);
    }

    // Matches a host name against a certificate name, allowing a single leading "*." wildcard label.
    public boolean d(String hostname, String pattern) {
        if (hostname == null || hostname.length() == 0) {
            return false;
        }
        if (hostname.startsWith(".")) {
            return false;
        }
        if (hostname.endsWith("..")) {
            return false;
        }
        if (pattern == null || pattern.length() == 0 || pattern.startsWith(".") || pattern.endsWith("..")) {
            return false;
        }
        // A trailing dot is added to both, so "a.b.test" and "a.b.test." compare equal.
        if (!hostname.endsWith(".")) {
            hostname = hostname + '.';
        }
        if (!pattern.endsWith(".")) {
            pattern = pattern + '.';
        }
        String lowerCase = pattern.toLowerCase(Locale.US);
        if (!lowerCase.contains("*")) {
            return hostname.equals(lowerCase);
        }
        // 42 is '*'. Rejects a second '*', a wildcard outside the first label, a host shorter than
        // the pattern, and a bare "*.".
        if (!lowerCase.startsWith("*.") || lowerCase.indexOf(42, 1) != -1 || hostname.length() < lowerCase.length() || "*.".equals(lowerCase)) {
            return false;
        }
        String suffix = lowerCase.substring(1);
        if (!hostname.endsWith(suffix)) {
            return false;
        }
        int length = hostname.length() - suffix.length();
        // 46 is '.'. The part covered by '*' must hold no dot, so "*.b.test." matches "a.b.test."
        // but not "x.a.b.test.".
        return length <= 0 || hostname.lastIndexOf(46, length - 1) == -1;
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            // Only the first peer certificate is checked. SSLPeerUnverifiedException is an
            // SSLException, so it yields false.
            return c(host, (X509Certificate) session.getPeerCertificates()[0]);
        } catch (SSLException e) {
            return false;
        }
    }

}

/*
 * Checks that a server certificate was issued for the host being connected to, using only subject
 * alternative names. verify(host, session) takes the peer's own certificate. IP literals are
 * compared with IP-address entries, and other hosts are matched against DNS entries with at most
 * one leading wildcard label. allSubjectAltNames exposes both kinds of entry.
 */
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

import okhttp3.internal.Util;

public final class OkHostnameVerifier implements HostnameVerifier {
    /**
     * A single shared instance: the class holds no state and its constructor is private.
     */
    public static final OkHostnameVerifier INSTANCE = new OkHostnameVerifier();

    private OkHostnameVerifier() {
    }

    // IP address names (type 7) first, then DNS names (type 2).
    public static List allSubjectAltNames(X509Certificate certificate) {
        List ipAddresses = getSubjectAltNames(certificate, 7);
        List dnsNames = getSubjectAltNames(certificate, 2);
        ArrayList result = new ArrayList(ipAddresses.size() + dnsNames.size());
        result.addAll(ipAddresses);
        result.addAll(dnsNames);
        return result;
    }

    /**
     * Each entry is a list whose first element is the name type and whose second is the value;
     * entries of another type, short lists or null values are skipped. A certificate without the
     * extension, or one that cannot be parsed, yields an empty list.
     */
    private static List getSubjectAltNames(X509Certificate x509Certificate, int type) {
        ArrayList arrayList = new ArrayList();
        try {
            Collection<List<?>> subjectAlternativeNames = x509Certificate.getSubjectAlternativeNames();
            if (subjectAlternativeNames == null) {
                return Collections.emptyList();
            }
            for (List<?> list : subjectAlternativeNames) {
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

    private boolean verifyHostname(String host, X509Certificate certificate) {
        // Only the host is lowered here; the pattern is lowered inside the matching overload.
        String lowerCase = host.toLowerCase(Locale.US);
        Iterator it = getSubjectAltNames(certificate, 2).iterator();
        while (it.hasNext()) {
            if (verifyHostname(lowerCase, (String) it.next())) {
                return true;
            }
        }
        return false;
    }

    private boolean verifyIpAddress(String ipAddress, X509Certificate certificate) {
        List ipAddresses = getSubjectAltNames(certificate, 7);
        int size = ipAddresses.size();
        for (int i = 0; i < size; i++) {
            // Case is ignored so IPv6 hex digits match in either case; the strings are compared as
            // written, not as parsed addresses.
            if (ipAddress.equalsIgnoreCase((String) ipAddresses.get(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean verify(String host, X509Certificate certificate) {
        // An IP address literal is tried against IP names only, any other host against DNS names only.
        return Util.canParseAsIpAddress(host) ? verifyIpAddress(host, certificate) : verifyHostname(host, certificate);
    }

    // Matches a host name against a certificate name, allowing a single leading "*." wildcard label.
    public boolean verifyHostname(String hostname, String pattern) {
        if (hostname == null || hostname.length() == 0) {
            return false;
        }
        if (hostname.startsWith(".")) {
            return false;
        }
        // A single trailing dot is allowed as an absolute name, while two dots mean an empty
        // label.
        if (hostname.endsWith("..")) {
            return false;
        }
        if (pattern == null || pattern.length() == 0 || pattern.startsWith(".") || pattern.endsWith("..")) {
            return false;
        }
        // Adding a final dot to both makes "example.com" and "example.com." compare equal.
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
        // Rejects a second '*', a wildcard outside the first label, a host shorter than the pattern,
        // and a bare "*.".
        if (!lowerCase.startsWith("*.") || lowerCase.indexOf('*', 1) != -1 || hostname.length() < lowerCase.length() || "*.".equals(lowerCase)) {
            return false;
        }
        // For "*.b.test." the suffix is ".b.test.", which keeps its leading dot so that
        // "xxb.test." does not match.
        String suffix = lowerCase.substring(1);
        if (!hostname.endsWith(suffix)) {
            return false;
        }
        // length is the size of the label the wildcard covers; for "a.b.test." it is 9 - 8 = 1,
        // and lastIndexOf finds no dot before it.
        int length = hostname.length() - suffix.length();
        // The part covered by '*' must hold no dot, so "*.b.test." matches "a.b.test." but not
        // "x.a.b.test.".
        return length <= 0 || hostname.lastIndexOf('.', length - 1) == -1;
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            // The first peer certificate is the server's own. If the peer was not verified,
            // getPeerCertificates throws SSLPeerUnverifiedException, a kind of SSLException, and
            // the host is rejected.
            return verify(host, (X509Certificate) session.getPeerCertificates()[0]);
        } catch (SSLException e) {
            return false;
        }
    }

}

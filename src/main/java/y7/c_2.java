package y7;

import java.util.regex.Pattern;

/**
 * Host name tests.
 */
public final class c_2 {
    /**
     * IPv6 text (hex digits and colons, dots allowed for an embedded IPv4 tail) or digits and
     * dots only. A DNS name always has a letter outside a colon form, so it never matches.
     */
    private static final Pattern IP_ADDRESS = Pattern.compile("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");

    private c_2() {
    }

    /**
     * True when host is an IP address literal rather than a DNS name, e.g. "10.0.0.1" or "::1".
     */
    public static boolean J(String host) {
        return host != null && IP_ADDRESS.matcher(host).matches();
    }
}

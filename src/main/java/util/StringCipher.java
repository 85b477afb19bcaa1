package util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * String helpers for hidden values and registration names.
 */
public class StringCipher {

    /**
     * No decoder is shipped: the hidden string comes back as given. The hidden fallback hosts in
     * AppPrefs therefore stay unusable URLs, which ApiClient skips as failing hosts.
     */
    public static String decrypt(String str) {
        return str;
    }

    /**
     * Derives a short registration name from an id: the first 8 bytes of the SHA-256 of the id
     * in base 36 (at most 13 lowercase characters). The same id always gives the same name; a null
     * id counts as "".
     */
    public static String encode(String id) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((id == null ? "" : id).getBytes(StandardCharsets.UTF_8));
            return new BigInteger(1, Arrays.copyOf(hash, 8)).toString(36);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

package util;

/**
 * Null-safe string tests.
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * True for null, "" and whitespace only.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * True for a placeholder id: "unknown" in any case, or an id of only zeros and dashes (the
     * advertising id of a user who opted out, "00000000-0000-0000-0000-000000000000"). A blank
     * string is not unknown; isBlank covers it.
     */
    public static boolean isUnknown(String str) {
        if (isBlank(str)) {
            return false;
        }
        String value = str.trim();
        return "unknown".equalsIgnoreCase(value) || value.replace("0", "").replace("-", "").length() == 0;
    }
}

package d7;

/**
 * Null checks.
 */
public final class l_2 {
    private l_2() {
    }

    /**
     * Throws NullPointerException "&lt;expression&gt; must not be null" when value is null.
     */
    public static void d(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
